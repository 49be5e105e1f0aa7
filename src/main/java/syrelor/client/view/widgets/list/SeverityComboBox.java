/*
 * Presents every Severity constant in a non-editable tracked combo box, showing each entry's text
 * and image. A placeholder string meaning no severity can optionally head the list. The wrapped
 * renderer delegates to the default one captured in the constructor, then sets text and icon
 * according to the item's kind. setSeverityList remembers the placeholder, so null passed to the
 * selection setters selects it.
 */
package syrelor.client.view.widgets.list;

import syrelor.client.view.widgets.RecordCellRenderer;
import syrelor.data.record.Severity;
import syrelor.swing.JTrackedComboBox;

import java.awt.Component;
import java.util.ArrayList;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.SwingConstants;

public class SeverityComboBox extends JTrackedComboBox {
	private transient ListCellRenderer listCellRenderer;
	private transient ListCellRenderer newListCellRenderer = new ListCellRenderer() {
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
			Component component =
				listCellRenderer.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			
			if (component instanceof JLabel) {
				JLabel label = (JLabel)component;
				label.setHorizontalAlignment(SwingConstants.LEFT);
				label.setVerticalAlignment(SwingConstants.CENTER);

				if (value instanceof Severity) {
					Severity severity = (Severity)value;
					label.setText(severity.string().text());
					label.setIcon(severity.image().imageIcon());
				} else if (value instanceof String) {
					label.setText((String)value);
					label.setIcon(null);
					// The placeholder row takes the foreground color computed for a null record.
					label.setForeground(RecordCellRenderer.calculateRecordForegroundColor(null, isSelected));
				}
			}
			
			return component;
		}
	};
	
	private String noSelection = null;
	
	public SeverityComboBox() {
		// Must run before setRenderer so the wrapper delegates to the original renderer instead of
		// itself.
		listCellRenderer = getRenderer();
		setRenderer(newListCellRenderer);
		setAutoComplete(true);
		setEditable(false);
	}
	
	public void setSeverityList(String noSelection) {
		ArrayList<Object> severityList = new ArrayList<Object>();
		
		if (noSelection != null) {
			this.noSelection = noSelection;
			severityList.add(noSelection);
		}
		
		// Severity.values() returns the constants in declaration order, which becomes the list
		// order after any placeholder.
		for (Severity severity : Severity.values()) {
			severityList.add(severity);
		}
		
		setModel(new DefaultComboBoxModel(severityList.toArray()));
	}

	public Severity getSelectedSeverity() {
		// Returns null when the placeholder or nothing is selected.
		if (getSelectedItem() instanceof Severity) {
			Severity severity = (Severity)getSelectedItem();
			return severity;
		}
		return null;
	}

	public void setSelectedSeverity(Severity severity) {
		if (severity != null) {
			setSelectedItem(severity);
		} else {
			setSelectedItem(noSelection);
		}
	}
	
	public void setOriginalSelectedSeverity(Severity severity) {
		if (severity != null) {
			setOriginalSelection(severity);
		} else {
			setOriginalSelection(noSelection);
		}
	}	
}
