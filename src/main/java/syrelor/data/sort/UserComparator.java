/*
 * Sorts User records by name using the default-locale Collator. NAME_SORT compares records
 * directly. createNameSort adapts it to RecordIDs by loading both users from the supplied loader
 * on each comparison.
 */
package syrelor.data.sort;

import syrelor.data.TrackerDataLoader;
import syrelor.data.id.RecordID;
import syrelor.data.record.User;

import java.text.Collator;
import java.util.Comparator;

/**
 * <b>UserComparator</b> creates sort orders for Users.
 */
public final class UserComparator {

    /**
     * <code>UserComparator</code> prevents instantiation.
     */
    private UserComparator() { }
    //
    // alphabetical sort
    //
    private static final Collator COLLATOR = Collator.getInstance();

    /**
     * <code>createNameSort</code> returns a sorter for ordering
     * Users by name.
     *
     * @param loader a <code>TrackerDataLoader</code> value
     * @return a <code>Comparator&lt;RecordID&gt;</code> value
     */
    public static Comparator<RecordID> createNameSort(final TrackerDataLoader loader) {
        // Each comparison makes two loader lookups, and the comparator holds only the loader
        // reference.
        return new Comparator<RecordID>() {
                public int compare(RecordID o1, RecordID o2) {
                    try {
                        User p1 = (User)loader.getRecord(o1);
                        User p2 = (User)loader.getRecord(o2);
                        return UserComparator.NAME_SORT.compare(p1, p2);
                    } catch (Throwable t) {
                        t.printStackTrace();
                        // Any Throwable, such as a failed cast when an ID is not a User, is
                        // printed and the pair counted as equal so the sort keeps going.
                        return 0;
                    }
                }
            };
    }

    public static final Comparator<User> NAME_SORT =
        new Comparator<User>() {
            public int compare(User p1, User p2) {
                // Nulls sort first: (null, user) gives -1, (user, null) gives 1, and two nulls are
                // equal.
                if (p1 == null && p2 == null)
                    return 0;
                else if (p1 == null)
                    return -1;
                else if (p2 == null)
                    return 1;

                // Names compare by the shared default-locale Collator rather than by raw String
                // order.
                return COLLATOR.compare(p1.getName(), p2.getName());
            }
        };
}
