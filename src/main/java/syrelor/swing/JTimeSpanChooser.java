/*
 * Lets the user pick a span of the day, held as two Integers in minutes since midnight, either by
 * typing into two text fields or by pressing and dragging on a JTimeBar in the popup. Typed text
 * goes through document listeners and parseTime into startTime and endTime. Mouse events go
 * through timeActions, which writes the fields back through updateFields. Two re-entry counters
 * stop a field that code writes to from being parsed again by its own listener. updateStatus and
 * updateTimeHighlights then recolor the fields and bar against the original times, and most
 * changes fire a changedStartTime or changedEndTime ActionEvent.
 */
package syrelor.swing;

import syrelor.client.controller.LocalSettings;
import syrelor.util.AdvancedTimeParser;
import syrelor.util.CommonString;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Calendar;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * A chooser with a start and an end time field. The popup shows a time bar
 * on which a time span can be selected by pressing and dragging the mouse.
 */
@SuppressWarnings("serial")
public class JTimeSpanChooser extends JChooser {

	/**
	 * Background of the time bar when the span matches the original times; changeBackgroundColor
	 * is used instead once isTimeSpanChanged reports a change.
	 */
	private Color backgroundColor = Color.WHITE;
	private Color changeBackgroundColor = new Color(0xFFFFAA);
	private Color newRangeColor = Color.CYAN;
	private Color selectedRangeColor = Color.GREEN;
	private Color cursorColor = Color.BLUE;
	/**
	 * Parser and formatter built from the stored TIME_FORMAT setting, with the common time-table
	 * format as fallback; parseTime writes its pattern back after each successful parse.
	 */
	private AdvancedTimeParser timeFormat = AdvancedTimeParser.getInstance(LocalSettings.get(LocalSettings.Setting.TIME_FORMAT,CommonString.TIME_TABLE_TIME_FORMAT.text()));

	/**
	 * Inline editor of the chooser: start and end fields side by side, each held at 100 pixels
	 * wide, with a 1-pixel inset on each side of the gap, transparent so the chooser background
	 * shows through.
	 */
	private static class TimeSpanFields extends JComponent {
		private JTextField startTimeField;
		private JTextField endTimeField;

