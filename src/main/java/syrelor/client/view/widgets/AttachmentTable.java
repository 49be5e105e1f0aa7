/*
 * Shows attachment records as a Swing table, with one row per RecordID and six columns: thumbnail,
 * editable name, creator, size, creation date and editable description. Each column resolves the
 * row's RecordID to an Attachment through the session on every call, so values are never cached in
 * the model. Edits to the name or description are written to the Attachment and saved through the
 * session straight away. The table's instance initializer runs after the RecordTable constructor.
 * It sets the look and turns on dragging, so that a selected row can be copied out as an
 * AttachmentTransferable.
 */
package syrelor.client.view.widgets;

import syrelor.client.controller.TrackerSession;
import syrelor.client.view.tray.TrackerTraySession;
import syrelor.data.id.RecordID;
import syrelor.data.record.Attachment;
import syrelor.data.record.AttachmentData;
import syrelor.data.record.Record;
import syrelor.util.CommonImage;
import syrelor.util.CommonString;

import java.awt.Color;
import java.awt.datatransfer.Transferable;
import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;

import javax.imageio.ImageIO;
import javax.swing.DefaultCellEditor;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.TransferHandler;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableCellEditor;

/**
 * The Class AttachmentTable.
 */
public class AttachmentTable extends RecordTable {

	/**
	 * The Class AttachmentTableModel.
	 */
	public static class AttachmentTableModel extends RecordTable.RecordTableModel {

		/** The time date format. */
		private DateFormat timeDateFormat = new SimpleDateFormat(CommonString.ATTACHMENT_TABLE_TIME_DATE_FORMAT.text());

		/** The session. */
		private transient TrackerSession session = TrackerSession.getInstance();

		/** The tray session. */
		private transient TrackerTraySession traySession = TrackerTraySession.getInstance();

		/**
		 * Attachment.
		 *
		 * @param object the object
		 * @return the attachment
		 */
		private Attachment attachment(Object object) {
			// Row objects must be RecordIDs; any other type fails the cast with a
			// ClassCastException.
			return TrackerSession.getInstance().getAttachment((RecordID) object);
		}

		/** The decimal format. */
		private DecimalFormat decimalFormat = new DecimalFormat(CommonString.TIME_TABLE_DECIMAL_FORMAT.text());

