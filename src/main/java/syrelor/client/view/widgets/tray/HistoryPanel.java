/*
 * Shows the change history of the record currently selected in a RecordPanel as read-only styled
 * text. Each refresh builds a fresh BatchStyledDocument with a created line, one line per History
 * record (field name plus the new value rendered by value type and field), and a closing modified
 * line. Only then is the document installed into the text pane through SafeGUI. A view listener
 * reruns the refresh when a History record for the shown record is saved. Text styles come from
 * one static map built once when the class loads.
 */
package syrelor.client.view.widgets.tray;

import syrelor.client.controller.TrackerSession;
import syrelor.client.view.message.RecordEvents;
import syrelor.client.view.message.ViewEvent;
import syrelor.client.view.message.ViewListener;
import syrelor.client.view.widgets.TrackerPanelEnhanced;
import syrelor.data.TrackerDataField;
import syrelor.data.id.RecordID;
import syrelor.data.record.Defect;
import syrelor.data.record.Frequency;
import syrelor.data.record.History;
import syrelor.data.record.Importance;
import syrelor.data.record.Issue;
import syrelor.data.record.Iteration;
import syrelor.data.record.Project;
import syrelor.data.record.Record;
import syrelor.data.record.Release;
import syrelor.data.record.Severity;
import syrelor.data.record.User;
import syrelor.swing.BatchStyledDocument;
import syrelor.util.ColorTableManager;
import syrelor.util.CommonString;
import syrelor.util.SafeGUI;
import syrelor.util.TimeFormat;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;

/**
 * Panel with a single non-editable text pane inside a scroll pane; which record it shows is always
 * read from the owning RecordPanel.
 */
