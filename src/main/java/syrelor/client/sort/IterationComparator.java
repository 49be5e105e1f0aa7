/*
 * Gives the client two raw Comparators for iteration entries, ordering them by date or by name.
 * Both accept either two list stubs or two record IDs, resolve each to an Iteration through the
 * TrackerSession singleton, and delegate the comparison to the matching comparator in the
 * data-layer sort package. Arguments that fit neither pairing compare as equal.
 */
package syrelor.client.sort;

import syrelor.client.controller.TrackerSession;
import syrelor.client.view.widgets.list.RecordStandardList.RecordStub;
import syrelor.data.id.RecordID;
import syrelor.data.record.Iteration;

import java.util.Comparator;

/**
 * A collection of the most commonly used {@link java.util.Comparator Comparators} for sorting
 * stubs of the {@link Iteration} class.
 *
 */
public final class IterationComparator
{
    /**
     * Construct function is private to prevent instances of this class from accidentally getting
     * created.
     */
    private IterationComparator()
    {
    }
    
    /**
     * {@link Iteration} comparator for sorting by date.
     */
    public final static Comparator DATE_SORT = new Comparator()
    {
        @Override
        public int compare(Object o1, Object o2)
        {
            // List rows hand in RecordStub objects; their IDs are resolved through the session so
            // the data-layer comparator receives whole Iteration records.
            if (o1 instanceof RecordStub && o2 instanceof RecordStub)
            {
                RecordStub r1 = (RecordStub) o1;
                RecordStub r2 = (RecordStub) o2;
                Iteration i1 = TrackerSession.getInstance().getIteration(r1.getID());
                Iteration i2 = TrackerSession.getInstance().getIteration(r2.getID());
                return syrelor.data.sort.IterationComparator.DATE_SORT.compare(i1, i2);
            }
            else if (o1 instanceof RecordID && o2 instanceof RecordID)
            {
                // Callers holding bare RecordIDs take this branch; the lookup is the same, only
                // without unwrapping a stub.
                Iteration i1 = TrackerSession.getInstance().getIteration((RecordID) o1);
                Iteration i2 = TrackerSession.getInstance().getIteration((RecordID) o2);
                return syrelor.data.sort.IterationComparator.DATE_SORT.compare(i1, i2);
            }
            // A stub paired with an ID, a null, or any other type returns 0, so under a stable
            // sort such elements keep their relative order.
            return 0;
        }
    };
    
    /**
     * {@link Iteration} comparator for sorting by iteration name.
     */
    public final static Comparator NAME_SORT = new Comparator()
    {
        @Override
        public int compare(Object o1, Object o2)
        {
            if (o1 instanceof RecordStub && o2 instanceof RecordStub)
            {
                RecordStub r1 = (RecordStub) o1;
                RecordStub r2 = (RecordStub) o2;
                Iteration i1 = TrackerSession.getInstance().getIteration(r1.getID());
                Iteration i2 = TrackerSession.getInstance().getIteration(r2.getID());
                // Name ordering is decided entirely by the data-layer NAME_SORT; only the record
                // lookup happens here.
                return syrelor.data.sort.IterationComparator.NAME_SORT.compare(i1, i2);
            }
            else if (o1 instanceof RecordID && o2 instanceof RecordID)
            {
                Iteration i1 = TrackerSession.getInstance().getIteration((RecordID) o1);
                Iteration i2 = TrackerSession.getInstance().getIteration((RecordID) o2);
                return syrelor.data.sort.IterationComparator.NAME_SORT.compare(i1, i2);
            }
            return 0;
        }
    };
}
