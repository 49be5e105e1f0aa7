package syrelor.client.view.widgets;

import syrelor.client.controller.TrackerSession;
import syrelor.data.record.Inquiry;
import syrelor.data.report.ReportData;
import syrelor.data.report.ReportDataRenderer;
import syrelor.swing.JSortableTable;
import syrelor.util.ActionType;
import syrelor.util.ColorTableManager;
import syrelor.util.CommonString;
import syrelor.util.SafeGUI;

import java.awt.Color;
import java.awt.Component;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseMotionListener;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventListener;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * ReportTable displays the data from Reports as cell data. - Scaffold for
 * Common tables - Holds a list of a set of name/value pair Maps, each which
 * represent a row in a table. The columns are defined by ColumnSettings in
 * the model, in the order they were added. Setting editable to true
 * automatically changes row selection mode. This affects how the multiselect
 * is reported.
 */
public class ReportTable extends JSortableTable
{

    /**
     * Constructor for ReportTable.
     */
    public ReportTable()
    {
        this(null);
    }

    /**
     * Constructor for ReportTable.
     * 
     * @param model
     */
    public ReportTable(ReportTableModel model)
    {
        super(null);
        if (model == null)
        {
            model = new ReportTableModel();
        }
        setReportTableModel(model);

        // Each wrapper is built before its setDefaultRenderer call, so it captures the table's
        // existing default for that class rather than itself. A class with no renderer of its own
        // gets the one registered for its nearest superclass. Running this block a second time
        // would wrap the wrappers.
        setDefaultRenderer(Boolean.class,
                new ReportTable.ReportCellRenderer(Boolean.class));
        setDefaultRenderer(String.class,
                new ReportTable.ReportCellRenderer(String.class));
        setDefaultRenderer(Number.class,
                new ReportTable.ReportCellRenderer(Number.class));
        setDefaultRenderer(Date.class,
                new ReportTable.ReportCellRenderer(Date.class));
        setDefaultRenderer(Image.class,
                new ReportTable.ReportCellRenderer(Image.class));
        setDefaultRenderer(Icon.class,
                new ReportTable.ReportCellRenderer(Icon.class));
        setDefaultRenderer(ImageIcon.class,
                new ReportTable.ReportCellRenderer(ImageIcon.class));
        setDefaultRenderer(MultiLineString.class, new MultiLineCellRenderer());

        // Define ctrl-C to allow user to copy the header and selected rows to clipboard
    	KeyStroke copy = KeyStroke.getKeyStroke(KeyEvent.VK_C, ActionEvent.CTRL_MASK, false);
    	registerKeyboardAction(new ActionListener() {
		public void actionPerformed(ActionEvent e) {
    			// Perform the copy to clipboard
    			if(e.getActionCommand().compareTo("Copy") == 0)
    			{
    				// Clipboard text is one header line followed by one line per selected row,
    				// with cells separated by tabs. Tabs, newlines and carriage returns inside a
    				// value become spaces so they cannot break the grid. With nothing selected,
    				// only the header line is copied. Rows follow the displayed order.
    				StringBuffer sbf=new StringBuffer();
    				int numCols = getColumnCount();
    				int numRows = getSelectedRowCount();
    				int[] rowsSelected = getSelectedRows();
    				for (int j=0; j<numCols; j++) 
    				{
    					String string = getReportTableModel().getHeaderLabelAt(j);
    					string = string.replace('\t', ' ').replace('\n', ' ').replace('\r', ' ');
    					sbf.append(string);
    					if (j<numCols-1) sbf.append("\t");
    				}
    				sbf.append("\n");
    				for (int i=0; i<numRows; i++) 
    				{
    					for (int j=0; j<numCols; j++) 
    					{
    						// getSelectedRows gives view rows; mapOriginalRow turns each into the
    						// unsorted model row that getStringAt expects.
    						String string = getReportTableModel().getStringAt(mapOriginalRow(rowsSelected[i]),j);
    						string = string.replace('\t', ' ').replace('\n', ' ').replace('\r', ' ');
    						sbf.append(string);
    						
    						if (j<numCols-1) sbf.append("\t");
    					}
    					sbf.append("\n");
    				}
    				StringSelection stsel = new StringSelection(sbf.toString());
    				Toolkit.getDefaultToolkit().getSystemClipboard().setContents(stsel, stsel);
    			}
    		}
    	}, "Copy", copy, JComponent.WHEN_FOCUSED);
        
        // setEditable(false) also switches to multiple-interval selection, which lets the copy
        // action take more than one row.
        setEditable(false);
        // Both listeners are instance fields declared further down. Field initializers run before
        // this constructor body, so they are already set here.
        this.addMouseMotionListener(mouseMouseListener);
        
        // Display all column tooltips
        JTableHeader header = getTableHeader();
        header.addMouseMotionListener(headerMotionListener);
       
	}

