/*
 * Holds one player's ranking values for the current track, identified by nickname. Equality and
 * hash code ignore nickname case, so list lookups find the same player whatever the casing.
 * Position, time and kilometres stay null until set. The cache fields keep a snapshot that
 * saveToString and loadFromString persist as nickname, cache time and cache km separated by
 * colons, and reset clears everything but the nickname.
 */
package ch.milatec.scticker;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Player {

  private static final Logger LOGGER = Logger.getLogger(Player.class.getName());

  private String                 m_nickname;
  private String                 m_country;
  private String                 m_group;
  private Integer                m_position;
  private Integer                m_time;
  /**
   * {@link #m_cacheTime} and {@link #m_cacheKm} have
   * the same values as {@link #m_time} and {@link #m_km}
   * respectively at the time when {@link #cacheCurrentValues()}
   * is called.
   */
  private Integer                m_cacheTime;
  private Double                 m_km;
  /**
   * @see #m_cacheTime
   */
  private Double                 m_cacheKm;

  /**
   * Flag indicating if the player just achieved a new best time.
   */
  private boolean           m_newBestTime;

  /**
   * Exception of the last failed update or null.
   */
  private Exception         m_updateException;

  /**
   * A null or blank nickname throws IllegalArgumentException; every other field starts cleared.
   */
  public Player(String nickname) {
    super();

    setNickname(nickname);
    reset();
  }

  public String getNickname() {

    return m_nickname;
  }

  /**
   * @param newNickname
   */
  public void setNickname(String newNickname) {

    if (newNickname == null || newNickname.trim().length()==0)
      throw new IllegalArgumentException("nickname cannot be null or empty string");
    m_nickname = newNickname.trim();
  }

  /**
   * Sets the specified casing if the new casing indicates the same
   * nickname.
   * @param newCasing
   */
  public void updateNicknameCasing(String newCasing) {

    // Trimming first lets " Foo " match "foo". A name that differs beyond case is rejected with a
    // warning, and the current name is kept.
    newCasing = newCasing.trim();
    if (m_nickname.equalsIgnoreCase(newCasing)) {
      setNickname(newCasing);
    }
    else {
      LOGGER.log(Level.WARNING, "tried to update nickname of '"+m_nickname+"' with '"+newCasing+"'");
    }
  }

  public String getCountry() {
    return m_country;
  }

  public void setCountry(String country) {
    m_country = country;
  }

  public String getGroup() {

    return m_group;
  }

  public void setGroup(String value) {

    m_group = value;
  }

  public Integer getPosition() {

    return m_position;
  }

  public void setPosition(int value) {

    m_position = value;
  }

  public Integer getTime() {

    return m_time;
  }

  public void setTime(int value) {

    m_time = value;
  }

  public Integer getCacheTime() {

    return m_cacheTime;
  }

  public void setCacheTime(int value) {

    m_cacheTime = value;
  }

  public Double getKm() {

    return m_km;
  }

  public void setKilometers(double value) {

    m_km = value;
  }

  public Double getCacheKm() {

    return m_cacheKm;
  }

  public void setCacheKilometers(double value) {

    m_cacheKm = value;
  }

  public boolean isNewBestTime() {

    // An update failure hides the flag without clearing it, so the flag shows again once the
    // exception is set back to null.
    return (m_updateException == null) && (m_newBestTime);
  }

  public void setNewBestTime(boolean value) {

    m_newBestTime = value;
  }

  public Exception getUpdateException() {

    return m_updateException;
  }

  public void setUpdateException(Exception e) {

    m_updateException = e;
  }

  public String saveToString() {
    StringBuilder sb = new StringBuilder();
    sb.append(m_nickname);
    sb.append(":");
    // Missing cache values become empty fields: "Foo::" when neither is set, "Foo:83456:12.0" when
    // both are.
    sb.append(m_cacheTime != null ? m_cacheTime : "");
    sb.append(":");
    sb.append(m_cacheKm != null ? m_cacheKm : "");
    return sb.toString();
  }

  public static Player loadFromString(String serialString)
      throws Exception {

    // String.split drops trailing empty fields, so "Foo::" gives one part and both caches stay
    // null, while "Foo::12.0" gives an empty second part that is skipped. Number parse errors are
    // thrown to the caller.
    String[] parts = serialString.split(":");
    String nickname = parts[0].trim();
    Player player = new Player(nickname);
    if (parts.length >= 2 && parts[1].length()>0) {
      player.setCacheTime(Integer.parseInt(parts[1]));
    }
    if (parts.length >= 3 && parts[2].length()>0) {
      player.setCacheKilometers(Double.parseDouble(parts[2]));
    }
    return player;
  }

  @Override
  public int hashCode() {

    // case-insensitive, consistent with #equals(Object)
    return m_nickname.toLowerCase().hashCode();
  }

  @Override
  public boolean equals(Object o) {

    // comparing case-insensitive (see #hashCode())
    return (o instanceof Player) && m_nickname.equalsIgnoreCase(((Player)o).m_nickname);
  }

  @Override
  public String toString() {

    return m_nickname;
  }

  /**
   * Resets everything except the nickname.
   */
  public void reset() {
    // Nulling the cache values lets the reader record the next update's time and kilometres as
    // fresh cache values.
    m_country = null;
    m_group = null;
    m_position = null;
    m_time = null;
    m_cacheTime = null;
    m_km = null;
    m_cacheKm = null;
    m_newBestTime = false;
    m_updateException = null;
  }

  public void cacheCurrentValues()
  {
    // Overwrites both cache values, with null too when time or km have not been read yet.
    m_cacheTime = m_time;
    m_cacheKm = m_km;
  }
}
