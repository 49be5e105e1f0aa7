/*
 * Shows a table of records linked to the record open in a RecordPanel, with an optional row for
 * creating new linked records and a toggle that makes the table editable. Subclasses decide which
 * records belong in the list through createRecordSearch and isRelatedRecord, and how new records
 * are made through createRecord. Double-clicks, selection changes and popup clicks on the table
 * are turned into tray view events or a RecordMenu. A listener on the session messenger reloads
 * the table when a saved or deleted record changes what the list should contain. The refreshCount
 * counter keeps a nested refresh from rebuilding the view and suppresses view updates until the
 * outer refresh finishes.
 */
package syrelor.client.view.widgets.tray;

import syrelor.client.controller.TrackerSession;
import syrelor.client.view.message.RecordEvents;
import syrelor.client.view.message.TrayViewEvents;
import syrelor.client.view.message.ViewEvent;
import syrelor.client.view.message.ViewListener;
import syrelor.client.view.tray.TrackerTraySession;
import syrelor.client.view.tray.menu.RecordMenu;
import syrelor.client.view.widgets.RecordTable;
import syrelor.client.view.widgets.TrackerPanelEnhanced;
import syrelor.client.view.widgets.list.TypeComboBox;
import syrelor.data.TrackerDataObject;
import syrelor.data.id.RecordID;
import syrelor.data.record.Record;
import syrelor.data.search.RecordSearch;
import syrelor.util.ColorTableManager;
import syrelor.util.CommonImage;
import syrelor.util.CommonString;
import syrelor.util.SafeGUI;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public abstract class RecordRecordListPanel extends TrackerPanelEnhanced {

   private transient TrackerSession session = TrackerSession.getInstance();
   private transient TrackerTraySession traySession = TrackerTraySession.getInstance();
   private transient RecordPanel recordPanel = null;
   private List<RecordID> recordRecordList = new ArrayList<RecordID>();
   private boolean canSelectType;
   private boolean editable;

   private TypeComboBox newTypeComboBox;
   private RecordTable recordRecordTable;
   private JTextField newRecordTitle;
   private JButton newRecordButton;
   private JToggleButton editButton;

   /**
    * Subclass hooks: they pick the record types offered, the table, the search that fills it, the
    * rule for whether a record is related, and how a new record is created under a parent.
    */
   public abstract TrackerDataObject.Type[] getAvailableTypes();
   public abstract RecordTable createRecordTable();
   public abstract boolean canRelateRecords();
   public abstract boolean isRelatedRecord(Record record, RecordID recordID);
   public abstract boolean canCreateRecords(RecordID recordID);
   public abstract RecordSearch createRecordSearch(RecordID recordID);
   public abstract RecordID createRecord(TrackerDataObject.Type type, String title, RecordID parentRecord);
   public abstract int getActiveRecordCount();
   
   /**
    * editable and canSelectType are stored before initialize() so that setup code reading them
    * sees the passed values; the listener fields are already assigned by their initializers at
    * this point.
    */
   protected RecordRecordListPanel(RecordPanel recordPanel, boolean editable, boolean canSelectType) {
      super();
      this.recordPanel = recordPanel;
      this.editable = editable;
      this.canSelectType = canSelectType;
      initialize();
   }

	@Override
	protected void internalInitialize() {
      // The table comes from the subclass, so every listener below attaches to whatever
      // RecordTable it returns.
      recordRecordTable = this.createRecordTable();

      newTypeComboBox = new TypeComboBox();
      newRecordTitle = new JTextField();
      newRecordButton = new JButton();
      editButton = new JToggleButton();

      setOpaque(false);
      setLayout(new GridBagLayout());

      JScrollPane recordRecordScrollPane = new JScrollPane();
      recordRecordScrollPane.getViewport().setBackground( ColorTableManager.Colors.FIELD_COLOR.color() );
      recordRecordScrollPane.getViewport().add(recordRecordTable);
      newRecordTitle = new JTextField();
      newRecordButton = new JButton();
      newRecordButton.setText(CommonString.BUTTON_RECORD_CREATE.text());
      editButton.setIcon(CommonImage.BUTTON_EDIT.imageIcon());
      editButton.setMargin(new Insets(0,0,0,0));
      // WHEN_IN_FOCUSED_WINDOW makes Ctrl+E reach the toggle whenever its window has focus, not
      // only when the button itself is focused.
      editButton.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_E, InputEvent.CTRL_DOWN_MASK), "Edit Mode");
      editButton.getActionMap().put("Edit Mode", editToggleAction);
      // The table sits in row 1, spans all four columns and takes all extra space because both of
      // its weights are 1.0.
      add(recordRecordScrollPane, new GridBagConstraints(0, 1, 4, 1, 1.0, 1.0 ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0,0,0,0), 0,0));
      // The creation row is only added to the layout when the panel is editable; otherwise those
      // components are built but never shown.
      if(editable) {
         add(newTypeComboBox,    new GridBagConstraints(0, 2, 1, 1, 0.1,0.0,GridBagConstraints.CENTER,GridBagConstraints.BOTH,new Insets(0,0,0,1),0,0));
         add(newRecordTitle,     new GridBagConstraints(1, 2, 1, 1, 1.0,0.0,GridBagConstraints.CENTER,GridBagConstraints.BOTH,new Insets(0,1,0,1),0,0));
         add(newRecordButton,    new GridBagConstraints(2, 2, 1, 1, 0.0,0.0,GridBagConstraints.CENTER,GridBagConstraints.BOTH,new Insets(0,1,0,1),0,0));
         add(editButton,         new GridBagConstraints(3, 2, 1, 1, 0.0,0.0,GridBagConstraints.CENTER,GridBagConstraints.BOTH,new Insets(0,1,0,0),0,0));
      }

      MouseListener openRecordListener = new MouseAdapter() {
         public void mouseClicked(MouseEvent evt) {
            // Only a left-button double-click opens a record; rowAtPoint gives -1 below the last
            // row, and mapOriginalRow gives -1 when there is no model row, and either case ends
            // the handling.
            if (evt.getClickCount() == 2 && evt.getButton() == MouseEvent.BUTTON1) {
               int row = recordRecordTable.rowAtPoint(evt.getPoint());
               if (row != -1) {
                  int mappedRow = recordRecordTable.mapOriginalRow(row);
                  if (mappedRow != -1) {
                     Record record = session.getRecord(recordRecordTable.getRecordTableModel().getRecordID(mappedRow));
                     traySession.getViewMessenger().fireViewEvent(new TrayViewEvents.ShowRecordEvent(RecordRecordListPanel.this, record.getID()));
                  }
               }
            }
         }
      };
      recordRecordTable.addMouseListener(openRecordListener);

      ListSelectionListener listSelectionListener = new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				// Skipping intermediate events while the user drags means one SelectRecordEvent
				// per finished selection.
				if(e.getValueIsAdjusting()) {
					return;
				}

				RecordTable.RecordTableModel recordTableModel = recordRecordTable.getRecordTableModel();
				int selectedRow = recordRecordTable.getSelectedRow();
				Record recordRecord = null;
				// The view row is checked against the model row count before mapping, so an empty
				// table or a cleared selection (-1) fires nothing.
				if(selectedRow >= 0 && selectedRow < recordTableModel.getRowCount()) {
					int mappedRow = recordRecordTable.mapOriginalRow(selectedRow);
					if(mappedRow != -1) {
						RecordID selectedRecordID = recordTableModel.getRecordID(mappedRow);
						Record record = TrackerSession.getInstance().getRecord(selectedRecordID);
						// instanceof is false for null, so a record the session cannot find leaves
						// recordRecord null and no event is sent.
						if(record instanceof Record) {
							recordRecord = (Record)record;
						}
					}
				}
				if(recordRecord != null) {
					TrackerTraySession.getInstance().getViewMessenger().fireViewEvent(new TrayViewEvents.SelectRecordEvent(this, recordRecord.getID()));
				}
			}
		};
		recordRecordTable.getSelectionModel().addListSelectionListener(listSelectionListener);
      
      ViewListener viewListener = new ViewListener() {
         public void handleViewEvent(ViewEvent event) {
            // Only saved and deleted records are handled; every other view event is ignored.
            if (event instanceof RecordEvents.SavedRecordEvent) {
               final RecordEvents.SavedRecordEvent saved = ((RecordEvents.SavedRecordEvent) event);
               if(!(saved.record instanceof Record)) return;
               
               if (recordPanel != null && recordPanel.getRecordID() != null) {
                  Record recordRecord = saved.record;
                  final boolean canRelateRecord = canRelateRecords();
                  // The three flags are computed when the event arrives, and only the resulting
                  // refresh is handed to SafeGUI.start.
                  final boolean isRelatedRecord = isRelatedRecord(recordRecord, recordPanel.getRecordID());
                  final boolean isInTable = recordRecordTable.getRecordTableModel().containsRecord(recordRecord.getID());
                  SafeGUI.start(new Runnable() {
                     public void run() {
                        // A refresh happens only when membership changes: a related record missing
                        // from the table is added, or a record that is no longer related but still
                        // listed is dropped. Example: a saved record that is related and already
                        // in the table matches both tests as false, so nothing reloads.
                        if (canRelateRecord && !isRelatedRecord && isInTable) {
                           refreshRecordTable();
                           recordPanel.updateView();
                        } else if (isRelatedRecord && !isInTable) {
                           refreshRecordTable();
                           recordPanel.updateView();
                        }
                     }
                  });
               }
            } else if (event instanceof RecordEvents.DeleteRecordEvent) {
               RecordEvents.DeleteRecordEvent deleted = (RecordEvents.DeleteRecordEvent) event;
               if(!(deleted.record instanceof Record)) return;
               
               if (recordPanel != null && recordPanel.getRecordID() != null) {
                  Record recordRecord = deleted.record;
                  final boolean isInTable = recordRecordTable.getRecordTableModel().containsRecord(recordRecord.getID());
                  SafeGUI.start(new Runnable() {
                     public void run() {
                        // A deleted record triggers a reload only if the table currently lists it.
                        if (isInTable) {
                           refreshRecordTable();
                           recordPanel.updateView();
                        }
                     }
                  });
               }
            }
         }
      };
      
      // Pressing Enter in the title field and clicking the button share one handler.
      newRecordTitle.addActionListener(newRecord);
      newRecordButton.addActionListener(newRecord);
      
      session.getSessionViewMessenger().addViewListener(viewListener);      
      recordRecordTable.addMouseListener(popupListener);
      editButton.addActionListener(editActionListener);
	}

	private transient MouseListener popupListener = new MouseListener() {
      public void mouseClicked(MouseEvent e) {
         handlePopup(e);
      }

      public void mouseEntered(MouseEvent e) {
      }

      public void mouseExited(MouseEvent e) {
      }

      public void mousePressed(MouseEvent e) {
         handlePopup(e);
      }

      public void mouseReleased(MouseEvent e) {
         handlePopup(e);
      }

		public void handlePopup(MouseEvent e) {
			// isPopupTrigger is checked on press, release and click because Swing platforms report
			// the popup trigger on different mouse events.
			if (e.isPopupTrigger()) {
				int clickRow = recordRecordTable.rowAtPoint(e.getPoint());
				if(clickRow >= 0 && clickRow < recordRecordTable.getRowCount()) {
					// Select the clicked row unless it is already the only selected row
					int selectedRow = recordRecordTable.getSelectedRow();
					// Right-clicking collapses any multi-selection, or a selection on another row,
					// to the clicked row so the menu clearly applies to that row; a sole selection
					// already on it is left untouched.
					if(clickRow != selectedRow ||	recordRecordTable.getSelectedRowCount() > 1) {
						recordRecordTable.getSelectionModel().setSelectionInterval(clickRow, clickRow);
					}
					int row = recordRecordTable.mapOriginalRow(clickRow);
					if(row != -1) {
						RecordID recordID = recordRecordTable.getRecordTableModel().getRecordID(row);
						RecordMenu menu = new RecordMenu(RecordRecordListPanel.this, recordID);
						menu.show(e.getComponent(), e.getX(), e.getY());
					}
				}
			}
		}
   };
   
   private transient Action editToggleAction = new AbstractAction() {
      public void actionPerformed(ActionEvent e) {
         // The key binding does not click the button, so it flips the selected state itself and
         // then runs the same listener a click would; a hidden or disabled toggle ignores Ctrl+E.
         if (editButton.isVisible() && editButton.isEnabled()) {
            editButton.setSelected(!editButton.isSelected());
            editActionListener.actionPerformed(e);
         }
      }
   };

   private transient ActionListener editActionListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			// The toggle state is read back in internalUpdateView, which switches the table's
			// editability and icon.
			updateView();
		}
	};

	public List<RecordID> getSelectedRecords() {
		return recordRecordTable.getSelectedRecords();
	}

	public RecordTable getRecordTable() {
		return recordRecordTable;
	}

	public RecordID getRecordID() {
		return recordPanel.getRecordID();
	}
	
	/**
	 * When needsRefresh() is true the table may be stale, so the count comes from running the
	 * subclass search directly; with no current record or no search the count is 0. Otherwise the
	 * table's row count is used.
	 */
	public int getRecordCount() {
		if(needsRefresh()) {
         if (getRecordID() != null) {
            RecordSearch recordRecordSearch = createRecordSearch(getRecordID());
            if (recordRecordSearch != null) {
               return session.findRecords(recordRecordSearch).size();
            }
         }
         return 0;
		}
		return recordRecordTable.getRowCount();
	}

	/**
	 * Replaces the table contents with the result of the subclass search for the panel's current
	 * record.
	 */
	public void refreshRecordTable() {
      RecordSearch recordRecordSearch = createRecordSearch(recordPanel.getRecordID());
		List<RecordID> recordRecords = session.findRecords(recordRecordSearch);
		recordRecordTable.setRecordList(recordRecords);
	}

	// Guards against re-entrant refreshes
	private transient int refreshCount = 0;
	@Override
	protected void internalRefreshView() {
		// Only the outermost call rebuilds; a nested call skips this block but still reaches
		// updateView below.
		if(refreshCount == 0) {
			try {
				refreshCount++;
				SafeGUI.run(new Runnable() {
					public void run() {
						newTypeComboBox.setVisible(canSelectType);
					}
				});
				if(canSelectType) {
					// The current choice is read before setTypeList replaces the list, so it can
					// be selected again afterwards; when nothing is selected the first type from
					// session.getAvailableIssueTypes() is used.
					TrackerDataObject.Type loadSelectedType = newTypeComboBox.getSelectedType();
					if(loadSelectedType == null) {
						loadSelectedType = session.getAvailableIssueTypes()[0];
					}
					final TrackerDataObject.Type selectedType = loadSelectedType;
					SafeGUI.run(new Runnable() {
						public void run() {
							newTypeComboBox.setTypeList(getAvailableTypes(), null);
							newTypeComboBox.setSelectedType(selectedType);
						}
					});
				}
				Record record = session.getRecord(recordPanel.getRecordID());
				// The title field and button stay hidden when the panel's record cannot be loaded,
				// and otherwise follow canCreateRecords for that record.
				if(record != null) {
					refreshRecordTable();
					final boolean canCreateRecords = canCreateRecords(record.getID());
					SafeGUI.run(new Runnable() {
						public void run() {
							newRecordTitle.setVisible(canCreateRecords);
							newRecordButton.setVisible(canCreateRecords);
						}
					});
				} else {
					SafeGUI.run(new Runnable() {
						public void run() {
							newRecordTitle.setVisible(false);
							newRecordButton.setVisible(false);
						}
					});
				}
				SafeGUI.run(new Runnable() {
					public void run() {
						revalidate();
						doLayout();
					}
				});
			} finally {
				// The decrement is in finally so an exception during refresh cannot leave the
				// counter raised and block all later refreshes and updates.
				refreshCount--;
			}
		}
		// By now the counter is back to 0 for an outer call, so the update runs; inside a nested
		// call the counter is still 1 and internalUpdateView does nothing.
		updateView();
	}

   @Override
   protected void internalUpdateView() {
      // Skipped while a refresh is running, since that refresh calls updateView itself once it
      // finishes.
      if(refreshCount == 0) {
         updateButtons();
         // The table's editability follows the toggle; the icon shows BUTTON_EDIT when selected
         // and BUTTON_NO_EDIT when not.
         if (editButton.isSelected()) {
            SafeGUI.run(new Runnable() {
               public void run() {
                  recordRecordTable.setEditable(true);
                  editButton.setIcon(CommonImage.BUTTON_EDIT.imageIcon());
               }
            });
         } else {
            SafeGUI.run(new Runnable() {
               public void run() {
                  recordRecordTable.setEditable(false);
                  editButton.setIcon(CommonImage.BUTTON_NO_EDIT.imageIcon());
               }
            });
         }
      }
   }

   /**
    * Empty here; it is called on every update, so a subclass can override it to adjust its
    * buttons.
    */
   public void updateButtons() {
   }

	private transient ActionListener newRecord = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			// An empty title does nothing, so pressing Enter in a blank field creates no record.
			if(newRecordTitle.getText().length() > 0) {
				TrackerDataObject.Type type = newTypeComboBox.getSelectedType();
				// The new record is attached to the panel's current record as its parent, with the
				// type chosen in the combo box.
				createRecord(type, newRecordTitle.getText(), recordPanel.getRecordID());
				SafeGUI.run(new Runnable() {
					public void run() {
						newRecordTitle.setText("");
					}
				});
				// After the field is cleared, a full refresh reloads the list to include the new
				// record, and focus returns to the title field so the next title can be typed.
				refreshView();
				SafeGUI.run(new Runnable() {
					public void run() {
						newRecordTitle.requestFocus();
					}
				});
			}
		}
	};

}
