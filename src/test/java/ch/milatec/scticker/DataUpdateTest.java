/*
 * Drives GreenTubeWebmagicReader and PlayerData against XML responses that the base class serves
 * through the proxy. It checks how top-ten lists and profiles become Player fields, cache values
 * and new-best-time flags. Most tests first put ranking or profile strings into m_responses, then
 * read with a fresh reader bound to the shared settings and controller. Two tests go through the
 * tray menu or the DataUpdater thread instead, and watch the log or thread states to see the
 * outcome.
 */
package ch.milatec.scticker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.MenuItem;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class DataUpdateTest extends TickerTestBase {

    /**
     * Each call makes a new reader; it reaches the local test server because setUp points the
     * settings' proxy there.
     */
    private GreenTubeWebmagicReader createReader() {
        return new GreenTubeWebmagicReader(m_settings, m_tickerController);
    }

    @Test
    public void readsTopTenAndPlayerProfileThroughTheProxy() throws Exception {
        // Four entries are served but the assertions expect three back, so the fourth entry,
        // 'Extra', is dropped.
        m_responses.put("ranking:0", ranking("AlpenBlitz", "93120", "Schneekoenig", "93455", "FjordFlyer", "93781", "Extra", "99999"));
        // quali metres are the sum of 667 to 669; the race's 670 and another level's ranking don't count
        m_responses.put("profile:tiefschnee", profile("Tiefschnee", 19, new int[][] { { 0, 359, 7, 95010 }, { 0, 358, 2, 90000 } },
                667, 6000, 668, 4200, 669, 300, 670, 9000));

        // Empty old top-ten and own-player lists make every player read here new, which is why the
        // first one comes back flagged.
        List<Player> topTen = createReader().readTopTen(Track.WENGEN_QUALI, Collections.<Player>emptyList(), Collections.<Player>emptyList());
        assertEquals(3, topTen.size());
        assertEquals("FjordFlyer", topTen.get(2).getNickname());
        assertTrue(topTen.get(0).isNewBestTime());

        // The upper-case nick still finds its profile because the server lowercases the nick it
        // keys on, and the read replaces it with the profile's spelling.
        Player player = new Player("TIEFSCHNEE");
        createReader().readPlayer(player, Track.WENGEN_QUALI);
        assertNull(player.getUpdateException());
        assertEquals("Tiefschnee", player.getNickname());
        // Position 7 and time 95010 come from the {0, 359, 7, 95010} entry.
        assertEquals(Integer.valueOf(7), player.getPosition());
        assertEquals(Integer.valueOf(95010), player.getTime());
        // 6000 + 4200 + 300 = 10500 metres show as 11 km, so half a kilometre rounds up.
        assertEquals(Double.valueOf(11), player.getKm());
        // Location 19 maps to country AT and group Österreich.
        assertEquals("AT", player.getCountry());
        assertEquals("Österreich", player.getGroup());
        // the first read of a track sets the cache values and is no new best time
        assertEquals(Integer.valueOf(95010), player.getCacheTime());
        assertEquals(Double.valueOf(11), player.getCacheKm());
        assertFalse(player.isNewBestTime());
    }

    @Test
    public void raceTrackReadsRaceRankingAndRaceMetresOnly() throws Exception {
        // The race track asks for competition 670 instead of 0.
        m_responses.put("ranking:670", ranking("Sturzflug", "94420"));
        // The profile also holds a competition-0 ranking and 40000 metres on 667, which a race
        // read must ignore.
        m_responses.put("profile:sturzflug", profile("Sturzflug", 99, new int[][] { { 0, 359, 1, 93000 }, { 670, 359, 5, 94420 } },
                667, 40000, 670, 2600));

        // With one visible place the single-entry ranking is long enough.
        m_settings.setVisibleTopTenCount(1);
        List<Player> topTen = createReader().readTopTen(Track.WENGEN_RACE, Collections.<Player>emptyList(), Collections.<Player>emptyList());
        assertEquals("Sturzflug", topTen.get(0).getNickname());
        Player player = new Player("Sturzflug");
        createReader().readPlayer(player, Track.WENGEN_RACE);
        // Position 5 and time 94420 come from the 670 ranking, not from the faster competition-0
        // entry.
        assertEquals(Integer.valueOf(5), player.getPosition());
        assertEquals(Integer.valueOf(94420), player.getTime());
        // 2600 race metres round to 3 km; the 40000 quali metres are left out.
        assertEquals(Double.valueOf(3), player.getKm());
        // a location that Country doesn't know
        assertEquals("?", player.getCountry());
        // An unknown location leaves the group null.
        assertNull(player.getGroup());
    }

    @Test
    public void unknownPlayerGetsUpdateExceptionAndShortTopTenFailsTheRead() throws Exception {
        // No profile is stored for this nick, so the server answers 404 and the read records an
        // exception on the player instead of throwing.
        Player player = new Player("Niemand");
        // The flag is set beforehand to show that a failed read clears it.
        player.setNewBestTime(true);
        createReader().readPlayer(player, Track.WENGEN_QUALI);
        assertNotNull(player.getUpdateException());
        assertFalse(player.isNewBestTime());

        // Four visible places against three served entries; the error message names the first
        // missing position.
        m_settings.setVisibleTopTenCount(4);
        m_responses.put("ranking:0", ranking("AlpenBlitz", "93120", "Schneekoenig", "93455", "FjordFlyer", "93781"));
        try {
            createReader().readTopTen(Track.WENGEN_QUALI, Collections.<Player>emptyList(), Collections.<Player>emptyList());
            fail("a top ten shorter than the visible count must fail");
        } catch (Exception e) {
            assertTrue(e.getMessage(), e.getMessage().contains("position '4'"));
        }
    }

    @Test
    public void updateOutsideTheScheduleShowsErrorInTickerAndTray() throws Exception {
        // The tray icon must exist for the menu item to be found.
        m_tickerController.buildAndInstallTrayIcon();
        MenuItem updateItem = findMenuItem("Daten jetzt abrufen");
        // Calls the item's first listener directly, which starts an update in the background.
        updateItem.getActionListeners()[0].actionPerformed(new ActionEvent(updateItem, ActionEvent.ACTION_PERFORMED, ""));

        TickerWindow tickerWindow = m_tickerController.getTickerWindow();
        // Polls the log every 100 ms, for about 10 seconds at most, until the update reports that
        // it is done.
        for (int i = 0; i < 100 && !m_rollingMemoryHandler.getContents().contains("data update finished."); i++) {
            Thread.sleep(100);
        }
        // The ticker text and tooltip are checked only after the Swing events queued so far have
        // run.
        flushEventQueue();
        // The current date lies outside every track's schedule, so the update fails with the
        // logged message and the error texts below.
        assertFalse(m_tickerController.getPlayerData().isUpdateSuccessful());
        assertTrue(m_rollingMemoryHandler.getContents().contains("Zur Zeit findet weder eine Qualifikation noch ein Rennen statt."));
        assertEquals("Fehler beim Download der Top 10 Liste.", tickerWindow.getTickerText());
        assertEquals("ScTicker 14.26 - Fehler", getTrayIcon().getToolTip());
    }

    @Test
    public void restartJoinsAnOldLoopThatIsAboutToUpdate() throws Exception {
        m_tickerController.buildAndInstallTrayIcon();
        m_tickerController.getTickerWindow();
        DataUpdater dataUpdater = m_tickerController.getDataUpdater();
        // The second start runs on its own thread so the test can watch it block.
        Thread restart = new Thread(dataUpdater::startDataUpdateThread);
        // the old loop asks the controller for the ticker window just before it enters updateData
        synchronized (m_tickerController) {
            // Starts the old loop while this thread holds the controller's monitor, so the loop
            // stalls at its call into the controller.
            dataUpdater.startDataUpdateThread();
            restart.start();
            // Waits until the restart sits in an untimed wait, reached while the old loop is still
            // held up on the controller.
            while (restart.getState() != Thread.State.WAITING) {
                Thread.sleep(10);
            }
        }
        // Leaving the synchronized block lets the old loop go on; the restart then has ten seconds
        // to return.
        restart.join(10000);
        assertFalse("the restart must not deadlock with the old loop", restart.isAlive());
    }

    @Test
    public void lowerTimeIsFlaggedAsNewBestTimeAndSlowerOneIsNot() throws Exception {
        Player player = new Player("Tiefschnee");
        // The times read in turn are 95010, then 94000, then 94500.
        serveQualiProfile("Tiefschnee", 19, 7, 95010, 10000);
        createReader().readPlayer(player, Track.WENGEN_QUALI);
        // The first read of the track only fills the cache.
        assertFalse(player.isNewBestTime());

        serveQualiProfile("Tiefschnee", 19, 4, 94000, 10000);
        createReader().readPlayer(player, Track.WENGEN_QUALI);
        // 94000 is below 95010, so it counts as a new best, while the cache time keeps the first
        // value.
        assertTrue(player.isNewBestTime());
        assertEquals(Integer.valueOf(95010), player.getCacheTime());

        player.setNewBestTime(false);
        // 94500 is still below the cached 95010 but above the last read of 94000, and it is not
        // flagged, so the comparison is against the previous read.
        serveQualiProfile("Tiefschnee", 19, 5, 94500, 10000);
        createReader().readPlayer(player, Track.WENGEN_QUALI);
        assertFalse(player.isNewBestTime());
    }

    @Test
    public void newTopTenPlayerIsFlaggedAndKnownPlayersKeepTheirInstance() throws Exception {
        // A first top ten of three; their flags are cleared so the second read can show which of
        // them stay unflagged.
        m_responses.put("ranking:0", ranking("AlpenBlitz", "93120", "Schneekoenig", "93455", "FjordFlyer", "93781"));
        List<Player> topTen = createReader().readTopTen(Track.WENGEN_QUALI, Collections.<Player>emptyList(), Collections.<Player>emptyList());
        for (Player player : topTen) {
            player.setNewBestTime(false);
        }
        Player customPlayer = new Player("Tiefschnee");
        // In the new list AlpenBlitz is written in lower case, the own player Tiefschnee enters at
        // place 2 and Schneekoenig moves down to 3.
        m_responses.put("ranking:0", ranking("alpenblitz", "93120", "Tiefschnee", "93200", "Schneekoenig", "93455"));

        List<Player> newTopTen = createReader().readTopTen(Track.WENGEN_QUALI, topTen, Arrays.asList(customPlayer));
        // Nicks match without regard to case, so the old instance is reused and keeps its cleared
        // flag.
        assertSame(topTen.get(0), newTopTen.get(0));
        assertFalse(newTopTen.get(0).isNewBestTime());
        // A newcomer to the top ten is taken from the own-player list rather than created anew,
        // and it is flagged.
        assertSame(customPlayer, newTopTen.get(1));
        assertTrue(customPlayer.isNewBestTime());
        assertSame(topTen.get(1), newTopTen.get(2));
    }

    @Test
    public void newOwnPlayerIsFlaggedAndKnownOnesKeepTheirData() {
        // Each entry in these data strings is nick:time:km.
        m_settings.setTopTenPlayersDataString("[AlpenBlitz:93120:64.0]");
        m_settings.setCustomPlayersDataString("[Tiefschnee:95010:10.0]");
        PlayerData playerData = m_tickerController.getPlayerData();

        // Mixed case, an empty name and a nick known only from the top ten.
        playerData.setCustomPlayerNicknameList(new ArrayList<>(Arrays.asList("tiefschnee", "", "alpenblitz", "Neuling")));
        List<Player> customPlayers = playerData.getCustomPlayers();
        // The empty entry is dropped and known nicks take their stored spelling.
        assertEquals(Arrays.asList("Tiefschnee", "AlpenBlitz", "Neuling"), playerData.getCustomPlayerNicknameList());
        assertEquals(Integer.valueOf(95010), customPlayers.get(0).getCacheTime());
        // AlpenBlitz gets its cache from the top-ten data string even though it is now an own
        // player.
        assertEquals(Integer.valueOf(93120), customPlayers.get(1).getCacheTime());
        assertFalse(customPlayers.get(0).isNewBestTime());
        assertFalse(customPlayers.get(1).isNewBestTime());
        // Only Neuling has no stored data, and that one flag is enough for isNewBestTimes.
        assertTrue(customPlayers.get(2).isNewBestTime());
        assertTrue(playerData.isNewBestTimes());
    }
}
