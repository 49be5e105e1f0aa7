/*
 * Edits one user record inside a tray panel. internalInitializeContent builds the form, tabs and
 * listeners. internalRefreshView loads the user for getRecordID(), or blanks the form for a new
 * user, and stores each loaded value as that field's original. internalOnSave writes the form back
 * through TrackerSession. Edits to fields, check boxes and project lists call updateView, and the
 * change checks compare current values with those originals. Project assignments live in a working
 * list of IDs beside a snapshot taken on refresh: the arrow buttons edit the working list and
 * updateProjectView redraws both project lists from it.
 */
package syrelor.client.view.widgets.tray;

import syrelor.client.ClientImage;
import syrelor.client.controller.TrackerSession;
import syrelor.client.view.message.RecordEvents;
import syrelor.client.view.message.ViewEvent;
import syrelor.client.view.message.ViewListener;
import syrelor.client.view.tray.TrackerTraySession;
import syrelor.client.view.widgets.list.ProjectTreeList;
import syrelor.data.access.Permission;
import syrelor.data.id.RecordID;
import syrelor.data.record.Project;
import syrelor.data.record.Record;
import syrelor.data.record.Role;
import syrelor.data.record.User;
import syrelor.data.search.ProjectSearch;
import syrelor.data.search.RecordTreeSearch;
import syrelor.data.search.RoleSearch;
import syrelor.swing.JLabeledComponent;
import syrelor.swing.JSpacer;
import syrelor.swing.JTrackedCheckBox;
import syrelor.swing.JTrackedPasswordField;
import syrelor.swing.JTrackedTextField;
import syrelor.swing.SwingUtil;
import syrelor.swing.TrayBorderFactory;
import syrelor.util.ColorTableManager;
import syrelor.util.CommonString;
import syrelor.util.SafeGUI;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * The methods below fetch data from the session outside SafeGUI.run blocks and make most widget
 * changes inside them, so session calls are kept out of those blocks.
 */
public class UserPanel extends RecordPanel {

	/**
	 * Both are shared singletons taken at construction; transient keeps them out of Java
	 * serialization of the panel.
	 */
	private transient TrackerSession session = TrackerSession.getInstance();
	private transient TrackerTraySession traySession = TrackerTraySession.getInstance();

    // Main
	private JPanel userPanel = new JPanel(new GridBagLayout());
	private JTrackedCheckBox enabledCheckBox;
	private JLabel expirationLabel;
	private JLabeledComponent labeledExpiration;
	private JTrackedTextField nameField;
	private JTrackedTextField usernameField;
	private JTrackedPasswordField passwordField;
	private JTrackedPasswordField passwordConfirmField;

	// Tabs
	private JTabbedPane tabbedPane;

	private JTrackedTextField phoneNumberField;
	private JTrackedTextField cellPhoneNumberField;
	private JTrackedTextField emailField;
	private JTrackedTextField imField;
	private JPanel rightsPanel;
	/**
	 * One tracked check box per role returned by RoleSearch. The array stays null until the first
	 * refresh, which is why isUserChanged checks for null. Each refresh replaces the array.
	 */
	private JRoleCheckBox[] roleCheckBoxes;
	private JPanel tabAttachmentsPanel;

	// Project assignments
	private JButton buttonAddProject;
	private JButton buttonRemoveProject;
	/**
	 * The left list holds every project and lets the user select several at once; projects already
	 * covered by an assignment are excluded from it in updateProjectView.
	 */
	private ProjectTreeList projectTree;
	/**
	 * Working list that the add and remove buttons edit and that save passes to the user. It holds
	 * directly assigned project IDs only, never the subprojects shown under them.
	 */
	private List<RecordID> assignedProjects;
	/**
	 * Snapshot of the assignments taken on refresh. isUserChanged and updateProjectView compare
	 * the working list against it.
	 */
	private List<RecordID> originalAssignedProjects;
	/**
	 * The right list shows the assigned projects together with their subprojects, with the direct
	 * assignments highlighted.
	 */
	private ProjectTreeList projectAssignments;

	private AttachmentsPanel attachmentsPanel;
    
