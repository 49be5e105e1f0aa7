/*
 * Edits one field of a tracker record inside a Swing table, through a wrapped check box, combo box
 * or text field tied to one or more record fields. getTableCellEditorComponent loads the record's
 * current value for the first field its checks match into that component, turning stored minutes
 * into hours or days and minute-of-day values into clock text, or returns null to refuse the edit.
 * setValue takes a record and an edited value, unwraps combo and tree selections to record IDs,
 * parses text, writes the result into the record and saves it through the TrackerSession
 * singleton; summary-time edits instead become time log entries. Both methods branch on the same
 * field list fixed at construction, and the date and time parsers share their patterns with
 * LocalSettings.
 */
package syrelor.client.view.widgets;

import syrelor.client.controller.LocalSettings;
import syrelor.client.controller.TrackerSession;
import syrelor.client.view.widgets.list.FrequencyComboBox;
import syrelor.client.view.widgets.list.ImportanceComboBox;
import syrelor.client.view.widgets.list.IterationComboBox;
import syrelor.client.view.widgets.list.ProjectComboBox;
import syrelor.client.view.widgets.list.ProjectTreeComboBox;
import syrelor.client.view.widgets.list.RecordComboBox;
import syrelor.client.view.widgets.list.ReleaseComboBox;
import syrelor.client.view.widgets.list.SeverityComboBox;
import syrelor.client.view.widgets.list.StateComboBox;
import syrelor.client.view.widgets.list.UrgencyComboBox;
import syrelor.client.view.widgets.list.UserComboBox;
import syrelor.data.TrackerDataField.Field;
import syrelor.data.id.RecordID;
import syrelor.data.record.Defect;
import syrelor.data.record.Frequency;
import syrelor.data.record.Importance;
import syrelor.data.record.Issue;
import syrelor.data.record.Iteration;
import syrelor.data.record.Project;
import syrelor.data.record.Record;
import syrelor.data.record.Severity;
import syrelor.data.record.Time;
import syrelor.data.record.Urgency;
import syrelor.util.AdvancedDateParser;
import syrelor.util.AdvancedTimeParser;
import syrelor.util.CommonString;
import syrelor.util.TimeFormat;

import java.awt.Component;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.swing.DefaultCellEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

/**
 * A cell editor for table cells.
 */
public class RecordCellEditor extends DefaultCellEditor
{
	// The format for editing time fields
	private DecimalFormat editTimeFormat = new DecimalFormat("0.0");

	// The issue and project format to parse any text input into 
	private TimeFormat issueTimeFormat = new TimeFormat();
	/**
	 * Unlike issueTimeFormat, this one is set by every constructor to count in days, using the
	 * configured hours per day, so project estimates are parsed on a day scale.
	 */
	private TimeFormat projectTimeFormat = new TimeFormat();
	/**
	 * Starts from the pattern last stored under DATE_FORMAT, or the table default; each successful
	 * date parse in setValue writes this parser's pattern back to that setting.
	 */
	private AdvancedDateParser dateFormat;
	/**
	 * Formats and parses start and end clock times; its pattern is also combined with the date
	 * pattern to build a full date-time parser in setValue.
	 */
	private AdvancedTimeParser timeFormat;
	
	// Fields to edit
	private List<Field> fields;
	
	// The alignment
	private int alignment;
	
	/**
	 * Create a cell editor.
	 * @param checkBox The check box to edit.
	 * @param field The field to edit.
	 */
	public RecordCellEditor (JCheckBox checkBox, Field field)
	{
		// DefaultCellEditor keeps this component as the editor; its type decides which branch of
		// getTableCellEditorComponent fills it.
		super (checkBox);
		
		// Project estimates are shown and parsed in days, so this format needs both day options
		// and the hours-per-day value below.
		projectTimeFormat.setUseBaseDays (true);
		projectTimeFormat.setUseDays (true);
		
		// Hours per day is read from the session configuration once, here, so the session must
		// already be set up when the editor is built.
		projectTimeFormat.setHoursInDay (TrackerSession.getInstance ().
			getConfiguration ().getHoursInDay ());
		// A previously used date pattern wins over the default, so the editor opens with the
		// format the user last entered successfully.
		dateFormat = AdvancedDateParser.getInstance (LocalSettings.get (
			LocalSettings.Setting.DATE_FORMAT,
			CommonString.TIME_TABLE_DATE_FORMAT.text ()));
		timeFormat = AdvancedTimeParser.getInstance (LocalSettings.get (
			LocalSettings.Setting.TIME_FORMAT,
			CommonString.TIME_TABLE_TIME_FORMAT.text ()));
		alignment = SwingConstants.CENTER;
		// A single field is wrapped in an array so every constructor shares initFields.
		initFields (new Field[]{field});
	}
	
