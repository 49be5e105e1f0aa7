/*
 * Builds a combo-box-like control: a caller-supplied field sits beside a drop-down arrow button,
 * and clicking the button toggles a borderless popup window holding a second caller-supplied
 * component. The popup window is created on first show and reused, and the popupVisible flag is
 * the single switch that showPopup and hidePopup test, so the many component, ancestor, focus and
 * window listeners can call hidePopup whenever the layout or focus changes without extra checks.
 * ComboBoxLayout borrows sizes from a throwaway JComboBox so the control matches the height and
 * button width of a real combo box. Subclasses react through the onShowPopup and onHidePopup
 * hooks.
 */
package syrelor.swing;

import java.applet.Applet;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.ContainerListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.HierarchyBoundsListener;
import java.awt.event.HierarchyListener;
import java.awt.event.ItemListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.util.HashSet;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JWindow;
import javax.swing.UIManager;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.plaf.basic.BasicArrowButton;
import javax.swing.plaf.basic.BasicButtonListener;

public class JChooser extends JPanelEnhanced {

  /**
   * Components whose losing focus to each other must not close a non-focusable popup; filled
   * through addFocusableComponent, which also attaches the focus listener.
   */
  private Set<JComponent> focusableComponents = new HashSet<>();

  private boolean popupVisible = false;

  private JComponent chooserField;

  private JButton comboBoxButton;

  @SuppressWarnings("serial")
  public JChooser(JComponent field, JComponent popupComponent, boolean focusablePopup) {
    this.chooserField = field;
    this.popupComponent = popupComponent;
    this.focusablePopup = focusablePopup;

    // Takes the arrow button of a fresh JComboBox, stripped of its combo wiring, so it looks like
    // the current look and feel's button.
    this.comboBoxButton = getComboBoxButton();
    this.comboBoxButton.addActionListener(onComboButtonClick);

    // Any resize, move, show or hide of the field closes the popup, since its screen position was
    // computed from the old geometry.
    field.addComponentListener(componentListener);
    addFocusableComponent(field);

    setLayout(new ComboBoxLayout());
    this.add(field);
    this.add(comboBoxButton);

    // Being added, removed or moved in the hierarchy also closes the popup for the same reason.
    this.addAncestorListener(ancestorListener);
  }

  @Override
  public void setEnabled(boolean enabled) {
    // The field and button are switched explicitly because the panel's own enabled state does not
    // reach its children.
    this.chooserField.setEnabled(enabled);
    this.comboBoxButton.setEnabled(enabled);

    super.setEnabled(enabled);
  }

  public JComponent getChooserField() {
    return chooserField;
  }

  private JComponent popupComponent;

  public JComponent getPopupComponent() {
    return popupComponent;
  }

  @SuppressWarnings("serial")
  private Action onComboButtonClick = new AbstractAction() {
    public void actionPerformed(ActionEvent e) {
      if (!popupVisible) {
        showPopup();
      } 
      else {
        hidePopup();
      }
    }
  };

  private ComponentListener componentListener = new ComponentListener() {
    @Override
    public void componentResized(ComponentEvent e) {
      hidePopup();
    }

    @Override
    public void componentMoved(ComponentEvent e) {
      hidePopup();
    }

    @Override
    public void componentShown(ComponentEvent e) {
      hidePopup();
    }

    @Override
    public void componentHidden(ComponentEvent e) {
      hidePopup();
    }
  };

  /**
   * Only acts for non-focusable popups; a focusable popup is closed instead by windowFocusListener
   * when the popup window itself loses focus.
   */
  private FocusListener focusListener = new FocusListener() {
    @Override
    public void focusGained(FocusEvent e) {
    }

    @Override
    public void focusLost(FocusEvent e) {
      // The popup is kept open when focus moves to the popup window or to another registered
      // component, and closed when it moves anywhere else.
      if (popupWindow != null && !focusablePopup && !popupWindow.hasFocus()) {
        if (e.getOppositeComponent() != popupWindow) {
          if (!focusableComponents.contains(e.getOppositeComponent())) {
            hidePopup();
          }
        }
      }
    }
  };

