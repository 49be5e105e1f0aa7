package syrelor.swing;

import java.awt.Component;
import java.awt.Image;
import java.awt.TrayIcon;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JComponent;
import javax.swing.JPopupMenu;

/**
 * Class which represent a taskbar icon
 * @see java.awt.TrayIcon
 */
public class JTrayIcon extends TrayIcon {
  
  /** used to listen to the mouse */
  private JComponent component;
  
  /** popup for the TrayIcon */
  private JPopupMenu popupMenu;
  
  public JTrayIcon(Image image) {
    super(image);
    
    component = new JComponent() {};
    
    addMouseListener(new MouseAdapter() {
      public void mouseReleased(MouseEvent event) {
        if (popupMenu!=null && event.isPopupTrigger()) {
          if (popupMenu.isVisible()) {
            popupMenu.setVisible(false);
          } else {
            popupMenu.show(null, event.getX(), event.getY());
          }
        }
      }      
    });
  }
  
  public Component getComponent() {
    return component;
  }
  
  public void addMouseListener(MouseListener l) {
    component.addMouseListener(l);
  }
  
  public void removeMouseListener(MouseListener l) {
    component.removeMouseListener(l);
  }
  
  public void setPopupMenu(JPopupMenu popupMenu) {
    this.popupMenu = popupMenu;
  }
}
