/*
 * Lays out the profile, user name, password, remember and language fields under a banner, with
 * login, settings and cancel buttons. It fills the credentials from the stored settings of the
 * selected profile and logs in through the TrackerSession singleton. Choosing a profile makes it
 * current and reloads its saved credentials. Choosing a language swaps the string table at once
 * and relabels the panel. Results reach listeners as action events whose command is an ActionType
 * name, and login errors appear in dialogs.
 */
package syrelor.client.view;

import syrelor.client.controller.LocalSettings;
import syrelor.client.controller.TrackerSession;
import syrelor.server.persistence.PersistenceVersionException;
import syrelor.swing.JPanelEnhanced;
import syrelor.swing.SwingUtil;
import syrelor.util.ActionType;
import syrelor.util.CommonImage;
import syrelor.util.CommonString;
import syrelor.util.StringTableManager;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.ConnectException;
import java.util.Map;
import java.util.TreeSet;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * SyreLor simple tasks and issue tracking program.
 * Login panel
 *
 * Chooses the profile, user, password and language, connects the session of the profile and logs in.
 * Fires LOGIN once logged in, SETTINGS to edit the profile's connection, CANCEL to quit.
 */
@SuppressWarnings("serial")
public class LoginPanel extends JPanelEnhanced
{
    /**
     * The profile box is made editable below, so a new profile name can be typed as well as
     * chosen.
     */
    private JComboBox profileComboBox = new JComboBox(LocalSettings.getProfiles().toArray());
    private JTextField userField = new JTextField(15);
    private JPasswordField passwordField = new JPasswordField(15);
    private JCheckBox rememberCheckBox = new JCheckBox();
    private Map<String, StringTableManager> languages = CommonString.getLanguageList();
    /**
     * Copying the names into a TreeSet lists the languages in sorted order.
     */
    private JComboBox languageComboBox = new JComboBox(new TreeSet<String>(languages.keySet()).toArray());
    /**
     * Each label sits at the same index as its field. The null at index 3 gives the remember
     * checkbox no label cell, since the checkbox carries its own text.
     */
    private JLabel[] labels = { new JLabel(), new JLabel(), new JLabel(), null, new JLabel() };
    private JButton loginButton = new JButton();
    private JButton settingsButton = new JButton();
    private JButton cancelButton = new JButton();
    /** Profile whose session is connected; a retry on it logs in again without reopening its data access. */
    private static String connectedProfile = null;

    public LoginPanel()
    {
        setLayout(new GridBagLayout());
        add(new JLabel(CommonImage.SETTINGS_BANNER.imageIcon()), new GridBagConstraints(0, 0, 2, 1, 1, 0,
            GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 6, 0), 0, 0));
        // Field i goes in grid row i + 1, below the banner in row 0, which puts the button row at
        // 6, after the five field rows.
        Component[] fields = { profileComboBox, userField, passwordField, rememberCheckBox, languageComboBox };
        for (int i = 0; i < fields.length; i++)
        {
            if (labels[i] != null)
                add(labels[i], new GridBagConstraints(0, i + 1, 1, 1, 0, 0, GridBagConstraints.EAST,
                    GridBagConstraints.NONE, new Insets(3, 9, 3, 3), 0, 0));
            add(fields[i], new GridBagConstraints(1, i + 1, 1, 1, 1, 0, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, new Insets(3, 3, 3, 9), 0, 0));
        }
        JPanel buttonPanel = new JPanel();
        buttonPanel.add(loginButton);
        buttonPanel.add(settingsButton);
        buttonPanel.add(cancelButton);
        add(buttonPanel, new GridBagConstraints(0, 6, 2, 1, 1, 0, GridBagConstraints.EAST,
            GridBagConstraints.NONE, new Insets(6, 3, 3, 3), 0, 0));

        profileComboBox.setEditable(true);
        // Both selections are made before the listeners are added, so they do not trigger
        // setProfile or a language switch. loadProfile is then called directly instead.
        profileComboBox.setSelectedItem(LocalSettings.getProfile());
        languageComboBox.setSelectedItem(CommonString.LANGUAGE.text());
        loadProfile();

