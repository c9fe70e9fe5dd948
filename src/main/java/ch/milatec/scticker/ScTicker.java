/*
 * Program entry point: either prints one version number and exits, or sets up logging, locale and
 * look and feel, logs environment details, then builds the Settings and TickerController and
 * starts the tray icon and the background update threads. The order matters: logging comes first
 * so later steps are captured in memory and on the console, and the update threads start last.
 */
package ch.milatec.scticker;

import ch.milatec.scticker.process.ProgramUpdater;

import java.util.Locale;
import java.util.logging.ConsoleHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.UIManager;

public class ScTicker {
    private final static Logger LOGGER = Logger.getLogger(ScTicker.class.getName());

    public static void main(String[] args) {
        // Boolean.getBoolean reads a system property and is true only for the value "true",
        // ignoring case.
        if (Boolean.getBoolean(Settings.SYSTEM_PROPERTY_PRINT_MAJOR_VERSION)) {
            // print only major version
            System.out.println(Settings.MAJOR_VERSION);
            return;
        }
        if (Boolean.getBoolean(Settings.SYSTEM_PROPERTY_PRINT_MINOR_VERSION)) {
            // print only minor version
            System.out.println(Settings.MINOR_VERSION);
            return;
        }
        // Threads created later from this thread inherit its priority unless they set their own.
        Thread.currentThread().setPriority(Thread.MIN_PRIORITY); // low priority
        // Set before logging and any formatting so dates and numbers use this locale from the
        // start.
        Locale.setDefault(new Locale("de", "AT")); // force Austrian German locale
        RollingMemoryHandler rollingMemoryHandler = configureLogging();
        configureLookAndFeel();

        logSomeGeneralProgramInformation();

        Settings settings = new Settings();
        TickerController tickerController = new TickerController(settings, rollingMemoryHandler);
        ProgramUpdater programUpdater = tickerController.getProgramUpdater();
        // Runs before the tray icon is built and before any background thread starts.
        programUpdater.ensureRunningMaxInstalledVersion(); // update program in order to run maximum downloaded version
        tickerController.buildAndInstallTrayIcon();
        tickerController.updateTrayIcon();
        programUpdater.updateProgramStartupVariant(); // install/remove/update startup variant in operating system
        tickerController.getDataUpdater().startDataUpdateThread();
        tickerController.getProgramUpdater().startProgramUpdateThread();
    }

    private static RollingMemoryHandler configureLogging() {
        // Routes uncaught exceptions from any thread into the log, and so into the memory buffer,
        // instead of only the default stderr trace.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                LOGGER.log(Level.WARNING, "uncaught exception", e);
            }
        });
        // Removing the existing root handlers keeps records from being printed twice; the INFO
        // level drops finer records before any handler sees them, despite the handlers' ALL level.
        Logger rootLogger = Logger.getLogger("");
        rootLogger.setLevel(Level.INFO);
        for (Handler handler : rootLogger.getHandlers()) {
            rootLogger.removeHandler(handler);
        }
        ConsoleHandler consoleHandler = new ConsoleHandler();
        consoleHandler.setFormatter(new LogFormatter());
        consoleHandler.setLevel(Level.ALL);
        rootLogger.addHandler(consoleHandler);

        // The limit counts characters: 10 * 1024 * 1024 = 10,485,760.
        RollingMemoryHandler rollingMemoryHandler = new RollingMemoryHandler(10 * 1024 * 1024); // 10 MB
        rollingMemoryHandler.setFormatter(new LogFormatter());
        rollingMemoryHandler.setLevel(Level.ALL);
        rootLogger.addHandler(rollingMemoryHandler);
        return rollingMemoryHandler;
    }

    private static void configureLookAndFeel() {
        try {
            // On failure Swing keeps its default look and feel and startup continues.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Throwable t) {
            LOGGER.log(Level.WARNING, "failed to install look and feel", t);
        }
    }

    private static void logSomeGeneralProgramInformation() {

        LOGGER.info(String.format(Settings.PROPERTY_LOG_FORMAT, "Version", Settings.getVersionString()));

        try {
            // Caught as Throwable so a missing code source or location cannot stop startup.
            LOGGER.info(String.format(Settings.PROPERTY_LOG_FORMAT, "code source", ScTicker.class.getProtectionDomain().getCodeSource().getLocation()));
        } catch (Throwable t) {
            LOGGER.log(Level.WARNING, "failed to log code source location", t);
        }

        LOGGER.info(String.format(Settings.PROPERTY_LOG_FORMAT, "Locale", Locale.getDefault()));
        // Logged after configureLookAndFeel, so it shows what was actually installed.
        LOGGER.info(String.format(Settings.PROPERTY_LOG_FORMAT, "Look & Feel", UIManager.getLookAndFeel()));

        // system properties
        logSystemProperty("java.version");
        logSystemProperty("java.home");
        logSystemProperty("java.class.path");
        logSystemProperty("java.io.tmpdir");
        logSystemProperty("java.awt.graphicsenv");

        logSystemProperty("os.name");
        logSystemProperty("os.arch");
        logSystemProperty("os.version");

        logSystemProperty("user.name");
        logSystemProperty("user.home");
        logSystemProperty("user.language");
        logSystemProperty("user.country");
        logSystemProperty("user.variant");
        logSystemProperty("user.timezone");
    }

    private static void logSystemProperty(String propertyKey) {
        // An unset property is logged as "null".
        LOGGER.info(String.format(Settings.PROPERTY_LOG_FORMAT, propertyKey, System.getProperty(propertyKey)));
    }

}
