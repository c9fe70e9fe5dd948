/*
 * Keeps this program at the newest version: it fetches a version file, downloads a newer jar into
 * the program directory and relaunches on it, after which this instance shuts down. Checks come
 * from three entry points: once at startup, every hour on a low-priority background thread, and on
 * user request with German dialogs. ensureRunningMaxInstalledVersion instead switches to the
 * highest-numbered jar already installed. All public methods synchronize on this instance and
 * share m_availableOnlineVersion, so determineAvailableOnlineVersion must run first for
 * isUpdateAvailable or downloadAvailableOnlineVersion to give meaningful answers.
 */
package ch.milatec.scticker.process;

import ch.milatec.scticker.ProxiedConnectionFactory;
import ch.milatec.scticker.Settings;
import ch.milatec.scticker.TickerController;
import ch.milatec.scticker.Util;

import java.io.File;
import java.io.FilenameFilter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

public class ProgramUpdater
{
    private static final Logger LOGGER = Logger.getLogger(ProgramUpdater.class.getName());

    private TickerController m_tickerController;
    private Settings m_settings;

    private Thread m_programUpdateThread;
    /**
     * Result of the last lookup. It is reset to the empty version at the start of each lookup and
     * replaced only on success, so a null download URL means the last lookup failed.
     */
    private OnlineVersion m_availableOnlineVersion;

    public ProgramUpdater(TickerController tickerController)
    {
        m_tickerController = tickerController;
        m_settings = tickerController.getSettings();
        // Starts empty, so isUpdateAvailable compares number 0 until a lookup succeeds.
        m_availableOnlineVersion = new OnlineVersion();
    }

