/*
 * Edits, saves, deletes and runs a single Report record inside the tray's record panel framework.
 * internalRefreshView loads the report named by the record ID from TrackerSession into the widgets
 * and stores each value as the widget's original, so isChanged can compare against it later.
 * internalLayoutView rebuilds the tabs and the time-span bar from two things: whether a stored
 * report exists and whether CUSTOM is selected. Edits to the widgets trigger updateView, which
 * reaches updateButtons through internalUpdateView. The execute button builds a Report from the
 * widgets, runs it, and passes the result to the table and chart through SafeGUI.run.
 */
package syrelor.client.view.widgets.tray;

import syrelor.client.controller.TrackerSession;
import syrelor.client.view.message.RecordEvents;
import syrelor.client.view.message.ViewEvent;
import syrelor.client.view.message.ViewListener;
import syrelor.client.view.tray.TrackerTraySession;
import syrelor.client.view.widgets.ReportTable;
import syrelor.client.view.widgets.list.InquiryComboBox;
import syrelor.client.view.widgets.list.ReportTimeSpanComboBox;
import syrelor.data.SystemConfiguration;
import syrelor.data.access.Permission;
import syrelor.data.id.RecordID;
import syrelor.data.record.Inquiry;
import syrelor.data.record.Record;
import syrelor.data.record.Report;
import syrelor.data.report.ReportData;
import syrelor.data.report.ReportDataChartRenderer;
import syrelor.data.report.ReportDataGenerator;
import syrelor.data.search.InquirySearch;
import syrelor.swing.JDateChooser;
import syrelor.swing.JLabeledComponent;
import syrelor.swing.JSlidingPane;
import syrelor.swing.JTrackedTextField;
import syrelor.swing.SwingUtil;
import syrelor.swing.TrayBorderFactory;
import syrelor.swing.UICollection;
import syrelor.util.ColorTableManager;
import syrelor.util.CommonString;
import syrelor.util.SafeGUI;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.ConnectException;
import java.util.Date;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;

/**
 * ReportPanel provides the interface to create Reports, run Report settings, and view
 * the output of the Report settings.
 * 
 */
public class ReportPanel extends RecordPanel
{

    /**
     * Session singleton used for loading, saving, creating and searching records and for
     * permission checks. It is transient, so Java serialization skips it.
     */
    private transient TrackerSession session = TrackerSession.getInstance();

    /**
     * Tray session singleton, used in this panel only to delete the current report.
     */
    private transient TrackerTraySession traySession = TrackerTraySession.getInstance();

    private JButton executeReportButton;
    /**
     * Sliding pane whose central part holds the title, inquiry and tabs, and whose slidable part
     * holds the time-span bar.
     */
    private JSlidingPane mainPanel;
    private JTrackedTextField titleField;
    private InquiryComboBox inquiryComboBox;
    /**
     * Starts empty and is cleared and refilled by internalLayoutView with the time-span row and,
     * for a CUSTOM span, the start and end date row.
     */
    private JPanel comboBoxPanel;
    /**
     * Source list whose getSources result is used when executing, saving, enabling the execute
     * button and detecting changes.
     */
    private ReportDataSourcePanel sourcesPanel;
    private ReportTable dataTable;
    /**
     * Emptied and given a new ChartPanel on every successful report run.
     */
    private JPanel graphPanel;
    private ReportTimeSpanComboBox timeSpanComboBox;
    private JDateChooser startDateChooser;
    private JDateChooser endDateChooser;

    /**
     * Kept as fields because internalLayoutView re-adds them to comboBoxPanel on every layout
     * pass.
     */
    private JLabeledComponent labeledTimeSpan;
    private JLabeledComponent labeledStartDate;
    private JLabeledComponent labeledEndDate;

    /**
     * Shows only the sources tab for a new record; the table and chart tabs are added only when a
     * stored report is loaded.
     */
    private JTabbedPane detailsTabbedPane;
    private JPanel tabSourcesPanel;
    private JPanel tabTablePanel;
    private JPanel tabChartPanel;

