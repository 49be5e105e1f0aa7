package syrelor.swing;

import syrelor.util.TimeFormat;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class JTimeChooser extends JChooser {
	protected TimeFormat timeFormat = new TimeFormat();
	
	protected Integer originalTime = null;
	protected Integer time = null;
	
	protected JTextField timeField;
	protected JTimePicker timePicker;
	
	private Color colorBackground = Color.WHITE;
	private Color colorBackgroundError = new Color(0xFFaaaa);
	private Color colorBackgroundChange = new Color(0xFFFFaa);
	
	public JTimeChooser() {
		super(new JTextField(), new JTimePicker(), false);

		timeField = (JTextField)getChooserField();
		timePicker = (JTimePicker)getPopupComponent();
		
		timeField.addActionListener(onFieldAction);
		timePicker.addActionListener(onSelectTime);
		timePicker.setMinimumSize(new Dimension(300,10));
		
		timeField.getDocument().addDocumentListener(timeFieldDocumentListener);
		
		timeField.setBackground(colorBackground);
		timeField.setPreferredSize(new Dimension(125,timeField.getPreferredSize().height));
		timeField.setHorizontalAlignment(JTextField.RIGHT);
	}
	
	private int updateCount = 0;

	private Action onSelectTime = new AbstractAction() {
		public void actionPerformed(ActionEvent e) {
			if(updateCount == 0) {
				// Update time to show chosen time in text field
				try {
				Integer time = timePicker.getTime();
				timeField.setText(timeFormat.format(time));
				if(e.getActionCommand().equalsIgnoreCase("Clicked")) {
					hidePopup();
					System.err.println("ON SELECT TIME: " + getTime());
					
					// Indicates time changed
					ActionEvent event = new ActionEvent(
							JTimeChooser.this, ActionEvent.ACTION_PERFORMED,
							"changed", System.currentTimeMillis(), 0);
					fireActionPerformed(event);
				}
				} catch (Throwable error) {
					throw error;
				}
			}
		}
	};

	private Action onFieldAction = new AbstractAction() {
		public void actionPerformed(ActionEvent e) {
			if(updateCount == 0) {
				try {
				if(isPopupVisible()) {
					// Bump popup in case of user-change
					hidePopup();
					// Update time to show chosen time in time field
					Integer time = timePicker.getTime();
					timeField.setText(timeFormat.format(time));
				} else {
					// Set picker to show current time.
					timePicker.setTime(getTime());
				}
				} catch (Throwable error) {
					throw error;
				}
			}
		}
	};

	private DocumentListener timeFieldDocumentListener = new DocumentListener() {
		@Override
		public void insertUpdate(DocumentEvent e) {
			onTextChange();
		}
		
		@Override
		public void removeUpdate(DocumentEvent e) {
			onTextChange();
		}
		
		@Override
		public void changedUpdate(DocumentEvent e) {
			onTextChange();
		}
	};
	
	@Override
	public void onShowPopup() {
		Integer time = getTime();
		if(time != null || timePicker.getTime() != null) {
			timePicker.setTime(time);
		}
	}

	
	private void onTextChange() {
		if(updateCount==0) {
			updateCount++;
			try {
				// Pull text
				String text = timeField.getText();
				try {// Empty is OK, errors are OK too
					time = null;
					time = timeFormat.parse(text);
				} catch (Exception ex) {
					// Silently suppress errors
				}
				if(time == null && text.length() > 0) {
					// Unsuccessful parse should alter coloring
					timeField.setBackground(colorBackgroundError);
				} else if(isTimeChanged()) {
						timeField.setBackground(colorBackgroundChange);
				} else {
					timeField.setBackground(colorBackground);
				}
				if(time != null && text.length() > 0) {
					// Auto-select item within popup (if visible)
					if(isPopupVisible()) {
						timePicker.setTime(time);
					}
				}
				
				// Indicates time change
				ActionEvent event = new ActionEvent(
						this, ActionEvent.ACTION_PERFORMED,
						"changed", System.currentTimeMillis(), 0);
				fireActionPerformed(event);

			} finally {
				updateCount--;
			}
		}
	}
	

	public void setUseBaseDays(boolean baseDays) {
		timeFormat.setUseBaseDays(baseDays);
	}
	
	public void setUseBaseHours(boolean baseHours) {
		timeFormat.setUseBaseHours(baseHours);
	}

	public void setHoursInDay(int hoursInDay) {
		timePicker.setHoursInDay(hoursInDay);
		timeFormat.setHoursInDay(hoursInDay);
	}
	
	public void setDayFormat(boolean dayFormat) {
		timeFormat.setUseDays(dayFormat);
	}
	
	public void setDayVisible(boolean dayVisible) {
		timePicker.setDayVisible(dayVisible);
	}
	
	public void setHourVisible(boolean hourVisible) {
		timePicker.setHourVisible(hourVisible);
		timeFormat.setUseHours(hourVisible);
	}
	
	public void setMinuteVisible(boolean minuteVisible) {
		timePicker.setMinuteVisible(minuteVisible);
		timeFormat.setUseMinutes(minuteVisible);
	}
	
	public void setTime(Integer time) {
		updateCount++;
		try {
			if(time != null) {
				timeField.setText(timeFormat.format(time));
			} else {
				timeField.setText("");
			}
		} finally {
			updateCount--;
		}
		onTextChange();
	}
	
	public void setOriginalTime(Integer time) {
		this.originalTime = time;
		onTextChange();
	}
	
	public Integer getTime() {
		return time;
	}

	public boolean isTimeChanged() {
		if((time == null) && (originalTime == null)) {
			return false;
		}
		if((originalTime != null) && (time != null)) {
			return time != null && !time.equals(originalTime);
		}
		return true;
	}


}
