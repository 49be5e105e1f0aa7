/*
 * Queues ElementSpec records in a pending list and inserts them all in one
 * DefaultStyledDocument.insert call, so many styled runs and paragraph breaks go in as a single
 * structural change. Callers append strings and line feeds first, then call processBatchUpdates
 * with a document offset, which empties the list on success.
 */
package syrelor.swing;

import java.util.ArrayList;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Element;

public class BatchStyledDocument extends DefaultStyledDocument
{
    private static final char[] EOL_ARRAY = { '\n' };
    /**
     * Raw list of ElementSpec records waiting for processBatchUpdates; created in the constructor
     * and shared by every append method.
     */
    private ArrayList batch=null;

    public BatchStyledDocument() {
        super();
        batch = new ArrayList();
    }

    public void appendBatchString(String str, AttributeSet a) {
        // copyAttributes takes an unchanging snapshot, so later edits to the caller's attribute
        // set do not alter text already queued.
        a=a.copyAttributes();
        char[] chars=str.toCharArray();
        batch.add(new ElementSpec(a, ElementSpec.ContentType,chars, 0, str.length()));
    }

    public void appendBatchLineFeed(AttributeSet a){
        batch.add(new ElementSpec(a, ElementSpec.ContentType, EOL_ARRAY, 0, 1));
        // The new paragraph takes the attributes of the paragraph at offset 0, not those of the
        // paragraph being closed.
        Element paragraph=getParagraphElement(0);
        AttributeSet pattr=paragraph.getAttributes();
        // The end tag closes the current paragraph and the start tag opens the next, so each line
        // feed splits paragraphs in the inserted structure.
        batch.add( new ElementSpec(null, ElementSpec.EndTagType));
        batch.add( new ElementSpec(pattr, ElementSpec.StartTagType));
    }

    public void processBatchUpdates(int offs) throws BadLocationException {
        ElementSpec[]specs=new ElementSpec[batch.size()];
        batch.toArray(specs);
        super.insert(offs, specs);
        // The list is cleared only after insert returns, so a BadLocationException leaves the
        // queued specs in place for a retry.
        batch.clear();
    }
}
