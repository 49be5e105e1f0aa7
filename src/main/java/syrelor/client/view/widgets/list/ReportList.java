package syrelor.client.view.widgets.list;

import syrelor.client.controller.TrackerSession;
import syrelor.client.view.widgets.RecordCellRenderer;
import syrelor.data.id.RecordID;
import syrelor.data.record.Record;
import syrelor.data.record.Report;

import java.awt.Component;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

public class ReportList extends RecordStandardList {
    private transient ListCellRenderer listCellRenderer;
    private transient ListCellRenderer newListCellRenderer = new ListCellRenderer() {
        public Component getListCellRendererComponent(final JList list, final Object value, final int index,
                                                      final boolean isSelected, final boolean cellHasFocus) {
            // Delegates to the list's original renderer, captured in the constructor, then adjusts
            // the label it returns.
            Component component = listCellRenderer.getListCellRendererComponent(list, value, index, isSelected,
                    cellHasFocus);
            if (component instanceof JLabel) {
                JLabel label = (JLabel) component;
                // The delegate's label may be reused across rows, so any previous icon is cleared
                // first.
                label.setIcon(null);

                if (value instanceof RecordStub && component instanceof JLabel) {
                    Record record = TrackerSession.getInstance().getRecord(((RecordStub) value).getID());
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
     * Constructor.
     */
    public ReportList() {
        // Orders reports by name using a Collator for the default locale. This follows that
        // locale's rules for case and accents, unlike the raw String order in
        // RecordStub.compareTo.
        Comparator comparator = new Comparator() {
            private final Collator COLLATOR = Collator.getInstance();

            public int compare(final Object object1, final Object object2) {
                if (object1 instanceof RecordStub && object2 instanceof RecordStub) {
                    RecordStub record1 = (RecordStub) object1;
                    RecordStub record2 = (RecordStub) object2;
                    // Both ids must resolve to a Report with a non-null name; otherwise the
                    // comparison below throws.
                    Report report1 = TrackerSession.getInstance().getReport(record1.getID());
                    Report report2 = TrackerSession.getInstance().getReport(record2.getID());
                    return COLLATOR.compare(report1.getName(), report2.getName());
                }
                // Items that are not stubs compare equal to everything.
                return 0;
            }
        };
        setComparator(comparator);

        // Must run before setCellRenderer. The new renderer delegates to this field, so capturing
        // it after the swap would make the renderer call itself.
        listCellRenderer = getCellRenderer();
        setCellRenderer(newListCellRenderer);
    }

    /**
     * Converts a record to a display string.
     *
     * @param record    The record to convert.
     * @return  A display string for the record.
     */
    @Override
    public String getRecordString(final Record record) {
        if (record instanceof Report) {
            return ((Report) record).getNameString();
        } else {
            return "";
        }
    }

    // public methods ------------------------------------------------------------------------------------------------

    /**
     * Sets the displayed reports.
     *
     * @param reportList    The list of reports to be displayed.
     * @param noSelection   Not used by this list.
     */
    public void setReportList(final List<RecordID> reportList, final String noSelection) {
        // A null reportList throws here. noSelection is ignored.
        ArrayList<RecordID> recordList = new ArrayList<RecordID>(reportList);
        setRecords(recordList);
    }

    /**
     * Gets the first selected report id.
     *
     * @return  The selected report id.
     */
    public RecordID getSelectedReportID() {
        return getSelectedRecord();
    }

    /**
     * Sets the selected report id.
     *
     * @param reportID  The id to set as the selected record.
     */
    public void setSelectedReportID(final RecordID reportID) {
        setSelectedRecord(reportID);
    }

    /**
     * Sets the selected reports.
     *
     * @param reportList  The set of selected records.
     */
    public void setSelectedReports(final List<RecordID> reportList) {
        setSelectedRecords(reportList);
    }
}
