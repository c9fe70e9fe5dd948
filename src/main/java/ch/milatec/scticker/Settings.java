/*
 * Keeps the program's user settings in one per-user Preferences node, each with a getter that
 * supplies a default and a setter that writes the node. It also offers static checks of JVM
 * boolean system properties for debug mode, best-time simulation and version switching. Setters
 * only change the node, and save() flushes it to the backing store and logs the values again. Some
 * getters turn an empty or zero stored value into null, and the matching setters store null as
 * that value, so "not set" survives a round trip.
 */
package ch.milatec.scticker;

import java.io.File;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

public class Settings {

	private final static Logger LOGGER = Logger.getLogger(Settings.class.getName());

	/**
	 * getVersionString joins the two parts with a dot, so these values give "14.26".
	 */
	public static final int MAJOR_VERSION = 14;
	public static final int MINOR_VERSION = 26;
	
	public static final String SYSTEM_PROPERTY_PRINT_MAJOR_VERSION = "print.major.version";
	public static final String SYSTEM_PROPERTY_PRINT_MINOR_VERSION = "print.minor.version";
		
	private static final String DEFAULT_PROGRAM_UPDATE_URL = "https://www.ticker-updates.example/scticker/update";
	private static final String SYSTEM_PROPERTY_PROGRAM_UPDATE_URL = "program.update.url";

	private static final String SYSTEM_PROPERTY_DEBUG = "debug";
	private static final String SYSTEM_PROPERTY_SIMULATE_NEW_BEST_TIMES = "simulate.new.best.times";

	public static final String SYSTEM_PROPERTY_SWITCHED_TO_INSTALLED_VERSION = "switched.to.installed.version";
	public static final String SYSTEM_PROPERTY_SWITCHED_TO_ONLINE_VERSION = "switched.to.online.version";
	public static final String SYSTEM_PROPERTY_SILENT_SWITCH = "silent.switch";
	
	/**
	 * Pads the key to 30 characters, left-aligned, then writes " = " and the value, which lines
	 * the values up in a column in the log.
	 */
	public static final String PROPERTY_LOG_FORMAT = "%-30s = %s";

	/**
	 * The keys below name entries inside the preferences node. A renamed key reads as unset, so
	 * its getter returns the default until a value is written under the new name.
	 */
	private static final String KEY_UPDATE_INTERVAL = "update.interval";
	private static final String KEY_AUTO_POPUP = "auto.popup";
	private static final String KEY_PLAY_SOUND = "play.sound";
	private static final String KEY_AUTO_PROGRAM_UPDATE = "auto.program.update";
	
	private static final String KEY_PROXY_ENABLED = "http.proxy.enabled";
	private static final String KEY_PROXY_HOST = "http.proxy.host";
	private static final String KEY_PROXY_PORT = "http.proxy.port";
	private static final String KEY_PROXY_USER = "http.proxy.user";
	private static final String KEY_PROXY_PASSWORD = "http.proxy.password";
	
	private static final String KEY_VISIBLE_TOPTEN_COUNT = "visible.topten.count";
	private static final String KEY_VISIBLE_GROUP = "visible.group";
	private static final String KEY_TOPTEN_PLAYER_DATA = "topten.player.data";
	private static final String KEY_CUSTOM_PLAYER_DATA = "nicknames";
	private static final String KEY_CACHE_TIMESTAMP = "cache.timestamp";
	private static final String KEY_TRACK = "sc.track";

	private static final String KEY_FOREGROUND_HUE = "font.hue";
	private static final String KEY_FOREGROUND_SATURATION = "font.saturation";
	private static final String KEY_FOREGROUND_TRANSPARENCY = "font.transpareny";
	
	private static final String KEY_BACKGROUND_HUE = "bg.hue";
	private static final String KEY_BACKGROUND_SATURATION = "bg.saturation";
	private static final String KEY_BACKGROUND_TRANSPARENCY = "bg.transpareny";
	
	
	/**
	 * Path of the node under the user root. Settings saved under another path are not seen here,
	 * so every getter falls back to its default.
	 */
	private static final String PREFERENCES_NODE_NAME = "ch/sample_vendor/ScTicker";
	
	/**
	 * Every getter and setter goes through this node. Setters change it at once, and save() forces
	 * the changes out to the backing store.
	 */
	private final Preferences m_preferenceNode;
	/**
	 * Filled on the first getProgramDir call and reused after that.
	 */
	private File m_programDir;

