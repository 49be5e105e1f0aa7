/*
 * Shows a list of record IDs as a Swing tree. The tree uses a RecordTreeTableModel that this class
 * owns, with one name column, and each setRecords call reloads that model and installs it again. A
 * custom BasicTreeUI draws small boxed plus and minus handles and dashed connector lines. The cell
 * renderer looks up each node's record through the TrackerSession singleton to set its name, icon
 * and colour, and sets a bold or plain font when a highlight set is present. setRecords saves the
 * expanded record IDs before it swaps in the new list and expands the matching paths again
 * afterwards, while selection maps tree rows to record IDs through the model.
 */
package syrelor.client.view.widgets;

import syrelor.client.controller.TrackerSession;
import syrelor.client.view.widgets.list.RecordListView;
import syrelor.data.id.RecordID;
import syrelor.data.record.Record;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JTree;
import javax.swing.plaf.basic.BasicTreeUI;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * A base tree panel for displaying records.
 */

abstract public class RecordTree extends JTree implements RecordListView
{
    /**
     * UI delegate that the constructor installs and then sets the child indents on; its icons and
     * line painting replace the look-and-feel defaults.
     */
    protected BasicTreeUI ui = new BasicTreeUI()
    {
        private Icon plusIcon = new Icon()
        {
            @Override
            public void paintIcon(Component c, Graphics g, int x, int y)
            {
                // drawRect with a width of 8 covers nine pixels, x through x+8, so the outline
                // fills a 9x9 box whose centre pixel is at offset 4; the bars from offset 2 to 6
                // at offset 4 are centred in it.
                int x1 = x;
                int y1 = y;
                int w = 9;
                int h = 9;
                g.setColor(Color.WHITE);
                g.fillRect(x1, y1, w - 1, h - 1);
                g.setColor(Color.GRAY);
                g.drawRect(x1, y1, w - 1, h - 1);

                g.setColor(Color.BLACK);
                g.drawLine(x1 + 2, y1 + 4, x1 + 6, y1 + 4);
                g.drawLine(x1 + 4, y1 + 2, x1 + 4, y1 + 6);
            }

            @Override
            public int getIconWidth()
            {
                return 10;
            }

            @Override
            public int getIconHeight()
            {
                return 8;
            }
        };

        private Icon minusIcon = new Icon()
        {
            @Override
            public void paintIcon(Component c, Graphics g, int x, int y)
            {
                int x1 = x;
                int y1 = y;
                int w = 9;
                int h = 9;
                g.setColor(Color.WHITE);
                g.fillRect(x1, y1, w - 1, h - 1);
                g.setColor(Color.GRAY);
                g.drawRect(x1, y1, w - 1, h - 1);

                g.setColor(Color.BLACK);
                // Same box as the plus icon but with only the horizontal bar.
                g.drawLine(x1 + 2, y1 + 4, x1 + 6, y1 + 4);
            }

            @Override
            public int getIconWidth()
            {
                return 10;
            }

            @Override
            public int getIconHeight()
            {
                return 8;
            }
        };

        // BasicTreeUI asks for these when it paints expand controls, so returning the custom icons
        // replaces the defaults: minus for an expanded node and plus for a collapsed one.
        public Icon getExpandedIcon()
        {
            return minusIcon;
        }

        public Icon getCollapsedIcon()
        {
            return plusIcon;
        }

        protected void paintHorizontalLine(Graphics g, JComponent c, int y, int left, int right)
        {
            // Makes the clip one pixel taller so the dashed line can reach one row past the
            // current clip, then puts the original clip back so later painting is not affected.
            Rectangle r = g.getClipBounds();
            g.setClip(r.x, r.y, r.width, r.height + 1);
            drawDashedHorizontalLine(g, y, left, right);
            g.setClip(r);
        }

        protected void paintVerticalLine(Graphics g, JComponent c, int x, int top, int bottom)
        {
            Rectangle r = g.getClipBounds();
            g.setClip(r.x, r.y, r.width, r.height + 1);
            // The vertical dash runs one pixel past each end so it meets the horizontal
            // connectors.
            drawDashedVerticalLine(g, x, top - 1, bottom + 1);
            g.setClip(r);
        }
    };

    /**
     * Starts from the default label renderer and then overrides text, icon, colour and font for
     * nodes that carry a record ID.
     */
    private TreeCellRenderer treeCellRenderer = new DefaultTreeCellRenderer()
    {
        @Override
        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel,
            boolean expanded, boolean leaf, int row, boolean hasFocus)
        {
            // Only the model's RecordNode and RecordNodeStub kinds carry an ID; any other value
            // leaves recordID null and gets no icon.
            RecordID recordID = null;
            if (value instanceof RecordTreeTableModel.RecordNode) {
                RecordTreeTableModel.RecordNode recordNode = (RecordTreeTableModel.RecordNode)value;
                recordID = recordNode.getRecordID();
            }
            else if (value instanceof RecordTreeTableModel.RecordNodeStub) {
                RecordTreeTableModel.RecordNodeStub recordNode = (RecordTreeTableModel.RecordNodeStub)value;
                recordID = recordNode.getRecordID();
            }

            // The superclass call comes first because it sets the label from the value and
            // selection state; the record-specific settings below must overwrite what it sets.
            super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);

