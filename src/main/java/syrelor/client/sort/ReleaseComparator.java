package syrelor.client.sort;

import syrelor.client.controller.TrackerSession;
import syrelor.client.view.widgets.list.RecordStandardList.RecordStub;
import syrelor.data.id.RecordID;
import syrelor.data.record.Release;

import java.util.Comparator;

/**
 * A collection of the most commonly used {@link java.util.Comparator Comparators} for sorting
 * stubs of the {@link Release} class.
 *
 */
public final class ReleaseComparator
{
    /**
     * Construct function is private to prevent instances of this class from accidentally getting
     * created.
     */
    private ReleaseComparator()
    {
    }
    
    /**
     * {@link Release} comparator for sorting by date.
     */
    public final static Comparator DATE_SORT = new Comparator()
    {
        // Resolves each argument to its Release through the session on every call, then orders by
        // the data-layer DATE_SORT.
        @Override
        public int compare(Object o1, Object o2)
        {
            // Both arguments must be of the same kind, either two list stubs or two record IDs.
            if(o1 instanceof RecordStub && o2 instanceof RecordStub)
            {
                RecordStub r1 = (RecordStub) o1;
                RecordStub r2 = (RecordStub) o2;
                Release p1 = TrackerSession.getInstance().getRelease(r1.getID());
                Release p2 = TrackerSession.getInstance().getRelease(r2.getID());
                return syrelor.data.sort.ReleaseComparator.DATE_SORT.compare(p1, p2);
            }
            else if (o1 instanceof RecordID && o2 instanceof RecordID)
            {
                Release p1 = TrackerSession.getInstance().getRelease((RecordID) o1);
                Release p2 = TrackerSession.getInstance().getRelease((RecordID) o2);
                return syrelor.data.sort.ReleaseComparator.DATE_SORT.compare(p1, p2);
            }
            // Any other pairing compares as equal.
            return 0;
        }
    };
}
