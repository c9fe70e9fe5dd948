/*
 * Renders the ticker text, tray tooltip and menu actions from players read through the test
 * server, and compares whole lines where the column layout matters. readPlayers stores the data
 * strings in Settings, has the controller build PlayerData from them, serves four standard
 * profiles and reads every player. Tests then refresh the ticker window and inspect its lines, or
 * fire tray menu items. The column header sits at index 2 of the split text, the top-ten rows
 * start at index 4, and the own players start at index 8, after a blank line.
 */
package ch.milatec.scticker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.CheckboxMenuItem;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.swing.JFrame;
import javax.swing.JTextArea;

import org.junit.Test;

public class TickerTextTest extends TickerTestBase {

    /** Loads the lists from the settings as at start, then reads every player as an update does. */
    private PlayerData readPlayers(String topTenData, String customData) {
        // Set before getPlayerData so that the lists it builds contain these entries.
        m_settings.setTopTenPlayersDataString(topTenData);
        m_settings.setCustomPlayersDataString(customData);
        // Their metres of 63500, 38000, 52000 and 10000 show as 64, 38, 52 and 10 km.
        serveQualiProfile("AlpenBlitz", 19, 1, 93120, 63500);
        serveQualiProfile("Schneekoenig", 20, 2, 93455, 38000);
        serveQualiProfile("FjordFlyer", 46, 3, 93781, 52000);
        serveQualiProfile("Tiefschnee", 19, 7, 95010, 10000);
        PlayerData playerData = m_tickerController.getPlayerData();
        GreenTubeWebmagicReader reader = new GreenTubeWebmagicReader(m_settings, m_tickerController);
        // Every player from both lists is read once, as one update pass would.
        for (Player player : playerData.createSortedCombinedPlayers()) {
            reader.readPlayer(player, Track.WENGEN_QUALI);
        }
        return playerData;
    }

    private String[] tickerLines() {
        // Refreshes first so the text reflects the latest reads.
        m_tickerController.getTickerWindow().refreshPlayerData();
        return m_tickerController.getTickerWindow().getTickerText().split("\n");
    }

    private static void fire(MenuItem item) {
        // Checkbox items react to item events and plain items to action events; only the first
        // listener of each is called.
        if (item instanceof CheckboxMenuItem) {
            ((CheckboxMenuItem) item).getItemListeners()[0].itemStateChanged(new ItemEvent((CheckboxMenuItem) item, ItemEvent.ITEM_STATE_CHANGED, item, ItemEvent.SELECTED));
        } else {
            item.getActionListeners()[0].actionPerformed(new ActionEvent(item, ActionEvent.ACTION_PERFORMED, ""));
        }
    }

    @Test
    public void tickerShowsColumnsGapsChangesAndBlankLineBeforePlayersBeyondVisibleCount() throws Exception {
        m_tickerController.buildAndInstallTrayIcon();
        // Tiefschnee has a cached 95500 and 9.0 to compare against, while Niemand has no profile.
        readPlayers("[AlpenBlitz::, Schneekoenig::, FjordFlyer::]", "[Tiefschnee:95500:9.0, Niemand::]");

        String[] lines = tickerLines();
        assertEquals("       Rang  Rennläufer                   Zeit  Abstand Vorläuf. Änderung      Km         Gruppe              ", lines[2]);
        assertEquals("          1  AT  AlpenBlitz           1:33,120                                 64         Österreich          ", lines[4]);
        // Abstand is the gap to the leader, 93781 - 93120 = 661 ms, and Vorläuf. is the gap to the
        // player above, 93781 - 93455 = 326 ms.
        assertEquals("          3  NO  FjordFlyer           1:33,781   +0,661   +0,326               52         Norwegen            ", lines[6]);
        assertEquals("", lines[7]);
        // 95010 gives +1,890 to the leader and +1,229 to FjordFlyer; Änderung -0,490 compares
        // 95010 with the cached 95500, and +1 compares 10 km with the cached 9.
        assertEquals("          7  AT  Tiefschnee           1:35,010   +1,890   +1,229   -0,490      10     +1  Österreich          ", lines[8]);
        // A failed read prints only the nick and the error word.
        assertEquals("             Niemand                    Fehler", lines[9].replaceAll("\\s+$", ""));
        // The last line carries the current year.
        assertEquals("ScTicker Version 14.26  © 2008-" + new GregorianCalendar().get(Calendar.YEAR) + " Max Muster", lines[lines.length - 1]);
    }

