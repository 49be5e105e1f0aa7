package syrelor.client.view.widgets.list;

import syrelor.client.controller.TrackerSession;
import syrelor.client.sort.IterationComparator;
import syrelor.client.view.widgets.RecordCellRenderer;
import syrelor.data.id.RecordID;
import syrelor.data.record.Iteration;
import syrelor.data.record.Record;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

/**
 * The Class IterationList
 * <p>
 * The IterationList encapsulates a searchable, sortable, filterable list of iterations.
 * </p>
 */
public class IterationList extends RecordStandardList {

    /** The list cell renderer. */
    private transient ListCellRenderer listCellRenderer;

    /** The new list cell renderer with icons and labels. */
    private transient ListCellRenderer newListCellRenderer = new ListCellRenderer() {
        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            Component component = listCellRenderer.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            if (component instanceof JLabel) {
                JLabel label = (JLabel) component;
                // The icon is cleared first, so values that are not stubs, or whose records do not
                // resolve, show none.
                label.setIcon(null);
                if (value instanceof RecordStandardList.RecordStub && component instanceof JLabel) {
                    // The record is looked up on every paint and may be null for an unknown ID.
                    Record record = TrackerSession.getInstance().getRecord(((RecordStandardList.RecordStub) value).getID());
                    label.setForeground(RecordCellRenderer.calculateRecordForegroundColor(record, isSelected));
                    if (record != null) {
                        label.setIcon(record.getType().image().imageIcon());
                    }
                }
            }
            return component;
        }
    };

    /**
     * Construct empty iteration list.
     */
    public IterationList() {
        // This installs IterationComparator.DATE_SORT as the list ordering.
        setComparator(IterationComparator.DATE_SORT);
        // Save off old list cell renderer 
        listCellRenderer = getCellRenderer();
        // The old renderer was captured just above; swapping the order would make the delegate
        // recursive.
        setCellRenderer(newListCellRenderer);
    }

    /*
     * (non-Javadoc)
     * @see syrelor.client.view.widgets.list.RecordStandardList#getRecordString(syrelor.data.record.Record)
     */
    @Override
    public String getRecordString(Record record) {
        if (record instanceof Iteration) {
            return ((Iteration) record).getNameString();
        }
        // Records that are not iterations display as an empty string.
        return "";
    }

    /**
     * Sets the iteration list.
     *
     * @param iterationIDs the list of iterations IDs
     */
    public void setIterationList(List<RecordID> iterationIDs, String noSelection) {
        ArrayList<RecordID> recordIDs = new ArrayList<>(iterationIDs);
        // The base class receives a copy rather than the caller's list; a null list throws on the
        // line above.
        setRecords(recordIDs);
    }

    /**
     * Gets the selected iteration ID.
     *
     * @return the selected iteration ID
     */
    public RecordID getSelectedIterationID() {
        return getSelectedRecord();
    }

    /**
     * Sets the selected iteration ID.
     *
     * @param iterationID the new selected iteration ID
     */
    public void setSelectedIterationID(RecordID iterationID) {
        setSelectedRecord(iterationID);
    }

    /**
     * Sets the selected iterations.
     *
     * @param iterationList the new list of selected iteration IDs
     */
    public void setSelectedIterations(List<RecordID> iterationList) {
        // This delegates to the base class, which maps the IDs to list indices.
        setSelectedRecords(iterationList);
    }

}
