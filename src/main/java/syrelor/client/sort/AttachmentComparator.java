package syrelor.client.sort;

import syrelor.client.controller.TrackerSession;
import syrelor.client.view.widgets.list.RecordStandardList.RecordStub;
import syrelor.data.id.RecordID;
import syrelor.data.record.Attachment;

import java.util.Comparator;

/**
 * A collection of the most commonly used {@link java.util.Comparator Comparators} for sorting
 * stubs of the {@link Attachment} class.
 *
 */
public final class AttachmentComparator
{
    /**
     * Construct function is private to prevent instances of this class from accidentally getting
     * created.
     */
    private AttachmentComparator()
    {
    }
    
    /**
     * {@link Attachment} comparator for sorting by attachment name.
     */
    public final static Comparator NAME_SORT = new Comparator()
    {
        // Resolves each argument to its Attachment through the session on every call, then orders
        // by name using the data-layer NAME_SORT.
        @Override
        public int compare(Object o1, Object o2)
        {
            // Both arguments must be of the same kind, either two list stubs or two record IDs.
            if (o1 instanceof RecordStub && o2 instanceof RecordStub)
            {
                RecordStub r1 = (RecordStub) o1;
                RecordStub r2 = (RecordStub) o2;
                Attachment p1 = TrackerSession.getInstance().getAttachment(r1.getID());
                Attachment p2 = TrackerSession.getInstance().getAttachment(r2.getID());
                return syrelor.data.sort.AttachmentComparator.NAME_SORT.compare(p1, p2);
            }
            else if (o1 instanceof RecordID && o2 instanceof RecordID)
            {
                Attachment p1 = TrackerSession.getInstance().getAttachment((RecordID) o1);
                Attachment p2 = TrackerSession.getInstance().getAttachment((RecordID) o2);
                return syrelor.data.sort.AttachmentComparator.NAME_SORT.compare(p1, p2);
            }
            // Any other pairing, including one stub with one ID, compares as equal.
            return 0;
        }
    };
}
