/*
 * Drains one output stream of a child process on its own thread into a byte array, so stdout and
 * stderr can both be emptied while the parent waits. Results should be read only after the thread
 * has ended, e.g. after join.
 */
package ch.milatec.scticker.process;

import ch.milatec.scticker.Util;

import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ProcessOutputReader extends Thread
{
    private static final Logger LOGGER = Logger.getLogger(ProcessOutputReader.class.getName());

    private InputStream _processOutputStream;
    private byte[] _processOutputBytes;

    public ProcessOutputReader(InputStream processOutputStream)
    {
	_processOutputStream = processOutputStream;
	setName("Process-Output-Reader");
    }

    @Override
    public void run()
    {
	try
	{
	    // Reads until end of stream, which comes when the child closes its side.
	    _processOutputBytes = Util.streamToByteArray(_processOutputStream);
	}
	catch (Throwable t)
	{
	    // On failure the bytes stay null, and getOutputString then gives "".
	    LOGGER.log(Level.WARNING, "failed to read process output stream", t);
	}
    }

    public byte[] getOutputBytes()
    {
	return _processOutputBytes;
    }

    public String getOutputString()
    {
	// Decodes the bytes with the platform default charset.
	return (_processOutputBytes != null) ? new String(_processOutputBytes) : "";
    }
}
