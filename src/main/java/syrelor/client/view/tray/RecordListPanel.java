/*
 * Shows a list or tree of record IDs beside a panel that edits one record, and keeps the two in
 * step. Subclasses supply the search, the record class, the create permission and the button
 * label. getRecords runs the search through the shared TrackerSession, and internalUpdateView
 * loads the results into the list and restores the panel's record as the selection. Selections
 * made in the list flow into the record panel, and when the panel refuses one, the list is rolled
 * back. Session view events for loaded or saved records of the subclass's class trigger a reload
 * or a repaint.
 */
package syrelor.client.view.tray;

import syrelor.client.controller.TrackerSession;
import syrelor.client.view.message.RecordEvents;
import syrelor.client.view.message.ViewEvent;
import syrelor.client.view.message.ViewListener;
import syrelor.client.view.widgets.RecordTree;
import syrelor.client.view.widgets.TrackerPanelEnhanced;
import syrelor.client.view.widgets.list.RecordListView;
import syrelor.client.view.widgets.tray.RecordPanel;
import syrelor.data.id.RecordID;
import syrelor.data.record.Record;
import syrelor.data.search.RecordSearch;
import syrelor.swing.JSlidingPane;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.Comparator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;

/**
 * The constructor only stores the components. internalInitialize builds the layout and listeners
 * and ends by calling internalInitializeContent.
 */
public abstract class RecordListPanel extends TrackerPanelEnhanced
{
    /**
     * Shared session used for record searches, the wait indicator and view messages.
     */
    private TrackerSession session = TrackerSession.getInstance();
    private TrackerTraySession traySession = TrackerTraySession.getInstance();

    private JSlidingPane slidingPane;

    /**
     * Becomes true the first time internalUpdateView reloads the list. setSelectedRecord reads it
     * to load the list before selecting anything.
     */
    private boolean initialized;
    /**
     * These are nesting counters rather than flags, and each increment is paired with a decrement
     * in a finally block, so the count stays balanced even when a step throws. While this one is
     * above zero, the selection listeners ignore the events that the reload itself fires.
     */
    private int isUpdatingList = 0;
    /**
     * Above zero while a user's selection is being passed to the record panel. It blocks the
     * listeners from re-entering when they roll the selection back, and it makes
     * internalUpdateView skip its reload.
     */
    private int isProcessingSelection = 0;

    private JScrollPane listScrollPane;
    private RecordListView recordList;
    private RecordTree tree;
    private JButton newRecordButton;

    private JComponent filterPanel;
    private JSlidingPane filterSlidingArea;

    private RecordPanel recordPanel;

    /**
     * Builds a panel with no filter area, so internalInitialize slides the list column directly
     * and getFilterSlidingArea returns null.
     */
    protected RecordListPanel(RecordListView recordListComponent, RecordPanel recordPanelComponent)
    {
        this(recordListComponent, null, recordPanelComponent);
    }

    protected RecordListPanel(RecordListView recordListComponent,
                              JComponent recordFilterPanel,
                              RecordPanel recordPanelComponent)
    {
        // Later code casts the list to JComponent to put it in the scroll pane and to repaint it,
        // so any other implementation is rejected here.
        if (!(recordListComponent instanceof JComponent))
            throw new IllegalArgumentException("Record list view must be a JComponent");

        this.listScrollPane = new JScrollPane();
        this.recordList = recordListComponent;
        // tree stays null unless the view is a RecordTree; the tree code paths read this field.
        if (recordList instanceof RecordTree)
            this.tree = (RecordTree) recordList;
        this.filterPanel = recordFilterPanel;
        this.recordPanel = recordPanelComponent;
    }

