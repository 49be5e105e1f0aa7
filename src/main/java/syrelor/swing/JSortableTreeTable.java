package syrelor.swing;

import syrelor.client.controller.LocalSettings;
import syrelor.client.controller.TrackerSession;
import syrelor.client.view.widgets.RecordCellRenderer;
import syrelor.client.view.widgets.RecordTreeTableModel;
import syrelor.data.record.Record;
import syrelor.util.ColorTableManager;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;

import javax.swing.AbstractCellEditor;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.plaf.basic.BasicTreeUI;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * JTable whose tree column is drawn by one JTree sharing the table's row selection; pressing a
 * header sorts by that column, and pressing the same column again flips the order.
 */
public class JSortableTreeTable extends JTable {
	private transient TreeTableModel originalModel = null;

	private int lastSortColumn = -1;

	private int reverseCount = 0;

	private List<Integer> sortList = new ArrayList<Integer>();

	private TreeTableModelAdapter modelAdapter = null;

	protected TreeTableCellRenderer tree;

	public JSortableTreeTable(TreeTableModel treeTableModel, String tableName) {
		super();
		setName(tableName);
		// Replaces the empty list with the order saved under this table name, so a sort chosen
		// earlier is reused.
		sortList = LocalSettings.getColumnSortOrder(tableName);

		this.tree = new TreeTableCellRenderer(treeTableModel);

		tree.setRootVisible(false);
		// Tree rows must be as tall as table rows so tree row i lies at the same y as table row i;
		// convertEvent and paint rely on this.
		tree.setRowHeight(getRowHeight());
		tree.setShowsRootHandles(true);

		originalModel = treeTableModel;

		// The table's model is this adapter, not treeTableModel; getNodeForRow maps table rows
		// through it.
		modelAdapter = treeTableModel.createTreeTableModelAdapter(tree);

		super.setModel(modelAdapter);

		// The tree selection model has no setSelectionModel of its own, so the call reaches this
		// table and makes it use the tree's internal list selection model; a row selected in
		// either is selected in both.
		tree.setSelectionModel(new DefaultTreeSelectionModel() {
			// Share the tree's list selection model with the table
			{
				setSelectionModel(listSelectionModel);
			}
		});

		tree.setRowHeight(getRowHeight());

		// Columns whose class is TreeTableModel are painted and edited by the tree itself.
		setDefaultRenderer(TreeTableModel.class, tree);
		setDefaultEditor(TreeTableModel.class, new TreeTableCellEditor());

		setShowGrid(false);
		// Zero spacing keeps the tree's painting flush with the cell rectangle.
		setIntercellSpacing(new Dimension(0, 0));

		// Both listener fields are initialized before this body runs, so neither is null here.
		addMouseListener(treeMouseHandler);
		JTableHeader header = getTableHeader();
		header.addMouseListener(headerListener);
	}

	public TreeTableModel getOriginalTreeTableModel() {
		return originalModel;
	}

	/**
	 * Hook for subclasses to show a popup menu; does nothing by default.
	 */
	public void doPopup(MouseEvent e) {
	}

	private transient MouseListener headerListener = new MouseAdapter() {
		@Override
		public void mousePressed(MouseEvent e) {
			JTableHeader header = getTableHeader();
			// Only a plain left press that the header reports as a column drag sorts; Alt, Ctrl,
			// Shift or a popup trigger never sort.
			if (header.getDraggedColumn() != null && e.getButton() == MouseEvent.BUTTON1
					&& !e.isPopupTrigger()
					&& !e.isAltDown() && !e.isControlDown() && !e.isShiftDown()) {
				int col = header.columnAtPoint(e.getPoint());
				// Stored as a model index so the saved order still names the same column after
				// columns are moved.
				int sortCol = header.getTable().convertColumnIndexToModel(col);
				header.repaint();
				// Ends an edit before the sort moves its row.
				if (header.getTable().isEditing()) {
					header.getTable().getCellEditor().stopCellEditing();
				}
				sortColumn(sortCol);
			}
			else if (e.isPopupTrigger()) {
				// Do a context insensitive popup.
				doPopup(e);
			}
		}

		@Override
		public void mouseReleased(MouseEvent e) {
			JTableHeader header = getTableHeader();
			header.columnAtPoint(e.getPoint());
			header.repaint();
			if (e.isPopupTrigger()) {
				// Do a context insensitive popup.
				doPopup(e);
			}
		}
	};

