/*
 * Offers state records in a non-editable tracked combo box, ordered so that states of the same
 * record type follow their transition chain. The constructor installs the comparator and wraps the
 * inherited renderer. Both rendering and sorting resolve each RecordStub's ID through the
 * TrackerSession singleton. The state-named methods forward to the inherited record combo box
 * methods, and setStateList passes the placeholder string through.
 */
package syrelor.client.view.widgets.list;

import syrelor.client.controller.TrackerSession;
import syrelor.client.view.widgets.RecordCellRenderer;
import syrelor.data.id.RecordID;
import syrelor.data.record.Record;
import syrelor.data.record.State;

import java.awt.Component;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

public class StateComboBox extends RecordComboBox {
	private transient ListCellRenderer listCellRenderer;
	private transient ListCellRenderer newListCellRenderer = new ListCellRenderer() {
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
			Component component =
				listCellRenderer.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			
			if (component instanceof JLabel) {
				JLabel label = (JLabel)component;
				// The icon is cleared up front. Non-stub items, such as a placeholder, also get
				// the foreground color computed for a null record.
				label.setIcon(null);
				
				if (value instanceof RecordComboBox.RecordStub) {
					Record record = TrackerSession.getInstance().getRecord(((RecordComboBox.RecordStub)value).getID());
					label.setForeground(RecordCellRenderer.calculateRecordForegroundColor(record, isSelected));	
					label.setIcon(record.getType().image().imageIcon());
				} else {
					label.setForeground(RecordCellRenderer.calculateRecordForegroundColor(null, isSelected));
				}
			}
			
			return component;
		}
	};	
	
	public StateComboBox() {
		Comparator comparator = new Comparator() {
			private final Collator COLLATOR = Collator.getInstance();
			
			public int compare(Object o1, Object o2) {
				if (o1 instanceof RecordComboBox.RecordStub && o2 instanceof RecordComboBox.RecordStub) {
					RecordComboBox.RecordStub r1 = (RecordComboBox.RecordStub)o1;
					RecordComboBox.RecordStub r2 = (RecordComboBox.RecordStub)o2;
					State u1 = TrackerSession.getInstance().getState(r1.getID());
					State u2 = TrackerSession.getInstance().getState(r2.getID());
					// Sort keys are the record type string first, then transition direction, then
					// purpose ordinal, then name. For example, if Open lists Closed among its next
					// states and both share a type, Open sorts before Closed whatever their names.
					int result = COLLATOR.compare(u1.getRecordType().typeString(), u2.getRecordType().typeString());
					if (result == 0) {
						if (u1.getNextStates().contains(u2.getID())) {
							return -1;
						} else if (u2.getNextStates().contains(u1.getID())) {
							return 1;
						}
						// Enum ordinals are non-negative, so this subtraction cannot overflow; the
						// lower purpose ordinal sorts first.
						result = u1.getPurpose().ordinal() - u2.getPurpose().ordinal();
						if (result == 0) {
							result = COLLATOR.compare(u1.getName(), u2.getName());
						}
					}					
					return result;
				}
				return 0;
			}
		};
		setComparator(comparator);
		
		// Captured before setRenderer so the wrapper delegates to the original renderer.
		listCellRenderer = getRenderer();
		setRenderer(newListCellRenderer);
		setAutoComplete(true);
		setEditable(false);
	}
	
	@Override
	public String getRecordString(Record record) {
		if (record instanceof State) {
			return ((State)record).getNameString();
		}
		return "";
	}
	
	public void setStateList(List<RecordID> stateIDs, String noSelection) {
		ArrayList<RecordID> recordIDs = new ArrayList<RecordID>(stateIDs);
		setRecordList(recordIDs, noSelection);
	}
	
	public RecordID getSelectedStateID() {
		return getSelectedRecordID();
	}
	
	public void setSelectedStateID(RecordID stateID) {
		setSelectedRecord(stateID);
	}
	
	public void setOriginalSelectedStateID(RecordID stateID) {
		setOriginalSelectedRecordID(stateID);
	}
}