	public Settings() {
		// node() creates the node if it does not yet exist, so a first run gets an empty node and
		// every getter returns its default.
		m_preferenceNode = Preferences.userRoot().node(PREFERENCES_NODE_NAME);

		// The version-switch properties are logged only here and not in logSettings, so they
		// appear once per instance rather than after each save.
		logSettings();
		logSetting(SYSTEM_PROPERTY_SILENT_SWITCH, System.getProperty(SYSTEM_PROPERTY_SILENT_SWITCH));
		logSetting(SYSTEM_PROPERTY_SWITCHED_TO_INSTALLED_VERSION, System.getProperty(SYSTEM_PROPERTY_SWITCHED_TO_INSTALLED_VERSION));
		logSetting(SYSTEM_PROPERTY_SWITCHED_TO_ONLINE_VERSION, System.getProperty(SYSTEM_PROPERTY_SWITCHED_TO_ONLINE_VERSION));
	}
	
	public void save() {
		try {
			m_preferenceNode.flush();
			LOGGER.info("saved settings");
			logSettings();
		} catch (BackingStoreException e) {
			// A failed flush is only logged, and the caller is not told. Values set in this run
			// may then be missing on the next start.
			LOGGER.log(Level.WARNING, "failed to flush preferences node", e);
		}
	}

	/**
	 * Boolean.getBoolean is true only when the property is "true", ignoring case. A missing
	 * property or any other text gives false.
	 */
	public static boolean isDebug() {
		return Boolean.getBoolean(SYSTEM_PROPERTY_DEBUG);
	}

	public static boolean isSimulateNewBestTimes() {
		return Boolean.getBoolean(SYSTEM_PROPERTY_SIMULATE_NEW_BEST_TIMES);
	}

	public static boolean isSwitchedToInstalledVersion() {
		return Boolean.getBoolean(SYSTEM_PROPERTY_SWITCHED_TO_INSTALLED_VERSION);
	}

	public static boolean isSwitchedToOnlineVersion() {
		return Boolean.getBoolean(SYSTEM_PROPERTY_SWITCHED_TO_ONLINE_VERSION);
	}
	
	public static boolean isSilentSwitch() {
		return Boolean.getBoolean(SYSTEM_PROPERTY_SILENT_SWITCH);
	}
	
	/**
	 * Logs the update-related system properties and most stored settings. The proxy password and
	 * the colour values are not among them.
	 */
	public void logSettings() {
		logSetting(SYSTEM_PROPERTY_SIMULATE_NEW_BEST_TIMES, System.getProperty(SYSTEM_PROPERTY_SIMULATE_NEW_BEST_TIMES));
		logSetting(SYSTEM_PROPERTY_PROGRAM_UPDATE_URL, System.getProperty(SYSTEM_PROPERTY_PROGRAM_UPDATE_URL));

		logSetting(KEY_UPDATE_INTERVAL, getUpdateInterval());
		logSetting(KEY_AUTO_POPUP, isAutoPopup());
		logSetting(KEY_PLAY_SOUND, isPlaySound());
		logSetting(KEY_AUTO_PROGRAM_UPDATE, isAutoProgramUpdate());

		logSetting(KEY_PROXY_ENABLED, isProxyEnabled());
		logSetting(KEY_PROXY_HOST, getProxyHost());
		logSetting(KEY_PROXY_PORT, getProxyPort());
		logSetting(KEY_PROXY_USER, getProxyUser());

		logSetting(KEY_VISIBLE_TOPTEN_COUNT, getVisibleTopTenCount());
		logSetting(KEY_VISIBLE_GROUP, getVisibleGroup());
		logSetting(KEY_CUSTOM_PLAYER_DATA, getCustomPlayersDataString());
		logSetting(KEY_TOPTEN_PLAYER_DATA, getTopTenPlayersDataString());
		logSetting(KEY_CACHE_TIMESTAMP, getCacheTimestamp());
		logSetting(KEY_TRACK, getTrack());
	}

	/**
	 * The value is formatted as an Object, so a null value, such as getTrack with nothing stored,
	 * prints as "null".
	 */
	private void logSetting(String key, Object value) {
		LOGGER.info(String.format(PROPERTY_LOG_FORMAT, key, value));
	}
	
	public static String getVersionString() {
		return MAJOR_VERSION + "." + MINOR_VERSION;
	}
	
