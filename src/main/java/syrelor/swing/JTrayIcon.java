/*
 * Lets a system tray icon open a Swing popup menu. A mouse listener shows the menu from an
 * invisible window placed at the click position. A listener added in setPopupMenu hides that
 * window again when the menu closes, so the window is visible only while the menu is.
 */
package syrelor.swing;

import java.awt.Component;
import java.awt.Image;
import java.awt.TrayIcon;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.JWindow;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * Class which represent a taskbar icon
 * @see java.awt.TrayIcon
 */
public class JTrayIcon extends TrayIcon {
  
  /** used to listen to the mouse */
  private JComponent component;
  
  /** popup for the TrayIcon */
  private JPopupMenu popupMenu;

  /** invisible window the popup is shown from */
  private JWindow invoker = new JWindow();
  
  public JTrayIcon(Image image) {
    super(image);
    
    component = new JComponent() {};
    
    super.addMouseListener(new MouseAdapter() {
      public void mousePressed(MouseEvent event) {
        // Presses go to the release handler because platforms differ on whether the popup trigger
        // arrives with the press or with the release.
        mouseReleased(event);
      }
      public void mouseReleased(MouseEvent event) {
        if (popupMenu!=null && event.isPopupTrigger()) {
          // A second trigger while the menu is open closes it instead of reopening it.
          if (popupMenu.isVisible()) {
            popupMenu.setVisible(false);
          } else {
            // a shown invoker window lets the popup's items get the mouse
            invoker.setLocation(event.getX(), event.getY());
            invoker.setVisible(true);
            popupMenu.show(invoker, 0, 0);
          }
        }
      }      
    });
  }
  
  public Component getComponent() {
    return component;
  }
  
  public void addMouseListener(MouseListener l) {
    super.addMouseListener(l);
  }
  
  public void removeMouseListener(MouseListener l) {
    super.removeMouseListener(l);
  }
  
  public void setPopupMenu(JPopupMenu popupMenu) {
    this.popupMenu = popupMenu;
    // Each call adds one more listener, and the menu passed in must not be null.
    popupMenu.addPopupMenuListener(new PopupMenuListener() {
      public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
        invoker.setVisible(false);
      }
      public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
      }
      public void popupMenuCanceled(PopupMenuEvent e) {
      }
    });
  }
}
