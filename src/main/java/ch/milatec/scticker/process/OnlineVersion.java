/*
 * Parses the two-line text served at the update URL into a version number and a download URL. The
 * no-argument form has number 0 and a null URL, which callers treat as a failed lookup.
 */
package ch.milatec.scticker.process;

import java.net.URL;

public class OnlineVersion
{
    private int _number;
    private URL _downloadUrl;

    public OnlineVersion()
    {
	_number = 0;
	_downloadUrl = null;
    }

    public OnlineVersion(String updateUrlContent) throws Exception
    {
	// first line: version number, second line: download URL
	String[] lines = updateUrlContent.split("\r\n|\r|\n");

	// Lines may end in \r\n, \r or \n. Text with fewer than two lines throws
	// ArrayIndexOutOfBoundsException, and a non-numeric first line throws NumberFormatException.
	_number = Integer.parseInt(lines[0]);
	_downloadUrl = new URL(lines[1]);
    }

    public int getNumber()
    {
	return _number;
    }

    public URL getDownloadUrl()
    {
	return _downloadUrl;
    }

    @Override
    public String toString()
    {
	return _number + " (" + _downloadUrl + ")";
    }
}
