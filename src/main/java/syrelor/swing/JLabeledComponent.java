package syrelor.swing;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Panel holding a component with a label beside or above it.
 * <p>
 * The label location uses the JSlidingPane constants: NORTH (1) puts the
 * label above the component, WEST (3, the default) to its left.
 */
public class JLabeledComponent<T extends JComponent> extends JPanel {

    /** the label */
    private JLabel label;

    /** the labeled component */
    private T component;

    /**
     * Create a labeled component with the label at the given location.
     *
     * @param text label text
     * @param component labeled component
     * @param labelLocation JSlidingPane.NORTH, SOUTH, WEST or EAST
     */
    public JLabeledComponent(String text, T component, int labelLocation) {
        super(new BorderLayout(3, 1));
        setOpaque(false);
        this.label = new JLabel(text);
        this.component = component;
        add(component, BorderLayout.CENTER);
        setLabelLocation(labelLocation);
    }

    /**
     * Create a labeled component with the label to the left.
     *
     * @param text label text
     * @param component labeled component
     */
    public JLabeledComponent(String text, T component) {
        this(text, component, JSlidingPane.WEST);
    }

    /**
     * Create a labeled component with an empty label to the left.
     *
     * @param component labeled component
     */
    public JLabeledComponent(T component) {
        this("", component);
    }

    /**
     * Return the labeled component.
     *
     * @return labeled component
     */
    public T getComponent() {
        return component;
    }

    /**
     * Set the label text.
     *
     * @param text label text
     */
    public void setLabelText(String text) {
        label.setText(text);
    }

    /**
     * Move the label.
     *
     * @param labelLocation JSlidingPane.NORTH, SOUTH, WEST or EAST
     */
    public void setLabelLocation(int labelLocation) {
        remove(label);
        switch (labelLocation) {
            case JSlidingPane.NORTH:
                add(label, BorderLayout.NORTH);
                break;
            case JSlidingPane.SOUTH:
                add(label, BorderLayout.SOUTH);
                break;
            case JSlidingPane.EAST:
                add(label, BorderLayout.EAST);
                break;
            default:
                add(label, BorderLayout.WEST);
        }
        revalidate();
    }

    /**
     * Give all labels the width of the widest one so the components line up.
     *
     * @param components labeled components to align
     */
    public static void alignLabels(JLabeledComponent[] components) {
        int width = 0;
        for (JLabeledComponent component : components) {
            width = Math.max(width, component.label.getPreferredSize().width);
        }
        for (JLabeledComponent component : components) {
            Dimension size = new Dimension(width, component.label.getPreferredSize().height);
            component.label.setPreferredSize(size);
            component.label.setMinimumSize(size);
        }
    }

    /**
     * Give the components the largest preferred width and height among them.
     * If stretch is true they may still grow wider, otherwise their size is
     * fixed.
     *
     * @param components components to size
     * @param stretch true if the components may grow wider
     */
    public static void matchSizes(Component[] components, boolean stretch) {
        Dimension size = getLargestSize(components);
        for (Component component : components) {
            int minimumWidth = stretch ? Math.min(component.getMinimumSize().width, size.width) : size.width;
            component.setPreferredSize(new Dimension(size));
            component.setMinimumSize(new Dimension(minimumWidth, size.height));
            component.setMaximumSize(new Dimension(stretch ? Integer.MAX_VALUE : size.width, size.height));
        }
    }

    /**
     * Give every component the largest preferred size among them, so they
     * line up in columns.
     *
     * @param components components to size
     */
    public static void maximizeSizes(Component[] components) {
        Dimension size = getLargestSize(components);
        for (Component component : components) {
            component.setPreferredSize(new Dimension(size));
            component.setMinimumSize(new Dimension(size));
        }
    }

    /**
     * Return the largest preferred width and height of the components.
     */
    private static Dimension getLargestSize(Component[] components) {
        Dimension size = new Dimension(0, 0);
        for (Component component : components) {
            Dimension preferred = component.getPreferredSize();
            size.width = Math.max(size.width, preferred.width);
            size.height = Math.max(size.height, preferred.height);
        }
        return size;
    }
}
