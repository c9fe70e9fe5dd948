/*
 * Fades a Swing window in from fully transparent to opaque on a separate thread. startFaderThread
 * stops any running fade, then starts a thread that runs fadeIn, which shows the window and raises
 * its opacity through the WindowTranslucency helper over three seconds. Both public methods
 * synchronize on the Fader, so a stop and a start cannot interleave. stopFaderThread interrupts
 * and joins the thread, which ends the fade early and leaves the window opaque.
 */
package ch.milatec.scticker;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JWindow;

public class Fader {

  private static final Logger LOGGER = Logger.getLogger(Fader.class.getName());

  private JWindow m_window;
  private WindowTranslucency m_windowTranslucency;
  /**
   * The current fade thread, or null after a stop; it is only read and written inside the
   * synchronized methods.
   */
  private Thread  m_faderThread;

  /**
   * Initializes the fader for the specified window.
   * @param window
   * @param windowTranslucency
   */
  public Fader(JWindow window, WindowTranslucency windowTranslucency) {
    m_window = window;
    m_windowTranslucency = windowTranslucency;
  }

  /**
   * Stops any running fader thread.
   * Is blocking while the thread is being stopped.
   */
  public synchronized void stopFaderThread() {
    if (m_faderThread != null && m_faderThread.isAlive()) {
      LOGGER.info("stopping fader thread...");
      // The interrupt ends the loop at its sleep or at the next loop test, and join waits until
      // fadeIn's finally block has set full opacity.
      m_faderThread.interrupt();
      try {
        m_faderThread.join();
      }
      catch (Exception e) {
        LOGGER.log(Level.WARNING, "unexpected", e);
      }
      m_faderThread = null;
    }
  }

  /**
   * Starts a fader thread.
   * Stops any existing fader thread.
   */
  public synchronized void startFaderThread() {
    if (!m_windowTranslucency.isTranslucencySupported()) {
      LOGGER.warning("cannot start fader thread because translucency is not supported");
    }

    stopFaderThread();

    m_faderThread = new Thread(new Runnable() {

      public void run() {
        fadeIn();
      }
    });
    m_faderThread.setName("Fader");
    m_faderThread.start();
  }

  /**
   * Fades in the window and also makes it visible.
   */
  private void fadeIn() {
    LOGGER.info("fader thread started");
    try {
      long totalDuration = 3000;

      m_windowTranslucency.setWindowOpacity(0.0f);
      m_window.setVisible(true);

      long start = System.currentTimeMillis();
      long duration = System.currentTimeMillis() - start;
      int animationSteps = 0;
      while (duration < totalDuration && !Thread.currentThread().isInterrupted()) {
        animationSteps++;
        // Opacity grows with the square of elapsed time: after 1500 of 3000 ms it is 0.5 squared,
        // 0.25, so the window brightens slowly at first.
        double opacity = (double) duration / totalDuration;
        opacity *= opacity;
        m_windowTranslucency.setWindowOpacity((float) opacity);
        Thread.sleep(25);
        duration = System.currentTimeMillis() - start;
      }
      LOGGER.info("animation steps: " + animationSteps);
    }
    catch (InterruptedException e) {
      // exit
    }
    catch (Throwable t) {
      LOGGER.log(Level.WARNING, "fader thread died unexpectedly", t);
    }
    finally {
      try {
        // Whether the fade finished, was interrupted or failed, the window ends fully opaque.
        m_windowTranslucency.setWindowOpacity(1.0f);
      }
      catch (Exception e) {
        LOGGER.log(Level.WARNING, "unexpected", e);
      }
    }
    LOGGER.info("fader thread stopped");
  }
}
