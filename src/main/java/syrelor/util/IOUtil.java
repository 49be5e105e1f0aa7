package syrelor.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * SyreLor simple tasks and issue tracking program.
 * Input and output helpers.
 */
public class IOUtil {
    /**
     *  Returns the system temporary directory.
     */
    public static File getTempDirectory(){
        return new File(System.getProperty("java.io.tmpdir"));
    }

    /**
     *  Reads one UTF-8 line, byte by byte so that nothing past the line is consumed.
     *  The line ending ('\n' or "\r\n") is dropped.
     *  @return the line, or null at the end of the stream
     */
    public static String readLine(final InputStream inputStream)
        throws IOException
    {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b = inputStream.read();
        if (b == -1) {
            return null;
        }
        while (b != -1 && b != '\n') {
            line.write(b);
            b = inputStream.read();
        }
        String text = line.toString("UTF-8");
        return text.endsWith("\r") ? text.substring(0, text.length() - 1) : text;
    }
}
