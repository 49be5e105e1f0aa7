package syrelor.client.view.tray;

import syrelor.client.controller.TrackerSession;
import syrelor.client.view.message.RecordEvents;
import syrelor.client.view.message.ViewEvent;
import syrelor.client.view.message.ViewListener;
import syrelor.client.view.widgets.list.TemplateList;
import syrelor.client.view.widgets.tray.IssuePanel;
import syrelor.data.id.RecordID;
import syrelor.data.record.Record;
import syrelor.data.record.Template;
import syrelor.data.search.TemplateSearch;
import syrelor.swing.JSlidingPane;
import syrelor.util.ColorTableManager;
import syrelor.util.CommonString;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Default panel for issue tracker items
 */
public class IssueListPanel extends JSlidingPane
{
    private transient TrackerSession session = TrackerSession.getInstance();

    /**
     * While true, list selection events are ignored, so rebuilding the list does not push a
     * changing or null template ID into the issue panel.
     */
    private boolean isUpdatingList;

    private JScrollPane templateScrollPane;

    private TemplateList templateList;

    private JButton newIssueButton;

    private IssuePanel issuePanel;

    /**
     * Builds a sliding pane with the template list and new-issue button on the slidable side and
     * the issue panel in the center. It then registers for session view events so template loads
     * and saves rebuild the list.
     */
    public IssueListPanel()
    {
        templateScrollPane = new JScrollPane();
        templateList = new TemplateList();
        issuePanel = new IssuePanel(true);
        newIssueButton = new JButton();

        //
        // left panel
        templateScrollPane.getViewport().add(templateList);

        JPanel leftPanel = new JPanel(new GridBagLayout());

        // Weighty 1 gives the scroll pane all spare height. The button row below has weighty 0 and
        // keeps its preferred height.
        leftPanel.add(templateScrollPane,
                      new GridBagConstraints(0, 0, 1, 1, 1, 1,
                                             GridBagConstraints.CENTER,
                                             GridBagConstraints.BOTH,
                                             new Insets(3, 0, 3, 0), 2, 2));
        leftPanel.add(newIssueButton,
                      new GridBagConstraints(0, 1, 1, 1, 1, 0,
                                             GridBagConstraints.CENTER,
                                             GridBagConstraints.HORIZONTAL,
                                             new Insets(3, 0, 3, 0), 2, 2));
        leftPanel.setPreferredSize(new Dimension(200,50));

        //
        // set the opaque so our background is displayed
        leftPanel.setOpaque(false);

        //
        // center panel
        JPanel centerPanel = new JPanel(new GridBagLayout());

        centerPanel.add(issuePanel,
                        new GridBagConstraints(0, 0, 1, 1, 1, 1,
                                               GridBagConstraints.CENTER,
                                               GridBagConstraints.BOTH,
                                               new Insets(3, 0, 3, 0), 2, 2));

        //
        // set the opaque so our background is displayed
        centerPanel.setOpaque(false);

        //
        // set the panel background color
        setBackground(ColorTableManager.Colors.TEMPLATE_LIST_BACKGROUND.color());

        setBorderExpansion(true);

        setCentralComponent(centerPanel);
        setSlidableComponent(leftPanel);
        setDividerLocation(3);

        // set button text
        newIssueButton.setText(CommonString.BUTTON_ISSUE_NEW.text());

        // set single selection mode
        templateList.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        // add listener to list selection
        templateList.addListSelectionListener(new ListSelectionListener()
        {
            @Override
            public void valueChanged(ListSelectionEvent e)
            {
                // ignore while updating list
                if(!isUpdatingList)
                {
                    // With no selection the issue panel's template is set to null; the new-issue
                    // button relies on this to clear the panel.
                    if(templateList.getSelectedTemplateID() != null)
                        issuePanel.setTemplateID(templateList.getSelectedTemplateID());
                    else
                        issuePanel.setTemplateID(null);
                }
            }
        });

        // add listener to new issue button
        newIssueButton.addActionListener(newIssueAction);

        // add view listener
        session.getSessionViewMessenger().addViewListener(viewListener);
    }

    @Override
    protected void internalRefreshView()
    {
        issuePanel.refreshView();
    }

    /**
     * Rebuilds the list and then restores the template the issue panel had. The flag is cleared
     * before the selection is restored, so that restoring selection event does reach the issue
     * panel. Events fired while the list contents are replaced do not.
     */
    @Override
    protected void internalUpdateView()
    {
        // get content panel template id to possibly reset later
        RecordID templateID = issuePanel.getTemplateID();

        // known that this may get called multiple times within the frame of
        // updating the list so set a flag to prevent side-effects of internal
        // actions or listener actions causes by updating the list
        isUpdatingList = true;

        // update list with new content
        TemplateSearch templateSearch = new TemplateSearch();

        // The search has no criteria set, so the list is not narrowed by any filter.
        List<RecordID> templates = session.findRecords(templateSearch);

        // update the list
        templateList.setTemplateList(templates, null);

        // reset flag
        isUpdatingList = false;

        // reset selection if possible
        templateList.setSelectedTemplateID(templateID);
    }

    /**
     * Clearing every row index from 0 to the model size leaves nothing selected. The selection
     * listener then sets the issue panel's template to null.
     */
    private transient ActionListener newIssueAction = new ActionListener()
    {
        @Override
        public void actionPerformed(ActionEvent e)
        {
            // clear the list for new issue
            templateList.removeSelectionInterval(0,templateList.getModel().getSize());
            templateList.repaint();
        }
    };

    /**
     * Rebuilds the list only when the loaded or saved record is a Template. Other record types
     * fail the isInstance check and are ignored, and so does a null record.
     */
    private transient ViewListener viewListener = new ViewListener()
    {
        /**
         * Handles template load and save events by updating the view
         * @param event ViewEvent
         */
        public void handleViewEvent(ViewEvent event)
        {
            if(event instanceof RecordEvents.LoadedRecordEvent)
            {
                RecordEvents.LoadedRecordEvent loadedRecordEvent = (RecordEvents.LoadedRecordEvent)event;
                Record record = loadedRecordEvent.record;
                if(Template.class.isInstance(record))
                    updateView();
            }
            else if(event instanceof RecordEvents.SavedRecordEvent)
            {
                RecordEvents.SavedRecordEvent savedRecordEvent = (RecordEvents.SavedRecordEvent)event;
                Record record = savedRecordEvent.record;
                if(Template.class.isInstance(record))
                    updateView();
            }
        }
    };
}