  /**
   * Registering a component both exempts it from closing the popup and makes its own focus loss a
   * closing trigger.
   */
  protected void addFocusableComponent(JComponent component) {
    focusableComponents.add(component);
    component.addFocusListener(focusListener);
  }

  private WindowFocusListener windowFocusListener = new WindowFocusListener() {
    @Override
    public void windowGainedFocus(WindowEvent e) {
    }

    @Override
    public void windowLostFocus(WindowEvent e) {
      hidePopup();
    }
  };

  private AncestorListener ancestorListener = new AncestorListener() {
    @Override
    public void ancestorAdded(AncestorEvent event) {
      hidePopup();
    }

    @Override
    public void ancestorRemoved(AncestorEvent event) {
      hidePopup();
    }

    @Override
    public void ancestorMoved(AncestorEvent event) {
      // Events that come from the popup window itself are ignored.
      if (event.getSource() != popupWindow) {
        hidePopup();
      }
    }
  };
  
  /**
   * Walks up the parent chain recursively until a Frame parent is found; passing null starts from
   * this chooser, and reaching a component with no parent yields null, which leaves the popup
   * window without an owner frame.
   */
  private Frame getFrame(Component inComponentSearch) {
    if (inComponentSearch == null) {
      inComponentSearch = this;
    }
    if (inComponentSearch.getParent() == null) {
      return null;
    }
    if (inComponentSearch. getParent() instanceof Frame) {
      return (Frame) inComponentSearch.getParent();
    }
    return getFrame(inComponentSearch.getParent());
  }

  private boolean focusablePopup;

  private JWindow popupWindow;

  public void showPopup() {
    if (popupWindow == null) {
      // The owner frame is looked up only at first creation, so later moves of the chooser to
      // another frame keep the first owner.
      popupWindow = new JWindow(getFrame(null));
      popupWindow.setName("CHOOSER_POPUP:" + getName());
      popupWindow.setAlwaysOnTop(true);
      popupWindow.getContentPane().add(popupComponent);
      popupWindow.getContentPane().setBackground(Color.WHITE);
      popupWindow.addWindowFocusListener(windowFocusListener);
      if (!focusablePopup) {
        popupWindow.setFocusable(false);
      }

      popupComponent.setBorder(BorderFactory.createLineBorder(Color.BLACK));
    }

    // onShowPopup runs before any size is read, so a subclass can update the popup's content
    // first.
    if (!popupVisible) {
      onShowPopup();

      /** Determine in which monitor window is lying */
      Rectangle onScreenBounds = this.getBounds();
      onScreenBounds.setLocation(this.getLocationOnScreen());
      GraphicsEnvironment environment = GraphicsEnvironment.getLocalGraphicsEnvironment();
      GraphicsDevice[] devices = environment.getScreenDevices();
      GraphicsConfiguration configuration = null;
      // Picks the first screen whose bounds wholly contain the chooser; if none does, the loop
      // ends with the last screen's configuration.
      for (GraphicsDevice device : devices) {
        configuration = device.getDefaultConfiguration();
        if (configuration.getBounds().contains(onScreenBounds)) {
          break;
        }
      }

      /** Prevent that popup to placed on unaccessible positions on desktop */
      Rectangle screenBounds = configuration.getBounds();
      Insets insets = Toolkit.getDefaultToolkit().getScreenInsets(configuration);
      int insetsTop = 0;
      int insetsRight = 0;
      int insetsBottom = 0;
      int insetsLeft = 0;
      if (insets != null) {
        insetsTop = insets.top;
        insetsRight = insets.right;
        insetsBottom = insets.bottom;
        insetsLeft = insets.left;
      }
      // Usable area of the chosen screen, excluding reserved edges such as task bars reported as
      // screen insets.
      int maxX = screenBounds.x + screenBounds.width - insetsRight;
      int minX = screenBounds.x + insetsLeft;
      int maxY = screenBounds.y + screenBounds.height - insetsBottom;
      int minY = screenBounds.y + insetsTop;

      /** Determine causable popup size */
      int w = this.getWidth();
      int h = (int) popupComponent.getPreferredSize().getHeight();

      if (w < (int) popupComponent.getMinimumSize().width) {
        w = (int) popupComponent.getMinimumSize().width;
      }
      if (w > (int) popupComponent.getMaximumSize().width) {
        w = (int) popupComponent.getMaximumSize().width;
      }

      if (h < (int) popupComponent.getMinimumSize().height) {
        h = (int) popupComponent.getMinimumSize().height;
      }
      if (h > (int) popupComponent.getMaximumSize().height) {
        h = (int) popupComponent.getMaximumSize().height;
      }

      /** Determine popup causable position */
      int x = this.getWidth() - w + this.getLocationOnScreen().x;
      int y = this.getLocationOnScreen().y + this.getHeight();
      if (x + w > maxX) {
        x = maxX - w;
      }
      // The left edge check runs after the right edge check, so a popup wider than the usable area
      // is pinned to the left edge.
      if (x < minX) {
        x = minX;
      }
      if (y + h > maxY) {
        y = this.getLocationOnScreen().y - h;
      }
      if (y < minY) {
        y = minY;
      }

      popupWindow.setLocation(x, y);
      popupWindow.setSize(w, h);
      popupWindow.setVisible(true);

      if (focusablePopup) {
        popupWindow.requestFocus();
      }
      // With a non-focusable popup, focus is sent back to the field so typing keeps going there
      // and the focus listener keeps watching it.
      if (!focusablePopup && !popupWindow.hasFocus()) {
        chooserField.requestFocus();
      }
      popupVisible = true;
    }
  }

