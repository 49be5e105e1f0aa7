package syrelor.util;

import java.io.IOException;

/**
 *  Encodes and decodes Base16 (hexadecimal) strings. Base16 strings can
 *  be any length, an odd number of Base16 characters creates a byte array which
 *  ends in a nibble of information.
 */
public class Base16 {
    /**
     *  Decodes a Base16 string. The byte array holds half the number of
     *  characters, rounded up to hold any remaining nibble.
     */
    public static byte[] decode(final String base16)
        throws IOException
    {
        byte tempByte = 0;
        int count = 0;
        // Rounds up, so 3 characters give 2 bytes.
        final byte[] outBytes = new byte[base16.length() / 2 + (base16.length() % 2 != 0 ? 1 : 0)];
        for(final char character : base16.toCharArray()){
            // Characters outside 0-9, a-f and A-F match no case, count as a zero nibble and still
            // advance the position.
            switch(character){
                case '0' : tempByte |= 0x0; break;
                case '1' : tempByte |= 0x1; break;
                case '2' : tempByte |= 0x2; break;
                case '3' : tempByte |= 0x3; break;
                case '4' : tempByte |= 0x4; break;
                case '5' : tempByte |= 0x5; break;
                case '6' : tempByte |= 0x6; break;
                case '7' : tempByte |= 0x7; break;
                case '8' : tempByte |= 0x8; break;
                case '9' : tempByte |= 0x9; break;
                case 'a' : tempByte |= 0xa; break;
                case 'b' : tempByte |= 0xb; break;
                case 'c' : tempByte |= 0xc; break;
                case 'd' : tempByte |= 0xd; break;
                case 'e' : tempByte |= 0xe; break;
                case 'f' : tempByte |= 0xf; break;
                case 'A' : tempByte |= 0xa; break;
                case 'B' : tempByte |= 0xb; break;
                case 'C' : tempByte |= 0xc; break;
                case 'D' : tempByte |= 0xd; break;
                case 'E' : tempByte |= 0xe; break;
                case 'F' : tempByte |= 0xf; break;
            }
            // Even positions are high nibbles, shifted up before the next character fills the low
            // half.
            if(count % 2 == 0){
                tempByte <<= 4;
            } else if(count % 2 == 1){
                outBytes[count / 2] = tempByte;
                tempByte = 0;
            }
            count++;
        }
        // A leftover odd nibble was already shifted, so it lands high: "abc" decodes to 0xab,
        // 0xc0.
        if(count % 2 == 1){
            outBytes[count / 2] = tempByte;
            tempByte = 0;
        }
        return outBytes;
    }

    /**
     *  Generates a Base16 String. 
     */
    public static String encode(final byte[] bytes){
        final StringBuffer sb = new StringBuffer();
        for(final byte byteVal : bytes){
            // Pads to two characters per byte, e.g. 0x05 gives "05", not "5".
            if((byteVal & 0xff) < 16){
                sb.append('0');
            }
            // Masking with 0xff stops sign extension, so byte -1 gives "ff", not "ffffffff".
            // Output is lowercase.
            sb.append( Integer.toHexString(byteVal & 0xff) );
        }
        return sb.toString();
    }
}
