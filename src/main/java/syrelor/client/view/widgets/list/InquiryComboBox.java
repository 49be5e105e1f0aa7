package syrelor.client.view.widgets.list;

import syrelor.client.controller.TrackerSession;
import syrelor.client.view.widgets.RecordCellRenderer;
import syrelor.data.id.RecordID;
import syrelor.data.record.Inquiry;
import syrelor.data.record.Record;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

/**
 * The Class InquiryComboBox
 * <p>
 * The InquiryComboBox encapsulates a searchable, sortable, filterable combo box of inquiries.
 * </p>
 */
public class InquiryComboBox extends RecordComboBox {

    /** The list cell renderer. */
    private transient ListCellRenderer listCellRenderer;

    /** The new list cell renderer displays icons and labels. */
    private transient ListCellRenderer newListCellRenderer = new ListCellRenderer() {
        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            Component component = listCellRenderer.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            if (component instanceof JLabel) {
                JLabel label = (JLabel) component;
                // The icon is cleared first, so anything that is not a resolved record shows no
                // icon, whatever the delegate set.
                label.setIcon(null);
                if (value instanceof RecordComboBox.RecordStub) {
                    // The record is looked up on every paint; an ID that is no longer in the
                    // session gives null.
                    Record record = TrackerSession.getInstance().getRecord(((RecordComboBox.RecordStub) value).getID());
                    label.setForeground(RecordCellRenderer.calculateRecordForegroundColor(record, isSelected));
                    if (record != null) {
                        label.setIcon(record.getType().image().imageIcon());
                    }
                } else {
                    // The placeholder, and any other value that is not a stub, gets the
                    // null-record foreground.
                    label.setForeground(RecordCellRenderer.calculateRecordForegroundColor(null, isSelected));
                }
            }
            return component;
        }
    };

    /**
     * Construct empty inquiry combo box.
     */
    public InquiryComboBox() {
        Comparator comparator = new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                if (o1 instanceof RecordComboBox.RecordStub && o2 instanceof RecordComboBox.RecordStub) {
                    RecordComboBox.RecordStub r1 = (RecordComboBox.RecordStub) o1;
                    RecordComboBox.RecordStub r2 = (RecordComboBox.RecordStub) o2;
                    Inquiry i1 = TrackerSession.getInstance().getInquiry(r1.getID());
                    Inquiry i2 = TrackerSession.getInstance().getInquiry(r2.getID());
                    // The arguments are reversed, so inquiries sort by name in descending order,
                    // for example "Beta" before "Alpha". Both IDs must resolve to inquiries in the
                    // session.
                    return i2.getName().compareTo(i1.getName());
                }
                // Values that are not stubs, such as the placeholder, compare equal to everything.
                return 0;
            }
        };

        // Save off old list cell renderer 
        listCellRenderer = getRenderer();
        // The delegate is saved on the previous line before being replaced, so the new renderer
        // does not call itself.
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
        if (record instanceof Inquiry) {
            return ((Inquiry) record).getNameString();
        }
        // Records that are not inquiries display as an empty string.
        return "";
    }

    /**
     * Sets the inquiry list.
     *
     * @param inquiryIDs the list of inquiry IDs
     * @param noSelection the string to display when there is no selection
     */
    public void setInquiryList(List<RecordID> inquiryIDs, String noSelection) {
        // A copy is passed, so the base class never receives the caller's list itself; a null list
        // throws here.
        ArrayList<RecordID> recordIDs = new ArrayList<>(inquiryIDs);
        setRecordList(recordIDs, noSelection);
    }

    /**
     * Gets the selected inquiry ID.
     *
     * @return the selected inquiry ID
     */
    public RecordID getSelectedInquiryID() {
        return getSelectedRecordID();
    }

    /**
     * Sets the selected inquiry ID.
     *
     * @param inquiryID the new selected inquiry ID
     */
    public void setSelectedInquiryID(RecordID inquiryID) {
        setSelectedRecord(inquiryID);
    }

    /**
     * Sets the original selected inquiry ID.
     *
     * @param inquiryID the new original selected inquiry ID
     */
    public void setOriginalSelectedInquiryID(RecordID inquiryID) {
        setOriginalSelectedRecordID(inquiryID);
    }

}
