/*
 * Supplies two orders for Iteration records: most recent start date first, and name by the
 * default-locale Collator. Each order is a record comparator constant plus a factory method. The
 * factory turns it into a RecordID comparator by loading both records from a TrackerDataLoader on
 * every call. In both orders null records precede non-null ones.
 */
package syrelor.data.sort;

import syrelor.data.TrackerDataLoader;
import syrelor.data.id.RecordID;
import syrelor.data.record.Iteration;

import java.text.Collator;
import java.util.Comparator;

/**
 * <b>IterationComparator</b> creates sort orders for Iterations.
 */
public final class IterationComparator {

    /**
     * <code>IterationComparator</code> prevents instantiation.
     */
    private IterationComparator() { }

    /**
     * <code>createDateSort</code> returns a recent-date sorter for
     * Iterations.
     *
     * @param loader a <code>TrackerDataLoader</code> value
     * @return a <code>Comparator&lt;RecordID&gt;</code> value
     */
    public static Comparator<RecordID> createDateSort(final TrackerDataLoader loader) {
        // Two loader lookups happen per comparison, and the comparator keeps only the loader
        // reference.
        return new Comparator<RecordID>() {
                public int compare(RecordID o1, RecordID o2) {
                    try {
                        Iteration p1 = (Iteration)loader.getRecord(o1);
                        Iteration p2 = (Iteration)loader.getRecord(o2);
                        return IterationComparator.DATE_SORT.compare(p1, p2);
                    } catch (Throwable t) {
                        t.printStackTrace();
                        // A Throwable from loading, from casting a record that is not an
                        // Iteration, or from comparing is printed and yields 0. The pair then
                        // counts as equal rather than stopping the sort.
                        return 0;
                    }
                }
            };
    }

    public static final Comparator<Iteration> DATE_SORT =
        new Comparator<Iteration>() {
            public int compare(Iteration p1, Iteration p2) {
                // The null checks run before any date access, so a null record never reaches
                // getStartDate.
                if (p1 == null && p2 == null)
                    return 0;
                else if (p1 == null)
                    return -1;
                else if (p2 == null)
                    return 1;

                // Swapping the operands reverses Date order. With p1 starting at time 5 and p2 at
                // 9, this evaluates 9 against 5 and gives a positive result, placing the later
                // iteration first. A null start date makes this throw, which only the RecordID
                // wrapper catches.
                return p2.getStartDate().compareTo(p1.getStartDate());
            }
        };
    //
    // alphabetical sort
    //
    private static final Collator COLLATOR = Collator.getInstance();

    /**
     * <code>createNameSort</code> returns a sorter for ordering
     * Iterations by name.
     *
     * @param loader a <code>TrackerDataLoader</code> value
     * @return a <code>Comparator&lt;RecordID&gt;</code> value
     */
    public static Comparator<RecordID> createNameSort(final TrackerDataLoader loader) {
        return new Comparator<RecordID>() {
                public int compare(RecordID o1, RecordID o2) {
                    try {
                        Iteration p1 = (Iteration)loader.getRecord(o1);
                        Iteration p2 = (Iteration)loader.getRecord(o2);
                        return IterationComparator.NAME_SORT.compare(p1, p2);
                    } catch (Throwable t) {
                        t.printStackTrace();
                        return 0;
                    }
                }
            };
    }

    public static final Comparator<Iteration> NAME_SORT =
        new Comparator<Iteration>() {
            public int compare(Iteration p1, Iteration p2) {
                if (p1 == null && p2 == null)
                    return 0;
                else if (p1 == null)
                    return -1;
                else if (p2 == null)
                    return 1;

                // COLLATOR is read only when compare runs, so its declaration below DATE_SORT is
                // harmless.
                return COLLATOR.compare(p1.getName(), p2.getName());
            }
        };
}
