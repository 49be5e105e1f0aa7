/*
 * Shows the records linked to the owning RecordPanel's record as a tree table, and optionally adds
 * a bottom row for creating new linked records plus an edit-mode toggle. Subclasses supply the
 * search that finds the linked records, the table itself, the type list, and the rules for
 * relating and creating records. internalInitialize builds the layout and wires the listeners: a
 * double-click fires a tray show event, a selection change fires a select event, and a right-click
 * opens a record menu with expand and collapse items. A session listener reloads the table when a
 * saved or deleted record joins or leaves the shown set. internalRefreshView reloads the type
 * combo and the table and then calls updateView; refreshCount stops update and nested refresh work
 * from running while a refresh is under way.
 */
package syrelor.client.view.widgets.tray;

import syrelor.client.controller.TrackerSession;
import syrelor.client.view.message.RecordEvents;
import syrelor.client.view.message.TrayViewEvents;
import syrelor.client.view.message.ViewEvent;
import syrelor.client.view.message.ViewListener;
import syrelor.client.view.tray.TrackerTraySession;
import syrelor.client.view.tray.menu.RecordMenu;
import syrelor.client.view.widgets.RecordTreeTable;
import syrelor.client.view.widgets.RecordTreeTableModel;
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
import javax.swing.JMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * The listener fields declared with initializers below are assigned before the constructor body
 * runs, so they already exist when internalInitialize attaches them.
 */
public abstract class RecordRecordTreePanel extends TrackerPanelEnhanced {
    
    /**
     * Session singletons cached once per panel; session answers record lookups and searches, and
     * traySession carries the view events this panel fires.
     */
    private transient TrackerSession session = TrackerSession.getInstance();
    private transient TrackerTraySession traySession = TrackerTraySession.getInstance();
    /**
     * Owner that supplies the record ID this panel lists against, and that gets updateView calls
     * after a save or delete changes the table.
     */
    private transient RecordPanel recordPanel = null;
    
    private List<RecordID> recordRecordList = new ArrayList<RecordID>();
    
    /**
     * When false, internalRefreshView hides the type combo and never loads its type list.
     */
    private boolean canSelectType;
    /**
     * Read only in internalInitialize: it decides whether the combo, title field, create button
     * and edit toggle are laid out at all.
     */
    private boolean editable;
    
    // Begin form items.
    
    private TypeComboBox newTypeComboBox;
    private JScrollPane recordRecordScrollPane;
    private RecordTreeTable recordRecordTreeTable;
    
    private JTextField newRecordTitle;
    private JButton newRecordButton;
    private JToggleButton editButton;
    
    // End form items.
    
    public abstract TrackerDataObject.Type[] getAvailableTypes();
    /**
     * Called once, first in internalInitialize, because the scroll pane and every listener attach
     * to the table it returns.
     */
    public abstract RecordTreeTable createRecordTreeTable();
    /**
     * Consulted only for saved records: it gates the refresh made when a shown record stops being
     * related.
     */
    public abstract boolean canRelateRecords();
    /**
     * Decides whether a saved record belongs under recordID; a related record that is not yet
     * shown triggers a reload.
     */
    public abstract boolean isRelatedRecord(Record record, RecordID recordID);
    /**
     * Controls whether the title field and create button are visible after a refresh.
     */
    public abstract boolean canCreateRecords(RecordID recordID);
    /**
     * The search whose results fill the table and drive getRecordCount; a null result there counts
     * as zero records.
     */
    public abstract RecordSearch createRecordSearch(RecordID recordID);
    /**
     * Called by the create action with the combo's type, the non-empty title and the owner's
     * record ID.
     */
    public abstract RecordID createRecord(TrackerDataObject.Type selectedType, String title, RecordID recordID);
    /**
     * Number of records subclasses count as still open.
     */
    public abstract int getActiveRecordCount();
    
    /**
     * The owner and flags are assigned before initialize(), so any layout code it runs sees them.
     */
    protected RecordRecordTreePanel(RecordPanel recordPanel, boolean editable, boolean canSelectType) {
        this.recordPanel = recordPanel;
        this.editable = editable;
        this.canSelectType = canSelectType;
        initialize();
    }
    
