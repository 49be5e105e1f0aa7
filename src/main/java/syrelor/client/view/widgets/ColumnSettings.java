/*
 * Describes one table column. A subclass sets the display fields in init() and supplies getValue.
 * Editor, renderer, setValue, sort value, header text and tooltip all have overridable defaults,
 * and the tooltip falls back to the sort value's string form.
 */
package syrelor.client.view.widgets;

import java.io.Serializable;

import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

public abstract class ColumnSettings implements Serializable {

	/**
	 * The widths stay -1 unless init assigns them; the name column, for instance, sets only
	 * preferredWidth.
	 */
	public int minWidth = -1;
	public int preferredWidth = -1;
	public int maxWidth = -1;
	public Class columnClass;
	public String header;
	public String headerString;
	public boolean editable;

	/** The name. */
	private String name = null;

	protected ColumnSettings(String name) {
		this.name = name;
		// init() runs inside this constructor, before any field initializers declared in a
		// subclass have run.
		init();
	}

	protected abstract void init();

	public String getName() {
		return name;
	}

	public TableCellEditor getTableCellEditor() {
		return null;
	}

	public TableCellRenderer getTableCellRenderer() {
		return null;
	}

	public abstract Object getValue(Object rowObject);

	public void setValue(Object rowObject, Object value) {
	}

	public Object getComparableValue(Object rowObject) {
		return getValue(rowObject);
	}

	public String toHeaderString() {
		return headerString != null ? headerString : header;
	}

	/**
	 * This uses the comparable value rather than the display value, so for the size column it
	 * gives the raw byte count rather than "1.5M".
	 */
	public String toString(Object rowObject) {
		Object object = getComparableValue(rowObject);
		return object != null ? object.toString() : "";
	}

	public String tooltip(Object rowObject) {
		return toString(rowObject);
	}

}
