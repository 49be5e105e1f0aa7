/*
 * Renders report table cells by testing each value's runtime type in a fixed order and turning it
 * into label text, an icon and, for records, a foreground color. getComparableValue follows the
 * same type order to give keys for sorting or grouping mixed values, and toString follows it to
 * give plain text. The fields list, set by the one-argument or array constructor, changes how
 * numbers and booleans appear: numbers in time fields are treated as minutes, and booleans in
 * completion or unit-tested groupings become icons or labels. The date and time parsers are read
 * from local settings once, when the renderer is built.
 */
package syrelor.client.view.widgets;

import syrelor.client.ClientImage;
import syrelor.client.controller.LocalSettings;
import syrelor.client.controller.TrackerSession;
import syrelor.data.TrackerDataObject;
import syrelor.data.record.Comment;
import syrelor.data.record.Frequency;
import syrelor.data.record.Importance;
import syrelor.data.record.Inquiry;
import syrelor.data.record.Record;
import syrelor.data.record.Severity;
import syrelor.data.record.Time;
import syrelor.data.record.Urgency;
import syrelor.util.AdvancedDateParser;
import syrelor.util.AdvancedTimeParser;
import syrelor.util.CommonString;
import syrelor.util.TimeFormat;

import java.awt.Color;
import java.awt.Component;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Cell renderer class used specifically for rendering data cells for a 
 * issue report.
 *
 */
public class ReportCellRenderer extends DefaultTableCellRenderer {
    
    // Fields
    private DecimalFormat estimateTimeFormat = new DecimalFormat("0.0");
    /**
     * One-decimal format used by the renderer for time values below ten hours.
     */
    private DecimalFormat totalTimeFormat = new DecimalFormat("0.0");
    /**
     * Gets its hours-per-day from the session configuration in the no-argument constructor, and is
     * used only by toString for time fields.
     */
    private TimeFormat timeElapsedFormat = new TimeFormat();
    /**
     * Built once from the local date format setting, or from the default when none is set, so a
     * later change to the setting needs a new renderer.
     */
    private AdvancedDateParser dateFormat = 
            AdvancedDateParser.getInstance(LocalSettings.get(
                    LocalSettings.Setting.DATE_FORMAT,  
                    CommonString.TIME_TABLE_DATE_FORMAT.text()));
    /**
     * Built the same way from the time format setting; it is exposed by getAdvancedTimeParser but
     * not used in rendering here.
     */
    private AdvancedTimeParser timeFormat = 
        AdvancedTimeParser.getInstance(LocalSettings.get(
                LocalSettings.Setting.TIME_FORMAT,
                CommonString.TIME_TABLE_TIME_FORMAT.text()));
    /**
     * Stays null when the no-argument constructor is used; every read checks for null first, so
     * numbers and booleans then fall back to plain toString text.
     */
    private List<Object> fields;
    
    // Constructors 
    public ReportCellRenderer() {
        
        // Configure
        timeElapsedFormat.setHoursInDay(
                TrackerSession.getInstance().getConfiguration().getHoursInDay());
    }
    
    /**
     * Creates a ReportCellRenderer having a single Field.
     * @param field to associate with this ReportCellRenderer
     */
    public ReportCellRenderer(Object field) {
        // Calling this() first means every renderer gets the hours-per-day setting, which requires
        // the session configuration to be available at construction.
        this();
        fields = new ArrayList<Object>();
        fields.add(field);
    }
    
    /**
     * Creates a ReportCellRenderer having multiple fields.
     * 
     * @param fields to associate with this ReportCellRenderer
     */
    public ReportCellRenderer(Object[] fields) {
        // The array is copied element by element, duplicates included; a null array throws
        // NullPointerException at the loop.
        this();
        this.fields = new ArrayList<Object>();
        for (Object field : fields) {
            this.fields.add(field);
        }
    }
	
    /**
     * Returns the parser used to format dates.
     * @return date parser
     */
    public AdvancedDateParser getAdvancedDateParser() {
        // Callers that format dates with this parser get the same text as the Date cells.
        return dateFormat;
    }
	
	public AdvancedTimeParser getAdvancedTimeParser() {
       return timeFormat;
   }
	
