/*
 * Builds the main tray window as a root pane holding a left-side tab strip of record panels, a
 * status bar and a main menu, and binds Ctrl and Ctrl+Shift keys to tab switching. Panels are
 * filled lazily: the first time a tab is shown it gets refreshView, and later visits only get
 * updateView. Events from the tray and session messengers set issueID and subTaskID, and
 * updateView then adds, relabels or removes the issue, sub-task and administration tabs to match
 * that state. Wait events drive the hourglass timer and read/write events drive the status bar
 * lights, while a configuration change rebuilds everything through initialize.
 */
package syrelor.client.view.tray;

import syrelor.awt.HourGlassTimer;
import syrelor.client.controller.LocalSettings;
import syrelor.client.controller.TrackerSession;
import syrelor.client.view.message.GlobalViewEvents;
import syrelor.client.view.message.RecordEvents;
import syrelor.client.view.message.TrayViewEvents;
import syrelor.client.view.message.ViewEvent;
import syrelor.client.view.message.ViewListener;
import syrelor.client.view.tray.menu.MainMenu;
import syrelor.client.view.tray.menu.TrayMenu;
import syrelor.client.view.widgets.tray.IssuePanel;
import syrelor.data.id.RecordID;
import syrelor.data.record.Issue;
import syrelor.data.record.Iteration;
import syrelor.data.record.Project;
import syrelor.data.record.Record;
import syrelor.data.record.Release;
import syrelor.data.record.Report;
import syrelor.data.record.SubTask;
import syrelor.data.record.Task;
import syrelor.data.record.User;
import syrelor.swing.SyreLorPopupFactory;
import syrelor.util.ColorTableManager;
import syrelor.util.CommonImage;
import syrelor.util.CommonString;
import syrelor.util.SafeGUI;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRootPane;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;
import javax.swing.PopupFactory;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.plaf.metal.MetalLookAndFeel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.impl.LogFactoryImpl;

public class TrayViewPanel extends JRootPane {

	private Log log = LogFactoryImpl.getLog(this.getClass());

	private static final int MIN_WIDTH = 100;

	private static final int MIN_HEIGHT = 50;

	/**
	 * Shared session singleton used to look up records and users, read feature flags and bracket
	 * work with beginWait/finishWait.
	 */
	protected transient TrackerSession session = TrackerSession.getInstance();

	protected transient TrackerTraySession traySession = TrackerTraySession.getInstance();

	private JPanel contentPane;

	/**
	 * Issue bound to the issue tab; null means updateView removes that tab, non-null means it
	 * inserts or relabels it.
	 */
	private transient RecordID issueID;

	/**
	 * Sub-task bound to the sub-task tab, kept in step with issueID by selectIssue so it normally
	 * belongs to the current issue.
	 */
	private transient RecordID subTaskID;

	/**
	 * Read by updateView, which adds or removes the administration tab to match it.
	 */
	private transient boolean showAdministrationTab = false;

	private HourGlassTimer timer;

	/**
	 * Panels that have already had their one-time refreshView; initialize replaces it with an
	 * empty set, so after a rebuild every panel is refreshed again on its first visit.
	 */
	private Set<Object> initializedPanels;

	private JTabbedPane tabbedPane;

	private StatusBar statusBar;

	private SummaryPanel summaryPanel;

	private IssueTablePanel taskPanel;

	private IssuePanel issuePanel;

	private IssuePanel subTaskPanel;

	private IssueListPanel createPanel;

	private TimeTablePanel timePanel;

	private SearchListPanel searchListPanel;

	private ProjectListPanel projectListPanel;

	private IterationListPanel iterationListPanel;

	private ReleaseListPanel releaseListPanel;

	private ReportListPanel reportListPanel;

	private UserListPanel userListPanel;

	private AdministrationTabPanel administrationPanel;

	private MainMenu mainMenu;

	public static String getLookAndFeelClass() {
		// On Mac OS X the Metal look and feel is used; on every other system the platform's own
		// look and feel is used.
		if ("Mac OS X".equalsIgnoreCase(System.getProperty("os.name"))) {
			return MetalLookAndFeel.class.getName();
		} else {
			return UIManager.getSystemLookAndFeelClassName();
		}
	}

