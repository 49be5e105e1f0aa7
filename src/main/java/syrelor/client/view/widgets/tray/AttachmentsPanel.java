package syrelor.client.view.widgets.tray;

import syrelor.client.controller.LocalSettings;
import syrelor.client.controller.TrackerSession;
import syrelor.client.view.message.RecordEvents;
import syrelor.client.view.message.ViewEvent;
import syrelor.client.view.message.ViewListener;
import syrelor.client.view.tray.menu.AttachmentMenu;
import syrelor.client.view.widgets.AttachmentTable;
import syrelor.client.view.widgets.AttachmentTransferable;
import syrelor.client.view.widgets.TrackerPanelEnhanced;
import syrelor.data.access.Permission;
import syrelor.data.id.RecordID;
import syrelor.data.record.Attachment;
import syrelor.data.record.AttachmentData;
import syrelor.data.search.AttachmentSearch;
import syrelor.swing.JTrackedTextField;
import syrelor.swing.SwingUtil;
import syrelor.util.ColorTableManager;
import syrelor.util.CommonString;
import syrelor.util.SafeGUI;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.TransferHandler;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class AttachmentsPanel extends TrackerPanelEnhanced {
	// the tracker session
	private transient TrackerSession session = TrackerSession.getInstance();
	// the record panel
	transient private RecordPanel recordPanel = null;

	// attachment count
	private int attachmentCount = 0;
	// the list of attachment records
	private List<RecordID> attachmentList = new ArrayList<RecordID>();
	// the attachment table
	private AttachmentTable attachmentTable;
	// the attachment file
	private JTrackedTextField attachmentFile;
	// the browse button
	private JButton browseButton;
	// the add attachment button
	private JButton addAttachmentButton;

	public AttachmentsPanel(RecordPanel recordPanel) {
		this.recordPanel = recordPanel;
		initialize();
	}

	@Override
	protected void internalInitialize() {
		attachmentTable = new AttachmentTable();
		attachmentFile = new JTrackedTextField();
		browseButton = new JButton();
		addAttachmentButton = new JButton();

		attachmentTable.setEditable(false);

		setOpaque(false);
		setLayout(new GridBagLayout());

		JScrollPane attachmentTableScrollPane = new JScrollPane();
		attachmentTableScrollPane.getViewport().add(attachmentTable);
		attachmentTableScrollPane.getViewport().setBackground(ColorTableManager.Colors.FIELD_COLOR.color());

		browseButton.setText(CommonString.BUTTON_BROWSE.text());
		addAttachmentButton.setText(CommonString.BUTTON_SAVE_ATTACHMENT.text());

		// The table spans all three columns above the field and the two buttons. Only the field
		// column takes extra width (weightx 1.0 against 0.0).
		add(attachmentTableScrollPane,
				new GridBagConstraints(1, 1, 3, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
						new Insets(0, 0, 0, 0), 0, 0));
		add(attachmentFile, new GridBagConstraints(1, 2, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		add(browseButton, new GridBagConstraints(2, 2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		add(addAttachmentButton, new GridBagConstraints(3, 2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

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

		// Listen for any changes on the file the user enters
		attachmentFile.getDocument().addDocumentListener(documentListener);

		attachmentTable.addMouseListener(popupListener);
		browseButton.addActionListener(browseFiles);
		addAttachmentButton.addActionListener(saveAttachment);

		// Listen for any changes to the table selection
		ListSelectionListener listSelectionListener = new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent e) {
				// Selection changes are re-fired to this panel's action listeners with the command
				// "selectionChanged".
				ActionEvent event = new ActionEvent(AttachmentsPanel.this, ActionEvent.ACTION_PERFORMED,
						"selectionChanged", System.currentTimeMillis(), 0);
				fireActionPerformed(event);
			}
		};

		attachmentTable.getSelectionModel().addListSelectionListener(listSelectionListener);

		resetAttachmentFile();

		// Saves made anywhere in the session reach viewListener, not only saves made from this
		// panel.
		TrackerSession.getInstance().getSessionViewMessenger().addViewListener(viewListener);

		initDragAndDrop();
	}

	/**
	 * The action listener for browsing for files
	 */
	transient private ActionListener browseFiles = new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent e) {
			session.getUser(session.getCurrentUserID());
			// Verify that user has permission to create attachments
			boolean canCreateAttachment = session.hasCurrentPermission(Permission.CREATE_ATTACHMENTS);

			// Without CREATE_ATTACHMENTS the browse click does nothing, even if the button is
			// enabled.
			if (canCreateAttachment) {
				// Checks to see if we've stored a last load location
				File startDirectory = new File(".");
				String directoryName = LocalSettings.get(LocalSettings.Setting.LAST_LOAD_DIRECTORY);
				if (directoryName != null && directoryName.length() > 0) {
					File lastDirectory = new File(directoryName);
					// A remembered directory that no longer exists is ignored, and the chooser
					// opens in ".".
					if (lastDirectory.exists() && lastDirectory.isDirectory()) {
						startDirectory = lastDirectory;
					}
				}

				// Bring up a file chooser
				JFileChooser chooser = new JFileChooser(startDirectory);
				chooser.setMultiSelectionEnabled(false);
				File selectedFile = new File(attachmentFile.getText());
				// The typed path is pre-selected only when it exists.
				if (selectedFile.exists())
					chooser.setSelectedFile(selectedFile);
				int returnVal = chooser.showDialog(AttachmentsPanel.this, CommonString.BUTTON_ATTACH.text());
				if (returnVal == JFileChooser.APPROVE_OPTION) {
					File file = chooser.getSelectedFile();
					if (file != null) {
						// If user selected a directory remember it
						if (file.isDirectory()) {
							LocalSettings.put(LocalSettings.Setting.LAST_LOAD_DIRECTORY, file.getAbsolutePath());
						} else {
							// Check for null or else NPE
							File parent = file.getParentFile();
							// A bare relative name has no parent, so nothing is remembered.
							if (parent != null) {
								LocalSettings.put(LocalSettings.Setting.LAST_LOAD_DIRECTORY, parent.getAbsolutePath());
							}
							// Set the file path if it is valid
							attachmentFile.setText(file.getAbsolutePath());
						}
					}
				}
			}
		}
	};

	/**
	 * The action listener to save an attachment
	 */
	transient private ActionListener saveAttachment = new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent e) {
			// Load the current user
			session.getUser(session.getCurrentUserID());

			File selectedFile = new File(attachmentFile.getText());
			boolean fileExists = selectedFile.exists() && selectedFile.isFile();

			try {
				// A path that is not an existing regular file makes the click do nothing.
				if (fileExists) {
					// Check to see if the file is already a record
					Attachment existingAttachment = null;
					for (RecordID attachmentID : attachmentList) {
						Attachment attachment = session.getAttachment(attachmentID);
						// Matching is by exact, case-sensitive file name only. If several
						// attachments share the name, the first one in attachmentList is the one
						// overwritten.
						if (attachment.getName().equals(selectedFile.getName())) {
							existingAttachment = attachment;
							break;
						}
					}

					// A name that is already attached always takes the overwrite path and never
					// creates a second attachment. Without SAVE_ATTACHMENTS the click does
					// nothing.
					if (existingAttachment != null) {
						// Check to see if user has permission to save
						// attachments
						boolean canSaveAttachments = session.hasCurrentPermission(Permission.SAVE_ATTACHMENTS);

						if (canSaveAttachments) {
							// Confirm overwriting the attachment
							String message = CommonString.MESSAGE_ATTACHMENT_OVERWRITE.text();
							int result = JOptionPane.showConfirmDialog(AttachmentsPanel.this,
									SwingUtil.createWrappedText(message));
							// Cancel or closing the dialog is neither YES nor NO, so it falls
							// through to the return below, the same as NO.
							if (result == JOptionPane.NO_OPTION) {
								return;
							} else if (result == JOptionPane.YES_OPTION) {
								// User chose to overwrite file
								AttachmentData attachmentData = session
										.getAttachmentData(existingAttachment.getAttachmentDataID());

								// Set the data
								attachmentData.setName(selectedFile.getName());
								// The buffer is sized from the file length at the moment of the
								// click.
								byte[] fileData = new byte[(int) selectedFile.length()];
								FileInputStream inputStream = new FileInputStream(selectedFile);
								inputStream.read(fileData, 0, fileData.length);
								inputStream.close();

								attachmentData.setData(fileData);
								// The data record is saved before the attachment, so the size
								// stored next matches the bytes just saved.
								session.saveRecord(attachmentData);

								// Update attachment size
								existingAttachment.setSize(fileData.length);
								session.saveRecord(existingAttachment);

								resetAttachmentFile();
								refreshView();
							}
						}
						return;
					}

					// Check to see if user has permission to create new
					// attachments
					boolean canCreateAttachments = session.hasCurrentPermission(Permission.CREATE_ATTACHMENTS);

					if (canCreateAttachments) {
						// Create a new attachment data
						AttachmentData attachmentData = new AttachmentData();

						// Set the data
						attachmentData.setName(selectedFile.getName());
						byte[] fileData = new byte[(int) selectedFile.length()];
						FileInputStream inputStream = new FileInputStream(selectedFile);
						inputStream.read(fileData, 0, fileData.length);
						inputStream.close();

						attachmentData.setData(fileData);
						// If the data save yields no ID, no attachment record is created, but the
						// field is still cleared and the view refreshed.
						RecordID attachmentDataID = session.saveRecord(attachmentData);

						// Create the attachment
						if (attachmentDataID != null) {
							session.createAttachment(recordPanel.getRecordID(), selectedFile.getName(), "", "",
									fileData.length, attachmentDataID);
						}

						resetAttachmentFile();
						refreshView();
					}
					return;
				}
			} catch (IOException ex) {
				ex.printStackTrace();
				session.getSessionViewMessenger()
						.fireViewEvent(new RecordEvents.ErrorMessageEvent(this, null, ex.getMessage()));
			}
		}
	};

	/**
	 * The popup menu listener
	 */
	private transient MouseListener popupListener = new MouseListener() {
		// The popup trigger is tested on click, press and release because platforms differ in
		// which mouse event carries it.
		@Override
		public void mouseClicked(MouseEvent e) {
			handlePopup(e);
		}

		@Override
		public void mouseEntered(MouseEvent e) {
			// Do nothing
		}

		@Override
		public void mouseExited(MouseEvent e) {
			// Do nothing
		}

		@Override
		public void mousePressed(MouseEvent e) {
			handlePopup(e);
		}

		@Override
		public void mouseReleased(MouseEvent e) {
			handlePopup(e);
		}

		public void handlePopup(MouseEvent e) {
			if (e.isPopupTrigger()) {
				// rowAtPoint gives -1 off the rows, so clicks on empty table space show no menu.
				int clickRow = attachmentTable.rowAtPoint(e.getPoint());
				// Did the user actually click on a row?
				if (clickRow >= 0) {
					// Select the key in the grid - useful if user selected
					// multiple rows
					int selectedRow = attachmentTable.getSelectedRow();
					// The clicked row becomes the only selection, so the menu acts on the row
					// under the pointer rather than an earlier multi-row selection.
					if (clickRow != selectedRow || attachmentTable.getSelectedRowCount() > 1)
						attachmentTable.getSelectionModel().setSelectionInterval(clickRow, clickRow);

					// Show the attachment popup menu
					RecordID recordID = attachmentTable.getRecordTableModel().getRecordID(attachmentTable.mapOriginalRow(clickRow));
					AttachmentMenu menu = new AttachmentMenu(AttachmentsPanel.this, recordID);
					menu.show(e.getComponent(), e.getX(), e.getY());
				}
			}
		}
	};

	public boolean containsAttachmentRecord(RecordID recordID) {
		return attachmentTable.getRecordTableModel().containsRecord(recordID);
	}

	// keep track of how many extra refreshes were called from inside a refresh
	transient private int refreshCount = 0;

	/**
	 * Nested refreshes triggered while one is running skip the reload; internalUpdateView also
	 * does nothing while refreshCount is non-zero. The finally block resets the counter even if
	 * the search throws, so later refreshes are not blocked. When this returns, refreshCount is
	 * zero again, so updateView does run here.
	 */
	@Override
	protected void internalRefreshView() {
		if (refreshCount == 0) {
			try {
				refreshCount++;

				// Initialize the attachment list
				attachmentList = new ArrayList<RecordID>();
				attachmentCount = 0;

				// If the record panel contains a record update the list from
				// the back-end
				if (recordPanel.getRecordID() != null) {
					AttachmentSearch search = new AttachmentSearch();
					search.setRecordID(recordPanel.getRecordID());
					attachmentList = session.findRecords(search);
					attachmentCount = attachmentList.size();
				}

				// Set the updated record list
				SafeGUI.run(new Runnable() {
					@Override
					public void run() {
						attachmentTable.setRecordList(attachmentList);
						// The table stays non-editable from construction until the first refresh
						// has handed it a record list.
						attachmentTable.setEditable(true);
					}
				});
			} finally {
				refreshCount--;
			}
		}
		updateView();
	}

	@Override
	protected void internalUpdateView() {
		if (refreshCount == 0) {
			// Permission and file checks run on the calling thread; only the button updates go
			// through SafeGUI.
			final File selectedFile = new File(attachmentFile.getText());
			final boolean canCreateAttachmentLog = session.hasCurrentPermission(Permission.CREATE_ATTACHMENTS);
			final boolean validFile = selectedFile.exists() && selectedFile.isFile();

			SafeGUI.run(new Runnable() {
				@Override
				public void run() {
					// If user can create attachments enable browse button
					browseButton.setEnabled(canCreateAttachmentLog);
					// If user can create attachments and the file is valid
					// enable the save attachment button
					addAttachmentButton.setEnabled(canCreateAttachmentLog && validFile);
				}
			});
		}
	}

	/**
	 * Resets the attachment file field
	 */
	public void resetAttachmentFile() {
		SafeGUI.run(new Runnable() {
			@Override
			public void run() {
				attachmentFile.setText("");
				attachmentFile.setOriginalText("");
			}
		});
	}

	/**
	 * Fetches the selected attachment records
	 * 
	 * @return the selected attachment RecordIDs
	 */
	public List<RecordID> getSelectedRecords() {
		return attachmentTable.getSelectedRecords();
	}

	/**
	 * Fetches the number of attachments
	 * 
	 * @return the number of attachments
	 */
	public int getAttachmentCount() {
		// When stale, this queries the back end each call and does not update the cached
		// attachmentCount.
		if (needsRefresh()) {
			// Return the size of the list from a fresh search
			if (recordPanel.getRecordID() != null) {
				AttachmentSearch search = new AttachmentSearch();
				search.setRecordID(recordPanel.getRecordID());
				return session.findRecords(search).size();
			}
			// Return 0 for no attachments
			return 0;
		}
		// Return the stored size if the panel does not need refresh
		return attachmentCount;
	}

	/**
	 * The view listener
	 */
	private transient ViewListener viewListener = new ViewListener() {
		@Override
		public void handleViewEvent(ViewEvent event) {
			if (event instanceof RecordEvents.SavedRecordEvent) {
				RecordEvents.SavedRecordEvent savedEvent = (RecordEvents.SavedRecordEvent) event;
				if (savedEvent.record instanceof Attachment) {
					// If the attachment is in this panel or a new record
					// refresh
					if (savedEvent.record.getID() == null
							|| containsAttachmentRecord(savedEvent.record.getID())) {
						refreshView();
						recordPanel.updateView();
					}
				}
			}
		}
	};

	/**
	 * Only the file field accepts drops; the table has no transfer handler set here.
	 */
	private void initDragAndDrop() {
		attachmentFile.setDragEnabled(true);
		attachmentFile.setTransferHandler(new AttachmentTransferHandler());
	}

	/**
	 * The AttachmentTransferHandler
	 */
	public static class AttachmentTransferHandler extends TransferHandler {
		@Override
		public boolean canImport(JComponent c, DataFlavor[] transferFlavors) {

			if (c instanceof JTrackedTextField) {
				JTrackedTextField field = (JTrackedTextField) c;

				for (DataFlavor flavor : transferFlavors) {
					// Either a URI list or a Java file list is accepted.
					if (flavor.equals(AttachmentTransferable.uriListFlavor))
						return true;
					else if (flavor.equals(DataFlavor.javaFileListFlavor))
						return true;
				}
			}
			return false;
		}

		@Override
		public boolean importData(JComponent c, Transferable t) {
			if (c instanceof JTrackedTextField) {
				JTrackedTextField field = (JTrackedTextField) c;

				for (DataFlavor flavor : t.getTransferDataFlavors()) {
					try {
						if (flavor.equals(AttachmentTransferable.uriListFlavor)) {
							String files = (String) t.getTransferData(AttachmentTransferable.uriListFlavor);
							// URI-list entries are separated by CRLF; only the first entry is
							// used, trimmed.
							String[] file = files.split("\r\n");
							if (file.length > 0) {
								URI uri = new URI(file[0].trim());
								field.setText(new File(uri).getAbsolutePath());
								return true;
							}
						} else if (flavor.equals(DataFlavor.javaFileListFlavor)) {
							@SuppressWarnings("unchecked") List<File> files = (List<File>) t
									.getTransferData(DataFlavor.javaFileListFlavor);
							if (files.size() > 0) {
								// Only the first dropped file is used.
								field.setText(files.get(0).getAbsolutePath());
								return true;
							}
						}
					} catch (URISyntaxException e) {
						e.printStackTrace();
					} catch (UnsupportedFlavorException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			return false;
		}

		@Override
		public int getSourceActions(JComponent c) {
			// Dragging out of the field only copies.
			return TransferHandler.COPY;
		}
	}
}
