package syrelor.client.view.widgets.list;

import syrelor.client.controller.TrackerSession;
import syrelor.client.sort.ReleaseComparator;
import syrelor.client.view.widgets.RecordCellRenderer;
import syrelor.data.id.RecordID;
import syrelor.data.record.Record;
import syrelor.data.record.Release;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

public class ReleaseList extends RecordStandardList {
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
                    // The colour is computed even when the id does not resolve; in that case
                    // record is passed as null.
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
    public ReleaseList() {
        // Sorting uses ReleaseComparator.DATE_SORT, which setRecords applies.
        setComparator(ReleaseComparator.DATE_SORT);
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
        if (record instanceof Release) {
            return ((Release) record).getNameString();
        } else {
            return "";
        }
    }

    // public methods ------------------------------------------------------------------------------------------------

    /**
     * Sets the displayed releases.
     *
     * @param releaseList   The list of releases to be displayed.
     * @param noSelection   Not used by this list.
     */
    public void setReleaseList(final List<RecordID> releaseList, final String noSelection) {
        // A null releaseList throws here. noSelection is ignored.
        ArrayList<RecordID> recordList = new ArrayList<RecordID>(releaseList);
        setRecords(recordList);
    }

    /**
     * Gets the first selected release id.
     *
     * @return  The selected release id.
     */
    public RecordID getSelectedReleaseID() {
        return getSelectedRecord();
    }

    /**
     * Sets the selected release id.
     *
     * @param releaseID The id to set as the selected record.
     */
    public void setSelectedReleaseID(final RecordID releaseID) {
        setSelectedRecord(releaseID);
    }

    /**
     * Sets the selected releases.
     *
     * @param releaseList The set of selected records.
     */
    public void setSelectedReleases(final List<RecordID> releaseList) {
        setSelectedRecords(releaseList);
    }
}