	/**
	 * Resolves to the ".scticker" folder in the user's home and creates it on the first call. The
	 * File is cached even when creation fails, so creation is not tried again and callers get a
	 * path that may not exist.
	 */
	public File getProgramDir() {
		if (m_programDir == null) {
			m_programDir = new File(System.getProperty("user.home"), ".scticker");
			try {
				// an already existing directory is fine, only a failed creation is reported
				if (!m_programDir.isDirectory() && !m_programDir.mkdirs()) {
					// Thrown only so that the catch below logs this case alongside any other
					// failure from isDirectory or mkdirs.
					throw new IllegalStateException("mkdirs returned false");
				}
			} catch (Throwable t) {
				LOGGER.log(Level.WARNING, "failed to create program dir: " + m_programDir.getAbsolutePath(), t);
			}
		}
		return m_programDir;
	}
	
	/**
	 * Read on every call, so setting the system property at runtime changes the URL returned
	 * without a restart.
	 */
	public String getProgramUpdateUrl() {
		String systemPropertyProgramUpdateUrl = System.getProperty(SYSTEM_PROPERTY_PROGRAM_UPDATE_URL);
		if (systemPropertyProgramUpdateUrl != null) {
			return systemPropertyProgramUpdateUrl;
		}

		return DEFAULT_PROGRAM_UPDATE_URL;
	}
	
	public int getUpdateInterval() {
		// getInt returns 600000 when the key is missing or its stored text does not parse as an
		// int.
		return m_preferenceNode.getInt(KEY_UPDATE_INTERVAL, 600000);
	}

	public void setUpdateInterval(int updateInterval) {
		m_preferenceNode.putInt(KEY_UPDATE_INTERVAL, updateInterval);
	}

	public boolean isAutoPopup() {
		return m_preferenceNode.getBoolean(KEY_AUTO_POPUP, true);
	}

	public void setAutoPopup(boolean autoPopup) {
		m_preferenceNode.putBoolean(KEY_AUTO_POPUP, autoPopup);
	}

	public boolean isPlaySound() {
		return m_preferenceNode.getBoolean(KEY_PLAY_SOUND, false);
	}

	public void setPlaySound(boolean playSound) {
		m_preferenceNode.putBoolean(KEY_PLAY_SOUND, playSound);
	}

	public boolean isAutoProgramUpdate() {
		return m_preferenceNode.getBoolean(KEY_AUTO_PROGRAM_UPDATE, true);
	}

	public void setAutoProgramUpdate(boolean autoProgramUpdate) {
		m_preferenceNode.putBoolean(KEY_AUTO_PROGRAM_UPDATE, autoProgramUpdate);
	}

	public int getVisibleTopTenCount() {
		return m_preferenceNode.getInt(KEY_VISIBLE_TOPTEN_COUNT, 3);
	}

	public void setVisibleTopTenCount(int visibleTopTenCount) {
		m_preferenceNode.putInt(KEY_VISIBLE_TOPTEN_COUNT, visibleTopTenCount);
	}

	public String getVisibleGroup() {
		String visibleGroup = m_preferenceNode.get(KEY_VISIBLE_GROUP, "");
		// An empty stored string means no group is chosen, and it comes back as null.
		return visibleGroup.isEmpty() ? null : visibleGroup;
	}

	public void setVisibleGroup(String visibleGroup) {
		// Preferences.put throws NullPointerException on a null value, so null is stored as "",
		// which getVisibleGroup maps back to null.
		m_preferenceNode.put(KEY_VISIBLE_GROUP, visibleGroup != null ? visibleGroup : "");
	}

	public String getTopTenPlayersDataString() {
		// Returns "[]" when nothing is stored. The string is passed through unparsed, and its
		// content is up to the caller.
		return m_preferenceNode.get(KEY_TOPTEN_PLAYER_DATA, "[]");
	}

	public void setTopTenPlayersDataString(String playerDataString) {
		// Unlike setVisibleGroup, there is no null mapping here, so passing null makes put throw
		// NullPointerException.
		m_preferenceNode.put(KEY_TOPTEN_PLAYER_DATA, playerDataString);
	}

	public String getCustomPlayersDataString() {
		return m_preferenceNode.get(KEY_CUSTOM_PLAYER_DATA, "[]");
	}

	public void setCustomPlayersDataString(String playerDataString) {
		m_preferenceNode.put(KEY_CUSTOM_PLAYER_DATA, playerDataString);
	}

	public int getForegroundHue() {
		// Foreground colour defaults are 0 for hue, 100 for saturation and 100 for transparency.
		// No range is enforced on read or write.
		return m_preferenceNode.getInt(KEY_FOREGROUND_HUE, 0);
	}

	public void setForegroundHue(int foregroundHue) {
		m_preferenceNode.putInt(KEY_FOREGROUND_HUE, foregroundHue);
	}

	public int getForegroundSaturation() {
		return m_preferenceNode.getInt(KEY_FOREGROUND_SATURATION, 100);
	}

