package syrelor.util;

import java.io.IOException;

/**
 * SyreLor simple tasks and issue tracking program.
 * Encodes and decodes Base64 strings (standard alphabet with '=' padding).
 */
public class Base64 {
    /**
     *  Decodes a Base64 string. Line breaks and other characters outside
     *  the Base64 alphabet are skipped.
     */
    public static byte[] decode(final String base64)
        throws IOException
    {
        try {
            return java.util.Base64.getMimeDecoder().decode(base64);
        } catch (IllegalArgumentException ex) {
            throw new IOException("Invalid Base64 string.", ex);
        }
    }

    /**
     *  Generates a Base64 string on a single line.
     */
    public static String encode(final byte[] bytes){
        return java.util.Base64.getEncoder().encodeToString(bytes);
    }
}
