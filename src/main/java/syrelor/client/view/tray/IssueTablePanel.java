/*
 * Shows the tracker's issues in one of several flat or tree tables and lets the user filter them,
 * search them and create new ones. The view combo box picks the table, and a saved query, the
 * user, iteration and project combo boxes and the search field narrow the data. refreshIssueTable
 * starts from getQueryIssueSearch, applies mergeIssueSearchSelections and any view-specific
 * changes, loads the chosen table, and swaps it into the scroll pane on the GUI thread. The
 * updatingView counter holds back table rebuilds while the panel refreshes or updates itself.
 * Combo choices are stored in LocalSettings and restored when the lists reload. Double-clicks, row
 * selections and session record events are turned into tray view events or into reloads of the
 * table or of a combo box.
 */
package syrelor.client.view.tray;

import syrelor.client.controller.LocalSettings;
import syrelor.client.controller.LocalSettings.Setting;
import syrelor.client.controller.TrackerSession;
import syrelor.client.view.message.RecordEvents;
import syrelor.client.view.message.TrayViewEvents;
import syrelor.client.view.message.ViewEvent;
import syrelor.client.view.message.ViewListener;
import syrelor.client.view.tray.menu.RecordMenu;
import syrelor.client.view.widgets.IssueTable;
import syrelor.client.view.widgets.IssueTreeTable;
import syrelor.client.view.widgets.IterationTreeTable;
import syrelor.client.view.widgets.ProjectTreeTable;
import syrelor.client.view.widgets.RecordTable;
import syrelor.client.view.widgets.RecordTable.RecordTableModel;
import syrelor.client.view.widgets.RecordTreeTable;
import syrelor.client.view.widgets.RecordTreeTableModel;
import syrelor.client.view.widgets.ReleaseTreeTable;
import syrelor.client.view.widgets.TrackerPanelEnhanced;
import syrelor.client.view.widgets.UserTreeTable;
import syrelor.client.view.widgets.list.IterationComboBox;
import syrelor.client.view.widgets.list.ProjectTreeComboBox;
import syrelor.client.view.widgets.list.QueryComboBox;
import syrelor.client.view.widgets.list.TypeComboBox;
import syrelor.client.view.widgets.list.UserComboBox;
import syrelor.data.SystemConfiguration;
import syrelor.data.TrackerDataObject.Type;
import syrelor.data.access.Permission;
import syrelor.data.id.IssueNumber;
import syrelor.data.id.RecordID;
import syrelor.data.record.Defect;
import syrelor.data.record.Issue;
import syrelor.data.record.Iteration;
import syrelor.data.record.Project;
import syrelor.data.record.Query;
import syrelor.data.record.Record;
import syrelor.data.record.State.Purpose;
import syrelor.data.record.Topic;
import syrelor.data.record.User;
import syrelor.data.search.IssueSearch;
import syrelor.data.search.ProjectSearch;
import syrelor.swing.JSlidingPane;
import syrelor.swing.JTrackedComboBox;
import syrelor.swing.JTrackedTextField;
import syrelor.util.ColorTableManager.Colors;
import syrelor.util.CommonImage;
import syrelor.util.CommonString;
import syrelor.util.SafeGUI;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class IssueTablePanel extends TrackerPanelEnhanced {

	/**
	 * Each constant carries the CommonString whose text is shown in the view combo box. name() is
	 * what gets stored under ISSUES_VIEW_SELECTION and read back with View.valueOf, so renaming a
	 * constant makes an older stored value fail to parse, and refreshComboBoxes then leaves the
	 * current selection alone.
	 */
	public enum View {
		ISSUE_TREE(CommonString.ISSUE_LIST_ISSUE_TREE),
		CURRENT_ITERATION(CommonString.ISSUE_LIST_CURRENT_ITERATION),
		DEFECT_LIST(CommonString.ISSUE_LIST_DEFECT_LIST),
		FLAT_PROJECT_TREE(CommonString.ISSUE_LIST_FLAT_PROJECT_TREE),
		ITERATION_TREE(CommonString.ISSUE_LIST_ITERATION_TREE),
		PROJECT_TREE(CommonString.ISSUE_LIST_PROJECT_TREE),
		USER_TREE(CommonString.ISSUE_LIST_USER_TREE),
		RELEASE_TREE(CommonString.ISSUE_LIST_RELEASE_TREE),
		TOPIC_LIST(CommonString.ISSUE_LIST_TOPIC_LIST);
		private CommonString text;
		private View(CommonString text) {
			this.text = text;
		}
		public String toString() {
			return text.text();
		}
	}

	// the current session
	private transient TrackerSession session = TrackerSession.getInstance();
	/**
	 * Messenger target for show-record and select-record events, kept apart from the session whose
	 * messenger this panel listens to.
	 */
	private transient TrackerTraySession traySession = TrackerTraySession.getInstance();
	/**
	 * Record behind the latest non-adjusting selection in any table, written by both kinds of
	 * selection listener.
	 */
	private transient RecordID selectedRecordID;
	
	// various views for the table data
	private IssueTable        flatIssueTable;
	/**
	 * Nine tables are built once in internalInitialize and kept. Only one sits in the viewport at
	 * a time, and the others are emptied when they are swapped out.
	 */
	private IssueTable        defectIssueTable;
	private IssueTreeTable    issueTable;
	private IterationTreeTable iterationTable;
	private ProjectTreeTable  projectTable;
	/**
	 * Second ProjectTreeTable, used only by FLAT_PROJECT_TREE. refreshIssueTable switches it to
	 * flattened mode without project rows, so it cannot share the projectTable instance.
	 */
	private ProjectTreeTable  flatProjectTable;
	private UserTreeTable     userTable;
	private ReleaseTreeTable    releaseTable;
	private IssueTable        topicIssueTable;

	/**
	 * Rebuilt by internalUpdateView, so the iteration and project combo boxes appear only when
	 * their features are enabled in the configuration.
	 */
	private JPanel        searchOptions;
	private JButton       refreshButton;
	/**
	 * Toggles edit mode. Its selected state decides whether the current table is editable and
	 * whether the issue creation row is shown.
	 */
	private JToggleButton editButton;

	// controls on search and modify
	private JTrackedComboBox   viewsComboBox;
	private UserComboBox       userComboBox;
	private IterationComboBox iterationComboBox;
	private QueryComboBox      queryComboBox;
	private ProjectTreeComboBox     projectComboBox;
	private JTrackedTextField  searchField;
	
	// issue creation controls
	private JPanel        createPanel;
	private TypeComboBox  newTypeComboBox;
	private JTextField    newIssueTitle;
	private JButton       newIssueButton;

	// the main components of the panel
	private JSlidingPane mainPanel;
	private JScrollPane  scrollPane;
	private JPanel       bottomPanel;

	/**
	 * This is the default constructor
	 */
	public IssueTablePanel() {
		initialize();
	}

	/**
	 * This method establishes all the basic components of the panel.
	 */
	protected void internalInitialize() {
		// Builds the controls, lays them out and wires every listener. It is expected to run
		// before any refresh, because the listeners and refresh methods use these fields without
		// null checks.
		scrollPane       = new JScrollPane();
		// Every table takes its column set from the session configuration, so the configuration
		// must already be loaded when the panel is built.
		flatIssueTable    = IssueTable.getAllColumnsInstance(session.getConfiguration());
		defectIssueTable  = IssueTable.getDefectColumnsInstance(session.getConfiguration());
		issueTable        = IssueTreeTable.getAllColumnsInstance(session.getConfiguration());
		iterationTable    = IterationTreeTable.getAllColumnsInstance(session.getConfiguration());
		projectTable      = ProjectTreeTable.getAllColumnsInstance(session.getConfiguration());
		flatProjectTable  = ProjectTreeTable.getAllColumnsInstance(session.getConfiguration());
		userTable         = UserTreeTable.getAllColumnsInstance(session.getConfiguration());
		releaseTable      = ReleaseTreeTable.getAllColumnsInstance(session.getConfiguration());
		topicIssueTable   = IssueTable.getTopicColumnsInstance(session.getConfiguration());

		refreshButton          = new JButton();
		editButton             = new JToggleButton();
		viewsComboBox          = new JTrackedComboBox();
		userComboBox           = new UserComboBox();
		iterationComboBox      = new IterationComboBox();
		queryComboBox          = new QueryComboBox();
		projectComboBox        = new ProjectTreeComboBox();
		searchField            = new JTrackedTextField();
		newTypeComboBox        = new TypeComboBox();
		newIssueTitle          = new JTextField();
		newIssueButton         = new JButton();
		
		refreshButton.setIcon(CommonImage.BUTTON_REFRESH.imageIcon());
		refreshButton.setMargin(new Insets(0,0,0,0));

		editButton.setIcon(CommonImage.BUTTON_EDIT.imageIcon());
		editButton.setMargin(new Insets(0,0,0,0));
		// Ctrl+E works anywhere in the focused window. editToggleAction acts only when the button
		// is visible and enabled.
		editButton.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
		  .put(KeyStroke.getKeyStroke(KeyEvent.VK_E, KeyEvent.CTRL_DOWN_MASK),
               "Edit Mode");
		editButton.getActionMap().put("Edit Mode", editToggleAction);

		newIssueButton.setText(CommonString.BUTTON_RECORD_CREATE.text());
		
		// Pressing Enter in the title field and clicking the create button both run newIssue.
		newIssueTitle.addActionListener(newIssue);
		newIssueButton.addActionListener(newIssue);

		mainPanel             = new JSlidingPane();
		
		this.setLayout(new GridBagLayout());
		
		JPanel searchRow = new JPanel(new BorderLayout(5, 0));
		
		// One row of equal-width cells with 5 pixels between them. At most six controls are ever
		// added, so the row never needs more than the seven cells it allows.
		searchOptions = new JPanel(new GridLayout(1, 7, 5, 0));
		
		// The sliding pane takes all of this panel's spare space in both directions through its
		// 1.0 weights.
		this.add(mainPanel, new GridBagConstraints(1, 1, 1, 1, 1.0, 1.0,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH, new
				Insets(3,3,3,3), GridBagConstraints.HORIZONTAL,
				GridBagConstraints.HORIZONTAL));
		
		bottomPanel = new JPanel(new GridBagLayout());
		bottomPanel.add(searchRow, new GridBagConstraints(1, 1, 1, 1, 1.0, 1.0,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH, new
				Insets(3,0,3,0), GridBagConstraints.NONE,
				GridBagConstraints.NONE));
		
		bottomPanel.setOpaque(false);
		
		JPanel buttonPanel = new JPanel(new GridBagLayout());
		buttonPanel.add(refreshButton, new GridBagConstraints(1, 1, 1, 1, 0.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new
				Insets(1,1,1,1), GridBagConstraints.NONE,
				GridBagConstraints.NONE));
		
		buttonPanel.add(editButton, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE, new
				Insets(1,1,1,1), GridBagConstraints.NONE,
				GridBagConstraints.NONE));
		
		buttonPanel.setOpaque(false);
		
		createPanel = new JPanel(new GridBagLayout());
		
		createPanel.add(newTypeComboBox, new GridBagConstraints(0, 2, 1, 1, 0.1, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH, new
				Insets(0,1,2,1), GridBagConstraints.NONE,
				GridBagConstraints.NONE));
		
		createPanel.add(newIssueTitle, new GridBagConstraints(1, 2, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH, new
				Insets(0,1,2,1), GridBagConstraints.NONE,
				GridBagConstraints.NONE));
		
		createPanel.add(newIssueButton, new GridBagConstraints(2, 2, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH, new
				Insets(0,1,2,1), GridBagConstraints.NONE,
				GridBagConstraints.NONE));
		
		searchRow.add(buttonPanel, BorderLayout.EAST);
		searchRow.add(searchOptions, BorderLayout.CENTER);
		// The creation row sits above the filter controls, and the refresh and edit buttons sit to
		// their right.
		searchRow.add(createPanel, BorderLayout.NORTH);
		
		searchOptions.setOpaque(false);
		searchOptions.add(viewsComboBox);
		searchOptions.add(queryComboBox);
		searchOptions.add(userComboBox);
		searchOptions.add(iterationComboBox);
		searchOptions.add(projectComboBox);
		searchOptions.add(searchField);
		
		mainPanel.setResizable(false);
		mainPanel.setBorderExpansion(true);
		// The table scroll pane is the fixed part and the bottom controls are the slidable part.
		mainPanel.setCentralComponent(scrollPane);
		mainPanel.setSlidableComponent(bottomPanel);
		mainPanel.setDividerLocation(2);
		
		scrollPane.getViewport().setBackground(Colors.FIELD_COLOR.color());
		// The viewport must always hold exactly one child, because the swap code and newIssue read
		// getComponent(0) from it.
		scrollPane.getViewport().add(flatIssueTable);

		// Plain F5 refreshes while the window has focus. The key listener separately handles
		// Ctrl+F5 when this panel itself has keyboard focus.
		refreshButton.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
			.put(KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0), "Refresh");
		refreshButton.getActionMap().put("Refresh", refreshAction);

		// Flat RecordTables and tree tables get different mouse listeners because they turn a view
		// row into a record differently: through mapOriginalRow for the flat tables and
		// getNodeForRow for the trees.
		flatIssueTable.addMouseListener(openIssueListener);
		defectIssueTable.addMouseListener(openIssueListener);
		issueTable.addMouseListener(openTreeIssueListener);
		iterationTable.addMouseListener(openTreeIssueListener);
		projectTable.addMouseListener(openTreeIssueListener);
		flatProjectTable.addMouseListener(openTreeIssueListener);
		userTable.addMouseListener(openTreeIssueListener);
		releaseTable.addMouseListener(openTreeIssueListener);
		topicIssueTable.addMouseListener(openIssueListener);

		// The offered views follow the configuration's feature flags. ISSUE_TREE and USER_TREE are
		// always present, and ISSUE_TREE comes first, so a new DefaultComboBoxModel selects it
		// until a stored view is restored.
		List<View> viewList = new ArrayList<View>();
		SystemConfiguration config = session.getConfiguration();
		viewList.add(View.ISSUE_TREE);
		if( config.useFeatureIterations() ) {
			viewList.add(View.CURRENT_ITERATION);
		}
		if( config.useDefects() ) {
			viewList.add(View.DEFECT_LIST);
		}
		if( config.useFeatureProjects() ) {
			viewList.add(View.PROJECT_TREE);
		}
		if( config.useFeatureIterations() ) {
			viewList.add(View.ITERATION_TREE);
		}
		viewList.add(View.USER_TREE);
		if( config.useFeatureReleases() ) {
			viewList.add(View.RELEASE_TREE);
		}
		// The flat project view needs both projects and the project feature, while the project
		// tree needs only the feature.
		if( config.useProjects() && config.useFeatureProjects() ) {
			viewList.add(View.FLAT_PROJECT_TREE);
		}
		if( config.useForumsAndTopics() ) {
			viewList.add(View.TOPIC_LIST);
		}
		viewsComboBox.setModel(new DefaultComboBoxModel<View>(viewList.toArray(new View[viewList.size()])));
		
		refreshButton.addActionListener(refreshAction);

		editButton.addActionListener(editActionListener);
		// Every filter control and the search field share one listener, which rebuilds the table
		// and then stores whichever selection changed.
		viewsComboBox.addActionListener(buttonActionListener);
		userComboBox.addActionListener(buttonActionListener);
		queryComboBox.addActionListener(buttonActionListener);
		iterationComboBox.addActionListener(buttonActionListener);
		projectComboBox.addActionListener(buttonActionListener);
		searchField.addActionListener(buttonActionListener);
		searchField.addFocusListener(focusListener);

		// Flat tables and tree tables get selection listeners that match how each one maps a row
		// to a record.
		flatIssueTable.getSelectionModel().addListSelectionListener(
				createListSelectionListener(flatIssueTable));
		defectIssueTable.getSelectionModel().addListSelectionListener(
				createListSelectionListener(defectIssueTable));
		issueTable.getSelectionModel().addListSelectionListener(
				createTreeSelectionListener(issueTable));
		iterationTable.getSelectionModel().addListSelectionListener(
				createTreeSelectionListener(iterationTable));
		projectTable.getSelectionModel().addListSelectionListener(
				createTreeSelectionListener(projectTable));
		flatProjectTable.getSelectionModel().addListSelectionListener(
				createTreeSelectionListener(flatProjectTable));
		userTable.getSelectionModel().addListSelectionListener(
				createTreeSelectionListener(userTable));
		releaseTable.getSelectionModel().addListSelectionListener(
				createTreeSelectionListener(releaseTable));
		topicIssueTable.getSelectionModel().addListSelectionListener(
				createListSelectionListener(topicIssueTable));
		// Record create, delete and save events from the session drive reloads of the table and
		// the combo boxes through viewListener.
		session.getSessionViewMessenger().addViewListener(viewListener);
		this.addKeyListener(keyListener);
	}

	private transient KeyListener keyListener = new KeyListener() {

		@Override
		public void keyPressed(KeyEvent e) {
		}

		@Override
		public void keyReleased(KeyEvent e) {
			// Reacts only to Ctrl+F5 with neither Alt nor Shift held, on key release. It reloads
			// the combo boxes first so the table is rebuilt with the restored selections.
			if( e.isControlDown() && !e.isAltDown() && !e.isShiftDown() &&
			    e.getKeyCode() == KeyEvent.VK_F5 ) {
				refreshComboBoxes();
				refreshIssueTable();
			}
		}

		public void keyTyped(KeyEvent e) {
		}
	};
		
	/**
	 * A double left-click on a flat table row opens that record in the tray. Popup triggers are
	 * checked on press, release and click because platforms differ on which of these events
	 * carries the trigger.
	 */
	private MouseListener openIssueListener = new MouseAdapter() {
		@Override
		public void mouseClicked(MouseEvent e) {
			// A click that raised the popup menu must not also open the record.
			if( handlePopup(e) ) {
				return;
			}
			if( e.getClickCount() == 2 && e.getButton() == MouseEvent.BUTTON1 ) {
				RecordTable recordTable = (RecordTable)e.getSource();
				// rowAtPoint returns -1 below the last row, so a double-click on empty space does
				// nothing. The view row goes through mapOriginalRow before the model is asked for
				// its ID.
				int row = recordTable.rowAtPoint(e.getPoint());
				if( row != -1 ) {
					Record record = session.getRecord(
							recordTable.getRecordTableModel().getRecordID(
							recordTable.mapOriginalRow(row)));
					// Fires the ID of the fetched record instead of the raw model ID.
					traySession.getViewMessenger().fireViewEvent(
							new TrayViewEvents.ShowRecordEvent(IssueTablePanel.this,
							                                   record.getID()));
				}
			}
		}
		
		@Override
		public void mouseEntered(MouseEvent e) {}

		@Override
		public void mouseExited(MouseEvent e) {}

		@Override
		public void mousePressed(MouseEvent e) {
			handlePopup(e);
		}
		
		@Override
		public void mouseReleased(MouseEvent e) {
			handlePopup(e);
		}
		
		// Returns true whenever a popup trigger lands on a row, even if that row has no record ID
		// and no menu is shown. mouseClicked relies on that true to stop. It returns false for
		// ordinary events and for clicks below the last row.
		public boolean handlePopup(MouseEvent e) {
			if( e.isPopupTrigger() ) {
				RecordTable recordTable = (RecordTable)e.getSource();
				int clickRow = recordTable.rowAtPoint(e.getPoint());
				if( clickRow >= 0 ) {
					int selectedRow = recordTable.getSelectedRow();
					// Makes the menu act on the clicked row alone. For example, with rows 3 and 5
					// selected, a right-click on row 3 sees a selection count of 2, so the
					// selection is reset to row 3 only. A right-click on a row that is already the
					// only selection leaves the selection untouched.
					if( clickRow != selectedRow || recordTable.getSelectedRowCount() > 1 ) {
						recordTable.getSelectionModel().setSelectionInterval(
								clickRow, clickRow);
					}
					RecordID recordID = recordTable.getRecordTableModel().getRecordID(
							recordTable.mapOriginalRow(clickRow));
					if( recordID != null ) {
						RecordMenu menu = new RecordMenu(IssueTablePanel.this, recordID);
						menu.show(e.getComponent(), e.getX(), e.getY());
					}
					return true;
				}
			}
			return false;
		}
	};

	/**
	 * Tree-table version of openIssueListener. Rows map to records through tree nodes, and the
	 * popup menu can also expand or collapse a subtree.
	 */
	private MouseListener openTreeIssueListener = new MouseAdapter() {
		@Override
		public void mouseClicked(MouseEvent e) {
			// Also stops when an earlier listener has already consumed the click.
			if( handlePopup(e) || e.isConsumed() ) {
				return;
			}
			if( e.getClickCount() == 2 && e.getButton() == MouseEvent.BUTTON1 ) {
				RecordTreeTable recordTreeTable = (RecordTreeTable)e.getSource();
				int row = recordTreeTable.rowAtPoint(e.getPoint());
				if( row != -1 ) {
					Record record = session.getRecord(
							recordTreeTable.getRecordTreeTableModel().getRecordID(
							recordTreeTable.getNodeForRow(row)));
					traySession.getViewMessenger().fireViewEvent(
							new TrayViewEvents.ShowRecordEvent(IssueTablePanel.this,
							                                   record.getID()));
				}
			}
		}
		
		@Override
		public void mouseEntered(MouseEvent e) {}

		@Override
		public void mouseExited(MouseEvent e) {}

		@Override
		public void mousePressed(MouseEvent e) {
			handlePopup(e);
		}
		
		@Override
		public void mouseReleased(MouseEvent e) {
			handlePopup(e);
		}
		
		public boolean handlePopup(MouseEvent e) {
			if( e.isPopupTrigger() ) {
				final RecordTreeTable recordTreeTable = (RecordTreeTable)e.getSource();
				final int clickRow = recordTreeTable.rowAtPoint(e.getPoint());
				if( clickRow >= 0 ) {
					int selectedRow = recordTreeTable.getSelectedRow();
					if( clickRow != selectedRow || recordTreeTable.getSelectedRowCount() > 1 ) {
						recordTreeTable.getSelectionModel().setSelectionInterval(
								clickRow, clickRow);
					}
					Object node = recordTreeTable.getNodeForRow(clickRow);
					RecordID recordID = recordTreeTable.getRecordTreeTableModel().getRecordID(node);
					if( recordID != null ) {
						RecordMenu menu = new RecordMenu(IssueTablePanel.this, recordID);
						menu.addSeparator();
						// Expand-all and collapse-all are added only for nodes that have children.
						// Both actions capture clickRow, so they act on the row index the menu was
						// opened for, even if the tree changes before an item is chosen.
						int childCount = recordTreeTable.getRecordTreeTableModel().getChildCount(node);
						if( childCount > 0 ) {
							Action expandAllAction = new AbstractAction(
									CommonString.MENU_TREE_EXPAND_ALL.menuText()) {
								public void actionPerformed(ActionEvent e) {
									recordTreeTable.expandBelowRow(clickRow);
								}
							};
							JMenuItem expandItem = new JMenuItem(expandAllAction);
							// A CommonString may have no mnemonic, in which case the menu item is
							// left without one.
							if( CommonString.MENU_TREE_EXPAND_ALL.mnemonic() != null ) {
								expandItem.setMnemonic(
										CommonString.MENU_TREE_EXPAND_ALL.mnemonic().charValue());
							}
							menu.add(expandItem);
								
							Action collapseAllAction = new AbstractAction(
									CommonString.MENU_TREE_COLLAPSE_ALL.menuText()) {
								public void actionPerformed(ActionEvent e) {
									recordTreeTable.collapseBelowRow(clickRow);
								}
							};
							JMenuItem collapseItem = new JMenuItem(collapseAllAction);
							if( CommonString.MENU_TREE_COLLAPSE_ALL.mnemonic() != null ) {
								collapseItem.setMnemonic(
										CommonString.MENU_TREE_COLLAPSE_ALL.mnemonic().charValue());
							}
							menu.add(collapseItem);
						}
						menu.show(e.getComponent(), e.getX(), e.getY());
					}
					return true;
				}
			}
			return false;
		}
	};

	/**
	 * Rebuilds the table and refreshes the control layout first, then stores the selection of
	 * whichever control fired the event. A null selection, the "any" entry, removes the stored
	 * setting, so the restore code reads back an empty value and selects null.
	 */
	private ActionListener buttonActionListener = new ActionListener() {
		public void actionPerformed(java.awt.event.ActionEvent e) {
			updateTable();
			internalUpdateView();
			if( viewsComboBox == e.getSource() ) {
				View view = (View)viewsComboBox.getSelectedItem();
				if( view != null ) {
					LocalSettings.put(Setting.ISSUES_VIEW_SELECTION,
			                	          view.name());
				}
			} else if( queryComboBox == e.getSource() ) {
				RecordID selectedRecord = queryComboBox.getSelectedRecordID();
				if( selectedRecord == null ) {
					LocalSettings.remove(Setting.ISSUES_QUERY_SELECTION);
				} else {
					LocalSettings.putInt(Setting.ISSUES_QUERY_SELECTION,
			                	         selectedRecord.getID());
				}
			} else if( userComboBox == e.getSource() ) {
				RecordID selectedRecord = userComboBox.getSelectedRecordID();
				if( selectedRecord == null ) {
					LocalSettings.remove(Setting.ISSUES_USER_SELECTION);
				} else {
					LocalSettings.putInt(Setting.ISSUES_USER_SELECTION,
			                	         selectedRecord.getID());
				}
			} else if( iterationComboBox == e.getSource() ) {
				RecordID selectedRecord = iterationComboBox.getSelectedRecordID();
				if( selectedRecord == null ) {
					LocalSettings.remove(Setting.ISSUES_ITERATION_SELECTION);
				} else {
					LocalSettings.putInt(Setting.ISSUES_ITERATION_SELECTION,
			                	         selectedRecord.getID());
				}
			} else if( projectComboBox == e.getSource() ) {
				RecordID selectedRecord = projectComboBox.getSelectedRecordID();
				if( selectedRecord == null ) {
					LocalSettings.remove(Setting.ISSUES_PROJECT_SELECTION);
				} else {
					LocalSettings.putInt(Setting.ISSUES_PROJECT_SELECTION,
			                	         selectedRecord.getID());
				}
			} else if( searchField == e.getSource() ) {
				// Select all the text in the search field.
				searchField.setSelectionStart(0);
				searchField.setSelectionEnd(searchField.getText().length());
				IssueSearch search = getQueryIssueSearch();
				mergeIssueSearchSelections(search);
				List<RecordID> records = session.findRecords(search);
				System.out.println(records);
				if( records.size() > 0 ) {
					Issue issue = session.getIssue(records.get(0));
					if( issue != null ) {
						if(issue.getIssueID().toString().
								equals(searchField.getText())) {
							traySession.getViewMessenger().fireViewEvent(
									new TrayViewEvents.ShowRecordEvent(IssueTablePanel.this,
									                                   records.get(0)));
						}
					}
				}
			}
		}
	};
	private FocusListener focusListener = new FocusListener() {
		
		// Selects all of the search text when the field gains focus, matching what happens after
		// Enter.
		public void focusGained(FocusEvent e) {
			if( e.getSource() == searchField ) {
				// Select all the text in the search field.
				searchField.setSelectionStart(0);
				searchField.setSelectionEnd(searchField.getText().length());
			}
		}

		@Override
		public void focusLost(FocusEvent e) {}

	};

	private ActionListener newIssue = new ActionListener() {

		@Override
		public void actionPerformed(ActionEvent e) {
			// An empty title does nothing. The new issue is assigned to the chosen user, or to the
			// current user when the user combo shows "any". The project and iteration come from
			// their combo boxes and may be null.
			if( newIssueTitle.getText().length() > 0 ) {
				RecordID userID = (userComboBox.getSelectedUserID() != null ?
								   	userComboBox.getSelectedUserID() :
								     session.getCurrentUserID());
				session.createIssue(newIssueTitle.getText(), null,
						newTypeComboBox.getSelectedType(), "Prepare", userID,
						projectComboBox.getSelectedProjectID(),
						iterationComboBox.getSelectedIterationID(),
						null, null, null, null, null, null, null, null);
				Component table = scrollPane.getViewport().getComponent(0);
				// Only tree tables that are not also RecordTables are refreshed here, before the
				// full view refresh below runs.
				if(!(table instanceof RecordTable) && table instanceof RecordTreeTable) {
					((RecordTreeTable)table).refresh();
				}
				// Clearing the title and returning focus to it lets the user type the next title
				// straight away.
				newIssueTitle.setText("");
				refreshView();
				newIssueTitle.requestFocus();
			}
		}
		
	};

	
	/**
	 * Depth counter, not a flag. Each increment is paired with a decrement in a finally block, so
	 * an exception cannot leave table rebuilds blocked. Only refreshIssueTable checks it, and it
	 * rebuilds only when the counter is zero.
	 */
	private int updatingView = 0;

	/**
	 * This method refreshes all the data in the panel.
	 */
	protected void internalRefreshView() {
		// While the counter is raised, updateTable inside the block does nothing. The combo
		// reloads can then finish before the single table rebuild that follows once the counter is
		// back to zero. beginWait and finishWait are paired in the finally block.
		updatingView++;
		try {
			session.beginWait(this);
			updateTable();
			refreshComboBoxes();
		} finally {
			session.finishWait(this);
			updatingView--;
		}
		refreshIssueTable();
	}
	
	/**
	 * Branches on the selected view. Each branch builds an issue search from the saved query and
	 * the current selections, applies that view's own rules, and loads the matching table. The
	 * final swap then runs on the GUI thread, and the whole method does nothing while updatingView
	 * is above zero.
	 */
	private void refreshIssueTable() {
		if( updatingView == 0 ) {
			try {
				session.beginWait(this);
				Component newTable = null;
				if( viewsComboBox.getSelectedItem() == View.CURRENT_ITERATION ) {
					IssueSearch issueSearch = getQueryIssueSearch();
					mergeIssueSearchSelections(issueSearch);
					// Restrict the search to the current iteration, if there is one.
					if( session.getCurrentIterationID() != null ) {
						ArrayList<RecordID> iterations = new ArrayList<RecordID>();
						iterations.add(session.getCurrentIterationID());
						issueSearch.setIterations(iterations);
					}
					newTable = issueTable;
					issueTable.setRecordList(issueSearch);
				} else if( viewsComboBox.getSelectedItem() == View.DEFECT_LIST ) {
					IssueSearch issueSearch = getQueryIssueSearch();
					mergeIssueSearchSelections(issueSearch);
					List<Type> typeList = new ArrayList<Type>();
					// Replaces whatever types the saved query asked for with defects only.
					typeList.add(Defect.TYPE);
					issueSearch.setTypes(typeList);
					newTable = defectIssueTable;
					defectIssueTable.setRecordList(issueSearch);
				} else if( viewsComboBox.getSelectedItem() == View.ISSUE_TREE) {
					IssueSearch issueSearch = getQueryIssueSearch();
					mergeIssueSearchSelections(issueSearch);
					newTable = issueTable;

					// Only when the query left the types open does this add every available type
					// except topics, which have their own view.
					if(issueSearch.getTypes() == null) {
						List<Type> typeList = new ArrayList<Type>(Arrays.asList(session.getAvailableIssueTypes()));
						typeList.remove(Topic.TYPE);
						issueSearch.setTypes(typeList);
					}
					// A user or iteration restriction turns on sub-tasks for the main search.
					// Either condition alone is enough.
					if(issueSearch.getUsers() != null && 
							issueSearch.getUsers().size() > 0) {
						issueSearch.setIncludeSubTasks(true);
					}
					if(issueSearch.getIterations() != null && 
							issueSearch.getIterations().size() > 0) {
						issueSearch.setIncludeSubTasks(true);
					}
					// The duplicate becomes the table's issue filter. It includes direct sub-tasks
					// without recursion and drops the project limit, while issueSearch still
					// drives the top-level rows, and duplicating keeps these changes out of
					// issueSearch.
					IssueSearch issueFilter = (IssueSearch)issueSearch.duplicate();
					issueFilter.setIncludeSubTasks(true);
					issueFilter.setRecurseSubTasks(false);
					issueFilter.setProjects(null);
					issueTable.setIssueFilter(issueFilter);
					issueTable.setRecordList(issueSearch);
				} else if( viewsComboBox.getSelectedItem() == View.ITERATION_TREE) {
					IssueSearch issueSearch = getQueryIssueSearch();
					mergeIssueSearchSelections(issueSearch);
					newTable = iterationTable;
					if(issueSearch.getTypes() == null) {
						List<Type> typeList = new ArrayList<Type>(Arrays.asList(session.getAvailableIssueTypes()));
						typeList.remove(Topic.TYPE);
						issueSearch.setTypes(typeList);
					}
					IssueSearch issueFilter = (IssueSearch)issueSearch.duplicate();
					issueFilter.setIncludeSubTasks(true);
					issueFilter.setRecurseSubTasks(false);
					iterationTable.setIssueFilter(issueFilter);
					// Rows are the selected iteration, or every assignable iteration when none is
					// selected. A numeric search clears the iterations, so it always falls to the
					// second case.
					if(issueSearch.getIterations() != null && 
							issueSearch.getIterations().size() > 0) {
						List<RecordID> iterationList = issueSearch.getIterations();
						iterationTable.setRecordList(iterationList);
					} else {
						// No iteration selected, so show all assignable iterations.
						List<RecordID> iterationList = TrackerSession.getInstance().getAssignableIterationList();
						iterationTable.setRecordList(iterationList);
					}
				} else if( viewsComboBox.getSelectedItem() == View.PROJECT_TREE) {
					// Uses two issue searches. baseIssueSearch, the combo selections without the
					// saved query, becomes the per-project issue filter. issueSearch, the query
					// plus selections, only decides whether an explicit project list exists.
					IssueSearch baseIssueSearch = new IssueSearch();
					baseIssueSearch.setExcludeOldVerified(true);
					mergeIssueSearchSelections(baseIssueSearch);
					IssueSearch issueSearch = getQueryIssueSearch();
					mergeIssueSearchSelections(issueSearch);
					ProjectSearch projectSearch = getQueryProjectSearch();
					if(projectSearch.getUsers() != null && 
							projectSearch.getUsers().size() > 0) {
						// The project query already filters on users.
						baseIssueSearch.setUsers(null);
					}
					newTable = projectTable;
					projectTable.setIssueFilter(baseIssueSearch);
					projectTable.setProjectFilter(projectSearch);
					// When the project combo is set, only that project is listed, not the
					// sub-projects that mergeIssueSearchSelections added. Otherwise the query's
					// own projects are listed, and with neither the project search supplies the
					// rows.
					if(issueSearch.getProjects() != null && 
							issueSearch.getProjects().size() > 0) {
						List<RecordID> projectList = new ArrayList<RecordID>();
						if( projectComboBox.getSelectedProjectID() != null ) {
							projectList.add(projectComboBox.getSelectedProjectID());
						} else {
							projectList.addAll(issueSearch.getProjects());
						}
						projectTable.setRecordList(projectList);
					} else {
						session.findRecords(projectSearch);
						projectTable.setRecordList(projectSearch);
					}
				} else if( viewsComboBox.getSelectedItem() == View.FLAT_PROJECT_TREE) {
					IssueSearch baseIssueSearch = new IssueSearch();
					baseIssueSearch.setExcludeOldVerified(true);
					mergeIssueSearchSelections(baseIssueSearch);
					IssueSearch issueSearch = getQueryIssueSearch();
					mergeIssueSearchSelections(issueSearch);
					ProjectSearch projectSearch = getQueryProjectSearch();
					if(projectSearch.getUsers() != null && 
							projectSearch.getUsers().size() > 0) {
						// The project query already filters on users.
						baseIssueSearch.setUsers(null);
					}
					newTable = flatProjectTable;
					flatProjectTable.setIssueFilter(baseIssueSearch);
					flatProjectTable.setProjectFilter(projectSearch);
					// The flat variant shows issues with no project rows, in a flattened list.
					flatProjectTable.setIncludeProjects(false);
					flatProjectTable.setFlattenProjects(true);
					if(issueSearch.getProjects() != null && 
							issueSearch.getProjects().size() > 0) {
						List<RecordID> projectList = new ArrayList<RecordID>();
						List<String>   projectStateList = null;
						// The query's project states, when it has any, narrow the explicit project
						// list. Unknown IDs and records that are not projects are skipped. For
						// example, with the states ["Open"], a project in another state is
						// dropped.
						if( projectSearch.getStates() != null &&
							projectSearch.getStates().size() > 0 ) {
							projectStateList = projectSearch.getStates();
						}
						for(RecordID recordID : issueSearch.getProjects()) {
							Record record = session.getRecord(recordID);
							if( record != null && record.getType() == Project.TYPE ) {
								Project project = (Project)record;
								if( projectStateList == null ||
									projectStateList.contains(project.getState()) ) {
									projectList.add(recordID);
								}
							}
						}
						flatProjectTable.setRecordList(projectList);
					} else {
						// Limit the projects only to the open ones.
						List<String> projectStateList = session.getStates(session.getAvailableProjectTypes(), 
						                                                  new Purpose[] { Purpose.OPEN });
						List<Type> types = new ArrayList<Type>();
						types.add(Project.TYPE);
						projectSearch.setTypes(types);
						projectSearch.setStates(projectStateList);
						List<RecordID> projectList = session.findRecords(projectSearch);
						flatProjectTable.setRecordList(projectList);
					}
				} else if( viewsComboBox.getSelectedItem() == View.USER_TREE) {
					IssueSearch issueSearch = getQueryIssueSearch();
					mergeIssueSearchSelections(issueSearch);
					newTable = userTable;
					if(issueSearch.getTypes() == null) {
						List<Type> typeList = new ArrayList<Type>(Arrays.asList(session.getAvailableIssueTypes()));
						typeList.remove(Topic.TYPE);
						issueSearch.setTypes(typeList);
					}
					IssueSearch issueFilter = (IssueSearch)issueSearch.duplicate();
					issueFilter.setIncludeSubTasks(true);
					issueFilter.setRecurseSubTasks(false);
					userTable.setIssueFilter(issueFilter);
					// Rows are the selected user, or every assignable user when none is selected.
					// A numeric search clears the users, so it takes the second case.
					if(issueSearch.getUsers() != null && 
							issueSearch.getUsers().size() > 0) {
						List<RecordID> userList = issueSearch.getUsers();
						userTable.setRecordList(userList);
					} else {
						// No user selected, so show all assignable users.
						List<RecordID> userList = TrackerSession.getInstance().getAssignableUserList();
						userTable.setRecordList(userList);
					}
				} else if( viewsComboBox.getSelectedItem() == View.RELEASE_TREE) {
					IssueSearch issueSearch = getQueryIssueSearch();
					mergeIssueSearchSelections(issueSearch);
					newTable = releaseTable;
					// The release tree always lists every assignable release. The filters reach
					// only the issues inside each release, through the issue filter.
					releaseTable.setIssueFilter(issueSearch);
					List<RecordID> releaseList = TrackerSession.getInstance().getAssignableReleaseList();
					releaseTable.setRecordList(releaseList);
				
				} else if( viewsComboBox.getSelectedItem() == View.TOPIC_LIST ) {
					IssueSearch issueSearch = getQueryIssueSearch();
					mergeIssueSearchSelections(issueSearch);
					List<Type> typeList = new ArrayList<Type>();
					typeList.add(Topic.TYPE);
					// Replaces the query's types with topics only, the reverse of the other issue
					// views.
					issueSearch.setTypes(typeList);
					newTable = topicIssueTable;
					topicIssueTable.setRecordList(issueSearch);
				}
				// Runs on the GUI thread through SafeGUI. When the view changed, the old table is
				// emptied after it is removed, so a hidden table holds no records until its view
				// is picked again. When the same table is kept, it is removed and re-added.
				final Component replaceTable = newTable;
				SafeGUI.run(new Runnable() {
					public void run() {
						Component table = scrollPane.getViewport().getComponent(0);
						if( table != replaceTable ) {
							scrollPane.getViewport().removeAll();
							scrollPane.getViewport().add(replaceTable);
							if( table == flatIssueTable ) {
								flatIssueTable.setRecordList(new ArrayList<RecordID>());
							} else if( table == defectIssueTable ) {
								defectIssueTable.setRecordList(new ArrayList<RecordID>());
							} else if( table == issueTable ) {
								issueTable.setRecordList(new ArrayList<RecordID>());
							} else if( table == iterationTable ) {
								iterationTable.setRecordList(new ArrayList<RecordID>());
							} else if( table == projectTable ) {
								projectTable.setRecordList(new ArrayList<RecordID>());
							} else if( table == flatProjectTable ) {
								flatProjectTable.setRecordList(new ArrayList<RecordID>());
							} else if( table == userTable ) {
								userTable.setRecordList(new ArrayList<RecordID>());
							} else if( table == releaseTable ) {
								releaseTable.setRecordList(new ArrayList<RecordID>());
							} else if( table == topicIssueTable ) {
								topicIssueTable.setRecordList(new ArrayList<RecordID>());
							}
						} else {
							scrollPane.getViewport().removeAll();
							scrollPane.getViewport().add(replaceTable);
						}
					}
				});
			} finally {
				session.finishWait(this);
			}
		}		
	}
			
	/**
	 * Rebuilds the filter row from the feature flags and applies edit mode to whichever table is
	 * current. The creation row appears only in edit mode and only with the CREATE_ISSUES
	 * permission. Every control is enabled in both modes.
	 */
	protected void internalUpdateView() {
		// The counter is raised around the SafeGUI.run call.
		updatingView++;
		try {
			SafeGUI.run(new Runnable() {
				public void run() {
					Component table = scrollPane.getViewport().getComponent(0);
					SystemConfiguration config = session.getConfiguration();
					searchOptions.removeAll();
					searchOptions.add(viewsComboBox);
					searchOptions.add(queryComboBox);
					searchOptions.add(userComboBox);
					if( config.useFeatureIterations() ) {
						searchOptions.add(iterationComboBox);
					}
					if( config.useFeatureProjects() ) {
						searchOptions.add(projectComboBox);
					}
					searchOptions.add(searchField);
					if( editButton.isSelected() ) {
						editButton.setIcon(CommonImage.BUTTON_EDIT.imageIcon());
						if( table instanceof RecordTable ) {
							((RecordTable)table).setEditable(true);
						} else if( table instanceof RecordTreeTable ) {
							((RecordTreeTable)table).setEditable(true);
						}
						userComboBox.setEnabled(true);
						queryComboBox.setEnabled(true);
						iterationComboBox.setEnabled(true);
						projectComboBox.setEnabled(true);
						viewsComboBox.setEnabled(true);
						searchField.setEnabled(true);
						refreshButton.setEnabled(true);
						createPanel.setVisible(session.hasCurrentPermission(
								Permission.CREATE_ISSUES));
						mainPanel.resetSlidableSize();
					} else {
						editButton.setIcon(CommonImage.BUTTON_NO_EDIT.imageIcon());
						if( table instanceof RecordTable ) {
							((RecordTable)table).setEditable(false);
						} else if( table instanceof RecordTreeTable ) {
							((RecordTreeTable)table).setEditable(false);
						}
						userComboBox.setEnabled(true);
						queryComboBox.setEnabled(true);
						iterationComboBox.setEnabled(true);
						projectComboBox.setEnabled(true);
						viewsComboBox.setEnabled(true);
						searchField.setEnabled(true);
						refreshButton.setEnabled(true);
						createPanel.setVisible(false);
						mainPanel.resetSlidableSize();
						repaint();
					}
				}
			});
		} finally {
			updatingView--;
		}
	}

	public void refreshProjectComboBox() {
		// The project list is searched on the calling thread and handed to the GUI thread as a
		// final list, limited to projects in states with the OPEN purpose.
		List<String> projectStateList = session.getStates(session.getAvailableProjectTypes(), 
		                                                  new Purpose[] { Purpose.OPEN });
		ProjectSearch projectSearch = new ProjectSearch();
		projectSearch.setStates(projectStateList);
		final List<RecordID> projectList = session.findRecords(projectSearch);
		projectSearch.setRootOnly(false);
		SafeGUI.run(new Runnable() {
			public void run() {
				projectComboBox.setProjectList(projectList, CommonString.PROJECT_LIST_ANY.text());
				try {
					// An empty setting means no stored choice, so "any" is selected. A value that
					// fails to parse, or an ID the combo rejects, is caught and the list keeps its
					// default selection.
					RecordID selectedProjectID = (!LocalSettings.get(Setting.ISSUES_PROJECT_SELECTION).isEmpty() ?
							RecordID.getInstance(LocalSettings.getInt(Setting.ISSUES_PROJECT_SELECTION)) :
							null);
					projectComboBox.setSelectedProjectID(selectedProjectID);
				} catch(Exception e) {
					// Ignore an invalid stored selection
				}
			}
		});
	}
	
	/**
	 * Same reload-then-restore pattern as the project combo, using the assignable users and the
	 * stored user selection.
	 */
	public void refreshUserComboBox() {
		SafeGUI.run(new Runnable() {
			public void run() {
				userComboBox.setUserList(session.getAssignableUserList(), CommonString.USER_LIST_ANY.text());
				try {
					RecordID selectedUserID = (!LocalSettings.get(Setting.ISSUES_USER_SELECTION).isEmpty() ?
							RecordID.getInstance(LocalSettings.getInt(Setting.ISSUES_USER_SELECTION)) :
							null);
					userComboBox.setSelectedUserID(selectedUserID);
				} catch(Exception e) {
					// Ignore an invalid stored selection
				}
			}
		});
	}
	
	/**
	 * Reloads the saved queries and restores the stored query choice. An invalid stored value is
	 * ignored.
	 */
	public void refreshQueryComboBox() {
		SafeGUI.run(new Runnable() {
			public void run() {
				queryComboBox.setQueryList(session.getQueryList(),
                                           CommonString.QUERY_LIST_ANY.text());
				try {
					RecordID selectedQueryID = (!LocalSettings.get(Setting.ISSUES_QUERY_SELECTION).isEmpty() ?
							RecordID.getInstance(LocalSettings.getInt(Setting.ISSUES_QUERY_SELECTION)) :
							null);
					queryComboBox.setSelectedQueryID(selectedQueryID);
				} catch(Exception e) {
					// Ignore an invalid stored selection
				}
			}
		});
	}
	
	/**
	 * Reloads the assignable iterations and restores the stored iteration. An empty setting
	 * selects "any".
	 */
	public void refreshIterationComboBox() {
		SafeGUI.run(new Runnable() {
			public void run() {
				iterationComboBox.setIterationList(
						session.getAssignableIterationList(),
						CommonString.ITERATION_LIST_ANY.text());
				try {
					RecordID selectedIterationID = (LocalSettings.get(Setting.ISSUES_ITERATION_SELECTION).length() > 0 ?
							RecordID.getInstance(LocalSettings.getInt(Setting.ISSUES_ITERATION_SELECTION)) :
							null);
					iterationComboBox.setSelectedIterationID(selectedIterationID);
				} catch(Exception e) {
					// Ignore an invalid stored selection
				}
			}
		});
	}
	
	/**
	 * Reloads every combo box, then restores the stored view and clears the search field. The view
	 * is restored only after the other lists, so a table rebuild caused by the view change sees
	 * the restored filters.
	 */
	public void refreshComboBoxes() {
		SafeGUI.run(new Runnable() {
			public void run() {
				// Keeps the user's chosen issue type across the reload. With no choice it falls
				// back to the first available type, which assumes the session offers at least one.
				Type selectedType = newTypeComboBox.getSelectedType();
				if( selectedType == null ) {
					selectedType = session.getAvailableIssueTypes()[0];
				}
				newTypeComboBox.setTypeList(session.getAvailableIssueTypes(), null);
				newTypeComboBox.setSelectedType(selectedType);
			}
		});

		refreshUserComboBox();
		refreshQueryComboBox();
		refreshIterationComboBox();
		refreshProjectComboBox();

		SafeGUI.run(new Runnable() {
			public void run() {
				try {
					// View.valueOf throws for a stored name that no longer matches a constant, and
					// the catch leaves the view unchanged. A view hidden by the configuration is
					// simply absent from the model.
					View selectedView = (LocalSettings.get(Setting.ISSUES_VIEW_SELECTION).length() > 0 ?
							View.valueOf(LocalSettings.get(Setting.ISSUES_VIEW_SELECTION)) :
							null);
					if(selectedView != null) {
						viewsComboBox.setSelectedItem(selectedView);
					}
				} catch(Exception e) {
					// Ignore an invalid stored selection
				}
				searchField.setText("");
			}
		});
	}

	/**
	 * Public entry point to the table rebuild, still subject to the updatingView guard.
	 */
	public void updateTable() {
		refreshIssueTable();
	}
	
	public IssueSearch getQueryIssueSearch() {
		// With no saved query, returns a new search that excludes old verified issues. With a
		// query, returns the query's own search with that exclusion turned off.
		IssueSearch issueSearch = new IssueSearch();
		issueSearch.setExcludeOldVerified(true);
		if( queryComboBox.getSelectedQueryID() != null ) {
			issueSearch = session.getQuery(queryComboBox.getSelectedQueryID()).getIssueSearch();
			issueSearch.setExcludeOldVerified(false);
		}
		// An empty search text is normalised to null, so an empty string never acts as a text
		// filter.
		if( issueSearch.getSearchText() != null &&
		    issueSearch.getSearchText().length() == 0 ) {
			issueSearch.setSearchText(null);
		}
		return issueSearch;
	}

	/**
	 * Overlays the panel's controls on the given search, replacing any user, iteration or project
	 * the query set. The chosen project expands to itself plus its sub-projects through
	 * findSubProjects.
	 */
	public void mergeIssueSearchSelections(IssueSearch issueSearch) {
		issueSearch.setRecurseSubTasks(false);
		ArrayList<RecordID> usersList = new ArrayList<RecordID>();
		ArrayList<RecordID> iterationsList = new ArrayList<RecordID>();
		ArrayList<RecordID> projectsList = new ArrayList<RecordID>();
		if( userComboBox.getSelectedUserID() != null ) {
			usersList.add(userComboBox.getSelectedUserID());
			issueSearch.setUsers(usersList);
		}
		if( iterationComboBox.getSelectedIterationID() != null ) {
			iterationsList.add(iterationComboBox.getSelectedIterationID());
			issueSearch.setIterations(iterationsList);
		}
		if( projectComboBox.getSelectedProjectID() != null ) {
			// Find the projects and it's sub project as a disjunction.
			projectsList.addAll(session.findSubProjects(projectComboBox.getSelectedProjectID()));
			issueSearch.setProjects(projectsList);
		}
		// A whole-number entry becomes an issue-number search that recurses into sub-tasks,
		// includes old verified issues and clears the user, iteration and project limits set
		// above. For example, 123 gives IssueNumber(123), and -5 also parses. Any other text, such
		// as login bug, becomes a text search.
		if( !searchField.getText().equals("")) {
			try {
				int issueNumber = Integer.parseInt(searchField.getText());
				issueSearch.setIssueNumber(new IssueNumber(issueNumber));
				issueSearch.setRecurseSubTasks(true);
				issueSearch.setExcludeOldVerified(false);
				issueSearch.setUsers(null);
				issueSearch.setIterations(null);
				issueSearch.setProjects(null);
			} catch(NumberFormatException e) {
				issueSearch.setSearchText(searchField.getText());
				issueSearch.setExcludeOldVerified(false);
			}
		}
		// Guards against an empty search text left by the query, matching getQueryIssueSearch.
		if( issueSearch.getSearchText() != null &&
		    issueSearch.getSearchText().length() == 0 ) {
			issueSearch.setSearchText(null);
		}
	}
	
	public ProjectSearch getQueryProjectSearch() {
		// Starts without excluding old verified projects, and keeps that off when a saved query
		// supplies the project search.
		ProjectSearch projectSearch = new ProjectSearch();
		projectSearch.setExcludeOldVerified(false);
		if( queryComboBox.getSelectedQueryID() != null ) {
			projectSearch = session.getQuery(queryComboBox.getSelectedQueryID()).getProjectSearch();
			projectSearch.setExcludeOldVerified(false);
		}
		return projectSearch;
	}

	/**
	 * Adds the chosen user and the search text to a project search. A non-empty text also turns
	 * off the exclusion of old verified records.
	 */
	public void mergeProjectSearchSelections(ProjectSearch projectSearch) {
		ArrayList<RecordID> usersList = new ArrayList<RecordID>();
		ArrayList<String> statesList = new ArrayList<String>();
		if( userComboBox.getSelectedUserID() != null ) {
			usersList.add(userComboBox.getSelectedUserID());
			projectSearch.setUsers(usersList);
		}
		if( !searchField.getText().equals("")) {
			projectSearch.setSearchText(searchField.getText());
			projectSearch.setExcludeOldVerified(false);
		}
	}

	/**
	 * Shared by the refresh button and the F5 binding. It reloads the combo boxes before
	 * rebuilding the table.
	 */
	private AbstractAction refreshAction = new AbstractAction() {
		public void actionPerformed(ActionEvent ae) {
			refreshComboBoxes();
			refreshIssueTable();
		}
	};

	private transient Action editToggleAction = new AbstractAction() {
		// The Ctrl+E path flips the toggle itself because no click happened. A button click has
		// already flipped it before editActionListener runs.
		public void actionPerformed(ActionEvent e) {
			if( editButton.isVisible() && editButton.isEnabled() ) {
				editButton.setSelected(!editButton.isSelected());
				editActionListener.actionPerformed(e);
			}
		}
	};

	private transient ActionListener editActionListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			// Switch the panel between edit and non-edit modes.
			updateView();
		}
	};
	
	/**
	 * Ignores adjusting events so a drag selection is handled once it settles. Only records that
	 * are issues are announced, and the event source is this listener object, since this refers to
	 * the anonymous class here.
	 */
	protected ListSelectionListener createTreeSelectionListener(final RecordTreeTable table) {
		return new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e){
		        if(e.getValueIsAdjusting()){
		        	return;
		        }
				RecordTreeTableModel recordTreeTableModel = table.getRecordTreeTableModel();
				int selectedRow = table.getSelectedRow();
				if(recordTreeTableModel!=null) {
					selectedRecordID = recordTreeTableModel.getRecordID(table.getNodeForRow(selectedRow));
					Record record = session.getRecord(selectedRecordID);
					if( record instanceof Issue ) {
						Issue issue = (Issue)record;
						traySession.getViewMessenger().fireViewEvent(
								new TrayViewEvents.SelectRecordEvent(this, issue.getID()));
					}
				}
			}
		};
	}

	/**
	 * Checks the selected row against the model's row count, and skips it when mapOriginalRow
	 * returns -1. It fires a select event only when the row maps to an issue.
	 */
	protected ListSelectionListener createListSelectionListener(final RecordTable recordTable) {
		return new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e){
		        if(e.getValueIsAdjusting()){
		        	return;
		        }
				RecordTableModel recordTableModel = recordTable.getRecordTableModel();
				int selectedRow = recordTable.getSelectedRow();
				Issue issue = null;
				if(selectedRow >= 0 && selectedRow < (recordTableModel.getRowCount()) ) {
					int mappedRow = recordTable.mapOriginalRow(selectedRow);
					if( mappedRow != -1 ) {
						selectedRecordID = recordTableModel.getRecordID(mappedRow);
						Record record = session.getRecord(selectedRecordID);
						if( record instanceof Issue ) {
							issue = (Issue)record;
						}
					}
				}
				if( issue != null ) {
					TrackerTraySession.getInstance().getViewMessenger().fireViewEvent(
							new TrayViewEvents.SelectRecordEvent(this, issue.getID()));
				}
			}
		};
	}
	
	/**
	 * Issue creations and deletions rebuild the current table. Saves of iterations, users, queries
	 * or projects reload only the matching combo box, and saved issues trigger nothing here.
	 */
	private transient ViewListener viewListener = new ViewListener() {
		public void handleViewEvent(ViewEvent event) {
			if( event instanceof RecordEvents.DeleteRecordEvent ) {
				RecordEvents.DeleteRecordEvent deleteEvent = (RecordEvents.DeleteRecordEvent)event;
				if( deleteEvent.record instanceof Issue ) {
					refreshIssueTable();
				}
			} else if( event instanceof RecordEvents.CreateRecordEvent ) {
				RecordEvents.CreateRecordEvent createEvent = (RecordEvents.CreateRecordEvent)event;
				if( createEvent.record instanceof Issue ) {
					refreshIssueTable();
				}
			} else if( event instanceof RecordEvents.SavedRecordEvent ) {
				RecordEvents.SavedRecordEvent savedEvent = (RecordEvents.SavedRecordEvent)event;
				if( savedEvent.record instanceof Iteration ) {
					refreshIterationComboBox();
				} else if( savedEvent.record instanceof User ) {
					refreshUserComboBox();
				} else if( savedEvent.record instanceof Query ) {
					refreshQueryComboBox();
				} else if( savedEvent.record instanceof Project ) {
					refreshProjectComboBox();
				}
			}
		}
	};

}
