/*
 * Builds the catalogue of table columns used to show records, issues, projects, releases,
 * iterations and time entries. Each constant is an anonymous ColumnSettings that sets its header,
 * widths, column class and editability in init(), then answers per-row calls: renderer, editor,
 * display value, sort key, plain text and tooltip. A row is a RecordID that record() resolves
 * through the shared TrackerSession, and most columns return the whole record so a
 * RecordCellRenderer bound to one or more fields draws it. Sort keys come from getComparableValue
 * and are often negated, so an ascending sort shows the largest or latest value first. Custom-data
 * columns are built on first request by getCustomColumn and cached by record kind and field key.
 */
package syrelor.client.view.widgets;

import syrelor.client.ClientImage;
import syrelor.client.controller.TrackerSession;
import syrelor.client.view.widgets.list.FrequencyComboBox;
import syrelor.client.view.widgets.list.ImportanceComboBox;
import syrelor.client.view.widgets.list.IterationComboBox;
import syrelor.client.view.widgets.list.ProjectComboBox;
import syrelor.client.view.widgets.list.ProjectTreeComboBox;
import syrelor.client.view.widgets.list.ReleaseComboBox;
import syrelor.client.view.widgets.list.SeverityComboBox;
import syrelor.client.view.widgets.list.StateComboBox;
import syrelor.client.view.widgets.list.UrgencyComboBox;
import syrelor.client.view.widgets.list.UserComboBox;
import syrelor.data.SystemConfiguration;
import syrelor.data.TrackerDataField;
import syrelor.data.TrackerDataObject;
import syrelor.data.id.RecordID;
import syrelor.data.record.Attachment;
import syrelor.data.record.AttachmentData;
import syrelor.data.record.Defect;
import syrelor.data.record.Issue;
import syrelor.data.record.Iteration;
import syrelor.data.record.Project;
import syrelor.data.record.Record;
import syrelor.data.record.Release;
import syrelor.data.record.SubTask;
import syrelor.data.record.Time;
import syrelor.data.record.Urgency;
import syrelor.data.record.User;
import syrelor.swing.JTrackedComboBox;
import syrelor.swing.JTrackedTextField;
import syrelor.swing.TreeTableModel;
import syrelor.util.CommonImage;
import syrelor.util.CommonString;
import syrelor.util.JTextile;
import syrelor.util.TimeFormat;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JTextField;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

/**
 * Holds only static column constants and the custom-column factory; the private constructor below
 * keeps it from being instantiated.
 */
public final class RecordColumnSettings
{
	/**
	 * Fetched once when the class loads and shared by every column; some methods below call
	 * TrackerSession.getInstance() again instead of using this field.
	 */
	protected static TrackerSession session=TrackerSession.getInstance();

	/**
	 * Casts the row to RecordID, so any other row type throws ClassCastException. A null row
	 * yields null, and methods that dereference the result without a check require a row that
	 * resolves to a record.
	 */
	protected static Record record(Object row)
	{
		RecordID recordID=(RecordID)row;
		if (recordID!=null)
		{
			return session.getDisplayableRecord(recordID);
		}
		else return null;
	}

	private RecordColumnSettings()
	{
	}

	/**
	 * Number of the parent issue, filled only for sub-tasks that name a parent.
	 */
	public static final ColumnSettings PARENT_ISSUE_NUMBER=new ColumnSettings("PARENT_ISSUE_NUMBER")
		{
		@Override
		protected void init()
		{
			header=CommonString.COLUMN_PARENT_ISSUE_NUMBER.text();
			minWidth=20;
			preferredWidth=45;
			maxWidth=65;
		}

		@Override
		public TableCellRenderer getTableCellRenderer()
		{
			// The renderer gets the whole record from getValue and reads the parent-issue field
			// from it.
			return new RecordCellRenderer(SubTask.ISSUE_PARENT_ISSUE_ID);
		}

		@Override
		public Object getValue(Object row)
		{
			return record(row);
		}

		@Override
		public Object getComparableValue(Object row)
		{
			// The sort key is the parent's issue number as an Integer. It is null for records that
			// are not sub-tasks and when the session has no issue for the parent ID.
			Record record=record(row);
			if (record instanceof SubTask)
			{
				Issue parent=session.getIssue(((SubTask)record).getParentIssueID());
				if (parent!=null)
				{
					return parent.getIssueID().getNumber();
				}
			}
			return null;
		}

		@Override
		public String toString(Object row)
		{
			Record record=record(row);
			if (record instanceof SubTask)
			{
				// Same lookup as the sort key, repeated here so the text and the sort key agree;
				// for example, parent number 42 gives "42".
				Issue parent=session.getIssue(((SubTask)record).getParentIssueID());
				if (parent!=null)
				{
					return Integer.toString(parent.getIssueID().getNumber());
				}
			}
			return null;
		}
	};

	/**
	 * Number of the issue itself; records that are not issues leave the cell empty.
	 */
	public static final ColumnSettings ISSUE_NUMBER=new ColumnSettings("ISSUE_NUMBER")
		{
		@Override
		protected void init()
		{
			header=CommonString.COLUMN_ISSUE_NUMBER.text();
			minWidth=20;
			preferredWidth=45;
			maxWidth=65;
		}

		@Override
		public TableCellRenderer getTableCellRenderer()
		{
			return new RecordCellRenderer(Issue.ISSUE_ISSUE_NUMBER);
		}

		@Override
		public Object getValue(Object row)
		{
			return record(row);
		}

		@Override
		public Object getComparableValue(Object row)
		{
			// Only issues have a number, so projects, releases and other records sort under a null
			// key.
			Record record=record(row);
			if (record instanceof Issue)
			{
				return ((Issue)record).getIssueID().getNumber();
			}
			else
			{
				return null;
			}
		}

		@Override
		public String toString(Object row)
		{
			Record record=record(row);
			if (record instanceof Issue)
			{
				return Integer.toString(((Issue)record).getIssueID().getNumber());
			}
			else
			{
				return null;
			}
		}
	};

	/**
	 * Icon-only column for the record's kind; the header is an HTML img tag, so the header cell
	 * shows the category picture.
	 */
	public static final ColumnSettings RECORD_TYPE=new ColumnSettings("RECORD_TYPE")
		{
		@Override
		protected void init()
		{
			header="<html><img src=\""+ClientImage.ISSUE_CATEGORIES.path()+"\">";
			// headerString keeps the plain-text label next to the icon header.
			headerString=CommonString.COLUMN_RECORD_TYPE.text();
			maxWidth=20;
			preferredWidth=20;
			minWidth=20;
			// The ImageIcon class marks the column as holding pictures; the renderer draws the
			// type from the record.
			columnClass=ImageIcon.class;
		}

		@Override
		public TableCellRenderer getTableCellRenderer()
		{
			return new RecordCellRenderer(TrackerDataObject.DATA_TYPE);
		}

		@Override
		public Object getValue(Object row)
		{
			return record(row);
		}

		@Override
		public Object getComparableValue(Object row)
		{
			// Sub-tasks that have a parent are keyed "Sub-" plus the type's toString, so they sort
			// apart from plain records of the same type. Every other record uses its localized
			// type text. A null record throws here, so the row must resolve.
			Record record=record(row);
			if (record instanceof SubTask && ((SubTask)record).getParentIssueID()!=null)
			{
				return "Sub-"+record.getType().toString();
			}
			else
			{
				return record.getType().string().text();
			}
		}

		@Override
		public String toString(Object row)
		{
			// Reuses the sort key as text, so exported text matches the sort order.
			return (String)getComparableValue(row);
		}
	};

	/**
	 * Icon-headed column for the last-modified time of the record.
	 */
	public static final ColumnSettings RECORD_MODIFIED_DATE=new ColumnSettings("RECORD_MODIFIED_DATE")
		{
		@Override
		protected void init()
		{
			header="<html><img src=\""+ClientImage.ICON_MODIFIED.path()+"\">";
			headerString=CommonString.COLUMN_MODIFIED.text();
			minWidth=20;
			preferredWidth=45;
			maxWidth=65;
			columnClass=ImageIcon.class;
		}

		@Override
		public TableCellRenderer getTableCellRenderer()
		{
			return new RecordCellRenderer(Record.RECORD_MODIFIED_DATE);
		}

		@Override
		public Object getValue(Object row)
		{
			return record(row);
		}

		@Override
		public Object getComparableValue(Object row)
		{
			Record record=record(row);
			// Negating the milliseconds reverses date order. Times 1000 and 2000 become -1000 and
			// -2000, so an ascending sort puts the newer 2000 first. The record and its modified
			// date must be non-null.
			return -record.getModifiedDate().getTime();
		}

		@Override
		public String toString(Object row)
		{
			// A fresh formatter is built on each call, so no formatter state is kept between rows.
			DateFormat dateFormat=new SimpleDateFormat(CommonString.TIME_TABLE_TIME_DATE_FORMAT.text());
			// Produces "label: date", with the date in the table's time-and-date pattern.
			return CommonString.FIELD_MODIFIED_DATE.text()+": "+dateFormat.format(record(row).getModifiedDate());
		}
	};

