/*
 * Edits one inquiry record in a tray panel: a title field plus two bucket lists that pick from all
 * Grouping and InquiryData values, shown in two tabs. internalInitializeContent builds the widgets
 * once and routes every title edit or bucket action to updateView. internalRefreshView loads the
 * inquiry for the current record ID from the session cache, or resets to an empty new inquiry when
 * none loads, and sets original values next to current ones so isChanged can compare them.
 * internalOnSave either updates and saves the loaded inquiry or creates a new one and adopts its
 * record ID.
 */
package syrelor.client.view.widgets.tray;

import syrelor.client.controller.TrackerSession;
import syrelor.client.view.message.RecordEvents;
import syrelor.client.view.message.ViewEvent;
import syrelor.client.view.message.ViewListener;
import syrelor.client.view.tray.TrackerTraySession;
import syrelor.data.access.Permission;
import syrelor.data.id.RecordID;
import syrelor.data.record.Inquiry;
import syrelor.data.record.Record;
import syrelor.swing.JBucketListPanel;
import syrelor.swing.JLabeledComponent;
import syrelor.swing.JTrackedTextField;
import syrelor.swing.SwingUtil;
import syrelor.swing.TrayBorderFactory;
import syrelor.util.ColorTableManager;
import syrelor.util.CommonString;
import syrelor.util.SafeGUI;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class InquiryPanel extends RecordPanel {

    /**
     * Both sessions are singletons fetched when the panel is constructed; transient keeps them out
     * of the component's serialized state.
     */
    private transient TrackerSession session = TrackerSession.getInstance();
    private transient TrackerTraySession traySession = TrackerTraySession.getInstance();
    private JPanel mainPanel;
    private JTrackedTextField titleField;
    private JPanel tabGroupPanel;
    private JPanel tabDataPanel;
    private JTabbedPane detailsTabbedPane;
    private JBucketListPanel<Inquiry.Grouping> groupPanel;
    private JBucketListPanel<Inquiry.InquiryData> dataPanel;

    @Override
    protected void internalInitializeContent() {

        mainPanel = new JPanel();
        titleField = new JTrackedTextField();
        detailsTabbedPane = new JTabbedPane();
        tabGroupPanel = new JPanel(new GridBagLayout());
        tabDataPanel = new JPanel(new GridBagLayout());
        // Each bucket list has an excluded side (options) and an included side (selection); only
        // the included list is read back when saving.
        groupPanel = new JBucketListPanel<Inquiry.Grouping>();
        dataPanel = new JBucketListPanel<Inquiry.InquiryData>();

        tabGroupPanel.setOpaque(false);
        tabDataPanel.setOpaque(false);
        // Weights of 1.0 with BOTH fill let the bucket list take all the space of its tab.
        tabGroupPanel.add(groupPanel, new GridBagConstraints(1, 1, 1, 1, 1.0d, 1.0d, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(3, 3, 3, 3), 2, 2));
        tabDataPanel.add(dataPanel, new GridBagConstraints(1, 1, 1, 1, 1.0d, 1.0d, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(3, 3, 3, 3), 2, 2));
        detailsTabbedPane.setTabPlacement(JTabbedPane.TOP);
        detailsTabbedPane.addTab(CommonString.TAB_INQUIRY_GROUPING.text(), tabGroupPanel);
        detailsTabbedPane.addTab(CommonString.TAB_INQUIRY_DATA.text(), tabDataPanel);
        JLabeledComponent<JTrackedTextField> labeledTitle = new JLabeledComponent<JTrackedTextField>(
                CommonString.LABEL_INQUIRY_TITLE.text(), titleField, 3);

        JLabeledComponent.matchSizes(new Component[] { titleField }, true);
        groupPanel.setExcludeLabel(CommonString.LABEL_INQUIRY_GROUPING_OPTIONS.text());
        groupPanel.setIncludeLabel(CommonString.LABEL_INQUIRY_GROUPING_SELECTION.text());
        dataPanel.setExcludeLabel(CommonString.LABEL_INQUIRY_DATA_OPTIONS.text());
        dataPanel.setIncludeLabel(CommonString.LABEL_INQUIRY_DATA_SELECTION.text());
        mainPanel = new JPanel(new GridBagLayout());
        // The title row has vertical weight 0.0, so it keeps its height while the tabbed pane
        // below, weighted 1.0 both ways, takes all extra space.
        mainPanel.add(labeledTitle, new GridBagConstraints(0, 0, 1, 1, 1.0d, 0.0d, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(1, 3, 1, 3), 2, 2));
        mainPanel.add(detailsTabbedPane, new GridBagConstraints(0, 1, 1, 1, 1.0d, 1.0d, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(3, 3, 3, 3), 2, 2));
        mainPanel.setOpaque(false);

        // Any action from either bucket list calls updateView, so button states follow selection
        // edits.
        ActionListener actionListener = new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                updateView();
            }

        };
        groupPanel.addActionListener(actionListener);
        dataPanel.addActionListener(actionListener);

        // All three document callbacks go to updateView, so typing, deleting or attribute changes
        // in the title have the same effect as bucket actions.
        DocumentListener documentListener = new DocumentListener() {

            @Override
            public void insertUpdate(DocumentEvent e) {
                updateView();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                updateView();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                updateView();
            }

        };

        titleField.getDocument().addDocumentListener(documentListener);

        mainPanel.setBackground(ColorTableManager.Colors.INQUIRY_BACKGROUND.color());
        mainPanel.setBorder(TrayBorderFactory.createBorder(ColorTableManager.Colors.INQUIRY_SHADE.color()));
        // The panel and tab pane are handed to the RecordPanel base class before its default
        // buttons are added.
        setMainPanel(mainPanel);
        setTabbedPane(detailsTabbedPane);
        addDefaultButtons();
        mainPanel.setOpaque(false);
        mainPanel.setOpaque(false);

        ViewListener viewListener = new ViewListener() {

            @Override
            public void handleViewEvent(ViewEvent event) {

                if (event instanceof RecordEvents.SavedRecordEvent) {
                    RecordEvents.SavedRecordEvent saved = (RecordEvents.SavedRecordEvent) event;
                    if (saved.record instanceof Inquiry) {
                    }
                }
            }

        };

        // The listener is added to the session messenger each time this method runs.
        session.getSessionViewMessenger().addViewListener(viewListener);

    }

    @Override
    protected void internalRefreshView() {

        // Every enum value is put back on the options side first; the selections applied below
        // then come from the loaded record or are empty.
        SafeGUI.run(new Runnable() {

            @Override
            public void run() {
                groupPanel.setExcludedList(Arrays.asList(Inquiry.Grouping.values()));
                dataPanel.setExcludedList(Arrays.asList(Inquiry.InquiryData.values()));
            }

        });

        session.getConfiguration();

        Inquiry loadInquiry = null;

        // The inquiry is read only when loadRecordCache succeeds for the current ID; otherwise it
        // stays null and the new-inquiry branch runs.
        if (session.loadRecordCache(getRecordID())) {
            loadInquiry = session.getInquiry(getRecordID());
        }

        // Final copy so the anonymous Runnables can capture it.
        final Inquiry inquiry = loadInquiry;
        if (inquiry != null) {
            // Access rights are attached before canWriteField is consulted below.
            inquiry.setTrackerDataObjectAccess(session.getAccess(inquiry.getID()));
            setRecordLabel(inquiry.getType().string().text());

            SafeGUI.run(new Runnable() {

                @Override
                public void run() {
                    mainPanel.setVisible(true);
                    // Original and current lists are given the same content, so the panel starts
                    // unchanged; a null list on the record becomes an empty list.
                    groupPanel.setOriginalIncludedList((inquiry.getGrouping() != null)
                            ? inquiry.getGrouping() : new ArrayList<Inquiry.Grouping>());
                    dataPanel.setOriginalIncludedList((inquiry.getReportData() != null)
                            ? inquiry.getReportData() : new ArrayList<Inquiry.InquiryData>());

                    groupPanel.setIncludedList((inquiry.getGrouping() != null)
                            ? inquiry.getGrouping() : new ArrayList<Inquiry.Grouping>());
                    dataPanel.setIncludedList((inquiry.getReportData() != null)
                            ? inquiry.getReportData() : new ArrayList<Inquiry.InquiryData>());

                    // Title text and original text match as well; the field is editable only when
                    // the record allows writing its name.
                    titleField.setText(inquiry.getName());
                    titleField.setOriginalText(inquiry.getName());

                    titleField.setEnabled(inquiry.canWriteField(Record.RECORD_NAME));
                }
            });
        } else {
            // The create permission is read once here and decides both whether the form is visible
            // and whether the title can be typed.
            final boolean canCreateInquiry = session.hasCurrentPermission(Permission.CREATE_INQUIRIES);
            setRecordLabel(CommonString.LABEL_INQUIRY_NEW.text());
            // Clearing the ID makes a later save take the create path of internalOnSave.
            setRecordID(null);
            SafeGUI.run(new Runnable() {

                @Override
                public void run() {
                    mainPanel.setVisible(canCreateInquiry);
                    groupPanel.setOriginalIncludedList(new ArrayList<Inquiry.Grouping>());
                    dataPanel.setOriginalIncludedList(new ArrayList<Inquiry.InquiryData>());

                    groupPanel.setIncludedList(new ArrayList<Inquiry.Grouping>());
                    dataPanel.setIncludedList(new ArrayList<Inquiry.InquiryData>());

                    titleField.setText("");
                    titleField.setOriginalText("");
                    titleField.setEnabled(canCreateInquiry);
                }
            });
        }
    }

    @Override
    protected void internalLayoutView() {
    }

    @Override
    protected void internalUpdateView() {
        updateButtons();
    }

    @Override
    protected void internalOnFocus() {
        titleField.requestFocus();
    }

    @Override
    protected void internalOnSave(boolean special) {
        // The lookup by the current ID picks the path: a found inquiry is updated from the widgets
        // and saved; when none is found a new inquiry is created from the same three values.
        Inquiry inquiry = session.getInquiry(getRecordID());
        if (inquiry != null) {
            inquiry.setName(titleField.getText());
            inquiry.setGrouping(groupPanel.getIncludedList());
            inquiry.setReportData(dataPanel.getIncludedList());
            session.saveRecord(inquiry);
            refreshView();
        } else {
            String title = titleField.getText();
            List<Inquiry.Grouping> grouping = groupPanel.getIncludedList();
            List<Inquiry.InquiryData> data = dataPanel.getIncludedList();
            // createInquiry returns the new ID, which is adopted after refreshView so later saves
            // on this panel update that record instead of creating another.
            RecordID recordID = session.createInquiry(title, grouping, data);
            refreshView();
            setRecordID(recordID);
        }

    }

    @Override
    protected void internalOnNew(boolean special) {
        newRecord();
    }

    @Override
    protected void internalOnCreate(boolean special) {
        // Creating reuses onSave, whose no-inquiry path calls createInquiry.
        onSave(special);
    }

    @Override
    protected void internalOnDelete(boolean special) {
        // Only an open record can be deleted, and only after the user confirms with OK; the panel
        // then moves on via newRecord.
        if (getRecordID() != null) {
            if (JOptionPane.showConfirmDialog(InquiryPanel.this,
                    SwingUtil.createWrappedText(CommonString.MESSAGE_INQUIRY_CONFIRM_DELETE.text()))
                    == JOptionPane.OK_OPTION) {
                traySession.deleteRecord(getRecordID());
                newRecord();
            }
        }
    }

    @Override
    protected void internalOnClear(boolean special) {
        // Clearing discards edits by reloading the record, which reruns refreshView.
        onReload(special);
    }

    @Override
    protected void internalOnReload(boolean special) {
        refreshView();
    }

    private int getTabComponentIndex(Component component) {
        return detailsTabbedPane.indexOfComponent(component);
    }

    @Override
    public void updateButtons() {

        session.getConfiguration();
        Inquiry inquiry = session.getInquiry(getRecordID());

        if (inquiry != null) {
            isChanged();
        }

        super.updateButtons();
    }

    @Override
    public boolean isChanged() {

        Inquiry inquiry = session.getInquiry(getRecordID());
        boolean changed = false;
        if (inquiry != null) {
            changed = changed || titleField.isTextChanged();
            changed = changed || groupPanel.isSelectionChanged();
            changed = changed || dataPanel.isSelectionChanged();
        } else {
            changed = changed || titleField.isTextChanged();
            changed = changed || groupPanel.isSelectionChanged();
            changed = changed || dataPanel.isSelectionChanged();
        }
        return changed;
    }

    @Override
    public boolean isDataValid() {

        boolean valid = true;
        valid = valid && titleField.getText().length() > 0;
        return valid;
    }

    @Override
    public boolean canSave() {

        boolean canEditInquiry = session.hasCurrentPermission(Permission.EDIT_INQUIRIES);
        canEditInquiry = canEditInquiry || session.hasCurrentPermission(Permission.ACCESS_INQUIRIES);

        return canEditInquiry;
    }

    @Override
    public boolean canCreate() {

        boolean canCreateInquiry = session.hasCurrentPermission(Permission.CREATE_INQUIRIES);
        return canCreateInquiry;
    }

    @Override
    public boolean canDelete() {

        boolean canDeleteInquiry = session.hasCurrentPermission(Permission.DELETE_INQUIRIES);
        return canDeleteInquiry;
    }

}
