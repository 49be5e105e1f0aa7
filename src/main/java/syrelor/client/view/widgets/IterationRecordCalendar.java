package syrelor.client.view.widgets;

import syrelor.client.controller.LocalSettings;
import syrelor.client.controller.TrackerSession;
import syrelor.client.view.widgets.RecordCalendar.BasicDate;
import syrelor.data.id.RecordID;
import syrelor.data.search.IssueSearch;
import syrelor.swing.JDateChooser;
import syrelor.swing.JLabeledComponent;
import syrelor.swing.TrayBorderFactory;
import syrelor.util.AdvancedDateParser;
import syrelor.util.ColorTableManager;
import syrelor.util.CommonString;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A record calendar used to visualize iteration start and end dates as well as completed work.
 * The record calendar view contains text fields for viewing and editing the iteration's
 * start and end dates, a calendar view for viewing and editing, and controls for modifying
 * the calendar view month and year.
 */
public class IterationRecordCalendar extends JPanel {
    /** month name for each month index, to be displayed in the month label **/
    private CommonString MONTH_LIST[] =  {CommonString.CALENDAR_MONTH_JANUARY, 
        CommonString.CALENDAR_MONTH_FEBRUARY, 
        CommonString.CALENDAR_MONTH_MARCH, 
        CommonString.CALENDAR_MONTH_APRIL, 
        CommonString.CALENDAR_MONTH_MAY, 
        CommonString.CALENDAR_MONTH_JUNE, 
        CommonString.CALENDAR_MONTH_JULY, 
        CommonString.CALENDAR_MONTH_AUGUST, 
        CommonString.CALENDAR_MONTH_SEPTEMBER, 
        CommonString.CALENDAR_MONTH_OCTOBER, 
        CommonString.CALENDAR_MONTH_NOVEMBER, 
        CommonString.CALENDAR_MONTH_DECEMBER};

    /** tracker session instance **/
    private TrackerSession session = TrackerSession.getInstance();
    
    /**
     * Zero-based month shown in the view (0 = January, 11 = December). It matches Calendar.MONTH
     * and indexes MONTH_LIST.
     */
    private int viewMonth;
    private JDateChooser startDateField;
    private JDateChooser endDateField;
    private JLabel monthLabel;
    private JSpinner yearSpinner;
    private JButton lastMonth;
    private JButton nextMonth;
    
    /** the calendar component used to layout the month **/
    private RecordCalendar calendarComponent;
    
    /**
     * While null, updateCalendarItems adds no issue items.
     */
    private RecordID iterationID;
    
    /**
     * The pattern comes from LocalSettings, falling back to the table date format. parseDate
     * stores back whatever pattern last parsed.
     */
    private AdvancedDateParser dateFormat = AdvancedDateParser.getInstance(
            LocalSettings.get(LocalSettings.Setting.DATE_FORMAT, CommonString.TIME_TABLE_DATE_FORMAT.text()));
    
    /** store the initial dates of the iteration the calendar is displaying **/
    private BasicDate originalStartDate = null;
    /**
     * Both stay null until the setOriginal methods are called. Until both are set,
     * isDateRangeChanged reports no change.
     */
    private BasicDate originalEndDate = null;
    
    /** current start and end date of the iteration being edited **/
    private BasicDate startDate = new BasicDate(new java.util.Date());
    /**
     * Clicks can leave these two in either order. Read the range through getStartDate and
     * getEndDate, which return the earlier and the later.
     */
    private BasicDate endDate = new BasicDate(new java.util.Date());
    
    /** the date that the mouse cursor is currently on **/
    private BasicDate cursorDate = null;
    
    /** a click edits either the startDate or the endDate; the end date is edited first **/
    private boolean modifyEndDate = true;
    /**
     * Exactly one of the two flags is true. Every toggle flips both together to keep that so.
     */
    private boolean modifyStartDate = false;
    
    /** determines whether or not the iteration dates can be edited **/
    private boolean clickEditable = false;
    