	public void expandAll() {
		expandAll(true);
	}

	public void collapseAll() {
		expandAll(false);
	}

	private void expandAll(boolean expand) {
		Object root = tree.getModel().getRoot();

		// Traverse tree from root
		expandAll(new TreePath(root), expand);
	}

	/**
	 * Children are handled before their parent. JTree.expandPath has no effect on a leaf, and
	 * collapsing children first leaves them closed when the parent is reopened.
	 */
	private void expandAll(TreePath parent, boolean expand) {
		Object node = parent.getLastPathComponent();

		int childCount = tree.getModel().getChildCount(node);

		if (childCount >= 0) {
			for (int i = 0; i < childCount; i++) {
				Object n = tree.getModel().getChild(node, i);
				TreePath path = parent.pathByAddingChild(n);
				expandAll(path, expand);
			}
		}

		// Expansion or collapse must be done bottom-up
		if (expand) {
			tree.expandPath(parent);
		}
		else {
			tree.collapsePath(parent);
		}
	}

	/**
	 * Expands the parent of every leaf under the row's node; expandPath also opens each ancestor,
	 * so the whole subtree ends up open.
	 */
	public void expandBelowRow(int row) {
		// Expand down the nodes hierarchy, so it starts all the leaf node expanded
		Object node = getNodeForRow(row);
		List<TreePath> paths = getLeafPaths(node);
		for (TreePath p : paths) {
			tree.expandPath(p);
		}
	}

	/**
	 * Paths are collapsed deepest first, so every path is collapsed before its ancestor and the
	 * subtree stays closed when reopened.
	 */
	public void collapseBelowRow(int row) {
		// Collapse up the nodes hierarchy, so it starts from leaf node collapsing upward
		Object node = getNodeForRow(row);
		List<TreePath> paths = getIntermediateChildPaths(node);

		// Comparator to sort innermost paths first
		Comparator<TreePath> pathLengthComparator = new Comparator<TreePath>() {
			public int compare(TreePath o1, TreePath o2) {
				// Negated so longer paths sort first, e.g. counts 4 and 2 give -1 and the 4-long
				// path comes first; the sort is stable, so equal lengths keep their order.
				return -Integer.valueOf(o1.getPathCount()).compareTo(Integer.valueOf(o2.getPathCount()));
			}
		};

		Collections.sort(paths, pathLengthComparator);
		for (TreePath p : paths) {
			tree.collapsePath(p);
		}
	}

	/**
	 * Returns path (inclusive) from start node to node plus the node. If the two nodes are the same,
	 * then a list holding only that node is returned. If one of nodes cannot be found, the return will
	 * be null.
	 */
	private List<Object> getPathToNode(Object startNode, Object node) {
		// Depth-first search by identity (==), not equals. The path is built as the recursion
		// unwinds, e.g. root→A→B gives [B], then [A, B], then [root, A, B].
		List<Object> path = null;
		if (startNode == node) {
			path = new ArrayList<Object>();
			path.add(startNode);
		}
		else {
			int childCount = tree.getModel().getChildCount(startNode);

			if (childCount > 0) {
				for (int i = 0; i < childCount; i++) {
					Object childNode = tree.getModel().getChild(startNode, i);
					path = getPathToNode(childNode, node);
					if (path != null) {
						path.add(0, startNode);
						return path;
					}
				}
			}
			else {
				return path;
			}
		}
		return path;
	}

