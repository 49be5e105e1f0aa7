/*
 * Shows one month of a RecordCalendar under a header with previous and next buttons and the month
 * name, and keeps the date last picked or set. A click on a day stores that day and fires
 * "Clicked" to this panel's listeners. setDate highlights the given day and moves the view to its
 * month. The calendar's view date alone decides which month is shown; showMonth reads it and moves
 * it.
 */
package syrelor.swing;

import syrelor.client.view.widgets.RecordCalendar;
import syrelor.util.ColorTableManager;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * Month calendar to pick a date from; fires "Clicked" when a day is chosen.
 */
public class JDatePicker extends JPanelEnhanced {

    private RecordCalendar calendar = new RecordCalendar();

    private JLabel monthLabel = new JLabel("", SwingConstants.CENTER);

    /** the date picked or last set */
    private Date date;

    public JDatePicker() {
        setLayout(new BorderLayout());
        JButton lastMonth = new JButton("«");
        JButton nextMonth = new JButton("»");
        lastMonth.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                showMonth(-1);
            }
        });
        nextMonth.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                showMonth(1);
            }
        });
        JPanel monthPanel = new JPanel(new BorderLayout());
        monthPanel.add(lastMonth, BorderLayout.WEST);
        monthPanel.add(monthLabel, BorderLayout.CENTER);
        monthPanel.add(nextMonth, BorderLayout.EAST);
        add(monthPanel, BorderLayout.NORTH);
        add(calendar, BorderLayout.CENTER);

        calendar.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Other calendar actions, and clicks that leave no selected day, are ignored, so
                // date changes and "Clicked" fires only on a real pick.
                if (RecordCalendar.ACTION_CLICKED.equals(e.getActionCommand()) && calendar.getSelectedDate() != null) {
                    date = calendar.getSelectedDate();
                    fireActionPerformed(new ActionEvent(JDatePicker.this, ActionEvent.ACTION_PERFORMED, "Clicked"));
                }
            }
        });
        // Starts with no date and shows the current month.
        setDate(null);
    }

    public Date getDate() {
        return date;
    }

    /**
     * Set the date and show its month (the current month for null).
     *
     * @param date date, may be null
     */
    public void setDate(Date date) {
        this.date = date;
        // Only the one date stays highlighted; any earlier highlight goes away.
        calendar.clearDateHighlights();
        if (date != null) {
            calendar.setDateHighlight(date, ColorTableManager.Colors.CALENDAR_DAY_HIGHLIGHT_BACKGROUND.color());
        }
        // The view moves to the month of the date before showMonth(0) relabels it.
        calendar.setCalendarView(date != null ? date : new Date());
        showMonth(0);
    }

    /**
     * Move the calendar by a number of months and label it.
     */
    private void showMonth(int months) {
        Calendar month = Calendar.getInstance();
        month.setTime(calendar.getCalendarView());
        // Calendar.add keeps the day within the new month: January 31 plus one month gives the
        // last day of February.
        month.add(Calendar.MONTH, months);
        // With 0 the view stays where setDate put it, and only the label is redone.
        if (months != 0) {
            calendar.setCalendarView(month.getTime());
        }
        // Full month name and four-digit year, in the default locale.
        monthLabel.setText(new SimpleDateFormat("MMMM yyyy").format(month.getTime()));
    }
}