    /**
     * The closing updateView call syncs viewMonth, the month label and the year spinner to the
     * calendar component's view.
     */
    public IterationRecordCalendar() {
        this.startDateField = new JDateChooser();
        this.endDateField = new JDateChooser();
        this.monthLabel =  new JLabel();
        this.yearSpinner = new JSpinner();
        this.lastMonth=new JButton("«");
        this.nextMonth = new JButton("»");
        calendarComponent = new RecordCalendar();
        
        //create the panel used to display the month label
        JPanel monthLabelPanel = new JPanel(new BorderLayout());
        monthLabelPanel.setBorder(TrayBorderFactory.createBorder());
        monthLabelPanel.add(monthLabel);
        
        setLayout(new GridBagLayout());

        JLabeledComponent.matchSizes(new Component[] {startDateField, endDateField}, true);
        
        //panel used to hold dates
        JPanel dateFields = new JPanel();
        dateFields.setOpaque(false);
        dateFields.setLayout(new GridBagLayout());
        dateFields.add(startDateField, new GridBagConstraints(0, 0, 1, 1, 1.0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(3, 3, 3, 3), 2, 2));
        dateFields.add(endDateField, new GridBagConstraints(1, 0, 1, 1, 1.0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(3, 3, 3, 3), 2, 2));
        
        //panel used to hold the calendar
        JPanel calendarRegion = new JPanel();
        calendarRegion.setOpaque(false);
        calendarRegion.setLayout(new GridBagLayout());
        calendarRegion.add(dateFields, new GridBagConstraints(0, 0, 4, 1, 1.0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        calendarRegion.add(lastMonth, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(3, 3, 3, 3), 2, 2));
        calendarRegion.add(monthLabelPanel, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(3, 3, 3, 3), 2, 2));
        calendarRegion.add(yearSpinner, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(3, 3, 3, 3), 2, 2));
        calendarRegion.add(nextMonth, new GridBagConstraints(3, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(3, 3, 3, 3), 2, 2));
        calendarRegion.add(calendarComponent, new GridBagConstraints(0, 2, 4, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        
        //set controls properties
        this.setOpaque(false);
        this.setLayout(new BorderLayout());
        this.add(calendarRegion, BorderLayout.CENTER);
        
        //add action listener for calendar component
        calendarComponent.addActionListener(calendarActions);

        // This runs before the spinner model exists. It only uses startDate and endDate, which
        // both default to today.
        updateCalendarHighlights();
        
        //create listener and custom number editor for the year selector
        this.yearSpinner.setModel(new SpinnerNumberModel(2005, 1900, 2100, 1));
        // The "####" pattern shows the year without a grouping separator.
        JSpinner.NumberEditor editor = new JSpinner.NumberEditor(yearSpinner, "####");
        yearSpinner.setEditor(editor);
        
        ActionListener lastMonthActionListener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // viewMonth must be set before the year changes. setValue fires
                // yearChangeListener, which builds the view from viewMonth.
                viewMonth--;
                if(viewMonth < 0) {
                    viewMonth = 11;
                    yearSpinner.setValue(((Integer)yearSpinner.getValue()) - 1);
                }
                // updateCalendar moves the view to the first of viewMonth. updateView then reads
                // month and year back from that view.
                updateCalendar();
                updateView();
            }
        };
        
