/*
 * Builds the menu bar of the framed window with File, Edit, Window, Admin and Help menus, whose
 * items reuse the actions of a TrayMenu made for the same view. The item helper gives each menu or
 * item its menu text and optional mnemonic. The Admin menu is shown only with at least one of four
 * edit permissions, and updateView keeps its administration check box in step with whether the
 * view shows the administration tab.
 */
package syrelor.client.view.tray.menu;

import syrelor.client.controller.TrackerSession;
import syrelor.client.view.tray.TrayViewPanel;
import syrelor.data.access.Permission;
import syrelor.util.CommonString;

import javax.swing.AbstractButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

/**
 * SyreLor simple tasks and issue tracking program.
 * Main menu
 *
 * Menu bar of the framed window, offering the tray menu's actions.
 */
@SuppressWarnings("serial")
public class MainMenu extends JMenuBar
{
    private TrayViewPanel view;

    private JMenu adminMenu;

    private JCheckBoxMenuItem administrationItem;

    public MainMenu(TrayViewPanel view)
    {
        this.view = view;
        // The menu bar takes its actions from this TrayMenu, so both menus run the same actions
        // for this view.
        TrayMenu actions = new TrayMenu(view);
        TrackerSession session = TrackerSession.getInstance();

        JMenu fileMenu = item(new JMenu(), CommonString.MENU_FILE);
        fileMenu.add(item(new JMenuItem(actions.quitAction), CommonString.MENU_MAIN_QUIT));
        JMenu editMenu = item(new JMenu(), CommonString.MENU_EDIT);
        editMenu.add(item(new JMenuItem(actions.clearCacheAction), CommonString.MENU_MAIN_CLEAR_CACHE));
        JMenu windowMenu = item(new JMenu(), CommonString.MENU_WINDOW);
        windowMenu.add(item(new JMenuItem(actions.frameAction), CommonString.MENU_MAIN_TOGGLE_FRAME));
        adminMenu = item(new JMenu(), CommonString.MENU_MAIN_ADMIN);
        // The configuration item appears only with that permission; its text is set after adding,
        // replacing the action's name with the tab title and an ellipsis.
        if (session.hasCurrentPermission(Permission.EDIT_SYSTEM_CONFIGURATION))
            adminMenu.add(new JMenuItem(actions.configAction)).setText(CommonString.TAB_MAIN_CONFIGURATION.text() + "...");
        // The check box state is set from the view in updateView.
        administrationItem = item(new JCheckBoxMenuItem(actions.administrationAction), CommonString.MENU_MAIN_ADMINISTRATION);
        adminMenu.add(administrationItem);
        // The Admin menu shows when any one of these four permissions is held.
        adminMenu.setVisible(session.hasCurrentPermission(Permission.EDIT_SYSTEM_CONFIGURATION)
            || session.hasCurrentPermission(Permission.EDIT_ROLES)
            || session.hasCurrentPermission(Permission.EDIT_MESSAGE_TEMPLATES)
            || session.hasCurrentPermission(Permission.EDIT_INQUIRIES));
        JMenu helpMenu = item(new JMenu(), CommonString.MENU_HELP);
        helpMenu.add(item(new JMenuItem(actions.tipsAction), CommonString.MENU_MAIN_TIP));
        helpMenu.add(item(new JMenuItem(actions.updateAction), CommonString.MENU_MAIN_UPDATE));
        helpMenu.addSeparator();
        helpMenu.add(item(new JMenuItem(actions.aboutAction), CommonString.MENU_MAIN_ABOUT));

        add(fileMenu);
        add(editMenu);
        add(windowMenu);
        add(adminMenu);
        add(helpMenu);
    }

    /**
     * Returns the same button type it was given, so a menu or check box item can be built and
     * stored in one expression.
     */
    private static <T extends AbstractButton> T item(T item, CommonString text)
    {
        item.setText(text.menuText());
        if (text.mnemonic() != null)
            item.setMnemonic(text.mnemonic());
        return item;
    }

    public void updateView()
    {
        // Should be called after the administration tab is shown or hidden, so the check mark
        // matches the view.
        administrationItem.setSelected(view.isAdministrationTabVisible());
    }
}
