/*
 * Builds a drag image from the transferable's visual representation just before each drag starts,
 * then hands the drag to the standard TransferHandler export, which uses that image.
 */
package syrelor.awt;

import java.awt.Graphics;
import java.awt.datatransfer.Transferable;
import java.awt.event.InputEvent;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.TransferHandler;

/**
 * TransferHandler that shows its getVisualRepresentation() as the drag image,
 * which plain Swing drag and drop never does.
 */
public class PatchedTransferHandler extends TransferHandler {

    @Override
    public void exportAsDrag(JComponent comp, InputEvent e, int action) {
        Transferable transferable = createTransferable(comp);
        // With no transferable, no icon, or an icon of zero width or height, image stays null, so
        // setDragImage(null) clears any image left by an earlier drag.
        Icon icon = (transferable == null) ? null : getVisualRepresentation(transferable);
        BufferedImage image = null;
        // The size check is needed because the BufferedImage constructor throws on a zero or
        // negative width or height.
        if (icon != null && icon.getIconWidth() > 0 && icon.getIconHeight() > 0) {
            image = new BufferedImage(icon.getIconWidth(), icon.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
            Graphics g = image.createGraphics();
            icon.paintIcon(comp, g, 0, 0);
            g.dispose();
        }
        setDragImage(image);
        super.exportAsDrag(comp, e, action);
    }
}
