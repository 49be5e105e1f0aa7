/*
 * Lists the current user's saved queries beside a search panel, reusing RecordListPanel for
 * loading, selection and event handling. The new-query button appears only with the CREATE_QUERIES
 * permission.
 */
package syrelor.client.view.tray;

import syrelor.client.controller.TrackerSession;
import syrelor.client.view.widgets.list.QueryList;
import syrelor.client.view.widgets.tray.SearchPanel;
import syrelor.data.access.Permission;
import syrelor.data.record.Query;
import syrelor.data.search.QuerySearch;
import syrelor.data.search.RecordSearch;
import syrelor.util.CommonString;

public class SearchListPanel extends RecordListPanel
{
    public SearchListPanel()
    {
        super(new QueryList(), new SearchPanel());
    }

    protected void internalInitializeContent()
    {
        // Do nothing
    }

    protected boolean canCreateRecord()
    {
        boolean canCreateQuery = TrackerSession.getInstance().hasCurrentPermission(Permission.CREATE_QUERIES);
        return canCreateQuery;
    }

    protected String getNewRecordButtonText()
    {
        return CommonString.BUTTON_QUERY_NEW.text();
    }

    protected RecordSearch getRecordSearch()
    {
        QuerySearch querySearch = new QuerySearch();
        // The user filter is taken from the session on each reload, so it follows the logged-in
        // user.
        querySearch.setUserID(TrackerSession.getInstance().getCurrentUserID());
        return querySearch;
    }

    protected Class getRecordClass()
    {
        return Query.class;
    }
}
