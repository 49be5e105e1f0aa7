/*
 * Drives the tray's issue editor: one panel that either shows an existing issue loaded by record
 * ID or, when no issue is loaded, acts as a new-issue form seeded from an optional template or a
 * duplicated issue. internalInitializeContent builds the widgets and wires the listeners.
 * internalRefreshView copies record or template values into the widgets and stores them as each
 * widget's original value. internalLayoutView picks the visible fields and tabs from the selected
 * type and the configuration, and updateButtons recomputes button states and tab captions. Edits
 * are found by comparing each tracked widget with its original value; internalOnSave writes back
 * only changed fields or creates a new issue.
 */
package syrelor.client.view.widgets.tray;

import syrelor.client.controller.TrackerSession;
import syrelor.client.view.message.RecordEvents.DuplicateRecordEvent;
import syrelor.client.view.message.RecordEvents.SavedRecordEvent;
import syrelor.client.view.message.TrayViewEvents.SelectRecordEvent;
import syrelor.client.view.message.TrayViewEvents.ShowRecordEvent;
import syrelor.client.view.message.TrayViewEvents.StartTimerEvent;
import syrelor.client.view.message.TrayViewEvents.StopTimerEvent;
import syrelor.client.view.message.ViewEvent;
import syrelor.client.view.message.ViewListener;
import syrelor.client.view.tray.TrackerTraySession;
import syrelor.client.view.tray.menu.RecordMenu;
import syrelor.client.view.widgets.IssueTable;
import syrelor.client.view.widgets.RecordTable;
import syrelor.client.view.widgets.RecordTable.RecordTableModel;
import syrelor.client.view.widgets.list.FrequencyComboBox;
import syrelor.client.view.widgets.list.ImportanceComboBox;
import syrelor.client.view.widgets.list.IterationComboBox;
import syrelor.client.view.widgets.list.ProjectTreeComboBox;
import syrelor.client.view.widgets.list.ReleaseComboBox;
import syrelor.client.view.widgets.list.SeverityComboBox;
import syrelor.client.view.widgets.list.StateComboBox;
import syrelor.client.view.widgets.list.TypeComboBox;
import syrelor.client.view.widgets.list.UrgencyComboBox;
import syrelor.client.view.widgets.list.UserComboBox;
import syrelor.data.SystemConfiguration;
import syrelor.data.TrackerDataObject;
import syrelor.data.access.Permission;
import syrelor.data.id.RecordID;
import syrelor.data.record.Attachment;
import syrelor.data.record.Defect;
import syrelor.data.record.Frequency;
import syrelor.data.record.Impediment;
import syrelor.data.record.Importance;
import syrelor.data.record.Issue;
import syrelor.data.record.Iteration;
import syrelor.data.record.Project;
import syrelor.data.record.Record;
import syrelor.data.record.Release;
import syrelor.data.record.Severity;
import syrelor.data.record.State;
import syrelor.data.record.Story;
import syrelor.data.record.Support;
import syrelor.data.record.Task;
import syrelor.data.record.Template;
import syrelor.data.record.TestCase;
import syrelor.data.record.Time;
import syrelor.data.record.Topic;
import syrelor.data.record.Urgency;
import syrelor.data.record.User;
import syrelor.data.search.IssueSearch;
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
import syrelor.swing.UICollection.ButtonType;
import syrelor.util.ColorTableManager.Colors;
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
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class IssuePanel extends RecordPanel
{
	/**
	 * Session singleton used for record lookups, permission checks, configuration and saving;
	 * transient, so Java serialization of the panel skips it.
	 */
	private transient TrackerSession session = TrackerSession.getInstance();
	/**
	 * Tray-side session used for the work timer, record deletion and the tray view messenger.
	 */
	private transient TrackerTraySession traySession = TrackerTraySession.getInstance();
	/**
	 * Template whose name, description, type and project seed the new-issue form; null means no
	 * template. It is only read while no issue is loaded, and setTemplateID is the method that
	 * changes it and refreshes the form.
	 */
	private transient RecordID templateID = null;
	/**
	 * Only consulted when a DuplicateRecordEvent arrives: a panel built with true loads the
	 * duplicated issue's values into its new-issue form, others ignore the event.
	 */
	private boolean isCreationPanel = false;

	/**
	 * The flag is stored before initialize() so it is already set for anything initialize wires
	 * up, such as the view listener that reads it.
	 */
	public IssuePanel(boolean isCreationPanel)
	{
		this.isCreationPanel = isCreationPanel;
		initialize();
	}

	/**
	 * Toolbar buttons: timer and subscription appear only for a loaded issue, the template button
	 * only in new-issue mode, as updateButtons decides.
	 */
	private JToggleButton subscriptionButton;
	private JToggleButton timerButton;
	private JButton createTemplateButton;

	private JSlidingPane mainPanel;
	private JTrackedTextField titleField;
	private JScrollPane descriptionScrollPane;
	private JTrackedTextArea descriptionArea;
	private JPanel comboBoxPanel;
	private JPanel booleanPanel;
	private UserComboBox userComboBox;
	private ProjectTreeComboBox projectComboBox;
	/**
	 * Holds the issue's dependencies as comma-separated record numbers; parsed on save and checked
	 * by isDataValid.
	 */
	private JTrackedTextField dependencyTextField;
	private ImportanceComboBox priorityComboBox;
	private UrgencyComboBox urgencyComboBox;
	/**
	 * Used in place of urgencyComboBox when the configuration enables due-date urgency; both
	 * widgets exist, but only one is wrapped in labeledUrgency.
	 */
	private JDateChooser urgencyDateChooser;
	private SeverityComboBox severityComboBox;
	private FrequencyComboBox frequencyComboBox;
	private ReleaseComboBox releaseComboBox;
	private IterationComboBox iterationComboBox;
	private JTimeChooser timeEstimateChooser;
	private StateComboBox stateComboBox;
	private JTrackedCheckBox unitTestedCheckBox;
	private JTrackedCheckBox closedCheckBox;
	private TypeComboBox typeComboBox;

	/**
	 * Label-plus-editor wrappers that internalLayoutView places into comboBoxPanel, one per
	 * visible field.
	 */
	private JLabeledComponent labeledUser;
	private JLabeledComponent labeledProject;
	private JLabeledComponent labeledDependencies;
	private JLabeledComponent labeledPriority;
	private JLabeledComponent labeledUrgency;
	private JLabeledComponent labeledSeverity;
	private JLabeledComponent labeledFrequency;
	private JLabeledComponent labeledIteration;
	private JLabeledComponent labeledRelease;
	private JLabeledComponent labeledTimeEstimate;
	private JLabeledComponent labeledState;
	private JLabeledComponent labeledType;

	/**
	 * One panel per details tab; internalLayoutView adds or leaves out each tab, and updateButtons
	 * rewrites the captions.
	 */
	private JPanel tabDescriptionPanel;
	private JPanel tabSubTaskPanel;
	private JPanel tabCommentsPanel;
	private JPanel tabTimePanel;
	private JPanel tabAttachmentsPanel;
	private JPanel tabHistoryPanel;
	private JTabbedPane detailsTabbedPane;

	/**
	 * Table of the issues whose parent is the loaded record, filled by refreshSubTaskList.
	 */
	private IssueTable subTaskTable;
	/**
	 * Widgets of the quick-entry row under the sub-task table: sub-task type, title, and create
	 * button.
	 */
	private TypeComboBox newTypeComboBox;
	private JTextField newSubTaskTitle;
	private JButton newSubTaskButton;

	/**
	 * Sub-views for comments, time logs, attachments and history; each receives this panel in its
	 * constructor.
	 */
	private CommentsPanel commentsPanel;
	private TimeLogPanel timeLogPanel;
	private AttachmentsPanel attachmentsPanel;
	private HistoryPanel historyPanel;

	/**
	 * Creates every widget, lays out the sliding main panel, binds keyboard shortcuts and
	 * registers the listeners that keep buttons, layout and combo lists in step with edits and
	 * with view events.
	 */
	@Override
	protected void internalInitializeContent()
	{
		timerButton = new JToggleButton();
		subscriptionButton = new JToggleButton();
		createTemplateButton = new JButton();

		mainPanel = new JSlidingPane();
		titleField = new JTrackedTextField();
		descriptionScrollPane = new JScrollPane();
		descriptionArea = new JTrackedTextArea();
		comboBoxPanel = new JPanel(new GridBagLayout());
		booleanPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		userComboBox = new UserComboBox();
		projectComboBox = new ProjectTreeComboBox();
		dependencyTextField = new JTrackedTextField();
		priorityComboBox = new ImportanceComboBox();
		urgencyComboBox = new UrgencyComboBox();
		urgencyDateChooser = new JDateChooser();
		severityComboBox = new SeverityComboBox();
		frequencyComboBox = new FrequencyComboBox();
		iterationComboBox = new IterationComboBox();
		releaseComboBox = new ReleaseComboBox();
		timeEstimateChooser = new JTimeChooser();
		stateComboBox = new StateComboBox();
		unitTestedCheckBox = new JTrackedCheckBox();
		closedCheckBox = new JTrackedCheckBox();
		typeComboBox = new TypeComboBox();

		detailsTabbedPane = new JTabbedPane();
		tabDescriptionPanel = new JPanel(new GridBagLayout());
		tabSubTaskPanel = new JPanel(new GridBagLayout());
		tabCommentsPanel = new JPanel(new GridBagLayout());
		tabTimePanel = new JPanel(new GridBagLayout());
		tabAttachmentsPanel = new JPanel(new GridBagLayout());
		tabHistoryPanel = new JPanel(new GridBagLayout());

		commentsPanel = new CommentsPanel(this);
		attachmentsPanel = new AttachmentsPanel(this);
		timeLogPanel = new TimeLogPanel(this);
		// The sub-task table is built from the session configuration, so its columns follow the
		// configured features.
		subTaskTable = IssueTable.getSubTaskColumnsInstance(session.getConfiguration());
		newTypeComboBox = new TypeComboBox();
		newSubTaskTitle = new JTextField();
		newSubTaskButton = new JButton();
		historyPanel = new HistoryPanel(this);

		addButton(timerButton, 0);
		UICollection.setButton(timerButton, ButtonType.BUTTON_START_TIMER);
		// WHEN_IN_FOCUSED_WINDOW makes Ctrl+L work anywhere in the window; a key binding does not
		// click the button, so toggleTimerAction flips the selection itself before running
		// timerAction.
		timerButton.getInputMap(WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_L, InputEvent.CTRL_DOWN_MASK), "Timer");
		timerButton.getActionMap().put("Timer", toggleTimerAction);
		addButton(createTemplateButton, 0);
		UICollection.setButton(createTemplateButton, ButtonType.BUTTON_TEMPLATE_CREATE);
		// Ctrl+T runs saveTemplate directly, the same action the button's click listener runs.
		createTemplateButton.getInputMap(WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_T, InputEvent.CTRL_DOWN_MASK), "Template");
		createTemplateButton.getActionMap().put("Template", saveTemplate);
		addButton(subscriptionButton, 0);
		UICollection.setButton(subscriptionButton, ButtonType.BUTTON_SUBSCRIBE);
		// Ctrl+B toggles the subscription through toggleSubscriptionAction, which honours the
		// button's visibility and enabled state.
		subscriptionButton.getInputMap(WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_B, InputEvent.CTRL_DOWN_MASK), "Subscribe");
		subscriptionButton.getActionMap().put("Subscribe", toggleSubscriptionAction);

		// Sub-Tasks
		JPanel subTaskPanel = new JPanel();
		subTaskPanel.setOpaque(false);
		subTaskPanel.setLayout(new GridBagLayout());
		JScrollPane subTaskScrollPane = new JScrollPane();
		subTaskScrollPane.getViewport().setBackground(Colors.FIELD_COLOR.color());
		subTaskScrollPane.getViewport().add(subTaskTable);
		newSubTaskTitle = new JTextField();
		newSubTaskButton = new JButton();
		newSubTaskButton.setText(CommonString.BUTTON_RECORD_CREATE.text());
		// Row 1 is the table spanning three columns; row 2 is type, title and button, where the
		// title's weightx of 1 takes most spare width, the type gets 0.1 and the button none.
		subTaskPanel.add(subTaskScrollPane, new GridBagConstraints(1, 1, 3, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				new Insets(0, 0, 0, 0), 0, 0));
		subTaskPanel.add(newTypeComboBox, new GridBagConstraints(1, 2, 1, 1, 0.1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				new Insets(0, 0, 0, 1), 0, 0));
		subTaskPanel.add(newSubTaskTitle, new GridBagConstraints(2, 2, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				new Insets(0, 0, 0, 0), 0, 0));
		subTaskPanel.add(newSubTaskButton, new GridBagConstraints(3, 2, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				new Insets(0, 0, 0, 0), 0, 0));

		// Non-opaque tab panels let the coloured center panel show through.
		tabDescriptionPanel.setOpaque(false);
		tabCommentsPanel.setOpaque(false);
		tabTimePanel.setOpaque(false);
		tabHistoryPanel.setOpaque(false);
		tabSubTaskPanel.setOpaque(false);
		tabDescriptionPanel.add(descriptionScrollPane,
				new GridBagConstraints(1, 1, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(3, 3, 3, 3), 2, 2));
		tabCommentsPanel.add(commentsPanel,
				new GridBagConstraints(1, 1, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(3, 3, 3, 3), 2, 2));
		tabAttachmentsPanel.add(attachmentsPanel,
				new GridBagConstraints(1, 1, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(3, 3, 3, 3), 2, 2));
		tabTimePanel.add(timeLogPanel,
				new GridBagConstraints(1, 1, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(3, 3, 3, 3), 2, 2));
		tabHistoryPanel.add(historyPanel,
				new GridBagConstraints(1, 1, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(3, 3, 3, 3), 2, 2));
		tabSubTaskPanel.add(subTaskPanel,
				new GridBagConstraints(1, 1, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(3, 3, 3, 3), 2, 2));
		// Word wrapping keeps long descriptions inside the viewport with only vertical scrolling.
		descriptionScrollPane.getViewport().add(descriptionArea);
		descriptionArea.setLineWrap(true);
		descriptionArea.setWrapStyleWord(true);

		detailsTabbedPane.setTabPlacement(SwingConstants.TOP);

		JLabeledComponent labeledTitle = new JLabeledComponent<JComponent>(CommonString.LABEL_ISSUE_TITLE.text(), titleField,
				3);

		labeledUser = new JLabeledComponent<JComponent>(CommonString.LABEL_ISSUE_OWNER.text(), userComboBox, 3);

		labeledProject = new JLabeledComponent<JComponent>(CommonString.LABEL_ISSUE_PROJECT.text(), projectComboBox, 3);

		labeledDependencies = new JLabeledComponent<JComponent>(CommonString.LABEL_ISSUE_DEPENDENCIES.text(), dependencyTextField,
				3);

		labeledPriority = new JLabeledComponent<JComponent>(CommonString.LABEL_ISSUE_PRIORITY.text(), priorityComboBox, 3);

		// Which urgency editor is wrapped is chosen once here from the configuration;
		// internalRefreshView, internalOnSave and isRecordChanged make the same choice each time
		// they run.
		SystemConfiguration config = TrackerSession.getInstance().getConfiguration();
		if (config.useIssueUrgencyDueDate())
		{
			labeledUrgency = new JLabeledComponent<JComponent>(CommonString.LABEL_ISSUE_DUE_DATE.text(), urgencyDateChooser, 3);
		}
		else
		{
			labeledUrgency = new JLabeledComponent<JComponent>(CommonString.LABEL_ISSUE_URGENCY.text(), urgencyComboBox, 3);
		}

		labeledSeverity = new JLabeledComponent<JComponent>(CommonString.LABEL_ISSUE_SEVERITY.text(), severityComboBox, 3);
		labeledFrequency = new JLabeledComponent<JComponent>(CommonString.LABEL_ISSUE_FREQUENCY.text(), frequencyComboBox, 3);
		labeledIteration = new JLabeledComponent<JComponent>(CommonString.LABEL_ISSUE_ITERATION.text(), iterationComboBox, 3);
		labeledRelease = new JLabeledComponent<JComponent>(CommonString.LABEL_ISSUE_RELEASE.text(), releaseComboBox, 3);
		labeledTimeEstimate = new JLabeledComponent<JComponent>(CommonString.LABEL_ISSUE_ESTIMATE.text(), timeEstimateChooser, 3);
		labeledState = new JLabeledComponent<JComponent>(CommonString.LABEL_ISSUE_STATE.text(), stateComboBox, 3);
		labeledType = new JLabeledComponent<JComponent>(CommonString.LABEL_ISSUE_TYPE.text(), typeComboBox, 3);

		// Every field editor, including both urgency editors, is passed to matchSizes as one
		// group, with true, while the checkboxes below form a second group passed with false.
		JLabeledComponent.matchSizes(new Component[]
		{ titleField, userComboBox, projectComboBox, dependencyTextField, priorityComboBox, urgencyComboBox, urgencyDateChooser, severityComboBox,
				frequencyComboBox, iterationComboBox, releaseComboBox, timeEstimateChooser, stateComboBox, typeComboBox }, true);

		booleanPanel.setOpaque(false);
		// The checkbox row is limited to the user combo's preferred height so it occupies one
		// field row like the editors beside it; width may range from 20 to 1000.
		booleanPanel.setMaximumSize(new Dimension(1000, userComboBox.getPreferredSize().height));
		booleanPanel.setMinimumSize(new Dimension(20, userComboBox.getPreferredSize().height));

		unitTestedCheckBox.setBorder(new EmptyBorder(0, 3, 0, 3));
		closedCheckBox.setBorder(new EmptyBorder(0, 3, 0, 3));

		unitTestedCheckBox.setText(CommonString.LABEL_ISSUE_TESTED.text());
		closedCheckBox.setText(CommonString.LABEL_ISSUE_VERIFIED.text());

		booleanPanel.add(unitTestedCheckBox);
		booleanPanel.add(closedCheckBox);

		JLabeledComponent.matchSizes(new Component[]
		{ unitTestedCheckBox, closedCheckBox }, false);

		// The field grid goes in bottomPanel, the slidable part of mainPanel, while title and tabs
		// form the fixed central part.
		JPanel bottomPanel = new JPanel(new GridBagLayout());
		bottomPanel.add(comboBoxPanel,
				new GridBagConstraints(0, 3, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(3, 3, 3, 3), 2, 2));
		bottomPanel.setOpaque(false);

		JPanel centerPanel = new JPanel(new GridBagLayout());
		centerPanel.add(labeledTitle,
				new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(1, 3, 1, 3), 2, 2));
		centerPanel.add(detailsTabbedPane,
				new GridBagConstraints(0, 1, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(3, 3, 3, 3), 2, 2));
		centerPanel.setOpaque(false);

		// mainPanel shows centerPanel as its central component and bottomPanel as the slidable
		// one; internalLayoutView later resets the slidable size and keeps the expanded flag.
		mainPanel.setResizable(false);
		mainPanel.setBorderExpansion(true);
		mainPanel.setCentralComponent(centerPanel);
		mainPanel.setSlidableComponent(bottomPanel);
		mainPanel.setDividerLocation(2);

		// add action listeners and stuff
		timerButton.addActionListener(timerAction);
		// Mouse clicks on the timer and subscription buttons run timerAction and
		// subscriptionAction; the keyboard toggles above call these same actions.
		subscriptionButton.addActionListener(subscriptionAction);

		// Any insert, removal or attribute change in the four tracked text documents calls
		// updateView, so change markers and button enablement follow each keystroke.
		DocumentListener documentListener = new DocumentListener()
		{

			@Override
			public void insertUpdate(DocumentEvent e)
			{
				updateView();
			}

			@Override
			public void removeUpdate(DocumentEvent e)
			{
				updateView();
			}

			@Override
			public void changedUpdate(DocumentEvent e)
			{
				updateView();
			}
		};

		titleField.getDocument().addDocumentListener(documentListener);
		descriptionArea.getDocument().addDocumentListener(documentListener);
		newSubTaskTitle.getDocument().addDocumentListener(documentListener);
		dependencyTextField.getDocument().addDocumentListener(documentListener);

		// Every selection or value change calls updateView; a type change also relayouts the
		// fields and remaps the state to the same-named state of the new type.
		ActionListener actionListener = new ActionListener()
		{

			@Override
			public void actionPerformed(ActionEvent e)
			{
				updateView();
				if (e.getSource() == typeComboBox)
				{
					layoutView();

					// Example: state "Open" selected while switching from Story to Task; the name
					// "Open" is looked up for Task, and that ID becomes the new selection. With no
					// state selected, a null name is passed.
					State selectedState = session.getState(stateComboBox.getSelectedStateID());
					RecordID selectedStateID = session.getState(selectedState != null ? selectedState.getName() : null, typeComboBox
							.getSelectedType());
					refreshStateComboBox(stateComboBox, typeComboBox.getSelectedType(), selectedStateID);
				}
			}

		};

		createTemplateButton.addActionListener(saveTemplate);
		// A JTextField fires its action on Enter, so pressing Enter in the title box creates a
		// sub-task just like the button.
		newSubTaskTitle.addActionListener(newSubTask);
		newSubTaskButton.addActionListener(newSubTask);
		userComboBox.addActionListener(actionListener);
		projectComboBox.addActionListener(actionListener);
		dependencyTextField.addActionListener(actionListener);
		priorityComboBox.addActionListener(actionListener);
		urgencyComboBox.addActionListener(actionListener);
		urgencyDateChooser.addActionListener(actionListener);
		severityComboBox.addActionListener(actionListener);
		frequencyComboBox.addActionListener(actionListener);
		iterationComboBox.addActionListener(actionListener);
		releaseComboBox.addActionListener(actionListener);
		stateComboBox.addActionListener(actionListener);
		unitTestedCheckBox.addActionListener(actionListener);
		closedCheckBox.addActionListener(actionListener);
		typeComboBox.addActionListener(actionListener);
		commentsPanel.addActionListener(actionListener);
		attachmentsPanel.addActionListener(actionListener);
		timeEstimateChooser.addActionListener(actionListener);
		timeLogPanel.addActionListener(actionListener);
		attachmentsPanel.addActionListener(actionListener);

		centerPanel.setBackground(Colors.ISSUE_BACKGROUND.color());
		centerPanel.setBorder(TrayBorderFactory.createBorder(Colors.ISSUE_SHADE.color()));

		bottomPanel.setBackground(Colors.ISSUE_SHADE.color());
		bottomPanel.setBorder(TrayBorderFactory.createBorder(Colors.ISSUE_BACKGROUND.color()));

		setMainPanel(mainPanel);
		setTabbedPane(detailsTabbedPane);
		addDefaultButtons();
		// A type is preselected so the form has one before any refresh; isDataValid rejects a null
		// type.
		typeComboBox.setTypeList(session.getAvailableIssueTypes(), null);
		typeComboBox.setSelectedType(Story.TYPE);

		centerPanel.setOpaque(false);
		bottomPanel.setOpaque(false);
		mainPanel.setOpaque(false);

		// Custom fields come from the configuration; getCustomDataFields later filters them by
		// selected type.
		initializeCustomDataFields(config.getIssueCustomDataFields());

		// Timer start and stop only resync the buttons; a saved State, Iteration, Release, User or
		// Project refreshes the matching combo while keeping its current selection; a duplicated
		// issue fills the form on creation panels.
		ViewListener viewListener = new ViewListener()
		{

			@Override
			public void handleViewEvent(ViewEvent event)
			{
				if (event instanceof StartTimerEvent)
				{
					updateButtons();
				}
				else if (event instanceof StopTimerEvent)
				{
					updateButtons();
				}
				else if (event instanceof SavedRecordEvent)
				{
					SavedRecordEvent saved = (SavedRecordEvent) event;
					if (saved.record instanceof State)
					{
						refreshStateComboBox(stateComboBox, typeComboBox.getSelectedType(), stateComboBox.getSelectedStateID());
					}
					else if (saved.record instanceof Iteration)
					{
						refreshIterationComboBox(iterationComboBox, iterationComboBox.getSelectedIterationID());
					}
					else if (saved.record instanceof Release)
					{
						refreshReleaseComboBox(releaseComboBox, releaseComboBox.getSelectedReleaseID());
					}
					else if (saved.record instanceof User)
					{
						refreshUserComboBox(userComboBox, userComboBox.getSelectedUserID());
					}
					else if (saved.record instanceof Project)
					{
						refreshProjectComboBox(projectComboBox, projectComboBox.getSelectedProjectID());
					}
				}
				else if (event instanceof DuplicateRecordEvent)
				{
					DuplicateRecordEvent duplicate = (DuplicateRecordEvent) event;
					if (duplicate.record instanceof Issue)
					{
						if (isCreationPanel)
						{
							internalRefreshView((Issue) duplicate.record);
						}
					}
				}
			}

		};

		// The same listener is registered on the tray and session messengers, so events from
		// either reach this panel.
		traySession.getViewMessenger().addViewListener(viewListener);
		session.getSessionViewMessenger().addViewListener(viewListener);

		subTaskPanel.addMouseListener(popupListener);

		// Ctrl+Shift+N opens the sub-task tab and focuses the new title box, but only when
		// internalLayoutView has added that tab; indexOfComponent gives -1 otherwise.
		getInputMap(WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_N, InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK),
				"New Sub-Task");
		getActionMap().put("New Sub-Task", new AbstractAction()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				if (detailsTabbedPane.indexOfComponent(tabSubTaskPanel) != -1)
				{
					detailsTabbedPane.setSelectedComponent(tabSubTaskPanel);
					newSubTaskTitle.requestFocus();
				}
			}
		});

		// Ctrl+E likewise opens the sub-task tab and focuses the new sub-task title, again only if
		// the tab is present.
		getInputMap(WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_E, InputEvent.CTRL_DOWN_MASK), "Sub-Task Edit Mode");
		getActionMap().put("Sub-Task Edit Mode", new AbstractAction()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				if (detailsTabbedPane.indexOfComponent(tabSubTaskPanel) != -1)
				{
					detailsTabbedPane.setSelectedComponent(tabSubTaskPanel);
					newSubTaskTitle.requestFocus();
				}
			}
		});
	}

	/**
	 * Listen for popup trigger on sub-task panel
	 */
	private transient MouseListener popupListener = new MouseListener()
	{

		// Popup triggers are checked on click, press and release because Swing platforms differ on
		// which mouse event reports isPopupTrigger.
		@Override
		public void mouseClicked(MouseEvent e)
		{
			handlePopup(e);
		}

		@Override
		public void mouseEntered(MouseEvent e)
		{

		}

		@Override
		public void mouseExited(MouseEvent e)
		{

		}

		@Override
		public void mousePressed(MouseEvent e)
		{
			handlePopup(e);

		}

		@Override
		public void mouseReleased(MouseEvent e)
		{
			handlePopup(e);

		}

		// Opens a RecordMenu for the row under the pointer; a click outside any row (rowAtPoint
		// gives -1) does nothing.
		public void handlePopup(MouseEvent e)
		{
			if (e.isPopupTrigger())
			{
				int clickRow = subTaskTable.rowAtPoint(e.getPoint());
				if (clickRow >= 0)
				{
					int selectedRow = subTaskTable.getSelectedRow();
					// If the clicked row is not already the single selection it becomes the only
					// selected row: with rows 2 and 5 selected, a right-click on 5 leaves only 5
					// selected.
					if (clickRow != selectedRow || subTaskTable.getSelectedRowCount() > 1)
					{
						subTaskTable.getSelectionModel().setSelectionInterval(clickRow, clickRow);
					}

					// The view row is mapped through mapOriginalRow to the model row before
					// reading its record ID, so sorting the table does not pick the wrong record.
					RecordID recordID = subTaskTable.getRecordTableModel().getRecordID(subTaskTable.mapOriginalRow(clickRow));
					RecordMenu menu = new RecordMenu(IssuePanel.this, recordID);
					menu.show(e.getComponent(), e.getX(), e.getY());
				}
			}
		}

	};

	/**
	 * Counts setTemplateID calls in progress; while above zero, a nested call is only let through
	 * when it names a different, non-null template.
	 */
	private int refreshTemplateCount = 0;

	/**
	 * Switches the new-issue form to a template and refreshes it. Returns true when the template
	 * is applied or was already current; returns false when the user declines, cancels or closes
	 * the confirm dialog, or when a nested call is blocked.
	 */
	public boolean setTemplateID(RecordID templateID)
	{

		// Example: with the counter at 1, a nested call with the current ID or with null skips to
		// return false, while a different non-null ID proceeds.
		if (refreshTemplateCount == 0 || (templateID != null && !templateID.equals(this.templateID)))
		{
			refreshTemplateCount++;
			try
			{
				// Both null or both equal means nothing changes, so true is returned without a
				// refresh.
				if (templateID == null && this.templateID == null)
				{
					return true;
				}
				if (templateID != null && this.templateID != null && templateID.equals(this.templateID))
				{
					return true;
				}

				// Replacing the form would discard unsaved edits, so the user confirms first; a
				// closed dialog matches none of the branches and ends with false.
				if (isChanged())
				{
					int result = JOptionPane.showConfirmDialog(this, SwingUtil.createWrappedText(CommonString.MESSAGE_TEMPLATE_CONFIRM_CHANGE.text()));
					if (result == JOptionPane.NO_OPTION)
					{
						return false;
					}
					else if (result == JOptionPane.YES_OPTION)
					{
						// The field is assigned before refreshView because internalRefreshView
						// reads templateID to find the template.
						this.templateID = templateID;
						refreshView();
						return true;
					}
					else if (result == JOptionPane.CANCEL_OPTION)
					{
						return false;
					}
				}
				else
				{
					this.templateID = templateID;
					refreshView();
					return true;
				}
			}
			finally
			{
				// The finally block lowers the counter on every return path, including exceptions
				// from refreshView.
				refreshTemplateCount--;
			}
		}
		return false;
	}

	/**
	 * Returns the records the toolbar acts on: by default a one-element list holding this issue's
	 * ID (null in new-issue mode), replaced by the non-empty selection of the visible sub-task,
	 * time or attachment tab. Example: two time logs selected on the time tab gives those two IDs.
	 */
	private List<RecordID> getSelectedRecords()
	{
		List<RecordID> records = new ArrayList<RecordID>();
		records.add(getRecordID());
		if (detailsTabbedPane.getSelectedComponent() == tabSubTaskPanel)
		{
			List<RecordID> selectedRecords = subTaskTable.getSelectedRecords();
			if (selectedRecords != null && selectedRecords.size() > 0)
			{
				records = selectedRecords;
			}
		}
		else if (detailsTabbedPane.getSelectedComponent() == tabTimePanel)
		{
			List<RecordID> selectedRecords = timeLogPanel.getSelectedRecords();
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

	public RecordID getTemplateID()
	{
		return templateID;
	}

	@Override
	protected void internalRefreshView()
	{
		internalRefreshView(null);
	}

	/**
	 * Reloads the panel: with a cached issue for the current record ID it shows that issue,
	 * otherwise it builds the new-issue form from the template and, when given, from
	 * templateIssue, whose values are only used in the new-issue branch.
	 */
	protected void internalRefreshView(final Issue templateIssue)
	{
		final SystemConfiguration config = session.getConfiguration();
		boolean enabled = false;

		Issue loadedIssue = null;
		// The issue is only fetched when loadRecordCache succeeds; otherwise the panel falls
		// through to new-issue mode.
		if (session.loadRecordCache(getRecordID()))
		{
			loadedIssue = session.getIssue(getRecordID());
		}
		final Issue issue = loadedIssue;

		// Before either branch, the time units and the hours per day are set on the estimate
		// chooser and each list combo is reset with its "none" entry text.
		SafeGUI.run(new Runnable()
		{
			@Override
			public void run()
			{

				timeEstimateChooser.setMinuteVisible(true);
				timeEstimateChooser.setHourVisible(true);
				timeEstimateChooser.setDayVisible(true);
				timeEstimateChooser.setHoursInDay(config.getHoursInDay());

				priorityComboBox.setImportanceList(CommonString.IMPORTANCE_LIST_NONE.text());
				urgencyComboBox.setUrgencyList(CommonString.URGENCY_LIST_NONE.text());
				severityComboBox.setSeverityList(CommonString.SEVERITY_LIST_NONE.text());
				frequencyComboBox.setFrequencyList(CommonString.FREQUENCY_LIST_NONE.text());
			}
		});

		if (issue != null)
		{
			// Sub-task creation needs both create and edit-details permission; the result only
			// controls the quick-entry row's visibility.
			boolean canCreateIssues = session.hasCurrentPermission(Permission.CREATE_ISSUES)
					&& session.hasCurrentPermission(Permission.EDIT_ISSUE_DETAILS);

			// Access is attached before the canWriteField checks further down, which decide per
			// field whether the editor is writable.
			issue.setTrackerDataObjectAccess(session.getAccess(issue.getID()));

			setCreateButton(ButtonType.BUTTON_CREATE);
			setDeleteButton(ButtonType.BUTTON_DELETE);
			// The comment and attachment inputs are reset so leftovers from the previously shown
			// record are not carried over.
			commentsPanel.resetComment();
			attachmentsPanel.resetAttachmentFile();

			refreshSubTaskList();

			setRecordID(issue.getID());

			enabled = true;

			// Each feature-gated combo is refreshed with the issue's value only when the feature
			// is on.
			if (config.useIssueStates())
			{
				refreshStateComboBox(stateComboBox, issue.getType(), session.getRecordState(issue.getID()));
			}

			if (config.useFeatureIterations())
			{
				refreshIterationComboBox(iterationComboBox, issue.getIterationID());
			}

			if (config.useFeatureReleases())
			{
				refreshReleaseComboBox(releaseComboBox, issue.getReleaseID());
			}

			if (config.useFeatureProjects())
			{
				refreshProjectComboBox(projectComboBox, issue.getProjectID());
			}

			refreshCustomDataFields(issue, issue.canWriteField(Record.RECORD_CUSTOM_DATA));

			refreshUserComboBox(userComboBox, issue.getUserID());
			// The label is the type's text, " #", and the issue number; issue number 42 gives the
			// type name followed by " #42".
			setRecordLabel(issue.getType().string().text() + " #" + Integer.toString(issue.getIssueID().getNumber()));
			setRecordIcon(issue != null ? issue.getType().image().imageIcon() : null);

			// Each widget receives the value and the same value as its original, so isChanged
			// reports false right after loading.
			SafeGUI.run(new Runnable()
			{
				@Override
				public void run()
				{
					mainPanel.setVisible(true);
					titleField.setText(issue.getName());
					titleField.setOriginalText(issue.getName());

					// A null description is shown as an empty string, keeping text and original
					// equal so it does not count as an edit.
					String description = issue.getDescription() == null ? "" : issue.getDescription();
					descriptionArea.setText(description);
					descriptionArea.setOriginalText(description);

					if (config.useIssueImportance())
					{
						priorityComboBox.setSelectedImportance(issue.getImportance());
						priorityComboBox.setOriginalSelectedImportance(issue.getImportance());
					}

					if (config.useIssueUrgency())
					{
						if (config.useIssueUrgencyDueDate())
						{
							urgencyDateChooser.setDate(issue.getUrgency());
							urgencyDateChooser.setOriginalDate(issue.getUrgency());
						}
						else
						{
							// The stored urgency date is converted by Urgency.lookupUrgency into a
							// combo entry; on save the entry's getDate is written back.
							urgencyComboBox.setSelectedUrgency(Urgency.lookupUrgency(issue.getUrgency()));
							urgencyComboBox.setOriginalSelectedUrgency(Urgency.lookupUrgency(issue.getUrgency()));
						}
					}

					typeComboBox.setSelectedType(issue.getType());
					typeComboBox.setOriginalSelectedType(issue.getType());

					if (config.useIssueUnitTested())
					{
						unitTestedCheckBox.setSelected(issue.isUnitTested());
						unitTestedCheckBox.setOriginalSelection(issue.isUnitTested());
					}

					closedCheckBox.setSelected(issue.isClosed());
					closedCheckBox.setOriginalSelection(issue.isClosed());

					// Only defects carry severity and frequency; for other types both combos and
					// their originals are cleared so values from a previously shown defect do not
					// stay.
					if (issue instanceof Defect)
					{
						Defect defect = (Defect) issue;
						if (config.useDefectFrequency())
						{
							frequencyComboBox.setSelectedFrequency(defect.getFrequency());
							frequencyComboBox.setOriginalSelectedFrequency(defect.getFrequency());
						}
						if (config.useDefectSeverity())
						{
							severityComboBox.setSelectedSeverity(defect.getSeverity());
							severityComboBox.setOriginalSelectedSeverity(defect.getSeverity());
						}
					}
					else
					{
						frequencyComboBox.setSelectedFrequency(null);
						severityComboBox.setSelectedSeverity(null);
						frequencyComboBox.setOriginalSelectedFrequency(null);
						severityComboBox.setOriginalSelectedSeverity(null);
					}

					timeEstimateChooser.setTime(issue.getTimeEstimate());
					timeEstimateChooser.setOriginalTime(issue.getTimeEstimate());

					// Dependencies are joined by commas with no spaces, so three dependencies give
					// their three toString values separated by two commas, the format the save
					// parser splits again.
					String dependencyText = "";
					if (issue.getDependencies() != null)
					{
						int dependencyCount = issue.getDependencies().size();
						for (int i = 0; i < dependencyCount; i++)
						{
							if (i > 0)
							{
								dependencyText = dependencyText + ",";
							}
							dependencyText = dependencyText + issue.getDependencies().get(i).toString();
						}
					}
					dependencyTextField.setText(dependencyText);
					dependencyTextField.setOriginalText(dependencyText);

					// Editability follows the issue's per-field write rights; both urgency editors
					// follow the same urgency field.
					typeComboBox.setEnabled(issue.canWriteField(TrackerDataObject.DATA_TYPE));
					titleField.setEditable(issue.canWriteField(Record.RECORD_NAME));
					descriptionArea.setEditable(issue.canWriteField(Issue.ISSUE_DESCRIPTION));
					userComboBox.setEnabled(issue.canWriteField(Issue.ISSUE_USER_ID));
					projectComboBox.setEnabled(issue.canWriteField(Issue.ISSUE_PROJECT_ID));
					dependencyTextField.setEnabled(issue.canWriteField(Issue.ISSUE_DEPENDENCIES));
					priorityComboBox.setEnabled(issue.canWriteField(Issue.ISSUE_IMPORTANCE));
					urgencyComboBox.setEnabled(issue.canWriteField(Issue.ISSUE_URGENCY));
					urgencyDateChooser.setEnabled(issue.canWriteField(Issue.ISSUE_URGENCY));
					iterationComboBox.setEnabled(issue.canWriteField(Issue.ISSUE_ITERATION_ID));
					releaseComboBox.setEnabled(issue.canWriteField(Issue.ISSUE_RELEASE_ID));
					severityComboBox.setEnabled(issue.canWriteField(Defect.ISSUE_SEVERITY));
					frequencyComboBox.setEnabled(issue.canWriteField(Defect.ISSUE_FREQUENCY));
					stateComboBox.setEnabled(issue.canWriteField(Issue.ISSUE_STATE));
					unitTestedCheckBox.setEnabled(issue.canWriteField(Issue.ISSUE_UNIT_TESTED));
					closedCheckBox.setEnabled(issue.canWriteField(Issue.ISSUE_CLOSED));
					timeEstimateChooser.setEnabled(issue.canWriteField(Issue.ISSUE_TIME_ESTIMATE));

					// The sub-task type keeps the user's previous choice across refreshes; when
					// none is selected, the first available sub-task type is used.
					TrackerDataObject.Type selectedType = newTypeComboBox.getSelectedType();
					if (selectedType == null)
					{
						selectedType = session.getAvailableSubTaskTypes()[0];
					}

					newTypeComboBox.setTypeList(session.getAvailableSubTaskTypes(), null);
					newTypeComboBox.setSelectedType(selectedType);
					newTypeComboBox.setVisible(canCreateIssues);
					newSubTaskTitle.setVisible(canCreateIssues);
					newSubTaskButton.setVisible(canCreateIssues);
				}
			});
		}
		else
		{
			// New-issue mode: permissions decide whether the form is shown and which template
			// buttons appear.
			boolean canCreateIssue = session.hasCurrentPermission(Permission.CREATE_ISSUES);
			boolean canCreateTemplates = session.hasCurrentPermission(Permission.CREATE_TEMPLATES);
			boolean canEditTemplates = session.hasCurrentPermission(Permission.EDIT_TEMPLATES);

			Template template = null;
			// An unknown or absent template ID yields an empty Template carrying the selected
			// type, and the button offers to create a template; an existing one switches it to
			// save.
			if (templateID != null)
			{
				template = session.getTemplate(templateID);
			}

			if (template == null)
			{
				template = new Template();
				template.setIssueType(typeComboBox.getSelectedType());
				SafeGUI.run(new Runnable()
				{
					@Override
					public void run()
					{
						UICollection.setButton(createTemplateButton, ButtonType.BUTTON_TEMPLATE_CREATE);
					}
				});
			}
			else
			{
				SafeGUI.run(new Runnable()
				{
					@Override
					public void run()
					{
						UICollection.setButton(createTemplateButton, ButtonType.BUTTON_TEMPLATE_SAVE);
					}
				});
			}

			setCreateButton(ButtonType.BUTTON_CREATE_ISSUE);
			setDeleteButton(ButtonType.BUTTON_DELETE_TEMPLATE);

			// New issues default to the first state of the selected type, the current user and no
			// iteration or release, with the project taken from the template.
			refreshStateComboBox(stateComboBox, typeComboBox.getSelectedType(), session.getFirstState(typeComboBox.getSelectedType()));
			refreshIterationComboBox(iterationComboBox, null);
			refreshReleaseComboBox(releaseComboBox, null);
			refreshProjectComboBox(projectComboBox, template.getProjectID());
			// Custom fields get no issue and are writable when the user may create issues.
			refreshCustomDataFields(null, session.hasCurrentPermission(Permission.CREATE_ISSUES));
			refreshUserComboBox(userComboBox, session.getCurrentUserID());
			// The label shows the template name, or the new-issue text without a template.
			setRecordLabel(templateID != null ? template.getName() : CommonString.LABEL_ISSUE_NEW.text());
			// A null record ID keeps every later lookup (layout, buttons, save, delete) in
			// new-issue mode.
			setRecordID(null);

			final Template loadedTemplate = template;

			SafeGUI.run(new Runnable()
			{
				@Override
				public void run()
				{
					// The form stays hidden unless the user may create issues or create or edit
					// templates.
					mainPanel.setVisible(canCreateIssue || canCreateTemplates || canEditTemplates);

					// A duplicated issue's values are set without touching the originals, which
					// the shared block below takes from the template, so the copied values count
					// as edits against the template baseline.
					if (templateIssue != null)
					{
						if (config.useIssueStates())
						{
							refreshStateComboBox(stateComboBox, templateIssue.getType(),
									session.getState(templateIssue.getState(), templateIssue.getType()));
						}

						if (config.useFeatureIterations())
						{
							refreshIterationComboBox(iterationComboBox, templateIssue.getIterationID());
						}

						if (config.useFeatureReleases())
						{
							refreshReleaseComboBox(releaseComboBox, templateIssue.getReleaseID());
						}

						if (config.useFeatureProjects())
						{
							refreshProjectComboBox(projectComboBox, templateIssue.getProjectID());
						}

						refreshUserComboBox(userComboBox, templateIssue.getUserID());

						typeComboBox.setSelectedType(templateIssue.getType());
						titleField.setText(templateIssue.getName());
						descriptionArea.setText(templateIssue.getDescription());
						priorityComboBox.setSelectedImportance(templateIssue.getImportance());

						if (config.useIssueUrgencyDueDate())
						{
							urgencyDateChooser.setDate(templateIssue.getUrgency());
						}
						else
						{
							urgencyComboBox.setSelectedUrgency(Urgency.lookupUrgency(templateIssue.getUrgency()));
						}

						if (templateIssue instanceof Defect)
						{
							Defect templateDefect = (Defect) templateIssue;
							severityComboBox.setSelectedSeverity(templateDefect.getSeverity());
							frequencyComboBox.setSelectedFrequency(templateDefect.getFrequency());
						}
						else
						{
							severityComboBox.setSelectedSeverity(null);
							frequencyComboBox.setSelectedFrequency(null);
						}
						timeEstimateChooser.setTime(templateIssue.getTimeEstimate());
					}
					else
					{
						// Without a duplicate the form shows the template's name, description and
						// type, and clears the classification fields and the estimate.
						titleField.setText(loadedTemplate.getName());
						descriptionArea.setText(loadedTemplate.getDescription());
						priorityComboBox.setSelectedImportance(null);
						if (config.useIssueUrgencyDueDate())
						{
							urgencyDateChooser.setDate(null);
						}
						else
						{
							urgencyComboBox.setSelectedUrgency(null);
						}
						severityComboBox.setSelectedSeverity(null);
						frequencyComboBox.setSelectedFrequency(null);
						typeComboBox.setSelectedType(loadedTemplate.getIssueType());
						timeEstimateChooser.setTime(null);
					}

					// Originals come from the template (or null), so an unedited template-seeded
					// form reports no change and the template button stays disabled.
					titleField.setOriginalText(loadedTemplate.getName());
					descriptionArea.setOriginalText(loadedTemplate.getDescription());
					priorityComboBox.setOriginalSelectedImportance(null);
					urgencyComboBox.setOriginalSelectedUrgency(null);
					urgencyDateChooser.setOriginalDate(null);
					severityComboBox.setOriginalSelectedSeverity(null);
					frequencyComboBox.setOriginalSelectedFrequency(null);
					timeEstimateChooser.setOriginalTime(null);
					dependencyTextField.setText("");
					dependencyTextField.setOriginalText("");
					typeComboBox.setOriginalSelectedType(loadedTemplate.getIssueType());

					// In new-issue mode editability follows four permission groups:
					// classification, details, assignment, and completion.
					typeComboBox.setEnabled(session.hasCurrentPermission(Permission.EDIT_ISSUE_CLASSIFICATION));
					priorityComboBox.setEnabled(session.hasCurrentPermission(Permission.EDIT_ISSUE_CLASSIFICATION));
					urgencyComboBox.setEnabled(session.hasCurrentPermission(Permission.EDIT_ISSUE_CLASSIFICATION));
					urgencyDateChooser.setEnabled(session.hasCurrentPermission(Permission.EDIT_ISSUE_CLASSIFICATION));
					severityComboBox.setEnabled(session.hasCurrentPermission(Permission.EDIT_ISSUE_CLASSIFICATION));
					frequencyComboBox.setEnabled(session.hasCurrentPermission(Permission.EDIT_ISSUE_CLASSIFICATION));

					titleField.setEditable(session.hasCurrentPermission(Permission.EDIT_ISSUE_DETAILS));
					descriptionArea.setEditable(session.hasCurrentPermission(Permission.EDIT_ISSUE_DETAILS));
					projectComboBox.setEnabled(session.hasCurrentPermission(Permission.EDIT_ISSUE_DETAILS));
					timeEstimateChooser.setEnabled(session.hasCurrentPermission(Permission.EDIT_ISSUE_DETAILS));

					userComboBox.setEnabled(session.hasCurrentPermission(Permission.EDIT_ISSUE_ASSIGNMENT));
					iterationComboBox.setEnabled(session.hasCurrentPermission(Permission.EDIT_ISSUE_ASSIGNMENT));
					releaseComboBox.setEnabled(session.hasCurrentPermission(Permission.EDIT_ISSUE_ASSIGNMENT));

					stateComboBox.setEnabled(session.hasCurrentPermission(Permission.EDIT_ISSUE_COMPLETION));
					unitTestedCheckBox.setEnabled(session.hasCurrentPermission(Permission.EDIT_ISSUE_COMPLETION));
					closedCheckBox.setEnabled(session.hasCurrentPermission(Permission.EDIT_ISSUE_COMPLETION));
					dependencyTextField.setEnabled(session.hasCurrentPermission(Permission.EDIT_ISSUE_COMPLETION));

					// The sub-task entry row is hidden because a new issue has no record yet to
					// act as the parent.
					newTypeComboBox.setVisible(false);
					newSubTaskTitle.setVisible(false);
					newSubTaskButton.setVisible(false);
				}
			});
		}

		// The time log is refreshed now, the other sub-views through lazyRefreshView.
		timeLogPanel.refreshView();

		commentsPanel.lazyRefreshView();
		attachmentsPanel.lazyRefreshView();
		historyPanel.lazyRefreshView();
	}

	/**
	 * Holds the selection listener currently attached to the sub-task table so refreshSubTaskList
	 * can detach it before attaching a fresh one, keeping exactly one attached.
	 */
	private java.util.List<ListSelectionListener> selectionListeners = new ArrayList<ListSelectionListener>();

	/**
	 * Searches for the issues whose parent is the current record and loads them into the table;
	 * with no record loaded nothing is searched and the table keeps its rows.
	 */
	protected void refreshSubTaskList()
	{
		if (getRecordID() != null)
		{
			IssueSearch subTaskSearch = new IssueSearch();
			subTaskSearch.setParentIssueID(getRecordID());
			final java.util.List<RecordID> subTasks = session.findRecords(subTaskSearch);

			SafeGUI.run(new Runnable()
			{
				@Override
				public void run()
				{
					subTaskTable.setRecordList(subTasks);
					subTaskTable.getRecordTableModel().setEditable(true);

					for (ListSelectionListener listener : selectionListeners)
					{
						subTaskTable.getSelectionModel().removeListSelectionListener(listener);
					}

					selectionListeners.clear();
					selectionListeners.add(createListSelectionListener(subTaskTable));

					for (ListSelectionListener listener : selectionListeners)
					{
						subTaskTable.getSelectionModel().addListSelectionListener(listener);
					}
				}
			});
		}
	}

	/**
	 * Rebuilds the field grid and the tab set for the selected type and the configuration,
	 * restoring the previously selected tab when it is still present.
	 */
	@Override
	protected void internalLayoutView()
	{
		final Issue issue = session.getIssue(getRecordID());
		final SystemConfiguration configuration = session.getConfiguration();

		comboBoxPanel.removeAll();

		final Component selectedTab = detailsTabbedPane.getSelectedComponent();
		detailsTabbedPane.removeAll();

		SafeGUI.run(new Runnable()
		{
			@Override
			public void run()
			{
				boolean showSubTasks = false;
				boolean showComments = false;
				boolean showAttachments = false;
				boolean showTimeLog = false;
				boolean showHistory = false;

				boolean showUser = false;
				boolean showProject = false;
				boolean showDependencies = false;
				boolean showType = false;
				boolean showImportance = false;
				boolean showUrgency = false;
				boolean showState = false;
				boolean showIteration = false;
				boolean showRelease = false;
				boolean showEstimate = false;

				boolean showUnitTested = false;
				boolean showVerified = false;

				boolean showSeverity = false;
				boolean showFrequency = false;

				// Layout follows the type chosen in the combo, not the stored type, so switching
				// type previews the new field set before saving; a sub-task also needs the stored
				// issue to be a Task with a parent.
				if (issue != null)
				{
					boolean isSubTask = (typeComboBox.getSelectedType() == Task.TYPE) && issue instanceof Task
							&& ((Task) issue).getParentIssueID() != null;
					boolean isDefect = typeComboBox.getSelectedType() == Defect.TYPE;
					boolean isSupport = typeComboBox.getSelectedType() == Support.TYPE;
					boolean isTopic = typeComboBox.getSelectedType() == Topic.TYPE;
					boolean isTestCase = typeComboBox.getSelectedType() == TestCase.TYPE;
					boolean isImpediment = typeComboBox.getSelectedType() == Impediment.TYPE;

					// && binds tighter than ||, so standard means a Task that is not a sub-task,
					// or a Story.
					boolean isStandard = typeComboBox.getSelectedType() == Task.TYPE && !isSubTask || typeComboBox.getSelectedType() == Story.TYPE;

					// Support, test case, impediment and topic share the standard layout; defects
					// add severity and frequency; with no type matched, every flag stays false.
					if (isStandard || isSupport || isTestCase || isImpediment || isTopic)
					{
						showSubTasks = configuration.useSubTasks();
						showComments = configuration.useComments();
						showAttachments = configuration.useAttachments();
						showTimeLog = configuration.useFeatureTimeTracking();
						showHistory = true;

						showUser = configuration.useIssueUser();
						showProject = configuration.useFeatureProjects();
						showType = true;
						showImportance = configuration.useIssueImportance();
						showUrgency = configuration.useIssueUrgency();
						showState = configuration.useIssueStates();
						showIteration = configuration.useFeatureIterations();
						showRelease = configuration.useFeatureReleases();
						showEstimate = configuration.useIssueTimeEstimate();
						showDependencies = configuration.useIssueDependencies();

						showUnitTested = configuration.useIssueUnitTested();
						showVerified = true;
					}
					else if (isDefect)
					{
						showSubTasks = configuration.useSubTasks();
						showComments = configuration.useComments();
						showAttachments = configuration.useAttachments();
						showTimeLog = configuration.useFeatureTimeTracking();
						showHistory = true;

						showUser = configuration.useIssueUser();
						showProject = configuration.useFeatureProjects();
						showType = true;
						showSeverity = configuration.useDefectSeverity();
						showImportance = configuration.useIssueImportance();
						showUrgency = configuration.useIssueUrgency();
						showState = configuration.useIssueStates();
						showFrequency = configuration.useDefectFrequency();
						showIteration = configuration.useFeatureIterations();
						showRelease = configuration.useFeatureReleases();
						showEstimate = configuration.useIssueTimeEstimate();
						showDependencies = configuration.useIssueDependencies();

						showUnitTested = configuration.useIssueUnitTested();
						showVerified = true;
					}
					else if (isSubTask)
					{
						// Sub-tasks get no sub-task tab and no type field, and project,
						// importance, urgency, state, iteration and release appear only when
						// complete sub-task data is configured.
						showSubTasks = false;
						showComments = configuration.useComments();
						showAttachments = configuration.useAttachments();
						showTimeLog = configuration.useFeatureTimeTracking();
						showHistory = true;

						showUser = configuration.useIssueUser();
						showProject = configuration.useSubTaskCompleteData() && configuration.useFeatureProjects();
						showImportance = configuration.useSubTaskCompleteData() && configuration.useIssueImportance();
						showUrgency = configuration.useSubTaskCompleteData() && configuration.useIssueUrgency();
						showState = configuration.useSubTaskCompleteData() && configuration.useIssueStates();
						showIteration = configuration.useSubTaskCompleteData() && configuration.useFeatureIterations();
						showRelease = configuration.useSubTaskCompleteData() && configuration.useFeatureReleases();
						showEstimate = configuration.useIssueTimeEstimate();
						showDependencies = configuration.useIssueDependencies();

						showUnitTested = configuration.useIssueUnitTested();
						showVerified = true;
					}
				}
				else
				{
					// New-issue mode shows no tabs besides the always-added description tab, and
					// showUnitTested and showVerified stay false, so the checkbox row is left out.
					boolean isDefect = typeComboBox.getSelectedType() == Defect.TYPE;
					boolean isSupport = typeComboBox.getSelectedType() == Support.TYPE;
					boolean isTestCase = typeComboBox.getSelectedType() == TestCase.TYPE;
					boolean isImpediment = typeComboBox.getSelectedType() == Impediment.TYPE;
					boolean isTopic = typeComboBox.getSelectedType() == Topic.TYPE;

					// Every non-defect type, including a null selection, takes the standard branch
					// here.
					boolean isStandard = !isDefect;

					if (isStandard)
					{
						showUser = configuration.useIssueUser();
						showProject = configuration.useFeatureProjects();
						showType = true;
						showImportance = configuration.useIssueImportance();
						showUrgency = configuration.useIssueUrgency();
						showState = configuration.useIssueStates();
						showIteration = configuration.useFeatureIterations();
						showRelease = configuration.useFeatureReleases();
						showDependencies = configuration.useIssueDependencies();
						showEstimate = configuration.useIssueTimeEstimate();
					}
					else if (isDefect)
					{
						showUser = configuration.useIssueUser();
						showProject = configuration.useFeatureProjects();
						showType = true;
						showSeverity = configuration.useDefectSeverity();
						showImportance = configuration.useIssueImportance();
						showUrgency = configuration.useIssueUrgency();
						showState = configuration.useIssueStates();
						showFrequency = configuration.useDefectFrequency();
						showIteration = configuration.useFeatureIterations();
						showRelease = configuration.useFeatureReleases();
						showDependencies = configuration.useIssueDependencies();
						showEstimate = configuration.useIssueTimeEstimate();
					}
				}

				// Custom fields are dealt round-robin by index mod 3: with five fields, indices 0
				// and 3 go to column 1, 1 and 4 to column 2, and 2 to column 3.
				java.util.List<JLabeledComponent<JComponent>> customFields = getCustomDataFields(typeComboBox.getSelectedType());
				int customFieldCount = customFields.size();

				java.util.List<List<JComponent>> columns = new ArrayList<List<JComponent>>();
				java.util.List<JComponent> column1 = new ArrayList<JComponent>();
				columns.add(column1);

				comboBoxPanel.setOpaque(false);

				if (showUser)
				{
					column1.add(labeledUser);
				}

				if (showProject)
				{
					column1.add(labeledProject);
				}

				if (showType)
				{
					column1.add(labeledType);
				}

				if (showSeverity)
				{
					column1.add(labeledSeverity);
				}

				for (int i = 0; i < customFieldCount; i++)
				{
					if (i % 3 == 0)
					{
						column1.add(customFields.get(i));
					}
				}

				java.util.List<JComponent> column2 = new ArrayList<JComponent>();
				columns.add(column2);

				if (showImportance)
				{
					column2.add(labeledPriority);
				}

				if (showUrgency)
				{
					column2.add(labeledUrgency);
				}

				if (showState)
				{
					column2.add(labeledState);
				}

				if (showFrequency)
				{
					column2.add(labeledFrequency);
				}

				for (int i = 0; i < customFieldCount; i++)
				{
					if (i % 3 == 1)
					{
						column2.add(customFields.get(i));
					}
				}

				java.util.List<JComponent> column3 = new ArrayList<JComponent>();
				columns.add(column3);

				if (showIteration)
				{
					column3.add(labeledIteration);
				}

				if (showRelease)
				{
					column3.add(labeledRelease);
				}

				if (showEstimate)
				{
					column3.add(labeledTimeEstimate);
				}

				if (showDependencies)
				{
					column3.add(labeledDependencies);
				}

				if (showUnitTested || showVerified)
				{
					column3.add(booleanPanel);
				}

				for (int i = 0; i < customFieldCount; i++)
				{
					if (i % 3 == 2)
					{
						column3.add(customFields.get(i));
					}
				}

				// Each column list becomes grid column 0, 1 or 2, with its components in rows
				// counted from 0.
				int column = 0;
				for (java.util.List<JComponent> columnList : columns)
				{
					java.util.List<JLabeledComponent> labeledComponents = new ArrayList<JLabeledComponent>();

					int row = 0;
					for (JComponent component : columnList)
					{
						comboBoxPanel.add(component,
								new GridBagConstraints(column, row++, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(
										1, 3, 1, 3), 2, 2));

						if (component instanceof JLabeledComponent)
						{
							labeledComponents.add((JLabeledComponent) component);
						}
					}

					// Only non-empty columns get a spacer at row 10 whose weightx of 1 and
					// 1000-pixel preferred width spread the columns across the panel, and have
					// their labels aligned.
					if (row > 0)
					{
						JPanel spacerPanel = new JPanel();
						spacerPanel.setOpaque(false);
						spacerPanel.setPreferredSize(new Dimension(1000, 1));
						spacerPanel.setMinimumSize(new Dimension(1000, 1));
						comboBoxPanel.add(spacerPanel, new GridBagConstraints(column, 10, 1, 1, 1, 0, GridBagConstraints.CENTER,
								GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

						JLabeledComponent.alignLabels(labeledComponents.toArray(new JLabeledComponent[labeledComponents.size()]));
					}

					column++;
				}

				// Only the tested checkbox is hidden; the verified checkbox stays visible whenever
				// the row is shown.
				unitTestedCheckBox.setVisible(showUnitTested);

				// The expanded flag is read before resetSlidableSize and doLayout and put back
				// afterwards, so the user's expanded or collapsed choice survives the relayout.
				boolean expanded = mainPanel.isExpanded();
				mainPanel.resetSlidableSize();
				mainPanel.doLayout();
				mainPanel.setExpanded(expanded);

				// The cast relies on the central component being the JPanel set in
				// internalInitializeContent; the tabbed pane is detached while its tabs are
				// rebuilt, then re-added.
				JPanel c = (JPanel) mainPanel.getCentralComponent();
				c.remove(detailsTabbedPane);

				// The description tab is always first; the optional tabs follow in the order
				// sub-tasks, time, comments, attachments, history.
				RecordPanel.addTab(detailsTabbedPane, tabDescriptionPanel, CommonString.TAB_ISSUE_DESCRIPTION.text());
				if (showSubTasks)
				{
					RecordPanel.addTab(detailsTabbedPane, tabSubTaskPanel, CommonString.TAB_ISSUE_SUBTASKS.text());
				}
				if (showTimeLog)
				{
					RecordPanel.addTab(detailsTabbedPane, tabTimePanel, CommonString.TAB_ISSUE_TIME.text());
				}
				if (showComments)
				{
					RecordPanel.addTab(detailsTabbedPane, tabCommentsPanel, CommonString.TAB_ISSUE_COMMENTS.text());
				}
				if (showAttachments)
				{
					RecordPanel.addTab(detailsTabbedPane, tabAttachmentsPanel, CommonString.TAB_ISSUE_ATTACHMENTS.text());
				}
				if (showHistory)
				{
					RecordPanel.addTab(detailsTabbedPane, tabHistoryPanel, CommonString.TAB_ISSUE_HISTORY.text());
				}

				c.add(detailsTabbedPane, new GridBagConstraints(0, 1, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(3, 3, 3,
						3), 2, 2));

				// The tab selected before removeAll is reselected only if it was added again.
				if (detailsTabbedPane.indexOfComponent(selectedTab) != -1)
				{
					detailsTabbedPane.setSelectedComponent(selectedTab);
				}
			}
		});
	}

	@Override
	protected void internalUpdateView()
	{
		updateButtons();
	}

	/**
	 * Starts or stops the timer only when exactly one record is selected and it is an issue; on
	 * the sub-task tab with one sub-task selected, that sub-task is timed. updateButtons then
	 * resyncs the button with the real timer state.
	 */
	private transient Action timerAction = new AbstractAction()
	{
		@Override
		public void actionPerformed(ActionEvent e)
		{
			List<RecordID> records = getSelectedRecords();
			if (records.size() == 1)
			{
				RecordID recordID = records.get(0);
				if (recordID != null)
				{
					Record record = session.getRecord(recordID);
					if (record instanceof Issue)
					{
						// The button's selection has already toggled when this runs, so selected
						// means start and cleared means stop.
						if (timerButton.isSelected())
						{
							traySession.startTimer(recordID);
						}
						else
						{
							traySession.stopTimer();
						}
					}
				}
			}

			updateButtons();
		}
	};

	/**
	 * Keyboard path: ignored while the timer button is hidden or disabled; otherwise the selection
	 * is flipped by hand to mimic a click, then timerAction runs.
	 */
	private transient Action toggleTimerAction = new AbstractAction()
	{
		@Override
		public void actionPerformed(ActionEvent e)
		{
			if (timerButton.isVisible() && timerButton.isEnabled())
			{
				timerButton.setSelected(!timerButton.isSelected());
				timerAction.actionPerformed(e);
			}
		}
	};

	/**
	 * Uses the button's already-toggled selection as the new subscription state for the current
	 * record.
	 */
	private transient Action subscriptionAction = new AbstractAction()
	{
		@Override
		public void actionPerformed(ActionEvent e)
		{
			session.setSubscription(subscriptionButton.isSelected(), getRecordID());
			updateButtons();
		}
	};

	/**
	 * Keyboard counterpart of the subscription button, ignored while the button is hidden or
	 * disabled.
	 */
	private transient Action toggleSubscriptionAction = new AbstractAction()
	{
		@Override
		public void actionPerformed(ActionEvent e)
		{
			if (subscriptionButton.isVisible() && subscriptionButton.isEnabled())
			{
				subscriptionButton.setSelected(!subscriptionButton.isSelected());
				subscriptionAction.actionPerformed(e);
			}
		}
	};

	/**
	 * Creates a sub-task of the current record from the title box, owned by the current user, with
	 * the chosen sub-task type; it needs create permission and a non-empty title.
	 */
	private transient ActionListener newSubTask = new ActionListener()
	{
		@Override
		public void actionPerformed(ActionEvent e)
		{
			boolean canCreateIssue = session.hasCurrentPermission(Permission.CREATE_ISSUES);
			if (canCreateIssue)
			{
				if (newSubTaskTitle.getText().length() > 0)
				{
					session.createSubTask(newSubTaskTitle.getText(), newTypeComboBox.getSelectedType(), session.getCurrentUserID(), getRecordID());

					// The title box is cleared and refocused around the list refresh so several
					// sub-tasks can be entered in a row.
					SafeGUI.run(new Runnable()
					{
						@Override
						public void run()
						{
							newSubTaskTitle.setText("");
						}
					});

					refreshSubTaskList();
					updateView();
					SafeGUI.run(new Runnable()
					{
						@Override
						public void run()
						{
							newSubTaskTitle.requestFocus();
						}
					});
				}
			}
		}
	};

	/**
	 * Builds the listener refreshSubTaskList attaches to the sub-task table: once a selection
	 * settles it announces the selected issue to the tray and calls updateView so the timer and
	 * delete buttons follow the selection.
	 */
	protected ListSelectionListener createListSelectionListener(final RecordTable recordTable)
	{
		ListSelectionListener listener = new ListSelectionListener()
		{
			@Override
			public void valueChanged(ListSelectionEvent e)
			{
				// Intermediate events during a drag report getValueIsAdjusting, so only the final
				// selection is handled.
				if (!e.getValueIsAdjusting())
				{
					RecordTableModel recordTableModel = recordTable.getRecordTableModel();

					int selectedRow = recordTable.getSelectedRow();
					Issue issue = null;
					// The view row is bounds-checked against the model's row count and mapped to a
					// model row; -1 from mapOriginalRow means no record.
					if (selectedRow >= 0 && selectedRow < recordTableModel.getRowCount())
					{
						int mappedRow = recordTable.mapOriginalRow(selectedRow);
						if (mappedRow != -1)
						{
							RecordID selectedRecordID = recordTableModel.getRecordID(mappedRow);
							Record record = session.getRecord(selectedRecordID);
							if (record instanceof Issue)
							{
								issue = (Issue) record;
							}
						}
					}

					if (issue != null)
					{
						// The listener object itself is passed as the event source.
						TrackerTraySession.getInstance().getViewMessenger().fireViewEvent(new SelectRecordEvent(this, issue.getID()));
					}

					updateView();
				}
			}
		};
		return listener;
	}

	/**
	 * With a current template, copies name, description, type and project into it and saves it;
	 * otherwise creates a template from those values and switches the form to it.
	 */
	private transient Action saveTemplate = new AbstractAction()
	{
		@Override
		public void actionPerformed(ActionEvent e)
		{
			if (templateID != null)
			{
				Template template = session.getTemplate(templateID);
				template.setName(titleField.getText());
				template.setDescription(descriptionArea.getText());
				template.setIssueType(typeComboBox.getSelectedType());
				template.setProjectID(projectComboBox.getSelectedProjectID());
				session.saveRecord(template);
			}
			else
			{
				String title = titleField.getText();
				String description = descriptionArea.getText();
				TrackerDataObject.Type type = typeComboBox.getSelectedType();
				RecordID projectID = projectComboBox.getSelectedProjectID();

				RecordID newTemplateID = session.createTemplate(title, description, type, projectID);

				// The form is first refreshed against the current template so that setTemplateID's
				// unsaved-changes check can switch to the new template without a prompt.
				refreshView();
				setTemplateID(newTemplateID);
			}

			setTemplateID(templateID);
		}
	};

	/**
	 * Focus goes to the title, the first field of the form.
	 */
	@Override
	protected void internalOnFocus()
	{
		titleField.requestFocus();
	}

	/**
	 * Saves the panel: for a loaded issue only changed fields are written and any new comment is
	 * added; in new-issue mode every field value is passed to createIssue.
	 */
	@Override
	protected void internalOnSave(boolean special)
	{
		Issue issue = session.getIssue(getRecordID());
		if (issue != null)
		{
			// The pending comment is read first and created after the record is saved, so a
			// comment is stored even when no field changed.
			String newComment = null;
			if (commentsPanel.isCommentChanged())
			{
				newComment = commentsPanel.getNewComment();
			}

			// Field writes run only when some tracked widget differs from its original; each field
			// is then guarded by its own change flag.
			if (isRecordChanged())
			{
				if (titleField.isTextChanged())
				{
					issue.setName(titleField.getText());
				}

				if (descriptionArea.isTextChanged())
				{
					issue.setDescription(descriptionArea.getText());
				}

				if (userComboBox.isSelectionChanged())
				{
					issue.setUserID(userComboBox.getSelectedUserID());
				}

				if (projectComboBox.isSelectionChanged())
				{
					issue.setProjectID(projectComboBox.getSelectedProjectID());
				}

				if (priorityComboBox.isSelectionChanged())
				{
					issue.setImportance(priorityComboBox.getSelectedImportance());
				}

				SystemConfiguration config = TrackerSession.getInstance().getConfiguration();
				if (config.useIssueUrgencyDueDate())
				{
					if (urgencyDateChooser.isDateChanged())
					{
						issue.setUrgency(urgencyDateChooser.getDate() != null ? urgencyDateChooser.getDate() : null);
					}
				}
				else
				{
					if (urgencyComboBox.isSelectionChanged())
					{
						// The chosen urgency entry is stored as its date; no selection stores
						// null.
						issue.setUrgency(urgencyComboBox.getSelectedUrgency() != null ? urgencyComboBox.getSelectedUrgency().getDate() : null);
					}
				}

				if (iterationComboBox.isSelectionChanged())
				{
					issue.setIterationID(iterationComboBox.getSelectedIterationID());
				}

				if (releaseComboBox.isSelectionChanged())
				{
					issue.setReleaseID(releaseComboBox.getSelectedReleaseID());
				}

				if (stateComboBox.isSelectionChanged())
				{
					// States are stored by name: the selected state ID is resolved through the
					// session to its name.
					issue.setState(stateComboBox.getSelectedStateID() != null ? TrackerSession.getInstance().getState(stateComboBox.getSelectedStateID()).getName()
							: null);
				}

				if (unitTestedCheckBox.isSelectionChanged())
				{
					issue.setUnitTested(unitTestedCheckBox.isSelected());
				}

				if (closedCheckBox.isSelectionChanged())
				{
					issue.setClosed(closedCheckBox.isSelected());
				}

				if (timeEstimateChooser.isTimeChanged())
				{
					issue.setTimeEstimate(timeEstimateChooser.getTime());
				}

				if (dependencyTextField.isTextChanged())
				{
					try
					{
						// Dependencies are split with limit -1, so empty pieces are kept and then
						// skipped after trimming: "12, 40,,7" gives 12, 40 and 7. A token that is
						// not an integer throws, and the catch leaves the issue's dependencies as
						// they were.
						String[] split = dependencyTextField.getText().split(",", -1);
						java.util.List<RecordID> recordIDs = new ArrayList<RecordID>();
						for (String string : split)
						{
							string = string.trim();
							if (string.length() > 0)
							{
								recordIDs.add(new RecordID(Integer.parseInt(string)));
							}
						}
						issue.setDependencies(recordIDs);
					}
					catch (Exception exception)
					{
						// bad format
					}
				}

				// A type change builds a new object of the chosen class from the old issue; the
				// defect fields and custom data below are set on that new object.
				if (typeComboBox.isSelectionChanged())
				{
					if (typeComboBox.getSelectedType() == Story.TYPE)
					{
						issue = new Story(issue);
					}
					else if (typeComboBox.getSelectedType() == Task.TYPE)
					{
						issue = new Task(issue);
					}
					else if (typeComboBox.getSelectedType() == TestCase.TYPE)
					{
						issue = new TestCase(issue);
					}
					else if (typeComboBox.getSelectedType() == Impediment.TYPE)
					{
						issue = new Impediment(issue);
					}
					else if (typeComboBox.getSelectedType() == Support.TYPE)
					{
						issue = new Support(issue);
					}
					else if (typeComboBox.getSelectedType() == Topic.TYPE)
					{
						issue = new Topic(issue);
					}
					else if (typeComboBox.getSelectedType() == Defect.TYPE)
					{
						issue = new Defect(issue);
					}
				}

				// For defects, severity and frequency are written on every save, not only when
				// changed.
				if (issue instanceof Defect)
				{
					Defect defect = (Defect) issue;
					defect.setSeverity(severityComboBox.getSelectedSeverity());
					defect.setFrequency(frequencyComboBox.getSelectedFrequency());
				}

				// Custom data is taken from the fields of the selected type and written in full on
				// each save.
				for (Map.Entry<String, String> entry : getCustomDataFieldValues(typeComboBox.getSelectedType()).entrySet())
				{
					issue.setCustomData(entry.getKey(), entry.getValue());
				}

				session.saveRecord(issue);

				// After a type change the tray is told to select the record again so other views
				// pick it up with its new type.
				if (typeComboBox.isSelectionChanged())
				{
					TrackerTraySession.getInstance().getViewMessenger().fireViewEvent(new SelectRecordEvent(this, getRecordID()));
				}
			}

			if (newComment != null)
			{
				session.createComment(getRecordID(), newComment);
			}

			// Refreshing reloads the saved record and resets every original value, which clears
			// the change markers.
			refreshView();
		}
		else
		{
			// New-issue path: every widget is read regardless of change flags.
			String title = titleField.getText();
			String description = descriptionArea.getText();
			TrackerDataObject.Type type = typeComboBox.getSelectedType();
			String state = stateComboBox.getSelectedStateID() != null ? TrackerSession.getInstance().getState(stateComboBox.getSelectedStateID())
					.getName() : null;
			RecordID projectID = projectComboBox.getSelectedProjectID();

			Importance importance = priorityComboBox.getSelectedImportance();
			Urgency urgency = urgencyComboBox.getSelectedUrgency();
			Severity severity = severityComboBox.getSelectedSeverity();
			Frequency frequency = frequencyComboBox.getSelectedFrequency();

			// The urgency date comes from the combo entry and is replaced by the chooser's date in
			// due-date mode.
			Date urgencyDate = urgency != null ? urgency.getDate() : null;

			SystemConfiguration config = TrackerSession.getInstance().getConfiguration();
			if (config.useIssueUrgencyDueDate())
			{
				urgencyDate = urgencyDateChooser.getDate();
			}

			RecordID userID = userComboBox.getSelectedUserID();
			RecordID iterationID = iterationComboBox.getSelectedIterationID();
			RecordID releaseID = releaseComboBox.getSelectedReleaseID();

			Integer timeEstimate = timeEstimateChooser.getTime();

			java.util.List<RecordID> dependencies = new ArrayList<RecordID>();
			try
			{
				// Parsing stops at the first token that is not an integer and keeps those before
				// it: "3,x,5" yields only 3.
				String[] split = dependencyTextField.getText().split(",", -1);
				for (String string : split)
				{
					string = string.trim();
					if (string.length() > 0)
					{
						dependencies.add(new RecordID(Integer.parseInt(string)));
					}
				}
			}
			catch (Exception exception)
			{
				// bad format
			}

			java.util.Map<String, String> customData = getCustomDataFieldValues(typeComboBox.getSelectedType());

			// createIssue returns the new record's ID, which the special save uses to show the
			// record.
			RecordID newRecordID = session.createIssue(title, description, type, state, userID, projectID, iterationID, releaseID, importance,
					urgencyDate, timeEstimate, severity, frequency, dependencies, customData);

			refreshView();

			// A special save also asks the tray to show the newly created issue.
			if (special)
			{
				TrackerTraySession.getInstance().getViewMessenger().fireViewEvent(new ShowRecordEvent(this, newRecordID));
			}
		}
	}

	/**
	 * Delegates to the base class's newRecord.
	 */
	@Override
	protected void internalOnNew(boolean special)
	{
		newRecord();
	}

	/**
	 * Create reuses the save path; with no record loaded, internalOnSave takes its new-issue
	 * branch.
	 */
	@Override
	protected void internalOnCreate(boolean special)
	{
		onSave(special);
	}

	/**
	 * Deletes after one confirmation: the issue itself when the selection is just its own ID,
	 * otherwise every selected sub-task, time log or attachment, with the first record's kind
	 * choosing the message. In new-issue mode it deletes the current template and clears it.
	 */
	@Override
	protected void internalOnDelete(boolean special)
	{
		RecordID recordID = getRecordID();
		List<RecordID> records = getSelectedRecords();
		if (recordID != null && records != null)
		{
			// On the sub-task tab with nothing selected, getSelectedRecords falls back to this
			// issue's ID, so the issue itself is the one offered for deletion.
			boolean thisSelected = records.size() == 1 && records.get(0).equals(recordID);
			if (thisSelected)
			{
				if (JOptionPane.showConfirmDialog(this, SwingUtil.createWrappedText(CommonString.MESSAGE_ISSUE_CONFIRM_DELETE.text())) == JOptionPane.YES_OPTION)
				{
					traySession.deleteRecord(recordID);
				}
			}
			else if (records.size() > 0)
			{
				// Only the first selected record is inspected; the whole selection is then deleted
				// under that kind's confirmation.
				Record record = session.getRecord(records.get(0));
				if (record instanceof Task && ((Task) record).getParentIssueID() != null)
				{
					if (JOptionPane.showConfirmDialog(this, SwingUtil.createWrappedText(CommonString.MESSAGE_SUB_TASKS_CONFIRM_DELETE.text())) == JOptionPane.YES_OPTION)
					{
						for (RecordID selectedRecordID : records)
						{
							traySession.deleteRecord(selectedRecordID);
						}
					}
				}
				else if (record instanceof Time)
				{
					if (JOptionPane.showConfirmDialog(this, SwingUtil.createWrappedText(CommonString.MESSAGE_TIMES_CONFIRM_DELETE.text())) == JOptionPane.YES_OPTION)
					{
						for (RecordID selectedRecordID : records)
						{
							traySession.deleteRecord(selectedRecordID);
						}
					}
				}
				else if (record instanceof Attachment)
				{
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
		else if (templateID != null)
		{
			// After the template is deleted, setTemplateID(null) returns the form to a blank new
			// issue.
			if (JOptionPane.showConfirmDialog(this, SwingUtil.createWrappedText(CommonString.MESSAGE_TEMPLATE_CONFIRM_DELETE.text())) == JOptionPane.YES_OPTION)
			{
				traySession.deleteRecord(templateID);
				setTemplateID(null);
			}
		}
	}

	/**
	 * Clear and reload both just rebuild the view from the stored record or template, dropping
	 * unsaved edits.
	 */
	@Override
	protected void internalOnClear(boolean special)
	{
		refreshView();
	}

	@Override
	protected void internalOnReload(boolean special)
	{
		refreshView();
	}

	/**
	 * Returns -1 when internalLayoutView left that tab out.
	 */
	private int getTabComponentIndex(Component component)
	{
		return detailsTabbedPane.indexOfComponent(component);
	}

	/**
	 * Recomputes the toolbar and the tab captions, then defers to the base class; in new-issue
	 * mode it adjusts the delete button afterwards.
	 */
	@Override
	public void updateButtons()
	{
		SystemConfiguration config = session.getConfiguration();
		final boolean changed = isChanged();
		boolean canCreateIssue = session.hasCurrentPermission(Permission.CREATE_ISSUES);
		boolean canCreateTemplates = session.hasCurrentPermission(Permission.CREATE_TEMPLATES);
		boolean canEditTemplates = session.hasCurrentPermission(Permission.EDIT_TEMPLATES);
		Issue issue = session.getIssue(getRecordID());

		// The timer is unavailable for a multi-selection or when the first selected record is a
		// time log or an attachment.
		List<RecordID> selectedRecords = getSelectedRecords();
		boolean timerAvailable = true;
		if (selectedRecords != null)
		{
			if (selectedRecords.size() > 1)
			{
				timerAvailable = false;
			}
			else if (selectedRecords.size() > 0)
			{
				Record record = session.getRecord(selectedRecords.get(0));
				if (record instanceof Time || record instanceof Attachment)
				{
					timerAvailable = false;
				}
			}
		}

		final boolean timerButtonEnabled = timerAvailable;

		// While a timer runs the button stays enabled and pressed showing stop, whatever the
		// selection, so the timer can always be stopped.
		if (traySession.isTimerActive())
		{
			SafeGUI.run(new Runnable()
			{
				@Override
				public void run()
				{
					timerButton.setEnabled(true);
					timerButton.setSelected(true);
					UICollection.setButton(timerButton, ButtonType.BUTTON_STOP_TIMER);
				}
			});
		}
		else
		{
			SafeGUI.run(new Runnable()
			{
				@Override
				public void run()
				{
					timerButton.setEnabled(timerButtonEnabled);
					timerButton.setSelected(false);
					UICollection.setButton(timerButton, ButtonType.BUTTON_START_TIMER);
				}
			});
		}

		if (session.isSubscribed(getRecordID()))
		{
			SafeGUI.run(new Runnable()
			{
				@Override
				public void run()
				{
					subscriptionButton.setSelected(true);
					UICollection.setButton(subscriptionButton, ButtonType.BUTTON_UNSUBSCRIBE);
				}
			});
		}
		else
		{
			SafeGUI.run(new Runnable()
			{
				@Override
				public void run()
				{
					subscriptionButton.setSelected(false);
					UICollection.setButton(subscriptionButton, ButtonType.BUTTON_SUBSCRIBE);
				}
			});
		}

		// New-issue mode hides timer and subscription; the template button shows with create
		// rights when no template is set or edit rights when one is, and is enabled only when the
		// form has edits.
		if (issue == null)
		{
			SafeGUI.run(new Runnable()
			{
				@Override
				public void run()
				{
					timerButton.setVisible(false);
					subscriptionButton.setVisible(false);
					createTemplateButton.setVisible(getTemplateID() == null && canCreateTemplates || getTemplateID() != null && canEditTemplates);
					createTemplateButton.setEnabled(changed);
				}
			});
		}
		else
		{
			// Timer and subscription each need both a permission and the matching feature to be
			// switched on.
			boolean canCreateTimeLogs = session.hasCurrentPermission(Permission.CREATE_OWN_TIME_LOGS)
					&& session.getConfiguration().useFeatureTimeTracking();
			boolean canSubscribe = session.hasCurrentPermission(Permission.CREATE_OWN_SUBSCRIPTIONS)
					&& session.getConfiguration().useFeatureEmailNotifications();
			SafeGUI.run(new Runnable()
			{
				@Override
				public void run()
				{
					createTemplateButton.setVisible(false);
					timerButton.setVisible(canCreateTimeLogs);
					subscriptionButton.setVisible(canSubscribe);
					subscriptionButton.setEnabled(true);
				}
			});

			// Captions are HTML: a red bold asterisk marks unsaved text, italics mark an empty
			// tab.
			String tabText = "";
			String prefixText = "<html>";
			String changedText = "<span style=color:red><b>*</b></span>";

			// Open sub-tasks are counted; with two of three open the caption is "(2)" in blue
			// before the sub-task label, and with no sub-tasks at all the label is italic.
			int subTaskCount = subTaskTable.getRowCount();
			int activeCount = 0;
			for (int index = 0; index < subTaskCount; index++)
			{
				RecordID recordID = subTaskTable.getRecordTableModel().getRecordID(index);
				Issue subTask = session.getIssue(recordID);
				if (!subTask.isClosed())
				{
					activeCount++;
				}
			}

			if (activeCount > 0)
			{
				tabText = tabText + "<span style=color:blue><b>(" + activeCount + ")</b></span> " + CommonString.TAB_ISSUE_SUBTASKS.text();
			}
			else
			{
				tabText = tabText + CommonString.TAB_ISSUE_SUBTASKS.text();
			}

			if (subTaskCount == 0)
			{
				tabText = "<i>" + tabText + "</i>";
			}

			final String subTaskTabText = prefixText + tabText;

			// The tab index is looked up before setting the text; it may be -1 when the tab is not
			// shown.
			final int subTaskTabIndex = getTabComponentIndex(tabSubTaskPanel);
			SafeGUI.run(new Runnable()
			{
				@Override
				public void run()
				{
					setTabText(detailsTabbedPane, subTaskTabIndex, subTaskTabText);
				}
			});

			if (config.useFeatureTimeTracking())
			{
				tabText = "";
				int totalTime = timeLogPanel.getTotalTime();
				if (totalTime > 0)
				{
					// Total time is split into hours and minutes: 135 gives "2h:15m", 60 gives
					// "1h:00m", 7 gives "07m"; zero shows the plain label in italics.
					int hours = totalTime / 60;
					int minutes = totalTime % 60;

					String timeString = (hours > 0 ? Integer.toString(hours) + "h:" : "")
							+ (minutes >= 10 ? "" : "0") + Integer.toString(minutes) + "m";

					tabText = tabText + CommonString.TAB_ISSUE_TIME.text() + " (";
					tabText = tabText + timeString;
					tabText = tabText + ")";
				}
				else
				{
					tabText = tabText + "<i>" + CommonString.TAB_ISSUE_TIME.text() + "</i>";
				}

				final String timeTabText = prefixText + tabText;
				final int timeTabIndex = getTabComponentIndex(tabTimePanel);
				SafeGUI.run(new Runnable()
				{
					@Override
					public void run()
					{
						setTabText(detailsTabbedPane, timeTabIndex, timeTabText);
					}
				});
			}

			if (config.useComments())
			{
				tabText = "";
				int commentCount = commentsPanel.getCommentCount();
				// An unsaved comment adds the red asterisk; exactly one comment uses the singular
				// label, more use the plural, none shows the plural in italics.
				if (commentsPanel.isCommentChanged())
				{
					tabText = tabText + changedText;
				}
				if (commentCount > 0)
				{
					tabText = tabText + "" + commentCount + " "
							+ (commentCount > 1 ? CommonString.TAB_ISSUE_COMMENTS.text() : CommonString.TAB_ISSUE_COMMENT.text());
				}
				else
				{
					tabText = tabText + CommonString.TAB_ISSUE_COMMENTS.text();
				}

				if (commentCount == 0)
				{
					tabText = "<i>" + tabText + "</i>";
				}

				final String commentTabText = prefixText + tabText;
				final int commentTabIndex = getTabComponentIndex(tabCommentsPanel);
				SafeGUI.run(new Runnable()
				{
					@Override
					public void run()
					{
						setTabText(detailsTabbedPane, commentTabIndex, commentTabText);
					}
				});
			}

			// Attachments use the same scheme as comments without the change marker: one gives the
			// singular label, more the plural, none an italic plural.
			if (config.useAttachments())
			{
				tabText = "";
				int attachmentCount = attachmentsPanel.getAttachmentCount();

				if (attachmentCount > 0)
				{
					tabText = tabText + "" + attachmentCount + " "
							+ (attachmentCount > 1 ? CommonString.TAB_ISSUE_ATTACHMENTS.text() : CommonString.TAB_ISSUE_ATTACHMENT.text());
				}
				else
				{
					tabText = tabText + CommonString.TAB_ISSUE_ATTACHMENTS.text();
				}

				if (attachmentCount == 0)
				{
					tabText = "<i>" + tabText + "</i>";
				}

				final String attachmentTabText = prefixText + tabText;
				final int attachmentTabIndex = getTabComponentIndex(tabAttachmentsPanel);
				SafeGUI.run(new Runnable()
				{
					@Override
					public void run()
					{
						setTabText(detailsTabbedPane, attachmentTabIndex, attachmentTabText);
					}
				});
			}

			tabText = "";
			int descriptionLength = descriptionArea.getText().length();
			if (descriptionArea.isTextChanged())
			{
				tabText = tabText + changedText;
			}
			// An empty description shows the no-description label in italics; an edited one also
			// gets the asterisk.
			if (descriptionLength == 0)
			{
				tabText = tabText + CommonString.TAB_ISSUE_NO_DESCRIPTION.text();
			}
			else
			{
				tabText = tabText + CommonString.TAB_ISSUE_DESCRIPTION.text();
			}

			if (descriptionLength == 0)
			{
				tabText = "<i>" + tabText + "</i>";
			}

			final String descriptionTabText = prefixText + tabText;
			final int descriptionTabIndex = getTabComponentIndex(tabDescriptionPanel);
			SafeGUI.run(new Runnable()
			{
				@Override
				public void run()
				{
					setTabText(detailsTabbedPane, descriptionTabIndex, descriptionTabText);
				}
			});
		}

		super.updateButtons();

		// In new-issue mode the delete button deletes the template, so it shows only with a
		// template and is enabled only with no unsaved edits.
		if (issue == null)
		{
			SafeGUI.run(new Runnable()
			{
				@Override
				public void run()
				{
					deleteButton.setVisible(templateID != null);
					deleteButton.setEnabled(!changed);
				}
			});
		}

		SafeGUI.run(new Runnable()
		{
			@Override
			public void run()
			{
				// Creating a sub-task requires create permission and a non-empty title.
				newSubTaskButton.setEnabled(canCreateIssue && newSubTaskTitle.getText().length() > 0);
			}
		});
	}

	/**
	 * Reports whether any tracked field differs from its original; only the active urgency editor
	 * is checked, custom fields are checked for the selected type, and pending comments are not
	 * included.
	 */
	public boolean isRecordChanged()
	{
		boolean changed = false;
		changed = changed || titleField.isTextChanged();
		changed = changed || descriptionArea.isTextChanged();
		changed = changed || userComboBox.isSelectionChanged();
		changed = changed || projectComboBox.isSelectionChanged();
		changed = changed || dependencyTextField.isTextChanged();
		changed = changed || priorityComboBox.isSelectionChanged();

		SystemConfiguration config = TrackerSession.getInstance().getConfiguration();
		if (config.useIssueUrgencyDueDate())
		{
			changed = changed || urgencyDateChooser.isDateChanged();
		}
		else
		{
			changed = changed || urgencyComboBox.isSelectionChanged();
		}

		changed = changed || severityComboBox.isSelectionChanged();
		changed = changed || frequencyComboBox.isSelectionChanged();
		changed = changed || iterationComboBox.isSelectionChanged();
		changed = changed || releaseComboBox.isSelectionChanged();
		changed = changed || timeEstimateChooser.isTimeChanged();
		changed = changed || stateComboBox.isSelectionChanged();
		changed = changed || unitTestedCheckBox.isSelectionChanged();
		changed = changed || closedCheckBox.isSelectionChanged();
		changed = changed || typeComboBox.isSelectionChanged();
		changed = changed || isCustomDataFieldChanged(typeComboBox.getSelectedType());
		return changed;
	}

	/**
	 * Adds an unsaved comment to the field changes, so a comment alone enables saving and triggers
	 * the template-change confirmation.
	 */
	@Override
	public boolean isChanged()
	{
		boolean changed = false;
		changed = changed || isRecordChanged();
		changed = changed || commentsPanel.isCommentChanged();
		return changed;
	}

	/**
	 * Valid means a non-empty title, a selected type, and a dependency text whose tokens all parse
	 * as integers: "4, 9" and "" pass, "4;9" fails.
	 */
	@Override
	public boolean isDataValid()
	{
		boolean valid = true;
		valid = valid && titleField.getText().length() > 0;
		valid = valid && typeComboBox.getSelectedType() != null;
		try
		{
			String[] split = dependencyTextField.getText().split(",", -1);
			for (String string : split)
			{
				string = string.trim();
				if (string.length() > 0)
				{
					new RecordID(Integer.parseInt(string));
				}
			}
		}
		catch (Exception exception)
		{
			valid = false;
		}
		return valid;
	}

	/**
	 * Saving is allowed with any of the four issue edit permissions, or with issue access plus
	 * comment creation so a user can save just a comment.
	 */
	@Override
	public boolean canSave()
	{
		boolean canEditIssue = session.hasCurrentPermission(Permission.EDIT_ISSUE_ASSIGNMENT);
		canEditIssue = canEditIssue || session.hasCurrentPermission(Permission.EDIT_ISSUE_CLASSIFICATION);
		canEditIssue = canEditIssue || session.hasCurrentPermission(Permission.EDIT_ISSUE_COMPLETION);
		canEditIssue = canEditIssue || session.hasCurrentPermission(Permission.EDIT_ISSUE_DETAILS);

		canEditIssue = canEditIssue || (session.hasCurrentPermission(Permission.ACCESS_ISSUES) && session.hasCurrentPermission(Permission.CREATE_COMMENTS));

		return canEditIssue;
	}

	/**
	 * Creating requires only the create-issues permission.
	 */
	@Override
	public boolean canCreate()
	{
		boolean canCreateIssue = session.hasCurrentPermission(Permission.CREATE_ISSUES);
		return canCreateIssue;
	}

	/**
	 * Deleting requires only the delete-issues permission.
	 */
	@Override
	public boolean canDelete()
	{
		boolean canDeleteIssue = session.hasCurrentPermission(Permission.DELETE_ISSUES);
		return canDeleteIssue;
	}

}