	/**
	 * Builds the whole form: creates the components, labels and sizes them, and lays them out in a
	 * top section, an enable section and four tabs. It then wires listeners so every edit calls
	 * updateView, installs the panel through setMainPanel and setTabbedPane, and subscribes to
	 * saved-record events.
	 */
	protected void internalInitializeContent() {

        // Components
        enabledCheckBox = new JTrackedCheckBox();
        expirationLabel = new JLabel();
        // Replaces the panel made by the field initializer, so everything must be added to
        // userPanel after this line.
        userPanel = new JPanel(new GridBagLayout());
        nameField = new JTrackedTextField();
        usernameField = new JTrackedTextField();
        passwordField = new JTrackedPasswordField();
        passwordConfirmField = new JTrackedPasswordField();
        tabbedPane = new JTabbedPane();
        phoneNumberField = new JTrackedTextField();
        cellPhoneNumberField = new JTrackedTextField();
        emailField = new JTrackedTextField();
        imField = new JTrackedTextField();
        buttonAddProject = new JButton(">");
        // Small margins keep the one-character arrow buttons narrow in the middle column of the
        // projects tab.
        buttonAddProject.setMargin(new Insets(2,4,2,4));
        buttonRemoveProject = new JButton("<");
        buttonRemoveProject.setMargin(new Insets(2,4,2,4));
        projectTree = new ProjectTreeList();
        projectAssignments = new ProjectTreeList();
        rightsPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        attachmentsPanel = new AttachmentsPanel(this);
        tabAttachmentsPanel = new JPanel(new GridBagLayout());

        // Labeled Components
		enabledCheckBox.setText(CommonString.LABEL_USER_ENABLED.text());
		JLabeledComponent labeledName = new JLabeledComponent(CommonString.LABEL_USER_NAME.text(), nameField, 3);
		JLabeledComponent labeledUsername = new JLabeledComponent(CommonString.LABEL_USER_USERNAME.text(),usernameField, 3);
		JLabeledComponent labeledPassword = new JLabeledComponent(CommonString.LABEL_USER_PASSWORD.text(),passwordField, 3);
		JLabeledComponent labeledPasswordConfirm = new JLabeledComponent(CommonString.LABEL_USER_PASSWORD_CONFIRM.text(), passwordConfirmField, 3);
		this.labeledExpiration = new JLabeledComponent(CommonString.LABEL_USER_EXPIRATION.text(),expirationLabel, 1);
		JLabeledComponent.alignLabels(new JLabeledComponent[] { labeledName, labeledUsername, labeledPassword,labeledPasswordConfirm });
		// The enabled check box is first matched in size with the text fields and then given its
		// own fixed width of 100. Its minimum is set equal to its preferred size, so GridBagLayout
		// will not squeeze it narrower.
		JLabeledComponent.matchSizes(new Component[] { nameField, usernameField, passwordField,passwordConfirmField, enabledCheckBox }, true);
		enabledCheckBox.setMaximumSize(null);
		enabledCheckBox.setPreferredSize(new Dimension(100, enabledCheckBox.getPreferredSize().height));
		enabledCheckBox.setMinimumSize(new Dimension(enabledCheckBox.getPreferredSize().width,enabledCheckBox.getPreferredSize().height));
		JLabeledComponent labeledPhone = new JLabeledComponent(CommonString.LABEL_USER_PHONE.text(),phoneNumberField, 3);
		JLabeledComponent labeledCell = new JLabeledComponent(CommonString.LABEL_USER_CELL.text(), cellPhoneNumberField, 3);
		JLabeledComponent labeledEmail = new JLabeledComponent(CommonString.LABEL_USER_EMAIL.text(), emailField, 3);
		JLabeledComponent labeledIM = new JLabeledComponent(CommonString.LABEL_USER_IM.text(), imField, 3);
		JLabeledComponent.alignLabels(new JLabeledComponent[] { labeledPhone, labeledCell, labeledEmail, labeledIM });
		JLabeledComponent.matchSizes(new Component[] { phoneNumberField, cellPhoneNumberField, emailField, imField },true);

		// Top section
	    JPanel topSection = new JPanel(new GridBagLayout());
	    topSection.setOpaque(false);
	    // Name and username span both grid columns; password and confirmation share row 3 side by
	    // side, each taking half the width through equal weights of 1.0.
	    topSection.add(labeledName, new GridBagConstraints(0, 1, 2, 1, 1.0, 0.0, GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL, new Insets(1,3,1,3), 2, 2));
	    topSection.add(labeledUsername, new GridBagConstraints(0, 2, 2, 1, 1.0, 0.0,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(1,3,1,3), 2, 2));
	    topSection.add(labeledPassword, new GridBagConstraints(0, 3, 1, 1, 1.0, 0.0,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(1,3,1,3), 2, 2));
	    topSection.add(labeledPasswordConfirm, new GridBagConstraints(1, 3, 1,1, 1.0, 0.0, GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL, new Insets(1,3,1,3), 2, 2));
		
	    // Enable section
	    JPanel enableSection = new JPanel(new GridBagLayout());
	    enableSection.setOpaque(false);
	    // The spacer in row 2 carries the vertical weight, so it pushes the check box to the top
	    // and the expiration label to the bottom of the shaded box.
	    enableSection.add(enabledCheckBox, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(1,3,1,3),2, 2));
	    enableSection.add(new JSpacer(), new GridBagConstraints(1, 2, 1,1, 0.0, 1.0, GridBagConstraints.CENTER,GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0,0));
	    enableSection.add(labeledExpiration, new GridBagConstraints(1, 3, 1, 1, 0.0, 1.0, GridBagConstraints.SOUTH,GridBagConstraints.HORIZONTAL, new Insets(1,3,1,3), 2,2));
        enableSection.setBorder(TrayBorderFactory.createBorder(ColorTableManager.Colors.USER_SHADE.color())); 
		
