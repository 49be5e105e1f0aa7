/*
 * Puts three numeric texts into a JSortableTable through a model that compares them as numbers.
 * The test then checks how view rows map to model rows after one sort, a second sort on the same
 * column and a cleared sort.
 */
package syrelor.swing;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import javax.swing.table.DefaultTableModel;

import org.junit.jupiter.api.Test;

public class JSortableTableTest {

	static {
		System.setProperty("java.awt.headless", "true");
	}

	/** Shows texts, sorts by their numbers. */
	static class NumberModel extends DefaultTableModel implements JSortableTable.ComparableTableModel {
		NumberModel(String... values) {
			super(0, 1);
			for (String value : values) {
				addRow(new Object[] { value });
			}
		}

		public Object getComparableValue(int row, int column) {
			// As integers the values sort 9, 10, 100, whereas as strings they would sort 10, 100,
			// 9.
			return Integer.valueOf((String) getValueAt(row, column));
		}
	}

	@Test
	public void sortingByAColumnMapsViewRowsToModelRowsAndAgainReverses() {
		JSortableTable table = new JSortableTable("test");
		table.setModel(new NumberModel("10", "9", "100"));

		table.setSortColumn(0);
		assertEquals(0, table.getSortColumn());
		// The ascending order 9, 10, 100 places model rows 1, 0, 2 at view rows 0, 1, 2.
		assertArrayEquals(new int[] { 1, 0, 2 }, table.mapOriginalRows(new int[] { 0, 1, 2 }));
		assertEquals(0, table.mapModelRow(1));
		assertEquals(2, table.mapModelRow(2));
		assertEquals(-1, table.mapOriginalRow(3));

		table.setSortColumn(0);
		// Sorting the same column again reverses the order to 100, 10, 9, so view rows map to
		// model rows 2, 0, 1.
		assertArrayEquals(new int[] { 2, 0, 1 }, table.mapOriginalRows(new int[] { 0, 1, 2 }));
		assertEquals(2, table.mapModelRow(1));

		table.getSortableModel().clearSort();
		assertEquals(-1, table.getSortColumn());
		assertEquals(1, table.mapOriginalRow(1));
	}
}
