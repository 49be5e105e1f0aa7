/*
 * Shows a dashboard for one iteration, picked in a combo box: the iteration's start and end dates
 * on two read-only calendars, a daily progress chart, a completion chart, a table of the
 * iteration's issues with the most recently modified first, and a canned report table chosen from
 * a second combo box. A refresh reloads the iteration list and then runs an update, which fills
 * the dates and calls the four populate methods in turn. The populate methods that need the issue
 * set get it from findIterationIssues, which joins current membership with field history. The
 * updatingView counter is the shared state that makes internalUpdateView do nothing while the
 * iteration list is being reloaded.
 */
package syrelor.client.view.tray;

import syrelor.client.controller.TrackerSession;
import syrelor.client.view.message.TrayViewEvents;
import syrelor.client.view.widgets.IssueTable;
import syrelor.client.view.widgets.RecordCalendar;
import syrelor.client.view.widgets.RecordTable;
import syrelor.client.view.widgets.ReportTable;
import syrelor.client.view.widgets.list.IterationComboBox;
import syrelor.data.id.RecordID;
import syrelor.data.record.History;
import syrelor.data.record.Inquiry;
import syrelor.data.record.Issue;
import syrelor.data.record.Iteration;
import syrelor.data.record.Record;
import syrelor.data.record.Report;
import syrelor.data.report.ReportData;
import syrelor.data.report.ReportDataChartRenderer;
import syrelor.data.report.ReportDataGenerator;
import syrelor.data.search.HistorySearch;
import syrelor.data.search.IssueSearch;
import syrelor.data.search.IterationSearch;
import syrelor.swing.JDelayablePanel;
import syrelor.swing.JLabeledComponent;
import syrelor.swing.JSlidingPane;
import syrelor.swing.TrayBorderFactory;
import syrelor.util.AdvancedDateParser;
import syrelor.util.ColorTableManager;
import syrelor.util.CommonString;
import syrelor.util.DateUtil;
import syrelor.util.SafeGUI;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.ConnectException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;

/**
 * Root of a nested sliding-pane layout: this pane holds the issue and report tables as its central
 * part and the selection and chart column as its slidable part.
 */
public class SummaryPanel extends JSlidingPane implements JDelayablePanel {

    /**
     * Session singleton used for record lookup, searches, the data loader and the begin/finish
     * wait calls; transient, so it is not serialized with the component.
     */
    private transient TrackerSession session = TrackerSession.getInstance();
    private transient TrackerTraySession traySession = TrackerTraySession.getInstance();

    /**
     * Lists every iteration; its selection drives every chart, table and date shown, and an action
     * event from it triggers refreshView.
     */
    private IterationComboBox iterationComboBox = new IterationComboBox();

    private JLabeledComponent labeledStartDate;
    private JLabeledComponent labeledEndDate;
    /**
     * Both calendars are disabled in the constructor, so they only display the iteration's dates
     * and never take input.
     */
    private RecordCalendar startDateCalendar = new RecordCalendar();
    private RecordCalendar endDateCalendar = new RecordCalendar();

    /**
     * Emptied and given a new chart on each populateIterationGraph call; populateIterationPie does
     * the same with iterationPie.
     */
    private JPanel iterationGraph  = new JPanel();
    private JPanel iterationPie  = new JPanel();
    /**
     * Built with the summary column set from the session configuration, so its columns, and the
     * last one used for sorting, depend on that configuration.
     */
    private IssueTable recentModifiedIssues = IssueTable.getSummaryColumnsInstance(session.getConfiguration());

    private JComboBox cannedReportComboBox = new JComboBox();
    private ReportTable dataTable = new ReportTable();

    /**
     * Counter rather than flag so that nested refreshes each add and remove their own count;
     * internalUpdateView runs only while it is zero.
     */
    private int updatingView;

