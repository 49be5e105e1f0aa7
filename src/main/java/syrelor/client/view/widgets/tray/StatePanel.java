/*
 * Edits a State record inside the tray: a title field, type and purpose combo boxes, and a list
 * for choosing the states that may follow it. internalRefreshView loads the state from the session
 * cache and fills the widgets, recording each loaded value as the widget's original so that
 * isChanged can detect later edits; with no stored state it shows an empty form for a new record
 * instead. internalOnSave writes the widget values back to the stored state, or creates a new
 * state when none exists, and internalOnDelete asks for confirmation before deleting and clearing.
 * Every widget edit calls updateView, and saving any State through the session messenger reloads
 * the next-states list. Session permissions decide field enablement, form visibility and which
 * actions are allowed.
 */
package syrelor.client.view.widgets.tray;

import syrelor.client.controller.TrackerSession;
import syrelor.client.view.message.RecordEvents;
import syrelor.client.view.message.ViewEvent;
import syrelor.client.view.message.ViewListener;
import syrelor.client.view.tray.TrackerTraySession;
import syrelor.client.view.widgets.list.PurposeComboBox;
import syrelor.client.view.widgets.list.StateRecordList;
import syrelor.client.view.widgets.list.TypeComboBox;
import syrelor.data.TrackerDataObject;
import syrelor.data.access.Permission;
import syrelor.data.id.RecordID;
import syrelor.data.record.Record;
import syrelor.data.record.State;
import syrelor.data.search.StateSearch;
import syrelor.swing.JLabeledComponent;
import syrelor.swing.JSlidingPane;
import syrelor.swing.JTrackedTextField;
import syrelor.swing.SwingUtil;
import syrelor.swing.TrayBorderFactory;
import syrelor.util.ColorTableManager;
import syrelor.util.CommonString;
import syrelor.util.SafeGUI;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class StatePanel extends RecordPanel {

    /**
     * Both sessions are shared singletons fetched once per panel; they are transient, so
     * serialization skips them.
     */
    private transient TrackerSession session = TrackerSession.getInstance();
    private transient TrackerTraySession traySession = TrackerTraySession.getInstance();

    private JSlidingPane mainPanel;
    private JTrackedTextField titleField;
    private JScrollPane nextStatesScrollPane;
    private StateRecordList nextStates;
    private JPanel comboBoxPanel;
    private TypeComboBox stateTypeComboBox;
    private PurposeComboBox purposeComboBox;
    private JPanel tabNextStatesPanel;
    private JTabbedPane detailsTabbedPane;

    public StatePanel() {

        super();

    }

    /**
     * Builds the widgets, lays them out and attaches listeners; nothing is loaded here, because
     * filling the widgets is left to internalRefreshView.
     */
    @Override
    protected void internalInitializeContent() {

        // create components
        mainPanel = new JSlidingPane();

        titleField = new JTrackedTextField();
        nextStatesScrollPane = new JScrollPane();
        nextStates = new StateRecordList();
        comboBoxPanel = new JPanel(new GridBagLayout());
        stateTypeComboBox = new TypeComboBox();
        purposeComboBox = new PurposeComboBox();
        detailsTabbedPane = new JTabbedPane();
        tabNextStatesPanel = new JPanel(new GridBagLayout());
        tabNextStatesPanel.setOpaque(false);
        // The scroll pane takes all spare space in the tab, so the next-states list grows with the
        // panel.
        tabNextStatesPanel.add(nextStatesScrollPane, new GridBagConstraints(1, 1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(3, 3, 3, 3), 2, 2));
        nextStatesScrollPane.getViewport().add(nextStates);
        detailsTabbedPane.setTabPlacement(JTabbedPane.TOP);
        detailsTabbedPane.add(tabNextStatesPanel, CommonString.TAB_STATE_NEXT_STATES.text());

        // layout
        JLabeledComponent labeledTitle = new JLabeledComponent(CommonString.LABEL_STATE_TITLE.text(), titleField, 3);
        JLabeledComponent labeledStateType = new JLabeledComponent(CommonString.LABEL_STATE_TYPE.text(), stateTypeComboBox, 3);
        JLabeledComponent labeledPurpose = new JLabeledComponent(CommonString.LABEL_STATE_PURPOSE.text(), purposeComboBox, 3);
        // Gives the title field and both combo boxes matching sizes so their labeled rows line up.
        JLabeledComponent.matchSizes(new Component[]{titleField, stateTypeComboBox, purposeComboBox}, true);

        // The type box offers the session's available state types, and the purpose box starts with
        // its list set from null.
        stateTypeComboBox.setTypeList(session.getAvailableStateTypes(),null);
        purposeComboBox.setPurposeList(null);

        comboBoxPanel.setOpaque(false);
        comboBoxPanel.add(labeledStateType, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(1, 3, 1, 3), 2, 2));
        comboBoxPanel.add(labeledPurpose, new GridBagConstraints(2, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(1, 3, 1, 3), 2, 2));
        JPanel bottomPanel = new JPanel(new GridBagLayout());
        bottomPanel.add(comboBoxPanel, new GridBagConstraints(0, 3, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(3, 3, 3, 3), 2, 2));
        bottomPanel.setOpaque(false);
        JPanel centerPanel = new JPanel(new GridBagLayout());
        centerPanel.add(labeledTitle, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(1, 3, 1, 3), 2, 2));
        centerPanel.add(detailsTabbedPane, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(3, 3, 3, 3), 2, 2));
        centerPanel.setOpaque(false);

        // centerPanel holds the title and tabs as the fixed part, while bottomPanel with the combo
        // boxes is the sliding part.
        mainPanel.setResizable(false);
        mainPanel.setBorderExpansion(true);
        mainPanel.setCentralComponent(centerPanel);
        mainPanel.setSlidableComponent(bottomPanel);
        mainPanel.setDividerLocation(2);

        // listeners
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
        titleField.getDocument().addDocumentListener(documentListener);

        // Changing the selected next states also calls updateView, just as title edits do.
        ListSelectionListener selectionListener = new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                updateView();
            }
        };
        nextStates.addListSelectionListener(selectionListener);

        // A new type or purpose choice calls updateView too; the type choice also decides which
        // states refreshNextStates lists the next time it runs.
        ActionListener actionListener = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                updateView();
            }
        };
        stateTypeComboBox.addActionListener(actionListener);
        purposeComboBox.addActionListener(actionListener);

        // colors and borders
        centerPanel.setBackground(ColorTableManager.Colors.STATE_BACKGROUND.color());
        centerPanel.setBorder(TrayBorderFactory.createBorder(ColorTableManager.Colors.STATE_SHADE.color()));

        bottomPanel.setBackground(ColorTableManager.Colors.STATE_SHADE.color());
        bottomPanel.setBorder(TrayBorderFactory.createBorder(ColorTableManager.Colors.STATE_BACKGROUND.color()));

        // inherited
        setMainPanel(mainPanel);
        setTabbedPane(detailsTabbedPane);
        addDefaultButtons();

        centerPanel.setOpaque(false);
        bottomPanel.setOpaque(false);
        mainPanel.setOpaque(false);

        // reload the next states list whenever a state is saved
        ViewListener viewListener = new ViewListener() {
            @Override
            public void handleViewEvent(ViewEvent event) {
                if (event instanceof RecordEvents.SavedRecordEvent) {
                    RecordEvents.SavedRecordEvent saved = (RecordEvents.SavedRecordEvent)event;
                    if (saved.record instanceof State) {
                        refreshNextStates(nextStates.getSelectedStateNames());
                    }
                }
            }
        };
        session.getSessionViewMessenger().addViewListener(viewListener);

    }

    /**
     * Searches the session for records of the type currently chosen in the type box. The list is
     * then replaced on the GUI through SafeGUI.run and reselected by name, so a null or empty
     * selectedStates leaves nothing selected.
     */
    public void refreshNextStates(final List<String> selectedStates) {

        // setup search
        StateSearch stateSearch = new StateSearch();
        stateSearch.setStateType(stateTypeComboBox.getSelectedType());

        // search
        final List<RecordID> stateList = session.findRecords(stateSearch);

        // set list and select
        Set<RecordID> selectedRecords = new TreeSet<RecordID>();
        SafeGUI.run(new Runnable() {
            @Override
            public void run() {
                nextStates.setStateList(stateList,null);
                nextStates.setSelectedStateNames(selectedStates);
            }
        });

    }

    /**
     * Fills the form from the stored state when loadRecordCache succeeds for the current record
     * ID; otherwise it switches to a blank new-record form. Widget updates run through
     * SafeGUI.run.
     */
    @Override
    protected void internalRefreshView() {

        State loadState = null;

        session.getConfiguration();
        if (session.loadRecordCache(getRecordID())) {
            loadState = session.getState(getRecordID());
        }

        final State state = loadState;

        if (state != null) {

            // Access has to be attached before the canWriteField checks below, so each field's
            // enablement reflects the current user's rights on this record.
            state.setTrackerDataObjectAccess(session.getAccess(state.getID()));

            // The record label joins the type's text and the ID, separated by a space.
            setRecordLabel(state.getType().string().text() + " " + state.getID());
            SafeGUI.run(new Runnable() {
                @Override
                public void run() {
                    mainPanel.setVisible(true);
                    titleField.setText(state.getName());
                    // Setting the original text and selections next to the shown values resets the
                    // baseline that isChanged compares against, so a freshly loaded record counts
                    // as unchanged.
                    titleField.setOriginalText(state.getName());
                    stateTypeComboBox.setSelectedType(state.getRecordType());
                    stateTypeComboBox.setOriginalSelectedType(state.getRecordType());
                    purposeComboBox.setSelectedPurpose(state.getPurpose());
                    purposeComboBox.setOriginalSelectedPurpose(state.getPurpose());
                    titleField.setEnabled(state.canWriteField(Record.RECORD_NAME));
                    nextStates.setEnabled(state.canWriteField(State.STATE_NEXT_STATES));
                    stateTypeComboBox.setEnabled(state.canWriteField(State.STATE_RECORD_TYPE));
                    purposeComboBox.setEnabled(state.canWriteField(State.STATE_PURPOSE));
                    // The state's own next states become the selection after the list is reloaded
                    // for the chosen type.
                    refreshNextStates(state.getNextStates());
                }
            });

        } else {

            // prepare
            boolean canCreateState = session.hasCurrentPermission(Permission.CREATE_STATES);

            // initialize new record
            setRecordLabel(CommonString.LABEL_STATE_NEW.text());
            // A null record ID marks the form as a new record, which the save and delete handlers
            // check.
            setRecordID(null);

            SafeGUI.run(new Runnable() {
                @Override
                public void run() {
                    mainPanel.setVisible(canCreateState);
                    titleField.setText("");
                    titleField.setOriginalText("");
                    // Only the original selections are cleared here; the boxes keep whatever they
                    // show, and isChanged ignores them while no stored state exists.
                    stateTypeComboBox.setOriginalSelectedType(null);
                    purposeComboBox.setOriginalSelectedPurpose(null);
                    titleField.setEnabled(canCreateState);
                    stateTypeComboBox.setEnabled(canCreateState);
                    nextStates.setEnabled(canCreateState);
                    purposeComboBox.setEnabled(canCreateState);
                    refreshNextStates(null);
                }
            });

        }

    }

    @Override
    protected void internalLayoutView() {

    }

    @Override
    protected void internalUpdateView() {

        // update buttons
        updateButtons();

    }

    @Override
    protected void internalOnFocus() {

        // title has focus by default
        titleField.requestFocus();
    }

    /**
     * A stored state for the current ID is updated in place and saved; otherwise the widget values
     * go to createState. In the create branch refreshView runs before the returned ID is recorded
     * with setRecordID.
     */
    @Override
    protected void internalOnSave(boolean special) {

        // save current record
        State state = session.getState(getRecordID());
        if (state != null) {
            state.setName(titleField.getText());
            state.setRecordType(stateTypeComboBox.getSelectedType());
            // The selection is stored as a list of state names, the same form that
            // refreshNextStates uses to restore it.
            state.setNextStates(nextStates.getSelectedStateNames());
            state.setPurpose(purposeComboBox.getSelectedPurpose());
            session.saveRecord(state);
            refreshView();
        } else {
            // create new state
            String title = titleField.getText();
            TrackerDataObject.Type type = stateTypeComboBox.getSelectedType();
            State.Purpose purpose = purposeComboBox.getSelectedPurpose();
            List<String> nextStatesList = nextStates.getSelectedStateNames();
            RecordID createdState = session.createState(title, type, purpose, nextStatesList);
            refreshView();
            setRecordID(createdState);
        }

    }

    @Override
    protected void internalOnNew(boolean special) {

        // new state
        newRecord();
    }

    @Override
    protected void internalOnCreate(boolean special) {

        // similar to save (new state)
        onSave(special);

    }

    @Override
    protected void internalOnDelete(boolean special) {

        // make sure record exists
        if (getRecordID() != null) {

            // confirmation
            if (JOptionPane.showConfirmDialog(this, SwingUtil.createWrappedText(CommonString.MESSAGE_STATE_CONFIRM_DELETE.text())) == JOptionPane.YES_OPTION) {

                // delete record
                traySession.deleteRecord(getRecordID());

                // clear
                newRecord();

            }

        }
    }

    @Override
    protected void internalOnClear(boolean special) {

        // same as reload
        onReload(special);
    }

    @Override
    protected void internalOnReload(boolean special) {
        refreshView();
    }

    private int getTabComponentIndex(Component component) {
        return detailsTabbedPane.indexOfComponent(component);
    }

    @Override
    public void updateButtons() {
        super.updateButtons();
    }

    /**
     * For a stored state, a change in the title, type or purpose counts, and so does a different
     * next-states selection. The selection is compared by size plus containsAll, so order is
     * ignored: stored [A, B] against selected [B, A] counts as unchanged. For a new record only
     * the title counts.
     */
    @Override
    public boolean isChanged() {

        // determine if the edited values differ from the stored state
        boolean changed = false;
        State state = session.getState(getRecordID());
        if (state != null) {
            changed = changed || titleField.isTextChanged();
            changed = changed || stateTypeComboBox.isSelectionChanged();
            changed = changed || purposeComboBox.isSelectionChanged();
            if (!changed) {
                List<String> nextStatesSelection = nextStates.getSelectedStateNames();
                boolean statesChanged = nextStatesSelection.size() != state.getNextStates().size() || !nextStatesSelection.containsAll(state.getNextStates());
                changed = changed || statesChanged;
            }
        } else {
            changed = changed || titleField.isTextChanged();
        }
        return changed;
    }

    /**
     * A title of at least one character is enough; even a single space passes.
     */
    @Override
    public boolean isDataValid() {
        // validate
        boolean valid = true;
        valid = valid && titleField.getText().length() > 0;
        return valid;
    }

    /**
     * Saving, creating and deleting are each allowed only through the matching session permission,
     * not through rights on the record.
     */
    @Override
    public boolean canSave() {

        // prepare
        boolean canEditState = session.hasCurrentPermission(Permission.EDIT_STATES);
        return canEditState;
    }

    @Override
    public boolean canCreate() {
        // prepare
        boolean canCreateState = session.hasCurrentPermission(Permission.CREATE_STATES);
        return canCreateState;
    }

    @Override
    public boolean canDelete() {

        // prepare
        boolean canDeleteState = session.hasCurrentPermission(Permission.DELETE_STATES);
        return canDeleteState;
    }

}
