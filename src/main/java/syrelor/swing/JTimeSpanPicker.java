package syrelor.swing;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.swing.JPanel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class JTimeSpanPicker extends JPanel {
	private Color backgroundColor = Color.WHITE;
	private Color changeBackgroundColor = new Color(0xffffaa);
	private Color newRangeColor = Color.CYAN;
	private Color selectedRangeColor = Color.GREEN;
	private Color cursorColor = Color.BLUE;
	private SimpleDateFormat timeFormat;
	
	private JTrackedTextField startTimeField;
	private JTrackedTextField endTimeField;
	private JTimeBar timeComponent;
	
	private boolean originalNulls = true;
	// Times are expressed as an offset in minutes from midnight.
	private Integer originalStartTime = null;
	private Integer originalEndTime = null;
	private Integer clickTime = null;
	private Integer startTime = null;
	private Integer endTime = null;
	private Integer cursorTime = null;

	/**
	 * Field initializers have already run here, so timeActions is non-null when it is registered
	 * below.
	 */
	public JTimeSpanPicker () {
		timeFormat = new SimpleDateFormat("hh:mm a");

		startTimeField = new JTrackedTextField();

		endTimeField = new JTrackedTextField();

		timeComponent = new JTimeBar();

		setLayout(new GridBagLayout());
		
		JLabeledComponent<JTrackedTextField> labeledStartTime = new JLabeledComponent<JTrackedTextField>("Start:", startTimeField);
		JLabeledComponent<JTrackedTextField> labeledEndTime = new JLabeledComponent<JTrackedTextField>("End:", endTimeField);

		JPanel dateFields = new JPanel();
		dateFields.setOpaque(false);
		dateFields.setLayout(new GridBagLayout());
		dateFields.add(labeledStartTime, new GridBagConstraints(0, 0, 1, 1, 1, 0,
					GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(3,3,3,3), 2, 2));
		dateFields.add(labeledEndTime, new GridBagConstraints(1, 0, 1, 1, 1, 0,
					GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(3,3,3,3), 2, 2));

		JPanel calendarRegion = new JPanel();
		calendarRegion.setOpaque(false);
		calendarRegion.setLayout(new GridBagLayout());
		calendarRegion.add(dateFields, new GridBagConstraints(0, 0, 2, 1, 1, 0,
					GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
					new Insets(0,0,0,0), 0, 0));
		calendarRegion.add(timeComponent, new GridBagConstraints(0, 2, 2, 1, 1, 1,
					GridBagConstraints.CENTER, GridBagConstraints.BOTH,
					new Insets(0,0,0,0), 0, 0));

		setOpaque(false);
		add(calendarRegion, new GridBagConstraints(0, 0, 1, 1, 1, 1,
					GridBagConstraints.CENTER, GridBagConstraints.BOTH,
					new Insets(0,0,0,0), 0, 0));

		timeComponent.addActionListener(timeActions);

		updateTimeHighlights();

		DocumentListener dateFieldDocumentListener = new DocumentListener () {
			public void insertUpdate(DocumentEvent e) { updateTimes(); }
			public void removeUpdate(DocumentEvent e) { updateTimes(); }
			public void changedUpdate(DocumentEvent e) { updateTimes(); }
		};
		startTimeField.getDocument().addDocumentListener(dateFieldDocumentListener);
		endTimeField.getDocument().addDocumentListener(dateFieldDocumentListener);
		
		updateView();
	}

	public void addActionListener(ActionListener listener) {
		listenerList.add(ActionListener.class, listener);
	}

	public void removeActionListener(ActionListener listener) {
		listenerList.remove(ActionListener.class, listener);
	}

	protected void fireActionPerformed(ActionEvent event) {
		Object[] listeners = listenerList.getListenerList();
		// The list holds (class, listener) pairs, so step by 2; walking from the end notifies the
		// most recently added listener first.
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] == ActionListener.class) {
				((ActionListener) listeners[i + 1]).actionPerformed(event);
			}
		}
	}

	ActionListener timeActions = new ActionListener()
	{
		public void actionPerformed(ActionEvent e) 
		{
			if(e.getActionCommand() == JTimeBar.ACTION_CURSOR_MOVED) {
				cursorTime = timeComponent.getCursorTime();
				updateTimeHighlights();
			} else if(e.getActionCommand() == JTimeBar.ACTION_PRESSED || e.getActionCommand() == JTimeBar.ACTION_RELEASED) {
				clickTime = timeComponent.getCursorTime();
				startTime = clickTime;
				endTime = null;

				// setText fires the document listener, which re-parses both fields into startTime
				// and endTime and fires extra "changed" events.
				updateFields();

				// Updating the fields changes the times through the document listener, so restore them.
				startTime = clickTime;
				endTime = null;


				updateStatus();

				updateTimeHighlights();

				ActionEvent event = new ActionEvent(JTimeSpanPicker.this,
						ActionEvent.ACTION_PERFORMED, "changed",
						System.currentTimeMillis(), 0);
				fireActionPerformed(event);
			} else if(e.getActionCommand() == JTimeBar.ACTION_DRAGGED)	{
				// A drag spans from the press anchor to the cursor; the cursor may be before or
				// after the anchor.
				startTime = clickTime;
				endTime = timeComponent.getCursorTime();

				// Save the current range.
				Integer saveStartTime = getStartTime();
				Integer saveEndTime = getEndTime();

				updateFields();

				// Reset the range.
				startTime = saveStartTime;
				endTime = saveEndTime;


				updateStatus();

				updateTimeHighlights();

				ActionEvent event = new ActionEvent(JTimeSpanPicker.this,
						ActionEvent.ACTION_PERFORMED, "changed",
						System.currentTimeMillis(), 0);
				fireActionPerformed(event);
			}
		}
	};

	private void updateTimeHighlights() 
	{
		timeComponent.clearTimeHighlights();

		Integer startTime = getStartTime();
		Integer endTime = getEndTime();
		if (startTime != null && endTime != null) {
			timeComponent.setTimeHighlight(startTime, endTime, selectedRangeColor);
		} else if (startTime != null) {
			// A lone time is drawn as a zero-length range at that time.
			timeComponent.setTimeHighlight(startTime, startTime, selectedRangeColor);
		} else if (endTime != null) {
			timeComponent.setTimeHighlight(endTime, endTime, selectedRangeColor);
		}
		
		timeComponent.repaint();
	}
	
	/**
	 * Update the status colour and the time highlights.
	 */
	private void updateView() 
	{
		updateStatus();
		updateTimeHighlights();
	}

	/**
	 * Return true if the time span differs from the original one.
	 */
	public boolean isTimeSpanChanged() {
		// With originalNulls set, a null start or end counts as a value, so going from null to a
		// time or back is a change.
		if (originalNulls) {
			if (originalStartTime == null && startTime == null) {
				// The start time was changed from nil to nil - compare the end times.
				return (originalEndTime == null) ? endTime != null : !originalEndTime.equals(endTime);
			} else if (originalStartTime == null && startTime != null) {
				// The start time was changed from nil to non-nil.
				return true;
			} else if (originalStartTime != null && startTime == null) {
				// The start time was changed from non-nil to nil.
				return true;
			} else if (originalEndTime == null && endTime == null) {
				// The end time was changed from nil to nil - compare the start times.
				return !originalStartTime.equals(getStartTime());
			} else if (originalEndTime == null && endTime != null) {
				// The end time was changed from nil to non-nil.
				return true;
			} else if (originalEndTime != null && endTime == null) {
				// The end time was changed from non-nil to nil.
				return true;
			} else {
				// Compare the start and end times.
				return (!originalStartTime.equals(getStartTime()) ||
						!originalEndTime.equals(getEndTime()));
			}
		} else if (originalStartTime != null && originalEndTime != null) {
			// Compare the times at which the range starts and ends.
			return (!originalStartTime.equals(getStartTime()) ||
					!originalEndTime.equals(getEndTime()));
		} else {
			// There is no original range to compare against.
			return false;
		}
	}

	/**
	 * Set the time the original range started.
	 */
	public void setOriginalStartTime(Integer newStartTime) {
		// updateFields runs the document listener, which rewrites startTime and endTime from the
		// field text, so they end up in order.
		originalStartTime = newStartTime;
		updateFields();
		updateView();
	}

	/**
	 * Set the time the original range ended.
	 */
	public void setOriginalEndTime(Integer newEndTime) {
		originalEndTime = newEndTime;
		updateFields();
		updateView();
	}

	/**
	 * Set the time range starting time.
	 */
	public void setStartTime(Integer startTime) {
		this.startTime = startTime;
		updateView();
	}

	/**
	 * Set the time range ending time.
	 */
	public void setEndTime(Integer endTime) {
		this.endTime = endTime;
		updateView();
	}

	/**
	 * Get the time range starting time (nil if no range has been set).
	 */
	public Integer getStartTime() {
		// Returns the earlier of the two times, or startTime alone; null whenever startTime is
		// null, even if endTime is set.
		return (startTime != null)?
				(endTime == null) ? startTime : (endTime < startTime) ? endTime : startTime
				: null;
	}

	/**
	 * Get the time range ending time (nil if no range has been set).
	 */
	public Integer getEndTime() {
		// Returns the later of the two times, or endTime alone; null whenever endTime is null.
		return (endTime != null)?
				(startTime == null) ? endTime : (endTime > startTime) ? endTime : startTime
				: null;
	}

	/**
	 * Update the start and end time fields.
	 */
	private void updateFields() {
		Integer startTime = getStartTime();
		Integer endTime = getEndTime();

		if (startTime != null) {
			startTimeField.setText(formatTime(startTime));
			if (endTime == null || startTime == endTime) {
				endTimeField.setText("");
			} else {
				endTimeField.setText(formatTime(endTime));
			}
		} else {
			startTimeField.setText("");
			endTimeField.setText("");
		}
	}

	/**
	 * Update the background colour to show whether the time span has changed.
	 */
	private void updateStatus() {
		if (isTimeSpanChanged()) {
			timeComponent.setBackground(changeBackgroundColor);
			repaint();
		} else {
			timeComponent.setBackground(backgroundColor);
			repaint();
		}
	}

	protected void updateTimes() {
		// Any edit re-parses both fields; a half-typed or empty field yields null for that end.
		updateStartTime(parseTime(startTimeField.getText()));
		updateEndTime(parseTime(endTimeField.getText()));
	}

	protected void updateStartTime(Integer time) {
		// Every call fires "changed", so one edit produces two events, one for each field.
		setStartTime(time);
		ActionEvent event = new ActionEvent(this,
				ActionEvent.ACTION_PERFORMED, "changed",
				System.currentTimeMillis(), 0);
		fireActionPerformed(event);
	}

	protected void updateEndTime(Integer time) {
		setEndTime(time);
		ActionEvent event = new ActionEvent(this,
				ActionEvent.ACTION_PERFORMED, "changed",
				System.currentTimeMillis(), 0);
		fireActionPerformed(event);
	}

	protected Integer parseTime(String time)
	{
		try {
			// "hh:mm a" is a 12-hour clock with an AM/PM marker; text it cannot parse, including
			// an empty field, throws and gives null.
			Date parsedTime = timeFormat.parse(time); 
			
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(parsedTime);
			
			// HOUR_OF_DAY is 0-23, so "02:30 PM" gives 14*60 + 30 = 870.
			int hour = calendar.get(Calendar.HOUR_OF_DAY);
			int minute = calendar.get(Calendar.MINUTE);
			calendar.get(Calendar.YEAR);
			
			return hour*60 + minute;
		} catch (ParseException pe) {
			return null;
		}
			
	}

	protected String formatTime(Integer time)
	{
		if (time != null) {
			// 870 gives hour 14 and minute 30, formatted as "02:30 PM"; the date and seconds come
			// from the current time but are not shown.
			int hour = time/60;
			int minute = time%60;

			Calendar calendar = Calendar.getInstance();
			calendar.set(Calendar.HOUR_OF_DAY, hour);
			calendar.set(Calendar.MINUTE, minute);
			
			return timeFormat.format(calendar.getTime());
		} else { 
			return "";
		}
	}

	private Color blendColors(Color[] colors) {
		int size = colors.length;
		int r = 0;
		int g = 0;
		int b = 0;
		
		for (Color color : colors) {
			r += color.getRed();
			g += color.getGreen();
			b += color.getBlue();
		}
		
		return new Color(r/size, g/size, b/size);
	}
}
