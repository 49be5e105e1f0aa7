/*
 * Provides the tray form for viewing, editing and creating a single iteration record. The form
 * covers title, description, date range, release or project, started and finished flags and custom
 * data fields, plus tabs for issues, comments, a chart, attachments and history.
 * internalInitializeContent builds the widgets once and wires their listeners to updateView or
 * updateChart. internalRefreshView loads the iteration for the current record ID and fills each
 * widget together with its "original" value, and internalLayoutView rebuilds the tab set and the
 * two bottom columns from the system configuration. When the record ID yields no iteration, the
 * panel becomes a blank new-record form, and internalOnSave then creates an iteration instead of
 * updating one. Session data is read on the calling thread, while widget changes are handed to
 * SafeGUI.run.
 */
package syrelor.client.view.widgets.tray;

import syrelor.client.controller.TrackerSession;
import syrelor.client.view.chart.IterationChart;
import syrelor.client.view.message.RecordEvents;
import syrelor.client.view.message.ViewEvent;
import syrelor.client.view.message.ViewListener;
import syrelor.client.view.tray.TrackerTraySession;
import syrelor.client.view.widgets.IterationRecordCalendar;
import syrelor.client.view.widgets.list.ProjectTreeComboBox;
import syrelor.client.view.widgets.list.ReleaseComboBox;
import syrelor.data.SystemConfiguration;
import syrelor.data.access.Permission;
import syrelor.data.id.RecordID;
import syrelor.data.record.Attachment;
import syrelor.data.record.Issue;
import syrelor.data.record.Iteration;
import syrelor.data.record.Project;
import syrelor.data.record.Record;
import syrelor.data.record.Release;
import syrelor.swing.JLabeledComponent;
import syrelor.swing.JSlidingPane;
import syrelor.swing.JTrackedCheckBox;
import syrelor.swing.JTrackedTextArea;
import syrelor.swing.JTrackedTextField;
import syrelor.swing.SwingUtil;
import syrelor.swing.TrayBorderFactory;
import syrelor.swing.UICollection;
import syrelor.util.ColorTableManager;
import syrelor.util.CommonString;
import syrelor.util.SafeGUI;

import java.awt.BorderLayout;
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

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JToggleButton;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;

/**
 * Keeps every widget and tab panel in fields so that the setup, refresh, layout, save and button
 * methods all work on the same instances built in internalInitializeContent.
 */
public class IterationPanel extends RecordPanel {
    /**
     * Both session objects come from singletons when the panel is constructed. Being transient,
     * Java serialization of the panel skips them.
     */
    private transient TrackerSession session = TrackerSession.getInstance();
    private transient TrackerTraySession traySession = TrackerTraySession.getInstance();
        
    /**
     * Its selected state and subscribe/unsubscribe look are set in updateButtons from what the
     * session reports for the current record.
     */
    private JToggleButton subscriptionButton;
    
    /**
     * Holds centerPanel as its central component and bottomPanel as its slidable one;
     * internalLayoutView gets centerPanel back through getCentralComponent.
     */
    private JSlidingPane mainPanel;
    
    private JTrackedTextField titleField;
    private JScrollPane descriptionScrollPane;
    private JTrackedTextArea descriptionArea;
    
    private JPanel calendarPanel;
    /**
     * Receives the panel's record ID on each refresh, even when it is null for a new record, and
     * supplies the start and end dates on save.
     */
    private IterationRecordCalendar dateRangePicker;
    
    /**
     * Emptied and refilled with two columns of fields every time internalLayoutView runs.
     */
    private JPanel comboBoxPanel;
    
    private ReleaseComboBox releaseComboBox;
    private ProjectTreeComboBox projectComboBox;
    
    private JTrackedCheckBox startedCheckBox;
    private JTrackedCheckBox finishedCheckBox;
    
    /**
     * These wrappers are kept as fields because each layout pass re-adds them to comboBoxPanel.
     * Only one of them is shown, depending on useFeatureReleases.
     */
    private JLabeledComponent labeledReleaseComboBox;
    private JLabeledComponent labeledProjectComboBox;
    
    /**
     * Created once and re-added to the tabbed pane on every layout. Their identity is what
     * getSelectedRecords and updateButtons compare against to find the active tab and tab indexes.
     */
    private JPanel tabCalendarPanel;
    private JPanel tabDescriptionPanel;
    private JPanel tabIssuePanel;
    private JPanel tabCommentsPanel;
    private JPanel tabChartPanel;
    private JPanel tabAttachmentsPanel;
    private JPanel tabHistoryPanel;
        
    private JTabbedPane detailsTabbedPane;
    
    private CommentsPanel commentsPanel;
    private AttachmentsPanel attachmentsPanel;
    /**
     * Holds at most the one chart built by updateChart. Whether it has a child decides if the
     * chart tab is added in internalLayoutView.
     */
    private JPanel graphPanel;
    private IterationIssueListPanel issueListPanel;
    
    /**
     * Its items are the IterationChart.Chart constants, and updateChart casts the selected item
     * back to that type.
     */
    private JComboBox graphComboBox;
    
    private HistoryPanel historyPanel;

