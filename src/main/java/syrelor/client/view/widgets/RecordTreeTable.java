/*
 * Shows tracker records in a sortable Swing tree table. Column widths, renderers, visibility and
 * tooltips come from the RecordTreeTableModel's column settings. Hidden columns are pinned to zero
 * width, and their visibility is stored in LocalSettings under the table's component name and each
 * column's settings name. Ctrl+C copies the selected rows as tab-separated text, and selection and
 * expansion are kept by RecordID when the record list is reloaded. By default a pressed Enter key
 * is sent to registered ActionListeners as an action event. Drag and drop moves one record onto
 * another, saves the changed parent, owner, iteration or release field through the TrackerSession,
 * and then refreshes the tree.
 */
package syrelor.client.view.widgets;

import syrelor.awt.PatchedTransferHandler;
import syrelor.client.controller.LocalSettings;
import syrelor.client.controller.TrackerSession;
import syrelor.data.SystemConfiguration;
import syrelor.data.id.RecordID;
import syrelor.data.id.RecordIDTransfer;
import syrelor.data.record.Issue;
import syrelor.data.record.Iteration;
import syrelor.data.record.Project;
import syrelor.data.record.Record;
import syrelor.data.record.Release;
import syrelor.data.record.SubTask;
import syrelor.data.record.Task;
import syrelor.data.record.User;
import syrelor.data.search.IssueSearch;
import syrelor.data.search.IterationSearch;
import syrelor.data.search.ProjectSearch;
import syrelor.data.search.RecordSearch;
import syrelor.data.search.UserSearch;
import syrelor.swing.JSortableTreeTable;
import syrelor.swing.TreeTableModel;
import syrelor.util.ActionType;
import syrelor.util.CommonImage;
import syrelor.util.CommonString;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseMotionListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.EventListener;
import java.util.List;

import javax.swing.DropMode;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.TransferHandler;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;

/**
 * Subclasses pass a RecordTreeTableModel and a table name to the protected constructor. The model
 * is read back through getRecordTreeTableModel, which casts it, so it must stay a
 * RecordTreeTableModel.
 */
public abstract class RecordTreeTable extends JSortableTreeTable
{

    // ______________________________________________________________________
    // Constructors
    
    protected RecordTreeTable(RecordTreeTableModel model, String tableName)
    {
        // initColumns reads the model's column settings right after this call, so the model must
        // already hold its column definitions when it is passed in.
        super(model,tableName);
        // 18 pixels is only the starting height; MultiLineCellRenderer later changes the height of
        // individual rows.
        this.setRowHeight(18);
        setTreeCellRenderer(new RecordNodeCellRenderer());
        this.setShowVerticalLines(false);
        this.setShowHorizontalLines(false);

        // initColumns runs before the class default renderers below are installed. A column that
        // has its own renderer in ColumnSettings gets it wrapped in a RecordCellRenderer there;
        // other columns fall back to these defaults.
        this.initColumns();

        // Set default renderers
        this.setDefaultRenderer(Boolean.class, new RecordCellRenderer(Boolean.class));
        // Like the Boolean line above, each RecordCellRenderer(Class) is built before its
        // setDefaultRenderer call. It therefore captures and wraps the default renderer already
        // registered for that class; building it after the call would wrap the previous wrapper
        // instead.
        this.setDefaultRenderer(String.class, new RecordCellRenderer(String.class));
        this.setDefaultRenderer(Number.class, new RecordCellRenderer(Number.class));
        this.setDefaultRenderer(Date.class, new RecordCellRenderer(Date.class));
        this.setDefaultRenderer(Image.class, new RecordCellRenderer(Image.class));
        this.setDefaultRenderer(Icon.class, new RecordCellRenderer(Icon.class));
        this.setDefaultRenderer(ImageIcon.class, new RecordCellRenderer(ImageIcon.class));
        // MultiLineString is an empty marker type. Columns whose model class is MultiLineString
        // get the wrapping text-area renderer, which also changes row heights.
        this.setDefaultRenderer(MultiLineString.class, new MultiLineCellRenderer());
        
        // Add a part of copy/paste functionality
        KeyStroke copy = KeyStroke.getKeyStroke(KeyEvent.VK_C, ActionEvent.CTRL_MASK, false);
        //  Identifying the copy KeyStroke user can modify this
        //  to copy on some other Key combination.
        this.registerKeyboardAction(new ActionListener()
        {
                // Registered with WHEN_FOCUSED, so this only runs while the table itself has
                // focus. The command checked here is the "Copy" string passed to
                // registerKeyboardAction below.
                public void actionPerformed(ActionEvent e)
                {
                    if( e.getActionCommand().compareTo("Copy") == 0 )
                    {
                        // Builds one header line, then one line per selected row in the order
                        // getSelectedRows gives. Example: columns "Name" and "State" with one
                        // selected row give "Name\tState\nFoo\tOpen\n".
                        StringBuffer sbf = new StringBuffer();
                        // The count comes from the column model, so columns hidden by
                        // setColumnVisible are copied too: they are only zero wide, not removed.
                        // The same j is passed to getHeaderLabelAt and getStringAt.
                        int numCols = RecordTreeTable.this.getColumnCount();
                        int numRows = RecordTreeTable.this.getSelectedRowCount();
                        int[] rowsSelected = RecordTreeTable.this.getSelectedRows();
                        for( int j = 0;j < numCols;j++ )
                        {
                            //clean the column header
                            String string = getRecordTreeTableModel().getHeaderLabelAt(j);
                            // A tab or line break inside a cell would split cells or rows in the
                            // pasted text, so each becomes a space. A header of "Due\nDate" is
                            // copied as "Due Date".
                            string = string.replace('\t',' ');
                            string = string.replace('\n',' ');
                            string = string.replace('\r',' ');
                            //store into buffer
                            sbf.append(string);
                            // A separator goes only between cells, so no line ends with a tab.
                            if( j < numCols-1 )
                                sbf.append("\t");
                        }
                        sbf.append("\n");
                        for( int i = 0;i<numRows;i++ )
                        {
                            for( int j = 0;j<numCols;j++ )
                            {
                                //clean table content
                                String string = getRecordTreeTableModel().getStringAt(getNodeForRow(rowsSelected[i]),j);
                                string = string.replace('\t',' ');
                                string = string.replace('\n',' ');
                                string = string.replace('\r',' ');
                                //store into buffer
                                sbf.append(string);
                                if( j < numCols-1 )
                                    sbf.append("\t");
                            }
                            sbf.append("\n");
                        }
                        //copy to system clipboard
                        StringSelection stsel = new StringSelection(sbf.toString());
                        // The StringSelection serves as both the content and the clipboard owner,
                        // and it ignores losing ownership.
                        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(stsel,stsel);
                    }
                }
            },"Copy",copy,JComponent.WHEN_FOCUSED);
        // Java initialises the listener fields after the superclass constructor returns and before
        // this body runs, so they are set when they are added here.
        this.addMouseMotionListener(mouseMouseListener);
        // Starts read-only. This selects multiple-interval selection, stops any editor and marks
        // the model as not editable.
        this.setEditable(false);

        // Enables dragging, sets on-row drops and installs the record transfer handler.
        this.initDragAndDrop();

        JTableHeader header = getTableHeader();
        // Sets the header tooltip for whichever column the pointer is over.
        header.addMouseMotionListener(headerMotionListener);
    }

