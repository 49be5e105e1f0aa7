package syrelor.client.view.widgets.tray;

import syrelor.client.controller.TrackerSession;
import syrelor.client.view.widgets.TrackerPanelEnhanced;
import syrelor.client.view.widgets.list.IterationComboBox;
import syrelor.client.view.widgets.list.ProjectTreeComboBox;
import syrelor.client.view.widgets.list.ReleaseComboBox;
import syrelor.client.view.widgets.list.StateComboBox;
import syrelor.client.view.widgets.list.UserComboBox;
import syrelor.data.SystemConfiguration;
import syrelor.data.TrackerDataObject;
import syrelor.data.id.RecordID;
import syrelor.data.record.Issue;
import syrelor.data.record.Record;
import syrelor.swing.JDateChooser;
import syrelor.swing.JLabeledComponent;
import syrelor.swing.JSlidingPane;
import syrelor.swing.JTimeChooser;
import syrelor.swing.JTrackedComboBox;
import syrelor.swing.JTrackedTextField;
import syrelor.swing.SwingUtil;
import syrelor.swing.TrayBorderFactory;
import syrelor.swing.UICollection;
import syrelor.util.ColorTableManager;
import syrelor.util.CommonString;
import syrelor.util.SafeGUI;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Abstract class for panels displaying and modifying tracker records. 
 * Some common operations and utilities are provided, including focus,
 * new, save, create, delete, clear and reload actions and a standard
 * button bar. Implementations may also add additional buttons; standard
 * buttons which are not added are ignored.
 */
@SuppressWarnings("serial")
abstract public class RecordPanel extends TrackerPanelEnhanced {
  
  /**
   * Interface to active tracker session
   */
  private TrackerSession session;
  
  /**
   * The current record ID
   */
  private RecordID currentRecordID;
  
  /**
   * Title bar
   */
  private JPanel titleBar;
  
  /**
   * Button bar
   */
  private JPanel buttonBar;
  
  /**
   * Internal panel holding the main panel
   */
  private JPanel internalMainPanel;
  
  /**
   * The main panel
   */
  private Component mainPanel;
  
  /**
   * The tabbed pane
   */
  private JTabbedPane tabbedPane;

  /**
   * Map of custom data fields, maps key => labeled component
   */
  private Map<String, JLabeledComponent<JComponent>> customFieldMap;
  
  /**
   * Map of custom data fields, maps key => field definition
   */
  private Map<String, SystemConfiguration.CustomDataField> customDataFieldMap;
  
  /**
   * Label 
   */
  private JLabel recordLabel;
  
  /**
   * New button
   */
  protected JButton newButton;
  
  /**
   * Save button
   */
  protected JButton saveButton;
  
  /**
   * Create button
   */
  protected JButton createButton;
  
  /**
   * Delete button
   */
  protected JButton deleteButton;
  
  /**
   * Clear button
   */
  protected JButton clearButton;
  
  /**
   * Reload button
   */
  protected JButton reloadButton;
  
  /* ----- Construction / initialization and load ----- */ 
  
  /**
   * Initialize components, layout and key bindings
   */
  @Override
  protected void internalInitialize() {
    /* Connect to session */
    session = TrackerSession.getInstance();
    
    /* Initialize base components */
    recordLabel = new JLabel();
    internalMainPanel = new JPanel(new BorderLayout());
    // LinkedHashMap keeps insertion order, which getCustomDataFields relies on to return fields in
    // initialization order. Both maps are filled with the same keys.
    customFieldMap = new LinkedHashMap<String, JLabeledComponent<JComponent>>();
    customDataFieldMap = new LinkedHashMap<String, SystemConfiguration.CustomDataField>();
    titleBar = new JPanel(new GridBagLayout());
    buttonBar = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
    recordLabel.setBorder(new EmptyBorder(0, 0, 0, 0));
    buttonBar.setBorder(new EmptyBorder(0, 0, 0, 0));
    buttonBar.setOpaque(false);
    
    /* Setup components */
    titleBar.add(recordLabel, new GridBagConstraints(0, 3, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
        GridBagConstraints.NONE, new Insets(0, 3, 0, 3), 2, 0));
    // Both cells have weightx 1.0, so extra width is shared between label and button bar. The bar
    // fills its cell, and its right-aligned FlowLayout pushes the buttons to the right edge.
    titleBar.add(buttonBar, new GridBagConstraints(1, 3, 2, 1, 1.0, 0.0, GridBagConstraints.EAST,
        GridBagConstraints.HORIZONTAL, new Insets(0, 3, 0, 3), 2, 0));
    setLayout(new GridBagLayout());
    add(titleBar,        new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    add(internalMainPanel,      new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
        GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    
    /* Style fonts and components */
    Font font = recordLabel.getFont();
    // Italic and four points larger than the default label font, e.g. 12 becomes 16.
    recordLabel.setFont(font.deriveFont(Font.ITALIC, font.getSize() + 4));
    internalMainPanel.setOpaque(false);
    titleBar.setOpaque(false);
    titleBar.setBackground(ColorTableManager.Colors.RECORD_TITLE_BACKGROUND.color());
    titleBar.setBorder(TrayBorderFactory.createBorder(ColorTableManager.Colors.RECORD_TITLE.color()));
    setOpaque(true);

    /* Add actions and keyboard bindings */
    getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_F, InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK), "Focus");
    // Ctrl+Shift+F fires the focus action while any part of the window holding this panel has
    // focus.
    getActionMap().put("Focus", focusAction);
    
    /* Initialize content */
    internalInitializeContent();
  }
  
