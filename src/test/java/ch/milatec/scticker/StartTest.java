/*
 * Runs the program's start paths without a real session: main with version-printing properties,
 * and the tray icon with its popup menu and mouse handling. The tray tests build the icon through
 * the controller that the base class sets up, and they call its listeners directly instead of
 * sending real clicks.
 */
package ch.milatec.scticker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;

import org.junit.Test;

public class StartTest extends TickerTestBase {

    /**
     * Captures standard output and sets the given property for one call to main; both are restored
     * in finally even if main throws, and the trimmed output is returned.
     */
    private static String runMainWith(String property) {
        PrintStream originalOut = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out));
        System.setProperty(property, "true");
        try {
            ScTicker.main(new String[0]);
        } finally {
            System.clearProperty(property);
            System.setOut(originalOut);
        }
        return out.toString().trim();
    }

    @Test
    public void versionFlagsPrintMajorAndMinorVersion() {
        // Version 14.26 is printed as its two parts.
        assertEquals("14", runMainWith("print.major.version"));
        assertEquals("26", runMainWith("print.minor.version"));
    }

    @Test
    public void startInstallsTrayIconWithMenu() {
        m_tickerController.buildAndInstallTrayIcon();
        m_tickerController.updateTrayIcon();

        // The base teardown removes icons left from earlier tests, so exactly one is present.
        assertEquals(1, SystemTray.getSystemTray().getTrayIcons().length);
        // no update has run yet, so the state is the default one
        assertEquals("ScTicker 14.26", getTrayIcon().getToolTip());
        assertNotNull(findMenuItem("Daten jetzt abrufen"));
        assertNotNull(findMenuItem("Beenden"));
        // setUp clears the debug property, so the debug item is absent.
        assertNull(findMenuItem("simulate program update from thread (debug)"));
    }

    @Test
    public void debugPropertyAddsSimulateProgramUpdateItem() {
        // The property has to be set before the menu is built for the item to appear; the item is
        // placed first in the menu.
        System.setProperty("debug", "true");
        m_tickerController.buildAndInstallTrayIcon();

        assertEquals("simulate program update from thread (debug)", getTrayIcon().getPopupMenu().getItem(0).getLabel());
    }

    @Test
    public void trayIconClickTogglesTickerAndWindowClickHidesItAndClearsFlags() throws Exception {
        m_settings.setCustomPlayersDataString("[Neuling::]");
        m_tickerController.buildAndInstallTrayIcon();
        // Zweiter is not in the settings, so it arrives flagged and makes isNewBestTimes true.
        m_tickerController.getPlayerData().setCustomPlayerNicknameList(Arrays.asList("Neuling", "Zweiter"));
        assertTrue(m_tickerController.getPlayerData().isNewBestTimes());
        TrayIcon trayIcon = getTrayIcon();
        MouseListener trayListener = trayIcon.getMouseListeners()[0];
        TickerWindow tickerWindow = m_tickerController.getTickerWindow();

        // A left click with no modifiers shows the ticker.
        trayListener.mouseClicked(new MouseEvent(tickerWindow, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false, MouseEvent.BUTTON1));
        assertTrue(tickerWindow.isVisible());
        // the right button belongs to the popup menu
        trayListener.mouseClicked(new MouseEvent(tickerWindow, MouseEvent.MOUSE_CLICKED, 0, MouseEvent.BUTTON3_DOWN_MASK, 1, 1, 1, false, MouseEvent.BUTTON3));
        assertTrue(tickerWindow.isVisible());

        // Every listener on the glass pane gets the click, as a real click on the window would
        // reach each of them.
        for (MouseListener listener : tickerWindow.getGlassPane().getMouseListeners()) {
            listener.mouseClicked(new MouseEvent(tickerWindow.getGlassPane(), MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 1, false, MouseEvent.BUTTON1));
        }
        // Clicking the ticker hides it, clears the new-best flags and returns the tooltip to its
        // plain text.
        assertFalse(tickerWindow.isVisible());
        assertFalse(m_tickerController.getPlayerData().isNewBestTimes());
        assertEquals("ScTicker 14.26", trayIcon.getToolTip());
    }
}