    public synchronized void startProgramUpdateThread()
    {
        // Guards against starting a second thread. The Exception is only passed to the log to
        // record the caller's stack trace; nothing is thrown.
        if (m_programUpdateThread != null)
        {
            LOGGER.log(Level.WARNING, "program update thread is already running", new Exception());
            return;
        }

        // start version checker thread
        m_programUpdateThread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                programUpdateLoop();
            }
        });
        m_programUpdateThread.setName("Program-Updater");
        m_programUpdateThread.setPriority(Thread.MIN_PRIORITY);
        m_programUpdateThread.start();
        LOGGER.info("started " + m_programUpdateThread.getName());
    }

    private void programUpdateLoop()
    {
        while (!Thread.currentThread().isInterrupted())
        {
            try
            {
                // check for updates once per hour
                long sleepMillis = 1000L * 60L * 60L;
                // Logs the planned time of the next check: now plus 3,600,000 ms (1000 × 60 × 60),
                // formatted to the second.
                LOGGER.info("next program update: "
                        + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(new Date().getTime()
                                + sleepMillis)));

                // The sleep comes first, so the first periodic check happens an hour after the
                // thread starts; the startup check is handled separately by
                // updateProgramStartupVariant.
                Thread.sleep(sleepMillis);
            }
            catch (Throwable t)
            {
                LOGGER.log(Level.WARNING, "unexpected", t);
            }

            try
            {
                // Errors are logged and the loop moves on to the next hourly round, so one failed
                // download does not stop later checks.
                updateProgramThreadVariant();
            }
            catch (Throwable t)
            {
                LOGGER.log(Level.WARNING, "program update failed", t);
            }
        }

        LOGGER.warning("version checker thread died");
    }

    public synchronized void updateProgramThreadVariant()
            throws Exception
    {

        /*
         * called from the program update thread
         */
        LOGGER.info("========== program update ==========");

        // determine the available online version
        determineAvailableOnlineVersion();

        // check if an update is available
        if (isUpdateAvailable())
        {
            // With auto-update off, this path only logs the update and never installs it.
            if (!m_settings.isAutoProgramUpdate())
            {
                LOGGER.info("program update is available, but auto program update is turned OFF");
                return;
            }

            boolean silent = true; // silent unless shown in TickerWindow below
            // The in-progress message is shown, and silent becomes false, only when the window is
            // already visible. Otherwise the new process is told through a system property to
            // start silently.
            if (m_tickerController.getTickerWindow().isVisible())
            {
                // TickerWindow visible -> show 'program update' message
                silent = false;
                m_tickerController.getTickerWindow().showProgramUpdateInProgress();
            }

            // download the online version to the program dir
            File downloadedJar = downloadAvailableOnlineVersion();

            // switch to the downloaded version, this (old) version will shut itself down
            switchToVersion(downloadedJar, false, true, silent);
        }

        // else: no update available
    }

    public synchronized void updateProgramStartupVariant()
    {
        /*
         * called at program startup
         */
        try
        {
            // Set through the -D property that switchToVersion passes to a process it launches for
            // an online update, so such a process skips the online lookup here.
            if (Settings.isSwitchedToOnlineVersion())
            {
                // "this" is the version we've just switched to -> no further action needed
                return;
            }

            // check for update
            determineAvailableOnlineVersion();
            if (!isUpdateAvailable())
            {
                // no update available
                return;
            }

            // Unlike the hourly path, the startup switch always passes silent=false.
            if (m_settings.isAutoProgramUpdate())
            {

                // download the online version to the program dir
                File downloadedJar = downloadAvailableOnlineVersion();

                // switch to the downloaded version, this (old) version will shut itself down
                switchToVersion(downloadedJar, false, true, false);
            }
            else
            {
                LOGGER.info("program update is available, but auto program update is turned OFF");
            }
        }
        catch (Throwable t)
        {
            // Any failure at startup is only logged, so the current version keeps running.
            LOGGER.log(Level.WARNING, "failed to download update or to switch to it", t);
        }
    }

    public synchronized void updateProgramManualVariant()
            throws Exception
    {

        /*
         * update triggered by the user
         */
        determineAvailableOnlineVersion();
        // A null URL comes only from a failed lookup, because determineAvailableOnlineVersion
        // resets to the empty version and replaces it only when parsing succeeds.
        if (m_availableOnlineVersion.getDownloadUrl() == null)
        {
            // the update file could not be read (see log)
            JOptionPane.showMessageDialog(null, "Update-Suche ist fehlgeschlagen.\nSiehe Log.", "ScTicker",
                    JOptionPane.ERROR_MESSAGE);
            return;
        }
        if (!isUpdateAvailable())
        {
            JOptionPane.showMessageDialog(null, "Kein Update verfügbar.", "ScTicker", JOptionPane.INFORMATION_MESSAGE);
            return;
        }

        // ask the user whether to install the update
        int answer = JOptionPane.showConfirmDialog(null,
                "Es ist ein Update verfügbar.\nHerunterladen und installieren?",
                "ScTicker", JOptionPane.YES_NO_OPTION);
        // Any answer other than Yes, including closing the dialog, leaves everything as it is.
        if (answer == JOptionPane.YES_OPTION)
        {
            // show visual feedback while updating
            m_tickerController.getTickerWindow().showProgramUpdateInProgress();

            // Download and switch run on a separate thread, so this method returns right after
            // starting it. That thread calls synchronized methods and so waits until this method
            // has released the lock.
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        // download the online version to the program dir
                        File downloadedJar = downloadAvailableOnlineVersion();
                        switchToVersion(downloadedJar, false, true, false);
                    }
                    catch (Throwable t)
                    {
                        LOGGER.log(Level.WARNING, "failed to download update or to switch to it", t);
                        // On failure, the in-progress window is hidden before the error dialog
                        // appears.
                        m_tickerController.getTickerWindow().setVisible(false);
                        JOptionPane.showMessageDialog(null, "Programm Update is fehlgeschlagen.\nSiehe Log.",
                                "ScTicker", JOptionPane.ERROR_MESSAGE);
                    }
                }
            }).start();
        }
    }

    /**
     * Never throws; any failure only leaves the empty version behind.
     */
    public synchronized void determineAvailableOnlineVersion()
    {
        try
        {
            // Reset first, so any exception below leaves number 0 and a null URL.
            m_availableOnlineVersion = new OnlineVersion();

            URL updateUrl = new URL(m_settings.getProgramUpdateUrl());

            // The connection follows the proxy settings, including user and password.
            URLConnection connection = ProxiedConnectionFactory.openConnection(updateUrl,
                    m_settings.isProxyEnabled(),
                    m_settings.getProxyHost(),
                    m_settings.getProxyPort(),
                    m_settings.getProxyUser(),
                    m_settings.getProxyPassword());

            // The body is read as UTF-8 text and parsed by OnlineVersion as a number followed by a
            // URL.
            String updateUrlContent = Util.streamToString(connection.getInputStream(), "UTF-8");

            // the download URL is on the next line after the version number
            m_availableOnlineVersion = new OnlineVersion(updateUrlContent);

            LOGGER.info("available online version: " + m_availableOnlineVersion);
        }
        catch (Throwable t)
        {
            LOGGER.log(Level.WARNING, "failed to determine available program update version", t);
        }
    }

    public synchronized boolean isUpdateAvailable()
    {
        // Compares only the minor number with Settings.MINOR_VERSION; e.g. online 16 against a
        // running 15 means an update is available.
        return (m_availableOnlineVersion != null)
                && (m_availableOnlineVersion.getNumber() > Settings.MINOR_VERSION);
    }

    public synchronized File downloadAvailableOnlineVersion()
            throws Exception
    {

        LOGGER.info("downloading program update...");

        // take the file name from the download URL
        String jarName = new File(m_availableOnlineVersion.getDownloadUrl().getFile()).getName();
        File downloadedJar = new File(m_settings.getProgramDir(), jarName);

        // through the same proxy as the version check
        HttpURLConnection connection = (HttpURLConnection) ProxiedConnectionFactory.openConnection(
                m_availableOnlineVersion.getDownloadUrl(),
                m_settings.isProxyEnabled(),
                m_settings.getProxyHost(),
                m_settings.getProxyPort(),
                m_settings.getProxyUser(),
                m_settings.getProxyPassword());
        try
        {
            Util.streamToFile(connection.getInputStream(), downloadedJar);
        }
        finally
        {
            // Disconnect runs even when the copy fails.
            connection.disconnect();
        }

        return downloadedJar;
    }

    /**
     * Launches the jar on a new JVM and shuts this instance down if the child is still alive after
     * one second. If the child has already exited, it throws instead.
     */
    public synchronized void switchToVersion(File jar, boolean toInstalledVersion, boolean toOnlineVersion,
            boolean silent)
                    throws Exception
    {

        LOGGER.info("switching to '" + jar.getAbsolutePath() + "'");

        // create parameters (system properties) passed to new version
        List<String> vmOptions = new ArrayList<String>();
        // The three flags tell the new process how it was started.
        // ensureRunningMaxInstalledVersion passes true, false, false, and the update paths pass
        // false, true and their own silent choice.
        vmOptions.add("-D" + Settings.SYSTEM_PROPERTY_SWITCHED_TO_INSTALLED_VERSION + "=" + toInstalledVersion);
        vmOptions.add("-D" + Settings.SYSTEM_PROPERTY_SWITCHED_TO_ONLINE_VERSION + "=" + toOnlineVersion);
        vmOptions.add("-D" + Settings.SYSTEM_PROPERTY_SILENT_SWITCH + "=" + silent);

        Process process = ProcessExecutor.executeJar(jar, vmOptions);

        // wait a moment to see if it survives
        Thread.sleep(1000);

        try
        {
            // exitValue throws IllegalThreadStateException while the child is still running.
            // Getting a value here means the child already exited within the 1 s wait, which
            // counts as a failed start.
            int exitValue = process.exitValue();
            // This exception is not an IllegalThreadStateException, so it escapes to the caller
            // and this version keeps running.
            throw new Exception("failed to start jar: " + jar.getAbsolutePath() + ", exitValue: " + exitValue);
        }
        catch (IllegalThreadStateException illegalThreadStateException)
        {
            // new version/process running -> shutdown this (old) version now
            LOGGER.info("switch successful; shutting this version down");
            // Shutdown happens only after the new process has stayed alive through the wait.
            m_tickerController.shutdown(0);
        }
    }

    /**
     * Switches to the highest-numbered installed jar if it is newer than the running minor
     * version; nothing is downloaded.
     */
    public synchronized void ensureRunningMaxInstalledVersion()
    {
        try
        {
            // FilenameFilter passes the directory first and the bare file name second, so pathname
            // holds the name. Any file starting with "scticker" and ending in ".jar" is accepted.
            File[] scTickerJars = m_settings.getProgramDir().listFiles(new FilenameFilter()
            {
                @Override
                public boolean accept(File file, String pathname)
                {
                    return pathname.startsWith("scticker")
                            && pathname.endsWith(".jar");
                }
            });

            // Starts at number 0 and is replaced only by a strictly higher number, so ties keep
            // the jar listed first and only positive numbers can win.
            InstalledVersion maxInstalledVersion = new InstalledVersion();
            for (File scTickerJar : scTickerJars)
            {
                // A matching jar whose name does not parse makes this throw, which ends the whole
                // scan in the catch below without switching.
                InstalledVersion installedVersion = new InstalledVersion(scTickerJar);
                if (installedVersion.getNumber() > maxInstalledVersion.getNumber())
                    maxInstalledVersion = installedVersion;
            }

            LOGGER.info("max. installed version: " + maxInstalledVersion);

            // E.g. jars numbered 14, 15 and 16 with MINOR_VERSION 15 lead to a switch to the jar
            // numbered 16.
            if (maxInstalledVersion.getNumber() > Settings.MINOR_VERSION)
            {
                // a newer version is installed -> switch to it
                switchToVersion(maxInstalledVersion.getJarFile(), true, false, false);
            }
        }
        catch (Throwable t)
        {
            // Any failure, including a failed switch, is only logged, and this version keeps
            // running.
            LOGGER.log(Level.WARNING, "unexpected", t);
        }
    }
}
