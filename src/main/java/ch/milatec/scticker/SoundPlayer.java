package ch.milatec.scticker;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;

public class SoundPlayer {
	
	private final static Logger LOGGER = Logger.getLogger(SoundPlayer.class.getName());
	
	private Clip m_newBestTimesClip;

	/**
	 * Synchronized so that concurrent calls cannot load the clip twice.
	 */
	public synchronized void playNewBestTimesSound() {
		try {
			// Loads the clip once and reuses it on later calls; it is kept only once it has opened, so
			// a failed load is tried again on the next call.
			if (m_newBestTimesClip == null) {
				Clip clip = AudioSystem.getClip();
				// Buffered, because reading the audio format needs mark/reset, which a resource
				// stream from the jar lacks. The clip holds the data once open, so the streams are closed.
				try (InputStream inputStream = new BufferedInputStream(SoundPlayer.class.getResourceAsStream("ding.wav"));
						AudioInputStream audioInputStream = AudioSystem.getAudioInputStream(inputStream)) {
					clip.open(audioInputStream);
				}
				m_newBestTimesClip = clip;
			}
			// Rewinds first, because a clip that has played to its end would otherwise not sound
			// again.
			m_newBestTimesClip.setFramePosition(0);
			m_newBestTimesClip.start();
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "failed to play 'new best times' sound", e);
		}
	}
	
	public static void main(String[] args) throws Exception {
		SoundPlayer soundPlayer = new SoundPlayer();
		soundPlayer.playNewBestTimesSound();
		soundPlayer.playNewBestTimesSound();
		soundPlayer.playNewBestTimesSound();
	}

}