    /**
     * Builds the layout, fills the canned report list and wires three listeners; no data is loaded
     * here, which waits for the first refresh or update.
     */
    public SummaryPanel() {

        // Disabled so the calendars act only as date displays for the chosen iteration.
        startDateCalendar.setEnabled(false);
        endDateCalendar.setEnabled(false);

        labeledStartDate = new JLabeledComponent<RecordCalendar>(startDateCalendar);
        labeledStartDate.setLabelLocation(1);
        labeledStartDate.setBorder(TrayBorderFactory.createBorder(ColorTableManager.Colors.CARD_SHADE.color()));
        labeledEndDate = new JLabeledComponent<RecordCalendar>(endDateCalendar);
        labeledEndDate.setLabelLocation(1);
        labeledEndDate.setBorder(TrayBorderFactory.createBorder(ColorTableManager.Colors.CARD_SHADE.color()));

        JPanel iterationSelectPanel = new JPanel();
        iterationSelectPanel.setOpaque(false);
        iterationSelectPanel.setLayout(new GridBagLayout());
        iterationSelectPanel.setBackground(ColorTableManager.Colors.CARD_BACKGROUND.color());
        iterationSelectPanel.setBorder(TrayBorderFactory.createBorder(ColorTableManager.Colors.CARD_SHADE.color()));
        // The combo box spans both grid columns in row 0, and the two labeled calendars sit side
        // by side beneath it in row 1.
        iterationSelectPanel.add(iterationComboBox, new GridBagConstraints(0, 0, 2, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                                            GridBagConstraints.BOTH, new Insets(3, 3, 3, 3), 2, 2));
        iterationSelectPanel.add(labeledStartDate, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                                            GridBagConstraints.BOTH, new Insets(3, 3, 3, 3), 2, 2));
        iterationSelectPanel.add(labeledEndDate, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                                            GridBagConstraints.BOTH, new Insets(3, 3, 3, 3), 2, 2));

        // The minimum size keeps the chart holder from shrinking to nothing when the sliding pane
        // is narrowed.
        iterationGraph.setOpaque(false);
        iterationGraph.setMinimumSize(new Dimension(40, 40));
        JPanel iterationGraphPanel = new JPanel();
        iterationGraphPanel.setOpaque(false);
        iterationGraphPanel.setLayout(new GridBagLayout());
        iterationGraphPanel.setBackground(ColorTableManager.Colors.CARD_BACKGROUND.color());
        iterationGraphPanel.setBorder(TrayBorderFactory.createBorder(ColorTableManager.Colors.CARD_SHADE.color()));
        iterationGraphPanel.add(iterationGraph, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
                                            GridBagConstraints.BOTH, new Insets(3, 3, 3, 3), 2, 2));

        iterationPie.setOpaque(false);
        iterationPie.setMinimumSize(new Dimension(40, 40));
        JPanel iterationPiePanel = new JPanel();
        iterationPiePanel.setOpaque(false);
        iterationPiePanel.setLayout(new GridBagLayout());
        iterationPiePanel.setBackground(ColorTableManager.Colors.CARD_BACKGROUND.color());
        iterationPiePanel.setBorder(TrayBorderFactory.createBorder(ColorTableManager.Colors.CARD_SHADE.color()));
        iterationPiePanel.add(iterationPie, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
                                            GridBagConstraints.BOTH, new Insets(3, 3, 3, 3), 2, 2));

        JScrollPane scrollPaneModified = new JScrollPane();
        scrollPaneModified.getViewport().setBackground(ColorTableManager.Colors.FIELD_COLOR.color());
        scrollPaneModified.getViewport().add(recentModifiedIssues);
        JPanel recentModifiedIssuesPanel = new JPanel();
        recentModifiedIssuesPanel.setOpaque(false);
        recentModifiedIssuesPanel.setLayout(new GridBagLayout());
        recentModifiedIssuesPanel.setBackground(ColorTableManager.Colors.CARD_BACKGROUND.color());
        recentModifiedIssuesPanel.setBorder(TrayBorderFactory.createBorder(ColorTableManager.Colors.CARD_SHADE.color()));
        recentModifiedIssuesPanel.add(scrollPaneModified, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
                                            GridBagConstraints.BOTH, new Insets(3, 3, 3, 3), 2, 2));

        JScrollPane scrollPaneReport = new JScrollPane();
        scrollPaneReport.getViewport().setBackground(ColorTableManager.Colors.FIELD_COLOR.color());
        scrollPaneReport.getViewport().add(dataTable);
        JPanel reportPanel = new JPanel();
        reportPanel.setOpaque(false);
        reportPanel.setLayout(new GridBagLayout());
        reportPanel.setBackground(ColorTableManager.Colors.CARD_BACKGROUND.color());
        reportPanel.setBorder(TrayBorderFactory.createBorder(ColorTableManager.Colors.CARD_SHADE.color()));
        reportPanel.add(cannedReportComboBox, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                                            GridBagConstraints.BOTH, new Insets(3, 3, 3, 3), 2, 2));
        reportPanel.add(scrollPaneReport, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
                                            GridBagConstraints.BOTH, new Insets(3, 3, 3, 3), 2, 2));

        // Splits the two charts evenly at 0.5; the daily graph is the fixed part and the pie the
        // slidable part.
        JSlidingPane graphPanel = new JSlidingPane();
        graphPanel.setExpanded(true);
        graphPanel.setResizable(true);
        graphPanel.setDividerLocation(2);
        graphPanel.setCentralComponent(iterationGraphPanel);
        graphPanel.setSlidableComponent(iterationPiePanel);
        graphPanel.setPercentage(0.5);

        // Not resizable, so the iteration selection block keeps its size while the charts above it
        // take the rest.
        JSlidingPane leftPanel = new JSlidingPane();
        leftPanel.setExpanded(true);
        leftPanel.setResizable(false);
        leftPanel.setDividerLocation(1);
        leftPanel.setCentralComponent(graphPanel);
        leftPanel.setSlidableComponent(iterationSelectPanel);

        JSlidingPane rightPanel = new JSlidingPane();
        rightPanel.setExpanded(true);
        rightPanel.setResizable(true);
        rightPanel.setDividerLocation(2);
        rightPanel.setCentralComponent(recentModifiedIssuesPanel);
        rightPanel.setSlidableComponent(reportPanel);

        // Border expansion and resizing are turned on only for this outermost pane.
        this.setExpanded(true);
        this.setResizable(true);
        this.setBorderExpansion(true);
        this.setDividerLocation(3);
        this.setCentralComponent(rightPanel);
        this.setSlidableComponent(leftPanel);

        this.setOpaque(true);

        // The order added here sets the menu order the user sees, which differs from the
        // declaration order in ReportOption; toString supplies each label.
        DefaultComboBoxModel cannedReports = new DefaultComboBoxModel();
        cannedReports.addElement(ReportOption.REPORT_USER_PROGRESS);
        cannedReports.addElement(ReportOption.REPORT_USER_PROJECT_PROGRESS);
        cannedReports.addElement(ReportOption.REPORT_PROJECT_PROGRESS);
        cannedReports.addElement(ReportOption.REPORT_ROOT_PROJECT_PROGRESS);
        cannedReports.addElement(ReportOption.REPORT_DAILY_USER_PROGRESS);
        cannedReports.addElement(ReportOption.REPORT_DAILY_PROJECT_PROGRESS);
        cannedReports.addElement(ReportOption.REPORT_DAILY_ROOT_PROJECT_PROGRESS);
        cannedReports.addElement(ReportOption.REPORT_PRIORITY_PROGRESS);
        cannedReports.addElement(ReportOption.REPORT_ISSUE_STATE);
        cannedReportComboBox.setModel(cannedReports);

        // Turns a row selection in the recent issues table into a SelectRecordEvent for the rest
        // of the tray view.
        ListSelectionListener listSelectionListener = new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                // Skips the burst of events sent while the selection is still being dragged, so
                // only the final selection fires an event.
                if (e.getValueIsAdjusting()) {
                    return;
                }
                RecordTable.RecordTableModel recordTableModel = recentModifiedIssues.getRecordTableModel();
                int selectedRow = recentModifiedIssues.getSelectedRow();
                Record recordRecord = null;
                // The bounds check covers the -1 from an empty selection and any row left over
                // after the table model shrank.
                if (selectedRow >= 0 && selectedRow < recordTableModel.getRowCount()) {
                    // The table can be sorted, so the view row is mapped to a model row first; -1
                    // means no matching model row, and nothing is sent.
                    int mappedRow = recentModifiedIssues.mapOriginalRow(selectedRow);
                    if (mappedRow != -1) {
                        RecordID selectedRecordID = recordTableModel.getRecordID(mappedRow);
                        Record record = TrackerSession.getInstance().getRecord(selectedRecordID);
                        // instanceof also fails on null, so an ID the session cannot resolve
                        // leaves recordRecord null and sends no event.
                        if (record instanceof Record) {
                            recordRecord = record;
                        }
                    }
                }
                if (recordRecord != null) {
                    // The event source is this anonymous listener object, not the panel.
                    TrayViewEvents.SelectRecordEvent selectRecordEvent = new TrayViewEvents.SelectRecordEvent(this, recordRecord.getID());
                    TrackerTraySession.getInstance().getViewMessenger().fireViewEvent(selectRecordEvent);
                }
            }
        };
        recentModifiedIssues.getSelectionModel().addListSelectionListener(listSelectionListener);

        // Any change of canned report reruns only the report table, not the charts or the issue
        // list.
        ActionListener cannedReportListener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                populateReportTable();
            }
        };
        cannedReportComboBox.addActionListener(cannedReportListener);

        // add the listener that updates the view
        ActionListener iterationListener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                refreshView();
            }
        };
        iterationComboBox.addActionListener(iterationListener);

    }

    /**
     * Reloads the full iteration list and keeps the user's choice where possible: if nothing was
     * selected, the session's current iteration is chosen instead, so the first load starts on the
     * current iteration.
     */
    public void refreshIterationComboBox() {
        RecordID selectedIterationID = iterationComboBox.getSelectedIterationID();
        if (selectedIterationID == null) {
            selectedIterationID = session.getCurrentIterationID();
        }
        // A fresh IterationSearch with no criteria set is passed to findRecords to reload the
        // iteration list.
        IterationSearch search = new IterationSearch();
        iterationComboBox.setRecordList(session.findRecords(search), null);
        // Called after setRecordList, which may have cleared the selection, so the saved ID is put
        // back.
        iterationComboBox.setSelectedIterationID(selectedIterationID);
    }

    @Override
    protected void internalRefreshView() {
        updatingView++;
        try {
            session.beginWait(this);
            refreshIterationComboBox();
        } finally {
            session.finishWait(this);
            updatingView--;
        }
        // Run after the counter is back to zero, so a single update reflects the final iteration
        // selection.
        updateView();
    }

    /**
     * The selected iteration ID, or whatever the combo box returns when nothing is selected; every
     * populate method reads it again rather than caching it.
     */
    public RecordID getIterationID() {
        return iterationComboBox.getSelectedIterationID();
    }

    /**
     * Orders record IDs by their records' modified date, oldest first, loading each record through
     * the session on every comparison. If either record cannot be found the pair counts as equal,
     * and because Collections.sort is stable such IDs keep their relative input order.
     */
    private static final Comparator<RecordID> MODIFIED_DATE_COMPARATOR = new Comparator<RecordID>() {
        public int compare(RecordID o1, RecordID o2) {
            Record r1 = TrackerSession.getInstance().getRecord(o1);
            Record r2 = TrackerSession.getInstance().getRecord(o2);
            if (r1 != null && r2 != null) {
                return r1.getModifiedDate().compareTo(r2.getModifiedDate());
            } else {
                return 0;
            }
        }
    };

    /**
     * Shows the iteration's issues newest-modified first: findIterationIssues supplies the IDs,
     * the comparator sorts them ascending, and the reverse flips them, so modified times t1 < t2 <
     * t3 end up listed t3, t2, t1.
     */
    public void populateModifiedIssuesTable() {
        try {
            IssueSearch issueSearch = new IssueSearch();
            List<RecordID> iterations = new ArrayList<RecordID>();
            iterations.add(getIterationID());
            issueSearch.setIterations(iterations);
            issueSearch.setIncludeSubTasks(true);
            issueSearch.setRecurseSubTasks(false);
            List<RecordID> recordIDList = findIterationIssues(getIterationID());
            Collections.sort(recordIDList, MODIFIED_DATE_COMPARATOR);
            Collections.reverse(recordIDList);
            // The table's sort is cleared before the list is set, so the table starts from the
            // order built here rather than from an earlier column sort.
            recentModifiedIssues.getSortableModel().clearSort();
            recentModifiedIssues.setRecordList(recordIDList);

            // sort by the last column
            int sortColumn = recentModifiedIssues.getColumnCount() - 1;
            if (sortColumn != recentModifiedIssues.getSortColumn()) {
                recentModifiedIssues.setSortColumn(sortColumn);
            }
        } catch (ConnectException e) {
            // A lost connection is rethrown unchecked, so it reaches the caller instead of being
            // handled here.
            throw new RuntimeException(e);
        }
    }

    /**
     * Charts issue count, unverified count and not resolved count per day across the iteration;
     * the old chart is removed first, so a missing iteration leaves an empty etched panel.
     */
    public void populateIterationGraph() {
        iterationGraph.setLayout(new BorderLayout());
        iterationGraph.removeAll();
        iterationGraph.setBorder(BorderFactory.createEtchedBorder());
        try {
            Iteration iteration = session.getIteration(getIterationID());
            if (iteration != null) {
                Report report = new Report();
                List<RecordID> queries = new ArrayList<RecordID>();
                // The report's only query is the iteration ID, limited to a custom time span that
                // starts on the iteration's start date.
                queries.add(getIterationID());
                report.setQueries(queries);
                report.setTimeSpan(Report.TimeSpan.CUSTOM);
                report.setStartDate(iteration.getStartDate());
                // Stops the span at the present moment for an iteration still running and at the
                // iteration end otherwise, so the chart never runs into the future.
                report.setEndDate(new Date().before(iteration.getEndDate())?new Date():iteration.getEndDate());

                Inquiry inquiry = new Inquiry();
                List<Inquiry.InquiryData> inquiryData = new ArrayList<Inquiry.InquiryData>();
                List<Inquiry.Grouping> groupings = new ArrayList<Inquiry.Grouping>();
                // DAY is the only grouping, so each of the three counts becomes one series point
                // per day.
                groupings.add(Inquiry.Grouping.DAY);
                inquiryData.add(Inquiry.InquiryData.ISSUE_COUNT);
                inquiryData.add(Inquiry.InquiryData.UNVERIFIED_COUNT);
                inquiryData.add(Inquiry.InquiryData.NOT_RESOLVED_COUNT);
                inquiry.setGrouping(groupings);
                inquiry.setReportData(inquiryData);

                ReportDataGenerator generator = new ReportDataGenerator(session.getDataLoader());
                generator.setReport(report, inquiry);
                ReportData data = generator.runReport();

                ReportDataChartRenderer chartRenderer = new ReportDataChartRenderer(session.getDataLoader());
                // The chart is built here, while only the ChartPanel creation and adding are
                // handed to SafeGUI.run below.
                final JFreeChart chart = chartRenderer.generateJFreeChart(data, "Iteration Progress");

                SafeGUI.run(new Runnable() {
                    public void run() {
                        ChartPanel chartPanel = new ChartPanel(chart, false);
                        iterationGraph.add(chartPanel);
                    }
                });
            }
        } catch (ReportDataGenerator.ReportException ex) {
            throw new RuntimeException(ex);
        } catch (ConnectException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Charts issue counts grouped by STATE_PURPOSE over the full iteration span, unlike the graph,
     * whose end is capped at the present.
     */
    public void populateIterationPie() {
        iterationPie.setLayout(new BorderLayout());
        iterationPie.removeAll();
        iterationPie.setBorder(BorderFactory.createEtchedBorder());
        try {
            Iteration iteration = session.getIteration(getIterationID());
            if (iteration != null) {
                Report report = new Report();
                List<RecordID> queries = new ArrayList<RecordID>();
                queries.add(getIterationID());
                report.setQueries(queries);
                report.setTimeSpan(Report.TimeSpan.CUSTOM);
                report.setStartDate(iteration.getStartDate());
                // The full end date is kept even for a running iteration, so this chart covers the
                // whole planned span.
                report.setEndDate(iteration.getEndDate());

                Inquiry inquiry = new Inquiry();
                List<Inquiry.InquiryData> inquiryData = new ArrayList<Inquiry.InquiryData>();
                List<Inquiry.Grouping> groupings = new ArrayList<Inquiry.Grouping>();
                groupings.add(Inquiry.Grouping.STATE_PURPOSE);
                inquiryData.add(Inquiry.InquiryData.ISSUE_COUNT);
                inquiry.setGrouping(groupings);
                inquiry.setReportData(inquiryData);

                ReportDataGenerator generator = new ReportDataGenerator(session.getDataLoader());
                generator.setReport(report, inquiry);
                ReportData data = generator.runReport();

                ReportDataChartRenderer chartRenderer = new ReportDataChartRenderer(session.getDataLoader());
                final JFreeChart chart = chartRenderer.generateJFreeChart(data, "Iteration Completion");

                SafeGUI.run(new Runnable() {
                    public void run() {
                        ChartPanel chartPanel = new ChartPanel(chart, false);
                        iterationPie.add(chartPanel);
                    }
                });
            }
        } catch (ReportDataGenerator.ReportException ex) {
            throw new RuntimeException(ex);
        } catch (ConnectException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Canned report choices; each wraps a CommonString whose text is the label the combo box
     * renders, and populateReportTable maps each to its groupings and columns.
     */
    private static enum ReportOption {
        REPORT_USER_PROGRESS(CommonString.OPTION_SUMMARY_REPORT_USER_PROGRESS),
        REPORT_USER_PROJECT_PROGRESS(CommonString.OPTION_SUMMARY_REPORT_USER_PROJECT_PROGRESS),
        REPORT_DAILY_USER_PROGRESS(CommonString.OPTION_SUMMARY_REPORT_DAILY_USER_PROGRESS),
        REPORT_DAILY_ROOT_PROJECT_PROGRESS(CommonString.OPTION_SUMMARY_REPORT_DAILY_ROOT_PROJECT_PROGRESS),
        REPORT_DAILY_PROJECT_PROGRESS(CommonString.OPTION_SUMMARY_REPORT_DAILY_PROJECT_PROGRESS),
        REPORT_ROOT_PROJECT_PROGRESS(CommonString.OPTION_SUMMARY_REPORT_ROOT_PROJECT_PROGRESS),
        REPORT_PROJECT_PROGRESS(CommonString.OPTION_SUMMARY_REPORT_PROJECT_PROGRESS),
        REPORT_PRIORITY_PROGRESS(CommonString.OPTION_SUMMARY_REPORT_PRIORITY_PROGRESS),
        REPORT_ISSUE_STATE(CommonString.OPTION_SUMMARY_REPORT_ISSUE_STATE);

        private CommonString string;

        private ReportOption(CommonString string) {
            this.string = string;
        }

        /**
         * The combo box draws items with toString, so this returns the display text rather than
         * the constant's name.
         */
        @Override
        public String toString() {
            return string.text();
        }
    }

    /**
     * Returns IDs of the iteration's issues, both issues in it now and issues whose history
     * records the iteration field set to this iteration. Each candidate is kept only if
     * hasHistoricalValue finds it held this iteration between the start of the start day and the
     * end of the end day. An unknown iteration gives an empty list; otherwise the order is search
     * hits first, then history-only additions.
     */
    public List<RecordID> findIterationIssues(RecordID iterationID) throws ConnectException {
    	// A LinkedHashSet drops an issue found by both the search and the history scan while
    	// keeping first-found order.
    	Set<RecordID> issueSet = new LinkedHashSet<RecordID>();
        List<RecordID> issues = new ArrayList<RecordID>();
        Iteration iteration = session.getIteration(iterationID);
        if (iteration != null) {
            IssueSearch issueSearch = new IssueSearch();
            List<RecordID> iterations = new ArrayList<RecordID>();
            iterations.add(iterationID);
            issueSearch.setIterations(iterations);
            // Subtasks placed in the iteration are included, but only one level down, because
            // recursion is off.
            issueSearch.setIncludeSubTasks(true);
            issueSearch.setRecurseSubTasks(false);
            issueSet.addAll(session.findRecords(issueSearch));

            HistorySearch historySearch = new HistorySearch();
            historySearch.setHistoryField(Issue.ISSUE_ITERATION_ID);
            // The history search matches on the iteration field's encoded form, so the value is
            // run through that field's own converter before searching.
            historySearch.setHistoryFieldValue(Issue.ISSUE_ITERATION_ID.getConverter().encodeValue(iterationID));
            List<RecordID> historyIDs = session.findRecords(historySearch);
            for (Record historyRecord : session.loadRecords(historyIDs)) {
            	History history = (History)historyRecord;
            	// Each history record points back to the issue it belongs to, and that issue ID is
            	// what joins the set.
            	issueSet.add(history.getRecordID());
            }

            Map<RecordID,List<Record>> historyMap = new HashMap<RecordID,List<Record>>();
            List<RecordID> issueList = new ArrayList<RecordID>(issueSet);
            // Histories for all candidates are loaded into historyMap in one pass, so the
            // per-issue checks below read from the map.
            ReportDataGenerator.preloadHistories(session.getDataLoader(), issueList, historyMap);
            List<Record> records = session.loadRecords(issueList);

            // The range is widened to whole days, so a change on the iteration's first or last day
            // still counts.
            Date startDate = DateUtil.startOfDay(iteration.getStartDate());
            Date endDate = DateUtil.endOfDay(iteration.getEndDate());
            // Loops over the loaded records, not the set, so removing from issueSet here is safe
            // while iterating.
            for (Record record : records) {
            	if (!ReportDataGenerator.hasHistoricalValue(session.getDataLoader(), record.getID(),
            												startDate, endDate, Issue.ISSUE_ITERATION_ID,
            												iterationID, historyMap)) {
            		issueSet.remove(record.getID());
            	}
            }
    		issues.addAll(issueSet);
        }
    	return issues;
    }

    /**
     * Builds the canned report picked in the combo box over the iteration's issues and dates and
     * puts the result in the data table; it does nothing if the iteration or the report option is
     * missing.
     */
    public void populateReportTable() {
        try {
            Iteration iteration = session.getIteration(getIterationID());
            if (iteration != null) {
                ReportDataGenerator generator = new ReportDataGenerator(session.getDataLoader());

                final ReportOption option = (ReportOption) cannedReportComboBox.getSelectedItem();
                // The combo box can have no selection, and the switch below cannot take a null
                // enum, so this return comes first.
                if (option == null) {
                    return;
                }

                // Uses the same history-based issue set as the recent issues table, so the report
                // counts issues that left the iteration during its span.
                List<RecordID> issues = new ArrayList<RecordID>(findIterationIssues(getIterationID()));
                generator.setIssueSet(issues);
                generator.setStartDate(iteration.getStartDate());
                generator.setStopDate(iteration.getEndDate());

                List<Inquiry.InquiryData> inquiryData = new ArrayList<Inquiry.InquiryData>();
                List<Inquiry.Grouping> groupings = new ArrayList<Inquiry.Grouping>();

                // Each case sets the grouping order, outer first, and the data columns; for
                // example, REPORT_USER_PROJECT_PROGRESS groups by user, then root project, then
                // project, with six columns.
                switch (option) {
                    // The daily reports leave out TIME_ESTIMATE, and the daily project and root
                    // project ones also leave out ISSUE_COUNT.
                    case REPORT_DAILY_USER_PROGRESS:
                        groupings.add(Inquiry.Grouping.DAY);
                        groupings.add(Inquiry.Grouping.USER);
                        inquiryData.add(Inquiry.InquiryData.ISSUE_COUNT);
                        inquiryData.add(Inquiry.InquiryData.VERIFIED_COUNT);
                        inquiryData.add(Inquiry.InquiryData.UNIT_TESTED_COUNT);
                        inquiryData.add(Inquiry.InquiryData.TIME_COMPLETE);
                        inquiryData.add(Inquiry.InquiryData.TIME_SPENT);
                        break;
                    case REPORT_USER_PROGRESS:
                        groupings.add(Inquiry.Grouping.USER);
                        inquiryData.add(Inquiry.InquiryData.ISSUE_COUNT);
                        inquiryData.add(Inquiry.InquiryData.VERIFIED_COUNT);
                        inquiryData.add(Inquiry.InquiryData.UNIT_TESTED_COUNT);
                        inquiryData.add(Inquiry.InquiryData.TIME_ESTIMATE);
                        inquiryData.add(Inquiry.InquiryData.TIME_COMPLETE);
                        inquiryData.add(Inquiry.InquiryData.TIME_SPENT);
                        break;
                    case REPORT_USER_PROJECT_PROGRESS:
                        groupings.add(Inquiry.Grouping.USER);
                        groupings.add(Inquiry.Grouping.ROOT_PROJECTS);
                        groupings.add(Inquiry.Grouping.PROJECT);
                        inquiryData.add(Inquiry.InquiryData.ISSUE_COUNT);
                        inquiryData.add(Inquiry.InquiryData.VERIFIED_COUNT);
                        inquiryData.add(Inquiry.InquiryData.UNIT_TESTED_COUNT);
                        inquiryData.add(Inquiry.InquiryData.TIME_ESTIMATE);
                        inquiryData.add(Inquiry.InquiryData.TIME_COMPLETE);
                        inquiryData.add(Inquiry.InquiryData.TIME_SPENT);
                        break;
                    case REPORT_DAILY_PROJECT_PROGRESS:
                        groupings.add(Inquiry.Grouping.DAY);
                        groupings.add(Inquiry.Grouping.PROJECT);
                        inquiryData.add(Inquiry.InquiryData.VERIFIED_COUNT);
                        inquiryData.add(Inquiry.InquiryData.UNIT_TESTED_COUNT);
                        inquiryData.add(Inquiry.InquiryData.TIME_COMPLETE);
                        inquiryData.add(Inquiry.InquiryData.TIME_SPENT);
                        break;
                    case REPORT_DAILY_ROOT_PROJECT_PROGRESS:
                        groupings.add(Inquiry.Grouping.DAY);
                        groupings.add(Inquiry.Grouping.ROOT_PROJECTS);
                        inquiryData.add(Inquiry.InquiryData.VERIFIED_COUNT);
                        inquiryData.add(Inquiry.InquiryData.UNIT_TESTED_COUNT);
                        inquiryData.add(Inquiry.InquiryData.TIME_COMPLETE);
                        inquiryData.add(Inquiry.InquiryData.TIME_SPENT);
                        break;
                    case REPORT_PROJECT_PROGRESS:
                        groupings.add(Inquiry.Grouping.PROJECT);
                        inquiryData.add(Inquiry.InquiryData.ISSUE_COUNT);
                        inquiryData.add(Inquiry.InquiryData.VERIFIED_COUNT);
                        inquiryData.add(Inquiry.InquiryData.UNIT_TESTED_COUNT);
                        inquiryData.add(Inquiry.InquiryData.TIME_ESTIMATE);
                        inquiryData.add(Inquiry.InquiryData.TIME_COMPLETE);
                        inquiryData.add(Inquiry.InquiryData.TIME_SPENT);
                        break;
                    case REPORT_ROOT_PROJECT_PROGRESS:
                        groupings.add(Inquiry.Grouping.ROOT_PROJECTS);
                        inquiryData.add(Inquiry.InquiryData.ISSUE_COUNT);
                        inquiryData.add(Inquiry.InquiryData.VERIFIED_COUNT);
                        inquiryData.add(Inquiry.InquiryData.UNIT_TESTED_COUNT);
                        inquiryData.add(Inquiry.InquiryData.TIME_ESTIMATE);
                        inquiryData.add(Inquiry.InquiryData.TIME_COMPLETE);
                        inquiryData.add(Inquiry.InquiryData.TIME_SPENT);
                        break;
                    case REPORT_ISSUE_STATE:
                        groupings.add(Inquiry.Grouping.STATE);
                        inquiryData.add(Inquiry.InquiryData.ISSUE_COUNT);
                        inquiryData.add(Inquiry.InquiryData.VERIFIED_COUNT);
                        inquiryData.add(Inquiry.InquiryData.UNIT_TESTED_COUNT);
                        inquiryData.add(Inquiry.InquiryData.TIME_ESTIMATE);
                        inquiryData.add(Inquiry.InquiryData.TIME_COMPLETE);
                        inquiryData.add(Inquiry.InquiryData.TIME_SPENT);
                        break;
                    case REPORT_PRIORITY_PROGRESS:
                        groupings.add(Inquiry.Grouping.IMPORTANCE);
                        inquiryData.add(Inquiry.InquiryData.ISSUE_COUNT);
                        inquiryData.add(Inquiry.InquiryData.VERIFIED_COUNT);
                        inquiryData.add(Inquiry.InquiryData.UNIT_TESTED_COUNT);
                        inquiryData.add(Inquiry.InquiryData.TIME_ESTIMATE);
                        inquiryData.add(Inquiry.InquiryData.TIME_COMPLETE);
                        inquiryData.add(Inquiry.InquiryData.TIME_SPENT);
                        break;
                }
                // The lists are handed over only after the switch, so each run gets exactly the
                // chosen groupings and columns.
                generator.setInquiryData(inquiryData);
                generator.setGroupings(groupings);
                final ReportData data = generator.runReport();
                // Only the table update goes through SafeGUI.run; the report itself is run on the
                // calling thread.
                SafeGUI.run(new Runnable() {
                    public void run() {
                        dataTable.setReportData(data);
                    }
                });
            }
        } catch (ReportDataGenerator.ReportException ex) {
            throw new RuntimeException(ex);
        } catch (ConnectException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    protected void internalUpdateView() {
        if (updatingView == 0) {
            try {
                TrackerSession.getInstance().beginWait(this);
                Iteration iteration = session.getIteration(getIterationID());
                if (iteration != null) {
                    // The date format comes from CommonString, so the labels follow whatever
                    // calendar format that text gives.
                    AdvancedDateParser dateFormat = AdvancedDateParser.getInstance(CommonString.CALENDAR_DATE_FORMAT.text());
                    labeledStartDate.setLabelText(dateFormat.format(iteration.getStartDate()));
                    startDateCalendar.setCalendarView(iteration.getStartDate());
                    // Earlier highlights are cleared first, so switching iterations leaves only
                    // the new date marked.
                    startDateCalendar.clearDateHighlights();
                    startDateCalendar.setDateHighlight(iteration.getStartDate(), ColorTableManager.Colors.CALENDAR_DAY_HIGHLIGHT_BACKGROUND.color());
                    labeledEndDate.setLabelText(dateFormat.format(iteration.getEndDate()));
                    endDateCalendar.setCalendarView(iteration.getEndDate());
                    endDateCalendar.clearDateHighlights();
                    endDateCalendar.setDateHighlight(iteration.getEndDate(), ColorTableManager.Colors.CALENDAR_DAY_HIGHLIGHT_BACKGROUND.color());
                }
                // Called even when the iteration is null; each populate method checks for null
                // itself, and the charts are emptied in that case.
                populateIterationGraph();
                populateIterationPie();
                populateModifiedIssuesTable();
                populateReportTable();
            } finally {
                // In finally, so the wait started above always ends, even when a populate method
                // throws its wrapped exception.
                TrackerSession.getInstance().finishWait(this);
            }
        }
    }
}
