package syrelor.swing;

import syrelor.client.view.tray.TrayViewPanel;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.PopupFactory;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.impl.LogFactoryImpl;

/**
 * Enhanced frame with modal display and popup message helpers.
 *
 */
public class JFrameEnhanced extends JFrame
{

    /**
     * Logging instance.
     */
    private static final Log LOG = LogFactoryImpl.getLog(JFrameEnhanced.class);

    /**
     * True while doModal() is blocking.
     */
    private boolean blockedModal;

    /**
     * Creates a new JFrameEnhanced object.
     */
    public JFrameEnhanced()
    {
        super();

        try
        {
            // Use the configured L&F
            UIManager.setLookAndFeel(TrayViewPanel.getLookAndFeelClass());
        }
        catch (Exception e)
        {
            // A failed look-and-feel setup is only logged, and the frame is still built with the
            // current look-and-feel.
            LOG.error("Unable to initialize system look-and-feel.", e);
        }

        // Use heavyweight tooltip popups.
        ToolTipManager.sharedInstance().setLightWeightPopupEnabled(false);

        // Set our special SyreLorPopupFactory for SyreLor
        PopupFactory.setSharedInstance(SyreLorPopupFactory.getPopupFactory());
    }

    /**
     * Shrink the frame and it's contents down to the smallest size possible while still properly
     * displaying all contents.
     */
    public void doAutoSize()
    {
        pack();
    }

    /**
     * Creates a listener that listens for the window to be closed and then unblocks the thread that
     * is blocked using Thread.sleep.
     */
    public void doModal()
    {
        // Set before the frame is shown; the loop below spins until windowClosed clears it.
        // windowClosed fires when the frame is disposed, not when it is merely hidden.
        blockedModal = true;

        WindowListener windowListener = new WindowAdapter()
            {
                public void windowClosed(WindowEvent e)
                {
                    blockedModal = false;
                }
            };

        addWindowListener(windowListener);

        // Center on screen
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        Rectangle bounds = getBounds();
        // Uses the current bounds, so size the frame first. A 1920x1080 screen and an 800x600
        // frame give (560, 240).
        setLocation((screenSize.width / 2) - (bounds.width / 2),
            (screenSize.height / 2) - (bounds.height / 2));

        // Allows us to make this frame modal
        setVisible(true);

        // Blocks the calling thread, polling every 10 ms. Interrupts are swallowed and polling
        // goes on.
        while (blockedModal)
        {
            try
            {
                Thread.sleep(10);
            }
            catch (InterruptedException ex)
            {
                ;
            }
        }

        removeWindowListener(windowListener);
    }

    /**
     * Shows a modal message dialog centered on this frame.
     */
    public void doPopupMessage(String title_p, String message_p, int messageType_p)
    {
        final JOptionPane optionPane = new JOptionPane(message_p, messageType_p);
        final JDialog dialog = optionPane.createDialog(this, title_p);
        dialog.pack();

        Dimension dialogSize = dialog.getSize();
        Dimension frameSize = getSize();
        // getLocationOnScreen needs this frame to be showing, or it throws
        // IllegalComponentStateException.
        Point frameLocation = getLocationOnScreen();

        dialog.setLocation(frameLocation.x + frameSize.width / 2 - dialogSize.width / 2,
            frameLocation.y + frameSize.height / 2 - dialogSize.height / 2);
        dialog.setResizable(false);
        dialog.setModal(true);
        // The dialog is modal, so this returns only after it closes.
        dialog.setVisible(true);
    }

    /**
     * Lookup the parent frame of a component.
     *
     * @param component The component to lookup the parent frame of.
     *
     * @return JFrame if found, otherwise null.
     */
    public static JFrame getParentFrame(Container component)
    {
        Container parent = component;
        // Starts at the parent, so the component itself is never returned even if it is a JFrame.
        // Gives null when no ancestor is a JFrame.
        while ((parent = parent.getParent()) != null)
        {
            if (parent instanceof JFrame)
                return (JFrame)parent;
        }
        return null;
    }

}