	/**
	 * Icon-headed column for when the record was created, laid out like the modified-date column.
	 */
	public static final ColumnSettings RECORD_CREATED_DATE=new ColumnSettings("RECORD_CREATED_DATE")
		{
		@Override
		protected void init()
		{
			header="<html><img src=\""+ClientImage.ICON_CREATED.path()+"\">";
			headerString=CommonString.COLUMN_CREATED.text();
			minWidth=20;
			preferredWidth=45;
			maxWidth=65;
			columnClass=ImageIcon.class;
		}

		@Override
		public TableCellRenderer getTableCellRenderer()
		{
			return new RecordCellRenderer(Record.RECORD_CREATED_DATE);
		}

		@Override
		public Object getValue(Object row)
		{
			return record(row);
		}

		@Override
		public Object getComparableValue(Object row)
		{
			Record record=record(row);
			// Negated for the same reason as the modified date, so newest-created sorts first in
			// ascending order.
			return -record.getCreatedDate().getTime();
		}

		@Override
		public String toString(Object row)
		{
			DateFormat dateFormat=new SimpleDateFormat(CommonString.TIME_TABLE_TIME_DATE_FORMAT.text());
			return CommonString.FIELD_CREATED_DATE.text()+": "+dateFormat.format(record(row).getCreatedDate());
		}
	};

	/**
	 * Name column for tree views; the TreeTableModel column class marks this column as the one
	 * that holds the tree, and it cannot be edited.
	 */
	public static final ColumnSettings RECORD_TREE_NAME=new ColumnSettings("RECORD_TREE_NAME")
		{
		@Override
		protected void init()
		{
			header=CommonString.COLUMN_RECORD_NAME.text();
			preferredWidth=500;
			columnClass=TreeTableModel.class;
			editable=false;
		}

		@Override
		public Object getValue(Object row)
		{
			Record record=record(row);
			// Unlike most columns, this returns the name text rather than the record; a row that
			// resolves to nothing shows an empty string.
			return record!=null?record.getNameString():"";
		}

		@Override
		public String toString(Object row)
		{
			Record record=record(row);
			return record!=null?record.getNameString():"";
		}

		// Builds an HTML tooltip from the record's type, name and description, with a plain-text
		// fallback.
		@Override
		public String tooltip(Object row)
		{
			Record record=record(row);

			// Sub-tasks with a parent get a short plain-text tooltip, "Sub-<type>: name", without
			// any description.
			if (record instanceof SubTask && ((SubTask)record).getParentIssueID()!=null)
			{
				return "Sub-"+record.getType().typeString()+
						": "+
						record.getNameString();
			}
			else
			{
				// Only issues, projects and releases carry a description; for any other record it
				// stays null and the tooltip shows just the name.
				String description=null;
				if (record instanceof Issue)
					description=((Issue)record).getDescription();
				if (record instanceof Project)
					description=((Project)record).getDescription();
				if (record instanceof Release)
					description=((Release)record).getDescription();

				// Caps the text at 2000 characters including the ellipsis. A 2500-character
				// description keeps 1997 characters plus "...", giving exactly 2000.
				if (description!=null && description.length()>2000)
				{
					description=description.substring(0,1997)+"...";
				}
				try
				{
					// Name and description both go through Textile markup conversion. A null
					// record gives an empty name, because this branch is reached without an
					// instanceof test.
					String name=record!=null?
							JTextile.textile(record.getType().typeString()+
							": "+
							record.getNameString()):
							"";
					description=description!=null&&description.length()>0?JTextile.textile(description):"";

					// The fixed 500px body width makes Swing wrap a long tooltip instead of
					// drawing one wide line.
					return "<html><body style=\"width:500px\"><b>"+
							name+
							"</b>"+
							(description.length()>0?description:"")+
							"</body></html>";
				}
				catch (Exception ex)
				{
					// If the Textile conversion throws, the tooltip falls back to plain text, with
					// the description after a blank line.
					return
							(record!=null?record.getType().typeString()+": "+record.getNameString():"")+
							(description!=null && description.length()>0?"\n\n"+description:"");
				}
			}
		}
	};

	/**
	 * Editable name column for flat tables. It pairs a text-field editor with a renderer, both
	 * bound to the record name field.
	 */
	public static final ColumnSettings RECORD_TABLE_NAME=new ColumnSettings("RECORD_TABLE_NAME")
		{
		// A single editor serves every row of this column, and setValue sends edits through it.
		private transient RecordCellEditor editor=new RecordCellEditor(new JTextField(),Record.RECORD_NAME);

		@Override
		protected void init()
		{
			header=CommonString.COLUMN_RECORD_NAME.text();
			preferredWidth=500;
			columnClass=String.class;
			editable=true;
		}

		@Override
		public TableCellEditor getTableCellEditor()
		{
			return editor;
		}

		@Override
		public TableCellRenderer getTableCellRenderer()
		{
			return new RecordCellRenderer(Record.RECORD_NAME);
		}

		@Override
		public Object getValue(Object row)
		{
			return record(row);
		}

		@Override
		public void setValue(Object row,Object value)
		{
			Record record=record(row);
			// Hands the resolved record and the new value to the column's editor, which is bound
			// to the name field.
			editor.setValue(record,value);
		}

		@Override
		public String toString(Object row)
		{
			Record record=record(row);

			// The declared type is already Record, so this test only rejects null and returns null
			// for an unresolved row.
			if (record instanceof Record)
				return ((Record)record).getName();

			return null;
		}

		@Override
		public String tooltip(Object row)
		{
			Record record=record(row);
			String description=null;
			if (record instanceof Issue)
				description=((Issue)record).getDescription();
			if (record instanceof Project)
				description=((Project)record).getDescription();
			if (record instanceof Release)
				description=((Release)record).getDescription();

			// Unlike the tree tooltip, this keeps the first 2000 characters and then adds "...". A
			// 2500-character description becomes 2003 characters.
			if (description!=null && description.length()>2000)
			{
				description=description.substring(0,2000)+"...";
			}
			if (record instanceof Record)
			{
				try
				{
					// A null name becomes an empty bold part instead of going through the Textile
					// conversion.
					String name=((Record)record).getName()!=null?JTextile.textile(((Record)record).getName()):"";
					description=description!=null&&description.length()>0?JTextile.textile(description):"";

					return "<html><body style=\"width:500px\"><b>"+
							name+
							"</b>"+
							(description.length()>0?description:"")+
							"</body></html>";
				}
				catch (Exception ex)
				{
					// Plain-text fallback when the Textile conversion throws; the name and
					// description are joined by a blank line.
					return (record instanceof Record?((Record)record).getName():null)+
							(description!=null && description.length()>0?"\n\n"+description:"");
				}
			}
			else return null;
		}
	};

	/**
	 * Name of the user who created the record.
	 */
	public static final ColumnSettings RECORD_CREATOR=new ColumnSettings("RECORD_CREATOR")
		{
		@Override
		protected void init()
		{
			header=CommonString.COLUMN_CREATOR.text();
			preferredWidth=75;
			columnClass=String.class;
		}

		@Override
		public TableCellRenderer getTableCellRenderer()
		{
			return new RecordCellRenderer(Record.RECORD_CREATED_BY);
		}

		@Override
		public Object getValue(Object row)
		{
			return record(row);
		}

		@Override
		public Object getComparableValue(Object row)
		{
			Record record=record(row);
			// Resolves the creator ID to a User through the session. The key is null when there is
			// no creator ID or the session has no such user; the record itself must be non-null.
			User user=record.getCreatedBy()!=null?
					TrackerSession.getInstance().getUser(record.getCreatedBy()):
					null;
			return user!=null?user.getNameString():null;
		}

		@Override
		public String toString(Object row)
		{
			// The text is the creator's name, the same string used for sorting.
			return (String)getComparableValue(row);
		}
	};

