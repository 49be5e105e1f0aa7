/*
 * Draws a status strip with a logo, a message area and two activity lights, one green and one
 * blue. Callers set the message with setStatusText and switch each light with its setter. A setter
 * stores a flag and at once swaps that light's image between on and off, while internalUpdateView
 * reapplies both images from the same flags. The main method shows the bar in a frame and flickers
 * the lights at random for manual testing.
 */
package syrelor.client.view.tray;

import syrelor.client.ClientImage;
import syrelor.client.view.widgets.TrackerPanelEnhanced;
import syrelor.swing.JImage;
import syrelor.swing.TrayBorderFactory;
import syrelor.util.ColorTableManager;
import syrelor.util.Version;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Random;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.UIManager;

public class StatusBar extends TrackerPanelEnhanced
{
    protected JPanel panelMessage;
    protected JLabel labelMessage;
    protected JPanel panelActivity;
    protected JImage imageGreen;
    protected JImage imageBlue;
    protected JPanel panelLogo;
    protected JImage imageLogo;

    /**
     * Current light states. updateActivityLights reads both to choose each image; they start false
     * to match the off images set at initialization.
     */
    private boolean greenImageOn = false;
    private boolean blueImageOn = false;

    public StatusBar()
    {
        initialize();
    }

    /**
     * Builds the logo, message and activity sections and places them in one row of a
     * GridBagLayout, with vertical separators between them.
     */
    protected void internalInitialize()
    {
        panelMessage = new JPanel();
        labelMessage = new JLabel();
        panelActivity = new JPanel();
        imageGreen = new JImage();
        imageBlue = new JImage();
        panelLogo = new JPanel();
        imageLogo = new JImage();

        imageGreen.setOpaque(false);
        imageBlue.setOpaque(false);

        JLabel labelVersion = new JLabel();

        labelVersion.setText("<html><i style=\"font-size:0.8em\">v." + Version.getFullVersion() + "</i>");

        panelMessage.setLayout(new GridBagLayout());

        panelMessage.add(
                labelMessage,
                new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 2, 2, 2), 0, 0));

        // The lights start with their off images, matching the false flags.
        imageGreen.setImage(ClientImage.STATUSBAR_GREEN_OFF.image());
        imageBlue.setImage(ClientImage.STATUSBAR_BLUE_OFF.image());
        panelActivity.setLayout(new GridBagLayout());
        panelActivity.add(
                imageGreen,
                new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        panelActivity.add(
                imageBlue,
                new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 2), 0, 0));

        imageLogo.setImage(ClientImage.STATUSBAR_LOGO.image());
        panelLogo.setLayout(new GridBagLayout());
        panelLogo.add(
                imageLogo,
                new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(2, 2, 2, 2), 0, 0));

        // The border takes a color that adjustColor derives from the look-and-feel's
        // Panel.background with factor 1.25, plus the bar's own background.
        setBorder(TrayBorderFactory.createBorder(ColorTableManager.adjustColor(UIManager.getColor("Panel.background"), 1.25), getBackground()));

        imageLogo.setOpaque(false);
        panelLogo.setOpaque(false);
        panelMessage.setOpaque(false);
        labelVersion.setOpaque(false);
        panelActivity.setOpaque(false);

        // Add Components

        setLayout(new GridBagLayout());
        // Only the message panel has horizontal weight 1.0, so it takes all the extra width while
        // the logo and the lights keep their preferred size. Columns 5 to 7 hold nothing and take
        // no width, so the lights sit right after the second separator.
        add(
                panelLogo,
                new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(2, 2, 2, 2), 0, 0));
        add(
                new JSeparator(JSeparator.VERTICAL),
                new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 1, 1));
        add(
                panelMessage,
                new GridBagConstraints(3, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(2, 2, 2, 2), 0, 0));
        add(
                new JSeparator(JSeparator.VERTICAL),
                new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 1, 1));
        add(
                panelActivity,
                new GridBagConstraints(8, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(2, 2, 2, 2), 0, 0));
    }

    public void destroy()
    {
    }

    protected void internalRefreshView()
    {
    }

    /**
     * Reapplies both light images from the stored flags.
     */
    protected void internalUpdateView()
    {
        updateActivityLights();
    }

    private void updateActivityLights()
    {
        if (greenImageOn)
            imageGreen.setImage(ClientImage.STATUSBAR_GREEN_ON.image());
        else
            imageGreen.setImage(ClientImage.STATUSBAR_GREEN_OFF.image());
        if (blueImageOn)
            imageBlue.setImage(ClientImage.STATUSBAR_BLUE_ON.image());
        else
            imageBlue.setImage(ClientImage.STATUSBAR_BLUE_OFF.image());
    }

    /**
     * Stores the flag and updates the images at once, so the light changes without waiting for a
     * separate view update.
     */
    public void setGreenLightEnabled(boolean enabled)
    {
        greenImageOn = enabled;
        updateActivityLights();
    }

    public void setBlueLightEnabled(boolean enabled)
    {
        blueImageOn = enabled;
        updateActivityLights();
    }

    /**
     * The text doubles as the tooltip, which shows it in full on hover even when the label cuts it
     * off.
     */
    public void setStatusText(String text)
    {
        labelMessage.setText(text);
        labelMessage.setToolTipText(text);
    }

    // Testing

    public static void main(String[] args)
    {
        JFrame frame = new JFrame();
        StatusBar bar = new StatusBar();

        bar.setStatusText("This is some status text.");
        frame.getContentPane().add(bar);
        frame.pack();
        frame.setVisible(true);

        Random random = new Random();

        try
        {
            // Every 500 ms, each light is switched on or off at random. The loop runs until an
            // exception such as an interrupt ends it, and that exception is ignored.
            while (true)
            {
                bar.setGreenLightEnabled(random.nextBoolean());
                bar.setBlueLightEnabled(random.nextBoolean());
                Thread.sleep(500);
            }
        }
        catch (Exception x)
        {
            // Do nothing
        }
    }
}
