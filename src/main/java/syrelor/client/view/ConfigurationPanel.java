/*
 * Builds a settings panel with five cards of system configuration controls, and saves edits back
 * through the tracker session. The constructor passes fixed field lists to
 * createConfigurationFields, which sorts each field by its converter into a check box, a labeled
 * spinner, a text field or a JSON text area, and records it in one of four lists.
 * createConfigurationPane then lays those controls out in a scrollable grid with rendered
 * descriptions. internalRefreshView fills the controls from the held configuration and records
 * those values as originals; isChanged compares against them, and getConfiguration copies the
 * edits onto a duplicate. onSave asks the user to confirm before handing that result to the
 * session, and every control edit leads to updateView, which re-applies the edit permission.
 */
package syrelor.client.view;

import syrelor.client.controller.TrackerSession;
import syrelor.data.SystemConfiguration;
import syrelor.data.TrackerDataField;
import syrelor.data.TrackerDataField.Field;
import syrelor.data.access.Permission;
import syrelor.swing.JLabeledComponent;
import syrelor.swing.JSettingsPanel;
import syrelor.swing.JSpacer;
import syrelor.swing.JTrackedCheckBox;
import syrelor.swing.JTrackedSpinner;
import syrelor.swing.JTrackedTextArea;
import syrelor.swing.JTrackedTextField;
import syrelor.swing.SwingUtil;
import syrelor.util.ColorTableManager;
import syrelor.util.CommonString;
import syrelor.util.JTextile;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.Scrollable;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * User interface panel for viewing and editing system configuration data for SyreLor.
 */
@SuppressWarnings("serial")
public class ConfigurationPanel extends JSettingsPanel {
	
	/** SyreLor session manager. */
	private transient TrackerSession session;
	/** System configuration data. */
	private SystemConfiguration configuration;
	/** Feature panel. */
	private JPanel featuresPanel;
	/** Record type panel. */
	private JPanel recordTypePanel;
	/** Issue data panel. */
	private JPanel issueDataPanel;
	/** Data workflow panel. */
	private JPanel dataWorkflowPanel;
	/** Custom data panel. */
	private JPanel customDataPanel;
	/** User roles panel. */
	private JPanel userRolesPanel;
	/** Record states panel. */
	private JPanel recordStatesPanel;

	/**
	 * Scrollable panel for viewing system configuration fields.
	 */
	private static class JScrollablePanel extends JPanel implements Scrollable {
		/** Whether to match size to panel height. */
		private boolean matchHeight = false;
		/** Whether to match size to panel width. */
		private boolean matchWidth = true;

