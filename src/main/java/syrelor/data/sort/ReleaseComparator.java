package syrelor.data.sort;

import syrelor.data.TrackerDataLoader;
import syrelor.data.id.RecordID;
import syrelor.data.record.Release;

import java.util.Comparator;
import java.util.Date;

/**
 * <b>ReleaseComparator</b> creates sort orders for Releases.
 */
public final class ReleaseComparator {

    /**
     * <code>ReleaseComparator</code> prevents instantiation.
     */
    private ReleaseComparator() { }

    //
    // sort by date planned/released
    //
    /**
     * <code>createDateSort</code> returns a recent-date sorter for
     * Releases.  Releases without any date come first, then releases
     * that are not yet released, then released ones; within each group
     * the most recent date comes first.
     *
     * @param loader a <code>TrackerDataLoader</code> value
     * @return a <code>Comparator&lt;RecordID&gt;</code> value
     */
    public static Comparator<RecordID> createDateSort(final TrackerDataLoader loader) {
        return new Comparator<RecordID>() {
                public int compare(RecordID o1, RecordID o2) {
                    try {
                        Release p1 = (Release)loader.getRecord(o1);
                        Release p2 = (Release)loader.getRecord(o2);
                        return ReleaseComparator.DATE_SORT.compare(p1, p2);
                    } catch (Throwable t) {
                        // A failed load, or a record that is not a Release, is printed and counted
                        // as equal. The sort keeps going instead of throwing.
                        t.printStackTrace();
                        return 0;
                    }
                }
            };
    }

    public static final Comparator<Release> DATE_SORT =
        new Comparator<Release>() {
            public int compare(Release p1, Release p2) {
                // Null releases sort before every real release, even ones with no dates.
                if (p1 == null && p2 == null)
                    return 0;
                else if (p1 == null)
                    return -1;
                else if (p2 == null)
                    return 1;

                // These group checks must come first. Once they pass, both releases have at least
                // one date, and both or neither have a release date.
                if (p1.getPlannedDate() == null && p1.getReleaseDate() == null
                    && p2.getPlannedDate() == null && p2.getReleaseDate() == null)
                    return 0;
                else if (p1.getPlannedDate() == null && p1.getReleaseDate() == null)
                    return -1;
                else if (p2.getPlannedDate() == null && p2.getReleaseDate() == null)
                    return 1;
                else if (p1.getReleaseDate() == null && p2.getReleaseDate() != null)
                    return -1;
                else if (p1.getReleaseDate() != null && p2.getReleaseDate() == null)
                    return 1;

                // A release date takes precedence over a planned date. Because of the checks
                // above, release dates are only compared with release dates. For example, two
                // unreleased releases planned for day 3 and day 9 give date2.compareTo(date1) > 0,
                // so day 9 sorts first.
                Date date1 = p1.getReleaseDate() != null ? p1.getReleaseDate() : p1.getPlannedDate();
                Date date2 = p2.getReleaseDate() != null ? p2.getReleaseDate() : p2.getPlannedDate();

                // reverse sort order
                return date2.compareTo(date1);
            }
        };
}
