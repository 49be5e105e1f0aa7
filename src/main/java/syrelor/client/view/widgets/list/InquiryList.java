package syrelor.client.view.widgets.list;

import syrelor.client.controller.TrackerSession;
import syrelor.client.view.widgets.RecordCellRenderer;
import syrelor.data.id.RecordID;
import syrelor.data.record.Inquiry;
import syrelor.data.record.Record;

import java.awt.Component;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

/**
 * The Class InquiryList
 * <p>
 * The InquiryList encapsulates a searchable, sortable, filterable list of inquiries.
 * </p>
 */
public class InquiryList extends RecordStandardList {

    /** The list cell renderer. */
    private transient ListCellRenderer listCellRenderer;

    /** The new list cell renderer with icons and labels. */
    private transient ListCellRenderer newListCellRenderer = new ListCellRenderer() {
        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            Component component = listCellRenderer.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            if (component instanceof JLabel) {
                JLabel label = (JLabel) component;
                // The icon is reset first, so values that are not stubs, or whose records do not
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
     * Construct empty inquiry list
     */
    public InquiryList() {
        Comparator comparator = new Comparator() {
            // A Collator for the default locale orders names by locale rules rather than by raw
            // character codes.
            private final Collator COLLATOR = Collator.getInstance();

            @Override
            public int compare(Object o1, Object o2) {
                if (o1 instanceof RecordStandardList.RecordStub && o2 instanceof RecordStandardList.RecordStub) {
                    RecordStandardList.RecordStub r1 = (RecordStandardList.RecordStub) o1;
                    RecordStandardList.RecordStub r2 = (RecordStandardList.RecordStub) o2;
                    Inquiry u1 = TrackerSession.getInstance().getInquiry(r1.getID());
                    Inquiry u2 = TrackerSession.getInstance().getInquiry(r2.getID());
                    // This sorts ascending by name, unlike InquiryComboBox, which sorts
                    // descending; both IDs must resolve to inquiries.
                    return COLLATOR.compare(u1.getName(), u2.getName());
                }
                // Values that are not stubs compare equal, leaving their relative order to the
                // sort.
                return 0;
            }
        };

        setComparator(comparator);

        // Save off old list cell renderer 
        listCellRenderer = getCellRenderer();
        // The default renderer was saved just before, so the delegate is not the new renderer.
        setCellRenderer(newListCellRenderer);
    }

    /*
     * (non-Javadoc)
     * @see syrelor.client.view.widgets.list.RecordStandardList#getRecordString(syrelor.data.record.Record)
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
     * @param userIDs the list of inquiry IDs
     */
    public void setInquiryList(List<RecordID> userIDs, String noSelection) {
        // The caller's list is copied before it is handed to the base class; a null list throws.
        ArrayList<RecordID> recordIDs = new ArrayList<>(userIDs);
        setRecords(recordIDs);
    }

    /**
     * Gets the selected inquiry ID.
     *
     * @return the selected inquiry ID
     */
    public RecordID getSelectedInquiryID() {
        // This returns the single selected record ID from the base list.
        return getSelectedRecord();
    }

    /**
     * Sets the selected inquiry ID.
     *
     * @param userID the new selected inquiry ID
     */
    public void setSelectedInquiryID(RecordID userID) {
        setSelectedRecord(userID);
    }

    /**
     * Sets the selected inquiries.
     *
     * @param inquiryList the new list of selected inquiry IDs
     */
    public void setSelectedInquiries(List<RecordID> inquiryList) {
        // This hands the ID list to the base class, which maps IDs to indices.
        setSelectedRecords(inquiryList);
    }

}