  /**
   * Empty hook called just before the popup is positioned and shown.
   */
  public void onShowPopup() {
  }

  /**
   * Empty hook called after the popup has been hidden.
   */
  public void onHidePopup() {
  }

  public boolean isPopupVisible() {
    return popupVisible;
  }

  public void hidePopup() {
    // Does nothing while the popup is closed, so calling it from any listener is harmless,
    // including before the popup window exists.
    if (popupVisible) {
      popupWindow.setVisible(false);
      popupVisible = false;

      onHidePopup();
    }
  }

  /**
   * Explicit size overrides; when null, the getters fall back to the superclass values and
   * ComboBoxLayout computes its own sizes.
   */
  private Dimension preferredSize = null;

  private Dimension minimumSize = null;

  private Dimension maximumSize = null;

  @Override
  public Dimension getPreferredSize() {
    if (preferredSize != null) {
      return preferredSize;
    }
    return super.getPreferredSize();
  }

  @Override
  public Dimension getMinimumSize() {
    if (minimumSize != null) {
      return minimumSize;
    }
    return super.getMinimumSize();
  }

  @Override
  public Dimension getMaximumSize() {
    if (maximumSize != null) {
      return maximumSize;
    }
    return super.getMaximumSize();
  }

  @Override
  public void setPreferredSize(Dimension DefaultDimension) {
    this.preferredSize = DefaultDimension;
  }

  @Override
  public void setMinimumSize(Dimension minimumDimension) {
    this.minimumSize = minimumDimension;
  }

  @Override
  public void setMaximumSize(Dimension maximumDimension) {
    this.maximumSize = maximumDimension;
  }

  @Override
  public void setBounds(int x, int y, int w, int h) {
    super.setBounds(x, y, w, h);
  }
  
  private class ComboBoxLayout implements java.awt.LayoutManager {

    /**
     * Height of a real combo box; set from a default JComboBox at construction and then from the
     * chooser's actual height after each recalculation, so it doubles as a cache key for the
     * button size.
     */
    private Integer forceHeight = null;
    private Integer buttonWidth = null;
    private Integer buttonHeight = null;

    public ComboBoxLayout() {
      JComboBox<?> comboBox = new JComboBox<>();
      forceHeight = comboBox.getPreferredSize().height;
    }

    @Override
    public void addLayoutComponent(String name, Component comp) {
    }

    @Override
    public void removeLayoutComponent(Component comp) {
    }

