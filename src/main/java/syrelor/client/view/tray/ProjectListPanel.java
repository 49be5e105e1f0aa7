package syrelor.client.view.tray;

import syrelor.client.controller.TrackerSession;
import syrelor.client.view.widgets.RecordTree;
import syrelor.client.view.widgets.list.ProjectTree;
import syrelor.client.view.widgets.tray.ProjectPanel;
import syrelor.data.access.Permission;
import syrelor.data.id.RecordID;
import syrelor.data.record.Project;
import syrelor.data.record.State;
import syrelor.data.search.ProjectSearch;
import syrelor.data.search.RecordSearch;
import syrelor.swing.JLabeledComponent;
import syrelor.swing.TrayBorderFactory;
import syrelor.util.ColorTableManager;
import syrelor.util.CommonString;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JCheckBox;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.tree.TreePath;

/**
 * Acts as a display wrapper for project lists and project parts
 */
public class ProjectListPanel extends RecordListPanel
{
    protected JTextField textFilter;

    protected JCheckBox showClosed;

    protected ProjectTree projectTreeList;

    public ProjectListPanel()
    {
        super(new ProjectTree(), new JPanel(), new ProjectPanel());
    }

    @Override
    protected void internalInitializeContent()
    {
        // get and setup the filter panel
        JPanel panel = (JPanel)getFilterPanel();

        // get the typed list
        projectTreeList = (ProjectTree)getRecordList();

        // add listeners
        projectTreeList.addMouseListener(popupListener);

        panel.setLayout(new GridBagLayout());

        textFilter = new JTextField();

        JLabeledComponent labeledTextFilter =  new JLabeledComponent<JTextField>(CommonString.LABEL_PROJECT_TEXT_FILTER.text(), textFilter, 3);

        // Every insert, removal or attribute change in the filter text triggers a full updateView,
        // so each keystroke re-filters the tree.
        DocumentListener documentListener = new DocumentListener()
        {
            public void insertUpdate(DocumentEvent e)
            {
                updateView();
            }

            public void removeUpdate(DocumentEvent e)
            {
                updateView();
            }

            public void changedUpdate(DocumentEvent e)
            {
                updateView();
            }
        };

        textFilter.getDocument().addDocumentListener(documentListener);

        showClosed = new JCheckBox();

        // default selected
        showClosed.setSelected(true);

        showClosed.setText(CommonString.LABEL_PROJECT_SHOW_CLOSED.text());
        showClosed.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                updateView();
            }
        });

        // set opaque so the background color show through
        showClosed.setOpaque(false);

        // add gui controls after initialization events to prevent preliminary events
        panel.add(labeledTextFilter, new GridBagConstraints
           (1, 1, 1, 1, 1.0, 0.0,
           GridBagConstraints.EAST,
           GridBagConstraints.BOTH,
           new Insets(3, 3, 0, 3), 2, 2));

        panel.add(showClosed, new GridBagConstraints
           (1, 2, 1, 1, 0.0, 0.0,
           GridBagConstraints.EAST,
           GridBagConstraints.NONE,
           new Insets(0, 3, 3, 3), 2, 2));

        // set the opaque so our background is displayed
        panel.setOpaque(false);

        // set color and border
        panel.setBackground(ColorTableManager.Colors.PROJECT_SHADE.color());
        panel.setBorder(TrayBorderFactory.createBorder(ColorTableManager.Colors.PROJECT_BACKGROUND.color()));

        // reset so the size of the slidable component is updated
        getFilterSlidingArea().resetSlidableSize();
    }

    /**
     * handlePopup runs on click, press and release. The popup trigger flag is set on a different
     * one of these events depending on the platform.
     */
    private transient MouseListener popupListener = new MouseListener()
    {
        /*
        * implements java.awt.event.MouseListener
        */
        public void mouseClicked(MouseEvent e)
        {
            handlePopup(e);
        }

        public void mouseEntered(MouseEvent e) {}
        public void mouseExited(MouseEvent e) {}
        public void mousePressed(MouseEvent e)
        {
            // the pressend event on windows is trigger
            handlePopup(e);
        }

        public void mouseReleased(MouseEvent e)
        {
            // the pressend event on windows is trigger
            handlePopup(e);
        }

        /**
     * Handles popup menu event
     *
     * @param e the mouse event to handle
     *
     * @return true for a menu event handled, false if nothing handled
     */
        public boolean handlePopup(MouseEvent e)
        {
            if(e.isPopupTrigger())
            {
                // The cast assumes this listener is attached only to a RecordTree, as
                // projectTreeList is.
                RecordTree recordTree = (RecordTree)e.getSource();

                TreePath path = recordTree.getPathForLocation((int)e.getPoint().getX(),
                                                               (int)e.getPoint().getY());

                int clickRow = recordTree.getRowForPath(path);

                // A negative row means the click did not land on a row. Then no menu is shown and
                // the event is reported as not handled.
                if(clickRow >= 0)
                {
                    // The selection is replaced by the clicked path only when the clicked row
                    // differs from the selected row. This way the menu applies to the row under
                    // the mouse.
                    int selectedRow = recordTree.getRowForPath(recordTree.getSelectionPath());

                    // hangle multiselection path with popup menu
                    if(clickRow != selectedRow)
                        recordTree.getSelectionModel().setSelectionPath(path);

                    Object node = recordTree.getPathForRow(clickRow).getLastPathComponent();

                    // A null ID marks a node that is not a record. No menu is shown, but the event
                    // still counts as handled.
                    RecordID recordID = recordTree.getRecordTreeTableModel().getRecordID(node);

                    // if parent record
                    if(recordID != null)
                    {
                        //
                        // if parent node then add expand/collapse options
                        JPopupMenu menu = new JPopupMenu();

                        // Expand and collapse items are added only for nodes with children. A
                        // record without children still has its empty menu shown.
                        int childCount = recordTree.getRecordTreeTableModel().getChildCount(node);

                        if(childCount > 0)
                        {
                            // expand all
                            Action expandAllAction = new AbstractAction(CommonString.MENU_TREE_EXPAND_ALL.menuText())
                            {
                                // clickRow is the row index at the time the menu was built, and
                                // the action uses that index as is.
                                public void actionPerformed(ActionEvent e)
                                {
                                    // expand below row
                                    recordTree.expandBelowRow(clickRow);
                                }
                            };

                            JMenuItem expandItem = new JMenuItem(expandAllAction);

                            // The mnemonic is set only when the string defines one.
                            if(CommonString.MENU_TREE_EXPAND_ALL.mnemonic() != null)
                                expandItem.setMnemonic(CommonString.MENU_TREE_EXPAND_ALL.mnemonic());

                            // add expand menu item
                            menu.add(expandItem);

                            // collapse all
                            Action collapseAllAction = new AbstractAction(CommonString.MENU_TREE_COLLAPSE_ALL.menuText())
                            {
                                public void actionPerformed(ActionEvent e)
                                {
                                    // collapse below row
                                    recordTree.collapseBelowRow(clickRow);
                                }
                            };

                            JMenuItem collapseItem = new JMenuItem(collapseAllAction);

                            if(CommonString.MENU_TREE_COLLAPSE_ALL.mnemonic() != null)
                                collapseItem.setMnemonic(CommonString.MENU_TREE_COLLAPSE_ALL.mnemonic());

                            // add collapse menu item
                            menu.add(collapseItem);
                        }

                        // show the menu
                        menu.show(e.getComponent(), e.getX(), e.getY());
                    }

                    // signal menu event handled
                    return true;
                }
            }

            // signal not handled
            return false;
        }
    };

    @Override
    protected boolean canCreateRecord()
    {
        boolean canCreateProject =
            TrackerSession.getInstance().hasCurrentPermission(Permission.CREATE_PROJECTS);

        return canCreateProject;
    }

    @Override
    protected String getNewRecordButtonText()
    {
        return CommonString.BUTTON_PROJECT_NEW.text();
    }

    /**
     * Non-root projects are included. With show-closed unchecked, only states whose purpose is
     * PREPARE or OPEN, across all available project types, are searched.
     */
    @Override
    protected RecordSearch getRecordSearch()
    {
        ProjectSearch projectSearch = new ProjectSearch();

        // set to find non root projects
        projectSearch.setRootOnly(false);

        if(!showClosed.isSelected())
        {
            List<String> projectStateList =
                TrackerSession.getInstance().getStates(
                    TrackerSession.getInstance().getAvailableProjectTypes(),
                    new State.Purpose[] {State.Purpose.PREPARE, State.Purpose.OPEN});

            projectSearch.setStates(projectStateList);
        }

        return projectSearch;
    }

    @Override
    protected Class getRecordClass()
    {
        return Project.class;
    }

    /**
     * The state and text filters must be set on the tree before super.internalUpdateView runs.
     * hasNodes is read first, so expandAll runs only when the tree was empty before the update;
     * later updates leave the user's expansion alone.
     */
    @Override
    protected void internalUpdateView()
    {
        // find out if the record list has nodes to proceed so we may later
        // invoke expand all to match older functionality
        boolean hasNodes =
            projectTreeList.getRecordTreeTableModel().getChildCount(projectTreeList.getModel().getRoot()) > 0;

        // create the filter search and notify the tree list
        ProjectSearch filterSearch = null;

        if(!showClosed.isSelected())
        {
            // Same PREPARE/OPEN state list as getRecordSearch, applied here as the tree's filter.
            // With show-closed checked the filter stays null, meaning no state filter.
            List<String> projectStateList =
                TrackerSession.getInstance().getStates(
                    TrackerSession.getInstance().getAvailableProjectTypes(),
                    new State.Purpose[] {State.Purpose.PREPARE, State.Purpose.OPEN});

            // create search and set states
            filterSearch = new ProjectSearch();
            filterSearch.setStates(projectStateList);
        }

        // set tree list projec search filter
        projectTreeList.setProjectSearchFilter(filterSearch);

        // set tree list text filter
        projectTreeList.setTextFilter(textFilter.getText());

        // call super update with filters in place
        super.internalUpdateView();

        // if a list node has been added them expand all
        if(!hasNodes)
            projectTreeList.expandAll();
    }

    /** @inheritDoc */
    @Override
    public void onNewRecord()
    {
        // save the selected project
        RecordID recordID = getRecordList().getSelectedRecord();

        // always call super to create the project panel
        super.onNewRecord();

        ((ProjectPanel)getRecordPanel()).setSelectedParentProject(recordID);
    }
}