	public TrayViewPanel() {
		// The look and feel and the shared popup factory are set before initialize builds any
		// component, so the new components are created with them; a failure only prints the trace
		// and keeps the default look.
		try {
			UIManager.setLookAndFeel(getLookAndFeelClass());
		} catch (Exception e) {
			e.printStackTrace();
		}
		PopupFactory.setSharedInstance(SyreLorPopupFactory.getPopupFactory());
		initialize();
		// WHEN_IN_FOCUSED_WINDOW lets these shortcuts fire while any component in the window has
		// focus, not only this pane.
		getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
			KeyStroke.getKeyStroke(KeyEvent.VK_UP, KeyEvent.CTRL_DOWN_MASK), "Previous Tab");
		getActionMap().put("Previous Tab", new AbstractAction() {

			public void actionPerformed(ActionEvent e) {
				int tab = tabbedPane.getSelectedIndex();
				int tabCount = tabbedPane.getTabCount();
				// Adding tabCount before the last modulo keeps the index non-negative, so it
				// wraps: with 5 tabs and tab 0 selected, (-1 % 5) is -1, plus 5 is 4, and 4 % 5
				// selects the last tab.
				int previous = (((tab - 1) % tabCount) + tabCount) % tabCount;
				tabbedPane.setSelectedIndex(previous);
			}
		});
		getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
			KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, KeyEvent.CTRL_DOWN_MASK), "Next Tab");
		getActionMap().put("Next Tab", new AbstractAction() {

			public void actionPerformed(ActionEvent e) {
				int tab = tabbedPane.getSelectedIndex();
				int tabCount = tabbedPane.getTabCount();
				// Wraps the other way: with 5 tabs and tab 4 selected, 5 % 5 is 0, so the first
				// tab is selected.
				int next = (((tab + 1) % tabCount) + tabCount) % tabCount;
				tabbedPane.setSelectedIndex(next);
			}
		});

		// ctrl+shift+C
		getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
			KeyStroke.getKeyStroke(KeyEvent.VK_C, KeyEvent.CTRL_DOWN_MASK | KeyEvent.SHIFT_DOWN_MASK), "Create Tab");
		getActionMap().put("Create Tab", new AbstractAction() {

			public void actionPerformed(ActionEvent e) {
				// JTabbedPane.setSelectedComponent throws for a component that is not in the pane,
				// and feature tabs and the issue, sub-task and administration tabs may be absent,
				// so each shortcut first checks the index.
				if (tabbedPane.indexOfComponent(createPanel) >= 0) {
					tabbedPane.setSelectedComponent(createPanel);
				}
			}
		});

		// ctrl+shift+P
		getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
			KeyStroke.getKeyStroke(KeyEvent.VK_P, KeyEvent.CTRL_DOWN_MASK | KeyEvent.SHIFT_DOWN_MASK), "Projects Tab");
		getActionMap().put("Projects Tab", new AbstractAction() {

			public void actionPerformed(ActionEvent e) {
				if (tabbedPane.indexOfComponent(projectListPanel) >= 0) {
					tabbedPane.setSelectedComponent(projectListPanel);
				}
			}
		});
		// ctrl+shift+L
		getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
			KeyStroke.getKeyStroke(KeyEvent.VK_L, KeyEvent.CTRL_DOWN_MASK | KeyEvent.SHIFT_DOWN_MASK), "Issues Tab");
		getActionMap().put("Issues Tab", new AbstractAction() {

			public void actionPerformed(ActionEvent e) {
				if (tabbedPane.indexOfComponent(taskPanel) >= 0) {
					tabbedPane.setSelectedComponent(taskPanel);
				}
			}
		});
		// ctrl+shift+S
		getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
			KeyStroke.getKeyStroke(KeyEvent.VK_S, KeyEvent.CTRL_DOWN_MASK | KeyEvent.SHIFT_DOWN_MASK), "Issue Tab");
		getActionMap().put("Issue Tab", new AbstractAction() {

			public void actionPerformed(ActionEvent e) {
				if (tabbedPane.indexOfComponent(issuePanel) >= 0) {
					tabbedPane.setSelectedComponent(issuePanel);
				}
			}
		});
		// ctrl+shift+T
		getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
			KeyStroke.getKeyStroke(KeyEvent.VK_T, KeyEvent.CTRL_DOWN_MASK | KeyEvent.SHIFT_DOWN_MASK), "Sub-Task Tab");
		getActionMap().put("Sub-Task Tab", new AbstractAction() {

			public void actionPerformed(ActionEvent e) {
				if (tabbedPane.indexOfComponent(subTaskPanel) >= 0) {
					tabbedPane.setSelectedComponent(subTaskPanel);
				}
			}
		});
		// ctrl+shift+Q
		getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
			KeyStroke.getKeyStroke(KeyEvent.VK_Q, KeyEvent.CTRL_DOWN_MASK | KeyEvent.SHIFT_DOWN_MASK), "Queries Tab");
		getActionMap().put("Queries Tab", new AbstractAction() {

			public void actionPerformed(ActionEvent e) {
				if (tabbedPane.indexOfComponent(searchListPanel) >= 0) {
					tabbedPane.setSelectedComponent(searchListPanel);
				}
			}
		});
		// ctrl+shift+I
		getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
			KeyStroke.getKeyStroke(KeyEvent.VK_I, KeyEvent.CTRL_DOWN_MASK | KeyEvent.SHIFT_DOWN_MASK), "Iterations Tab");
		getActionMap().put("Iterations Tab", new AbstractAction() {

			public void actionPerformed(ActionEvent e) {
				if (tabbedPane.indexOfComponent(iterationListPanel) >= 0) {
					tabbedPane.setSelectedComponent(iterationListPanel);
				}
			}
		});
		// ctrl+shift+U
		getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
			KeyStroke.getKeyStroke(KeyEvent.VK_U, KeyEvent.CTRL_DOWN_MASK | KeyEvent.SHIFT_DOWN_MASK), "Users Tab");
		getActionMap().put("Users Tab", new AbstractAction() {

			public void actionPerformed(ActionEvent e) {
				if (tabbedPane.indexOfComponent(userListPanel) >= 0) {
					tabbedPane.setSelectedComponent(userListPanel);
				}
			}
		});
		// ctrl+shift+R
		getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
			KeyStroke.getKeyStroke(KeyEvent.VK_R, KeyEvent.CTRL_DOWN_MASK | KeyEvent.SHIFT_DOWN_MASK), "Reports Tab");
		getActionMap().put("Reports Tab", new AbstractAction() {

			public void actionPerformed(ActionEvent e) {
				if (tabbedPane.indexOfComponent(reportListPanel) >= 0) {
					tabbedPane.setSelectedComponent(reportListPanel);
				}
			}
		});
		// ctrl+shift+H
		getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
			KeyStroke.getKeyStroke(KeyEvent.VK_H, KeyEvent.CTRL_DOWN_MASK | KeyEvent.SHIFT_DOWN_MASK), "Home Tab");
		getActionMap().put("Home Tab", new AbstractAction() {

			public void actionPerformed(ActionEvent e) {
				if (tabbedPane.indexOfComponent(summaryPanel) >= 0) {
					tabbedPane.setSelectedComponent(summaryPanel);
				}
			}
		});
	}

	/**
	 * Called from the constructor and again on each ConfigurationChangeEvent; it clears the
	 * content pane and builds every panel, the tab set and the listeners from scratch.
	 */
	private void initialize() {
		contentPane = (JPanel) getContentPane();
		contentPane.removeAll();

		User myUser = session.getUser(session.getCurrentUserID());
		// A user with no expiration date is never treated as expired; otherwise the date must lie
		// before the current time.
		boolean expired = myUser.getLicenseExpirationDate() != null &&
			myUser.getLicenseExpirationDate().before(new Date());

		timer = new HourGlassTimer(25);
		initializedPanels = new HashSet<Object>();

		mainMenu = new MainMenu(this);
		// The menu bar is installed here, but updateView decides whether it is visible.
		setJMenuBar(mainMenu);
		tabbedPane = new JTabbedPane();
		// Tabs sit on the left and scroll instead of wrapping into several rows when they do not
		// fit.
		tabbedPane.setTabLayoutPolicy(JTabbedPane.SCROLL_TAB_LAYOUT);
		tabbedPane.setTabPlacement(JTabbedPane.LEFT);
		statusBar = new StatusBar();
		summaryPanel = new SummaryPanel();
		taskPanel = new IssueTablePanel();
		issuePanel = new IssuePanel(false);
		subTaskPanel = new IssuePanel(false);
		createPanel = new IssueListPanel();
		timePanel = new TimeTablePanel();
		searchListPanel = new SearchListPanel();
		projectListPanel = new ProjectListPanel();
		iterationListPanel = new IterationListPanel();
		releaseListPanel = new ReleaseListPanel();
		reportListPanel = new ReportListPanel();
		userListPanel = new UserListPanel();
		administrationPanel = new AdministrationTabPanel();

		contentPane.setBackground(ColorTableManager.Colors.PANEL_BACKGROUND_DARK.color());
		tabbedPane.setBackground(ColorTableManager.Colors.PANEL_BACKGROUND_DARK.color());
		statusBar.setBackground(ColorTableManager.Colors.PANEL_BACKGROUND_DARK.color());
		contentPane.setLayout(new BorderLayout());
		contentPane.add(tabbedPane);
		contentPane.add(statusBar, BorderLayout.SOUTH);

		contentPane.setEnabled(true);

		// Fixed tabs are added in this order; the issue and sub-task tabs are not added here but
		// are later inserted by updateView just before the Create tab.
		tabbedPane.add(summaryPanel, CommonString.TAB_MAIN_HOME.text());
		tabbedPane.add(searchListPanel, CommonString.TAB_MAIN_SEARCH.text());
		tabbedPane.add(taskPanel, CommonString.TAB_MAIN_ISSUES.text());
		tabbedPane.add(createPanel, CommonString.TAB_MAIN_CREATE.text());
		// Project, iteration, release, report and time tabs exist only when the session
		// configuration enables their feature.
		if (session.getConfiguration().useFeatureProjects()) {
			tabbedPane.add(projectListPanel, CommonString.TAB_MAIN_PROJECTS.text());
		}
		if (session.getConfiguration().useFeatureIterations()) {
			tabbedPane.add(iterationListPanel, CommonString.TAB_MAIN_ITERATIONS.text());
		}
		if (session.getConfiguration().useFeatureReleases()) {
			tabbedPane.add(releaseListPanel, CommonString.TAB_MAIN_RELEASES.text());
		}
		if (session.getConfiguration().useFeatureReports()) {
			tabbedPane.add(reportListPanel, CommonString.TAB_MAIN_REPORTS.text());
		}
		if (session.getConfiguration().useFeatureTimeTracking()) {
			tabbedPane.add(timePanel, CommonString.TAB_MAIN_TIME.text());
		}
		tabbedPane.add(userListPanel, CommonString.TAB_MAIN_USERS.text());

		// Each tab switch gives the newly shown panel one refreshView the first time and
		// updateView on every visit, all inside beginWait/finishWait so the wait always ends even
		// if a panel throws.
		tabbedPane.addChangeListener(new ChangeListener() {

			public void stateChanged(ChangeEvent e) {
				try {
					session.beginWait(TrayViewPanel.this);

					if (tabbedPane.getSelectedComponent() == summaryPanel) {
						if (!initializedPanels.contains(summaryPanel)) {
							summaryPanel.refreshView();
							initializedPanels.add(summaryPanel);
						}
						summaryPanel.updateView();
					} else if (tabbedPane.getSelectedComponent() == taskPanel) {
						if (!initializedPanels.contains(taskPanel)) {
							taskPanel.refreshView();
							initializedPanels.add(taskPanel);
						}
						taskPanel.updateView();
					} else if (tabbedPane.getSelectedComponent() == issuePanel) {
						if (!initializedPanels.contains(issuePanel)) {
							issuePanel.refreshView();
							initializedPanels.add(issuePanel);
						}
						// The issue and sub-task panels go through their own update methods so
						// they are bound to the current issueID or subTaskID rather than just
						// redrawn.
						updateIssueView();
					} else if (tabbedPane.getSelectedComponent() == createPanel) {
						if (!initializedPanels.contains(createPanel)) {
							createPanel.refreshView();
							initializedPanels.add(createPanel);
						}
						createPanel.updateView();
					} else if (tabbedPane.getSelectedComponent() == subTaskPanel) {
						if (!initializedPanels.contains(subTaskPanel)) {
							subTaskPanel.refreshView();
							initializedPanels.add(subTaskPanel);
						}
						updateSubTaskView();
					} else if (tabbedPane.getSelectedComponent() == searchListPanel) {
						if (!initializedPanels.contains(searchListPanel)) {
							searchListPanel.refreshView();
							initializedPanels.add(searchListPanel);
						}
						searchListPanel.updateView();
					} else if (tabbedPane.getSelectedComponent() == timePanel && session.getConfiguration().useFeatureTimeTracking()) {
						if (!initializedPanels.contains(timePanel)) {
							timePanel.refreshView();
							initializedPanels.add(timePanel);
						}
						timePanel.updateView();
					} else if (tabbedPane.getSelectedComponent() == projectListPanel && session.getConfiguration().useFeatureProjects()) {
						if (!initializedPanels.contains(projectListPanel)) {
							projectListPanel.refreshView();
							initializedPanels.add(projectListPanel);
						}
						projectListPanel.updateView();
					} else if (tabbedPane.getSelectedComponent() == iterationListPanel && session.getConfiguration().useFeatureIterations()) {
						if (!initializedPanels.contains(iterationListPanel)) {
							iterationListPanel.refreshView();
							initializedPanels.add(iterationListPanel);
						}
						iterationListPanel.updateView();
					} else if (tabbedPane.getSelectedComponent() == releaseListPanel && session.getConfiguration().useFeatureReleases()) {
						if (!initializedPanels.contains(releaseListPanel)) {
							releaseListPanel.refreshView();
							initializedPanels.add(releaseListPanel);
						}
						releaseListPanel.updateView();
					} else if (tabbedPane.getSelectedComponent() == reportListPanel && session.getConfiguration().useFeatureReports()) {
						if (!initializedPanels.contains(reportListPanel)) {
							reportListPanel.refreshView();
							initializedPanels.add(reportListPanel);
						}
						reportListPanel.updateView();
					} else if (tabbedPane.getSelectedComponent() == userListPanel) {
						if (!initializedPanels.contains(userListPanel)) {
							userListPanel.refreshView();
							initializedPanels.add(userListPanel);
						}
						userListPanel.updateView();
					} else if (tabbedPane.getSelectedComponent() == administrationPanel) {
						if (!initializedPanels.contains(administrationPanel)) {
							administrationPanel.refreshView();
							initializedPanels.add(administrationPanel);
						}
						administrationPanel.updateView();
					}
				} finally {
					session.finishWait(TrayViewPanel.this);
				}
			}

		});

		// A right click anywhere on the tab strip opens the tray menu, via mouseListener.
		tabbedPane.addMouseListener(mouseListener);

		// Both the tray messenger and the session messenger feed the same listener, so the wait,
		// data-light and record events from either source are handled in one place.
		traySession.getViewMessenger().addViewListener(viewListener);
		session.getSessionViewMessenger().addViewListener(viewListener);

		// Tab 0 became selected automatically when the first tab was added, before the change
		// listener existed, so switching to the issue list here fires stateChanged and gives that
		// panel its first refresh.
		tabbedPane.setSelectedComponent(taskPanel);

		updateView();

		// Without a window frame, the content pane gets an etched border so its edge stays
		// visible.
		if (!LocalSettings.getBoolean(LocalSettings.Setting.WINDOW_FRAME) && getContentPane() instanceof JComponent) {
			((JComponent) getContentPane()).setBorder(BorderFactory.createEtchedBorder());
		}

		// An expired license replaces any border set just above with a thick red titled line
		// border carrying the expiry message.
		if (expired) {
			contentPane.setBorder(
				BorderFactory.createTitledBorder(
					BorderFactory.createLineBorder(Color.RED, 3),
					CommonString.MESSAGE_LICENSE_EXPIRED_BORDER.text(),
					TitledBorder.CENTER,
					TitledBorder.ABOVE_TOP,
					(new JLabel()).getFont(),
					Color.RED));
		}
	}

	/**
	 * A new TrayMenu is built on each right click (BUTTON3) and shown at the click point relative
	 * to this pane.
	 */
	private transient MouseListener mouseListener = new MouseAdapter() {

		@Override
		public void mouseClicked(MouseEvent e) {
			if (e.getButton() == MouseEvent.BUTTON3) {
				JPopupMenu popupMenu = new TrayMenu(TrayViewPanel.this);
				popupMenu.show(TrayViewPanel.this, e.getX(), e.getY());
			}
		}
	};

	public boolean isAdministrationTabVisible() {
		return showAdministrationTab;
	}

	/**
	 * Setting the flag calls updateView at once, so the administration tab appears or disappears
	 * immediately.
	 */
	public void setAdministrationTabVisible(boolean showAdministrationTab) {
		this.showAdministrationTab = showAdministrationTab;
		this.updateView();
	}

	/**
	 * Wait, data-light and configuration events are handled directly; all other events run inside
	 * beginWait/finishWait because they can switch tabs and reload panels.
	 */
	private transient ViewListener viewListener = new ViewListener() {

		public void handleViewEvent(ViewEvent event) {
			if (event instanceof GlobalViewEvents.BeginWaitEvent) {
				// The timer starts only when the event reports it is the beginning of a wait, and
				// stops only when a finish event reports it is finishing.
				if (((GlobalViewEvents.BeginWaitEvent) event).isBeginning()) {
					timer.startTimer(TrayViewPanel.this);
				}
			} else if (event instanceof GlobalViewEvents.FinishWaitEvent) {
				if (((GlobalViewEvents.FinishWaitEvent) event).isFinishing()) {
					timer.stopTimer();
				}
			} else if (event instanceof GlobalViewEvents.ReadDataEvent) {
				statusBar.setBlueLightEnabled(true);
			} else if (event instanceof GlobalViewEvents.ReadDataFinishEvent) {
				statusBar.setBlueLightEnabled(false);
			} else if (event instanceof GlobalViewEvents.WriteDataEvent) {
				statusBar.setGreenLightEnabled(true);
			} else if (event instanceof GlobalViewEvents.WriteDataFinishEvent) {
				statusBar.setGreenLightEnabled(false);
			} else if (event instanceof GlobalViewEvents.ConfigurationChangeEvent) {
				// A configuration change rebuilds the whole panel so tabs whose feature flags
				// changed are added or dropped.
				initialize();
			} else {
				try {
					session.beginWait(TrayViewPanel.this);

					// SelectRecordEvent only changes which issue and sub-task are bound, without
					// changing the selected tab; ShowRecordEvent below also switches to the
					// matching tab.
					if (event instanceof TrayViewEvents.SelectRecordEvent) {
						TrayViewEvents.SelectRecordEvent selectRecordEvent = (TrayViewEvents.SelectRecordEvent) event;
						Record record = session.getRecord(selectRecordEvent.recordID);
						if (record instanceof Issue) {
							selectIssue((Issue) record);
						}
					} else if (event instanceof TrayViewEvents.ShowCreateIssueEvent) {
						tabbedPane.setSelectedComponent(createPanel);
					} else if (event instanceof TrayViewEvents.ShowRecordEvent) {
						TrayViewEvents.ShowRecordEvent showRecordEvent = (TrayViewEvents.ShowRecordEvent) event;
						Record record = session.getRecord(showRecordEvent.recordID);
						if (record instanceof Issue) {
							// selectIssue runs first so that updateView has already inserted the
							// issue or sub-task tab; selecting a tab that is not in the pane would
							// throw.
							selectIssue((Issue) record);
							if (record instanceof SubTask && ((SubTask) record).getParentIssueID() != null) {
								tabbedPane.setSelectedComponent(subTaskPanel);
							} else {
								tabbedPane.setSelectedComponent(issuePanel);
							}
							// Each of these acts only if its own tab is the selected one, binding
							// that panel to the new issueID or subTaskID.
							updateIssueView();
							updateSubTaskView();
						} else if (record instanceof Project && session.getConfiguration().useFeatureProjects()) {
							projectListPanel.setSelectedRecord(record.getID());
							tabbedPane.setSelectedComponent(projectListPanel);
						} else if (record instanceof Release && session.getConfiguration().useFeatureReleases()) {
							releaseListPanel.setSelectedRecord(record.getID());
							tabbedPane.setSelectedComponent(releaseListPanel);
						} else if (record instanceof Report && session.getConfiguration().useFeatureReports()) {
							reportListPanel.setSelectedRecord(record.getID());
							tabbedPane.setSelectedComponent(reportListPanel);
						} else if (record instanceof Iteration && session.getConfiguration().useFeatureIterations()) {
							iterationListPanel.setSelectedRecord(record.getID());
							tabbedPane.setSelectedComponent(iterationListPanel);
						} else if (record instanceof User) {
							userListPanel.setSelectedRecord(record.getID());
							tabbedPane.setSelectedComponent(userListPanel);
						}
					} else if (event instanceof RecordEvents.DeleteRecordEvent) {
						RecordEvents.DeleteRecordEvent deleteEvent = (RecordEvents.DeleteRecordEvent) event;
						// Deleting the current issue removes both the issue and sub-task tabs and
						// clears their IDs; deleting only the current sub-task removes just its
						// tab; other deletions change nothing.
						if (deleteEvent.record.getID() != null) {
							if (issueID != null && issueID.equals(deleteEvent.record.getID())) {
								if (getTabComponentIndex(issuePanel) != -1) {
									tabbedPane.remove(issuePanel);
									issueID = null;
								}
								if (getTabComponentIndex(subTaskPanel) != -1) {
									tabbedPane.remove(subTaskPanel);
									subTaskID = null;
								}
							} else if (subTaskID != null && subTaskID.equals(deleteEvent.record.getID())) {
								if (getTabComponentIndex(subTaskPanel) != -1) {
									tabbedPane.remove(subTaskPanel);
									subTaskID = null;
								}
							}
						}
					} else if (event instanceof RecordEvents.ErrorMessageEvent) {
						RecordEvents.ErrorMessageEvent errorEvent = (RecordEvents.ErrorMessageEvent) event;
						JOptionPane.showMessageDialog(TrayViewPanel.this,
							errorEvent.message,
							"Error",
							JOptionPane.ERROR_MESSAGE);
					}
				} finally {
					session.finishWait(TrayViewPanel.this);
				}
			}
		}
	};

	/**
	 * Returns -1 when the component is not currently a tab.
	 */
	private int getTabComponentIndex(Component component) {
		return tabbedPane.indexOfComponent(component);
	}

	/**
	 * A sub-task with a parent binds its parent as issueID and itself as subTaskID; any other
	 * issue becomes issueID and keeps the old sub-task only if that one still exists, is not
	 * deleted and has this issue as parent.
	 */
	private void selectIssue(Issue record) {
		if (record instanceof SubTask && ((SubTask) record).getParentIssueID() != null) {
			SubTask task = (SubTask) record;
			issueID = task.getParentIssueID();
			subTaskID = record.getID();
		} else {
			issueID = record.getID();
			if (subTaskID != null) {
				Record subTaskRecord = session.getRecord(subTaskID);
				// A record that is neither null nor a SubTask skips this check, so subTaskID is
				// kept.
				if (subTaskRecord == null || subTaskRecord instanceof SubTask) {
					SubTask subTask = (SubTask) subTaskRecord;
					if (subTask == null || subTask.isDeleted() || subTask.getParentIssueID() == null || !subTask.getParentIssueID().equals(issueID)) {
						subTaskID = null;
					}
				}
			}
		}
		// The tray session gets the selected record's own ID, which is the sub-task's ID when a
		// sub-task was chosen, not its parent's.
		traySession.setSelectedIssueID(record.getID());
		updateView();
	}

	/**
	 * If the panel already shows issueID it is just redrawn; otherwise it is pointed at issueID,
	 * and if setRecordID returns false issueID falls back to the panel's own record and updateView
	 * relabels or removes the tab to match.
	 */
	private void updateIssueView() {
		if (tabbedPane.getSelectedComponent() == issuePanel) {
			if (issuePanel.getRecordID() != null && issueID != null && issuePanel.getRecordID().equals(issueID)) {
				issuePanel.updateView();
			} else {
				if (!issuePanel.setRecordID(issueID)) {
					issueID = issuePanel.getRecordID();
					updateView();
				}
			}
		}
	}

	/**
	 * Same binding steps as updateIssueView, applied to the sub-task panel and subTaskID.
	 */
	private void updateSubTaskView() {
		if (tabbedPane.getSelectedComponent() == subTaskPanel) {
			if (subTaskPanel.getRecordID() != null && subTaskID != null && subTaskPanel.getRecordID().equals(subTaskID)) {
				subTaskPanel.updateView();
			} else {
				if (!subTaskPanel.setRecordID(subTaskID)) {
					subTaskID = subTaskPanel.getRecordID();
					updateView();
				}
			}
		}
	}

	/**
	 * Brings the menu bar and the dynamic tabs in line with the window-frame setting, issueID,
	 * subTaskID and showAdministrationTab, then restores the previously selected tab if it still
	 * exists.
	 */
	public void updateView() {

		// The menu bar is shown and refreshed only in window-frame mode.
		if (LocalSettings.getBoolean(LocalSettings.Setting.WINDOW_FRAME)) {
			mainMenu.setVisible(true);
			mainMenu.updateView();
		} else {
			mainMenu.setVisible(false);
		}

		Component selected = tabbedPane.getSelectedComponent();

		CommonImage icon = CommonImage.RECORD_TASK;
		CommonImage subTaskIcon = CommonImage.RECORD_SUBTASK;

		// A Task with a parent gets the sub-task icon and a plain Task the task icon; any other
		// issue uses the image of its type.
		Issue issue = issueID == null ? null : session.getIssue(issueID);
		if (issue instanceof Task) {
			if (((Task) issue).getParentIssueID() != null) {
				icon = CommonImage.RECORD_SUBTASK;
			} else {
				icon = CommonImage.RECORD_TASK;
			}
		} else if (issue != null) {
			icon = issue.getType().image();
		}

		// For the sub-task tab any Task gets the sub-task icon whatever its parent, and other
		// issues use their type's image.
		Issue subTask = subTaskID == null ? null : session.getIssue(subTaskID);
		if (subTask instanceof Task) {
			subTaskIcon = CommonImage.RECORD_SUBTASK;
		} else if (subTask != null) {
			subTaskIcon = subTask.getType().image();
		}

		// 1) hides issue panel if no issue selected
		// 2) shows issue panel if no issue was originally selected
		// 3) renames issue panel if issue is selected
		if (issueID == null && getTabComponentIndex(issuePanel) != -1) {
			tabbedPane.remove(issuePanel);
		} else if (issueID != null && getTabComponentIndex(issuePanel) == -1) {
			ImageIcon iconImage = icon.imageIcon();
			String id = issue.getIssueID().toString();
			// Inserting at the Create tab's index puts the issue tab directly before it; a custom
			// JLabel tab component then shows the issue's ID with its icon.
			tabbedPane.add(issuePanel, null, getTabComponentIndex(createPanel));
			JLabel tab = new JLabel(id);
			tab.setIcon(iconImage);
			tabbedPane.setTabComponentAt(tabbedPane.indexOfComponent(issuePanel), tab);
		} else if (getTabComponentIndex(issuePanel) != -1) {
			ImageIcon iconImage = icon.imageIcon();
			String id = issue.getIssueID().toString();
			// An existing tab is relabelled in place through setTabText instead of being removed
			// and added again.
			if (getTabComponentIndex(issuePanel) != -1) {
				int index = getTabComponentIndex(issuePanel);
				setTabText(tabbedPane, index, id, iconImage);
			}
		}

		// 1) hides sub task panel if no sub task selected
		// 2) shows sub task panel if no sub task was originally selected
		// 3) renames sub task panel if sub task is selected
		if (subTaskID == null && getTabComponentIndex(subTaskPanel) != -1) {
			tabbedPane.remove(subTaskPanel);
		} else if (subTaskID != null && getTabComponentIndex(subTaskPanel) == -1) {
			ImageIcon iconImage = subTaskIcon.imageIcon();
			String id = subTask.getIssueID().toString();
			// The sub-task tab is also inserted at the Create tab's index, so when both are added
			// in one call it ends up between the issue tab and Create.
			tabbedPane.add(subTaskPanel, null, getTabComponentIndex(createPanel));
			JLabel tab = new JLabel(id);
			tab.setIcon(iconImage);
			tabbedPane.setTabComponentAt(tabbedPane.indexOfComponent(subTaskPanel), tab);
		} else if (getTabComponentIndex(subTaskPanel) != -1) {
			ImageIcon iconImage = subTaskIcon.imageIcon();
			String id = subTask.getIssueID().toString();
			if (getTabComponentIndex(subTaskPanel) != -1) {
				int index = getTabComponentIndex(subTaskPanel);
				setTabText(tabbedPane, index, id, iconImage);
			}
		}

		// shows/hides administration tab
		if (!showAdministrationTab && getTabComponentIndex(administrationPanel) != -1) {
			tabbedPane.remove(administrationPanel);
		}
		if (showAdministrationTab && getTabComponentIndex(administrationPanel) == -1) {
			tabbedPane.add(administrationPanel, CommonString.TAB_MAIN_ADMINISTRATION.text());
		}

		// Removing or inserting tabs can move the selection, so the tab selected at the start is
		// selected again if it is still in the pane.
		if (selected != null && getTabComponentIndex(selected) != -1 && tabbedPane.getSelectedComponent() != selected) {
			tabbedPane.setSelectedComponent(selected);
		}
	}

	/**
	 * Reuses the tab's JLabel component when there is one and otherwise installs a new label; the
	 * change is handed to SafeGUI.start, while the component and index are read before that call.
	 */
	protected static void setTabText(final JTabbedPane tabbedPane, final int index, final String label, final ImageIcon icon) {
		if (index != -1) {
			final Component tabComponent = tabbedPane.getTabComponentAt(index);
			SafeGUI.start(new Runnable() {

				public void run() {
					if (tabComponent instanceof JLabel) {
						JLabel tab = (JLabel) tabComponent;
						tab.setText(label);
						tab.setIcon(icon);
					} else {
						JLabel tab = new JLabel(label);
						tab.setIcon(icon);
						tabbedPane.setTabComponentAt(index, tab);
					}
				}

			});
		}
	}

}
