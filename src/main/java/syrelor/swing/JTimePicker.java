/*
 * Edits a duration held as a total number of minutes, using three sliders for days, hours and
 * minutes, each in its own titled panel that can be shown or hidden. Moving a slider runs
 * captureTime, which rebuilds the minute total from all three sliders and fires an action event,
 * and then refreshes the view. internalUpdateView splits the total back into the visible units,
 * resizes the day and hour ranges around the current value, and resets hidden sliders to zero. The
 * hours-per-day setting is shared by both directions of the conversion.
 */
package syrelor.swing;

import syrelor.util.CommonString;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class JTimePicker extends JPanelEnhanced {
	/**
	 * Nesting counter for the slider listener; while it is above zero, the change events caused by
	 * the listener's own view refresh are ignored rather than captured again.
	 */
	private int updating = 0;

	private boolean dayVisible = false;
	private boolean hourVisible = true;
	private boolean minuteVisible = true;

	private JPanel dayPanel;
	private JPanel hourPanel;
	private JPanel minutePanel;

	private JSlider daySlider;
	private JSlider hourSlider;
	private JSlider minuteSlider;

	/**
	 * Number of hour units that make up one day unit, used both to combine slider values into
	 * minutes and to split minutes back into days.
	 */
	private int hoursInDay = 8;

	/**
	 * Total minutes; null stands for zero, so a picker with every slider at 0 reports null.
	 */
	private Integer time;

	public JTimePicker() {
		daySlider = new JSlider();
		hourSlider = new JSlider();
		minuteSlider = new JSlider();

		setLayout(new GridBagLayout());
		setOpaque(true);

		dayPanel = new JPanel(new BorderLayout());
		JPanel dayInnerPanel = new JPanel(new BorderLayout());
		dayPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), CommonString.TIME_DAYS.text()));
		dayPanel.add(dayInnerPanel);
		dayInnerPanel.setBorder(BorderFactory.createEtchedBorder());
		dayInnerPanel.setBackground(Color.WHITE);
		dayInnerPanel.setOpaque(true);
		dayInnerPanel.add(daySlider);

		hourPanel = new JPanel(new BorderLayout());
		JPanel hourInnerPanel = new JPanel(new BorderLayout());
		hourPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), CommonString.TIME_HOURS.text()));
		hourPanel.add(hourInnerPanel);
		hourInnerPanel.setBorder(BorderFactory.createEtchedBorder());
		hourInnerPanel.setBackground(Color.WHITE);
		hourInnerPanel.setOpaque(true);
		hourInnerPanel.add(hourSlider);

		minutePanel = new JPanel(new BorderLayout());
		JPanel minuteInnerPanel = new JPanel(new BorderLayout());
		minutePanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), CommonString.TIME_MINUTES.text()));
		minutePanel.add(minuteInnerPanel);
		minuteInnerPanel.setBorder(BorderFactory.createEtchedBorder());
		minuteInnerPanel.setBackground(Color.WHITE);
		minuteInnerPanel.setOpaque(true);
		minuteInnerPanel.add(minuteSlider);

		// The panels stack in one column, minutes at the top and days at the bottom, each with
		// equal weight so they share extra space evenly.
		add(minutePanel, new GridBagConstraints(1, 0, 1, 1, 1.0D, 1.0D, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 1, 1));
		add(hourPanel, new GridBagConstraints(1, 1, 1, 1, 1.0D, 1.0D, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 1, 1));
		add(dayPanel, new GridBagConstraints(1, 2, 1, 1, 1.0D, 1.0D, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 1, 1));

		daySlider.setMinimum(0);
		daySlider.setMaximum(30);
		daySlider.setFocusable(false);
		daySlider.setPaintTicks(true);
		daySlider.setPaintLabels(true);
		daySlider.setOpaque(false);

		hourSlider.setMinimum(0);
		hourSlider.setMaximum(10);
		hourSlider.setFocusable(false);
		hourSlider.setPaintTicks(true);
		hourSlider.setPaintLabels(true);
		hourSlider.setOpaque(false);

		minuteSlider.setMinorTickSpacing(5);
		minuteSlider.setMajorTickSpacing(15);
		minuteSlider.setMinimum(0);
		minuteSlider.setMaximum(59);
		minuteSlider.setFocusable(false);
		minuteSlider.setPaintTicks(true);
		minuteSlider.setPaintLabels(true);
		minuteSlider.setOpaque(false);

		// Runs before the listeners are attached, so the first refresh cannot trigger a capture or
		// an action event.
		updateView();

		ChangeListener changeListener = new ChangeListener() {

			@Override
			public void stateChanged(ChangeEvent e) {
				// Slider values set by the refresh below fire change events of their own; the
				// counter makes those nested calls return at once.
				if (updating <= 0) {
					try {
						updating++;
						captureTime();
						updateView();
					} finally {
						updating--;
					}
				}
			}
		};

		daySlider.addChangeListener(changeListener);
		hourSlider.addChangeListener(changeListener);
		minuteSlider.addChangeListener(changeListener);
	}

	/**
	 * Does not refresh the view; the new value applies from the next capture or refresh.
	 */
	public void setHoursInDay(int hoursInDay) {
		this.hoursInDay = hoursInDay;
	}

	public void setDayVisible(boolean dayVisible) {
		this.dayVisible = dayVisible;
		updateView();
	}

	public void setHourVisible(boolean hourVisible) {
		this.hourVisible = hourVisible;
		updateView();
	}

	public void setMinuteVisible(boolean minuteVisible) {
		this.minuteVisible = minuteVisible;
		updateView();
	}

	private void captureTime() {
		// For example, day 2, hour 3 and minute 15 with 8 hours per day give (2*8+3)*60+15 = 1155;
		// hidden sliders were reset to 0 by the last refresh, so they add nothing.
		time = (daySlider.getValue() * hoursInDay + hourSlider.getValue()) * 60 + minuteSlider.getValue();
		if (time != null && time == 0) {
			time = null;
		}

		ActionEvent event = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "changed", System.currentTimeMillis(), 0);

		fireActionPerformed(event);
	}

	/**
	 * For 1155 minutes and 8 hours per day: 1155/60 = 19 hours, and 19/8 = 2 days.
	 */
	private int getDay() {
		if (!dayVisible) {
			return 0;
		} else {
			if (time != null && time > 0) {
				return (time / 60) / hoursInDay;
			} else {
				return 0;
			}
		}
	}

	/**
	 * With days hidden, the hour slider carries every hour (19 for 1155 minutes); with days shown
	 * it keeps only the remainder, 19 % 8 = 3.
	 */
	private int getHour() {
		if (!hourVisible) {
			return 0;
		} else {
			if (time != null && time > 0) {
				if (!dayVisible) {
					return time / 60;
				} else {
					return (time / 60) % hoursInDay;
				}
			} else {
				return 0;
			}
		}
	}

	/**
	 * With hours hidden, the minute slider carries the whole total; otherwise it keeps the
	 * remainder, 1155 % 60 = 15.
	 */
	private int getMinute() {
		if (!minuteVisible) {
			return 0;
		} else {
			if (time != null && time > 0) {
				if (!hourVisible) {
					return time;
				} else {
					return time % 60;
				}
			} else {
				return 0;
			}
		}
	}

	@Override
	protected void internalUpdateView() {
		dayPanel.setVisible(dayVisible);
		hourPanel.setVisible(hourVisible);
		minutePanel.setVisible(minuteVisible);

		int day = getDay();
		int hour = getHour();
		int minute = getMinute();

		// The maximum is kept between day+1 and day+10 but never below 30. For example, day 45
		// with a maximum of 30 becomes 46, while day 5 gives 15, which is then raised to 30.
		if (dayVisible) {
			int dayMinimum = 0;
			int dayMaximum = daySlider.getMaximum();

			if (dayMaximum < day) {
				dayMaximum = day + 1;
			}

			if (dayMaximum - day < 1) {// min 1 extra unit to increase
				dayMaximum = day + 1;
			}

			if (dayMaximum - day > 10) {// max 10 extra units to increase
				dayMaximum = day + 10;
			}

			if (dayMaximum < 30) {
				dayMaximum = 30;
			}

			// Tick and label drawing are switched off before the spacings change; each branch
			// switches them back on after choosing spacing by the size of the range.
			daySlider.setPaintTicks(false);
			daySlider.setPaintLabels(false);

			if (dayMaximum < 20) {
				daySlider.setMinorTickSpacing(1);
				daySlider.setMajorTickSpacing(5);
				daySlider.setPaintTicks(true);
				daySlider.setPaintLabels(true);
			} else if (dayMaximum < 50) {
				daySlider.setMinorTickSpacing(2);
				daySlider.setMajorTickSpacing(10);
				daySlider.setPaintTicks(true);
				daySlider.setPaintLabels(true);
			} else if (dayMaximum < 200) {
				daySlider.setMinorTickSpacing(5);
				daySlider.setMajorTickSpacing(20);
				daySlider.setPaintTicks(true);
				daySlider.setPaintLabels(true);
			} else {
				daySlider.setMinorTickSpacing(10);
				daySlider.setMajorTickSpacing(50);
				daySlider.setPaintTicks(true);
				daySlider.setPaintLabels(true);
			}

			// The range is set before the value because JSlider clamps a value to its current
			// range; day 45 set against the old maximum of 30 would show as 30.
			daySlider.setMinimum(dayMinimum);
			daySlider.setMaximum(dayMaximum);
			daySlider.setValue(day);
		} else {
			daySlider.setValue(0);
		}

		if (hourVisible) {
			// Shown without days, the hour slider grows with the same rule as the day slider but
			// with a floor of 10. Shown with days, its range is fixed at 0 to hoursInDay.
			if (!dayVisible) {
				int hourMinimum = 0;
				int hourMaximum = hourSlider.getMaximum();

				if (hourMaximum < hour) {
					hourMaximum = hour + 1;
				}

				if (hourMaximum - hour < 1) {// min 1 extra unit to increase
					hourMaximum = hour + 1;
				}

				if (hourMaximum - hour > 10) {// max 10 extra units to increase
					hourMaximum = hour + 10;
				}

				if (hourMaximum < 10) {
					hourMaximum = 10;
				}

				hourSlider.setPaintTicks(false);
				hourSlider.setPaintLabels(false);

				if (hourMaximum < 20) {
					hourSlider.setMinorTickSpacing(1);
					hourSlider.setMajorTickSpacing(5);
					hourSlider.setPaintTicks(true);
					hourSlider.setPaintLabels(true);
				} else if (hourMaximum < 50) {
					hourSlider.setMinorTickSpacing(2);
					hourSlider.setMajorTickSpacing(10);
					hourSlider.setPaintTicks(true);
					hourSlider.setPaintLabels(true);
				} else if (hourMaximum < 200) {
					hourSlider.setMinorTickSpacing(5);
					hourSlider.setMajorTickSpacing(20);
					hourSlider.setPaintTicks(true);
					hourSlider.setPaintLabels(true);
				} else {
					hourSlider.setMinorTickSpacing(10);
					hourSlider.setMajorTickSpacing(50);
					hourSlider.setPaintTicks(true);
					hourSlider.setPaintLabels(true);
				}

				hourSlider.setMinimum(hourMinimum);
				hourSlider.setMaximum(hourMaximum);
			} else {
				hourSlider.setMinimum(0);
				hourSlider.setMaximum(hoursInDay);
			}

			hourSlider.setValue(hour);
		} else {
			hourSlider.setValue(0);
		}

		// The minute range stays fixed at 0–59 whatever the other sliders show.
		if (minuteVisible) {
			minuteSlider.setMinimum(0);
			minuteSlider.setMaximum(59);
			minuteSlider.setValue(minute);
		} else {
			minuteSlider.setValue(0);
		}

		repaint();
	}

	public void setTime(Integer time) {
		this.time = time;
		updateView();
	}

	public Integer getTime() {
		return time;
	}
}
