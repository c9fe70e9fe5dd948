/*
 * Runs the program from a system-tray icon and lazily creates the shared settings frame, player
 * data, ticker window, data updater and program updater, each built with a reference back to this
 * controller. buildAndInstallTrayIcon has to run before updateTrayIcon or the group menu code,
 * because both use the tray icon and the images that build step loads. Tray menu actions run short
 * tasks on the event thread, start background threads for data and debug program updates, and log
 * any Throwable instead of letting it escape. Picking a group entry stores it in the settings,
 * rebuilds the group entries, and shows and refreshes the ticker window.
 */
package ch.milatec.scticker;

import ch.milatec.scticker.process.ProgramUpdater;

import java.awt.CheckboxMenuItem;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

public class TickerController {
    private static final Logger LOGGER = Logger.getLogger(TickerController.class
	    .getName());

    /**
     * Supplies the captured log text that showLog displays.
     */
    private RollingMemoryHandler m_rollingMemoryHandler;
    private Settings m_settings;
    private SettingsFrame m_settingsFrame;
    private ProgramUpdater m_programUpdater;
    private PlayerData m_playerData;
    private DataUpdater m_dataUpdater;
    private TickerWindow m_tickerWindow;
    private TrayIcon m_trayIcon;

    /**
     * Built once in the constructor and added as the last fixed popup entry, so the per-group
     * entries are appended after it.
     */
    private CheckboxMenuItem m_allGroupsMenuItem;
    /**
     * Keyed by group name; a TreeMap keeps one entry per distinct group and yields them in sorted
     * key order when they are re-added to the popup.
     */
    private Map<String, MenuItem> m_groupMenuItems;

    /**
     * All three images are loaded and padded once in buildTrayIcon; updateTrayIcon only switches
     * between them.
     */
    private BufferedImage m_trayImageDefault;
    private BufferedImage m_trayImageNewBestTimes;
    private BufferedImage m_trayImageError;

    public TickerController(Settings settings,
	    RollingMemoryHandler rollingMemoryHandler) {
	m_settings = settings;
	m_rollingMemoryHandler = rollingMemoryHandler;
	m_groupMenuItems = new TreeMap<String, MenuItem>();
	m_allGroupsMenuItem = new CheckboxMenuItem(
		"Rennl\u00e4ufer aller Gruppen anzeigen");
	// A null visible group means no filter, so choosing this entry shows players of every group;
	// the popup is rebuilt so the checkmarks move to match.
	m_allGroupsMenuItem.addItemListener(new ItemListener() {
	    @Override
	    public void itemStateChanged(ItemEvent e) {
		m_settings.setVisibleGroup(null);
		updateTrayIconPopupMenu();
		getTickerWindow().setVisible(true);
		getTickerWindow().refreshPlayerData();
	    }
	});
    }

    /**
     * Removal failures are only logged so that System.exit is still reached; m_trayIcon is null if
     * the icon was never built.
     */
    public void shutdown(int exitValue) {
	if (m_trayIcon != null) {
	    try {
		SystemTray.getSystemTray().remove(m_trayIcon);
	    } catch (Throwable t) {
		LOGGER.log(Level.WARNING, "failed to remove tray icon", t);
	    }
	}
	LOGGER.info("System.exit(" + exitValue + "). Bye.");
	System.exit(exitValue);
    }

    /**
     * Any failure, including a missing tray or an unreadable icon resource, shows an error dialog
     * and exits with -1, since the program has no other window to fall back on.
     */
    public void buildAndInstallTrayIcon() {
	try {
	    m_trayIcon = buildTrayIcon();
	    SystemTray.getSystemTray().add(m_trayIcon);
	} catch (Throwable t) {
	    LOGGER
		.log(Level.SEVERE,
			"failed to build and install tray icon; shutting down");
	    JOptionPane
		.showMessageDialog(
			null,
			"Das Taskleistensymbol konnte nicht initialisiert werden.\nScTicker wird beendet.",
			"Fehler", JOptionPane.ERROR_MESSAGE);
	    shutdown(-1);
	}
    }

    public synchronized Settings getSettings() {
	return m_settings;
    }