    /**
     * Builds a tablemodel based on the keys in the result set.
     */
    public void setReportData(ReportData data)
    {
        ReportDataRenderer renderer = new ReportDataRenderer(TrackerSession.getInstance().getDataLoader());
        List<Object> columnKeys = renderer.renderColumnKeys(data);
        List<Map<Object, Object>> columnData = renderer.renderSimpleTableMapping(data);
        
        ReportTableModel model = new ReportTableModel();

        // Columns appear in the order of columnKeys. Each key is compared by identity against the
        // known constants. A key that matches none adds no column, so its data stays in the row
        // maps but is never shown.
        for(Object columnKey : columnKeys)
        {
            if(columnKey == Inquiry.Grouping.USER) {
                model.addColumn(ReportColumnSettings.GROUPING_USER);
            }
            if (columnKey == Inquiry.Grouping.PROJECT)
            {
                model.addColumn(ReportColumnSettings.GROUPING_PROJECT);
            }
            if (columnKey == Inquiry.Grouping.ROOT_PROJECTS)
            {
                model.addColumn(ReportColumnSettings.GROUPING_ROOT_PROJECTS);
            }
            if (columnKey == Inquiry.Grouping.ITERATION)
            {
                model.addColumn(ReportColumnSettings.GROUPING_ITERATION);
            }
            if (columnKey == Inquiry.Grouping.RELEASE)
            {
                model.addColumn(ReportColumnSettings.GROUPING_RELEASE);
            }
            if (columnKey == Inquiry.Grouping.ISSUE)
            {
                model.addColumn(ReportColumnSettings.GROUPING_ISSUE);
            }
            if (columnKey == Inquiry.Grouping.TIME)
            {
                model.addColumn(ReportColumnSettings.GROUPING_TIME);
            }
            if (columnKey == Inquiry.Grouping.ATTACHMENT)
            {
                model.addColumn(ReportColumnSettings.GROUPING_ATTACHMENT);
            }
            if(columnKey == Inquiry.Grouping.COMMENT) {
                model.addColumn(ReportColumnSettings.GROUPING_COMMENT);
            }
            if (columnKey == Inquiry.Grouping.DAY)
            {
                model.addColumn(ReportColumnSettings.GROUPING_DAY);
            }
            if (columnKey == Inquiry.Grouping.WEEK)
            {
                model.addColumn(ReportColumnSettings.GROUPING_WEEK);
            }
            if (columnKey == Inquiry.Grouping.MONTH)
            {
                model.addColumn(ReportColumnSettings.GROUPING_MONTH);
            }
            if (columnKey == Inquiry.Grouping.YEAR)
            {
                model.addColumn(ReportColumnSettings.GROUPING_YEAR);
            }
            if (columnKey == Inquiry.Grouping.URGENCY)
            {
                model.addColumn(ReportColumnSettings.GROUPING_URGENCY);
            }
            if (columnKey == Inquiry.Grouping.IMPORTANCE)
            {
                model.addColumn(ReportColumnSettings.GROUPING_IMPORTANCE);
            }
            if (columnKey == Inquiry.Grouping.SEVERITY)
            {
                model.addColumn(ReportColumnSettings.GROUPING_SEVERITY);
            }
            if (columnKey == Inquiry.Grouping.FREQUENCY)
            {
                model.addColumn(ReportColumnSettings.GROUPING_FREQUENCY);
            }
            if (columnKey == Inquiry.Grouping.COMPLETION)
            {
                model.addColumn(ReportColumnSettings.GROUPING_COMPLETION);
            }
            if (columnKey == Inquiry.Grouping.UNIT_TESTED)
            {
                model.addColumn(ReportColumnSettings.GROUPING_UNIT_TESTED);
            }
            if (columnKey == Inquiry.Grouping.TYPE)
            {
                model.addColumn(ReportColumnSettings.GROUPING_TYPE);
            }
            if (columnKey == Inquiry.Grouping.STATE)
            {
                model.addColumn(ReportColumnSettings.GROUPING_STATE);
            }
            if (columnKey == Inquiry.InquiryData.TIME_SPENT)
            {
                model.addColumn(ReportColumnSettings.DATA_TIME_SPENT);
            }
            if (columnKey == Inquiry.InquiryData.TIME_SPENT_CUMULATIVE)
            {
                model.addColumn(ReportColumnSettings.DATA_TIME_SPENT_CUMULATIVE);
            }
            if (columnKey == Inquiry.InquiryData.TIME_ESTIMATE)
            {
                model.addColumn(ReportColumnSettings.DATA_TIME_ESTIMATE);
            }
            if (columnKey == Inquiry.InquiryData.TIME_COMPLETE)
            {
                model.addColumn(ReportColumnSettings.DATA_TIME_COMPLETE);
            }
            if (columnKey == Inquiry.InquiryData.ISSUE_COUNT)
            {
                model.addColumn(ReportColumnSettings.DATA_ISSUE_COUNT);
            }
            if (columnKey == Inquiry.InquiryData.NOT_PREPARE_COUNT)
            {
                model.addColumn(ReportColumnSettings.DATA_NOT_PREPARE_COUNT);
            }
            if (columnKey == Inquiry.InquiryData.NOT_RESOLVED_COUNT)
            {
                model.addColumn(ReportColumnSettings.DATA_NOT_RESOLVED_COUNT);
            }
            if (columnKey == Inquiry.InquiryData.NOT_OPEN_COUNT)
            {
                model.addColumn(ReportColumnSettings.DATA_NOT_OPEN_COUNT);
            }
            if (columnKey == Inquiry.InquiryData.PREPARE_COUNT)
            {
                model.addColumn(ReportColumnSettings.DATA_PREPARE_COUNT);
            }
            if (columnKey == Inquiry.InquiryData.RESOLVED_COUNT)
            {
                model.addColumn(ReportColumnSettings.DATA_RESOLVED_COUNT);
            }
            if (columnKey == Inquiry.InquiryData.OPEN_COUNT)
            {
                model.addColumn(ReportColumnSettings.DATA_OPEN_COUNT);
            }
            if (columnKey == Inquiry.InquiryData.VERIFIED_COUNT)
            {
                model.addColumn(ReportColumnSettings.DATA_VERIFIED_COUNT);
            }
            if (columnKey == Inquiry.InquiryData.UNVERIFIED_COUNT)
            {
                model.addColumn(ReportColumnSettings.DATA_UNVERIFIED_COUNT);
            }
            if (columnKey == Inquiry.InquiryData.UNIT_TESTED_COUNT)
            {
                model.addColumn(ReportColumnSettings.DATA_UNIT_TESTED_COUNT);
            }
            if (columnKey == Inquiry.InquiryData.RESOLVED_PERCENTAGE)
            {
                model.addColumn(ReportColumnSettings.DATA_RESOLVED_PERCENTAGE);
            }

        }
        // The new model must be installed before setReportList, because that call writes into
        // whatever getReportTableModel returns. Reversing the two would fill the old model and
        // leave the new one empty.
        setReportTableModel(model);
        setReportList(columnData);
    }

