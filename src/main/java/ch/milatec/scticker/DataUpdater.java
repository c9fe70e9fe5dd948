package ch.milatec.scticker;

import ch.milatec.scticker.process.ProcessChecker;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

public class DataUpdater {

  private static final Logger LOGGER = Logger.getLogger(DataUpdater.class.getName());

  private TickerController m_tickerController;
  private Settings         m_settings;

  private ProcessChecker m_processChecker;
  private SoundPlayer    m_soundPlayer;

  private Thread m_dataUpdateThread = null;
  private final Object m_dataUpdateThreadLock = new Object();

  public DataUpdater(TickerController tickerController) {
    m_tickerController = tickerController;
    m_settings = tickerController.getSettings();

    m_processChecker = new ProcessChecker(tickerController.getSettings());
    m_soundPlayer = new SoundPlayer();
  }

  /**
   * Starts the data update thread.
   * Is blocking if the thread is being stopped. Joins under its own monitor, not this one, so that an
   * old loop thread that is about to enter {@link #updateData(String)} can get in and end.
   */
  public void startDataUpdateThread() {
    synchronized (m_dataUpdateThreadLock) {
      LOGGER.info("starting data update thread");

      // The old loop is interrupted and joined before a new one is created, so two update loops
      // never run at the same time. It is not interrupted while an update runs, because the update
      // can clear the interrupt flag (setting the ticker text does).
      if (m_dataUpdateThread != null) {
        synchronized (this) {
          m_dataUpdateThread.interrupt();
        }
        try {
          m_dataUpdateThread.join();
        }
        catch (InterruptedException e) {
          LOGGER.log(Level.WARNING, "", e);
        }
        m_dataUpdateThread = null;
      }

      m_dataUpdateThread = new Thread(new Runnable() {
        public void run() {
          dataUpdateLoop();
        }
      });
      m_dataUpdateThread.setName("Data-Updater");
      m_dataUpdateThread.setPriority(Thread.MIN_PRIORITY);
      m_dataUpdateThread.start();
    }
  }

  /**
   * Called from within {@link #m_dataUpdateThread}.
   */
  private void dataUpdateLoop() {
    while (!Thread.currentThread().isInterrupted()) {

      try {
        // The current text is read before updateData overwrites it with the fetch message, so the
        // previous ticker text is what gets passed on.
        String oldTickerText = m_tickerController.getTickerWindow().getTickerText();
        updateData(oldTickerText);
      }
      catch (Throwable t) {
        LOGGER.log(Level.WARNING, "data update failed", t);
      }

      try {
        long dataUpdateInterval = m_settings.getUpdateInterval();
        LOGGER.fine("next data update: " + new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(new Date().getTime() + dataUpdateInterval)));
        Thread.sleep(dataUpdateInterval);
      }
      catch (InterruptedException e) {
        LOGGER.fine("interrupted");
        // Sleep clears the interrupt flag when it throws, so it is set again here; without this
        // the while condition would never see it and the loop would keep running.
        Thread.currentThread().interrupt();
      }
      catch (Throwable t) {
        LOGGER.log(Level.WARNING, "unexpected", t);
      }
    }
  }

  /**
   * @param oldTickerText
   * @throws Exception
   */
  public synchronized void updateData(String oldTickerText) throws Exception {
    // A loop thread that was stopped while it waited for this monitor does no more update.
    if (Thread.currentThread().isInterrupted()) {
      return;
    }
    LOGGER.info("---------- data update ----------");

    try {
      m_tickerController.getTickerWindow().setTickerText("Datenabruf...");
      m_tickerController.setTrayIconTooltip("Datenabruf...");
      m_tickerController.getPlayerData().updateData(oldTickerText);
      m_tickerController.getTickerWindow().refreshPlayerData();

      if (m_tickerController.getPlayerData().isNewBestTimes()) {
        if ((m_settings.isPlaySound()) || (m_settings.isAutoPopup())) {
          // Sound and popup are both skipped while the game runs, even if only one of them is
          // enabled.
          if (m_processChecker.isSkiChallengeRunning()) {
            LOGGER.info("ski challenge is running; neither playing sound nor showing ticker window");
          }
          else {
            if (m_settings.isPlaySound()) {
              LOGGER.info("sound is enabled; playing notification");
              m_soundPlayer.playNewBestTimesSound();
            }

            if (m_settings.isAutoPopup()) {
              LOGGER.info("auto popup is enabled; showing ticker window");
              m_tickerController.getTickerWindow().fadeIn();
            }
          }
        }
      }
    }
    finally {
      // Runs on the Swing event thread and in finally, so the tray icon is refreshed even when the
      // update throws.
      SwingUtilities.invokeLater(new Runnable() {

        @Override
        public void run() {
          m_tickerController.updateTrayIcon();
        }
      });
    }

    LOGGER.info("data update finished.");
  }
}
