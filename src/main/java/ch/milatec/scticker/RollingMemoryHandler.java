/*
 * Keeps the most recent formatted log output in memory up to a character limit, dropping the
 * oldest characters as new records arrive.
 */
package ch.milatec.scticker;

import java.util.logging.Handler;
import java.util.logging.LogRecord;

public class RollingMemoryHandler extends Handler {
	private int m_maxSize;
	private StringBuilder m_stringBuilder;

	public RollingMemoryHandler(int size) {
		m_maxSize = size;
		m_stringBuilder = new StringBuilder(size);
	}

	@Override
	public synchronized void publish(LogRecord record) {
		// A formatter must be set before the first record, since getFormatter is used unchecked.
		m_stringBuilder.append(getFormatter().format(record));
		int currentSize = m_stringBuilder.length();
		if (currentSize > m_maxSize) {
			// With a limit of 10, 8 buffered and 5 appended, 3 leading characters go, which can
			// cut an old record mid-line.
			int toDelete = currentSize - m_maxSize;
			m_stringBuilder.delete(0, toDelete);
		}
	}

	@Override
	public synchronized void close() throws SecurityException {
	}

	@Override
	public synchronized void flush() {
	}

	public synchronized String getContents() {
		return m_stringBuilder.toString();
	}
}
