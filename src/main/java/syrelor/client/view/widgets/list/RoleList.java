/*
 * Lists role records sorted by locale-aware comparison of their names, and draws each row with its
 * record type icon and a foreground color computed from the record. The constructor installs the
 * comparator and wraps the inherited cell renderer, keeping the original as the delegate. Both
 * sorting and rendering look up roles through the TrackerSession singleton, using the ID in each
 * RecordStub. The remaining methods turn role-named calls into the inherited record selection
 * methods.
 */
package syrelor.client.view.widgets.list;

import syrelor.client.controller.TrackerSession;
import syrelor.client.view.widgets.RecordCellRenderer;
import syrelor.data.id.RecordID;
import syrelor.data.record.Record;
import syrelor.data.record.Role;

import java.awt.Component;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

public class RoleList extends RecordStandardList {
	private transient ListCellRenderer listCellRenderer;
	private transient ListCellRenderer newListCellRenderer = new ListCellRenderer() {
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
			Component component =
				listCellRenderer.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			
			if (component instanceof JLabel) {
				JLabel label = (JLabel)component;
				// The icon is cleared first, so rows that are not record stubs show none.
				label.setIcon(null);
			
				if (value instanceof RecordStandardList.RecordStub && component instanceof JLabel) {
					Record record = TrackerSession.getInstance().getRecord(((RecordStandardList.RecordStub)value).getID());
					label.setForeground(RecordCellRenderer.calculateRecordForegroundColor(record, isSelected));				
					label.setIcon(record.getType().image().imageIcon());
				}
			}
			
			return component;
		}
	};
	
	public RoleList() {
		Comparator comparator = new Comparator() {
			private final Collator COLLATOR = Collator.getInstance();
			
			public int compare(Object o1, Object o2) {
				// Items that are not both stubs compare as equal.
				if (o1 instanceof RecordStandardList.RecordStub && o2 instanceof RecordStandardList.RecordStub) {
					RecordStandardList.RecordStub r1 = (RecordStandardList.RecordStub)o1;
					RecordStandardList.RecordStub r2 = (RecordStandardList.RecordStub)o2;
					Role p1 = TrackerSession.getInstance().getRole(r1.getID());
					Role p2 = TrackerSession.getInstance().getRole(r2.getID());
					return COLLATOR.compare(p1.getName(), p2.getName());
				}
				return 0;
			}
		};
		setComparator(comparator);
		
		// Captured before setCellRenderer, so the wrapper delegates to the original renderer
		// instead of itself.
		listCellRenderer = getCellRenderer();
		setCellRenderer(newListCellRenderer);
	}
	
	@Override
	public String getRecordString(Record record) {
		// Non-role records yield an empty string.
		if (record instanceof Role) {
			return ((Role)record).getNameString();
		}
		return "";
	}
	
	public void setRoleList(List<RecordID> roleIDs, String noSelection) {
		// Copied into a new ArrayList, so later changes to the caller's list do not reach
		// setRecords.
		ArrayList<RecordID> recordIDs = new ArrayList<RecordID>(roleIDs);
		setRecords(recordIDs);
	}
	
	public RecordID getSelectedRoleID() {
		return getSelectedRecord();
	}
	
	public void setSelectedRoleID(RecordID roleID) {
		setSelectedRecord(roleID);
	}
	
	public void setSelectedRoles(List<RecordID> roleList) {
		setSelectedRecords(roleList);
	}		
}
