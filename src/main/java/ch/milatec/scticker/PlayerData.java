/*
 * Holds the ticker's two player lists, the top ten and the custom players, restores them from
 * settings strings at construction and writes them back through saveData. updateData drives each
 * refresh: it finds the current track, resets and re-caches all players when the track changed,
 * then has a GreenTubeWebmagicReader re-read the top ten and each player's data.
 * createSortedCombinedPlayers merges the visible custom players with the top ten and orders them
 * by time. Most public methods that touch the lists are synchronized on this instance, so an
 * update and a read from another thread are serialized.
 */
package ch.milatec.scticker;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PlayerData {
	private static final Logger LOGGER = Logger.getLogger(PlayerData.class.getName());
	private TickerController m_tickerController;
	private Settings m_settings;

	/**
	 * Only used inside the synchronized updateData, which matters because SimpleDateFormat is not
	 * thread-safe.
	 */
	private SimpleDateFormat m_trackDateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm");

	private List<Player> m_topTenPlayers;
	private List<Player> m_customPlayers;
	private Date m_updateTimestamp;
	private Date m_cacheTimestamp;

	private String m_feedTitle;
	private Track m_track;

	/**
	 * Starts true so the status reads as successful before the first update; updateData sets it
	 * false when anything in it throws.
	 */
	private boolean m_updateSuccessful;

	public PlayerData(TickerController tickerController) {
		m_tickerController = tickerController;
		m_settings = tickerController.getSettings();
		m_updateSuccessful = true;
		m_updateTimestamp = null;
		m_cacheTimestamp = m_settings.getCacheTimestamp();
		// Restoring the saved track lets the first updateData compare against the previous run's
		// track, so data is reset only when the track really changed.
		m_track = m_settings.getTrack();

		// data loaded from configuration properties
		m_topTenPlayers = loadPlayerListFromString(m_settings.getTopTenPlayersDataString());
		m_customPlayers = loadPlayerListFromString(m_settings.getCustomPlayersDataString());
	}

	public String getFeedTitle() {
		return m_feedTitle;
	}

	public boolean isUpdateSuccessful() {
		return m_updateSuccessful;
	}

	public Date getUpdateTimestamp() {
		return m_updateTimestamp;
	}

	public Date getCacheTimestamp() {
		return m_cacheTimestamp;
	}

	/**
	 * Returns true as soon as any player in either list carries the flag.
	 */
	public synchronized boolean isNewBestTimes() {
		for (Player player : m_topTenPlayers) {
			if (player.isNewBestTime()) {
				return true;
			}
		}
		for (Player player : m_customPlayers) {
			if (player.isNewBestTime()) {
				return true;
			}
		}
		return false;
	}

	public synchronized void clearNewBestTimes() {
		// Logs only when at least one flag is set, but clears every flag in both lists either way;
		// the nested call re-enters the lock this thread already holds.
		if (isNewBestTimes()) {
			LOGGER.info("clearing new best time flags");
		}
		for (Player player : m_topTenPlayers) {
			player.setNewBestTime(false);
		}
		for (Player player : m_customPlayers) {
			player.setNewBestTime(false);
		}
	}

	/**
	 * Stamps the cache time, snapshots each player's current values, then writes both lists and
	 * the timestamp to the settings.
	 */
	public synchronized void cacheCurrentValues() {
		m_cacheTimestamp = new Date();
		for (Player player : m_topTenPlayers) {
			player.cacheCurrentValues();
		}
		for (Player player : m_customPlayers) {
			player.cacheCurrentValues();
		}
		saveData();
	}

	/**
	 * Not synchronized itself; it is only called from updateData, which already holds the lock.
	 */
	private void resetAll() {
		for (Player player : m_topTenPlayers) {
			player.reset();
		}
		for (Player player : m_customPlayers) {
			player.reset();
		}
	}

	/**
	 * Read-only view of the list object current at call time; setCustomPlayerNicknameList replaces
	 * that object, so a view taken earlier keeps showing the old players.
	 */
	public List<Player> getCustomPlayers() {
		return Collections.unmodifiableList(m_customPlayers);
	}

	public synchronized void updateData(String oldTickerText) {
		try {
			m_updateTimestamp = new Date();

			// track change
			Track oldTrack = m_track;
			// Outside any qualifying or race window this is null and the thrown exception is
			// caught below, marking the update failed; the update timestamp has already been set
			// by then.
			Track currentTrack = Track.findByDate(m_updateTimestamp);
			if (currentTrack == null) {
				throw new Exception("Zur Zeit findet weder eine Qualifikation noch ein Rennen statt.");
			}
			m_track = currentTrack;
			m_feedTitle = currentTrack.getTrackName() + " ("
					+ m_trackDateFormat.format(currentTrack.getStart()) + " - "
					+ m_trackDateFormat.format(currentTrack.getEnd()) + ")";
			// Tracks are compared by identity; on a change, resetting and then caching makes the
			// reset state the new baseline and saves it.
			if (oldTrack != currentTrack) {
				LOGGER.info("track/mode change: " + oldTrack + " -> " + currentTrack + ". resetting data.");
				LOGGER.info("Current data:\n" + oldTickerText);
				resetAll();
				cacheCurrentValues(); // create cache from data
			}

			GreenTubeWebmagicReader greenTubeWebmagicReader = new GreenTubeWebmagicReader(m_settings, m_tickerController);

			// re-read top ten
			m_topTenPlayers = greenTubeWebmagicReader.readTopTen(currentTrack, m_topTenPlayers, m_customPlayers);
			// read data for players from top ten
			for (Player player : m_topTenPlayers) {
				greenTubeWebmagicReader.readPlayer(player, currentTrack);
			}
			// read data for custom players
			for (Player player : m_customPlayers) {
				greenTubeWebmagicReader.readPlayer(player, currentTrack);
				// Simulation for development & testing:
				if (Settings.isSimulateNewBestTimes()) {
					player.setTime(1);
					player.setNewBestTime(true);
				}
			}

			// Reached only when every read succeeded; on an exception nothing is saved, though the
			// top ten list may already have been replaced.
			saveData();
			m_updateSuccessful = true;
		} catch (Throwable t) {
			m_updateSuccessful = false;
			LOGGER.log(Level.WARNING, "data update failed", t);
		}
	}

	public synchronized List<Player> createSortedCombinedPlayers() {
		List<Player> sortedCombinedPlayers = new ArrayList<>();
		for (Player customPlayer : m_customPlayers) {
			// With a visible group set, only custom players whose group matches it ignoring case
			// are kept; a player with a null group is then skipped.
			if (m_settings.getVisibleGroup() != null && !m_settings.getVisibleGroup().equalsIgnoreCase(customPlayer.getGroup())) {
				// this is a different group; skip this player
				continue;
			}
			sortedCombinedPlayers.add(customPlayer);
		}
		for (Player topTenPlayer : m_topTenPlayers) {
			// Uses Player.equals, so a top ten player equal to a custom one appears once; one
			// equal to a custom player filtered out by group is still added.
			if (!sortedCombinedPlayers.contains(topTenPlayer)) {
				sortedCombinedPlayers.add(topTenPlayer);
			}
		}
		// Collections.sort is stable, so players with equal times keep their custom-first order.
		Collections.sort(sortedCombinedPlayers, new ResultComparator());
		return sortedCombinedPlayers;
	}

	public synchronized List<String> getCustomPlayerNicknameList() {
		List<String> nameList = new ArrayList<>();
		for (Player player : m_customPlayers) {
			nameList.add(player.getNickname());
		}
		return nameList;
	}

	/**
	 * Rebuilds the custom list in the given order and drops null or blank nicknames. Existing
	 * Player objects are reused, from the custom list first and then from the top ten, so their
	 * data survives. Duplicate nicknames are not collapsed.
	 */
	public synchronized void setCustomPlayerNicknameList(List<String> nicknames) {

		// converter: List<String> -> List<Player>
		List<Player> configuredCustomPlayers = new ArrayList<>();
		// Blank means empty after trimming, so "  " is dropped like null.
		for (String nickname : nicknames) {
			if (nickname != null && nickname.trim().length() > 0) {
				Player player = new Player(nickname);
				configuredCustomPlayers.add(player);
			}
		}

		// merge new players into old list
		List<Player> mergedCustomPlayers = new ArrayList<>();
		for (Player configuredCustomPlayer : configuredCustomPlayers) {
			// look up old data for player
			if (m_customPlayers.contains(configuredCustomPlayer)) {
				// indexOf yields the first equal player, so with duplicates in the old list only
				// that one is reused.
				Player existingCustomPlayer = m_customPlayers.get(m_customPlayers.indexOf(configuredCustomPlayer));
				mergedCustomPlayers.add(existingCustomPlayer);
			} else if (m_topTenPlayers.contains(configuredCustomPlayer)) {
				// might be in top ten players (then we take data from there)
				Player existingTopTenPlayer = m_topTenPlayers.get(m_topTenPlayers.indexOf(configuredCustomPlayer));
				// The same object then sits in both lists, so data read for it through either list
				// shows in both.
				mergedCustomPlayers.add(existingTopTenPlayer);
			} else {
				// new custom player without old data
				LOGGER.info("+++++ new custom player: '" + configuredCustomPlayer.getNickname() + "'");
				// Marked so that isNewBestTimes reports true until clearNewBestTimes runs.
				configuredCustomPlayer.setNewBestTime(true);
				mergedCustomPlayers.add(configuredCustomPlayer);
			}
		}

		// Players no longer named are dropped; the change reaches the settings only at the next
		// saveData.
		m_customPlayers = mergedCustomPlayers;
	}

	private void saveData() {
		m_settings.setCacheTimestamp(m_cacheTimestamp);
		m_settings.setTrack(m_track);
		m_settings.setTopTenPlayersDataString(savePlayerListToString(m_topTenPlayers));
		m_settings.setCustomPlayersDataString(savePlayerListToString(m_customPlayers));
	}

	private static List<Player> loadPlayerListFromString(String dataString) {
		List<Player> players = new ArrayList<>();

		// Expects the bracketed form written by savePlayerListToString; "[]" leaves an empty
		// string and yields no players, and since elements are split on ',' no element may contain
		// a comma.
		dataString = dataString.substring(1, dataString.length() - 1); // remove initial [ and final ]
		if (dataString.length() > 0) {
			String[] parts = dataString.split(",");
			for (String part : parts) {
				try {
					Player player = Player.loadFromString(part.trim());
					players.add(player);
				} catch (Exception e) {
					LOGGER.log(Level.WARNING, "could not load player from '" + part + "'", e);
				}
			}
		}

		return players;
	}

	private static String savePlayerListToString(List<Player> players) {
		List<String> serialDataList = new ArrayList<>();
		for (Player player : players) {
			serialDataList.add(player.saveToString());
		}

		// List.toString gives "[a, b]"; the spaces after the commas are removed by the trim in
		// loadPlayerListFromString.
		return serialDataList.toString();
	}

	/**
	 * Orders by ascending time with null times last, e.g. times 95, null, 80 sort to 80, 95, null.
	 */
	private static class ResultComparator implements Comparator<Player> {
		@Override
		public int compare(Player player1, Player player2) {
			Integer result1 = player1.getTime();
			Integer result2 = player2.getTime();
			if (result1 == null && result2 == null) {
				return 0;
			} else if (result1 == null && result2 != null) {
				return 1;
			} else if (result1 != null && result2 == null) {
				return -1;
			}
			return result1.intValue() - result2.intValue();
		}
	}
}
