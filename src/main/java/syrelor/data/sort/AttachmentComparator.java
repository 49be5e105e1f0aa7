/*
 * Orders Attachment records by name using the default-locale Collator. NAME_SORT compares records
 * directly. createNameSort builds a RecordID comparator that loads both records from the given
 * loader and hands the pair to NAME_SORT. Null records sort before any non-null record.
 */
package syrelor.data.sort;

import syrelor.data.TrackerDataLoader;
import syrelor.data.id.RecordID;
import syrelor.data.record.Attachment;

import java.text.Collator;
import java.util.Comparator;

/**
 * <b>AttachmentComparator</b> creates sort orders for Attachments.
 */
public final class AttachmentComparator {

    /**
     * <code>AttachmentComparator</code> prevents instantiation.
     */
    private AttachmentComparator() { }
    //
    // alphabetical sort
    //
    private static final Collator COLLATOR = Collator.getInstance();

    /**
     * <code>createNameSort</code> returns a sorter for ordering
     * Attachments by name.
     *
     * @param loader a <code>TrackerDataLoader</code> value
     * @return a <code>Comparator&lt;RecordID&gt;</code> value
     */
    public static Comparator<RecordID> createNameSort(final TrackerDataLoader loader) {
        // Each comparison fetches both records again through the loader, and the returned
        // comparator holds only the loader reference.
        return new Comparator<RecordID>() {
                public int compare(RecordID o1, RecordID o2) {
                    try {
                        Attachment p1 = (Attachment)loader.getRecord(o1);
                        Attachment p2 = (Attachment)loader.getRecord(o2);
                        return AttachmentComparator.NAME_SORT.compare(p1, p2);
                    } catch (Throwable t) {
                        // Any Throwable from the lookup, the cast or the name comparison is
                        // printed and the pair counted as equal, so the sort keeps running.
                        t.printStackTrace();
                        return 0;
                    }
                }
            };
    }

    public static final Comparator<Attachment> NAME_SORT =
        new Comparator<Attachment>() {
            public int compare(Attachment p1, Attachment p2) {
                // Nulls go first: (null, attachment) gives -1 and (attachment, null) gives 1.
                if (p1 == null && p2 == null)
                    return 0;
                else if (p1 == null)
                    return -1;
                else if (p2 == null)
                    return 1;

                return COLLATOR.compare(p1.getName(), p2.getName());
            }
        };
}
