/*
 * Orders Project records by name using the default-locale Collator. NAME_SORT compares records
 * directly. createNameSort yields a RecordID comparator that loads both projects from the given
 * loader and delegates to NAME_SORT.
 */
package syrelor.data.sort;

import syrelor.data.TrackerDataLoader;
import syrelor.data.id.RecordID;
import syrelor.data.record.Project;

import java.text.Collator;
import java.util.Comparator;

/**
 * <b>ProjectComparator</b> creates sort orders for Projects. 
 */
public final class ProjectComparator {

    /**
     * <code>ProjectComparator</code> prevents instantiation.
     */
    private ProjectComparator() { }
    //
    // alphabetical sort
    //
    private static final Collator COLLATOR = Collator.getInstance();

    /**
     * <code>createNameSort</code> returns a sorter for ordering
     * Projects by name.
     *
     * @param loader a <code>TrackerDataLoader</code> value
     * @return a <code>Comparator&lt;RecordID&gt;</code> value
     */
    public static Comparator<RecordID> createNameSort(final TrackerDataLoader loader) {
        // Both records are looked up again on each comparison, because the comparator stores only
        // the loader.
        return new Comparator<RecordID>() {
                public int compare(RecordID o1, RecordID o2) {
                    try {
                        Project p1 = (Project)loader.getRecord(o1);
                        Project p2 = (Project)loader.getRecord(o2);
                        return ProjectComparator.NAME_SORT.compare(p1, p2);
                    } catch (Throwable t) {
                        t.printStackTrace();
                        // Any Throwable is printed and the pair treated as equal, so one failing
                        // lookup does not abort the whole sort.
                        return 0;
                    }
                }
            };
    }

    public static final Comparator<Project> NAME_SORT =
        new Comparator<Project>() {
            public int compare(Project p1, Project p2) {
                // A null record sorts before any project, and two nulls compare equal.
                if (p1 == null && p2 == null)
                    return 0;
                else if (p1 == null)
                    return -1;
                else if (p2 == null)
                    return 1;

                // Names are compared by the Collator's locale rules, not by raw String order. The
                // Collator is obtained once, when the class loads.
                return COLLATOR.compare(p1.getName(), p2.getName());
            }
        };
}
