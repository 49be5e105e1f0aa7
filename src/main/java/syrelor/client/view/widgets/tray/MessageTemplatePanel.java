/*
 * Edits one message template record: a name, a subject, a content tab with the message text, and a
 * condition tab listing notification types and events. internalRefreshView loads the template for
 * getRecordID() from the session into the form, or blanks the form when there is none, and enables
 * fields by write rights or create permission. Edits to the text documents and list selections
 * call updateView, whose internalUpdateView re-evaluates buttons through updateButtons.
 * internalOnSave writes the form back into the existing template, or creates a new one and adopts
 * its ID, then refreshes. The listChanged flag is shared between the list listener, refresh and
 * isChanged.
 */
package syrelor.client.view.widgets.tray;

import syrelor.client.controller.TrackerSession;
import syrelor.client.view.tray.TrackerTraySession;
import syrelor.client.view.widgets.list.EventList;
import syrelor.client.view.widgets.list.TypeList;
import syrelor.data.TrackerDataObject;
import syrelor.data.access.Permission;
import syrelor.data.record.MessageTemplate;
import syrelor.data.record.Record;
import syrelor.swing.JLabeledComponent;
import syrelor.swing.JTrackedTextArea;
import syrelor.swing.JTrackedTextField;
import syrelor.swing.SwingUtil;
import syrelor.swing.TrayBorderFactory;
import syrelor.util.ColorTableManager;
import syrelor.util.CommonString;
import syrelor.util.SafeGUI;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class MessageTemplatePanel extends RecordPanel
{
	private transient TrackerSession session = TrackerSession.getInstance();
	private transient TrackerTraySession traySession = TrackerTraySession.getInstance();
	/**
	 * Set by any list selection event and cleared at the end of internalRefreshView; isChanged
	 * relies on it for the two lists because it only asks the text components for isTextChanged.
	 */
	private boolean listChanged = false;
	
	private JPanel messageTemplatePanel;
	private JTrackedTextField messageNameField;	
	private JTrackedTextField messageSubjectField;	
	private JTabbedPane tabbedPane;
	private JTrackedTextArea messageArea;
	private EventList eventList;
	private TypeList typeList;
	private JLabeledComponent labeledEvents;
	private JLabeledComponent labeledTypes;
		
	@Override
	protected void internalInitializeContent()
	{
		messageTemplatePanel = new JPanel(new GridBagLayout());		
		messageNameField = new JTrackedTextField();
		messageSubjectField = new JTrackedTextField();
		tabbedPane = new JTabbedPane();
		messageArea = new JTrackedTextArea();
		eventList = new EventList();
		typeList = new TypeList();
				
		// create the labeled components, in the correct hierarchy
		JLabeledComponent labeledMessageTemplateName = new JLabeledComponent<>
			(CommonString.LABEL_MESSAGE_TEMPLATE_NAME.text(), messageNameField, 3);		
		JLabeledComponent labeledMessageTemplateSubject = new JLabeledComponent<>
			(CommonString.LABEL_MESSAGE_TEMPLATE_SUBJECT.text(), messageSubjectField, 3);		
		// Aligns the two labels and matches the field sizes so the name and subject inputs line up
		// in one column.
		JLabeledComponent.alignLabels(new JLabeledComponent[] { labeledMessageTemplateName, labeledMessageTemplateSubject });				
		JLabeledComponent.matchSizes(new Component[] { messageNameField, messageSubjectField }, true );
		
		labeledEvents = new JLabeledComponent<>
			(CommonString.LABEL_MESSAGE_TEMPLATE_EVENTS.text(), new JScrollPane(eventList), 1);
		labeledTypes = new JLabeledComponent<>
			(CommonString.LABEL_MESSAGE_TEMPLATE_TYPES.text(), new JScrollPane(typeList), 1);
		// Both list wrappers get the same small preferred size, so with equal weights GridBag
		// splits the condition tab evenly rather than by list content.
		labeledEvents.setPreferredSize(new Dimension(50, 50));
		labeledTypes.setPreferredSize(labeledEvents.getPreferredSize());
		
		// create the tab panels and add the panels					
		JPanel tab1Panel = new JPanel(new GridBagLayout());
		tab1Panel.setOpaque(false);
		// Types go in grid column 1 and events in column 3; column 2 holds nothing, so the two
		// lists sit side by side.
		tab1Panel.add(labeledTypes,
				new GridBagConstraints(1, 1, 1, 1, 1.0, 1.0,
					GridBagConstraints.CENTER,
					GridBagConstraints.BOTH,
					new Insets(1, 3, 1, 3), 2, 2));
		tab1Panel.add(labeledEvents,
				new GridBagConstraints(3, 1, 1, 1, 1.0, 1.0,
					GridBagConstraints.CENTER,
					GridBagConstraints.BOTH,
					new Insets(1, 3, 1, 3), 2, 2));
				
		JPanel tab2Panel = new JPanel(new GridBagLayout());
		tab2Panel.setOpaque(false);
		tab2Panel.add(messageArea,
				new GridBagConstraints(1, 1, 1, 1, 1.0, 1.0,
						GridBagConstraints.CENTER,
						GridBagConstraints.BOTH,
						new Insets(1, 3, 1, 3), 2, 2));
		
		tabbedPane.setTabPlacement(JTabbedPane.TOP);
		// The content tab is added first, so it is index 0 and shows before the condition tab.
		tabbedPane.add(tab2Panel, CommonString.TAB_MESSAGE_TEMPLATE_CONTENT.text());
		tabbedPane.add(tab1Panel, CommonString.TAB_MESSAGE_TEMPLATE_CONDITION.text());
					
		// add elements to panel
		messageTemplatePanel.add(labeledMessageTemplateName, 
				new GridBagConstraints(0, 0, 2, 1, 1.0, 0.0,
							GridBagConstraints.CENTER,
							GridBagConstraints.HORIZONTAL,
							new Insets(1, 3, 1, 3), 2, 2));				
		messageTemplatePanel.add(labeledMessageTemplateSubject, 
				new GridBagConstraints(0, 1, 2, 1, 1.0, 0.0,
							GridBagConstraints.CENTER,
							GridBagConstraints.HORIZONTAL,
							new Insets(1, 3, 1, 3), 2, 2));				
		messageTemplatePanel.add(tabbedPane,
				new GridBagConstraints(0, 2, 2, 1, 1.0, 1.0,
					GridBagConstraints.CENTER,
					GridBagConstraints.BOTH,
					new Insets(1, 3, 1, 3), 2, 2));
		// The whole form goes in row 3 of this panel's own layout, taking all spare space in both
		// directions.
		add(messageTemplatePanel, 
				new GridBagConstraints(0, 3, 1, 1, 1.0, 1.0,
						GridBagConstraints.CENTER,
						GridBagConstraints.BOTH,
						new Insets(0, 0, 0, 0), 0, 0));
				
		// configure components
		messageTemplatePanel.setBackground(ColorTableManager.Colors.MESSAGE_TEMPLATE_BACKGROUND.color());				
		messageTemplatePanel.setBorder(TrayBorderFactory.createBorder(
				ColorTableManager.Colors.MESSAGE_TEMPLATE_SHADE.color()));		
		setMainPanel(messageTemplatePanel);
		setTabbedPane(tabbedPane);
		addDefaultButtons();		
		
		// Every insert, removal or attribute change in any of the three text documents calls
		// updateView, including changes made by setText during a refresh.
		DocumentListener documentListener = new DocumentListener()
			{		
				@Override public void insertUpdate(DocumentEvent e) 
				{
					updateView();
				}
				@Override public void removeUpdate(DocumentEvent e) 
				{
					updateView();
				}
				@Override public void changedUpdate(DocumentEvent e)
				{
					updateView();
				}
			};
			
		messageNameField.getDocument().addDocumentListener(documentListener);
		messageSubjectField.getDocument().addDocumentListener(documentListener);
		messageArea.getDocument().addDocumentListener(documentListener);						
		
		ListSelectionListener listSelectionListener = new ListSelectionListener()
			{			
				@Override public void valueChanged(ListSelectionEvent e) 
				{
					// Any selection change in either list, including one made by code, marks the
					// form as changed until the next refresh clears the flag.
					listChanged = true;
					updateView();
				}
			};
						
		eventList.addListSelectionListener(listSelectionListener);		
		typeList.addListSelectionListener(listSelectionListener);
				
		messageTemplatePanel.setOpaque(false);
	}

	@Override
	protected void internalRefreshView()
	{
		// A null result is treated as a new, unsaved template and drives the else branch below.
		final MessageTemplate messageTemplate = session.getMessageTemplate(getRecordID());
		session.getConfiguration();
		
		// setup events
		SafeGUI.run(new Runnable()
			{
				@Override public void run() 
				{	
					labeledEvents.setVisible(true);
					labeledTypes.setVisible(true);
					
					typeList.setTypeList(session.getAvailableNotificationTypes());
					// The event choices are a fixed set of eight literal names, refilled on every
					// refresh; the names selected here are what getSelectedEvents hands to the
					// template on save.
					eventList.setEventList(new String[] { 
							"Add Comment",
							"Issue Added", "Issue Removed",
							"Details Changed", "Existence Changed",
							"Classification Changed", "Assignment Changed",
							"Completion Changed",
						});				
				}
			});
		
		// For an existing template, access is set from the session before the runnable below calls
		// canWriteField, so each field's enabled state follows its own write right.
		if (messageTemplate != null)
		{
			// configure the MessageTemplate access
			messageTemplate.setTrackerDataObjectAccess(session.getAccess(messageTemplate.getID()));						
			setRecordLabel(messageTemplate.getType().string().text());
			
			SafeGUI.run(new Runnable()
				{
					@Override public void run() 
					{
						messageNameField.setText(messageTemplate.getName());
						messageSubjectField.setText(messageTemplate.getSubject());
						messageArea.setText(messageTemplate.getContent());
						
						// The original text is set to the same loaded values, so isTextChanged
						// reports false until the user edits a field.
						messageNameField.setOriginalText(messageTemplate.getName());
						messageSubjectField.setOriginalText(messageTemplate.getSubject());
						messageArea.setOriginalText(messageTemplate.getContent());											
						// Shown again because the new-template branch may have hidden the panel
						// when create permission was missing.
						messageTemplatePanel.setVisible(true);
						
						typeList.setSelectedTypes(messageTemplate.getTypes());
						eventList.setSelectedEvents(messageTemplate.getEvents());
												
						messageNameField.setEnabled(messageTemplate.canWriteField(Record.RECORD_NAME));
						messageSubjectField.setEnabled(messageTemplate.canWriteField(MessageTemplate.MESSAGE_TEMPLATE_SUBJECT));
						messageArea.setEnabled(messageTemplate.canWriteField(MessageTemplate.MESSAGE_TEMPLATE_CONTENT));
						eventList.setEnabled(messageTemplate.canWriteField(MessageTemplate.MESSAGE_TEMPLATE_EVENTS));
						typeList.setEnabled(messageTemplate.canWriteField(MessageTemplate.MESSAGE_TEMPLATE_TYPES));						
					}
				});						
		}
		else
		{
			// Without create permission the blank form is hidden and every input is disabled.
			final boolean canCreateMessageTemplate = session.hasCurrentPermission(Permission.CREATE_MESSAGE_TEMPLATES);
		
			setRecordLabel(CommonString.LABEL_MESSAGE_TEMPLATE_NEW.text());
						
			SafeGUI.run(new Runnable()
				{
					@Override public void run() 
					{
						messageTemplatePanel.setVisible(canCreateMessageTemplate);						
						typeList.setSelectedTypes(null);
						eventList.setSelectedEvents(null);
						
						messageNameField.setText("");
						messageSubjectField.setText("");
						messageArea.setText("");					
												
						// Empty original text makes a blank new form count as unchanged until
						// something is typed.
						messageNameField.setOriginalText("");
						messageSubjectField.setOriginalText("");
						messageArea.setOriginalText("");
						
						messageNameField.setEnabled(canCreateMessageTemplate);
						messageSubjectField.setEnabled(canCreateMessageTemplate);
						messageArea.setEnabled(canCreateMessageTemplate);
						eventList.setEnabled(canCreateMessageTemplate);
						typeList.setEnabled(canCreateMessageTemplate);
					}
				});					
		}
		// Clears any list flag raised by this refresh or earlier edits so the loaded state reads
		// as unchanged.
		listChanged = false;
	}

	@Override
	protected void internalLayoutView()
	{
	}

	@Override
	protected void internalUpdateView()
	{
		updateButtons();
	}

	@Override
	protected void internalOnFocus()
	{
		// The name field takes focus first because it heads the form.
		messageNameField.requestFocus();
	}

	@Override
	protected void internalOnSave(boolean special)
	{
		// The same lookup as in refresh decides between updating an existing template and creating
		// a new one.
		MessageTemplate messageTemplate = session.getMessageTemplate(getRecordID());
		
		if (messageTemplate != null)
		{
			messageTemplate.setName(messageNameField.getText());
			messageTemplate.setSubject(messageSubjectField.getText());
			messageTemplate.setContent(messageArea.getText());
			messageTemplate.setTypes(typeList.getSelectedTypes());
			messageTemplate.setEvents(eventList.getSelectedEvents());
					
			session.saveRecord(messageTemplate);
		}
		else
		{
			String name = messageNameField.getText();
			String subject = messageSubjectField.getText();
			String content = messageArea.getText();
			List<TrackerDataObject.Type> types = typeList.getSelectedTypes();
			List<String> events = eventList.getSelectedEvents();					
			
			// The new ID is kept, so the refresh below loads the created template and later saves
			// take the update branch.
			setRecordID(session.createMessageTemplate(name, subject, content, types, events));
			updateView();
		}
		
		// Reloading from the session resets original texts and listChanged, so after a save the
		// form reads as unchanged.
		refreshView();		
	}

	@Override
	protected void internalOnNew(boolean special)
	{	
		newRecord();	
	}

	@Override
	protected void internalOnCreate(boolean special)
	{
		// Create goes through onSave; with no stored template it reaches the create branch of
		// internalOnSave.
		onSave(special);		
	}

	@Override
	protected void internalOnDelete(boolean special)
	{
		// Deletion needs a record ID and an explicit Yes; No, Cancel or closing the dialog return
		// other values and nothing is deleted.
		if ((getRecordID() != null) &&
			JOptionPane.showConfirmDialog(this, 
					SwingUtil.createWrappedText(CommonString.MESSAGE_MESSAGE_TEMPLATE_CONFIRM_DELETE.text())) == 
				JOptionPane.YES_OPTION)
		{					
			traySession.deleteRecord(getRecordID());
			// After deletion the panel switches to a new, empty record instead of showing the
			// removed one.
			newRecord();			
		}
	}

	@Override
	protected void internalOnClear(boolean special)
	{
		// Clearing discards edits the same way a reload does, by reading the stored template
		// again.
		onReload(special);	
	}

	@Override
	protected void internalOnReload(boolean special)
	{
		refreshView();	
	}
	
	@Override public void updateButtons() 
	{
		isChanged();
					
		super.updateButtons();		// update all the buttons
	}	
			
	/**
	 * True when either list was touched or any of the three text fields differs from its original
	 * text; a selection reverted by hand still counts as changed.
	 */
	@Override public boolean isChanged()
	{
		boolean changed = false;
			
		changed = changed || listChanged;
		changed = changed || messageNameField.isTextChanged();
		changed = changed || messageSubjectField.isTextChanged();
		changed = changed || messageArea.isTextChanged();
		
		return changed;
	}
	
	/**
	 * All three texts must be non-empty and at least one event and one type selected; for example
	 * name "A", subject "B", content "C" with types but no events fails at the events check. A
	 * field holding only spaces has length above zero and passes.
	 */
	@Override public boolean isDataValid()
	{
		boolean valid = true;
		
		valid = valid && (messageNameField.getText().length() > 0);		
		valid = valid && (messageSubjectField.getText().length() > 0);		
		valid = valid && (messageArea.getText().length() > 0);
		valid = valid && (eventList.getSelectedEvents().size() > 0);
		valid = valid && (typeList.getSelectedTypes().size() > 0);
		
		return valid;
	}	
	
	/**
	 * Save, create and delete rights come from the current user's global permissions, not from the
	 * template shown.
	 */
	@Override public boolean canSave()
	{
		boolean canEditMessageTemplate = session.hasCurrentPermission(Permission.EDIT_MESSAGE_TEMPLATES);
		
		return canEditMessageTemplate;
	}

	@Override public boolean canCreate()
	{
		boolean canCreateMessageTemplate = session.hasCurrentPermission(Permission.CREATE_MESSAGE_TEMPLATES);
					
		return canCreateMessageTemplate;
	}

	@Override public boolean canDelete()
	{
		boolean canDeleteMessageTemplate = session.hasCurrentPermission(Permission.DELETE_MESSAGE_TEMPLATES);
				
		return canDeleteMessageTemplate;
	}
}
