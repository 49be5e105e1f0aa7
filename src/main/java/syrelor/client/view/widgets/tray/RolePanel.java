/*
 * Edits one role record: a name field plus one tracked check box for each Permission value, sorted
 * into five tabs by permission type. internalInitializeContent builds the components, and
 * internalRefreshView loads the role for the current record ID from the session, or blanks the
 * form for a new role. It also resets the original values that the change checks compare against.
 * Typing or ticking calls updateView, which only refreshes the buttons. Saving either updates and
 * saves the stored role or creates a new one and moves the panel to its ID.
 */
package syrelor.client.view.widgets.tray;

import syrelor.client.controller.TrackerSession;
import syrelor.client.view.tray.TrackerTraySession;
import syrelor.data.access.Permission;
import syrelor.data.access.PermissionType;
import syrelor.data.id.RecordID;
import syrelor.data.record.Record;
import syrelor.data.record.Role;
import syrelor.swing.JLabeledComponent;
import syrelor.swing.JTrackedCheckBox;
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
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * The RolePanel provides a GUI panel for editing the name and permissions of a role. 
 * 
 */
public class RolePanel extends RecordPanel
{
	/**
	 * Transient, so these session references are not serialized with the panel; they are used for
	 * lookups, permission checks, saving and creating.
	 */
	private transient TrackerSession        session       = TrackerSession.getInstance();
	private transient TrackerTraySession    traySession   = TrackerTraySession.getInstance();
	/**
	 * Main panel handed to setMainPanel; a GridBagLayout holds the name row above the tab pane.
	 */
	private JPanel rolePanel = new JPanel(new GridBagLayout());
	
	private JTrackedTextField nameField;
	
	private JTabbedPane tabbedPane;
	
	/**
	 * One tab page per permission type; internalRefreshView refills them on every refresh.
	 */
	private JScrollablePanel createPanel;
	private JScrollablePanel loadPanel;
	private JScrollablePanel savePanel;
	private JScrollablePanel deletePanel;
	private JScrollablePanel editPanel;
	
	/**
	 * One box per Permission.values() entry, in enum order; it stays null until
	 * internalInitializeContent runs, which is why isRoleChanged and isDataValid check for null.
	 */
	private JPermissionCheckBox[] permissionCheckBoxes;

	/**
	 * Constructor of RolePanel.
	 */
	public RolePanel()
	{
	    // EMPTY BODY - Implementation in initialize method
	}
	