	    // Only the tab pane has vertical weight, so extra height goes to the tabs. The top section
	    // stretches across column 0, and the enable section sits in column 1 at its preferred
	    // width.
	    userPanel.add(topSection, new GridBagConstraints(0, 1, 1, 1, 1, 0, GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
	    userPanel.add(enableSection, new GridBagConstraints(1, 1, 1, 1, 0, 0,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(1,3,1,3), 2, 2));
	    userPanel.add(tabbedPane, new GridBagConstraints(0, 10, 2, 1, 1.0, 1.0,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(1,3,1,3), 2, 2));

	    // Contact
        JPanel contactPanel = new JPanel(new GridBagLayout());
        contactPanel.setOpaque(false);
        contactPanel.add(labeledPhone, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(1,3,1,3), 2, 2));
        contactPanel.add(labeledCell, new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(1,3,1,3), 2, 2));
        contactPanel.add(labeledEmail, new GridBagConstraints(0, 3, 1, 1, 1.0, 0.0,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(1,3,1,3), 2, 2));
        contactPanel.add(labeledIM, new GridBagConstraints(0, 4, 1, 1, 1.0, 0.0,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(1,3,1,3), 2, 2));
        // The trailing spacer has weight 1.0 in both directions and absorbs spare height, keeping
        // the four contact rows packed at the top.
        contactPanel.add(new JSpacer(), new GridBagConstraints(0, 10, 1, 1, 1.0,1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(1, 3,1, 3), 2, 2));

        // Attachments
        tabAttachmentsPanel.add(attachmentsPanel, new GridBagConstraints(1, 1, 1, 1, 1.0,1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(3,3,3,3), 2, 2));
		
		// Rights
		rightsPanel.setOpaque(false);

		// Projects
		JPanel projectsPanel = new JPanel(new GridBagLayout());
		projectsPanel.setOpaque(false);
		JScrollPane projectTreeScrollPane = new JScrollPane();
		// A tiny preferred size stops the scroll panes from asking for room to fit their lists'
		// content, so the equal 1.0 weights split the tab width evenly between the available and
		// assigned lists.
		projectTreeScrollPane.setPreferredSize(new Dimension(10, 10));
		projectTreeScrollPane.getViewport().add(projectTree);
		JScrollPane projectAssignmentsScrollPane = new JScrollPane();
		projectAssignmentsScrollPane.setPreferredSize(new Dimension(10, 10));
		projectAssignmentsScrollPane.getViewport().add(projectAssignments);
		JLabeledComponent labeledAvailableProjects = new JLabeledComponent(CommonString.LABEL_USER_AVAILABLE_PROJECTS.text(), projectTreeScrollPane, 1);	
		JLabeledComponent labeledAssignedProjects = new JLabeledComponent(CommonString.LABEL_USER_ASSIGNED_PROJECTS.text(), projectAssignmentsScrollPane, 1);
		// Available projects fill column 0 and assigned projects fill column 2, each spanning rows
		// 1 to 4. In column 1, spacers in rows 1 and 4 share the vertical slack, which centres the
		// add and remove buttons between them.
		projectsPanel.add(labeledAvailableProjects, new GridBagConstraints(0, 1, 1, 4, 1.0, 1.0,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(3,3,3,3), 2, 2));
		projectsPanel.add(new JSpacer(), new GridBagConstraints(1, 1, 1,1, 0.0, 1.0, GridBagConstraints.CENTER,GridBagConstraints.BOTH, new Insets(3, 3, 3,3), 2, 2));
		projectsPanel.add(buttonAddProject, new GridBagConstraints(1, 2, 1,1, 0.0, 0.0, GridBagConstraints.SOUTH,GridBagConstraints.HORIZONTAL, new Insets(3, 3, 3,3), 2, 2));
		projectsPanel.add(buttonRemoveProject, new GridBagConstraints(1, 3, 1,1, 0.0, 0.0, GridBagConstraints.NORTH,GridBagConstraints.HORIZONTAL, new Insets(3, 3, 3,3), 2, 2));
		projectsPanel.add(new JSpacer(), new GridBagConstraints(1, 4, 1,1, 0.0, 1.0, GridBagConstraints.CENTER,GridBagConstraints.BOTH, new Insets(3, 3, 3,3), 2, 2));
		projectsPanel.add(labeledAssignedProjects, new GridBagConstraints(2,1, 1, 4, 1.0, 1.0,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(3,3,3,3), 2, 2));
		
		// Tabbed Pane
		tabbedPane.setTabPlacement(SwingConstants.TOP);
        tabbedPane.add(contactPanel, CommonString.TAB_USER_CONTACT.text());
        tabbedPane.add(rightsPanel, CommonString.TAB_USER_RIGHTS.text());
        tabbedPane.add(projectsPanel, CommonString.LABEL_USER_ASSIGNED_PROJECTS.text());
        // Tab order is contact, rights, projects, attachments; the projects tab reuses the
        // assigned-projects label as its title.
        tabbedPane.add(tabAttachmentsPanel, "Attachments");
		
