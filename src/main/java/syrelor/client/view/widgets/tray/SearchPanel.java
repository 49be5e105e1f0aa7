/*
 * Swing editor panel for creating and editing a saved query. It holds a name field, a search-text
 * field and seven selection lists (types, states, priorities, urgencies, projects, users,
 * iterations) spread over two tabs. internalInitializeContent builds the widgets once and routes
 * every text edit or list selection to updateView; here internalUpdateView only refreshes the
 * buttons. internalRefreshView fills the lists from the TrackerSession singleton, then either
 * loads the Query named by the record ID or resets the controls for a new query. Saving collects
 * the controls through getIssueSearch and stores them on the existing query or passes them to
 * createQuery. isChanged relies on the listChanged flag, which internalRefreshView clears, and on
 * the tracked text fields comparing their text with their original text.
 */
package syrelor.client.view.widgets.tray;

import syrelor.client.controller.TrackerSession;
import syrelor.client.view.tray.TrackerTraySession;
import syrelor.client.view.widgets.list.ImportanceList;
import syrelor.client.view.widgets.list.IterationList;
import syrelor.client.view.widgets.list.ProjectTreeList;
import syrelor.client.view.widgets.list.StateList;
import syrelor.client.view.widgets.list.TypeList;
import syrelor.client.view.widgets.list.UrgencyList;
import syrelor.client.view.widgets.list.UserList;
import syrelor.data.SystemConfiguration;
import syrelor.data.TrackerDataObject;
import syrelor.data.access.Permission;
import syrelor.data.id.RecordID;
import syrelor.data.record.Importance;
import syrelor.data.record.Query;
import syrelor.data.record.Record;
import syrelor.data.record.State;
import syrelor.data.record.Urgency;
import syrelor.data.search.IssueSearch;
import syrelor.data.search.ProjectSearch;
import syrelor.data.search.StateSearch;
import syrelor.swing.JLabeledComponent;
import syrelor.swing.JTrackedTextField;
import syrelor.swing.SwingUtil;
import syrelor.swing.TrayBorderFactory;
import syrelor.util.ColorTableManager;
import syrelor.util.CommonString;
import syrelor.util.SafeGUI;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class SearchPanel
    extends RecordPanel
{
    /**
     * Both sessions come from singletons; transient keeps them out of the panel's serialized form.
     */
    private transient TrackerSession     session     =TrackerSession.getInstance();
    private transient TrackerTraySession traySession =TrackerTraySession.getInstance();

    private JPanel queryPanel;

    /**
     * Set by any list selection event and cleared at the end of internalRefreshView. The lists
     * keep no original selection, so this flag is the only way a list edit counts as a change in
     * isChanged.
     */
    private boolean listChanged=false;

    /**
     * Tracked fields compare their current text with the text given to setOriginalText, which
     * isChanged reads through isTextChanged.
     */
    private JTrackedTextField queryNameField;
    private JTrackedTextField searchField;
    private JTabbedPane       tabbedPane;

    private ProjectTreeList  projectList;
    private TypeList         typeList;
    private StateList        stateList;
    private UserList         userList;
    private IterationList    iterationList;
    private ImportanceList   priorityList;
    private UrgencyList      urgencyList;

    private JLabeledComponent labeledProjects;
    private JLabeledComponent labeledIterations;
    private JLabeledComponent labeledUsers;
    private JLabeledComponent labeledStates;
    private JLabeledComponent labeledPriorities;
    private JLabeledComponent labeledUrgencies;
    private JLabeledComponent labeledTypes;

    public SearchPanel()
    {
        super();
    }

    @Override
    protected void internalInitializeContent()
    {
        // Every widget field is assigned here, so each one is null until this method has run.
        queryPanel     =new JPanel(new GridBagLayout());
        queryNameField =new JTrackedTextField();
        searchField    =new JTrackedTextField();
        tabbedPane     =new JTabbedPane();

        projectList  =new ProjectTreeList();
        typeList     =new TypeList();
        stateList    =new StateList();
        userList     =new UserList();
        iterationList=new IterationList();
        priorityList =new ImportanceList();
        urgencyList  =new UrgencyList();

        JLabeledComponent labeledQueryName   =new JLabeledComponent<>(CommonString.LABEL_QUERY_NAME.text()         ,queryNameField      ,3);
        JLabeledComponent labeledSearchField =new JLabeledComponent<>(CommonString.LABEL_QUERY_SEARCH_STRING.text(),searchField         ,3);

            // Aligning the labels and matching the field sizes makes the name and search-text
            // fields start and end at the same x positions.
            JLabeledComponent.alignLabels(new JLabeledComponent[] { labeledQueryName,labeledSearchField });
            JLabeledComponent.matchSizes (new Component [] { queryNameField,searchField },true);

        labeledProjects    =new JLabeledComponent(CommonString.LABEL_QUERY_PROJECTS.text()   ,new JScrollPane(projectList)  ,1);
        labeledIterations  =new JLabeledComponent(CommonString.LABEL_QUERY_ITERATIONS.text() ,new JScrollPane(iterationList),1);
        labeledUsers       =new JLabeledComponent(CommonString.LABEL_QUERY_USERS.text()      ,new JScrollPane(userList)     ,1);
        labeledStates      =new JLabeledComponent(CommonString.LABEL_QUERY_STATES.text()     ,new JScrollPane(stateList)    ,1);
        labeledPriorities  =new JLabeledComponent(CommonString.LABEL_QUERY_PRIORITIES.text() ,new JScrollPane(priorityList) ,1);
        labeledUrgencies   =new JLabeledComponent(CommonString.LABEL_QUERY_URGENCIES.text()  ,new JScrollPane(urgencyList)  ,1);
        labeledTypes       =new JLabeledComponent(CommonString.LABEL_QUERY_TYPES.text()      ,new JScrollPane(typeList)     ,1);

        // Each list cell gets the same 50x50 preferred size. With equal weights, GridBag then
        // splits the spare width evenly, instead of sizing columns by how long the list contents
        // are.
        labeledProjects.setPreferredSize  (new Dimension(50,50));
        labeledTypes.setPreferredSize     (labeledProjects.getPreferredSize());
        labeledStates.setPreferredSize    (labeledProjects.getPreferredSize());
        labeledUsers.setPreferredSize     (labeledProjects.getPreferredSize());
        labeledPriorities.setPreferredSize(labeledProjects.getPreferredSize());
        labeledIterations.setPreferredSize(labeledProjects.getPreferredSize());
        labeledUrgencies.setPreferredSize (labeledProjects.getPreferredSize());

        // The first tab (classification) places types, states, priorities and urgencies in columns
        // 1 to 4 of a single row, all stretched in both directions.
        JPanel tab1Panel=new JPanel(new GridBagLayout());
            tab1Panel.setOpaque(false);

            tab1Panel.add(labeledTypes      ,new GridBagConstraints(1,1,1,1,1.0,1.0,GridBagConstraints.CENTER,GridBagConstraints.BOTH,new Insets(1,3,1,3),2,2));
            tab1Panel.add(labeledStates     ,new GridBagConstraints(2,1,1,1,1.0,1.0,GridBagConstraints.CENTER,GridBagConstraints.BOTH,new Insets(1,3,1,3),2,2));
            tab1Panel.add(labeledPriorities ,new GridBagConstraints(3,1,1,1,1.0,1.0,GridBagConstraints.CENTER,GridBagConstraints.BOTH,new Insets(1,3,1,3),2,2));
            tab1Panel.add(labeledUrgencies  ,new GridBagConstraints(4,1,1,1,1.0,1.0,GridBagConstraints.CENTER,GridBagConstraints.BOTH,new Insets(1,3,1,3),2,2));

        // The second tab (assignment) places projects, users and iterations side by side in the
        // same way.
        JPanel tab2Panel=new JPanel(new GridBagLayout());
            tab2Panel.setOpaque(false);

            tab2Panel.add(labeledProjects  ,new GridBagConstraints(1,1,1,1,1.0,1.0,GridBagConstraints.CENTER,GridBagConstraints.BOTH,new Insets(1,3,1,3),2,2));
            tab2Panel.add(labeledUsers     ,new GridBagConstraints(2,1,1,1,1.0,1.0,GridBagConstraints.CENTER,GridBagConstraints.BOTH,new Insets(3,3,3,3),2,2));
            tab2Panel.add(labeledIterations,new GridBagConstraints(3,1,1,1,1.0,1.0,GridBagConstraints.CENTER,GridBagConstraints.BOTH,new Insets(1,3,1,3),2,2));

        tabbedPane.setTabPlacement(JTabbedPane.TOP);
        tabbedPane.add(tab1Panel,CommonString.TAB_QUERY_CLASSIFICATION.text());
        tabbedPane.add(tab2Panel,CommonString.TAB_QUERY_ASSIGNMENT.text());

        // The name row spans two grid columns and the search row only one. The tabbed pane spans
        // both columns and takes all the vertical weight, so only the lists grow when the panel is
        // resized.
        queryPanel.add(labeledQueryName ,new GridBagConstraints(0,0,2,1,1.0,0.0,GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL,new Insets(1,3,1,3),2,2));
        queryPanel.add(labeledSearchField,new GridBagConstraints(0,1,1,1,1.0,0.0,GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL,new Insets(1,3,1,3),2,2));
        queryPanel.add(tabbedPane       ,new GridBagConstraints(0,2,2,1,1.0,1.0,GridBagConstraints.CENTER,GridBagConstraints.BOTH      ,new Insets(1,3,1,3),2,2));

        add(queryPanel,new GridBagConstraints(0,3,1,1,1.0,1.0,GridBagConstraints.CENTER,GridBagConstraints.BOTH,new Insets(0,0,0,0),0,0));

        queryPanel.setBackground(ColorTableManager.Colors.SEARCH_BACKGROUND.color());
        queryPanel.setBorder    (TrayBorderFactory.createBorder(ColorTableManager.Colors.SEARCH_SHADE.color()));

        // The main panel and tabbed pane are handed to the base class before the default buttons
        // are added.
        setMainPanel(queryPanel);
        setTabbedPane(tabbedPane);
        addDefaultButtons();

        // One listener is shared by both text fields, and all three document events go to
        // updateView. It does not touch listChanged, because the tracked fields report their own
        // changes.
        DocumentListener documentListener=new DocumentListener()
                                          {
                                              @Override
                                              public void insertUpdate(DocumentEvent e)
                                              {
                                                  updateView();
                                              }

                                              @Override
                                              public void removeUpdate(DocumentEvent e)
                                              {
                                                  updateView();
                                              }

                                              @Override
                                              public void changedUpdate(DocumentEvent e)
                                              {
                                                  updateView();
                                              }
                                          };

        queryNameField.getDocument().addDocumentListener(documentListener);
        searchField.getDocument().addDocumentListener(documentListener);

        // Shared by all seven lists. It sets listChanged before calling updateView, so the button
        // update in that same pass already sees the change. It fires on every selection event,
        // including programmatic ones made while loading a query.
        ListSelectionListener listSelectionListener=new ListSelectionListener()
                                                    {
                                                        @Override
                                                        public void valueChanged(ListSelectionEvent e)
                                                        {
                                                            listChanged=true;
                                                            updateView();
                                                        }
                                                    };

        projectList.addListSelectionListener(listSelectionListener);
        typeList.addListSelectionListener(listSelectionListener);
        stateList.addListSelectionListener(listSelectionListener);
        userList.addListSelectionListener(listSelectionListener);
        iterationList.addListSelectionListener(listSelectionListener);
        priorityList.addListSelectionListener(listSelectionListener);
        urgencyList.addListSelectionListener(listSelectionListener);

        queryPanel.setOpaque(false);
    }

    @Override
    protected void internalRefreshView()
    {
        // The query and configuration are read before the widget updates. A null query means the
        // panel shows a new, unsaved query.
        final Query                   query =session.getQuery(getRecordID());
        final SystemConfiguration config=session.getConfiguration();

        SafeGUI.run(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // Only the project, iteration, priority, state and urgency lists
                            // depend on feature flags; the type and user lists are always shown.
                            labeledProjects.setVisible(config.useFeatureProjects());
                            labeledIterations.setVisible(config.useFeatureIterations());
                            labeledPriorities.setVisible(config.useIssueImportance());
                            labeledStates.setVisible(config.useIssueStates());
                            labeledUrgencies.setVisible(config.useIssueUrgency());

                            // The user, project and iteration lists each receive an extra
                            // "<Unassigned>" entry label alongside the session's records.
                            userList.setUserList(session.getUserList(),"<Unassigned>");

                            ProjectSearch projectSearch=new ProjectSearch();

                            projectList.setProjectList(session.getProjectList(projectSearch),"<Unassigned>");
                            iterationList.setIterationList(session.getIterationList(),"<Unassigned>");

                            // States are deduplicated by name, keeping the order of first
                            // occurrence. For example, three state records named Open, Closed and
                            // Open give the entries Open and Closed. Because contains is a linear
                            // scan, the loop costs quadratic time in the number of states.
                            List<RecordID > statesIDs=session.getStateList(new StateSearch());
                            List<String>    states   =new ArrayList<>();

                            for (RecordID statesID : statesIDs)
                                {
                                    State statesRecord=session.getState(statesID);

                                    if (!states.contains(statesRecord.getName())) states.add(statesRecord.getName());
                                }
                            stateList.setStateList(states.toArray(new String[states.size()]));

                            // Issue types come first, then project types, combined into one
                            // selectable list.
                            List<TrackerDataObject.Type> types=new ArrayList<>();

                            types.addAll(Arrays.asList(session.getAvailableIssueTypes()));
                            types.addAll(Arrays.asList(session.getAvailableProjectTypes()));

                            typeList.setTypeList(types.toArray(new TrackerDataObject.Type[types.size()]));
                            // Importances are listed in a fixed order from highest to lowest, five
                            // levels.
                            priorityList.setImportanceList(new Importance[]
                                                           { Importance.HIGHEST
                                                            ,Importance.HIGH
                                                            ,Importance.NORMAL
                                                            ,Importance.LOW
                                                            ,Importance.LOWEST
                                                           });
                            // Urgencies are listed in a fixed order from soonest to latest, six
                            // levels.
                            urgencyList.setUrgencyList(new Urgency[]
                                                       { Urgency.SOONEST
                                                        ,Urgency.SOONER
                                                        ,Urgency.SOON
                                                        ,Urgency.NORMAL
                                                        ,Urgency.LATE
                                                        ,Urgency.LATEST
                                                       });
                        }
                    });

        // Existing query: the controls are loaded from its stored search, and each control's
        // editability follows per-field write access.
        if (query!=null)
            {
                // The access object for the query's ID is attached first, so the canWriteField
                // calls below can answer for each field.
                query.setTrackerDataObjectAccess(session.getAccess(query.getID()));
                setRecordLabel(query.getType().string().text());
                SafeGUI.run(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    // The panel is shown for an existing query regardless of the
                                    // create permission. Editing is then limited field by field.
                                    queryPanel.setVisible(true);

                                    IssueSearch issueSearch=query.getIssueSearch();

                                    searchField.setText             (issueSearch.getSearchText());
                                    userList.setSelectedUsers       (issueSearch.getUsers());
                                    projectList.setSelectedProjects (issueSearch.getProjects());
                                    iterationList.setSelectedIterations(issueSearch.getIterations());
                                    stateList.setSelectedStates     (issueSearch.getStates());
                                    typeList.setSelectedTypes       (issueSearch.getTypes());
                                    priorityList.setSelectedImportances(issueSearch.getImportances());
                                    urgencyList.setSelectedUrgencies(issueSearch.getUrgencies());

                                    queryNameField.setText(query.getName());
                                    searchField.setText(issueSearch.getSearchText());

                                    // Originals are set after the text, so freshly loaded fields
                                    // report isTextChanged as false until the user edits them.
                                    queryNameField.setOriginalText(query.getName());
                                    searchField.setOriginalText(issueSearch.getSearchText());

                                    // Each control is enabled only if its matching query field is
                                    // writable. The name control uses the generic record-name
                                    // field.
                                    queryNameField.setEnabled(query.canWriteField(Record.RECORD_NAME));
                                    searchField.setEnabled   (query.canWriteField(Query.QUERY_SEARCH_TEXT));
                                    userList.setEnabled      (query.canWriteField(Query.QUERY_USER_IDS));
                                    projectList.setEnabled   (query.canWriteField(Query.QUERY_PROJECT_IDS));
                                    iterationList.setEnabled (query.canWriteField(Query.QUERY_ITERATION_IDS));
                                    stateList.setEnabled     (query.canWriteField(Query.QUERY_STATES));
                                    typeList.setEnabled      (query.canWriteField(Query.QUERY_TYPES));
                                    priorityList.setEnabled  (query.canWriteField(Query.QUERY_IMPORTANCES));
                                    urgencyList.setEnabled   (query.canWriteField(Query.QUERY_URGENCIES));
                                }
                            });
            }
        else
            {
                // New query: the create permission decides both whether the panel is visible and
                // whether every control is enabled.
                final boolean canCreateQuery=session.hasCurrentPermission(Permission.CREATE_QUERIES);

                setRecordLabel(CommonString.LABEL_QUERY_NEW.text());
                SafeGUI.run(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    queryPanel.setVisible(canCreateQuery);

                                    // A fresh IssueSearch supplies the selections for every list,
                                    // and both text fields are emptied along with their originals.
                                    IssueSearch issueSearch=new IssueSearch();

                                    userList.setSelectedUsers       (issueSearch.getUsers());
                                    projectList.setSelectedProjects (issueSearch.getProjects());
                                    iterationList.setSelectedIterations(issueSearch.getIterations());
                                    stateList.setSelectedStates     (issueSearch.getStates());
                                    typeList.setSelectedTypes       (issueSearch.getTypes());
                                    priorityList.setSelectedImportances(issueSearch.getImportances());
                                    urgencyList.setSelectedUrgencies(issueSearch.getUrgencies());

                                    queryNameField.setText("");
                                    searchField.setText("");

                                    queryNameField.setOriginalText("");
                                    searchField.setOriginalText("");

                                    queryNameField.setEnabled(canCreateQuery);
                                    searchField.setEnabled   (canCreateQuery);
                                    userList.setEnabled      (canCreateQuery);
                                    projectList.setEnabled   (canCreateQuery);
                                    iterationList.setEnabled (canCreateQuery);
                                    stateList.setEnabled     (canCreateQuery);
                                    typeList.setEnabled      (canCreateQuery);
                                    priorityList.setEnabled  (canCreateQuery);
                                    urgencyList.setEnabled   (canCreateQuery);
                                }
                            });
            }

        // The flag is cleared after the loading is scheduled, so loaded selections are not counted
        // as user edits.
        listChanged=false;
    }

    @Override
    protected void internalLayoutView()
    {

    }

    @Override
    protected void internalUpdateView()
    {
        // The only reaction to an edit is recomputing the enabled state of the buttons.
        updateButtons();
    }

    @Override
    protected void internalOnFocus()
    {
        // Focus goes to the name field, which is the one field isDataValid requires.
        queryNameField.requestFocus();
    }

    /**
     * Existing query: the name and the current search are copied onto it and saved through the
     * session. Otherwise createQuery returns a new ID, and setRecordID switches the panel to edit
     * that record. Either way, refreshView then reloads from the session, which resets the
     * originals and listChanged. The special argument is unused.
     */
    @Override
    protected void internalOnSave(boolean special)
    {
        Query query=session.getQuery(getRecordID());

        if (query!=null)
            {
                query.setName(queryNameField.getText());
                query.setIssueSearch(getIssueSearch());

                session.saveRecord(query);
            }
        else
            {
                String queryName=queryNameField.getText();

                setRecordID(session.createQuery(queryName,getIssueSearch()));

                updateView();
            }

        refreshView();
    }

    @Override
    protected void internalOnNew(boolean special)
    {
        newRecord();
    }

    /**
     * Create goes through the inherited onSave, so the null-query branch of internalOnSave does
     * the creation.
     */
    @Override
    protected void internalOnCreate(boolean special)
    {
        onSave(special);
    }

    /**
     * Does nothing without a record ID. Deletion only happens when the confirmation dialog returns
     * YES; NO, cancel or closing the dialog leave the record alone. The delete goes through the
     * tray session, after which the panel switches to a blank new record.
     */
    @Override
    protected void internalOnDelete(boolean special)
    {
        if (getRecordID()!=null)
            {
                if (JOptionPane.showConfirmDialog(this,SwingUtil.createWrappedText(CommonString.MESSAGE_QUERY_CONFIRM_DELETE.text()))==JOptionPane.YES_OPTION)
                    {
                        traySession.deleteRecord(getRecordID());

                        newRecord();
                    }
            }
    }

    /**
     * Clearing is the same as reloading: unsaved edits are discarded by reading the record from
     * the session again.
     */
    @Override
    protected void internalOnClear(boolean special)
    {
        onReload(special);
    }

    @Override
    protected void internalOnReload(boolean special)
    {
        refreshView();
    }

    @Override
    public void updateButtons()
    {
        isChanged();

        super.updateButtons();
    }

    /**
     * Returns true if any list selection event has fired since the last refresh, or if either text
     * field differs from its original. For example, typing a character and deleting it again
     * leaves a field unchanged. Picking a list item and then unpicking it still counts as changed
     * until the next refresh.
     */
    @Override
    public boolean isChanged()
    {
        boolean changed;

        changed=false;

        changed=changed || listChanged;
        changed=changed || queryNameField.isTextChanged();
        changed=changed || searchField.isTextChanged();

        return(changed);
    }

    /**
     * Builds a new IssueSearch from the current state of every control. The query name is not
     * included; callers set it separately.
     */
    public IssueSearch getIssueSearch()
    {
        IssueSearch search=new IssueSearch();

        search.setSearchText   (searchField.getText());
        search.setProjects     (projectList.getSelectedRecords());
        search.setIterations   (iterationList.getSelectedRecords());
        search.setUsers        (userList.getSelectedRecords());
        search.setStates       (stateList.getSelectedStates());
        search.setImportances  (priorityList.getSelectedImportances());
        search.setUrgencies    (urgencyList.getSelectedUrgencies());
        search.setTypes        (typeList.getSelectedTypes());

        return(search);
    }

    /**
     * Only the name is required, and any non-empty text passes, so a single space (length 1) is
     * valid. The search text and all lists may be left empty.
     */
    @Override
    public boolean isDataValid()
    {
        boolean valid=true;

        valid=valid && queryNameField.getText().length()>0;

        return(valid);
    }

    /**
     * Depends only on the EDIT_QUERIES permission, not on the current record or its per-field
     * access.
     */
    @Override
    public boolean canSave()
    {
        boolean canEditQuery=session.hasCurrentPermission(Permission.EDIT_QUERIES);

        return(canEditQuery);
    }

    /**
     * Depends only on the CREATE_QUERIES permission, the same check that gates the new-query
     * controls in internalRefreshView.
     */
    @Override
    public boolean canCreate()
    {
        boolean canCreateQuery=session.hasCurrentPermission(Permission.CREATE_QUERIES);

        return(canCreateQuery);
    }

    /**
     * Depends only on the DELETE_QUERIES permission. internalOnDelete additionally requires a
     * record ID.
     */
    @Override
    public boolean canDelete()
    {
        boolean canDeleteQuery=session.hasCurrentPermission(Permission.DELETE_QUERIES);

        return(canDeleteQuery);
    }
}