    /**
     * Change the ReportTableModel to show other columns.
     * 
     * @param model
     *            ReportTableModel
     */
    public void setReportTableModel(ReportTableModel model)
    {
        setModel(model);
        setShowHorizontalLines(false);
        setShowVerticalLines(false);
        // Every row starts at a height of 18; MultiLineCellRenderer later changes the height row
        // by row.
        setRowHeight(18);

        // Now that model is established, set min/max widths for columns. min &
        // max entries in model
        // may be -1, which means don't change width. Editors and renderers are
        // only applied when explicitly set.
        TableColumnModel columnModel = getColumnModel();
        for (int columnIndex = 0; columnIndex < model.getColumnCount(); columnIndex++)
        {
            TableColumn column = columnModel.getColumn(columnIndex);
            ColumnSettings settings = model.getColumnSettings(columnIndex);
            TableCellEditor cellEditor = settings.getTableCellEditor();
            TableCellRenderer cellRenderer = settings.getTableCellRenderer();
            
            if (settings.minWidth != -1)
                column.setMinWidth(settings.minWidth);
            if (settings.preferredWidth != -1)
                column.setPreferredWidth(settings.preferredWidth);
            if (settings.maxWidth != -1)
                column.setMaxWidth(settings.maxWidth);
            if (cellEditor != null)
                column.setCellEditor(cellEditor);
            // Renderers from the settings are wrapped so they also get top alignment and the row
            // color.
            if (cellRenderer != null)
                column.setCellRenderer(new ReportCellRenderer(cellRenderer));
            column.setHeaderValue(settings.header);
        }

        // Wrap the default header renderer for every column.
        ReportHeaderRenderer headerRenderer = new ReportHeaderRenderer(getTableHeader().getDefaultRenderer());
        // One header renderer instance is shared by all columns. It wraps the header's default
        // renderer as it was when this model was set.
        for (int column = 0; column < columnModel.getColumnCount(); column++)
        {
            columnModel.getColumn(column).setHeaderRenderer(headerRenderer);
        }
        this.setShowVerticalLines(false);
        this.setShowHorizontalLines(false);
        this.setBackground(Color.WHITE);
	}
    
