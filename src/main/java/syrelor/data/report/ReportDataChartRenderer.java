/*
 * Builds JFreeChart charts from ReportData. generateJFreeChart picks the chart kind from how many
 * groupings and inquiry data the report has. Each builder flattens the report through
 * ReportDataRenderer.renderSimpleTableMapping into row maps keyed by Grouping and InquiryData, and
 * turns grouping values into text with renderGroupingLabel. It then fills a JFreeChart dataset and
 * styles the result. Series and pie colors come from the caller's array by position, otherwise
 * from ColorTableManager. The shared TrackerDataLoader supplies the configuration, each builder's
 * ReportDataRenderer and the record names used in labels.
 */
package syrelor.data.report;

import syrelor.data.TrackerDataLoader;
import syrelor.data.id.RecordID;
import syrelor.data.record.Inquiry;
import syrelor.data.record.Inquiry.Grouping;
import syrelor.data.record.Inquiry.InquiryData;
import syrelor.data.record.State;
import syrelor.util.ColorTableManager;
import syrelor.util.CommonString;
import syrelor.util.TimeFormat;

import java.awt.BasicStroke;
import java.awt.Color;
import java.net.ConnectException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.CategoryLabelPositions;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PiePlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.AbstractRenderer;
import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.chart.renderer.category.LineAndShapeRenderer;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.data.general.DefaultPieDataset;

/**
 * Renderer to build JFreeCharts for rendered ReportData
 */
public class ReportDataChartRenderer {
    /**
     * Passed to a new ReportDataRenderer in every chart builder, and used by renderGroupingLabel
     * to resolve RecordID values into record names.
     */
    private TrackerDataLoader loader;
    /**
     * Read only by renderDataInquiryLabel to format time values; its hours-in-day is set once, in
     * the constructor.
     */
    private TimeFormat timeFormat = new TimeFormat();

    public ReportDataChartRenderer(TrackerDataLoader loader) {
        this.loader = loader;
        try {
            // A ConnectException here is swallowed, so timeFormat keeps the hours-in-day it starts
            // with, and construction still succeeds.
            timeFormat.setHoursInDay(loader.getConfiguration().getHoursInDay());
        } catch(ConnectException e) {
        }
    }

    /**
     * Creates a JFreeChart for a ReportData result
     */
    public JFreeChart generateJFreeChart(ReportData data, String title) {
        // With null colors, every series takes its color from ColorTableManager; in a pie, only
        // the prepare, open and resolved purpose labels get table colors.
        return generateJFreeChart(data, title, null);
    }

    /**
     * Creates a JFreeChart for a ReportData result
     *
     * @return the chart, or null if the groupings and data can't be charted
     */
    public JFreeChart generateJFreeChart(ReportData data, String title, Color[] colors) {
        // Examples traced through the branches: groupings [DAY] with any number of inquiry data
        // gives a line chart; [STATE] with one inquiry data gives a pie; [STATE] with two gives
        // bars; [USER] with one gives bars; two groupings with one inquiry data gives a grouped
        // bar chart; zero or three groupings, or two groupings with two inquiry data, return null.
        if (data.getGroupings().size() == 1) {
            // a single day grouping is charted as lines over time
            Grouping grouping = data.getGroupings().get(0);
            // DAY is checked before the inquiry data count, so a day grouping is always a line
            // chart with one line per inquiry data.
            if (grouping == Grouping.DAY) {
                return generateMultiLineChart(data, title, colors);
            } else {
                if (data.getInquiryData().size() == 1) {
                    // if there is a single data and a single grouping (with one of the specified groupings) we display a pie chart
                    if ((grouping == Grouping.STATE ||
                         grouping == Grouping.STATE_PURPOSE ||
                         grouping == Grouping.URGENCY ||
                         grouping == Grouping.IMPORTANCE ||
                         grouping == Grouping.UNIT_TESTED ||
                         grouping == Grouping.COMPLETION ||
                         grouping == Grouping.FREQUENCY ||
                         grouping == Grouping.TYPE)) {
                        // A pie can show only one measure, which is why this branch sits inside
                        // the single inquiry data check.
                        return generatePieChart(data, title, colors);
                    } else {
                        return generateBarChart(data, title, colors);
                    }
                } else {
                    // otherwise a single grouping is charted as a bar chart by its y axis
                    return generateBarChart(data, title, colors);
                }
            }
        } else if (data.getGroupings().size() == 2 && data.getInquiryData().size() == 1) {
            // if there are 2 groupings and a single data we can display a grouped bar graph
            return generateMultiTopicBarChart(data, title, colors);
        } else {
            // Callers must handle a null chart when the report has no groupings, more than two, or
            // two groupings with several inquiry data.
            return null;
        }
    }

