package syrelor.client.sort;

import syrelor.client.controller.TrackerSession;
import syrelor.client.view.widgets.list.RecordStandardList.RecordStub;
import syrelor.data.id.RecordID;
import syrelor.data.record.Project;

import java.util.Comparator;

/**
 * A collection of the most commonly used {@link java.util.Comparator Comparators} for sorting
 * stubs of the {@link Project} class.
 *
 */
public final class ProjectComparator
{
    /**
     * Construct function is private to prevent instances of this class from accidentally getting
     * created.
     */
    private ProjectComparator()
    {
    }
    
    /**
     * {@link Project} comparator for sorting by name.
     */
    public final static Comparator NAME_SORT = new Comparator()
    {
        // Resolves each argument to its Project through the session on every call, then orders by
        // the data-layer NAME_SORT.
        @Override
        public int compare(Object o1, Object o2)
        {
            // Both arguments must be of the same kind, either two list stubs or two record IDs.
            if(o1 instanceof RecordStub && o2 instanceof RecordStub)
            {
                RecordStub r1 = (RecordStub) o1;
                RecordStub r2 = (RecordStub) o2;
                Project p1 = TrackerSession.getInstance().getProject(r1.getID());
                Project p2 = TrackerSession.getInstance().getProject(r2.getID());
                return syrelor.data.sort.ProjectComparator.NAME_SORT.compare(p1, p2);
            }
            else if (o1 instanceof RecordID && o2 instanceof RecordID)
            {
                Project p1 = TrackerSession.getInstance().getProject((RecordID) o1);
                Project p2 = TrackerSession.getInstance().getProject((RecordID) o2);
                return syrelor.data.sort.ProjectComparator.NAME_SORT.compare(p1, p2);
            }
            // Any other pairing compares as equal.
            return 0;
        }
    };
}