        ActionListener nextMonthActionListener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                viewMonth++;
                if(viewMonth > 11) {
                    viewMonth = 0;
                    yearSpinner.setValue(((Integer)yearSpinner.getValue()) + 1);
                }
                updateCalendar();
                updateView();
            }
        };
        
        lastMonth.addActionListener(lastMonthActionListener);
        nextMonth.addActionListener(nextMonthActionListener);
        
        ChangeListener yearChangeListener = new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                updateCalendar();
                updateView();
            }
        };
        // This also fires from updateView's setValue when the year differs. A second setValue with
        // an unchanged year does not fire, so the recursion stops.
        yearSpinner.getModel().addChangeListener(yearChangeListener);
        
        ActionListener startDateFieldListener = new ActionListener () {
            public void actionPerformed(ActionEvent e) {
                updateStartDate();
            }
        };
        startDateField.addActionListener(startDateFieldListener);
        
        ActionListener endDateFieldListener = new ActionListener () {
            public void actionPerformed(ActionEvent e) {
                updateEndDate();
            }
        };
        endDateField.addActionListener(endDateFieldListener);
        
        updateView();
    }
    
    /**
     * This method adds action listener to the calendar. Called when a start or end date is 
     * changed; 
     */
    public void addActionListener(ActionListener listener) {
        // listenerList is the EventListenerList inherited from JComponent.
        listenerList.add(ActionListener.class, listener);
    }
    
    public void removeActionListener(ActionListener listener) {
        listenerList.remove(ActionListener.class, listener);
    }
    
    public void setIterationID(RecordID iterationID) {
        this.iterationID = iterationID;
    }
    
    /**
     * This method fires action event when a start or end date is changed. 
     */
    protected void fireActionPerformed(ActionEvent event) {
        // Guaranteed to return a non-null array
        Object[] listeners = listenerList.getListenerList();
        // Process the listeners last to first, notifying
        // those that are interested in this event
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            if (listeners[i] == ActionListener.class) {
                ((ActionListener)listeners[i + 1]).actionPerformed(event);
            }
        }
    }
    
    /**
     * Action listener for calendar component.
     * Tracks the cursor date on "moved" and edits the start or end date on "clicked",
     * only while the calendar is editable and enabled.
     */
    private transient ActionListener calendarActions = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            // While not editable or disabled, even "moved" is ignored, so cursorDate keeps its
            // last value.
            if(!clickEditable || isEnabled() == false) {
                return;
            }
            
            if(e.getActionCommand() == "moved") {
                // cursorDate is null when the pointer is over no date, and the cursor highlight is
                // then skipped.
                cursorDate = (calendarComponent.getCursorDate() != null) ? 
                        new BasicDate(calendarComponent.getCursorDate()) : null;
                
                //update calendar when the user moves the cursor
                updateCalendarHighlights();
            }

            if(e.getActionCommand() == "clicked") {
                BasicDate selectedDate = new BasicDate(calendarComponent.getSelectedDate());
                
                //determine the date being modified
                if(modifyStartDate) {
                    // A click after the range while editing the start extends the end instead, and
                    // start stays the edited end. Example: with range 10–20 and editing start, a
                    // click on 25 gives 10–25, still editing start.
                    if(selectedDate.getDate().after(getEndDate())) {
                        //selected date is after the range, so it replaces the end date
                        endDate = selectedDate;
                        endDateField.setDate(endDate.getDate());
                    } else {
                        //set the start date and switch to editing the end date
                        startDate = selectedDate;
                        startDateField.setDate(startDate.getDate());
                        modifyStartDate = !modifyStartDate;
                        modifyEndDate = !modifyEndDate;
                    }
                } else if(modifyEndDate) {
                    // Mirror of the start case: a click before the range moves the start and keeps
                    // editing the end.
                    if(selectedDate.getDate().before(getStartDate())) {
                        //selected date is before the range, so it replaces the start date
                        startDate = selectedDate;
                        startDateField.setDate(startDate.getDate());
                    } else {
                        //set the end date and switch to editing the start date
                        endDate = selectedDate;
                        endDateField.setDate(endDate.getDate());
                        modifyStartDate = !modifyStartDate;
                        modifyEndDate = !modifyEndDate;
                    }
                }
                
                //update status colors, highlights, and fire action event
                updateStatus();
                updateCalendarHighlights();
                // The source is the outer panel. The command "changed" matches the events fired by
                // updateStartDate and updateEndDate.
                ActionEvent event = new ActionEvent(IterationRecordCalendar.this,
                        ActionEvent.ACTION_PERFORMED, "changed", System.currentTimeMillis(), 0);
                
                fireActionPerformed(event);
            }
        }
    };
    
    /**
     * Day 1 keeps the view in the chosen month even when today's day number does not exist in it.
     * The time of day comes from the current time.
     */
    private void updateCalendar() {
        int year = ((Integer)yearSpinner.getValue()).intValue();
        int month = viewMonth;
        
        Calendar calendar = Calendar.getInstance();
        
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        
        calendarComponent.setCalendarView(calendar.getTime());
    }
    
    private void updateCalendarHighlights() {
        // Clear highlights
        calendarComponent.clearDateHighlights();
        
        // Collect date information (convert to days since epoch for date comparisons)
        long startDay = startDate.getDate().getTime() / (1000*60*60*24);
        long endDay = endDate.getDate().getTime() / (1000*60*60*24);
        long cursorDay = (cursorDate != null) ? cursorDate.getDate().getTime() / (1000*60*60*24) : 0;
        BasicDate today = new BasicDate(new java.util.Date());
        
        //determine if the iteration range includes today
        boolean iterationIncludesToday = false;
        
        //if the end date and start date are not the same
        int dayCount = (int)(endDay - startDay);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(startDate.getDate());
        if(dayCount != 0) {
            int increment = (dayCount / Math.abs(dayCount));
            // The loop stops before reaching dayCount, so the end date itself is highlighted
            // separately after the loop.
            for(int day = 0; day != dayCount; day += increment) {
                Date date = calendar.getTime();
                calendarComponent.setDateHighlight(date, 
                        ColorTableManager.Colors.DATE_RANGE_SELECTED_RANGE.color());
                
                //increment or decrement date
                calendar.add(Calendar.DATE, increment);
                
                // date was captured before calendar.add, so this tests the day just highlighted.
                if(today.equals(new BasicDate(date))) {
                    iterationIncludesToday = true;
                }
            }
        }
        
        // Highlight the end date
        calendarComponent.setDateHighlight(endDate.getDate(), 
                ColorTableManager.Colors.DATE_RANGE_SELECTED_RANGE.color());
        if(today.equals(new BasicDate(endDate.getDate()))) {
            iterationIncludesToday = true;
        }
        
        // Highlight the current date
        if(iterationIncludesToday) {
            calendarComponent.setDateHighlight(new java.util.Date(), ColorTableManager.blendColors(
                    ColorTableManager.Colors.DATE_RANGE_TODAY_COLOR.color(),
                    ColorTableManager.Colors.DATE_RANGE_SELECTED_RANGE.color(), 0.5));
        } else {
            calendarComponent.setDateHighlight(new java.util.Date(), 
                    ColorTableManager.Colors.DATE_RANGE_TODAY_COLOR.color());
        }
        
        // The cursor preview is drawn only while clicks would take effect.
        if(clickEditable && isEnabled() && cursorDate != null) {
            // Highlight the date under the cursor, blended with any existing highlight
            int dayCount1 = (int)(cursorDay - endDay);
            Color oldColor = calendarComponent.getDateHighlight(cursorDate.getDate());
            Color newColor = ColorTableManager.Colors.DATE_RANGE_NEW_RANGE.color();
            
            if(oldColor != null) {
                // Example: an existing (200,0,0) and a new (0,0,100) give (100,0,50).
                newColor = blendColors(new Color[] { oldColor, newColor });
            }
            calendarComponent.setDateHighlight(cursorDate.getDate(), newColor);
        }
        
        calendarComponent.repaint();
    }
    
    /**
     * The items are rebuilt from a fresh closed-issue search on every updateView, including each
     * month or year change.
     */
    private void updateCalendarItems() {
        // Clear items
        calendarComponent.clearItems();

        if(iterationID != null) {
            // Add issues for the selected iterations
            
            //create iteration list containing current viewing iteration id
            List<RecordID> iterations = new ArrayList<RecordID>();
            iterations.add(iterationID);
            
            //create an issue search object and find all issues for iteration records search
            IssueSearch issueSearch = new IssueSearch();
            issueSearch.setIterations(iterations);
            
            //set the filter for closed issues only
            issueSearch.setClosed(true);
            
            List<RecordID> issues = session.findRecords(issueSearch);
            
            // Update issue completion data
            for(RecordID issueID : issues) {
                //only issues with a closed date are added to the calendar
                Date closedDate = IssueCompletionCalendarItem.getClosedDate(issueID);
                if(closedDate != null) {
                    RecordCalendarItem calendarItem = new IssueCompletionCalendarItem(issueID);
                    calendarComponent.addItem(calendarItem);
                }
            }
        }
    }
    
    /**
     * updates the calendar view
     * updates the start date and end date 
     */
    public void updateView() {
        // viewMonth must be set before the spinner's setValue, because the spinner's listener
        // calls updateCalendar, which reads viewMonth.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(calendarComponent.getCalendarView().getTime());
        viewMonth = calendar.get(Calendar.MONTH);
        
        monthLabel.setText(MONTH_LIST[viewMonth].text());
        yearSpinner.setValue(calendar.get(Calendar.YEAR));
        
        //update controls status
        updateStatus();
        
        //update view 
        updateCalendarHighlights();
        updateCalendarItems();
        
        //repaint the panel
        this.repaint();
    }
    
    /**
     * check to see if the date range has been changed
     * @return true if changed
     */
    public boolean isDateRangeChanged() {
        // Until both original dates are set there is no baseline, so the range counts as
        // unchanged.
        if(this.originalStartDate == null || this.originalEndDate == null) {
            return false;
        }
        
        // This compares the ordered range, so start and end stored in swapped order do not count
        // as a change.
        return 
            !this.originalStartDate.equals(new BasicDate(getStartDate())) ||
            !this.originalEndDate.equals(new BasicDate(getEndDate()));
    }
    
    /**
     * set the original start date and set update it to the calendar
     * @param startDate to be set to original start date
     */
    public void setOriginalStartDate(Date startDate) {
        // This is the baseline for isDateRangeChanged. The edited startDate field is not touched
        // here.
        this.originalStartDate = new BasicDate(startDate);
        startDateField.setDate(startDate);
        updateStatus();
    }
    
    /**
     * set the original end date and also update it to the calendar
     * @param endDate to be set to the original end date
     */
    public void setOriginalEndDate(Date endDate) {
        this.originalEndDate = new BasicDate(endDate);
        endDateField.setDate(endDate);
        updateStatus();
    }
    
    /**
     * set the start date
     * @param startDate to be set to new start date
     */
    public void setStartDate(Date startDate) {
        this.startDate = new BasicDate(startDate);
        // The view jumps to the month of the new date before updateView syncs the controls.
        this.calendarComponent.setCalendarView(startDate);
        updateView();
    }
    
    /**
     * set the end date
     * @param endDate to be set to new end date
     */
    public void setEndDate(Date endDate) {
        this.endDate = new BasicDate(endDate);
        this.calendarComponent.setCalendarView(endDate);
        updateView();
    }
    
    /**
     * returns the start date 
     * @return Date, the earlier of the two range dates
     */
    public Date getStartDate() {
        // On equal times this returns endDate. Both are the same instant then.
        return (this.startDate.getDate().getTime() < this.endDate.getDate().getTime()) ?
            this.startDate.getDate() : this.endDate.getDate();
    }
    
    /**
     * returns the end date 
     * @return Date, the later of the two range dates
     */
    public Date getEndDate() {
        return (this.startDate.getDate().getTime() > this.endDate.getDate().getTime()) ?
            this.startDate.getDate() : this.endDate.getDate();
    }
    
    public void setEditable(boolean editable) {
        // Turning editing off also drops the cursor highlight on the next redraw.
        this.clickEditable = editable;
        updateView();
    }
    
    /**
     * set the status of the calendar component (whether it can be edited or not)
     * @param enabled 
     */
    @Override
    public void setEnabled(boolean enabled) {
        calendarComponent.setEnabled(enabled);
        startDateField.setEnabled(enabled);
        endDateField.setEnabled(enabled);
        yearSpinner.setEnabled(enabled);
        // super.setEnabled must run before updateView, because the highlight and the click handler
        // check this panel's isEnabled().
        super.setEnabled(enabled);
        
        updateView();
    }
    
    /**
     * updates the status of the calendar colors and backgrounds
     */
    private void updateStatus() {
        if(this.isDateRangeChanged()) {
            calendarComponent.setBackground(
                    ColorTableManager.Colors.DATE_RANGE_CHANGED_BACKGROUND.color());
            this.repaint();
        } else {
            calendarComponent.setBackground(
                    ColorTableManager.Colors.DATE_RANGE_BACKGROUND.color());
            this.repaint();
        }
    }
    
    /**
     * This is nonzero only while updateStartDate() runs. Nested calls made during that time are
     * dropped.
     */
    private int updateStartDateCount = 0;
    
    /**
     * Updates the start date with the field date
     */
    protected void updateStartDate() {
        if(updateStartDateCount == 0) {
            // Guard against re-entrant updates
            try {
                updateStartDateCount++;
                
                updateStartDate(startDateField.getDate());
            } finally {
                updateStartDateCount--;
            }
        }
    }

    private int updateEndDateCount = 0;
    
    /**
     * Updates the end date with the field date
     */
    protected void updateEndDate() {
        if(updateEndDateCount == 0) {
            // Guard against re-entrant updates
            try {
                updateEndDateCount++;
                
                updateEndDate(endDateField.getDate());
            } finally {
                updateEndDateCount--;
            }
        }
    }
    
    protected void updateStartDate(java.util.Date date) {
        // A null field date is ignored. A date equal to the current start, compared as BasicDate,
        // fires no event.
        if(date != null && !new BasicDate(date).equals(this.startDate)) {
            setStartDate(date);
            
            ActionEvent event = new ActionEvent(this,
                    ActionEvent.ACTION_PERFORMED, "changed", System.currentTimeMillis(), 0);
            fireActionPerformed(event);
        }
    }
    
    protected void updateEndDate(java.util.Date date) {
        if(date != null && !new BasicDate(date).equals(this.endDate)) {
            setEndDate(date);
            
            ActionEvent event = new ActionEvent(this,
                    ActionEvent.ACTION_PERFORMED, "changed", System.currentTimeMillis(), 0);
            fireActionPerformed(event);
        }
    }
    
    /**
     * Returns null when the text does not parse or the year is too old. With current year Y, years
     * from Y-4 on are accepted and Y-5 or earlier are rejected.
     */
    protected java.util.Date parseDate(String date) {
        java.util.Date parsedDate = dateFormat.parse(date);
        
        if(parsedDate != null) {
            // The pattern is saved before the year check, so it is kept even when the year is
            // rejected.
            LocalSettings.put(LocalSettings.Setting.DATE_FORMAT, dateFormat.toPattern());
            
            //accept only years later than five years before the current year
            Calendar calendar = Calendar.getInstance();
            int currentYear = calendar.get(Calendar.YEAR);
            calendar.setTime(parsedDate);
            int year = calendar.get(Calendar.YEAR);
            if(year - (currentYear - 5) > 0) {
                return parsedDate;
            }
        }
        
        //return null if unable to parse or the year is five or more years in the past
        return null;
    }
    
    /**
     * blend colors together by average of each rgb value
     * @param colors the colors to blend
     * @return the averaged color
     */
    private Color blendColors(Color[] colors) {
        // Only called here with two colors. Each average stays within 0–255.
        int size = colors.length;
        int r = 0, g = 0, b = 0;
        for(Color color : colors) {
            r += color.getRed();
            g += color.getGreen();
            b += color.getBlue();
        }
        return new Color(r/size, g/size, b/size);
    }
    
    /**
     * Standalone frame with no iteration ID, so it shows highlights only and no issue items.
     */
    public static void main(String[] args) {
        //create an iteration calendar in a standalone frame
        IterationRecordCalendar recordCalendar = new IterationRecordCalendar();
        JFrame frame = new JFrame();
        frame.getContentPane().add(recordCalendar);
        frame.pack();
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.setVisible(true);
    }
}
