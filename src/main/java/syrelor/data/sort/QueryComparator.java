/*
 * Sorts Query records by name with the default-locale Collator. NAME_SORT works on records.
 * createNameSort wraps it for RecordIDs by fetching each pair from the supplied loader before
 * delegating.
 */
package syrelor.data.sort;

import syrelor.data.TrackerDataLoader;
import syrelor.data.id.RecordID;
import syrelor.data.record.Query;

import java.text.Collator;
import java.util.Comparator;

/**
 * <b>QueryComparator</b> creates sort orders for Queries. 
 */
public final class QueryComparator {

    /**
     * <code>QueryComparator</code> prevents instantiation.
     */
    private QueryComparator() { }

    //
    // alphabetical sort
    //
    private static final Collator COLLATOR = Collator.getInstance();

    /**
     * <code>createNameSort</code> returns a sorter for ordering
     * Queries by name.
     *
     * @param loader a <code>TrackerDataLoader</code> value
     * @return a <code>Comparator&lt;RecordID&gt;</code> value
     */
    public static Comparator<RecordID> createNameSort(final TrackerDataLoader loader) {
        // The loader is consulted twice per comparison, and no records are kept between calls.
        return new Comparator<RecordID>() {
                public int compare(RecordID o1, RecordID o2) {
                    try {
                        Query p1 = (Query)loader.getRecord(o1);
                        Query p2 = (Query)loader.getRecord(o2);
                        return QueryComparator.NAME_SORT.compare(p1, p2);
                    } catch (Throwable t) {
                        t.printStackTrace();
                        // Any Throwable from loading, casting or comparing is printed and reported
                        // as 0, leaving that pair unordered without stopping the sort.
                        return 0;
                    }
                }
            };
    }

    public static final Comparator<Query> NAME_SORT =
        new Comparator<Query>() {
            public int compare(Query p1, Query p2) {
                // Nulls first: (null, query) gives -1, (query, null) gives 1, and two nulls give
                // 0.
                if (p1 == null && p2 == null)
                    return 0;
                else if (p1 == null)
                    return -1;
                else if (p2 == null)
                    return 1;

                // The Collator was obtained once, at class load, for the default locale in effect
                // at that moment.
                return COLLATOR.compare(p1.getName(), p2.getName());
            }
        };
}