    /**
     * Each lazy getter is synchronized so that callers on background threads and the event thread
     * get the same single instance.
     */
    public synchronized PlayerData getPlayerData() {
	if (m_playerData == null) {
	    m_playerData = new PlayerData(this);
	}
	return m_playerData;
    }

    public synchronized TickerWindow getTickerWindow() {
	if (m_tickerWindow == null) {
	    m_tickerWindow = new TickerWindow(this);
	}
	return m_tickerWindow;
    }

    public synchronized SettingsFrame getSettingsFrame() {
	if (m_settingsFrame == null) {
	    m_settingsFrame = new SettingsFrame(this);
	}
	return m_settingsFrame;
    }

    public synchronized DataUpdater getDataUpdater() {
	if (m_dataUpdater == null) {
	    m_dataUpdater = new DataUpdater(this);
	}
	return m_dataUpdater;
    }

    public synchronized ProgramUpdater getProgramUpdater() {
	if (m_programUpdater == null) {
	    m_programUpdater = new ProgramUpdater(this);
	}
	return m_programUpdater;
    }

    /**
     * Error status wins over new best times, which wins over the default image; the tooltip is the
     * version string plus that status. Needs the icon and images from buildTrayIcon.
     */
    public void updateTrayIcon() {
	if (!getPlayerData().isUpdateSuccessful()) {
	    m_trayIcon.setToolTip("ScTicker " + Settings.getVersionString()
		    + " - Fehler");
	    m_trayIcon.setImage(m_trayImageError);
	} else if (getPlayerData().isNewBestTimes()) {
	    m_trayIcon.setToolTip("ScTicker " + Settings.getVersionString()
		    + " - Neue Bestzeiten!");
	    m_trayIcon.setImage(m_trayImageNewBestTimes);
	} else {
	    m_trayIcon.setToolTip("ScTicker " + Settings.getVersionString());
	    m_trayIcon.setImage(m_trayImageDefault);
	}
	updateTrayIconPopupMenu();
    }

    public void setTrayIconTooltip(String tooltip) {
	m_trayIcon.setToolTip(tooltip);
    }

    /**
     * Rebuilds the group entries from the current custom players so that new or vanished groups
     * show up; the fixed entries stay in the popup.
     */
    private void updateTrayIconPopupMenu() {
	// remove old group menu items
	for (MenuItem groupMenuItem : m_groupMenuItems.values()) {
	    m_trayIcon.getPopupMenu().remove(groupMenuItem);
	}
	// Clearing the map is required because containsKey below uses it to skip groups that were
	// already added.
	m_groupMenuItems.clear();

	// create new menu items
	m_allGroupsMenuItem.setState(m_settings.getVisibleGroup() == null);
	// The all-groups entry is checked and disabled while no filter is set, so it can't be
	// unchecked; it can only be chosen while a group is active.
	m_allGroupsMenuItem.setEnabled(!m_allGroupsMenuItem.getState());

	for (Player customPlayer : getPlayerData().getCustomPlayers()) {
	    final String group = customPlayer.getGroup();
	    // Players without a group get no entry; for groups "B", "A", "B" only two entries are made
	    // and the TreeMap adds them as "A" then "B".
	    if (group != null && !m_groupMenuItems.containsKey(group)) {
		CheckboxMenuItem groupMenuItem = new CheckboxMenuItem(group);
		groupMenuItem.addItemListener(new ItemListener() {
		    @Override
		    public void itemStateChanged(ItemEvent e) {
			m_settings.setVisibleGroup(group);
			updateTrayIconPopupMenu();
			getTickerWindow().setVisible(true);
			getTickerWindow().refreshPlayerData();
		    }
		});
		m_groupMenuItems.put(group, groupMenuItem);
		// Only the entry that was picked is checked; the map keys are case-sensitive too.
		if (group.equals(m_settings.getVisibleGroup())) {
		    groupMenuItem.setState(true);
		    groupMenuItem.setEnabled(false);
		}
	    }
	}

	// Appended at the end of the popup, after the all-groups entry.
	for (MenuItem groupMenuItem : m_groupMenuItems.values()) {
	    m_trayIcon.getPopupMenu().add(groupMenuItem);
	}
    }

