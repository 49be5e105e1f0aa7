/*
 * Draws a graph image built from the current settings inside the component's border. The image is
 * cached until new settings arrive or the size changes, and paint writes the inner size into the
 * settings before rendering.
 */
package syrelor.swing;

import syrelor.util.GraphGenerator;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;

/**
 * Swing Panel for showing graphs in via awt Component class.
 *
 */
public class JGraphPanel extends JComponent
{
    private transient GraphGenerator.GraphSettings settings;
    private transient BufferedImage image;

    public void setGraphSettings(GraphGenerator.GraphSettings _settings)
    {
        settings = _settings;
        // Dropping the cached image makes the next paint render again with the new settings.
        image = null;
    }

    public GraphGenerator.GraphSettings getGraphSettings()
    {
        return settings;
    }

    public BufferedImage getGraphImage()
    {
        return image;
    }

    public void paint(Graphics g)
    {
        super.paint(g);

        Dimension size = getSize();
        // Without a border, zero insets are used, so the graph fills the whole component.
        Insets insets = (getBorder() != null)
            ? getBorder().getBorderInsets(this)
            : null;

        if (insets == null)
            insets = new Insets(0, 0, 0, 0);

        if (image != null)
            if ((size.height != image.getHeight()) || (size.width != image.getWidth()))
                image = null;

        if ((image == null) && (settings != null))
        {
            // Size less insets, e.g. height 200 with top 5 and bottom 5 gives 190.
            settings.imageHeight = (size.height - insets.bottom) - insets.top;
            settings.imageWidth = (size.width - insets.right) - insets.left;
            image = GraphGenerator.renderGraphImage(settings);
        }

        if (image != null)
            g.drawImage(image, insets.left, insets.top, null);
    }
}
