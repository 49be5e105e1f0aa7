package syrelor.swing;

import javax.swing.JTree;
import javax.swing.tree.TreeModel;

/**
 * TreeTableModel is the model used by an TreeTable. It extends TreeModel
 * to add methods for getting information about the set of columns each
 * node in the TreeTableModel may have. Each column, like a column in
 * a TableModel, has a name and a type associated with it. Each node in
 * the TreeTableModel can return a value for each of the columns and
 * set that value if isCellEditable() returns true.
 */
public interface TreeTableModel extends TreeModel {
    /**
     * Creates and returns the {@link TreeTableModelAdapter} for the TreeTable
     * which is the JTable used when constructing the TreeTable.
     *
     * <p>In order to not setup a reference to the jtable variable, you can
     * simply create a {@link TreeTableModelAdapter} and return it, as well
     * as returning the same adapter via {@link #getTreeTableModelAdapter()}.
     * @param tree The TreeTable's tree.
     * @return
     *  A {@link TreeTableModelAdapter} for the TreeTable which
     *  will be used as the TreeTable (JTable extended) model.
     */
    public TreeTableModelAdapter createTreeTableModelAdapter (JTree tree);

    /**
     * Returns the {@link TreeTableModelAdapter} for the TreeTable.
     */
    public TreeTableModelAdapter getTreeTableModelAdapter ();

    /**
     * Returns the number of columns to display in the tree table.
     */
    public int getColumnCount();

    /**
     * Returns the name of the column.
     */
    public String getColumnName (int column);

    /**
     * Returns the type of a specific column.
     */
    public Class getColumnClass(int column);
    
    /** 
     * Returns the value for node and column.
     */
    public Object getValueAt (Object node, int column);

    /**
     * Returns true if node is editable at column.
     */
    public boolean isCellEditable (Object node, int column);

    /**
     * Sets the value of node for column to value.
     */
    public void setValueAt (Object aValue, Object node, int column);
}