	public void setForegroundSaturation(int foregroundSaturation) {
		m_preferenceNode.putInt(KEY_FOREGROUND_SATURATION, foregroundSaturation);
	}

	public int getForegroundTransparency() {
		return m_preferenceNode.getInt(KEY_FOREGROUND_TRANSPARENCY, 100);
	}

	public void setForegroundTransparency(int foregroundTransparency) {
		m_preferenceNode.putInt(KEY_FOREGROUND_TRANSPARENCY, foregroundTransparency);
	}

	public int getBackgroundHue() {
		// Background colour defaults are 70 for hue, 15 for saturation and 70 for transparency. As
		// with the foreground values, no range is enforced.
		return m_preferenceNode.getInt(KEY_BACKGROUND_HUE, 70);
	}

	public void setBackgroundHue(int backgroundHue) {
		m_preferenceNode.putInt(KEY_BACKGROUND_HUE, backgroundHue);
	}

	public int getBackgroundSaturation() {
		return m_preferenceNode.getInt(KEY_BACKGROUND_SATURATION, 15);
	}

	public void setBackgroundSaturation(int backgroundSaturation) {
		m_preferenceNode.putInt(KEY_BACKGROUND_SATURATION, backgroundSaturation);
	}

	public int getBackgroundTransparency() {
		return m_preferenceNode.getInt(KEY_BACKGROUND_TRANSPARENCY, 70);
	}

	public void setBackgroundTransparency(int backgroundTransparency) {
		m_preferenceNode.putInt(KEY_BACKGROUND_TRANSPARENCY, backgroundTransparency);
	}

	public boolean isProxyEnabled() {
		return m_preferenceNode.getBoolean(KEY_PROXY_ENABLED, false);
	}

	public void setProxyEnabled(boolean proxyEnabled) {
		m_preferenceNode.putBoolean(KEY_PROXY_ENABLED, proxyEnabled);
	}

	public String getProxyHost() {
		return m_preferenceNode.get(KEY_PROXY_HOST, "");
	}

	public void setProxyHost(String proxyHost) {
		m_preferenceNode.put(KEY_PROXY_HOST, proxyHost);
	}

	public String getProxyPort() {
		// The port is kept as a string with an empty default, so any check that it is numeric
		// happens wherever the value is used.
		return m_preferenceNode.get(KEY_PROXY_PORT, "");
	}

	public void setProxyPort(String proxyPort) {
		m_preferenceNode.put(KEY_PROXY_PORT, proxyPort);
	}

	public String getProxyUser() {
		return m_preferenceNode.get(KEY_PROXY_USER, "");
	}

	public void setProxyUser(String proxyUser) {
		m_preferenceNode.put(KEY_PROXY_USER, proxyUser);
	}

	public String getProxyPassword() {
		// Returns the stored text exactly as setProxyPassword wrote it. logSettings leaves this
		// key out.
		return m_preferenceNode.get(KEY_PROXY_PASSWORD, "");
	}

	public void setProxyPassword(String proxyPassword) {
		m_preferenceNode.put(KEY_PROXY_PASSWORD, proxyPassword);
	}

	public Date getCacheTimestamp() {
		long cacheTimestampMillis = m_preferenceNode.getLong(KEY_CACHE_TIMESTAMP, 0);
		// Zero or a negative value counts as "no timestamp". For example, setCacheTimestamp(null)
		// stores 0, and the next read returns null.
		return cacheTimestampMillis > 0 ? new Date(cacheTimestampMillis) : null;
	}

	public void setCacheTimestamp(Date cacheTimestamp) {
		m_preferenceNode.putLong(KEY_CACHE_TIMESTAMP, cacheTimestamp != null ? cacheTimestamp.getTime() : 0);
	}

	public Track getTrack() {
		// A null default tells a missing key apart from a stored value.
		String trackString = m_preferenceNode.get(KEY_TRACK, null);
		Track track = null;
		if (trackString != null) {
			try {
				// valueOf accepts only an exact constant name. An empty or unknown string,
				// including the "" that setTrack writes for null, throws here; the exception is
				// logged and null is returned.
				track = Track.valueOf(trackString);
			} catch (Exception e) {
				LOGGER.log(Level.WARNING, "failed to parse track: '" + trackString + "'", e);
			}
		} 
		return track;
	}

	public void setTrack(Track track) {
		// getTrack reads this back with valueOf, so the round trip holds only while toString
		// yields the constant's name.
		m_preferenceNode.put(KEY_TRACK, track != null ? track.toString() : "");
	}
}