            if (recordID != null) {
                Record record = TrackerSession.getInstance().getRecord(recordID);
                // Both font branches exist because one renderer component paints every row;
                // without the PLAIN branch, a bold font from a highlighted row would carry over to
                // the next row drawn.
                if (highlightRecords != null) {
                    if (highlightRecords.contains(recordID)) {
                        setFont(getFont().deriveFont(Font.BOLD));
                    }
                    else {
                        setFont(getFont().deriveFont(Font.PLAIN));
                    }
                }

                // If the session has no record for the ID, the text and icon stay as the
                // superclass set them.
                if (record != null) {
                    setText(record.getName());
                    setIcon(record.getType().image().imageIcon());
                    setForeground(RecordCellRenderer.calculateRecordForegroundColor(record, sel));
                }
            }
            else {
                setIcon(null);
            }

            return this;
        }
    };

    /**
     * Created once in the constructor and reused; setRecords reloads it and installs it as the
     * tree's model.
     */
    protected RecordTreeTableModel treeModel;
    /**
     * Null means highlighting is off and the renderer leaves fonts as they are; otherwise it holds
     * a HashSet copy, so the renderer's contains check does not scan a list.
     */
    protected Collection<RecordID> highlightRecords;

    protected RecordTree()
    {
        // The indents are set after setUI because installing a BasicTreeUI loads its default
        // indents, which would overwrite values set before.
        setUI(ui);
        ui.setLeftChildIndent(7);
        ui.setRightChildIndent(12);
        setBackground(Color.WHITE);

        // Starts with an empty record list so the model exists before any setRecords call; the
        // tree does not use it until setRecords calls setModel.
        treeModel = new RecordTreeTableModel(new ArrayList<RecordID>());
        treeModel.addColumn(RecordColumnSettings.RECORD_TREE_NAME);

        // The root is hidden but handles are shown, so top-level records are the first rows and
        // still get expand handles.
        setRootVisible(false);
        setShowsRootHandles(true);

        setCellRenderer(treeCellRenderer);
    }

    public RecordTreeTableModel getRecordTreeTableModel()
    {
        return treeModel;
    }

    /**
     * Searches the whole model from its root regardless of what is expanded; a null ID returns
     * false before the search, because nodeHasRecord calls equals on the ID.
     */
    public boolean hasRecord(RecordID recordID)
    {
        if (recordID == null) {
            return false;
        }

        return nodeHasRecord(treeModel.getRoot(), recordID);
    }

    private boolean nodeHasRecord(Object node, RecordID recordID)
    {
        // Depth-first: each node is checked before its children, so the root is tested too, and
        // the search stops at the first match.
        if (recordID.equals(treeModel.getRecordID(node))) {
            return true;
        }

        int childCount = treeModel.getChildCount(node);

        for (int i = 0; i < childCount; ++i) {
            Object childNode = treeModel.getChild(node, i);
            if (nodeHasRecord(childNode, recordID)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Expands all nodes in the tree table.
     */
    public void expandAll()
    {
        expandAll(true);
    }

    /**
     * Collapses all nodes in the tree table.
     */
    public void collapseAll()
    {
        expandAll(false);
    }

    private void expandAll(boolean expand)
    {
        // Uses getModel rather than treeModel, so it walks whichever model the tree currently has.
        Object root = getModel().getRoot();
        expandAll(new TreePath(root), expand);
    }

    /**
     * Expands or collapses all treePaths below and including the given one.
     *
     * @param parent A treePath
     * @param expand true to expand, false to collapse
     */
    private void expandAll(TreePath parent, boolean expand)
    {
        // Traverse children
        Object node = parent.getLastPathComponent();
        // Children are handled before their parent. When collapsing, this closes the deepest paths
        // first, because collapsing a child after its parent would expand the parent again to keep
        // the child viewable.
        int childCount = getModel().getChildCount(node);

        if (childCount >= 0) {
            for (int i = 0; i < childCount; i++) {
                Object n = getModel().getChild(node, i);
                TreePath path = parent.pathByAddingChild(n);
                expandAll(path, expand);
            }
        }

        // Expansion or collapse of treePaths
        if (expand) {
            // expandPath has no effect on leaf paths and also expands every ancestor, so the calls
            // at leaf level do nothing and the calls at inner levels leave the whole chain open.
            expandPath(parent);
        }
        else {
            collapsePath(parent);
        }
    }

    /**
     * Expands the tree below and including any nodes along the path to
     * root from the specified row.
     *
     * @param row Top level row to expand
     */
    public void expandBelowRow(int row)
    {
        // getPathForRow returns null for a row that is not visible, so row must be a row currently
        // shown.
        Object node = getPathForRow(row).getLastPathComponent();
        List<TreePath> paths = getLeafPaths(node);

        for (TreePath path : paths) {
            // Expanding the parent path of each leaf opens every branch below the node, together
            // with its ancestors.
            expandPath(path);
        }
    }

    /**
     * Collapse the tree below and including any nodes along the path to
     * root from the specified row.
     *
     * @param row Top level row to touch
     */
    public void collapseBelowRow(int row)
    {
        // As in expandBelowRow, row must be a visible row or getPathForRow returns null.
        Object node = getPathForRow(row).getLastPathComponent();
        List<TreePath> paths = getIntermediateChildPaths(node);

        // Sort from longest to shortest path length to ensure we
        // collapse from the leaf nodes up
        Comparator<TreePath> pathLengthComparator =  new Comparator<TreePath>()
        {
            public int compare(TreePath o1, TreePath o2)
            {
                // Negating the comparison puts longer paths first; for example, path counts 2, 4,
                // 3 sort to 4, 3, 2. This matters because collapsePath makes the path viewable, so
                // collapsing a child after its parent would expand the parent again.
                return - Integer.valueOf(o1.getPathCount()).compareTo(o2.getPathCount());
            }
        };

        Collections.sort(paths, pathLengthComparator);

        for (TreePath path : paths) {
            collapsePath(path);
        }
    }

    /**
     * Depth-first search that returns the nodes from startNode down to node, both included, or
     * null if node is not below startNode. Nodes are matched by identity. The list is built by
     * adding each ancestor at the front as the recursion returns; for R with child A and
     * grandchild B, the result grows from [B] to [A, B] to [R, A, B].
     */
    private List<Object> getPathToNode(Object startNode, Object node)
    {
        List<Object> path = null;

        if (startNode == node) {
            path = new ArrayList<Object>();
            path.add(startNode);
        }
        else {
            int childCount = getModel().getChildCount(startNode);

            if (childCount > 0) {
                for (int i = 0; i < childCount; ++i) {
                    Object childNode = getModel().getChild(startNode, i);
                    path = getPathToNode(childNode, node);

                    if (path != null) {
                        path.add(0, startNode);
                        break;
                    }
                }
            }
        }

        return path;
    }

    /**
     * For each leaf below node, returns the path to that leaf's parent, because expanding a leaf
     * path does nothing; for example, leaf B with path [R, A, B] gives [R, A]. Leaves that cannot
     * be reached from the root add nothing.
     */
    private List<TreePath> getLeafPaths(Object node)
    {
        ArrayList<TreePath> paths = new ArrayList<TreePath>();

        if (getModel().isLeaf(node)) {
            List<Object> path = getPathToNode(getModel().getRoot(), node);

            if (path != null && path.size() > 0) {
                path.remove(path.size() - 1);
                paths.add(new TreePath(path.toArray()));
            }
        }
        else {
            int childCount = getModel().getChildCount(node);

            for (int i = 0; i < childCount; ++i) {
                Object childNode = getModel().getChild(node, i);
                paths.addAll(getLeafPaths(childNode));
            }
        }

        return paths;
    }

    /**
     * Builds the paths that collapseBelowRow closes: each inner node adds its own full path, and
     * each leaf adds its parent's path. The list can contain the same path more than once.
     */
    private List<TreePath> getIntermediateChildPaths(Object node)
    {
        ArrayList<TreePath> paths = new ArrayList<TreePath>();

        if (getModel().isLeaf(node)) {
            List<Object> path = getPathToNode(getModel().getRoot(), node);

            if (path != null && path.size() > 0) {
                Object removed = null;
                // The first pass removes node itself, which is the last element, so the loop ends
                // after one step and adds only the parent path: for [R, A, B] and node B it adds
                // [R, A].
                while (removed != node && path.size() > 0) {
                    removed = path.remove(path.size() - 1);
                    paths.add(new TreePath(path.toArray()));
                }
            }
        }
        else {
            // An inner node adds its own path, including the starting node, so the row's own node
            // is collapsed too.
            List<Object> nodePath = getPathToNode(getModel().getRoot(), node);

            if (nodePath != null && nodePath.size() > 0) {
                paths.add(new TreePath(nodePath.toArray()));
            }

            int childCount = getModel().getChildCount(node);

            for (int i = 0; i < childCount; ++i) {
                Object childNode = getModel().getChild(node, i);
                paths.addAll(getIntermediateChildPaths(childNode));
            }
        }

        return paths;
    }

    /**
     * Specify the comparators that will be used to sort the data.
     */
    public void setComparator(Comparator comparator)
    {
        // not implemented
    }

    public void setExclusionList(List<RecordID> exclusionList)
    {
        treeModel.setExclusionList(exclusionList);
    }

    public void setHighlightRecords(List<RecordID> recordIDs)
    {
        // Copies into a HashSet so later changes to the caller's list do not change the
        // highlighting; a null list turns highlighting off.
        highlightRecords = recordIDs == null ? null : new HashSet(recordIDs);
    }

    /**
     * Populates the tree table with the specified records.
     */
    public void setRecords(List<RecordID> recordIDs)
    {
        // Saves the expansion as record IDs because setModel throws away the tree's expanded
        // paths; the IDs are looked up again in the reloaded model afterwards.
        List<RecordID> expandedState = getTreeExpansionState();

        getRecordTreeTableModel().setRecordList(recordIDs);
        treeModel.setRecordList(recordIDs);

        // Sorts by column index 0 before setModel, so the tree builds its rows in the sorted
        // order.
        treeModel.sortNodes(0);
        setModel(treeModel);

        setTreeExpansionState(expandedState);
    }

    /**
     * A convenience API for getting the first selected record.
     */
    @Override
    public RecordID getSelectedRecord()
    {
        // Takes the first entry of getSelectedRecords, which follows the order of
        // getSelectionRows; returns null when nothing is selected.
        List<RecordID> records = getSelectedRecords();

        if (records.size() > 0) {
            return records.get(0);
        }

        return null;
    }

    /**
     * Set the selected record.  This API is provided as a convenience if only one record is desired selected,
     * otherwise use setSelectedRecords.
     */
    @Override
    public void setSelectedRecord(RecordID recordID)
    {
        // A null ID gives an empty list, which just clears the selection.
        ArrayList<RecordID> records = new ArrayList<RecordID>();
        
        if (recordID != null) {
            records.add(recordID);
        }
        setSelectedRecords(records);
    }

    /**
     * Gets the selected records.
     */
    public List<RecordID> getSelectedRecords()
    {
        List<RecordID> selectedRecords = new ArrayList<RecordID>();
        // getSelectionRows returns null when nothing is selected, which leaves the returned list
        // empty.
        int[] selectedRows = getSelectionRows();

        if (selectedRows != null) {
            for (int row : selectedRows) {
                TreePath path = getPathForRow(row);
                selectedRecords.add(treeModel.getRecordID(path.getLastPathComponent()));
            }
        }

        return selectedRecords;
    }

    /**
     * Sets the selected records.
     */
    @Override
    public void setSelectedRecords(List<RecordID> selectedRecords)
    {
        TreeSelectionModel model = getSelectionModel();
        // The selection is cleared first, so only the given records are selected afterwards; the
        // list must not be null, and IDs with no path in the model are skipped.
        model.clearSelection();

        for (RecordID recordID : selectedRecords) {
            TreePath path = treeModel.findRecordIDPath(recordID);
            if (path != null) {
                // expandPath also expands every ancestor, so each selected record's row becomes
                // visible.
                expandPath(path);
                getRowForPath(path);
                model.addSelectionPath(path);
            }
        }
    }

    /**
     * Returns list of record ids representing the expanded state of the tree.
     *
     * @return List of expanded record IDs
     */
    public List<RecordID> getTreeExpansionState()
    {
        ArrayList<RecordID> expandedPaths = new ArrayList<RecordID>();
        // getExpandedDescendants returns null when the root path is not expanded, which is why the
        // loop checks for null.
        Enumeration<TreePath> enumeration
            = getExpandedDescendants(new TreePath(getRecordTreeTableModel().getRoot()));

        while (enumeration != null && enumeration.hasMoreElements()) {
            TreePath treePath = enumeration.nextElement();
            Object lastNode = treePath.getLastPathComponent();

            // Only RecordNode entries with a non-null ID are recorded; other node kinds are
            // skipped.
            if (lastNode instanceof RecordTreeTableModel.RecordNode) {
                RecordTreeTableModel.RecordNode recordNode
                    = (RecordTreeTableModel.RecordNode)lastNode;

                RecordID recordID = recordNode.getRecordID();

                if (recordID != null) {
                    expandedPaths.add(recordID);
                }
            }
        }

        return expandedPaths;
    }

    /**
     * Sets the tree expansion state. List of record ID's identify which nodes
     * should be expanded.
     */
    public void setTreeExpansionState(List<RecordID> records)
    {
        if (records != null) {
            for (RecordID recordID : records) {
                // IDs that have no path in the current model are skipped; expandPath also opens
                // the ancestors of each path it finds.
                TreePath path = getRecordTreeTableModel().findRecordIDPath(recordID);

                if (path != null) {
                    expandPath(path);
                }
            }
        }
    }
}
