/*
 * Provides two sort orders for Comment records: newest creation date first, and name by the
 * default-locale Collator. Each order exists twice. DATE_SORT and NAME_SORT compare records
 * directly. The matching create method gives a RecordID comparator that loads both records from
 * the given loader on every call and delegates to that constant. Null records sort before non-null
 * ones in both orders.
 */
package syrelor.data.sort;

import syrelor.data.TrackerDataLoader;
import syrelor.data.id.RecordID;
import syrelor.data.record.Comment;

import java.text.Collator;
import java.util.Comparator;

/**
 * <b>CommentComparator</b> defines standard comment sort orders.
 */
public final class CommentComparator {
    /**
     * <code>CommentComparator</code> prevents instantiation.
     */
    private CommentComparator() { }

    /**
     * <code>createDateSort</code> returns a recent-date sorter for
     * Comments.
     *
     * @param loader a <code>TrackerDataLoader</code> value
     * @return a <code>Comparator&lt;RecordID&gt;</code> value
     */
    public static Comparator<RecordID> createDateSort(final TrackerDataLoader loader) {
        // Each call makes two loader lookups, and the returned comparator keeps only the loader
        // reference, so records are reloaded on every comparison.
        return new Comparator<RecordID>() {
                public int compare(RecordID o1, RecordID o2) {
                    try {
                        Comment p1 = (Comment)loader.getRecord(o1);
                        Comment p2 = (Comment)loader.getRecord(o2);
                        return CommentComparator.DATE_SORT.compare(p1, p2);
                    } catch (Throwable t) {
                        // Any Throwable is printed and the pair treated as equal instead of ending
                        // the sort. This includes a failed cast when an ID names a record that is
                        // not a Comment.
                        t.printStackTrace();
                        return 0;
                    }
                }
            };
    }

    public static final Comparator<Comment> DATE_SORT =
        new Comparator<Comment>() {
            public int compare(Comment p1, Comment p2) {
                if (p1 == null && p2 == null)
                    return 0;
                else if (p1 == null)
                    return -1;
                else if (p2 == null)
                    return 1;

                // The operands are swapped to reverse Date order. With p1 created at time 10 and
                // p2 at 20, this evaluates 20 against 10 and gives a positive result, so the newer
                // comment comes first. A null creation date makes this throw, which only the
                // RecordID wrapper catches.
                return p2.getCreatedDate().compareTo(p1.getCreatedDate());
            }
        };
    //
    // alphabetical sort
    //
    private static final Collator COLLATOR = Collator.getInstance();

    /**
     * <code>createNameSort</code> returns a sorter for ordering
     * Comments by name.
     *
     * @param loader a <code>TrackerDataLoader</code> value
     * @return a <code>Comparator&lt;RecordID&gt;</code> value
     */
    public static Comparator<RecordID> createNameSort(final TrackerDataLoader loader) {
        return new Comparator<RecordID>() {
                public int compare(RecordID o1, RecordID o2) {
                    try {
                        Comment p1 = (Comment)loader.getRecord(o1);
                        Comment p2 = (Comment)loader.getRecord(o2);
                        return CommentComparator.NAME_SORT.compare(p1, p2);
                    } catch (Throwable t) {
                        t.printStackTrace();
                        return 0;
                    }
                }
            };
    }

    public static final Comparator<Comment> NAME_SORT =
        new Comparator<Comment>() {
            public int compare(Comment p1, Comment p2) {
                if (p1 == null && p2 == null)
                    return 0;
                else if (p1 == null)
                    return -1;
                else if (p2 == null)
                    return 1;

                // COLLATOR is read only when compare runs, after class initialisation, so its
                // declaration below DATE_SORT causes no ordering problem.
                return COLLATOR.compare(p1.getName(), p2.getName());
            }
        };
}
