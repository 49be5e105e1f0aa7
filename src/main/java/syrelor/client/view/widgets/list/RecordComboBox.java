package syrelor.client.view.widgets.list;

import syrelor.client.controller.TrackerSession;
import syrelor.data.id.RecordID;
import syrelor.data.record.Record;
import syrelor.swing.JTrackedComboBox;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.DefaultComboBoxModel;

/** A RecordComboBox is a Swing combo box that displays a set of
 ******************************************************************************
 * records.
 ******************************************************************************
 */
public abstract class RecordComboBox extends JTrackedComboBox
{
    /** Internal class representing loose record references.
     *
     * It's simply a Stub referencing a RecordID.
     */
    public static class RecordStub implements Comparable
    {
        /** record ID for the stub */
        private RecordID id;

        /** Class constructor.
         * @param id RecordID
         */
        public RecordStub(RecordID id)
        {
            this.id = id;
        }

        /** Get the RecordID for the stub */
        public RecordID getID() { return id; }

        @Override
        public boolean equals(Object object)
        {
            // Equality depends on the ID alone, so the stub's ID must not be null.
            return object instanceof RecordStub
                && id.equals(((RecordStub) object).id);
        }

        /** Get a string used to represent this object in the combo box. */
        @Override
        public String toString()
            {
                // The name is read from the session on every call, so the displayed text follows
                // later changes.
                Record record = TrackerSession.getInstance().getRecord(id);
                if (record == null)
                {
                    // A record the session does not return shows as an empty string.
                    return "";
                }
                return record.getNameString();
            }

        @Override
        public int hashCode()
            {
                // The hash follows the display name, so it changes when the name read from the
                // session changes.
                return toString().hashCode();
            }

        /**
         * Stubs with the same ID compare as 0. Otherwise they order by display name, and a
         * non-stub argument always gives -1.
         */
        public int compareTo(Object o) {

            if (o instanceof RecordStub)
            {
                RecordStub record = (RecordStub) o;
                // See if records match.
                if (record.id.equals(id))
                {
                    // Two of the same items are equals
                    return 0;
                }
                else
                {
                    int result = toString().compareTo(record.toString());
                    if (result == 0)
                    {
                        // Equal names fall back to the ID string, so two different records never
                        // compare as 0.
                        result = id.toString().compareTo(record.id.toString());
                    }
                    return result;
                }
            }
            return -1;
        }
    }

    /** The comparator to sort records. If null, the records are displayed
     * in the order they are given.
     */
    private Comparator comparator;

    /** The item to display when no Record is selected.
     */
    private String noSelection;

    /** Gets the string representation of a record.
     */
    abstract public String getRecordString(Record record);

    /** Set the comparator to sort the records in the combo box.
     * @param comparator the comparator to sort records. If null,
     *                  the records will appear in no specific order.
     */
    public void setComparator(Comparator comparator)
    {
        this.comparator = comparator;
    }

    /** Set the list of Record IDs from which to construct a combo box.
     * @param recordIDs the List of RecordIDs from which to construct a combo box.
     * @param noSelection the item to display as an indicator that no Record is selected.
     */
    public void setRecordList(List<RecordID> recordIDs, String noSelection)
    {
        // Get records to populate cache.
        TrackerSession.getInstance().getRecords(recordIDs);

        // change the IDs to stub objects to display
        ArrayList recordList = new ArrayList();
        // Every ID becomes a stub, so model items match by ID through RecordStub.equals.
        for (RecordID id : recordIDs)
        {
            recordList.add(new RecordStub(id));
        }

        if (comparator != null)
        {
            // Sorting happens before the placeholder is added, so the comparator only sees stubs
            // and the placeholder stays first.
            Collections.sort(recordList, comparator);
        }

        if (noSelection != null)
        {
            // The placeholder is remembered only when one is given. A null argument leaves any
            // earlier placeholder in the field.
            this.noSelection = noSelection;
            recordList.add(0, noSelection);
        }

        // The new model selects its first item, which is the placeholder when one was given.
        setModel(new DefaultComboBoxModel(recordList.toArray()));
    }

    /** Get the record ID for the selected Record.
     * @return the RecordID or null for no selection.
     */
    public RecordID getSelectedRecordID()
    {
        Object item = getSelectedItem();
        if (super.getSelectedItem() instanceof RecordStub)
        {
            RecordStub record = (RecordStub) item;
            return record.getID();
        }
        else if (item instanceof RecordID)
        {
            // A raw RecordID item is also accepted and returned as is.
            return (RecordID) item;
        }
        else
        {
            return null;
        }
    }

    /**
     * Sets the record ID or stub as the current for this combo data model.
     *
     * This allows for default values to be set in the combo box using
     * simple record identifiers.
     */
    @Override
    public void setSelectedItem(Object o)
    {
        if (o instanceof RecordID)
        {
            // An ID is wrapped in a stub so it matches the model's stubs by ID.
            super.setSelectedItem(new RecordStub((RecordID) o));
        } 
        else if (o instanceof RecordStub) 
        {
            // By default it sees if they are equals
            super.setSelectedItem(o);
        } 
        else
        {
            // Any other value, including null, selects the placeholder.
            super.setSelectedItem(noSelection);
        }
    }

    /** Set the selected record ID in the combo box.
     * @param recordID the RecordID of the Record to select.
     */
    public void setSelectedRecord(RecordID recordID)
    {
        setSelectedItem(recordID);
    }

    /** Sets the original selected item in the combo box. The original selected
     * value is the value against which changes are checked.
     * @param recordID the RecordID to make the original selection.
     */
    public void setOriginalSelectedRecordID(RecordID recordID)
    {
        if(recordID != null) {
            // The baseline is stored as a stub so change checks compare by ID.
            setOriginalSelection(new RecordStub(recordID));
        } else {
            setOriginalSelection(noSelection);
        }
    }
}