    @Test
    public void lowerTimeShowsArrowAndTurnsTrayIcon() throws Exception {
        m_tickerController.buildAndInstallTrayIcon();
        PlayerData playerData = readPlayers("[AlpenBlitz::, Schneekoenig::, FjordFlyer::]", "[Tiefschnee::]");
        // A second read at 93900 beats 95010 and flags Tiefschnee.
        serveQualiProfile("Tiefschnee", 19, 4, 93900, 10000);
        new GreenTubeWebmagicReader(m_settings, m_tickerController).readPlayer(playerData.getCustomPlayers().get(0), Track.WENGEN_QUALI);

        m_tickerController.updateTrayIcon();
        assertEquals("ScTicker 14.26 - Neue Bestzeiten!", getTrayIcon().getToolTip());
        String[] lines = tickerLines();
        // A flagged player's line starts with an arrow, and an unflagged one does not.
        assertTrue(lines[8], lines[8].startsWith("-->       4  AT  Tiefschnee           1:33,900"));
        assertFalse(lines[4], lines[4].startsWith("-->"));
    }

    @Test
    public void resetCountsChangesFromNowAndPlayerListsLoadBackFromSettings() throws Exception {
        m_tickerController.buildAndInstallTrayIcon();
        readPlayers("[AlpenBlitz::, Schneekoenig::, FjordFlyer::]", "[Tiefschnee:95500:9.0]");
        // Resetting makes the current values the new cache, so no change is shown afterwards and
        // both data strings are rewritten.
        fire(findMenuItem("Änderungswerte zurücksetzen"));

        String tiefschneeLine = tickerLines()[8];
        // The Änderung and km change columns are now blank.
        assertEquals("          7  AT  Tiefschnee           1:35,010   +1,890   +1,229               10         Österreich          ", tiefschneeLine);
        assertTrue(m_tickerController.getTickerWindow().getTickerText().contains("Änderungswerte seit:  "));
        // Each entry holds the values just read, so 10000 metres are stored as 10.0.
        assertEquals("[Tiefschnee:95010:10.0]", m_settings.getCustomPlayersDataString());
        assertEquals("[AlpenBlitz:93120:64.0, Schneekoenig:93455:38.0, FjordFlyer:93781:52.0]", m_settings.getTopTenPlayersDataString());

        // a fresh start loads them back; a malformed entry is skipped
        m_settings.setCustomPlayersDataString("[Tiefschnee:95010:10.0, :1:2.0, Kaputt:x:, Leer::]");
        // A second controller on a new Settings reads the same preferences. ':1:2.0' has no nick
        // and 'Kaputt:x:' has no numeric time, so both are skipped, while 'Leer::' stays with no
        // cache values.
        PlayerData loaded = new TickerController(new Settings(), m_rollingMemoryHandler).getPlayerData();
        assertEquals(Arrays.asList("Tiefschnee", "Leer"), loaded.getCustomPlayerNicknameList());
        Player tiefschnee = loaded.getCustomPlayers().get(0);
        assertEquals(Integer.valueOf(95010), tiefschnee.getCacheTime());
        assertEquals(Double.valueOf(10), tiefschnee.getCacheKm());
        assertNull(loaded.getCustomPlayers().get(1).getCacheTime());
        // The reset time was stored as well.
        assertNotNull(loaded.getCacheTimestamp());
    }