	/**
	 * Create a cell editor.
	 * @param checkBox The check box to edit.
	 * @param fields The fields to edit (one of which is used depending on
	 * the value).
	 */
	public RecordCellEditor (JCheckBox checkBox, Field[] fields)
	{
		// Same setup as the single-field check box constructor; every given field is kept, and the
		// record's type and the order of the checks decide which one is used.
		super (checkBox);
		
		projectTimeFormat.setUseBaseDays (true);
		projectTimeFormat.setUseDays (true);

		projectTimeFormat.setHoursInDay (TrackerSession.getInstance ().
			getConfiguration ().getHoursInDay ());
		dateFormat = AdvancedDateParser.getInstance (LocalSettings.get (
			LocalSettings.Setting.DATE_FORMAT,
			CommonString.TIME_TABLE_DATE_FORMAT.text ()));
		timeFormat = AdvancedTimeParser.getInstance (LocalSettings.get (
			LocalSettings.Setting.TIME_FORMAT,
				CommonString.TIME_TABLE_TIME_FORMAT.text ()));
		alignment = SwingConstants.CENTER;
		initFields (fields);
	}

	/**
	 * Create a cell editor.
	 * @param comboBox The combo box to edit.
	 * @param field The field to edit.
	 */
	public RecordCellEditor (JComboBox comboBox, Field field)
	{
		// Same setup as the check box constructors, with a combo box as the editing component.
		super (comboBox);
		
		projectTimeFormat.setUseBaseDays (true);
		projectTimeFormat.setUseDays (true);

		projectTimeFormat.setHoursInDay (TrackerSession.getInstance ().
			getConfiguration ().getHoursInDay ());
		dateFormat = AdvancedDateParser.getInstance (LocalSettings.get (
			LocalSettings.Setting.DATE_FORMAT,
			CommonString.TIME_TABLE_DATE_FORMAT.text ()));
		timeFormat = AdvancedTimeParser.getInstance (LocalSettings.get (
			LocalSettings.Setting.TIME_FORMAT,
			CommonString.TIME_TABLE_TIME_FORMAT.text ()));
		alignment = SwingConstants.CENTER;
		initFields (new Field[]{field});
	}
	
	/**
	 * Create a cell editor.
	 * @param comboBox The combo box to edit.
	 * @param fields The fields to edit (one of which is used depending on
	 * the value).
	 */
	public RecordCellEditor (JComboBox comboBox, Field[] fields)
	{
		super (comboBox);
		
		projectTimeFormat.setUseBaseDays (true);
		projectTimeFormat.setUseDays (true);

		projectTimeFormat.setHoursInDay (TrackerSession.getInstance ().
			getConfiguration ().getHoursInDay ());
		dateFormat = AdvancedDateParser.getInstance (LocalSettings.get (
			LocalSettings.Setting.DATE_FORMAT,
			CommonString.TIME_TABLE_DATE_FORMAT.text ()));
		timeFormat = AdvancedTimeParser.getInstance (LocalSettings.get (
			LocalSettings.Setting.TIME_FORMAT,
			CommonString.TIME_TABLE_TIME_FORMAT.text ()));
		alignment = SwingConstants.CENTER;
		initFields (fields);
	}

	/**
	 * Create a cell editor.
	 * @param textField The text field to edit.
	 * @param field The field to edit.
	 */
	public RecordCellEditor (JTextField textField, Field field)
	{
		// Same setup again, with a text field; the text branch of getTableCellEditorComponent
		// fills it.
		super (textField);
		
		projectTimeFormat.setUseBaseDays (true);
		projectTimeFormat.setUseDays (true);

		projectTimeFormat.setHoursInDay (TrackerSession.getInstance ().
			getConfiguration ().getHoursInDay ());
		dateFormat = AdvancedDateParser.getInstance (LocalSettings.get (
			LocalSettings.Setting.DATE_FORMAT,
			CommonString.TIME_TABLE_DATE_FORMAT.text ()));
		timeFormat = AdvancedTimeParser.getInstance (LocalSettings.get (
			LocalSettings.Setting.TIME_FORMAT,
			CommonString.TIME_TABLE_TIME_FORMAT.text ()));
		alignment = SwingConstants.CENTER;
		initFields (new Field[]{field});
	}
	
	/**
	 * Create a cell editor.
	 * @param textField The text field to edit.
	 * @param fields The fields to edit (one of which is used depending on
	 * the value).
	 */
	public RecordCellEditor (JTextField textField, Field[] fields)
	{
		super (textField);
		
		projectTimeFormat.setUseBaseDays (true);
		projectTimeFormat.setUseDays (true);

		projectTimeFormat.setHoursInDay (TrackerSession.getInstance ().
			getConfiguration ().getHoursInDay ());
		dateFormat = AdvancedDateParser.getInstance (LocalSettings.get (
			LocalSettings.Setting.DATE_FORMAT,
			CommonString.TIME_TABLE_DATE_FORMAT.text ()));
		timeFormat = AdvancedTimeParser.getInstance (LocalSettings.get (
			LocalSettings.Setting.TIME_FORMAT,
			CommonString.TIME_TABLE_TIME_FORMAT.text ()));
		alignment = SwingConstants.CENTER;
		initFields (fields);
	}
	
	/**
	 * A utility method to init the fields.
	 * @param fields The field options.
	 */
	private void initFields (Field[] fields)
	{
		// Copies the array into a new list, so later changes to the caller's array do not reach
		// the editor; a null array throws here, and duplicates are harmless because the list is
		// only queried with contains.
		this.fields = new ArrayList ();
		for (Field field : fields) {
			this.fields.add (field);
		}
	}
	
