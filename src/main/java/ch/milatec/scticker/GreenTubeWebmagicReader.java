/*
 * Fetches ski challenge ranking and player profile XML over HTTP, through a proxy when the
 * settings enable one, and copies the values into Player objects. readTopTen builds the visible
 * top list for a track and reuses Player instances from the custom and previous lists, so their
 * state carries across updates. readPlayer, through updatePlayer, fills in one player's nickname
 * casing, country, position, time and kilometres for the track. It flags a lower time as a new
 * best time and records a track's first values as cache values. Failures in readPlayer are stored
 * on the player instead of being thrown.
 */
package ch.milatec.scticker;

import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;
import org.jdom.input.SAXBuilder;

public class GreenTubeWebmagicReader {

  private static final Logger  LOGGER = Logger.getLogger(GreenTubeWebmagicReader.class.getName());

  /**
   * Times are milliseconds; UTC keeps a time zone offset out, so 83456 prints as 01:23,456.
   */
  private final SimpleDateFormat m_timeFormat;
  private final DecimalFormat    m_kmFormat;

  private TickerController m_tickerController;
  private Settings m_settings;

  public GreenTubeWebmagicReader(Settings settings, TickerController tickerController) {
    m_tickerController = tickerController;
    m_settings = settings;

    m_timeFormat = new SimpleDateFormat("mm:ss,SSS");
    m_timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

    DecimalFormatSymbols decimalFormatSymbols = new DecimalFormatSymbols();
    decimalFormatSymbols.setGroupingSeparator('.');
    decimalFormatSymbols.setDecimalSeparator(',');
    m_kmFormat = new DecimalFormat("#,##0.00", decimalFormatSymbols);
  }

  /**
   * Each document is parsed by a new builder with external general entities, external parameter
   * entities and external DTD loading turned off.
   */
  private static SAXBuilder createBuilder() {
    SAXBuilder builder = new SAXBuilder();
    builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
    builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    return builder;
  }

  /**
   * The ranking query uses the track's competition id for a race and 0 otherwise, plus the track's
   * level id, and asks for ten entries from offset 0.
   */
  private static URL getTop10Url(Track track)
      throws Exception {

    String urlString = "http://www.ski-challenge.com/gm-proxy.php?service=0&function=GetRanking&gameId=950&competitionId=";
    urlString += track.isRace() ? track.getCompetitionId() : "0";
    urlString += "&offset=0&top=10&clientId=0&editionId=0&levelId=" + track.getLevelId() + "&locationId=0";

    return new URL(urlString);
  }

  /**
   * Looks the player up by nickname, URL-encoded as UTF-8; the track does not change the URL.
   */
  private static URL getPlayerUrl(@SuppressWarnings("unused") Track track, Player player)
      throws Exception {

    String urlString = "http://www.ski-challenge.com/gm-proxy.php?service=1&function=GetPlayerProfileByNick&gameId=950&nick="+URLEncoder.encode(player.getNickname(), "UTF-8");
    return new URL(urlString);
  }

