package syrelor.client.view.widgets.list;

import syrelor.data.id.RecordID;

import java.util.Comparator;
import java.util.List;

/** Formalize the interface for objects that displays list items.
 */
public interface RecordListView 
{
    /** Determine if a record is in the list.
     *
     * @param id the ID of the record in question.
     * @return true if the record is in the list.
     */
    public boolean hasRecord(RecordID id);

    public void setComparator(Comparator comparator);

    /**
     * The widgets in this package always pass a fresh copy of their caller's list here.
     */
    public void setRecords(List<RecordID> recordIDs);

    public RecordID getSelectedRecord();

    public List<RecordID> getSelectedRecords();

    public void setSelectedRecord(RecordID recordID);

    public void setSelectedRecords(List<RecordID> recordIDs);

}