    /**
     * Lays out a throwaway JComboBox at the chooser's current size and copies the size of its
     * button; the return inside the loop means the fallbacks below apply only when the combo box
     * has no JButton, making the button a square of the chooser's height.
     */
    private void calculateComboBoxButtonSize() {
      JComboBox<?> comboBox = new JComboBox<>();
      comboBox.setSize(JChooser.this.getSize());
      comboBox.doLayout();
      forceHeight = JChooser.this.getHeight();

      for (Component component : comboBox.getComponents()) {
        if (component instanceof JButton) {
          buttonHeight = component.getHeight();
          buttonWidth = component.getWidth();
          return;
        }
      }

      if (buttonHeight == null) {
        buttonHeight = forceHeight;
      }
      if (buttonWidth == null) {
        buttonWidth = forceHeight;
      }
    }

    @Override
    public Dimension preferredLayoutSize(Container parent) {
      // Preferred width is button plus field width, and the height is the combo-box height when
      // known, so the chooser lines up with real combo boxes.
      if (JChooser.this.preferredSize == null) {
        Dimension dimension = new Dimension(
                JChooser.this.comboBoxButton.getPreferredSize().width
                        + JChooser.this.chooserField.getPreferredSize().width,
                forceHeight != null ? forceHeight
                        : JChooser.this.comboBoxButton.getPreferredSize().height);

        return dimension;
      }
      return JChooser.this.preferredSize;
    }

    @Override
    public Dimension minimumLayoutSize(Container parent) {
      if (JChooser.this.minimumSize == null) {
        // Without an explicit minimum, only the button's minimum size is required.
        return JChooser.this.comboBoxButton.getMinimumSize();
      }
      return JChooser.this.minimumSize;
    }

    /**
     * Returns the area left for the chooser field beside the button.
     *
     * @return a rectangle representing the area of the chooser field
     */
    protected Rectangle rectangleForCurrentValue() {
      int width = JChooser.this.getWidth();
      int height = JChooser.this.getHeight();
      Insets insets = JChooser.this.getInsets();
      int insetsTop = 0;
      int insetsRight = 0;
      int insetsBottom = 0;
      int insetsLeft = 0;

      if (insets != null) {
        insetsTop = insets.top;
        insetsRight = insets.right;
        insetsBottom = insets.bottom;
        insetsLeft = insets.left;
      }

      // Falls back to a square button as tall as the inner height when there is no button;
      // otherwise the button's current width is used, which layoutContainer sets just before.
      int buttonSize = height - (insetsTop + insetsBottom);
      if (JChooser.this.comboBoxButton != null) {
        buttonSize = JChooser.this.comboBoxButton.getWidth();
      }
      return new Rectangle(insetsLeft, insetsTop, width - (insetsLeft + insetsRight + buttonSize),
              height - (insetsTop + insetsBottom));
    }

    @Override
    public void layoutContainer(Container parent) {
      int width = JChooser.this.getWidth();
      int height = JChooser.this.getHeight();

      // Recomputes the button size on the first layout, where buttonWidth is still null, and
      // whenever the chooser's height differs from the height last measured.
      if (forceHeight == null || forceHeight != height || buttonWidth == null) {
        calculateComboBoxButtonSize();
      }

      Insets insets = JChooser.this.getInsets();

      int insetsTop = 0;
      int insetsRight = 0;
      int insetsBottom = 0;
      int insetsLeft = 0;

      if (insets != null) {
        insetsTop = insets.top;
        insetsRight = insets.right;
        insetsBottom = insets.bottom;
        insetsLeft = insets.left;
      }

      // The measured button height is reduced by the vertical insets so the button fits inside the
      // border.
      int buttonHeight = this.buttonHeight - (insetsTop + insetsBottom);

      int buttonWidth = this.buttonWidth;
      if (JChooser.this.comboBoxButton != null) {
        // The button is right-aligned inside the insets and must be sized before the field,
        // because rectangleForCurrentValue reads its width; e.g. width 150, insets of 1 and a
        // 20-pixel button put the button at x = 129 and give the field 150 - (1 + 1 + 20) = 128
        // pixels.
        JChooser.this.comboBoxButton.setBounds(width - (insetsRight + buttonWidth), insetsTop, buttonWidth,
                buttonHeight);
      }

      if (JChooser.this.chooserField != null) {
        Rectangle r = rectangleForCurrentValue();
        JChooser.this.chooserField.setBounds(r);
      }
    }

  }
  
