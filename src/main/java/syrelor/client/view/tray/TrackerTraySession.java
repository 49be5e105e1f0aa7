package syrelor.client.view.tray;

import java.util.Calendar;
import java.util.Date;

import syrelor.client.controller.TrackerSession;
import syrelor.client.view.message.TrayViewEvents;
import syrelor.client.view.message.ViewMessenger;
import syrelor.data.id.RecordID;

/**
 * SyreLor simple tasks and issue tracking program.
 * Tray session
 *
 * Holds the state of the tray views: their view messenger, the selected issue and the issue timer.
 */
public class TrackerTraySession
{
    private static TrackerTraySession traySession = null;

    public static synchronized TrackerTraySession getInstance()
    {
        if (traySession == null)
            traySession = new TrackerTraySession();
        return traySession;
    }

    private ViewMessenger viewMessenger = new ViewMessenger();

    private RecordID selectedIssueID = null;

    private RecordID timerIssueID = null;

    /** Time the issue timer was started. */
    Date timerStart = null;

    private TrackerTraySession()
    {
    }

    public ViewMessenger getViewMessenger()
    {
        return viewMessenger;
    }

    public void setSelectedIssueID(RecordID issueID)
    {
        selectedIssueID = issueID;
    }

    /**
     * Deletes the record, stopping the timer and dropping the selection that refer to it.
     */
    public void deleteRecord(RecordID recordID)
    {
        if (recordID == null)
            return;
        if (recordID.equals(timerIssueID))
            stopTimer();
        if (recordID.equals(selectedIssueID))
            selectedIssueID = null;
        TrackerSession.getInstance().deleteRecord(recordID);
    }

    public boolean isTimerActive()
    {
        return timerIssueID != null;
    }

    public RecordID getTimerIssue()
    {
        return timerIssueID;
    }

    /**
     * Starts timing the issue, stopping (and logging) a timer that runs on another issue.
     */
    public void startTimer(RecordID issueID)
    {
        if (isTimerActive())
            stopTimer();
        timerIssueID = issueID;
        timerStart = new Date();
        viewMessenger.fireViewEvent(new TrayViewEvents.StartTimerEvent(this));
    }

    /**
     * Stops the timer and logs the elapsed minutes to its issue for the current user.
     */
    public void stopTimer()
    {
        if (!isTimerActive())
            return;
        RecordID issueID = timerIssueID;
        Date start = timerStart;
        Date end = new Date();
        timerIssueID = null;
        timerStart = null;

        // Whole clock minutes, so that the elapsed time matches the logged span.
        int elapsed = (int) (end.getTime() / 60000 - start.getTime() / 60000);
        if (elapsed > 0)
        {
            Calendar startCalendar = Calendar.getInstance();
            startCalendar.setTime(start);
            Calendar endCalendar = Calendar.getInstance();
            endCalendar.setTime(end);
            Integer startTime = null;
            Integer endTime = null;
            // A span is a part of one day in minutes after midnight.
            if (startCalendar.get(Calendar.YEAR) == endCalendar.get(Calendar.YEAR)
                    && startCalendar.get(Calendar.DAY_OF_YEAR) == endCalendar.get(Calendar.DAY_OF_YEAR))
            {
                startTime = startCalendar.get(Calendar.HOUR_OF_DAY) * 60 + startCalendar.get(Calendar.MINUTE);
                endTime = endCalendar.get(Calendar.HOUR_OF_DAY) * 60 + endCalendar.get(Calendar.MINUTE);
            }
            TrackerSession session = TrackerSession.getInstance();
            session.createTimeLog(elapsed, issueID, session.getCurrentUserID(), start, startTime, endTime, "");
        }
        viewMessenger.fireViewEvent(new TrayViewEvents.StopTimerEvent(this));
    }

} // TrackerTraySession