	/**
	 * Returns list of the paths to the parents of all the leaves under and including node.
	 */
	private List<TreePath> getLeafPaths(Object node) {
		ArrayList<TreePath> paths = new ArrayList<TreePath>();
		// If we're a leaf (nothing below) then build path to this node's parent
		if (tree.getModel().isLeaf(node)) {
			List<Object> path = getPathToNode(tree.getModel().getRoot(), node);
			if (path != null && path.size() > 0) {
				// Drops the leaf so the path ends at its parent; sibling leaves add the same
				// parent path again.
				path.remove(path.size() - 1);
				paths.add(new TreePath(path.toArray()));
			}
		}
		else {
			int childCount = tree.getModel().getChildCount(node);
			for (int i = 0; i < childCount; i++) {
				Object childNode = tree.getModel().getChild(node, i);
				paths.addAll(getLeafPaths(childNode));
			}
		}
		return paths;
	}

	/**
	 * Returns list of paths for each node until parent node is reached.
	 */
	private List<TreePath> getIntermediateChildPaths(Object node) {
		ArrayList<TreePath> paths = new ArrayList<TreePath>();
		// If we're a leaf (nothing below) then build path to this node
		if (tree.getModel().isLeaf(node)) {
			List<Object> path = getPathToNode(tree.getModel().getRoot(), node);
			if (path != null && path.size() > 0) {
				Object removed = null;
				// The first element removed is the leaf itself, so each leaf adds only its
				// parent's path.
				while (removed != node && path.size() > 0) {
					removed = path.remove(path.size() - 1);
					paths.add(new TreePath(path.toArray()));
				}
			}
		}
		else {
			List<Object> nodePath = getPathToNode(tree.getModel().getRoot(), node);
			if (nodePath != null && nodePath.size() > 0) {
				paths.add(new TreePath(nodePath.toArray()));
			}
			int childCount = tree.getModel().getChildCount(node);
			for (int i = 0; i < childCount; i++) {
				Object childNode = tree.getModel().getChild(node, i);
				paths.addAll(getIntermediateChildPaths(childNode));
			}
		}
		return paths;
	}

	/**
	 * Reverses the order of the nodes in the model, keeping expanded paths expanded.
	 */
	protected void reverse() {
		TreeTableModel model = getOriginalTreeTableModel();
		// Expanded paths are captured before the reorder and expanded again after it, so nodes
		// that were open stay open; the enumeration is null when nothing is expanded.
		Enumeration<TreePath> expanded = tree.getExpandedDescendants(new TreePath(model.getRoot()));
		if (model instanceof SortableTreeTableModel) {
			((SortableTreeTableModel) model).reverseNodes();
		}
		if (expanded != null) {
			while (expanded.hasMoreElements()) {
				TreePath path = expanded.nextElement();
				tree.expandPath(path);
			}
		}
	}

	protected void doSort() {
		// With no sort columns nothing runs, including the reversal.
		if (sortList.size() > 0) {
			TreeTableModel model = getOriginalTreeTableModel();
			Enumeration<TreePath> expanded = tree.getExpandedDescendants(new TreePath(model.getRoot()));
			if (model instanceof SortableTreeTableModel) {
				((SortableTreeTableModel) model).sortNodes(sortList);
			}
			if (expanded != null) {
				while (expanded != null && expanded.hasMoreElements()) {
					TreePath path = expanded.nextElement();
					tree.expandPath(path);
				}
			}
			// Every sort starts fresh, so only the parity of clicks counts: three clicks on one
			// column give reversed, normal, reversed.
			if (reverseCount % 2 == 1) {
				reverse();
			}
		}
	}

	protected void sortColumn(int column) {
		// A new column moves to the front of the list and the others keep their order behind it,
		// e.g. [2, 0] with column 0 pressed becomes [0, 2].
		if ((column >= 0) && (column != lastSortColumn)) {
			int index = sortList.indexOf(column);
			if (index >= 0) {
				sortList.remove(index);
			}
			sortList.add(0, column);
			LocalSettings.putColumnSortOrder(getName(), sortList);
			lastSortColumn = column;
			reverseCount = 0;
		}
		else if ((column == lastSortColumn) || column == -1) {
			if (lastSortColumn >= 0) {
				reverseCount++;
			}
		}
		doSort();
	}

