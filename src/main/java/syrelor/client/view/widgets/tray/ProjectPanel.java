/*
 * Shows one project-like record (a project, product, component, organization or forum) in a tray
 * panel, and lets the user edit it or create a new one. internalInitializeContent builds the
 * widgets once and wires their listeners. internalRefreshView loads the record through the shared
 * session, fills each editor and stores its "original" value, which is what isChanged compares
 * against. internalLayoutView rebuilds the tabs and the two-column field grid from the record's
 * presence, its type and the configuration flags. updateButtons resyncs the subscription toggle
 * and the tab captions. Saving either copies the editors into the loaded record, possibly
 * rebuilding it as another type, or creates a new one through the session.
 */
package syrelor.client.view.widgets.tray;

import syrelor.client.controller.TrackerSession;
import syrelor.client.view.message.RecordEvents;
import syrelor.client.view.message.ViewEvent;
import syrelor.client.view.message.ViewListener;
import syrelor.client.view.tray.TrackerTraySession;
import syrelor.client.view.widgets.list.ImportanceComboBox;
import syrelor.client.view.widgets.list.ProjectTreeComboBox;
import syrelor.client.view.widgets.list.StateComboBox;
import syrelor.client.view.widgets.list.TypeComboBox;
import syrelor.client.view.widgets.list.UserComboBox;
import syrelor.data.SystemConfiguration;
import syrelor.data.TrackerDataObject;
import syrelor.data.access.Permission;
import syrelor.data.id.RecordID;
import syrelor.data.record.Attachment;
import syrelor.data.record.Forum;
import syrelor.data.record.Importance;
import syrelor.data.record.Issue;
import syrelor.data.record.Organization;
import syrelor.data.record.Product;
import syrelor.data.record.Project;
import syrelor.data.record.Record;
import syrelor.data.record.State;
import syrelor.data.record.User;
import syrelor.data.search.ProjectSearch;
import syrelor.swing.JDateChooser;
import syrelor.swing.JLabeledComponent;
import syrelor.swing.JSlidingPane;
import syrelor.swing.JTimeChooser;
import syrelor.swing.JTrackedCheckBox;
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
import java.awt.FlowLayout;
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
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * This class displays a project with tabs for its description, issues,
 * releases (if releases are enabled), comments, attachments and history.
 * 
 */
public class ProjectPanel extends RecordPanel {

	/**
	 * Both sessions are process-wide singletons shared with every other panel; transient keeps
	 * them out of Java serialization of this component.
	 */
	private transient TrackerSession session = TrackerSession.getInstance();
	private transient TrackerTraySession traySession = TrackerTraySession.getInstance();

	/**
	 * Toggle whose selected state mirrors the session's subscription for this record;
	 * updateButtons rewrites its selection and icon from the session.
	 */
	private JToggleButton subscriptionButton;
	/**
	 * Holds the title and tabs as its central component and the field grid as its slidable
	 * component, so the grid can be slid open or closed.
	 */
	private JSlidingPane mainPanel;
	private JTrackedTextField titleField;
	private JScrollPane descriptionScrollPane;
	private JTrackedTextArea descriptionArea;
	/**
	 * Emptied and refilled by internalLayoutView on every layout, so anything added here elsewhere
	 * would be discarded.
	 */
	private JPanel comboBoxPanel;
	/**
	 * Right-aligned row holding only the closed checkbox; it sits in the second grid column like a
	 * labeled field.
	 */
	private JPanel booleanPanel;
	private UserComboBox userComboBox;
	private ImportanceComboBox priorityComboBox;
	private ProjectTreeComboBox parentProjectComboBox;
	private JTimeChooser timeEstimateChooser;
	private JDateChooser dueDateChooser;
	private StateComboBox stateComboBox;
	private TypeComboBox typeComboBox;
	private JTrackedCheckBox closedCheckBox;
	
	/**
	 * Kept as fields, unlike the title's label, because internalLayoutView re-adds them to the
	 * grid each time it rebuilds.
	 */
	private JLabeledComponent labeledUser;
	private JLabeledComponent labeledPriority;
	private JLabeledComponent labeledParentProject;
	private JLabeledComponent labeledTimeEstimate;
	private JLabeledComponent labeledDueDate;
	private JLabeledComponent labeledState;
	private JLabeledComponent labeledType;
	
	/**
	 * Each tab panel wraps exactly one child panel; internalLayoutView decides which of them
	 * appear as tabs.
	 */
	private JPanel tabDescriptionPanel;
	private JPanel tabIssuePanel;
	private JPanel tabReleasePanel;
	private JPanel tabCommentsPanel;
	private JPanel tabAttachmentsPanel;
	private JPanel tabHistoryPanel;
	private JTabbedPane detailsTabbedPane;

	private CommentsPanel commentsPanel;
	private AttachmentsPanel attachmentsPanel;

	private ProjectIssueListPanel issueListPanel;
	private ProjectReleaseListPanel releaseListPanel;

	private HistoryPanel historyPanel;

