/*
 * Lists state records with their record type icon and a computed foreground color. They are sorted
 * by record type, then transition order, then purpose, then name. Sorting, rendering and the
 * name-based selection methods all look up State records through the TrackerSession singleton,
 * using the ID inside each RecordStub. Callers can read and write the selection as record IDs,
 * which go straight to the inherited list methods. They can also use state names, which are
 * matched against the current model contents.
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

public class StateRecordList extends RecordStandardList {
	private transient ListCellRenderer listCellRenderer;
	private transient ListCellRenderer newListCellRenderer = new ListCellRenderer() {
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
			Component component =
				listCellRenderer.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			
			// The icon is not reset here, so rows whose record is not a State keep whatever icon
			// the delegate set.
			if (value instanceof RecordStandardList.RecordStub && component instanceof JLabel) {
				JLabel label = (JLabel)component;
				Record record = TrackerSession.getInstance().getRecord(((RecordStandardList.RecordStub)value).getID());
				label.setForeground(RecordCellRenderer.calculateRecordForegroundColor(record, isSelected));
				if (record instanceof State) {
					State state = (State)record;
					label.setIcon(state.getRecordType().image().imageIcon());
				}
			}
			
			return component;
		}
	};
	
	public StateRecordList() {
		Comparator comparator = new Comparator() {
			private final Collator COLLATOR = Collator.getInstance();
			
			public int compare(Object o1, Object o2) {
				if (o1 instanceof RecordStandardList.RecordStub && o2 instanceof RecordStandardList.RecordStub) {
					RecordStandardList.RecordStub r1 = (RecordStandardList.RecordStub)o1;
					RecordStandardList.RecordStub r2 = (RecordStandardList.RecordStub)o2;

					State u1 = TrackerSession.getInstance().getState(r1.getID());
					State u2 = TrackerSession.getInstance().getState(r2.getID());
					int result = COLLATOR.compare(u1.getRecordType().typeString(), u2.getRecordType().typeString());
					if (result == 0) {
						// Within one record type, a direct transition decides the order before
						// purpose or name: a state that lists the other among its next states
						// sorts first.
						if (u1.getNextStates().contains(u2.getID())) {
							return -1;
						} else if (u2.getNextStates().contains(u1.getID())) {
							return 1;
						}					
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
		
		// Captured before setCellRenderer so the wrapper delegates to the original renderer.
		listCellRenderer = getCellRenderer();
		setCellRenderer(newListCellRenderer);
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
		setRecords(recordIDs);
	}
	
	public RecordID getSelectedStateID() {
		return getSelectedRecord();
	}

	public List<String> getSelectedStateNames() {
		List<String> states = new ArrayList<String>();
		List<RecordID> stateIDs = getSelectedRecords();
		// A null selection from the inherited method yields an empty list rather than null.
		if (stateIDs != null) {
			for (RecordID recordID : stateIDs) {
				State state = TrackerSession.getInstance().getState(recordID);
				states.add(state.getName());
			}
		}
		return states;
	}
	
	public void setSelectedStateID(RecordID stateID) {
		setSelectedRecord(stateID);
	}
	
	public void setSelectedStates(List<RecordID> stateList) {
		setSelectedRecords(stateList);		
	}
	
	public void setSelectedStateNames(List<String> states) {
		List<RecordID> stateIDs = new ArrayList<RecordID>();
		if (states != null) {
			// Builds the ID list in model order, last row first. Names that match no row are
			// ignored, and a null name list results in an empty ID list being passed on.
			for (int j = getModel().getSize() - 1; j >= 0; j--) {
				RecordStandardList.RecordStub record = (RecordStandardList.RecordStub)getModel().getElementAt(j);
				State state = TrackerSession.getInstance().getState(record.getID());
				// Each row is matched by name, so if several rows share a requested name, every
				// one of them is selected.
				if (states.contains(state.getName())) {
					stateIDs.add(record.getID());
				}
			}
		}
		setSelectedStates(stateIDs);
	}
}
