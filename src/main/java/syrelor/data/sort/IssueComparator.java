/*
 * Orders Issue records by name with the default-locale Collator. NAME_SORT compares records
 * directly. createNameSort compares RecordIDs by loading each pair from the given loader and
 * delegating to NAME_SORT.
 */
package syrelor.data.sort;

import syrelor.data.TrackerDataLoader;
import syrelor.data.id.RecordID;
import syrelor.data.record.Issue;

import java.text.Collator;
import java.util.Comparator;

/**
 * <b>IssueComparator</b> creates sort orders for Issues. 
 */
public final class IssueComparator {

    /**
     * <code>IssueComparator</code> prevents instantiation.
     */
    private IssueComparator() { }
    //
    // alphabetical sort
    //
    private static final Collator COLLATOR = Collator.getInstance();

    /**
     * <code>createNameSort</code> returns a sorter for ordering
     * Issues by name.
     *
     * @param loader a <code>TrackerDataLoader</code> value
     * @return a <code>Comparator&lt;RecordID&gt;</code> value
     */
    public static Comparator<RecordID> createNameSort(final TrackerDataLoader loader) {
        // Every comparison makes two loader lookups, and nothing is cached between calls.
        return new Comparator<RecordID>() {
                public int compare(RecordID o1, RecordID o2) {
                    try {
                        Issue p1 = (Issue)loader.getRecord(o1);
                        Issue p2 = (Issue)loader.getRecord(o2);
                        return IssueComparator.NAME_SORT.compare(p1, p2);
                    } catch (Throwable t) {
                        t.printStackTrace();
                        // Any Throwable from loading, casting or comparing is printed and the pair
                        // reported as equal instead of aborting the sort.
                        return 0;
                    }
                }
            };
    }

    public static final Comparator<Issue> NAME_SORT =
        new Comparator<Issue>() {
            public int compare(Issue p1, Issue p2) {
                // Null records come first: compare(null, issue) is -1, compare(issue, null) is 1,
                // and two nulls are equal.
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
