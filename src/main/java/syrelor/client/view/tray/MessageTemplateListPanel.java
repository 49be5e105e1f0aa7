/*
 * Builds on RecordListPanel for message templates. It passes in a message template list and panel,
 * allows record creation only when the current session holds the create-message-templates
 * permission, and supplies an unfiltered message template search.
 */
package syrelor.client.view.tray;

import syrelor.client.controller.TrackerSession;
import syrelor.client.view.widgets.list.MessageTemplateList;
import syrelor.client.view.widgets.tray.MessageTemplatePanel;
import syrelor.data.access.Permission;
import syrelor.data.record.MessageTemplate;
import syrelor.data.search.MessageTemplateSearch;
import syrelor.data.search.RecordSearch;
import syrelor.util.CommonString;

/**
     * Acts as a display wrapper for message template lists and messag template parts
     */
    public class MessageTemplateListPanel extends RecordListPanel 
    {
        public MessageTemplateListPanel()
        {
            super(new MessageTemplateList(), new MessageTemplatePanel());
        }

        /**
         * Left empty because this panel adds no filter controls of its own.
         */
        @Override
        protected void internalInitializeContent()
        {

        }

        @Override
        protected boolean canCreateRecord()
        {
            // Checked against the session's current permissions on every call, so the answer
            // follows permission changes rather than a cached value.
            boolean canCreateMessageTemplate = TrackerSession.getInstance().hasCurrentPermission(Permission.CREATE_MESSAGE_TEMPLATES);

            return canCreateMessageTemplate;
        }

        @Override
        protected String getNewRecordButtonText()
        {
            return CommonString.BUTTON_MESSAGE_TEMPLATE_NEW.text();
        }

        @Override
        protected RecordSearch getRecordSearch()
        {
            // A new search with no criteria is returned on every call, so nothing narrows the
            // template results.
            MessageTemplateSearch messageTemplateSearch = new MessageTemplateSearch();
            return messageTemplateSearch;
        }

        @Override
        protected Class getRecordClass()
        {
            return MessageTemplate.class;
        }
    }
