/*
 * Builds the administration tab as a tabbed pane holding one editor per area the current user may
 * edit: roles, message templates, inquiries, states and the system configuration, each chosen by a
 * session permission when the panel is initialized. Selecting a tab calls updateView, and
 * internalUpdateView gives a panel a full refresh the first time it is shown and only an update
 * afterwards, tracked by refreshedPanels. The nested InquiryListPanel plugs the inquiry list,
 * inquiry panel, search and record class into the shared record list panel.
 */
package syrelor.client.view.tray;

import syrelor.client.controller.TrackerSession;
import syrelor.client.view.ConfigurationPanel;
import syrelor.client.view.widgets.TrackerPanelEnhanced;
import syrelor.client.view.widgets.list.InquiryList;
import syrelor.client.view.widgets.tray.InquiryPanel;
import syrelor.data.access.Permission;
import syrelor.data.record.Inquiry;
import syrelor.data.search.InquirySearch;
import syrelor.data.search.RecordSearch;
import syrelor.swing.JPanelEnhanced;
import syrelor.util.CommonString;

import java.awt.BorderLayout;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * SyreLor simple tasks and issue tracking program.
 * Administration tab
 *
 * Roles, message templates, inquiries, states and the system configuration, each shown to users allowed to edit it.
 */
@SuppressWarnings("serial")
public class AdministrationTabPanel extends TrackerPanelEnhanced
{
    private JTabbedPane tabbedPane;

    /**
     * Panels that already had their first full refresh; Set.add returns false for one already
     * present, which is what picks update over refresh.
     */
    private Set<JPanelEnhanced> refreshedPanels = new HashSet<JPanelEnhanced>();

    /**
     * Inquiries beside the panel of the selected inquiry.
     */
    private static class InquiryListPanel extends RecordListPanel
    {
        public InquiryListPanel()
        {
            super(new InquiryList(), new InquiryPanel());
        }

        /**
         * The list and detail panel passed to the constructor are all this list needs.
         */
        protected void internalInitializeContent()
        {
        }

        /**
         * The new button needs CREATE_INQUIRIES, a separate permission from EDIT_INQUIRIES, which
         * only decides whether the tab appears.
         */
        protected boolean canCreateRecord()
        {
            return TrackerSession.getInstance().hasCurrentPermission(Permission.CREATE_INQUIRIES);
        }

        protected String getNewRecordButtonText()
        {
            return CommonString.BUTTON_INQUIRY_NEW.text();
        }

        protected RecordSearch getRecordSearch()
        {
            return new InquirySearch();
        }

        protected Class getRecordClass()
        {
            return Inquiry.class;
        }
    }

    /**
     * Permissions are read once here, so the set of tabs follows the permissions held when the
     * panel was initialized.
     */
    protected void internalInitialize()
    {
        TrackerSession session = TrackerSession.getInstance();
        tabbedPane = new JTabbedPane();
        setOpaque(false);
        setLayout(new BorderLayout());
        add(tabbedPane);
        // Each tab appears only with its edit permission; with none the pane stays empty and the
        // selected component is null.
        if (session.hasCurrentPermission(Permission.EDIT_ROLES))
            tabbedPane.add(new RoleListPanel(), CommonString.TAB_MAIN_ROLES.text());
        if (session.hasCurrentPermission(Permission.EDIT_MESSAGE_TEMPLATES))
            tabbedPane.add(new MessageTemplateListPanel(), CommonString.TAB_MAIN_MESSAGES.text());
        if (session.hasCurrentPermission(Permission.EDIT_INQUIRIES))
            tabbedPane.add(new InquiryListPanel(), CommonString.TAB_MAIN_INQUIRIES.text());
        if (session.hasCurrentPermission(Permission.EDIT_STATES))
            tabbedPane.add(new StateListPanel(), CommonString.TAB_MAIN_STATES.text());
        if (session.hasCurrentPermission(Permission.EDIT_SYSTEM_CONFIGURATION))
            tabbedPane.add(new ConfigurationPanel(session.getConfiguration()), CommonString.TAB_MAIN_CONFIGURATION.text());
        // Added after the tabs so that selecting the first added tab does not call updateView
        // while the panel is still being built.
        tabbedPane.addChangeListener(new ChangeListener()
        {
            public void stateChanged(ChangeEvent e)
            {
                updateView();
            }
        });
    }

    protected void internalUpdateView()
    {
        // Every tab component must be a JPanelEnhanced for this cast to hold.
        JPanelEnhanced selected = (JPanelEnhanced) tabbedPane.getSelectedComponent();
        // Example: roles shown first gets refreshView; switching to states refreshes states;
        // switching back to roles only calls updateView, since roles is already in the set.
        if (selected != null && refreshedPanels.add(selected))
            selected.refreshView();
        else if (selected != null)
            selected.updateView();
    }
}
