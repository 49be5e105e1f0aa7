/*
 * Places an issue on a calendar at the moment it was closed and draws its label in a strikethrough
 * font. The start and end dates both come from getClosedDate, which searches the record's history
 * for ISSUE_CLOSED entries and repeats that search on every call. The icon, label and tooltip are
 * also read from the session each time they are needed. Activating the item fires a view event
 * that shows the record, and right-clicking gives a RecordMenu.
 */
package syrelor.client.view.widgets;

import syrelor.client.controller.TrackerSession;
import syrelor.client.view.message.TrayViewEvents;
import syrelor.client.view.tray.TrackerTraySession;
import syrelor.client.view.tray.menu.RecordMenu;
import syrelor.data.id.RecordID;
import syrelor.data.record.History;
import syrelor.data.record.Issue;
import syrelor.data.search.HistorySearch;
import syrelor.util.AdvancedDateParser;
import syrelor.util.AdvancedTimeParser;
import syrelor.util.CommonImage;
import syrelor.util.CommonString;
import syrelor.util.JTextile;

import java.awt.Component;
import java.awt.Font;
import java.awt.font.TextAttribute;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JPopupMenu;

public class IssueCompletionCalendarItem extends RecordCalendarItem {

	private RecordID recordID;

	public static Date getClosedDate(RecordID recordID) {
		// get the history for this issue, looking for the last close event
		HistorySearch historySearch = new HistorySearch();
		historySearch.setRecordID(recordID);
		historySearch.setHistoryField(Issue.ISSUE_CLOSED);
		List<RecordID> histories = TrackerSession.getInstance().findRecords(historySearch);

		// ensure history found
		if (histories.size() > 0) {
			// The last ID in the search result is taken as the closing event; an empty result
			// gives a null date.
			History history = TrackerSession.getInstance().getHistory(histories.get(histories.size() - 1));
			return history.getCreatedDate();
		}
		return null;
	}

	private Map<TextAttribute, Boolean> fontAttributes = new HashMap<TextAttribute, Boolean>();

	public IssueCompletionCalendarItem(RecordID recordID) {
		// The superclass receives the RecordID's string form, and the ID itself is kept for
		// session lookups.
		super(recordID.toString());
		this.recordID = recordID;
		// Each font derived from this map keeps the base font's settings but adds strikethrough.
		fontAttributes.put(TextAttribute.STRIKETHROUGH, TextAttribute.STRIKETHROUGH_ON);
	}

	@Override
	public CommonImage getImage() {
		return TrackerSession.getInstance().getDisplayableRecord(recordID).getType().image();
	}

	@Override
	public String getLabel() {
		return TrackerSession.getInstance().getDisplayableRecord(recordID).getName();
	}

	@Override
	public Font getFont(Font baseFont) {
		// return base font with strike through
		return baseFont.deriveFont(fontAttributes);
	}

	@Override
	public String getTooltip() {
		AdvancedDateParser dateFormat = AdvancedDateParser.getInstance(null);
		String date = dateFormat.format(getStartDate());
		
		AdvancedTimeParser timeFormat = AdvancedTimeParser.getInstance(""); 
		String time = timeFormat.format(getStartDate());
		
		Issue issue = TrackerSession.getInstance().getIssue(recordID);
		String description = issue.getDescription();
		// A description longer than 2000 characters is cut to its first 1997 characters plus
		// "...", which totals exactly 2000.
		if (description!=null && description.length()>2000) {
			description = description.substring(0,1997)+"...";
		}
		
		try {
			String name = JTextile.textile(issue.getType().typeString()+": "+issue.getNameString());
			// Both the name and the description go through Textile markup conversion. Any
			// exception thrown while building the tooltip leaves it as null.
			description = description!=null && description.length()>0 ? JTextile.textile(description) : "";
			String tooltip = "<html><head></head><body><table width=500>";
			tooltip += "<tr><td width=200><i>"+CommonString.LABEL_ISSUE_VERIFIED.text()+"</i>";
			tooltip += "</td><td width=300><b>"+date+" "+time+"</b>";
			tooltip += "</td></tr><tr><td colspan=2><b>"+name+"</b>"+(description.length()>0?description:"");
			tooltip += "</td></tr></table></body></html>";
			return tooltip;
		} catch (Exception e) {
			// do nothing if fails to textile render
		}
		return null;
	}

	@Override
	public Date getStartDate() {
		// Start and end are the same instant, so the item takes no span of time; each call runs
		// the history search again.
		return getClosedDate(recordID);
	}

	@Override
	public Date getEndDate() {
		return getClosedDate(recordID);
	}

	@Override
	public JPopupMenu getPopupMenu(Component component) {
		RecordMenu menu = new RecordMenu(component, recordID);
		return menu;
	}

	@Override
	public void handleAction() {
		// The event's source is this item, and the RecordID tells the view which record to show.
		TrackerTraySession.getInstance().getViewMessenger().fireViewEvent (new TrayViewEvents.ShowRecordEvent(this, recordID));
	}

	@Override
	public boolean displayTime() {
		// Only the date is shown for this item, with no time of day.
		return false;
	}

}
