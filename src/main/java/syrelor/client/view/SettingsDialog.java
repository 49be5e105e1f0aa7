package syrelor.client.view;

import syrelor.util.CommonString;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JDialog;
import javax.swing.JFrame;

/**
 * SyreLor simple tasks and issue tracking program.
 * Settings dialog
 *
 * Modal window around the settings panel holding the connection settings of the current profile.
 */
@SuppressWarnings("serial")
public class SettingsDialog extends JDialog
{
    public SettingsDialog(JFrame parent)
    {
        super(parent, CommonString.TITLE_SYRELOR_SETTINGS.text(), true);
        SettingsPanel settingsPanel = new SettingsPanel();
        settingsPanel.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                if ("ok".equals(e.getActionCommand()) || "cancel".equals(e.getActionCommand()))
                    dispose();
            }
        });
        getContentPane().add(settingsPanel);
        settingsPanel.refreshView();
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        setSize(640, 400);
        setLocationRelativeTo(parent);
        setVisible(true);
    }
}