        profileComboBox.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                LocalSettings.setProfile(String.valueOf(profileComboBox.getSelectedItem()).trim());
                loadProfile();
            }
        });
        languageComboBox.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                String language = (String) languageComboBox.getSelectedItem();
                CommonString.setStringTableManager(languages.get(language));
                LocalSettings.put(LocalSettings.Setting.LANGUAGE, language);
                updateView();
            }
        });
        ActionListener loginListener = new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                login();
            }
        };
        loginButton.addActionListener(loginListener);
        // Pressing Enter in the password or user field logs in just like the login button does.
        passwordField.addActionListener(loginListener);
        userField.addActionListener(loginListener);
        settingsButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                connectedProfile = null;
                fireAction(ActionType.SETTINGS);
            }
        });
        cancelButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                fireAction(ActionType.CANCEL);
            }
        });
    }

    private void loadProfile()
    {
        userField.setText(LocalSettings.get(LocalSettings.Setting.LOGIN_NAME));
        char[] password = LocalSettings.getPassword(LocalSettings.Setting.LOGIN_PASSWORD);
        passwordField.setText(password == null ? "" : new String(password));
        // The remember box starts checked only when a non-empty password is stored. Because an
        // unchecked login stores an empty password, the unchecked state comes back the same way.
        rememberCheckBox.setSelected(passwordField.getPassword().length > 0);
    }

    protected void internalUpdateView()
    {
        // Index 3 is skipped because that slot holds no label.
        labels[0].setText(CommonString.LABEL_LOGIN_PROFILE.text());
        labels[1].setText(CommonString.LABEL_LOGIN_USERNAME.text());
        labels[2].setText(CommonString.LABEL_LOGIN_PASSWORD.text());
        labels[4].setText(CommonString.LABEL_LOGIN_LANGUAGE.text());
        rememberCheckBox.setText(CommonString.LABEL_LOGIN_REMEMBER_PASSWORD.text());
        loginButton.setText(CommonString.BUTTON_LOGIN.text());
        settingsButton.setText(CommonString.BUTTON_SETTINGS.text());
        cancelButton.setText(CommonString.BUTTON_CANCEL.text());
    }

    /**
     * Connects the session of the selected profile and logs the user in; an out-of-date persistence
     * is updated only when the user agrees.
     *
     * @return true when logged in (LOGIN has been fired).
     */
    public boolean login()
    {
        // The trimmed profile name is stored as current before the session is created, and it is
        // also the value later compared with connectedProfile.
        LocalSettings.setProfile(String.valueOf(profileComboBox.getSelectedItem()).trim());
        try
        {
            TrackerSession session = TrackerSession.getInstance();
            try
            {
                // A new session is created without updating the persistence when none exists or
                // the profile changed. For example, if "work" is connected and "home" is now
                // chosen, a new session is made, while a retry on "work" reuses the session.
                if (session == null || !LocalSettings.getProfile().equals(connectedProfile))
                    session = TrackerSession.createInstance(false);
            }
            catch (PersistenceVersionException e)
            {
                // When the persistence version is out of date, answering No shows the version
                // failure and returns false. Answering Yes recreates the session with updating
                // allowed, and a second version failure shows the update failure.
                String prompt = CommonString.MESSAGE_LOGIN_DATABASE_OUT_OF_SYNC.text() + "\n\n"
                    + CommonString.MESSAGE_LOGIN_DATABASE_UPDATE_PROMPT.text();
                if (JOptionPane.showConfirmDialog(this, SwingUtil.createWrappedText(prompt),
                        CommonString.TITLE_SYRELOR_LOGIN.text(), JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION)
                    return showError(CommonString.MESSAGE_LOGIN_PERSISTENCE_VERSION_FAILURE.text());
                try
                {
                    session = TrackerSession.createInstance(true);
                }
                catch (PersistenceVersionException failure)
                {
                    return showError(CommonString.MESSAGE_LOGIN_DATABASE_UPDATE_FAILURE.text());
                }
            }
            // The profile is recorded before the credentials are checked, so after a wrong
            // password on the same profile, the retry reuses this session.
            connectedProfile = LocalSettings.getProfile();
            if (!session.login(userField.getText().trim(), passwordField.getPassword()))
                return showError(CommonString.MESSAGE_LOGIN_FAILURE.text());
        }
        catch (ConnectException e)
        {
            // A ConnectException shows only its message, while any other RuntimeException shows
            // the exception's whole string form.
            return showError(CommonString.MESSAGE_LOGIN_CONNECTION_TROUBLE.text() + "\n\n" + e.getMessage());
        }
        catch (RuntimeException e)
        {
            return showError(CommonString.MESSAGE_LOGIN_CONNECTION_TROUBLE.text() + "\n\n" + e);
        }

        // The settings are written only after a successful login. An unchecked remember box stores
        // an empty password, which replaces any password remembered before.
        LocalSettings.put(LocalSettings.Setting.LOGIN_NAME, userField.getText().trim());
        LocalSettings.putPassword(LocalSettings.Setting.LOGIN_PASSWORD,
            rememberCheckBox.isSelected() ? passwordField.getPassword() : new char[0]);
        LocalSettings.put(LocalSettings.Setting.LANGUAGE, (String) languageComboBox.getSelectedItem());
        fireAction(ActionType.LOGIN);
        return true;
    }

    private boolean showError(String message)
    {
        JOptionPane.showMessageDialog(this, SwingUtil.createWrappedText(message),
            CommonString.TITLE_SYRELOR_LOGIN.text(), JOptionPane.ERROR_MESSAGE);
        // It always returns false, so callers can return the result of showError directly.
        return false;
    }

    private void fireAction(ActionType type)
    {
        // The action command is the enum constant's name, for example LOGIN.
        fireActionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, type.name()));
    }
}
