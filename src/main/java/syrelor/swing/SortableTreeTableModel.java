package syrelor.swing;

import java.util.Collection;

/**
 * Adds sorting to a tree table model. getComparableValueAt lets a sort compare a value other than
 * the one shown in the cell.
 */
public interface SortableTreeTableModel extends TreeTableModel
{

	/**
	 * Gets the value for a row that may use a different value for comparable
	 * purposes.
	 * 
	 * @param node
	 *            The node that contains the intended value.
	 * @param columnIndex
	 *            The column of the value to get.
	 * @return The comparable value of the underlying node for the column.
	 */
	public Object getComparableValueAt(Object node, int columnIndex);

	/**
	 * Sorts the nodes in the tree model for the given column.
	 * 
	 * @param columnIndex
	 *            The column to sort.
	 */
	public void sortNodes(final int columnIndex);

	/**
	 * Sorts the nodes in the tree model for the given columns.
	 * 
	 * @param sortedColumns
	 *            The ordered collection of columns to sort.
	 */
	public void sortNodes(final Collection<Integer> sortedColumns);

	/**
	 * Reverses the order of the nodes in the tree model.
	 */
	public void reverseNodes();

}