	/**
	 * Initializes and adds all GUI components specific to this class.
	 */
	protected void internalInitializeContent()
	{
	    // The GUI interface for this window.
        rolePanel = new JPanel(new GridBagLayout());
			
        nameField = new JTrackedTextField();
        
        tabbedPane = new JTabbedPane();
        
        createPanel = new JScrollablePanel(new FlowLayout(FlowLayout.LEFT));
        
        loadPanel = new JScrollablePanel(new FlowLayout(FlowLayout.LEFT));

        savePanel = new JScrollablePanel(new FlowLayout(FlowLayout.LEFT));

        deletePanel = new JScrollablePanel(new FlowLayout(FlowLayout.LEFT));
        
        editPanel = new JScrollablePanel(new FlowLayout(FlowLayout.LEFT));
        
        JScrollPane createScroll = new JScrollPane(createPanel);

        JScrollPane loadScroll = new JScrollPane(loadPanel);
        
        JScrollPane saveScroll = new JScrollPane(savePanel);
        
        JScrollPane deleteScroll = new JScrollPane(deletePanel);
        
        JScrollPane editScroll = new JScrollPane(editPanel);

		JLabeledComponent labeledName = new JLabeledComponent(CommonString.LABEL_ROLE_NAME.text(), nameField, 3);
				
		JLabeledComponent.alignLabels(new JLabeledComponent[]{labeledName});
		JLabeledComponent.matchSizes(new Component[] {nameField}, true);
		
        // Only the relative gridy order matters, so the name row sits above the tabs; the name row
        // has weighty 0, so the tab pane takes all spare height.
        rolePanel.add(labeledName, new GridBagConstraints(0 , 1 , 1 , 1 , 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(1,3,1,3), 2, 2 ));
        rolePanel.add(tabbedPane, new GridBagConstraints(0 , 10 , 1 , 1 , 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(1,3,1,3), 2, 2 ));
        
        // Transparent pages let the viewport background set below show through.
        createPanel.setOpaque(false);
        loadPanel.setOpaque(false);
        savePanel.setOpaque(false);
        deletePanel.setOpaque(false);
        editPanel.setOpaque(false);
        
        tabbedPane.setTabPlacement(JTabbedPane.TOP);
        tabbedPane.add(createScroll, CommonString.TAB_ROLE_PERMISSIONS_CREATE.text());
        tabbedPane.add(loadScroll, CommonString.TAB_ROLE_PERMISSIONS_LOAD.text());
        tabbedPane.add(saveScroll, CommonString.TAB_ROLE_PERMISSIONS_SAVE.text());
        tabbedPane.add(deleteScroll, CommonString.TAB_ROLE_PERMISSIONS_DELETE.text());
        tabbedPane.add(editScroll, CommonString.TAB_ROLE_PERMISSIONS_EDIT.text());

        createScroll.getViewport().setBackground(ColorTableManager.Colors.PANEL_BACKGROUND.color());
        loadScroll.getViewport().setBackground(ColorTableManager.Colors.PANEL_BACKGROUND.color());
        saveScroll.getViewport().setBackground(ColorTableManager.Colors.PANEL_BACKGROUND.color());
        deleteScroll.getViewport().setBackground(ColorTableManager.Colors.PANEL_BACKGROUND.color());
        editScroll.getViewport().setBackground(ColorTableManager.Colors.PANEL_BACKGROUND.color());

		// The boxes are built once and only moved between tabs on refresh, so their listeners and
		// state survive each refresh.
		Permission[] permissions = Permission.values();
	    permissionCheckBoxes = new JPermissionCheckBox[permissions.length];
		for(int i = 0; i < permissions.length; i++)
		{
		    permissionCheckBoxes[i] = new JPermissionCheckBox(permissions[i]);
		    permissionCheckBoxes[i].addActionListener(actionListener);
		}
		
		// setText during refresh also fires these events, so button state is recomputed after
		// loading as well as after typing.
		DocumentListener documentListener = new DocumentListener()
        {
            public void insertUpdate(DocumentEvent e)
            {
                updateView();
            }
            public void removeUpdate(DocumentEvent e)
            {
                updateView();
            }
            public void changedUpdate(DocumentEvent e)
            {
                updateView();
            }
        };
        nameField.getDocument().addDocumentListener(documentListener);
		
		
	    rolePanel.setBackground(ColorTableManager.Colors.ROLE_BACKGROUND.color());
	    rolePanel.setBorder(TrayBorderFactory.createBorder(ColorTableManager.Colors.ROLE_SHADE.color()));

		// setMainPanel and addDefaultButtons come from RecordPanel; the buttons they add are
		// driven by canSave, canCreate, canDelete and the change and validity checks below.
		this.setMainPanel(rolePanel);
		addDefaultButtons();
		
        rolePanel.setOpaque(false);
	}
	
	/**
	 * Shared by every permission box, so any toggle recomputes the buttons.
	 */
	private ActionListener actionListener = new ActionListener()
    {
        public void actionPerformed(ActionEvent e)
        {
            updateView();
        }
    };

