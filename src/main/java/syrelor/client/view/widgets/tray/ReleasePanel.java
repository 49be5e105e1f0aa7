/*
 * Shows and edits one release as a tray RecordPanel: a title and tabbed details sit above a
 * sliding strip that holds the project box, the planned and released dates and any custom data
 * fields. internalInitializeContent builds and wires the widgets once. internalLayoutView rebuilds
 * the tabs and the field grid. internalRefreshView fills the widgets from the release that
 * TrackerSession returns for the record ID, or blanks them when it returns none. updateButtons
 * derives the subscription state and the HTML tab captions from the child panels. Saving writes
 * the widget values back or creates a release, and deleting targets the release or rows selected
 * in a sub-tab.
 */
package syrelor.client.view.widgets.tray;

import syrelor.client.controller.TrackerSession;
import syrelor.client.view.message.RecordEvents;
import syrelor.client.view.message.ViewEvent;
import syrelor.client.view.message.ViewListener;
import syrelor.client.view.tray.TrackerTraySession;
import syrelor.client.view.widgets.list.ProjectTreeComboBox;
import syrelor.data.SystemConfiguration;
import syrelor.data.access.Permission;
import syrelor.data.id.RecordID;
import syrelor.data.record.Attachment;
import syrelor.data.record.Issue;
import syrelor.data.record.Iteration;
import syrelor.data.record.Project;
import syrelor.data.record.Record;
import syrelor.data.record.Release;
import syrelor.swing.JDateChooser;
import syrelor.swing.JLabeledComponent;
import syrelor.swing.JSlidingPane;
import syrelor.swing.JTrackedTextArea;
import syrelor.swing.JTrackedTextField;
import syrelor.swing.SwingUtil;
import syrelor.swing.TrayBorderFactory;
import syrelor.swing.UICollection;
import syrelor.util.ColorTableManager;
import syrelor.util.CommonString;
import syrelor.util.SafeGUI;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JToggleButton;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * This is the tray panel to display Release level detail.
 */
public class ReleasePanel extends RecordPanel
{
    /**
     * Shared session singleton, used for every record lookup, save, create and permission check in
     * this panel; transient keeps it out of Java serialization of the panel.
     */
    private transient TrackerSession session = TrackerSession.getInstance();

    /**
     * Tray-level session singleton, used here only to delete records.
     */
    private transient TrackerTraySession traySession = TrackerTraySession.getInstance();

    // ==================================================================
    // COMPONENTS
    private JToggleButton subscriptionButton;

    /**
     * Sliding container whose central component is centerPanel (title and tabs) and whose slidable
     * part is bottomPanel (project, dates and custom fields).
     */
    private JSlidingPane mainPanel;

    private JTrackedTextField titleField;

    private JScrollPane descriptionScrollPane;

    private JTrackedTextArea descriptionArea;

    /**
     * Grid that internalLayoutView empties and refills on each layout with the labeled project and
     * date widgets and the custom data fields, arranged in two columns.
     */
    private JPanel comboBoxPanel;

    private ProjectTreeComboBox projectComboBox;

    private JDateChooser plannedDateChooser;

    private JDateChooser releasedDateChooser;

    // ==================================================================
    // LABELED COMPONENTS
    private JLabeledComponent labeledProject;

    private JLabeledComponent labeledPlanned;

    private JLabeledComponent labeledReleased;

    // ==================================================================
    // TAB PLANE COMPONENTS
    private JPanel tabDescriptionPanel;

    /**
     * Each tab* panel is a GridBagLayout wrapper around one child view. internalLayoutView adds
     * and removes these wrappers as tabs, and getSelectedRecords and updateButtons identify tabs
     * by comparing components against them.
     */
    private JPanel tabIssuePanel;

    private JPanel tabIterationsPanel;

    private JPanel tabCommentsPanel;

    private JPanel tabAttachmentsPanel;

    private JPanel tabHistoryPanel;

    private JTabbedPane detailsTabbedPane;

    /**
     * Lists the release's issues; its selection feeds deletes and its counts feed the Issues tab
     * caption.
     */
    private ReleaseIssueListPanel issueListPanel;

    private ReleaseIterationListPanel iterationListPanel;

    private CommentsPanel commentsPanel;

    private AttachmentsPanel attachmentsPanel;

    private HistoryPanel historyPanel;

    // ==================================================================
    // PRIVATE METHODS

