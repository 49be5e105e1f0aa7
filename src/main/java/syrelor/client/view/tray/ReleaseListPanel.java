/*
 * Lists releases next to a release editing panel, using an unfiltered ReleaseSearch, and shows the
 * new-release button only to users who hold the CREATE_RELEASES permission. RecordListPanel drives
 * loading, selection and event handling; this subclass only fills in the release-specific pieces.
 */
package syrelor.client.view.tray;

import syrelor.client.controller.TrackerSession;
import syrelor.client.view.widgets.list.ReleaseList;
import syrelor.client.view.widgets.tray.ReleasePanel;
import syrelor.data.access.Permission;
import syrelor.data.record.Release;
import syrelor.data.search.RecordSearch;
import syrelor.data.search.ReleaseSearch;
import syrelor.util.CommonString;

public class ReleaseListPanel extends RecordListPanel
{
    public ReleaseListPanel()
    {
        super(new ReleaseList(), new ReleasePanel());
    }

    protected void internalInitializeContent()
    {
        // Do nothing
    }

    /**
     * Checked each time the base class updates the view, so the button follows permission changes.
     */
    protected boolean canCreateRecord()
    {
        boolean canCreateRelease = TrackerSession.getInstance().hasCurrentPermission(Permission.CREATE_RELEASES);
        return canCreateRelease;
    }

    protected String getNewRecordButtonText()
    {
        return CommonString.BUTTON_RELEASE_NEW.text();
    }

    protected RecordSearch getRecordSearch()
    {
        ReleaseSearch releaseSearch = new ReleaseSearch();
        return releaseSearch;
    }

    protected Class getRecordClass()
    {
        return Release.class;
    }
}