	public void setTreeCellRenderer(TreeCellRenderer renderer) {
		tree.setCellRenderer(renderer);
	}

	/**
	 * This overridden method returns -1 as the editing row if the editing column is the one displaying
	 * the tree.
	 */
	@Override
	public int getEditingRow() {
		// For the tree column no editing row is reported, so the tree, which spans the whole
		// table, is not placed as one row's editor.
		return (getColumnClass(editingColumn) == TreeTableModel.class) ? -1 : editingRow;
	}

	private transient MouseListener treeMouseHandler = new MouseAdapter() {
		@Override
		public void mousePressed(MouseEvent e) {
			if (isInsideTree(e)) {
				// A press or click with a count of exactly 2 is not forwarded, so the tree never
				// receives a double click and its default toggle on a double click does not fire;
				// the release always is.
				if (e.getClickCount() != 2) {
					tree.dispatchEvent(convertEvent(e));
				}
			}
		}

		@Override
		public void mouseReleased(MouseEvent e) {
			if (isInsideTree(e)) {
				tree.dispatchEvent(convertEvent(e));
			}
		}

		@Override
		public void mouseClicked(MouseEvent e) {
			if (isInsideTree(e)) {
				if (e.getClickCount() != 2) {
					tree.dispatchEvent(convertEvent(e));
				}
			}
		}

		@Override
		public void mouseEntered(MouseEvent e) {
			if (isInsideTree(e)) {
				tree.dispatchEvent(convertEvent(e));
			}
		}

		@Override
		public void mouseExited(MouseEvent e) {
			if (isInsideTree(e)) {
				tree.dispatchEvent(convertEvent(e));
			}
		}

		/**
		 * Returns true if the mouse event is inside one of the TreeTableModel columns, false otherwise.
		 */
		protected boolean isInsideTree(MouseEvent e) {
			int column = columnAtPoint(e.getPoint());
			// columnAtPoint gives -1 outside every column.
			if (column > -1) {
				Class columnClass = getColumnClass(column);
				if (columnClass != null) {
					return columnClass.equals(TreeTableModel.class);
				}
			}
			return false;
		}

		/**
		 * This method rewires all the <code>MouseEvent</code>s going to the table to be dispatched to the
		 * tree instead.
		 */
		protected MouseEvent convertEvent(MouseEvent e) {
			// Translate the point from table cell coordinates into tree coordinates.
			int column = columnAtPoint(e.getPoint());
			int row = rowAtPoint(e.getPoint());
			// Example: with the tree column at x=120, an event at x=130 reaches the tree at x=10.
			// dy is 0 while row heights match; below the last row the tree has no bounds, so only
			// x is shifted.
			Rectangle tableCellRect = getCellRect(row, column, false);
			Rectangle treeCellRect = tree.getRowBounds(row);
			int dx = 0;
			if (tableCellRect != null) {
				dx = -tableCellRect.x;
			}
			int dy = 0;
			if (tableCellRect != null && treeCellRect != null) {
				dy = treeCellRect.y - tableCellRect.y;
			}
			int x = e.getX() + dx;
			int y = e.getY() + dy;
			return new MouseEvent(
					tree,
					e.getID(),
					e.getWhen(),
					e.getModifiers(),
					x, y,
					e.getClickCount(),
					e.isPopupTrigger()
					);
		}
	}; // End of mouseHandler

	/**
	 * TreeTableCellRenderer extends a JTree and implements a TableCellRenderer version of a tree, for use
	 * in the table cells.
	 */
	public class TreeTableCellRenderer extends JTree implements TableCellRenderer {
		/**
		 * The <code>visibleRow</code> is needed to fix a display problem when your tree uses the
		 * <code>DefaultTreeCellRenderer</code>. When the <code>DefaultTreeCellRenderer</code> draws the
		 * selected in it's paintComponent method it does not use the <code>getBounds()</code> of it's
		 * parent tree to determine the full horizontal area it's highlighting. The
		 * <code>DefaultTreeCellRenderer</code> highlights from cell.lastCol to cell.firstCol of the
		 * selected row.
		 */
		protected int visibleRow;

