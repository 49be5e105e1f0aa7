/*
 * Supplies two raw Comparators that order comment entries in the client, by date or by name. Each
 * accepts a pair of list stubs or a pair of record IDs, looks both up as Comment records through
 * the TrackerSession singleton, and passes them to the same-named comparator in the data-layer
 * sort package, which does the actual ordering. Any other pairing yields 0.
 */
package syrelor.client.sort;

import syrelor.client.controller.TrackerSession;
import syrelor.client.view.widgets.list.RecordStandardList.RecordStub;
import syrelor.data.id.RecordID;
import syrelor.data.record.Comment;

import java.util.Comparator;

/**
 * A collection of the most commonly used {@link java.util.Comparator Comparators} for sorting
 * stubs of the {@link Comment} class.
 *
 */
public final class CommentComparator
{
    /**
     * Construct function is private to prevent instances of this class from accidentally getting
     * created.
     */
    private CommentComparator()
    {
    }
    
    /**
     * {@link Comment} comparator for sorting by date.
     */
    public final static Comparator DATE_SORT = new Comparator()
    {
        @Override
        public int compare(Object o1, Object o2)
        {
            // A stub only carries an ID, so the full Comment has to be fetched from the session
            // before its date can be compared.
            if (o1 instanceof RecordStub && o2 instanceof RecordStub)
            {
                RecordStub r1 = (RecordStub) o1;
                RecordStub r2 = (RecordStub) o2;
                Comment i1 = TrackerSession.getInstance().getComment(r1.getID());
                Comment i2 = TrackerSession.getInstance().getComment(r2.getID());
                // The ordering rule lives in the data-layer DATE_SORT; this comparator only maps
                // the two keys to records.
                return syrelor.data.sort.CommentComparator.DATE_SORT.compare(i1, i2);
            }
            else if (o1 instanceof RecordID && o2 instanceof RecordID)
            {
                Comment i1 = TrackerSession.getInstance().getComment((RecordID) o1);
                Comment i2 = TrackerSession.getInstance().getComment((RecordID) o2);
                return syrelor.data.sort.CommentComparator.DATE_SORT.compare(i1, i2);
            }
            // Mixed pairs such as one stub and one ID, nulls, and any other types all reach this
            // line and compare as equal.
            return 0;
        }
    };
    
    /**
     * {@link Comment} comparator for sorting by comment name.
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
                Comment i1 = TrackerSession.getInstance().getComment(r1.getID());
                Comment i2 = TrackerSession.getInstance().getComment(r2.getID());
                // Same lookup as in DATE_SORT, but the records go to the data-layer NAME_SORT
                // instead.
                return syrelor.data.sort.CommentComparator.NAME_SORT.compare(i1, i2);
            }
            else if (o1 instanceof RecordID && o2 instanceof RecordID)
            {
                Comment i1 = TrackerSession.getInstance().getComment((RecordID) o1);
                Comment i2 = TrackerSession.getInstance().getComment((RecordID) o2);
                return syrelor.data.sort.CommentComparator.NAME_SORT.compare(i1, i2);
            }
            return 0;
        }
    };
}
