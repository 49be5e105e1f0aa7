/*
 * Shows state name strings in a non-editable tracked combo box, replacing each displayed name with
 * its string table text when a key exists. The renderer wrapper delegates to the default renderer
 * captured in the constructor. It then sets left, vertically centered alignment and the label
 * text.
 */
package syrelor.client.view.widgets.list;

import syrelor.swing.JTrackedComboBox;
import syrelor.util.CommonString;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.SwingConstants;

public class TextStateComboBox extends JTrackedComboBox {
	private transient ListCellRenderer listCellRenderer;
	private transient ListCellRenderer newListCellRenderer = new ListCellRenderer() {
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
			Component component =
				listCellRenderer.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			
			if (component instanceof JLabel) {
				JLabel label = (JLabel)component;
				label.setHorizontalAlignment(SwingConstants.LEFT);
				label.setVerticalAlignment(SwingConstants.CENTER);
				if (value instanceof String) {
					// For example, "On Hold" becomes STATE_ON_HOLD; with no table entry the raw
					// string is shown.
					String key = "STATE_" + ((String)value).replace(' ', '_').toUpperCase();
					if (CommonString.getStringTableManager().getString(key) != null) {
						setAutoComplete(true);
						setEditable(false);
						String text = CommonString.getStringTableManager().getString(key);
						label.setText(text);
					} else {
						label.setText((String)value);
					}
					label.setIcon(null);
				} 
			}
			
			return component;
		}
	};
	
	public TextStateComboBox() {
		// Captured before setRenderer so the wrapper delegates to the original renderer instead of
		// itself.
		listCellRenderer = getRenderer();
		setRenderer(newListCellRenderer);	
		setAutoComplete(true);
		setEditable(false);
	}
	
	public void setStateList(List<String> states) {
		ArrayList statesList = new ArrayList<Object>();
		// Null entries are dropped; the model holds the raw strings, and the renderer localizes
		// them only for display.
		for (String state : states) {
			if (state != null) {
				statesList.add(state);
			}
		}
		setModel(new DefaultComboBoxModel(statesList.toArray()));
	}
}
