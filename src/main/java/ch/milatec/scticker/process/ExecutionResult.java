/*
 * Holds what ProcessExecutor.executeAndWait gathers from one finished child process: the Process
 * handle, its exit code and the two reader threads that drained its standard and error output. The
 * fields are filled through setters after construction, so callers read them only once
 * executeAndWait has returned.
 */
package ch.milatec.scticker.process;

import ch.milatec.scticker.Util;

public class ExecutionResult
{
    private Process _process;
    /**
     * Stays -1 until setExitValue is called with the value from Process.waitFor.
     */
    private int _exitValue = -1;
    private ProcessOutputReader _standardOutputReader;
    private ProcessOutputReader _errorOutputReader;

    public Process getProcess()
    {
	return _process;
    }

    public void setProcess(Process process)
    {
	_process = process;
    }

    public int getExitValue()
    {
	return _exitValue;
    }

    public void setExitValue(int exitValue)
    {
	_exitValue = exitValue;
    }

    public ProcessOutputReader getStandardOutputReader()
    {
	return _standardOutputReader;
    }

    public void setStandardOutputReader(ProcessOutputReader standardOutputReader)
    {
	_standardOutputReader = standardOutputReader;
    }

    public ProcessOutputReader getErrorOutputReader()
    {
	return _errorOutputReader;
    }

    public void setErrorOutputReader(ProcessOutputReader errorOutputReader)
    {
	_errorOutputReader = errorOutputReader;
    }

    @Override
    public String toString()
    {
	// Both readers must be set before this runs. Line breaks are replaced by "|" so the whole
	// result fits on one log line.
	return getClass().getSimpleName() + //
	        "[exitValue: " + getExitValue() + //
	        ", " + "stdout: '" + Util.replaceLineBreaks(getStandardOutputReader().getOutputString(), "|") + "'" + //
	        ", " + "errout: '" + Util.replaceLineBreaks(getErrorOutputReader().getOutputString(), "|") + "']";
    }
}