	/**
	 * Open/closed checkbox column shared by issues and projects.
	 */
	public static final ColumnSettings ISSUE_CLOSED=new ColumnSettings("ISSUE_CLOSED")
		{
		// The checkbox editor is bound to both the issue and the project closed fields, so one
		// column edits either kind of record.
		private transient RecordCellEditor editor=new RecordCellEditor(
				new JCheckBox(),
				new TrackerDataField.Field[]{Issue.ISSUE_CLOSED,Project.PROJECT_CLOSED});

		@Override
		protected void init()
		{
			header="<html><img src=\""+ClientImage.ISSUE_CLOSED.path()+"\">";
			headerString=CommonString.COLUMN_CLOSED.text();
			maxWidth=20;
			preferredWidth=20;
			minWidth=20;
			columnClass=ImageIcon.class;
			editable=true;
		}

		@Override
		public TableCellEditor getTableCellEditor()
		{
			return editor;
		}

		@Override
		public TableCellRenderer getTableCellRenderer()
		{
			return new RecordCellRenderer(
					new TrackerDataField.Field[]{Issue.ISSUE_CLOSED,Project.PROJECT_CLOSED});
		}

		@Override
		public Object getValue(Object row)
		{
			return record(row);
		}

		@Override
		public void setValue(Object row,Object value)
		{
			Record record=record(row);
			editor.setValue(record,value);
		}

		@Override
		public Object getComparableValue(Object row)
		{
			// Inverts the flag, so an open issue gives true and a closed one false. Projects get a
			// null key here, though toString below still reports their state.
			Record record=record(row);
			if (record instanceof Issue)
				return !((Issue)record).isClosed();
			else
				return null;
		}

		@Override
		public String toString(Object row)
		{
			Record record=record(row);
			// Returns "Closed" or "Open" for issues and projects, and null for any other record.
			if (record instanceof Issue)
				return ((Issue)record).isClosed()?"Closed":"Open";
			else
				if (record instanceof Project)
					return ((Project)record).isClosed()?"Closed":"Open";
				else
					return null;
		}
	};

	/**
	 * Unit-tested checkbox column for issues only; the Boolean column class fits its checkbox
	 * editor.
	 */
	public static final ColumnSettings ISSUE_TESTED=new ColumnSettings("ISSUE_TESTED")
		{
		private transient RecordCellEditor editor=new RecordCellEditor(
				new JCheckBox(),
				Issue.ISSUE_UNIT_TESTED);

		@Override
		protected void init()
		{
			header="<html><img src=\""+ClientImage.ISSUE_TESTED.path()+"\">";
			headerString=CommonString.COLUMN_TESTED.text();
			maxWidth=20;
			preferredWidth=20;
			minWidth=20;
			columnClass=Boolean.class;
			editable=true;
		}

		@Override
		public TableCellEditor getTableCellEditor()
		{
			return editor;
		}

		@Override
		public TableCellRenderer getTableCellRenderer()
		{
			return new RecordCellRenderer(Issue.ISSUE_UNIT_TESTED);
		}

		@Override
		public Object getValue(Object row)
		{
			return record(row);
		}

		@Override
		public void setValue(Object row,Object value)
		{
			Record record=record(row);
			editor.setValue(record,value);
		}

		@Override
		public Object getComparableValue(Object row)
		{
			Record record=record(row);
			if (record instanceof Issue)
			{
				// Inverts the flag as the closed column does: an untested issue gives true and a
				// tested one false.
				return !((Issue)record).isUnitTested();
			}
			else
			{
				return null;
			}
		}

		@Override
		public String toString(Object row)
		{
			Record record=record(row);
			if (record instanceof Issue)
			{
				return ((Issue)record).isUnitTested()?"Tested":"Untested";
			}
			else
			{
				return null;
			}
		}
	};

	/**
	 * Icon column showing issue importance or, for projects, priority, edited through a combo box.
	 */
	public static final ColumnSettings ISSUE_IMPORTANCE=new ColumnSettings("ISSUE_IMPORTANCE")
		{
		private transient RecordCellEditor editor=new RecordCellEditor(
				new ImportanceComboBox(),
				new TrackerDataField.Field[]{Issue.ISSUE_IMPORTANCE,Project.PROJECT_PRIORITY});

		@Override
		protected void init()
		{
			header="<html><img src=\""+ClientImage.ISSUE_PRIORITY.path()+"\">";
			headerString=CommonString.COLUMN_IMPORTANCE.text();
			maxWidth=20;
			preferredWidth=20;
			minWidth=20;
			columnClass=ImageIcon.class;
			editable=true;
		}

		@Override
		public TableCellEditor getTableCellEditor()
		{
			return editor;
		}

		@Override
		public TableCellRenderer getTableCellRenderer()
		{
			return new RecordCellRenderer(new TrackerDataField.Field[]{Issue.ISSUE_IMPORTANCE,Project.PROJECT_PRIORITY});
		}

		@Override
		public Object getValue(Object row)
		{
			return record(row);
		}

		@Override
		public void setValue(Object row,Object value)
		{
			Record record=record(row);
			editor.setValue(record,value);
		}

		@Override
		public Object getComparableValue(Object row)
		{
			Record record=record(row);
			if (record instanceof Issue)
			{
				// Negates the level so an ascending sort puts the highest level first; an
				// importance of 3 becomes -3 and sorts before 1's -1. An unset importance gives
				// null.
				return ((Issue)record).getImportance()!=null?Integer.valueOf(-((Issue)record).getImportance().intValue()):null;
			}
			if (record instanceof Project)
			{
				// Project priority follows the same negation as issue importance.
				return ((Project)record).getPriority()!=null?Integer.valueOf(-((Project)record).getPriority().intValue()):null;
			}
			else
			{
				return null;
			}
		}

		@Override
		public String toString(Object row)
		{
			Record record=record(row);
			if (record instanceof Issue)
			{
				// An issue or project with no value gives an empty string, while other record
				// kinds give null.
				return ((Issue)record).getImportance()!=null?((Issue)record).getImportance().string().text():"";
			}
			if (record instanceof Project)
			{
				return ((Project)record).getPriority()!=null?((Project)record).getPriority().string().text():"";
			}
			else
			{
				return null;
			}
		}
	};

	/**
	 * Urgency column with two modes picked by configuration: a due-date text column, or an icon
	 * column edited through a combo box.
	 */
	public static final ColumnSettings ISSUE_URGENCY=new ColumnSettings("ISSUE_URGENCY")
		{

		// Left unset here and assigned by init() according to the mode.
		private transient RecordCellEditor editor;
		// A single renderer is kept, because toString also borrows its date parser.
		private transient RecordCellRenderer renderer=new RecordCellRenderer(Issue.ISSUE_URGENCY);

		@Override
		protected void init()
		{
			// Due-date mode uses a wider text column with a text-field editor; otherwise a 20px
			// icon column uses the urgency combo box.
			if (TrackerSession.getInstance().getConfiguration().useIssueUrgencyDueDate())
			{
				header=CommonString.COLUMN_DUE_DATE.text();
				headerString=CommonString.COLUMN_DUE_DATE.text();
				minWidth=40;
				preferredWidth=60;
				maxWidth=100;
				columnClass=String.class;
				editor=new RecordCellEditor(
						new JTextField(),
						Issue.ISSUE_URGENCY);
			}
			else
			{
				header="<html><img src=\""+ClientImage.ISSUE_URGENCY.path()+"\">";
				headerString=CommonString.COLUMN_URGENCY.text();
				maxWidth=20;
				preferredWidth=20;
				minWidth=20;
				columnClass=ImageIcon.class;
				editor=new RecordCellEditor(
						new UrgencyComboBox(),
						Issue.ISSUE_URGENCY);
			}

			// Both modes are editable, so this is set after the branch instead of in each arm.
			editable=true;
		}

		@Override
		public TableCellEditor getTableCellEditor()
		{
			return editor;
		}

		@Override
		public TableCellRenderer getTableCellRenderer()
		{
			return renderer;
		}

		@Override
		public Object getValue(Object row)
		{
			return record(row);
		}

		@Override
		public void setValue(Object row,Object value)
		{
			Record record=record(row);
			editor.setValue(record,value);
		}

		@Override
		public Object getComparableValue(Object row)
		{
			Record record=record(row);
			if (record instanceof Issue)
			{
				// The raw urgency value is the sort key in both modes; non-issue records give
				// null.
				return ((Issue)record).getUrgency();
			}
			else
			{
				return null;
			}
		}

		@Override
		public String toString(Object row)
		{
			Record record=record(row);
			// Reads the configuration again on every call instead of using the mode chosen in
			// init.
			if (TrackerSession.getInstance().getConfiguration().useIssueUrgencyDueDate())
			{
				if (record instanceof Issue)
				{
					// In due-date mode the value is formatted through the renderer's date parser;
					// an unset urgency gives "".
					return ((Issue)record).getUrgency()!=null?
							renderer.getAdvancedDateParser().format(((Issue)record).getUrgency()):
							"";
				}
			}
			else
			{
				if (record instanceof Issue)
				{
					// In icon mode the stored value is mapped to an Urgency constant, and that
					// constant's localized label is returned.
					return ((Issue)record).getUrgency()!=null?
							Urgency.lookupUrgency(((Issue)record).getUrgency()).string().text():
							"";
				}
			}
			return null;
		}
	};

