/*
 * A one-item popup whose only action stops the tray timer, using the tray session singleton
 * captured when the menu is created.
 */
package syrelor.client.view.tray.menu;

import syrelor.client.view.tray.TrackerTraySession;
import syrelor.util.CommonImage;
import syrelor.util.CommonString;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public class TimerMenu extends JPopupMenu {

  /**
   * The field initializer runs before the constructor body, so the session is set before the stop
   * item is built. It is transient, so it is left out if the menu is serialized.
   */
  protected transient TrackerTraySession traySession = TrackerTraySession.getInstance();

  public TimerMenu() {
    JMenuItem stopItem = new JMenuItem(stopAction);
    stopItem.setMnemonic(CommonString.MENU_TIMER_STOP.mnemonic());
    // The action is created without a name or icon, so the label and icon are set directly on the
    // item.
    stopItem.setText(CommonString.MENU_TIMER_STOP.menuText());
    stopItem.setIcon(CommonImage.BUTTON_STOP_TIMER.imageIcon());

    add(stopItem);
  }

  /***************************************************************************
   Action Handlers
   **************************************************************************/

  private Action stopAction = new AbstractAction() {
    public void actionPerformed(ActionEvent e) {
      traySession.stopTimer();
    }
  };
}
