package syrelor.client.view.widgets.list;

import syrelor.client.controller.TrackerSession;
import syrelor.data.id.RecordID;
import syrelor.data.record.Record;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.DefaultListModel;

/**
 * List whose model holds only RecordStub entries. hasRecord and setSelectedRecords cast every
 * element to RecordStub, so any other element type in the model throws ClassCastException.
 */
public abstract class RecordStandardList extends RecordList {
    /**
     * Raw comparator that setRecords applies to RecordStub objects. When it is null, rows keep the
     * order of the given ids.
     */
    private Comparator comparator;

    /**
     * Wraps a record with a toString method that returns the name.
     */
    public static class RecordStub implements Comparable {
        private RecordID id;

        /**
         * @param id   The record id.
         */
        public RecordStub(final RecordID id) {
            this.id = id;
        }

        /**
         * Gets the record id.
         *
         * @return  The record id.
         */
        public RecordID getID() {
            return id;
        }

        /**
         * See RecordStub#compareTo.
         *
         * @param object    The object being compared to this object.
         * @return True if the objects are equal, False otherwise.
         */
        @Override
        public boolean equals(final Object object) {
            // Stubs with the same id are equal. Stubs with different ids are also equal when their
            // current names match, because compareTo then falls back to the names.
            return compareTo(object) == 0;
        }

        /**
         * Gets the record name.
         *
         * @return  The name of the record.
         */
        @Override
        public String toString() {
            Record record = TrackerSession.getInstance().getRecord(id);
            if (record == null) {
                return "";
            } else {
                return record.getNameString();
            }
        }

        /**
         * Generates a hash code for the object.
         *
         * @return The hash code.
         */
        @Override
        public int hashCode() {
            // Based on the name so that stubs which are equal by name share a hash. The value
            // follows the session's current name for the id.
            return toString().hashCode();
        }

        /**
         * Compares this object with "object".
         *
         * @param object    The object to compare this object to.
         * @return 0 if both stubs have the same record id, otherwise the comparison of the record names.
         *         -1 if "object" is not a RecordStub.
         */
        public int compareTo(final Object object) {
            if (object instanceof RecordStub) {
                RecordStub record = (RecordStub) object;
                if (record.id.equals(id)) {
                    return 0;
                } else {
                    // Uses plain case-sensitive String order. setRecords sorts with the comparator
                    // instead of this method, and only when a comparator is set.
                    return toString().compareTo(record.toString());
                }
            } else {
                return -1;
            }
        }
    }

    /**
     * Converts a record to a display string.
     *
     * @param record    The record to convert.
     * @return  A display string for the record.
     */
    public abstract String getRecordString(Record record);

    // public methods ------------------------------------------------------------------------------------------------

    /**
     * Checks whether the list contains the given record.
     *
     * @param recordID    The id of the requested record.
     * @return True if the record exists, False otherwise.
     */
    public boolean hasRecord(final RecordID recordID) {
        if (recordID == null) {
            return false;
        }

        for (int lcv = getModel().getSize() - 1; lcv >= 0; lcv--) {
            RecordStub record = (RecordStub) getModel().getElementAt(lcv);
            if (recordID.equals(record.getID())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sets the comparator used to sort the records.
     *
     * @param comparator The comparator used to sort this list.
     */
    public void setComparator(final Comparator comparator) {
        this.comparator = comparator;
    }

    /**
     * Sets the displayed records, sorted with the comparator if one is set.
     *
     * @param recordList    The list of records.
     */
    public void setRecords(final List<RecordID> recordList) {
        TrackerSession.getInstance().getRecords(recordList);

        DefaultListModel listModel = new DefaultListModel();
        List<RecordStub> records = new ArrayList<RecordStub>();
        for (RecordID id : recordList) {
            records.add(new RecordStub(id));
        }
        if (comparator != null) {
            // Collections.sort is stable, so stubs the comparator ranks equal keep their order
            // from recordList.
            Collections.sort(records, comparator);
        }
        for (Object record : records) {
            listModel.addElement(record);
        }
        setModel(listModel);
    }

    /**
     * Gets the first selected record id.
     *
     * @return  The selected record id, or null if nothing is selected.
     */
    public RecordID getSelectedRecord() {
        List<RecordID> recordList = getSelectedRecords();
        // getSelectedIndices returns indices in ascending order, so this is the lowest selected
        // row, not the one selected first.
        if (recordList.size() > 0) {
            return recordList.get(0);
        } else {
            return null;
        }
    }

    /**
     * Gets the selected records.
     *
     * @return The list of selected records.
     */
    public List<RecordID> getSelectedRecords() {
        List<RecordID> recordList = new ArrayList<RecordID>();
        for (int index : getSelectedIndices()) {
            Object object = getModel().getElementAt(index);
            if (object instanceof RecordStub) {
                RecordStub record = (RecordStub) object;
                recordList.add(record.getID());
            }
        }
        return recordList;
    }

    /**
     * Selects the given record, or clears the selection if it is null.
     *
     * @param recordID    The id of the requested record.
     */
    public void setSelectedRecord(final RecordID recordID) {
        ArrayList<RecordID> recordList = new ArrayList<RecordID>();
        if (recordID != null) {
            recordList.add(recordID);
        }
        setSelectedRecords(recordList);
    }

    /**
     * Sets the the displayed selected records.
     *
     * @param recordList    The list of records that are currently selected.
     */
    public void setSelectedRecords(final List<RecordID> recordList) {
        if (recordList != null) {
            // Sized for the case where every id is found. index counts only the ids actually
            // matched.
            int[] selected = new int[recordList.size()];
            int index = 0;
            for (RecordID ID : recordList) {
                if (ID != null) {
                    // Scans from the end, so if an id appears twice in the model the later row is
                    // chosen.
                    for (int lcv = getModel().getSize() - 1; lcv >= 0; lcv--) {
                        RecordStub record = (RecordStub) getModel().getElementAt(lcv);
                        if (ID.equals(record.getID())) {
                            selected[index] = lcv;
                            index++;
                            break;
                        }
                    }
                }
            }
            // Trimmed to the matched count. Ids that are null or not in the model select nothing,
            // and an empty list clears the selection.
            setSelectedIndices(Arrays.copyOf(selected, index));
        } else {
            // A null list clears the selection.
            setSelectedValue(null, false);
        }
    }
}
