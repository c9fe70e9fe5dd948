/*
 * Checks small parts on their own, without the test base: the game-process check, running an
 * external command, finding a track by date, and the log line format together with the
 * size-bounded memory handler.
 */
package ch.milatec.scticker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ch.milatec.scticker.process.ExecutionResult;
import ch.milatec.scticker.process.ProcessChecker;
import ch.milatec.scticker.process.ProcessExecutor;

import java.text.SimpleDateFormat;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.junit.Test;

public class ProcessAndLogTest {

    @Test
    public void processCheckerOnLinuxAssumesTheGameRuns() {
        // With default settings and no game started, the check is expected to answer true.
        assertTrue(new ProcessChecker(new Settings()).isSkiChallengeRunning());
    }

    @Test
    public void executeAndWaitReturnsOutputAndExitValue() throws Exception {
        // Runs through sh, writing one line to each stream and exiting with 3, to show that both
        // streams are captured apart from the exit value.
        ExecutionResult result = ProcessExecutor.executeAndWait(new String[] { "sh", "-c", "echo aus; echo fehler >&2; exit 3" }, null);
        assertEquals(3, result.getExitValue());
        assertEquals("aus\n", result.getStandardOutputReader().getOutputString());
        assertEquals("fehler\n", result.getErrorOutputReader().getOutputString());
    }

    @Test
    public void trackIsFoundInsideItsBoundsOnly() throws Exception {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        assertEquals(Track.WENGEN_QUALI, Track.findByDate(format.parse("2014-01-10 12:00")));
        // 09:01 on the race day falls inside the race, while a minute earlier sits on the excluded
        // bound.
        assertEquals(Track.WENGEN_RACE, Track.findByDate(format.parse("2014-01-17 09:01")));
        // the bounds are exclusive, and there is no track outside the schedule
        assertNull(Track.findByDate(format.parse("2014-01-17 09:00")));
        assertNull(Track.findByDate(format.parse("2013-10-04 00:00")));
        assertNull(Track.findByDate(format.parse("2014-02-09 21:01")));
    }

    @Test
    public void logFormatterLineAndRollingMemoryHandlerTrimming() {
        LogRecord record = new LogRecord(Level.INFO, "Meldung");
        record.setSourceClassName("ch.milatec.scticker.Klasse");
        record.setSourceMethodName("methode");
        record.setThrown(new IllegalStateException("kaputt"));
        String line = new LogFormatter().format(record);
        // The pattern expects a timestamp with milliseconds, the level padded to nine characters
        // and the message padded with 93 spaces to 100 characters. The thread name and source
        // method follow, then a CRLF, then the exception and its stack trace up to a final CRLF.
        assertTrue(line, line.matches("(?s)\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3}  INFO     Meldung {93}  \\[main\\] at ch\\.milatec\\.scticker\\.Klasse\\.methode\\(\\)\r\n"
                + "java\\.lang\\.IllegalStateException: kaputt.*\r\n"));

        // With room for 150 characters, the second record pushes the first one out and the
        // contents are cut to exactly that capacity.
        RollingMemoryHandler handler = new RollingMemoryHandler(150);
        handler.setFormatter(new LogFormatter());
        handler.publish(new LogRecord(Level.INFO, "erste"));
        handler.publish(new LogRecord(Level.WARNING, "zweite"));
        assertEquals(150, handler.getContents().length());
        assertTrue(handler.getContents().contains("WARNING  zweite"));
        assertFalse(handler.getContents().contains("erste"));
    }
}