  /**
   * @param track
   * @param existingTopTenPlayers
   * @param customPlayers
   * @return
   * @throws Exception
   */
  public List<Player> readTopTen(Track track, List<Player> existingTopTenPlayers, List<Player> customPlayers)
      throws Exception {

    URL url = getTop10Url(track);
    URLConnection connection = ProxiedConnectionFactory.openConnection(url,
      m_settings.isProxyEnabled(), m_settings.getProxyHost(), m_settings.getProxyPort(), m_settings.getProxyUser(), m_settings.getProxyPassword());

    Document document = createBuilder().build(connection.getInputStream());
    Element root = document.getRootElement();
    Namespace ns = root.getNamespace();

    // get ranking elements of the top players
    List<Element> rankingElements = root.getChildren("Ranking", ns);

    List<Player> topTenCandidates = new ArrayList<Player>();
    // One candidate is read per visible position, in order. If the response has fewer ranking
    // entries than getVisibleTopTenCount, the whole read fails instead of returning a shorter
    // list.
    for (int playerIndex=0; playerIndex < m_settings.getVisibleTopTenCount(); playerIndex++) {
      if (playerIndex >= rankingElements.size())
        throw new Exception("ranking for position '"+(playerIndex+1)+"' not found ("+url+")");

      Element rankingElement = rankingElements.get(playerIndex);
      String playerName = rankingElement.getChildText("nick", ns);
      Player player = new Player(playerName);

      topTenCandidates.add(player);
    }

    List<Player> updatedTopTenList = new ArrayList<Player>();
    // Matching uses Player.equals, which compares nicknames ignoring case, so a custom player's
    // instance replaces the fresh candidate before the previous list is searched.
    for (Player topTenCandidate : topTenCandidates) {
      // top 10 player is a custom player?
      if (customPlayers.contains(topTenCandidate))
        topTenCandidate = customPlayers.get(customPlayers.indexOf(topTenCandidate));

      if (existingTopTenPlayers.contains(topTenCandidate)) {
        Player existingTopTenPlayer = existingTopTenPlayers.get(existingTopTenPlayers.indexOf(topTenCandidate));
        // keep instance and thus keep track of position, time, km, new best time flag, ...
        updatedTopTenList.add(existingTopTenPlayer);
      }
      else {
        // new top 10 player
        LOGGER.info("***** new top 10 player: '"+topTenCandidate.getNickname()+"'");
        // A player entering the list is flagged with a new best time, and this includes a custom
        // player instance.
        topTenCandidate.setNewBestTime(true);
        updatedTopTenList.add(topTenCandidate);
      }
    }
    return updatedTopTenList;
  }

  /**
   * Updates the specified player.
   * The player's {@link Player#getUpdateException()} is set to null
   * before the update and to the exception if the update fails.
   * @param player
   * @param track
   */
  public void readPlayer(Player player, Track track) {

    try {
      // Clearing first means a successful update leaves the exception null. On failure the new
      // best time flag is cleared as well.
      player.setUpdateException(null);
      updatePlayer(player, track);
    }
    catch (Exception e) {
      LOGGER.log(Level.WARNING, "update failed for '"+player.getNickname()+"'. "+e);
      player.setUpdateException(e);
      player.setNewBestTime(false);
    }
  }

