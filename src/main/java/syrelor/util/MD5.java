package syrelor.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * SyreLor simple tasks and issue tracking program.
 * MD5 message digest of a byte array.
 */
public class MD5 {
    /**
     *  Returns the 16-byte MD5 digest of the bytes.
     */
    public static byte[] digestBytes(final byte[] bytes){
        try {
            return MessageDigest.getInstance("MD5").digest(bytes);
        } catch (NoSuchAlgorithmException ex) {
            throw new IllegalStateException("MD5 is not available.", ex);
        }
    }
}
