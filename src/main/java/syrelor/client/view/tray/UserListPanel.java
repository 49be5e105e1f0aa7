package syrelor.client.view.tray;

import syrelor.client.controller.TrackerSession;
import syrelor.client.view.widgets.list.UserList;
import syrelor.client.view.widgets.tray.UserPanel;
import syrelor.data.access.Permission;
import syrelor.data.record.User;
import syrelor.data.search.RecordSearch;
import syrelor.data.search.UserSearch;
import syrelor.util.CommonString;

/**
 * SyreLor simple tasks and issue tracking program.
 * Users tab
 *
 * Lists the users beside the panel of the selected user.
 */
public class UserListPanel extends RecordListPanel
{
    public UserListPanel()
    {
        super(new UserList(), new UserPanel());
    }

    protected void internalInitializeContent()
    {
        // Do nothing
    }

    protected boolean canCreateRecord()
    {
        return TrackerSession.getInstance().hasCurrentPermission(Permission.CREATE_USERS);
    }

    protected String getNewRecordButtonText()
    {
        return CommonString.BUTTON_USER_NEW.text();
    }

    protected RecordSearch getRecordSearch()
    {
        return new UserSearch();
    }

    protected Class getRecordClass()
    {
        return User.class;
    }
}
