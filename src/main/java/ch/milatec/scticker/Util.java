/*
 * Static helpers for platform detection, string trimming, finding a component's window, stack
 * trace formatting, and copying bytes between streams, byte arrays, strings and files. The
 * conversions build on each other: string and file variants encode or decode, then hand off to the
 * stream or byte-array writers. Methods that take a stream close it before returning, even on
 * failure, so callers cannot reuse it. A null charset name means the platform default charset.
 */
package ch.milatec.scticker;

import java.awt.Component;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Util {

    private final static Logger LOGGER = Logger.getLogger(Util.class.getName());

    private final static int BUFFER_SIZE = 65536;

    public static boolean isWindows() {
        // Case-insensitive prefix test on the os.name system property.
        String osName = System.getProperty("os.name");
        return osName.toLowerCase().startsWith("windows");
    }

    public static String replaceLineBreaks(String stringWithLineBreaks, String replacement) {
        // A null replacement removes line breaks entirely.
        if (replacement == null) {
            replacement = "";
        }
        // CRLF comes first in the alternation, so a Windows line break is replaced once rather
        // than twice.
        return stringWithLineBreaks.replaceAll("\r\n|\n|\r", replacement);
    }

    public static String cutString(String string, int maxLength) {
        // The length check runs before the null check, so a non-positive maxLength throws even for
        // a null string; "abcdef" with 4 gives "abcd".
        if (maxLength <= 0) {
            throw new IllegalArgumentException("maxLenght must be positive");
        }
        if (string == null) {
            return null;
        }
        if (string.length() <= maxLength) {
            return string;
        }
        return string.substring(0, maxLength);
    }

    /**
     * Walks up the parent chain recursively and returns null when the component sits in no window.
     */
    public static Window getParentWindow(Component component) {
        if (component == null) {
            return null;
        }
        if (component instanceof Window) {
            return (Window) component;
        }
        return getParentWindow(component.getParent());
    }

    public static String stackTraceToString(Throwable throwable) {
        StringWriter writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);
        throwable.printStackTrace(printWriter);
        printWriter.close();
        return writer.toString();
    }

    public static String stackTraceToOneLineString(Throwable throwable) {
        String stackTrace = stackTraceToString(throwable);
        // Each line break becomes a pipe so the whole trace fits on one log line.
        return replaceLineBreaks(stackTrace, "|");
    }

    public static void streamToStream(InputStream inputStream, OutputStream outputStream) throws IOException {
        try {
            byte[] buffer = new byte[BUFFER_SIZE];
            int read = 0;
            // read returns -1 at end of stream, which ends the loop.
            while ((read = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, read);
            }
            outputStream.flush();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                    LOGGER.log(Level.WARNING, "failed to close input stream", e);
                }
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (Exception e) {
                    LOGGER.log(Level.WARNING, "failed to close output stream", e);
                }
            }
        }
    }

    public static byte[] streamToByteArray(InputStream inputStream) throws IOException {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        streamToStream(inputStream, byteArrayOutputStream);
        return byteArrayOutputStream.toByteArray();
    }

    public static String streamToString(InputStream inputStream, String charsetName) throws IOException {
        byte[] bytes = streamToByteArray(inputStream);
        return byteArrayToString(bytes, charsetName);
    }

    public static void streamToFile(InputStream inputStream, File file) throws IOException {
        FileOutputStream fileOutputStream = new FileOutputStream(file);
        // The file stream is closed by streamToStream.
        streamToStream(inputStream, fileOutputStream);
    }

    public static void byteArrayToStream(byte[] byteArray, OutputStream outputStream) throws IOException {
        try {
            outputStream.write(byteArray);
            outputStream.flush();
        } finally {
            // The caller's stream is closed after writing.
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (Exception e) {
                    LOGGER.log(Level.WARNING, "failed to close output stream", e);
                }
            }
        }
    }

    public static String byteArrayToString(byte[] byteArray, String charsetName) throws UnsupportedEncodingException {
        String string;
        if (charsetName == null) {
            string = new String(byteArray);
        } else {
            string = new String(byteArray, charsetName);
        }
        return string;
    }

    public static void byteArrayToFile(byte[] byteArray, File file) throws IOException {
        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(file);
            fileOutputStream.write(byteArray);
            fileOutputStream.flush();
        } finally {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (Exception e) {
                    LOGGER.log(Level.WARNING, "failed to close file output stream for: " + file.getAbsolutePath(), e);
                }
            }
        }
    }

    public static void stringToStream(String string, OutputStream outputStream, String charsetName) throws Exception {
        byte[] byteArray = stringToByteArray(string, charsetName);
        byteArrayToStream(byteArray, outputStream);
    }

    public static byte[] stringToByteArray(String string, String charsetName) throws UnsupportedEncodingException {
        byte[] byteArray;
        if (charsetName == null) {
            byteArray = string.getBytes();
        } else {
            byteArray = string.getBytes(charsetName);
        }
        return byteArray;
    }

    public static void stringToFile(String string, File file, String charsetName) throws Exception {
        byte[] byteArray = stringToByteArray(string, charsetName);
        byteArrayToFile(byteArray, file);
    }

    public static byte[] fileToByteArray(File file) throws IOException {
        FileInputStream fileInputStream = null;
        try {
            fileInputStream = new FileInputStream(file);
            // The array is sized from the file length cast to int, and the loop repeats reads
            // because one read may return fewer bytes than asked for.
            byte[] byteArray = new byte[(int) file.length()];
            int read = 0;
            while (read < byteArray.length) {
                read += fileInputStream.read(byteArray, read, byteArray.length - read);
            }
            return byteArray;
        } finally {
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (Exception e) {
                    LOGGER.log(Level.WARNING, "failed to close input stream for file: " + file.getAbsolutePath(), e);
                }
            }
        }
    }

    public static String fileToString(File file, String charsetName) throws IOException {
        byte[] byteArray = fileToByteArray(file);
        return byteArrayToString(byteArray, charsetName);
    }

}
