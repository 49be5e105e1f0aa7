/*
 * Supplies the issue list shown under an iteration record, as hooks of RecordRecordTreePanel:
 * which issue types exist, how to search issues of one iteration, how to create one there and how
 * to count open ones. The search and isRelatedRecord both match on the iteration ID, the search
 * also taking sub-tasks. New issues get the project of the iteration's release when it can be
 * resolved.
 */
package syrelor.client.view.widgets.tray;

import syrelor.client.controller.TrackerSession;
import syrelor.client.view.widgets.IssueTreeTable;
import syrelor.data.TrackerDataObject;
import syrelor.data.access.Permission;
import syrelor.data.id.RecordID;
import syrelor.data.record.Issue;
import syrelor.data.record.Iteration;
import syrelor.data.record.Record;
import syrelor.data.record.Release;
import syrelor.data.search.IssueSearch;

import java.util.ArrayList;
import java.util.List;

public class IterationIssueListPanel extends RecordRecordTreePanel {

    /**
     * Create an IterationIssueListPanel.
     */
    public IterationIssueListPanel(RecordPanel recordPanel) {
        super(recordPanel, true, true);
    }

    @Override
    public TrackerDataObject.Type[] getAvailableTypes() {
        return TrackerSession.getInstance().getAvailableIssueTypes();
    }

    @Override
    public boolean canCreateRecords(RecordID recordID) {

        // Both CREATE_ISSUES and EDIT_ISSUE_ASSIGNMENT are needed, since createRecord places the
        // new issue straight into the iteration.
        return (
                TrackerSession.getInstance().hasCurrentPermission(Permission.CREATE_ISSUES) &&
                TrackerSession.getInstance().hasCurrentPermission(Permission.EDIT_ISSUE_ASSIGNMENT)
                );
    }

    @Override
    public IssueSearch createRecordSearch(RecordID recordID) {

        // A one-element iteration list restricts matches to exactly this iteration, sub-tasks
        // included.
        IssueSearch issueSearch = new IssueSearch();
        List<RecordID> iterations = new ArrayList<RecordID>();
        iterations.add(recordID);

        issueSearch.setIterations(iterations);
        issueSearch.setIncludeSubTasks(true);
        return issueSearch;
    }

    @Override
    public IssueTreeTable createRecordTreeTable() {
        return IssueTreeTable.getIterationColumnsInstance(TrackerSession.getInstance().getConfiguration());
    }

    @Override
    public boolean canRelateRecords() {
        return true;
    }

    @Override
    public boolean isRelatedRecord(Record record, RecordID recordID) {

        if (record instanceof Issue) {
            Issue issue = (Issue) record;
            // equals is called on recordID, so an issue without an iteration yields false, but
            // recordID itself must be non-null.
            boolean sameIteration = recordID.equals(issue.getIterationID());
            return sameIteration;
        }
        return false;

    }

    @Override
    public RecordID createRecord(TrackerDataObject.Type type, String title, RecordID recordID) {

        // The project stays null unless the iteration exists and has a release; for example, an
        // iteration without a release produces an issue with no project.
        RecordID projectID = null;
        Iteration iteration = TrackerSession.getInstance().getIteration(recordID);

        if (iteration != null && iteration.getReleaseID() != null) {
            Release release = TrackerSession.getInstance().getRelease(iteration.getReleaseID());
            projectID = release.getProjectID();
        }

        // Positional arguments pass the title, the type, the literal "Prepare", the current user
        // ID, the resolved project and this iteration's ID; all other slots are null.
        return TrackerSession.getInstance().createIssue(
                title, null, type, "Prepare",
                TrackerSession.getInstance().getCurrentUserID(),
                projectID,
                recordID, null, null, null, null, null, null, null, null);

    }

    @Override
    public int getActiveRecordCount() {

        // While a refresh is pending the count comes from a fresh search limited to open issues,
        // or 0 without a record ID; otherwise the IDs already in the tree model are walked.
        if (needsRefresh()) {
            if (getRecordID() != null) {
                IssueSearch issueSearch = createRecordSearch(getRecordID());
                if (issueSearch != null) {
                    issueSearch.setClosed(false);
                    return TrackerSession.getInstance().findRecords(issueSearch).size();
                }
            }
            return 0;
        } else {
            List<RecordID> records = getRecordTreeTable().getRecordTreeTableModel().getRecordList();

            int activeCount = 0;

            // Missing or non-issue records are skipped, so the count can be lower than the list
            // size.
            for (RecordID recordID : records) {
                Record record = TrackerSession.getInstance().getRecord(recordID);
                if (
                        (record instanceof Issue) &&
                        (!((Issue) record).isClosed())
                        ) {
                    activeCount++;
                }
            }

            return activeCount;

        }
    }

}
