package syrelor.client.sort;

import syrelor.client.controller.TrackerSession;
import syrelor.client.view.widgets.list.RecordStandardList.RecordStub;
import syrelor.data.id.RecordID;
import syrelor.data.record.Issue;

import java.text.Collator;
import java.util.Comparator;

/**
 * A collection of the most commonly used {@link java.util.Comparator Comparators} for sorting
 * stubs of the {@link Issue} class.
 *
 */
public final class IssueComparator
{
    /**
     * Construct function is private to prevent instances of this class from accidentally getting
     * created.
     */
    private IssueComparator()
    {
    }
    
    /** Collator used for locale-sensitive comparison of issue names. */
    private final static Collator COLLATOR = Collator.getInstance();
    
    /**
     * {@link Issue} comparator for sorting by name.
     */
    public final static Comparator NAME_SORT = new Comparator()
    {
        // Unlike the other client comparators, this one compares names directly with the
        // default-locale Collator instead of a data-layer comparator.
        @Override
        public int compare(Object o1, Object o2)
        {
            // Both arguments must be stubs, or both must be record IDs, to be resolved through the
            // session.
            if (o1 instanceof RecordStub && o2 instanceof RecordStub)
            {
                RecordStub r1 = (RecordStub) o1;
                RecordStub r2 = (RecordStub) o2;
                Issue p1 = TrackerSession.getInstance().getIssue(r1.getID());
                Issue p2 = TrackerSession.getInstance().getIssue(r2.getID());
                // The Collator follows the locale's ordering rules, not raw character codes.
                return COLLATOR.compare(p1.getName(), p2.getName());
            }
            else if (o1 instanceof RecordID && o2 instanceof RecordID)
            {
                Issue p1 = TrackerSession.getInstance().getIssue((RecordID) o1);
                Issue p2 = TrackerSession.getInstance().getIssue((RecordID) o2);
                return COLLATOR.compare(p1.getName(), p2.getName());
            }
            // Mixed or unrecognised argument types compare as equal.
            return 0;
        }
    };
}
