/*
 * Builds the plain-text ticker shown in the window and copied to the clipboard, from the
 * controller's PlayerData and Settings. formatData writes the title, a header, one row per player
 * of the sorted combined list, then a footer; the header and every row share one fixed-width
 * format string so the columns line up. Per-column helpers turn each value into text and return
 * "-" or "" when data is missing. m_currentGroupRank is reset in formatData and incremented in
 * formatNickname, so numbering inside the filtered group relies on formatNickname being called
 * once per row in list order.
 */
package ch.milatec.scticker;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.logging.Logger;

public class TickerDataFormatter {
    private static final Logger LOGGER = Logger
	    .getLogger(TickerDataFormatter.class.getName());

    /**
     * These limits match the %-23s nickname column and the %-20s group column of the row format.
     */
    private static final int MAX_NICKNAME_WIDTH = 23;
    private static final int MAX_GROUP_LENGTH = 20;

    private final DateFormat m_dateFormat = new SimpleDateFormat(
	    "dd.MM.yyyy HH:mm");

    private TickerController m_tickerController;
    private Settings m_settings;
    private PlayerData m_playerData;

    /**
     * Running rank within the visible group; reset at the start of each formatData call.
     */
    private int m_currentGroupRank = 0;

    public TickerDataFormatter(TickerController tickerController) {
	m_tickerController = tickerController;
	m_settings = tickerController.getSettings();
	m_playerData = tickerController.getPlayerData();
    }

    public String formatData() {
	StringBuilder sb = new StringBuilder();

	// error case - return early
	if (!m_playerData.isUpdateSuccessful()) {
	    sb.append("Fehler beim Download der Top 10 Liste.");
	    return sb.toString();
	}

	// normal case

	// title
	sb.append(m_playerData.getFeedTitle());
	sb.append("\n");
	sb.append("\n");

	// header
	String playerFormat = "%3s %7s  %-23s%10s%9s%9s%9s%8s%7s  %-20s";
	sb.append(String.format(playerFormat, "", "Rang", "Rennläufer", "Zeit",
		"Abstand", "Vorläuf.", "Änderung", "Km", "",
		m_settings.getVisibleGroup() != null ? "Gruppe (gefiltert)"
			: "Gruppe"));
	sb.append("\n");

	// data
	List<Player> sortedCombinedPlayers = m_playerData
		.createSortedCombinedPlayers();
	// The first entry of the sorted list is the leader; every gap-to-leader value is measured
	// against it.
	Player leader = sortedCombinedPlayers.get(0);
	Player playerInFront = null;
	boolean renderedNewLineBeforeFirstCustomPlayer = false;
	m_currentGroupRank = 0;
	for (Player currentPlayer : sortedCombinedPlayers) {
	    sb.append("\n");
	    // With a visible top-ten count of 5, one extra blank line goes before the first player
	    // whose position is 6 or more; players with no position never trigger it.
	    if (!renderedNewLineBeforeFirstCustomPlayer
		    && currentPlayer.getPosition() != null
		    && currentPlayer.getPosition() > m_settings
			    .getVisibleTopTenCount()) {
		sb.append("\n");
		renderedNewLineBeforeFirstCustomPlayer = true;
	    }
	    formatPlayer(sb, playerFormat, currentPlayer, leader, playerInFront);
	    // Checked after formatPlayer because the group rank is incremented inside it. The
	    // separator follows the seventh member of the filtered group only, not the players after it.
	    if (m_settings.getVisibleGroup() != null
		    && m_settings.getVisibleGroup().equalsIgnoreCase(currentPlayer.getGroup())
		    && m_currentGroupRank == 7) {
		sb
			.append("\nNationencup --------------------------------------------------------------------------------------------------");
	    }
	    // Kept for the next row's gap-to-player-in-front column.
	    playerInFront = currentPlayer;
	}

	// footer
	sb.append("\n");
	sb.append("\n");
	sb.append("Letzte Datenabfrage:  ");
	// Timestamps use the "dd.MM.yyyy HH:mm" pattern; a missing update time prints "?", while the
	// cache time is left out entirely when absent.
	sb.append(m_playerData.getUpdateTimestamp() != null ? m_dateFormat
		.format(m_playerData.getUpdateTimestamp()) : "?");
	if (m_playerData.getCacheTimestamp() != null) {
	    sb.append("      Änderungswerte seit:  ");
	    sb.append(m_dateFormat.format(m_playerData.getCacheTimestamp()));
	}
	sb.append("\n");
	sb.append("ScTicker Version " + Settings.getVersionString());
	if (m_tickerController.getProgramUpdater().isUpdateAvailable()) {
	    sb.append(" (Update verfügbar)");
	}
	// The end year is taken from the current calendar each time the text is built.
	sb.append("  © 2008-" + new GregorianCalendar().get(Calendar.YEAR)
		+ " Max Muster");
	return sb.toString();
    }