		/**
		 * Customized BasicTreeUI with plus/minus handle icons and dashed tree lines.
		 */
		protected BasicTreeUI ui = new BasicTreeUI() {
			// Plus icon.
			private Icon plusIcon = new Icon() {
				// Box drawn 8×8 pixels; the bars run from offset 2 to 6 and cross at offset 4. The
				// minus icon draws the same box without the vertical bar.
				public void paintIcon(Component c, Graphics g, int x, int y) {
					int x1 = x, y1 = y, w = 9, h = 9;
					g.setColor(Color.WHITE);
					g.fillRect(x1, y1, w - 1, h - 1);
					g.setColor(Color.GRAY);
					g.drawRect(x1, y1, w - 1, h - 1);
					g.setColor(Color.BLACK);
					g.drawLine(x1 + 2, y1 + h / 2, x1 + w - 3, y1 + h / 2);
					g.drawLine(x1 + w / 2, y1 + 2, x1 + w / 2, y1 + h - 3);
				}

				public int getIconWidth() {
					return 10;
				}

				public int getIconHeight() {
					return 8;
				}
			};
			// Minus icon.
			private Icon minusIcon = new Icon() {
				public void paintIcon(Component c, Graphics g, int x, int y) {
					int x1 = x, y1 = y, w = 9, h = 9;
					g.setColor(Color.WHITE);
					g.fillRect(x1, y1, w - 1, h - 1);
					g.setColor(Color.GRAY);
					g.drawRect(x1, y1, w - 1, h - 1);
					g.setColor(Color.BLACK);
					g.drawLine(x1 + 2, y1 + h / 2, x1 + w - 3, y1 + h / 2);
				}

				public int getIconWidth() {
					return 10;
				}

				public int getIconHeight() {
					return 8;
				}
			};

			/**
			 * Returns the <code>Icon</code> for the open node.
			 * 
			 * @return the value of the <code>expandedIcon</code> property.
			 */
			@Override
			public Icon getExpandedIcon() {
				return minusIcon;
			}

			/**
			 * Returns the <code>Icon</code> for the closed node.
			 */
			@Override
			public Icon getCollapsedIcon() {
				return plusIcon;
			}

			@Override
			protected void paintHorizontalLine(Graphics g, JComponent c, int y, int left, int right) {
				Rectangle r = g.getClipBounds();
				// Need to hack the clip since BasicTreeUI sometimes draws from y -1 to y +1 which results
				// in lines being skipped
				g.setClip(r.x, r.y, r.width, r.height + 1);
				drawDashedHorizontalLine(g, y, left, right);
				g.setClip(r);
			}

			@Override
			protected void paintVerticalLine(Graphics g, JComponent c, int x, int top, int bottom) {
				Rectangle r = g.getClipBounds();
				// The line is lengthened by one pixel at each end, and the clip is grown by one
				// pixel so the lower end shows.
				g.setClip(r.x, r.y, r.width, r.height + 1);
				drawDashedVerticalLine(g, x, top - 1, bottom + 1);
				g.setClip(r);
			}
		};

		/**
		 * Constructor
		 * 
		 * @param model
		 *          of the TreeModel
		 */
		public TreeTableCellRenderer(TreeModel model) {
			super(model);
			// The UI is installed before the indents are set because they are set on that same
			// instance.
			setUI(ui);
			ui.setLeftChildIndent(7);
			ui.setRightChildIndent(12);
		}

		/**
		 * Sets the bounds of this <code>Component</code>. This implementation ignores the given y and
		 * height, placing the tree at the top and making it as tall as the table.
		 * 
		 * @param x
		 *          the X coordinate of the upper left corner of this <code>Component</code>
		 * @param y
		 *          the Y coordinate of the upper left corner of this <code>Component</code>
		 * @param w
		 *          the width of this <code>Component</code>
		 * @param h
		 *          the height of this <code>Component</code>
		 * @see java.awt.Component#setBounds(int, int, int, int)
		 */
		@Override
		public void setBounds(int x, int y, int w, int h) {
			super.setBounds(x, 0, w, JSortableTreeTable.this.getHeight());
		}

