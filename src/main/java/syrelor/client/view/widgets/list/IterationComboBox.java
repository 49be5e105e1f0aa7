package syrelor.client.view.widgets.list;

import syrelor.client.controller.TrackerSession;
import syrelor.client.view.widgets.RecordCellRenderer;
import syrelor.data.id.RecordID;
import syrelor.data.record.Iteration;
import syrelor.data.record.Record;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

/**
 * The Class IterationComboBox
 * <p>
 * The IterationComboBox encapsulates a searchable, sortable, filterable combo box of iterations.
 * </p>
 */
public class IterationComboBox extends RecordComboBox {

    /** The list cell renderer. */
    private transient ListCellRenderer listCellRenderer;

    /** The new list cell renderer displays icons and labels. */
    private transient ListCellRenderer newListCellRenderer = new ListCellRenderer() {
        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            Component component = listCellRenderer.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            if (component instanceof JLabel) {
                JLabel label = (JLabel) component;
                // The icon is cleared up front, so only resolved records show a type icon.
                label.setIcon(null);
                if (value instanceof RecordComboBox.RecordStub) {
                    // The record is resolved on each paint; an ID that is gone gives null.
                    Record record = TrackerSession.getInstance().getRecord(((RecordComboBox.RecordStub) value).getID());
                    label.setForeground(RecordCellRenderer.calculateRecordForegroundColor(record, isSelected));
                    if (record != null) {
                        label.setIcon(record.getType().image().imageIcon());
                    }
                } else {
                    // Entries that are not stubs, such as the placeholder, use the null-record
                    // foreground.
                    label.setForeground(RecordCellRenderer.calculateRecordForegroundColor(null, isSelected));
                }
            }
            return component;
        }
    };

    /**
     * Construct empty iteration combo box.
     */
    public IterationComboBox() {
        Comparator comparator = new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                if (o1 instanceof RecordComboBox.RecordStub && o2 instanceof RecordComboBox.RecordStub) {
                    RecordComboBox.RecordStub r1 = (RecordComboBox.RecordStub) o1;
                    RecordComboBox.RecordStub r2 = (RecordComboBox.RecordStub) o2;
                    Iteration i1 = TrackerSession.getInstance().getIteration(r1.getID());
                    Iteration i2 = TrackerSession.getInstance().getIteration(r2.getID());
                    // The arguments are swapped, so the latest start date sorts first; for
                    // example, an iteration starting in March precedes one starting in January.
                    // Both IDs must resolve to iterations.
                    return i2.getStartDate().compareTo(i1.getStartDate());
                }
                // The placeholder and other values that are not stubs compare equal to everything.
                return 0;
            }
        };

        // Save off old list cell renderer 
        listCellRenderer = getRenderer();
        // The default renderer has to be saved before this call so the delegate is not the new
        // renderer itself.
        setRenderer(newListCellRenderer);
        setComparator(comparator);
        setAutoComplete(true);
        setEditable(false);
    }

    /*
     * (non-Javadoc)
     * @see syrelor.client.view.widgets.list.RecordComboBox#getRecordString(syrelor.data.record.Record)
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
     * @param iterationIDs the list of iteration IDs
     * @param noSelection the string to display when there is no selection
     */
    public void setIterationList(List<RecordID> iterationIDs, String noSelection) {
        // A copy is handed to the base class; a null list throws here.
        ArrayList<RecordID> recordIDs = new ArrayList<>(iterationIDs);
        setRecordList(recordIDs, noSelection);
    }

    /**
     * Gets the selected iteration ID.
     *
     * @return the selected iteration ID
     */
    public RecordID getSelectedIterationID() {
        // This returns null when the placeholder is selected.
        return getSelectedRecordID();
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
     * Sets the original selected iteration ID.
     *
     * @param iterationID the new original selected iteration ID
     */
    public void setOriginalSelectedIterationID(RecordID iterationID) {
        setOriginalSelectedRecordID(iterationID);
    }

}