  /**
   * Initialize the panel content. Subclasses should initialize the
   * title bar and main panel by calling setRecordLabel(), setRecordIcon(),
   * setMainPanel() and the add*Button() methods as appropriate.
   */
  protected abstract void internalInitializeContent();
  
  /**
   * Initialize the list of custom data fields. Each created component
   * gets listeners which update the view when the field is changed.
   * <p>
   * @param customFields list of custom fields
   */
  public void initializeCustomDataFields(List<SystemConfiguration.CustomDataField> customFields) {
    // Called first because the maps filled below are only created in internalInitialize.
    initialize();
    if (customFields != null) {
      List<JComponent> components = new ArrayList<JComponent>();
      
      /* First pass to construct action/document listeners and components */
      ActionListener actionListener = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          updateView();
        }
      };
      DocumentListener documentListener = new DocumentListener() {
        public void changedUpdate(DocumentEvent e) {
          updateView();
        }
        public void insertUpdate(DocumentEvent e) {
          updateView();
        }
        public void removeUpdate(DocumentEvent e) {
          updateView();
        }
      }; 
      for (SystemConfiguration.CustomDataField field : customFields) {
        JComponent component = null;
        switch(field.getType()) {
          case STRING:
            JTrackedComboBox comboBox = new JTrackedComboBox();
            comboBox.setAutoComplete(true);
            comboBox.setEditable(true);
            comboBox.addActionListener(actionListener);
            component = comboBox;
            break;
          case NUMBER:
            JTrackedTextField textField = new JTrackedTextField();
            textField.addActionListener(actionListener);
            // Number fields also listen to their document, so the view updates on every keystroke,
            // not only on Enter.
            textField.getDocument().addDocumentListener(documentListener);
            component = textField;
            break;
          case MINUTES:
            JTimeChooser chooser = new JTimeChooser();
            chooser.addActionListener(actionListener);
            component = chooser;
            break;
          case DATE:
            JDateChooser dateChooser = new JDateChooser();
            dateChooser.addActionListener(actionListener);
            component = dateChooser;
            break;
          case PROJECT:
            ProjectTreeComboBox comboBoxTree = new ProjectTreeComboBox();
            comboBoxTree.addActionListener(actionListener);
            component = comboBoxTree;
            break;
          case USER:
            UserComboBox comboBoxUser = new UserComboBox();
            comboBoxUser.addActionListener(actionListener);
            component = comboBoxUser;
            break;
        }
        components.add(component);
        JLabeledComponent<JComponent> labeledComponent = new JLabeledComponent<JComponent>(field.getLabelText(), component);
        // A repeated key replaces both map entries; the earlier component then remains only in the
        // size-matching list.
        customFieldMap.put(field.getKey(), labeledComponent);
        customDataFieldMap.put(field.getKey(), field);
      }
      