	/**
	 * Refreshes the view with the data in the model. It may be called at a later time to
	 * refresh the view if the underlying data was changed outside the domain of this panel.
	 */
	protected void internalRefreshView()
	{
	    // A null role here selects the blank new-role branch below.
	    final Role role = session.getRole(getRecordID());
	    
	    SafeGUI.run(new Runnable(){ public void run()
        {
            // A Swing component has only one parent, so adding a box to a tab moves it there; a
            // permission whose type is none of the five stays out of every tab but still counts
            // when saving and validating.
            createPanel.removeAll();
            loadPanel.removeAll();
            savePanel.removeAll();
            deletePanel.removeAll();
            editPanel.removeAll();
            
            for(JPermissionCheckBox roleCheckBox : permissionCheckBoxes)
            {
                if(roleCheckBox.permission.type() == PermissionType.CREATE)
                    createPanel.add(roleCheckBox);
                else if(roleCheckBox.permission.type() == PermissionType.LOAD)
                    loadPanel.add(roleCheckBox);
                else if(roleCheckBox.permission.type() == PermissionType.SAVE)
                    savePanel.add(roleCheckBox);
                else if(roleCheckBox.permission.type() == PermissionType.DELETE)
                    deletePanel.add(roleCheckBox);
                else if(roleCheckBox.permission.type() == PermissionType.EDIT)
                    editPanel.add(roleCheckBox);
            }
            
            JLabeledComponent.maximizeSizes(permissionCheckBoxes);
        } });
	    
	    if(role != null)
	    {
	        // The access info is attached before the GUI task, which relies on canWriteField.
	        role.setTrackerDataObjectAccess(session.getAccess(role.getID()));
	        setRecordLabel(role.getType().string().text());
	        
	        SafeGUI.run(new Runnable(){ public void run()
            {
    	        rolePanel.setVisible(true);
    	        // The current and original values are both set, so isRoleChanged reports no change
    	        // right after a refresh.
    	        nameField.setText(role.getName());
    	        nameField.setOriginalText(role.getName());
    	        for(JPermissionCheckBox permissionCheckBox : permissionCheckBoxes)
    	        {
    	            boolean hasPermission = role.hasPermission(permissionCheckBox.getPermission());
    	            permissionCheckBox.setSelected(hasPermission);
    	            permissionCheckBox.setOriginalSelection(hasPermission);
    	        }
    	        
    	        // The name is gated by RECORD_NAME, and all permission boxes together by
    	        // ROLE_PERMISSIONS.
    	        nameField.setEnabled(role.canWriteField(Record.RECORD_NAME));
    	        for(JPermissionCheckBox roleCheckBox : permissionCheckBoxes)
    	            roleCheckBox.setEnabled(role.canWriteField(Role.ROLE_PERMISSIONS));
    	    } });
	    }
	    else
	    {
	        // For a new role the form is shown and editable only when the current session holds
	        // CREATE_ROLES; otherwise it is hidden and disabled.
	        final boolean canCreateRole = session.hasCurrentPermission(Permission.CREATE_ROLES);
	        setRecordLabel(CommonString.LABEL_ROLE_NEW.text());
            
	        SafeGUI.run(new Runnable(){ public void run()
            {
                rolePanel.setVisible(canCreateRole);
                nameField.setText("");
                nameField.setOriginalText("");
                for(JPermissionCheckBox permissionCheckBox : permissionCheckBoxes)
                {
                    permissionCheckBox.setSelected(false);
                    permissionCheckBox.setOriginalSelection(false);
                }
                
                nameField.setEnabled(canCreateRole);
                for(JPermissionCheckBox roleCheckBox : permissionCheckBoxes)
                    roleCheckBox.setEnabled(canCreateRole);
            } });
	    }
	}
	
    protected void internalLayoutView()
	{
	}
	
	/**
	 * Updates the view to match the actual values in the model.
	 */
    protected void internalUpdateView()
    {
		// Edits only affect the buttons; the fields are not re-read from the model here.
		updateButtons();
    }

	public void updateButtons()
	{
        super.updateButtons();
	}
	
	protected void internalOnFocus()
	{
		nameField.requestFocus();
	}
	