    // Implementation of Superclass Methods
    @Override
    public Component getTableCellRendererComponent(JTable table,
                                                   Object val,
                                                   boolean isSel,
                                                   boolean hasFoc,
                                                   int row,
                                                   int col) {
        // The superclass sets the selection and focus colors; the code below then overwrites the
        // text and icon, and the foreground only when a record color is computed.
        Component c = 
            super.getTableCellRendererComponent(table, val, isSel, hasFoc, 
                                                row, col);
        
        // Set cell alignment and appearance
		int alignment = SwingConstants.LEFT;
        // Stays null for every non-record value, which keeps the foreground chosen by the
        // superclass.
        Color cellColor = null;
        ImageIcon icon = null;
        // Starts empty, so a null value or an unmatched type renders as a blank cell rather than
        // its toString.
        String text = "";

        // Comment and Time are tested before the general Record branch; if they are Record
        // subtypes, moving that branch up would hide their own text.
        if (val instanceof Comment) {
         	Comment comment = (Comment)val;
         	icon = comment.getType().image().imageIcon();
            text = comment.getContent();
            // The foreground color depends on both the record and whether the row is selected.
            cellColor = RecordCellRenderer.calculateRecordForegroundColor(comment, isSel);
        } else if (val instanceof Time) {
            Time time = (Time)val;
            icon = time.getType().image().imageIcon();
            // This local TimeFormat hides the timeFormat field and is not given the configured
            // hours-per-day.
            TimeFormat timeFormat = new TimeFormat();
            text = timeFormat.format(time.calculateElapsedTime());
            cellColor = RecordCellRenderer.calculateRecordForegroundColor(time, isSel);
        } else if (val instanceof Record) {
            Record t = (Record)val;
            icon = t.getType().image().imageIcon();
            text = t.getName();
            cellColor = RecordCellRenderer.calculateRecordForegroundColor(t, isSel);
        } else if (val instanceof Importance) {
            // Importance, urgency, frequency, severity and type values show only an icon, with
            // empty text.
            icon = ((Importance)val).image().imageIcon();
        } else if (val instanceof Urgency) {
        	icon = ((Urgency)val).image().imageIcon();
        } else if (val instanceof Frequency) {
        	icon = ((Frequency)val).image().imageIcon();
        } else if (val instanceof Severity) {
        	icon = ((Severity)val).image().imageIcon();
        } else if (val instanceof TrackerDataObject.Type) {
        	icon = ((TrackerDataObject.Type)val).image().imageIcon();
        } else if (val instanceof Date) {
        	text = dateFormat.format((Date)val);
        } else if (val instanceof Number) {
				
        	// Grouping timer
        	//	format time elapsed properly
            if (fields != null && (fields.contains(Inquiry.InquiryData.TIME_COMPLETE) ||
            							fields.contains(Inquiry.InquiryData.TIME_ESTIMATE) ||
            							fields.contains(Inquiry.InquiryData.TIME_SPENT) ||
            							fields.contains(Inquiry.InquiryData.TIME_SPENT_CUMULATIVE))) {
            	// Minutes become hours, with any fraction dropped by intValue first: 90 gives 1.5
            	// and shows "1.5", while 630 gives 10.5, which is ten or more, so it is rounded to
            	// "11".
            	double time = ((Number)val).intValue()/60.0;
            	if (time >= 10) {
            		text = Integer.toString((int)Math.round(time));
            	}
            	else {
                	text = totalTimeFormat.format(time);
            	}
            } else {
                text = val.toString();
            }
            
        } else if (val instanceof Boolean) {
        	
        	// COMPLETION is tested before UNIT_TESTED; a true value shows the matching icon, and
        	// false shows neither an icon nor text.
        	if (fields != null && fields.contains(Inquiry.Grouping.COMPLETION)) {
        		icon = (((Boolean)val).booleanValue() ? 
                        ClientImage.ISSUE_CLOSED.imageIcon() : null);
        	} else if (fields != null && fields.contains(Inquiry.Grouping.UNIT_TESTED)) {
        		icon = (((Boolean)val).booleanValue() ? 
        				ClientImage.ISSUE_TESTED.imageIcon() : null);
        	} else {
                // Booleans outside those groupings show "true" or "false".
                text = Boolean.toString(((Boolean)val).booleanValue());
        	}
            
        } else if (val instanceof String) {
            text = (String)val;
        } 
        
        // Update the label
        if (c instanceof JLabel) {
            JLabel label = (JLabel)c;
            if (cellColor != null) {
                label.setForeground(cellColor);
            }
            label.setText(text);
            label.setIcon(icon);
        }
        // Alignment is always LEFT, and it is set on this renderer rather than on c.
        setHorizontalAlignment(alignment);
		return c;
	}
    
