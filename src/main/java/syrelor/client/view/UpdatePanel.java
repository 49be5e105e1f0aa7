/*
 * Shows the details of an available update, described by a JSON object, and lets the user switch
 * the update check on or off. The constructor reads the JSON once to fill read-only fields and to
 * add optional tabs that load notes and release pages. It keeps the object so the close handler
 * can record the offered build later. The checkbox writes straight to LocalSettings and is set
 * back from it when the view updates. Closing, from the button or from a page that fails to load,
 * reaches the panel's own action listeners as an event with the command "close".
 */
package syrelor.client.view;

import syrelor.client.controller.LocalSettings;
import syrelor.client.controller.LocalSettings.Setting;
import syrelor.swing.JLabeledComponent;
import syrelor.swing.JPanelEnhanced;
import syrelor.util.CommonString;
import syrelor.util.JTextile;
import syrelor.util.Version;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import org.json.JSONObject;

public class UpdatePanel extends JPanelEnhanced {
	
	private JCheckBox updateCheckBox;
	private JButton closeButton;
	
	/**
	 * Kept from the constructor only for onClose, which reads build_number from it when the panel
	 * closes.
	 */
	private JSONObject jsonObject;
	
	public UpdatePanel(JSONObject object) {
		super();

		jsonObject = object;
		
		updateCheckBox = new JCheckBox();
		closeButton = new JButton();		
										
		setLayout(new GridBagLayout());
		
		JTabbedPane tabbedPane = new JTabbedPane();
		JPanel infoPanel = new JPanel(new GridBagLayout());
		JScrollPane scrollPane = new JScrollPane();
		JEditorPane notesPanel = new JEditorPane();
	    notesPanel.setEditable(false);
	    notesPanel.setBackground(Color.WHITE);
	    notesPanel.setContentType("text/html");
	    try {
	    	// Message text that already contains a <p> tag is used as HTML; other text is
	    	// converted with JTextile first, and if that conversion throws, the raw text is shown
	    	// instead.
	    	notesPanel.setText(CommonString.MESSAGE_UPDATE_AVAILABLE.text().contains("<p>") ? CommonString.MESSAGE_UPDATE_AVAILABLE.text() : JTextile.textile(CommonString.MESSAGE_UPDATE_AVAILABLE.text()));
	    }
	    catch(Exception e) {
	    	notesPanel.setText(CommonString.MESSAGE_UPDATE_AVAILABLE.text());
	    }
	    scrollPane.getViewport().add(notesPanel);
	    
	    JTextField installedField = new JTextField();
	    JTextField versionField = new JTextField();
	    JTextField buildField = new JTextField();
	    JTextField dateField = new JTextField();
	    JTextField downloadField = new JTextField();
	    
	    installedField.setEnabled(false);
	    versionField.setEnabled(false);
	    buildField.setEnabled(false);
	    dateField.setEnabled(false);
	    // Unlike the other four fields, the download field stays enabled and is only made
	    // read-only, so its text can still be selected and copied.
	    downloadField.setEditable(false);
	    
	    // All five values are set in one try block, so a missing or mistyped key leaves that field
	    // and every later one blank; e.g. without release_date, the date and download fields stay
	    // empty.
	    try {
	    	installedField.setText(Version.getFullVersion());
	    	// The latest version is built as major.data.minor, e.g. 2, 5 and 1 give "2.5.1".
	    	versionField.setText(""+object.getInt("major_version_number")+"."+object.getInt("data_version_number")+"."+object.getInt("minor_version_number"));
	    	buildField.setText(object.getString("build_number"));
	    	dateField.setText(object.getString("release_date"));
	    	downloadField.setText(object.getString("download_uri"));
	    }
	    catch(Exception e) { }
	    
	    JLabeledComponent installedLabeled = new JLabeledComponent<JTextField>(CommonString.LABEL_UPDATE_INSTALLED_VERSION.text(), installedField);
	    JLabeledComponent versionLabeled = new JLabeledComponent<JTextField>(CommonString.LABEL_UPDATE_LATEST_VERSION.text(), versionField);
	    JLabeledComponent buildLabeled = new JLabeledComponent<JTextField>(CommonString.LABEL_UPDATE_BUILD.text(), buildField);
	    JLabeledComponent dateLabeled = new JLabeledComponent<JTextField>(CommonString.LABEL_UPDATE_DATE.text(), dateField);
	    JLabeledComponent downloadLabeled = new JLabeledComponent<JTextField>(CommonString.LABEL_UPDATE_DOWNLOAD_URL.text(), downloadField);
	    
	    JLabeledComponent.alignLabels(new JLabeledComponent[]{installedLabeled, versionLabeled, buildLabeled, dateLabeled, downloadLabeled});
	    
	    // Only the notes row gets vertical weight 1, so the scroll pane takes any extra height
	    // while the separators and labeled rows keep their preferred height.
	    infoPanel.add(scrollPane, new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
	    infoPanel.add(new JSeparator(SwingConstants.HORIZONTAL), new GridBagConstraints(0, 1, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));	    
	    infoPanel.add(installedLabeled, new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
	    infoPanel.add(new JSeparator(SwingConstants.HORIZONTAL), new GridBagConstraints(0, 3, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));	    
	    infoPanel.add(versionLabeled, new GridBagConstraints(0, 4, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
	    infoPanel.add(buildLabeled, new GridBagConstraints(0, 5, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
	    infoPanel.add(dateLabeled, new GridBagConstraints(0, 6, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
	    infoPanel.add(downloadLabeled, new GridBagConstraints(0, 7, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 15));
	    tabbedPane.add(infoPanel, CommonString.TAB_UPDATE_UPDATE.text());
	    
	    // Each optional tab is added only when its key is present; setPage loads the page from the
	    // given URI.
	    if(object.has("notes_uri")) {
	    	JEditorPane notesPanel1 = new JEditorPane();
	    	notesPanel1.setEditable(false);
	    	JScrollPane notesScrollPane = new JScrollPane();
	    	notesScrollPane.getViewport().add(notesPanel1);
	    	try {
	    		notesPanel1.setPage(object.getString("notes_uri"));
	    	}
	    	catch(Exception e) { onClose.actionPerformed(null); }
	    	
	        tabbedPane.add(notesScrollPane, CommonString.TAB_UPDATE_NOTES.text());
	    }
	    
	    if(object.has("release_uri")) {
	    	JEditorPane releasePanel = new JEditorPane();
	    	releasePanel.setEditable(false);
	    	JScrollPane releaseScrollPane = new JScrollPane();
	    	releaseScrollPane.getViewport().add(releasePanel);
	    	try {
	    		releasePanel.setPage(object.getString("release_uri"));
	    	}
	    	catch(Exception e) { onClose.actionPerformed(null); }
	    	tabbedPane.add(releaseScrollPane, CommonString.TAB_UPDATE_RELEASE_DETAILS.text());
	    }
	    
	    JPanel buttonsPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
	    buttonsPanel.add(closeButton);
		
		// The tabbed pane spans both columns; in the row below, the checkbox takes all spare width
		// and the button panel keeps its preferred size.
		add(tabbedPane, new GridBagConstraints(0, 0, 2, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
		add(updateCheckBox, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
		add(buttonsPanel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
		
	    updateCheckBox.setText(CommonString.LABEL_CHECK_FOR_UPDATES.text());
	    closeButton.setText(CommonString.BUTTON_CLOSE.text());
	    
	    updateCheckBox.addActionListener(onUpdateCheck);
	    closeButton.addActionListener(onClose);

		setPreferredSize(new Dimension(600,500));
		
	}
	
	@Override protected void internalRefreshView() {
		updateView();
	}
	
	@Override protected void internalUpdateView() {
		// The checkbox is set from the stored setting, not from its own state, so each update
		// shows the saved value.
		updateCheckBox.setSelected(LocalSettings.getBoolean(Setting.USE_UPDATE_CHECK));
	}
	
	/**
	 * Transient listeners are left out of Java serialization; each click stores the checkbox state
	 * at once.
	 */
	private transient ActionListener onUpdateCheck = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			LocalSettings.putBoolean(Setting.USE_UPDATE_CHECK, updateCheckBox.isSelected());
		}
	};
	
	private transient ActionListener onClose = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			// The build number is stored only when the JSON has it; getInt's result is widened to
			// the long setting, and a failure is printed without stopping the close event.
			if(jsonObject.has("build_number")) {
				try {
					LocalSettings.putLong(Setting.LAST_DETECTED_BUILD, jsonObject.getInt("build_number"));
				}
				catch(Exception ex) { ex.printStackTrace(); }
			}
			
			// The event has this panel as its source, the command "close" and no modifiers, and is
			// sent through the inherited fireActionPerformed.
			ActionEvent event = new ActionEvent(UpdatePanel.this, ActionEvent.ACTION_PERFORMED, "close", System.currentTimeMillis(), 0);
			fireActionPerformed(event);
		}
	};

}
