package syrelor.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * SyreLor simple tasks and issue tracking program.
 * String table of one language.
 *
 * The table is read and written as one "KEY=value" line per string; line breaks
 * in a value are written as the escapes "\n" and "\r", which CommonString.text() resolves.
 * Blank lines and lines starting with '#' are skipped when reading.
 */
public class StringTableManager
{
    private Map<String, String> strings = new LinkedHashMap<String, String>();

    public String getString(String key)
    {
        return strings.get(key);
    }

    public void setString(String key, String value)
    {
        strings.put(key, value);
    }

    public void importStrings(Reader reader) throws IOException
    {
        BufferedReader lines = new BufferedReader(reader);
        for (String line = lines.readLine(); line != null; line = lines.readLine()) {
            int index = line.indexOf('=');
            if (index > 0 && !line.startsWith("#")) {
                strings.put(line.substring(0, index).trim(), line.substring(index + 1));
            }
        }
    }

    public void exportStrings(Writer writer) throws IOException
    {
        for (Map.Entry<String, String> entry : strings.entrySet()) {
            writer.write(entry.getKey() + "=" + entry.getValue().replace("\n", "\\n").replace("\r", "\\r") + "\n");
        }
        writer.flush();
    }
}
