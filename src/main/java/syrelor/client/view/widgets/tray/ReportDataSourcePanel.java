/*
 * Lets a user pick the data sources of a report: records are chosen from an "available" list and
 * moved into a "selected" list held as an ordered set of record IDs. A combo box chooses which
 * kind of record is offered, and changing it reruns a session search and swaps the matching list
 * widget into the available scroll pane. Add and remove act only when the current user has the
 * report-edit permission, and each change fires a "changed" action event. A refresh reloads the
 * selection from the report's stored queries and snapshots it, so isChanged can compare the live
 * set against that snapshot.
 */
package syrelor.client.view.widgets.tray;

import syrelor.client.controller.TrackerSession;
import syrelor.client.view.message.RecordEvents;
import syrelor.client.view.message.ViewEvent;
import syrelor.client.view.message.ViewListener;
import syrelor.client.view.widgets.TrackerPanelEnhanced;
import syrelor.client.view.widgets.list.GenericRecordList;
import syrelor.client.view.widgets.list.IterationList;
import syrelor.client.view.widgets.list.ProjectTreeList;
import syrelor.client.view.widgets.list.QueryList;
import syrelor.client.view.widgets.list.RecordList;
import syrelor.client.view.widgets.list.RecordTreeList;
import syrelor.client.view.widgets.list.ReleaseList;
import syrelor.client.view.widgets.list.UserList;
import syrelor.data.access.Permission;
import syrelor.data.id.RecordID;
import syrelor.data.record.Report;
import syrelor.data.search.IterationSearch;
import syrelor.data.search.ProjectSearch;
import syrelor.data.search.QuerySearch;
import syrelor.data.search.ReleaseSearch;
import syrelor.data.search.UserSearch;
import syrelor.swing.JLabeledComponent;
import syrelor.util.CommonString;
import syrelor.util.SafeGUI;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class ReportDataSourcePanel extends TrackerPanelEnhanced {

    /**
     * Kinds of record offered in the combo box; the order of the constants is the order shown in
     * the combo box.
     */
    private enum DataSource {
        QUERIES(CommonString.REPORT_DATA_SOURCE_QUERIES),
        PROJECTS(CommonString.REPORT_DATA_SOURCE_PROJECTS),
        ITERATIONS(CommonString.REPORT_DATA_SOURCE_ITERATIONS),
        RELEASES(CommonString.REPORT_DATA_SOURCE_RELEASES),
        USERS(CommonString.REPORT_DATA_SOURCE_USERS);

        private CommonString string;

        DataSource(CommonString string) {
            this.string = string;
        }

        /**
         * The combo box's default renderer shows toString, so each entry displays its localized
         * CommonString text rather than the constant name.
         */
        public String toString() {
            return string.text();
        }

    }

    private transient TrackerSession session = TrackerSession.getInstance();
    /**
     * Supplies the ID of the report being edited; a null ID means there is no stored report to
     * load sources from.
     */
    private transient RecordPanel recordPanel = null;

    /**
     * Current selection; LinkedHashSet drops duplicate IDs while keeping the order in which
     * sources were added.
     */
    private Set<RecordID> sourcesList = new LinkedHashSet<RecordID>();
    /**
     * Snapshot of the selection taken at the last refresh, used only by isChanged.
     */
    private Set<RecordID> originalSourcesList = new LinkedHashSet<RecordID>();

    private JComboBox sourcesComboBox;
    private JScrollPane availableListScrollPane;

    private QueryList queryList;
    private ProjectTreeList projectList;
    private IterationList iterationList;
    private UserList userList;
    private ReleaseList releaseList;
    private GenericRecordList recordList;

    private JButton addButton;
    private JButton removeButton;

    public ReportDataSourcePanel(RecordPanel recordPanel) {
        this.recordPanel = recordPanel;
    }

    protected void internalInitialize() {
        sourcesComboBox = new JComboBox();
        availableListScrollPane = new JScrollPane();
        queryList = new QueryList();
        projectList = new ProjectTreeList();
        iterationList = new IterationList();
        userList = new UserList();
        releaseList = new ReleaseList();
        recordList = new GenericRecordList();
        addButton = new JButton();
        removeButton = new JButton();

        // General panel properties.
        setOpaque(false);
        // The two labeled halves sit side by side in gridx 1 and 2 of this GridBagLayout.
        setLayout(new GridBagLayout());

        // Available list scroll pane properties.
        availableListScrollPane.setPreferredSize(new Dimension(1000, 1000));

        // Selected list scroll pane properties.
        JScrollPane selectedListScrollPane = new JScrollPane();
        // The selected list is built once and stays in its viewport, unlike the available pane
        // whose content is swapped per data source.
        selectedListScrollPane.getViewport().add(recordList);

        // Add button properties.
        addButton.setText(CommonString.BUTTON_ADD_DATA_SOURCE.text());

        // Remove button properties.
        removeButton.setText(CommonString.BUTTON_REMOVE_DATA_SOURCE.text());

        // Available sources panel properties.
        JPanel availableSourcesPanel = new JPanel(new GridBagLayout());
        availableSourcesPanel.setOpaque(false);

        // Selected sources panel properties.
        JPanel selectedSourcesPanel = new JPanel(new GridBagLayout());
        selectedSourcesPanel.setOpaque(false);

        // Populate the available sources panel.
        availableSourcesPanel.add(sourcesComboBox,
                new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(3, 3, 3, 3), 2, 2));
        availableSourcesPanel.add(availableListScrollPane,
                new GridBagConstraints(1, 2, 1, 1, 1.0, 1.0,
                        GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(3, 3, 3, 3), 2, 2));
        availableSourcesPanel.add(addButton,
                new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0,
                        GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(3, 3, 3, 3), 2, 2));

        // Populate the selected sources panel.
        selectedSourcesPanel.add(selectedListScrollPane,
                new GridBagConstraints(1, 1, 1, 1, 1.0, 1.0,
                        GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(3, 3, 3, 3), 2, 2));
        selectedSourcesPanel.add(removeButton,
                new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0,
                        GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(3, 3, 3, 3), 2, 2));

        // Labeled component for the available sources panel.
        JLabeledComponent labeledAvailableSources = new JLabeledComponent("Available Sources:", availableSourcesPanel, 1);
        // Both labeled halves get the same fixed sizes and weights, so neither column claims more
        // space than the other.
        labeledAvailableSources.setPreferredSize(new Dimension(1000, 1000));
        labeledAvailableSources.setMinimumSize(new Dimension(1000, 1000));
        labeledAvailableSources.setMaximumSize(new Dimension(1000, 1000));
        // Labeled component for the selected sources panel.
        JLabeledComponent labeledSelectedSources = new JLabeledComponent("Selected Sources:", selectedSourcesPanel, 1);
        labeledSelectedSources.setPreferredSize(new Dimension(1000, 1000));
        labeledSelectedSources.setMinimumSize(new Dimension(1000, 1000));
        labeledSelectedSources.setMaximumSize(new Dimension(1000, 1000));

        // Add the primary components to this panel.
        add(labeledAvailableSources, new GridBagConstraints(1, 1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        add(labeledSelectedSources, new GridBagConstraints(2, 1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        // Add all available data source enums to the combo box.
        sourcesComboBox.setModel(new DefaultComboBoxModel(DataSource.values()));
        // Selected before the listener is attached at the end of this method, so this call does
        // not trigger a search by itself.
        sourcesComboBox.setSelectedItem(DataSource.QUERIES);

        // Add listeners.
        ActionListener sourceActionListener = new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                updateAvailableSourcesList();
            }

        };

        // Every combo box change rebuilds the available list for the newly chosen data source.
        sourcesComboBox.addActionListener(sourceActionListener);
        addButton.addActionListener(addAction);
        removeButton.addActionListener(removeAction);
        // The listener is registered with the session-wide messenger; its handler only casts
        // saved-record events.
        TrackerSession.getInstance().getSessionViewMessenger().addViewListener(viewListener);
    }

    /**
     * Copies the records highlighted in the available list into the selected set, then clears that
     * highlight.
     */
    private transient ActionListener addAction = new ActionListener() {

        public void actionPerformed(ActionEvent e) {
            session.getUser(session.getCurrentUserID());
            boolean canEditReports = session.hasCurrentPermission(Permission.EDIT_REPORTS);

            // The available pane can be empty right after updateAvailableSourcesList clears it, so
            // the component count is checked before reading index 0.
            if (canEditReports && availableListScrollPane.getViewport().getComponentCount() > 0) {
                Component component = availableListScrollPane.getViewport().getComponent(0);

                // List and tree widgets expose getSelectedRecords through separate types, so each
                // is cast on its own branch; any other component adds nothing but still refreshes
                // the list and fires the event.
                if (component instanceof RecordList) {
                    // Adding IDs already present leaves the set unchanged; for example, with {A,
                    // B} selected, adding B and C gives {A, B, C}.
                    sourcesList.addAll(((RecordList) component).getSelectedRecords());
                    ((RecordList) component).setSelectedRecord(null);
                } else if (component instanceof RecordTreeList) {
                    sourcesList.addAll(((RecordTreeList) component).getSelectedRecords());
                    ((RecordTreeList) component).setSelectedRecord(null);
                }

                updateSelectedSourcesList();

                ActionEvent event = new ActionEvent(ReportDataSourcePanel.this, ActionEvent.ACTION_PERFORMED, "changed", System.currentTimeMillis(), 0);
                // Notifies this panel's action listeners that the source set may have changed; the
                // event fires even when the additions were all duplicates.
                fireActionPerformed(event);
            }
        }

    };

    /**
     * Removes whichever entries are highlighted in the selected list; with nothing highlighted the
     * set is left as is but the event still fires.
     */
    private transient ActionListener removeAction = new ActionListener() {

        public void actionPerformed(ActionEvent e) {
            session.getUser(session.getCurrentUserID());
            boolean canEditReports = session.hasCurrentPermission(Permission.EDIT_REPORTS);

            if (canEditReports) {
                sourcesList.removeAll(recordList.getSelectedRecords());
                updateSelectedSourcesList();

                ActionEvent event = new ActionEvent(ReportDataSourcePanel.this, ActionEvent.ACTION_PERFORMED, "changed", System.currentTimeMillis(), 0);
                fireActionPerformed(event);
            }
        }

    };

    /**
     * Nonzero only while the reload inside internalRefreshView runs; internalUpdateView checks it
     * to skip list rebuilding during that window.
     */
    private transient int refreshCount = 0;

    /**
     * Reloads the selection from the stored report and makes it the new baseline, so isChanged
     * reports false right after a refresh.
     */
    protected void internalRefreshView() {
        if (refreshCount == 0) { // don't allow recursive refresh.
            try {
                refreshCount++;
                // Both sets are cleared first, so a panel with no record ID ends with an empty
                // selection and an empty baseline.
                originalSourcesList.clear();
                sourcesList.clear();

                if (recordPanel.getRecordID() != null) {
                    Report report = session.getReport(recordPanel.getRecordID());
                    List<RecordID> sources = report.getQueries();

                    // A report with no query list leaves the selection empty instead of failing on
                    // addAll.
                    if (sources != null)
                        sourcesList.addAll(report.getQueries());
                }

                // The baseline is copied from the loaded selection, not shared, so later adds and
                // removes do not alter it.
                originalSourcesList.addAll(sourcesList);
            }
            finally {
                // Decrementing in finally keeps the guard from staying set if loading the report
                // throws, which would otherwise block every later update.
                refreshCount--;
            }
        }

        // Called after the counter is back to zero, so the internalUpdateView guard does not block
        // this update.
        updateView();
    }

    /**
     * Clears the available pane, then runs the search for the chosen data source and shows its
     * results in the matching list widget.
     */
    public void updateAvailableSourcesList() {
        SafeGUI.run(new Runnable() {

            public void run() {
                // The old list is removed first, so on an unrecognized selection the pane is left
                // empty.
                availableListScrollPane.getViewport().removeAll();
            }

        });

        if (sourcesComboBox.getSelectedItem() instanceof DataSource) {
            switch ((DataSource) sourcesComboBox.getSelectedItem()) {
                case QUERIES:
                    final QuerySearch querySearch = new QuerySearch();
                    // Only the query search is limited to the current user; the other searches are
                    // built without any criteria set.
                    querySearch.setUserID(session.getCurrentUserID());
                    // The search runs outside SafeGUI.run; only the widget changes that use its
                    // result are wrapped.
                    final java.util.List<RecordID> records = session.findRecords(querySearch);

                    SafeGUI.run(new Runnable() {

                        public void run() {
                            queryList.setRecords(records);
                            availableListScrollPane.getViewport().add(queryList);
                        }

                    });

                    break;
                case PROJECTS:
                    final ProjectSearch projectSearch = new ProjectSearch();
                    final java.util.List<RecordID> projectRecords = session.findRecords(projectSearch);

                    SafeGUI.run(new Runnable() {

                        public void run() {
                            projectList.setRecords(projectRecords);
                            availableListScrollPane.getViewport().add(projectList);
                        }

                    });

                    break;
                case ITERATIONS:
                    final IterationSearch iterationSearch = new IterationSearch();
                    final java.util.List<RecordID> iterationRecords = session.findRecords(iterationSearch);

                    SafeGUI.run(new Runnable() {

                        public void run() {
                            iterationList.setRecords(iterationRecords);
                            availableListScrollPane.getViewport().add(iterationList);
                        }

                    });

                    break;
                case RELEASES:
                    final ReleaseSearch releaseSearch = new ReleaseSearch();
                    final java.util.List<RecordID> releaseRecords = session.findRecords(releaseSearch);

                    SafeGUI.run(new Runnable() {

                        public void run() {
                            releaseList.setRecords(releaseRecords);
                            availableListScrollPane.getViewport().add(releaseList);
                        }

                    });

                    break;
                case USERS:
                    final UserSearch userSearch = new UserSearch();
                    final java.util.List<RecordID> userRecords = session.findRecords(userSearch);

                    SafeGUI.run(new Runnable() {

                        public void run() {
                            userList.setRecords(userRecords);
                            availableListScrollPane.getViewport().add(userList);
                        }

                    });

                    break;
            }
        }
    }

    /**
     * Rebuilds the selected list from the set while keeping the user's highlight where possible.
     */
    public void updateSelectedSourcesList() {
        // Read before setRecords replaces the contents, so the same IDs can be highlighted again
        // afterwards.
        final java.util.List<RecordID> selectedRecords = recordList.getSelectedRecords();

        SafeGUI.run(new Runnable() {

            public void run() {
                // The set is copied into a list in insertion order, so the display order follows
                // the order of adding.
                recordList.setRecords(new ArrayList<RecordID>(sourcesList));
                recordList.setSelectedRecords(selectedRecords);
            }

        });
    }

    /**
     * Returns a copy in insertion order; callers can change it without touching the panel's
     * selection.
     */
    public List<RecordID> getSources() {
        return new ArrayList<RecordID>(sourcesList);
    }

    /**
     * Rebuilds both lists; the available list is rebuilt by rerunning the search for the current
     * combo box choice.
     */
    protected void internalUpdateView() {
        if (refreshCount == 0) { // don't allow recursive update.
            updateAvailableSourcesList();
            updateSelectedSourcesList();
        }
    }

    /**
     * Order is ignored: {A, B} against {B, A} is unchanged, while {A, B} against {A, C} has equal
     * sizes but fails containsAll, so it counts as changed.
     */
    public boolean isChanged() {
        return (originalSourcesList.size() != sourcesList.size() || !originalSourcesList.containsAll(sourcesList));
    }

    /**
     * Receives session view events; saved-record events are recognized and cast, and all other
     * events are ignored.
     */
    private transient ViewListener viewListener = new ViewListener() {

        public void handleViewEvent(ViewEvent event) {
            if (event instanceof RecordEvents.SavedRecordEvent) {
                RecordEvents.SavedRecordEvent savedEvent = (RecordEvents.SavedRecordEvent) event;
            }
        }

    };

}
