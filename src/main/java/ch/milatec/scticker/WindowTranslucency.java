/*
 * Reaches the AWTUtilities translucency methods through reflection, so the program still runs
 * where that class is absent. Construction makes the window non-opaque and records whether that
 * worked.
 */
package ch.milatec.scticker;

import java.awt.Window;
import java.lang.reflect.Method;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WindowTranslucency {

	private final static Logger LOGGER = Logger.getLogger(WindowTranslucency.class.getName());

	private boolean m_translucencyEnabled;
	private Window m_window;
	private Method m_setWindowOpaqueMethod;
	private Method m_setWindowOpacityMethod;

	public WindowTranslucency(Window window) {
		try {
			m_window = window;
			Class<?> awtUtilitiesClass = Class.forName("com.sun.awt.AWTUtilities");
			m_setWindowOpaqueMethod = awtUtilitiesClass.getMethod("setWindowOpaque", Window.class, boolean.class);
			m_setWindowOpacityMethod = awtUtilitiesClass.getMethod("setWindowOpacity", Window.class, float.class);
			setWindowOpaque(false);
			m_translucencyEnabled = true;
			LOGGER.info("translucency is supported");
		} catch (Throwable t) {
			m_translucencyEnabled = false;
			LOGGER.log(Level.WARNING, "translucency is not supported; running in opaque mode", t);
		}
	}

	public boolean isTranslucencySupported() {
		return m_translucencyEnabled;
	}

	/**
	 * The method fields stay null when unsupported, so callers check isTranslucencySupported
	 * first.
	 */
	public void setWindowOpaque(boolean opaque) throws Exception {
		m_setWindowOpaqueMethod.invoke(null, m_window, opaque);
	}

	public void setWindowOpacity(float opacity) throws Exception {
		m_setWindowOpacityMethod.invoke(null, m_window, opacity);
	}

}
