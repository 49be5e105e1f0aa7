/*
 * Builds the tray's main popup: window frame toggle, cache clearing, tips, update check, an
 * optional admin submenu, about, and quit. Every action is created without a name, and the
 * constructor sets text and mnemonics from CommonString on each item. The admin submenu is added
 * only when the session grants configuration or other administration permissions. Most actions go
 * to the TrackerTray, TrackerSession and LocalSettings singletons; only the administration toggle
 * uses the TrayViewPanel passed in.
 */
package syrelor.client.view.tray.menu;

import syrelor.client.UpdateChecker;
import syrelor.client.controller.LocalSettings;
import syrelor.client.controller.TrackerSession;
import syrelor.client.view.ConfigurationDialog;
import syrelor.client.view.TipOfTheDayDialog;
import syrelor.client.view.tray.AboutPanel;
import syrelor.client.view.tray.TrackerTray;
import syrelor.client.view.tray.TrayViewPanel;
import syrelor.data.access.Permission;
import syrelor.util.CommonString;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * Provides a menu for tray controls.
 */
@SuppressWarnings("serial")
public class TrayMenu extends JPopupMenu {

  /**
   * Only the administration toggle action uses this panel.
   */
  private TrayViewPanel view;

  public TrayMenu(TrayViewPanel view) {
    this.view = view;

    JMenuItem frameItem = new JMenuItem(frameAction);
    JMenuItem clearCacheItem = new JMenuItem(clearCacheAction);
    JMenuItem aboutItem = new JMenuItem(aboutAction);
    JMenuItem tipsItem = new JMenuItem(tipsAction);
    JMenuItem updateItem = new JMenuItem(updateAction);
    // A check-box item, so its checked state flips on each click alongside the tab toggle.
    JCheckBoxMenuItem administrationItem = new JCheckBoxMenuItem(administrationAction);
    JMenuItem quitItem = new JMenuItem(quitAction);

    JMenu adminMenu = new JMenu();
    adminMenu.setText(CommonString.MENU_MAIN_ADMIN.menuText());
    if (CommonString.MENU_MAIN_ADMIN.mnemonic() != null) {
      adminMenu.setMnemonic(CommonString.MENU_MAIN_ADMIN.mnemonic());
    }
    frameItem.setText(CommonString.MENU_MAIN_TOGGLE_FRAME.menuText());
    if (CommonString.MENU_MAIN_TOGGLE_FRAME.mnemonic() != null) {
      frameItem.setMnemonic(CommonString.MENU_MAIN_TOGGLE_FRAME.mnemonic());
    }
    clearCacheItem.setText(CommonString.MENU_MAIN_CLEAR_CACHE.menuText());
    if (CommonString.MENU_MAIN_CLEAR_CACHE.mnemonic() != null) {
      clearCacheItem.setMnemonic(CommonString.MENU_MAIN_CLEAR_CACHE.mnemonic());
    }
    tipsItem.setText(CommonString.MENU_MAIN_TIP.menuText());
    if (CommonString.MENU_MAIN_TIP.mnemonic() != null) {
      tipsItem.setMnemonic(CommonString.MENU_MAIN_TIP.mnemonic());
    }
    updateItem.setText(CommonString.MENU_MAIN_UPDATE.menuText());
    if (CommonString.MENU_MAIN_UPDATE.mnemonic() != null) {
      updateItem.setMnemonic(CommonString.MENU_MAIN_UPDATE.mnemonic());
    }
    administrationItem.setText(CommonString.MENU_MAIN_ADMINISTRATION.menuText());
    if (CommonString.MENU_MAIN_ADMINISTRATION.mnemonic() != null) {
      administrationItem.setMnemonic(CommonString.MENU_MAIN_ADMINISTRATION.mnemonic());
    }
    aboutItem.setText(CommonString.MENU_MAIN_ABOUT.menuText());
    if (CommonString.MENU_MAIN_ABOUT.mnemonic() != null) {
      aboutItem.setMnemonic(CommonString.MENU_MAIN_ABOUT.mnemonic());
    }
    quitItem.setText(CommonString.MENU_MAIN_QUIT.menuText());
    if (CommonString.MENU_MAIN_QUIT.mnemonic() != null) {
      quitItem.setMnemonic(CommonString.MENU_MAIN_QUIT.mnemonic());
    }

    // Add administration menu
    boolean useAdminMenu = false;
    // The configuration item needs EDIT_SYSTEM_CONFIGURATION, and its label is the configuration
    // tab text followed by "...".
    if (TrackerSession.getInstance().hasCurrentPermission(Permission.EDIT_SYSTEM_CONFIGURATION)) {
      adminMenu.add(new JMenuItem(configAction)).setText(CommonString.TAB_MAIN_CONFIGURATION.text() + "...");
      useAdminMenu = true;
    }
    // Any one of four permissions adds the administration toggle. For example, a user with only
    // EDIT_ROLES gets a submenu holding just that check item, with no separator above it.
    if (TrackerSession.getInstance().hasCurrentPermission(Permission.EDIT_SYSTEM_CONFIGURATION) ||
        TrackerSession.getInstance().hasCurrentPermission(Permission.EDIT_ROLES) ||
        TrackerSession.getInstance().hasCurrentPermission(Permission.EDIT_MESSAGE_TEMPLATES) ||
        TrackerSession.getInstance().hasCurrentPermission(Permission.EDIT_INQUIRIES)
        ) {
      // A separator goes in only when the configuration item is already in the submenu.
      if (useAdminMenu) {
        adminMenu.addSeparator();
      }
      adminMenu.add(administrationItem);
      useAdminMenu = true;
    }

    add(frameItem);
    addSeparator();
    add(clearCacheItem);
    addSeparator();
    add(tipsItem);
    add(updateItem);
    // The submenu is appended only when at least one of the permission checks added an item, so it
    // never shows up empty.
    if (useAdminMenu) {
      addSeparator();
      add(adminMenu);
    }
    addSeparator();
    add(aboutItem);
    addSeparator();
    add(quitItem);
  }