    /*
     * Uses the object to create a object that can be compared when sorting
     * or grouping values of different class types.
     */
    public Object getComparableValue(Object val) {
    	
    	// Branches return different key types (String, Date, Integer, Boolean), so a comparator
    	// must handle mixed types; Comment and Time are tested before Record, as in the renderer.
    	if (val instanceof Comment) {
    		Comment comment = (Comment)val;
    		return comment.getContent();
    	} else if (val instanceof Time) {
    		Time time = (Time)val;
    		// Time records sort by their start time, not by elapsed time.
    		return time.getStartTime();
    	} else if (val instanceof Record) {
            Record t = (Record)val;
            return t.getName();
    	} else if (val instanceof Importance) {
            // The value is negated so that an ascending sort puts higher values first: importance
            // 3 gives -3, which sorts before 2's -2.
            return -((Importance)val).intValue();
        } else if (val instanceof Urgency) {
            // Urgency sorts by its date rather than by its level.
            return ((Urgency)val).getDate();
        } else if (val instanceof Frequency) {
            return -((Frequency)val).intValue();
        } else if (val instanceof Severity) {
            return -((Severity)val).intValue();
        } else if (val instanceof TrackerDataObject.Type) {
            return ((TrackerDataObject.Type)val).string().text();
        } else if (val instanceof Date) {
            return (Date)val;
        } else if (val instanceof Number) {
            // Numbers are negated as ints, so 2.7 gives -2 and fractions are lost.
            return -((Number)val).intValue();
        } else if (val instanceof Boolean) {
            return (Boolean)val;
        } else if (val instanceof String) {
            return (String)val;
        }
    	// Null and unmatched types give a null key.
    	return null;
    }
    
    /*
     * Returns the text shown for the given value.
     */
    public String toString(Object val) {
        if (val instanceof Comment) {
        	Comment comment = (Comment)val;
        	return comment.getContent();
        } else if (val instanceof Time) {
            Time time = (Time)val;
            // As in the renderer, a fresh TimeFormat is used rather than the configured
            // timeElapsedFormat.
            TimeFormat timeFormat = new TimeFormat();
            return timeFormat.format(time.calculateElapsedTime());
        } else if (val instanceof Record) {
            Record t = (Record)val;
            return t.getName();
        } else if (val instanceof Importance) {
            return ((Importance)val).string().text();
        } else if (val instanceof Urgency) {
        	return ((Urgency)val).string().text();
        } else if (val instanceof Frequency) {
        	return ((Frequency)val).string().text();
        } else if (val instanceof Severity) {
        	return ((Severity)val).string().text();
        } else if (val instanceof TrackerDataObject.Type) {
        	return ((TrackerDataObject.Type)val).string().text();
        } else if (val instanceof Date) {
        	return dateFormat.format((Date)val);
        } else if (val instanceof Number) {
        	
        	// Grouping timer
            // format time elapsed properly
            // Assuming ints are minutes for now
            if (fields != null && (fields.contains(Inquiry.InquiryData.TIME_COMPLETE) ||
							            fields.contains(Inquiry.InquiryData.TIME_ESTIMATE) ||
							            fields.contains(Inquiry.InquiryData.TIME_SPENT) ||
							            fields.contains(Inquiry.InquiryData.TIME_SPENT_CUMULATIVE))) {
        		// Unlike the renderer, which shows decimal hours, this passes whole minutes to the
        		// formatter configured with the session's hours-per-day.
        		return timeElapsedFormat.format(((Number)val).intValue());
        	} else {
        		return val.toString();
        	}
            
        } else if (val instanceof Boolean) {
        	
        	if (fields != null && fields.contains(Inquiry.Grouping.COMPLETION)) {
                // A false value returns null here, not an empty string.
                return ((Boolean)val).booleanValue() ? 
                		CommonString.LABEL_ISSUE_VERIFIED.text() : null;
        	} else if (fields != null && fields.contains(Inquiry.Grouping.UNIT_TESTED)) {
                return ((Boolean)val).booleanValue() ? 
                		CommonString.LABEL_ISSUE_TESTED.text() : null;
        	} else {
                return Boolean.toString(((Boolean)val).booleanValue());
        	}
            
        } else if (val instanceof String) {
            return (String)val;
        } else {
			// Null and unmatched types give null text.
			return null;
		}
    }

}
