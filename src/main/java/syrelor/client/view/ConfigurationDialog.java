/*
 * Shows the given system configuration in a ConfigurationPanel inside a modal 800 by 600 dialog
 * centred on the parent. The dialog is disposed when the panel fires the "ok" or "cancel" command,
 * or when the window is closed.
 */
package syrelor.client.view;

import syrelor.data.SystemConfiguration;
import syrelor.util.CommonString;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JDialog;
import javax.swing.JFrame;

/**
 * SyreLor simple tasks and issue tracking program.
 * Configuration dialog
 *
 * Modal window around the configuration panel editing the system configuration.
 */
@SuppressWarnings("serial")
public class ConfigurationDialog extends JDialog
{
    private ConfigurationDialog(JFrame parent, SystemConfiguration configuration)
    {
        super(parent, CommonString.TITLE_SYRELOR_SYSTEM_CONFIGURATION.text(), true);
        ConfigurationPanel configurationPanel = new ConfigurationPanel(configuration);
        configurationPanel.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // Any other action command from the panel leaves the dialog open.
                if ("ok".equals(e.getActionCommand()) || "cancel".equals(e.getActionCommand()))
                    dispose();
            }
        });
        getContentPane().add(configurationPanel);
        // The panel is refreshed once it is in the content pane and before the dialog is shown.
        configurationPanel.refreshView();
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        setSize(800, 600);
        setLocationRelativeTo(parent);
    }

    /**
     * This is the only way in, since the constructor is private. Because the dialog is modal,
     * setVisible blocks until it is disposed.
     */
    public static void showConfigurationDialog(JFrame parent, SystemConfiguration configuration)
    {
        new ConfigurationDialog(parent, configuration).setVisible(true);
    }
}
