/*
 * Lists the current user's reports next to a report panel, relying on the loading and selection
 * logic of RecordListPanel. The new-report button appears only with the CREATE_REPORTS permission.
 */
package syrelor.client.view.tray;

import syrelor.client.controller.TrackerSession;
import syrelor.client.view.widgets.list.ReportList;
import syrelor.client.view.widgets.tray.ReportPanel;
import syrelor.data.access.Permission;
import syrelor.data.record.Report;
import syrelor.data.search.RecordSearch;
import syrelor.data.search.ReportSearch;
import syrelor.util.CommonString;

public class ReportListPanel extends RecordListPanel
{
    public ReportListPanel()
    {
        super(new ReportList(), new ReportPanel());
    }

    protected void internalInitializeContent()
    {
        // Do nothing
    }

    protected boolean canCreateRecord()
    {
        boolean canCreateReport = TrackerSession.getInstance().hasCurrentPermission(Permission.CREATE_REPORTS);
        return canCreateReport;
    }

    protected String getNewRecordButtonText()
    {
        return CommonString.BUTTON_REPORT_NEW.text();
    }

    /**
     * Restricted to the current user's ID, which is read from the session anew on each reload, so
     * the list follows whoever is logged in.
     */
    protected RecordSearch getRecordSearch()
    {
        ReportSearch reportSearch = new ReportSearch();
        reportSearch.setUserID(TrackerSession.getInstance().getCurrentUserID());
        return reportSearch;
    }

    protected Class getRecordClass()
    {
        return Report.class;
    }
}