    @Override
    protected void internalInitializeContent()
    {
        executeReportButton = new JButton();
        mainPanel = new JSlidingPane();
        titleField = new JTrackedTextField();
        inquiryComboBox = new InquiryComboBox();
        comboBoxPanel = new JPanel(new GridBagLayout());
        timeSpanComboBox = new ReportTimeSpanComboBox();
        startDateChooser = new JDateChooser();
        endDateChooser = new JDateChooser();
        detailsTabbedPane = new JTabbedPane();
        tabSourcesPanel = new JPanel(new GridBagLayout());
        tabTablePanel = new JPanel(new GridBagLayout());
        tabChartPanel = new JPanel(new GridBagLayout());
        sourcesPanel = new ReportDataSourcePanel(this);
        dataTable = new ReportTable();
        graphPanel = new JPanel();

        // add all the components to their proper panels.
        addButton(executeReportButton, 0);

        // Gives the execute button its look from the EXECUTE_REPORT button type.
        UICollection.setButton(executeReportButton, UICollection.ButtonType.BUTTON_EXECUTE_REPORT);

        tabSourcesPanel.setOpaque(false);
        // Each tab panel holds one child at cell (1,1) with weight 1.0 in both directions and BOTH
        // fill, so the child fills the whole tab.
        tabSourcesPanel.add(sourcesPanel, new GridBagConstraints(1, 1, 1, 1, 1.0, 1.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(3, 3, 3, 3), 2,
                2));
        JScrollPane dataTableScrollPane = new JScrollPane();
        // The table goes into the scroll pane's viewport so that long results scroll instead of
        // stretching the tab.
        dataTableScrollPane.getViewport().add(dataTable);

        tabTablePanel.setOpaque(false);
        tabTablePanel.add(dataTableScrollPane, new GridBagConstraints(1, 1, 1, 1, 1.0, 1.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(3, 3, 3, 3), 2,
                2));
        tabChartPanel.setOpaque(false);
        tabChartPanel.add(graphPanel, new GridBagConstraints(1, 1, 1, 1, 1.0, 1.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(3, 3, 3, 3), 2,
                2));
        detailsTabbedPane.setTabPlacement(SwingConstants.TOP);

        // create the data panel for all the components.

        JLabeledComponent labeledTitle = new JLabeledComponent(
                CommonString.LABEL_REPORT_TITLE.text(), titleField,
                3);

        JLabeledComponent labeledInquiry = new JLabeledComponent(
                CommonString.LABEL_REPORT_INQUIRY.text(), inquiryComboBox,
                3);

        labeledTimeSpan = new JLabeledComponent(CommonString.LABEL_REPORT_TIME_SPAN.text(),
                timeSpanComboBox, 3);

        labeledStartDate = new JLabeledComponent(CommonString.LABEL_REPORT_START_DATE.text(),
                startDateChooser, 3);

        labeledEndDate = new JLabeledComponent(CommonString.LABEL_REPORT_END_DATE.text(),
                endDateChooser, 3);

        // Gives all five input widgets one common size so the columns line up.
        JLabeledComponent.matchSizes(new Component[] { titleField, inquiryComboBox,
                timeSpanComboBox, startDateChooser, endDateChooser }, true);

        // Labels are aligned in two groups: title with inquiry, and time span with start date. The
        // end date label is in neither group.
        JLabeledComponent.alignLabels(new JLabeledComponent[] { labeledTitle, labeledInquiry });
        JLabeledComponent.alignLabels(new JLabeledComponent[] { labeledTimeSpan, labeledStartDate });

        // Fills the time-span choices with every Report.TimeSpan value.
        timeSpanComboBox.setReportTimeSpanList(Report.TimeSpan.values(), null);

        comboBoxPanel.setOpaque(false);

        JPanel bottomPanel = new JPanel(new GridBagLayout());
        // comboBoxPanel is the only child of the bottom panel, so the bar's contents come entirely
        // from internalLayoutView.
        bottomPanel.add(comboBoxPanel, new GridBagConstraints(0, 3, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(3, 3, 3, 3),
                2, 2));
        bottomPanel.setOpaque(false);

        JPanel centerPanel = new JPanel(new GridBagLayout());
        centerPanel.add(labeledTitle, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(1, 3, 1, 3),
                2, 2));