    /**
     * Initialize this table according to the getRecordTreeTableModel() settings.
     */
    private void initColumns()
    {

        TableColumnModel columnModel = this.getColumnModel();

        // 1st assign the width definitions and the like
        for( int columnIndex = 0;columnIndex < this.getRecordTreeTableModel().getColumnCount();columnIndex++ )
        {
            // The loop counts model columns but fetches columns from the column model by the same
            // index. It relies on the column model listing the model columns in order at this
            // point.
            TableColumn column = columnModel.getColumn(columnIndex);
            ColumnSettings settings = getRecordTreeTableModel().getColumnSettings(columnIndex);
            TableCellEditor cellEditor = settings.getTableCellEditor();
            TableCellRenderer cellRenderer = settings.getTableCellRenderer();
            // A width of -1 in ColumnSettings means unset, so Swing's default for that bound is
            // kept.
            if( settings.minWidth != -1 )
                column.setMinWidth(settings.minWidth);
            if( settings.preferredWidth != -1 )
                column.setPreferredWidth(settings.preferredWidth);
            if( settings.maxWidth != -1 )
                column.setMaxWidth(settings.maxWidth);
            if( cellEditor != null )
                column.setCellEditor(cellEditor);
            if( cellRenderer != null )
                column.setCellRenderer(new RecordCellRenderer(cellRenderer));
            column.setHeaderValue(settings.header);
        }

        // then use the record header renderer for all header cells
        RecordHeaderRenderer headerRenderer = new RecordHeaderRenderer(this.getTableHeader().getDefaultRenderer());
        for( int column = 0;column < columnModel.getColumnCount();column++ )
            columnModel.getColumn(column).setHeaderRenderer(headerRenderer);

        // set the column visibility according to the stored local settings
        this.setColumnVisibility();
    }

    // some inner (utility) classes

    /**
     * Header renderer of record tables; shows the header value as left aligned text.
     */
    public static class RecordHeaderRenderer implements TableCellRenderer
    {
        /**
         * The renderer that does the actual painting; this class only adjusts the label it
         * returns.
         */
        private TableCellRenderer parentRenderer;

        public RecordHeaderRenderer(TableCellRenderer renderer)
        {
            this.parentRenderer = renderer;
        }