    /**
     * Generate a multiline chart
     */
    private JFreeChart generateMultiLineChart(ReportData data, String title, Color[] colors) {
        ReportDataRenderer reportDataRenderer = new ReportDataRenderer(loader);
        // Each row map holds the grouping value under its Grouping key (null when the value is
        // ReportData.UNKNOWN) and each present value under its InquiryData key.
        List<Map<Object, Object>> mappedData = reportDataRenderer.renderSimpleTableMapping(data);

        // create dataset
        DefaultCategoryDataset dataset = new DefaultCategoryDataset();
        Grouping grouping = data.getGroupings().get(0);
        for (Map<Object, Object> row : mappedData) {
            // The key variable is not read; DefaultCategoryDataset.addValue replaces any value
            // already stored for the same series and category, so each pass writes the same cell
            // again.
            for (Object key : row.keySet()) {
                Object xAxis = row.get(grouping);
                // create a data series for each data point
                for (InquiryData yAxisKey : data.getInquiryData()) {
                    Object yAxis = row.get(yAxisKey);
                    if (yAxis instanceof Number) {
                        // The series is the inquiry data's string and the category is the rendered
                        // date label, so two rows that render to the same label end up sharing one
                        // cell.
                        dataset.addValue((Number) yAxis, yAxisKey.toString(), renderGroupingLabel(grouping, xAxis));
                    }
                }
            }
        }
        // The arguments are the title, the x axis label, the y axis label, the dataset, vertical
        // orientation, a legend, tooltips, and no URLs.
        JFreeChart graph = ChartFactory.createLineChart(title,
                                                        CommonString.CHART_LABEL_DATE.text(),
                                                        "Count",
                                                        dataset,
                                                        PlotOrientation.VERTICAL,
                                                        true,
                                                        true,
                                                        false);
        graph.setBackgroundPaint(Color.WHITE);
        // set display options
        CategoryPlot plot = (CategoryPlot) graph.getPlot();
        plot.setBackgroundPaint(Color.WHITE);
        plot.setDomainGridlinePaint(Color.LIGHT_GRAY);
        plot.setDomainGridlinesVisible(true);
        plot.setRangeGridlinePaint(Color.LIGHT_GRAY);
        CategoryAxis xAxis = plot.getDomainAxis();
        // Labels are rotated 45 degrees so long runs of date categories don't overlap.
        xAxis.setCategoryLabelPositions(CategoryLabelPositions.UP_45);
        NumberAxis rangeAxis = (NumberAxis) plot.getRangeAxis();
        // Integer tick units keep the y axis ticks at whole numbers, which suits counts.
        rangeAxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());

        LineAndShapeRenderer renderer = (LineAndShapeRenderer) plot.getRenderer();
        // The cast holds because createLineChart installs a LineAndShapeRenderer. Colors are
        // applied by series index, and that index follows the order in which series keys were
        // first added to the dataset.
        setChartColors(renderer, data, colors);