	/**
	 * Get the component which will be used to edit the table cell.
	 * @param table The table to be edited.
	 * @param value The selected value.
	 * @param isSelected True if the table is selected, false otherwise.
	 * @param row The row to edit.
	 * @param column The column to edit.
	 */
	public Component getTableCellEditorComponent (JTable table, Object value,
		boolean isSelected, int row, int column)
	{
		// The superclass loads the raw cell value into the component; those defaults are replaced
		// further down once the record's field value is known.
		Component editor = super.getTableCellEditorComponent (
			table, value, isSelected, row, column);
		// editable gates the result; selected feeds a check box, item and items a combo box, and
		// text a text field.
		boolean editable = false;
		boolean selected = false;
		Object item = null;
		List items = null;
		boolean emptyItem = false;
		String text = "";
		// This branch runs ahead of the general record branch, so it marks the cell editable
		// without the per-field write check done there.
		if ((value instanceof Issue) &&
				(fields.contains (Issue.ISSUE_SUMMARY_TIME_ACTUAL_TOTAL) ||
				fields.contains (Issue.ISSUE_SUMMARY_TIME_ACTUAL_ITERATION))) {
			Issue issue = (Issue)value;
			text = "";
			Double time = null;
			// An open issue in the session's current iteration shows the time spent in that
			// iteration; any other issue shows its total time.
			if (!issue.isClosed () &&
					TrackerSession.getInstance ().getCurrentIterationID () != null &&
					TrackerSession.getInstance ().getCurrentIterationID ().equals (
					issue.getIterationID ())) {
				// Stored times are whole minutes, and intValue drops any fraction before the value
				// becomes a Double.
				time = issue.getTimeActualIteration () != null ?
					new Double (issue.getTimeActualIteration ().intValue ()) : null;
			}
			else {
				time = issue.getTimeActualTotal () != null ?
					new Double (issue.getTimeActualTotal ().intValue ()) : null;
			}
			if (time != null) {
				// Minutes become hours with one decimal: 125 minutes gives 2.0833 and is shown as
				// "2.1"; a null time leaves the text empty.
				time = time / 60.0;
				text = editTimeFormat.format (time);
			}
			editable = true;
		}
		else if (value instanceof Record) {
			Record record = (Record)value;
			
			// Does this user have editing access to the issue?
			record.setTrackerDataObjectAccess (TrackerSession.getInstance ().
				getAccess (record.getID ()));
			// The cell is editable if the user may write at least one of the configured fields.
			for (Field field : fields) {
				if (record.canWriteField (field)) {
					editable = true;
				}
			}
			// A null editor component makes JTable cancel the edit, so fields without write access
			// cannot be changed.
			if (!editable) {
				return null;
			}

			if (fields.contains (Record.RECORD_NAME)) {
				text = record.getNameString ();
			}
			
			if (record instanceof Issue) {
				Issue issue = (Issue)record;
				// When several fields are configured, only the first of them matched in this order
				// is used.
				if (fields.contains (Issue.ISSUE_CLOSED)) {
					selected = issue.isClosed ();
				}
				else if (fields.contains (Issue.ISSUE_DESCRIPTION)) {
					text = issue.getDescription ();
				}
				else if (fields.contains (Issue.ISSUE_IMPORTANCE)) {
					item = issue.getImportance ();
					emptyItem = true;
				}
				else if (fields.contains (Issue.ISSUE_ISSUE_NUMBER)) {
					// Shown for display, but setValue ignores edits to the issue number.
					text = Integer.toString (issue.getIssueID ().getNumber ());
				}
				else if (fields.contains (Issue.ISSUE_ITERATION_ID)) {
					item = issue.getIterationID ();
					// The combo is filled with the iterations the session lists as assignable.
					items = TrackerSession.getInstance ().getAssignableIterationList ();
					emptyItem = true;
				}
				else if (fields.contains (Issue.ISSUE_PROJECT_ID)) {
					item = issue.getProjectID ();
					items = TrackerSession.getInstance ().getAssignableProjectList ();
					emptyItem = true;
				} 
				else if (fields.contains (Issue.ISSUE_STATE)) {
					item = issue.getState ();
					items = TrackerSession.getInstance ().getAvailableStates (
						record.getID (), null);
				}
				else if (fields.contains (Issue.ISSUE_TIME_ESTIMATE)) {
					// Without an estimate, the text stays empty; with one, 150 minutes is shown as
					// "2.5" hours.
					if (issue.getTimeEstimate () != null) {
						double time = issue.getTimeEstimate ();
						time /= 60.0;
						text = editTimeFormat.format (time);
						editable = true;
					}
				}
				else if (fields.contains (Issue.ISSUE_UNIT_TESTED)) {
					selected = issue.isUnitTested ();
				}
				else if (fields.contains (Issue.ISSUE_URGENCY)) {
					// The configuration decides whether urgency is a due date typed as text or an
					// urgency category picked from a combo.
					if (TrackerSession.getInstance ().getConfiguration ().useIssueUrgencyDueDate ()) {
						text = issue.getUrgency () != null ?
							dateFormat.format (issue.getUrgency ()) : null;
					}
					else {
						item = issue.getUrgency () != null ?
							Urgency.lookupUrgency (issue.getUrgency ()) : null;
						emptyItem = true;
					}
				}
				else if (fields.contains (Issue.ISSUE_USER_ID)) {
					item = issue.getUserID ();
					items = TrackerSession.getInstance ().getAssignableUserList ();
					emptyItem = true;
				}
				else if (fields.contains (Issue.ISSUE_RELEASE_ID)) {
					// The release choice is filled from the session's assignable releases.
					item = issue.getReleaseID ();
					items = TrackerSession.getInstance ().getAssignableReleaseList ();
				}
				
				// Checked after the issue chain, so for a defect a severity or frequency field
				// replaces any item chosen above.
				if (issue instanceof Defect) {
					Defect defect = (Defect)issue;
					if (fields.contains (Defect.ISSUE_SEVERITY)) {
						item = defect.getSeverity ();
						emptyItem = true;
					}
					else if (fields.contains (Defect.ISSUE_FREQUENCY)) {
						item = defect.getFrequency ();
						emptyItem = true;
					}
				}
			}
			// Project, iteration and time checks are separate ifs, each applied when the record
			// has that type.
			if (record instanceof Project) {
				Project project = (Project)record;
				if (fields.contains (Project.PROJECT_PRIORITY)) {
					item = project.getPriority ();
					emptyItem = true;
				}
				else if (fields.contains (Project.PROJECT_CLOSED)) {
					selected = project.isClosed ();
				}
				else if (fields.contains (Project.PROJECT_USER_ID)) {
					item = project.getUserID ();
					items = TrackerSession.getInstance ().getAssignableUserList ();
					emptyItem = true;
				}
				else if (fields.contains (Project.PROJECT_STATE)) {
					item = project.getState ();
					items = TrackerSession.getInstance ().getAvailableStates (
						record.getID (), null);
				}
				else if (fields.contains (Project.PROJECT_TIME_ESTIMATE)) {
					if (project.getTimeEstimate () != null) {
						double time = project.getTimeEstimate ();
						// Project estimates are shown in days: 960 minutes with 8 hours per day
						// gives 960 / 60 / 8 = 2.0.
						time = time / 60.0 /
							TrackerSession.getInstance ().getConfiguration ().getHoursInDay ();
						text = editTimeFormat.format (time);
						editable = true;
					}
				}
				else if (fields.contains (Project.PROJECT_PARENT_PROJECT_ID)) {
					item = project.getParentProjectID ();
					items = TrackerSession.getInstance ().getProjectList ();
					emptyItem = true;
				}				
			}
			if (record instanceof Iteration) {
				Iteration iteration = (Iteration)record;
				if (fields.contains (Iteration.ITERATION_RELEASE_ID)) {
					item = iteration.getReleaseID ();
					items = TrackerSession.getInstance ().getAssignableReleaseList ();
				}
			}
			if (record instanceof Time) {
				Time time = (Time)record;
				// For time entries this replaces the name text set above, using an empty string
				// when the name is null or blank.
				if (fields.contains (Record.RECORD_NAME)) {
					if (time.getName () != null && time.getName ().length () > 0) {
						text = time.getName ();
					}
					else {
						text = "";
					}
				}
				else if (fields.contains (Time.TIME_DATE)) {
					text = time.getDate () != null ?
						dateFormat.format (time.getDate ()) : "";
				}
				else if (fields.contains (Time.TIME_START_TIME)) {
					if (time.getStartTime() != null) {
						// Start times are minutes after midnight: 570 becomes hour 9 and minute 30
						// on a calendar for the current day, and only the formatted time is used.
						Calendar calendar = Calendar.getInstance();
						calendar.set (Calendar.HOUR_OF_DAY, time.getStartTime().intValue() / 60);
						calendar.set (Calendar.MINUTE, time.getStartTime().intValue() % 60);
						text = this.timeFormat.format(calendar.getTime());
					}
					else {
						text = "";
					}
				}
				else if (fields.contains (Time.TIME_END_TIME)) {
					if (time.getEndTime() != null) {
						// End times are converted the same way: 1020 minutes gives 17:00.
						Calendar calendar = Calendar.getInstance();
						calendar.set (Calendar.HOUR_OF_DAY, time.getEndTime().intValue() / 60);
						calendar.set (Calendar.MINUTE, time.getEndTime().intValue() % 60);
						text = this.timeFormat.format(calendar.getTime());
					}
					else {
						text = "";
					}
				}				
				else if (fields.contains (Time.TIME_ELAPSED)) {
					// Elapsed time is formatted by a fresh TimeFormat that only gets the hours per
					// day, without the day options set on projectTimeFormat.
					int timed = time.getElapsed();
					TimeFormat timeFormat = new TimeFormat();
					timeFormat.setHoursInDay (TrackerSession.getInstance ().
						getConfiguration ().getHoursInDay ());
					String timeString = timeFormat.format(timed);
					text = timeString;
				}
				else if (fields.contains (Time.TIME_PAIRED)) {
					selected = time.getPaired();
				}
			}
		}
		
		// Values that are not records, and records whose matched field gave no editable value,
		// reach here unchanged and cancel the edit.
		if (!editable) {
			return null;
		}
		
		
		// The wrapped component's type, not the field, decides which collected value is used.
		if (editor instanceof JCheckBox) {
			JCheckBox checkBox = (JCheckBox)editor;
			checkBox.setSelected (selected);
		}
		else if (editor instanceof JComboBox) {
			JComboBox comboBox = (JComboBox)editor;
			// Specialized combos rebuild their own lists; the fixed-value ones take only the empty
			// label, while the record lists pass items.
			if (comboBox instanceof UrgencyComboBox) {
				((UrgencyComboBox)comboBox).setUrgencyList ("");
			}
			else if (comboBox instanceof ImportanceComboBox) {
				((ImportanceComboBox)comboBox).setImportanceList ("");
			}
			else if (comboBox instanceof SeverityComboBox) {
				((SeverityComboBox)comboBox).setSeverityList ("");
			}
			else if (comboBox instanceof FrequencyComboBox) {
				((FrequencyComboBox)comboBox).setFrequencyList ("");
			}
			else if (comboBox instanceof UserComboBox) {
				((UserComboBox)comboBox).setUserList (items, "");
			}
			else if (comboBox instanceof IterationComboBox) {
				((IterationComboBox)comboBox).setIterationList (items, "");
			}
			else if (comboBox instanceof StateComboBox) {
				((StateComboBox)comboBox).setStateList (items, "");
			}
			else if (comboBox instanceof ProjectComboBox) {
				((ProjectComboBox)comboBox).setProjectList (items, "");
			}
			else if (comboBox instanceof ReleaseComboBox) {
				((ReleaseComboBox)comboBox).setReleaseList (items, "");
			}
			else if (comboBox instanceof ProjectTreeComboBox) {
				((ProjectTreeComboBox)comboBox).setProjectList (items, "");
			}
			else {
				// A plain combo box is filled straight from items, so the chosen field must have
				// supplied a list.
				comboBox.setModel (
					new DefaultComboBoxModel (items.toArray ()));
			}
			// Selecting after the model is rebuilt lets the current value match an entry in the
			// fresh list.
			comboBox.setSelectedItem (item);
		}
		else if (editor instanceof JTextField) {
			JTextField textBox = (JTextField)editor;
			textBox.setText (text);
		}
		
		return editor;
	}