	/**
	 * Severity icon column for defects, edited through a severity combo box.
	 */
	public static final ColumnSettings DEFECT_SEVERITY=new ColumnSettings("DEFECT_SEVERITY")
		{
		private transient RecordCellEditor editor=new RecordCellEditor(
				new SeverityComboBox(),
				Defect.ISSUE_SEVERITY);

		@Override
		protected void init()
		{
			header="<html><img src=\""+ClientImage.ISSUE_SEVERITY.path()+"\">";
			headerString=CommonString.COLUMN_SEVERITY.text();
			maxWidth=20;
			preferredWidth=20;
			minWidth=20;
			columnClass=ImageIcon.class;
			editable=true;
		}

		@Override
		public TableCellEditor getTableCellEditor()
		{
			return editor;
		}

		@Override
		public TableCellRenderer getTableCellRenderer()
		{
			return new RecordCellRenderer(Defect.ISSUE_SEVERITY);
		}

		@Override
		public Object getValue(Object row)
		{
			return record(row);
		}

		@Override
		public void setValue(Object row,Object value)
		{
			Record record=record(row);
			editor.setValue(record,value);
		}

		@Override
		public Object getComparableValue(Object row)
		{
			Record record=record(row);
			if (record instanceof Defect)
			{
				// Negated like importance, so the most severe defects sort first; records that are
				// not defects, and defects with no severity, give null.
				return ((Defect)record).getSeverity()!=null?Integer.valueOf(-((Defect)record).getSeverity().intValue()):null;
			}
			else
			{
				return null;
			}
		}

		@Override
		public String toString(Object row)
		{
			Record record=record(row);
			if (record instanceof Defect)
			{
				// A defect with no severity gives "", and any other record gives null.
				return ((Defect)record).getSeverity()!=null?((Defect)record).getSeverity().string().text():"";
			}
			else
			{
				return null;
			}
		}
	};

	/**
	 * Frequency icon column for defects, edited through a frequency combo box.
	 */
	public static final ColumnSettings DEFECT_FREQUENCY=new ColumnSettings("DEFECT_FREQUENCY")
		{
		private transient RecordCellEditor editor=new RecordCellEditor(
				new FrequencyComboBox(),
				Defect.ISSUE_FREQUENCY);

		@Override
		protected void init()
		{
			header="<html><img src=\""+ClientImage.ISSUE_FREQUENCY.path()+"\">";
			headerString=CommonString.COLUMN_FREQUENCY.text();
			maxWidth=20;
			preferredWidth=20;
			minWidth=20;
			columnClass=ImageIcon.class;
			editable=true;
		}

		@Override
		public TableCellEditor getTableCellEditor()
		{
			return editor;
		}

		@Override
		public TableCellRenderer getTableCellRenderer()
		{
			return new RecordCellRenderer(Defect.ISSUE_FREQUENCY);
		}

		@Override
		public Object getValue(Object row)
		{
			return record(row);
		}

		@Override
		public void setValue(Object row,Object value)
		{
			Record record=record(row);
			editor.setValue(record,value);
		}

		@Override
		public Object getComparableValue(Object row)
		{
			Record record=record(row);
			if (record instanceof Defect)
			{
				// Negated so the highest frequency sorts first in ascending order.
				return ((Defect)record).getFrequency()!=null?Integer.valueOf(-((Defect)record).getFrequency().intValue()):null;
			}
			else
			{
				return null;
			}
		}

		@Override
		public String toString(Object row)
		{
			Record record=record(row);
			if (record instanceof Defect)
			{
				return ((Defect)record).getFrequency()!=null?((Defect)record).getFrequency().string().text():"";
			}
			else
			{
				return null;
			}
		}
	};

	/**
	 * Time-estimate column for issues and projects, edited as text.
	 */
	public static final ColumnSettings TIME_ESTIMATE=new ColumnSettings("TIME_ESTIMATE")
		{
		// One text editor covers both the issue and the project estimate fields.
		private transient RecordCellEditor editor=new RecordCellEditor(
				new JTextField(),
				new TrackerDataField.Field[]{Issue.ISSUE_TIME_ESTIMATE,Project.PROJECT_TIME_ESTIMATE});

		@Override
		protected void init()
		{
			header="<html><img src=\""+ClientImage.ISSUE_TIME_ESTIMATE.path()+"\">";
			headerString=CommonString.COLUMN_ESTIMATE.text();
			columnClass=String.class;
			minWidth=25;
			preferredWidth=35;
			maxWidth=50;
			editable=true;
		}

		@Override
		public TableCellEditor getTableCellEditor()
		{
			return editor;
		}

		@Override
		public TableCellRenderer getTableCellRenderer()
		{
			return new RecordCellRenderer(
					new TrackerDataField.Field[]{Issue.ISSUE_TIME_ESTIMATE,Project.PROJECT_TIME_ESTIMATE});
		}

		@Override
		public Object getValue(Object row)
		{
			return record(row);
		}

		@Override
		public void setValue(Object row,Object value)
		{
			Record record=record(row);
			editor.setValue(record,value);
		}

		@Override
		public Object getComparableValue(Object row)
		{
			Record record=record(row);
			if (record instanceof Issue)
			{
				// Negated so the largest estimate sorts first; for example, 120 and 30 become -120
				// and -30, so 120 comes first.
				return ((Issue)record).getTimeEstimate()!=null?Integer.valueOf(-((Issue)record).getTimeEstimate().intValue()):null;
			}
			if (record instanceof Project)
			{
				return ((Project)record).getTimeEstimate()!=null?Integer.valueOf(-((Project)record).getTimeEstimate().intValue()):null;
			}
			else
			{
				return null;
			}
		}

		@Override
		public String toString(Object row)
		{
			Record record=record(row);
			if (record instanceof Issue)
			{
				// Issue estimates use the default TimeFormat settings.
				return ((Issue)record).getTimeEstimate()!=null?new TimeFormat().format(((Issue)record).getTimeEstimate()):"";
			}
			if (record instanceof Project)
			{
				// Project estimates are formatted with days and base days turned on, unlike issue
				// estimates.
				TimeFormat timeFormat=new TimeFormat();
				timeFormat.setUseDays(true);
				timeFormat.setUseBaseDays(true);
				return ((Project)record).getTimeEstimate()!=null?timeFormat.format(((Project)record).getTimeEstimate()):"";
			}
			else
			{
				return null;
			}
		}
	};

	/**
	 * Total time logged against an issue, taken from the issue's summary field.
	 */
	public static final ColumnSettings ISSUE_TIME_LOGGED=new ColumnSettings("ISSUE_TIME_LOGGED")
		{
		private transient RecordCellEditor editor=new RecordCellEditor(
				new JTextField(),
				new TrackerDataField.Field[]{Issue.ISSUE_SUMMARY_TIME_ACTUAL_TOTAL});
		// This renderer both draws the cell and supplies the sort key, so the two stay in step.
		private transient RecordCellRenderer renderer=new RecordCellRenderer(Issue.ISSUE_SUMMARY_TIME_ACTUAL_TOTAL);

		@Override
		protected void init()
		{
			header="<html><img src=\""+ClientImage.ISSUE_TIME_LOGGED.path()+"\">";
			headerString=CommonString.COLUMN_LOGGED.text();
			minWidth=25;
			preferredWidth=35;
			maxWidth=50;
			columnClass=String.class;
			editable=true;
		}

		@Override
		public TableCellEditor getTableCellEditor()
		{
			return editor;
		}

		@Override
		public TableCellRenderer getTableCellRenderer()
		{
			return renderer;
		}

		@Override
		public Object getValue(Object row)
		{
			return record(row);
		}

		@Override
		public void setValue(Object row,Object value)
		{
			Record record=record(row);
			editor.setValue(record,value);
		}

		@Override
		public Object getComparableValue(Object row)
		{
			Record record=record(row);
			// The sort key comes from the renderer's reading of the summary field for this record.
			return renderer.getComparableValue(record);
		}

		@Override
		public String toString(Object row)
		{
			Object comparable=getComparableValue(row);
			// Only a numeric sort key is formatted as a time; anything else, including null, shows
			// as "".
			if (comparable instanceof Number)
			{
				return new TimeFormat().format(((Number)comparable).intValue());
			}
			else
			{
				return "";
			}
		}
	};

	/**
	 * Comment-count column; the renderer reads the issue's summary count.
	 */
	public static final ColumnSettings ISSUE_COMMENT_COUNT=new ColumnSettings("ISSUE_COMMENT_COUNT")
		{
		private transient RecordCellRenderer renderer=new RecordCellRenderer(Issue.ISSUE_SUMMARY_COMMENT_COUNT);

		@Override
		protected void init()
		{
			header="<html><img src=\""+CommonImage.RECORD_COMMENT.path()+"\">";
			headerString=CommonString.COLUMN_COMMENTS.text();
			minWidth=25;
			preferredWidth=25;
			maxWidth=35;
			columnClass=String.class;
			editable=true;
		}

		@Override
		public TableCellRenderer getTableCellRenderer()
		{
			return renderer;
		}

		@Override
		public Object getValue(Object row)
		{
			return record(row);
		}

		@Override
		public Object getComparableValue(Object row)
		{
			// The sort key is whatever the renderer derives from the comment-count field for this
			// record.
			return renderer.getComparableValue(record(row));
		}

		@Override
		public String toString(Object row)
		{
			// Gives no text for any row.
			return null;
		}
	};

