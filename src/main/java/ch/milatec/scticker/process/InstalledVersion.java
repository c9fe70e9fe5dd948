/*
 * Parses the minor version number out of an installed jar's file name and keeps the file for a
 * later switch. The no-argument form has number 0 and no file, and stands for "nothing found".
 */
package ch.milatec.scticker.process;

import ch.milatec.scticker.Settings;

import java.io.File;

public class InstalledVersion
{
    private int _number;
    private File _jarFile;

    public InstalledVersion()
    {
	_number = 0;
	_jarFile = null;
    }

    public InstalledVersion(File jar) throws Exception
    {
	_jarFile = jar;
	String jarName = jar.getName();
	// Strips the "scticker-<MAJOR_VERSION>." prefix and the ".jar" suffix; with MAJOR_VERSION 1,
	// "scticker-1.15.jar" yields "15". A name of any other shape makes substring or parseInt
	// throw.
	String jarVersionString = jarName.substring(("scticker-" + Settings.MAJOR_VERSION + ".").length(), jarName.length() - ".jar".length());
	_number = Integer.parseInt(jarVersionString);
    }

    public int getNumber()
    {
	return _number;
    }

    public File getJarFile()
    {
	return _jarFile;
    }

    @Override
    public String toString()
    {
	return _number + " (" + _jarFile + ")";
    }
}