    /**
     * The text area is filled once when the window opens and does not follow later log records.
     */
    private void showLog() {
	JFrame logFrame = new JFrame("ScTicker Log");
	JTextArea textArea = new JTextArea();
	textArea.setText(m_rollingMemoryHandler.getContents());
	textArea.setEditable(false);
	logFrame.setContentPane(new JScrollPane(textArea));
	logFrame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
	logFrame.setSize(800, 600);
	logFrame.setExtendedState(JFrame.MAXIMIZED_BOTH);
	logFrame.setVisible(true);
    }

    /**
     * Copies the same text the ticker window currently shows.
     */
    private void copyDataToClipboard() {
	// copy ticker data to clipboard
	String data = getTickerWindow().getTickerText();
	StringSelection stringSelection = new StringSelection(data);
	Toolkit.getDefaultToolkit().getSystemClipboard().setContents(
		stringSelection, null);
    }

    /**
     * Icon resources are looked up next to this class; a missing or unreadable one throws, which
     * buildAndInstallTrayIcon turns into a shutdown.
     */
    private TrayIcon buildTrayIcon() throws IOException {
	// log the tray icon size
	LOGGER.info("tray icon size: "
		+ SystemTray.getSystemTray().getTrayIconSize());

	// load image variants
	m_trayImageDefault = padIconImage(ImageIO.read(TickerController.class
		.getResource("icon_default.png")));
	m_trayImageNewBestTimes = padIconImage(ImageIO
		.read(TickerController.class.getResource("icon_new_best.png")));
	m_trayImageError = padIconImage(ImageIO.read(TickerController.class
		.getResource("icon_error.png")));

	TrayIcon icon = new TrayIcon(m_trayImageDefault);
	icon.setPopupMenu(buildTrayIconPopupMenu());
	icon.addMouseListener(new MouseAdapter() {
	    @Override
	    public void mouseClicked(MouseEvent e) {
		// Only the left button toggles the ticker window; the popup menu is left to the tray's own
		// handling.
		if (SwingUtilities.isLeftMouseButton(e)) {
		    getTickerWindow().setVisible(
			    !getTickerWindow().isVisible());
		}
	    }
	});
	return icon;
    }

    /**
     * Draws the image onto a white canvas of exactly the tray size, so all three variants have the
     * same dimensions.
     */
    private static BufferedImage padIconImage(BufferedImage image) {
	// center the image on a white canvas of the tray icon size
	Dimension trayIconSize = SystemTray.getSystemTray().getTrayIconSize();
	int iconWidth = trayIconSize.width;
	int iconHeight = trayIconSize.height;
	BufferedImage paddedImage = new BufferedImage(iconWidth, iconHeight,
		BufferedImage.TYPE_INT_ARGB);
	Graphics2D graphics = paddedImage.createGraphics();
	graphics.setColor(Color.WHITE);
	graphics.fillRect(0, 0, iconWidth, iconHeight);

	// Integer division centers the image: a 12x12 image on a 16x16 tray gets offset (2, 2), and a
	// 13-pixel width gets offset 1; an image larger than the tray gets a negative offset and is
	// clipped.
	graphics.drawImage(image, (iconWidth - image.getWidth()) / 2,
		(iconHeight - image.getHeight()) / 2, null);
	graphics.dispose();
	return paddedImage;
    }