      /* Second pass to constrain sizes */
      JLabeledComponent.matchSizes(components.toArray(new JComponent[components.size()]), true);
    }
  }
  
  /**
   * Refresh the project combobox so that it includes the specified project.
   * <p>
   * @param projectComboBox the project combobox
   * @param selectedProjectID the selected project ID or null
   */
  public void refreshProjectComboBox(final ProjectTreeComboBox projectComboBox, final RecordID selectedProjectID) {
    if (session.getConfiguration().useFeatureProjects()) {
      final List<RecordID> projectList = session.getAssignableProjectList();
      SafeGUI.run(new Runnable() {
        public void run() {
          projectComboBox.setProjectList(projectList, CommonString.PROJECT_LIST_NONE.text());
          projectComboBox.setSelectedProjectID(selectedProjectID);
          // Unlike the other refresh methods, the missing-ID check is made after the combobox has
          // taken the list, by comparing what it actually selected. The ID is then appended at the
          // end and the list reloaded. The session's list is added to directly, so it must accept
          // additions.
          if (selectedProjectID != null && !selectedProjectID.equals(projectComboBox.getSelectedProjectID())) {
            /* Fallback to add assigned project to refreshed list if missing */
            projectList.add(selectedProjectID);
            projectComboBox.setProjectList(projectList, CommonString.PROJECT_LIST_NONE.text());
            projectComboBox.setSelectedProjectID(selectedProjectID);
          }
          projectComboBox.setOriginalSelectedRecordID(selectedProjectID);
        }
      });
    }
  }
  
  /**
   * Refresh the iteration combobox so that it includes the specified iteration.
   * <p>
   * @param iterationComboBox the iteration combobox
   * @param selectedIterationID the selected iteration ID or null
   */
  public void refreshIterationComboBox(final IterationComboBox iterationComboBox, final RecordID selectedIterationID) {
    if (session.getConfiguration().useFeatureIterations()) {
      final List<RecordID> iterationList = session.getAssignableIterationList();
      if (selectedIterationID != null && !iterationList.contains(selectedIterationID)) {
        /* Fallback to add assigned iteration to the list if missing */
        iterationList.add(0, selectedIterationID);
      }
      SafeGUI.run(new Runnable() {
        public void run() {
          iterationComboBox.setIterationList(iterationList, CommonString.ITERATION_LIST_NONE.text());
          iterationComboBox.setSelectedIterationID(selectedIterationID);
          iterationComboBox.setOriginalSelectedIterationID(selectedIterationID);
        }
      });
    }
  }

  /**
   * Refresh the release combobox so that it includes the specified release.
   * <p>
   * @param releaseComboBox the release combobox
   * @param selectedReleaseID the selected release ID or null
   */
  public void refreshReleaseComboBox(final ReleaseComboBox releaseComboBox, final RecordID selectedReleaseID) {
    if (session.getConfiguration().useFeatureReleases()) {
      final List<RecordID> releaseList = session.getAssignableReleaseList();
      if (selectedReleaseID != null && !releaseList.contains(selectedReleaseID)) {
        /* Fallback to add assigned release to the list if missing */
        releaseList.add(0, selectedReleaseID);
      }
      SafeGUI.run(new Runnable() {
        public void run() {
          releaseComboBox.setReleaseList(releaseList, CommonString.RELEASE_LIST_NONE.text());
          releaseComboBox.setSelectedReleaseID(selectedReleaseID);
          releaseComboBox.setOriginalSelectedReleaseID(selectedReleaseID);
        }
      });
    }
  }

  /**
   * Refresh the user combobox so that it includes the specified user.
   * <p>
   * @param userComboBox the user combobox
   * @param selectedUserID the selected user ID or null
   */
  public void refreshUserComboBox(final UserComboBox userComboBox, final RecordID selectedUserID) {
    final List<RecordID> userList = session.getAssignableUserList();
    if (selectedUserID != null && !userList.contains(selectedUserID)) {
      /* Fallback to add assigned user to list if missing */
      userList.add(0, selectedUserID);
    }
    SafeGUI.run(new Runnable() {
      public void run() {
        userComboBox.setUserList(userList, CommonString.USER_LIST_NONE.text());
        userComboBox.setSelectedUserID(selectedUserID);
        userComboBox.setOriginalSelectedUserID(selectedUserID);
      }
    });
  }

  /**
   * Refresh the state combobox with the states available for the current record.
   * <p>
   * @param stateComboBox the state combobox
   * @param type the record type for determining available states
   * @param loadSelectedState the selected state ID; falls back to the first available state
   */
  public void refreshStateComboBox(final StateComboBox stateComboBox, TrackerDataObject.Type type, RecordID loadSelectedState) {
    if (session.getConfiguration().useIssueStates()) {
      final List<RecordID> statesList = session.getAvailableStates(getRecordID(), type);
      // With an empty state list, loadSelectedState is kept as given, possibly null. Otherwise a
      // null or unavailable state becomes the first state; e.g. states [A, B] with
      // loadSelectedState C selects A.
      if ((loadSelectedState == null || !statesList.contains(loadSelectedState)) && statesList.size() > 0) {
        /* Fallback to first available state */
        loadSelectedState = statesList.get(0);
      }
      // Copy needed because the parameter is reassigned above and the runnable can only capture
      // effectively final values.
      final RecordID selectedState = loadSelectedState; /* Final copy */
      SafeGUI.run(new Runnable() {
        public void run() {
          stateComboBox.setStateList(statesList, null);
          stateComboBox.setSelectedStateID(selectedState);
          stateComboBox.setOriginalSelectedStateID(selectedState);
        }
      });
    }
  }
  
  /**
   * Refresh custom data fields associated with this form. This method is used to
   * update/enable custom fields once the tracker data has been loaded.
   * <p>
   * @param record if available, the record from which custom data fields will be initialized. If available, will also refresh list of selections automatically.
   * @param enabled true to enable fields
   */
  public void refreshCustomDataFields(Record record, boolean enabled) {
    TrackerSession.getInstance().getConfiguration();
    for (String key : customFieldMap.keySet()) {
      /* Find each component for given field and field value */
      final JLabeledComponent labeledComponent = customFieldMap.get(key);
      final JComponent component = customFieldMap.get(key).getComponent();
      String selectionTemp = null;
      List<String> valuesTemp = null;
      // A field hidden for the record's type keeps a null selection and no values, so the runnable
      // below clears it. With no record every field is treated as visible: selections are null,
      // but combobox choices are still loaded.
      if (record == null || customDataFieldMap.get(key).fieldIsVisible(record.getType())) {
        selectionTemp = (record != null ? record.getCustomData(key) : null);
        if (component instanceof JTrackedComboBox) {
          valuesTemp = TrackerSession.getInstance().getCustomData(key);
        } else {
          valuesTemp = null;
        }
        if (selectionTemp != null && valuesTemp != null) {
          /* Fallback to add selected item if missing */
          if (!valuesTemp.contains(selectionTemp)) {
            // Puts the stored value at the front if it is no longer among the offered choices, so
            // the selection below can show it.
            valuesTemp.add(0, selectionTemp);
          }
        }
      }
      
      /* Setup final copies for use in runnable */
      final String selection = selectionTemp;
      final List<String> values = valuesTemp;
      
      /* Update component in dispatcher thread */
      SafeGUI.run(new Runnable() {
        public void run() {
          if (component instanceof JTrackedTextField) {
            /* Update text field */
            JTrackedTextField textField = (JTrackedTextField)component;
            textField.setText(selection);
            textField.setOriginalText(selection);
          } else if (component instanceof JTimeChooser) {
            /* Update time field */
            JTimeChooser chooser = (JTimeChooser)component;
            chooser.setTime(SystemConfiguration.CustomDataField.decodeMinutes(selection));
            chooser.setOriginalTime(SystemConfiguration.CustomDataField.decodeMinutes(selection));
          } else if (component instanceof JDateChooser) {
            /* Update date field */
            JDateChooser chooser = (JDateChooser)component;
            chooser.setDate(SystemConfiguration.CustomDataField.decodeDate(selection));
            chooser.setOriginalDate(SystemConfiguration.CustomDataField.decodeDate(selection));
          } else if (component instanceof JTrackedComboBox) {
            // ProjectTreeComboBox and UserComboBox are reached only inside the JTrackedComboBox
            // branch, so they are handled here only as subclasses of it. They are refilled by the
            // refresh methods, which call SafeGUI.run again from within this runnable.
            if (component instanceof ProjectTreeComboBox) {
              /* Update selection */
              final ProjectTreeComboBox comboBox = (ProjectTreeComboBox)component;
              refreshProjectComboBox(comboBox, SystemConfiguration.CustomDataField.decodeRecordID(selection));
            } else if (component instanceof UserComboBox) {
              /* Update selection */
              final UserComboBox comboBox = (UserComboBox)component;
              refreshUserComboBox(comboBox, SystemConfiguration.CustomDataField.decodeRecordID(selection));
            } else {
              /* Update selection */
              final JTrackedComboBox comboBox = (JTrackedComboBox)component;

              /* Update custom data selection list */
              ComboBoxModel model = new DefaultComboBoxModel<String>(values != null ? new Vector<String>(values) : new Vector<String>());
              comboBox.setModel(model);
              comboBox.setSelectedItem(SystemConfiguration.CustomDataField.decodeString(selection));
              comboBox.setOriginalSelection(SystemConfiguration.CustomDataField.decodeString(selection));
            }
          }
          // Runs for every component type, including fields hidden for the record's type.
          component.setEnabled(enabled);
        }
      });
    }
  }

  /**
   * Get list of custom data fields. The list will only contain those
   * fields which are visible for the specified type and will be in
   * the order in which they were initialized.
   * <p>
   * @param type the record type
   * @return the list of custom data fields.
   */
  public List<JLabeledComponent<JComponent>> getCustomDataFields(TrackerDataObject.Type type) {
    List<JLabeledComponent<JComponent>> fields = new ArrayList<JLabeledComponent<JComponent>>();
    for (String key : customFieldMap.keySet()) {
      if (customDataFieldMap.get(key).fieldIsVisible(type)) {
        fields.add(customFieldMap.get(key));
      }
    }
    return fields;
  }

  /**
   * Returns true if a custom data field visible for the given type has been
   * changed from its original value.
   * <p>
   * @param type the record type
   * @return true if changed
   */
  public boolean isCustomDataFieldChanged(TrackerDataObject.Type type) {
    boolean changed = false;
    new HashMap<String, String>();
    for (String key : customFieldMap.keySet()) {
      // Hidden fields are skipped, so a changed value in a field not visible for this type does
      // not mark the record changed.
      if (!customDataFieldMap.get(key).fieldIsVisible(type)) {
        continue;
      }
      JComponent component = customFieldMap.get(key).getComponent();
      if (component instanceof JTrackedTextField) {
        /* Check text field */
        JTrackedTextField textField = (JTrackedTextField)component;
        // Short-circuit: once a field reports a change, later fields are not queried.
        changed = changed || textField.isTextChanged();
      } else if (component instanceof JTimeChooser) {
        /* Check time field */
        JTimeChooser chooser = (JTimeChooser)component;
        changed = changed || chooser.isTimeChanged();
      } else if (component instanceof JDateChooser) {
        /* Check date field */
        JDateChooser chooser = (JDateChooser)component;
        changed = changed || chooser.isDateChanged();
      } else if (component instanceof JTrackedComboBox) {
        /* Check selection */
        if (component instanceof ProjectTreeComboBox) {
          ProjectTreeComboBox comboBox = (ProjectTreeComboBox)component;
          changed = changed || comboBox.isSelectionChanged();
        } else if (component instanceof UserComboBox) {
          UserComboBox comboBox = (UserComboBox)component;
          changed = changed || comboBox.isSelectionChanged();
        } else {
          JTrackedComboBox comboBox = (JTrackedComboBox)component;
          changed = changed || comboBox.isSelectionChanged();
        }
      }
    }
    return changed;
  }
  
  /**
   * Get list of current values of the custom data fields. Encoded string
   * values are returned.
   * <p>
   * @param type the record type
   * @return a map containing the values (in encoded format)
   */
  public Map<String, String> getCustomDataFieldValues(TrackerDataObject.Type type) {
    HashMap<String, String> customData = new HashMap<String, String>();
    for (String key : customFieldMap.keySet()) {
      // Hidden fields are left out of the map entirely rather than stored as null.
      if (!customDataFieldMap.get(key).fieldIsVisible(type)) {
        continue;
      }
      JComponent component = customFieldMap.get(key).getComponent();
      if (component instanceof JTrackedTextField) {
        /* Encode text field */
        JTrackedTextField textField = (JTrackedTextField)component;
        Integer integer = null;
        try {
          // Integer.parseInt throws for empty text, surrounding spaces, decimals and values beyond
          // int range, e.g. "", " 5" or "3000000000". Each of these is encoded as a null integer
          // rather than failing.
          integer = Integer.parseInt(textField.getText());
        } catch(Exception e) {
          /* Not a number: encode as null */
        }
        customData.put(key, SystemConfiguration.CustomDataField.encodeInteger(integer));
      } else if (component instanceof JTimeChooser) {
        /* Encode time field */
        JTimeChooser chooser = (JTimeChooser)component;
        customData.put(key, SystemConfiguration.CustomDataField.encodeMinutes(chooser.getTime()));
      } else if (component instanceof JDateChooser) {
        /* Encode date field */
        JDateChooser chooser = (JDateChooser)component;
        customData.put(key, SystemConfiguration.CustomDataField.encodeDate(chooser.getDate()));
      } else if (component instanceof JTrackedComboBox) {
        /* Encode selection */
        if (component instanceof ProjectTreeComboBox) {
          ProjectTreeComboBox comboBox = (ProjectTreeComboBox)component;
          customData.put(key, SystemConfiguration.CustomDataField.encodeRecordID(comboBox.getSelectedProjectID()));
        } else if (component instanceof UserComboBox) {
          UserComboBox comboBox = (UserComboBox)component;
          customData.put(key, SystemConfiguration.CustomDataField.encodeRecordID(comboBox.getSelectedUserID()));
        } else {
          JTrackedComboBox comboBox = (JTrackedComboBox)component;
          customData.put(key, SystemConfiguration.CustomDataField.encodeString((String)comboBox.getSelectedItem()));
        }
      }
    }
    return customData;
  }
  
  /*---- UI button support methods ----*/

  /** 
   * Add default buttons, including: new, save, create, delete, clear, and reload.
   */
  public void addDefaultButtons() {
    addNewButton();
    addSaveButton();
    addCreateButton();
    addDeleteButton();
    addClearButton();
    addReloadButton();
  }
  
  /* Adds new button */
  public void addNewButton() {
    SafeGUI.run(new Runnable() {
      public void run() {
        newButton = new JButton();
        newButton.setOpaque(false);
        // Buttons appear in the bar in the order they are added; addDefaultButtons gives new,
        // save, create, delete, clear, reload.
        buttonBar.add(newButton);
        newButton.addActionListener(newAction);
        setNewButton(UICollection.ButtonType.BUTTON_NEW);
        newButton.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_N, InputEvent.CTRL_DOWN_MASK), "New");
        newButton.getActionMap().put("New", newAction);
      }
    });
  }
  
  /**
   * Set attributes of the new button.
   * <p>
   * @param type the button type
   */
  public void setNewButton(final UICollection.ButtonType type) {
    initialize();
    SafeGUI.run(new Runnable() {
      public void run() {
        UICollection.setButton(newButton, type);
      }
    });
  }
  
  /* Adds save button */
  public void addSaveButton() {
    initialize();
    SafeGUI.run(new Runnable() {
      public void run() {
        saveButton = new JButton();
        saveButton.setOpaque(false);
        buttonBar.add(saveButton);
        saveButton.addActionListener(saveAction);
        UICollection.setButton(saveButton, UICollection.ButtonType.BUTTON_SAVE);
        saveButton.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.CTRL_DOWN_MASK), "Save");
        saveButton.getActionMap().put("Save", saveAction);
      }
    });
  }

  /* Adds create button */
  public void addCreateButton() {
    SafeGUI.run(new Runnable() {
      public void run() {
        createButton = new JButton();
        createButton.setOpaque(false);
        buttonBar.add(createButton);
        createButton.addActionListener(createAction);
        setCreateButton(UICollection.ButtonType.BUTTON_CREATE);
        // Ctrl+S is also bound by the save button. After updateButtons runs, create is hidden and
        // disabled whenever a record is loaded and save whenever none is, so only one of them is
        // offered.
        createButton.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.CTRL_DOWN_MASK), "Create");
        createButton.getActionMap().put("Create", createAction);
      }
    });
  }
  
  /**
   * Set attributes of the create button.
   * <p>
   * @param type the button type
   */
  public void setCreateButton(final UICollection.ButtonType type) {
    initialize();
    SafeGUI.run(new Runnable() {
      public void run() {
        UICollection.setButton(createButton, type);
      }
    });
  }

  /* Add delete button */
  public void addDeleteButton() {
    SafeGUI.run(new Runnable() {
      public void run() {
        deleteButton = new JButton();
        deleteButton.setOpaque(false);
        buttonBar.add(deleteButton);
        deleteButton.addActionListener(deleteAction);
        setDeleteButton(UICollection.ButtonType.BUTTON_DELETE);
        deleteButton.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_D, InputEvent.CTRL_DOWN_MASK), "Delete");
        deleteButton.getActionMap().put("Delete", deleteAction);
      }
    });
  }
  
  /**
   * Set attributes of the delete button.
   * <p>
   * @param type the button type
   */
  public void setDeleteButton(final UICollection.ButtonType type) {
    initialize();
    SafeGUI.run(new Runnable() {
      public void run() {
        UICollection.setButton(deleteButton, type);
      }
    });
  }
  
  /* Add clear button */ 
  public void addClearButton() {
    initialize();
    SafeGUI.run(new Runnable() {
      public void run() {
        clearButton = new JButton();
        clearButton.setOpaque(false);
        buttonBar.add(clearButton);
        clearButton.addActionListener(clearAction);
        UICollection.setButton(clearButton, UICollection.ButtonType.BUTTON_CLEAR);
        // F5 is also bound by the reload button. After updateButtons runs, clear is visible only
        // for a new record and reload only for a loaded one.
        clearButton.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0), "Clear");
        clearButton.getActionMap().put("Clear", clearAction);
      }
    });
  }

  /* Add reload button */ 
  public void addReloadButton() {
    initialize();
    SafeGUI.run(new Runnable() {
      public void run() {
        reloadButton = new JButton();
        reloadButton.setOpaque(false);
        buttonBar.add(reloadButton);
        reloadButton.addActionListener(reloadAction);
        UICollection.setButton(reloadButton, UICollection.ButtonType.BUTTON_RELOAD);
        reloadButton.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0), "Reload");
        reloadButton.getActionMap().put("Reload", reloadAction);
      }
    });
  }

  /**
   * Add a custom button which will be automatically installed in the button bar.
   * <p>
   * @param button the button component
   * @param index index of button or -1 to add at end
   */
  public void addButton(final JComponent button, final int index) {
    initialize();
    SafeGUI.run(new Runnable() {
      public void run() {
        button.setOpaque(false);
        if (index == -1) {
          buttonBar.add(button);
        } else {
          // Other indexes insert among the components already in the bar, counted in add order; -1
          // appends.
          buttonBar.add(button, index);
        }
      }
    });
  }
  
  /**
   * Set the record label. Use setRecordIcon to add an icon if desired.
   * <p>
   * @param label the record label
   */
  public void setRecordLabel(final String label) {
    initialize();
    SafeGUI.run(new Runnable() {
      public void run() {
        recordLabel.setText(label);
      }
    });
  }
  
  /**
   * Set the record icon. Use setRecordLabel to set a label.
   * <p> 
   * @param icon the record icon
   */
  public void setRecordIcon(final Icon icon) {
    initialize();
    SafeGUI.run(new Runnable() {
      public void run() {
        recordLabel.setIcon(icon);
      }
    });
  }
  
  /**
   * Set the main panel. Use setRecordLabel and setRecordIcon to provide
   * a title, if desired.
   * <p> 
   * @param component the main panel
   */
  public void setMainPanel(final Component component) {
    initialize();
    SafeGUI.run(new Runnable() {
      public void run() {
        mainPanel = component;
        // removeAll keeps a single main component. mainPanel is kept for the expanded-state
        // queries.
        internalMainPanel.removeAll();
        internalMainPanel.add(component);
      }
    });
  }
  
  /**
   * Helper function to add a standard tab with a label as tab component.
   * <p>
   * @param tabbedPane the tabbed pane
   * @param component the component to add
   * @param label tab text
   */
  protected static void addTab(JTabbedPane tabbedPane, Component component, String label) {
    tabbedPane.add(component, null);
    tabbedPane.setTabComponentAt(tabbedPane.indexOfComponent(component), new JLabel(label));
  }
  
  /**
   * Helper function to set text of a standard tab. If not supported (index=-1)
   * then method does nothing.
   * <p>
   * @param tabbedPane the tabbed pane
   * @param index the tab index
   * @param label the label
   */
  protected static void setTabText(JTabbedPane tabbedPane, int index, String label) {
    if (index != -1) {
      Component tabComponent = tabbedPane.getTabComponentAt(index);
      if (tabComponent instanceof JLabel) {
        JLabel tab = (JLabel)tabComponent;
        tab.setText(label);
      }
    }
  }
  
  /**
   * Set tabbed pane panel. The tabbed pane panel will not appear on the screen
   * until the end user adds it to an appropriate sliding or tabbed panel.
   * <p> 
   * @param tabbedPane the tabbed pane
   */
  public void setTabbedPane(final JTabbedPane tabbedPane) {
    // Null only clears the field; bindings installed on an earlier pane are not removed here.
    this.tabbedPane = tabbedPane;
    if (tabbedPane != null) {
      // Bound with WHEN_IN_FOCUSED_WINDOW, so Ctrl+Left and Ctrl+Right switch tabs from anywhere
      // in the window that holds the pane.
      tabbedPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, InputEvent.CTRL_DOWN_MASK), "Previous View Tab");
      tabbedPane.getActionMap().put("Previous View Tab", new AbstractAction() {
        public void actionPerformed(ActionEvent e) {
          if (tabbedPane != null) {
            int tab = tabbedPane.getSelectedIndex();
            int tabCount = tabbedPane.getTabCount();
            // Adding tabCount before the second modulo keeps the result non-negative, since Java's
            // % keeps the dividend's sign. With 4 tabs and tab 0, -1 % 4 is -1, plus 4 is 3, so it
            // wraps to the last tab. Needs at least one tab, as % by zero throws
            // ArithmeticException.
            int previous = (((tab - 1) % tabCount) + tabCount) % tabCount;
            tabbedPane.setSelectedIndex(previous);
          }
        }
      });
      tabbedPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, InputEvent.CTRL_DOWN_MASK), "Next View Tab");
      tabbedPane.getActionMap().put("Next View Tab", new AbstractAction() {
        public void actionPerformed(ActionEvent e) {
          if (tabbedPane != null) {
            int tab = tabbedPane.getSelectedIndex();
            int tabCount = tabbedPane.getTabCount();
            // With 4 tabs, tab 3 gives 4 % 4 = 0, wrapping to the first tab.
            int next = (((tab + 1) % tabCount) + tabCount) % tabCount;
            tabbedPane.setSelectedIndex(next);
          }
        }
      });
    }
  }
  
  /**
   * Get current record ID
   * <p>
   * @return the current record or null if new.
   */
  public RecordID getRecordID() {
    return currentRecordID;
  }
  
  private int refreshCount = 0;
  
  /**
   * Set the record ID. If the set operation is successful, the view
   * will be refreshed as well. If the current record is dirty,
   * this method will provide a default confirmation dialog and prompt the
   * end user to save, continue, or cancel the operation. If cancel is selected,
   * no changes will be made.
   * <p>
   * @param recordID the new record ID
   * @return true if successful
   */
  public boolean setRecordID(RecordID recordID) {
    initialize();
    // Re-entry guard. refreshCount counts setRecordID calls in progress, since refreshView or
    // onSave below can call back in. A nested call goes ahead only to switch to a different
    // non-null ID. A nested call with null or the current ID returns false without touching state.
    // The finally block keeps the counter balanced on every return, including the early ones.
    if (refreshCount == 0 || (recordID != null && !recordID.equals(currentRecordID))) {
      refreshCount++;
      try {
        /* Early return if already loaded */
        if (recordID == null && currentRecordID == null) {
          return true;
        }
        if (recordID != null && currentRecordID != null && recordID.equals(currentRecordID)) {
          return true;
        }
        /* Check if a change has been made and save if neccessary */
        if (isChanged()) {
          /* Only prompt when an existing record is loaded */
          if (getRecordID() != null) {
            Record record = TrackerSession.getInstance().getRecord(getRecordID());
            /* Construct confirmation message */
            String message = null;
            if (record instanceof Issue) {
              // Issues are named by number, other records by their quoted name, each followed by a
              // blank line and the confirmation text.
              message = record.getType().string().text() + " #" + ((Issue)record).getIssueID().getNumber() + "\n\n" + CommonString.MESSAGE_RECORD_CONFIRM_CHANGE.text();  
            } else {
              message = record.getType().string().text() + " '" + record.getName() + "'\n\n" + CommonString.MESSAGE_RECORD_CONFIRM_CHANGE.text();
            }
            /* Setup confirm dialog */
            int result = JOptionPane.showConfirmDialog(this, SwingUtil.createWrappedText(message));
            if (result == JOptionPane.NO_OPTION) {
              /* No: Continue, do not save */
              currentRecordID = recordID;
              refreshView();
              return true;
            } else if (result == JOptionPane.YES_OPTION) {
              /* Yes: Save and load new ID */
              onSave(true);
              currentRecordID = recordID;
              refreshView();
              return true;
            } else if (result == JOptionPane.CANCEL_OPTION) {
              /* Cancel: Return immediately */
              return false;
            }
          }
          // Reached when there are unsaved changes and either no record is loaded (a new, unsaved
          // record) or the dialog was closed without a choice. Both refuse the switch and leave
          // currentRecordID as it was.
          return false;
        }
        /* Switch to new record */
        currentRecordID = recordID;
        refreshView();
        return true;
      } finally {
        refreshCount--;
      }
    } else {
      return false;
    }
  }
  
  /**
   * Clear current record and make an empty record ('new' record).
   * <p>
   * @return true if successful
   */
  public boolean newRecord() {
    // Passes null, so it succeeds at once when no record is loaded, and otherwise goes through the
    // unsaved-change prompt.
    return setRecordID(null);
  }
  
  /**
   * Get the view expanded flag.
   * <p>
   * @return true if view is expanded
   */
  public boolean getViewExpanded() {
    if (mainPanel instanceof JSlidingPane) {
      return ((JSlidingPane)mainPanel).isExpanded();
    }
    // Panels whose main component is not a JSlidingPane count as always expanded, and
    // setViewExpanded has no effect on them.
    return true;
  }
  
  /**
   * Set the view expanded flag.
   * <p>
   * @param expanded true to expand view
   */
  public void setViewExpanded(boolean expanded) {
    if (mainPanel instanceof JSlidingPane) {
      ((JSlidingPane)mainPanel).setExpanded(expanded);
    }
  }
  
  /**
   * Action executed when attempting to focus to component.
   */
  final public void onFocus() {
    try {
      // beginWait and finishWait are paired in finally, so the wait ends even if the subclass
      // method throws.
      TrackerSession.getInstance().beginWait(this);
      internalOnFocus();
    } finally {
      TrackerSession.getInstance().finishWait(this);
    }
  }
  
  /**
   * Action executed when a new item needs to be created.
   * <p>
   * @param special true to invoke the alternate action if available
   */
  final public void onNew(boolean special) {
    try {
      TrackerSession.getInstance().beginWait(this);
      internalOnNew(special);
      // Focus runs inside this wait, so onFocus opens and closes a nested wait on the same
      // component.
      onFocus();
    } finally {
      TrackerSession.getInstance().finishWait(this);
    }
  }

  /**
   * Action executed when the current item needs to be saved.
   * <p>
   * @param special true to invoke the alternate action if available
   */
  final public void onSave(boolean special) {
    try {
      TrackerSession.getInstance().beginWait(this);
      internalOnSave(special);
    } finally {
      TrackerSession.getInstance().finishWait(this);
    }
  }
  
  /**
   * Action executed when the current item needs to be created.
   * <p>
   * @param special true to invoke the alternate action if available
   */
  final public void onCreate(boolean special) {
    try {
      TrackerSession.getInstance().beginWait(this);
      internalOnCreate(special);
    } finally {
      TrackerSession.getInstance().finishWait(this);
    }
  }
  
  /**
   * Action executed when the current item needs to be deleted.
   * <p>
   * @param special true to invoke the alternate action if available
   */
  final public void onDelete(boolean special) {
    try {
      TrackerSession.getInstance().beginWait(this);
      internalOnDelete(special);
    } finally {
      TrackerSession.getInstance().finishWait(this);
    }
  }
  
  /**
   * Action executed when the current item needs to be cleared.
   * <p>
   * @param special true to invoke the alternate action if available
   */
  final public void onClear(boolean special) {
    try {
      TrackerSession.getInstance().beginWait(this);
      internalOnClear(special);
    } finally {
      TrackerSession.getInstance().finishWait(this);
    }
  }

  /**
   * Action executed when the current item needs to be reloaded.
   * <p>
   * @param special the special flag if set
   */
  final public void onReload(boolean special) {
    try {
      TrackerSession.getInstance().beginWait(this);
      internalOnReload(special);
    } finally {
      TrackerSession.getInstance().finishWait(this);
    }
  }
  
  /**
   * Internal refresh method.
   */
  abstract protected void internalRefreshView();

  /**
   * Internal update method called if the view must be updated
   * immediately based on an internal user interface change.
   */
  abstract protected void internalUpdateView();
  
  /**
   * Internal layout method.
   */
  abstract protected void internalLayoutView();
  
  /**
   * User defined focus action
   */
  abstract protected void internalOnFocus();
  
  /**
   * User defined new action
   */
  abstract protected void internalOnNew(boolean special);
  
  /**
   * User defined save action
   */
  abstract protected void internalOnSave(boolean special);
  
  /**
   * User defined create action
   */
  abstract protected void internalOnCreate(boolean special);
  
  /**
   * User defined delete action
   */
  abstract protected void internalOnDelete(boolean special);
  
  /**
   * User defined clear action
   */
  abstract protected void internalOnClear(boolean special);
  
  /**
   * User defined reload action
   */
  abstract protected void internalOnReload(boolean notify);

  /* ----- Record methods ----- */

  /**
   * Determine if record has been changed.
   * <p>
   * @return true if record is changed and must be created, deleted or updated
   */
  abstract public boolean isChanged();
  
  /**
   * Determine if record data is valid.
   * <p>
   * @return true if data format is valid
   */
  abstract public boolean isDataValid();
  
  /**
   * Determine if current record can be saved by user. When this method returns a
   * false value, the save button will be hidden.
   * <p>
   * @return true if the record can be saved
   */
  abstract public boolean canSave();
  
  /**
   * Determine if a new record can be created by user. When this method returns a
   * false value, the create and clear buttons will be hidden.
   * <p>
   * @return true if the record can be created
   */
  abstract public boolean canCreate();

  /**
   * Determine if current record can be deleted by user. When this method returns a
   * false value, the delete button will be disabled and hidden.
   * <p>
   * @return true if the record can be deleted
   */
  abstract public boolean canDelete();
  
  /* ----- Action dispatchers ----- */
  
  /* Special action: Ctrl held without Shift or Alt */
  private boolean isSpecial(final ActionEvent e) {
    // Only these three masks are compared, so Ctrl alone gives true and Ctrl+Shift or Ctrl+Alt
    // give false. An action fired from a key binding carries the key's modifiers. So Ctrl+N,
    // Ctrl+S and Ctrl+D arrive as special, while a mouse click or F5 does not.
    return ((e.getModifiers() & ActionEvent.CTRL_MASK) | (e.getModifiers() & ActionEvent.SHIFT_MASK) | (e.getModifiers() & ActionEvent.ALT_MASK)) == ActionEvent.CTRL_MASK;
  }
  
  private Action focusAction = new AbstractAction() {
    public void actionPerformed(final ActionEvent e) {
      onFocus();
    }
  };
  
  private Action newAction = new AbstractAction() {
    public void actionPerformed(final ActionEvent e) {
      onNew(isSpecial(e));
    }
  };
  
  private Action saveAction = new AbstractAction() {
    public void actionPerformed(final ActionEvent e) {
      onSave(isSpecial(e));
    }
  };

  private Action createAction = new AbstractAction() {
    public void actionPerformed(final ActionEvent e) {
      onCreate(isSpecial(e));
    }
  };
  
  private Action deleteAction = new AbstractAction() {
    public void actionPerformed(final ActionEvent e) {
      onDelete(isSpecial(e));
    }
  };
  
  private Action clearAction = new AbstractAction() {
    public void actionPerformed(final ActionEvent e) {
      onClear(isSpecial(e));
    }
  };
  
  private Action reloadAction = new AbstractAction() {
    public void actionPerformed(final ActionEvent e) {
      onReload(isSpecial(e));
    }
  };
  
  /*---- Shared UI methods ----*/
  
  /**
   * Update enabled state and visibility of the standard buttons depending on
   * whether a new or an existing record is shown.
   */
  public void updateButtons() {
    // isChanged and isDataValid are evaluated on the calling thread before the runnable, so the
    // buttons reflect the state at call time. The can* checks run later, inside the runnable.
    final boolean changed = isChanged();
    final boolean valid = isDataValid();
    SafeGUI.run(new Runnable() {
      public void run() {
        final boolean canSave;
        final boolean canCreate;
        final boolean canDelete;
        // For a new record only create and clear can show. Create is enabled only when there are
        // valid changes; clear is always enabled but shown only if canCreate.
        if (currentRecordID == null) {
          canSave = false;
          canCreate = RecordPanel.this.canCreate();
          canDelete = false;
          // Null checks let panels add only some of the standard buttons; absent ones are skipped.
          if (newButton != null) {
            newButton.setEnabled(false);
            newButton.setVisible(false);
          }  
          if (saveButton != null) {
            saveButton.setEnabled(false);
            saveButton.setVisible(false);
          }
          if (createButton != null) {
            createButton.setEnabled(changed && valid);
            createButton.setVisible((canCreate));
          }  
          if (deleteButton != null) {
            deleteButton.setEnabled(false);
            deleteButton.setVisible(false);
          }  
          if (clearButton != null) {
            clearButton.setEnabled(true);
            clearButton.setVisible((canCreate));
          }  
          if (reloadButton != null) {
            reloadButton.setEnabled(false);
            reloadButton.setVisible(false);
          }  
        } else {
          canCreate = RecordPanel.this.canCreate();
          canSave = RecordPanel.this.canSave();
          canDelete = RecordPanel.this.canDelete();
          // For a loaded record new, save, delete and reload can show. Reload is always shown,
          // save is enabled only for valid changes, and delete follows canDelete.
          if (newButton != null) {
            newButton.setEnabled(canCreate);
            newButton.setVisible((canCreate));
          }  
          if (saveButton != null) {
            saveButton.setEnabled(changed && valid);
            saveButton.setVisible((canSave));
          }  
          if (createButton != null) {
            createButton.setEnabled(false);
            createButton.setVisible(false);
          }  
          if (deleteButton != null) {
            deleteButton.setEnabled(canDelete);  
            deleteButton.setVisible(canDelete);
          }  
          if (clearButton != null) {
            clearButton.setEnabled(false);
            clearButton.setVisible(false);
          }  
          if (reloadButton != null) {
            reloadButton.setEnabled(true);
            reloadButton.setVisible(true);
          }  
        }
      }
    });
  }

}