		// Listeners
		DocumentListener documentListener = new DocumentListener() {
			public void insertUpdate(DocumentEvent e) {
				updateView();
			}

			public void removeUpdate(DocumentEvent e) {
				updateView();
			}

			public void changedUpdate(DocumentEvent e) {
				updateView();
			}
		};
		ListSelectionListener listSelectionListener = new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				updateView();
			}
		};
		// Toggling the enabled box and changing either project selection also call updateView. The
		// role boxes get the same actionListener in internalRefreshView, because they do not exist
		// yet at this point.
		enabledCheckBox.addActionListener(actionListener);
		projectTree.addListSelectionListener(listSelectionListener);
		projectAssignments.addListSelectionListener(listSelectionListener);
		usernameField.getDocument().addDocumentListener(documentListener);
		passwordField.getDocument().addDocumentListener(documentListener);
		passwordConfirmField.getDocument().addDocumentListener(documentListener);
		nameField.getDocument().addDocumentListener(documentListener);
		phoneNumberField.getDocument().addDocumentListener(documentListener);
		cellPhoneNumberField.getDocument().addDocumentListener(documentListener);
		emailField.getDocument().addDocumentListener(documentListener);
		imField.getDocument().addDocumentListener(documentListener);
		// The arrow buttons edit assignedProjects: the ">" button takes the selection from the
		// available list and the "<" button from the assigned list.
		buttonAddProject.addActionListener(onProjectAdd);
		buttonRemoveProject.addActionListener(onProjectRemove);

		// Panels
		userPanel.setBackground(ColorTableManager.Colors.USER_BACKGROUND.color());
		userPanel.setBorder(TrayBorderFactory.createBorder(ColorTableManager.Colors.USER_SHADE.color()));
		setMainPanel(userPanel);

		setTabbedPane(tabbedPane);

		// Buttons
		addDefaultButtons();

        userPanel.setOpaque(false);

		// Custom data fields come from the session configuration's user field list. They are
		// filled per record by refreshCustomDataFields and read back by getCustomDataFieldValues
		// on save.
		initializeCustomDataFields(TrackerSession.getInstance().getConfiguration().getUserCustomDataFields());

		// Register for record changes
		ViewListener viewListener = new ViewListener() {
			public void handleViewEvent(ViewEvent event) {
				if (event instanceof RecordEvents.SavedRecordEvent) {
					final RecordEvents.SavedRecordEvent saved = (RecordEvents.SavedRecordEvent) event;
					if (saved.record instanceof Project) {
						updateProjectView();
					}
				}
			}
		};
		session.getSessionViewMessenger().addViewListener(viewListener);
	}

	/**
	 * Shared by the enabled check box and every role check box. internalRefreshView detaches it
	 * from the old role boxes before building new ones.
	 */
	private ActionListener actionListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			updateView();
		}
	};

	/**
	 * Adds each selected available project that is not already assigned, so repeated clicks never
	 * create duplicates. It then redraws both lists, even when nothing was selected.
	 */
	private ActionListener onProjectAdd = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			List<RecordID> projectIDs = projectTree.getSelectedRecords();
			if (projectIDs != null && projectIDs.size() > 0) {
				for (RecordID projectID : projectIDs) {
					if (!assignedProjects.contains(projectID)) {
						assignedProjects.add(projectID);
					}
				}
			}
			updateProjectView();
		}
	};

	/**
	 * Removes each selected assigned project found in the working list. A selected subproject
	 * shown only because its parent is assigned is not in the list, so it stays.
	 */
	private ActionListener onProjectRemove = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			List<RecordID> projectIDs = projectAssignments.getSelectedRecords();
			if (projectIDs != null && projectIDs.size() > 0) {
				for (RecordID projectID : projectIDs) {
					if (assignedProjects.contains(projectID)) {
						assignedProjects.remove(projectID);
					}
				}
			}
			updateProjectView();
		}
	};

	// ////////////////////////////////////////////////////////////////////////
	// // Message Overrides
	// ////////////////////////////////////////////////////////////////////////

	protected void internalRefreshView() {
       
		// Loads the user for the current ID. A null result means the panel shows a new, unsaved
		// user, and the else branch blanks the form.
		final User user = session.getUser(getRecordID());
		
		SafeGUI.run(new Runnable() {
	        public void run() {
	            projectTree.getSelectionModel().setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
	            // Old role boxes are detached from the shared listener before they are dropped, so
	            // they no longer call updateView.
	            if (roleCheckBoxes != null)
	            {
	                for (JRoleCheckBox checkBox : roleCheckBoxes)
	                {
	                    checkBox.removeActionListener(actionListener);
	                }
	            }
	            
			    // Role boxes are rebuilt from the session's current role list on every refresh, so
			    // roles added elsewhere appear. The rights panel is emptied first so the old boxes
			    // do not stay next to the new ones.
			    List<RecordID> roles = session.getRoleList(new RoleSearch());
			    roleCheckBoxes = new JRoleCheckBox[roles.size()];
			    for (int i = 0; i < roles.size(); i++) {
			        roleCheckBoxes[i] = new JRoleCheckBox(roles.get(i));
			        roleCheckBoxes[i].addActionListener(actionListener);
			    }
			    
			    rightsPanel.removeAll();
			    for (JRoleCheckBox roleCheckBox : roleCheckBoxes) {
			        rightsPanel.add(roleCheckBox);
			    }
			    JLabeledComponent.maximizeSizes(roleCheckBoxes);
			    
			    expirationLabel.setText("");
	        }});
		// The icon is cleared up front. A new user keeps no icon, while an existing user may get a
		// licence icon set below.
		setRecordIcon(null);
		if (user != null) {
			// The session's access information for this user is attached before the canWriteField
			// checks below, which decide which fields can be edited.
			user.setTrackerDataObjectAccess(session.getAccess(user.getID()));
			setRecordLabel(user.getType().string().text());
			refreshCustomDataFields(user, user.canWriteField(Record.RECORD_CUSTOM_DATA));
			SafeGUI.run(new Runnable() {
				public void run() {
					ClientImage licenseImage = null;
					// Only the status strings VALID, EXPIRED and MISSING map to an icon. Any other
					// string, or a null status, leaves licenseImage null, and the icon stays
					// empty.
					if (user.getLicenseStatus() != null) {
						if ("VALID".equals(user.getLicenseStatusString())) {
							licenseImage = ClientImage.LICENSE_VALID;
						} else if ("EXPIRED".equals(user.getLicenseStatusString())) {
							licenseImage = ClientImage.LICENSE_EXPIRED;
						} else if ("MISSING".equals(user.getLicenseStatusString())) {
							licenseImage = ClientImage.LICENSE_MISSING;
						}
					}
	                enabledCheckBox.setSelected(user.isEnabled());
	                userPanel.setVisible(true);
	                usernameField.setText(user.getUsername());
	                passwordField.setText("");
	                passwordConfirmField.setText("");
	                nameField.setText(user.getName());
	                phoneNumberField.setText(user.getPhone());
	                cellPhoneNumberField.setText(user.getCell());
	                emailField.setText(user.getEmail());
	                imField.setText(user.getInstantMessenger());

	                // Storing the loaded values as originals right after setting the text means a
	                // fresh load counts as unchanged. Only later edits make isTextChanged or
	                // isSelectionChanged true.
	                enabledCheckBox.setOriginalSelection(user.isEnabled());
	                usernameField.setOriginalText(user.getUsername());
	                // Password originals are blank, so any typed password counts as changed for
	                // isPasswordChanged.
	                passwordField.setOriginalText("");
	                passwordConfirmField.setOriginalText("");
	                nameField.setOriginalText(user.getName());
	                phoneNumberField.setOriginalText(user.getPhone());
	                cellPhoneNumberField.setOriginalText(user.getCell());
	                emailField.setOriginalText(user.getEmail());
	                imField.setOriginalText(user.getInstantMessenger());
	                
                    // Each role box is ticked, and has its original set, according to whether the
                    // loaded user holds that role ID.
                    for (JRoleCheckBox roleCheckBox : roleCheckBoxes) {
                        boolean hasRole = user.hasRole(roleCheckBox.getRoleID());
                        roleCheckBox.setSelected(hasRole);
                        roleCheckBox.setOriginalSelection(hasRole);
                    }

                    // The expiration row is shown only when the user has an expiration date,
                    // formatted with the calendar pattern from CommonString. Otherwise the row is
                    // hidden.
                    if (user.getLicenseExpirationDate() != null) {
                        DateFormat dateFormat =  new SimpleDateFormat(CommonString.CALENDAR_DATE_FORMAT.text( ));
                        labeledExpiration.setVisible(true);
                        expirationLabel.setText(dateFormat.format(user.getLicenseExpirationDate()));
                    } else {
                        labeledExpiration.setVisible(false);
                    }
	                
	                setRecordIcon(licenseImage == null ? null : licenseImage.imageIcon());
	                
	                // The password fields open for the user's own record with EDIT_OWN_PASSWORD,
	                // or for any user with EDIT_USERS_PASSWORD. canSave uses the same rule.
	                boolean isSelf = session.getCurrentUserID().equals(getRecordID());
	                boolean canChangePassword = (isSelf && session.hasCurrentPermission(Permission.EDIT_OWN_PASSWORD)) || session.hasCurrentPermission(Permission.EDIT_USERS_PASSWORD);
	                
	                // All other fields are enabled per field by the user's canWriteField. Both
	                // project lists share the USER_PROJECTS right, and every role box shares
	                // USER_ROLES.
	                usernameField.setEnabled(user.canWriteField(User.USER_USERNAME));
	                passwordField.setEnabled(canChangePassword);
	                passwordConfirmField.setEnabled(canChangePassword);
	                nameField.setEnabled(user.canWriteField(Record.RECORD_NAME));
	                phoneNumberField.setEnabled(user.canWriteField(User.USER_PHONE));
	                cellPhoneNumberField.setEnabled(user.canWriteField(User.USER_CELL));
	                emailField.setEnabled(user.canWriteField(User.USER_EMAIL));
	                imField.setEnabled(user.canWriteField(User.USER_INSTANT_MESSENGER));
	                enabledCheckBox.setEnabled(user.canWriteField(User.USER_ENABLED));
	                projectTree.setEnabled(user.canWriteField(User.USER_PROJECTS));
	                projectAssignments.setEnabled(user.canWriteField(User.USER_PROJECTS));
	                for (JRoleCheckBox roleCheckBox : roleCheckBoxes) {
	                    roleCheckBox.setEnabled(user.canWriteField(User.USER_ROLES));
	                }
	                
	                // Both the snapshot and the working list are filled from the user's projects;
	                // they are compared later to detect assignment edits.
	                originalAssignedProjects = user.getProjects();
	                assignedProjects = user.getProjects();
				}});
		} else {
			// For a new user, every control and even the visibility of the main panel depend on
			// CREATE_USERS alone.
			boolean canCreateUser = session.hasCurrentPermission(Permission.CREATE_USERS);
			setRecordLabel(CommonString.LABEL_USER_NEW.text());
			refreshCustomDataFields(null, canCreateUser);
            SafeGUI.run(new Runnable() {
                public void run() {
                    userPanel.setVisible(canCreateUser);
                    labeledExpiration.setVisible(false);
                    // New users start enabled, and the original is also true, so leaving the box
                    // ticked does not count as a change.
                    enabledCheckBox.setSelected(true);
                    usernameField.setText("");
                    passwordField.setText("");
                    passwordConfirmField.setText("");
                    nameField.setText("");
                    phoneNumberField.setText("");
                    cellPhoneNumberField.setText("");
                    emailField.setText("");
                    imField.setText("");
                    
                    enabledCheckBox.setOriginalSelection(true);
                    usernameField.setOriginalText("");
                    passwordField.setOriginalText("");
                    passwordConfirmField.setOriginalText("");
                    nameField.setOriginalText("");
                    phoneNumberField.setOriginalText("");
                    cellPhoneNumberField.setOriginalText("");
                    emailField.setOriginalText("");
                    imField.setOriginalText("");
                    
                    for (JRoleCheckBox roleCheckBox : roleCheckBoxes) {
                        roleCheckBox.setSelected(false);
                        roleCheckBox.setOriginalSelection(false);
                    }
                    
                    usernameField.setEnabled(canCreateUser);
                    passwordField.setEnabled(canCreateUser);
                    passwordConfirmField.setEnabled(canCreateUser);
                    nameField.setEnabled(canCreateUser);
                    phoneNumberField.setEnabled(canCreateUser);
                    cellPhoneNumberField.setEnabled(canCreateUser);
                    emailField.setEnabled(canCreateUser);
                    imField.setEnabled(canCreateUser);
                    enabledCheckBox.setEnabled(canCreateUser);
                    projectTree.setEnabled(canCreateUser);
                    projectAssignments.setEnabled(canCreateUser);
                    for (JRoleCheckBox roleCheckBox : roleCheckBoxes) {
                        roleCheckBox.setEnabled(canCreateUser);
                    }
                    
                    // The expiration row is hidden here, so this text is not visible until a later
                    // refresh shows the row again.
                    expirationLabel.setText("Unknown");
                    originalAssignedProjects = null;
                    assignedProjects = null;
                }});
		}

		// Initialize assigned projects.
		if (originalAssignedProjects == null) {
			// Null lists are replaced with empty ones so that updateProjectView, updateButtons and
			// the change checks can call size and contains without null checks.
			originalAssignedProjects = new ArrayList<RecordID>();
		}
		if (assignedProjects == null) {
			assignedProjects = new ArrayList<RecordID>();
		}
		// Project lists are redrawn from the reloaded assignments, then the attachments tab is
		// refreshed.
		updateProjectView();
		attachmentsPanel.lazyRefreshView();
	}

	protected void internalLayoutView() {
	}

	/**
	 * Keeps the panel's own update hook to recomputing the buttons.
	 */
	protected void internalUpdateView() {
		updateButtons();
	}

	/**
	 * Adds the project arrow buttons to the buttons handled by super.updateButtons. Both states
	 * are computed outside the GUI runnable and applied inside it.
	 */
	public void updateButtons() {

		super.updateButtons();

		// Example: with assignments [P], selecting P in the available list disables ">", while
		// selecting Q enables it. In the assigned list, selecting P enables "<", but selecting P's
		// subproject C disables it, because C is not in assignedProjects.
		final boolean canAdd = projectTree.getSelectedProjectID() != null && !assignedProjects.contains(projectTree.getSelectedProjectID());
		final boolean canRemove = projectAssignments.getSelectedProjectID() != null && assignedProjects.contains(projectAssignments.getSelectedProjectID());
		SafeGUI.run(new Runnable() { public void run() {
			buttonAddProject.setEnabled(canAdd);
			buttonRemoveProject.setEnabled(canRemove);
		}});
	}

	// ////////////////////////////////////////////////////////////////////////
	// // Methods
	// ////////////////////////////////////////////////////////////////////////

	public void updateProjectView() {
		// Selections are cleared first, because the list contents are about to be replaced and old
		// selections would point at rows that may disappear.
		projectAssignments.setSelectedProjects(null);
		projectTree.setSelectedProjects(null);

		List<RecordID> loadAssignedProjectTree = new ArrayList<RecordID>();
		if (assignedProjects != null && assignedProjects.size() > 0) {
			// The tree under the assigned roots holds the assigned projects plus all their
			// subprojects, with issues and iterations left out. It stays empty when nothing is
			// assigned.
			RecordTreeSearch assignedTreeSearch = new RecordTreeSearch();
			assignedTreeSearch.setIncludeIssues(false);
			assignedTreeSearch.setIncludeIterations(false);
			assignedTreeSearch.setIncludeProjects(true);
			assignedTreeSearch.setIncludeSubProjects(true);
			assignedTreeSearch.setRootRecords(assignedProjects);
			loadAssignedProjectTree = session.findRecords(assignedTreeSearch);
		}
		final List<RecordID> assignedProjectTree = loadAssignedProjectTree;

		// setRootOnly(false) fetches every project, subprojects included, for the available list.
		ProjectSearch projectSearch = new ProjectSearch();
		projectSearch.setRootOnly(false);
		final List<RecordID> projects = session.getProjectList(projectSearch);
		
		// This second tree search, which also leaves out users, supplies the rows of the assigned
		// list.
		RecordTreeSearch treeSearch = new RecordTreeSearch();
		treeSearch.setRootRecords(assignedProjects);
		treeSearch.setIncludeIssues(false);
		treeSearch.setIncludeIterations(false);
		treeSearch.setIncludeProjects(true);
		treeSearch.setIncludeSubProjects(true);
		treeSearch.setIncludeUsers(false);
		final List<RecordID> assignedSubProjects = session.findRecords(treeSearch);
		
		SafeGUI.run(new Runnable() { public void run() {
			projectAssignments.setProjectList(assignedSubProjects, null);
			projectAssignments.setHighlightRecords(assignedProjects);
			projectAssignments.getSelectionModel().setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
			// Projects in the assigned tree are excluded from the available list, so a project
			// covered through its parent cannot be assigned a second time.
			projectTree.setExclusionList(assignedProjectTree);
			projectTree.getSelectionModel().setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
			projectTree.setProjectList(projects, null);
			
			// Example: original [A, B] and working [B, A] have equal sizes and containsAll is
			// true, so they count as unchanged. Original [A] and working [B] have equal sizes but
			// containsAll is false, so both lists turn to the changed colour.
			boolean changed = originalAssignedProjects == null || assignedProjects == null || originalAssignedProjects.size() != assignedProjects.size()
					|| !assignedProjects.containsAll(originalAssignedProjects);
			if (changed) {
				projectTree.setBackground(ColorTableManager.Colors.FIELD_CHANGED.color());
				projectAssignments.setBackground(ColorTableManager.Colors.FIELD_CHANGED.color());
			} else {
				projectTree.setBackground(ColorTableManager.Colors.FIELD_COLOR.color());
				projectAssignments.setBackground(ColorTableManager.Colors.FIELD_COLOR.color());
			}
	}});

	}

	// ////////////////////////////////////////////////////////////////////////
	// // Message Overrides
	// ////////////////////////////////////////////////////////////////////////

	protected void internalOnFocus() {
		// Puts the cursor in the name field when the panel gains focus.
		nameField.requestFocus();
	}

	protected void internalOnSave(boolean special) {
		// Saves the form. An existing user is updated in place and saved; for a new user,
		// createUser is called with the form values. The password goes in a separate call at the
		// end, once the record ID is known.
		User user = session.getUser(getRecordID());
		boolean passwordChanged = isPasswordChanged();
		// The password is read before any save or refresh, because the refresh inside the new-user
		// branch clears the password fields.
		char[] password = passwordField.getPassword();
		RecordID id = getRecordID();
		if (user != null) {
            user.setUsername(usernameField.getText());
            user.setEnabled(enabledCheckBox.isSelected());
            user.setName(nameField.getText());
            user.setPhone(phoneNumberField.getText());
            user.setCell(cellPhoneNumberField.getText());
            user.setEmail(emailField.getText());
            user.setInstantMessenger(imField.getText());

            // The role list is rebuilt from the ticked boxes, so unticked roles are dropped from
            // the user.
            List<RecordID> roles = new ArrayList<RecordID>();
            for (JRoleCheckBox roleCheckBox : roleCheckBoxes) {
                if (roleCheckBox.isSelected()) {
                    roles.add(roleCheckBox.getRoleID());
                }
            }
            user.setRoles(roles);
            // Custom data values from the form are written onto the user one key at a time before
            // the save.
            user.setProjects(assignedProjects);

            Map<String, String> user_customData = getCustomDataFieldValues(User.TYPE);
            for (Map.Entry<String, String> entry : user_customData.entrySet()) {
                user.setCustomData(entry.getKey(), entry.getValue());
            }
            
			session.saveRecord(user);
			
			// The user is fetched again after saving. If it was saved as enabled but comes back
			// disabled, an insufficient-licenses error event is fired for it.
			User savedUser = session.getUser(user.getID());
			if (user.isEnabled() && !savedUser.isEnabled()) {
				session.getSessionViewMessenger().fireViewEvent(new RecordEvents.ErrorMessageEvent(this, savedUser, CommonString.MESSAGE_INSUFFICIENT_LICENSES.text()));
            }
		} else {
            boolean enabled = enabledCheckBox.isSelected();
            String username = usernameField.getText();
            String name = nameField.getText();
            String phone = phoneNumberField.getText();
            String cell = cellPhoneNumberField.getText();
            String email = emailField.getText();
            String instantMessenger = imField.getText();
            List<RecordID> roles = new ArrayList<RecordID>();
            for (JRoleCheckBox roleCheckBox : roleCheckBoxes) {
                if (roleCheckBox.isSelected()) {
                    roles.add(roleCheckBox.getRoleID());
                }
            }
            Map<String, String> customData = getCustomDataFieldValues(User.TYPE);
            // The new user is created with all form values in one call, and the session returns
            // the new record's ID.
            RecordID recordID = session.createUser(enabled, username, name, phone, cell, email, instantMessenger, roles, assignedProjects, customData);
			
			User savedUser = session.getUser(recordID);
            if (enabled && !savedUser.isEnabled()) {
				session.getSessionViewMessenger().fireViewEvent(new RecordEvents.ErrorMessageEvent(this, savedUser, CommonString.MESSAGE_INSUFFICIENT_LICENSES.text()));
            }
            // The panel switches to the new record's ID, and id is updated, so the password below
            // is set on the newly created user.
            refreshView();
            setRecordID(recordID);
            id = recordID;
		}
		// A password is sent only when both fields were typed and match, as checked by
		// isPasswordChanged.
		if (passwordChanged) {
		    session.setPassword(id, password);
		}
		// The final refresh reloads the saved record and resets every original, so the form reads
		// as unchanged after saving.
		refreshView();
	}

	protected void internalOnNew(boolean special) {
		newRecord();
	}

	protected void internalOnCreate(boolean special) {
		// Creating goes through the same save path; the null-user branch of internalOnSave
		// performs the creation.
		onSave(special);
	}

	protected void internalOnDelete(boolean special) {
		// A new, unsaved user has no record to delete.
		if (getRecordID() == null) {
			return;
		}
		// 0 is JOptionPane.YES_OPTION. Only a yes deletes the record through the tray session and
		// then switches the panel to a blank new record.
		if (JOptionPane.showConfirmDialog(this, SwingUtil.createWrappedText(CommonString.MESSAGE_USER_CONFIRM_DELETE.text())) == 0) {
			traySession.deleteRecord(getRecordID());
			newRecord();
		}
	}

	/**
	 * Clearing the form is handled the same way as reloading it.
	 */
	protected void internalOnClear(boolean special) {
		onReload(special);
	}

	protected void internalOnReload(boolean special) {
		// For a saved user, the session's record is cleared before refreshing, so the form shows
		// the user as loaded again. A new user is only re-blanked.
		if (getRecordID() != null) {
			session.clearRecord(getRecordID());
		}
		refreshView();
	}

	// ////////////////////////////////////////////////////////////////////////
	// // Modification Overrides
	// ////////////////////////////////////////////////////////////////////////

	public boolean isUserChanged() {
		// Every check is ORed into changed, so one changed field, custom data entry, role box or
		// assignment makes the result true. Password fields are excluded; isPasswordChanged
		// handles them.
		boolean changed = false;
		
		changed = changed || usernameField.isTextChanged();
		changed = changed || nameField.isTextChanged();
		changed = changed || phoneNumberField.isTextChanged();
		changed = changed || cellPhoneNumberField.isTextChanged();
		changed = changed || emailField.isTextChanged();
		changed = changed || imField.isTextChanged();
		changed = changed || enabledCheckBox.isSelectionChanged(); 

		changed = changed || isCustomDataFieldChanged(User.TYPE);
		
		if(roleCheckBoxes != null)
			for (JRoleCheckBox roleCheckBox : roleCheckBoxes) {
				changed = changed || roleCheckBox.isSelectionChanged();
			}
		
		// Assignments count as changed when the list sizes differ, or when the working list lacks
		// any original ID. Order is ignored.
		if (originalAssignedProjects != null && assignedProjects != null) {
			changed = changed || originalAssignedProjects.size() != assignedProjects.size()
					|| !assignedProjects.containsAll(originalAssignedProjects);
		}
		
		return changed;
	}

	/**
	 * True only when both password fields were changed and hold the same text. Example: "abc" and
	 * "abc" gives true; "abc" and "abd", or only the first field filled, gives false.
	 */
	public boolean isPasswordChanged()
	{
	    boolean changed = false;
	    
	    changed = changed || passwordField.isPasswordChanged();
	    changed = changed && passwordConfirmField.isPasswordChanged();
	    
	    String pass1 =  new String(passwordField.getPassword());
	    String pass2 =  new String(passwordConfirmField.getPassword());

	    changed = changed && pass1.equals(pass2);
	    
	    return changed;
	}
	
	/**
	 * For an existing user, either a field change or a valid password change counts. For a new
	 * user, both are required, so a new user counts as changed only once a matching password has
	 * been typed.
	 */
	public boolean isChanged() {
		User user = session.getUser(getRecordID());
		boolean changed = false;
		if (user != null) {
	        changed = changed || isUserChanged();
	        changed = changed || isPasswordChanged();
		} else {
	        changed = changed || isUserChanged();
            changed = changed && isPasswordChanged();
		}
		return changed;
	}

	/**
	 * Only emptiness is checked: a name made only of spaces has length greater than 0 and passes.
	 */
	public boolean isDataValid() {
		boolean valid = true;
		valid = valid && usernameField.getText().length() > 0;
		valid = valid && nameField.getText().length() > 0;
		return valid;
	}

    /**
     * Saving is allowed with EDIT_USERS, or with the right to change this user's password, using
     * the same rule that refresh uses to enable the password fields.
     */
    public boolean canSave()
    {
        boolean isSelf = session.getCurrentUserID().equals(getRecordID());
        boolean canChangePassword = (isSelf && session.hasCurrentPermission(Permission.EDIT_OWN_PASSWORD)) || session.hasCurrentPermission(Permission.EDIT_USERS_PASSWORD);
        boolean canEditUser = session.hasCurrentPermission(Permission.EDIT_USERS);
        return canEditUser || canChangePassword;
    }

    public boolean canCreate()
    {
        boolean canCreateUser = session.hasCurrentPermission(Permission.CREATE_USERS);
        return canCreateUser;
    }

    public boolean canDelete()
    {
        boolean canDeleteUser = session.hasCurrentPermission(Permission.DELETE_USERS);
        return canDeleteUser;
    }

	/**
	 * A tracked check box tied to one role ID. Its text is the role name, looked up once through
	 * the enclosing panel's session when the box is built.
	 */
	private class JRoleCheckBox extends JTrackedCheckBox {
		private RecordID roleID;

		public JRoleCheckBox(RecordID roleID) {
			this.roleID = roleID;
			Role role = session.getRole(roleID);
			setText(role.getName());
		}

		public RecordID getRoleID() {
			return roleID;
		}
	}

}