	protected void internalOnSave(boolean special)
    {
        // A stored role means an update, and none means a new role is created.
        Role role = session.getRole(getRecordID());
        RecordID id = getRecordID();
        if(role != null)
        {
            role.setName(nameField.getText());
            
            // The role's permission list is replaced by exactly the ticked boxes, in enum order.
            List<Permission> permissions = new ArrayList<Permission>();
            for(JPermissionCheckBox permissionCheckBox : permissionCheckBoxes)
            {
                if(permissionCheckBox.isSelected())
                    permissions.add(permissionCheckBox.getPermission());
            }
            role.setPermissions(permissions);
            session.saveRecord(role);
        }
        else
        {
            // Create new object.
            String name = nameField.getText();
            List<Permission> permissions = new ArrayList<Permission>();
            for(JPermissionCheckBox permissionCheckBox : permissionCheckBoxes)
            {
                if(permissionCheckBox.isSelected())
                    permissions.add(permissionCheckBox.getPermission());
            }
            // createRole returns the new ID, and setRecordID moves the panel onto it so the final
            // refreshView loads the stored role.
            RecordID recordID = session.createRole(name, permissions);
            refreshView();
            setRecordID(recordID);
            id = recordID;
        }
        refreshView();
    }
	
	protected void internalOnNew(boolean special)
	{
		newRecord();
	}
	
	protected void internalOnCreate(boolean special)
	{
		// Create shares the save path; internalOnSave picks update or creation by whether a stored
		// role exists for the current ID.
		onSave(special);
	}
	
	protected void internalOnDelete(boolean special)
	{
		// OK_OPTION and YES_OPTION share the value 0, so pressing Yes in the default yes/no/cancel
		// dialog confirms; No, Cancel or closing deletes nothing.
		if(getRecordID() != null && JOptionPane.showConfirmDialog(this, SwingUtil.createWrappedText(CommonString.MESSAGE_ROLE_CONFIRM_DELETE.text())) == JOptionPane.OK_OPTION)
		{
			traySession.deleteRecord(getRecordID());
			// After deletion the panel switches to a blank new record.
			newRecord();
		}
	}
	
	protected void internalOnClear(boolean special)
	{
		// Clear discards edits the same way as reload.
		onReload(special);
	}
	
	protected void internalOnReload(boolean special)
	{
		// The session's copy for this ID is cleared first, so refreshView reads the role again and
		// resets every field and original value.
		if(getRecordID() != null)
			 session.clearRecord(getRecordID());
		
		refreshView();
	}
	
	/**
	 * Returns true if the role name or any permission selection differs from its
	 * original value.
	 * 
	 * @return true if the role name or permissions have changed.
	 */
	public boolean isRoleChanged()
	{
	    // With short-circuit OR, the remaining boxes are skipped once a change is found; for
	    // example, an unchanged name and the third box toggled give true.
	    boolean changed = false;
	    
	    changed = changed || nameField.isTextChanged();
	    if(permissionCheckBoxes != null)
	    {
	        for(JPermissionCheckBox permissionCheckBox : permissionCheckBoxes)
	            changed = changed || permissionCheckBox.isSelectionChanged();
	    }
		
		return changed;
	}
		
	public boolean isChanged()
	{
		// Both branches call isRoleChanged, so the result equals it whether or not a stored role
		// exists.
		Role role = session.getRole(getRecordID());

		boolean changed = false;
		
		if(role != null)
		    changed = changed || isRoleChanged();
		else
		    changed = changed || isRoleChanged();
		
		return changed;
	}
	
	public boolean isDataValid()
	{
	    boolean valid = true;
	    
	    // Valid needs a name of at least one character and at least one ticked box; for example,
	    // "Editors" with no boxes ticked gives false, and a name of only spaces passes because
	    // length is not trimmed.
	    valid = valid && nameField.getText().length() > 0;
	    boolean hasRole = false;
	    if(permissionCheckBoxes != null)
        {
            for(JPermissionCheckBox permissionCheckBox : permissionCheckBoxes)
                hasRole = hasRole || permissionCheckBox.isSelected();
        }
	    valid = valid && hasRole;
	    
		return valid;
	}
	
