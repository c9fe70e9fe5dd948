package ch.milatec.scticker;

/**
 * The constant name itself is used as the player's country code, so renaming a constant changes
 * what is shown.
 */
public enum Country {

  DE(18,"Deutschland"),
  AT(19,"Österreich"), // Oesterreich
  CH(20,"Schweiz"),
  FR(22,"Frankreich"),
  IT(23,"Italien"),
  SI(44,"Slovenien"),
  HR(45,"Kroatien"),
  NO(46,"Norwegen"),
  SE(47,"Schweden"),
  FI(48,"Finland"),
  US(50,"USA"),
  CA(51,"Kanada");

  private final int m_id;
  private final String m_name;

  private Country(int id, String name) {

    m_id = id;
    m_name = name;
  }

  /**
   * @return location id
   */
  public int getId() {

    return m_id;
  }

  /**
   * @return name
   */
  public String getName() {

    return m_name;
  }

  /**
   * @param locationId
   * @return country object for the specified location id
   * or null if the id is unknown
   */
  public static Country getCountryForLocationId(int locationId) {

    for (Country country : Country.values()) {
      if (country.getId() == locationId)
        return country;
    }
    // An unknown location id is not an error; the caller maps null to a placeholder code.
    return null;
  }
}