    protected void internalInitialize() {
        recordRecordTreeTable = createRecordTreeTable();
        newTypeComboBox = new TypeComboBox();
        newRecordTitle = new JTextField();
        newRecordButton = new JButton();
        editButton = new JToggleButton();

    setOpaque(false);
    setLayout(new GridBagLayout());
    
    // The viewport takes the field colour so that space below the last row matches the table
    // background.
    recordRecordScrollPane = new JScrollPane();
    recordRecordScrollPane.getViewport().setBackground(ColorTableManager.Colors.FIELD_COLOR.color());
    recordRecordScrollPane.getViewport().add(recordRecordTreeTable);
    
    newRecordTitle = new JTextField();
    newRecordButton = new JButton();
    newRecordButton.setText(CommonString.BUTTON_RECORD_CREATE.text());
    
    editButton.setIcon(CommonImage.BUTTON_EDIT.imageIcon());
    // A zero margin keeps the icon-only toggle as small as its image.
    editButton.setMargin(new Insets(0, 0 ,0, 0));
    // WHEN_IN_FOCUSED_WINDOW lets Ctrl+E reach the toggle while focus is anywhere in its window,
    // not only on the button.
    editButton.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_E, InputEvent.CTRL_DOWN_MASK), "Edit Mode");
    editButton.getActionMap().put("Edit Mode", editToggleAction);
    
    // The tree spans all four columns of row 1, and its 1.0 weights give it every bit of extra
    // space.
    add(recordRecordScrollPane, new GridBagConstraints(0, 1, 4, 1, 1.0, 1.0,
            GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    
    // The creation row sits in row 2, columns 0 to 3; the title field's 1.0 width weight absorbs
    // spare width, and the combo's 0.1 gives it only a little.
    if (editable) {
        add(newTypeComboBox, 
            new GridBagConstraints(0, 
                                   2, 
                                   1, 
                                   1, 
                                   0.1, 
                                   0.0, 
                                   GridBagConstraints.CENTER, 
                                   GridBagConstraints.BOTH, 
                                   new Insets(0, 0, 0, 1), 
                                   0, 
                                   0));
        add(newRecordTitle, 
            new GridBagConstraints(1, 
                                   2, 
                                   1, 
                                   1, 
                                   1.0, 
                                   0.0, 
                                   GridBagConstraints.CENTER, 
                                   GridBagConstraints.BOTH, 
                                   new Insets(0, 1, 0, 1), 
                                   0, 
                                   0));
        add(newRecordButton, 
            new GridBagConstraints(2, 
                                   2, 
                                   1, 
                                   1, 
                                   0.0, 
                                   0.0, 
                                   GridBagConstraints.CENTER, 
                                   GridBagConstraints.BOTH, 
                                   new Insets(0, 1, 0, 1), 
                                   0, 
                                   0));
        add(editButton, 
            new GridBagConstraints(3, 
                                   2, 
                                   1, 
                                   1, 
                                   0.0, 
                                   0.0, 
                                   GridBagConstraints.CENTER, 
                                   GridBagConstraints.BOTH, 
                                   new Insets(0, 1, 0, 0), 
                                   0, 
                                   0));
    }

    MouseListener openRecordListener = new MouseAdapter() {
        public void mouseClicked(MouseEvent e) {
            // Only a left-button double-click opens a record; a click below the last row gives row
            // -1 and is ignored.
            if (e.getClickCount() == 2 && e.getButton() == MouseEvent.BUTTON1) {
                int row = recordRecordTreeTable.rowAtPoint(e.getPoint());
                if (row != -1) {
                    // The row is resolved to a node, then to a record ID through the model, then
                    // to the session's Record, whose ID goes into the show event.
                    Record record = 
                        session.getRecord(recordRecordTreeTable.
                                getRecordTreeTableModel().
                                getRecordID(recordRecordTreeTable.getNodeForRow(row)));
                    traySession.
                        getViewMessenger().
                        fireViewEvent(new TrayViewEvents.ShowRecordEvent(
                                RecordRecordTreePanel.this, 
                                record.getID())); 
                } 
            }
        }
    };
    recordRecordTreeTable.addMouseListener(openRecordListener);
    
    ListSelectionListener listSelectionListener = new ListSelectionListener() {
        public void valueChanged(ListSelectionEvent e) {
            // Events fired mid-drag are skipped, so a select event goes out only once the
            // selection settles.
            if (e.getValueIsAdjusting())
                return;

            RecordTreeTableModel recordTreeTableModel = recordRecordTreeTable.
                                                        getRecordTreeTableModel();
            int selectedRow = recordRecordTreeTable.getSelectedRow();
            Record recordRecord = null;
            if (recordTreeTableModel != null) {
                RecordID selectedRecordID = recordTreeTableModel.getRecordID(recordRecordTreeTable.getNodeForRow(selectedRow));
                Record record = session.getRecord(selectedRecordID);
                // A null from the session fails this instanceof test, so no event fires for a row
                // that has no stored record.
                if (record instanceof Record)
                    recordRecord = (Record)record;
            }
            if (recordRecord != null)
                TrackerTraySession.getInstance().getViewMessenger().fireViewEvent(
                        new TrayViewEvents.SelectRecordEvent(
                                this, 
                                recordRecord.getID()));
        }
    };		
    recordRecordTreeTable.getSelectionModel().addListSelectionListener(listSelectionListener);
    
    ViewListener viewListener = new ViewListener() {
        public void handleViewEvent(ViewEvent event) {
            // The flags are computed when the event arrives, and the Runnable given to
            // SafeGUI.start uses those captured values.
            if (event instanceof RecordEvents.SavedRecordEvent) {
                RecordEvents.SavedRecordEvent saved = (RecordEvents.SavedRecordEvent)event;
                if (saved.record instanceof Record) {
                    if (recordPanel != null &&
                        getRecordID() != null) {
                        Record recordRecord = (Record)saved.record;
                        boolean canRelateRecord = canRelateRecords();
                        boolean isRelatedRecord = isRelatedRecord(recordRecord, getRecordID());
                        boolean isInTable = recordRecordTreeTable.
                                            getRecordTreeTableModel().
                                            containsRecord(recordRecord.getID());
                        SafeGUI.start(new Runnable() {
                            public void run() {
                                // Reload when a shown record has dropped out of the relation, or
                                // when a related record is missing from the table. Example: an
                                // iteration saved with this release's ID but not yet listed gives
                                // isRelated true and isInTable false, so the table reloads.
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
                }
            } else if (event instanceof RecordEvents.DeleteRecordEvent) {
                RecordEvents.DeleteRecordEvent deleted = (RecordEvents.DeleteRecordEvent)event;
                if (deleted.record instanceof Record) {
                    if (recordPanel != null &&
                        getRecordID() != null) {
                        Record recordRecord = (Record)deleted.record;
                        boolean isInTable = recordRecordTreeTable.
                                            getRecordTreeTableModel().
                                            containsRecord(recordRecord.getID());
                        SafeGUI.start(new Runnable() {
                            public void run() {
                                if (isInTable) {
                                    refreshRecordTable();
                                    recordPanel.updateView();
                                }
                            }
                        });
                    }
                }
            }
        }
    };
    
    // Enter in the title field and a click on the button both run the same create action.
    newRecordTitle.addActionListener(newRecord);
    newRecordButton.addActionListener(newRecord);
    
    // The listener is registered with the session messenger, so saves and deletes made elsewhere
    // reach this panel.
    session.getSessionViewMessenger().addViewListener(viewListener);
    recordRecordTreeTable.addMouseListener(popupListener);
    // A button click toggles the selection itself, and this listener then re-applies the edit
    // state.
    editButton.addActionListener(editActionListener);
    }

    /**
     * handlePopup is tried on click, press and release because platforms differ in which mouse
     * event reports isPopupTrigger.
     */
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
	
	public boolean handlePopup(MouseEvent e) {
        
	       if (e.isPopupTrigger())
	       {

              // The source is cast to RecordTreeTable because this listener is attached only to
              // recordRecordTreeTable.
              RecordTreeTable recordTreeTable = (RecordTreeTable)e.getSource();
              int clickRow = recordTreeTable.rowAtPoint(e.getPoint()); 
              if (clickRow >= 0) {
                  // If not part of selection set selection to the tree row (node).
                  
                  int selectedRow = recordTreeTable.getSelectedRow();
                  // The selection collapses to the clicked row unless that row is already the only
                  // one selected, so the menu acts on what was clicked. Example: with rows 2 to 4
                  // selected, a right-click on row 3 leaves only row 3 selected.
                  if (clickRow != selectedRow ||
                      recordTreeTable.getSelectedRowCount() > 1)
                      recordTreeTable.getSelectionModel().setSelectionInterval(clickRow, clickRow);

                  // Create record menu for matching record in the tree.
                  Object node = recordTreeTable.getNodeForRow(clickRow);
                  RecordID recordID = recordTreeTable.getRecordTreeTableModel().getRecordID(node);
                  // Nodes with no record ID get no menu, but a hit row still returns true.
                  if (recordID != null) {
                     RecordMenu menu = new RecordMenu(RecordRecordTreePanel.this, recordID);                   
                     menu.addSeparator();
                                     
                     // Add expand/collapse menu items.
                  
                     int childCount = recordTreeTable.getRecordTreeTableModel().getChildCount(node);
                     // Expand and collapse items appear only for nodes with children; both actions
                     // capture clickRow, so they act on the row index as it was when the menu
                     // opened.
                     if (childCount > 0) {
                         
                         Action expandAllAction = new AbstractAction(CommonString.MENU_TREE_EXPAND_ALL.menuText()) {
                             public void actionPerformed(ActionEvent e) {
                                 recordTreeTable.expandBelowRow(clickRow);
                             }
                         };
                         JMenuItem expandItem = new JMenuItem(expandAllAction);
                         // A mnemonic is set only when the string entry defines one.
                         if (CommonString.MENU_TREE_EXPAND_ALL.mnemonic() != null)
                             expandItem.setMnemonic(CommonString.MENU_TREE_EXPAND_ALL.mnemonic().charValue());
                         menu.add(expandItem);
                         
                         Action collapseAllAction = new AbstractAction(CommonString.MENU_TREE_COLLAPSE_ALL.menuText()) {
                             public void actionPerformed(ActionEvent e) {
                                 recordTreeTable.collapseBelowRow(clickRow);
                             }
                         };
                         JMenuItem collapseItem = new JMenuItem(collapseAllAction);
                         if (CommonString.MENU_TREE_COLLAPSE_ALL.mnemonic() != null)
                             collapseItem.setMnemonic(CommonString.MENU_TREE_COLLAPSE_ALL.mnemonic().charValue());
                         menu.add(collapseItem);
                     }
                     
                     menu.show(e.getComponent(), e.getX(), e.getY());
                  }
                  
	              // The three mouse handlers ignore this return value.
	              return true;
              }
            }
            return false;
	}	   
    };
    
    /**
     * Keyboard path for the toggle. setSelected does not fire an action event, so after flipping
     * the state it calls editActionListener by hand, just as a click would; nothing happens while
     * the button is hidden or disabled.
     */
    private transient Action editToggleAction = new AbstractAction() {
        public void actionPerformed(ActionEvent e) {
            if (editButton.isVisible() &&
                editButton.isEnabled()){
                editButton.setSelected(!editButton.isSelected());
                editActionListener.actionPerformed(e);
            }
        }
    };
    
    private transient ActionListener editActionListener = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            // Re-runs updateView so the table's editability and the icon follow the toggle's new
            // state.
            updateView();
        }	
    };
    
    public RecordTreeTable getRecordTreeTable() {
        return recordRecordTreeTable;
    }
    
    public List<RecordID> getSelectedRecords() {
        return recordRecordTreeTable.getSelectedRecords();
    }
    
    /**
     * Requires a non-null recordPanel; the session listener checks for one before calling this.
     */
    public RecordID getRecordID() {
        return recordPanel.getRecordID();
    }
    
    /**
     * While the table is stale, the count comes from running the search directly instead of the
     * loaded model. It is 0 when there is no record ID or the subclass returns no search;
     * otherwise it is the size of the model's list.
     */
    public int getRecordCount() {
        if (needsRefresh()) {
            if (getRecordID() != null) {
                RecordSearch recordRecordSearch = createRecordSearch(getRecordID());

                if (recordRecordSearch != null)
                    return session.findRecords(recordRecordSearch).size();
            }
            return 0;
        } else {
            return getRecordTreeTable().getRecordTreeTableModel().getRecordList().size();
        }
    }
    
    /**
     * Reruns the subclass search and loads the result. The selection is saved as record IDs before
     * the list is replaced and restored by ID afterwards, so it follows records even if their rows
     * move.
     */
    public void refreshRecordTable() {
        RecordSearch recordRecordSearch = createRecordSearch(getRecordID());
        List<RecordID> recordRecords = session.findRecords(recordRecordSearch);
    
        // Save the selected issues.  
        List<RecordID> selectedRecords = recordRecordTreeTable.getSelectedRecords();

        recordRecordTreeTable.getRecordTreeTableModel().setRecordTreeSearch(null);
        recordRecordTreeTable.setRecordList(recordRecords);
        // Subclasses can override defaultExpandAll to leave the reloaded tree collapsed.
        if (defaultExpandAll())
            recordRecordTreeTable.expandAll();
        recordRecordScrollPane.getViewport().removeAll();
        recordRecordScrollPane.getViewport().add(recordRecordTreeTable);
        
        // Restore the selected issues.
        recordRecordTreeTable.setSelectedRecords(selectedRecords);
    }
    
    public boolean defaultExpandAll() {
        return true;
    }
    
    /**
     * Nonzero only while internalRefreshView's body runs; a nested refresh skips the reload, and
     * internalUpdateView does nothing until the counter returns to 0.
     */
    private transient int refreshCount = 0;
    
    protected void internalRefreshView () {
        if (refreshCount == 0) {
            try {
                refreshCount++;

                SafeGUI.run(new Runnable() {
                    public void run() {
                        newTypeComboBox.setVisible(canSelectType);
                    }
                });
                    
                // The current combo choice is kept; with none, the first issue type the session
                // reports is used, so at least one type must exist.
                if (canSelectType) {

                    // Set the combo box type.

                    TrackerDataObject.Type loadSelectedType = newTypeComboBox.getSelectedType();
                    if (loadSelectedType == null) {
                        loadSelectedType = session.getAvailableIssueTypes()[0];
                    }

                    // Create selected type and load the combo box.
                    final TrackerDataObject.Type selectedType = loadSelectedType;

                    SafeGUI.run(new Runnable() {
                        public void run() {
                            // The list is rebuilt from the subclass's types and then the kept
                            // choice is reselected, so reloading does not reset the user's pick.
                            newTypeComboBox.setTypeList(
                                    getAvailableTypes(), 
                                    null);
                            newTypeComboBox.setSelectedType(selectedType);
                        }
                    });
                }

                Record record = session.getRecord(getRecordID());

                // The table reloads only when the owner's record exists. With no record, the
                // create controls are hidden, so no record can be created without an owner ID.
                if (record != null) {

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
            } finally {
                refreshCount--;
            }
        }
        // Runs after the counter is back to 0, so the edit state is applied once, after the
        // reload.
        updateView();
    }

    protected void internalUpdateView () {
        // Skipped during a refresh. Otherwise the updateButtons hook runs first, then the table is
        // made editable and shown with the edit icon when the toggle is selected, and made
        // read-only with the no-edit icon when it is not.
        if (refreshCount == 0) {
            updateButtons();

            if (editButton.isSelected()) {
                SafeGUI.run(new Runnable() {
                    public void run() {
                        recordRecordTreeTable.setEditable(true);
                        editButton.setIcon(CommonImage.BUTTON_EDIT.imageIcon());
                    }
                });
            } else {
                SafeGUI.run(new Runnable() {
                    public void run() {
                        recordRecordTreeTable.setEditable(false);
                        editButton.setIcon(CommonImage.BUTTON_NO_EDIT.imageIcon());
                    }
                });
            }
        }
    }
    
    /**
     * Hook for subclasses; it does nothing here.
     */
    public void updateButtons() {
    }
    
    private transient ActionListener newRecord = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            // An empty title does nothing. Otherwise a record is created with the selected type
            // under the owner's ID, the field is cleared, the view is refreshed to show the new
            // record, and focus returns to the field for the next entry.
            if (newRecordTitle.getText().length() > 0) {
                TrackerDataObject.Type type = newTypeComboBox.getSelectedType();
                createRecord(type, newRecordTitle.getText(), getRecordID());
                SafeGUI.run(new Runnable() {
                    public void run() {
                        newRecordTitle.
                            setText("");
                    }
                });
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