		{
			// This turns editing on for the model as a whole, and each column's own editable flag
			// then decides which cells can change; only name and description set it to true.
			this.setEditable(true);

			/**
			 * Attachment image
			 * 
			 * 1 column
			 */
			this.addColumn(new ColumnSettings("ATTACHMENT_THUMB") {
				@Override
				protected void init() {
					// The header is an HTML image of the attachment icon, so headerString holds
					// the text form returned by toHeaderString.
					header = "<html><img src=\"" + CommonImage.RECORD_ATTACHMENT.path() + "\">"; 
					headerString = CommonString.COLUMN_ATTACHMENTS.text();
					maxWidth = 36;
					preferredWidth = 36;
					minWidth = 36;
					columnClass = ImageIcon.class;
					editable = false;
				}

				@Override
				public Object getValue(Object rowObject) {
					// A 32 by 16 thumbnail file is requested each time the cell value is read.
					Attachment attachment = attachment(rowObject);

					// ensure the thumb has been created
					File file = AttachmentData.createThumbFile(session, attachment, 32, 16);

					// make sure the image can be read
					try {
						
						// return the thumb now
						if (file != null) {
							// If the thumb file is missing or reading it throws IOException, the
							// method falls through to the default attachment icon.
							return new ImageIcon(ImageIO.read(file));
						}
					} catch (IOException e) {
						// image is bad
					}

					// return default
					return CommonImage.RECORD_ATTACHMENT.imageIcon();

				}

				@Override
				public String tooltip(Object rowObject) {
					Attachment attachment = attachment(rowObject);
					// The tooltip asks for a much larger 750 by 750 thumb and embeds its file URI
					// in an HTML img tag; returning null gives no tooltip when no file is
					// produced.
					File file = AttachmentData.createThumbFile(session, attachment, 750, 750);
					if (file != null) {
						return "<html><img src=\"" + file.toURI() + "\">";
					}
					return null;
				}
			});

			/**
			 * Display the name string
			 * 
			 * 2 column
			 */
			this.addColumn(new ColumnSettings("ATTACHMENT_RECORD_NAME") {
				@Override
				protected void init() {
					header = CommonString.COLUMN_RECORD_NAME.text();
					preferredWidth = 100;
					columnClass = String.class;
					editable = true;
				}

				public TableCellEditor getTableCellEditor() {
					return new DefaultCellEditor(new JTextField());
				}

				public Object getValue(Object rowObject) {
					Attachment attachment = attachment(rowObject);
					// A null or empty name is shown as an empty string, so the cell never displays
					// "null".
					if (attachment.getName() != null && attachment.getName().length() > 0) {
						return attachment.getName();
					}
					return "";
				}

				@Override
				public void setValue(Object rowObject, Object value) {
					// Values that are not Strings are ignored, and each accepted edit saves the
					// whole record at once.
					if (value instanceof String) {
						Attachment attachment = attachment(rowObject);
						attachment.setName((String) value);
						session.saveRecord(attachment);
					}
				}
			});

			/**
			 * Display the creating user
			 * 
			 * 3 column
			 */
			this.addColumn(new ColumnSettings("ATTACHMENT_USER") {
				@Override
				protected void init() {
					header = CommonString.COLUMN_USER.text();
					preferredWidth = 100;
					maxWidth = 200;
					columnClass = String.class;
				}

				public Object getValue(Object rowObject) {
					// When createdBy is null the cell is empty; otherwise the user is looked up
					// through the session to get a display name.
					return attachment(rowObject).getCreatedBy() != null ? session.getUser(attachment(rowObject).getCreatedBy()).getNameString() : "";
				}
			});

			/**
			 * Attachment size
			 * 
			 * 4 column
			 */
			this.addColumn(new ColumnSettings("ATTACHMENT_SIZE") {
				@Override
				protected void init() {
					header = CommonString.COLUMN_SIZE.text();
					preferredWidth = 75;
					maxWidth = 150;
					columnClass = String.class;
					editable = false;
				}

				@Override
				public Object getValue(Object rowObject) {
					Attachment attachment = attachment(rowObject);
					// Sizes are scaled by strict greater-than checks. For example, 1572864 is 1.5
					// MB and is shown as 1.5 passed through decimalFormat plus "M". Exactly
					// 1048576 is not above the megabyte limit, so it shows as 1024 formatted plus
					// "K". Exactly 1024 shows as the plain "1024".
					int size = attachment.getSize();
					
					String text = "";
					if (size > 1048576) {
						double megabytes = size / 1048576d;
						text = decimalFormat.format(megabytes) + "M";
					} else if (size > 1024) {
						double kilobytes = size / 1024d;
						text = decimalFormat.format(kilobytes) + "K";
					} else {
						int bytes = size;
						text = Integer.toString(bytes);
					}
					
					return text;
				}

				@Override
				public Object getComparableValue(Object rowObject) {
					// Sorting uses the raw int byte count, so "900" sorts below "2K" even though
					// the display strings would compare the other way.
					return attachment(rowObject).getSize();
				}

			});

			/**
			 * Creation date
			 * 
			 * 5 column
			 */
			this.addColumn(new ColumnSettings("ATTACHMENT_DATE") {
				@Override
				protected void init() {
					header = CommonString.COLUMN_DATE.text();
					preferredWidth = 100;
					maxWidth = 150;
					columnClass = String.class;
					editable = false;
				}

				public Object getValue(Object rowObject) {
					Attachment attachment = attachment(rowObject);
					// A null creation date gives an empty cell; sorting uses the Date itself
					// through getComparableValue.
					return attachment.getCreatedDate() != null ? timeDateFormat.format(attachment.getCreatedDate()) : "";
				}

				@Override
				public Object getComparableValue(Object rowObject) {
					return attachment(rowObject).getCreatedDate();
				}

			});

			/**
			 * The description
			 * 
			 * 6 column
			 */
			this.addColumn(new ColumnSettings("ATTACHMENT_DESCRIPTION") {
				@Override
				protected void init() {
					header = CommonString.COLUMN_DESCRIPTION.text();
					preferredWidth = 300;
					columnClass = RecordTable.MultiLineString.class;
					editable = true;
				}

				public TableCellEditor getTableCellEditor() {
					return new DefaultCellEditor(new JTextField());
				}

				public Object getValue(Object rowObject) {
					Attachment attachment = attachment(rowObject);
					if (attachment.getDescription() != null && attachment.getDescription().length() > 0) {
						return attachment.getDescription();
					}
					return "";
				}

				@Override
				public void setValue(Object rowObject, Object value) {
					if (value instanceof String) {
						Attachment attachment = attachment(rowObject);
						attachment.setDescription((String) value);
						session.saveRecord(attachment);
					}
				}
			});
		}
	}

	{
		this.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent e) {
			}
		});

		// Grid lines are hidden in both directions and the background is white.
		this.setShowVerticalLines(false);
		this.setShowHorizontalLines(false);
		this.setBackground(Color.WHITE);

		// This runs in the instance initializer, after the RecordTable constructor has finished,
		// so the table is fully built when the transfer handler is set.
		initDragAndDrop();
	}

	/**
	 * Instantiates a new attachment table.
	 */
	public AttachmentTable() {
		// The table gets its own new model plus a name string passed up to RecordTable.
		super(new AttachmentTableModel(), "AttachmentTable");
	}

	@Override
	protected boolean handleEnterKey() {
		return true;
	}

	/**
	 * Inits the drag and drop.
	 */
	private void initDragAndDrop() {
		this.setDragEnabled(true);
		this.setTransferHandler(new AttachmentTransferHandler());
	}

	/**
	 * The Class AttachmentTransferHandler.
	 */
	public static class AttachmentTransferHandler extends TransferHandler {

		/**
		 * Only getSelectedRow is used, which is the first selected row. Its view index is mapped
		 * back through mapOriginalRow before it is looked up in the model. Returning null, when
		 * nothing is selected or the record is not an Attachment, means no drag starts.
		 */
		@Override
		protected Transferable createTransferable(JComponent c) {
			if (c instanceof AttachmentTable) {
				AttachmentTable table = (AttachmentTable) c;
				int row = table.getSelectedRow();
				if (row >= 0) {
					RecordID rowRecordID = table.getRecordTableModel().getRecordID(table.mapOriginalRow(row));
					Record rowRecord = TrackerSession.getInstance().getRecord(rowRecordID);
					if (rowRecord instanceof Attachment) {
						Transferable transferable = new AttachmentTransferable((Attachment) rowRecord);
						return transferable;
					}
				}
			}
			return null;
		}

		@Override
		public int getSourceActions(JComponent c) {
			// Only COPY is offered, so a drop can never be treated as a move away from this table.
			return TransferHandler.COPY;
		}
	}

}