        public Component getTableCellRendererComponent(JTable table, Object value,
                boolean isSelected, boolean hasFocus, int row, int column)
        {
            // Delegates first so that only the text, text position and border of the parent's
            // label are changed afterwards.
            Component component = parentRenderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row,
                    column);
            if( component instanceof JLabel )
            {
                JLabel heading = (JLabel)component;
                // The text is set again from the value itself, so a null value shows an empty
                // string whatever the parent renderer put there.
                heading.setText(value == null ? "" : value.toString());
                // Places the text to the left of any icon on the label.
                heading.setHorizontalTextPosition(SwingConstants.LEFT);
                Border border = heading.getBorder();
                // Only an EmptyBorder is adjusted. When the label's preferred width minus its left
                // and right insets is exactly 16, those side insets are dropped and top and bottom
                // kept; e.g. insets 2,4,2,4 with a preferred width of 24 become 2,0,2,0. Any other
                // border is set back unchanged.
                if( border instanceof EmptyBorder )
                {
                    EmptyBorder empty = (EmptyBorder)border;
                    Insets insets = empty.getBorderInsets();
                    if( heading.getPreferredSize().width - insets.left - insets.right == 16 )
                        border = new EmptyBorder(new Insets(insets.top, 0, insets.bottom, 0));
                }
                heading.setBorder(border);
            }
            return component;
        }
    }

    // __________________________________________ <pop-up menu>
    // ==========================================

    private transient MouseMotionListener headerMotionListener = new MouseMotionAdapter()
    {
        // The tooltip is the header string of the column settings for the column under the
        // pointer. Outside any column the previous tooltip stays.
        public void mouseMoved(MouseEvent e)
        {
            JTableHeader header = RecordTreeTable.this.getTableHeader();
            int col = header.columnAtPoint(e.getPoint());
            if( col >= 0 )
                header.setToolTipText(RecordTreeTable.this.getRecordTreeTableModel().getColumnSettings(col).toHeaderString());
        }
    };

    /**
     * Shows a JPopupMenu on the table header.
     * 
     * @param e
     *        MouseEvent that should be the jPopupTrigger to show action menu
     */
    @Override
    public void doPopup(MouseEvent e)
    {
        // col is a view index. It is mapped through getModelIndex to find the settings for the
        // menu label, but the hide action passes the view index itself, which
        // setColumnVisible(int, boolean) expects.
        JTableHeader header = this.getTableHeader();
        final int col = header.columnAtPoint(e.getPoint());
        // Any open cell edit is committed before the menu appears and the column layout may
        // change.
        if( header.getTable().isEditing() )
            header.getTable().getCellEditor().stopCellEditing();

        JPopupMenu menu = new JPopupMenu();
        // The menu opens in a heavyweight window instead of being painted inside the window's
        // layered pane.
        menu.setLightWeightPopupEnabled(false);

        TableColumnModel model = this.getColumnModel();
        TableColumn column = model.getColumn(col);
        ColumnSettings columnSettings = getRecordTreeTableModel().getColumnSettings(column.getModelIndex());
        JMenuItem hideItem = new JMenuItem(CommonString.MENU_TABLE_HIDE_COLUMN + " "
                + columnSettings.toHeaderString());
        menu.add(hideItem);
        hideItem.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                setColumnVisible(col, false);
            }
        });

        // check if any column is not visible and present a menu if so
        boolean showSeparator = false;
        // A hidden column is recognised by a preferred width of 0, which setColumnVisible(...,
        // false) leaves behind. Each hidden column gets a Show item, with one separator added
        // before the first.
        for( int columnIndex = 0;columnIndex < model.getColumnCount();columnIndex++ )
        {
            column = model.getColumn(columnIndex);
            if( column.getPreferredWidth() == 0 )
            {
                if( !showSeparator )
                {
                    menu.addSeparator();
                    showSeparator = true;
                }
                // The indices are copied into final locals on each pass so that each Show item's
                // listener keeps its own column.
                final int columnSettingsIndex = column.getModelIndex();
                final int columnVisibleIndex = columnIndex;
                columnSettings = getRecordTreeTableModel().getColumnSettings(columnSettingsIndex);
                JMenuItem showItem = new JMenuItem(CommonString.MENU_TABLE_SHOW_COLUMN + " "
                        + columnSettings.toHeaderString());
                showItem.addActionListener(new ActionListener()
                {
                    public void actionPerformed(ActionEvent e)
                    {
                        setColumnVisible(columnVisibleIndex, true);
                    }
                });
                menu.add(showItem);
            }
        }

        // The menu opens at the click position, in the coordinates of the component that received
        // the event.
        menu.show(e.getComponent(), e.getX(), e.getY());
    }

    // __________________________________________ </pop-up menu>
    // __________________________________________ <column visibility>
    // ==========================================

    public void setColumnVisibility()
    {
        // Applies the stored visibility to each column, looked up by the table's component name
        // and the settings name. Columns without settings are skipped, and each call also writes
        // the value back to LocalSettings.
        TableColumnModel model = this.getColumnModel();
        for( int columnIndex = 0;columnIndex < model.getColumnCount();columnIndex++ )
        {
            TableColumn column = model.getColumn(columnIndex);
            ColumnSettings settings = getRecordTreeTableModel().getColumnSettings(column.getModelIndex());
            if( settings != null )
                setColumnVisible(columnIndex, LocalSettings.getColumnVisibility(this.getName(), settings.getName()));
        }
    }

    /**
     * Finds the first column, in view order, whose settings name equals name, and passes it to the
     * index version. If nothing matches, nothing happens. name must not be null, since equals is
     * called on it.
     */
    public void setColumnVisible(String name, boolean visible)
    {
        TableColumnModel model = this.getColumnModel();
        for( int columnIndex = 0;columnIndex < model.getColumnCount();columnIndex++ )
        {
            TableColumn column = model.getColumn(columnIndex);
            ColumnSettings settings = getRecordTreeTableModel().getColumnSettings(column.getModelIndex());
            if( settings != null )
            {
                if( name.equals(settings.getName()) )
                {
                    setColumnVisible(columnIndex, visible);
                    return;
                }
            }
        }
        return;
    }

    /**
     * columnIndex is a view index. Hiding saves the widths into the shared ColumnSettings and pins
     * all three widths to 0; showing restores them. The new state is stored in LocalSettings
     * whenever settings exist.
     */
    public void setColumnVisible(int columnIndex, boolean visible)
    {
        TableColumnModel columnModel = this.getColumnModel();
        TableColumn column = columnModel.getColumn(columnIndex);
        ColumnSettings settings = getRecordTreeTableModel().getColumnSettings(column.getModelIndex());
        if( settings != null )
        {
            if( visible )
            {
                // restore all saved widths
                if( settings.preferredWidth > 0 )
                {
                    column.setMinWidth(settings.preferredWidth);
                    column.setMaxWidth(settings.preferredWidth);
                    column.setPreferredWidth(settings.preferredWidth);
                }
                else
                {
                    // With no stored preferred width, the current width (at least 0) becomes the
                    // target, and the min and max steps below then set the final range.
                    int preferredWidth = Math.max(column.getWidth(), 0);
                    column.setMinWidth(preferredWidth);
                    column.setMaxWidth(preferredWidth);
                    column.setPreferredWidth(preferredWidth);
                }
                column.setResizable(true);
                // A stored minimum of 0 counts as unset here. The minimum then becomes 15, or the
                // current width if that is smaller.
                if( settings.minWidth > 0 )
                    column.setMinWidth(settings.minWidth);
                else
                    column.setMinWidth(Math.min(15, column.getWidth()));
                if( settings.maxWidth > 0 )
                    column.setMaxWidth(settings.maxWidth);
                else
                    column.setMaxWidth(Integer.MAX_VALUE);

            }
            else
            {
                // store all available width values
                if( settings.preferredWidth == -1 && column.getPreferredWidth() > 0 )
                    settings.preferredWidth = column.getPreferredWidth();

                // These saves, like the preferred-width one above, happen only while the settings
                // still hold -1. Values from initColumns or an earlier hide are therefore kept,
                // and a preferred width of 0 is never stored.
                if( settings.minWidth == -1 && column.getMinWidth() >= 0 )
                    settings.minWidth = column.getMinWidth();

                if( settings.maxWidth == -1 && column.getMaxWidth() > 0 )
                    settings.maxWidth = column.getMaxWidth();

                // A preferred width of 0 is the marker doPopup uses to offer the column under
                // Show. Turning resizing off stops the user from dragging the column open again.
                column.setPreferredWidth(0);
                column.setMinWidth(0);
                column.setMaxWidth(0);
                column.setResizable(false);
            }
            // Saved per table and column name, so setColumnVisibility can reapply the state the
            // next time the table is built.
            LocalSettings.putColumnVisibility(this.getName(), settings.getName(), visible);
        }
    }

    /**
     * Shows a column found by its settings name rather than by its position.
     */
    public void showColumn(String name)
    {
        setColumnVisible(name, true);
    }

    /**
     * Hides a column found by its settings name rather than by its position.
     */
    public void hideColumn(String name)
    {
        setColumnVisible(name, false);
    }

    // __________________________________________ </column visibility>

    // ______________________________________________________________
    // Inner classes (cell renderers)

    public static class MultiLineString
    {

    }

    /**
     * Sets a tooltip for each cell as the pointer moves; drag events are ignored.
     */
    private transient MouseMotionListener mouseMouseListener = new MouseMotionListener()
    {

        public void mouseDragged(MouseEvent e)
        {

        }

        public void mouseMoved(MouseEvent e)
        {
            String tooltip = null;
            // Row and column are view coordinates. The row's tree node and the view column are
            // passed to getTooltipAt.
            int row = rowAtPoint(e.getPoint());
            int column = columnAtPoint(e.getPoint());
            if( row >= 0 && column >= 0 )
            {
                Object node = getNodeForRow(row);
                tooltip = getRecordTreeTableModel().getTooltipAt(node, column);
            }
            else
                tooltip = null;
            // setToolTipText(null) switches the tooltip off, so empty text is turned into null and
            // no empty tooltip box appears.
            tooltip = tooltip == null || tooltip.length() == 0 ? null : tooltip; // may not be empty
            setToolTipText(tooltip);
        }

    };

    /**
     * Casts the model from getOriginalTreeTableModel to the record model that the accessors below
     * rely on.
     */
    public RecordTreeTableModel getRecordTreeTableModel()
    {
        return (RecordTreeTableModel)this.getOriginalTreeTableModel();
    }

    /**
     * Rebuilds the model's nodes but keeps expansion: the expanded paths under the root are taken
     * before refreshNodes, expanded again afterwards, and then the table is sorted again. Unlike
     * setRecordList, the saved state here is TreePaths, not RecordIDs.
     */
    public void refresh()
    {
        Enumeration<TreePath> expanded = null;
        TreeTableModel model = getOriginalTreeTableModel();
        // JTree returns null here when the root itself is not expanded, hence the null check
        // below.
        expanded = tree.getExpandedDescendants(new TreePath(model.getRoot()));
        this.getRecordTreeTableModel().refreshNodes();
        if( expanded != null )
            while( expanded.hasMoreElements() )
            {
                TreePath path = (TreePath)expanded.nextElement();
                tree.expandPath(path);
            }
        // Sorting runs after expansion is restored, so the newly visible rows are sorted as well.
        this.doSort();
    }

    public boolean isEditable()
    {
        return this.getRecordTreeTableModel().isEditable();
    }

    /**
     * Editable mode forces single selection. Read-only mode allows multiple intervals, which the
     * copy action and getSelectedRecords use, and ends any open editor through editingStopped,
     * which in JTable saves the editor's value and removes the editor.
     */
    public void setEditable(boolean editable)
    {
        if( editable )
        {
            if( this.getSelectionModel().getSelectionMode() != ListSelectionModel.SINGLE_SELECTION )
                this.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        }
        else
        {
            if( this.getSelectionModel().getSelectionMode() != ListSelectionModel.MULTIPLE_INTERVAL_SELECTION )
                this.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

            // destroy any editors which might be around
            editingStopped(new ChangeEvent(this));
        }
        // Editability itself is kept in the model, which isEditable reads back.
        this.getRecordTreeTableModel().setEditable(editable);
    }

    /**
     * Each filter setter forwards to the record tree search held by the model. This class does no
     * refresh, sort or repaint afterwards.
     */
    public void setIssueFilter(IssueSearch search)
    {
        getRecordTreeTableModel().getRecordTreeSearch().setIssueFilter(search);
    }

    public void setProjectFilter(ProjectSearch search)
    {
        getRecordTreeTableModel().getRecordTreeSearch().setProjectFilter(search);
    }

    public void setIterationFilter(IterationSearch search)
    {
        getRecordTreeTableModel().getRecordTreeSearch().setIterationFilter(search);
    }

    public void setUserFilter(UserSearch search)
    {
        getRecordTreeTableModel().getRecordTreeSearch().setUserFilter(search);
    }

    /**
     * The include flags go to the same search object as the filters above.
     */
    public void setIncludeIssues(boolean include)
    {
        getRecordTreeTableModel().getRecordTreeSearch().setIncludeIssues(include);
    }

    public void setIncludeProjects(boolean include)
    {
        getRecordTreeTableModel().getRecordTreeSearch().setIncludeProjects(include);
    }

    public void setIncludeIterations(boolean include)
    {
        getRecordTreeTableModel().getRecordTreeSearch().setIncludeIterations(include);
    }

    public void setIncludeUsers(boolean include)
    {
        getRecordTreeTableModel().getRecordTreeSearch().setIncludeUsers(include);
    }

    /**
     * Sets the value if projects should be flattened to a list.
     * 
     * @param flatten
     *        True if project structure is to be flattened to a list of leafs/branch-roots with all
     *        sub branches. False if structure is to be intact.
     */
    public void setFlattenProjects(boolean flatten)
    {
        // Only forwarded to the model; no re-sort or repaint is done here.
        getRecordTreeTableModel().setFlattenProjects(flatten);
    }

    /**
     * Maps each selected view row to its node and then to a RecordID, in selection order. With a
     * null model the list is empty; IDs the model returns are added as they are, null included.
     */
    public List<RecordID> getSelectedRecords()
    {
        List<RecordID> selectedRecords = new ArrayList<RecordID>();
        RecordTreeTableModel recordTreeTableModel = this.getRecordTreeTableModel();
        int[] selectedRows = this.getSelectedRows();
        for( int row:selectedRows )
        {
            if( recordTreeTableModel != null )
                selectedRecords.add(recordTreeTableModel.getRecordID(this.getNodeForRow(row)));
        }
        return selectedRecords;
    }

    /**
     * Marks the records in the list.
     * 
     * @param selectedRecords
     *        The list of record ids to mark.
     */
    public void setSelectedRecords(List<RecordID> selectedRecords)
    {
        // Replaces the selection: it is cleared first, then a selection interval is added for each
        // record the model can find.
        ListSelectionModel model = this.getSelectionModel();
        model.clearSelection();
        for( RecordID recordID:selectedRecords )
        {
            TreePath path = this.getRecordTreeTableModel().findRecordIDPath(recordID);
            // Records with no path in the current model are skipped.
            if( path != null )
            {
                // JTree.getRowForPath gives -1 for a path under a collapsed node, so the path is
                // expanded first; this also expands the selected record itself. The tree row is
                // then used directly as the table row.
                tree.expandPath(path);
                int row = tree.getRowForPath(path);
                model.addSelectionInterval(row, row);
            }
        }
    }

    /**
     * Sets the records to be displayed in the record list.
     * 
     * @param recordList
     *        List of Records to be displayed.
     */
    public void setRecordList(List<RecordID> recordList)
    {
        // Expansion is saved as RecordIDs, not TreePaths, so findRecordIDPath can match it against
        // the nodes of the new list. Records that are no longer listed are skipped.
        List<RecordID> expandedState = getTreeExpansionState();
        this.getRecordTreeTableModel().setRecordList(recordList);
        setTreeExpansionState(expandedState);
        this.doSort();
        this.repaint();
    }

    /**
     * Sets the records to be displayed in the record list from the specified search.
     * 
     * @param search
     *        the search specifying what records to list.
     */
    public void setRecordList(RecordSearch search)
    {
        // Same sequence as the list version, except that the model builds the record list from the
        // search.
        List<RecordID> expandedState = getTreeExpansionState();
        this.getRecordTreeTableModel().setRecordList(search);
        setTreeExpansionState(expandedState);
        this.doSort();
        this.repaint();
    }

    /**
     * Get expanded records, presented as a list of RecordIDs.
     * 
     * @return List of RecordIDs of records expanded in the tree.
     */
    public List<RecordID> getTreeExpansionState()
    {
        // Only RecordNode entries with a non-null ID are kept; other node types are skipped. A
        // collapsed root gives a null enumeration and so an empty list.
        ArrayList<RecordID> expandedPaths = new ArrayList<RecordID>();
        Enumeration<TreePath> enumeration = tree.getExpandedDescendants(new TreePath(this.getRecordTreeTableModel().getRoot()));
        while( enumeration != null && enumeration.hasMoreElements() )
        {
            TreePath treePath = enumeration.nextElement();
            Object lastNode = treePath.getLastPathComponent();
            if( lastNode instanceof RecordTreeTableModel.RecordNode )
            {
                RecordTreeTableModel.RecordNode recordNode = (RecordTreeTableModel.RecordNode)lastNode;
                RecordID recordID = recordNode.getRecordID();
                if( recordID != null )
                    expandedPaths.add(recordID);
            }
            else
                continue;
        }
        return expandedPaths;
    }

    /**
     * Expand the tree paths of a list of records.
     * 
     * @param records
     *        list of records to expand
     */
    public void setTreeExpansionState(List<RecordID> records)
    {
        // A null list is ignored. Expanding a deep path also expands its ancestors, so the order
        // of the IDs does not matter.
        if( records != null )
        {
            for( RecordID recordID:records )
            {
                TreePath path = this.getRecordTreeTableModel().findRecordIDPath(recordID);
                if( path != null )
                    tree.expandPath(path);
            }
        }
    }

    /**
     * Handle a pressed enter key.
     * 
     * This method is to be overloaded by classes that use entering a tree table to do something.
     * The class extending this class should override this method to create a behavior.
     */
    protected boolean handleEnterKey()
    {
        // By default, fires an ActionEvent whose command is ENTER's enum name, with no modifiers,
        // to each ActionListener. Returning true tells processKeyEvent the key is handled; an
        // override that returns false passes the key press on to the KeyListeners instead.
        ActionEvent event = new ActionEvent(this,ActionEvent.ACTION_FIRST,ActionType.ENTER.name(),System
                .currentTimeMillis(),0);
        this.fireActionPerformed(event);
        return true;
    }

    /**
     * Enter key events are not processed by the table itself: a pressed enter key is given to
     * handleEnterKey, other enter key events are passed directly to the key listeners.
     */
    @Override
    protected void processKeyEvent(KeyEvent e)
    {
        // Enter never reaches super.processKeyEvent, so the table's own key binding for Enter does
        // not run.
        if( e.getKeyCode() == KeyEvent.VK_ENTER )
        {
            // if handleEnterKey fails we will pass the event below
            if( KeyEvent.KEY_PRESSED != e.getID() || !handleEnterKey() )
            {
                // Each KeyListener is called directly with the same event, which is not consumed.
                EventListener el[] = super.getListeners(KeyListener.class);
                for( int i = 0;i < el.length;i++ )
                {
                    KeyListener kl = (KeyListener)el[i];
                    switch(e.getID())
                    {
                    case KeyEvent.KEY_TYPED:
                        kl.keyTyped(e);
                        break;
                    case KeyEvent.KEY_PRESSED:
                        kl.keyPressed(e);
                        break;
                    case KeyEvent.KEY_RELEASED:
                        kl.keyReleased(e);
                        break;
                    }
                    // No consuming events here
                }
            }
        }
        else
            super.processKeyEvent(e);
    }

    /**
     * ActionListeners are stored in the component's listenerList under ActionListener.class,
     * alongside the other listener types.
     */
    public void addActionListener(ActionListener listener)
    {
        listenerList.add(ActionListener.class,listener);
    }

    public void removeActionListener(ActionListener listener)
    {
        listenerList.remove(ActionListener.class,listener);
    }

    protected void fireActionPerformed(ActionEvent event)
    {
        Object[] listeners = listenerList.getListenerList();
        // The listener list holds class and listener pairs, so stepping back by two from the end
        // visits the newest ActionListener first. An event from handleEnterKey reaches listeners
        // in the reverse of the order they were added.
        for( int i = listeners.length - 2;i >= 0;i -= 2 )
            if( listeners[i] == ActionListener.class )
                ((ActionListener)listeners[i + 1]).actionPerformed(event);
    }

    /**
     * Wrapping renderer: it asks the inner renderer for its component, adjusts alignment and
     * background, and returns itself, and paint then draws the stored component. It is an inner
     * class because the Class constructor and the row colours need the table.
     */
    public class RecordCellRenderer extends JComponent implements TableCellRenderer
    {
        private TableCellRenderer renderer;

        /**
         * Holds the component from the latest render call. paint draws whatever was stored last,
         * so each cell must be rendered and then painted in that order, which is how Swing paints
         * cells.
         */
        private Component component;

        /**
         * Takes either a renderer to wrap or a Class, whose current default renderer is looked up
         * and wrapped. Any other argument leaves renderer null.
         */
        public RecordCellRenderer(Object rendererClass)
        {
            if( rendererClass instanceof TableCellRenderer )
                this.renderer = (TableCellRenderer)rendererClass;
            else if( rendererClass instanceof Class )
                this.renderer = RecordTreeTable.this.getDefaultRenderer((Class<?>)rendererClass);
        }

        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                boolean hasFocus, int row, int column)
        {
            try
            {
                this.component = renderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                if( this.component instanceof JLabel )
                {
                    JLabel label = (JLabel)component;
                    // Labels are aligned to the top, which shows once a row is taller than its
                    // text, for example after MultiLineCellRenderer has grown it.
                    label.setVerticalAlignment(SwingConstants.TOP);
                }
                // Selected cells keep the inner renderer's selection colours. Other cells get the
                // row colour, adjusted by calculateRecordBackgroundColor when the value is a
                // Record; a null result leaves the inner renderer's background.
                if( !isSelected )
                {
                    Color backgroundColor = getRowColor(row);
                    if( value instanceof Record )
                        backgroundColor = syrelor.client.view.widgets.RecordCellRenderer.calculateRecordBackgroundColor(backgroundColor,(Record)value,isSelected);
                    if( backgroundColor != null )
                        this.component.setBackground(backgroundColor);
                }
            }
            catch( Exception e )
            {
                // The failure is printed and the wrapper is still returned, so it paints the
                // component stored by an earlier call, or nothing if there is none.
                e.printStackTrace();
            }
            return this;
        }

        public void paint(Graphics g)
        {
            // Works on a copy of the Graphics, so the narrower clip set below does not affect the
            // caller's Graphics.
            Graphics graphics = g.create();
            Rectangle bounds = graphics.getClipBounds();

            int width = getWidth();
            int height = getHeight();

            int actualX2 = bounds.x + bounds.width;
            int actualY2 = bounds.y + bounds.height;

            // A clip that reaches the right or bottom edge is cut one pixel short of that edge.
            // Example: width 100 with a clip at x 0, width 100 gives actualX2 100 >= 100, so the
            // width becomes 100 - 0 - 1 = 99; a clip at x 10, width 50 ends at 60 and stays 50
            // wide.
            width = actualX2 >= width ? width - bounds.x - 1 : bounds.width;
            height = actualY2 >= height ? height - bounds.y - 1 : bounds.height;

            graphics.clipRect(bounds.x, bounds.y, width, height);

            if( this.component != null )
            {
                // The inner component takes this wrapper's bounds, so it paints at the size Swing
                // gave the wrapper.
                this.component.setBounds(this.getBounds());
                this.component.paint(graphics);
            }
        }
    }

    /**
     * This cell renderer uses a JTextArea as a cell renderer and makes the values wrapped in that
     * textarea. Then the row height is set so that all cells can show the full value.
     */
    public class MultiLineCellRenderer extends JTextArea implements TableCellRenderer
    {

        /**
         * A plain default renderer, used only to get the table's colours and font for the cell's
         * state.
         */
        DefaultTableCellRenderer renderer = new DefaultTableCellRenderer();

        public MultiLineCellRenderer()
        {
            // Text wraps at word boundaries, so the preferred height grows by whole lines.
            this.setLineWrap(true);
            this.setWrapStyleWord(true);
        }

        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                boolean hasFocus, int row, int column)
        {
            Component component = renderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

            // copy relevant colours and font
            this.setForeground(component.getForeground());
            this.setBackground(component.getBackground());
            this.setFont(component.getFont());

            this.setValue(value);

            // adjust row height
            this.setSize(table.getColumnModel().getColumn(column).getWidth(),Integer.MAX_VALUE);
            // The text area was just sized to the column width with an unbounded height, so its
            // preferred height is the height the wrapped text needs at that width.
            int desiredHeight = (int)this.getPreferredSize().getHeight();
            // Column 0 sets the row height outright, whether that is higher or lower; other
            // columns only raise it. Example: column 0 needs 16 and column 2 needs 48, so
            // rendering column 0 sets 16 and column 2 then raises it to 48.
            if( column == 0 ) // first column sets the row height no matter if it is greater or less
                table.setRowHeight(row,desiredHeight);
            else
            {
                if( desiredHeight > table.getRowHeight(row) )
                    table.setRowHeight(row,desiredHeight);
            }

            // Unselected cells get the row colour in place of the background copied from the
            // default renderer.
            if( !isSelected )
                this.setBackground(getRowColor(row));

            return this;
        }

        protected void setValue(Object value)
        {
            // A null value shows as empty text.
            this.setText(value == null ? "" : value.toString());
        }
    }

    /**
     * Renderer for the tree column. For RecordNode values it shows the session's displayable
     * record with its name, icon, colours and font style. The non-selection background is set from
     * the row colour on each call.
     */
    public class RecordNodeCellRenderer extends DefaultTreeCellRenderer implements TreeCellRenderer
    {

        public RecordNodeCellRenderer()
        {
            super();
            setBorder(null);
            setOpaque(false);
        }

        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded,
                boolean leaf, int row, boolean hasFocus)
        {
            Color backgroundColor = getRowColor(row);
            if( value instanceof RecordTreeTableModel.RecordNode )
            {
                RecordTreeTableModel.RecordNode treeNode = (RecordTreeTableModel.RecordNode)value;
                // The record is fetched from the session by the node's ID. If it is null, the node
                // keeps the text and icon that super set.
                Record record = TrackerSession.getInstance().getDisplayableRecord(treeNode.getRecordID());
                // super runs before the changes below because it resets the text, icon and
                // foreground from the value.
                super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
                if( record != null )
                {
                    Color color = syrelor.client.view.widgets.RecordCellRenderer.calculateRecordForegroundColor(record,sel);

                    this.setForeground(color);

                    Integer fontStyle = syrelor.client.view.widgets.RecordCellRenderer.calculateRecordFontStyle(record,sel);
                    // A null style leaves the font unchanged.
                    if( fontStyle != null )
                        this.setFont(this.getFont().deriveFont(fontStyle.intValue()));

                    this.setText(record.getName());
                    // A Task with a parent issue ID gets the subtask icon; any other record gets
                    // its type's image.
                    if( record instanceof Task && ((Task)record).getParentIssueID() != null )
                        this.setIcon(CommonImage.RECORD_SUBTASK.imageIcon());
                    else
                        this.setIcon(record.getType().image().imageIcon());
                    
                    backgroundColor = syrelor.client.view.widgets.RecordCellRenderer.calculateRecordBackgroundColor(backgroundColor,record,sel);
                }
                
            }
            else
                super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
            // Set on every call, including for non-record nodes, so a colour from the previously
            // rendered row cannot carry over.
            this.setBackgroundNonSelectionColor(backgroundColor);
            return this;
        }

    }

    // __________________________________________ <drag and drop>
    // ==========================================

    private void initDragAndDrop()
    {
        // DropMode.ON targets existing rows, so a drop lands on a record rather than between rows.
        // getDragDestinationRecord reads that record from the drop point.
        this.setDragEnabled(true);
        this.setDropMode(DropMode.ON);
        this.setTransferHandler(new RecordTreeTableTransferHandler());

    }

    /**
     * Handles drags out of and drops onto this table, one record per drag. canImport and
     * importData apply the same type rules, and importData calls canImport again before it changes
     * anything.
     */
    public class RecordTreeTableTransferHandler extends PatchedTransferHandler
    {

        /**
         * Perform transfers using 'move'
         */
        public int getSourceActions(JComponent c)
        {
            // Only MOVE is offered as a source action, which matches the MOVE check in canImport.
            return MOVE;
        }

        /**
         * Creates a Transferable.
         * 
         * Returns a RecordID transferable of the first selected record, or the default transferable
         * if no record is selected.
         */
        protected Transferable createTransferable(JComponent c)
        {
            // Only the first selected record is carried, even when several rows are selected. An
            // empty selection falls back to the superclass transferable.
            List<RecordID> records = getSelectedRecords();
            Transferable transferable = null;
            if( records != null && records.size() > 0 )
                transferable = new RecordIDTransfer(records.get(0));
            else
                transferable = super.createTransferable(c);
            return transferable;
        }

        /**
         * Return visual representation to display when dragging.
         */
        public Icon getVisualRepresentation(Transferable t)
        {
            if( t.isDataFlavorSupported(RecordIDTransfer.FLAVOR) )
                try
                {
                    // The drag icon is the image of the record's type. If the data cannot be read,
                    // the superclass representation is used.
                    RecordID recordID = (RecordID)t.getTransferData(RecordIDTransfer.FLAVOR);
                    Record record = TrackerSession.getInstance().getRecord(recordID);
                    return record.getType().image().imageIcon();
                }
                catch( UnsupportedFlavorException e )
                {}
                catch( IOException e )
                {}
            return super.getVisualRepresentation(t);
        }

        /**
         * Called while a drag is over the component.
         */
        public boolean canImport(TransferSupport support)
        {
            // A clipboard paste is not a drop, so it is refused; only drag and drop is accepted.
            if( !support.isDrop() )
                return false;

            // we only import records
            if( !support.isDataFlavorSupported(RecordIDTransfer.FLAVOR) )
                return false;

            // we only accept "move"
            boolean moveSupported = (MOVE & support.getSourceDropActions()) == MOVE;
            // The source must offer MOVE among its drop actions; setDropAction(MOVE) below then
            // selects it.
            if( !moveSupported )
                return false;

            SystemConfiguration config = TrackerSession.getInstance().getConfiguration();
            // The destination is the record under the drop point, or null off any row, which leads
            // to false.
            Record destRecord = getDragDestinationRecord(support.getDropLocation().getDropPoint());

            // Fetch the Transferable and its data
            Transferable transferable = support.getTransferable();

            try
            {
                if( destRecord != null && transferable != null )
                {
                    // The source record is fetched from the session by the transferred ID.
                    // Dropping a record onto itself is refused.
                    Record sourceRecord = TrackerSession.getInstance().getRecord((RecordID)transferable
                            .getTransferData(RecordIDTransfer.FLAVOR));

                    // source and destination records must be different
                    if( sourceRecord.getID().equals(destRecord.getID()) )
                        return false;

                    // The cache is loaded and access set before canWriteField, so the permission
                    // checks use the session's current access for this record.
                    TrackerSession.getInstance().loadRecordCache(sourceRecord.getID());
                    sourceRecord.setTrackerDataObjectAccess(TrackerSession.getInstance().getAccess(
                            sourceRecord.getID()));
                    // An issue may go onto a project, user or iteration when the matching field is
                    // writable; a SubTask may go onto an issue when the configuration uses
                    // subtasks. For example, an issue with a read-only project field dropped on a
                    // project is refused.
                    if( sourceRecord instanceof Issue )
                    {
                        Issue issue = (Issue)sourceRecord;
                        if( destRecord instanceof Project && issue.canWriteField(Issue.ISSUE_PROJECT_ID) )
                        {
                            support.setDropAction(MOVE);
                            return true;
                        }
                        else if( destRecord instanceof User && issue.canWriteField(Issue.ISSUE_USER_ID) )
                        {
                            support.setDropAction(MOVE);
                            return true;
                        }
                        else if( destRecord instanceof Iteration && issue.canWriteField(Issue.ISSUE_ITERATION_ID) )
                        {
                            support.setDropAction(MOVE);
                            return true;
                        }
                        else if( destRecord instanceof Issue && config.useSubTasks() && sourceRecord instanceof SubTask )
                        {
                            support.setDropAction(MOVE);
                            return true;
                        }
                        return false;
                    }
                    else if( sourceRecord instanceof Project )
                    {
                        Project project = (Project)sourceRecord;
                        // A project may be moved under another project, but not under one of its
                        // own descendants, which would form a cycle.
                        if( destRecord instanceof Project && project.canWriteField(Project.PROJECT_PARENT_PROJECT_ID)
                                && !isDescendantProject((Project)destRecord, project.getID()) )
                        {
                            support.setDropAction(MOVE);
                            return true;
                        }
                        return false;
                    }
                    else if( sourceRecord instanceof Iteration )
                    {
                        Iteration iteration = (Iteration)sourceRecord;
                        // An iteration may only go onto a release, and only when its release field
                        // is writable.
                        if( destRecord instanceof Release && iteration.canWriteField(Iteration.ITERATION_RELEASE_ID) )
                        {
                            support.setDropAction(MOVE);
                            return true;
                        }
                        return false;
                    }
                }
                else
                    return false;
            }
            catch( UnsupportedFlavorException e )
            {
                return false;
            }
            catch( IOException e )
            {
                return false;
            }
            // A source of any other type reaches this point and is refused.
            return false;
        }

        /**
         * Perform a move of the records.
         */
        public boolean importData(TransferSupport support)
        {
            // canImport runs again so that its checks, including the self-drop and descendant
            // checks, guard the change.
            if( !canImport(support) )
                return false;
            // The destination is looked up again from the same drop point that canImport used.
            Record destRecord = getDragDestinationRecord(support.getDropLocation().getDropPoint());
            // Fetch the Transferable and its data
            Transferable transferable = support.getTransferable();

            try
            {

                if( destRecord != null && transferable != null )
                {
                    // result stays null when no branch saves, for example when a subtask is
                    // dropped on a sibling that already shares its parent, or when saveRecord
                    // returns null. importData then returns false without refreshing.
                    RecordID result = null;
                    Record sourceRecord = TrackerSession.getInstance().getRecord((RecordID)transferable
                            .getTransferData(RecordIDTransfer.FLAVOR));
                    TrackerSession.getInstance().loadRecordCache(sourceRecord.getID());
                    sourceRecord.setTrackerDataObjectAccess(TrackerSession.getInstance().getAccess(
                            sourceRecord.getID()));
                    if( sourceRecord instanceof Issue )
                    {
                        // Legal move: Issue -> Project
                        Issue issue = (Issue)sourceRecord;
                        if( destRecord instanceof Project && issue.canWriteField(Issue.ISSUE_PROJECT_ID) )
                        {
                            // toggle: if parented to source destination, move to parent of source
                            // destination
                            if( issue.getProjectID() != null && issue.getProjectID().equals(destRecord.getID()) )
                            {
                                // Dropping an issue on its own project moves it up one level. With
                                // projects A > B and an issue in B, dropping it on B puts it in A;
                                // for a top-level project the parent is null, so the issue loses
                                // its project.
                                issue.setProjectID(((Project)destRecord).getParentProjectID());
                                result = TrackerSession.getInstance().saveRecord(issue);
                            }
                            else
                            {
                                issue.setProjectID(destRecord.getID());
                                result = TrackerSession.getInstance().saveRecord(issue);
                            }
                        }
                        else if( destRecord instanceof User && issue.canWriteField(Issue.ISSUE_USER_ID) )
                        {
                            // toggle: if owner by source, remove
                            if( issue.getUserID() != null && issue.getUserID().equals(destRecord.getID()) )
                            {
                                // Dropping an issue on its current owner clears the owner;
                                // dropping it on another user reassigns it.
                                issue.setUserID(null);
                                result = TrackerSession.getInstance().saveRecord(issue);
                            }
                            else
                            {
                                issue.setUserID(destRecord.getID());
                                result = TrackerSession.getInstance().saveRecord(issue);
                            }
                        }
                        else if( destRecord instanceof Iteration && issue.canWriteField(Issue.ISSUE_ITERATION_ID) )
                        {
                            // toggle: if parented to source destination, remove
                            if( issue.getIterationID() != null && issue.getIterationID().equals(destRecord.getID()) )
                            {
                                issue.setIterationID(null);
                                result = TrackerSession.getInstance().saveRecord(issue);
                            }
                            else
                            {
                                issue.setIterationID(destRecord.getID());
                                result = TrackerSession.getInstance().saveRecord(issue);
                            }
                        }
                        else if( destRecord instanceof Issue && sourceRecord instanceof SubTask )
                        {
                            // The subtask setting is not checked here; canImport, called first,
                            // already required it.
                            SubTask task = (SubTask)sourceRecord;
                            // Dropping onto a subtask that has a parent makes the dragged subtask
                            // its sibling. If it already has that parent, nothing is saved: with
                            // S1 and S2 both under issue I, dragging S1 onto S2 leaves result
                            // null.
                            if( destRecord instanceof SubTask && ((SubTask)destRecord).getParentIssueID() != null )
                            {
                                // destination has a parent issue: take over that parent
                                RecordID parentID = ((SubTask)destRecord).getParentIssueID();
                                if( !(task.getParentIssueID() != null && task.getParentIssueID().equals(parentID)) )
                                {
                                    task.setParentIssueID(parentID);
                                    result = TrackerSession.getInstance().saveRecord(task);
                                }
                            }
                            else if( destRecord.getID().equals(task.getParentIssueID()) )
                            {
                                // toggle: un-parent if already within
                                task.setParentIssueID(null);
                                result = TrackerSession.getInstance().saveRecord(task);
                            }
                            else
                            {
                                // Otherwise the destination, whether an issue or a subtask without
                                // a parent, becomes the new parent.
                                task.setParentIssueID(destRecord.getID());
                                result = TrackerSession.getInstance().saveRecord(task);
                            }
                        }
                    }
                    else if( sourceRecord instanceof Project )
                    {
                        // Legal move: Project -> Project
                        Project project = (Project)sourceRecord;
                        if( destRecord instanceof Project && project.canWriteField(Project.PROJECT_PARENT_PROJECT_ID) )
                        {
                            // toggle: if parented to source destination, move to parent of source
                            // destination
                            if( project.getParentProjectID() != null
                                    && project.getParentProjectID().equals(destRecord.getID()) )
                            {
                                // As with issues, dropping a project on its current parent moves
                                // it up one level, or to the top level when that parent has no
                                // parent.
                                project.setParentProjectID(((Project)destRecord).getParentProjectID());
                                result = TrackerSession.getInstance().saveRecord(project);
                            }
                            else
                            {
                                project.setParentProjectID(destRecord.getID());
                                result = TrackerSession.getInstance().saveRecord(project);
                            }
                        }
                    }
                    else if( sourceRecord instanceof Iteration )
                    {
                        // Legal move: Iteration -> Release
                        Iteration iteration = (Iteration)sourceRecord;
                        if( destRecord instanceof Release && iteration.canWriteField(Iteration.ITERATION_RELEASE_ID) )
                        {
                            // toggle: if parented to source destination, remove
                            if( iteration.getReleaseID() != null && iteration.getReleaseID().equals(destRecord.getID()) )
                            {
                                iteration.setReleaseID(null);
                                result = TrackerSession.getInstance().saveRecord(iteration);
                            }
                            else
                            {
                                iteration.setReleaseID(destRecord.getID());
                                result = TrackerSession.getInstance().saveRecord(iteration);
                            }
                        }
                    }
                    // Only a saved change leads to a refresh, which rebuilds the nodes, keeps
                    // expansion and sorts again before the repaint.
                    if( result == null )
                        return false;
                    // Got the move performed. Lets refresh the view
                    refresh();
                    repaint();
                    return true;
                }
                else
                    return false;
            }
            catch( UnsupportedFlavorException e )
            {
                return false;
            }
            catch( IOException e )
            {
                return false;
            }
        }

        /**
         * Returns true if the given project lies below the project with the given id.
         */
        private boolean isDescendantProject(Project dest, RecordID ancestorID)
        {
            // Walks up from dest through the parent IDs. With A > B > C, asking whether C lies
            // below A checks B, then A, and returns true. The walk ends with false at a top-level
            // project or at a parent that is not a Project, including one the session returns as
            // null.
            RecordID parentID = dest.getParentProjectID();
            while( parentID != null )
            {
                if( parentID.equals(ancestorID) )
                    return true;
                Record parent = TrackerSession.getInstance().getRecord(parentID);
                if( !(parent instanceof Project) )
                    return false;
                parentID = ((Project)parent).getParentProjectID();
            }
            return false;
        }

        /**
         * Returns the Record at given Drag point on the tree table, or null if not applicable.
         * 
         * @param p
         *        the drag point
         * @return the Record that is being hovered by the drag point
         */
        private Record getDragDestinationRecord(Point p)
        {
            // Both a row and a column must be hit, so a drop in empty space below the last row or
            // outside every column gives null. Otherwise the row's RecordID is looked up in the
            // session.
            int row = rowAtPoint(p);
            int column = columnAtPoint(p);
            Object node = null;
            RecordID rowRecordID = null;
            if( row >= 0 && column >= 0 )
            {
                node = getNodeForRow(row);
                rowRecordID = getRecordTreeTableModel().getRecordID(node);
                return TrackerSession.getInstance().getRecord(rowRecordID);
            }
            else
                return null;
        }
    }
}
