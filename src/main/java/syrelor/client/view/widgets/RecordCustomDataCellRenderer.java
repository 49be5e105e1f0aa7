/*
 * Draws one custom data field of a Record as a table cell label, and gives sort values and plain
 * text for the same field. The foreground color comes from RecordCellRenderer and is cached in
 * static fields shared by every instance. Consecutive cells of the same record and selection state
 * reuse that color. Minutes are shown as hours, and stored project and user ids are shown as names
 * looked up in the session.
 */
package syrelor.client.view.widgets;

import syrelor.client.controller.TrackerSession;
import syrelor.data.SystemConfiguration.CustomDataField;
import syrelor.data.id.RecordID;
import syrelor.data.record.Project;
import syrelor.data.record.Record;
import syrelor.data.record.User;
import syrelor.util.AdvancedDateParser;
import syrelor.util.TimeFormat;

import java.awt.Color;
import java.awt.Component;
import java.text.DecimalFormat;
import java.util.Date;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

public class RecordCustomDataCellRenderer extends DefaultTableCellRenderer {
	/**
	 * Shared by all columns: the color is recomputed only when the record id or the selection
	 * state changes.
	 */
	private static RecordID lastRecordID = null; 
	private static Color lastRecordColor = null;
	private static boolean lastSelected = false;
	private CustomDataField field;
	private DecimalFormat timeFormat = new DecimalFormat("0.0");
	private TimeFormat timeFormatter = new TimeFormat();


	public RecordCustomDataCellRenderer(CustomDataField field) {
		this.field = field;
		// Only toString uses this, to turn minutes into day-based text.
		timeFormatter.setHoursInDay(TrackerSession.getInstance().getConfiguration().getHoursInDay());
	}

	
	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, 
			boolean hasFocus, int row, int column) { 

		Component renderer = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		int alignment = SwingConstants.LEFT;
		Color color = null;
		ImageIcon icon = null;
		String text = "";
		
		if (value instanceof Record) {
			Record record = (Record)value;
			
			if (!record.getID().equals(lastRecordID)) {
				lastRecordColor = null;
				lastRecordID = record.getID();
			}
			
			// The selection state is stored beside the color, so a selected row and an unselected
			// row each get their own color.
			if (lastRecordColor == null || lastSelected != isSelected) {
				lastRecordColor = RecordCellRenderer.calculateRecordForegroundColor(record, isSelected);
				lastSelected = isSelected;
			}
			color = lastRecordColor;

			switch (field.getType()) {
			case STRING:
				text = record.getCustomData(field.getKey());
				break;
			case NUMBER:
				text = record.getCustomData(field.getKey());
				break;
			case MINUTES:
				Integer integer = CustomDataField.decodeMinutes(record.getCustomData(field.getKey()));
				if (integer != null) {
					double time = integer / 60.0;
					// Every value of 10 hours or more is rounded: 630 minutes is 10.5 hours, shown
					// as "11"; 90 minutes shows "1.5".
					if (time >= 10) {
						text = Integer.toString((int)Math.round(time));
					}
					else {
						text = timeFormat.format(time);
					}
				}
				break;
			case DATE:
				Date date = CustomDataField.decodeDate(record.getCustomData(field.getKey()));
				text = AdvancedDateParser.getInstance(null).format(date);
				break;
			case PROJECT:
				RecordID recordID = CustomDataField.decodeRecordID(record.getCustomData(field.getKey()));
				if (recordID != null) {
					Project project = TrackerSession.getInstance().getProject(recordID);
					if (project != null) {
						text = project.getName();
					}						
				}						
				break;
			case USER:						
				recordID = CustomDataField.decodeRecordID(record.getCustomData(field.getKey()));
				if (recordID != null) {
					User user = TrackerSession.getInstance().getUser(recordID);
					if (user != null) {
						text = user.getName();
					}						
				}
				break;
			}
			// getCustomData may return null; the label then shows empty text.
			if (text == null) {
				text = "";
			}
		}

		if (renderer instanceof JLabel) {
			JLabel label = (JLabel)renderer;
		
			if (color != null) {
				label.setForeground(color);
			}
		
			label.setText(text);
			// icon is never set, so any earlier icon is cleared.
			label.setIcon(icon);
		}
		
		// alignment is always LEFT here.
		this.setHorizontalAlignment(alignment);
		
		return renderer;
	}
	

	/**
	 * Gives typed sort values: Integer for NUMBER and MINUTES, Date for DATE, and names for
	 * PROJECT and USER. If an id does not decode or resolve, the raw stored string is returned. A
	 * value that is not a Record gives null.
	 */
	public Object getComparableValue(Object value) {
		if (value instanceof Record) {
			Record record = (Record)value;			
			
			switch (field.getType()) {
			case STRING:
				return record.getCustomData(field.getKey());
			case NUMBER:
				return CustomDataField.decodeInteger(record.getCustomData(field.getKey()));
			case MINUTES:
				return CustomDataField.decodeMinutes(record.getCustomData(field.getKey()));
			case DATE:
				return CustomDataField.decodeDate(record.getCustomData(field.getKey()));
			case PROJECT:
				RecordID recordID = CustomDataField.decodeRecordID(record.getCustomData(field.getKey()));
				if (recordID != null) {
					Project project = TrackerSession.getInstance().getProject(recordID);
					if (project != null) {
						return project.getName();
					}						
				}						
				break;
			case USER:						
				recordID = CustomDataField.decodeRecordID(record.getCustomData(field.getKey()));
				if (recordID != null) {
					User user = TrackerSession.getInstance().getUser(recordID);
					if (user != null) {
						return user.getName();
					}						
				}
			}
			return record.getCustomData(field.getKey());
		}
		return null;
	}

	
	/**
	 * Gives export text; MINUTES goes through TimeFormat with the configured hours per day, not
	 * the hour display. A project or user that cannot be resolved, or a value that is not a
	 * Record, gives null.
	 */
	public String toString(Object value) {
		if (value instanceof Record) {
			Record record = (Record)value;
			
			switch (field.getType()) {
			case STRING:
				return record.getCustomData(field.getKey());
			case NUMBER:
				Integer integer = CustomDataField.decodeInteger(record.getCustomData(field.getKey()));
				return integer != null ? integer.toString() : null;
			case MINUTES:
				integer = CustomDataField.decodeMinutes(record.getCustomData(field.getKey()));
				return timeFormatter.format(integer);
			case DATE:
				Date date = CustomDataField.decodeDate(record.getCustomData(field.getKey()));
				return AdvancedDateParser.getInstance(null).format(date);						
			case PROJECT:
				RecordID recordID = CustomDataField.decodeRecordID(record.getCustomData(field.getKey()));
				if (recordID != null) {
					Project project = TrackerSession.getInstance().getProject(recordID);
					if (project != null) {
						return project.getName();
					}						
				}						
				break;
			case USER:						
				recordID = CustomDataField.decodeRecordID(record.getCustomData(field.getKey()));
				if (recordID != null) {
					User user = TrackerSession.getInstance().getUser(recordID);
					if (user != null) {
						return user.getName();
					}						
				}
				break;
			}
		}
		return null;
	}
}