		/**
		 * Clears the row from the last visible column to the width of the table before doing the paint.
		 * 
		 * @param gk
		 *          The Graphics of the component being painted
		 */
		@Override
		public void paint(Graphics gk) {
			// Drawing on a copy keeps the translate and clip off the caller's Graphics.
			Graphics g = gk.create();
			Rectangle rect = getRowBounds(visibleRow);
			Rectangle bounds = g.getClipBounds();
			int x2 = getWidth();
			int actualX2 = bounds.x + bounds.width;
			// Example: tree width 200 and clip x 0, width 200 give width 199, so the fill stops
			// one pixel short of the right edge.
			int width = (actualX2 >= x2) ? x2 - bounds.x - 1 : bounds.width;
			int height = JSortableTreeTable.this.getRowHeight() - 1;

			// Example: row height 16 and visibleRow 3 give rect.y 48, so row 3 is drawn at the top
			// of the cell.
			g.translate(0, -rect.y);
			g.clipRect(bounds.x, rect.y, width, height);

			g.setColor(getBackground());
			g.fillRect(bounds.x, rect.y, width, height);

			g.clipRect(bounds.x, rect.y, bounds.width, getRowHeight());
			super.paint(g);
		}

		/**
		 * getTableCellRendererComponent Returns the component that will be use as the cell renderer.
		 * 
		 * @param table
		 *          The parent JTable of the cell
		 * @param value
		 *          The value of the cell
		 * @param isSelected
		 *          True if the cell is selected
		 * @param hasFocus
		 *          True if the cell has focus
		 * @param row
		 *          The table row
		 * @param column
		 *          The table column
		 * @return this tree, prepared for painting the row
		 */
		public Component getTableCellRendererComponent(
				JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			Color backgroundColor = null;
			if (isSelected) {
				backgroundColor = table.getSelectionBackground();
			}
			else {
				backgroundColor = getRowColor(row);
			}
			// Stored so paint draws this row; node lookup below uses it too.
			visibleRow = row;

			/* Let the record adjust the background colour of unselected rows */
			if (!isSelected) {
				// Only unselected rows reach here, so isSelected is always false in the call
				// below.
				Object node = getNodeForRow(visibleRow);
				if (node instanceof RecordTreeTableModel.RecordNode) {
					Record dr = TrackerSession.getInstance().getDisplayableRecord(
							((RecordTreeTableModel.RecordNode) node).getRecordID());
					backgroundColor = RecordCellRenderer.calculateRecordBackgroundColor(backgroundColor, dr, isSelected);
				}
			}
			setBackground(backgroundColor);
			return this;
		}
	} // End of TreeTableCellRenderer

	// Color table cells in alternating row colors.
	public Color getRowColor(int row) {
		Color color = java.awt.Color.WHITE;
		// Odd rows get a slightly darker white, so rows alternate starting with plain white at row
		// 0.
		if (color != null && row % 2 != 0) {
			return ColorTableManager.adjustColor(color, 0.95);
		}

		return color;
	}

	public Object getNodeForRow(int row) {
		return modelAdapter.nodeForRow(row);
	}

	/**
	 * TreeTableCellEditor implementation. Component returned is the JTree.
	 */
	public class TreeTableCellEditor extends AbstractCellEditor implements TableCellEditor {
		/**
		 * Returns the Component for the editor. Only used for the column in the table with the tree.
		 * 
		 * @param table
		 *          The parent JTable of the cell
		 * @param value
		 *          The value of the cell
		 * @param isSelected
		 *          True if the cell is selected
		 * @param r
		 *          The table row
		 * @param c
		 *          The table column
		 * @return the tree
		 */
		public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected,
				int r, int c) {
			// The tree itself is placed in the edited cell, so clicks there still reach it.
			return tree;
		}

		public Object getCellEditorValue() {
			return null;
		}
	} // End of class TreeTableCellEditor
}
