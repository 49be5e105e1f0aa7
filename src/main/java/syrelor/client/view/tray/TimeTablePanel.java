/*
 * Shows the current user's time logs in an editable table with all columns and reloads it whenever
 * a Time record is saved. The listener sits on the session view messenger, which delivers events
 * in the thread that fired them, so it passes updateView to SafeGUI.start rather than calling it
 * directly. internalUpdateView searches times by the current user ID and reloads the table.
 */
package syrelor.client.view.tray;

import syrelor.client.controller.TrackerSession;
import syrelor.client.view.message.RecordEvents;
import syrelor.client.view.message.ViewEvent;
import syrelor.client.view.message.ViewListener;
import syrelor.client.view.widgets.TimeTable;
import syrelor.client.view.widgets.TrackerPanelEnhanced;
import syrelor.data.record.Time;
import syrelor.data.search.TimeSearch;
import syrelor.util.ColorTableManager;
import syrelor.util.SafeGUI;

import java.awt.BorderLayout;
import java.util.Collections;

import javax.swing.JScrollPane;

/**
 * SyreLor simple tasks and issue tracking program.
 * Time tab
 *
 * Lists the time logs of the current user.
 */
@SuppressWarnings("serial")
public class TimeTablePanel extends TrackerPanelEnhanced
{
    private TimeTable timeTable;

    protected void internalInitialize()
    {
        timeTable = TimeTable.getAllColumnsInstance();
        JScrollPane scrollPane = new JScrollPane(timeTable);
        // The viewport gets the field color so the empty area below the last row matches the
        // table.
        scrollPane.getViewport().setBackground(ColorTableManager.Colors.FIELD_COLOR.color());
        setOpaque(false);
        setLayout(new BorderLayout());
        add(scrollPane);
        TrackerSession.getInstance().getSessionViewMessenger().addViewListener(new ViewListener()
        {
            public void handleViewEvent(ViewEvent event)
            {
                // Only saves of Time records reload the table; other record types and other events
                // are ignored.
                if (event instanceof RecordEvents.SavedRecordEvent && ((RecordEvents.SavedRecordEvent) event).record instanceof Time)
                    SafeGUI.start(new Runnable()
                    {
                        public void run()
                        {
                            updateView();
                        }
                    });
            }
        });
    }

    protected void internalUpdateView()
    {
        TrackerSession session = TrackerSession.getInstance();
        TimeSearch search = new TimeSearch();
        // A one-element user list limits the search to the current user, read again on every
        // update.
        search.setUsers(Collections.singletonList(session.getCurrentUserID()));
        timeTable.setRecordList(session.getTimeList(search));
        // Editing is switched on after each new list is loaded.
        timeTable.setEditable(true);
    }
}