	/**
	 * Attachment icon column, with a thumbnail of the first attachment as its tooltip.
	 */
	public static final ColumnSettings ISSUE_ATTACHMENTS=new ColumnSettings("ISSUE_ATTACHMENTS")
		{
		// Used only for sort keys; getTableCellRenderer below builds a new renderer on each call.
		private transient RecordCellRenderer renderer=new RecordCellRenderer(Issue.ISSUE_SUMMARY_ATTACHMENT_COUNT);

		@Override
		protected void init()
		{
			header="<html><img src=\""+CommonImage.RECORD_ATTACHMENT.path()+"\">";
			headerString=CommonString.COLUMN_ATTACHMENTS.text();
			maxWidth=20;
			preferredWidth=20;
			minWidth=20;
			columnClass=ImageIcon.class;
			editable=false;
		}

		@Override
		public TableCellRenderer getTableCellRenderer()
		{
			return new RecordCellRenderer(Issue.ISSUE_SUMMARY_ATTACHMENT_COUNT);
		}

		@Override
		public Object getValue(Object row)
		{
			return record(row);
		}

		@Override
		public Object getComparableValue(Object row)
		{
			return renderer.getComparableValue(record(row));
		}

		@Override
		public String toString(Object row)
		{
			return null;
		}

		// Builds the thumbnail tooltip; the record must be non-null and its attachment list
		// non-null.
		@Override
		public String tooltip(Object row)
		{
			Record record=record(row);
			List<RecordID> attachments=session.getAttachmentList(record.getID());
			if (attachments.size()>0)
			{
				// Only the first attachment in the list is previewed.
				Attachment attachment=session.getAttachment(attachments.get(0));
				// Requests a thumbnail file bounded by 450 by 450; a null result means there is no
				// preview and the tooltip is null.
				File file=AttachmentData.createThumbFile(session,attachment,450,450);
				if (file!=null)
				{
					// The file URI goes into an HTML img tag so the tooltip draws the picture from
					// disk.
					return "<html><img src=\""+file.toURI()+"\">";
				}
			}
			return null;
		}

	};

	/**
	 * Workflow state column shared by issues and projects, edited through a state combo box.
	 */
	public static final ColumnSettings STATE=new ColumnSettings("STATE")
		{
		private transient RecordCellEditor editor=new RecordCellEditor(
				new StateComboBox(),
				new TrackerDataField.Field[]{Issue.ISSUE_STATE,Project.PROJECT_STATE});

		@Override
		protected void init()
		{
			header=CommonString.COLUMN_STATE.text();
			minWidth=15;
			preferredWidth=75;
			maxWidth=150;
			columnClass=String.class;
			editable=true;
		}

		@Override
		public TableCellEditor getTableCellEditor()
		{
			return editor;
		}

		@Override
		public TableCellRenderer getTableCellRenderer()
		{
			return new RecordCellRenderer(new TrackerDataField.Field[]{Issue.ISSUE_STATE,Project.PROJECT_STATE});
		}

		@Override
		public Object getValue(Object row)
		{
			return record(row);
		}

		@Override
		public void setValue(Object row,Object value)
		{
			Record record=record(row);
			editor.setValue(record,value);
		}

		@Override
		public Object getComparableValue(Object row)
		{
			Record record=record(row);
			if (record instanceof Issue)
			{
				// The state value itself is the sort key; the cast in toString means this value
				// must be a String or null.
				return ((Issue)record).getState();
			}
			if (record instanceof Project)
			{
				return ((Project)record).getState();
			}
			else
			{
				return null;
			}
		}

		@Override
		public String toString(Object row)
		{
			return (String)getComparableValue(row);
		}
	};

	/**
	 * Owning-project column for issues and releases, edited through a project tree combo box.
	 */
	public static final ColumnSettings ISSUE_PROJECT=new ColumnSettings("ISSUE_PROJECT")
		{
		private transient RecordCellEditor editor=new RecordCellEditor(
				new ProjectTreeComboBox(),
				new TrackerDataField.Field[]{Issue.ISSUE_PROJECT_ID,Release.RELEASE_PROJECT_ID});

		@Override
		protected void init()
		{
			header=CommonString.COLUMN_PROJECT.text();
			preferredWidth=100;
			columnClass=String.class;
			editable=true;
		}

		@Override
		public TableCellEditor getTableCellEditor()
		{
			return editor;
		}

		@Override
		public TableCellRenderer getTableCellRenderer()
		{
			return new RecordCellRenderer(new TrackerDataField.Field[]{Issue.ISSUE_PROJECT_ID,Release.RELEASE_PROJECT_ID});
		}

		@Override
		public Object getValue(Object row)
		{
			return record(row);
		}

		@Override
		public void setValue(Object row,Object value)
		{
			Record record=record(row);
			editor.setValue(record,value);
		}

		@Override
		public Object getComparableValue(Object row)
		{
			Record record=record(row);
			if (record instanceof Issue)
			{
				Issue issue=(Issue)record;
				// Resolves the project ID to its name for sorting; a missing ID or an unknown
				// project gives null.
				Project project=issue.getProjectID()!=null?
						TrackerSession.getInstance().getProject(issue.getProjectID()):
						null;
				return project!=null?project.getNameString():null;
			}
			// Releases resolve their project the same way as issues.
			if (record instanceof Release)
			{
				Release release=(Release)record;
				Project project=release.getProjectID()!=null?
						TrackerSession.getInstance().getProject(release.getProjectID()):
						null;
				return project!=null?project.getNameString():null;
			}
			else
			{
				return null;
			}
		}

		@Override
		public String toString(Object row)
		{
			return (String)getComparableValue(row);
		}
	};

	/**
	 * Owner column for issues and projects, edited through a user combo box.
	 */
	public static final ColumnSettings ISSUE_OWNER=new ColumnSettings("ISSUE_OWNER")
		{
		private transient RecordCellEditor editor=new RecordCellEditor(
				new UserComboBox(),
				new TrackerDataField.Field[]{Issue.ISSUE_USER_ID,Project.PROJECT_USER_ID});

		@Override
		protected void init()
		{
			header=CommonString.COLUMN_OWNER.text();
			preferredWidth=75;
			columnClass=String.class;
			editable=true;
		}

		@Override
		public TableCellEditor getTableCellEditor()
		{
			return editor;
		}

		@Override
		public TableCellRenderer getTableCellRenderer()
		{
			return new RecordCellRenderer(new TrackerDataField.Field[]{Issue.ISSUE_USER_ID,Project.PROJECT_USER_ID});
		}

		@Override
		public Object getValue(Object row)
		{
			return record(row);
		}

		@Override
		public void setValue(Object row,Object value)
		{
			Record record=record(row);
			editor.setValue(record,value);
		}

		@Override
		public Object getComparableValue(Object row)
		{
			Record record=record(row);
			if (record instanceof Issue)
			{
				Issue issue=(Issue)record;
				// Sorts and displays by the owner's name; a missing user ID or an unknown user
				// gives null.
				User user=issue.getUserID()!=null?
						TrackerSession.getInstance().getUser(issue.getUserID()):
						null;
				return user!=null?user.getNameString():null;
			}
			if (record instanceof Project)
			{
				Project project=(Project)record;
				User user=project.getUserID()!=null?
						TrackerSession.getInstance().getUser(project.getUserID()):
						null;
				return user!=null?user.getNameString():null;
			}
			else
			{
				return null;
			}
		}

		@Override
		public String toString(Object row)
		{
			return (String)getComparableValue(row);
		}
	};

	/**
	 * Iteration column for issues, edited through an iteration combo box.
	 */
	public static final ColumnSettings ISSUE_ITERATION=new ColumnSettings("ISSUE_ITERATION")
		{
		private transient RecordCellEditor editor=new RecordCellEditor(
				new IterationComboBox(),
				Issue.ISSUE_ITERATION_ID);

		@Override
		protected void init()
		{
			header=CommonString.COLUMN_ITERATION.text();
			preferredWidth=75;
			columnClass=String.class;
			editable=true;
		}

		@Override
		public TableCellEditor getTableCellEditor()
		{
			return editor;
		}

		@Override
		public TableCellRenderer getTableCellRenderer()
		{
			return new RecordCellRenderer(Issue.ISSUE_ITERATION_ID);
		}

		@Override
		public Object getValue(Object row)
		{
			return record(row);
		}

		@Override
		public void setValue(Object row,Object value)
		{
			Record record=record(row);
			editor.setValue(record,value);
		}

		@Override
		public Object getComparableValue(Object row)
		{
			Record record=record(row);
			if (record instanceof Issue)
			{
				Issue issue=(Issue)record;
				Iteration iteration=issue.getIterationID()!=null?
						TrackerSession.getInstance().getIteration(issue.getIterationID()):
						null;
				// Negated start-date milliseconds make the latest-starting iteration sort first. A
				// found iteration must have a start date.
				return iteration!=null?-iteration.getStartDate().getTime():null;
			}
			else
			{
				return null;
			}
		}

		@Override
		public String toString(Object row)
		{
			Record record=record(row);
			if (record instanceof Issue)
			{
				Issue issue=(Issue)record;
				Iteration iteration=issue.getIterationID()!=null?
						TrackerSession.getInstance().getIteration(issue.getIterationID()):
						null;
				// Shows the iteration's name; an issue with no iteration, or one the session does
				// not know, gives null.
				return iteration!=null?iteration.getName():null;
			}
			return null;
		}
	};