	public boolean canSave()
	{
	    // Depends only on EDIT_ROLES, not on validity or on whether the role already exists.
	    boolean canEditRole = session.hasCurrentPermission(Permission.EDIT_ROLES);
		
		return canEditRole;
	}
	
	public boolean canCreate()
	{
	    boolean canCreateRole = session.hasCurrentPermission(Permission.CREATE_ROLES);
		
		return canCreateRole;
	}
	
	public boolean canDelete()
	{
	    boolean canDeleteRole = session.hasCurrentPermission(Permission.DELETE_ROLES);
		
		return canDeleteRole;
	}
	
	/**
	 * A tracked check box bound to one Permission and labelled with its toString; the base class
	 * keeps the original selection for isSelectionChanged.
	 */
	private class JPermissionCheckBox extends JTrackedCheckBox
    {
        private Permission permission;
        
        public JPermissionCheckBox(Permission permission)
        {
            super();
            this.permission = permission;
            setText(permission.toString());
        }
        
        public Permission getPermission()
        {
            return permission;
        }
    }
	
	/**
	 * A FlowLayout page for a JScrollPane that wraps its boxes to the viewport width and scrolls
	 * only vertically.
	 */
	public static class JScrollablePanel extends JPanel implements Scrollable
    {
        public JScrollablePanel(LayoutManager layout)
        {
            super(layout);
        }

        // Always take the width of the parent so the content wraps instead of scrolling horizontally.
        public void setBounds(int x, int y, int width, int height)
        {
            // The width is forced to the parent viewport's width so FlowLayout wraps into rows; a
            // parent must exist by the time bounds are set.
            super.setBounds(x, y, getParent().getWidth(), height);
        }

        public Dimension getPreferredSize()
        {
            // The preferred height comes from where the children ended up in the last layout, so
            // it follows the wrapped row count.
            return new Dimension(getWidth(), getPreferredHeight());
        }

        public Dimension getPreferredScrollableViewportSize()
        {
            // The viewport size uses JPanel's normal preferred size from the FlowLayout.
            return super.getPreferredSize();
        }

        public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction)
        {
            // Scrolls one hundredth of the visible extent, at least 1: a height of 250 gives 2
            // pixels, and a height of 80 gives 0, raised to 1.
            int hundredth = (orientation == SwingConstants.VERTICAL ? getParent().getHeight() : getParent().getWidth()) / 100;
            return hundredth == 0 ? 1 : hundredth;
        }

        public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction)
        {
            // One block is a full visible height or width, that is, one page.
            return orientation == SwingConstants.VERTICAL ? getParent().getHeight() : getParent().getWidth();
        }

        public boolean getScrollableTracksViewportWidth()
        {
            // Tracking the width removes horizontal scrolling.
            return true;
        }

        public boolean getScrollableTracksViewportHeight()
        {
            // Not tracking the height lets the vertical scrollbar appear when the rows are taller
            // than the viewport.
            return false;
        }

        private int getPreferredHeight()
        {
            // Takes the lowest child bottom edge plus the vertical gap: children ending at 30 and
            // 62 with a vgap of 5 give 67, and an empty page gives just the vgap.
            int rv = 0;
            for(int k = 0, count = getComponentCount(); k < count; k++)
            {
                Component comp = getComponent(k);
                Rectangle r = comp.getBounds();
                int height = r.y + r.height;
                if(height > rv)
                    rv = height;
            }
            // The cast relies on the FlowLayout every page is built with; any other layout would
            // throw ClassCastException.
            rv += ((FlowLayout)getLayout()).getVgap();
            return rv;
        }
    }
}
