/*
 * Converts Textile markup through JTextile and merges templates by replacing each ${expression}
 * token with the value ExpressionUtil computes from a variable map. merge turns the source into
 * bytes, and processBytes scans them with a small state machine, passing each complete token to
 * handleToken. Evaluation failures become bracketed placeholders in the output. Only an
 * IOException from writing is raised, wrapped in ProcessorException.
 */
package syrelor.server.util;

import syrelor.util.JTextile;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.util.Map;

public abstract class TextProcessorUtil {
    
    public static class ProcessorException extends Exception {
        public ProcessorException(String message, Exception e) {
            super(message, e);
        }
        public ProcessorException(String message) {
            super(message);
        }
    }

    public static String textile(String content) throws Exception {
        return JTextile.textile(content);
    }
    
    public static String merge(String source, Map<String, Object> values) throws ProcessorException {
        // Encoding and decoding both use the platform default charset.
        return new String(processBytes(source.getBytes(), values));
    }
    
    private static byte[] handleToken(String token, Map<String, Object> varMap) throws ProcessorException {
        // Drops the leading "${" and trailing "}", so "${user.name}" evaluates "user.name", and
        // "${}" evaluates an empty string.
        String inToken = token.substring(2, token.length() - 1);
        
        try {
            Object result = ExpressionUtil.evaluateExpression(inToken, varMap);
            String output = null;
            if (result != null) {
                output = result.toString();
            }
            // A null or empty result shows the expression itself, for example "[user.name]".
            if (output == null || output.length() == 0) {
                output = "[" + inToken + "]";
            }
            
            return output.getBytes();
            
        } catch (IllegalArgumentException e) {
            // Invalid expression, just return error in output
            System.err.println("Illegal argument encountered merging data: " + e.getMessage());
            e.printStackTrace();
        } catch (ParseException e) {
            System.err.println("Parse exception merging data");
            e.printStackTrace();
        }
        
        // Reached only after an IllegalArgumentException or ParseException, giving for example
        // "[ERR:a+]".
        return ("[ERR:" + inToken + "]").getBytes();

    }
    
    private static byte[] processBytes(byte[] inBytes, Map<String, Object> varMap) throws ProcessorException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        
        try {
            // token holds the text of a ${...} being collected, and flagNext means the previous
            // byte was a '$' not yet written.
            String token = null;
            boolean flagNext = false;
            for (int i = 0, length = inBytes.length; i < length; i++) {
                char currentChar = (char) inBytes[i];
                
                if (token != null) {
                    token += currentChar;
                    // The first '}' closes the token, so "${a{b}}" evaluates "a{b" and writes the
                    // last '}' as plain text.
                    if (currentChar == '}') {
                        byte[] processedBytes = handleToken(token, varMap);
                        out.write(processedBytes);
                        token = null;
                    }
                } else if (flagNext) {
                    flagNext = false;
                    switch (currentChar) {
                    case '{':
                        token = "${";
                        break;
                    default:
                        // False alarm, so write back the '$' and this character
                        out.write('$');
                        out.write(currentChar);
                    }
                } else {
                    // A '$' is held back until the next byte shows whether a token starts.
                    flagNext = currentChar=='$';
                    if (!flagNext) {
                        out.write(currentChar);
                    }
                }
            }
            // Keep a trailing '$' or an unterminated token as plain text
            if (flagNext) {
                out.write('$');
            }
            if (token != null) {
                // An unterminated token is written as collected, so "a ${b" stays "a ${b".
                for (int j = 0; j < token.length(); j++) {
                    out.write(token.charAt(j));
                }
            }
        } catch (IOException e) {
            throw new ProcessorException("IOException while merging message and data", e);
        }
        
        return out.toByteArray();
    }
}