	/**
	 * Release column for iterations and issues, bound to both release-ID fields.
	 */
	public static final ColumnSettings ITERATION_RELEASE=new ColumnSettings("ITERATION_RELEASE")
		{
		private transient RecordCellEditor editor=new RecordCellEditor(
				new ReleaseComboBox(),
				new TrackerDataField.Field[]{Iteration.ITERATION_RELEASE_ID,Issue.ISSUE_RELEASE_ID});

		@Override
		protected void init()
		{
			header=CommonString.COLUMN_RELEASE.text();
			preferredWidth=75;
			columnClass=String.class;
			editable=true;
		}

		@Override
		public TableCellEditor getTableCellEditor()
		{
			return editor;
		}

		@Override
		public TableCellRenderer getTableCellRenderer()
		{
			return new RecordCellRenderer(
					new TrackerDataField.Field[]{Iteration.ITERATION_RELEASE_ID,Issue.ISSUE_RELEASE_ID});
		}

		@Override
		public Object getValue(Object row)
		{
			return record(row);
		}

		@Override
		public void setValue(Object row,Object value)
		{
			Record record=record(row);
			editor.setValue(record,value);
		}

		@Override
		public Object getComparableValue(Object row)
		{
			Record record=record(row);
			// An iteration's release is tried first, then an issue's; other records keep a null ID
			// and end with a null key.
			RecordID releaseID=null;
			if (record instanceof Iteration)
			{
				releaseID=((Iteration)record).getReleaseID();
			}
			else
			if (record instanceof Issue)
			{
				releaseID=((Issue)record).getReleaseID();
			}
			Release release=releaseID!=null?
					TrackerSession.getInstance().getRelease(releaseID):
					null;
			// Negated planned-date milliseconds put the latest planned release first; a release
			// with no planned date gives null.
			return release!=null && release.getPlannedDate()!=null?-release.getPlannedDate().getTime():null;
		}

		@Override
		public String toString(Object row)
		{
			Record record=record(row);
			RecordID releaseID=null;
			if (record instanceof Iteration)
			{
				releaseID=((Iteration)record).getReleaseID();
			}
			else
			if (record instanceof Issue)
			{
				releaseID=((Issue)record).getReleaseID();
			}
			Release release=releaseID!=null?
					TrackerSession.getInstance().getRelease(releaseID):
					null;
			// Shows the release name for both record kinds, or null when no release is found.
			return release!=null?release.getName():null;
		}
	};

	/**
	 * Read-only start-date column for iterations. getValue already returns formatted text, so no
	 * custom renderer is set.
	 */
	public static final ColumnSettings ITERATION_START_DATE=new ColumnSettings("ITERATION_START_DATE")
		{
		// One formatter per column, reused on every call; SimpleDateFormat keeps mutable state, so
		// calls must not overlap across threads.
		private DateFormat dateFormat=new SimpleDateFormat(CommonString.TIME_TABLE_DATE_FORMAT.text());

		@Override
		protected void init()
		{
			header=CommonString.COLUMN_START.text();
			preferredWidth=100;
			maxWidth=150;
			columnClass=String.class;
			editable=false;
		}

		@Override
		public Object getValue(Object row)
		{
			Record record=record(row);
			if (record instanceof Iteration)
			{
				// The iteration's start date must be non-null, because formatting null throws.
				return dateFormat.format(((Iteration)record).getStartDate());
			}
			else
			{
				return null;
			}
		}

		@Override
		public Object getComparableValue(Object row)
		{
			Record record=record(row);
			if (record instanceof Iteration)
			{
				// Sorts on the Date itself, without negation, so earliest comes first in ascending
				// order.
				return ((Iteration)record).getStartDate();
			}
			else
			{
				return null;
			}
		}
	};

	/**
	 * Read-only end-date column for iterations, built like the start-date column.
	 */
	public static final ColumnSettings ITERATION_END_DATE=new ColumnSettings("ITERATION_END_DATE")
		{
		private DateFormat dateFormat=new SimpleDateFormat(CommonString.TIME_TABLE_DATE_FORMAT.text());

		@Override
		protected void init()
		{
			header=CommonString.COLUMN_END.text();
			preferredWidth=100;
			maxWidth=150;
			columnClass=String.class;
			editable=false;
		}

		@Override
		public Object getValue(Object row)
		{
			Record record=record(row);
			if (record instanceof Iteration)
			{
				// The iteration's end date must be non-null here, as with the start date.
				return dateFormat.format(((Iteration)record).getEndDate());
			}
			else
			{
				return null;
			}
		}

		@Override
		public Object getComparableValue(Object row)
		{
			Record record=record(row);
			if (record instanceof Iteration)
			{
				return ((Iteration)record).getEndDate();
			}
			else
			{
				return null;
			}
		}
	};

	/**
	 * Read-only planned-date column for releases.
	 */
	public static final ColumnSettings RELEASE_PLANNED_DATE=new ColumnSettings("RELEASE_PLANNED_DATE")
		{
		private DateFormat dateFormat=new SimpleDateFormat(CommonString.TIME_TABLE_DATE_FORMAT.text());

		@Override
		protected void init()
		{
			header=CommonString.COLUMN_PLANNED.text();
			preferredWidth=100;
			maxWidth=150;
			columnClass=String.class;
			editable=false;
		}

		@Override
		public Object getValue(Object row)
		{
			Record record=record(row);
			if (record instanceof Release)
			{
				Release release=(Release)record;
				// Unlike the iteration columns, a missing date is handled and gives null instead
				// of throwing.
				return release.getPlannedDate()!=null?
						dateFormat.format(release.getPlannedDate()):
						null;
			}
			else
			{
				return null;
			}
		}

		@Override
		public Object getComparableValue(Object row)
		{
			Record record=record(row);
			if (record instanceof Release)
			{
				return ((Release)record).getPlannedDate();
			}
			else
			{
				return null;
			}
		}
	};

	/**
	 * Read-only actual release-date column for releases.
	 */
	public static final ColumnSettings RELEASE_RELEASED_DATE=new ColumnSettings("RELEASE_RELEASED_DATE")
		{
		private DateFormat dateFormat=new SimpleDateFormat(CommonString.TIME_TABLE_DATE_FORMAT.text());

		@Override
		protected void init()
		{
			header=CommonString.COLUMN_RELEASED.text();
			preferredWidth=100;
			maxWidth=150;
			columnClass=String.class;
			editable=false;
		}

		@Override
		public Object getValue(Object row)
		{
			Record record=record(row);
			if (record instanceof Release)
			{
				Release release=(Release)record;
				// A release not yet released has no date and shows null.
				return release.getReleaseDate()!=null?
						dateFormat.format(release.getReleaseDate()):
						null;
			}
			else
			{
				return null;
			}
		}

		@Override
		public Object getComparableValue(Object row)
		{
			Record record=record(row);
			if (record instanceof Release)
			{
				return ((Release)record).getReleaseDate();
			}
			else
			{
				return null;
			}
		}
	};

	/**
	 * Read-only due-date column for projects.
	 */
	public static final ColumnSettings PROJECT_DUE_DATE=new ColumnSettings("PROJECT_DUE_DATE")
		{
		private DateFormat dateFormat=new SimpleDateFormat(CommonString.TIME_TABLE_DATE_FORMAT.text());

		@Override
		protected void init()
		{
			header=CommonString.COLUMN_DUE.text();
			preferredWidth=100;
			maxWidth=150;
			columnClass=String.class;
			editable=false;
		}

		@Override
		public Object getValue(Object row)
		{
			Record record=record(row);
			if (record instanceof Project)
			{
				Project project=(Project)record;
				// A project with no due date gives null instead of formatted text.
				return project.getDueDate()!=null?
						dateFormat.format(project.getDueDate()):
						null;
			}
			else
			{
				return null;
			}
		}

		@Override
		public Object getComparableValue(Object row)
		{
			Record record=record(row);
			if (record instanceof Project)
			{
				return ((Project)record).getDueDate();
			}
			else
			{
				return null;
			}
		}
	};