  Action frameAction = new AbstractAction() {
    // Flips the WINDOW_FRAME setting, then saves the window position before initView rebuilds the
    // tray view.
    public void actionPerformed(ActionEvent event) {
      // toggle the current preference
      LocalSettings.putBoolean(LocalSettings.Setting.WINDOW_FRAME, (!LocalSettings.getBoolean(LocalSettings.Setting.
          WINDOW_FRAME)));
      // re-init the view
      TrackerTray.getInstance().saveWindowPosition();
      TrackerTray.getInstance().initView();
    }
  };

  Action clearCacheAction = new AbstractAction() {
    public void actionPerformed(ActionEvent event) {
      // Calls the session's clearCache.
      TrackerSession.getInstance().clearCache();
    }
  };

  Action aboutAction = new AbstractAction() {
    public void actionPerformed(ActionEvent event) {
      // The about panel is opened over the tray's frame.
      AboutPanel.showAboutPanel(TrackerTray.getInstance().getFrame());
    }
  };

  Action configAction = new AbstractAction() {
    public void actionPerformed(ActionEvent event) {
      // Opens the configuration dialog on the session's configuration, over the tray's frame.
      ConfigurationDialog.showConfigurationDialog(TrackerTray.getInstance().getFrame(), TrackerSession.getInstance().
                                                  getConfiguration());
    }
  };

  Action administrationAction = new AbstractAction() {
    public void actionPerformed(ActionEvent event) {
      // Flips the panel's administration tab between shown and hidden, based on its current
      // visibility.
      view.setAdministrationTabVisible(!view.isAdministrationTabVisible());
    }
  };

  Action quitAction = new AbstractAction() {
    public void actionPerformed(ActionEvent event) {
      // Ends the JVM at once with status 0.
      System.exit(0);
    }
  };

  Action tipsAction = new AbstractAction() {
    public void actionPerformed(ActionEvent event) {
      // The tip dialog is created with the tray frame as parent, and no reference to it is kept
      // here.
      new TipOfTheDayDialog(TrackerTray.getInstance().getFrame());
    }
  };

  Action updateAction = new AbstractAction() {
    public void actionPerformed(ActionEvent event) {
      // Runs an update check over the tray frame with false as its second argument. After that,
      // the update check setting is turned on.
      UpdateChecker.performUpdateCheck(TrackerTray.getInstance().getFrame(), false);
      // turn on the update check setting
      LocalSettings.putBoolean(LocalSettings.Setting.USE_UPDATE_CHECK, true);
    }
  };

}
