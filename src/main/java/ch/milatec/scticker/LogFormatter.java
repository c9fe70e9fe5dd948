/*
 * Formats each log record as one line: timestamp, level padded to the width of WARNING, message
 * padded to 100 characters, thread name and source method, ended by CRLF. The stack trace of any
 * attached throwable follows that line.
 */
package ch.milatec.scticker;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;

public class LogFormatter extends Formatter {

  /**
   * Seven, the length of "WARNING"; a level name of that length or longer gets no padding, and
   * INFO gets three spaces.
   */
  private static final int MAX_LEVEL_NAME_LENGTH = Level.WARNING.getName().length();
  private static final int MESSAGE_PADDING = 100;

  private SimpleDateFormat m_dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

  @Override
  public String format(LogRecord record) {

    StringBuilder stringBuilder = new StringBuilder();

    stringBuilder.append(m_dateFormat.format(new Date(record.getMillis())));
    stringBuilder.append("  ");

    // level, padded
    String levelName = record.getLevel().getName();
    stringBuilder.append(levelName);
    // remaining space
    for (int i=levelName.length(); i<MAX_LEVEL_NAME_LENGTH; i++)
      stringBuilder.append(' ');
    stringBuilder.append("  ");

    // message
    String message = record.getMessage();
    // Messages of 100 characters or more get no padding, so only shorter messages keep the thread
    // column aligned.
    stringBuilder.append(message);
    // remaining space
    for (int i=message.length(); i<MESSAGE_PADDING; i++)
      stringBuilder.append(' ');
    stringBuilder.append("  [");

    stringBuilder.append(Thread.currentThread().getName());
    stringBuilder.append("] at ");
    stringBuilder.append(record.getSourceClassName());
    stringBuilder.append(".");
    stringBuilder.append(record.getSourceMethodName());
    stringBuilder.append("()\r\n");

    // throwable
    if (record.getThrown() != null) {
      Throwable throwable = record.getThrown();
      StringWriter stringWriter = new StringWriter();
      throwable.printStackTrace(new PrintWriter(stringWriter));
      stringBuilder.append(stringWriter.toString());
      stringBuilder.append("\r\n");
    }

    return stringBuilder.toString();
  }
}
