package syrelor.client.view.widgets.list;

import syrelor.client.sort.IssueComparator;
import syrelor.data.id.RecordID;
import syrelor.data.record.Issue;
import syrelor.data.record.Record;

import java.util.ArrayList;
import java.util.List;

/**
 * The Class IssueList
 * <p>
 * The IssueList encapsulates a searchable, sortable, filterable list of issues.
 * </p>
 */
public class IssueList extends RecordStandardList {

    /**
     * Construct empty issue list
     */
    public IssueList() {
        // Issues are ordered by IssueComparator.NAME_SORT; no renderer is installed, so the base
        // class renderer is used.
        setComparator(IssueComparator.NAME_SORT);
    }

    /*
     * (non-Javadoc)
     * @see syrelor.client.view.widgets.list.RecordStandardList#getRecordString(syrelor.data.record.Record)
     */
    @Override
    public String getRecordString(Record record) {
        if (record instanceof Issue) {
            return ((Issue) record).getNameString();
        }
        // Records that are not issues display as an empty string.
        return "";
    }

    /**
     * Sets the issue list.
     *
     * @param issueIDs the list of issue IDs
     */
    public void setIssueList(List<RecordID> issueIDs, String noSelection) {
        // The caller's list is copied before being handed to the base class; a null list throws.
        ArrayList<RecordID> recordIDs = new ArrayList<>(issueIDs);
        setRecords(recordIDs);
    }

    /**
     * Gets the selected issue ID.
     *
     * @return the selected issue ID
     */
    public RecordID getSelectedIssueID() {
        return getSelectedRecord();
    }

    /**
     * Sets the selected issue ID.
     *
     * @param issueID the new selected issue ID
     */
    public void setSelectedIssueID(RecordID issueID) {
        setSelectedRecord(issueID);
    }

    /**
     * Sets the selected issues.
     *
     * @param issueList the new list of selected issue IDs
     */
    public void setSelectedIssues(List<RecordID> issueList) {
        // This delegates to the base class, which selects the listed IDs.
        setSelectedRecords(issueList);
    }

}
