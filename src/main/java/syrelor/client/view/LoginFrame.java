/*
 * Builds the fixed-size login window around a LoginPanel, centers it on the screen and maps the
 * panel's action commands: login and cancel both dispose of the window, while settings opens a
 * SettingsDialog owned by it.
 */
package syrelor.client.view;

import syrelor.swing.JFrameEnhanced;
import syrelor.util.ActionType;
import syrelor.util.CommonImage;
import syrelor.util.CommonString;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.WindowConstants;

/**
 * This is the login window, holding the login panel.
 *
 */
public class LoginFrame extends JFrameEnhanced
{
    /**
     * This constructor creates the LoginFrame window.
     */
    public LoginFrame()
    {
        setIconImage(CommonImage.ICON_SYRELOR.image());
        
        getContentPane().add(loginPanel);
        setBackground(null);
        
        loginPanel.updateView();
        
        setTitle(CommonString.TITLE_SYRELOR_LOGIN.text());
        // pack() sizes the window to the panel, and the centering below reads that size, so it has
        // to run first.
        pack();
        
        setAlwaysOnTop(false);
        
        Dimension dimension = Toolkit.getDefaultToolkit().getScreenSize();
        int screenWidth = (int)dimension.getWidth();
        int screenHeight = (int)dimension.getHeight();
        int width = getWidth();
        int height = getHeight();
        // Centers the window: on a 1920x1080 screen a 400x300 window lands at (960-200, 540-150) =
        // (760, 390).
        setLocation(screenWidth/2 - width/2, screenHeight/2 - height/2);
        
        setResizable(false);
        // Closing disposes of the window instead of calling System.exit.
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        
        addWindowListener(new WindowAdapter()
        {
            @Override
            public void windowClosed(WindowEvent e)
            {
            }
        });
        
        loginPanel.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // The panel signals through action command strings matched against ActionType
                // constant names; any command that matches none of the three is ignored.
                if (ActionType.LOGIN.name().equals(e.getActionCommand()))
                {
                    dispose();
                }
                else if (ActionType.SETTINGS.name().equals(e.getActionCommand()))
                {
                    new SettingsDialog(LoginFrame.this);
                }
                else if (ActionType.CANCEL.name().equals(e.getActionCommand()))
                {
                    dispose();
                }
            }
        });
    }
    
    /**
     * Field initializers run before the constructor body, so loginPanel already exists when the
     * constructor adds it to the content pane.
     */
    private LoginPanel loginPanel = new LoginPanel();
}