  @SuppressWarnings("unused")
  private static Dimension combineDimensions(Dimension[] dim, boolean findMax) {
    if (findMax) {
      int w = 0;
      int h = 0;
      int size = dim.length;
      for (int i = 0; i < size; i++) {
        if (dim[i].width > w)
          w = dim[i].width;
        if (dim[i].height > h)
          h = dim[i].height;
      }
      return new Dimension(w, h);
    } else {
      int w = 100000;
      int h = 100000;
      int size = dim.length;
      for (int i = 0; i < size; i++) {
        if (dim[i].width < w)
          w = dim[i].width;
        if (dim[i].height < h)
          h = dim[i].height;
      }
      return new Dimension(w, h);
    }
  }

  @SuppressWarnings("unused")
  private static boolean isInPopup(Component c) {
    while (c != null && !(c instanceof Applet) && !(c instanceof Window)) {
      if (c instanceof JTimeChooser){
        return true;
      }
      c = c.getParent();
    }
    return false;
  }

  /**
   * Each call builds a new JComboBox and keeps its button, removing every listener except
   * BasicButtonListener, so the button keeps its own press and rollover behaviour but no longer
   * drives the discarded combo box.
   */
  private static JButton getComboBoxButton() {
    JButton btn = null;
    JComboBox<?> comboBox = new JComboBox<>();
    for (Component ctrl : comboBox.getComponents()) {
      if (ctrl instanceof JButton) {
        btn = (JButton) ctrl;
        /** Remove all registered listeners except the button's own */
        for (ActionListener l : btn.getActionListeners()) {
          if (!(l instanceof BasicButtonListener)) {
            btn.removeActionListener(l);
          }
        }
        for (MouseListener l : btn.getMouseListeners()) {
          if (!(l instanceof BasicButtonListener)) {
            btn.removeMouseListener(l);
          }
        }
        for (MouseMotionListener l : btn.getMouseMotionListeners()) {
          if (!(l instanceof BasicButtonListener)) {
            btn.removeMouseMotionListener(l);
          }
        }
        for (AncestorListener l : btn.getAncestorListeners()) {
          if (!(l instanceof BasicButtonListener)) {
            btn.removeAncestorListener(l);
          }
        }
        for (ComponentListener l : btn.getComponentListeners()) {
          if (!(l instanceof BasicButtonListener)) {
            btn.removeComponentListener(l);
          }
        }
        for (ContainerListener l : btn.getContainerListeners()) {
          if (!(l instanceof BasicButtonListener)) {
            btn.removeContainerListener(l);
          }
        }
        for (HierarchyBoundsListener l : btn.getHierarchyBoundsListeners()) {
          if (!(l instanceof BasicButtonListener)) {
            btn.removeHierarchyBoundsListener(l);
          }
        }
        for (HierarchyListener l : btn.getHierarchyListeners()) {
          if (!(l instanceof BasicButtonListener)) {
            btn.removeHierarchyListener(l);
          }
        }
        for (ItemListener l : btn.getItemListeners()) {
          if (!(l instanceof BasicButtonListener)) {
            btn.removeItemListener(l);
          }
        }
        for (KeyListener l : btn.getKeyListeners()) {
          if (!(l instanceof BasicButtonListener)) {
            btn.removeKeyListener(l);
          }
        }
        break;
      }
    }
    // When the look and feel's combo box holds no JButton, a downward arrow button is built from
    // the ComboBox colours of the UIManager.
    if (btn == null) {
      btn = new BasicArrowButton(BasicArrowButton.SOUTH, UIManager.getColor("ComboBox.buttonBackground"),
              UIManager.getColor("ComboBox.buttonShadow"), UIManager.getColor("ComboBox.buttonDarkShadow"),
              UIManager.getColor("ComboBox.buttonHighlight"));
      btn.setName("combobox.dropdownbutton");
    }

    return btn;
  }
}
