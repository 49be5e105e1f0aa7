/*
 * Lists template records sorted by locale-aware comparison of their names. Each template is looked
 * up through the TrackerSession singleton by the ID held in its RecordStub. It keeps the inherited
 * renderer and forwards template-named selection calls to the inherited record list methods.
 */
package syrelor.client.view.widgets.list;

import syrelor.client.controller.TrackerSession;
import syrelor.data.id.RecordID;
import syrelor.data.record.Record;
import syrelor.data.record.Template;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class TemplateList extends RecordStandardList {
	public TemplateList() {
		Comparator comparator = new Comparator() {
			private final Collator COLLATOR = Collator.getInstance();
			
			public int compare(Object o1, Object o2) {
				// Non-stub items compare as equal.
				if (o1 instanceof RecordStandardList.RecordStub && o2 instanceof RecordStandardList.RecordStub) {
					RecordStandardList.RecordStub r1 = (RecordStandardList.RecordStub)o1;
					RecordStandardList.RecordStub r2 = (RecordStandardList.RecordStub)o2;
					Template p1 = TrackerSession.getInstance().getTemplate(r1.getID());
					Template p2 = TrackerSession.getInstance().getTemplate(r2.getID());
					return COLLATOR.compare(p1.getName(), p2.getName());									
				}
				return 0;
			}
		};
		setComparator(comparator);
	}
	
	@Override
	public String getRecordString(Record record) {
		if (record instanceof Template) {
			// Non-template records produce an empty string.
			return ((Template)record).getNameString();
		}
		return "";
	}
	
	public void setTemplateList(List<RecordID> templateIDs, String noSelection) {
		// Copied into a new ArrayList so later changes to the caller's list do not reach
		// setRecords.
		ArrayList<RecordID> recordIDs = new ArrayList<RecordID>(templateIDs);
		setRecords(recordIDs);
	}
	
	public RecordID getSelectedTemplateID() {
		return getSelectedRecord();
	}
	
	public void setSelectedTemplateID(RecordID templateID) {
		setSelectedRecord(templateID);
	}
	
	public void setSelectedTemplates(List<RecordID> templateList) {
		setSelectedRecords(templateList);
	}		
}
