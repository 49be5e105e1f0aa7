package syrelor.client.view.widgets.list;

import syrelor.client.controller.TrackerSession;
import syrelor.client.view.widgets.RecordCellRenderer;
import syrelor.data.record.Record;
import syrelor.data.record.Release;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

/**
 * The Class GenericRecordList
 * <p>
 * The class displays a generic list of records with type icons.
 * </p>
 */
public class GenericRecordList extends RecordStandardList {

    /** The list cell renderer. */
    private transient ListCellRenderer listCellRenderer;

    /** The new list cell renderer with icons and labels. */
    private transient ListCellRenderer newListCellRenderer = new ListCellRenderer() {
        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            // Delegating keeps the default look; only the foreground and icon are changed.
            Component component = listCellRenderer.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            // Only record stubs get a record-based color and icon; other values render as the
            // delegate produced them.
            if (value instanceof RecordStandardList.RecordStub && component instanceof JLabel) {
                JLabel label = (JLabel) component;
                Record record = TrackerSession.getInstance().getRecord(((RecordStandardList.RecordStub) value).getID());
                label.setForeground(RecordCellRenderer.calculateRecordForegroundColor(record, isSelected));
                // An ID that resolves to no record still gets a foreground color but no type icon.
                if (record != null) {
                    label.setIcon(record.getType().image().imageIcon());
                }
            }
            return component;
        }
    };

    /**
     * Construct an empty record list.
     */
    public GenericRecordList() {
        // Save off old list cell renderer 
        listCellRenderer = getCellRenderer();
        // The delegate above must be captured before it is replaced, or it would call itself.
        setCellRenderer(newListCellRenderer);
    }

    /*
     * (non-Javadoc)
     * @see syrelor.client.view.widgets.list.RecordStandardList#getRecordString(syrelor.data.record.Record)
     */
    @Override
    public String getRecordString(Record record) {
        if (record instanceof Release) {
            return ((Release) record).getNameString();
        }
        // Only releases produce text; any other record type gives an empty string.
        return "";
    }
}