	/**
	 * Must run before any refresh, layout or save, because those methods dereference every field
	 * created here.
	 */
	protected void internalInitializeContent() {
		subscriptionButton = new JToggleButton();
		mainPanel = new JSlidingPane();
		titleField = new JTrackedTextField();
		descriptionScrollPane = new JScrollPane();
		descriptionArea = new JTrackedTextArea();
		comboBoxPanel = new JPanel(new GridBagLayout());
		booleanPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		parentProjectComboBox = new ProjectTreeComboBox();
		userComboBox = new UserComboBox();
		priorityComboBox = new ImportanceComboBox();
		timeEstimateChooser = new JTimeChooser();
		dueDateChooser = new JDateChooser();
		stateComboBox = new StateComboBox();
		closedCheckBox = new JTrackedCheckBox();
		typeComboBox = new TypeComboBox();
		detailsTabbedPane = new JTabbedPane();
		tabDescriptionPanel = new JPanel(new GridBagLayout());
		tabIssuePanel = new JPanel(new GridBagLayout());
		tabReleasePanel = new JPanel(new GridBagLayout());
		tabCommentsPanel = new JPanel(new GridBagLayout());
		tabAttachmentsPanel = new JPanel(new GridBagLayout());
		tabHistoryPanel = new JPanel(new GridBagLayout());

		// The sub-panels are constructed with this panel as their owner.
		commentsPanel = new CommentsPanel(this);
		attachmentsPanel = new AttachmentsPanel(this);
		issueListPanel = new ProjectIssueListPanel(this);
		releaseListPanel = new ProjectReleaseListPanel(this);
		historyPanel = new HistoryPanel(this);

		// Inserted at position 0 so the subscription toggle comes before the buttons added later
		// by addDefaultButtons.
		addButton(subscriptionButton, 0);
		UICollection.setButton(subscriptionButton, UICollection.ButtonType.BUTTON_SUBSCRIBE);

		tabDescriptionPanel.setOpaque(false);
		tabCommentsPanel.setOpaque(false);
		tabHistoryPanel.setOpaque(false);
		tabIssuePanel.setOpaque(false);

		tabDescriptionPanel.add(descriptionScrollPane, new GridBagConstraints(
				1, 1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(3, 3, 3, 3),
				2, 2));

		tabCommentsPanel.add(commentsPanel, new GridBagConstraints(1, 1, 1, 1,
				1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				new Insets(3, 3, 3, 3), 2,
				2));
		tabAttachmentsPanel.add(attachmentsPanel, new GridBagConstraints(1, 1,
				1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(3, 3, 3, 3),
				2, 2));
		tabHistoryPanel.add(historyPanel, new GridBagConstraints(1, 1, 1, 1,
				1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				new Insets(3, 3, 3, 3), 2,
				2));
		tabIssuePanel.add(issueListPanel, new GridBagConstraints(1, 1, 1, 1,
				1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				new Insets(3, 3, 3, 3), 2,
				2));

		tabReleasePanel.add(releaseListPanel, new GridBagConstraints(1, 1, 1, 1,
				1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				new Insets(3, 3, 3, 3), 2,
				2));

		// Wrapping is word-based, so long descriptions scroll vertically only.
		descriptionScrollPane.getViewport().add(descriptionArea);

		descriptionArea.setLineWrap(true);
		descriptionArea.setWrapStyleWord(true);

		detailsTabbedPane.setTabPlacement(JTabbedPane.TOP);

		JLabeledComponent labeledTitle;

		labeledTitle = new JLabeledComponent(CommonString.LABEL_PROJECT_TITLE
				.text(), titleField, 3);
		labeledUser = new JLabeledComponent(CommonString.LABEL_PROJECT_OWNER
				.text(), userComboBox, 3);
		labeledPriority = new JLabeledComponent(
				CommonString.LABEL_PROJECT_PRIORITY.text(), priorityComboBox,
				3);
		labeledParentProject = new JLabeledComponent(
				CommonString.LABEL_PROJECT_PARENT_PROJECT.text(),
				parentProjectComboBox, 3);
		labeledTimeEstimate = new JLabeledComponent(
				CommonString.LABEL_PROJECT_ESTIMATE.text(), timeEstimateChooser,
				3);
		labeledDueDate = new JLabeledComponent(
				CommonString.LABEL_PROJECT_DUE_DATE.text(), dueDateChooser,
				3);
		labeledState = new JLabeledComponent(
				CommonString.LABEL_PROJECT_STATE.text(), stateComboBox,
				3);
		labeledType = new JLabeledComponent(
				CommonString.LABEL_PROJECT_TYPE.text(), typeComboBox,
				3);

		// Gives all editors one common size so the labels and fields line up across both grid
		// columns.
		JLabeledComponent.matchSizes(new Component[] {titleField,
				userComboBox, priorityComboBox, timeEstimateChooser,
				dueDateChooser, stateComboBox, typeComboBox,
				parentProjectComboBox },
				true);

		booleanPanel.setOpaque(false);
		// Pinning the row's height to the user combo box's preferred height keeps the checkbox row
		// as tall as the labeled rows beside it.
		booleanPanel.setMaximumSize(new Dimension(1000, userComboBox
				.getPreferredSize().height));
		booleanPanel.setMinimumSize(new Dimension(20, userComboBox
				.getPreferredSize().height));
		closedCheckBox.setBorder(new EmptyBorder(0, 3, 0, 3));
		closedCheckBox.setText(CommonString.LABEL_PROJECT_CLOSED.text());
		booleanPanel.add(closedCheckBox);
		// The project type list comes from the session; changing the type later triggers a
		// relayout through the action listener below.
		typeComboBox
				.setTypeList(session.getAvailableProjectTypes(), null);

		comboBoxPanel.setOpaque(false);

		JPanel bottomPanel = new JPanel(new GridBagLayout());
		bottomPanel.add(comboBoxPanel, new GridBagConstraints(0, 3, 1, 1, 1.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(3, 3, 3, 3), 2,
				2));
		bottomPanel.setOpaque(false);

		JPanel centerPanel = new JPanel(new GridBagLayout());

		centerPanel.add(labeledTitle, new GridBagConstraints(0, 0, 1, 1, 1.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(1, 3, 1, 3), 2,
				2));

		centerPanel.add(detailsTabbedPane, new GridBagConstraints(0, 1, 1, 1,
				1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				new Insets(3, 3, 3, 3), 2,
				2));
		centerPanel.setOpaque(false);

		// The sliding pane is fixed in size, with the grid slid to divider position 2 at start.
		mainPanel.setResizable(false);
		mainPanel.setBorderExpansion(true);
		mainPanel.setCentralComponent(centerPanel);
		mainPanel.setSlidableComponent(bottomPanel);
		mainPanel.setDividerLocation(2);

		// Attached once here; the listener field is initialised before this method runs because it
		// is an instance field initialiser.
		subscriptionButton.addActionListener(subscriptionActionListener);

		// Any insert, removal or attribute change in the title or description calls updateView, so
		// the dirty markers and buttons follow each keystroke.
		DocumentListener documentListener = new DocumentListener() {
			public void insertUpdate(DocumentEvent e) {
				updateView();
			}

			public void changedUpdate(DocumentEvent e) {
				updateView();
			}

			public void removeUpdate(DocumentEvent e) {
				updateView();
			}

		};

		titleField.getDocument().addDocumentListener(documentListener);
		descriptionArea.getDocument().addDocumentListener(documentListener);

		// Shared by every editor. A type change also relayouts, since custom fields depend on the
		// type, and refills the states for the new type. For example, with state "Open" selected
		// and the type switched from Project to Product, the name "Open" is looked up for Product
		// and that state ID is selected if one exists.
		ActionListener actionListener = new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				updateView();
				if (e.getSource() == typeComboBox) {
					layoutView();
					// The state may be null when nothing is selected; a null name is then passed
					// to the type-specific lookup.
					State state = session.getState(stateComboBox
							.getSelectedStateID());
					RecordID stateID = session
							.getState(
									state != null ? state.getName() : null,
									typeComboBox.getSelectedType());
					
					refreshStateComboBox(stateComboBox, typeComboBox
							.getSelectedType(), stateID);
				}
			}
		};

		priorityComboBox.addActionListener(actionListener);
		userComboBox.addActionListener(actionListener);
		stateComboBox.addActionListener(actionListener);
		parentProjectComboBox.addActionListener(actionListener);
		typeComboBox.addActionListener(actionListener);
		commentsPanel.addActionListener(actionListener);
		timeEstimateChooser.addActionListener(actionListener);
		dueDateChooser.addActionListener(actionListener);

		centerPanel.setBackground(ColorTableManager.Colors.PROJECT_BACKGROUND
				.color());
		centerPanel.setBorder(TrayBorderFactory
				.createBorder(ColorTableManager.Colors.PROJECT_SHADE.color()));
		bottomPanel.setBackground(ColorTableManager.Colors.PROJECT_SHADE.color());
		bottomPanel.setBorder(TrayBorderFactory.createBorder(ColorTableManager.Colors.PROJECT_BACKGROUND
				.color()));

		setMainPanel(mainPanel);
		setTabbedPane(detailsTabbedPane);

		addDefaultButtons();

		centerPanel.setOpaque(false);
		bottomPanel.setOpaque(false);
		mainPanel.setOpaque(false);

		initializeCustomDataFields(TrackerSession.getInstance()
				.getConfiguration().getProjectCustomDataFields());

		// Keeps the state, parent-project and user lists current when such records are saved
		// anywhere in the session, passing the current selection back so it survives the refill.
		ViewListener viewListener = new ViewListener() {
			public void handleViewEvent(ViewEvent event) {
				if (event instanceof RecordEvents.SavedRecordEvent) {
					RecordEvents.SavedRecordEvent saved = (RecordEvents.SavedRecordEvent) event;
					if (saved.record instanceof State) {
						refreshStateComboBox(stateComboBox, typeComboBox
								.getSelectedType(), stateComboBox
								.getSelectedStateID());
					} else if (saved.record instanceof Project) {
						refreshParentProjectComboBox(parentProjectComboBox
								.getSelectedProjectID());
					} else if (saved.record instanceof User) {
						refreshUserComboBox(userComboBox, userComboBox
								.getSelectedUserID());
					}
				}

			}

		};

		session.getSessionViewMessenger().addViewListener(viewListener);
	}

	/**
	 * Starts as a one-element list holding this record's ID. If the issue, release or attachment
	 * tab is showing and its list has a non-empty selection, that selection replaces it, so the
	 * result never mixes this record with sub-records.
	 */
	private List<RecordID> getSelectedRecords() {
		List<RecordID> records = new ArrayList<RecordID>();
		records.add(getRecordID());

		if (detailsTabbedPane.getSelectedComponent() == tabIssuePanel) {
			List<RecordID> selectedRecords = issueListPanel.getSelectedRecords();
			if (selectedRecords != null && selectedRecords.size() > 0) {
				records = selectedRecords;
			}
		} else if (detailsTabbedPane.getSelectedComponent() == tabReleasePanel) {
			List<RecordID> selectedRecords = releaseListPanel.getSelectedRecords();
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
	 * An empty ProjectSearch lists every project. The selected ID is appended if the search missed
	 * it, so the current parent can still be shown; this mutates the list returned by findRecords,
	 * which must therefore be modifiable. The search runs on the calling thread, and only the
	 * widget update is passed to SafeGUI.
	 */
	public void refreshParentProjectComboBox(final RecordID selectedProjectID) {
		ProjectSearch projectSearch = new ProjectSearch();
		final List<RecordID> projectList = session.findRecords(projectSearch);
		if (selectedProjectID != null && !projectList.contains(selectedProjectID)) {
			projectList.add(selectedProjectID);
		}

		SafeGUI.run(new Runnable() {
			
			public void run() {
				parentProjectComboBox
						.setProjectList(projectList,
								CommonString.PROJECT_LIST_NONE
										.text());
				parentProjectComboBox
						.setSelectedProjectID(selectedProjectID);				
			}
			
		});
	}

	/**
	 * Changes only the selection, not the project list, so the ID should already be in the list
	 * for it to appear.
	 */
	public void setSelectedParentProject(final RecordID recordID) {
		SafeGUI.run(new Runnable() {
			
			public void run() {
				parentProjectComboBox.setSelectedProjectID(recordID);				
			}
		});
	}

	/**
	 * loadRecordCache's result gates the lookup, so a failed load or a null ID takes the
	 * new-record branch. That branch clears the record ID and blanks the editors.
	 */
	protected void internalRefreshView() {
		final SystemConfiguration config = session.getConfiguration();
		Project loadProject = null;
		if (session.loadRecordCache(getRecordID())) {
			loadProject = session.getProject(getRecordID());
		}

		SafeGUI.run(new Runnable(){

			public void run() {
				// The estimate is edited in days and hours only, with day length taken from the
				// configuration's hours-in-day value.
				timeEstimateChooser.setMinuteVisible(false);
				timeEstimateChooser.setHourVisible(true);
				timeEstimateChooser.setDayVisible(true);
				timeEstimateChooser.setDayFormat(true);
				timeEstimateChooser.setHoursInDay(config
						.getHoursInDay());
				timeEstimateChooser.setUseBaseDays(true);
				priorityComboBox.setImportanceList(CommonString.PRIORITY_LIST_NONE
						.text());				
			}
			
		});

		final Project project = loadProject;
		if (project != null) {
			boolean canCreateIssues = session
					.hasCurrentPermission(Permission.CREATE_ISSUES)
					&& session
							.hasCurrentPermission(Permission.EDIT_ISSUE_DETAILS);

			// The record is given its access object before any canWriteField call below, since
			// those calls decide each editor's enabled state.
			project.setTrackerDataObjectAccess(session.getAccess(project
					.getID()));

			refreshStateComboBox(stateComboBox, project.getType(), session
					.getRecordState(project.getID()));

			refreshParentProjectComboBox(project.getParentProjectID());
			refreshUserComboBox(userComboBox, project.getUserID());
			refreshCustomDataFields(project, project
					.canWriteField(Record.RECORD_CUSTOM_DATA));
			commentsPanel.resetComment();

			// Issues are refreshed lazily, while releases refresh eagerly and only when the
			// release feature is on.
			issueListPanel.lazyRefreshView();
			
			if (config.useFeatureReleases()) {
				releaseListPanel.refreshView();
			} 

			// The label reads as the type's display text, a space and the record ID.
			setRecordLabel(project.getType().string().text()
					+ " " + project.getID());

			SafeGUI.run(new Runnable() {

				public void run() {
					mainPanel.setVisible(true);
					// Setting each value together with its original means isChanged reports false
					// until the user edits something.
					titleField.setText(project.getName());
					titleField.setOriginalText(project.getName());
					descriptionArea.setText(project.getDescription());
					descriptionArea.setOriginalText(project.getDescription());
					priorityComboBox.setSelectedImportance(project
							.getPriority());
					priorityComboBox
							.setOriginalSelectedImportance(project
									.getPriority());
					typeComboBox.setSelectedType(project.getType());
					typeComboBox.setOriginalSelectedType(project.getType());
					closedCheckBox.setSelected(project.isClosed());
					closedCheckBox.setOriginalSelection(project.isClosed());
					timeEstimateChooser.setTime(project.getTimeEstimate());
					timeEstimateChooser.setOriginalTime(project
							.getTimeEstimate());
					dueDateChooser.setDate(project.getDueDate());
					dueDateChooser.setOriginalDate(project.getDueDate());
					parentProjectComboBox.setOriginalSelectedProjectID(project.getParentProjectID());
					// Each editor is enabled only if the record grants write access to the
					// matching field.
					typeComboBox.setEnabled(project
							.canWriteField(TrackerDataObject.DATA_TYPE));
					titleField.setEnabled(project
							.canWriteField(Record.RECORD_NAME));
					descriptionArea.setEnabled(project
							.canWriteField(Project.PROJECT_DESCRIPTION));
					priorityComboBox.setEnabled(project
							.canWriteField(Project.PROJECT_PRIORITY));
					userComboBox.setEnabled(project
							.canWriteField(Project.PROJECT_USER_ID));
					stateComboBox.setEnabled(project
							.canWriteField(Project.PROJECT_STATE));
					closedCheckBox.setEnabled(project
							.canWriteField(Project.PROJECT_CLOSED));
					parentProjectComboBox
							.setEnabled(project
									.canWriteField(Project.PROJECT_PARENT_PROJECT_ID));
					timeEstimateChooser
							.setEnabled(project
									.canWriteField(Project.PROJECT_TIME_ESTIMATE));
					dueDateChooser.setEnabled(project
							.canWriteField(Project.PROJECT_DUE_DATE));
				}

			});

		} else {
			// With no record loaded, every editor's enabled state and the panel's visibility
			// depend solely on the CREATE_PROJECTS permission.
			final boolean canCreateProject = session
					.hasCurrentPermission(Permission.CREATE_PROJECTS);

			setRecordLabel(CommonString.LABEL_PROJECT_NEW.text());

			// A new record starts in the first state of whatever type the type combo box currently
			// holds.
			refreshStateComboBox(stateComboBox, typeComboBox
					.getSelectedType(), session.getFirstState(typeComboBox
					.getSelectedType()));

			refreshParentProjectComboBox(null);
			refreshUserComboBox(userComboBox, null);
			refreshCustomDataFields(null, canCreateProject);
			// With the ID cleared, later calls to getProject return null, so isChanged,
			// updateButtons and internalOnSave all treat the panel as a new record.
			setRecordID(null);

			SafeGUI.run(new Runnable() {
				public void run() {
					mainPanel.setVisible(canCreateProject);
					titleField.setText("");
					descriptionArea.setText("");
					priorityComboBox
							.setSelectedImportance(null);
					parentProjectComboBox.setOriginalSelectedProjectID(null);
					titleField.setOriginalText("");
					descriptionArea.setOriginalText("");
					priorityComboBox.setOriginalSelectedImportance(null);
					userComboBox.setSelectedUserID(null);
					userComboBox.setOriginalSelectedUserID(null);
					timeEstimateChooser.setTime(null);
					timeEstimateChooser.setOriginalTime(null);
					dueDateChooser.setDate(null);
					dueDateChooser.setOriginalDate(null);
					closedCheckBox.setSelected(false);
					closedCheckBox.setOriginalSelection(false);
					typeComboBox.setSelectedType(Project.TYPE);
					typeComboBox.setOriginalSelectedType(null);
					typeComboBox.setEnabled(canCreateProject);
					titleField.setEnabled(canCreateProject);
					closedCheckBox.setEnabled(canCreateProject);
					descriptionArea.setEnabled(canCreateProject);
					priorityComboBox.setEnabled(canCreateProject);
					stateComboBox.setEnabled(canCreateProject);
					userComboBox.setEnabled(canCreateProject);
					parentProjectComboBox.setEnabled(canCreateProject);
					timeEstimateChooser.setEnabled(canCreateProject);
					dueDateChooser.setEnabled(canCreateProject);
				}

			});

		}
		
		// These run in both branches, so the comments, attachments and history panels follow the
		// record ID as it stands here.
		attachmentsPanel.lazyRefreshView();
		commentsPanel.lazyRefreshView();
		historyPanel.lazyRefreshView();
	}

	@Override
	protected void internalLayoutView() {
		final SystemConfiguration config = session.getConfiguration();
		final Project project = session.getProject(getRecordID());

		SafeGUI.run(new Runnable() {

			public void run() {
				// The selected tab is remembered before the tabs are removed, so it can be
				// reselected after the rebuild.
				comboBoxPanel.removeAll();

				Component selectedTab = detailsTabbedPane
						.getSelectedComponent();
				detailsTabbedPane.removeAll();
				JPanel c = (JPanel) mainPanel.getCentralComponent();
				// The tabbed pane is detached from the central panel during the rebuild and
				// re-added at the end with the same constraints used at startup.
				c.remove(detailsTabbedPane);

				boolean showAttachments = config.useAttachments();

				boolean showType = false;
				boolean showParentProject = false;
				boolean showUser = false;
				boolean showState = false;
				boolean showPriority = false;
				boolean showTimeEstimate = false;
				boolean showDueDate = false;
				boolean showBooleanPanel = false;

				if (project != null) {
					addTab(detailsTabbedPane, tabDescriptionPanel,
							CommonString.TAB_PROJECT_DESCRIPTION.text());
					addTab(detailsTabbedPane, tabIssuePanel,
							CommonString.TAB_PROJECT_ISSUES.text());

					// Release, comment and attachment tabs appear only when the matching
					// configuration flag is on; history is always added for an existing record.
					if (config
							.useFeatureReleases()) {
						addTab(detailsTabbedPane, tabReleasePanel,
								CommonString.TAB_PROJECT_RELEASES
										.text());
					}

					if (config.useComments()) {
						addTab(detailsTabbedPane, tabCommentsPanel,
								CommonString.TAB_PROJECT_COMMENTS
										.text());
					}
					if (showAttachments) {
						addTab(detailsTabbedPane, tabAttachmentsPanel,
								CommonString.TAB_PROJECT_ATTACHMENTS
										.text());
					}
					addTab(detailsTabbedPane, tabHistoryPanel,
							CommonString.TAB_PROJECT_HISTORY.text());

					showType = true;
					showParentProject = true;
					showUser = true;
					showState = true;
					showPriority = true;
					showTimeEstimate = true;
					showDueDate = true;
					showBooleanPanel = true;
				} else {
					addTab(detailsTabbedPane, tabDescriptionPanel,
							CommonString.TAB_PROJECT_DESCRIPTION.text());

					showType = true;
					showParentProject = true;
					showUser = true;
					showState = true;
					showPriority = true;
					showTimeEstimate = true;
					showDueDate = true;
					showBooleanPanel = true;
				}

				// Custom fields depend on the selected type. Even indices go to the first column
				// and odd ones to the second, so 5 fields put indices 0, 2 and 4 left and 1 and 3
				// right.
				List<JLabeledComponent<JComponent>> customFields = getCustomDataFields(typeComboBox
						.getSelectedType());
				int customFieldCount = customFields.size();

				List<List<JComponent>> columns = new ArrayList<List<JComponent>>();

				List<JComponent> column1 = new ArrayList<JComponent>();
				columns.add(column1);
				comboBoxPanel.setOpaque(false);

				if (showType) {
					column1.add(labeledType);
				}

				if (showParentProject) {
					column1.add(labeledParentProject);
				}

				if (showUser) {
					column1.add(labeledUser);
				}

				if (showState) {
					column1.add(labeledState);
				}

				for (int i = 0; i < customFieldCount; i++) {
					if (i % 2 == 0) {
						column1.add(customFields.get(i));
					}
				}

				List<JComponent> column2 = new ArrayList<JComponent>();
				columns.add(column2);

				if (showPriority) {
					column2.add(labeledPriority);
				}

				if (showTimeEstimate) {
					column2.add(labeledTimeEstimate);
				}

				if (showDueDate) {
					column2.add(labeledDueDate);
				}

				if (showBooleanPanel) {
					column2.add(booleanPanel);
				}
				
				for (int i = 0; i < customFieldCount; i++) {
					if (i % 2 == 1) {
						column2.add(customFields.get(i));
					}
				}

				// Each column keeps its own row counter, so the two columns fill independently
				// from row 0.
				int column = 0;
				for (List<JComponent> columnList : columns) {
					ArrayList<JLabeledComponent> labeledComponents = new ArrayList<JLabeledComponent>();
					int row = 0;
					for (JComponent component : columnList) {
						// Grid cells carry zero weight; the spacer below is the only thing that
						// gives a column horizontal weight.
						comboBoxPanel.add(component, new GridBagConstraints(
								column, row++, 1, 1, 0.0, 0.0,
								GridBagConstraints.CENTER,
								GridBagConstraints.HORIZONTAL, new Insets(1, 3,
										1, 3), 2,
								2));

						// Only labeled components take part in label alignment, so booleanPanel is
						// placed but not aligned.
						if (component instanceof JLabeledComponent) {
							labeledComponents.add((JLabeledComponent) component);
						}
					}

					// A non-empty column gets a spacer at grid row 10, 1000 pixels wide with
					// weight 1.0, to stretch it, and then its labels are aligned to a common
					// width.
					if (row > 0) {
						JPanel spacerPanel = new JPanel();
						spacerPanel.setOpaque(false);
						spacerPanel.setPreferredSize(new Dimension(1000, 1));
						spacerPanel.setMinimumSize(new Dimension(1000, 1));
						comboBoxPanel.add(spacerPanel,
								new GridBagConstraints(column, 10, 1, 1, 1.0,
										0.0, GridBagConstraints.CENTER,
										GridBagConstraints.HORIZONTAL,
										new Insets(0, 0, 0, 0),
										GridBagConstraints.NONE,
										GridBagConstraints.NONE));
						
						JLabeledComponent.alignLabels(labeledComponents
								.toArray(new JLabeledComponent[labeledComponents
										.size()]));
					}

					column++;
				}

				// The slidable part is resized to the new grid before the tabbed pane is put back.
				mainPanel.resetSlidableSize();
				mainPanel.doLayout();
				c.add(detailsTabbedPane, new GridBagConstraints(0, 1, 1, 1, 1.0,
						1.0, GridBagConstraints.CENTER,
						GridBagConstraints.BOTH, new Insets(3, 3, 3, 3),
						2, 2));
				// indexOfComponent returns -1 when the old tab is no longer present, for example
				// after switching to a new record, and JTabbedPane's own default selection is then
				// kept.
				if (detailsTabbedPane.indexOfComponent(selectedTab) != -1) {
					detailsTabbedPane.setSelectedComponent(selectedTab);
				}

			}

		});

	}

	/**
	 * Updating the view only recomputes the buttons and tab captions; the editor values are not
	 * reloaded.
	 */
	protected void internalUpdateView() {
		updateButtons();
	}

	/**
	 * The session is set to the toggle's new state, then updateButtons reads the subscription
	 * back, so the button ends up showing what the session actually holds.
	 */
	private transient ActionListener subscriptionActionListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			session.setSubscription(subscriptionButton.isSelected(),
					getRecordID());
			updateButtons();
		}
	};

	/**
	 * Focus goes to the title, the one field isDataValid requires.
	 */
	protected void internalOnFocus() {
		titleField.requestFocus();
	}

	protected void internalOnSave(boolean special) {
		// With a loaded record, the new comment is created first, then the editor values are
		// copied onto the record and it is saved. Without one, a new project is created from the
		// editor values.
		Project project = session.getProject(getRecordID());
		if (project != null) {
			if (commentsPanel.isCommentChanged()) {
				session.createComment(getRecordID(), commentsPanel
						.getNewComment());
			}
			project.setClosed(closedCheckBox.isSelected());
			project.setName(titleField.getText());
			project.setDescription(descriptionArea.getText());
			project.setParentProjectID(parentProjectComboBox.getSelectedProjectID());
			project.setPriority(priorityComboBox.getSelectedImportance());
			// The state is stored by name, looked up from the selected state ID; it is null when
			// no state is selected.
			project.setState(stateComboBox.getSelectedStateID() != null ? TrackerSession.getInstance().getState(stateComboBox.getSelectedStateID()).getName() : null);
			project.setUserID(userComboBox.getSelectedUserID());
			// Estimate and due date are written only when edited, so an unchanged editor never
			// overwrites the stored values.
			if (timeEstimateChooser.isTimeChanged()) {
				project.setTimeEstimate(timeEstimateChooser.getTime());
			}
			if (dueDateChooser.isDateChanged()) {
				project.setDueDate(dueDateChooser.getDate());
			}
			if (typeComboBox.isSelectionChanged()) {
				// Types are compared by identity, and the matching subclass's copy constructor
				// rebuilds the record. For example, switching to Product saves a new
				// Product(project). If no branch matches, the record keeps its class.
				if (typeComboBox.getSelectedType() == Project.TYPE) {
					project = new Project(project);
				} else if (typeComboBox.getSelectedType() == Product.TYPE) {
					project = new Product(project);
				} else if (typeComboBox.getSelectedType() == syrelor.data.record.Component.TYPE) {
					project = new syrelor.data.record.Component(project);
				} else if (typeComboBox.getSelectedType() == Organization.TYPE) {
					project = new Organization(project);
				} else if (typeComboBox.getSelectedType() == Forum.TYPE) {
					project = new Forum(project);
				}
			}

			// Custom data is applied after any type rebuild, so it lands on the object that is
			// actually saved. Values come from the fields of the newly selected type.
			for (Map.Entry<String, String> entry : getCustomDataFieldValues(
					typeComboBox.getSelectedType()).entrySet()) {
				project.setCustomData(entry.getKey(), entry.getValue());
			}

			session.saveRecord(project);
			refreshView();
		} else {
			String state = stateComboBox.getSelectedStateID() != null ? TrackerSession.getInstance().getState(stateComboBox.getSelectedStateID()).getName() : null;
			boolean closed = closedCheckBox.isSelected();
			Importance priority = priorityComboBox.getSelectedImportance();
			TrackerDataObject.Type type = typeComboBox.getSelectedType();
			String title = titleField.getText();
			String description = descriptionArea.getText();
			RecordID parentProjectID = parentProjectComboBox.getSelectedProjectID();
			RecordID userID = userComboBox.getSelectedUserID();
			Integer timeEstimateInteger = timeEstimateChooser.getTime();
			Date dueDate = dueDateChooser.getDate();
			Map<String, String> customData = getCustomDataFieldValues(typeComboBox
					.getSelectedType());

			// The session creates the record and returns its ID, which then becomes this panel's
			// record ID, after the refresh below.
			RecordID recordID = session.createProject(title, description,
					userID, state, closed, priority,
					timeEstimateInteger, dueDate, type,
					parentProjectID, customData);
			refreshView();

			setRecordID(recordID);
		}

	}
	
	protected void internalOnNew(boolean special) {
		newRecord();
	};

	/**
	 * Creating reuses the save path; with no record loaded, internalOnSave takes its create
	 * branch.
	 */
	protected void internalOnCreate(boolean special) {
		onSave(special);
	}

	/**
	 * This method checks whether the project itself or issues or attachments
	 * in its lists were selected. Based on what was actually selected, it asks
	 * for confirmation about deletion. If issues or attachments are selected,
	 * it asks for confirmation about deleting all selected records, not just
	 * the project.
	 */
	protected void internalOnDelete(boolean special) {
		RecordID recordID = getRecordID();
		List<RecordID> records = getSelectedRecords();
		if (recordID != null && records != null) {

			boolean thisSelected = false;
			// This is true only when the list is exactly this record's ID, which happens when no
			// sub-list tab is showing or its selection is empty.
			if (records.size() == 1 && records.get(0).equals(recordID)) {
				thisSelected = true;
			}

			if (thisSelected) {
				if (JOptionPane
						.showConfirmDialog(
								ProjectPanel.this,
										SwingUtil
												.createWrappedText(CommonString.MESSAGE_PROJECT_CONFIRM_DELETE
														.text())) == JOptionPane.OK_OPTION) {
					traySession.deleteRecord(getRecordID());
					// After the project is deleted, the panel is reset to an empty new record.
					newRecord();
				}
			} else if (records.size() > 0) {
				// Only the first selected record's type picks the dialog, and every record in the
				// list is then deleted. If that record is neither an Issue nor an Attachment,
				// nothing is deleted.
				Record record = session.getRecord(records.get(0));
				if (record instanceof Issue) {
					if (JOptionPane
							.showConfirmDialog(ProjectPanel.this,
									SwingUtil
											.createWrappedText(CommonString.MESSAGE_ISSUES_CONFIRM_DELETE
													.text())) == JOptionPane.OK_OPTION) {
						for (RecordID selectedRecordID : records) {
							traySession.deleteRecord(selectedRecordID);
						}
					}
				} else if (record instanceof Attachment) {
					if (JOptionPane
							.showConfirmDialog(ProjectPanel.this,
									SwingUtil
											.createWrappedText(CommonString.MESSAGE_ATTACHMENTS_CONFIRM_DELETE
													.text())) == JOptionPane.OK_OPTION) {
						for (RecordID selectedRecordID : records) {
							traySession.deleteRecord(selectedRecordID);
						}
					}
				}
			}
		}
	}

	/**
	 * Clearing discards edits by reloading the record from the session.
	 */
	protected void internalOnClear(boolean special) {
		onReload(special);
	}

	protected void internalOnReload(boolean special) {
		refreshView();
	}

	/**
	 * Returns -1 when the component is not currently one of the tabs.
	 */
	private int getTabComponentIndex(Component component) {
		return detailsTabbedPane.indexOfComponent(component);
	}

	/**
	 * Runs on every edit, through internalUpdateView. It syncs the subscription toggle, hides the
	 * toggle for new records, and for existing ones rebuilds the HTML captions of the visible tabs
	 * before the base class updates its own buttons.
	 */
	public void updateButtons() {
		final SystemConfiguration config = session.getConfiguration();
		Project project = session.getProject(getRecordID());
		if (session.isSubscribed(getRecordID())) {
			subscriptionButton.setSelected(true);

			SafeGUI.run(new Runnable() {
				
				public void run() {
					UICollection.setButton(subscriptionButton,
							UICollection.ButtonType.BUTTON_UNSUBSCRIBE);					
				}
				
			});
		} else {
			subscriptionButton.setSelected(false);

			SafeGUI.run(new Runnable() {

				public void run() {
					UICollection.setButton(subscriptionButton,
							UICollection.ButtonType.BUTTON_SUBSCRIBE);
				}
				
			});
		}

		if (project == null) {
			
			SafeGUI.run(new Runnable() {

				public void run() {
					subscriptionButton.setVisible(false);					
				}
				
			});
		} else {
			isChanged();

			// The toggle is shown only with the CREATE_OWN_SUBSCRIPTIONS permission and the
			// email-notification feature on.
			final boolean canSubscribe = session
					.hasCurrentPermission(Permission.CREATE_OWN_SUBSCRIPTIONS)
					&& session.getConfiguration()
							.useFeatureEmailNotifications();
			
			SafeGUI.run(new Runnable() {

				public void run() {
					subscriptionButton.setVisible(canSubscribe);
					subscriptionButton.setEnabled(true);					
				}
				
			});

			// Each caption starts with "<html>" so Swing renders the markup. The red bold asterisk
			// marks unsaved edits, and italics mark an empty tab.
			String tabText = "";

			String prefixText = "<html>";
			String changedText = "<span style=color:red><b>*</b></span>";
			final String tabReleaseText;
			final String tabIssueText;
			final String tabCommentText;
			final String tabAttachmentText;
			final String tabDescriptionText;

			tabText = "";
			// With 5 issues of which 2 are active, the caption is a blue bold "(2)" before the
			// issues label. With 0 issues it is the plain label in italics.
			int issueCount = issueListPanel.getRecordCount();
			int activeCount = issueListPanel.getActiveRecordCount();
			if (activeCount > 0) {
				tabText += "<span style=color:blue><b>(" + activeCount
						+ ")</b></span> "
						+ CommonString.TAB_PROJECT_ISSUES.text();
			} else {
				tabText += CommonString.TAB_PROJECT_ISSUES
						.text();
			}
			if (issueCount == 0) {
				tabText = "<i>" + tabText + "</i>";
			}
			tabIssueText = prefixText + tabText;
			final int issueTabIndex = getTabComponentIndex(tabIssuePanel);
			
			// Tab indices are computed before the GUI update, so a tab that is missing gives index
			// -1 here.
			SafeGUI.run(new Runnable() {

				public void run() {
					RecordPanel.setTabText(detailsTabbedPane, issueTabIndex,
							tabIssueText);		
				}
			});

			if (config
					.useFeatureReleases()) {
				tabText = "";
				int releaseCount = releaseListPanel.getRecordCount();
				int activeCount1 = releaseListPanel.getActiveRecordCount();
				if (activeCount1 > 0) {
					tabText += "<span style=color:blue><b>(" + activeCount1
							+ ")</b></span> "
							+ CommonString.TAB_PROJECT_RELEASES
									.text();
				} else {
					tabText += CommonString.TAB_PROJECT_RELEASES
							.text();
				}
				if (releaseCount == 0) {
					tabText = "<i>" + tabText + "</i>";
				}
				tabReleaseText = prefixText + tabText;
				final int releaseTabIndex = getTabComponentIndex(tabReleasePanel);
				
				SafeGUI.run(new Runnable() {

					public void run() {
						RecordPanel.setTabText(detailsTabbedPane, releaseTabIndex,
								tabReleaseText);		
					}
				});
			} 

			if (config.useComments()) {
				tabText = "";
				// A typed but unsaved comment adds the red asterisk. One comment gives "1 " plus
				// the singular label, 3 give "3 " plus the plural, and 0 gives the italic plural
				// label alone.
				int commentCount = commentsPanel.getCommentCount();
				if (commentsPanel.isCommentChanged()) {
					tabText += changedText;
				}
				if (commentCount > 0) {
					tabText += "" + commentCount
							+ " "
							+ ((commentCount > 1) ? CommonString.TAB_PROJECT_COMMENTS
									.text()
									: CommonString.TAB_PROJECT_COMMENT
											.text());
				} else {
					tabText += CommonString.TAB_PROJECT_COMMENTS
							.text();
				}
				if (commentCount == 0) {
					tabText = "<i>" + tabText + "</i>";
				}
				tabCommentText = prefixText + tabText;
				final int commentTabIndex = getTabComponentIndex(tabCommentsPanel);
				
				SafeGUI.run(new Runnable() {

					public void run() {
						RecordPanel.setTabText(detailsTabbedPane, commentTabIndex,
								tabCommentText);		
					}
				});
			} 

			if (config.useAttachments()) {
				tabText = "";
				// Uses the same counting rule as comments: the singular label for exactly one, the
				// plural otherwise, and italics when there are none.
				int attachmentCount = attachmentsPanel
						.getAttachmentCount();
				if (attachmentCount > 0) {
					tabText += "" + attachmentCount
							+ " "
							+ ((attachmentCount > 1) ? CommonString.TAB_PROJECT_ATTACHMENTS
									.text()
									: CommonString.TAB_PROJECT_ATTACHMENT
											.text());
				} else {
					tabText += CommonString.TAB_PROJECT_ATTACHMENTS
							.text();
				}
				if (attachmentCount == 0) {
					tabText = "<i>" + tabText + "</i>";
				}
				tabAttachmentText = prefixText + tabText;
				final int attachmentTabIndex = getTabComponentIndex(tabAttachmentsPanel);
				
				SafeGUI.run(new Runnable() {

					public void run() {
						RecordPanel.setTabText(detailsTabbedPane, attachmentTabIndex,
								tabAttachmentText);		
					}
				});
			} 
			
			tabText = "";
			// An empty description switches the caption to the no-description text in italics, and
			// a changed description adds the asterisk.
			int descriptionLength = descriptionArea.getText().length();
			if (descriptionArea.isTextChanged()) {
				tabText += changedText;
			}
			if (descriptionLength == 0) {
				tabText += CommonString.TAB_PROJECT_NO_DESCRIPTION.text();
			} else {
				tabText += CommonString.TAB_PROJECT_DESCRIPTION.text();
			}

			if (descriptionLength == 0) {
				tabText = "<i>" + tabText + "</i>";
			}

			tabDescriptionText = prefixText + tabText;
			final int descriptionTabIndex = getTabComponentIndex(tabDescriptionPanel);
			
			SafeGUI.run(new Runnable() {

				public void run() {
					RecordPanel.setTabText(detailsTabbedPane, descriptionTabIndex,
							tabDescriptionText);		
				}
			});
		}

		 // The base class runs last, after isChanged-based captions are set, so its buttons
		 // reflect the same state.
		 super.updateButtons();
	}

	/**
	 * For a loaded record, any editor, the pending comment or a custom field that differs from its
	 * original value counts as a change. For a new record, only the title counts, so filling other
	 * fields alone leaves the panel unchanged.
	 */
	public boolean isChanged() {
		Project project = session.getProject(getRecordID());
		boolean changed = false;
		if (project != null) {
			changed = changed || titleField.isTextChanged();
			changed = changed || descriptionArea.isTextChanged();
			changed = changed || parentProjectComboBox.isSelectionChanged();
			changed = changed || userComboBox.isSelectionChanged();
			changed = changed || priorityComboBox.isSelectionChanged();
			changed = changed || timeEstimateChooser.isTimeChanged();
			changed = changed || dueDateChooser.isDateChanged();
			changed = changed || stateComboBox.isSelectionChanged();
			if (stateComboBox.isSelectionChanged()) {
				stateComboBox.isSelectionChanged();
			}
			changed = changed || closedCheckBox.isSelectionChanged();
			changed = changed || typeComboBox.isSelectionChanged();
			changed = changed || commentsPanel.isCommentChanged();
			changed = changed || isCustomDataFieldChanged(typeComboBox
					.getSelectedType());
		} else {
			changed = changed || titleField.isTextChanged();
		}
		return changed;
	}

	/**
	 * A record is valid only when its title is non-empty; the length check does not trim, so a
	 * title of spaces passes.
	 */
	public boolean isDataValid() {
		boolean valid = true;
		valid = valid && titleField.getText().length() > 0;
		return valid;
	}

	/**
	 * Saving needs EDIT_PROJECTS, or ACCESS_PROJECTS combined with CREATE_COMMENTS, which is
	 * enough to save a new comment.
	 */
	public boolean canSave() {
		boolean canEditProject = session
				.hasCurrentPermission(Permission.EDIT_PROJECTS);
		canEditProject = canEditProject
				|| (session.hasCurrentPermission(Permission.ACCESS_PROJECTS) && session
						.hasCurrentPermission(Permission.CREATE_COMMENTS));

		return canEditProject;
	}

	/**
	 * Creating a record depends only on the CREATE_PROJECTS permission.
	 */
	public boolean canCreate() {
		boolean canCreateProject = session
				.hasCurrentPermission(Permission.CREATE_PROJECTS);
		return canCreateProject;
	}

	/**
	 * Deleting depends only on DELETE_PROJECTS, even when the selection holds issues or
	 * attachments.
	 */
	public boolean canDelete() {
		boolean canDeleteProject = session
				.hasCurrentPermission(Permission.DELETE_PROJECTS);
		return canDeleteProject;
	}
}
