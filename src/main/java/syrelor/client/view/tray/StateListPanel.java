/*
 * Lists states of every type the session reports as available, beside a state panel. It overrides
 * getRecords to run one StateSearch per state type and join the results, because each search is
 * given a single type. The new-state button requires the CREATE_STATES permission.
 */
package syrelor.client.view.tray;

import syrelor.client.controller.TrackerSession;
import syrelor.client.view.widgets.list.StateRecordList;
import syrelor.client.view.widgets.tray.StatePanel;
import syrelor.data.TrackerDataObject;
import syrelor.data.access.Permission;
import syrelor.data.id.RecordID;
import syrelor.data.record.State;
import syrelor.data.search.RecordSearch;
import syrelor.data.search.StateSearch;
import syrelor.util.CommonString;

import java.util.ArrayList;
import java.util.List;

public class StateListPanel extends RecordListPanel
{
    public StateListPanel()
    {
        super(new StateRecordList(), new StatePanel());
    }

    protected void internalInitializeContent()
    {
        // Do nothing
    }

    protected boolean canCreateRecord()
    {
        boolean canCreateInquiry = TrackerSession.getInstance().hasCurrentPermission(Permission.CREATE_STATES);
        return canCreateInquiry;
    }

    protected String getNewRecordButtonText()
    {
        return CommonString.BUTTON_STATE_NEW.text();
    }

    /**
     * Results come grouped by type, in the order getAvailableStateTypes returns the types. An
     * empty type list yields an empty list, and the base class then clears the selection if the
     * panel's record is not found.
     */
    protected List<RecordID> getRecords()
    {
        List<RecordID> records = new ArrayList<RecordID>();

        TrackerSession session = TrackerSession.getInstance();
        for (TrackerDataObject.Type type: session.getAvailableStateTypes())
        {
            // A fresh search is built for each type, so setting the type on one search does not
            // carry over to the next.
            StateSearch recordSearch = (StateSearch) getRecordSearch();
            recordSearch.setStateType(type);
            records.addAll(session.findRecords(recordSearch));
        }

        return records;
    }

    protected RecordSearch getRecordSearch()
    {
        return new StateSearch();
    }

    protected Class getRecordClass()
    {
        return State.class;
    }
}
