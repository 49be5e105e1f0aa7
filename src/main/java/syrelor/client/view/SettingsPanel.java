/*
 * Builds a settings panel where the user picks one data-access type and edits the connection
 * parameters that type declares, then writes the choices to LocalSettings. The constructor creates
 * one scrolled form per access key and stacks the forms in a CardLayout keyed by class name. A
 * combo box lists the same keys, and internalUpdateView shows the card that matches the combo
 * selection. internalRefreshView loads every field from LocalSettings and reselects the stored
 * access class. onOk saves the selection and every field of every form, then fires an "ok" action,
 * while onCancel only fires "cancel".
 */
package syrelor.client.view;

import syrelor.client.controller.LocalSettings;
import syrelor.client.controller.TrackerSession;
import syrelor.data.access.TrackerDataAccessParameters;
import syrelor.data.access.TrackerDataAccessRequirements;
import syrelor.swing.JLabeledComponent;
import syrelor.swing.JSettingsPanel;
import syrelor.swing.JSpacer;
import syrelor.swing.JTrackedComboBox;
import syrelor.swing.JTrackedTextField;
import syrelor.util.CommonString;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class SettingsPanel extends JSettingsPanel {
    private transient TrackerSession session = TrackerSession.getInstance();

    //---------------------------------------------------------------------------
    // Components
    //---------------------------------------------------------------------------
    private JPanel connectionPanel;

    /**
     * Holds AccessOption items; its selection decides both the visible card and the access class
     * that onOk saves.
     */
    private JTrackedComboBox typeComboBox;
    /**
     * Cards in connectionSettingsPanel are named by the access key's class name, the same string
     * internalUpdateView passes to show.
     */
    private CardLayout connectionSettingsCardsLayout;
    private JPanel connectionSettingsPanel;

    //---------------------------------------------------------------------------
    // Enums
    //---------------------------------------------------------------------------
    private enum Cards implements SettingsCard {
        CONNECTION(CommonString.SETTINGS_OPTION_CONNECTION),;

        private CommonString string;

        Cards(CommonString string) {
            this.string = string;
        }

        /**
         * Returns the text of the bound CommonString rather than the constant's name.
         */
        public String toString() {
            return string.text();
        }
    }

    /**
     * Holds the fields of every access type's form, not only the selected one, so
     * internalRefreshView and onOk read and write all of them.
     */
    private List<JSettingTextField> settingFields = new ArrayList<JSettingTextField>();

    public SettingsPanel() {
        connectionSettingsCardsLayout = new CardLayout();
        connectionSettingsPanel = new JPanel();

        typeComboBox = new JTrackedComboBox();

        JLabeledComponent labeledType = new JLabeledComponent(CommonString.LABEL_SETTINGS_CONNECTION_TYPE.text(), typeComboBox, 3);

        JPanel connectionOptionsPanel = new JPanel(new GridBagLayout());
        connectionOptionsPanel.add(labeledType, new GridBagConstraints(0, 1, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(3, 3, 3, 3), 2, 2));
        connectionOptionsPanel.add(connectionSettingsPanel, new GridBagConstraints(0, 3, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(3, 3, 3, 3), 2, 2));

        connectionSettingsPanel.setLayout(connectionSettingsCardsLayout);

        connectionPanel = createOptionCardPanel(CommonString.SETTINGS_OPTION_CONNECTION.text(), connectionOptionsPanel);

        connectionSettingsPanel.setOpaque(false);

        // populate access options ...
        Vector<AccessOption> accessOptionsList = new Vector<AccessOption>();
        // Each key adds one card, named by its class name, and one combo entry that carries the
        // key's label.
        for (Class key : TrackerDataAccessParameters.getAccessKeys()) {
            connectionSettingsPanel.add(createDataAccessPane(key), key.getName());
            accessOptionsList.add(new AccessOption(key, TrackerDataAccessParameters.getAccessRequirements(key).getLabel()));
        }

        // Sorting uses AccessOption.compareTo, which orders by fully qualified class name, so the
        // combo lists types by class name rather than by label.
        Collections.sort(accessOptionsList);
        typeComboBox.setModel(new DefaultComboBoxModel(accessOptionsList));
        // With no access keys the combo stays empty and nothing is selected.
        if (accessOptionsList.size() > 0) {
            typeComboBox.setSelectedIndex(0);
        }

        // The listener is attached only after the first selection, so setSelectedIndex(0) above
        // does not run updateView during construction.
        typeComboBox.addActionListener(typeListener);

        addCard(connectionPanel, Cards.CONNECTION);

        // finalize ...
        setPreferredSize(getPreferredSize());

        addOkButton();
        addCancelButton();
    }

    /**
     * Builds one scrollable form for an access key. Parameters go into group panels in the order
     * their group first appears, each group becomes a new row of the form, and each field is also
     * registered in settingFields. Labels are then aligned across all groups of the form, and a
     * spacer row takes the spare height so the groups stay at the top.
     */
    public Container createDataAccessPane(Class key) {
        JScrollPane scrollPane = new TransparentScrollPane();

        JPanel accessPanel = new JPanel(new GridBagLayout());
        accessPanel.setOpaque(true);

        TrackerDataAccessRequirements requirements = TrackerDataAccessParameters.getAccessRequirements(key);

        Map<String, JPanel> groupMap = new LinkedHashMap<String, JPanel>();
        for (int i = 0, size = requirements.getParameterCount(); i < size; ++i) {
            TrackerDataAccessRequirements.Parameter parameter = requirements.getParameter(i);
            // Each field is bound to the LocalSettings key for parameter i; internalRefreshView
            // reads that key and onOk writes it.
            JSettingTextField settingField = new JSettingTextField(requirements.getLocalSettingsKey(i));
            JLabeledComponent labeledSettingField = new JLabeledComponent(parameter.getLabel(), settingField);
            settingFields.add(settingField);

            // The LinkedHashMap keeps groups in first-seen order, and a parameter whose group
            // already exists joins that panel as its next row.
            JPanel groupPanel = groupMap.get(parameter.getGroup());
            if (groupPanel == null) {
                groupPanel = new JPanel(new GridBagLayout());
                groupPanel.setOpaque(false);
                groupMap.put(parameter.getGroup(), groupPanel);
                // Using the current component count as gridy appends the group below those already
                // added; the same trick stacks fields inside a group.
                accessPanel.add(groupPanel, new GridBagConstraints(0, accessPanel.getComponentCount(), 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(2, 2, 2, 2), 0, 0));
            }
            groupPanel.add(labeledSettingField, new GridBagConstraints(0, groupPanel.getComponentCount(), 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(2, 2, 2, 2), 0, 0));
        }

        // The first pass counts fields across groups to size the array and the second fills it;
        // the cast holds because group panels only receive JLabeledComponent children.
        int count = 0;
        for (JPanel groupPanel : groupMap.values()) {
            count += groupPanel.getComponentCount();
        }

        JLabeledComponent components[] = new JLabeledComponent[count];
        count = 0;
        for (JPanel groupPanel : groupMap.values()) {
            for (Component component : groupPanel.getComponents()) {
                components[count++]=(JLabeledComponent)component;
            }
        }
        // Passes the labels of all groups in one call, so alignment spans the whole form rather
        // than each group separately.
        JLabeledComponent.alignLabels(components);

        // Weighty 1 lets this spacer absorb extra vertical space, because every group above has
        // weighty 0.
        accessPanel.add(new JSpacer(), new GridBagConstraints(0, accessPanel.getComponentCount(), 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(2, 2, 2, 2), 0, 0));
        scrollPane.getViewport().add(accessPanel);
        return scrollPane;
    }

    /**
     * Resets each field's original and current text to the stored value, then reselects the stored
     * access type and refreshes the card.
     */
    protected void internalRefreshView() {
        for (JSettingTextField settingField : settingFields) {
            settingField.setOriginalText(LocalSettings.get(settingField.getSettingKey()));
            settingField.setText(LocalSettings.get(settingField.getSettingKey()));
        }

        // first, do the connection page ...
        String accessClassName = LocalSettings.get(LocalSettings.Setting.ACCESS_CLASS);
        Class key = null;

        try {
            key = Class.forName(accessClassName);
        }
        catch (ClassNotFoundException e) {
            // If the stored class name cannot be loaded, the current combo selection is kept, or
            // the first access key is used when nothing is selected.
            if (typeComboBox.getSelectedItem() != null) {
                key = ((AccessOption) typeComboBox.getSelectedItem()).getKey();
            } else if (TrackerDataAccessParameters.getAccessKeys().size() > 0) {
                key = TrackerDataAccessParameters.getAccessKeys().get(0);
            }
        }
        // A new AccessOption matches the model entry because equals compares only the key, and its
        // label is recovered from the static labels map.
        typeComboBox.setSelectedItem(new AccessOption(key));

        updateView();
    }

    protected void internalUpdateView() {
        super.internalUpdateView();

        if (typeComboBox.getSelectedItem() != null) {
            // The card name is the key's class name, matching the names given in the constructor;
            // with nothing selected the current card stays.
            connectionSettingsCardsLayout.show(connectionSettingsPanel, ((AccessOption) typeComboBox.getSelectedItem()).getKey().getName());
        }
    }

    public void onOk() {
        // Stores the class name so that internalRefreshView can load it back with Class.forName.
        LocalSettings.put(LocalSettings.Setting.ACCESS_CLASS, ((AccessOption) typeComboBox.getSelectedItem()).getKey().getName());

        // Saves the fields of every access type, including the forms that are not shown.
        for (JSettingTextField settingField : settingFields) {
            LocalSettings.put(settingField.getSettingKey(), settingField.getText());
        }

        // Listeners tell the outcomes apart by the action command "ok" or "cancel".
        ActionEvent event = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "ok", System.currentTimeMillis(), 0);
        fireActionPerformed(event);
    }

    public void onSave() {
    }

    public void onCancel() {
        // Writes nothing, so edits stay in the fields only until internalRefreshView reloads them
        // from LocalSettings.
        ActionEvent event = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "cancel", System.currentTimeMillis(), 0);
        fireActionPerformed(event);
    }

    public void onReload() {
    }

    /**
     * Any combo action, including the programmatic selection in internalRefreshView, runs
     * updateView so the visible card follows the selection.
     */
    private transient ActionListener typeListener = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            updateView();
        }
    };

    /**
     * Always reports a change, whatever the fields hold.
     */
    public boolean isChanged() {
        return true;
    }

    /**
     * Text field that remembers the LocalSettings key it is bound to.
     */
    private static class JSettingTextField extends JTrackedTextField {
        private transient LocalSettings.Setting settingKey;

        public JSettingTextField(LocalSettings.Setting settingKey) {
            this.settingKey = settingKey;
        }

        public LocalSettings.Setting getSettingKey() {
            return settingKey;
        }

    }

    /**
     * Static and shared by all panels: it keeps the first label seen for each access class so
     * AccessOption(Class) can recover a label from the key alone.
     */
    private static Map<Class, String> labels = new HashMap<Class, String>();

    /**
     * Combo item that pairs an access key with its display label; equality, hash and ordering
     * depend only on the key.
     */
    private static class AccessOption implements Comparable {
        private String label;
        private Class key;

        public AccessOption(Class key) {
            this(key, labels.get(key));
        }

        public AccessOption(Class key, String label) {
            this.label = label;
            this.key = key;
            // Only the first label for a class is kept, and later labels for the same class do not
            // replace it.
            if (!labels.containsKey(key)) {
                labels.put(key, label);
            }
        }

        public Class getKey() {
            return key;
        }

        public String toString() {
            return label;
        }

        public int hashCode() {
            return key.hashCode();
        }

        public int compareTo(Object o) {
            return key.getName().compareTo(((AccessOption) o).key.getName());
        }

        public boolean equals(Object o) {
            if (o instanceof AccessOption) {
                return key.equals(((AccessOption) o).key);
            }
            return false;
        }
    }
}
