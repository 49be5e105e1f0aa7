/*
 * Lists the iterations whose release ID is the owner's record and lets users with both the create
 * and edit iteration permissions add new ones. The search filters iterations by release ID, a
 * saved iteration counts as related when its release ID matches, and the active count is the
 * number of listed iterations that are not finished.
 */
package syrelor.client.view.widgets.tray;

import syrelor.client.controller.TrackerSession;
import syrelor.client.view.widgets.IterationTable;
import syrelor.client.view.widgets.RecordTable;
import syrelor.data.TrackerDataObject;
import syrelor.data.access.Permission;
import syrelor.data.id.RecordID;
import syrelor.data.record.Iteration;
import syrelor.data.record.Record;
import syrelor.data.search.IterationSearch;
import syrelor.data.search.RecordSearch;

import java.util.Date;

public class ReleaseIterationListPanel extends RecordRecordListPanel {

    public ReleaseIterationListPanel(RecordPanel recordPanel) {
        super(recordPanel, true, false);
    }

    /**
     * No type list is given; createRecord ignores the type argument.
     */
    public TrackerDataObject.Type[] getAvailableTypes() {
        return null;
    }
    
    public RecordSearch createRecordSearch(RecordID recordID) {
        IterationSearch iterationSearch = new IterationSearch();
        iterationSearch.setReleaseID(recordID);
        return iterationSearch;
    }
    
    public RecordTable createRecordTable() {
        return IterationTable.getAllColumnsInstance(TrackerSession.getInstance().getConfiguration());
    }
    
    /**
     * Always scans the loaded table, so the count reflects the last refresh. Rows holding no
     * Iteration, or a finished one, are not counted.
     */
    public int getActiveRecordCount() {
        int issueCount = getRecordCount();
        int activeCount = 0;
        for (int index = 0; index < issueCount; index++) {
            RecordID recordID = 
                getRecordTable().
                getRecordTableModel().
                getRecordID(index);
            Record record = TrackerSession.getInstance().getRecord(recordID);
            if (record instanceof Iteration && 
              !((Iteration)record).isFinished()) {
                activeCount++;
            }
        }
        return activeCount;
    }
    
    public boolean canRelateRecords() {
        return false;
    }
    
    public boolean isRelatedRecord(Record record, RecordID recordID) {
        if (record instanceof Iteration) {
            Iteration iteration = (Iteration)record;
            // recordID must be non-null, since equals is called on it; the session listener checks
            // for a record ID before calling this.
            boolean sameRelease = recordID.equals(iteration.getReleaseID());
            return sameRelease;
        } else {
            return false;
        }
    }
    
    public boolean canCreateRecords(RecordID recordID) {
        // Both permissions are needed; either one alone hides the create controls.
        return TrackerSession.getInstance().hasCurrentPermission(Permission.CREATE_ITERATIONS) &&
               TrackerSession.getInstance().hasCurrentPermission(Permission.EDIT_ITERATIONS);
    }
    
    /**
     * Creates an iteration under the owning release with the given title, passing the current time
     * for both Date arguments, and returns its new ID.
     */
    public RecordID createRecord(TrackerDataObject.Type type, String title, RecordID recordID) {
        return TrackerSession.getInstance().createIteration(
                title, 
                null, 
                new Date(),
                new Date(), 
                recordID, 
                null, 
                null);
    }

}