  private void updatePlayer(Player player, Track track)
      throws Exception {

    URL playerUrl = getPlayerUrl(track, player);
    URLConnection connection = ProxiedConnectionFactory.openConnection(playerUrl,
        m_settings.isProxyEnabled(), m_settings.getProxyHost(), m_settings.getProxyPort(), m_settings.getProxyUser(), m_settings.getProxyPassword());

    Document document = createBuilder().build(connection.getInputStream());
    Element root = document.getRootElement();
    Namespace ns = root.getNamespace();

    // updateNicknameCasing applies the server's nickname only when it differs in case alone.
    String correctlyCasedNickname = root.getChild("playerDetails", ns).getChildText("nick", ns);
    player.updateNicknameCasing(correctlyCasedNickname);

    int locationId = Integer.parseInt(root.getChild("playerDetails", ns).getChildText("locationId", ns));
    Country country = Country.getCountryForLocationId(locationId);
    // An unknown location id gives the country code "?" and a null group. A known id gives the
    // enum constant name, such as CH, and its German name as the group.
    String countryCode = country != null ? country.toString() : "?";
    player.setCountry(countryCode);
    // the group is the player's nation
    player.setGroup(country != null ? country.getName() : null);

    // get ranking element with the player's values
    List<Element> rankingElements = root.getChild("playerRankings", ns).getChildren("Ranking", ns);
    Element qualiRanking = null;
    Element raceRanking = null;
    for (Element rankingElement : rankingElements) {
      int competitionId = Integer.parseInt(rankingElement.getChildText("competitionId", ns));
      boolean isQualification = Boolean.parseBoolean(rankingElement.getChildText("isQualification", ns));
      int levelId = Integer.parseInt(rankingElement.getChildText("levelId", ns));

      // The flag parsed from the element is replaced: an entry counts as qualification when its
      // competition id is 0 and its level matches the track.
      isQualification = (competitionId == 0) && (levelId == track.getLevelId());
      if (isQualification) {
        qualiRanking = rankingElement;
      }

      // Otherwise the entry is the race ranking when its competition id and level match the track.
      // When several entries match, the last one wins, as with qualification.
      if (!isQualification) {
        if (((competitionId == 0) || (competitionId == track.getCompetitionId()))
            && (levelId == track.getLevelId())) {

          raceRanking = rankingElement;
        }
      }
    }

    int newPosition = 0;
    int newTime = 0;
    // A race reads the race entry and any other track reads the qualification entry. Without a
    // matching entry the method returns and leaves position, time, kilometres and caches
    // unchanged.
    if (track.isRace()) {
      if (raceRanking == null)
        return;
      newPosition = Integer.parseInt(raceRanking.getChildText("position", ns));
      newTime= Integer.parseInt(raceRanking.getChildText("p1", ns));
    }
    else {
      if (qualiRanking == null)
        return;
      newPosition = Integer.parseInt(qualiRanking.getChildText("position", ns));
      newTime = Integer.parseInt(qualiRanking.getChildText("p1", ns));
    }
    player.setPosition(newPosition);

    Integer oldTime = player.getTime();
    player.setTime(newTime);

    // Lower times are better, so 83456 after 84001 sets the flag. The first time read has no
    // earlier time and never counts as a new best time.
    if (oldTime != null && newTime < oldTime.intValue()) {
      // new best time
      LOGGER.info(">>>>> new best time for '"+player.getNickname()+"': "+m_timeFormat.format(new Date(player.getTime()))+" ("+m_timeFormat.format(new Date(oldTime))+")");
      player.setNewBestTime(true);
    }

    // set cache time for the first update of the current track
    if (player.getCacheTime() == null) {
      // Later updates keep this value until reset or cacheCurrentValues replaces it.
      player.setCacheTime(newTime);
    }

    // get kilometers (data is in "specifics")
    List<Element> specificDataElements = root.getChild("playerSpecifics", ns).getChildren("SpecificData", ns);

    int newKm = 0;
    for (Element specificDataElement : specificDataElements) {
      int competitionId = Integer.parseInt(specificDataElement.getChildText("competitionId", ns));
      int specificId = Integer.parseInt(specificDataElement.getChildText("specificId", ns));
      if (specificId != 13) {
        // only entries with metres (id 13) are relevant
        continue;
      }

      // For a race, the last metre entry with the track's competition id replaces the value
      // instead of being added to it.
      if (track.isRace()) {
        if (competitionId == track.getCompetitionId()) {
          newKm = Integer.parseInt(specificDataElement.getChildText("value", ns));
        }
      }
      else {
        // Quali: sum of the quali competition id and the two following ids (runs 1-3)
        if ((competitionId == track.getCompetitionId())
            || (competitionId == track.getCompetitionId()+1)
            || (competitionId == track.getCompetitionId()+2)) {

          newKm += Integer.parseInt(specificDataElement.getChildText("value", ns));
        }
      }
    }
    // Metres become whole kilometres rounded half up, so 12500 gives 13 and 12499 gives 12. A
    // total of 0 leaves the kilometre values untouched.
    if (newKm > 0) {
      newKm = (int) Math.round((double)newKm / 1000);

      Double oldKm = player.getKm();
      player.setKilometers(newKm);

      if (oldKm != null && newKm > oldKm) {
        LOGGER.info("~~~~~ km change for '"+player.getNickname()+"': "+player.getKm()+" ("+oldKm+")");
      }

      // set cache km for the first update of the current track
      if (player.getCacheKm() == null) {
        player.setCacheKilometers(newKm);
      }
    }
  }
}