	/**
	 * Parent-project column for projects, edited through a project tree combo box.
	 */
	public static final ColumnSettings PROJECT_PARENT=new ColumnSettings("PROJECT_PARENT")
		{
		private transient RecordCellEditor editor=new RecordCellEditor(
				new ProjectTreeComboBox(),
				new TrackerDataField.Field[]{Project.PROJECT_PARENT_PROJECT_ID});

		@Override
		protected void init()
		{
			header=CommonString.COLUMN_PROJECT_PARENT.text();
			preferredWidth=100;
			columnClass=String.class;
			editable=true;
		}

		@Override
		public TableCellEditor getTableCellEditor()
		{
			return editor;
		}

		@Override
		public TableCellRenderer getTableCellRenderer()
		{
			return new RecordCellRenderer(new TrackerDataField.Field[]{Project.PROJECT_PARENT_PROJECT_ID});
		}

		@Override
		public Object getValue(Object row)
		{
			return record(row);
		}

		@Override
		public void setValue(Object row,Object value)
		{
			Record record=record(row);
			editor.setValue(record,value);
		}

		@Override
		public Object getComparableValue(Object row)
		{
			Record record=record(row);
			if (record instanceof Project)
			{
				Project project=(Project)record;
				// Resolves the parent ID to the parent's name; a top-level project or an unknown
				// ID gives null.
				Project parentProject=project.getParentProjectID()!=null?
						TrackerSession.getInstance().getProject(project.getParentProjectID()):
						null;
				return parentProject!=null?parentProject.getNameString():null;
			}
			else
			{
				return null;
			}
		}

		@Override
		public String toString(Object row)
		{
			return (String)getComparableValue(row);
		}
	};

	/**
	 * Type icon for the issue a time entry is logged against; the row must resolve to a Time
	 * record.
	 */
	public static final ColumnSettings TIME_RECORD_TYPE=new ColumnSettings("TIME_RECORD_TYPE")
		{
		@Override
		protected void init()
		{
			header="<html><img src=\""+ClientImage.ISSUE_CATEGORIES.path()+"\">";
			headerString=CommonString.COLUMN_RECORD_TYPE.text();
			maxWidth=20;
			preferredWidth=20;
			minWidth=20;
			columnClass=ImageIcon.class;
		}

		@Override
		public Object getValue(Object row)
		{
			// Looks up the linked issue; the cast requires the session to return an Issue for that
			// ID, and a time entry with no issue gives null.
			Issue issue=(Issue)(((Time)record(row)).getIssueID()!=null?
											 session.getDisplayableRecord(((Time)record(row)).getIssueID()):
											 null);
			// Sub-tasks with a parent get the sub-task icon; other issues get their type's own
			// icon.
			if (issue instanceof SubTask && ((SubTask)issue).getParentIssueID()!=null)
			{
				return CommonImage.RECORD_SUBTASK.imageIcon();
			}
			return issue!=null?
					issue.getType().image().imageIcon():
					null;
		}

		@Override
		public Object getComparableValue(Object row)
		{
			Issue issue=(Issue)(((Time)record(row)).getIssueID()!=null?
											 session.getDisplayableRecord(((Time)record(row)).getIssueID()):
											 null);
			if (issue instanceof SubTask && ((SubTask)issue).getParentIssueID()!=null)
			{
				// The sort key uses the same "Sub-" prefix rule as RECORD_TYPE, so time rows group
				// the same way.
				return "Sub-"+issue.getType().toString();
			}
			return issue!=null?issue.getType().string().text():null;
		}
	};

	/**
	 * Number of the issue a time entry belongs to.
	 */
	public static final ColumnSettings TIME_ISSUE_NUMBER=new ColumnSettings("TIME_ISSUE_NUMBER")
		{
		@Override
		protected void init()
		{
			header=CommonString.COLUMN_ISSUE_NUMBER.text();
			minWidth=20;
			preferredWidth=45;
			maxWidth=75;
			columnClass=String.class;
		}

		@Override
		public Object getValue(Object row)
		{
			Issue issue=(Issue)(((Time)record(row)).getIssueID()!=null?
											 session.getDisplayableRecord(((Time)record(row)).getIssueID()):
											 null);
			// The display value is text, with "" when no issue is linked, while the sort key below
			// stays an Integer for numeric ordering.
			return issue!=null?Integer.toString(issue.getIssueID().getNumber()):"";
		}

		@Override
		public Object getComparableValue(Object row)
		{
			Issue issue=(Issue)(((Time)record(row)).getIssueID()!=null?
											 session.getDisplayableRecord(((Time)record(row)).getIssueID()):
											 null);
			return issue!=null?
					issue.getIssueID().getNumber():
					null;
		}

	};

	/**
	 * Name of the user who logged the time entry.
	 */
	public static final ColumnSettings TIME_USER=new ColumnSettings("TIME_USER")
		{
		@Override
		protected void init()
		{
			header=CommonString.COLUMN_USER.text();
			preferredWidth=100;
			maxWidth=200;
			columnClass=String.class;
		}

		@Override
		public Object getValue(Object row)
		{
			// When a creator ID is set, the session must return a user for it, since the name is
			// read without a null check; no creator gives "".
			return((Time)record(row)).getCreatedBy()!=null?
					session.getUser(((Time)record(row)).getCreatedBy()).getNameString():
					"";
		}

	};

	/**
	 * Editable date of a time entry.
	 */
	public static final ColumnSettings TIME_DATE=new ColumnSettings("TIME_DATE")
		{
		private transient RecordCellEditor editor=new RecordCellEditor(
				new JTextField(),
				Time.TIME_DATE);
		// Shared by display and toString, which borrows its date parser.
		private transient RecordCellRenderer renderer=new RecordCellRenderer(Time.TIME_DATE);

		@Override
		protected void init()
		{
			header=CommonString.COLUMN_DATE.text();
			preferredWidth=100;
			maxWidth=150;
			columnClass=String.class;
			editable=true;
		}

		@Override
		public TableCellEditor getTableCellEditor()
		{
			return editor;
		}

		@Override
		public TableCellRenderer getTableCellRenderer()
		{
			return renderer;
		}

		@Override
		public Object getValue(Object row)
		{
			return record(row);
		}

		@Override
		public void setValue(Object row,Object value)
		{
			Record record=record(row);
			editor.setValue(record,value);
		}

		@Override
		public Object getComparableValue(Object row)
		{
			// Sorts on the stored date object without negation.
			return ((Time)record(row)).getDate();
		}

		@Override
		public String toString(Object row)
		{
			Time time=(Time)record(row);
			// An entry with no date gives ""; otherwise the renderer's date parser formats it.
			return time.getDate()!=null?
					renderer.getAdvancedDateParser().format(time.getDate()):
					"";
		}
	};
	/**
	 * Editable start time of a time entry.
	 */
	public static final ColumnSettings TIME_START=new ColumnSettings("TIME_START")
		{
		private transient RecordCellEditor editor=new RecordCellEditor(
				new JTextField(),
				Time.TIME_START_TIME);
		private transient RecordCellRenderer renderer=new RecordCellRenderer(Time.TIME_START_TIME);

		@Override
		protected void init()
		{
			header=CommonString.COLUMN_START.text();
			preferredWidth=70;
			maxWidth=120;
			columnClass=String.class;
			editable=true;
		}

		@Override
		public TableCellEditor getTableCellEditor()
		{
			return editor;
		}

		@Override
		public TableCellRenderer getTableCellRenderer()
		{
			return renderer;
		}

		@Override
		public Object getValue(Object row)
		{
			return record(row);
		}

		@Override
		public void setValue(Object row,Object value)
		{
			Record record=record(row);
			editor.setValue(record,value);
		}

		@Override
		public Object getComparableValue(Object row)
		{
			return ((Time)record(row)).getStartTime();
		}

		@Override
		public String toString(Object row)
		{
			Time time=(Time)record(row);
			if (time.getStartTime()!=null)
			{
				// start time is held as minutes past midnight
				Calendar calendar=Calendar.getInstance();
				// Splits the minute count into hours and minutes; 570 gives 570/60 = 9 and 570%60
				// = 30, so 09:30. Only hour and minute are set, so the date, seconds and
				// milliseconds stay those of the current moment.
				calendar.set(Calendar.HOUR_OF_DAY,time.getStartTime()/60);
				calendar.set(Calendar.MINUTE,time.getStartTime()%60);
				// Formats the built time with the renderer's time parser, so it matches the cell
				// display.
				return renderer.getAdvancedTimeParser().format(calendar.getTime());
			}
			else
			{
				return "";
			}
		}
	};

	/**
	 * Editable end time of a time entry, stored in the same minute form as the start time.
	 */
	public static final ColumnSettings TIME_END=new ColumnSettings("TIME_END")
		{
		private transient RecordCellEditor editor=new RecordCellEditor(
				new JTextField(),
				Time.TIME_END_TIME);
		private transient RecordCellRenderer renderer=new RecordCellRenderer(Time.TIME_END_TIME);

		@Override
		protected void init()
		{
			header=CommonString.COLUMN_END.text();
			preferredWidth=70;
			maxWidth=120;
			columnClass=String.class;
			editable=true;
		}

		@Override
		public TableCellEditor getTableCellEditor()
		{
			return editor;
		}

		@Override
		public TableCellRenderer getTableCellRenderer()
		{
			return renderer;
		}

		@Override
		public Object getValue(Object row)
		{
			return record(row);
		}

		@Override
		public void setValue(Object row,Object value)
		{
			Record record=record(row);
			editor.setValue(record,value);
		}

		@Override
		public Object getComparableValue(Object row)
		{
			return ((Time)record(row)).getEndTime();
		}

		@Override
		public String toString(Object row)
		{
			Time time=(Time)record(row);
			if (time.getEndTime()!=null)
			{
				Calendar calendar=Calendar.getInstance();
				// 1035 minutes gives 1035/60 = 17 and 1035%60 = 15, so 17:15.
				calendar.set(Calendar.HOUR_OF_DAY,time.getEndTime()/60);
				calendar.set(Calendar.MINUTE,time.getEndTime()%60);
				return renderer.getAdvancedTimeParser().format(calendar.getTime());
			}
			else
			{
				return "";
			}
		}
	};