public class HistoryPanel extends TrackerPanelEnhanced
	{
	/**
	 * Shared TrackerSession singleton used for every lookup of records, users, history lists and
	 * configuration; transient keeps it out of Java serialization.
	 */
	private transient TrackerSession session = TrackerSession.getInstance();
	private transient RecordPanel recordPanel = null;
	
	private JScrollPane historyScrollPane;
	private JTextPane historyPane;
	
	/**
	 * internalRefreshView and the view listener dereference recordPanel with no null check, so the
	 * argument must be non-null.
	 */
	public HistoryPanel(RecordPanel recordPanel)
		{
		this.recordPanel = recordPanel;

		initialize();
		}

	protected void internalInitialize()
		{
		historyScrollPane = new JScrollPane();
		historyPane = new JTextPane();
		historyPane.setEditable(false);
		// Pane and scroll pane get the same background so empty space below short histories
		// matches the text area.
		historyPane.setBackground(ColorTableManager.Colors.HISTORY_BACKGROUND.color());
		historyScrollPane.setBackground(ColorTableManager.Colors.HISTORY_BACKGROUND.color());
		historyScrollPane.getViewport().add(historyPane);
		
		setLayout(new GridBagLayout());
		// Grid cell (0,1) with weights 1.0 in both directions and fill BOTH, so the scroll pane
		// takes all space the panel has.
		add(historyScrollPane, new GridBagConstraints(0,1,1,1,1.0,1.0,GridBagConstraints.CENTER,GridBagConstraints.BOTH,new Insets(0,0,0,0),0,0));
		
		// When reached from the constructor's initialize() call, viewListener is already assigned,
		// because field initializers run before the constructor body.
		TrackerSession.getInstance().getSessionViewMessenger().addViewListener(viewListener);
		}
	
	/**
	 * Nonzero while internalRefreshView is building; a call that sees it nonzero returns without
	 * doing anything.
	 */
	private transient int refreshCount = 0;

	protected void internalRefreshView()
		{

		if(refreshCount == 0)
			{
			try
				{
				// Incremented before any work and decremented in the finally block, so an
				// exception thrown while building still reopens the guard.
				refreshCount++;
				
				// The pane is cleared first, so when the record ID is null the pane is simply left
				// empty.
				SafeGUI.run(new Runnable(){public void run()
					{
					historyPane.setText("");
					}});

				if(recordPanel.getRecordID() != null)
					{
					Style styleDefault = STYLE_MAP.get("default");
					Style styleTimeStamp = STYLE_MAP.get("timeStamp");
					Style styleUserName = STYLE_MAP.get("userName");
					Style styleField = STYLE_MAP.get("field");
					Style styleDetails = STYLE_MAP.get("details");
					Style styleValue = STYLE_MAP.get("value");
					
					// Hours per day come from the session configuration so that estimates are
					// split into days with the configured day length.
					TimeFormat timeFormat = new TimeFormat();
					timeFormat.setHoursInDay(session.getConfiguration().getHoursInDay());
					
					// Two formats: full date and time for event timestamps, date only for the
					// date-valued fields below.
					SimpleDateFormat dateTimeFormat = new SimpleDateFormat(CommonString.TIME_TABLE_TIME_DATE_FORMAT.text());
					SimpleDateFormat dateFormat = new SimpleDateFormat(CommonString.TIME_TABLE_DATE_FORMAT.text());
					
					// The whole history is assembled in this detached document and swapped into
					// the pane in one step at the end.
					final BatchStyledDocument document = new BatchStyledDocument();

					List<RecordID> histories = session.getHistoryList(recordPanel.getRecordID());
					
					try
						{
						Record sourceRecord = session.getRecord(recordPanel.getRecordID());
						// getUser may return null; the name is then just left out of the line.
						User user = session.getUser(sourceRecord.getCreatedBy());

						document.appendBatchString(Record.RECORD_CREATED_DATE.string().text(), styleDefault);
						document.appendBatchString(": ", styleDefault);
						document.appendBatchString(dateTimeFormat.format(sourceRecord.getCreatedDate()), styleTimeStamp);
						if(user != null)
							{
							document.appendBatchString(" ", styleDefault);
							document.appendBatchString(user.getName(), styleUserName);
							}
						document.appendBatchLineFeed(styleDefault);
						document.appendBatchLineFeed(styleDefault);
						
						// Each loaded record is cast to History; a record of another type throws
						// ClassCastException, which is not caught here, though the finally block
						// still restores refreshCount.
						for(Record historyRecord : session.getRecords(histories))
							{
							History history = (History)historyRecord;
							user = session.getUser(history.getCreatedBy());
							
							document.appendBatchString(dateTimeFormat.format(history.getCreatedDate()), styleTimeStamp);
							if(user != null)
								{
								document.appendBatchString(" ", styleDefault);
								document.appendBatchString(user.getName(), styleUserName);
								}
							document.appendBatchString(": ", styleDefault);
							document.appendBatchString(history.getHistoryField().string().text(), styleField);
							
							TrackerDataField.Field field = history.getHistoryField();
							Object value = history.getHistoryValue();

							// A null value means the field was cleared: the line gets the reset
							// message and no value.
							if(value == null)
								{
								document.appendBatchString(" " + CommonString.MESSAGE_HISTORY_RESET.text(), styleDetails);
								}
							else
								{
								document.appendBatchString(" " + CommonString.MESSAGE_HISTORY_SET.text() + " ", styleDetails);

								// A Date for one of the six listed schedule fields is shown date
								// only, for example a planned release date without a time; any
								// other Date falls back to toString.
								if(value instanceof Date)
									{
									if(field == Issue.ISSUE_URGENCY)
										{
										document.appendBatchString(dateFormat.format((Date)value), styleValue);
										}
									else if(field == Project.PROJECT_DUE_DATE)
										{
										document.appendBatchString(dateFormat.format((Date)value), styleValue);
										}
									else if(field == Release.RELEASE_PLANNED_DATE)
										{
										document.appendBatchString(dateFormat.format((Date)value), styleValue);
										}
									else if(field == Release.RELEASE_RELEASE_DATE)
										{
										document.appendBatchString(dateFormat.format((Date)value), styleValue);
										}
									else if(field == Iteration.ITERATION_START_DATE)
										{
										document.appendBatchString(dateFormat.format((Date)value), styleValue);
										}
									else if(field == Iteration.ITERATION_END_DATE)
										{
										document.appendBatchString(dateFormat.format((Date)value), styleValue);
										}
									else
										{
										document.appendBatchString(value.toString(), styleValue);
										}
									}
								else if(value instanceof Integer)
									{
									if(field == Issue.ISSUE_PROJECT_ID)
										{
										Record record = session.getRecord(new RecordID((Integer)value));
										document.appendBatchString((record != null ? record.getName() : "-"), styleValue);
										}
									else if(field == Issue.ISSUE_USER_ID)
										{
										Record record = session.getRecord(new RecordID((Integer)value));
										document.appendBatchString((record != null ? record.getName() : "-"), styleValue);
										}
									else if(field == Issue.ISSUE_ITERATION_ID)
										{
										Record record = session.getRecord(new RecordID((Integer)value));
										document.appendBatchString((record != null ? record.getName() : "-"), styleValue);
										}
									else if(field == Issue.ISSUE_RELEASE_ID)
										{
										Record record = session.getRecord(new RecordID((Integer)value));
										document.appendBatchString((record != null ? record.getName() : "-"), styleValue);
										}
									else if(field == Issue.ISSUE_IMPORTANCE)
										{
										document.appendBatchString(Importance.lookupImportance((Integer)value).string().text(), styleValue);
										}
									else if(field == Defect.ISSUE_FREQUENCY)
										{
										document.appendBatchString(Frequency.lookupFrequency((Integer)value).string().text(), styleValue);
										}
									else if(field == Defect.ISSUE_SEVERITY)
										{
										document.appendBatchString(Severity.lookupSeverity((Integer)value).string().text(), styleValue);
										}
									else if(field == Issue.ISSUE_TIME_ESTIMATE)
										{
										// timeFormat is reused for every line, so each estimate
										// branch sets the days flag itself: issue estimates are
										// shown without days, project estimates with days.
										timeFormat.setUseDays(false);
										document.appendBatchString(timeFormat.format((Integer)value), styleValue);
										}
									else if(field == Project.PROJECT_PARENT_PROJECT_ID)
										{
										Record record = session.getRecord(new RecordID((Integer)value));
										document.appendBatchString((record != null ? record.getName() : "-"), styleValue);
										}
									else if(field == Project.PROJECT_USER_ID)
										{
										Record record = session.getRecord(new RecordID((Integer)value));
										document.appendBatchString((record != null ? record.getName() : "-"), styleValue);
										}
									else if(field == Project.PROJECT_TIME_ESTIMATE)
										{
										timeFormat.setUseDays(true);
										document.appendBatchString(timeFormat.format((Integer)value), styleValue);
										}
									else if(field == Project.PROJECT_PRIORITY)
										{
										// Project priority shares the Importance lookup with issue
										// importance.
										document.appendBatchString(Importance.lookupImportance((Integer)value).string().text(), styleValue);
										}
									else if(field == Release.RELEASE_PROJECT_ID)
										{
										Record record = session.getRecord(new RecordID((Integer)value));
										document.appendBatchString((record != null ? record.getName() : "-"), styleValue);
										}
									else if(field == Iteration.ITERATION_RELEASE_ID)
										{
										Record record = session.getRecord(new RecordID((Integer)value));
										document.appendBatchString((record != null ? record.getName() : "-"), styleValue);
										}
									else if(field == Iteration.ITERATION_PROJECT_ID)
										{
										Record record = session.getRecord(new RecordID((Integer)value));
										document.appendBatchString((record != null ? record.getName() : "-"), styleValue);
										}
									else
										{
										document.appendBatchString(value.toString(), styleValue);
										}
									}
								else if(value instanceof Double)
									{
									document.appendBatchString(value.toString(), styleValue);
									}
								else if(value instanceof Boolean)
									{
									// Booleans show the history true or false message text rather
									// than "true" or "false".
									document.appendBatchString(((Boolean)value).booleanValue() ? CommonString.MESSAGE_HISTORY_TRUE.text() : CommonString.MESSAGE_HISTORY_FALSE.text(), styleValue);
									}
								else if(value instanceof String)
									{
									document.appendBatchString(value.toString(), styleValue);
									}
								else
									{
									document.appendBatchString(value.toString(), styleValue);
									}
								}
							// One line feed ends each history entry, so entries never run
							// together.
							document.appendBatchLineFeed(styleDefault);
							}
						
						// A blank line separates the entries from the closing modified-date line.
						document.appendBatchLineFeed(styleDefault);
						document.appendBatchString(Record.RECORD_MODIFIED_DATE.string().text(), styleDefault);
						document.appendBatchString(": ", styleDefault);
						document.appendBatchString(dateTimeFormat.format(sourceRecord.getModifiedDate()), styleTimeStamp);
						document.appendBatchLineFeed(styleDefault);
	
						// Applies the queued batch at offset 0; if BadLocationException is thrown
						// the catch ignores it and the document is still installed below.
						document.processBatchUpdates(0);
						}
					catch (BadLocationException e)
						{
						// not expected: the batch is applied at offset 0
						}
					
					SafeGUI.run(new Runnable(){public void run()
						{
						historyPane.setDocument(document);
						// Putting the caret at the end makes the default caret scroll the pane to
						// the newest lines.
						historyPane.setCaretPosition(document.getLength());
						}});
					}
				}
			finally
				{
				refreshCount--;
				}
			}
		}
	
	/**
	 * Reacts only to a saved History record whose getRecordID equals the panel's current record
	 * ID; every other event is ignored.
	 */
	private transient ViewListener viewListener = new ViewListener()
		{
		public void handleViewEvent(ViewEvent event)
			{
			if(event instanceof RecordEvents.SavedRecordEvent)
				{
				RecordEvents.SavedRecordEvent savedEvent = (RecordEvents.SavedRecordEvent)event;
				if(savedEvent.record instanceof History)
					{
					History history = (History)savedEvent.record;
					if(history.getRecordID().equals(HistoryPanel.this.recordPanel.getRecordID()))
						{
						// Rebuilds the history text, then asks the record panel to update so its
						// own display reflects the same save.
						refreshView();
						recordPanel.updateView();
						}
					}
				}
			}};
			
	/**
	 * Shared by every instance and filled once by the static block; internalRefreshView looks
	 * styles up by these exact keys.
	 */
	private static Map<String, Style> STYLE_MAP = new HashMap<String, Style>();
	
	static
			{
			// Every style derives from the default style of the shared default StyleContext, so
			// changes to that base reach all of them.
			Style defaultStyle = StyleContext.getDefaultStyleContext().getStyle(StyleContext.DEFAULT_STYLE);

			Style style = StyleContext.getDefaultStyleContext().addStyle("default",defaultStyle);
			STYLE_MAP.put("default",style);
			
			style = StyleContext.getDefaultStyleContext().addStyle("timeStamp",defaultStyle);
			StyleConstants.ColorConstants.setForeground(style,Color.GRAY);
			StyleConstants.setItalic(style, true);
			STYLE_MAP.put("timeStamp",style);

			// User names are bold black; user, field, details and value styles all carry a
			// 15-point left indent.
			style = StyleContext.getDefaultStyleContext().addStyle("userName",defaultStyle);
			StyleConstants.ColorConstants.setForeground(style, Color.BLACK);
			StyleConstants.setLeftIndent(style,15.0f);
			StyleConstants.setBold(style, true);
			STYLE_MAP.put("userName",style);
			
			style = StyleContext.getDefaultStyleContext().addStyle("field",defaultStyle);
			StyleConstants.ColorConstants.setForeground(style, Color.GRAY);
			StyleConstants.setLeftIndent(style,15.0f);
			STYLE_MAP.put("field",style);

			style = StyleContext.getDefaultStyleContext().addStyle("details",defaultStyle);
			StyleConstants.ColorConstants.setForeground(style, Color.BLACK);
			StyleConstants.setLeftIndent(style,15.0f);
			STYLE_MAP.put("details",style);
			
			style = StyleContext.getDefaultStyleContext().addStyle("value",defaultStyle);
			StyleConstants.ColorConstants.setForeground(style, Color.GRAY);
			StyleConstants.setLeftIndent(style,15.0f);
			STYLE_MAP.put("value",style);
			}
	}
