package syrelor.client.sort;

import syrelor.client.controller.TrackerSession;
import syrelor.client.view.widgets.list.RecordStandardList.RecordStub;
import syrelor.data.id.RecordID;
import syrelor.data.record.User;

import java.util.Comparator;

/**
 * A collection of the most commonly used {@link java.util.Comparator Comparators} for sorting
 * stubs of the {@link User} class.
 *
 */
public final class UserComparator
{
    /**
     * Construct function is private to prevent instances of this class from accidentally getting
     * created.
     */
    private UserComparator()
    {
    }
    
    /**
     * {@link User} comparator for sorting by name.
     */
    public final static Comparator NAME_SORT = new Comparator()
    {
        // Resolves each argument to its User through the session on every call, then orders by the
        // data-layer NAME_SORT.
        @Override
        public int compare(Object o1, Object o2)
        {
            // Both arguments must be of the same kind, either two list stubs or two record IDs.
            if (o1 instanceof RecordStub && o2 instanceof RecordStub)
            {
                RecordStub r1 = (RecordStub) o1;
                RecordStub r2 = (RecordStub) o2;
                User u1 = TrackerSession.getInstance().getUser(r1.getID());
                User u2 = TrackerSession.getInstance().getUser(r2.getID());
                return syrelor.data.sort.UserComparator.NAME_SORT.compare(u1, u2);
            }
            else if (o1 instanceof RecordID && o2 instanceof RecordID)
            {
                User u1 = TrackerSession.getInstance().getUser((RecordID) o1);
                User u2 = TrackerSession.getInstance().getUser((RecordID) o2);
                return syrelor.data.sort.UserComparator.NAME_SORT.compare(u1, u2);
            }
            // Any other pairing compares as equal.
            return 0;
        }
    };
}