    @Test
    public void copyPutsTickerTextOnClipboardAndLogWindowShowsTheLog() throws Exception {
        m_tickerController.buildAndInstallTrayIcon();
        m_tickerController.getTickerWindow().setTickerText("Ticker Inhalt");
        fire(findMenuItem("Daten in Zwischenablage kopieren"));
        // The menu copies the ticker text as plain string data.
        assertEquals("Ticker Inhalt", Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));

        fire(findMenuItem("Log anzeigen..."));
        JFrame logFrame = null;
        // The log window is found by its title among all windows.
        for (Window window : Window.getWindows()) {
            if (window instanceof JFrame && "ScTicker Log".equals(((JFrame) window).getTitle())) {
                logFrame = (JFrame) window;
            }
        }
        assertTrue(logFrame.isVisible());
        // Opening the log logs that action, and the window already shows it.
        assertTrue(findComponents(logFrame.getContentPane(), JTextArea.class).get(0).getText().contains("ACTION - show log"));
    }

    @Test
    public void groupFilterShowsOneCountryWithGroupRanksAndOneNationencupLine() throws Exception {
        m_tickerController.buildAndInstallTrayIcon();
        // Six Austrians take places 5 to 10, each 100 ms slower than the last, from 94000 to
        // 94500.
        String[] austrians = { "Pistenfuchs", "Hahnenkammer", "Zielschuss", "Eisfee", "Carvingkoenigin", "Streifhang" };
        for (int i = 0; i < austrians.length; i++) {
            serveQualiProfile(austrians[i], 19, 5 + i, 94000 + 100 * i, 1000);
        }
        // One Swiss own player at place 11.
        serveQualiProfile("Lauberhorn", 20, 11, 95000, 1000);
        // the top-ten player whose profile fails has no time and sorts last, after the seventh Austrian
        readPlayers("[AlpenBlitz::, Schneekoenig::, Unbekannt::]", "[Pistenfuchs::, Hahnenkammer::, Zielschuss::, Eisfee::, Carvingkoenigin::, Streifhang::, Lauberhorn::]");
        // Updating the tray adds one menu item per group in the player data.
        m_tickerController.updateTrayIcon();

        MenuItem allGroupsItem = findMenuItem("Rennläufer aller Gruppen anzeigen");
        PopupMenu menu = getTrayIcon().getPopupMenu();
        assertEquals("Schweiz", menu.getItem(menu.getItemCount() - 2).getLabel());
        assertEquals("Österreich", menu.getItem(menu.getItemCount() - 1).getLabel());
        // The item is disabled while no group filter is set.
        assertFalse(allGroupsItem.isEnabled());

        // Choosing a group stores it as the visible group and shows the ticker.
        fire(findMenuItem("Österreich"));
        assertEquals("Österreich", m_settings.getVisibleGroup());
        assertTrue(m_tickerController.getTickerWindow().isVisible());
        assertTrue(allGroupsItem.isEnabled());
        String text = m_tickerController.getTickerWindow().getTickerText();
        assertTrue(text.contains("Gruppe (gefiltert)"));
        // Group ranks count only Austrians: AlpenBlitz is first and the six own players follow as
        // 2 to 7.
        assertTrue(text.contains("AT   1. AlpenBlitz"));
        assertTrue(text.contains("AT   7. Streifhang       1:34,500"));
        assertFalse(text.contains("Lauberhorn"));
        // Schneekoenig is still shown, while Lauberhorn is not.
        assertTrue(text.contains("CH  Schneekoenig"));
        String[] parts = text.split("\nNationencup -+");
        // Exactly one Nationencup line splits the text, and the filtered list before it ends with
        // an Austrian row.
        assertEquals(2, parts.length);
        assertTrue(parts[0].endsWith("Österreich          "));
        assertTrue(parts[0].contains("7. Streifhang"));

        // Clearing the filter brings back the plain Gruppe header and the players of every group.
        fire(allGroupsItem);
        assertNull(m_settings.getVisibleGroup());
        assertTrue(tickerLines()[2].endsWith("Gruppe              "));
        assertTrue(m_tickerController.getTickerWindow().getTickerText().contains("CH  Lauberhorn"));
    }
}
