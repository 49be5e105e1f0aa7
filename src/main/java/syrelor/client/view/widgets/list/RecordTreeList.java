package syrelor.client.view.widgets.list;

import syrelor.client.controller.TrackerSession;
import syrelor.client.view.widgets.RecordCellRenderer;
import syrelor.client.view.widgets.RecordColumnSettings;
import syrelor.client.view.widgets.RecordTreeTableModel;
import syrelor.data.id.RecordID;
import syrelor.data.record.Record;
import syrelor.swing.JTreeComboBox;

import java.awt.Component;
import java.awt.Font;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeCellRenderer;

/**
 * List that shows records as a flattened tree. Rows are RecordNode or RecordNodeStub objects; rows
 * of any other type are skipped when reading or setting the selection.
 */
public abstract class RecordTreeList extends RecordList {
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
                // The renderer component is reused for every row, so both branches set the font;
                // otherwise a bold font would carry over to the next row. When highlightRecords is
                // null, the font is left untouched.
                if (highlightRecords != null) {
                    if (highlightRecords.contains(recordID)) {
                        setFont(getFont().deriveFont(Font.BOLD));
                    } else {
                        setFont(getFont().deriveFont(Font.PLAIN));
                    }
                }

                // When the session cannot resolve the id, the row keeps the default text and icon,
                // although its font may still have been changed above.
                if (record != null) {
                    setText(record.getName());
                    setIcon(record.getType().image().imageIcon());
                    setForeground(RecordCellRenderer.calculateRecordForegroundColor(record, sel));
                }
            } else {
                // Clears the default tree leaf or folder icon on rows that are not records.
                setIcon(null);
            }

            return this;
        }
    };
    protected RecordTreeTableModel treeModel = new RecordTreeTableModel(new ArrayList());
    protected Collection<RecordID> highlightRecords;

    // constructor ---------------------------------------------------------------------------------------------------

    /**
     * Constructor.
     */
    protected RecordTreeList() {
        // This becomes column 0, the column that setRecords sorts on.
        treeModel.addColumn(RecordColumnSettings.RECORD_TREE_NAME);

        setCellRenderer(new JTreeComboBox.TreeListCellRenderer(treeModel, treeCellRenderer, false));
    }

    // public methods ------------------------------------------------------------------------------------------------

    /**
     * Checks whether the tree contains the given record.
     *
     * @param recordID    The id of the requested record.
     * @return True if the record exists, False otherwise.
     */
    public boolean hasRecord(final RecordID recordID) {
        if (recordID == null) {
            return false;
        }

        // Depth-first search that starts with the root node itself.
        return nodeHasRecord(treeModel.getRoot(), recordID);
    }

    private boolean nodeHasRecord(final Object parent, final RecordID recordID) {
        // recordID is never null here, so a node without a record id simply fails to match.
        if (recordID.equals(treeModel.getRecordID(parent))) {
            return true;
        }

        // Recursion depth equals the depth of the tree.
        int count = treeModel.getChildCount(parent);
        for (int lcv = 0; lcv < count; lcv++) {
            Object child = treeModel.getChild(parent, lcv);
            if (nodeHasRecord(child, recordID)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Ignored by this list.
     *
     * @param comparator The comparator used to sort this list.
     */
    public void setComparator(final Comparator comparator) {
        // not implemented since the tree model performs sorting
    }

    /**
     * Sets the exclusion list, which is list of records to prevent from being displayed.
     *
     * @param exclusionList The list of records not to be displayed.
     */
    public void setExclusionList(final List<RecordID> exclusionList) {
        treeModel.setExclusionList(exclusionList);
    }

    /**
     * Sets the list of records to be highlighted.
     *
     * @param highlightRecordList   The list of records to highlight.
     */
    public void setHighlightRecords(final List<RecordID> highlightRecordList) {
        // Copied into a HashSet so the renderer's per-row lookups take constant time and later
        // changes to the caller's list have no effect. Null turns highlighting off.
        highlightRecords = (highlightRecordList == null) ? null : new HashSet<RecordID>(highlightRecordList);
    }

    /**
     * Sets the displayed records.
     *
     * @param recordList The list of records.
     */
    public void setRecords(final List<RecordID> recordList) {
        treeModel.setRecordList(recordList);
        // Sorts by column 0, the name column added in the constructor.
        treeModel.sortNodes(0);
        JTreeComboBox.TreeListModel model = new JTreeComboBox.TreeListModel(treeModel, false);
        setModel(model);
    }

    /**
     * Gets the first selected record id.
     *
     * @return The selected record id, or null if nothing is selected.
     */
    public RecordID getSelectedRecord() {
        List<RecordID> recordList = getSelectedRecords();
        // getSelectedIndices returns indices in ascending order, so this is the topmost selected
        // row.
        if (recordList.size() > 0) {
            return recordList.get(0);
        } else {
            return null;
        }
    }

    /**
     * Selects the given record, or clears the selection if it is null.
     *
     * @param recordID The id of the requested record.
     */
    public void setSelectedRecord(final RecordID recordID) {
        ArrayList<RecordID> recordList = new ArrayList<RecordID>();
        if (recordID != null) {
            recordList.add(recordID);
        }
        setSelectedRecords(recordList);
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
            if (object instanceof RecordTreeTableModel.RecordNode) {
                RecordTreeTableModel.RecordNode record = (RecordTreeTableModel.RecordNode) object;
                recordList.add(record.getRecordID());
            } else if (object instanceof RecordTreeTableModel.RecordNodeStub) {
                RecordTreeTableModel.RecordNodeStub record = (RecordTreeTableModel.RecordNodeStub) object;
                recordList.add(record.getRecordID());
            }
        }
        return recordList;
    }

    /**
     * Sets the the displayed selected records.
     *
     * @param recordList The list of records that are currently selected.
     */
    public void setSelectedRecords(final List<RecordID> recordList) {
        if (recordList != null) {
            int[] selected = new int[recordList.size()];
            // One slot per requested id. Slots for ids that are null or not found stay -1, and
            // setSelectedIndices skips those.
            Arrays.fill(selected, -1);
            int index = 0;
            for (RecordID ID : recordList) {
                if (ID != null) {
                    // Scans from the end, so if an id appears in several rows the last one is
                    // chosen.
                    for (int lcv = getModel().getSize() - 1; lcv >= 0; lcv--) {
                        Object object = getModel().getElementAt(lcv);
                        RecordID recordID = null;
                        if (object instanceof RecordTreeTableModel.RecordNode) {
                            RecordTreeTableModel.RecordNode record = (RecordTreeTableModel.RecordNode) object;
                            recordID = record.getRecordID();
                        } else if (object instanceof RecordTreeTableModel.RecordNodeStub) {
                            RecordTreeTableModel.RecordNodeStub record = (RecordTreeTableModel.RecordNodeStub) object;
                            recordID = record.getRecordID();
                        }
                        if (recordID != null && ID.equals(recordID)) {
                            selected[index] = lcv;
                            break;
                        }
                    }
                }
                // Advances for every entry, matched or not, so slot positions mirror positions in
                // recordList.
                index++;
            }
            setSelectedIndices(selected);
        } else {
            // A null list clears the selection.
            setSelectedValue(null, false);
        }
    }
}
