package syrelor.util;

/**
 * SyreLor simple tasks and issue tracking program.
 * Text helpers.
 */
public class TextUtil {
    /**
     *  Returns the text between the first quote character and the next one,
     *  or null if the text holds no such pair.
     */
    public static String extractFromString(final String text, final char quote){
        return extractFromString(text, String.valueOf(quote), String.valueOf(quote));
    }

    /**
     *  Returns the text after the first start marker up to the next end marker,
     *  or null if either marker is absent.
     */
    public static String extractFromString(final String text, final String start, final String end){
        int from = text == null ? -1 : text.indexOf(start);
        if (from == -1) {
            return null;
        }
        from += start.length();
        int to = text.indexOf(end, from);
        return to == -1 ? null : text.substring(from, to);
    }
}
