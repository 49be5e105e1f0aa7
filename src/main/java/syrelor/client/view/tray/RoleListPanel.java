/*
 * Lists every role found by an unfiltered RoleSearch beside a role panel, and shows the new-role
 * button only with the CREATE_ROLES permission. All loading, selection and event handling comes
 * from RecordListPanel.
 */
package syrelor.client.view.tray;

import syrelor.client.controller.TrackerSession;
import syrelor.client.view.widgets.list.RoleList;
import syrelor.client.view.widgets.tray.RolePanel;
import syrelor.data.access.Permission;
import syrelor.data.record.Role;
import syrelor.data.search.RecordSearch;
import syrelor.data.search.RoleSearch;
import syrelor.util.CommonString;

public class RoleListPanel extends RecordListPanel
{
    public RoleListPanel()
    {
        super(new RoleList(), new RolePanel());
    }

    protected void internalInitializeContent()
    {
        // Do nothing
    }

    protected boolean canCreateRecord()
    {
        boolean canCreateRole = TrackerSession.getInstance().hasCurrentPermission(Permission.CREATE_ROLES);
        return canCreateRole;
    }

    protected String getNewRecordButtonText()
    {
        return CommonString.BUTTON_ROLE_NEW.text();
    }

    protected RecordSearch getRecordSearch()
    {
        // No criteria are set on the search, so every role it returns is listed.
        RoleSearch roleSearch = new RoleSearch();
        return roleSearch;
    }

    protected Class getRecordClass()
    {
        return Role.class;
    }
}
