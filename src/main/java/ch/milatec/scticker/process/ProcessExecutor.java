/*
 * Starts external programs in two ways: executeJar launches a jar on a fresh JVM and returns at
 * once, while executeAndWait runs a command to completion and collects its output. executeAndWait
 * pairs each child with two ProcessOutputReader threads and packs the process, exit code and
 * readers into an ExecutionResult.
 */
package ch.milatec.scticker.process;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Logger;

public class ProcessExecutor
{
    private static final Logger LOGGER = Logger.getLogger(ProcessExecutor.class.getName());

    public static Process executeJar(File executableJar, List<String> vmOptions) throws Exception
    {
	if (!executableJar.canRead())
	{
	    throw new Exception("cannot read '" + executableJar + "'");
	}

	List<String> commandList = new ArrayList<String>();

	// Uses the java binary of the JVM running this code, so the new jar runs on the same Java
	// installation.
	String javaExecutablePath = getJavaExecutablePath();
	commandList.add(javaExecutablePath);

	// VM options go before -jar so they act as JVM settings, such as -D system properties, rather
	// than as program arguments.
	if (vmOptions != null)
	{
	    for (String vmOption : vmOptions)
	    {
		commandList.add(vmOption);
	    }
	}

	commandList.add("-jar");
	commandList.add(executableJar.getAbsolutePath());

	String[] commandArray = commandList.toArray(new String[commandList.size()]);

	// Works in the jar's own directory and does not wait; the caller decides whether the child
	// survived.
	Process process = Runtime.getRuntime().exec(commandArray, null, executableJar.getParentFile());

	LOGGER.info("executed command: " + Arrays.toString(commandArray));

	return process;
    }

    private static String getJavaExecutablePath()
    {
	File javaBinDir = new File(System.getProperty("java.home"), "bin");
	// Only the os.name prefix is checked, e.g. "Windows 10" picks java.exe.
	String javaExecutableName = System.getProperty("os.name").startsWith("Windows") ? "java.exe" : "java";
	return new File(javaBinDir, javaExecutableName).getAbsolutePath();
    }

    public static ExecutionResult executeAndWait(String[] command, File workDir) throws Exception
    {
	ExecutionResult executionResult = new ExecutionResult();

	Process process = Runtime.getRuntime().exec(command, null, workDir);

	ProcessOutputReader standardOutputReader = new ProcessOutputReader(process.getInputStream());
	ProcessOutputReader errorOutputReader = new ProcessOutputReader(process.getErrorStream());

	executionResult.setStandardOutputReader(standardOutputReader);
	executionResult.setErrorOutputReader(errorOutputReader);

	// Both streams are drained in parallel before waitFor, because a child that fills a pipe
	// buffer would block and waitFor would then never return.
	standardOutputReader.start();
	errorOutputReader.start();

	// wait for the process to exit before reading the exit value
	int exitValue = process.waitFor();
	executionResult.setExitValue(exitValue);

	// give the reader threads a moment to finish reading the output
	standardOutputReader.join(1000);
	errorOutputReader.join(1000);

	if (standardOutputReader.isAlive() || errorOutputReader.isAlive())
	{
	    throw new Exception("std/err output reader did not terminate in time");
	}

	LOGGER.info("executed commmand: " + Arrays.toString(command) + ", " + "workDir: '" + workDir + "', "
	        + executionResult);

	return executionResult;
    }
}