    /**
     * Must run before any refresh or layout, since those methods dereference the fields created
     * here. Widgets are built first, then arranged, then given listeners, colors and custom data
     * fields.
     */
    protected void internalInitializeContent() {
        subscriptionButton = new JToggleButton();
        mainPanel = new JSlidingPane();

        titleField = new JTrackedTextField();
        descriptionScrollPane = new JScrollPane();
        descriptionArea = new JTrackedTextArea();

        calendarPanel = new JPanel();
        dateRangePicker = new IterationRecordCalendar();
        
        comboBoxPanel = new JPanel(new GridBagLayout());
        releaseComboBox = new ReleaseComboBox();
        projectComboBox = new ProjectTreeComboBox();

        startedCheckBox = new JTrackedCheckBox();
        finishedCheckBox = new JTrackedCheckBox();
        
        detailsTabbedPane = new JTabbedPane();
        tabCalendarPanel = new JPanel(new GridBagLayout());
        tabDescriptionPanel = new JPanel(new GridBagLayout());
        tabIssuePanel = new JPanel(new GridBagLayout());
        tabCommentsPanel = new JPanel(new GridBagLayout());
        tabChartPanel = new JPanel(new GridBagLayout());
        tabAttachmentsPanel = new JPanel(new GridBagLayout());
        tabHistoryPanel = new JPanel(new GridBagLayout());
        
        commentsPanel = new CommentsPanel(this);
        attachmentsPanel = new AttachmentsPanel(this);
        issueListPanel = new IterationIssueListPanel(this);
        
        graphPanel = new JPanel();
        
        graphComboBox = new JComboBox();
        
        historyPanel = new HistoryPanel(this);
        
        addButton(subscriptionButton, 0);
        // The button starts with the subscribe look; updateButtons later switches it according to
        // the session's subscription state.
        UICollection.setButton(subscriptionButton, UICollection.ButtonType.BUTTON_SUBSCRIBE);
        
        startedCheckBox.setText(CommonString.LABEL_ITERATION_STARTED.text());
        finishedCheckBox.setText(CommonString.LABEL_ITERATION_FINISHED.text());
 
        JLabeledComponent labeledGraphComboBox = new JLabeledComponent(CommonString.LABEL_ITERATION_CHART.text(), graphComboBox, 3);
        // A DefaultComboBoxModel built from an array selects its first element, so a chart type is
        // selected before the user picks one.
        graphComboBox.setModel(new DefaultComboBoxModel(IterationChart.Chart.values()));
                        
        // adding the components on the tabs, border, and constraints
        descriptionScrollPane.getViewport().add(descriptionArea);
        // Wraps long lines at word boundaries inside the scroll pane instead of scrolling
        // sideways.
        descriptionArea.setLineWrap(true);
        descriptionArea.setWrapStyleWord(true);
                
        // Non-opaque tab panels do not fill their own background, so whatever lies behind them
        // shows through.
        tabCalendarPanel.setOpaque(false);
        tabDescriptionPanel.setOpaque(false);
        tabCommentsPanel.setOpaque(false);
        tabHistoryPanel.setOpaque(false);
        tabChartPanel.setOpaque(false);
        tabIssuePanel.setOpaque(false);
                
        // Each tab holds a single child at cell (1,1) with both weights at 1.0 and BOTH fill, so
        // the child takes the whole tab.
        tabCalendarPanel.add(calendarPanel, new GridBagConstraints(1, 1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(3, 3, 3, 3), 2, 2));
        tabDescriptionPanel.add(descriptionScrollPane, new GridBagConstraints(1, 1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(3, 3, 3, 3), 2, 2));
        tabCommentsPanel.add(commentsPanel, new GridBagConstraints(1, 1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(3, 3, 3, 3), 2, 2));
        tabAttachmentsPanel.add(attachmentsPanel, new GridBagConstraints(1, 1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(3, 3, 3, 3), 2, 2));
        tabHistoryPanel.add(historyPanel, new GridBagConstraints(1, 1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(3, 3, 3, 3), 2, 2));
        // The chart tab stacks the chart selector in row 1, with no vertical weight, above
        // graphPanel in row 2, which takes the remaining height.
        tabChartPanel.add(labeledGraphComboBox, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(3, 3, 3, 3), 2, 2));
        tabChartPanel.add(graphPanel, new GridBagConstraints(1, 2, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(3, 3, 3, 3), 2, 2));
        tabIssuePanel.add(issueListPanel, new GridBagConstraints(1, 1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(3, 3, 3, 3), 2, 2));
        
        detailsTabbedPane.setTabPlacement(JTabbedPane.TOP);
                        
        // adding the components on the main panel, border, and constraints
        JLabeledComponent labeledTitle = new JLabeledComponent(CommonString.LABEL_ITERATION_TITLE.text(), titleField, 3);
        labeledReleaseComboBox = new JLabeledComponent(CommonString.LABEL_ITERATION_RELEASE.text(), releaseComboBox, 3);
        labeledProjectComboBox = new JLabeledComponent(CommonString.LABEL_ITERATION_PROJECT.text(), projectComboBox, 3);
        // The title field and both combo boxes are size-matched as a group, but only the release
        // and project labels are aligned with each other.
        JLabeledComponent.matchSizes(new Component[] {titleField, releaseComboBox, projectComboBox}, true);
        JLabeledComponent.alignLabels(new JLabeledComponent[] {labeledReleaseComboBox, labeledProjectComboBox});
        