    private void formatPlayer(StringBuilder sb, String playerFormat,
	    Player player, Player leader, Player playerInFront) {
	// Rows whose update failed show only the nickname and "Fehler"; the nickname still advances
	// the group rank.
	if (player.getUpdateException() == null) {
	    // normal case
	    sb.append(String.format(playerFormat, formatNewBestTimeFlag(player),
		    formatPosition(player), formatNickname(player),
		    formatResult(player), formatGapToLeader(player, leader),
		    formatGapToPlayerInFront(player, leader, playerInFront),
		    formatResultChange(player), formatKm(player),
		    formatKmChange(player), formatGroup(player)));
	} else {
	    // exception case
	    sb.append(String.format(playerFormat, "", "", formatNickname(player),
		    "Fehler", "", "", "", "", "", ""));
	}
    }

    /**
     * For country "SUI", group rank 3 and nickname "skier" this yields "SUI   3. skier" before
     * truncation to 23 characters.
     */
    private String formatNickname(Player player) {
	String nickname = "";
	if (player.getCountry() != null) {
	    nickname += player.getCountry() + "  ";
	}
	// The group match ignores case, and the rank increment happens here as a side effect of
	// formatting the name.
	if (m_settings.getVisibleGroup() != null
		&& m_settings.getVisibleGroup().equalsIgnoreCase(
			player.getGroup())) {
	    m_currentGroupRank++;
	    nickname += String.format("%2s. ", m_currentGroupRank);
	}
	nickname += player.getNickname();
	if (nickname.length() > MAX_NICKNAME_WIDTH) {
	    nickname = nickname.substring(0, MAX_NICKNAME_WIDTH);
	}
	return nickname;
    }

    /**
     * Null groups print as "-"; longer names are cut to fit the group column.
     */
    private String formatGroup(Player player) {
	String group = player.getGroup();
	if (group == null) {
	    group = "-";
	} else if (group.length() > MAX_GROUP_LENGTH) {
	    group = group.substring(0, MAX_GROUP_LENGTH);
	}
	return group;
    }

    private String formatNewBestTimeFlag(Player player) {
	return player.isNewBestTime() ? "-->" : "";
    }

    /**
     * "%,1d" adds locale grouping separators, so 1234 prints as "1,234" in an English locale.
     */
    private String formatPosition(Player player) {
	Integer position = player.getPosition();
	if (position == null) {
	    return "-";
	}
	return String.format("%,1d", position);
    }

    /**
     * Times are in milliseconds: 83456 prints as "1:23,456" (minutes, seconds, milliseconds).
     */
    private String formatResult(Player player) {
	Integer result = player.getTime();
	if (result != null) {
	    return String.format("%1d:%02d,%03d", result / 1000 / 60,
		    result / 1000 % 60, result % 1000);
	}
	return "-";
    }

    /**
     * Shows the signed change in seconds against the cached time, e.g. 83456 against 84000 gives
     * -0.544; blank when unchanged or either value is missing.
     */
    private String formatResultChange(Player player) {
	Integer result = player.getTime();
	Integer cacheResult = player.getCacheTime();
	if (result != null && cacheResult != null) {
	    if (result.equals(cacheResult)) {
		return "";
	    }
	    double changeSecs = (result - cacheResult) / 1000.0;
	    return String.format("%+4.3f", changeSecs);
	}
	return "";
    }

    /**
     * Blank for the leader row itself; otherwise the signed gap in seconds with three decimals.
     */
    private String formatGapToLeader(Player player, Player leader) {
	Integer playerResult = player.getTime();
	Integer leaderResult = leader.getTime();
	if (player.equals(leader)) {
	    return "";
	}
	if (playerResult != null && leaderResult != null) {
	    double gapSecs = (playerResult - leaderResult) / 1000.0;
	    return String.format("%+4.3f", gapSecs);
	}
	return "";
    }

    /**
     * playerInFront is the previous row; the leader check comes first so the first row never needs
     * it.
     */
    private String formatGapToPlayerInFront(Player player, Player leader,
	    Player playerInFront) {
	if (player.equals(leader)) {
	    return "";
	}
	Integer playerResult = player.getTime();
	Integer playerInFrontResult = playerInFront.getTime();
	if (playerResult != null && playerInFrontResult != null) {
	    double gapSecs = (playerResult - playerInFrontResult) / 1000.0;
	    return String.format("%+4.3f", gapSecs);
	}
	return "";
    }

    /**
     * Kilometres are rounded to whole numbers with locale grouping.
     */
    private String formatKm(Player player) {
	Double kilometers = player.getKm();
	if (kilometers == null) {
	    return "-";
	}
	return String.format("%,1.0f", kilometers);
    }

    /**
     * Signed whole-kilometre change against the cached value; blank when unchanged or either value
     * is missing.
     */
    private String formatKmChange(Player player) {
	Double km = player.getKm();
	Double cacheKm = player.getCacheKm();
	if (km != null && cacheKm != null) {
	    if (km.equals(cacheKm)) {
		return "";
	    }
	    double change = km - cacheKm;
	    return String.format("%+,1.0f", change);
	}
	return "";
    }

}
