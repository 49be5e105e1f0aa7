/*
 * Tints the checkbox background whenever its selection differs from a recorded original selection.
 * User clicks, through the action listener, and calls to setSelected both re-run the check; until
 * an original is set, the normal field colour stays.
 */
package syrelor.swing;

import syrelor.util.ColorTableManager;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;

public class JTrackedCheckBox extends JCheckBox {

	private Color backgroundColor = ColorTableManager.Colors.FIELD_COLOR.color();
	private Color changeBackgroundColor = ColorTableManager.Colors.FIELD_CHANGED.color();
	private Boolean originalSelection;

	public JTrackedCheckBox() {
		setOpaque(false);

		ActionListener actionListener = new ActionListener() { 
			public void actionPerformed(ActionEvent e) { 
				updateStatus();
			}
		};
		addActionListener(actionListener);
	}

	public void setOriginalSelection(Boolean selection) {
		originalSelection = selection;
		updateStatus();
	}

	public boolean isSelectionChanged() {
		if (originalSelection == null) {
			// No original selection has been set.
			return false;
		} else {
			// The Boolean is unboxed and compared by value, so an original of true with the box
			// now unchecked counts as changed.
			return (originalSelection != isSelected());
		}
	}

	/**
	 * Setting the selection in code fires no action event, so the status is refreshed here.
	 */
	@Override
	public void setSelected(boolean isSelected) {
		super.setSelected(isSelected);
		updateStatus();
	}

	private void updateStatus() {
		if (isSelectionChanged()) {
			setBackground(changeBackgroundColor);
		} else {
			setBackground(backgroundColor);
		}
	}
}