	/**
	 * Save the selected record in the table cell editor.
	 * @param record		The record to save.
	 * @param object		The new value.
	 */
	public void setValue (Record record, Object object)
	{
		// Any exception below is printed and ends the method before saveRecord, so a failed edit
		// is not saved.
		try {
			// Combo stubs and tree nodes are turned into plain record IDs so the RecordID checks
			// below apply to them.
			if (object instanceof RecordComboBox.RecordStub) {
				object = ((RecordComboBox.RecordStub)object).getID ();
			}
			else if (object instanceof RecordTreeTableModel.RecordNode) {
				object = ((RecordTreeTableModel.RecordNode)object).getRecordID ();
			}
			else if (object instanceof RecordTreeTableModel.RecordNodeStub) {
				object = ((RecordTreeTableModel.RecordNodeStub)object).getRecordID ();
			}
			
			// The name is set whenever the name field is configured and the value is text,
			// independent of the type-specific branches.
			if (fields.contains (Record.RECORD_NAME) && (object instanceof String)) {
				record.setName ((String)object);
			}
			
			if (record instanceof Issue) {
				Issue issue = (Issue)record;
				if (fields.contains (Issue.ISSUE_CLOSED)) {
					if (object instanceof Boolean) {
						issue.setClosed ((Boolean)object);
					}
				}
				else if (fields.contains (Issue.ISSUE_DESCRIPTION)) {
					if (object instanceof String) {
						issue.setDescription ((String)object);
					}
				}
				else if (fields.contains (Issue.ISSUE_IMPORTANCE)) {
					if (object instanceof Importance) {
						issue.setImportance ((Importance)object);
					}
					else {
						// Anything that is not an Importance, such as the empty choice, clears the
						// value.
						issue.setImportance (null);
					}
				}
				else if (fields.contains (Issue.ISSUE_ISSUE_NUMBER)) {
					// The issue number is not editable
				}
				else if (fields.contains (Issue.ISSUE_ITERATION_ID)) {
					if (object instanceof RecordID) {
						issue.setIterationID ((RecordID)object);
					}
					else {
						issue.setIterationID (null);
					}
				}
				else if (fields.contains (Issue.ISSUE_PROJECT_ID)) {
					if (object instanceof RecordID) {
						issue.setProjectID ((RecordID)object);
					}
					else {
						issue.setProjectID (null);
					}
				}
				else if (fields.contains (Issue.ISSUE_STATE)) {
					// The chosen state ID is turned into its state name through the session; a
					// non-ID value leaves the state unchanged.
					if (object instanceof RecordID) {
						issue.setState (TrackerSession.getInstance ().getState (
							(RecordID)object).getName ());
					}
				}
				else if (fields.contains (Issue.ISSUE_TIME_ESTIMATE)) {
					// A leading sign means a relative change; without one, the parsed value
					// replaces the estimate.
					if (object instanceof String) {
						try {
							String timeString = (String)object;
							// An empty string clears the estimate.
							if ("".equals (timeString)) {
								issue.setTimeEstimate (null);
							}
							else {
								boolean negative = timeString.startsWith ("-");
								boolean positive = timeString.startsWith ("+");
								if (negative || positive) {
									timeString = timeString.substring (1);
								}

								double time = issueTimeFormat.parse (timeString).doubleValue ();
								if (!negative && !positive) {
									int estimate = (int)time;
									// Zero or negative absolute values clear the estimate instead
									// of storing them.
									if (estimate > 0) {
										issue.setTimeEstimate (estimate);
									}
									else {
										issue.setTimeEstimate (null);
									}
								}
								else {
									int changed = (int)time;
									if (negative) {
										changed = -changed;
									}
									// With no estimate yet, a relative change only sets one if it
									// is positive: "-30" leaves it empty.
									if (issue.getTimeEstimate () == null) {
										if (changed > 0) {
											issue.setTimeEstimate (changed);
										}
									}
									else {
										// An existing estimate of 120 with a change parsed as 30
										// becomes 150; a change parsed as -200 gives -80, which
										// clears it.
										int newTime = issue.getTimeEstimate ();
										newTime += changed;
										if (newTime > 0) {
											issue.setTimeEstimate (newTime);
										}
										else {
											issue.setTimeEstimate (null);
										}
									}
								}
							}
						}
						catch (NumberFormatException ex) {
						}
					}
				}
				else if (fields.contains (Issue.ISSUE_SUMMARY_TIME_ACTUAL_TOTAL) ||
						fields.contains (Issue.ISSUE_SUMMARY_TIME_ACTUAL_ITERATION)) {
					// Summary time is never written to the issue; each edit is recorded as a new
					// time log entry for the current user, dated now.
					if (object instanceof String) {
						try {
							String timeString = (String)object;
							boolean negative = timeString.startsWith ("-");
							boolean positive = timeString.startsWith ("+");
							if (negative || positive) {
								timeString = timeString.substring (1);
							}

							// Parse the time.
							double time = issueTimeFormat.parse (timeString).doubleValue ();

							// A signed entry logs the parsed amount directly, negated for a
							// leading minus.
							if (negative || positive) {
								int elapsed = (int)time;
								if (negative) {
									elapsed = -elapsed;
								}
								
								TrackerSession.getInstance ().createTimeLog (
									elapsed,
									record.getID (),
									TrackerSession.getInstance ().getCurrentUserID (),
									new Date (),
									null,
									null,
									null
								);
							}
							else {
								// An unsigned entry is a new total: the logged amount is the
								// difference from the time currently shown, using the same
								// iteration-or-total choice as the display.
								double originalTime = 0.0;
								if (!issue.isClosed () &&
										TrackerSession.getInstance ().getCurrentIterationID () != null &&
										TrackerSession.getInstance ().getCurrentIterationID ().equals (
										issue.getIterationID ())) {
									originalTime = issue.getTimeActualIteration () != null ?
										new Double (issue.getTimeActualIteration ().intValue ()) : 0.0;
								}
								else {
									originalTime = issue.getTimeActualTotal () != null ?
										new Double (issue.getTimeActualTotal ().intValue ()) : 0.0;
								}
								

								// Change the value.
								double difference = time - originalTime;
								// For example, a shown time of 90 and an entry parsed as 120 logs
								// 30; the cast drops any fraction.
								int elapsed = (int)difference;
								
								TrackerSession.getInstance ().createTimeLog (
									elapsed,
									record.getID (),
									TrackerSession.getInstance ().getCurrentUserID (),
									new Date (),
									null,
									null,
									null
								);
							}
							// Returns before saveRecord, since the issue's own fields were not
							// changed here.
							return;
						}
						catch (ParseException ex) {
							return;
						}
						catch (NumberFormatException ex) {
							return;
						}
					}
				}
				else if (fields.contains (Issue.ISSUE_UNIT_TESTED)) {
					if (object instanceof Boolean) {
						issue.setUnitTested ((Boolean)object);
					}
				}
				else if (fields.contains (Issue.ISSUE_URGENCY)) {
					// In due-date mode, typed text is parsed as a date; a null result leaves the
					// urgency unchanged.
					if (TrackerSession.getInstance ().getConfiguration ().useIssueUrgencyDueDate ()) {
						if (object instanceof String) {
							Date date = dateFormat.parse ((String)object);
							if (date != null) {
								// The pattern that parsed the input is remembered, so later
								// editors start with it.
								LocalSettings.put (LocalSettings.Setting.DATE_FORMAT,
									dateFormat.toPattern ());
								issue.setUrgency (date);
							}
						}
					}
					else {
						if (object instanceof Urgency) {
							// A picked urgency category is stored as that category's date.
							issue.setUrgency (((Urgency)object).getDate ());
						}
						else {
							issue.setUrgency (null);
						}
					}
				}
				else if (fields.contains (Issue.ISSUE_USER_ID)) {
					if (object instanceof RecordID) {
						issue.setUserID ((RecordID)object);
					}
					else {
						issue.setUserID (null);
					}
				}
				else if (fields.contains (Issue.ISSUE_RELEASE_ID)) {
					if (object instanceof RecordID) {
						issue.setReleaseID ((RecordID)object);
					}
					else {
						issue.setReleaseID (null);
					}
				}
				
				// As in the display, defect fields are checked after the issue chain, so they
				// apply even when an issue field above also matched.
				if (issue instanceof Defect) {
					Defect defect = (Defect)issue;
					if (fields.contains (Defect.ISSUE_SEVERITY)) {
						if (object instanceof Severity) {
							defect.setSeverity ((Severity)object);
						}
						else {
							defect.setSeverity (null);
						}
					}
					else if (fields.contains (Defect.ISSUE_FREQUENCY)) {
						if (object instanceof Frequency) {
							defect.setFrequency ((Frequency)object);
						}
						else {
							defect.setFrequency (null);
						}
					}
				}			
			}
			if (record instanceof Project) {
				Project project = (Project)record;
				// Project priority uses the Importance values; anything else clears it.
				if (fields.contains (Project.PROJECT_PRIORITY)) {
					if (object instanceof Importance) {
						project.setPriority ((Importance)object);
					}
					else {
						project.setPriority (null);
					}
				}
				else if (fields.contains (Project.PROJECT_CLOSED)) {
					if (object instanceof Boolean) {
						project.setClosed ((Boolean)object);
					}
				}
				else if (fields.contains (Project.PROJECT_USER_ID)) {
					if (object instanceof RecordID) {
						project.setUserID ((RecordID)object);
					}
					else {
						project.setUserID (null);
					}
				}
				else if (fields.contains (Project.PROJECT_STATE)) {
					// As for issues, the chosen state ID is stored by name.
					if (object instanceof RecordID) {
						project.setState (TrackerSession.getInstance ().getState (
							(RecordID)object).getName ());
					}
				}
				else if (fields.contains (Project.PROJECT_TIME_ESTIMATE)) {
					// Same rules as the issue estimate, but parsed with projectTimeFormat, so the
					// input is read on a day scale.
					if (object instanceof String) {
						try {
							String timeString = (String)object;
							if ("".equals (timeString)) {
								project.setTimeEstimate (null);
							}
							else {
								boolean negative = timeString.startsWith ("-");
								boolean positive = timeString.startsWith ("+");
								if (negative || positive) {
									timeString = timeString.substring (1);
								}

								double time = projectTimeFormat.parse (timeString).doubleValue ();	
								if (!negative && !positive) {
									int estimate = (int)time;
									if (estimate > 0) {
										project.setTimeEstimate (estimate);
									}
									else {
										project.setTimeEstimate (null);
									}
								}
								else {
									int changed = (int)time;
									if (negative) {
										changed = -changed;
									}
									if (project.getTimeEstimate () == null) {
										if (changed > 0) {
											project.setTimeEstimate (changed);
										}
									}
									else {
										int newTime = project.getTimeEstimate ();
										newTime += changed;
										if (newTime > 0) {
											project.setTimeEstimate (newTime);
										}
										else {
											project.setTimeEstimate (null);
										}
									}
								}
							}
						}
						catch (NumberFormatException ex) {
						}
					}
				}						
				else if (fields.contains (Project.PROJECT_PARENT_PROJECT_ID)) {
					// A non-ID choice, such as the empty entry, removes the parent project.
					if (object instanceof RecordID) {
						project.setParentProjectID ((RecordID)object);
					}
					else {
						project.setParentProjectID (null);
					}
				}
			}
			if (record instanceof Iteration) {
				Iteration iteration = (Iteration)record;
				// The release is cleared when the choice is not a record ID.
				if (fields.contains (Iteration.ITERATION_RELEASE_ID)) {
					if (object instanceof RecordID) {
						iteration.setReleaseID ((RecordID)object);
					}
					else {
						iteration.setReleaseID (null);
					}
				}
			}
			if (record instanceof Time) {
				Time time = (Time)record;
				// A date that parses is stored and its pattern saved; a null result leaves the
				// date unchanged.
				if (fields.contains (Time.TIME_DATE)) {
					if (object instanceof String) {
						Date date = dateFormat.parse ((String)object);
						if (date != null) {
							LocalSettings.put (LocalSettings.Setting.DATE_FORMAT,
								dateFormat.toPattern ());
							time.setDate (date);
						}
					}
				}
				else if (fields.contains (Time.TIME_START_TIME)) {
					if (object instanceof String) {
						// Clearing the start time clears both start and end.
						String timeString = ((String)object).trim();
						if (timeString.length() == 0) {
							if (time.getStartTime() != null || time.getEndTime() != null) {
								time.setStartTime (null);
								time.setEndTime (null);
							}
						}
						else {
							// The result is not used here: a bad entry throws and ends the edit,
							// and the pattern saved next comes from this parser.
							timeFormat.parse (timeString);
							LocalSettings.put (LocalSettings.Setting.TIME_FORMAT,
								timeFormat.toPattern ());
							
							// The entry's date and the typed time are joined and parsed together,
							// then turned into minutes by Time.convertDateToTime.
							DateFormat timeDateFormat = new SimpleDateFormat(dateFormat.toPattern() + " " + timeFormat.toPattern());
							String dateString = dateFormat.format(time.getDate()) + " " + timeString;
							Date date1 = timeDateFormat.parse (dateString);
							Integer startTime = Time.convertDateToTime(date1);
							// With a negative elapsed time, start and end are cleared whatever was
							// typed.
							if (time.getElapsed() < 0) {
								if (time.getStartTime() != null || time.getEndTime() != null) {
									time.setStartTime (null);
									time.setEndTime (null);
								}
							}
							else if (time.getEndTime() != null && time.getStartTime() != null) {
								if (time.getEndTime() != null && time.getStartTime() != null &&
										startTime.intValue() <= time.getEndTime().intValue()) {
									time.setStartTime(startTime);
									time.setElapsed(time.calculateElapsedTime());
								}
							}
							else {
								// Otherwise the end follows from the elapsed time: start 540 with
								// 45 elapsed gives end 585.
								time.setStartTime (startTime);
								time.setEndTime (startTime.intValue() + time.getElapsed());
							}
						}
					}
				}
				else if (fields.contains (Time.TIME_END_TIME)) {
					if (object instanceof String) {
						String timeString = ((String)object).trim();
						// Clearing the end time also clears the start, as in the start branch.
						if (timeString.length() == 0) {
							if (time.getStartTime() != null || time.getEndTime() != null) {
								time.setStartTime (null);
								time.setEndTime (null);
							}
						}
						else {
							// Unlike the start branch, the time pattern is not written back to
							// LocalSettings here.
							timeFormat.parse (timeString);
							
							DateFormat timeDateFormat = new SimpleDateFormat(dateFormat.toPattern() + " " + timeFormat.toPattern());
							String dateString = dateFormat.format(time.getDate()) + " " + timeString;
							Date date1 = timeDateFormat.parse (dateString);
							Integer endTime = Time.convertDateToTime(date1);
							if (time.getElapsed() < 0) {
								if (time.getStartTime() != null || time.getEndTime() != null) {
									time.setStartTime (null);
									time.setEndTime (null);
								}
							}
							else if (time.getEndTime() != null && time.getStartTime() != null) {
								if (time.getEndTime() != null && time.getStartTime() != null && 
										endTime.intValue() >= time.getStartTime().intValue()) {
									time.setEndTime (endTime);
									time.setElapsed(time.calculateElapsedTime());
								}
							}
							else {
								// Otherwise the start follows from the elapsed time: end 600 with
								// 45 elapsed gives start 555.
								time.setEndTime (endTime);
								time.setStartTime(endTime.intValue() - time.getElapsed());
							}
						}
					}
				}				
				else if (fields.contains (Time.TIME_ELAPSED)) {
					// A fresh TimeFormat parses the elapsed text; a negative result clears start
					// and end, otherwise the end moves to start plus elapsed and the start stays.
					if (object instanceof String) {
						String timeString = ((String)object).trim();
						TimeFormat timeFormat = new TimeFormat();
						timeFormat.setHoursInDay (TrackerSession.getInstance ().
							getConfiguration ().getHoursInDay ());
						int elapsed = timeFormat.parse(timeString);
						boolean negative = elapsed < 0;
						time.setElapsed(elapsed);
						if (negative) {
							time.setStartTime (null);
							time.setEndTime (null);
						}
						else if (time.getStartTime() != null) {
							time.setEndTime (time.getStartTime() + elapsed);
						}
					}
				}
				else if (fields.contains (Time.TIME_PAIRED)) {
					if (object instanceof Boolean) {
						time.setPaired ((Boolean)object);
					}
				}
			}
			
			// Reached by every branch except the summary-time one, including when the value did
			// not change the record.
			TrackerSession.getInstance ().saveRecord (record);
		}
		catch (Exception e) {
			e.printStackTrace ();
		}
	}
	
	/**
	 * Get the state string related to the record (issue or project).
	 * @param record The record.
	 * @return The language dependent name of the state.
	 */
	protected String stateString (Record record)
	{
		// Issues and projects yield their state name; other records, or a null state, give an
		// empty string.
		String state = null;
		if (record instanceof Issue) {
			Issue issue = (Issue)record;
			state = issue.getState ();
		}
		else if (record instanceof Project) {
			Project project = (Project)record;
			state = project.getState ();
		}
		if (state != null) {
			// The key is built from the state name: "In progress" gives "STATE_IN_PROGRESS";
			// without a string table entry, the raw state is returned.
			String key = "STATE_" + state.replace (' ', '_').toUpperCase ();
			if (CommonString.getStringTableManager ().getString (key) != null) {
				String text = CommonString.getStringTableManager ().getString (key);
				return text;
			}
			return state;
		}
		else {
			return "";
		}
	}
}
