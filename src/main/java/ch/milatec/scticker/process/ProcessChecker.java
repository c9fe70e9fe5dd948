/*
 * Decides whether the Ski Challenge game process is running by listing processes and searching the
 * listing's standard output for the game's process name. On Windows it runs tasklist.exe and, only
 * if that throws, a pslist.exe unpacked from the classpath into the program directory. On other
 * systems it answers true without checking. Each listing runs through
 * ProcessExecutor.executeAndWait, and failures are logged rather than thrown.
 */
package ch.milatec.scticker.process;

import ch.milatec.scticker.Settings;
import ch.milatec.scticker.Util;

import java.io.File;
import java.io.InputStream;
import java.util.logging.Logger;

public class ProcessChecker
{
    private static final Logger LOGGER = Logger.getLogger(ProcessChecker.class.getName());

    /**
     * tasklist shows image names with the extension while pslist shows them without, so each tool
     * has its own spelling.
     */
    private static final String SKI_CHALLENGE_PROCESS_NAME_TASKLIST = "Game.exe";
    private static final String SKI_CHALLENGE_PROCESS_NAME_PSLIST = "Game";

    private static final String TASKLIST_EXE_NAME = "tasklist.exe";
    private static final String PSLIST_EXE_NAME = "pslist.exe";

    private final Settings _settings;
    /**
     * Fixed at construction to the program directory. The file may not exist until the first
     * pslist fallback extracts it.
     */
    private final File _pslistFile;

    public ProcessChecker(Settings settings)
    {
	_settings = settings;
	_pslistFile = new File(_settings.getProgramDir(), PSLIST_EXE_NAME);
    }

    public boolean isSkiChallengeRunning()
    {
	if (Util.isWindows())
	{
	    return isSkiChallengeRunningWindows();
	}
	else
	{
	    return isSkiChallengeRunningLinuxMac();
	}
    }

    private boolean isSkiChallengeRunningWindows()
    {
	// Stays false when both tools fail, so a total failure reads as "not running".
	boolean isSkiChallengeRunning = false;

	// try tasklist.exe first
	try
	{
	    // A normal false result does not trigger the fallback; only a thrown error does.
	    isSkiChallengeRunning = isProcessRunningTasklist(SKI_CHALLENGE_PROCESS_NAME_TASKLIST);
	}
	catch (Throwable tasklistException)
	{
	    LOGGER.info(TASKLIST_EXE_NAME + "failed: " + Util.stackTraceToOneLineString(tasklistException));

	    // fall back to pslist.exe
	    try
	    {
		isSkiChallengeRunning = isProcessRunningPslist(_pslistFile,
		        SKI_CHALLENGE_PROCESS_NAME_PSLIST);
	    }
	    catch (Throwable pslistException)
	    {
		LOGGER.info(PSLIST_EXE_NAME + " failed: " + Util.stackTraceToOneLineString(pslistException));
	    }
	}

	return isSkiChallengeRunning;
    }

    private boolean isSkiChallengeRunningLinuxMac()
    {
	LOGGER.info("Linux/Mac: don't know (yet) how to determine if Ski Challenge is running "
	        + "-> assuming it does. This means that if new best times are found, the ticker window is never shown "
	        + "automatically and sound is never played (even if configured to do so).");
	// Callers therefore treat the game as running on every non-Windows system.
	return true;
    }

    private static boolean isProcessRunningTasklist(String processName) throws Exception
    {
	// list all processes and search the output for the process name
	String[] command = new String[] { TASKLIST_EXE_NAME };

	// No working directory is given, so the bare name is looked up by the operating system, not in
	// the program directory.
	boolean processRunning = isProcessOutputContaining(processName, command, null);

	if (processRunning)
	{
	    LOGGER.info(TASKLIST_EXE_NAME + " output contained '" + processName + "'");
	}
	else
	{
	    LOGGER.info(TASKLIST_EXE_NAME + " output did not contain '" + processName + "'");
	}

	return processRunning;
    }

    private static boolean isProcessRunningPslist(File pslistFile, String processName) throws Exception
    {
	if (!pslistFile.exists())
	{
	    // first extract pslist.exe from the resources
	    InputStream fromStream = ProcessChecker.class.getResourceAsStream(PSLIST_EXE_NAME);
	    // Extraction happens only when the file is absent; later calls reuse the file already on
	    // disk.
	    Util.streamToFile(fromStream, pslistFile);
	    LOGGER.info("extracted " + PSLIST_EXE_NAME + " to: " + pslistFile.getAbsolutePath());
	}

	// list all processes and search the output for the process name
	String[] command = new String[] { pslistFile.getAbsolutePath(), "-accepteula" };
	// Runs in the directory holding pslist.exe, and -accepteula lets the tool run without waiting
	// for its licence agreement to be accepted interactively.
	boolean processRunning = isProcessOutputContaining(processName, command, pslistFile.getParentFile());

	if (processRunning)
	{
	    LOGGER.info(PSLIST_EXE_NAME + " output contained '" + processName + "'");
	}
	else
	{
	    LOGGER.info(PSLIST_EXE_NAME + " output did not contain '" + processName + "'");
	}

	return processRunning;
    }

    private static boolean isProcessOutputContaining( //
            String stringToLookFor, //
            String[] command, //
            File workDir //
    ) throws Exception
    {
	// The exit value is not checked; only a failure to start, wait or read throws.
	ExecutionResult executionResult = ProcessExecutor.executeAndWait(command, workDir);

	String outputString = executionResult.getStandardOutputReader().getOutputString();
	// This is a plain substring test over the whole listing, so any listed name containing the
	// search text counts, e.g. "Game" matches a "Game.exe" line.
	return outputString.contains(stringToLookFor);
    }

    /*
     * testing
     */
    public static void main(String[] args) throws Exception
    {
	// Manual test entry point. It uses ~/.scticker instead of the configured program directory and
	// runs both tools directly, without the fallback order.
	File pslistFile = new File(System.getProperty("user.home") + "/.scticker/" + PSLIST_EXE_NAME);

	System.out.println(isProcessRunningTasklist(SKI_CHALLENGE_PROCESS_NAME_TASKLIST));
	System.out.println(isProcessRunningPslist(pslistFile, SKI_CHALLENGE_PROCESS_NAME_PSLIST));
    }
}
