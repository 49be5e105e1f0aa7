/*
 * Shows plain state name strings in a JList, wrapping each in a StateStub. Each StateStub's
 * toString gives a localized label from the string table when one exists. Selection is read and
 * written by name, and names are interned on the way in so setSelectedStates can match stubs by
 * identity.
 */
package syrelor.client.view.widgets.list;

import syrelor.util.CommonString;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JList;

public class StateList extends JList {
	public static class StateStub {
		private String name;
		
		public StateStub(String name) {
			this.name = name.intern();
		}
		
		public String getName() {
			return name;
		}
		
		@Override
		public boolean equals(Object object) {
			if (object instanceof StateStub) {
				StateStub stub = (StateStub)object;
				return stub.name.equals(name);
			}
			return false;
		}
		
		@Override
		public int hashCode() {
			return name.hashCode();
		}
		
		@Override
		public String toString() {
			// For example, "In Progress" becomes the key STATE_IN_PROGRESS; without a string table
			// entry the raw name is shown.
			String key = "STATE_" + name.replace(' ', '_').toUpperCase();
			if (CommonString.getStringTableManager().getString(key) != null) {
				String text = CommonString.getStringTableManager().getString(key);
				return text;
			}
			return name;
		}		
	}
	
	public void setStateList(String[] states) {
		DefaultListModel listModel = new DefaultListModel();
		
		for (String state : states) {
			if (state != null) { 
				listModel.addElement(new StateStub(state));
			}
		}
		setModel(listModel);
	}
	
	public List<String> getSelectedStates() {
		List<String> selectedStateList = new ArrayList<String>();
		for (int i : getSelectedIndices()) {
			Object object = getModel().getElementAt(i);
			// Collects the stored raw names, not the localized labels shown in the list.
			if (object instanceof StateStub) {
				StateStub state = (StateStub)object;
				selectedStateList.add(state.getName());				
			}
		}
		return selectedStateList;
	}
	
	public void setSelectedStates(List<String> selectedStates) {
		if (selectedStates != null) {
			// Sized for every requested name; offset counts the actual matches and copyOf trims
			// the rest. For example, ["Open", "Gone"] with only Open at index 2 gives [2, 0] and
			// offset 1, then [2].
			int[] selection = new int[selectedStates.size()];
			
			int offset = 0;
			
			for (String name : selectedStates) {
				if (name != null) {
					name = name.intern();
				
					// names are interned, so identity comparison is sufficient
					for (int j = getModel().getSize() - 1; j >= 0; j--) { 
						StateStub state = (StateStub)getModel().getElementAt((j));
						if (name == state.getName()) {
							selection[offset++] = j;
							break;
						}
					}
				}
			}
			setSelectedIndices(Arrays.copyOf(selection, offset));
		} else {
			setSelectedValue(null, false);
		}
	}
}
