/*
 * Sets up and tears down a full program instance around each test, and provides helpers that find
 * tray menu items and Swing components and build the XML the reader parses. Before each test the
 * locale, system properties and stored preferences are reset, and the HTTP server starts on a free
 * loopback port. Settings, the log handler and the TickerController are then built in that order,
 * because the controller takes both. After each test the handler is unhooked, the server stopped,
 * every tray icon removed and every window disposed.
 */
package ch.milatec.scticker;

import com.sun.net.httpserver.HttpServer;

import java.awt.Component;
import java.awt.Container;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.Window;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;

/**
 * Joins the program's classes as ScTicker.main does (a real Settings on a cleared preferences node,
 * a TickerController, its tray icon) and runs a small HTTP server that the Settings' proxy points
 * at. Responses are looked up by "ranking:competitionId", "profile:nick" (lower case) or the path.
 */
public abstract class TickerTestBase {

    /**
     * Tests write to it and the server's handler thread reads it, hence a concurrent map; a
     * missing key makes the server answer 404.
     */
    protected final Map<String, String> m_responses = new ConcurrentHashMap<>();
    protected HttpServer m_server;
    protected Settings m_settings;
    protected RollingMemoryHandler m_rollingMemoryHandler;
    protected TickerController m_tickerController;

    @Before
    public void setUpController() throws Exception {
        // The tests compare German texts with comma decimals, so the default locale is fixed
        // before anything formats.
        Locale.setDefault(new Locale("de", "AT"));
        // Tests that set these properties would otherwise carry them into later tests.
        System.clearProperty("debug");
        System.clearProperty("program.update.url");
        Preferences node = Preferences.userRoot().node("ch/sample_vendor/ScTicker");
        // Cleared and flushed so stored values from an earlier test or run are gone before
        // Settings is created.
        node.clear();
        node.flush();

        // Port 0 asks for any free port, which getServerPort reports; backlog 0 leaves the queue
        // size to the system.
        m_server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        m_server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String key = path;
            // Proxy calls are keyed by their query: GetRanking with competitionId=670 becomes
            // 'ranking:670', and any other call uses the text after 'nick=' in lower case, such as
            // 'profile:tiefschnee'. Other paths, like '/update', are keyed unchanged.
            if (path.endsWith("gm-proxy.php")) {
                // Decoded first so that the nick and the id can be matched as plain text.
                String query = URLDecoder.decode(exchange.getRequestURI().getRawQuery(), "UTF-8");
                key = query.contains("function=GetRanking")
                        ? "ranking:" + query.replaceAll(".*competitionId=(\\d+).*", "$1")
                        : "profile:" + query.replaceAll(".*nick=", "").toLowerCase();
            }
            String response = m_responses.get(key);
            byte[] body = response != null ? response.getBytes(StandardCharsets.UTF_8) : new byte[0];
            // A length of -1 tells HttpServer that no body follows, which covers 404 and also an
            // empty stored response.
            exchange.sendResponseHeaders(response != null ? 200 : 404, body.length > 0 ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        m_server.start();

        m_settings = new Settings();
        m_settings.setProxyEnabled(true);
        m_settings.setProxyHost("127.0.0.1");
        m_settings.setProxyPort(String.valueOf(getServerPort()));
        // Large enough to keep a whole test's log for the contains checks.
        m_rollingMemoryHandler = new RollingMemoryHandler(1024 * 1024);
        m_rollingMemoryHandler.setFormatter(new LogFormatter());
        // Added on the root logger so records from every logger reach it; tearDown removes it
        // again so handlers do not pile up.
        Logger.getLogger("").addHandler(m_rollingMemoryHandler);
        m_tickerController = new TickerController(m_settings, m_rollingMemoryHandler);
    }

    @After
    public void tearDownController() throws Exception {
        Logger.getLogger("").removeHandler(m_rollingMemoryHandler);
        m_server.stop(0);
        // Empties the tray so that getTrayIcon in the next test sees only that test's icon.
        for (TrayIcon trayIcon : SystemTray.getSystemTray().getTrayIcons()) {
            SystemTray.getSystemTray().remove(trayIcon);
        }
        for (Window window : Window.getWindows()) {
            window.dispose();
        }
    }

    protected int getServerPort() {
        return m_server.getAddress().getPort();
    }

    /** Waits until the Swing event thread has run what was queued before. */
    protected static void flushEventQueue() throws Exception {
        // invokeAndWait cannot be called from the event thread itself, so this is for test threads
        // only.
        SwingUtilities.invokeAndWait(() -> {
        });
    }

    protected static TrayIcon getTrayIcon() {
        // Assumes an icon is installed; with none, the array index fails.
        return SystemTray.getSystemTray().getTrayIcons()[0];
    }

    /**
     * Searches only the top level of the popup menu and returns the first item with the exact
     * label, or null.
     */
    protected static MenuItem findMenuItem(String label) {
        PopupMenu popupMenu = getTrayIcon().getPopupMenu();
        for (int i = 0; i < popupMenu.getItemCount(); i++) {
            if (label.equals(popupMenu.getItem(i).getLabel())) {
                return popupMenu.getItem(i);
            }
        }
        return null;
    }

    /** All components of the given type under the container, in the order they were added. */
    protected static <T extends Component> List<T> findComponents(Container container, Class<T> type) {
        List<T> found = new ArrayList<>();
        // Depth first: each match comes before anything found inside it, which fixes the indexes
        // the tests use.
        for (Component component : container.getComponents()) {
            if (type.isInstance(component)) {
                found.add(type.cast(component));
            }
            if (component instanceof Container) {
                found.addAll(findComponents((Container) component, type));
            }
        }
        return found;
    }

    /**
     * Takes nick and time in pairs and numbers positions from 1, so ranking("A", "1", "B", "2")
     * puts A at 1 and B at 2. An odd count of arguments runs past the array, and the text is
     * inserted unescaped.
     */
    protected static String ranking(String... nicksAndTimes) {
        StringBuilder xml = new StringBuilder("<rankings>");
        for (int i = 0; i < nicksAndTimes.length; i += 2) {
            xml.append("<Ranking><nick>").append(nicksAndTimes[i]).append("</nick><position>").append(i / 2 + 1)
                    .append("</position><p1>").append(nicksAndTimes[i + 1]).append("</p1></Ranking>");
        }
        return xml.append("</rankings>").toString();
    }

    /** A profile with rankings {competitionId, levelId, position, time} and metres per competition. */
    protected static String profile(String nick, int locationId, int[][] rankings, int... competitionsAndMetres) {
        // Every ranking is written with isQualification false and every metres entry with
        // specificId 13; profile("X", 19, {{0, 359, 7, 95010}}, 667, 10000) yields one ranking and
        // one SpecificData for competition 667.
        StringBuilder xml = new StringBuilder("<profile><playerDetails><nick>" + nick + "</nick><locationId>" + locationId
                + "</locationId></playerDetails><playerRankings>");
        for (int[] ranking : rankings) {
            xml.append("<Ranking><competitionId>").append(ranking[0]).append("</competitionId><isQualification>false")
                    .append("</isQualification><levelId>").append(ranking[1]).append("</levelId><position>").append(ranking[2])
                    .append("</position><p1>").append(ranking[3]).append("</p1></Ranking>");
        }
        xml.append("</playerRankings><playerSpecifics>");
        for (int i = 0; i < competitionsAndMetres.length; i += 2) {
            xml.append("<SpecificData><competitionId>").append(competitionsAndMetres[i])
                    .append("</competitionId><specificId>13</specificId><value>").append(competitionsAndMetres[i + 1])
                    .append("</value></SpecificData>");
        }
        return xml.append("</playerSpecifics></profile>").toString();
    }

    /** Serves a Wengen qualification profile: the ranking with competition 0 and metres on 667. */
    protected void serveQualiProfile(String nick, int locationId, int position, int time, int metres) {
        // Replaces any earlier profile for the same nick, so calling it again changes what the
        // next read sees.
        m_responses.put("profile:" + nick.toLowerCase(), profile(nick, locationId, new int[][] { { 0, 359, position, time } }, 667, metres));
    }
}