    private List<RecordID> getSelectedRecords()
    {
        // Starts with only this release's ID, which internalOnDelete reads as "delete the release
        // itself". The list is replaced by a sub-panel's selection only on the Issues, Iterations
        // or Attachments tab, and only when that selection is non-null and non-empty. Example: on
        // the Comments tab, or on Issues with nothing picked, the result is [releaseID]; on Issues
        // with two rows picked it is those two issue IDs.
        List<RecordID> records = new ArrayList<RecordID>();
        records.add(getRecordID());
        if (detailsTabbedPane.getSelectedComponent() == tabIssuePanel)
        {
            List<RecordID> selectedRecords = issueListPanel.getSelectedRecords();
            if (selectedRecords != null && selectedRecords.size() > 0)
            {
                // The list handed back by the sub-panel is itself returned.
                records = selectedRecords;
            }
        }
        else if (detailsTabbedPane.getSelectedComponent() == tabIterationsPanel)
        {
            List<RecordID> selectedRecords = iterationListPanel.getSelectedRecords();
            if (selectedRecords != null && selectedRecords.size() > 0)
            {
                records = selectedRecords;
            }
        }
        else if (detailsTabbedPane.getSelectedComponent() == tabAttachmentsPanel)
        {
            List<RecordID> selectedRecords = attachmentsPanel.getSelectedRecords();
            if (selectedRecords != null && selectedRecords.size() > 0)
            {
                records = selectedRecords;
            }
        }
        return records;
    }

    // ==================================================================
    // DEFAULT RECORDPANEL IMPLEMENTATION

    @Override
    protected void internalInitializeContent()
    {
        // COMPONENTS
        subscriptionButton = new JToggleButton();
        // Every widget field is created here, and the other methods use these fields, so this must
        // run before them. The child panels receive this panel as their constructor argument.
        mainPanel = new JSlidingPane();
        titleField = new JTrackedTextField();
        descriptionScrollPane = new JScrollPane();
        descriptionArea = new JTrackedTextArea();
        comboBoxPanel = new JPanel(new GridBagLayout());
        projectComboBox = new ProjectTreeComboBox();
        plannedDateChooser = new JDateChooser();
        releasedDateChooser = new JDateChooser();

        // LABELED COMPONENTS
        labeledProject = new JLabeledComponent<ProjectTreeComboBox>(CommonString.LABEL_RELEASE_PROJECT.text(), projectComboBox, 3);
        labeledPlanned = new JLabeledComponent<JDateChooser>(CommonString.LABEL_RELEASE_PLANNED.text(), plannedDateChooser, 3);
        labeledReleased = new JLabeledComponent<JDateChooser>(CommonString.LABEL_RELEASE_RELEASED.text(), releasedDateChooser, 3);

        // TAB PLANE
        detailsTabbedPane = new JTabbedPane();
        tabDescriptionPanel = new JPanel(new GridBagLayout());
        tabIssuePanel = new JPanel(new GridBagLayout());
        tabIterationsPanel = new JPanel(new GridBagLayout());
        tabCommentsPanel = new JPanel(new GridBagLayout());
        tabAttachmentsPanel = new JPanel(new GridBagLayout());
        tabHistoryPanel = new JPanel(new GridBagLayout());
        commentsPanel = new CommentsPanel(this);
        attachmentsPanel = new AttachmentsPanel(this);
        issueListPanel = new ReleaseIssueListPanel(this);
        iterationListPanel = new ReleaseIterationListPanel(this);
        historyPanel = new HistoryPanel(this);

        // LAYOUT
        addButton(subscriptionButton, 0);
        // Gives the button its initial subscribe look; updateButtons later switches between
        // BUTTON_SUBSCRIBE and BUTTON_UNSUBSCRIBE to match session.isSubscribed.
        UICollection.setButton(subscriptionButton, UICollection.ButtonType.BUTTON_SUBSCRIBE);
        tabDescriptionPanel.setOpaque(false);
        tabCommentsPanel.setOpaque(false);
        tabHistoryPanel.setOpaque(false);
        tabIssuePanel.setOpaque(false);

        // Each tab wrapper holds its single child at cell (1,1) with both weights 1 and BOTH fill,
        // so the child takes all of the tab's space inside 3-pixel insets.
        tabDescriptionPanel.add(descriptionScrollPane, new GridBagConstraints(1, 1, 1, 1, 1, 1, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(3, 3, 3, 3), 2, 2));
        tabCommentsPanel.add(commentsPanel, new GridBagConstraints(1, 1, 1, 1, 1, 1, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(3, 3, 3, 3), 2, 2));
        tabHistoryPanel.add(historyPanel, new GridBagConstraints(1, 1, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(3, 3, 3, 3), 2, 2));
        tabAttachmentsPanel.add(attachmentsPanel, new GridBagConstraints(1, 1, 1, 1, 1, 1, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(3, 3, 3, 3), 2, 2));
        tabIssuePanel.add(issueListPanel, new GridBagConstraints(1, 1, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(3, 3, 3, 3), 2, 2));
        tabIterationsPanel.add(iterationListPanel, new GridBagConstraints(1, 1, 1, 1, 1, 1, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(3, 3, 3, 3), 2, 2));

        // The description area is the scroll pane's viewport view and wraps long lines at word
        // boundaries.
        descriptionScrollPane.getViewport().add(descriptionArea);
        descriptionArea.setLineWrap(true);
        descriptionArea.setWrapStyleWord(true);

        detailsTabbedPane.setTabPlacement(JTabbedPane.TOP);
        // The title sits above the tabs in centerPanel rather than in the sliding strip, so it is
        // laid out for both new and existing releases.
        final JLabeledComponent labeledTitle = new JLabeledComponent<JTrackedTextField>(CommonString.LABEL_RELEASE_TITLE.text(),
                titleField, 3);

        JLabeledComponent.matchSizes(new Component[] { titleField, projectComboBox, plannedDateChooser, releasedDateChooser }, true);
        final JPanel bottomPanel = new JPanel(new GridBagLayout());
        // comboBoxPanel is bottomPanel's only child, stretched horizontally with no vertical
        // weight.
        bottomPanel.add(comboBoxPanel, new GridBagConstraints(0, 3, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(3, 3, 3, 3), 2, 2));
        bottomPanel.setOpaque(false);
        final JPanel centerPanel = new JPanel(new GridBagLayout());
        centerPanel.add(labeledTitle, new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(1, 3, 1, 3), 2, 2));
        // Row 1 with both weights 1 gives the tabbed pane the height left under the title;
        // internalLayoutView re-adds it with these same constraints.
        centerPanel.add(detailsTabbedPane, new GridBagConstraints(0, 1, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(3, 3, 3, 3), 2, 2));
        centerPanel.setOpaque(false);