    // Display all column headers tooltips
    private transient MouseMotionListener headerMotionListener = new MouseMotionAdapter() {
        // Display a tooltip for this column
        @Override
        public void mouseMoved(MouseEvent e)
        {
          JTableHeader header = getTableHeader();
          int col = header.columnAtPoint(e.getPoint());
          // columnAtPoint gives -1 past the last column; the previous tooltip text is then left in
          // place.
          if (col >= 0)
              header.setToolTipText(getReportTableModel().getColumnSettings(col).toHeaderString());
        }
    };
    
    /*
     * @see JSortableTable#doPopup(MouseEvent)
     */
    @Override
    public void doPopup(MouseEvent e)
    {
        final JTableHeader header = getTableHeader();
        final int col = header.columnAtPoint(e.getPoint());

        // Stop editing if in progress.
        if (header.getTable().isEditing())
            header.getTable().getCellEditor().stopCellEditing();

        // Editing was stopped above so that no editor stays open on a column the menu may hide.
        JPopupMenu menu = new JPopupMenu();
        TableColumnModel model = getColumnModel();
        TableColumn column = model.getColumn(col);
        // Settings are looked up by model index because a column's view position can differ from
        // its model position once columns are moved.
        ColumnSettings columnSettings = getReportTableModel().getColumnSettings(column.getModelIndex());
        JMenuItem hideItem = new JMenuItem(CommonString.MENU_TABLE_HIDE_COLUMN + " "
                + columnSettings.toHeaderString());
        menu.add(hideItem);
        hideItem.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                // col and columnVisibleIndex are view indices captured when the menu is built.
                // Moving columns before choosing an item changes which column they refer to.
                setColumnVisible(col, false);
            }
        });
        // Create a menu item that shows each hidden column.
        boolean showSeparator = false;
        // Every column with a preferred width of 0 gets a Show item. The separator is added once,
        // before the first such item, and left out when nothing is hidden.
        for (int columnIndex = 0; columnIndex < model.getColumnCount(); columnIndex++)
        {
            column = model.getColumn(columnIndex);
            if (column.getPreferredWidth() == 0)
            {
                if (!showSeparator)
                {
                    menu.addSeparator();
                    showSeparator = true;
                }
                // Note: this is a field of the inner class. Variable MUST be
                // final.
                final int columnSettingsIndex = column.getModelIndex();
                final int columnVisibleIndex = columnIndex;
                // Store the data.
                columnSettings = getReportTableModel().getColumnSettings(columnSettingsIndex);
                JMenuItem showItem = new JMenuItem(CommonString.MENU_TABLE_SHOW_COLUMN + " "
                        + columnSettings.toHeaderString());
                showItem.addActionListener(new java.awt.event.ActionListener()
                {
                    public void actionPerformed(java.awt.event.ActionEvent e) {
                        setColumnVisible(columnVisibleIndex, true);
                    }
                });
                menu.add(showItem);
            }
        }
        menu.show(e.getComponent(), e.getX(), e.getY());
    }

    /**
     * Shows or hides a column with the specified name. Determines the column
     * index of a column with the given name then calls the index form of this
     * method.
     * 
     * @param name
     *            A name that identifies the column to hide or show.
     * @param visible
     *            If true, show the column, otherwise hide it.
     */
    public void setColumnVisible(String name, boolean visible)
    {
        // Matches ColumnSettings.getName against every view column, so hidden and moved columns
        // are still found. Only the first match is changed, and an unknown name does nothing.
        TableColumnModel model = getColumnModel();
        for (int columnIndex = 0; columnIndex < model.getColumnCount(); columnIndex++)
        {
            TableColumn column = model.getColumn(columnIndex);
            ColumnSettings settings = getReportTableModel().getColumnSettings(column.getModelIndex());
            if (settings != null && name.equals(settings.getName()))
            {
                setColumnVisible(columnIndex, visible);
                return;
            }
        }

        // Ignore the missing column.
    }

    /**
     * Shows or hides a column with the specified column index in the view.
     * 
     * @param columnIndex
     *            A column index. (e.g. 1)
     * @param visible
     *            If true, show the column, otherwise hide it.
     */
    public void setColumnVisible(int columnIndex, boolean visible)
    {
        TableColumnModel columnModel = getColumnModel();
        // Hide the column
        // this is the opposite order of showing. adjust the sizes BEFORE
        // changing the selected column!
        TableColumn column = columnModel.getColumn(columnIndex);
        ColumnSettings settings = getReportTableModel().getColumnSettings(column.getModelIndex());
        // Showing first pins min and max to the stored preferred width, so the column comes back
        // at exactly that width. It then widens the limits again to the stored min and max. The
        // stored values are those recorded when the column was hidden, unless the settings already
        // held them.
        if (visible)
        // Have to do this after changing visible or code rolls back to the 0
        // sizes
        // Doesn't work well with max sizes so set them here, not earlier.
        {
            column.setMinWidth(settings.preferredWidth);
            column.setMaxWidth(settings.preferredWidth);
            column.setPreferredWidth(settings.preferredWidth);
            column.setResizable(true);
            // Needed to keep the table component from dropping off right side of
            // frame.
            column.setMinWidth(settings.minWidth);
            column.setMaxWidth(settings.maxWidth);
        }
        else
        // Do this before changing visible to 0
        {
            // set default sizes if not set by user
            if (settings.preferredWidth == -1 && column.getPreferredWidth() > 0)
                settings.preferredWidth = column.getPreferredWidth();
            if (settings.minWidth == -1 && column.getMinWidth() >= 0)
                settings.minWidth = column.getMinWidth();
            if (settings.maxWidth == -1 && column.getMaxWidth() > 0)
                settings.maxWidth = column.getMaxWidth();

            // Hiding sets all three widths to 0 and turns off resizing; doPopup treats a preferred
            // width of 0 as the mark of a hidden column. Only settings still at -1 are filled from
            // the column above, so a width given in the settings is never overwritten. A minimum
            // of 0 counts as a value; a preferred or maximum of 0 is not recorded.
            column.setPreferredWidth(0);
            column.setMinWidth(0);
            column.setMaxWidth(0);
            column.setResizable(false);
        }
    }

    /**
     * Shows a column with the specified name.
     * 
     * @param columnLabel
     *            A name that identifies the column to show.
     */
    public void showColumn(String columnLabel)
    {
        setColumnVisible(columnLabel, true);
    }

    /**
     * Hides a column with the specified name.
     * 
     * @param columnLabel
     *            A name that identifies the column to hide.
     */
    public void hideColumn(String columnLabel)
    {
        setColumnVisible(columnLabel, false);
    }


    /** ***** Field Definitions ******** */
    
    // Set tooltips for the cell under the mouse. Empty tooltips are suppressed.
    private transient MouseMotionListener mouseMouseListener = new MouseMotionListener()
    {
        public void mouseDragged(MouseEvent e)
        {
        }

        // rowAtPoint and columnAtPoint return -1 outside the cells. mapOriginalRow converts the
        // sorted view row, and a result of -1 means there is no model row.
        public void mouseMoved(MouseEvent e)
        {
            String tooltip = null;
            int mouseRow = rowAtPoint(e.getPoint());
            if (mouseRow < getRowCount() && mouseRow >= 0)
            {
                // Convert to original row because table may be sorted.
                int row = mapOriginalRow(mouseRow);
                if (row != -1)
                {
                    int column = columnAtPoint(e.getPoint());
                    if (column < getColumnCount())
                    {
                        // get the entry for this location.
                        if (row >= 0 && column >= 0)
                        {
                            tooltip = getReportTableModel().getTooltipAt(row, column);
                        }
                        else
                        {
                            tooltip = null;
                        }
                    }
                }
            }

            // suppress tooltip for empty string
            tooltip = (tooltip != null && tooltip.length() == 0) ? null : tooltip;
            // An empty tooltip has been turned into null, which clears the tooltip instead of
            // showing an empty box.
            setToolTipText(tooltip);
        }
    };

    /**
         * ********* Field Accessors *******
         */
    public ReportTableModel getReportTableModel()
    {
        // Row indices used with this model are unsorted model rows; view rows must go through
        // mapOriginalRow first.
        return (ReportTableModel) getOriginalModel();
    }

    public void setReportList(List<Map<Object, Object>> reportList)
    {
        getReportTableModel().setReportList(reportList);
        // An open editor is stopped once new data is in place, so it does not hold on to a row
        // from the old data.
        if (isEditing())
            editingStopped(new ChangeEvent(this));
    }

    /**
     * Returns true if table is editable.
     * 
     * @return boolean
     */
    public boolean isEditable()
    {
        return getReportTableModel().isEditable();
    }

    /**
     * Changes model to set as editable or not.
     * 
     * @param editable
     */
    public void setEditable(boolean editable)
    {
        // Set column selection mode analogous to editing policy.
        if (editable)
            setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        else
        {
            setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
            if (isEditing())
                editingStopped(new ChangeEvent(this));
        }
        // Only the table-wide flag is stored here; each column's own editable setting still
        // applies in isCellEditable. In editable mode, single selection limits the copy action to
        // one row.
        getReportTableModel().setEditable(editable);

    }

    /** *************Inner Class to define Renderers ******** */
    public static class MultiLineString
    {
    }

    /**
     * The class renders cells as multi-line text with wrapping.
     */
    public class MultiLineCellRenderer extends JTextArea implements
            TableCellRenderer
    {
        DefaultTableCellRenderer renderer;

        public MultiLineCellRenderer()
        {
            super();
            renderer = new DefaultTableCellRenderer();
            setLineWrap(true);
            setWrapStyleWord(true);
        }

        /*
         * @see TableCellRenderer#getTableCellRendererComponent(JTable, Object,
         * boolean, boolean, int, int)
         */
        public Component getTableCellRendererComponent(JTable table, Object value,
                boolean isSelected, boolean hasFocus, int row, int column)
        {
            // The default renderer is used only to learn the foreground, background and font for
            // the current selection and focus state; its component is not returned.
            Component component = renderer
                    .getTableCellRendererComponent(table, value, isSelected,
                            hasFocus, row, column);

            // Pick up settings from default renderer as unsure what changes due
            // to a selected or !selected state.
            setForeground(component.getForeground());
            setBackground(component.getBackground());
            setFont(component.getFont());

            setValue(value);

            // set size so we can determine desired height. cannot use table or
            // scrollpane widths as they
            // are not necessarily their final sizes.
            setSize(table.getColumnModel().getColumn(column).getWidth(),
                    Integer.MAX_VALUE);
            // The height is measured with the width fixed to the column width and an unbounded
            // height, so the preferred size reflects the number of wrapped lines.
            int desiredHeight = (int) getPreferredSize().getHeight();

            // The first column resets the row height; later columns may only
            // grow it.
            if (column == 0)
                table.setRowHeight(row, desiredHeight);
            else if (desiredHeight > table.getRowHeight(row))
                table.setRowHeight(row, desiredHeight);

            // Set background from the model's row color.
            if (!isSelected)
            {
                Color backgroundColor = getReportTableModel().getReportColor(row);
                if (backgroundColor != null)
                {
                    setBackground(backgroundColor);
                }
            }

            return this;
        }

        /**
         * Sets cell contents.
         * 
         * @param value
         */
        protected void setValue(Object value)
        {
            setText(value == null ? "" : value.toString());
        }

    }

    /**
     * ReportCellRenderer wraps another renderer, aligns labels to the top and
     * applies the model's row color to unselected cells.
     */
    public class ReportCellRenderer implements TableCellRenderer
    {

        private TableCellRenderer renderer;

        /**
         * Accepts either a TableCellRenderer to wrap or a Class whose current
         * default renderer is wrapped.
         * 
         * @param rendererClass
         */
        public ReportCellRenderer(Object rendererClass)
        {
            // The argument must be a TableCellRenderer or a Class. For a Class, the table's
            // default renderer at construction time is wrapped, so later setDefaultRenderer calls
            // do not affect this wrapper.
            if (rendererClass instanceof TableCellRenderer)
                this.renderer = (TableCellRenderer) rendererClass;
            else if (rendererClass instanceof Class)
                this.renderer = getDefaultRenderer((Class) rendererClass);
        }

        /*
         * @see TableCellRenderer#getTableCellRendererComponent(JTable, Object,
         * boolean, boolean, int, int)
         */
        public Component getTableCellRendererComponent(JTable table, Object value,
                boolean isSelected, boolean hasFocus, int row, int column)
        {
            Component component = renderer.getTableCellRendererComponent(table,
                    value, isSelected, hasFocus, row, column);

            // Top alignment keeps single-line cells level with the first line of taller multi-line
            // cells in the same row.
            if (component instanceof JLabel)
            {
                JLabel label = (JLabel) component;
                label.setVerticalAlignment(JLabel.TOP);
            }

            // Selected cells keep the selection background from the wrapped renderer.
            if (!isSelected)
            {
                Color backgroundColor = getReportTableModel().getReportColor(row);
                if (backgroundColor != null)
                {
                    component.setBackground(backgroundColor);
                }
            }

            return component;
        }
    }

    /**
     * ReportHeaderRenderer is a table header render class. It basically wraps
     * the DefaultTableCellHeader render to set an alignment property. Someone
     * using this class must still wrap the DefaultTableCellHeader class
     */
    public static class ReportHeaderRenderer implements TableCellRenderer
    {
        private TableCellRenderer parentRenderer;
        
        public ReportHeaderRenderer(TableCellRenderer renderer)
        {
            this.parentRenderer = renderer;
        }

        public Component getTableCellRendererComponent(JTable table, Object value,
                boolean isSelected, boolean hasFocus, int row, int column)
        {
            Component component = parentRenderer.getTableCellRendererComponent(table,
                    value, isSelected, hasFocus, row, column);
            if (component instanceof JLabel)
            {
                JLabel heading = (JLabel) component;
                heading.setText((value == null) ? "" : value.toString());
               
                // Places the text to the left of any icon the wrapped renderer shows.
                heading.setHorizontalTextPosition(JLabel.LEFT);

                // If no column name and the renderer leaves 16 pixel borders for the icon, cut those
                // out.
                Border border = heading.getBorder();
                if (border instanceof EmptyBorder)
                {
                    EmptyBorder empty = (EmptyBorder) border;
                    Insets insets = empty.getBorderInsets();
                    // Example: a preferred width of 20 with insets of 2 on the left and 2 on the
                    // right leaves 16. The left and right insets are then dropped, while top and
                    // bottom are kept.
                    if (heading.getPreferredSize().width - insets.left - insets.right == 16)
                    {
                        border = new EmptyBorder(new Insets(insets.top, 0,
                                insets.bottom, 0));
                    }
                }
                heading.setBorder(border);
            }
            

            return component;
        }
    }
    
    

    /**
     * Report Table Model does column assignments. The model hold
     * name/value pairs representing the report data. The column settings
     * define the columns.
     */
    public static class ReportTableModel extends DefaultTableModel implements
            JSortableTable.ComparableTableModel
    {

        /** Flag to indicate that model values can be set. */
        private boolean editable = false;
        /** A list of reports. Each entry is a map of data for a row. */
        private List<Map<Object, Object>> reports;
        /** A list containing column definitions. Determines the columns seen. */
        private List<ColumnSettings> columns = new ArrayList<ColumnSettings>();
       
        /**
         * Add a column definition.
         * 
         * @param column
         */
        public void addColumn(ColumnSettings column)
        {
            // No table event is fired here, so columns should be added before the model is passed
            // to setReportTableModel.
            columns.add(column);
            
        }

        /**
         * Sets the report list used to fill table.
         * 
         * @param reportList
         */
        public void setReportList(List<Map<Object, Object>> reportList)
        {
            // Rows are copied into a new list of new HashMaps, so later changes to the caller's
            // list or maps do not reach the table. The values themselves are shared. A null list
            // gives an empty table.
            reports = new ArrayList<Map<Object, Object>>();
            if (reportList != null)
            {
                for(Map<Object, Object> reportData : reportList)
                {
                    reports.add(new HashMap<Object, Object>(reportData));
                }
            }

            // Link model back to table
            SafeGUI.run(new Runnable()
            {
                public void run()
                {
                    fireTableDataChanged();
                }
            });
        }
        
        /**
         * Subclasses should override this method to change the color pattern. Be sure to cache the prepared colors,
         * floating point computation is relatively expensive.
         * 
         * @param row To calculate the color for one row.
         * @return Color for the row, never null.
         */
        public Color calculateRowColor(int row)
        {
          // The default is the same field color for every row; getReportColor adds the striping.
          return (ColorTableManager.Colors.FIELD_COLOR).color();
        }

        /**
         * Get the Color for the report at row. Odd rows get a slightly
         * adjusted shade of the calculated row color.
         * 
         * @param row
         * @return Color for the row, or null if the row is out of range.
         */
        public Color getReportColor(int row)
        {
            Color color = null;
            // Locks the current list object. setReportList replaces the list rather than changing
            // it, so each new list brings its own lock.
            synchronized (reports)
            {
                if (row >= 0 && row <= reports.size())
                {
                    color = calculateRowColor(row);
                   
                    // Otherwise no color. will occur if reports changes across thread boundaries.
                }                
            }
            // Odd rows get the color adjusted by 0.95, giving stripes: rows 0, 2 and 4 use the
            // calculated color, and rows 1, 3 and 5 the adjusted one.
            if (color != null && row % 2 != 0)
                return ColorTableManager.adjustColor(color, 0.95);
            return color;
           
        }

        /**
         * Get the report data used for this row.
         * 
         * @param index
         * @return Map is either the object contained in the list or null.
         */
        public Map<Object, Object> getReportData(int index)
        {
            synchronized (reports)
            {
                if (index >= 0 && index < reports.size())
                    return reports.get(index);
                return null;
            }
        }

        /*
         * @see TableModel#getRowCount()
         */
        @Override
        public int getRowCount()
        {
            // reports is null until setReportList first runs, and the row count is 0 until then.
            return (reports != null ? reports.size() : 0);
        }

        /*
         * @see TableModel#getColumnCount()
         */
        @Override
        public int getColumnCount()
        {
            return columns.size();
        }

        /**
         * Get the column definition for the user-specified columnIndex.
         * 
         * @param columnIndex
         * @return ColumnSettings.
         */
        public ColumnSettings getColumnSettings(int columnIndex)
        {
            return columns.get(columnIndex);
        }

        /**
         * Get the label for the header column at the specified columnIndex.
         * 
         * @param columnIndex
         * @return the header label
         */
        public String getHeaderLabelAt(int columnIndex)
        {
            String string = columns.get(columnIndex).toHeaderString();
            return (string);
        }

        /**
         * Get a toString at the specified location.
         * 
         * @param rowIndex
         * @param columnIndex
         * @return String representing the output
         */
        public String getStringAt(int rowIndex, int columnIndex)
        {
            Map<Object, Object> reportData = getReportData(rowIndex);
            String string = columns.get(columnIndex).toString(reportData);
            // A null string from the column becomes an empty string, so the copy action can call
            // replace on it.
            return (string == null ? "" : string);
        }

        /**
         * Get the tooltip at the specified location.
         * 
         * @param rowIndex
         * @param columnIndex
         * @return String representing the value.
         */
        public String getTooltipAt(int rowIndex, int columnIndex)
        {
            Map<Object, Object> reportData = getReportData(rowIndex);
            String string = columns.get(columnIndex).tooltip(reportData);
            // A null tooltip becomes an empty string, which the mouse listener then treats as no
            // tooltip.
            return (string == null ? "" : string);
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex)
        {
            Map<Object, Object> reportData = getReportData(rowIndex);
            try
            {
                // Any exception from the column's getValue is swallowed and yields null for that
                // cell.
                return columns.get(columnIndex).getValue(reportData);

            }
            catch (Exception ex)
            {
                return null;
            }
        }

        @Override
        public void setValueAt(Object ob, int rowIndex, int columnIndex)
        {
            // Set inactive. cannot set table values.
            return;
        }

        /**
         * Overrides the isCellEditable flag. Remember to set the editable value
         * and turn on cell selection, or editing may go on without stop and
         * never be stored!
         */
        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex)
        {
            // Both the table-wide flag and the column's own flag must be true.
            return (editable && columns.get(columnIndex).editable);
        }

        /**
         * Indicates if table is editable.
         * 
         * @return boolean
         */
        public boolean isEditable()
        {
            return this.editable;
        }

        /**
         * Set the editable flag in the table model.
         * 
         * @param editable
         */
        public void setEditable(boolean editable)
        {
            this.editable = editable;
        }
        
        
        /*
         * @see TableModel#getColumnClass(int)
         */
        @Override
        public Class<?> getColumnClass(int columnIndex)
        {
            return columns.get(columnIndex).columnClass;

        }

        /*
         * @see ComparableTableModel#getComparableValue(int, int)
         */
        public Object getComparableValue(final int row, int column)
        {
            return columns.get(column).getComparableValue(getReportData(row));
        }

    }

	/**
	 * Registers listener for 'enter_pressed'.
	 */
	public void addActionListener(ActionListener listener)
	{
		listenerList.add(ActionListener.class, listener);
	}

	public void removeActionListener(ActionListener listener)
	{
		listenerList.remove(ActionListener.class, listener);
	}

	protected void fireActionPerformed(ActionEvent event)
	{
		Object[] listeners = listenerList.getListenerList();
		// The listener list holds class and listener in pairs. Walking backwards in steps of 2
		// notifies the most recently added ActionListener first.
		for (int i = listeners.length - 2; i >= 0; i -= 2)
		{
			if (listeners[i] == ActionListener.class)
				((ActionListener) listeners[i + 1]).actionPerformed(event);
		}
	}

	/**
	 * Handles RETURN key for this table. Returns <b>true</b> if key is
	 * handled.
	 * 
	 * @return boolean -- true if key is handled, otherwise - false
	 */
	protected boolean handleEnterKey()
	{
		// The command is ActionType.ENTER.name() with no modifiers, stamped with the current time.
		ActionEvent event = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, ActionType.ENTER.name(),
				System.currentTimeMillis(), 0);
		fireActionPerformed(event);
		return true;
	}

	/**
	 * Processes KeyEvent. Handles RETURN key if applicable.
	 */
	@Override
	protected void processKeyEvent(KeyEvent e)
	{
		if (e.getKeyCode() == KeyEvent.VK_ENTER)
		{
			// Handle ENTER key
			if ((KeyEvent.KEY_PRESSED != e.getID()) || !handleEnterKey())
			{
				// handleEnterKey always returns true, so a pressed ENTER only fires the action
				// event. Typed and released ENTER events are handed straight to the registered key
				// listeners here.
				EventListener[] el = super.getListeners(KeyListener.class);
				for (int i = 0; i < el.length; i++)
				{
					KeyListener kl = (KeyListener) el[i];
					switch (e.getID())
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
					default:
						break;
					}
				}
			}
			// ENTER events never reach super.processKeyEvent, so the table's own key bindings for
			// ENTER do not run.
			return;
		}
		super.processKeyEvent(e);
	}
    
}