		/**
		 * Get preferred viewport size.
		 * 
		 * @return Preferred viewport dimensions.
		 */
		public Dimension getPreferredScrollableViewportSize() {
			return getPreferredSize();
		}
		/**
		 * Get block increment.
		 * 
		 * @param visibleRect Viewport rectangle.
		 * @param orientation Current scroll orientation.
		 * @param direction Scroll direction.
		 * @return Block increment.
		 */
		public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
			// Block and unit increments are both a fixed 10 pixels in every orientation and
			// direction, so a page scroll moves no further than a single step.
			return 10;
		}
		/**
		 * Determine if the panel tracks the viewport height.
		 * 
		 * @return Tracks viewport height indicator.
		 */
		public boolean getScrollableTracksViewportHeight() {
			// Returning false lets the panel keep its preferred height, so content taller than the
			// viewport scrolls vertically.
			return matchHeight;
		}
		/**
		 * Determine if the panel tracks the viewport width.
		 * 
		 * @return Tracks viewport width indicator.
		 */
		public boolean getScrollableTracksViewportWidth() {
			// Returning true sizes the panel to the viewport width, so with the horizontal scroll
			// bar disabled the grid is laid out to the visible width instead of scrolling
			// sideways.
			return matchWidth;
		}
		/**
		 * Get the unit increment.
		 * 
		 * @param visibleRect Viewport rectangle.
		 * @param orientation Current scroll orientation.
		 * @param direction Scroll direction.
		 * @return Unit increment.
		 */
		public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
			return 10;
		}
	}

	/**
	 * Toggle field configuration checkbox.
	 */
	private static class JConfigurationCheckBox extends JTrackedCheckBox {
		/** Boolean field. */
		private transient Field key;

		/**
		 * Constructor.
		 * 
		 * @param key Field.
		 */
		public JConfigurationCheckBox(Field key) {
			this.key = key;
			String text = "";
			// The label comes from the field's string text; if that lookup throws, the raw field
			// name is used instead, so the box still gets a label.
			try {
				text = key.string().text();
			} catch(Exception ex) {
				text = key.getFieldName();
			}
	 		setText(text);
		}

		/**
		 * Get field.
		 * 
		 * @return Field.
		 */
		public Field getKey() {
			return key;
		}
	}
	
	/**
	 * Spinner configuration field.
	 */
	private static class JConfigurationSpinner extends JTrackedSpinner {
		/** Integer field. */
		private transient Field key;
		
		/**
		 * Constructor.
		 * 
		 * @param key Field.
		 */
		public JConfigurationSpinner(Field key) {
			// No label is set here; createConfigurationFields wraps the spinner in a
			// JLabeledComponent.
			this.key = key;
		}

		/**
		 * Get field.
		 * 
		 * @return Field.
		 */
		public Field getKey() {
			return key;
		}
	}
	
	/**
	 * Text field configuration field.
	 */
	private static class JConfigurationTextField extends JTrackedTextField {
		/** String field. */
		private transient Field key;

		/**
		 * Constructor.
		 * 
		 * @param key Field.
		 */
		public JConfigurationTextField(Field key) {
			this.key = key;
		}

		/**
		 * Get field.
		 * 
		 * @return Field.
		 */
		public Field getKey() {
			return key;
		}
	}

	/**
	 * Text area configuration field.
	 */
	private static class JConfigurationTextArea extends JTrackedTextArea {
		/** String list field. */
		private transient Field key;

		/**
		 * Constructor.
		 * 
		 * @param key Field.
		 */
		public JConfigurationTextArea(Field key) {
			this.key = key;
		}

		/**
		 * Get field.
		 * 
		 * @return Field.
		 */
		public Field getKey() {
			return key;
		}
	}

	/** Contained checkboxes. */
	private List<JConfigurationCheckBox> configurationCheckBoxes = new ArrayList<JConfigurationCheckBox>();
	/** Contained spinners. */
	private List<JConfigurationSpinner> configurationSpinners = new ArrayList<JConfigurationSpinner>();
	/** Contained text fields. */
	private List<JConfigurationTextField> configurationTextFields = new ArrayList<JConfigurationTextField>();
	/** Contained text areas. */
	private List<JConfigurationTextArea> configurationTextAreas = new ArrayList<JConfigurationTextArea>();
	/** Labeled components. */
	private List<JLabeledComponent> labeledComponents = new ArrayList<JLabeledComponent>();

	/**
	 * Create configuration pane.
	 * 
	 * @param components Configuration components to add.
	 * @return Panel.
	 */
	public JComponent createConfigurationPane(List<? extends Component> components) {
		JScrollPane scrollPane = new JScrollPane();
		// This panel tracks the viewport width, so together with the horizontal policy below the
		// grid only ever grows downward.
		JPanel configurationPanel = new JScrollablePanel();
		scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
		scrollPane.getViewport().setBackground(ColorTableManager.Colors.PANEL_BACKGROUND.color());
		configurationPanel.setLayout(new GridBagLayout());
		configurationPanel.setOpaque(true);
		configurationPanel.setBackground(ColorTableManager.Colors.PANEL_BACKGROUND.color());
		// A 2000 by 1 pixel spacer sits in column 1 of grid row 0 with a horizontal weight of
		// 1000, against 1.0 for description cells, so most spare width goes to the description
		// column. Column 0 stays at its controls' preferred width. The spacer also makes the
		// component count start at 1.
		JPanel spacer = new JPanel();
		spacer.setPreferredSize(new Dimension(2000, 1));
		configurationPanel.add(spacer, new GridBagConstraints(1, 0, 1, 1, 1000.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		// Grid rows are taken from getComponentCount, which only grows, so each new row lands
		// below the last; skipped row numbers do no harm because GridBagLayout gives empty rows no
		// height. Example: after the spacer the count is 1, so a described check box goes to row 1
		// with its description beside it. The count is then 3, so the separator lands on row 3 and
		// the next control on row 4.
		int size = components.size();
		for (int i = 0; i < size; i++) {
			Component component = components.get(i);
			// A separator spanning both columns comes before every component except the first.
			if (i > 0) {
				configurationPanel.add(new JSeparator(JSeparator.HORIZONTAL), new GridBagConstraints(0, configurationPanel.getComponentCount(), 2, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(2,2,2,2), 0, 0));
			}
			int row = configurationPanel.getComponentCount();
			// A labeled wrapper is replaced by its inner control, so the type checks below see the
			// spinner, and that inner control is what gets placed in the grid.
			if (component instanceof JLabeledComponent) {
				component = ((JLabeledComponent) component).getComponent();
			}
			// An exception while placing one component is caught and dropped, and the loop goes on
			// with the next component.
			try {
				// Check boxes, spinners and text fields follow one pattern: the control sits in
				// column 0, anchored to the top. If its field has a description, that text becomes
				// the tooltip and a rendered copy fills column 1 of the same row.
				if (component instanceof JConfigurationCheckBox) {
					JConfigurationCheckBox configCheckBox = (JConfigurationCheckBox) component;
					configurationPanel.add(component, new GridBagConstraints(0, row, 1, 1, 0.0, 0.0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(2,2,2,2), 0, 0));
					if (configCheckBox.getKey() != null && configCheckBox.getKey().description() != null) {
						String text = configCheckBox.getKey().description().text();
						configCheckBox.setToolTipText(text);
						configurationPanel.add(createDescriptionArea(configCheckBox.getKey().description().text()), new GridBagConstraints(1, row, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(2,2,2,2), 0, 0));
					}
				} else if (component instanceof JConfigurationSpinner) {
					JConfigurationSpinner configSpinner = (JConfigurationSpinner) component;
					configurationPanel.add(component, new GridBagConstraints(0, row, 1, 1, 0.0, 0.0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(2,2,2,2), 0, 0));
					if (configSpinner.getKey() != null && configSpinner.getKey().description() != null) {
						String text = configSpinner.getKey().description().text();
						configSpinner.setToolTipText(text);
						configurationPanel.add(createDescriptionArea(configSpinner.getKey().description().text()), new GridBagConstraints(1, row, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(2,2,2,2), 0, 0));
					}
				} else if (component instanceof JConfigurationTextField) {
					JConfigurationTextField configTextField = (JConfigurationTextField) component;
					configurationPanel.add(component, new GridBagConstraints(0, row, 1, 1, 0.0, 0.0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(2,2,2,2), 0, 0));
					if (configTextField.getKey() != null && configTextField.getKey().description() != null) {
						String text = configTextField.getKey().description().text();
						configTextField.setToolTipText(text);
						configurationPanel.add(createDescriptionArea(configTextField.getKey().description().text()), new GridBagConstraints(1, row, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(2,2,2,2), 0, 0));
					}
				} else if (component instanceof JConfigurationTextArea) {
					// A text area uses full-width rows instead: its description, if any, goes on
					// one row, and the area inside its own scroll pane goes on the next, with
					// vertical weight 1.0 so it shares spare height.
					JConfigurationTextArea configTextArea = (JConfigurationTextArea) component;
					if (configTextArea.getKey() != null && configTextArea.getKey().description() != null) {
						String text = configTextArea.getKey().description().text();
						configTextArea.setToolTipText(text);
						configurationPanel.add(createDescriptionArea(configTextArea.getKey().description().text()), new GridBagConstraints(0, configurationPanel.getComponentCount(), 2, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(2,2,2,2), 0, 0));
					}
					JScrollPane fieldScrollPane = new JScrollPane();
					// The 2000-pixel preferred width is cut down to the viewport width because the
					// panel tracks it; the preferred height is fixed at 100 pixels.
					fieldScrollPane.setPreferredSize(new Dimension(2000, 100));
					fieldScrollPane.getViewport().add(component);
					// Wrapping at word boundaries keeps text within the area's width.
					configTextArea.setLineWrap(true);
					configTextArea.setWrapStyleWord(true);
					configurationPanel.add(fieldScrollPane, new GridBagConstraints(0, configurationPanel.getComponentCount(), 2, 1, 0.0, 1.0, GridBagConstraints.NORTH, GridBagConstraints.BOTH, new Insets(2,2,2,2), 0, 0));
				} else {
					// Any other component, such as the custom data introduction, takes a new row
					// spanning both columns with vertical weight 1.0.
					configurationPanel.add(component, new GridBagConstraints(0, configurationPanel.getComponentCount(), 2, 1, 0.0, 1.0, GridBagConstraints.NORTH, GridBagConstraints.BOTH, new Insets(2,2,2,2), 0, 0));
				}
			} catch(Exception ex) {
			}
		}
		// The trailing spacer takes a share of spare height; on cards with no weighted rows it
		// takes all of it, so the controls stay at the top.
		configurationPanel.add(new JSpacer(), new GridBagConstraints(0, configurationPanel.getComponentCount(), 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(2,2,2,2), 0, 0));
		scrollPane.getViewport().add(configurationPanel);
		// Starts the view at the top-left corner.
		scrollPane.getViewport().setViewPosition(new Point(0, 0));
		return scrollPane;
	}
	
	/**
	 * Create description area.
	 * 
	 * @param description Description text.
	 * @return Component.
	 */
	private Component createDescriptionArea(String description) {
		JEditorPane editor = new JEditorPane();
		editor.setContentType("text/html");
		try {
			// The description is passed through JTextile.textile and shown as HTML, with a style
			// that removes paragraph padding and leaves a bottom margin of 15 between paragraphs.
			// If the conversion throws, the raw description is set instead.
			editor.setText("<html><style>p {padding:0 0 0 0;margin:0 0 15 0;}</style><body>" + JTextile.textile(description) + "</body></html>");
		} catch(Exception ex) {
			editor.setText(description);
		}
		// The pane is read-only and uses the panel background, so it sits among the controls as
		// plain descriptive text.
		editor.setEditable(false);
		editor.setBackground(ColorTableManager.Colors.PANEL_BACKGROUND.color());
		return editor;
	}
	
	/** Checkbox and text field action listener. */
	private ActionListener actionListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			// Check box clicks and Enter in a text field both lead to the base panel's updateView.
			updateView();
		}
	};

	/** Spinner listener. */
	private ChangeListener changeListener = new ChangeListener() {
		public void stateChanged(ChangeEvent e) {
			updateView();
		}
	};
	
	/** Document listener. */
	private DocumentListener documentListener = new DocumentListener() {
		// All three document callbacks, including attribute changes, call updateView, so each edit
		// in a text field or text area is seen at once.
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

	/**
	 * Create configuration component list for given field list.
	 * 
	 * @param fields List of fields.
	 * @return Component list.
	 */
	public List<Component> createConfigurationFields(Field[] fields) {
		// Fields are matched by converter in this order. A field whose converter matches none of
		// them, or a list field other than the five custom data fields, yields no component. Each
		// control is also added to its type list, which the refresh, change and save methods
		// iterate, so every call adds to that shared state instead of replacing it.
		List<Component> boxes = new ArrayList<Component>();
		for (Field field : fields) {
			if (field.getConverter() == TrackerDataField.CONVERT_BOOLEAN) {
					JConfigurationCheckBox box = new JConfigurationCheckBox(field);
					box.addActionListener(actionListener);
					configurationCheckBoxes.add(box);
					boxes.add(box);
			} else if (field.getConverter() == TrackerDataField.CONVERT_INTEGER) {
				// The spinner label comes from the field text and falls back to the field name
				// when the lookup throws, as in the check box constructor.
				String text = "";
				try {
					text = field.string().text();
				} catch(Exception ex) {
					text = field.getFieldName();
				}
				JConfigurationSpinner spinner = new JConfigurationSpinner(field);
				spinner.addChangeListener(changeListener);
				configurationSpinners.add(spinner);
				// The spinner is returned inside a JLabeledComponent and also kept in
				// labeledComponents, so the constructor can align every spinner label across all
				// cards.
				JLabeledComponent labeledSpinner = new JLabeledComponent(text, spinner, 3);
				labeledComponents.add(labeledSpinner);
				boxes.add(labeledSpinner);
			} else if (field.getConverter() == TrackerDataField.CONVERT_STRING) {
				JConfigurationTextField textField = new JConfigurationTextField(field);
				textField.addActionListener(actionListener);
				// Text fields listen both for actions and for document edits, so typing updates
				// the view before Enter is pressed.
				textField.getDocument().addDocumentListener(documentListener);
				configurationTextFields.add(textField);
				boxes.add(textField);
			} else if (field.getConverter() == TrackerDataField.CONVERT_LIST_STRING && (
						field == SystemConfiguration.CONFIG_ISSUE_CUSTOM_DATA_FIELDS ||
						field == SystemConfiguration.CONFIG_ITERATION_CUSTOM_DATA_FIELDS ||
						field == SystemConfiguration.CONFIG_RELEASE_CUSTOM_DATA_FIELDS ||
						field == SystemConfiguration.CONFIG_USER_CUSTOM_DATA_FIELDS ||
						field == SystemConfiguration.CONFIG_PROJECT_CUSTOM_DATA_FIELDS)) {
				// Only the five custom data list fields become text areas, where they are edited
				// as JSON text.
				JConfigurationTextArea textArea = new JConfigurationTextArea(field);
				textArea.getDocument().addDocumentListener(documentListener);
				configurationTextAreas.add(textArea);
				boxes.add(textArea);
			}
		}
		return boxes;
	}
	
	/**
	 * Initialize system configuration panel.
	 * 
	 * @param configuration System configuration.
	 */
	public ConfigurationPanel(SystemConfiguration configuration) {
		// Instance field initializers, including the four control lists and the three listeners,
		// run before this body, so createConfigurationFields can use them here.
		session = TrackerSession.getInstance();
		// The panel keeps the result of duplicate() rather than the passed object; refresh reads
		// from it and getConfiguration duplicates it again.
		this.configuration = (SystemConfiguration)configuration.duplicate();
		// Each card follows the same chain: fields become controls, the controls are laid out in a
		// scroll pane, and that pane is wrapped in an option card named by the card's text.
		featuresPanel = createOptionCardPanel( 
			Cards.FEATURES.toString(), 
	        createConfigurationPane(createConfigurationFields(new Field[] {
	        		SystemConfiguration.CONFIG_USE_FEATURE_PROJECTS,
	        		SystemConfiguration.CONFIG_USE_FEATURE_PROJECT_DEPENDENCIES,
	        		SystemConfiguration.CONFIG_USE_FEATURE_ITERATIONS,
	        		SystemConfiguration.CONFIG_USE_FEATURE_RELEASES,
	        		SystemConfiguration.CONFIG_USE_FEATURE_REPORTS,
	        		SystemConfiguration.CONFIG_USE_FEATURE_TIME_TRACKING,
	        		SystemConfiguration.CONFIG_USE_FEATURE_EMAIL_NOTIFICATIONS,
	        		SystemConfiguration.CONFIG_USE_FEATURE_STATUS_MONITORING
	        	}))
		);
		recordTypePanel = createOptionCardPanel(
			Cards.RECORD_TYPES.toString(), 
	        createConfigurationPane(createConfigurationFields(new Field[] { 
	        		SystemConfiguration.CONFIG_USE_FORUMS_AND_TOPICS,
	        		SystemConfiguration.CONFIG_USE_TEST_CASES,
	        		SystemConfiguration.CONFIG_USE_IMPEDIMENTS,
	        		SystemConfiguration.CONFIG_USE_SUPPORTS,
	        		SystemConfiguration.CONFIG_USE_DEFECTS,
	        		SystemConfiguration.CONFIG_USE_TASKS,
	        		SystemConfiguration.CONFIG_USE_SUB_TASKS,
	        		SystemConfiguration.CONFIG_USE_STORIES,
	        		SystemConfiguration.CONFIG_USE_PRODUCTS,
	        		SystemConfiguration.CONFIG_USE_PROJECTS,
	        		SystemConfiguration.CONFIG_USE_COMPONENTS,
	        		SystemConfiguration.CONFIG_USE_ORGANIZATIONS,
	        		SystemConfiguration.CONFIG_USE_COMMENTS,
	        		SystemConfiguration.CONFIG_USE_ATTACHMENTS
	        	}))
		);
		issueDataPanel = createOptionCardPanel(
	        Cards.ISSUE_DATA.toString(), 
	        createConfigurationPane(createConfigurationFields(new Field[] { 
	        		SystemConfiguration.CONFIG_USE_ISSUE_STATES,
	        		SystemConfiguration.CONFIG_USE_ISSUE_DEPENDENCIES,
	        		SystemConfiguration.CONFIG_USE_ISSUE_IMPORTANCE,
	        		SystemConfiguration.CONFIG_USE_ISSUE_URGENCY,
	        		SystemConfiguration.CONFIG_USE_ISSUE_URGENCY_DUE_DATE,
	        		SystemConfiguration.CONFIG_USE_ISSUE_USER,
	        		SystemConfiguration.CONFIG_USE_ISSUE_UNIT_TESTED,
	        		SystemConfiguration.CONFIG_USE_ISSUE_TIME_ESTIMATE,
	        		SystemConfiguration.CONFIG_USE_DEFECT_SEVERITY,
	        		SystemConfiguration.CONFIG_USE_DEFECT_FREQUENCY,
	        		SystemConfiguration.CONFIG_USE_SUB_TASK_COMPLETE_DATA,
	        	}))
		);
		dataWorkflowPanel = createOptionCardPanel(
	        Cards.DATA_WORKFLOW.toString(), 
	        createConfigurationPane(createConfigurationFields(new Field[] { 
	        		SystemConfiguration.CONFIG_USE_SUB_TASK_PARENT_ITERATION,
	        		SystemConfiguration.CONFIG_USE_STATE_PROGRESSION,
	        		SystemConfiguration.CONFIG_USE_ISSUE_ESTIMATE_SUMMATION,
	        		SystemConfiguration.CONFIG_HOURS_IN_DAY,
	        		SystemConfiguration.CONFIG_DAYS_TO_SHOW_OLD_ISSUES,
	        	}))
		);
		List<Component> customDataFieldComponents = createConfigurationFields(new Field[] { 
        		SystemConfiguration.CONFIG_ISSUE_CUSTOM_DATA_FIELDS,
        		SystemConfiguration.CONFIG_PROJECT_CUSTOM_DATA_FIELDS,
        		SystemConfiguration.CONFIG_RELEASE_CUSTOM_DATA_FIELDS,
        		SystemConfiguration.CONFIG_ITERATION_CUSTOM_DATA_FIELDS,
        		SystemConfiguration.CONFIG_USER_CUSTOM_DATA_FIELDS
        	});
		// The shared introduction is inserted at index 0, so it lands at the top of the card
		// through the full-width branch of createConfigurationPane, with no separator before it.
		customDataFieldComponents.add(0, createDescriptionArea(CommonString.CONFIG_DESCRIPTION_CUSTOM_DATA_FIELDS.text()));
		customDataPanel = createOptionCardPanel(
	        Cards.CUSTOM_DATA.toString(), 
	        createConfigurationPane(customDataFieldComponents)
		);
		addCard(featuresPanel, Cards.FEATURES);
		addCard(recordTypePanel, Cards.RECORD_TYPES);
		addCard(issueDataPanel, Cards.ISSUE_DATA);
		addCard(dataWorkflowPanel, Cards.DATA_WORKFLOW);
		addCard(customDataPanel, Cards.CUSTOM_DATA);
		// Label alignment waits until every card is built, because labeledComponents collects
		// spinners from all of them.
		JLabeledComponent.alignLabels(labeledComponents.toArray(new JLabeledComponent[labeledComponents.size()]));	
		// Pins the preferred size to what the freshly built contents request.
		setPreferredSize(getPreferredSize());
		addSaveButton();
		addReloadButton();
	}
	
	/**
	 * Update fields.
	 */
	protected void internalRefreshView() {
		// Each control is loaded from the held configuration, and its value is also recorded as
		// the original, which is the baseline isChanged compares against.
		for (JConfigurationCheckBox configCheckBox : configurationCheckBoxes) {
			Object value = configuration.getField(configCheckBox.getKey());
			// Write access is applied per field here, but the updateView call at the end sets
			// every control's enabled state from the edit permission, and that is the state left
			// on screen.
			configCheckBox.setEnabled(configuration.canWriteField(configCheckBox.key));
			if (value instanceof Boolean) {
				configCheckBox.setOriginalSelection((Boolean)value);
				configCheckBox.setSelected((Boolean)value);
			} else {
				// A missing or non-Boolean value sets the original to null and shows the box
				// unchecked.
				configCheckBox.setOriginalSelection(null);
				configCheckBox.setSelected(false);
			}
		}
		for (JConfigurationSpinner configSpinner : configurationSpinners) {
			Object value = configuration.getField(configSpinner.getKey());
			configSpinner.setEnabled(configuration.canWriteField(configSpinner.key));
			if (value instanceof Integer) {
				configSpinner.setValue((Integer)value);
				configSpinner.setOriginalValue((Integer)value);
			} else {
				// A non-Integer value shows as 0, with 0 as the original.
				configSpinner.setValue(0);
				configSpinner.setOriginalValue(0);
			}
		}
		for (JConfigurationTextField configTextField : configurationTextFields) {
			Object value = configuration.getField(configTextField.getKey());
			configTextField.setEnabled(configuration.canWriteField(configTextField.key));
			if (value instanceof String) {
				configTextField.setOriginalText((String)value);
				configTextField.setText((String)value);
			} else {
				configTextField.setOriginalText("");
				configTextField.setText("");
			}
		}
		for (JConfigurationTextArea configTextArea : configurationTextAreas) {
			Object value = configuration.getField(configTextArea.getKey());
			configTextArea.setEnabled(configuration.canWriteField(configTextArea.key));
			// Each stored string is parsed as a JSON object, and the objects are gathered into one
			// JSON array shown as text; strings that fail to parse are dropped. Example: a list
			// holding one valid object string and the string x shows as an array containing only
			// that object.
			if (value instanceof List<?>) {
				JSONArray array = new JSONArray();
				try {
					@SuppressWarnings("unchecked")
					List<String> values = (List<String>)value;
					for (String stringValue : values) {
						try {
							array.put(new JSONObject(stringValue));
						} catch(Throwable t) {
							// Values that cannot be parsed are ignored.
						}
					}
				} catch(Throwable t) {
					// Values that cannot be parsed are ignored.
				}
				// The rebuilt array text is both the original and the shown text, so a freshly
				// loaded area reports no change even if it differs from the raw strings.
				configTextArea.setOriginalText(array.toString());
				configTextArea.setText(array.toString());
			} else {
				configTextArea.setOriginalText("");
				configTextArea.setText("");
			}
		}
		// Ends with updateView so the enabled state and the base panel state follow the new
		// values.
		updateView();
	}
		
	/**
	 * Update view.
	 */
	protected void internalUpdateView() {
		super.internalUpdateView();
		// Every control is enabled exactly when the current session holds the permission to edit
		// the system configuration.
		boolean canEdit = TrackerSession.getInstance().hasCurrentPermission(Permission.EDIT_SYSTEM_CONFIGURATION);
		for (JConfigurationCheckBox component : configurationCheckBoxes) {
			component.setEnabled(canEdit);
		}
		for (JConfigurationSpinner component : configurationSpinners) {
			component.setEnabled(canEdit);
		}
		for (JConfigurationTextField component : configurationTextFields) {
			component.setEnabled(canEdit);
		}
		for (JConfigurationTextArea component : configurationTextAreas) {
			component.setEnabled(canEdit);
		}		
	}
	
	/**
	 * Determine if panel has changed.
	 * 
	 * @return Panel changed indicator.
	 */
	public boolean isChanged() {
		// Once one control reports a change, || skips the remaining checks; the result is true if
		// any control differs from its original.
		boolean changed = false;
		for (JConfigurationCheckBox configCheckBox : configurationCheckBoxes) {
			changed = changed || configCheckBox.isSelectionChanged();
		}
		for (JConfigurationSpinner configSpinner : configurationSpinners) {
			changed = changed || configSpinner.isValueChanged();
		}
		for (JConfigurationTextField configTextField : configurationTextFields) {
			changed = changed || configTextField.isTextChanged();
		}
		for (JConfigurationTextArea configTextArea : configurationTextAreas) {
			changed = changed || configTextArea.isTextChanged();
		}
		return changed;
	}
	
	/**
	 * Get current configuration settings.
	 * 
	 * @return Configuration settings.
	 */
	public SystemConfiguration getConfiguration() {
		// Edits are copied onto a duplicate of the held configuration. Only fields that
		// configuration allows to be written are set, so other fields keep their held values.
		SystemConfiguration config = (SystemConfiguration)configuration.duplicate();
		for (JConfigurationCheckBox configCheckBox : configurationCheckBoxes) {
			if (config.canWriteField(configCheckBox.getKey())) {
				config.setField(configCheckBox.getKey(), (Boolean)(configCheckBox.isSelected()));
			}
		}
		for (JConfigurationSpinner configSpinner : configurationSpinners) {
			if (config.canWriteField(configSpinner.getKey())) {
				config.setField(configSpinner.getKey(), (Integer)(configSpinner.getValue()));
			}
		}
		for (JConfigurationTextField configTextField : configurationTextFields) {
			if (config.canWriteField(configTextField.getKey())) {
				config.setField(configTextField.getKey(), (String)(configTextField.getText()));
			}
		}
		for (JConfigurationTextArea configTextArea : configurationTextAreas) {
			if (config.canWriteField(configTextArea.getKey())) {
				List<String> stringList = new ArrayList<String>();
				try {
					// The area text must be a JSON array, and the string form of each element
					// becomes one list entry. Example: [{"a":1},{"b":2}] gives the two strings
					// {"a":1} and {"b":2}. If parsing fails, the stack trace is printed and the
					// field keeps its held value, because setField runs only after the whole array
					// is read.
					JSONArray array = new JSONArray(configTextArea.getText());
					int length = array.length();
					for (int i = 0; i < length; i++) {
						stringList.add(array.get(i).toString());
					}
					config.setField(configTextArea.getKey(), stringList);
				} catch(Throwable t) {
				    t.printStackTrace();
				}
			}
		}
		return config;
	}

	/**
	 * Event to apply changes to panel.
	 */
	public void onOk() {
	}

	/**
	 * Event to save configuration changes after confirmation.
	 */
	public void onSave() {
		// Nothing happens unless some control differs from its original. The configuration is
		// built before the dialog, so what the user confirms is exactly what gets saved.
		if (isChanged()) {
			SystemConfiguration config = getConfiguration();
			String message = CommonString.MESSAGE_CONFIGURATION_SAVE_CONFIRM.text();
			int result = JOptionPane.showConfirmDialog(this, SwingUtil.createWrappedText(message));
			// showConfirmDialog offers Yes, No and Cancel, and Yes equals OK_OPTION. On Yes the
			// configuration is saved, then the session is told it changed, with this panel as the
			// source.
			if (result == JOptionPane.OK_OPTION) {
			    TrackerSession.getInstance().saveConfiguration(config);
                TrackerSession.getInstance().configurationChange(this);
			} else if(result == JOptionPane.CANCEL_OPTION) {
			    return;
			}
			// Listeners receive an action event with the command ok.
			ActionEvent event = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "ok", System.currentTimeMillis(), 0);
            fireActionPerformed(event);
		}
	}

	/**
	 * Event to cancel changes to panel.
	 */
	public void onCancel() {
		
	}

	/**
	 * Event to reload configuration
	 */
	public void onReload() {
		// Reloads the controls through the base panel's refreshView, then notifies listeners with
		// the command cancel.
		refreshView();
		ActionEvent event = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "cancel", System.currentTimeMillis(), 0);
        fireActionPerformed(event);
	}

	/**
	 * Available cards for the settings panel.
	 */
	private static enum Cards implements JSettingsPanel.SettingsCard {
		/**
		 * Each card holds a CommonString key, and its text serves as both the card label and the
		 * name passed to createOptionCardPanel.
		 */
		FEATURES(CommonString.CONFIGURATION_OPTION_FEATURES),
		RECORD_TYPES(CommonString.CONFIGURATION_OPTION_RECORD_TYPES),
		ISSUE_DATA(CommonString.CONFIGURATION_OPTION_ISSUE_DATA),
		DATA_WORKFLOW(CommonString.CONFIGURATION_OPTION_DATA_WORKFLOW),
		CUSTOM_DATA(CommonString.CONFIGURATION_OPTION_CUSTOM_DATA);
		
		/** Panel string. */
		private CommonString string;
		
		/**
		 * Enumerated string constructor.
		 * 
		 * @param string String key.
		 */
		private Cards(CommonString string) {
			this.string = string;
		}
		
		/**
		 * Get string for card.
		 * 
		 * @return Card string.
		 */
		public String toString() {
			// Looks the text up again on each call instead of caching it.
			return string.text();
		}
	}
}
