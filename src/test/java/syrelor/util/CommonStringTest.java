/*
 * Runs CommonString.main in a separate Java process whose working folder is a temporary folder,
 * then reads the default.str it writes back through a StringTableManager. The test checks that
 * every built-in string reads the same through that table as through the built-in texts.
 */
package syrelor.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.EnumMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CommonStringTest {

    /** CommonString.main writes default.str in the working directory: run it there, read it back. */
    @Test
    void mainExportsEveryBuiltInStringInTheFormStringTableManagerReads(@TempDir Path dir) throws Exception {
        // The child class path holds only the locations of CommonString and of the commons-logging
        // Log class.
        String classPath = location(CommonString.class) + File.pathSeparator + location(Log.class);
        Process process = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", classPath, CommonString.class.getName()).directory(dir.toFile()).inheritIO().start();
        assertEquals(0, process.waitFor());

        StringTableManager exported = new StringTableManager();
        try (Reader reader = Files.newBufferedReader(dir.resolve("default.str"), StandardCharsets.UTF_8)) {
            exported.importStrings(reader);
        }
        assertEquals("English", exported.getString("LANGUAGE"));

        // The built-in texts are collected before the table manager is swapped, while the original
        // manager is in place.
        Map<CommonString, String> builtIn = new EnumMap<CommonString, String>(CommonString.class);
        for (CommonString string : CommonString.values()) {
            builtIn.put(string, string.text());
        }
        StringTableManager original = CommonString.getStringTableManager();
        CommonString.setStringTableManager(exported);
        try {
            for (CommonString string : CommonString.values()) {
                assertEquals(builtIn.get(string), string.text(), string.name());
            }
        } finally {
            // The original manager is restored even on failure, since it is static state that
            // other tests share.
            CommonString.setStringTableManager(original);
        }
    }

    private static String location(Class<?> type) throws Exception {
        return Paths.get(type.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
    }
}