	/**
	 * Editable elapsed time of a time entry.
	 */
	public static final ColumnSettings TIME_TOTAL=new ColumnSettings("TIME_TOTAL")
		{
		private transient RecordCellEditor editor=new RecordCellEditor(
				new JTextField(),
				Time.TIME_ELAPSED);

		@Override
		protected void init()
		{
			header=CommonString.COLUMN_TIME.text();
			preferredWidth=70;
			maxWidth=120;
			columnClass=String.class;
			editable=true;
		}

		@Override
		public TableCellEditor getTableCellEditor()
		{
			return editor;
		}

		@Override
		public TableCellRenderer getTableCellRenderer()
		{
			return new RecordCellRenderer(Time.TIME_ELAPSED);
		}

		@Override
		public Object getValue(Object row)
		{
			return record(row);
		}

		@Override
		public void setValue(Object row,Object value)
		{
			Record record=record(row);
			editor.setValue(record,value);
		}

		@Override
		public Object getComparableValue(Object row)
		{
			// The elapsed value is widened to long and boxed as the sort key.
			long timed=((Time)record(row)).getElapsed();
			return timed;
		}

		@Override
		public String toString(Object row)
		{
			Time time=(Time)record(row);
			int timed=time.getElapsed();
			TimeFormat timeFormat=new TimeFormat();
			// The configured hours-per-day setting is applied to the formatter before each use.
			timeFormat.setHoursInDay(TrackerSession.getInstance().getConfiguration().getHoursInDay());
			return timeFormat.format(timed);
		}
	};

	/**
	 * Editable multi-line details text of a time entry, stored in the record name field.
	 */
	public static final ColumnSettings TIME_DETAILS=new ColumnSettings("TIME_DETAILS")
		{
		private transient RecordCellEditor editor=new RecordCellEditor(new JTextField(),Record.RECORD_NAME);

		@Override
		protected void init()
		{
			header=CommonString.COLUMN_DETAILS.text();
			preferredWidth=300;
			// The MultiLineString column class marks the column as holding multi-line text.
			columnClass=RecordTable.MultiLineString.class;
			editable=true;
		}

		@Override
		public TableCellEditor getTableCellEditor()
		{
			return editor;
		}

		@Override
		public TableCellRenderer getTableCellRenderer()
		{
			return new RecordCellRenderer(Record.RECORD_NAME);
		}

		@Override
		public Object getValue(Object row)
		{
			return record(row);
		}

		@Override
		public void setValue(Object row,Object value)
		{
			Record record=record(row);
			editor.setValue(record,value);
		}

		@Override
		public String toString(Object row)
		{
			Time time=(Time)record(row);
			return time.getName();
		}
	};

	/**
	 * Paired checkbox column for time entries.
	 */
	public static final ColumnSettings TIME_TIME_PAIRED=new ColumnSettings("TIME_TIME_PAIRED")
		{
		private transient RecordCellEditor editor=new RecordCellEditor(new JCheckBox(),Time.TIME_PAIRED);

		@Override
		protected void init()
		{
			header="<html><img src=\""+ClientImage.TIME_PAIRED.path()+"\">";
			headerString=CommonString.COLUMN_PAIRED.text();
			maxWidth=20;
			preferredWidth=20;
			minWidth=20;
			columnClass=Boolean.class;
			editable=true;
		}

		@Override
		public TableCellEditor getTableCellEditor()
		{
			return editor;
		}

		@Override
		public TableCellRenderer getTableCellRenderer()
		{
			return new RecordCellRenderer(Time.TIME_PAIRED);
		}

		@Override
		public Object getValue(Object row)
		{
			return record(row);
		}

		@Override
		public void setValue(Object row,Object value)
		{
			Record record=record(row);
			editor.setValue(record,value);
		}

		@Override
		public String toString(Object row)
		{
			Time time=(Time)record(row);
			// Returns "Paired" when set; an unpaired entry gives an empty string, not a negative
			// label.
			return time.getPaired()?"Paired":"";
		}
	};

	/**
	 * Cache of custom-data columns, keyed by upper-cased "KIND_FIELDKEY"; it is a plain HashMap
	 * with no synchronization.
	 */
	private static Map<String,ColumnSettings> customColumns=new HashMap<String,ColumnSettings>();

	/**
	 * Record kinds that can carry custom data fields; the name forms the first part of each cache
	 * key.
	 */
	public enum CustomColumnType
	{
		ISSUE,
		PROJECT,
		RELEASE,
		ITERATION,
		USER
	};

	/**
	 * Returns the column for one custom field, building and caching it on first use. The key uses
	 * only the kind and the field key, so a later call with a different field object but the same
	 * key gets the column built from the first field.
	 */
	public static ColumnSettings getCustomColumn(CustomColumnType type,final SystemConfiguration.CustomDataField field)
	{
		// For example, kind ISSUE with field key "cost" gives the key "ISSUE_COST".
		String settingsKey=(type.toString()+"_"+field.getKey()).toUpperCase();
		ColumnSettings settings=customColumns.get(settingsKey);
		if (settings==null)
		{
			List<String> fields=null;
			TrackerSession.getInstance().getConfiguration();
			// Copied into a final local so the anonymous class below can use it as its header.
			final String headerLabel=field.getHeaderText();
			settings=new ColumnSettings(settingsKey)
				{
				private transient RecordCustomDataCellEditor editor;
				// Bound to the field given on first creation; it draws cells and supplies sort
				// keys and text.
				private transient RecordCustomDataCellRenderer renderer=new RecordCustomDataCellRenderer(field);

				@Override
				protected void init()
				{
					// Picks the editor component by the field's data type; every branch sets the
					// column class to String.
					switch (field.getType())
					{
						// Free-text fields get an editable combo box with auto-complete.
						case STRING:
						{
							JTrackedComboBox comboBox=new JTrackedComboBox();
							comboBox.setAutoComplete(true);
							comboBox.setEditable(true);
							editor=new RecordCustomDataCellEditor(comboBox,field);
							columnClass=String.class;
							break;
						}
						// Number, minutes and date fields are typed into a plain tracked text
						// field.
						case NUMBER:
							editor=new RecordCustomDataCellEditor(new JTrackedTextField(),field);
							columnClass=String.class;
							break;
						case MINUTES:
							editor=new RecordCustomDataCellEditor(new JTrackedTextField(),field);
							columnClass=String.class;
							break;
						case DATE:
							editor=new RecordCustomDataCellEditor(new JTrackedTextField(),field);
							columnClass=String.class;
							break;
						// Project- and user-valued fields choose from the matching combo box.
						case PROJECT:
							editor=new RecordCustomDataCellEditor(new ProjectComboBox(),field);
							columnClass=String.class;
							break;
						case USER:
							editor=new RecordCustomDataCellEditor(new UserComboBox(),field);
							columnClass=String.class;
							break;
						// Any other type gets a tracked combo box without the auto-complete and
						// editable settings used for strings.
						default:
							editor=new RecordCustomDataCellEditor(new JTrackedComboBox(),field);
							columnClass=String.class;
							break;
					}
					// Every custom column shares the same header source, widths 15, 75 and 150,
					// and is editable.
					header=headerLabel;
					minWidth=15;
					preferredWidth=75;
					maxWidth=150;
					editable=true;
				}

				@Override
				public TableCellEditor getTableCellEditor()
				{
					return editor;
				}

				@Override
				public TableCellRenderer getTableCellRenderer()
				{
					return renderer;
				}

				@Override
				public Object getValue(Object row)
				{
					return record(row);
				}

				@Override
				public void setValue(Object row,Object value)
				{
					Record record=record(row);
					// Edits go to the custom-data editor, which is bound to this field.
					editor.setValue(record,value);
				}

				@Override
				public Object getComparableValue(Object row)
				{
					Record record=record(row);
					// An unresolved row gives a null sort key without calling the renderer.
					return record!=null?renderer.getComparableValue(record):null;
				}

				@Override
				public String toString(Object row)
				{
					// The record, null included, goes straight to the renderer's toString.
					return renderer.toString(record(row));
				}
			};
			// Stores the new column so later calls with the same key reuse it.
			customColumns.put(settingsKey,settings);
		}
		return settings;
	}

}