    /**
     * Builds the layout, wires the selection listeners, the key bindings and the session view
     * listener, and finally calls internalInitializeContent so that a subclass can add to a
     * finished panel.
     */
    protected void internalInitialize()
    {
        slidingPane = new JSlidingPane();
        newRecordButton = new JButton();

        listScrollPane.getViewport().add((JComponent) recordList);

        setOpaque(false);
        setLayout(new BorderLayout());

        add(slidingPane, BorderLayout.CENTER);

        JPanel leftPanel = new JPanel(new GridBagLayout());
        // Anchor 10 and fill 1 are GridBagConstraints.CENTER and BOTH, so the list takes all the
        // spare space. The button below uses fill 2, HORIZONTAL, with zero vertical weight, so it
        // keeps its height.
        leftPanel.add(
                listScrollPane,
                new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, 10, 1, new Insets(3, 0, 3, 0), 2, 2));
        leftPanel.add(
                newRecordButton,
                new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, 10, 2, new Insets(3, 0, 3, 0), 2, 2));
        leftPanel.setPreferredSize(new Dimension(250, 50));
        leftPanel.setOpaque(false);

        JPanel centerPanel = new JPanel(new GridBagLayout());
        centerPanel.add(
                recordPanel,
                new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, 10, 1, new Insets(3, 0, 3, 0), 2, 2));
        centerPanel.setOpaque(false);

        slidingPane.setBorderExpansion(true);
        slidingPane.setCentralComponent(centerPanel);
        // With a filter panel, the list column and the filter go into a nested sliding pane, which
        // becomes the outer pane's slidable part. Without one, the list column is slid directly.
        if (filterPanel != null)
        {
            filterSlidingArea = new JSlidingPane();
            filterSlidingArea.setResizable(false);
            filterSlidingArea.setBorderExpansion(false);
            filterSlidingArea.setCentralComponent(leftPanel);
            filterSlidingArea.setSlidableComponent(filterPanel);
            filterSlidingArea.setDividerLocation(1);
            filterSlidingArea.setExpanded(true);
            slidingPane.setSlidableComponent(filterSlidingArea);
        }
        else
            slidingPane.setSlidableComponent(leftPanel);
        slidingPane.setDividerLocation(3);

        newRecordButton.setText(getNewRecordButtonText());
        if (recordList instanceof JList)
        {
            ((JList) recordList).getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            ((JList) recordList).addListSelectionListener(new ListSelectionListener()
            {
                public void valueChanged(ListSelectionEvent e)
                {
                    // Skips events fired by a list reload or by the rollback below, either of
                    // which would otherwise recurse into setPanelRecord.
                    if (isUpdatingList == 0 && isProcessingSelection == 0)
                    {
                        try
                        {
                            isProcessingSelection++;
                            RecordID recordID = recordList.getSelectedRecord();
                            // A cleared selection takes the else branch and passes null to the
                            // panel. In both branches, a refusal puts the panel's current record
                            // back into the list.
                            if (recordID != null)
                            {
                                // If the panel refuses the new record, the list is reset to the
                                // record the panel still holds. For example, the panel shows A,
                                // the user picks B, and a refusal selects A again.
                                if (!setPanelRecord(recordID))
                                    recordList.setSelectedRecord(getPanelRecord());
                            }
                            else if (!setPanelRecord(null))
                                recordList.setSelectedRecord(getPanelRecord());
                        }
                        finally
                        {
                            isProcessingSelection--;
                        }
                    }
                }
            });
        }
        else if (recordList instanceof JTree)
        {
            tree.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            tree.addTreeSelectionListener(new TreeSelectionListener()
            {
                public void valueChanged(TreeSelectionEvent e)
                {
                    // Same handling as the list listener, for views that are trees.
                    if (isUpdatingList == 0 && isProcessingSelection == 0)
                    {
                        try
                        {
                            isProcessingSelection++;
                            RecordID recordID = recordList.getSelectedRecord();
                            if (recordID != null)
                            {
                                if (!setPanelRecord(recordID))
                                    recordList.setSelectedRecord(getPanelRecord());
                            }
                            else if (!setPanelRecord(null))
                                recordList.setSelectedRecord(getPanelRecord());
                        }
                        finally
                        {
                            isProcessingSelection--;
                        }
                    }
                }
            });
        }

        // Ctrl+N fires the same action as clicking the button, from anywhere in the focused
        // window.
        newRecordButton.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(
                KeyEvent.VK_N, InputEvent.CTRL_DOWN_MASK), "New");
        newRecordButton.getActionMap().put("New", newRecordAction);
        newRecordButton.addActionListener(newRecordAction);

        // Registers for record load and save events, so the list follows changes made elsewhere in
        // the session.
        session.getSessionViewMessenger().addViewListener(viewListener);

        // Ctrl+Shift+M toggles the outer sliding pane and tells the record panel the new expansion
        // state. Ctrl+M, bound below, toggles the pane alone.
        slidingPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
                KeyStroke.getKeyStroke(KeyEvent.VK_M, InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK), "Maximum Expand");
        slidingPane.getActionMap().put("Maximum Expand", new AbstractAction()
        {
            public void actionPerformed(ActionEvent e)
            {
                slidingPane.setExpanded(!slidingPane.isExpanded());
                recordPanel.setViewExpanded(slidingPane.isExpanded());
            }
        });
        slidingPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
                KeyStroke.getKeyStroke(KeyEvent.VK_M, InputEvent.CTRL_DOWN_MASK), "Expand");
        slidingPane.getActionMap().put("Expand", new AbstractAction()
        {
            public void actionPerformed(ActionEvent e)
            {
                slidingPane.setExpanded(!slidingPane.isExpanded());
            }
        });

        internalInitializeContent();
    }

    protected abstract void internalInitializeContent();

    /**
     * Loads the list first if it was never updated, so the ID can be found in it before it is
     * selected.
     */
    public void setSelectedRecord(RecordID recordID)
    {
        if (!initialized)
            updateView();

        recordList.setSelectedRecord(recordID);
    }

    public RecordID getSelectedRecord()
    {
        return recordList.getSelectedRecord();
    }

    protected abstract boolean canCreateRecord();

    protected abstract String getNewRecordButtonText();

    protected abstract RecordSearch getRecordSearch();

    protected abstract Class getRecordClass();

    /**
     * The default null makes internalUpdateView leave the list's comparator untouched.
     */
    protected Comparator getListComparator()
    {
        return null;
    }

    /**
     * Runs a single search. Subclasses that need several searches override this.
     */
    protected List<RecordID> getRecords()
    {
        RecordSearch recordSearch = getRecordSearch();
        List<RecordID> records = session.findRecords(recordSearch);
        return records;
    }

    /**
     * Returns false when the record panel declines the change; the selection listeners then
     * restore the list to the panel's record.
     */
    protected boolean setPanelRecord(RecordID recordID)
    {
        return recordPanel.setRecordID(recordID);
    }

    protected RecordID getPanelRecord()
    {
        return recordPanel.getRecordID();
    }

    protected RecordPanel getRecordPanel()
    {
        return recordPanel;
    }

    protected RecordListView getRecordList()
    {
        return recordList;
    }

    protected JComponent getFilterPanel()
    {
        return filterPanel;
    }

    protected JSlidingPane getFilterSlidingArea()
    {
        return filterSlidingArea;
    }

    protected void internalRefreshView()
    {
        recordPanel.refreshView();
    }

    /**
     * Button visibility is refreshed on every update, so it follows the permission check made each
     * time.
     */
    protected void internalUpdateView()
    {
        newRecordButton.setVisible(canCreateRecord());

        // The whole reload is skipped while a selection is being handled, so an update triggered
        // from inside setPanelRecord cannot replace the list under the listener.
        if (isProcessingSelection == 0)
        {
            initialized = true;

            // The panel's record is read before the reload so that the selection can be restored
            // afterwards.
            RecordID recordID = recordPanel.getRecordID();

            try
            {
                isUpdatingList++;

                // Each beginWait is matched by a finishWait in the finally block, even if the
                // search throws.
                session.beginWait(this);

                // When non-null, the comparator is set before setRecords so that the new records
                // are loaded with it in place.
                Comparator comparator = getListComparator();  // call only once
                if (comparator != null)
                    recordList.setComparator(comparator);

                List<RecordID> records = getRecords();

                recordList.setRecords(records);

                // After the reload there are three cases. An ID missing from the new list clears
                // the selection. A null ID with a non-empty list leaves the selection as the
                // reload left it. Otherwise the panel's ID is selected again.
                if (!recordList.hasRecord(recordID))
                    recordList.setSelectedRecord(null);
                else if (recordID == null && records.size() > 0)
                    ;  // leave nothing selected
                else
                    recordList.setSelectedRecord(recordID);
            }
            finally
            {
                session.finishWait(this);
                isUpdatingList--;
            }
        }
    }

    /**
     * Shared by the button click and the Ctrl+N binding. It clears the selection first and then
     * moves focus to the record panel.
     */
    private Action newRecordAction = new AbstractAction()
    {
        public void actionPerformed(ActionEvent e)
        {
            onNewRecord();
            recordPanel.onFocus();
        }
    };

    /**
     * The JList range runs from 0 to the model size, covering every row. Clearing a non-empty
     * selection fires the selection listener, which passes null to setPanelRecord when no update
     * is running.
     */
    public void onNewRecord()
    {
        if (recordList instanceof JList)
            ((JList) recordList).removeSelectionInterval(0, ((JList) recordList).getModel().getSize());
        else if (recordList instanceof JTree)
            tree.removeSelectionPaths(tree.getSelectionPaths());

        ((JComponent) recordList).repaint();
    }

    /**
     * Reacts only to records that are instances of getRecordClass, so each subclass ignores other
     * record kinds.
     */
    private ViewListener viewListener = new ViewListener()
    {
        public void handleViewEvent(ViewEvent event)
        {
            if (event instanceof RecordEvents.LoadedRecordEvent)
            {
                RecordEvents.LoadedRecordEvent loadedRecordEvent = (RecordEvents.LoadedRecordEvent) event;
                Record record = loadedRecordEvent.record;
                if (getRecordClass().isInstance(record))
                {
                    // A record without an ID, or one not yet in the list, means the list contents
                    // change, so the list is reloaded. A record already listed only needs a
                    // repaint to show its new values.
                    if (record.getID() == null || !recordList.hasRecord(record.getID()))  // if added
                    {
                        updateView();
                    }
                    else
                        ((JComponent) recordList).repaint();
                }
            }
            else if (event instanceof RecordEvents.SavedRecordEvent)
            {
                RecordEvents.SavedRecordEvent savedRecordEvent = (RecordEvents.SavedRecordEvent) event;
                Record record = savedRecordEvent.record;
                if (getRecordClass().isInstance(record))
                {
                    // A save always reloads the list. When the saved record had no ID but the
                    // event carries one, the record was new, and its new ID is selected.
                    updateView();

                    if (record.getID() == null && savedRecordEvent.recordID != null)  // if added
                        recordList.setSelectedRecord(savedRecordEvent.recordID);
                }
            }
        }
    };
}
