/*
 * Exercises ProgramUpdater, InstalledVersion and OnlineVersion against the program's own version
 * 14.26. The update file and the jars are served by the base class's server under their paths, and
 * the update URL is passed as a system property that setUp clears again. Jars written into the
 * program directory are deleted after each test, so no test sees another's installed versions.
 */
package ch.milatec.scticker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ch.milatec.scticker.process.InstalledVersion;
import ch.milatec.scticker.process.OnlineVersion;
import ch.milatec.scticker.process.ProgramUpdater;

import java.io.File;

import org.junit.After;
import org.junit.Test;

public class ProgramUpdateTest extends TickerTestBase {

    /**
     * The update file carries the version number on its first line and the jar URL on the second;
     * the jar body is just 'JAR ' plus the number.
     */
    private void offerVersion(int number) {
        // the update file and the jar are reached only through the Settings' proxy
        System.setProperty("program.update.url", "http://updates.example/update");
        // Keyed by path because these requests do not go to gm-proxy.php.
        m_responses.put("/update", number + "\nhttp://updates.example/scticker-14." + number + ".jar\n");
        m_responses.put("/scticker-14." + number + ".jar", "JAR " + number);
    }

    @After
    public void deleteInstalledJars() {
        // JUnit runs this before the base class's teardown and empties the program directory, so
        // no jar from one test counts as installed in the next.
        for (File file : m_settings.getProgramDir().listFiles()) {
            file.delete();
        }
    }

    @Test
    public void updateIsAvailableOnlyAboveThisVersionAndDownloadsIntoProgramDir() throws Exception {
        ProgramUpdater programUpdater = m_tickerController.getProgramUpdater();
        offerVersion(26);
        programUpdater.determineAvailableOnlineVersion();
        // 26 equals the running version, so it is not offered as an update.
        assertFalse(programUpdater.isUpdateAvailable());

        offerVersion(27);
        programUpdater.determineAvailableOnlineVersion();
        assertTrue(programUpdater.isUpdateAvailable());
        m_tickerController.buildAndInstallTrayIcon();
        m_settings.setCustomPlayersDataString("[Tiefschnee::]");
        m_tickerController.getTickerWindow().refreshPlayerData();
        // Once an update is known, the ticker's version line carries the update note.
        assertTrue(m_tickerController.getTickerWindow().getTickerText().contains("ScTicker Version 14.26 (Update verfügbar)"));

        // The file is named after the last part of the jar URL and placed in the program
        // directory.
        File jar = programUpdater.downloadAvailableOnlineVersion();
        assertEquals(new File(m_settings.getProgramDir(), "scticker-14.27.jar"), jar);
        assertEquals("JAR 27", Util.fileToString(jar, "UTF-8"));
    }

    @Test
    public void automaticUpdateStaysWithAutoUpdateOffOrNoNewerJar() throws Exception {
        Util.stringToFile("old", new File(m_settings.getProgramDir(), "scticker-14.25.jar"), "UTF-8");
        Util.stringToFile("this", new File(m_settings.getProgramDir(), "scticker-14.26.jar"), "UTF-8");
        // a switch would end this JVM
        m_tickerController.getProgramUpdater().ensureRunningMaxInstalledVersion();
        // 25 and 26 are installed and 26 is already running, so the log names 26 as the highest
        // installed version.
        assertTrue(m_rollingMemoryHandler.getContents().contains("max. installed version: 26"));

        offerVersion(27);
        m_settings.setAutoProgramUpdate(false);
        // Both the startup and the thread variant run; with auto update off neither fetches 27,
        // and the log notes that it is off.
        m_tickerController.getProgramUpdater().updateProgramStartupVariant();
        m_tickerController.getProgramUpdater().updateProgramThreadVariant();
        assertFalse(new File(m_settings.getProgramDir(), "scticker-14.27.jar").exists());
        assertTrue(m_rollingMemoryHandler.getContents().contains("program update is available, but auto program update is turned OFF"));
    }

    @Test
    public void versionsAreParsedFromJarNameAndUpdateFile() throws Exception {
        assertEquals(27, new InstalledVersion(new File("/tmp/scticker-14.27.jar")).getNumber());
        // A CRLF line end between number and URL is accepted.
        OnlineVersion onlineVersion = new OnlineVersion("28\r\nhttp://updates.example/scticker-14.28.jar");
        assertEquals(28, onlineVersion.getNumber());
        assertEquals("/scticker-14.28.jar", onlineVersion.getDownloadUrl().getPath());
        try {
            // A number with no second line is rejected.
            new OnlineVersion("28");
            fail("an update file without download URL must fail");
        } catch (Exception expected) {
        }

        // an unreachable update file means no update
        System.setProperty("program.update.url", "http://updates.example/missing");
        // The server answers 404 for this path.
        m_tickerController.getProgramUpdater().determineAvailableOnlineVersion();
        assertFalse(m_tickerController.getProgramUpdater().isUpdateAvailable());
    }
}
