package syrelor.swing;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;

import javax.swing.ImageIcon;
import javax.swing.JComponent;

/**
 * Component that shows an image at its natural size.
 */
public class JImage extends JComponent {

    /** the image shown, null for none */
    private ImageIcon icon;

    /**
     * Set the image to show and resize to it.
     *
     * @param image image, null for none
     */
    public void setImage(Image image) {
        icon = (image == null) ? null : new ImageIcon(image);
        revalidate();
        repaint();
    }

    @Override
    public Dimension getPreferredSize() {
        return (icon == null) ? new Dimension(0, 0) : new Dimension(icon.getIconWidth(), icon.getIconHeight());
    }

    @Override
    public Dimension getMinimumSize() {
        return getPreferredSize();
    }

    @Override
    protected void paintComponent(Graphics g) {
        if (icon != null) {
            icon.paintIcon(this, g, 0, 0);
        }
    }
}