        return graph;
    }

    /**
     * Create a pie chart
     */
    private JFreeChart generatePieChart(ReportData data, String title, Color[] colors) {
        ReportDataRenderer reportDataRenderer = new ReportDataRenderer(loader);
        List<Map<Object, Object>> mappedData = reportDataRenderer.renderSimpleTableMapping(data);
        // create dataset
        DefaultPieDataset dataset = new DefaultPieDataset();
        Grouping grouping = data.getGroupings().get(0);
        // Only the first inquiry data is charted; generateJFreeChart routes here only when there
        // is exactly one.
        InquiryData inquiryData = data.getInquiryData().get(0);
        for (Map<Object, Object> row : mappedData) {
            String label = renderGroupingLabel(grouping, row.get(grouping));
            Object value = row.get(inquiryData);
            if (value instanceof Number) {
                // Rows whose value is missing or not a Number get no slice. setValue with an
                // existing label replaces that slice's value, and a null grouping value becomes
                // the label "".
                dataset.setValue(label, (Number)value);
            }
        }
        // The arguments are a legend, tooltips, and no URLs.
        JFreeChart graph = ChartFactory.createPieChart(title, dataset, true, true, false);
        graph.setBackgroundPaint(Color.WHITE);

        // set display options
        int count = 0;
        PiePlot plot = (PiePlot) graph.getPlot();
        // This second pass walks the rows in the same order as the dataset pass, so colors[i] goes
        // to the i-th row's label.
        for (Map<Object, Object> row : mappedData) {
            String label = renderGroupingLabel(grouping, row.get(grouping));

            if (colors != null) {
                // count advances for every row, even one that got no slice. For example, with two
                // colors and three rows, the third row keeps JFreeChart's default paint.
                if (count < colors.length) {
                    plot.setSectionPaint(label, colors[count]);
                }
                count += 1;
            } else if (label.equals(State.Purpose.PREPARE.toString())) {
                plot.setSectionPaint(label, ColorTableManager.Colors.GRAPH_COUNT_PREPARE.color());
            } else if (label.equals(State.Purpose.OPEN.toString())) {
                plot.setSectionPaint(label, ColorTableManager.Colors.GRAPH_COUNT_OPEN.color());
            } else if (label.equals(State.Purpose.RESOLVED.toString())) {
                plot.setSectionPaint(label, ColorTableManager.Colors.GRAPH_COUNT_RESOLVED.color());
            }
        }

        return graph;
    }

    /**
     * Creates a multi-bar chart
     */
    private JFreeChart generateBarChart(ReportData data, String title, Color[] colors) {
        ReportDataRenderer reportDataRenderer = new ReportDataRenderer(loader);
        List<Map<Object, Object>> mappedData = reportDataRenderer.renderSimpleTableMapping(data);

        // create dataset
        DefaultCategoryDataset dataset = new DefaultCategoryDataset();
        // The rows are flattened the same way as in generateMultiLineChart: one series per inquiry
        // data and one category per rendered grouping value.
        Grouping grouping = data.getGroupings().get(0);
        for (Map<Object, Object> row : mappedData) {
            for (Object key : row.keySet()) {
                Object xAxis = row.get(grouping);
                // create a data series for each data point
                for (InquiryData yAxisKey : data.getInquiryData()) {
                    Object yAxis = row.get(yAxisKey);
                    if (yAxis instanceof Number) {
                        // As in the line chart, repeated passes over the row's keys rewrite the
                        // same cell with the same value.
                        dataset.addValue((Number)yAxis, yAxisKey.toString(), renderGroupingLabel(grouping, xAxis));
                    }
                }
            }
        }
        JFreeChart graph = ChartFactory.createBarChart(title,
                                                       CommonString.CHART_LABEL_DATE.text(),
                                                       "Count",
                                                       dataset,
                                                       PlotOrientation.VERTICAL,
                                                       true,
                                                       true,
                                                       false);
        graph.setBackgroundPaint(Color.WHITE);

        // set display options
        CategoryPlot plot = (CategoryPlot) graph.getPlot();
        plot.setBackgroundPaint(Color.WHITE);
        plot.setDomainGridlinePaint(Color.LIGHT_GRAY);
        plot.setDomainGridlinesVisible(true);
        plot.setRangeGridlinePaint(Color.LIGHT_GRAY);
        CategoryAxis xAxis = plot.getDomainAxis();
        xAxis.setCategoryLabelPositions(CategoryLabelPositions.UP_45);
        NumberAxis rangeAxis = (NumberAxis) plot.getRangeAxis();
        rangeAxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());

        // The cast holds because createBarChart installs a BarRenderer.
        BarRenderer renderer = (BarRenderer) plot.getRenderer();
        setChartColors(renderer, data, colors);

        return graph;
    }

    /**
     * Create a multi topic bar chart
     */
    private JFreeChart generateMultiTopicBarChart(ReportData data, String title, Color[] colors) {
        ReportDataRenderer reportDataRenderer = new ReportDataRenderer(loader);
        List<Map<Object, Object>> mappedData = reportDataRenderer.renderSimpleTableMapping(data);

        // create dataset
        DefaultCategoryDataset dataset = new DefaultCategoryDataset();
        Grouping grouping1 = data.getGroupings().get(0);
        // The first grouping gives the x axis categories and the second gives the series, so each
        // category shows one bar per second-grouping value.
        Grouping grouping2 = data.getGroupings().get(1);
        for (Map<Object, Object> row : mappedData) {
            for (Object key : row.keySet()) {
                Object xAxis = row.get(grouping1);
                Object xAxisGroup = row.get(grouping2);
                // create a data series for each data point
                for (InquiryData yAxisKey : data.getInquiryData()) {
                    Object yAxis = row.get(yAxisKey);
                    if (yAxis instanceof Number) {
                        // Example: the row {PROJECT=p1, USER=u1, ISSUE_COUNT=3} adds 3 to the
                        // series labelled with u1's name in the category labelled with p1's name.
                        dataset.addValue((Number) yAxis, renderGroupingLabel(grouping2, xAxisGroup),
                                         renderGroupingLabel(grouping1, xAxis));
                    }
                }
            }
        }
        JFreeChart graph = ChartFactory.createBarChart(title,
                                                       CommonString.CHART_LABEL_DATE.text(),
                                                       "Count",
                                                       dataset,
                                                       PlotOrientation.VERTICAL,
                                                       true,
                                                       true,
                                                       false);
        graph.setBackgroundPaint(Color.WHITE);

        // set display options
        CategoryPlot plot = (CategoryPlot) graph.getPlot();
        plot.setBackgroundPaint(Color.WHITE);
        plot.setDomainGridlinePaint(Color.LIGHT_GRAY);
        plot.setDomainGridlinesVisible(true);
        plot.setRangeGridlinePaint(Color.LIGHT_GRAY);
        CategoryAxis xAxis = plot.getDomainAxis();
        xAxis.setCategoryLabelPositions(CategoryLabelPositions.UP_45);
        NumberAxis rangeAxis = (NumberAxis) plot.getRangeAxis();
        rangeAxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());

        // The cast holds for the same reason as in generateBarChart.
        BarRenderer renderer = (BarRenderer) plot.getRenderer();
        setChartColors(renderer, data, colors);

        return graph;
    }

    /**
     * Set colors for the chart
     */
    @SuppressWarnings("unchecked")
    private void setChartColors(AbstractRenderer renderer, ReportData data, Color[] colors) {
        // apply color
        int count = 0;
        // Series indexes follow the order of the inquiry data from 0. Each series gets a 3-unit
        // wide stroke with round caps and joins.
        for (InquiryData inquiryData : data.getInquiryData()) {
            renderer.setSeriesStroke(count, new BasicStroke(3f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            // A caller color wins only where the array reaches that index. For example, with one
            // color and two inquiry data, series 0 gets colors[0] and series 1 falls back to the
            // table.
            if (colors != null && colors.length > count) {
                renderer.setSeriesPaint(count, colors[count]);
            } else {
                // Inquiry data not listed here keep the renderer's default paint. TIME_SPENT and
                // TIME_SPENT_CUMULATIVE share one color, and RESOLVED_PERCENTAGE shares
                // RESOLVED_COUNT's color.
                switch (inquiryData) {
                case ISSUE_COUNT:
                    renderer.setSeriesPaint(count, ColorTableManager.Colors.GRAPH_COUNT_ISSUES.color());
                    break;
                case TIME_COMPLETE:
                    renderer.setSeriesPaint(count, ColorTableManager.Colors.GRAPH_TIME_COMPLETE.color());
                    break;
                case TIME_ESTIMATE:
                    renderer.setSeriesPaint(count, ColorTableManager.Colors.GRAPH_TIME_ESTIMATE.color());
                    break;
                case TIME_SPENT:
                    renderer.setSeriesPaint(count, ColorTableManager.Colors.GRAPH_TIME_ACTUAL.color());
                    break;
                case TIME_SPENT_CUMULATIVE:
                    renderer.setSeriesPaint(count, ColorTableManager.Colors.GRAPH_TIME_ACTUAL.color());
                    break;
                case UNIT_TESTED_COUNT:
                    renderer.setSeriesPaint(count, ColorTableManager.Colors.GRAPH_COUNT_TESTED.color());
                    break;
                case NOT_PREPARE_COUNT:
                    renderer.setSeriesPaint(count, ColorTableManager.Colors.GRAPH_COUNT_NOT_PREPARE.color());
                    break;
                case NOT_OPEN_COUNT:
                    renderer.setSeriesPaint(count, ColorTableManager.Colors.GRAPH_COUNT_NOT_OPEN.color());
                    break;
                case NOT_RESOLVED_COUNT:
                    renderer.setSeriesPaint(count, ColorTableManager.Colors.GRAPH_COUNT_NOT_RESOLVED.color());
                    break;
                case PREPARE_COUNT:
                    renderer.setSeriesPaint(count, ColorTableManager.Colors.GRAPH_COUNT_PREPARE.color());
                    break;
                case OPEN_COUNT:
                    renderer.setSeriesPaint(count, ColorTableManager.Colors.GRAPH_COUNT_OPEN.color());
                    break;
                case RESOLVED_COUNT:
                    renderer.setSeriesPaint(count, ColorTableManager.Colors.GRAPH_COUNT_RESOLVED.color());
                    break;
                case VERIFIED_COUNT:
                    renderer.setSeriesPaint(count, ColorTableManager.Colors.GRAPH_COUNT_VERIFIED.color());
                    break;
                case UNVERIFIED_COUNT:
                    renderer.setSeriesPaint(count, ColorTableManager.Colors.GRAPH_COUNT_REMAINING.color());
                    break;
                case RESOLVED_PERCENTAGE:
                    renderer.setSeriesPaint(count, ColorTableManager.Colors.GRAPH_COUNT_RESOLVED.color());
                    break;
                }
            }
            count += 1;
        }
    }

    /**
     * Render the label for chart grouping
     *
     * @return String
     */
    private String renderGroupingLabel(Inquiry.Grouping grouping, Object object) {
        // A null value, which the mapping uses for the unknown grouping key, becomes an empty
        // label.
        if (object == null) {
            return "";
        }
        String label = object.toString();
        try {
            if (object instanceof RecordID) {
                // On a ConnectException the stack trace is printed and the label stays as the ID's
                // toString.
                label = loader.getRecord((RecordID) object).getName();
            } else if (object instanceof Date) {
                // A new formatter is made on each call, so no SimpleDateFormat instance is shared.
                // Dates print as a four-digit year, month and day joined by hyphens, in the
                // default time zone.
                DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                label = dateFormat.format((Date) object);
            }
        } catch(ConnectException e) {
            e.printStackTrace();
        }
        return label;
    }

    /**
     * Render the label for chart data
     *
     * @return String
     */
    private String renderDataInquiryLabel(Inquiry.InquiryData inquiryData, Object object) {
        // A null value becomes an empty label; non-null values start from toString.
        if (object == null) {
            return "";
        }
        String label = object.toString();
        switch(inquiryData) {
        case ISSUE_COUNT:
            break;
        case TIME_COMPLETE:
            // Time values are cut to an int before formatting, so 7.9 is formatted as 7. A value
            // that is not a Number throws ClassCastException.
            label = timeFormat.format(((Number) object).intValue());
            break;
        case TIME_ESTIMATE:
            label = timeFormat.format(((Number) object).intValue());
            break;
        case TIME_SPENT:
            label = timeFormat.format(((Number) object).intValue());
            break;
        case TIME_SPENT_CUMULATIVE:
            label = timeFormat.format(((Number) object).intValue());
            break;
        case UNIT_TESTED_COUNT:
            // Count and percentage values keep their plain toString text.
            break;
        case NOT_PREPARE_COUNT:
            break;
        case NOT_OPEN_COUNT:
            break;
        case NOT_RESOLVED_COUNT:
            break;
        case PREPARE_COUNT:
            break;
        case OPEN_COUNT:
            break;
        case RESOLVED_COUNT:
            break;
        case VERIFIED_COUNT:
            break;
        case UNVERIFIED_COUNT:
            break;
        case RESOLVED_PERCENTAGE:
            break;
        }
        return label;
    }
}