        dateRangePicker.setBorder(TrayBorderFactory.createBorder());
        calendarPanel.setLayout(new GridBagLayout());
        calendarPanel.setOpaque(false);
        // With full weights and zero insets, the date range picker fills calendarPanel completely.
        calendarPanel.add(dateRangePicker, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
               
        JPanel bottomPanel = new JPanel(new GridBagLayout());
        // comboBoxPanel is the only child of bottomPanel, so its row index only fixes its position
        // and never interleaves with other rows.
        bottomPanel.add(comboBoxPanel, new GridBagConstraints(0, 3, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(3, 3, 3, 3), 2, 2));
        bottomPanel.setOpaque(false);
        
        JPanel centerPanel = new JPanel(new GridBagLayout());
        // The title sits in row 0 with no vertical weight, so the tabbed pane in row 1 absorbs all
        // extra height.
        centerPanel.add(labeledTitle, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(1, 3, 1, 3), 2, 2));
        centerPanel.add(detailsTabbedPane, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(3, 3, 3, 3), 2, 2));
        centerPanel.setOpaque(false);
        
        mainPanel.setResizable(false);
        mainPanel.setBorderExpansion(true);
        mainPanel.setCentralComponent(centerPanel);
        mainPanel.setSlidableComponent(bottomPanel);
        mainPanel.setDividerLocation(2);
                
        // adding the listeners of the components
        subscriptionButton.addActionListener(subscriptionActionListener);
        
        // Every insert, removal or attribute change in the title or description calls updateView,
        // so change state is re-evaluated on each keystroke.
        DocumentListener documentListener = new DocumentListener() {
            public void insertUpdate(DocumentEvent e) {
                updateView();
            }

            public void removeUpdate(DocumentEvent e) {
                updateView();
            }

            public void changedUpdate(DocumentEvent e) {
                updateView();
            }
        };

        titleField.getDocument().addDocumentListener(documentListener);
        descriptionArea.getDocument().addDocumentListener(documentListener);
                
        // The same reaction applies to date picks, checkbox toggles, combo selections and comment
        // panel actions.
        ActionListener actionListener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                updateView();
            }
        };
        dateRangePicker.addActionListener(actionListener);
        startedCheckBox.addActionListener(actionListener);
        finishedCheckBox.addActionListener(actionListener);
        releaseComboBox.addActionListener(actionListener);
        projectComboBox.addActionListener(actionListener);
        commentsPanel.addActionListener(actionListener);
                
        // Changing the chart type only rebuilds the chart and does not touch buttons or tab
        // labels.
        ActionListener chartListener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                updateChart();
            }
        };
        
        graphComboBox.addActionListener(chartListener);
                
        // Reacts only to saved-record events. When a Release or Project is saved anywhere in the
        // session, the matching combo is reloaded and its current selection is passed back in so
        // it is kept. All other events and record types are ignored.
        ViewListener viewListener = new ViewListener() {
            public void handleViewEvent(ViewEvent ev) {
                if (ev instanceof RecordEvents.SavedRecordEvent) {
                    RecordEvents.SavedRecordEvent srev = (RecordEvents.SavedRecordEvent)ev;
                    if (srev.record instanceof Release) {
                        refreshReleaseComboBox(releaseComboBox, releaseComboBox.getSelectedReleaseID());
                    }
                    if (srev.record instanceof Project) {
                        refreshProjectComboBox(projectComboBox, projectComboBox.getSelectedProjectID());
                    }
                }
            }
        };
        session.getSessionViewMessenger().addViewListener(viewListener);

        // The center panel uses the iteration background color with a shade border, and the bottom
        // panel swaps the two colors.
        centerPanel.setBackground(ColorTableManager.Colors.ITERATION_BACKGROUND.color());
        centerPanel.setBorder(TrayBorderFactory.createBorder(ColorTableManager.Colors.ITERATION_SHADE.color()));
        bottomPanel.setBackground(ColorTableManager.Colors.ITERATION_SHADE.color());
        bottomPanel.setBorder(TrayBorderFactory.createBorder(ColorTableManager.Colors.ITERATION_BACKGROUND.color()));

        setMainPanel(mainPanel);
        setTabbedPane(detailsTabbedPane);
        // add the relevant components to the record panel toolbar
        addDefaultButtons();
        
        // The colors set above stay assigned, but these non-opaque panels do not fill their
        // backgrounds themselves.
        centerPanel.setOpaque(false);
        bottomPanel.setOpaque(false);
        mainPanel.setOpaque(false);

        // initialize the custom data fields
        initializeCustomDataFields(TrackerSession.getInstance().getConfiguration().getIterationCustomDataFields());
    }
    
    /**
     * Starts with a list holding only this iteration's ID. It is replaced by the child selection
     * when the Issues or Attachments tab is showing and that list has at least one selected entry.
     * For example, on the Issues tab with two issues selected it returns those two IDs. On the
     * Description tab, or on Issues with nothing selected, it returns just this record's ID, which
     * is null on a new form.
     */
    private List<RecordID> getSelectedRecords() {
        List<RecordID> records = new ArrayList<RecordID>();
        records.add(getRecordID());
        if (detailsTabbedPane.getSelectedComponent() == tabIssuePanel) {           
            List<RecordID> selectedRecords = issueListPanel.getSelectedRecords();
            if (selectedRecords != null && selectedRecords.size() > 0) {
                records = selectedRecords;
            }
        } else if (detailsTabbedPane.getSelectedComponent() == tabAttachmentsPanel) {
            List<RecordID> selectedRecords = attachmentsPanel.getSelectedRecords();
            if (selectedRecords != null && selectedRecords.size() > 0) {
                records = selectedRecords;
            }
        }
        return records;
    }

    /**
     * With an existing iteration, the record cache is loaded and the access object is attached
     * before any canWriteField check below runs.
     */
    protected void internalRefreshView() {
        // pull out the iteration from the model
        Iteration loadedIteration = session.getIteration(getRecordID());
        if (loadedIteration != null) {
            session.loadRecordCache(loadedIteration.getID());
            loadedIteration.setTrackerDataObjectAccess(session.getAccess(loadedIteration.getID()));
        }
        
        // The picker is told the record ID in both branches, including null for a new record.
        dateRangePicker.setIterationID(getRecordID());
                
        // The final copy lets the anonymous Runnable below capture the loaded iteration.
        final Iteration iteration = loadedIteration;
        if (iteration != null) {
            commentsPanel.resetComment();
            
            issueListPanel.lazyRefreshView();
            
            // get all the available releases and projects for editing
            refreshReleaseComboBox(releaseComboBox, iteration.getReleaseID());
            // Combos are reloaded with the iteration's own release and project IDs before the
            // Runnable sets the selections. Custom data fields are made editable only when the
            // custom data field itself is writable.
            refreshProjectComboBox(projectComboBox, iteration.getProjectID());
            refreshCustomDataFields(iteration, iteration.canWriteField(Record.RECORD_CUSTOM_DATA));
            
            // notify the record header what kind of record it now describes
            setRecordLabel(iteration.getType().string().text());
            
            // Rebuilds the chart for this record with whatever chart type is currently selected.
            updateChart();

            // fill in the form fields on the GUI thread
            SafeGUI.run(new Runnable() {
                // All values are set first, then the same values are stored as originals, so every
                // change check starts out false right after a refresh.
                public void run() {
                    mainPanel.setVisible(true);
                    
                    // fill in the display text fields based on variables and backend data
                    titleField.setText(iteration.getName());
                    descriptionArea.setText(iteration.getDescription());
                    dateRangePicker.setStartDate(iteration.getStartDate());
                    dateRangePicker.setEndDate(iteration.getEndDate());
                    releaseComboBox.setSelectedReleaseID(iteration.getReleaseID());
                    projectComboBox.setSelectedProjectID(iteration.getProjectID());
                    
                    // and fill the check flags for "dirty flags" based on the current values
                    // this way the isTextChanged method will still return false,
                    // unless the field is modified by the user through the GUI
                    titleField.setOriginalText(iteration.getName());
                    descriptionArea.setOriginalText(iteration.getDescription());
                    dateRangePicker.setOriginalStartDate(iteration.getStartDate());
                    dateRangePicker.setOriginalEndDate(iteration.getEndDate());
                    releaseComboBox.setOriginalSelectedReleaseID(iteration.getReleaseID());
                    projectComboBox.setOriginalSelectedProjectID(iteration.getProjectID());
                    
                    // The checkboxes follow the same pattern: the selection is set, then recorded
                    // as the original, so isSelectionChanged stays false until the user toggles
                    // one.
                    startedCheckBox.setSelected(iteration.isStarted());
                    finishedCheckBox.setSelected(iteration.isFinished());
                    startedCheckBox.setOriginalSelection(iteration.isStarted());
                    finishedCheckBox.setOriginalSelection(iteration.isFinished());                    
                    
                    // Each widget is enabled only when the current access allows writing its
                    // specific field.
                    titleField.setEnabled(iteration.canWriteField(Record.RECORD_NAME));
                    descriptionArea.setEnabled(iteration.canWriteField(Iteration.ITERATION_DESCRIPTION));
                    startedCheckBox.setEnabled(iteration.canWriteField(Iteration.ITERATION_STARTED));
                    finishedCheckBox.setEnabled(iteration.canWriteField(Iteration.ITERATION_FINISHED));
                    releaseComboBox.setEnabled(iteration.canWriteField(Iteration.ITERATION_RELEASE_ID));
                    projectComboBox.setEnabled(iteration.canWriteField(Iteration.ITERATION_PROJECT_ID));
                    // Dates can be edited only while the iteration is neither started nor finished
                    // and both date fields are writable. For example, a started iteration keeps a
                    // locked picker even for a user with full write access.
                    dateRangePicker.setEditable(!iteration.isStarted() && !iteration.isFinished() && iteration.canWriteField(Iteration.ITERATION_START_DATE) && iteration.canWriteField(Iteration.ITERATION_END_DATE));
                }
            });
        } else {
            // reset the combo boxes in this case to contain *all* releases and projects
            boolean canCreateIteration = session.hasCurrentPermission(Permission.CREATE_ITERATIONS);
            
            // Passing null as the selection leaves no release or project preselected for the new
            // record.
            refreshReleaseComboBox(releaseComboBox, null);
            refreshProjectComboBox(projectComboBox, null);

            // For a new record, custom fields are editable exactly when the user may create
            // iterations.
            refreshCustomDataFields(null, canCreateIteration);
            
            // set the record ID to null to indicate that it's a new record
            setRecordID(null);
            
            // notify the record header that this record panel now relates to a new record
            setRecordLabel(CommonString.LABEL_ITERATION_NEW.text());
            
            // reset the field values
            SafeGUI.run(new Runnable() {
                public void run() {
                    // A user without CREATE_ITERATIONS sees the whole form hidden instead of a
                    // disabled one.
                    mainPanel.setVisible(canCreateIteration);
                    // Drops any chart left over from the previously shown record.
                    graphPanel.removeAll();
                    titleField.setText("");
                    descriptionArea.setText("");
                    // A new record defaults to a range that starts and ends at the current time.
                    dateRangePicker.setStartDate(new Date());
                    dateRangePicker.setEndDate(new Date());
                    releaseComboBox.setSelectedReleaseID(null);
                    projectComboBox.setSelectedProjectID(null);
                    
                    // Originals are reset to the same blank values so that nothing counts as
                    // edited until the user types.
                    titleField.setOriginalText("");
                    descriptionArea.setOriginalText("");
                    dateRangePicker.setOriginalStartDate(new Date());
                    dateRangePicker.setOriginalEndDate(new Date());
                    releaseComboBox.setOriginalSelectedReleaseID(null);
                    projectComboBox.setOriginalSelectedProjectID(null);
                    
                    startedCheckBox.setSelected(false);
                    finishedCheckBox.setSelected(false);
                    startedCheckBox.setOriginalSelection(false);
                    finishedCheckBox.setOriginalSelection(false);
                    
                    titleField.setEnabled(canCreateIteration);
                    descriptionArea.setEnabled(canCreateIteration);
                    startedCheckBox.setEnabled(canCreateIteration);
                    finishedCheckBox.setEnabled(canCreateIteration);
                    releaseComboBox.setEnabled(canCreateIteration);
                    projectComboBox.setEnabled(canCreateIteration);
                    dateRangePicker.setEditable(canCreateIteration);
                }
            });
        }  
        // These three child panels are refreshed in both branches, after the main form has been
        // queued.
        attachmentsPanel.lazyRefreshView();
        commentsPanel.lazyRefreshView();
        historyPanel.lazyRefreshView();
    }

    // rebuilds the tabs and the bottom field columns based on the system configuration
    protected void internalLayoutView() {
        // pull out the system configuration
        SystemConfiguration config = session.getConfiguration();
        
        // Configuration and the iteration are read once on the calling thread and captured by the
        // Runnable. The layout therefore reflects whether the record existed at the moment of the
        // call.
        final boolean showAttachments = config.useAttachments();
                
        final Iteration iteration = session.getIteration(getRecordID());
                
        SafeGUI.run(new Runnable() {
            public void run() {
                // Both containers are emptied, and the tabbed pane is removed from the center
                // panel; it is re-added at the end with its original constraints.
                comboBoxPanel.removeAll();
                
                // The selected tab is remembered so it can be restored after the rebuild, provided
                // it is still among the new tabs. For example, the Comments tab is not restored
                // after comments are turned off in the configuration.
                Component selectedTab = detailsTabbedPane.getSelectedComponent();
                detailsTabbedPane.removeAll();
                
                // The cast relies on the central component being the JPanel installed in
                // internalInitializeContent.
                JPanel c = (JPanel)mainPanel.getCentralComponent();            
                c.remove(detailsTabbedPane);
                
                boolean showRelease = false;
                boolean showProject = false;
                boolean showStarted = false;
                boolean showFinished = false;
                
                // show entities based on config
                if (iteration != null) {                    
                    // An existing record gets tabs in this order: calendar, description, issues,
                    // then optional comments, chart and attachments, then history. Tab indexes
                    // used in updateButtons follow this order.
                    addTab(detailsTabbedPane, tabCalendarPanel, CommonString.TAB_ITERATION_CALENDAR.text());
                    addTab(detailsTabbedPane, tabDescriptionPanel, CommonString.TAB_ITERATION_DESCRIPTION.text());
                    addTab(detailsTabbedPane, tabIssuePanel, CommonString.TAB_ITERATION_ISSUES.text());
                    if (config.useComments()) {
                        addTab(detailsTabbedPane, tabCommentsPanel, CommonString.TAB_ITERATION_COMMENTS.text());
                    }
                    // The chart tab appears only when updateChart actually placed a chart, which
                    // means the last generated chart was not null.
                    if (graphPanel.getComponentCount() > 0) {
                        addTab(detailsTabbedPane, tabChartPanel, CommonString.TAB_ITERATION_CHARTS.text());
                    }
                    if (showAttachments) {
                        addTab(detailsTabbedPane, tabAttachmentsPanel, CommonString.TAB_ITERATION_ATTACHMENTS.text());
                    }
                    addTab(detailsTabbedPane, tabHistoryPanel, CommonString.TAB_ITERATION_HISTORY.text());
                    
                    comboBoxPanel.setOpaque(false);
                    // Exactly one of release or project is shown, chosen by the feature-releases
                    // switch. Started and finished appear only for existing records.
                    showRelease = config.useFeatureReleases();
                    showProject = !config.useFeatureReleases();
                    showStarted = true;
                    showFinished = true;
                }
                else {
                    // A new record gets only the calendar and description tabs, with no started or
                    // finished flags.
                    addTab(detailsTabbedPane, tabCalendarPanel, CommonString.TAB_ITERATION_CALENDAR.text());
                    addTab(detailsTabbedPane, tabDescriptionPanel, CommonString.TAB_ITERATION_DESCRIPTION.text());
                    
                    comboBoxPanel.setOpaque(false);                    
                    showRelease = config.useFeatureReleases();
                    showProject = !config.useFeatureReleases();
                }

                // Custom fields are dealt alternately into the two columns to keep their heights
                // even.
                List<JLabeledComponent<JComponent>> customFields = getCustomDataFields(Iteration.TYPE);
                int customFieldCount = customFields.size();


                // put together the columns in order to make the custom data fields even
                List<List<JComponent>> columns = new ArrayList<List<JComponent>>();

                List<JComponent> column1 = new ArrayList<JComponent>();
                columns.add(column1);

                comboBoxPanel.setOpaque(false);
                if(showRelease) {
                    column1.add(labeledReleaseComboBox);
                }
                if(showProject) {
                    column1.add(labeledProjectComboBox);
                }
                // add one half of the custom fields
                for (int i=0;i<customFieldCount;i++) {
                    // Even indexes go to column 1, after the release or project combo. For
                    // example, with five custom fields, column 1 gets fields 0, 2 and 4, while
                    // column 2 gets 1 and 3 after the two checkboxes.
                    if (i % 2 == 0) {
                        column1.add(customFields.get(i));
                    }
                }
                
                List<JComponent> column2 = new ArrayList<JComponent>();
                columns.add(column2);
                
                if (showStarted) {
                    column2.add(startedCheckBox);
                }
                if (showFinished) {
                    column2.add(finishedCheckBox);
                }
                // add the remaining half of the custom fields
                for (int i=0;i<customFieldCount;i++) {
                    // Odd indexes fill column 2, after the started and finished checkboxes when
                    // those are shown.
                    if (i % 2 == 1) {
                        column2.add(customFields.get(i));
                    }
                }

                // add the columns in...
                int column = 0;
                // The list index becomes the grid column, and components take rows from 0 upward.
                // The spacer goes in row 10, which stays below the components as long as a column
                // has at most ten entries.
                for (List<JComponent> columnList : columns) {
                    ArrayList<JLabeledComponent> labeledComponents = new ArrayList<JLabeledComponent>();
                    int row = 0;
                    for (JComponent component : columnList) {
                        comboBoxPanel.add(component, new GridBagConstraints(column, row++, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(1, 3, 1, 3), 2, 2));
                        if (component instanceof JLabeledComponent) {
                            labeledComponents.add((JLabeledComponent)component);
                        }
                    }
                    // An empty column gets no spacer and no label alignment. For example, a new
                    // record with one custom field leaves column 2 empty.
                    if (row > 0) {
                        JPanel spacerPanel = new JPanel();
                        spacerPanel.setOpaque(false);
                        // Both spacers have the same 1000-pixel width and weightx 1.0, so the
                        // columns share the available width equally.
                        spacerPanel.setPreferredSize(new Dimension(1000, 1));
                        spacerPanel.setMinimumSize(new Dimension(1000, 1));
                        comboBoxPanel.add(spacerPanel, new GridBagConstraints(column, 10, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
                        // Labels are aligned only within their own column, not across both
                        // columns.
                        JLabeledComponent.alignLabels(labeledComponents.toArray(new JLabeledComponent[labeledComponents.size()]));
                    }
                    column++;
                }
                mainPanel.resetSlidableSize();
                
                mainPanel.doLayout();
                
                // Re-inserts the tabbed pane with the same constraints used at construction, in
                // row 1 under the title.
                c.add(detailsTabbedPane, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(3, 3, 3, 3), 2, 2));
                if (detailsTabbedPane.indexOfComponent(selectedTab) != -1) {
                    detailsTabbedPane.setSelectedComponent(selectedTab);
                }
            } 
        });
    }

    /**
     * Updating the view here amounts to recomputing the buttons and tab labels in updateButtons.
     */
    protected void internalUpdateView() {
        updateButtons();
    }
    
    /**
     * Sends the toggled state for the current record to the session, then updateButtons re-reads
     * isSubscribed so the button shows what the session reports.
     */
    private transient ActionListener subscriptionActionListener = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            session.setSubscription(subscriptionButton.isSelected(), getRecordID());
            updateButtons();
        }
    };

    protected void internalOnFocus() {                
        // The title is the only field that isDataValid requires, so focus goes there first.
        titleField.requestFocus();
    }

    /**
     * For an existing iteration, all widget values and custom data are copied into the session's
     * object, saved, and the panel refreshed. For a new form, createIteration is called with the
     * widget values, and its returned ID becomes the panel's record after the refresh.
     */
    protected void internalOnSave(boolean special) {
        Iteration iteration = session.getIteration(getRecordID());
        
        // given the ID of the current iteration,
        // we either modify or create the iteration and notify the session
        if (iteration != null) {
            // save the comment first
            if (commentsPanel.isCommentChanged()) {
                // A pending comment is created under this record's ID only when the comments panel
                // reports a change, and this happens before the iteration fields are saved.
                session.createComment(getRecordID(), commentsPanel.getNewComment());
            }
            // copy the field values into the iteration
            iteration.setName(titleField.getText());
            iteration.setDescription(descriptionArea.getText());
            iteration.setStartDate(dateRangePicker.getStartDate());
            iteration.setEndDate(dateRangePicker.getEndDate());
            iteration.setStarted(startedCheckBox.isSelected());
            iteration.setFinished(finishedCheckBox.isSelected());
            iteration.setReleaseID(releaseComboBox.getSelectedReleaseID());
            iteration.setProjectID(projectComboBox.getSelectedProjectID());

            // Each entry is a field name and its value as currently entered in the form.
            for (Map.Entry<String, String> entry : getCustomDataFieldValues(Iteration.TYPE).entrySet()) {
                iteration.setCustomData(entry.getKey(), entry.getValue());
            }

            // The refresh after saving reloads the form from the session, so the stored originals
            // match the saved values.
            session.saveRecord(iteration);
            
            refreshView();
        } else {
            // item does not exist yet, so we create it first
            
            String title = titleField.getText();
            // The started and finished checkboxes are not read here, so a new iteration is created
            // without those flags taken from the form.
            String description = descriptionArea.getText();
            Date startDate = dateRangePicker.getStartDate();
            Date endDate = dateRangePicker.getEndDate();
            RecordID releaseID = releaseComboBox.getSelectedReleaseID();
            RecordID projectID = projectComboBox.getSelectedProjectID();
            Map<String, String> customData = getCustomDataFieldValues(Iteration.TYPE);

            RecordID recordID = session.createIteration(title, description, startDate, endDate, releaseID, projectID, customData);

            // reset the GUI
            refreshView();
            // set the iteration's record ID
            setRecordID(recordID);
        }
    }

    protected void internalOnNew(boolean special) {
        newRecord();
    }

    protected void internalOnCreate(boolean special) {
        // go through the saving procedure since the panel is in create/edit mode
        onSave(special);
    }

    /**
     * Nothing happens on a new form, where the record ID is null. Deleting this iteration also
     * resets the panel to a blank new record. Deleting child selections leaves the iteration
     * shown. If the first selected record is neither an Issue nor an Attachment, nothing is
     * deleted.
     */
    protected void internalOnDelete(boolean special) {
        RecordID recordID = getRecordID();
        List<RecordID> records = getSelectedRecords();
        if (recordID != null && records != null) {
            // True when the selection is only this iteration. For example, on the Issues tab with
            // no issue selected, records is [recordID], so the iteration itself is the deletion
            // target.
            boolean thisSelected = records.size() == 1 && records.get(0).equals(recordID);
            if (thisSelected) {
                // The default dialog offers Yes, No and Cancel. YES_OPTION and OK_OPTION share the
                // value 0, so answering Yes proceeds.
                if (JOptionPane.showConfirmDialog(this, SwingUtil.createWrappedText(CommonString.MESSAGE_ITERATION_CONFIRM_DELETE.text())) == JOptionPane.OK_OPTION) {
                    traySession.deleteRecord(getRecordID());
                    newRecord();
                }
            } else if (records.size() > 0) {
                // Only the first record's type picks the message, and one confirmation deletes all
                // of them. getSelectedRecords draws them from a single tab, either all issues or
                // all attachments.
                Record r = session.getRecord(records.get(0));
                if (r instanceof Issue) {
                    if (JOptionPane.showConfirmDialog(this, SwingUtil.createWrappedText(CommonString.MESSAGE_ISSUES_CONFIRM_DELETE.text())) == JOptionPane.OK_OPTION) {
                        for (RecordID selectedRecordID : records) {
                            traySession.deleteRecord(selectedRecordID);
                        }
                    }
                } else if (r instanceof Attachment) {
                    if (JOptionPane.showConfirmDialog(this, SwingUtil.createWrappedText(CommonString.MESSAGE_ATTACHMENTS_CONFIRM_DELETE.text())) == JOptionPane.OK_OPTION) {
                        for (RecordID selectedRecordID : records) {
                            traySession.deleteRecord(selectedRecordID);
                        }
                    }
                }
            }
        }
    }

    protected void internalOnClear(boolean special) {
        // clearing reloads the record
        onReload(special);
    }

    protected void internalOnReload(boolean special) {
        refreshView();
    }
    
    private int getTabComponentIndex(Component component) {
        return detailsTabbedPane.indexOfComponent(component);
    }

    /**
     * Session state, counts and permissions are read on the calling thread, while each Swing
     * change is queued through SafeGUI.run. The base class's updateButtons runs last.
     */
    public void updateButtons() {
        // pull the system configuration object
        final SystemConfiguration config = session.getConfiguration();
        
        final Iteration iteration = session.getIteration(getRecordID());

        // A subscribed record shows a selected toggle with the unsubscribe look; otherwise the
        // toggle is cleared and shows the subscribe look.
        if (session.isSubscribed(getRecordID())) {
            SafeGUI.run(new Runnable() {
                public void run() {
                    subscriptionButton.setSelected(true);
                    UICollection.setButton(subscriptionButton, UICollection.ButtonType.BUTTON_UNSUBSCRIBE);
                }
            });
        } else {
            SafeGUI.run(new Runnable() {
                public void run() {
                    subscriptionButton.setSelected(false);
                    UICollection.setButton(subscriptionButton, UICollection.ButtonType.BUTTON_SUBSCRIBE);
                }
            });
        }

        // A new record has nothing to subscribe to, so the button is hidden.
        if (iteration == null) {
            SafeGUI.run(new Runnable() {
                public void run() {
                    subscriptionButton.setVisible(false);
                }
            });
        } else {
            boolean dataChanged = isChanged();
            
            // The button is visible only when the user may create their own subscriptions and
            // email notifications are enabled in the configuration.
            boolean canSubscribe = session.hasCurrentPermission(Permission.CREATE_OWN_SUBSCRIPTIONS) && session.getConfiguration().useFeatureEmailNotifications();
            
            SafeGUI.run(new Runnable() {
                public void run() {
                    subscriptionButton.setVisible(canSubscribe);
                    subscriptionButton.setEnabled(true);
                }
            });
                        
            // time to change the tab text
            String tabText = "";
            // A title starting with "<html>" makes Swing render the tab label as HTML, which
            // allows the colored and italic markup below.
            final String tabPrefix = "<html>";
            // marker shown on a tab with unsaved changes
            final String changedText = "<span style=color:red><b>*</b></span>";
            
            // do the modifications on the issues tab first
            int issueCount = issueListPanel.getRecordCount();
            // With 3 active issues, the label becomes "<html>" plus a blue bold "(3)", a space and
            // the issues label. When the iteration has no issues at all, the label is wrapped in
            // <i> inside the html prefix.
            int activeCount = issueListPanel.getActiveRecordCount();
            
            if (activeCount > 0) {
                tabText = tabText + "<span style=color:blue><b>(" + activeCount + ")</b></span> " + CommonString.TAB_ITERATION_ISSUES.text();
            } else {
                tabText = tabText + CommonString.TAB_ITERATION_ISSUES.text();
            }
            
            if (issueCount == 0) {
                tabText = "<i>" + tabText + "</i>";
            }
            
            final String issueTabText = tabPrefix + tabText;
            // The index is looked up in the tab pane as it is now, and indexOfComponent gives -1
            // for a tab that is not currently present.
            final int issueTabIndex = getTabComponentIndex(tabIssuePanel);
            
            SafeGUI.run(new Runnable() {
                public void run() {
                    setTabText(detailsTabbedPane, issueTabIndex, issueTabText);
                }
            });
            
            // With one comment and an unsaved draft, the label is the red asterisk followed by "1
            // " and the singular label. With none, it is the plural label in italics, still with
            // the asterisk if a draft exists.
            if (config.useComments()) {
                tabText = "";
                int commentCount = commentsPanel.getCommentCount();
                
                if (commentsPanel.isCommentChanged()) {
                    tabText = tabText + changedText;
                }
                
                if (commentCount > 0) {
                    tabText = tabText + "" + commentCount +
                        " " + ((commentCount > 1) ? CommonString.TAB_ITERATION_COMMENTS.text() : CommonString.TAB_ITERATION_COMMENT.text());
                } else {
                    tabText = tabText + CommonString.TAB_ITERATION_COMMENTS.text();
                }
                
                if (commentCount == 0) {
                    tabText = "<i>" + tabText + "</i>";
                }
                
                final String commentTabText = tabPrefix + tabText;
                final int commentTabIndex = getTabComponentIndex(tabCommentsPanel);
                
                SafeGUI.run(new Runnable() {
                    public void run() {
                        setTabText(detailsTabbedPane, commentTabIndex, commentTabText);
                    }
                });
            }
            
            // Built like the comments label, but without an unsaved-changes marker. For example, 2
            // attachments gives "2 " plus the plural label.
            if (config.useAttachments()) {
                tabText = "";
                
                int attachmentCount = attachmentsPanel.getAttachmentCount();
                
                if (attachmentCount > 0) {
                    tabText = tabText + "" + attachmentCount +
                        " " + ((attachmentCount > 1) ? CommonString.TAB_ITERATION_ATTACHMENTS.text() : CommonString.TAB_ITERATION_ATTACHMENT.text());
                } else {
                    tabText = tabText + CommonString.TAB_ITERATION_ATTACHMENTS.text();
                }
                
                if (attachmentCount == 0) {
                    tabText = "<i>" + tabText + "</i>";
                }
                
                final String attachmentTabText = tabPrefix + tabText;
                final int attachmentTabIndex = getTabComponentIndex(tabAttachmentsPanel);
                
                SafeGUI.run(new Runnable() {
                    public void run() {
                        setTabText(detailsTabbedPane, attachmentTabIndex, attachmentTabText);
                    }
                });
            }
            
            // The calendar tab gets its plain text label without any HTML.
            final String calendarTabText = CommonString.TAB_ITERATION_CALENDAR.text();
            final int calendarTabIndex = getTabComponentIndex(tabCalendarPanel);
                
            SafeGUI.run(new Runnable() {
                public void run() {
                    setTabText(detailsTabbedPane, calendarTabIndex, calendarTabText);
                }
            });
        }
        super.updateButtons();
    }

    /**
     * For an existing record, every widget's change flag is ORed together, including the comment
     * draft and the custom fields, and evaluation stops at the first true. For a new record only
     * the title counts, so text entered only in the description of a blank form reports unchanged.
     */
    public boolean isChanged() {
        Iteration iteration = session.getIteration(getRecordID());
        boolean changed = false;
        
        if (iteration != null) {
            changed = changed || titleField.isTextChanged();
            changed = changed || descriptionArea.isTextChanged();
            changed = changed || releaseComboBox.isSelectionChanged();
            changed = changed || projectComboBox.isSelectionChanged();
            changed = changed || dateRangePicker.isDateRangeChanged();
            changed = changed || startedCheckBox.isSelectionChanged();
            changed = changed || finishedCheckBox.isSelectionChanged();
            changed = changed || commentsPanel.isCommentChanged();
            changed = changed || isCustomDataFieldChanged(Iteration.TYPE);
        }
        else {
            changed = changed || titleField.isTextChanged();
        }
        return changed;
    }

    /**
     * The only check is a non-empty title. A title of a single space has length 1 and counts as
     * valid.
     */
    public boolean isDataValid() {
        boolean valid = true;
        valid = valid && titleField.getText().length() > 0;
        return valid;
    }

    /**
     * Full edit permission is enough. Otherwise a user with access to iterations who may also
     * create comments can still save, which covers saving a comment on an iteration the user
     * cannot otherwise edit.
     */
    public boolean canSave() {
        // check to make sure full editing of iteration permission exists, or access plus comment permission
        boolean canEditIteration = session.hasCurrentPermission(Permission.EDIT_ITERATIONS);
        canEditIteration = canEditIteration ||
            (session.hasCurrentPermission(Permission.ACCESS_ITERATIONS) &&
                session.hasCurrentPermission(Permission.CREATE_COMMENTS));

        return canEditIteration;
    }

    public boolean canCreate() {
        boolean canCreateIteration = session.hasCurrentPermission(Permission.CREATE_ITERATIONS);

        return canCreateIteration;
    }

    public boolean canDelete() {
        boolean canDeleteIteration = session.hasCurrentPermission(Permission.DELETE_ITERATIONS);

        return canDeleteIteration;
    }
    
    /**
     * Runs entirely on the GUI thread. The panel is cleared before the null check, so when
     * generation returns null the old chart is gone and graphPanel stays empty, and the next
     * layout then omits the chart tab. The layout and border are set again on every call.
     */
    private void updateChart() {
        SafeGUI.run(new Runnable() {
            public void run() {
                JFreeChart chart = IterationChart.generateJFreeChart(getRecordID(), (IterationChart.Chart)graphComboBox.getSelectedItem());                

                graphPanel.setLayout(new BorderLayout());
                graphPanel.removeAll();
                graphPanel.setBorder(BorderFactory.createEtchedBorder());                
                if (chart != null) {
                    // The second argument turns off JFreeChart's off-screen buffer, so the chart
                    // is drawn directly when the panel paints.
                    ChartPanel chartPanel = new ChartPanel(chart, false);
                    graphPanel.add(chartPanel);
                    graphPanel.repaint();
                }
            }
        });
    }
}
