package syrelor.client.view.widgets.list;

import syrelor.client.controller.TrackerSession;
import syrelor.data.id.RecordID;
import syrelor.data.record.Project;
import syrelor.data.record.Record;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 ******************************************************************************
 * Provides a Swing combo box that specifically displays Projects. This is
 * an extension to <em>RecordComboBox</em> which will record Project IDs as
 * the current combo box selection, and display the name of the Project from
 * Project IDs stored in the combo box.
 ******************************************************************************
 */
public class ProjectComboBox extends RecordComboBox
{
    /**
     *  Class constructor.
     */
    public ProjectComboBox()
    {
        // Ordering is case-sensitive by name. The placeholder string never reaches this
        // comparator, because setRecordList inserts it only after sorting.
        Comparator comparator = new Comparator() {
            public int compare(Object o1, Object o2)
                {
                    if (o1 instanceof RecordStub && o2 instanceof RecordStub)
                    {
                        RecordStub r1 = (RecordStub) o1;
                        RecordStub r2 = (RecordStub) o2;
                        Project p1 = 
                            TrackerSession.getInstance().getProject(r1.getID());
                        Project p2 = 
                            TrackerSession.getInstance().getProject(r2.getID());
                        return p1.getName().compareTo(p2.getName());
                    }
                    return 0;
                }
        };
        setComparator(comparator);
    }

    /** Gets the string representation of a record.
     */
    @Override
    public String getRecordString(Record record)
    {
        // Any other record type, and null, shows as an empty string.
        if (record instanceof Project)
        {
            return ((Project) record).getNameString();
        }
        else
        {
            return "";
        }
    }

    /** Set the list of Project IDs, and optionally add a first string indicating
     * that no item is selected.
     * @param projectIDs the List of Project IDs from which to construct a combo box.
     * @param noSelection the item to display as an indicator that no Project is selected.
     */
    public void setProjectList(List<RecordID> projectIDs, String noSelection)
    {
        // The caller's list is copied, and a null list throws here.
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
        // A null ID selects the noSelection placeholder through RecordComboBox.setSelectedItem.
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