		TimeSpanFields() {
			this.setOpaque(false);
			this.startTimeField = new JTextField();
			this.endTimeField = new JTextField();
			// Enforce a preferred size
			startTimeField.setPreferredSize(new Dimension(100, startTimeField.getPreferredSize().height));
			endTimeField.setPreferredSize(new Dimension(100, endTimeField.getPreferredSize().height));
			startTimeField.setMaximumSize(new Dimension(100, startTimeField.getPreferredSize().height));
			endTimeField.setMaximumSize(new Dimension(100, endTimeField.getPreferredSize().height));
			startTimeField.setMinimumSize(new Dimension(100, startTimeField.getPreferredSize().height));
			endTimeField.setMinimumSize(new Dimension(100, endTimeField.getPreferredSize().height));
			this.setLayout(new GridBagLayout());
			this.add(startTimeField,new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
					GridBagConstraints.BOTH, new Insets(0, 0, 0, 1), 0, 0));
			this.add(endTimeField,new GridBagConstraints(1, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
					GridBagConstraints.BOTH, new Insets(0, 1, 0, 0), 0, 0));
		}
	}
	
	/**
	 * When true, isTimeSpanChanged counts a time appearing or disappearing against an original as
	 * a change; when false, a missing original means no change is reported.
	 */
	private boolean originalNulls = true;
	/**
	 * Reference times in minutes since midnight, used only to decide the changed coloring.
	 */
	private Integer originalStartTime = null;
	private Integer originalEndTime = null;
	/**
	 * Minute under the cursor when the bar was pressed; dragging keeps it as the fixed end of the
	 * span.
	 */
	private Integer clickTime = null;
	/**
	 * Raw values in minutes since midnight, not kept in order, so startTime may be later than
	 * endTime; read them through getStartTime and getEndTime when order matters.
	 */
	private Integer startTime = null;
	private Integer endTime = null;
	private Integer cursorTime = null;
	protected TimeSpanFields timeSpanFields;
	protected JTimeBar timeComponent;
	/**
	 * Field backgrounds for normal text, unparsable text, and a span that differs from the
	 * original times.
	 */
	private Color colorBackground = Color.WHITE;
	private Color colorBackgroundError = new Color(0xFFAAAA);
	private Color colorBackgroundChange = new Color(0xFFFFAA);
	
	public JTimeSpanChooser() {

		super(new TimeSpanFields(), new JPanel(), false);

		// The chooser returns the components given to super, so these casts match the constructor
		// arguments.
		timeSpanFields = (TimeSpanFields) this.getChooserField();
		final JPanel popupPanel = (JPanel) this.getPopupComponent();
		popupPanel.setLayout(new GridBagLayout());

		popupPanel.setOpaque(true);

		// the component to choose the time of the day 
		timeComponent = new JTimeBar();
		// The popup is held at a fixed 300 by 100 pixels.
		popupPanel.setMinimumSize(new Dimension(300, 100));
		popupPanel.setPreferredSize(new Dimension(300, 100));
		popupPanel.setMaximumSize(new Dimension(300, 100));
		timeComponent.addActionListener(timeActions);
		
		JPanel timePanel = new JPanel(new BorderLayout());
		JPanel timeInnerPanel = new JPanel(new BorderLayout());
		timePanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), 
			      CommonString.TIME_SPAN.text()));
		timePanel.add(timeInnerPanel);
		timeInnerPanel.setBorder(BorderFactory.createEtchedBorder());
		timeInnerPanel.setBackground(Color.WHITE);
		timeInnerPanel.setOpaque(true);
		timeInnerPanel.add(timeComponent);
        popupPanel.add(timePanel, new GridBagConstraints(1,0,1,1,1.0, 1.0, GridBagConstraints.CENTER,
    			GridBagConstraints.BOTH,new Insets(1,1,1,1),1,1));
                        
		timeSpanFields.setBackground(colorBackground);
		// Enforce a preferred size
		timeSpanFields.setPreferredSize(new Dimension(100, timeSpanFields.startTimeField.getPreferredSize().height));
		updateTimeHighlights();

		// hook in modifications
		DocumentListener startTimeFieldDocumentListener = new DocumentListener() {
			public void insertUpdate(final DocumentEvent e) {
				updateStartTime();
			}

			public void removeUpdate(final DocumentEvent e) {
				updateStartTime();
			}

			public void changedUpdate(final DocumentEvent e) {
				updateStartTime();
			}
		};
		timeSpanFields.startTimeField.getDocument().addDocumentListener(startTimeFieldDocumentListener);
		
		DocumentListener endTimeFieldDocumentListener = new DocumentListener() {
			public void insertUpdate(final DocumentEvent e) {
				updateEndTime();
			}

			public void removeUpdate(final DocumentEvent e) {
				updateEndTime();
			}

			public void changedUpdate(final DocumentEvent e) {
				updateEndTime();
			}
		};
		timeSpanFields.endTimeField.getDocument().addDocumentListener(endTimeFieldDocumentListener);
		
		this.addFocusableComponent(timeSpanFields.startTimeField);
		this.addFocusableComponent(timeSpanFields.endTimeField);
		
		updateView();
	}

	/**
	 * Handles the bar's mouse events: a press starts a one-point span at the cursor, a drag
	 * stretches it from the press point to the cursor, a release closes the popup, and cursor
	 * moves only redraw.
	 */
	ActionListener timeActions = new ActionListener() {
		public void actionPerformed(final ActionEvent e) {
			if (e.getActionCommand() == JTimeBar.ACTION_CURSOR_MOVED) {
				cursorTime = timeComponent.getCursorTime();
				updateTimeHighlights();
			} else if (e.getActionCommand() == JTimeBar.ACTION_PRESSED) {
				clickTime = timeComponent.getCursorTime();
				startTime = clickTime;
				endTime = null;
				
				updateFields();

				// The field listeners reparse the text that updateFields just wrote and may
				// overwrite these two fields, so the press values are set again.
				startTime = clickTime;
				endTime = null;
				
				updateStatus();
				updateTimeHighlights();
				ActionEvent event = new ActionEvent(JTimeSpanChooser.this, ActionEvent.ACTION_PERFORMED,
						"changedStartTime", System.currentTimeMillis(), 0);
				fireActionPerformed(event);
				
			} else if (e.getActionCommand() == JTimeBar.ACTION_RELEASED) {
				hidePopup();
			} else if (e.getActionCommand() == JTimeBar.ACTION_DRAGGED) {

				// Example: pressed at 600 and dragged back to 540 gives startTime 600 and endTime
				// 540; the getters below turn them into 540 and 600.
				startTime = clickTime;
				endTime = timeComponent.getCursorTime();
				Integer startTime = getStartTime();
				Integer endTime = getEndTime();
				
				updateFields();
				
				// Stores the ordered pair, so after a drag startTime holds the earlier minute,
				// while clickTime still anchors the next drag event.
				JTimeSpanChooser.this.startTime = startTime;
				JTimeSpanChooser.this.endTime = endTime;
				updateStatus();
				updateTimeHighlights();
				ActionEvent event = new ActionEvent(JTimeSpanChooser.this, ActionEvent.ACTION_PERFORMED,
						"changedEndTime", System.currentTimeMillis(), 0);
				fireActionPerformed(event);
			}
		}
	};

	/**
	 * Marks the ordered span on the bar, or a single minute when only one end is known; with
	 * neither, the bar stays cleared.
	 */
	private void updateTimeHighlights() {
		timeComponent.clearTimeHighlights();
		Integer startTime = getStartTime();
		Integer endTime = getEndTime();

		if(startTime != null && endTime != null)
			timeComponent.setTimeHighlight(startTime, endTime, selectedRangeColor);
		
		else if (startTime != null)
			timeComponent.setTimeHighlight(startTime, startTime, selectedRangeColor);
		
		else if (endTime != null)
			timeComponent.setTimeHighlight(endTime, endTime, selectedRangeColor);
		
		timeComponent.repaint();
	}

	@Override
	protected void internalUpdateView() {
		updateStatus();
		updateTimeHighlights();
	}

	/**
	 * In the null-aware mode, a null start on both sides ends the check as unchanged without
	 * looking at the ends. Example: originals 480 and 1020 against startTime 1020 and endTime 480
	 * give no change, because the last comparison uses the ordered getters.
	 */
	public boolean isTimeSpanChanged() {
		if (originalNulls) {
			if (originalStartTime == null && startTime == null)
				return false;// no change, even if touched
			else if (originalStartTime == null && startTime != null)
				return true;
			else if (originalStartTime != null && startTime == null)
				return true;
			else if (originalEndTime == null  && endTime == null)
				return false;// no change, even if touched
			else if (originalEndTime == null && endTime != null)
				return true;
			else if (originalEndTime != null && endTime == null)
				return true;
			else
				return !originalStartTime.equals(getStartTime()) || !originalEndTime.equals(getEndTime());
		} else {
			// A missing original leaves nothing to compare against.
			if (originalStartTime == null || originalEndTime == null)
				return false;
			else
				return !originalStartTime.equals(getStartTime()) || !originalEndTime.equals(getEndTime());
		}
	}
	
	
	/**
	 * updateFields rewrites both fields from the current span, which sets off their listeners,
	 * then the colors are recomputed against the new original.
	 */
	public void setOriginalStartTime(Integer originalStartTime) {
		this.originalStartTime = originalStartTime;
		updateFields();
		updateView();
	}
	
	public void setOriginalEndTime(Integer originalEndTime) {
		this.originalEndTime = originalEndTime;
		updateFields();
		updateView();
	}
	
	/**
	 * Writes formatTime(startTime) into the start field only when its text differs from the given
	 * text and no start update is running; raising the counter makes the start listener skip the
	 * edit this write produces.
	 */
	private void setStartTimeText(String text) {
		if (text == null)
			text = "";
		if (!timeSpanFields.startTimeField.getText().equals(text) && updateStartTimeCount == 0) {
			updateStartTimeCount++;
			try {
				timeSpanFields.startTimeField.setText(formatTime(startTime));
			} finally {
				updateStartTimeCount --;
			}
		}
	}

	/**
	 * Same as setStartTimeText for the end field, guarded by its own counter.
	 */
	private void setEndTimeText(String text) {
		if (text == null)
			text = "";
		if (!timeSpanFields.endTimeField.getText().equals(text) && updateEndTimeCount == 0) {
			updateEndTimeCount++;
			try {
				timeSpanFields.endTimeField.setText(formatTime(endTime));
			} finally {
				updateEndTimeCount--;
			}
		}
	}

	/**
	 * Stores the raw value, shows it unless the start field is already being handled, and
	 * refreshes the view.
	 */
	public void setStartTime(Integer startTime) {
		this.startTime = startTime;
		setStartTimeText(formatTime(startTime));
		updateView();
	}

	public void setEndTime(Integer endTime) {
		this.endTime = endTime;
		setEndTimeText(formatTime(endTime));
		updateView();
	}

	/**
	 * Earlier of the two stored times, or whichever one is set; null only when startTime is null.
	 * Example: startTime 900 and endTime 600 give 600.
	 */
	public Integer getStartTime() {
		if (startTime == null)
			return null;
		else if (endTime == null)
			return startTime;
		else
			return (endTime < startTime) ? endTime : startTime;
	}

	/**
	 * Later of the two stored times; null only when endTime is null. With 900 and 600 it gives
	 * 900.
	 */
	public Integer getEndTime() {
		if (endTime == null)
			return null;
		else if (startTime == null)
			return endTime;
		else
			return (endTime > startTime) ? endTime : startTime;
	}

	/**
	 * True when the start field holds non-blank text that produced no time.
	 */
	public boolean isInvalidStartTime() {
		return timeSpanFields.startTimeField.getText().trim().length() > 0
				&& getStartTime() == null;
	}

	public boolean isInvalidEndTime() {
		return timeSpanFields.endTimeField.getText().trim().length() > 0
				&& getEndTime() == null;
	}

	/**
	 * Writes the ordered span into both fields. A one-point span, with equal ends or no end,
	 * leaves the end field empty, and with no start both fields are cleared. Each setText sets off
	 * the document listeners, so the texts are parsed back into startTime and endTime.
	 */
	private void updateFields() {
		Integer startTime = getStartTime();
		Integer endTime = getEndTime();
		if (startTime != null) {
			timeSpanFields.startTimeField.setText(formatTime(startTime));
			if (endTime != null && !startTime.equals(endTime))
				timeSpanFields.endTimeField.setText(formatTime(endTime));
			else
				timeSpanFields.endTimeField.setText("");
		} else {
			timeSpanFields.startTimeField.setText("");
			timeSpanFields.endTimeField.setText("");
		}
	}

	/**
	 * Each field gets the error color for non-blank text that did not parse, the change color when
	 * the span differs from the original, and the normal color otherwise; the bar background
	 * follows the same change test.
	 */
	private void updateStatus() {
		String text = timeSpanFields.startTimeField.getText().trim();
		if (startTime == null && text.length() > 0)
			timeSpanFields.startTimeField.setBackground(colorBackgroundError);
		else if (isTimeSpanChanged())
			timeSpanFields.startTimeField.setBackground(colorBackgroundChange);
		else
			timeSpanFields.startTimeField.setBackground(colorBackground);
		
		text = timeSpanFields.endTimeField.getText().trim();
		if (endTime == null && text.length() > 0)
			timeSpanFields.endTimeField.setBackground(colorBackgroundError);
		else if (isTimeSpanChanged())
			timeSpanFields.endTimeField.setBackground(colorBackgroundChange);
		else
			timeSpanFields.endTimeField.setBackground(colorBackground);

		if (isTimeSpanChanged())
			timeComponent.setBackground(changeBackgroundColor);
		else
			timeComponent.setBackground(backgroundColor);
		repaint();
	}

	/**
	 * Non-zero while code is parsing or writing the start field; updateStartTime and
	 * setStartTimeText both check it, which breaks the listener loop between the two fields.
	 */
	private int updateStartTimeCount = 0;
	
	/**
	 * Parses the start field, stores the result and fires changedStartTime, then reformats the end
	 * field; that write raises the end counter, so the end listener does nothing.
	 */
	protected void updateStartTime() {
		if (updateStartTimeCount == 0) {
			try {
				updateStartTimeCount++;
                updateStartTime(parseTime(timeSpanFields.startTimeField.getText()));
                setEndTimeText(formatTime(endTime));
                updateView();
			}
			finally {
				updateStartTimeCount--;
			}

		}
	}
	
	private int updateEndTimeCount = 0;
	
	protected void updateEndTime() {
		if (updateEndTimeCount == 0) {
			try {
				updateEndTimeCount++;
				updateEndTime(parseTime(timeSpanFields.endTimeField.getText()));
                setStartTimeText(formatTime(startTime));
                updateView();
			}
			finally {
				updateEndTimeCount --;
			}
		}
	}
	
	/**
	 * Stores the raw value, refreshes the view and notifies listeners with the command
	 * changedStartTime.
	 */
	protected void updateStartTime(Integer startTime) {
		this.startTime = startTime;
		updateView();
		ActionEvent event = new ActionEvent(this, ActionEvent.ACTION_PERFORMED,
				"changedStartTime", System.currentTimeMillis(), 0);
		fireActionPerformed(event);
	}

	protected void updateEndTime(Integer endTime) {
		this.endTime = endTime;
		updateView();
		ActionEvent event = new ActionEvent(this, ActionEvent.ACTION_PERFORMED,
				"changedEndTime", System.currentTimeMillis(), 0);
		fireActionPerformed(event);
	}
	
	/**
	 * Returns minutes since midnight and drops the date part; 14:30 gives 14 * 60 + 30 = 870. On
	 * success the pattern is saved to local settings so later choosers start with it; text that
	 * does not parse yields null.
	 */
	protected Integer parseTime(String value) {
		Date result = timeFormat.parse(value);
		if (result != null) {
			LocalSettings.put(LocalSettings.Setting.TIME_FORMAT, timeFormat.toPattern());
			
			Calendar r = Calendar.getInstance();
	        r.setTime(result);
            int p1 = r.get(Calendar.HOUR_OF_DAY);
            int p2 = r.get(Calendar.MINUTE);
            // minutes relative to the start of the day
            
            r.get(Calendar.YEAR);
            return p1 * 60 + p2;
		}
		return null;
	}

	/**
	 * Sets hour and minute on today's calendar and formats it, so 870 becomes 14:30 in the current
	 * pattern. Calendar is lenient by default, so 1500 rolls over to 01:00 of the next day. Null
	 * gives an empty string.
	 */
	protected String formatTime(Integer value) {
		if (value != null) {
			int hour = value / 60;
			int minute = (value % 60);
			Calendar c = Calendar.getInstance();
			c.set(Calendar.HOUR_OF_DAY,hour);
			c.set(Calendar.MINUTE,minute);
			return timeFormat.format(c.getTime());
		}
		return "";
	}

	/**
	 * Averages the red, green and blue channels with integer division; alpha is dropped, and an
	 * empty array divides by zero.
	 */
	private Color blendColors(Color[] colors) {
		int size = colors.length;
		int r = 0;
		int g = 0;
		int b = 0;
		for (Color c : colors) {
			r += c.getRed();
			g += c.getGreen();
			b += c.getBlue();
		}
		return new Color(r / size, g / size, b / size);
	}

	/**
	 * Nothing is prepared when the popup opens; the bar keeps the highlights from the last update.
	 */
	@Override
	public void onShowPopup() {
	}
}