        mainPanel.setResizable(false);
        mainPanel.setBorderExpansion(true);
        mainPanel.setCentralComponent(centerPanel);
        mainPanel.setSlidableComponent(bottomPanel);
        mainPanel.setDividerLocation(2);

        // LISTENER ADDITION
        subscriptionButton.addActionListener(subscriptionActionListener);
        // Every insert, removal or attribute change in the title or description document calls
        // updateView. internalUpdateView here only calls updateButtons, so tab captions such as
        // the red changed marker can follow the typing.
        DocumentListener documentListener = new DocumentListener()
        {
            public void insertUpdate(DocumentEvent e)
            {
                updateView();
            }

            public void removeUpdate(DocumentEvent e)
            {
                updateView();
            }

            public void changedUpdate(DocumentEvent e)
            {
                updateView();
            }
        };
        titleField.getDocument().addDocumentListener(documentListener);
        descriptionArea.getDocument().addDocumentListener(documentListener);
        // One shared listener calls updateView whenever the project box, either date chooser or
        // the comments panel fires an action.
        ActionListener actionListener = new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                updateView();
            }
        };
        projectComboBox.addActionListener(actionListener);
        plannedDateChooser.addActionListener(actionListener);
        releasedDateChooser.addActionListener(actionListener);
        commentsPanel.addActionListener(actionListener);

        // PANEL SETUP
        centerPanel.setBackground(ColorTableManager.Colors.RELEASE_BACKGROUND.color());
        centerPanel.setBorder(TrayBorderFactory.createBorder(ColorTableManager.Colors.RELEASE_SHADE.color()));
        bottomPanel.setBackground(ColorTableManager.Colors.RELEASE_SHADE.color());
        bottomPanel.setBorder(TrayBorderFactory.createBorder(ColorTableManager.Colors.RELEASE_BACKGROUND.color()));

        // RECORDPANEL SETUP
        setMainPanel(mainPanel);
        setTabbedPane(detailsTabbedPane);
        addDefaultButtons();

        // OVERRIDES
        centerPanel.setOpaque(false);
        bottomPanel.setOpaque(false);
        mainPanel.setOpaque(false);

        // Creates the release custom data fields from the system configuration; internalLayoutView
        // reads them back with getCustomDataFields(Release.TYPE), and saving reads them with
        // getCustomDataFieldValues(Release.TYPE).
        initializeCustomDataFields(TrackerSession.getInstance().getConfiguration().getReleaseCustomDataFields());

        // LISTENERS
        ViewListener viewListener = new ViewListener()
        {
            public void handleViewEvent(ViewEvent event)
            {
                if (event instanceof RecordEvents.SavedRecordEvent)
                {
                    RecordEvents.SavedRecordEvent saved = (RecordEvents.SavedRecordEvent) event;
                    if (saved.record instanceof Project)
                    {
                        refreshProjectComboBox(projectComboBox, projectComboBox.getSelectedProjectID());
                    }
                }
            }
        };
        session.getSessionViewMessenger().addViewListener(viewListener);
    }

    @Override
    protected void internalRefreshView()
    {
        // GATHER REFERENCES
        final SystemConfiguration config = session.getConfiguration();
        // A null result sends the method into the new-release branch below.
        final Release release = session.getRelease(getRecordID());

        // LOAD CACHE
        if (release != null)
        {
            // Loads the cache and attaches the access object before the canWriteField calls
            // further down run against this release.
            session.loadRecordCache(release.getID());
            release.setTrackerDataObjectAccess(session.getAccess(release.getID()));
        }

        // LAZY REFRESH FOR REFERENCE CONTENT
        if (release != null)
        {
            setRecordLabel(release.getType().string().text());
            commentsPanel.resetComment();
            issueListPanel.lazyRefreshView();
            // The iteration list is refreshed only when iterations are enabled, the same condition
            // under which internalLayoutView adds the Iterations tab.
            if (config.useFeatureIterations()) iterationListPanel.refreshView();
            refreshProjectComboBox(projectComboBox, release.getProjectID());
            // Custom fields are editable only when the release may write RECORD_CUSTOM_DATA.
            refreshCustomDataFields(release, release.canWriteField(Record.RECORD_CUSTOM_DATA));
            // Widget updates are wrapped in a Runnable for SafeGUI.run. Each widget's value and
            // "original" value are set from the same release data, so the pair starts out equal.
            // Enabled state follows the release's per-field write access.
            SafeGUI.run(new Runnable()
            {
                public void run()
                {
                    mainPanel.setVisible(true);
                    titleField.setText(release.getName());
                    titleField.setOriginalText(release.getName());
                    descriptionArea.setText(release.getDescription());
                    descriptionArea.setOriginalText(release.getDescription());
                    plannedDateChooser.setDate(release.getPlannedDate());
                    releasedDateChooser.setDate(release.getReleaseDate());
                    projectComboBox.setOriginalSelectedProjectID(release.getProjectID());
                    titleField.setEnabled(release.canWriteField(Record.RECORD_NAME));
                    projectComboBox.setEnabled(release.canWriteField(Release.RELEASE_PROJECT_ID));
                    descriptionArea.setEnabled(release.canWriteField(Release.RELEASE_DESCRIPTION));
                    // The original dates are read back from the choosers after setDate, not taken
                    // from the release directly.
                    plannedDateChooser.setOriginalDate(plannedDateChooser.getDate());
                    releasedDateChooser.setOriginalDate(releasedDateChooser.getDate());
                }
            });
        }
        else
        {
            // DONT HAVE SELECTION
            final boolean canCreateRelease = session.hasCurrentPermission(Permission.CREATE_RELEASES);
            // Clears the panel's record ID, so later calls such as internalOnSave read a null ID.
            setRecordID(null);

            setRecordLabel(CommonString.LABEL_RELEASE_NEW.text());
            refreshProjectComboBox(projectComboBox, null);
            // Custom fields start with no release and are editable only when the user may create
            // releases.
            refreshCustomDataFields(null, canCreateRelease);
            SafeGUI.run(new Runnable()
            {
                public void run()
                {
                    // Without create permission the whole main panel is hidden, so there is
                    // nothing to edit.
                    mainPanel.setVisible(canCreateRelease);
                    titleField.setText("");
                    descriptionArea.setText("");
                    plannedDateChooser.setDate(null);
                    releasedDateChooser.setDate(null);
                    projectComboBox.setOriginalSelectedProjectID(null);
                    titleField.setOriginalText("");
                    descriptionArea.setOriginalText("");
                    plannedDateChooser.setOriginalDate(null);
                    releasedDateChooser.setOriginalDate(null);
                    titleField.setEnabled(canCreateRelease);
                    projectComboBox.setEnabled(canCreateRelease);
                    descriptionArea.setEnabled(canCreateRelease);
                }
            });
        }

        // LAZY REFETCH
        attachmentsPanel.lazyRefreshView();
        commentsPanel.lazyRefreshView();
        historyPanel.lazyRefreshView();
    }

    @Override
    protected void internalLayoutView()
    {
        // DETERMINE HOW TO LAYOUT
        final SystemConfiguration config = session.getConfiguration();
        // The release is fetched here only to choose between the existing-release and new-release
        // layout.
        final Release release = session.getRelease(getRecordID());
        SafeGUI.run(new Runnable()
        {
            public void run()
            {
                // The grid and the tabs are rebuilt from empty each time. The selected tab is
                // remembered first so it can be re-selected at the end.
                comboBoxPanel.removeAll();
                Component selectedTab = detailsTabbedPane.getSelectedComponent();
                detailsTabbedPane.removeAll();
                JPanel centralPanel = (JPanel) mainPanel.getCentralComponent();
                // The tabbed pane is taken out of the central panel while it is rebuilt, and put
                // back under the title at the end of this Runnable.
                centralPanel.remove(detailsTabbedPane);

                boolean showAttachments = config.useAttachments();
                boolean showProject = false;
                boolean showPlanned = false;
                boolean showReleased = false;

                // An existing release gets Description, Issues, Iterations (only when iterations
                // are enabled), Comments (only when comments are enabled), Attachments (only when
                // attachments are enabled) and History. A new release gets only the Description
                // tab.
                if (release != null)
                {
                    addTab(detailsTabbedPane, tabDescriptionPanel, CommonString.TAB_RELEASE_DESCRIPTION.text());
                    addTab(detailsTabbedPane, tabIssuePanel, CommonString.TAB_RELEASE_ISSUES.text());
                    if (config.useFeatureIterations()) addTab(detailsTabbedPane, tabIterationsPanel, CommonString.TAB_RELEASE_ITERATIONS
                            .text());
                    if (config.useComments()) addTab(detailsTabbedPane, tabCommentsPanel, CommonString.TAB_RELEASE_COMMENTS.text());
                    if (showAttachments) addTab(detailsTabbedPane, tabAttachmentsPanel, CommonString.TAB_RELEASE_ATTACHMENTS.text());
                    addTab(detailsTabbedPane, tabHistoryPanel, CommonString.TAB_RELEASE_HISTORY.text());

                    comboBoxPanel.setOpaque(false);
                    JPanel spacerPanel = new JPanel();
                    spacerPanel.setOpaque(false);
                    spacerPanel.setPreferredSize(new Dimension(1000, 1));
                    spacerPanel.setMinimumSize(new Dimension(1000, 1));

                    // VISIBILITY
                    comboBoxPanel.setOpaque(false);
                    // The project row appears only when the projects feature is on; the planned
                    // and released rows are always shown.
                    showProject = config.useFeatureProjects();
                    showPlanned = true;
                    showReleased = true;
                }
                else
                {
                    addTab(detailsTabbedPane, tabDescriptionPanel, CommonString.TAB_RELEASE_DESCRIPTION.text());

                    comboBoxPanel.setOpaque(false);
                    JPanel spacerPanel = new JPanel();
                    spacerPanel.setOpaque(false);
                    spacerPanel.setPreferredSize(new Dimension(1000, 1));
                    spacerPanel.setMinimumSize(new Dimension(1000, 1));

                    // VISIBILITY
                    comboBoxPanel.setOpaque(false);
                    showProject = config.useFeatureProjects();
                    showPlanned = true;
                    showReleased = true;
                }

                // CUSTOM DATA FIELD LAYOUT
                List<JLabeledComponent<JComponent>> customFields = getCustomDataFields(Release.TYPE);
                int customFieldCount = customFields.size();

                List<List<JComponent>> columns = new ArrayList<List<JComponent>>();
                List<JComponent> firstColumn = new ArrayList<JComponent>();
                columns.add(firstColumn);

                comboBoxPanel.setOpaque(false);
                if (showPlanned) firstColumn.add(labeledPlanned);
                if (showProject) firstColumn.add(labeledProject);
                {
                    for (int i = 0; i < customFieldCount; i++)
                    {
                        // Even indices go to the first column, after the planned and project rows.
                        if (i % 2 == 0) firstColumn.add(customFields.get(i));
                    }
                }

                List<JComponent> secondColumn = new ArrayList<JComponent>();
                columns.add(secondColumn);

                if (showReleased) secondColumn.add(labeledReleased);
                {
                    for (int i = 0; i < customFieldCount; i++)
                    {
                        // Odd indices go to the second column, after the released row.
                        if (i % 2 == 1) secondColumn.add(customFields.get(i));
                    }
                }

                // The column number becomes gridx, and each column's rows count up from 0 in list
                // order.
                int column = 0;
                for (List<JComponent> columnList : columns)
                {
                    int row = 0;
                    ArrayList<JLabeledComponent> labeledComponents = new ArrayList<JLabeledComponent>();
                    for (JComponent component : columnList)
                    {
                        // Fields get no weight and fill only horizontally, so the column's width
                        // comes from its spacer below.
                        comboBoxPanel.add(component, new GridBagConstraints(column, row++, 1, 1, 0, 0, GridBagConstraints.CENTER,
                                GridBagConstraints.HORIZONTAL, new Insets(1, 3, 1, 3), 2, 2));
                        if (component instanceof JLabeledComponent) labeledComponents.add((JLabeledComponent) component);
                    }
                    // A column with no components gets no spacer and no label alignment.
                    if (row > 0)
                    {
                        JPanel spacerPanel = new JPanel();
                        spacerPanel.setOpaque(false);
                        spacerPanel.setPreferredSize(new Dimension(1000, 1));
                        spacerPanel.setMinimumSize(new Dimension(1000, 1));
                        // The spacer sits at gridy 10 with horizontal weight 1 and a 1000-pixel
                        // preferred and minimum width.
                        comboBoxPanel.add(spacerPanel, new GridBagConstraints(column, 10, 1, 1, 1, 0, GridBagConstraints.CENTER,
                                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), GridBagConstraints.NONE, GridBagConstraints.NONE));

                        // ALIGN COLUMN WITH LABEL
                        JLabeledComponent.alignLabels(labeledComponents.toArray(new JLabeledComponent[labeledComponents.size()]));
                    }
                    column++;
                }
                // The slidable size is reset and the pane laid out again after the grid has been
                // refilled.
                mainPanel.resetSlidableSize();
                mainPanel.doLayout();
                centralPanel.add(detailsTabbedPane, new GridBagConstraints(0, 1, 1, 1, 1, 1, GridBagConstraints.CENTER,
                        GridBagConstraints.BOTH, new Insets(3, 3, 3, 3), 2, 2));
                // Re-selects the remembered tab only if it is still present; indexOfComponent
                // returns -1 when the rebuild left it out, for example Comments after comments are
                // switched off.
                if (detailsTabbedPane.indexOfComponent(selectedTab) != -1) detailsTabbedPane.setSelectedComponent(selectedTab);
            }
        });
    }

    @Override
    protected void internalUpdateView()
    {
        // Only the button and caption state needs updating here, and updateButtons derives all of
        // it.
        updateButtons();
    }

    // ==================================================================
    // SUBSCRIPTION TOGGLE BUTTON

    private transient ActionListener subscriptionActionListener = new ActionListener()
    {
        // Sends the button's new selected state to the session for this record, then updateButtons
        // re-reads isSubscribed to set the button's state and look.
        public void actionPerformed(ActionEvent e)
        {
            session.setSubscription(subscriptionButton.isSelected(), getRecordID());
            updateButtons();
        }
    };

    // ==================================================================
    // RECORD PANEL ACTIONS

    @Override
    protected void internalOnFocus()
    {
        // Focus goes to the title, the one field shown for both new and existing releases.
        titleField.requestFocus();
    }

    @Override
    protected void internalOnSave(boolean special)
    {
        // A release found for the record ID is updated in place; otherwise a new one is created
        // from the widget values.
        final Release release = session.getRelease(getRecordID());
        if (release != null)
        {
            // THIS RECORD EXISTS, INTERNAL OPERATION
            if (commentsPanel.isCommentChanged()) session.createComment(getRecordID(), commentsPanel.getNewComment());
            release.setName(titleField.getText());
            release.setDescription(descriptionArea.getText());
            release.setProjectID(projectComboBox.getSelectedProjectID());
            release.setPlannedDate(plannedDateChooser.getDate());
            release.setReleaseDate(releasedDateChooser.getDate());
            // Each custom field value is written into the release under its key.
            for (Map.Entry<String, String> entry : getCustomDataFieldValues(Release.TYPE).entrySet())
                release.setCustomData(entry.getKey(), entry.getValue());
            // Saves the release, then refreshes the view from session data.
            session.saveRecord(release);
            refreshView();
        }
        else
        {
            // THIS RECORD NEW, CREATE
            String title = titleField.getText();
            String description = descriptionArea.getText();
            RecordID projectID = projectComboBox.getSelectedProjectID();
            Date plannedDate = plannedDateChooser.getDate();
            Date releasedDate = releasedDateChooser.getDate();
            Map<String, String> customData = getCustomDataFieldValues(Release.TYPE);

            // The session creates the release and returns its ID. The panel refreshes, then takes
            // that ID as its record ID.
            RecordID recordID = session.createRelease(title, description, projectID, plannedDate, releasedDate, customData);
            refreshView();
            setRecordID(recordID);
        }
    }

    @Override
    protected void internalOnNew(boolean special)
    {
        // Delegates to newRecord, the same call a deleted release is followed by in
        // internalOnDelete.
        newRecord();
    }

    @Override
    protected void internalOnCreate(boolean special)
    {
        // Creating goes through onSave, the same entry point used for saving.
        onSave(special);
    }

    @Override
    protected void internalOnDelete(boolean special)
    {
        RecordID recordID = getRecordID();
        // Holds either [this release's ID] or the IDs picked in the active Issues, Iterations or
        // Attachments tab, per getSelectedRecords.
        List<RecordID> records = getSelectedRecords();

        if (recordID != null && records != null)
        {
            // True when the list is just this release. That happens on any other tab, or when
            // nothing is picked in a sub-list. Example: on History the list is [releaseID], so the
            // release itself is offered for deletion.
            boolean thisSelected = records.size() == 1 && records.get(0).equals(recordID);
            if (thisSelected)
            {
                if (JOptionPane.showConfirmDialog(this, SwingUtil.createWrappedText(CommonString.MESSAGE_RELEASE_CONFIRM_DELETE.text())) == JOptionPane.YES_OPTION)
                {
                    // DELETE RELEASE
                    traySession.deleteRecord(getRecordID());
                    // After the release is deleted the panel switches to a new record through
                    // newRecord.
                    newRecord();
                }
            }
            else if (records.size() > 0)
            {
                // Only the first record is looked up; a type other than Issue, Iteration or
                // Attachment does nothing.
                Record record = session.getRecord(records.get(0));
                if (record instanceof Issue)
                {
                    // DELETE SELECTED ISSUES
                    if (JOptionPane.showConfirmDialog(this, SwingUtil.createWrappedText(CommonString.MESSAGE_ISSUES_CONFIRM_DELETE.text())) == JOptionPane.YES_OPTION)
                    {
                        for (RecordID selectedRecordID : records)
                        {
                            traySession.deleteRecord(selectedRecordID);
                        }
                    }
                }
                else if (record instanceof Iteration)
                {
                    // DELETE SELECTED ITERATION
                    if (JOptionPane.showConfirmDialog(this, SwingUtil.createWrappedText(CommonString.MESSAGE_ITERATIONS_CONFIRM_DELETE.text())) == JOptionPane.YES_OPTION)
                    {
                        for (RecordID selectedRecordID : records)
                        {
                            traySession.deleteRecord(selectedRecordID);
                        }
                    }
                }
                else if (record instanceof Attachment)
                {
                    // DELETE SELECTED ATTACHMENTS
                    if (JOptionPane.showConfirmDialog(this, SwingUtil.createWrappedText(CommonString.MESSAGE_ATTACHMENTS_CONFIRM_DELETE.text())) == JOptionPane.YES_OPTION)
                    {
                        for (RecordID selectedRecordID : records)
                        {
                            traySession.deleteRecord(selectedRecordID);
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void internalOnClear(boolean special)
    {
        // Clearing behaves exactly like reloading here.
        onReload(special);
    }

    @Override
    protected void internalOnReload(boolean special)
    {
        // Reload rereads everything through refreshView, replacing the widget contents with
        // session data.
        refreshView();
    }

    // helper method to get the tab component's index from a given component 
    private int getTabComponentIndex(Component component)
    {
        // Returns -1 when the component is not currently a tab, for example tabs left out of a
        // new-release layout.
        return detailsTabbedPane.indexOfComponent(component);
    }

    @Override
    public void updateButtons()
    {
        // GATHER REFERENCES
        SystemConfiguration config = session.getConfiguration();
        // The release is looked up only to decide whether the subscription button and tab captions
        // apply.
        final Release release = session.getRelease(getRecordID());

        // UPDATE THE SUBSCRIPTION BUTTON
        if (session.isSubscribed(getRecordID()))
        {
            SafeGUI.run(new Runnable()
            {
                public void run()
                {
                    subscriptionButton.setSelected(true);
                    UICollection.setButton(subscriptionButton, UICollection.ButtonType.BUTTON_UNSUBSCRIBE);
                }
            });
        }
        else
        {
            SafeGUI.run(new Runnable()
            {
                public void run()
                {
                    subscriptionButton.setSelected(false);
                    UICollection.setButton(subscriptionButton, UICollection.ButtonType.BUTTON_SUBSCRIBE);
                }
            });
        }

        // UPDATE TAB TEXT
        if (release == null)
        {
            // HIDE SUBSCRIPTION BUTTON
            SafeGUI.run(new Runnable()
            {
                public void run()
                {
                    subscriptionButton.setVisible(false);
                }
            });
        }
        else
        {
            isChanged();

            // SHOW SUBSCRIPTION BUTTON
            final boolean canSubscribe = session.hasCurrentPermission(Permission.CREATE_OWN_SUBSCRIPTIONS)
                    && session.getConfiguration().useFeatureEmailNotifications();
            SafeGUI.run(new Runnable()
            {
                public void run()
                {
                    subscriptionButton.setVisible(canSubscribe);
                    subscriptionButton.setEnabled(true);
                }
            });

            // The "<html>" prefix makes Swing render the caption as HTML. changedText is a red
            // bold asterisk for unsaved edits, and activeText is a blue bold format slot followed
            // by a space.
            String tabText = "";
            String prefixText = "<html>";
            String postfixText = "";
            String changedText = "<span style=color:red><b>*</b></span>";
            String activeText = "<span style=color:blue><b>%s</b></span> ";
            tabText = "";
            // Example: 5 issues with 2 active gives "<html><span
            // style=color:blue><b>(2)</b></span> " followed by the Issues label. With 0 issues the
            // label is wrapped in <i>, and with no active issues the blue count is dropped.
            int issueCount = issueListPanel.getRecordCount();
            int activeCount = issueListPanel.getActiveRecordCount();
            if (activeCount > 0)
            {
                tabText += String.format(activeText, "(" + activeCount + ")");
                tabText += CommonString.TAB_RELEASE_ISSUES.text();
            }
            else
            {
                tabText += CommonString.TAB_RELEASE_ISSUES.text();
            }
            if (issueCount == 0)
            {
                tabText = "<i>" + tabText + "</i>"; // italics
            }
            final String issueTabText = prefixText + tabText + postfixText;
            // The tab index is found by component, because tab positions shift with the configured
            // features.
            final int issueTabIndex = getTabComponentIndex(tabIssuePanel);
            SafeGUI.run(new Runnable()
            {
                public void run()
                {
                    setTabText(detailsTabbedPane, issueTabIndex, issueTabText);
                }
            });

            // UPDATE TAB TEXT
            if (config.useFeatureIterations())
            {
                tabText = "";
                int iterationCount = iterationListPanel.getRecordCount();
                int iterationActiveCount = iterationListPanel.getActiveRecordCount();
                if (iterationActiveCount > 0)
                {
                    tabText += String.format(activeText, "(" + iterationActiveCount + ")");
                    tabText += CommonString.TAB_RELEASE_ITERATIONS.text();
                }
                else
                {
                    tabText += CommonString.TAB_RELEASE_ITERATIONS.text();
                }
                if (iterationCount == 0)
                {
                    tabText = "<i>" + tabText + "</i>"; // italics
                }
                final String iterationTabText = prefixText + tabText + postfixText;
                final int iterationTabIndex = getTabComponentIndex(tabIterationsPanel);
                SafeGUI.run(new Runnable()
                {
                    public void run()
                    {
                        setTabText(detailsTabbedPane, iterationTabIndex, iterationTabText);
                    }
                });
            }

            // UPDATE TAB TEXT
            if (config.useComments())
            {
                tabText = "";
                // Example: 1 comment gives "1 " plus the singular label, 3 give "3 " plus the
                // plural label, and 0 gives the plural label in italics. An unsaved new comment
                // puts the red asterisk in front.
                int commentCount = commentsPanel.getCommentCount();
                if (commentsPanel.isCommentChanged()) tabText += changedText;
                if (commentCount > 0) tabText += "" + commentCount + " "
                        + (commentCount > 1 ? CommonString.TAB_RELEASE_COMMENTS.text() : CommonString.TAB_RELEASE_COMMENT.text());
                else tabText += CommonString.TAB_RELEASE_COMMENTS.text();
                if (commentCount == 0)
                {
                    tabText = "<i>" + tabText + "</i>"; // italics
                }
                final String commentTabText = prefixText + tabText + postfixText;
                final int commentTabIndex = getTabComponentIndex(tabCommentsPanel);
                SafeGUI.run(new Runnable()
                {
                    public void run()
                    {
                        setTabText(detailsTabbedPane, commentTabIndex, commentTabText);
                    }
                });
            }

            // UPDATE TAB TEXT
            if (config.useAttachments())
            {
                tabText = "";
                // Same scheme as comments: a count with a singular or plural label, or the plural
                // label in italics at zero, with no changed marker.
                int attachmentCount = attachmentsPanel.getAttachmentCount();
                if (attachmentCount > 0) tabText += "" + attachmentCount + " "
                        + (attachmentCount > 1 ? CommonString.TAB_RELEASE_ATTACHMENTS.text() : CommonString.TAB_RELEASE_ATTACHMENT.text());
                else tabText += CommonString.TAB_RELEASE_ATTACHMENTS.text();
                if (attachmentCount == 0)
                {
                    tabText = "<i>" + tabText + "</i>"; // italics
                }
                final String attachmentTabText = prefixText + tabText + postfixText;
                final int attachmentTabIndex = getTabComponentIndex(tabAttachmentsPanel);
                SafeGUI.run(new Runnable()
                {
                    public void run()
                    {
                        setTabText(detailsTabbedPane, attachmentTabIndex, attachmentTabText);
                    }
                });
            }

            // UPDATE TAB TEXT
            tabText = "";
            // An edited description gets the red asterisk. Empty text shows the no-description
            // label in italics; otherwise the caption is the plain Description label.
            int descriptionLength = descriptionArea.getText().length();
            if (descriptionArea.isTextChanged()) tabText += changedText;
            if (descriptionLength == 0) tabText += CommonString.TAB_RELEASE_NO_DESCRIPTION.text();
            else tabText += CommonString.TAB_RELEASE_DESCRIPTION.text();
            if (descriptionLength == 0)
            {
                tabText = "<i>" + tabText + "</i>"; // italics
            }
            final String descriptionTabText = prefixText + tabText + postfixText;
            final int descriptionTabIndex = getTabComponentIndex(tabDescriptionPanel);
            SafeGUI.run(new Runnable()
            {
                public void run()
                {
                    setTabText(detailsTabbedPane, descriptionTabIndex, descriptionTabText);
                }
            });

        }

        // BUTTON COMPATIBILITY
        super.updateButtons();
    }

    @Override
    public boolean isChanged()
    {
        // Because || short-circuits, checks after the first true one are not evaluated. For an
        // existing release any edited field, a pending comment or a changed custom field counts.
        boolean changed = false;
        final Release release = session.getRelease(getRecordID());
        if (release != null)
        {
            changed = changed || titleField.isTextChanged();
            changed = changed || descriptionArea.isTextChanged();
            changed = changed || projectComboBox.isSelectionChanged();
            changed = changed || commentsPanel.isCommentChanged();
            changed = changed || plannedDateChooser.isDateChanged();
            changed = changed || releasedDateChooser.isDateChanged();
            changed = changed || isCustomDataFieldChanged(Release.TYPE);
        }
        else
        {
            // For a new release only the title is checked, so values entered in other fields alone
            // do not mark the panel changed.
            changed = changed || titleField.isTextChanged();
        }

        return changed;
    }

    @Override
    public boolean isDataValid()
    {
        boolean valid = true;

        // The only rule is a non-empty title; a title of spaces passes because only its length is
        // tested.
        valid = valid && titleField.getText().length() > 0;

        return valid;
    }

    @Override
    public boolean canSave()
    {
        // && binds tighter than ||, so saving is allowed with EDIT_RELEASES, or with
        // ACCESS_RELEASES and CREATE_COMMENTS together. Example: a user with access and comment
        // rights but no edit right still passes.
        boolean canEditRelease = session.hasCurrentPermission(Permission.EDIT_RELEASES);
        canEditRelease = canEditRelease
                || session.hasCurrentPermission(Permission.ACCESS_RELEASES) && session.hasCurrentPermission(Permission.CREATE_COMMENTS);
        return canEditRelease;
    }

    @Override
    public boolean canCreate()
    {
        // Only CREATE_RELEASES is checked.
        boolean canCreateRelease = session.hasCurrentPermission(Permission.CREATE_RELEASES);
        return canCreateRelease;
    }

    @Override
    public boolean canDelete()
    {
        // Only DELETE_RELEASES is checked.
        boolean canDeleteRelease = session.hasCurrentPermission(Permission.DELETE_RELEASES);
        return canDeleteRelease;
    }
}
