/*
 * Abstract calendar entry; subclasses supply display and action details, and identity comes only
 * from a class-qualified key string.
 */
package syrelor.client.view.widgets;

import syrelor.util.CommonImage;

import java.awt.Component;
import java.awt.Font;
import java.util.Date;

import javax.swing.JPopupMenu;

public abstract class RecordCalendarItem  {
	// identity used by equals and hashCode, qualified by the concrete class
	private String key;
	
	public RecordCalendarItem(String key) {
		// The concrete class prefixes the key, so two subclasses that both pass 42 stay unequal;
		// concatenation turns a null key into the text null.
		this.key = getClass().toString() + ":" + key;
	}
	
	public abstract CommonImage getImage();
	public abstract String getLabel();
	public abstract Font getFont(Font calendarFont);
	public abstract String getTooltip();
	public abstract Date getStartDate();
	public abstract Date getEndDate();
	public abstract JPopupMenu getPopupMenu(Component attachTo);
	public abstract void handleAction();
	public abstract boolean displayTime();
	
	/**
	 * True when the start and end dates give unequal BasicDate values.
	 */
	public final boolean isMultiDay() {
		return ! new RecordCalendar.BasicDate(getStartDate()).equals(new RecordCalendar.BasicDate(getEndDate()));
	}
	
	@Override
	public final int hashCode() {
		return key.hashCode();
	}
	
	@Override
	public final boolean equals(Object o) {
		if (o instanceof RecordCalendarItem) {
			return this.key.equals(((RecordCalendarItem) o).key);
		} else {
			return false;
		}
	}
	
}
