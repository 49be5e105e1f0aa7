package syrelor.util;

import java.io.StringWriter;

import org.eclipse.mylyn.wikitext.core.parser.MarkupParser;
import org.eclipse.mylyn.wikitext.core.parser.builder.HtmlDocumentBuilder;
import org.eclipse.mylyn.wikitext.textile.core.TextileLanguage;

/**
 * SyreLor simple tasks and issue tracking program.
 * Converts Textile markup to an HTML fragment (no html/body elements).
 */
public class JTextile
{
    public static String textile(String text) throws Exception
    {
        if (text == null) {
            return "";
        }
        StringWriter writer = new StringWriter();
        HtmlDocumentBuilder builder = new HtmlDocumentBuilder(writer);
        builder.setEmitAsDocument(false);
        new MarkupParser(new TextileLanguage(), builder).parse(text);
        return writer.toString();
    }
}