    private PopupMenu buildTrayIconPopupMenu() {
	PopupMenu popupMenu = new PopupMenu();

	// The debug entry and its separator are added only when Settings.isDebug() is true.
	if (Settings.isDebug()) {
	    MenuItem item = new MenuItem(
		    "simulate program update from thread (debug)");
	    item.addActionListener(new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent e) {
		    try {
			LOGGER
				.info("ACTION - simulate program update from thread (debug)");
			// Runs the threaded update variant off the event thread; the inner catch is needed
			// because the outer one can't see exceptions from the new thread.
			new Thread(new Runnable() {
			    @Override
			    public void run() {
				try {
				    getProgramUpdater().updateProgramThreadVariant();
				} catch (Throwable t) {
				    LOGGER.log(Level.WARNING,
					    "unexpected", t);
				}
			    }
			}).start();
		    } catch (Throwable t) {
			LOGGER.log(Level.WARNING, "unexpected", t);
		    }
		}
	    });
	    popupMenu.add(item);
	    popupMenu.addSeparator();
	}

	MenuItem item = new MenuItem("Daten jetzt abrufen");
	item.addActionListener(new ActionListener() {
	    @Override
	    public void actionPerformed(ActionEvent e) {
		try {
		    LOGGER.info("ACTION - update data now");
		    // The current text is captured before showDataUpdateInProgress replaces it, so
		    // updateData receives what was shown before the update.
		    final String oldTickerText = getTickerWindow()
			    .getTickerText();
		    getTickerWindow().showDataUpdateInProgress();
		    // The download runs on its own thread so the tray and window stay responsive.
		    new Thread(new Runnable() {
			@Override
			public void run() {
			    try {
				getDataUpdater().updateData(oldTickerText);
			    } catch (Throwable t) {
				LOGGER.log(Level.WARNING, "unexpected", t);
			    }
			}
		    }).start();
		} catch (Throwable t) {
		    LOGGER.log(Level.WARNING, "unexpected", t);
		}
	    }
	});
	popupMenu.add(item);

	MenuItem resetItem = new MenuItem("Änderungswerte zurücksetzen");
	resetItem.addActionListener(new ActionListener() {
	    @Override
	    public void actionPerformed(ActionEvent e) {
		try {
		    LOGGER.info("ACTION - cache current values");
		    // Stores the current values as the new baseline, then refreshes the window and tray
		    // icon so change columns and the new-best-times state reflect it.
		    getPlayerData().cacheCurrentValues();
		    getTickerWindow().refreshPlayerData();
		    updateTrayIcon();
		} catch (Throwable t) {
		    LOGGER.log(Level.WARNING, "unexpected", t);
		}
	    }
	});
	popupMenu.add(resetItem);

	MenuItem copyItem = new MenuItem("Daten in Zwischenablage kopieren");
	copyItem.addActionListener(new ActionListener() {
	    @Override
	    public void actionPerformed(ActionEvent e) {
		try {
		    LOGGER.info("ACTION - copy data to clipboard");
		    copyDataToClipboard();
		} catch (Throwable t) {
		    LOGGER.log(Level.WARNING, "unexpected", t);
		}
	    }
	});
	popupMenu.add(copyItem);

	popupMenu.addSeparator();
	MenuItem settingsItem = new MenuItem("Einstellungen...");
	settingsItem.addActionListener(new ActionListener() {
	    @Override
	    public void actionPerformed(ActionEvent e) {
		try {
		    LOGGER.info("ACTION - show settings");
		    getSettingsFrame().initAndShow();
		} catch (Throwable t) {
		    LOGGER.log(Level.WARNING, "unexpected", t);
		}
	    }
	});
	popupMenu.add(settingsItem);

	MenuItem updateItem = new MenuItem("Update suchen/installieren...");
	updateItem.addActionListener(new ActionListener() {
	    @Override
	    public void actionPerformed(ActionEvent e) {
		try {
		    LOGGER.info("ACTION - check for program update");
		    getProgramUpdater().updateProgramManualVariant();
		} catch (Throwable t) {
		    LOGGER.log(Level.WARNING, "unexpected", t);
		}
	    }
	});
	popupMenu.add(updateItem);

	MenuItem logItem = new MenuItem("Log anzeigen...");
	logItem.addActionListener(new ActionListener() {
	    @Override
	    public void actionPerformed(ActionEvent e) {
		try {
		    LOGGER.info("ACTION - show log");
		    showLog();
		} catch (Throwable t) {
		    LOGGER.log(Level.WARNING, "unexpected", t);
		}
	    }
	});
	popupMenu.add(logItem);

	popupMenu.addSeparator();
	MenuItem exitItem = new MenuItem("Beenden");
	exitItem.addActionListener(new ActionListener() {
	    @Override
	    public void actionPerformed(ActionEvent e) {
		try {
		    LOGGER.info("ACTION - shutdown");
		    // Exits with status 0, unlike the -1 used when tray setup fails.
		    shutdown(0);
		} catch (Throwable t) {
		    LOGGER.log(Level.WARNING, "unexpected", t);
		}
	    }
	});
	popupMenu.add(exitItem);
	popupMenu.addSeparator();
	popupMenu.add(m_allGroupsMenuItem);
	return popupMenu;
    }

}
