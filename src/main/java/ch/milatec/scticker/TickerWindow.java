/*
 * Shows ticker text in an always-on-top window pinned to the bottom-right corner of the usable
 * screen area, over a translucent colored background. Text comes from the formatter on refresh or
 * from fixed status messages, and each text change resizes and moves the window to the text
 * panel's preferred size. Colors come from the controller's settings. Hiding the window, including
 * by a click, stops the fader, clears new best times and refreshes the text and tray icon.
 */
package ch.milatec.scticker;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.JWindow;

public class TickerWindow extends JWindow {

	private final static Logger LOGGER = Logger.getLogger(TickerWindow.class.getName());

	private TickerController m_tickerController;
	private Settings m_settings;
	private TickerDataFormatter m_tickerDataFormatter;
	private TickerPanel m_tickerPanel;
	/**
	 * Semi-transparent black until updateColors in the constructor replaces it;
	 * TranslucentBackground reads it on every paint.
	 */
	private Color m_background = new Color(0, 0, 0, 128);
	private WindowTranslucency m_windowTranslucency;
	private Fader m_fader;

	public TickerWindow(TickerController tickerController) {
		m_tickerController = tickerController;
		m_settings = tickerController.getSettings();
		m_tickerDataFormatter = new TickerDataFormatter(tickerController);

		m_windowTranslucency = new WindowTranslucency(this);
		m_fader = new Fader(this, m_windowTranslucency);

		setAlwaysOnTop(true);
		TranslucentBackground translucentPanel = new TranslucentBackground();
		translucentPanel.setLayout(new BorderLayout());
		m_tickerPanel = new TickerPanel();
		m_tickerPanel.setDoubleBuffered(false);
		translucentPanel.add(m_tickerPanel, BorderLayout.CENTER);
		setContentPane(translucentPanel);

		// The glass pane must be visible to receive mouse events; a click anywhere on it hides the
		// window through the overridden setVisible.
		getGlassPane().setVisible(true);
		getGlassPane().addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				setVisible(false);
			}
		});

		updateColors();
	}

	public void showDataUpdateInProgress() {
		setTickerText("Datenabruf...");
		setVisible(true);
	}

	public void showProgramUpdateInProgress() {
		setTickerText("Programm Update wird heruntergeladen...");
		setVisible(true);
	}

	private class TranslucentBackground extends JComponent {

		@Override
		protected void paintComponent(Graphics g) {
			// Painting on a copy of the Graphics keeps the color change from leaking into later
			// painting of child components.
			Graphics g2 = g.create();
			g2.setColor(m_background);
			g2.fillRect(0, 0, getWidth(), getHeight());
			g2.dispose();
		}

	}

	public void refreshPlayerData() {
		String data = m_tickerDataFormatter.formatData();
		setTickerText(data);
	}

	public String getTickerText() {
		return m_tickerPanel.getTextArea().getText();
	}

	public void setTickerText(String data) {
		m_tickerPanel.getTextArea().setText(data);
		// Invalidating and laying out before asking for the preferred size makes the size match
		// the new text.
		m_tickerPanel.invalidate();
		m_tickerPanel.doLayout();
		Dimension tickerWindowSize = m_tickerPanel.getPreferredSize();
		Rectangle maxScreenBounds = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
		// The window is anchored 3 pixels from the right and bottom edges; for example, bounds 0,0
		// 1920x1040 and a 300x80 panel give x=1617, y=957.
		setBounds(maxScreenBounds.x + maxScreenBounds.width - tickerWindowSize.width - 3,
				maxScreenBounds.y + maxScreenBounds.height - tickerWindowSize.height - 3,
				tickerWindowSize.width, tickerWindowSize.height);
		repaint();
	}

	@Override
	public void setVisible(boolean visible) {
		// The window is hidden first, then the fader is stopped and new best times are cleared so
		// the refreshed text no longer shows them.
		super.setVisible(visible);
		if (!visible) {
			m_fader.stopFaderThread();
			m_tickerController.getPlayerData().clearNewBestTimes();
			m_tickerController.getTickerWindow().refreshPlayerData();
			m_tickerController.updateTrayIcon();
		}
	}

	public void updateColors() {
		setColors(m_settings.getForegroundHue(), m_settings.getForegroundSaturation(), m_settings.getForegroundTransparency(),
				m_settings.getBackgroundHue(), m_settings.getBackgroundSaturation(), m_settings.getBackgroundTransparency());
	}

	public void setColors(int fontHue, int fontBrightnessSaturation, int fontTransparency, int backHue, int backBrightnessSaturation,
			int backTransparency) {
		m_tickerPanel.getTextArea().setDisabledTextColor(composeColor(fontHue, fontBrightnessSaturation, fontTransparency));
		m_background = composeColor(backHue, backBrightnessSaturation, backTransparency);
		repaint();
	}

	/**
	 * Brightness up to 50 scales HSB brightness at full saturation, and above 50 keeps full
	 * brightness while lowering saturation toward white: 30 gives s=1.0, b=0.6; 80 gives s=0.4,
	 * b=1.0. Hue is divided by 100, and transparency 0..100 maps to alpha, so 50 gives
	 * round(127.5)=128.
	 */
	private Color composeColor(int farbton, int helligkeit, int transparenz) {
		float h = (float) (farbton / 100.0);
		float s = (float) ((100.0 - Math.max(helligkeit, 50)) / 50.0);
		float b = (float) (Math.min(helligkeit, 50) / 50.0);
		Color c = Color.getHSBColor(h, s, b);
		c = new Color(c.getRed(), c.getGreen(), c.getBlue(), (int) Math.round(transparenz / 100.0 * 255.0));
		return c;
	}

	public void fadeIn() {
		// Does nothing when already visible; without translucency support the window is shown at
		// once instead of faded.
		if (!isVisible()) {
			if (m_windowTranslucency.isTranslucencySupported()) {
				m_fader.startFaderThread();
			} else {
				LOGGER.info("cannot start fader thread because translucency is not supported");
				setVisible(true);
			}
		}
	}

}
