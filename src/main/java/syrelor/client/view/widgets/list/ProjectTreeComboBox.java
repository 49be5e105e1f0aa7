package syrelor.client.view.widgets.list;

import syrelor.data.id.RecordID;
import syrelor.data.search.ProjectSearch;
import syrelor.data.search.RecordTreeSearch;

import java.util.ArrayList;
import java.util.List;

/**
 ******************************************************************************
 * Provides a Swing combo box that specifically displays Trees of Projects. This is
 * an extension to <em>RecordTreeComboBox</em> which will record Project IDs as
 * the current combo box selection, and display the name of the Project from
 * Project IDs stored in the combo box.
 ******************************************************************************
 */
public class ProjectTreeComboBox extends RecordTreeComboBox
{
    /** The search filter to apply to the project tree. */
    private RecordTreeSearch projectTreeFilter = null;
    /** Class constructor.
     */
    public ProjectTreeComboBox()
    {
        // Set the filter to inculded high-level types only
        // This causes the filter to return only records
        // associated with the given projects
        projectTreeFilter = this.treeModel.getRecordTreeSearch();
        // The model's own search object is changed in place and kept, so later project filters
        // reuse these exclusions.
        projectTreeFilter.setIncludeIssues(false);
        projectTreeFilter.setIncludeIterations(false);
        projectTreeFilter.setIncludeUsers(false);
        this.treeModel.setRecordTreeSearch(null);   // do not filter at the time of creation

        // Autocomplete is on and editing is off, so only listed items can be chosen.
        setAutoComplete(true);
        setEditable(false);
    }

    public void setProjectSearchFilter(ProjectSearch search)
    {
        // The search is stored even when null, so a cleared filter carries no stale project
        // search.
        projectTreeFilter.setProjectFilter(search);
        if (search != null)
        {
            // The same prepared filter is reattached, keeping issues, iterations and users
            // excluded.
            this.treeModel.setRecordTreeSearch(projectTreeFilter);  // apply filter
        }
        else
        {
            // remove filter to cancel whitelist
            this.treeModel.setRecordTreeSearch(null);
        }
    }

    /** Set the list of Project IDs, and optionally add a first string indicating
     * that no item is selected.
     * @param projectIDs the List of Project IDs from which to construct a combo box.
     * @param noSelection the item to display as an indicator that no Project is selected.
     */
    public void setProjectList(List<RecordID> projectIDs, String noSelection)
    {
        // Unlike ProjectTreeList, a null list throws here because the copy is made
        // unconditionally.
        ArrayList<RecordID> recordIDs = new ArrayList<RecordID>(projectIDs);
        setRecordList(recordIDs, noSelection);
    }

    /** Get the RecordID for the selected Project.
     * @return the RecordID or null for no selection.
     */
    public RecordID getSelectedProjectID()
    {
        return getSelectedRecordID();
    }

    /** Set the selected RecordID in the combo box.
     * @param projectID the RecordID of the Project to select.
     */
    public void setSelectedProjectID(RecordID projectID)
    {
        setSelectedRecord(projectID);
    }

    /** Sets the original selected RecordID in the combo box. The original selected
     * value is the value against which changes are checked.
     * @param projectID the Item to make the original selection.
     */
    public void setOriginalSelectedProjectID(RecordID projectID)
    {
        // A null ID makes the noSelection placeholder the baseline for change checks.
        setOriginalSelectedRecordID(projectID);
    }
}
