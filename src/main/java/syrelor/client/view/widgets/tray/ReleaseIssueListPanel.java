/*
 * Lists the issues that belong to a release. createRecordSearch tries, in order, issues filed
 * against the release itself, then issues of the release's child iterations, and falls back to an
 * issue search on the release. getActiveRecordCount counts open issues, either by rerunning that
 * search restricted to open issues when the table is stale or by scanning the loaded table.
 * Relating and creating records are disabled here.
 */
package syrelor.client.view.widgets.tray;

import syrelor.client.controller.TrackerSession;
import syrelor.client.view.widgets.IssueTable;
import syrelor.client.view.widgets.RecordTable;
import syrelor.data.TrackerDataObject;
import syrelor.data.id.RecordID;
import syrelor.data.record.Issue;
import syrelor.data.record.Record;
import syrelor.data.search.IssueSearch;
import syrelor.data.search.IterationSearch;
import syrelor.data.search.RecordSearch;

import java.util.ArrayList;
import java.util.List;

public class ReleaseIssueListPanel extends RecordRecordListPanel {

    public ReleaseIssueListPanel(RecordPanel recordPanel) {
        super(recordPanel, false, true);
    }

    public TrackerDataObject.Type[] getAvailableTypes() {
        return TrackerSession.getInstance().getAvailableIssueTypes();
    }
    
    /**
     * Example: a release with no direct issues but two child iterations gets an issue search over
     * those two iterations. If neither step finds anything, the last block returns a search on the
     * release itself.
     */
    public RecordSearch createRecordSearch(RecordID recordID) {
        List<RecordID> releases = new ArrayList<RecordID>();
        releases.add(recordID);
        
        if (releases.size() > 0) {
            IssueSearch issueSearch = new IssueSearch();
            issueSearch.setIterations(releases);
            List<RecordID> issues = 
                TrackerSession.getInstance().findRecords(issueSearch);
            // The search has already run once here to test for results; the caller runs it again
            // to fill the table.
            if (issues.size() != 0) {
                return issueSearch;
            }
        }
        {
            // Find the children iterations, if any.
            
            IterationSearch iterationSearch = new IterationSearch();
            iterationSearch.setReleaseID(recordID);
            List<RecordID> iterations = TrackerSession.getInstance().findRecords(iterationSearch);

            if (iterations.size() > 0) {
                IssueSearch issueSearch = new IssueSearch();
                issueSearch.setIterations(iterations);
                return issueSearch;
            }
        }
        IssueSearch issueSearch = new IssueSearch();
        issueSearch.setIterations(releases);
        return issueSearch;
    }
    
    public RecordTable createRecordTable() {
        return IssueTable.getAllColumnsInstance(TrackerSession.getInstance().getConfiguration());
    }
    
    public int getActiveRecordCount() {
        if (needsRefresh()) {
            if (getRecordID() != null) {
                // The cast holds because every path of createRecordSearch returns an IssueSearch.
                IssueSearch issueSearch = (IssueSearch)createRecordSearch(getRecordID());

                if (issueSearch != null) {
                    // Restricts the same search to open issues, so the size is the active count
                    // without loading the table.
                    issueSearch.setClosed(false);
                    return TrackerSession.getInstance().findRecords(issueSearch).size();
                }
            }
            return 0;
        } else {
            int issueCount = getRecordCount();
            int activeCount = 0;
            // Scans the model's rows by index up to getRecordCount; a row counts only if it holds
            // an Issue that is not closed.
            for (int index = 0; index < issueCount; index++) {
                RecordID recordID = 
                    getRecordTable().
                    getRecordTableModel().
                    getRecordID(index);
                Record record = TrackerSession.getInstance().getRecord(recordID);
                if (record instanceof Issue && 
                  !((Issue)record).isClosed()) {
                    activeCount++;
                }
            }
            return activeCount;
        }
    }
    
    /**
     * Both relation checks return false, so saves reload this table only when the saved record is
     * already shown and related.
     */
    public boolean canRelateRecords() {
        return false;
    }
    
    public boolean isRelatedRecord(Record record, RecordID recordID) {
        return false;
    }
    
    public boolean canCreateRecords(RecordID recordID) {
        return false;
    }
    
    /**
     * Creation is switched off, so no record is made and null is returned.
     */
    public RecordID createRecord(TrackerDataObject.Type type, String title, RecordID recordID) {
        return null;
    }

}
