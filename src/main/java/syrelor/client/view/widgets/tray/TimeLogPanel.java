package syrelor.client.view.widgets.tray;

import syrelor.client.controller.LocalSettings;
import syrelor.client.controller.TrackerSession;
import syrelor.client.view.message.RecordEvents;
import syrelor.client.view.message.ViewEvent;
import syrelor.client.view.message.ViewListener;
import syrelor.client.view.tray.menu.RecordMenu;
import syrelor.client.view.widgets.TimeTable;
import syrelor.client.view.widgets.TrackerPanelEnhanced;
import syrelor.data.access.Permission;
import syrelor.data.id.RecordID;
import syrelor.data.record.Time;
import syrelor.data.record.User;
import syrelor.data.search.IssueSearch;
import syrelor.data.search.TimeSearch;
import syrelor.swing.JDateChooser;
import syrelor.swing.JTimeChooser;
import syrelor.swing.JTimeSpanChooser;
import syrelor.swing.JTrackedTextField;
import syrelor.swing.SwingUtil;
import syrelor.util.AdvancedTimeParser;
import syrelor.util.ColorTableManager;
import syrelor.util.CommonString;
import syrelor.util.SafeGUI;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class TimeLogPanel extends TrackerPanelEnhanced {
	
	/** Controller for the tracker session. */
	private transient TrackerSession session = TrackerSession.getInstance();
	
	/** The parent record panel. */
	private transient RecordPanel recordPanel = null;
	
	/** Total time. */
	private int totalTime = 0;
	
	/** Time list. */
	private List<RecordID> timeList = new ArrayList<RecordID>();
	
	/** AdvancedTimeParser instance. */
	private AdvancedTimeParser timeFormat = AdvancedTimeParser.getInstance(LocalSettings.get(LocalSettings.Setting.TIME_FORMAT, CommonString.TIME_TABLE_TIME_FORMAT.text()));
	
	/** The time table. */
	private TimeTable timeTable;
	
	/** The time log comment field. */
	private JTrackedTextField timeComment;
	
	/** The time log date chooser. */
	private JDateChooser dateChooser;
	
	/** The time log time span chooser. */
	private JTimeSpanChooser timeSpanChooser;
	
	/** The elapsed time chooser. */
	private JTimeChooser timeChooser;
	
	/** The add time log button. */
	private JButton addLogButton;
	
	/** The set time button. */
	private JButton setTimeButton;

	/**
	 * Create a time log panel.
	 */
	public TimeLogPanel(RecordPanel recordPanel) {
		// recordPanel must be non-null: refreshing, adding a log and setting time all read its
		// record ID. Components are built in internalInitialize, not here.
		super();
		
		// Store parent.
		this.recordPanel = recordPanel;
	}

	@Override
	protected void internalInitialize() {
		// Create components.
		timeTable = TimeTable.getAllColumnsInstance();
		timeComment = new JTrackedTextField();
		dateChooser = new JDateChooser();
		timeSpanChooser = new JTimeSpanChooser();
		timeChooser = new JTimeChooser();
		addLogButton = new JButton();
		setTimeButton = new JButton();

		// Properties.
		timeTable.setEditable(false);
		// Each width is a number of characters plus one field height, and each height stays the
		// field's preferred height.
		dateChooser.setPreferredSize(new Dimension(
				SwingUtil.estimateWidth(10) + dateChooser.getPreferredSize().height,
				dateChooser.getPreferredSize().height));
		dateChooser.setMinimumSize(new Dimension(
				SwingUtil.estimateWidth(2) + dateChooser.getPreferredSize().height,
				dateChooser.getPreferredSize().height));
		timeChooser.setPreferredSize(new Dimension(
				SwingUtil.estimateWidth(6) + timeChooser.getPreferredSize().height,
				timeChooser.getPreferredSize().height));
		timeChooser.setMinimumSize(new Dimension(
				SwingUtil.estimateWidth(2) + timeChooser.getPreferredSize().height,
				timeChooser.getPreferredSize().height));
		timeSpanChooser.setPreferredSize(new Dimension(
				SwingUtil.estimateWidth(14) + timeSpanChooser.getPreferredSize().height,
				timeSpanChooser.getPreferredSize().height));
		timeSpanChooser.setMinimumSize(new Dimension(
				SwingUtil.estimateWidth(3) + timeSpanChooser.getPreferredSize().height,
				timeSpanChooser.getPreferredSize().height));

		timeComment.setPreferredSize(new Dimension(
				SwingUtil.estimateWidth(20) + timeComment.getPreferredSize().height,
				timeComment.getPreferredSize().height));
		
		setOpaque(false);
		
		// Set layout.
		setLayout(new GridBagLayout());
		
		// Create timetable scroll pane.
		JScrollPane timeTableScrollPane = new JScrollPane();
		timeTableScrollPane.getViewport().add(timeTable);
		timeTableScrollPane.getViewport().setBackground(ColorTableManager.Colors.FIELD_COLOR.color());
		
		// Labels.
		addLogButton.setText(CommonString.BUTTON_ADD_TIME_LOG.text());
		setTimeButton.setText(CommonString.BUTTON_SET_TIME.text());
		
		// Add components.
		add(timeTableScrollPane,
				new GridBagConstraints(
						1, 1, 6, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
						new Insets(0, 0, 0, 0), 0, 0));
		add(dateChooser,
				new GridBagConstraints(
						1, 2, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
						new Insets(0, 4, 0, 0), 0, 0));
		add(timeSpanChooser,
				new GridBagConstraints(
						2, 2, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
						new Insets(0, 4, 0, 0), 0, 0));
		add(timeChooser,
				new GridBagConstraints(
						3, 2, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
						new Insets(0, 0, 0, 0), 0, 0));
		add(timeComment,
				new GridBagConstraints(
						4, 2, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
						new Insets(0, 0, 0, 0), 0, 0));
		add(addLogButton,
				new GridBagConstraints(
						5, 2, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
						new Insets(0, 0, 0, 0), 0, 0));
		add(setTimeButton,
				new GridBagConstraints(
						6, 2, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
						new Insets(0, 0, 0, 0), 0, 0));

		// Listener for the time log comment.
		DocumentListener documentListener = new DocumentListener() {
			@Override
			public void insertUpdate(DocumentEvent e) {
				updateView();
			}
			@Override
			public void removeUpdate(DocumentEvent e) {
				updateView();
			}
			@Override
			public void changedUpdate(DocumentEvent e) {
				updateView();
			}
		};
		timeComment.getDocument().addDocumentListener(documentListener);
		
		// Listener for the time span chooser.
		ActionListener timeSpanActionListener = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (e.getActionCommand().equals("changedStartTime"))
					updateViewTimeSpanStart();
				else if (e.getActionCommand().equals("changedEndTime"))
					updateViewTimeSpanEnd();
			}
		};
		timeSpanChooser.addActionListener(timeSpanActionListener);
		
		// Listener for the elapsed time chooser.
		ActionListener timeChooserActionListener = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				updateViewTimeChooser();
			}
		};
		timeChooser.addActionListener(timeChooserActionListener);
		((JTextField) timeChooser.getChooserField()).addActionListener(addLog);
		
		// Listener for the date chooser.
		ActionListener dateChooserActionListener = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				updateView();
			}
		};
		dateChooser.addActionListener(dateChooserActionListener);
		
		// Add mouse listener to time table.
		timeTable.addMouseListener(popupListener);

		// Add selection listener.
		ListSelectionListener listSelectionListener = new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent e) {
				// Fire event.
				ActionEvent event = new ActionEvent(TimeLogPanel.this, ActionEvent.ACTION_PERFORMED, "selectionChanged", System.currentTimeMillis(), 0);
				fireActionPerformed(event);
			}
		};
		timeTable.getSelectionModel().addListSelectionListener(listSelectionListener);
		
		// Add button listeners.
		addLogButton.addActionListener(addLog);
		setTimeButton.addActionListener(setTime);
		
		// Initialize values.
		resetTimeLog();
		
		// Add view listener.
		TrackerSession.getInstance().getSessionViewMessenger().addViewListener(viewListener);
	}

	/** Add a new time log. */
	private transient ActionListener addLog = new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent e) {
			// This listener also runs on Enter in the elapsed field, so this check keeps the
			// button's enable rules in force for that path too.
			if (addLogButton.isEnabled()) {
				User currentUser = session.getUser(session.getCurrentUserID());
				boolean canCreateTimeLog = session.hasCurrentPermission(Permission.CREATE_TIME_LOGS) || session.hasCurrentPermission(Permission.CREATE_OWN_TIME_LOGS);
				
				// Nothing is logged when elapsed is zero or negative, even though the button can
				// be enabled for those values.
				if (canCreateTimeLog && timeChooser.getTime() != null && 0 < timeChooser.getTime()) {
					// Get date.
					Date date = dateChooser.getDate();
					// resetTimeLog clears the date, so an unset date means now.
					if (date == null) date = new Date();
					
					// Get comment.
					String details = null;
					if (timeComment.getText().length() > 0) { details = timeComment.getText(); }
					
					// Use start and end times.
					Integer startTime = timeSpanChooser.getStartTime();
					Integer endTime = timeSpanChooser.getEndTime();
					if(startTime == null || endTime == null)
						session.createTimeLog(timeChooser.getTime(), recordPanel.getRecordID(), currentUser.getID(), date, null, null, details);
					else
						session.createTimeLog(Math.abs(endTime - startTime), recordPanel.getRecordID(), currentUser.getID(), date, startTime, endTime, details);
					
					// Refresh.
					resetTimeLog();
					refreshView();
				}
			}
		}
	};
	
	/** Set the time log. */
	private transient ActionListener setTime = new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent e) {
			if (setTimeButton.isEnabled()) {
				// User is required to add a comment when setting time.
				
				User currentUser = session.getUser(session.getCurrentUserID());
				// Unlike adding a log, setting time needs CREATE_TIME_LOGS itself;
				// CREATE_OWN_TIME_LOGS is not enough.
				boolean canCreateTimeLog = session.hasCurrentPermission(Permission.CREATE_TIME_LOGS);
				
				if (canCreateTimeLog && 0 < timeChooser.getTime() && 0 < timeComment.getText().length()) {
					// Get comment.
					String details = null;
					if (timeComment.getText().length() > 0) { details = timeComment.getText(); }
					
					// Get date.
					Date date = dateChooser.getDate();
					if (date == null) date = new Date();
					
					// Create new time log.
					int time = timeChooser.getTime();
					int originalTime = getTotalTime();
					double difference = time - originalTime;
					int elapsed = (int) difference;
					TrackerSession.getInstance().createTimeLog(elapsed, recordPanel.getRecordID(), currentUser.getID(), date, null, null, details);
					
					// Refresh.
					resetTimeLog();
					refreshView();
				}
			}
		}
	};
	
	/** Mouse listener for the popup menu. */
	private transient MouseListener popupListener = new MouseListener() {

		@Override
		public void mouseClicked(MouseEvent e) {
			handlePopup(e);
		}

		@Override
		public void mouseEntered(MouseEvent e) { }

		@Override
		public void mouseExited(MouseEvent e) { }

		@Override
		public void mousePressed(MouseEvent e) {
			handlePopup(e);
		}

		@Override
		public void mouseReleased(MouseEvent e) {
			handlePopup(e);
		}

		public void handlePopup(MouseEvent e)
		{
			// Some platforms report the popup trigger on press and others on release, so all three
			// mouse callbacks route here.
			if( e.isPopupTrigger() )
			{
				// Get the row the mouse is over.
				int clickRow = timeTable.rowAtPoint(e.getPoint());
				if (0 <= clickRow) {

					// See if the row is already selected.
					int selectedRow = timeTable.getSelectedRow();
					// A right-click on a row outside a single selection selects only that row. A
					// right-click on the one selected row keeps the selection.
					if(clickRow != selectedRow || timeTable.getSelectedRowCount() > 1)
						timeTable.getSelectionModel().setSelectionInterval(clickRow, clickRow);

					// Show menu.
					RecordID recordID = timeTable.getRecordTableModel().getRecordID(timeTable.mapOriginalRow(clickRow));
					RecordMenu menu = new RecordMenu(TimeLogPanel.this, recordID);
					menu.show(e.getComponent(), e.getX(), e.getY());
				}
			}
		}
	};
	
	/** Check to see if we contain the Time record. */
	public boolean containsTimeRecord(RecordID recordID) {
		return timeTable.getRecordTableModel().containsRecord(recordID);
	}

	/** Guard flag to keep from reentrant calls. */
	private transient int refreshCount = 0;
	
	@Override
	protected void internalRefreshView() {
		// refreshCount blocks reentrant refreshes. While it is set, internalUpdateView does
		// nothing, so the updateView after the finally block is the one that refreshes the
		// buttons.
		if (refreshCount == 0) {
			try {
				refreshCount++;
				
				// Get list of all time.
				timeList = new ArrayList<RecordID>();
				if (recordPanel.getRecordID() != null) {
					TimeSearch search = new TimeSearch();
					
					// The list covers time logged on this record and on every issue found with
					// this record as its parent.
					IssueSearch subTaskSearch = new IssueSearch();
					subTaskSearch.setParentIssueID(recordPanel.getRecordID());
					List<RecordID> issueList = session.findRecords(subTaskSearch);
					issueList.add(recordPanel.getRecordID());
					
					search.setIssues(issueList);
					timeList = session.findRecords(search);
				}
				
				// Set default date.
				dateChooser.setDate(new Date());
				
				// Calculate and set total time.
				totalTime = 0;
				// Ids whose Time record comes back null add nothing to the total.
				for (RecordID timeID : timeList) {
					Time time = session.getTime(timeID);
					if (time != null) totalTime += time.getElapsed();
				}
				
				// The table starts read-only in internalInitialize and becomes editable once it
				// has been given a list.
				SafeGUI.run(new Runnable() {
					@Override
					public void run() {
						
                        // Set issue table model.
                        timeTable.setRecordList(timeList);
                        
                        // Enable table.
                        timeTable.setEditable(true);
					}
				});

			} finally {
				refreshCount--;
			}
		}

		updateView();
	}
	
	/**
	 * updateTime is the reentrancy guard for the three sync methods. The other three fields are
	 * the age counters of the last edit to each field.
	 */
	private int updateTime = 0;
	private int lastChangeElapsed = 0;
	private int lastChangeStart = 0;
	private int lastChangeEnd = 0;

	/**
	 * Update the end time or the elapsed time after the start time was changed.
	 * End times are capped at 23:59 (1439 minutes).
	 */
	public void updateViewTimeSpanStart() {
		// Start, end and elapsed are kept in step through three age counters. The field just
		// edited drops to 0 and the other two grow, so a smaller counter means a more recent edit.
		// The updateTime guard turns any call made while a sync is running into a plain
		// updateView, so the setters below cannot start a second sync.
		if (updateTime == 0) {
			try {
				updateTime++;		// Check was called
				lastChangeStart = 0;
				lastChangeEnd++;
				lastChangeElapsed++;	//last Change saves the last call that was made..
				
				// Get times.
				Integer elapsed = timeChooser.getTime();
				Integer time1 = timeSpanChooser.getStartTime();
				Integer time2 = timeSpanChooser.getEndTime();
					
				// If elapsed time was changed more recently than the end time.
				if (lastChangeElapsed < lastChangeEnd ) {
					// Convert spans to times.
					if (elapsed != null && time1 != null && time2 != null) {
						// Modify the END TIME.
						int endTime = time1 + elapsed;
						if (endTime >= 1440)
							endTime = 1439;
						timeSpanChooser.setEndTime(endTime);
					}
					else if (elapsed != null && time1 != null) {						
						// If ENDTIME is null or startime exists then set ENDTIME = START_TIME + ELAPSED
						int endTime = time1 + elapsed;
						if (endTime >= 1440)
							endTime = 1439;
						timeSpanChooser.setEndTime(endTime);
					}
				}
				else {
					// Modify elapsed time.
					if (time1 != null && time2 != null) {
						// The span wins here, and its order does not matter: start 600 and end 540
						// give an elapsed time of 60.
						elapsed = time2 - time1;
						if (elapsed < 0)
							elapsed = -elapsed;
						timeChooser.setTime(elapsed);
					}
					else if (elapsed != null && time1 != null) {
						int endTime = time1 + elapsed;
						if (endTime >= 1440)
							endTime = 1439;
						timeSpanChooser.setEndTime(endTime);						
					}
				}
			} finally {
				updateTime--;
			}
		}
	 	updateView();
	}

	/** Update the start time or the elapsed time after the end time was changed. */
	public void updateViewTimeSpanEnd() {
		if (updateTime == 0) {
			try {
				updateTime++;		// Check was called
				lastChangeEnd = 0;
				lastChangeStart++;
				lastChangeElapsed++;	//last Change saves the last call that was made..
				
				// Get times.
				Integer elapsed = timeChooser.getTime();
				Integer time1 = timeSpanChooser.getStartTime();
				Integer time2 = timeSpanChooser.getEndTime();
				
				// If elapsed time was changed more recently than the start time.
				if (lastChangeElapsed < lastChangeStart ) {
					// Convert spans to times.
					if (elapsed != null && time1 != null && time2 != null) {
						// Modify the START TIME.
						int startTime = time2 - elapsed;
						if (startTime < 0)
							startTime = 0;
						timeSpanChooser.setStartTime(startTime);
					}
					else if (elapsed != null && time2 != null) {						
						// If ENDTIME exists but startime is null then set STARTTIME = END_TIME - ELAPSED
						int startTime = time2 - elapsed;
						if (startTime < 0)
							startTime = 0;
						timeSpanChooser.setStartTime(startTime);
					}
				}
				else {
					// Modify elapsed time.
					if (time1 != null && time2 != null) {
						elapsed = time2 - time1;
						if (elapsed < 0)
							elapsed = -elapsed;
						timeChooser.setTime(elapsed);
					}
					else if (elapsed != null && time2 != null) {
						int startTime = time2 - elapsed;
						if (startTime < 0)
							startTime = 0;
						timeSpanChooser.setStartTime(startTime);						
					}
				}
			} finally {
				updateTime--;
			}
		}
	 	updateView();
	}

	/** Update the time span after the elapsed time was changed. */
	public void updateViewTimeChooser() {
		if (updateTime == 0) {
			try {
				updateTime++;		// Check was called
				lastChangeElapsed = 0;
				lastChangeStart++;
				lastChangeEnd++;
				
				// Get times.
				Integer elapsed = timeChooser.getTime();
				Integer time1 = timeSpanChooser.getStartTime();
				Integer time2 = timeSpanChooser.getEndTime();
				
				// If start time was changed last
				if (lastChangeStart < lastChangeEnd ) {
					if (elapsed != null) {
						// If start to end covers zero time 
						if (elapsed == 0) {
							// Doesn't make sense to have 0 time span
							timeSpanChooser.setEndTime(null);
						}
						// If START TIME is not null
						else if (time1 != null) {
							int endTime = time1 + elapsed;
							if (endTime >= 1440)
								endTime = 1439;
							timeSpanChooser.setEndTime(endTime);
						}			
						// If START TIME is null then set it
						else if (time1 == null && time2 != null) {
							// The derived start is marked as older than end, so later elapsed
							// edits keep end fixed and move start.
							lastChangeStart = lastChangeEnd + 1;
							int startTime = time2 - elapsed;
							if (startTime < 0)
								startTime = 0;
							timeSpanChooser.setStartTime(startTime);	
						}			
					}
				}
				// If end time was changed last
				else {
					if (elapsed != null) {
						// If start to end covers zero time 
						if (elapsed == 0) {
							// Doesn't make sense to have 0 time span
							timeSpanChooser.setStartTime(null);
						}
						// If end TIME is not null
						else if (time2 != null) {
							int startTime = time2 - elapsed;
							if (startTime < 0)
								startTime = 0;
							timeSpanChooser.setStartTime(startTime);							
						}
						// If END TIME is null then set it
						else if (time1 != null && time2 == null) {
							// The derived end is marked as older than start, so later elapsed
							// edits keep start fixed and move end.
							lastChangeEnd = lastChangeStart + 1;
							int endTime = time1 + elapsed;
							if (endTime >= 1440)
								endTime = 1439;
							timeSpanChooser.setEndTime(endTime);							
						}
					}
				}
			} finally {
				updateTime--;
			}
		}
	 	updateView();
	}
	
	/** Update buttons. */
	@Override
	protected void internalUpdateView() {
		if (refreshCount == 0) {
			// Permissions are read before the GUI runnable, and that runnable only uses the
			// result.
			final boolean canCreateTimeLog = session.hasCurrentPermission(Permission.CREATE_TIME_LOGS) || session.hasCurrentPermission(Permission.CREATE_OWN_TIME_LOGS);
	
			SafeGUI.run(new Runnable() {
				@Override
				public void run() {
					
					// Elapsed time is required; start and end times must be both set or both empty.
					addLogButton.setEnabled(
							canCreateTimeLog 
							&& timeChooser.getTime() != null
							&& 
							((timeSpanChooser.getStartTime() == null &&	timeSpanChooser.getEndTime() == null) || 
									(timeSpanChooser.getStartTime() != null &&	timeSpanChooser.getEndTime() != null)));
					
					// User is required to add a comment when setting time.
					setTimeButton.setEnabled(
							canCreateTimeLog 
							&& timeChooser.getTime() != null
							&& timeSpanChooser.getStartTime() == null &&	timeSpanChooser.getEndTime() == null
							&&	timeComment.getText().length() > 0);
				}
			});
		}
	}
	
	/** Reset time log. */
	public void resetTimeLog() {
		SafeGUI.run(new Runnable() {
			@Override
			public void run() {
				// The original values are cleared too, so the empty fields become the new
				// baseline.
				timeComment.setText("");
				timeComment.setOriginalText("");

				dateChooser.setDate(null);
				dateChooser.setOriginalDate(null);
				
				timeSpanChooser.setStartTime(null);
				timeSpanChooser.setEndTime(null);
				timeSpanChooser.setOriginalStartTime(null);
				timeSpanChooser.setOriginalEndTime(null);
				
				timeChooser.setTime(null);
				timeChooser.setOriginalTime(null);
			}
		});
	}
	
	/** Get the selected time records. */
	public List<RecordID> getSelectedRecords() {
		return timeTable.getSelectedRecords();
	}
	
    /** Get the total time. */
    public int getTotalTime() {
    	return totalTime;
    }
	
	/** ViewListener for events. */
	private transient ViewListener viewListener = new ViewListener() {
		@Override
		public void handleViewEvent(ViewEvent event) {
			// Handle the event.
			if (event instanceof RecordEvents.SavedRecordEvent) {
				RecordEvents.SavedRecordEvent savedEvent = (RecordEvents.SavedRecordEvent)event;
				
				// A saved Time with no ID cannot be matched against the table, so this panel
				// refreshes anyway. The parent record panel is updated only after this panel has
				// refreshed.
				if (savedEvent.record instanceof Time && (savedEvent.record.getID() == null || containsTimeRecord(savedEvent.record.getID())))
					SafeGUI.start(new Runnable() {
						@Override
						public void run() {
							refreshView();
							recordPanel.updateView();
						}
					});
			}
		}
	};
}
