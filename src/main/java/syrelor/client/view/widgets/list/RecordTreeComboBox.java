package syrelor.client.view.widgets.list;

import syrelor.client.controller.TrackerSession;
import syrelor.client.view.widgets.RecordCellRenderer;
import syrelor.client.view.widgets.RecordColumnSettings;
import syrelor.client.view.widgets.RecordTreeTableModel;
import syrelor.data.id.RecordID;
import syrelor.data.record.Record;
import syrelor.swing.JTrackedComboBox;
import syrelor.swing.JTreeComboBox;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeCellRenderer;

/**
 * Combo box that shows records as a flattened tree backed by a one-column name model. Items are
 * RecordNode or RecordNodeStub objects, plus the noSelection string.
 */
public abstract class RecordTreeComboBox extends JTrackedComboBox {
    private TreeCellRenderer treeCellRenderer = new DefaultTreeCellRenderer() {
        @Override
        public Component getTreeCellRendererComponent(final JTree tree, final Object value, final boolean sel,
                                                      final boolean expanded, final boolean leaf, final int row,
                                                      final boolean hasFocus) {
            RecordID recordID = null;

            if (value instanceof RecordTreeTableModel.RecordNode) {
                recordID = ((RecordTreeTableModel.RecordNode) value).getRecordID();
            } else if (value instanceof RecordTreeTableModel.RecordNodeStub) {
                recordID = ((RecordTreeTableModel.RecordNodeStub) value).getRecordID();
            }

            // Runs before the overrides below, so the record's name, icon and colour replace the
            // defaults the superclass sets.
            super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);

            if (recordID != null) {
                Record record = TrackerSession.getInstance().getRecord(recordID);
                // When the session cannot resolve the id, the row keeps the default text and icon
                // from the superclass call.
                if (record != null) {
                    setText(record.getName());
                    setIcon(record.getType().image().imageIcon());
                    setForeground(RecordCellRenderer.calculateRecordForegroundColor(record, sel));
                }
            } else {
                setForeground(RecordCellRenderer.calculateRecordForegroundColor(null, sel));
                // Clears the default tree leaf or folder icon on rows that are not records, such
                // as the noSelection entry.
                setIcon(null);
            }

            return this;
        }
    };
    private String noSelection;
    protected RecordTreeTableModel treeModel = new RecordTreeTableModel(new ArrayList());

    // constructor ---------------------------------------------------------------------------------------------------

    /**
     * Constructor.
     */
    protected RecordTreeComboBox() {
        // This becomes column 0, the column that setRecordList sorts on.
        treeModel.addColumn(RecordColumnSettings.RECORD_TREE_NAME);

        // getRenderer() is read before setRenderer, so the tree renderer wraps the combo box's
        // original renderer.
        setRenderer(new JTreeComboBox.TreeComboBoxCellRenderer(getRenderer(), treeModel, treeCellRenderer, true));
    }

    // public methods ------------------------------------------------------------------------------------------------

    /**
     * Sets the the displayed records.
     *
     * @param recordList    The list of records to be displayed.
     * @param noSelection   The string that is displayed when there is no record selected.
     */
    public void setRecordList(final List<RecordID> recordList, final String noSelection) {
        // Stored before the model is replaced so that setSelectedItem has a value to fall back on.
        // Until this method is called, that fallback is null.
        this.noSelection = noSelection;
        treeModel.setNoSelectionLabel(noSelection);
        treeModel.setRecordList(recordList);
        // Sorts by column 0, the name column added in the constructor.
        treeModel.sortNodes(0);
        JTreeComboBox.TreeListModel model = new JTreeComboBox.TreeListModel(treeModel, true);
        setModel(model);
    }

    /**
     * Gets the currently selected record id.
     *
     * @return  The record id.
     */
    public RecordID getSelectedRecordID() {
        // if the selected item is not a RecordNode, then return null instead of noSelection
        if (super.getSelectedItem() instanceof RecordTreeTableModel.RecordNode) {
            RecordTreeTableModel.RecordNode record = (RecordTreeTableModel.RecordNode) getSelectedItem();
            return record.getRecordID();
        } else {
            if (super.getSelectedItem() instanceof RecordTreeTableModel.RecordNodeStub) {
                RecordTreeTableModel.RecordNodeStub record = (RecordTreeTableModel.RecordNodeStub) getSelectedItem();
                return record.getRecordID();
            }
            return null;
        }
    }

    /**
     * Sets the currently selected record id.
     *
     * @param object    A RecordID, RecordNodeStub or RecordNode to select; anything else selects noSelection.
     */
    @Override
    public void setSelectedItem(final Object object) {
        if (object instanceof RecordID) {
            super.setSelectedItem(new RecordTreeTableModel.RecordNodeStub((RecordID) object));
        } else if (object instanceof RecordTreeTableModel.RecordNodeStub) {
            super.setSelectedItem(object);
        } else if (object instanceof RecordTreeTableModel.RecordNode) {
            super.setSelectedItem(object);
        } else {
            // Null, strings and any other type all select the noSelection entry.
            super.setSelectedItem(noSelection);
        }
    }

    /**
     * Sets the currently selected record id.
     *
     * @param recordID    The id of the record to set as selected.
     */
    public void setSelectedRecord(final RecordID recordID) {
        if (recordID != null) {
            setSelectedItem(new RecordTreeTableModel.RecordNodeStub(recordID));
        } else {
            // A null id is represented by a stub built from the noSelection string, not by null.
            setSelectedItem(new RecordTreeTableModel.RecordNodeStub(noSelection));
        }
    }

    /**
     * Sets the original selected record id.
     *
     * @param recordID    The id of the record to set as selected.
     */
    public void setOriginalSelectedRecordID(final RecordID recordID) {
        if (recordID != null) {
            setOriginalSelection(new RecordTreeTableModel.RecordNodeStub(recordID));
        } else {
            setOriginalSelection(new RecordTreeTableModel.RecordNodeStub(noSelection));
        }
    }
}