        centerPanel.add(labeledInquiry, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(1, 3, 1, 3),
                2, 2));

        // Row 5 with vertical weight 1.0 lets the tabs take the remaining height.
        // internalLayoutView removes and re-adds the tabs with these same constraints.
        centerPanel.add(detailsTabbedPane, new GridBagConstraints(0, 5, 1, 1, 1.0, 1.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(3, 3, 3, 3), 2, 2));

        mainPanel.setResizable(false);
        mainPanel.setBorderExpansion(true);
        mainPanel.setCentralComponent(centerPanel);
        mainPanel.setSlidableComponent(bottomPanel);
        mainPanel.setDividerLocation(2);

        // Each change to the title document calls updateView, so button states follow the text as
        // it is typed or deleted.
        DocumentListener documentListener = new DocumentListener()
        {
            public void insertUpdate(DocumentEvent e)
            {
                ReportPanel.this.updateView();
            }

            public void removeUpdate(DocumentEvent e)
            {
                ReportPanel.this.updateView();
            }

            public void changedUpdate(DocumentEvent e)
            {
                ReportPanel.this.updateView();
            }
        };

        titleField.getDocument().addDocumentListener(documentListener);

        // A time-span change also needs layoutView, because selecting or leaving CUSTOM adds or
        // removes the date choosers.
        ActionListener timeSpanActionListener = new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                ReportPanel.this.layoutView();
                ReportPanel.this.updateView();
            }
        };
        timeSpanComboBox.addActionListener(timeSpanActionListener);

        // Shared by inquiry, dates and sources. These only affect button states, so no relayout is
        // needed.
        ActionListener actionListener = new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                ReportPanel.this.updateView();
            }
        };
        inquiryComboBox.addActionListener(actionListener);

        startDateChooser.addActionListener(actionListener);

        endDateChooser.addActionListener(actionListener);

        sourcesPanel.addActionListener(actionListener);

        // set the colors of all the components
        centerPanel.setBackground(ColorTableManager.Colors.REPORT_BACKGROUND.color());
        // The two parts use swapped colors: the center has a background-colored fill with a shade
        // border, and the bottom has the reverse.
        centerPanel.setBorder(TrayBorderFactory.createBorder(ColorTableManager.Colors.REPORT_SHADE
                .color()));

        bottomPanel.setBackground(ColorTableManager.Colors.REPORT_SHADE.color());
        bottomPanel.setBorder(TrayBorderFactory
                .createBorder(ColorTableManager.Colors.REPORT_BACKGROUND.color()));

        // Hands the sliding pane and tabs to RecordPanel and adds its default buttons. The execute
        // handler is attached after that.
        setMainPanel(mainPanel);
        setTabbedPane(detailsTabbedPane);
        addDefaultButtons();
        executeReportButton.addActionListener(executeReport);

        centerPanel.setOpaque(false);
        bottomPanel.setOpaque(false);
        mainPanel.setOpaque(false);

        // Reloads the inquiry list only when an Inquiry record is saved through the session
        // messenger. Any other event or record type is ignored.
        ViewListener viewListener = new ViewListener()
        {
            public void handleViewEvent(ViewEvent event)
            {
                if (event instanceof RecordEvents.SavedRecordEvent)
                {
                    RecordEvents.SavedRecordEvent saved = (RecordEvents.SavedRecordEvent) event;

                    if (saved.record instanceof Inquiry)
                    {
                        ReportPanel.this.refreshInquiryComboBox();
                    }
                }
            }
        };

        session.getSessionViewMessenger().addViewListener(viewListener);
    }

    /**
     * <p/> ActionListener attached to the execute report button. Runs the report and shows
     * its data in the table and chart tabs.
     * <p/>
     *
     */
    private ActionListener executeReport = new ActionListener()
    {

        public void actionPerformed(ActionEvent e)
        {
            try
            {
                // Builds an unsaved Report from the widgets' current values, so a run reflects
                // pending edits and leaves the stored record untouched.
                Report report = new Report();

                report.setName(titleField.getText());
                report.setInquiryID(inquiryComboBox.getSelectedInquiryID());
                report.setTimeSpan(timeSpanComboBox.getSelectedReportTimeSpan());
                report.setStartDate(startDateChooser.getDate());
                report.setEndDate(endDateChooser.getDate());
                report.setQueries(sourcesPanel.getSources());

                // The generator reads through the session's data loader, and runReport signals a
                // bad report setup with ReportException.
                ReportDataGenerator generator = new ReportDataGenerator(TrackerSession
                        .getInstance().getDataLoader());
                generator.setReport(report);

                // The report runs on the calling thread; only the widget updates below go through
                // SafeGUI.run.
                final ReportData data = generator.runReport();

                SafeGUI.run(new Runnable()
                {
                    public void run()
                    {
                        dataTable.setReportData(data);

                        ReportDataChartRenderer chartRenderer = new ReportDataChartRenderer(
                                TrackerSession.getInstance().getDataLoader());

                        // The chart title is the title field's text at render time. If the
                        // renderer returns null, the panel is left empty with only its border.
                        JFreeChart chart = chartRenderer.generateJFreeChart(data, titleField
                                .getText(), null);

                        // BorderLayout makes the single chart fill the panel. removeAll drops the
                        // previous chart so repeated runs do not stack charts.
                        graphPanel.setLayout(new BorderLayout());
                        graphPanel.removeAll();
                        graphPanel.setBorder(BorderFactory.createEtchedBorder());

                        if (chart != null)
                        {
                            // Sizes the chart from the panel's current dimensions, with a 100 by
                            // 100 minimum and a 2000 by 1000 maximum drawing size. The flags turn
                            // off buffering, the properties menu and zoom, and keep save, print
                            // and tooltips.
                            ChartPanel chartPanel = new ChartPanel(chart, graphPanel.getHeight(),
                                    graphPanel.getWidth(), 100, 100, 2000, 1000, false, false,
                                    true, true, false, true);

                            graphPanel.add(chartPanel);
                            graphPanel.repaint();
                        }
                    }
                });
            }
            catch (ReportDataGenerator.ReportException ex)
            {
                // Shows the generator's message as wrapped text in an error dialog; the table and
                // chart keep their previous contents.
                JOptionPane.showMessageDialog(ReportPanel.this, SwingUtil.createWrappedText(ex
                        .getMessage()), CommonString.RECORD_REPORT.text(),
                        JOptionPane.ERROR_MESSAGE);
            }
            catch (ConnectException ex)
            {
                // A connection failure is not handled here and is rethrown wrapped in an unchecked
                // RuntimeException.
                throw new RuntimeException(ex);
            }
        }
    };

    /**
     * <p> Reloads the inquiry list of the InquiryComboBox, keeping the current selection. </p>
     */
    public void refreshInquiryComboBox()
    {
        // Searches all inquiries through the session on the calling thread, before any widget is
        // touched.
        InquirySearch inquirySearch = new InquirySearch();
        final List<RecordID> inquiryList = session.findRecords(inquirySearch);

        // Reads the current selection before the list is replaced, so it can be selected again
        // afterwards.
        final RecordID selectedInquiryID = inquiryComboBox.getSelectedInquiryID();

        SafeGUI.run(new Runnable()
        {
            public void run()
            {
                // Rebuilds the choices, with the INQUIRY_LIST_NONE text as the label for no
                // inquiry.
                inquiryComboBox.setInquiryList(inquiryList, CommonString.INQUIRY_LIST_NONE.text());
                inquiryComboBox.setSelectedInquiryID(selectedInquiryID);
            }
        });
    }

    @Override
    protected void internalRefreshView()
    {

        session.getConfiguration();

        // loadReport stays null unless the record cache load succeeds; the final copy is then
        // captured by the Runnable below.
        Report loadReport = null;

        // load the Report if its record could be loaded into the cache.
        if (session.loadRecordCache(getRecordID()))
        {
            loadReport = session.getReport(getRecordID());
        }

        final Report report = loadReport;

        if (report != null)
        {
            // set access rights so that permissions can be calculated correctly.
            report.setTrackerDataObjectAccess(session.getAccess(report.getID()));

            // Reloads the inquiry choices and the sources before the fields are filled, and sets
            // the label from the report's type.
            refreshInquiryComboBox();
            sourcesPanel.refreshView();

            setRecordLabel(report.getType().string().text());

            // Repaints, so should take place on Swing event thread.
            SafeGUI.run(new Runnable()
            {
                public void run()
                {
                    // The form is shown for a stored report whatever the create permission is.
                    mainPanel.setVisible(true);

                    titleField.setText(report.getName());
                    // Setting each original equal to the loaded value means isChanged returns
                    // false until the user edits. For example, a loaded name "Weekly" with
                    // original "Weekly" counts as unchanged.
                    titleField.setOriginalText(report.getName());

                    inquiryComboBox.setSelectedInquiryID(report.getInquiryID());
                    timeSpanComboBox.setSelectedReportTimeSpan(report.getTimeSpan());
                    startDateChooser.setDate(report.getStartDate());
                    endDateChooser.setDate(report.getEndDate());

                    inquiryComboBox.setOriginalSelectedInquiryID(report.getInquiryID());
                    timeSpanComboBox.setOriginalSelectedReportTimeSpan(report.getTimeSpan());
                    startDateChooser.setOriginalDate(report.getStartDate());
                    endDateChooser.setOriginalDate(report.getEndDate());

                    // set all the data as editable or non-editable based on report write
                    // rights
                    titleField.setEnabled(report.canWriteField(Record.RECORD_NAME));
                    // Each widget is editable only if the report's access grants write rights for
                    // that specific field.
                    inquiryComboBox.setEnabled(report.canWriteField(Report.REPORT_INQUIRY_ID));
                    timeSpanComboBox.setEnabled(report.canWriteField(Report.REPORT_TIME_SPAN));
                    startDateChooser.setEnabled(report.canWriteField(Report.REPORT_START_DATE));
                    endDateChooser.setEnabled(report.canWriteField(Report.REPORT_END_DATE));
                }
            });
        }
        else
        {
            // New-record branch: CREATE_REPORTS alone decides whether the form is visible and
            // editable.
            final boolean canCreateReport = (session.hasCurrentPermission(Permission.CREATE_REPORTS));

            sourcesPanel.refreshView();
            refreshInquiryComboBox();

            setRecordLabel(CommonString.LABEL_REPORT_NEW.text());
            // Clearing the ID makes getReport return null for later saves, so internalOnSave takes
            // the createReport path.
            setRecordID(null);

            SafeGUI.run(new Runnable()
            {
                public void run()
                {
                    mainPanel.setVisible(canCreateReport);

                    titleField.setText("");
                    inquiryComboBox.setSelectedInquiryID(null);
                    // Resets to TODAY rather than CUSTOM, so the next layout pass hides the date
                    // choosers.
                    timeSpanComboBox.setSelectedReportTimeSpan(Report.TimeSpan.TODAY);
                    startDateChooser.setDate(null);
                    endDateChooser.setDate(null);

                    titleField.setOriginalText("");
                    inquiryComboBox.setOriginalSelectedInquiryID(null);
                    timeSpanComboBox.setOriginalSelectedReportTimeSpan(Report.TimeSpan.TODAY);
                    startDateChooser.setOriginalDate(null);
                    endDateChooser.setOriginalDate(null);

                    titleField.setEnabled(canCreateReport);
                    inquiryComboBox.setEnabled(canCreateReport);
                    timeSpanComboBox.setEnabled(canCreateReport);
                    startDateChooser.setEnabled(canCreateReport);
                    endDateChooser.setEnabled(canCreateReport);
                }
            });
        }
    }

    @Override
    protected void internalLayoutView()
    {
        // A null report selects the single-tab layout used for new records.
        final SystemConfiguration config = session.getConfiguration();
        final Report report = session.getReport(getRecordID());

        SafeGUI.run(new Runnable()
        {
            public void run()
            {
                // Remembers the selected tab before the tabs are torn down so the selection can be
                // restored.
                comboBoxPanel.removeAll();
                // remember the selected tab, then remove all tabs so they can be rebuilt.
                Component selectedTab = detailsTabbedPane.getSelectedComponent();
                detailsTabbedPane.removeAll();

                // The central component is the centerPanel set during initialization. The tabs are
                // taken out here and added back at the end of this pass.
                JPanel c = (JPanel) mainPanel.getCentralComponent();
                c.remove(detailsTabbedPane);

                config.useAttachments();

                if (report != null)
                {
                    detailsTabbedPane.add(tabSourcesPanel, CommonString.TAB_REPORT_SOURCES.text());
                    detailsTabbedPane.add(tabTablePanel, CommonString.TAB_REPORT_TABLE.text());
                    detailsTabbedPane.add(tabChartPanel, CommonString.TAB_REPORT_CHART.text());
                }
                else
                {
                    detailsTabbedPane.add(tabSourcesPanel, CommonString.TAB_REPORT_SOURCES.text());
                }

                // Restores the selection only if that tab still exists. For example, if the chart
                // tab was selected and the panel switches to a new record, the index is -1 and the
                // default tab stays selected.
                if (detailsTabbedPane.indexOfComponent(selectedTab) != -1)
                {
                    detailsTabbedPane.setSelectedComponent(selectedTab);
                }

                // The time span takes two columns on row 1. The start and end choosers sit side by
                // side on row 2, in columns 1 and 2.
                comboBoxPanel.add(labeledTimeSpan, new GridBagConstraints(1, 1, 2, 1, 1.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                        new Insets(1, 3, 1, 3), 2, 2));

                if (timeSpanComboBox.getSelectedReportTimeSpan() == Report.TimeSpan.CUSTOM)
                {
                    comboBoxPanel.add(labeledStartDate, new GridBagConstraints(1, 2, 1, 1, 1.0,
                            0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                            new Insets(1, 3, 1, 3), 2, 2));
                    comboBoxPanel.add(labeledEndDate, new GridBagConstraints(2, 2, 1, 1, 1.0, 0.0,
                            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(1,
                                    3, 1, 3), 2, 2));
                }

                // Resets the slidable size so the bar's height follows the date row being added or
                // removed.
                mainPanel.resetSlidableSize();
                mainPanel.doLayout();

                c.add(detailsTabbedPane, new GridBagConstraints(0, 5, 1, 1, 1.0, 1.0,
                        GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(3, 3, 3, 3),
                        2, 2));
            }
        });
    }

    @Override
    public void internalUpdateView()
    {
        // Only button states depend on the edits, so updating the view means recomputing buttons.
        updateButtons();
    }

    @Override
    protected void internalOnFocus()
    {
        // Puts the caret in the title, the one field that isDataValid requires.
        titleField.requestFocus();
    }

    @Override
    protected void internalOnSave(boolean special)
    {
        // A stored report is updated in place from the widgets and saved, then refreshView reloads
        // it so the originals match the saved values again.
        Report report = session.getReport(getRecordID());

        if (report != null)
        {
            report.setName(titleField.getText());
            report.setInquiryID(inquiryComboBox.getSelectedInquiryID());
            report.setTimeSpan(timeSpanComboBox.getSelectedReportTimeSpan());
            report.setStartDate(startDateChooser.getDate());
            report.setEndDate(endDateChooser.getDate());
            report.setQueries(sourcesPanel.getSources());

            session.saveRecord(report);

            refreshView();
        }
        else
        {
            String title = titleField.getText();
            RecordID inquiryID = inquiryComboBox.getSelectedInquiryID();
            Report.TimeSpan timeSpan = timeSpanComboBox.getSelectedReportTimeSpan();
            Date startDate = startDateChooser.getDate();
            Date endDate = endDateChooser.getDate();
            List<RecordID> sourcesList = sourcesPanel.getSources();

            // New record: createReport returns the new ID, which is assigned after refreshView.
            RecordID recordID = session.createReport(title, inquiryID, sourcesList, timeSpan,
                    startDate, endDate);

            refreshView();
            setRecordID(recordID);
        }
    }

    @Override
    protected void internalOnNew(boolean special)
    {
        // New discards the current record via the inherited newRecord.
        newRecord();
    }

    @Override
    protected void internalOnCreate(boolean special)
    {
        // Create uses the save path, whose null-report branch creates the report.
        onSave(special);
    }

    @Override
    protected void internalOnDelete(boolean special)
    {
        // Deletes only when a record ID is set and the user confirms. showConfirmDialog offers
        // yes, no and cancel, and "yes" returns 0, which equals OK_OPTION.
        if ((getRecordID() != null)
                && (JOptionPane.showConfirmDialog(this, SwingUtil
                        .createWrappedText(CommonString.MESSAGE_REPORT_CONFIRM_DELETE.text())) == JOptionPane.OK_OPTION))
        {
            traySession.deleteRecord(getRecordID());

            // After a delete, the panel switches to a blank new record.
            newRecord();
        }
    }

    @Override
    protected void internalOnClear(boolean special)
    {
        // Clear behaves like reload: edits are dropped by reloading from the session.
        onReload(special);
    }

    @Override
    protected void internalOnReload(boolean special)
    {
        refreshView();
    }

    /**
     * Gets the index of the component in the tabbed pane.
     * 
     * @param component the specified component to find.
     * 
     * @return the index of the component in the tabbed pane.
     */
    private int getTabComponentIndex(Component component)
    {
        // Returns -1 when the component is not one of the current tabs.
        return detailsTabbedPane.indexOfComponent(component);
    }

    /**
     * Updates the buttons in the report panel.
     */
    @Override
    public void updateButtons()
    {
        session.getConfiguration();
        Report report = session.getReport(getRecordID());

        // Execute is enabled only with at least one source, a selected inquiry and a time span. A
        // CUSTOM span also needs both dates; for example, CUSTOM with a start date but no end date
        // gives false.
        boolean canExecuteReport = true;

        canExecuteReport = canExecuteReport
                && ((sourcesPanel.getSources() != null) && (sourcesPanel.getSources().size() > 0));
        canExecuteReport = canExecuteReport && (inquiryComboBox.getSelectedInquiryID() != null);
        canExecuteReport = canExecuteReport && (timeSpanComboBox.getSelectedReportTimeSpan() != null);

        // need to ensure that custom dates are properly set if time span is set to custom.
        canExecuteReport = canExecuteReport
                && ((timeSpanComboBox.getSelectedReportTimeSpan() != Report.TimeSpan.CUSTOM) || ((startDateChooser
                        .getDate() != null) && (endDateChooser.getDate() != null)));

        final boolean executeReportEnabled = canExecuteReport;

        SafeGUI.run(new Runnable()
        {
            public void run()
            {
                executeReportButton.setEnabled(executeReportEnabled);
                // The execute button is always visible; only its enabled state changes.
                executeReportButton.setVisible(true);
            }
        });

        if (report != null)
        {
            isChanged();
        }

        // The inherited buttons are updated after the execute button's state is set.
        super.updateButtons();
    }

    @Override
    public boolean isChanged()
    {
        Report report = session.getReport(getRecordID());

        boolean changed = false;

        // For a stored report, a change in any field or in the sources counts. For a new record
        // only the title counts: typing "A" against the original "" makes it changed.
        if (report != null)
        {
            changed = changed || titleField.isTextChanged();

            changed = changed || inquiryComboBox.isSelectionChanged();
            changed = changed || timeSpanComboBox.isSelectionChanged();
            changed = changed || startDateChooser.isDateChanged();
            changed = changed || endDateChooser.isDateChanged();

            changed = changed || sourcesPanel.isChanged();
        }
        else
        {
            changed = changed || titleField.isTextChanged();
        }

        return changed;
    }

    @Override
    public boolean isDataValid()
    {
        boolean valid = true;

        // Only the title is checked: an empty title is invalid, and the other fields do not affect
        // validity.
        valid = valid && (titleField.getText().length() > 0);

        return valid;
    }

    @Override
    public boolean canSave()
    {
        // Saving is allowed with EDIT_REPORTS, or with both ACCESS_REPORTS and CREATE_COMMENTS.
        boolean canEditReport = (session.hasCurrentPermission(Permission.EDIT_REPORTS));
        canEditReport = canEditReport
                || ((session.hasCurrentPermission(Permission.ACCESS_REPORTS)) && (session
                        .hasCurrentPermission(Permission.CREATE_COMMENTS)));

        return canEditReport;
    }

    @Override
    public boolean canCreate()
    {
        // Creation depends only on CREATE_REPORTS, the same check that decides the new-record
        // form's visibility.
        boolean canCreateReport = (session.hasCurrentPermission(Permission.CREATE_REPORTS));
        return canCreateReport;
    }

    @Override
    public boolean canDelete()
    {
        // Deletion depends only on DELETE_REPORTS; internalOnDelete still asks the user to
        // confirm.
        boolean canDeleteReport = (session.hasCurrentPermission(Permission.DELETE_REPORTS));
        return canDeleteReport;
    }

}
