/*
 * Builds JFreeChart charts for one iteration: pie charts from the iteration's issues as they are
 * now, or line charts from its stored statistics records. Everything runs through the static
 * generateJFreeChart, which looks records up through the TrackerSession singleton. For line
 * charts, statistics are first ordered by day and gaps between recorded days are filled from the
 * day before. Each day within the iteration's dates then becomes one category holding two series.
 * Times are divided by 60 to be plotted as hours.
 */
package syrelor.client.view.chart;

import syrelor.client.controller.TrackerSession;
import syrelor.data.id.RecordID;
import syrelor.data.record.Issue;
import syrelor.data.record.Iteration;
import syrelor.data.record.IterationStats;
import syrelor.data.search.IssueSearch;
import syrelor.data.search.IterationStatsSearch;
import syrelor.util.ColorTableManager;
import syrelor.util.CommonString;

import java.awt.BasicStroke;
import java.awt.Color;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.category.LineAndShapeRenderer;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.data.general.DefaultPieDataset;

public class IterationChart {

	private IterationChart() { }
	
	/**
	 * Selects the chart kind; toString returns the label's text, so a constant shows that text
	 * wherever it is displayed through toString.
	 */
	public enum Chart {
		BURN_DOWN_TASKS_LINE(CommonString.OPTION_CHART_BURN_DOWN_TASKS_LINE),
		BURN_UP_TASKS_LINE(CommonString.OPTION_CHART_BURN_UP_TASKS_LINE),
		BURN_DOWN_TIME_LINE(CommonString.OPTION_CHART_BURN_DOWN_TIME_LINE),
		COMPLETION_TIME_PIE(CommonString.OPTION_CHART_COMPLETION_TIME_PIE),
		COMPLETION_TASKS_PIE(CommonString.OPTION_CHART_COMPLETION_TASKS_PIE);
		
		private CommonString label;
		private Chart(CommonString label) { this.label = label; }
		@Override public String toString() { return label.text(); }
	}
	
	/**
	 * Returns null for a null ID, when a line chart has no iteration or statistics, and whenever
	 * any lookup, date parse or cast throws, so callers cannot tell missing data from failure.
	 */
	public static JFreeChart generateJFreeChart(RecordID iterationID, Chart chart) {
		try {		
			if(iterationID == null)
				return null;
			
			Iteration iteration = TrackerSession.getInstance().getIteration(iterationID);
			
			// Both pie charts are computed from the issues found by an issue search on this
			// iteration, not from the stored statistics.
			if(iteration != null && (chart == Chart.COMPLETION_TASKS_PIE) || (chart == Chart.COMPLETION_TIME_PIE)) {
				IssueSearch issueSearch = new IssueSearch();
				ArrayList<RecordID> iterations = new ArrayList<RecordID>();
				iterations.add(iterationID);
				issueSearch.setIterations(iterations);
				List<RecordID> issues = TrackerSession.getInstance().findRecords(issueSearch);
				
				int taskCount = 0;
				int taskCompleteCount = 0;
				int timeEstimate = 0;
				int timeComplete = 0;
				
				// Issues that cannot be loaded are skipped; issues without an estimate still count
				// as tasks but add no time. E.g. three issues estimated 90, 30 and none, with the
				// first closed, give 3 tasks, 1 completed (2 remaining), 120 estimated and 90
				// completed.
				for(RecordID issueID : issues) {
					Issue issue = TrackerSession.getInstance().getIssue(issueID);
					if(issue != null) {
						taskCount++;
						if(issue.getTimeEstimate() != null)
							timeEstimate += issue.getTimeEstimate().intValue();						
						
						if(issue.isClosed()) {
							taskCompleteCount++;	
							
							if(issue.getTimeEstimate() != null)
								timeComplete += issue.getTimeEstimate().intValue();
						}							
					}
				}
				
				DefaultPieDataset dataset = new DefaultPieDataset();
				if(chart == Chart.COMPLETION_TASKS_PIE) {
					dataset.setValue(CommonString.CHART_LABEL_PIE_ISSUES_COMPLETED.text(), taskCompleteCount);
					dataset.setValue(CommonString.CHART_LABEL_PIE_ISSUES_REMAINING.text(), taskCount-taskCompleteCount);	
					JFreeChart graph = ChartFactory.createPieChart(CommonString.CHART_TITLE_COMPLETION_TASKS_PIE.text(), dataset, true, true, false);
					return graph;
				}
				else if(chart == Chart.COMPLETION_TIME_PIE) {
					// Totals are divided by 60.0 so the slices are in hours: 90 completed of 120
					// estimated gives 1.5 completed and 0.5 remaining.
					dataset.setValue(CommonString.CHART_LABEL_PIE_ESTIMATED_HOURS_COMPLETED.text(), timeComplete/60.0);
					dataset.setValue(CommonString.CHART_LABEL_PIE_ESTIMATED_HOURS_REMAINING.text(), (timeEstimate-timeComplete)/60.0);	
					JFreeChart graph = ChartFactory.createPieChart(CommonString.CHART_TITLE_COMPLETION_TIME_PIE.text(), dataset, true, true, false);
					return graph;
				}
				else {
					return null;
				}
			}
			else {			
				// Line charts read the stored statistics records for this iteration; without the
				// iteration or any records, null is returned.
				IterationStatsSearch search = new IterationStatsSearch();
				search.setIterationID(iterationID);
				List<RecordID> iterationStats = TrackerSession.getInstance().findRecords(search);
				
				if(iteration != null && iterationStats.size() > 0) {
					DefaultCategoryDataset dataset = new DefaultCategoryDataset();				
					
					DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
			
					// A TreeMap keyed by yyyyMMdd strings keeps days in date order, because that
					// fixed-width format sorts the same way as the dates. Two records on the same
					// day collapse into one, and the one found later wins.
					Map<String, IterationStats> statsMap = new TreeMap<String, IterationStats>();
					for(RecordID iterationStatsID :  iterationStats) {
						IterationStats stats = TrackerSession.getInstance().getIterationStats(iterationStatsID);
						statsMap.put(dateFormat.format(stats.getDate()), stats);
					}
					
					// A snapshot of the recorded days; the gap filling below adds keys to statsMap
					// while it walks this list.
					List<String> dates = new ArrayList<String>(statsMap.keySet());
					
					Calendar date = Calendar.getInstance();
					date.setTime(dateFormat.parse(dates.get(0)));
					
					// Days without statistics repeat the most recent earlier statistics, up to the iteration end
					IterationStats lastStats = new IterationStats();
					// The calendar moves one day per pass from the first recorded day, and index
					// advances only when it reaches the next recorded day, so the loop stops on
					// the last recorded day and fills nothing after it. E.g. records on the 1st
					// and 4th make the 2nd and 3rd share the 1st's object. The initial empty
					// lastStats is never stored, because the first day visited is always the first
					// key.
					for(int index = 0, size = dates.size(); index < size;) {
						IterationStats stats;
						String stringDate = dateFormat.format(date.getTime());
						stats = statsMap.get(dates.get(index));
						if(!stringDate.equals(dates.get(index))) {	
							if(!date.getTime().after(iteration.getEndDate()))
								statsMap.put(stringDate, lastStats);
						}
						else {
							lastStats = stats;
							index++;
						}
						date.add(Calendar.DAY_OF_MONTH, 1);
					}									
					
					double lastTimeEstimate = 0.0;
					double lastTimeComplete = 0.0;
					double lastTimeActual = 0.0;
					double lastCountTasks = 0.0;
					double lastCountTested = 0.0;
					double lastCountVerified = 0.0;
					
					// Only days from the iteration's start date to its end date, both included,
					// are plotted, in the TreeMap's date order.
					for(String key : statsMap.keySet()) {				
						Date keyDate;
						keyDate = dateFormat.parse(key);						
						IterationStats stats = statsMap.get(key);											
						
						if(!keyDate.before(iteration.getStartDate()) && !keyDate.after(iteration.getEndDate())) {
							// A null field falls back to the value the chosen chart last recorded
							// for it, which starts at 0.0; the switch below updates only the
							// fields that chart plots. E.g. estimate 600 and complete 240 give
							// 10.0 estimated and 6.0 remaining hours; 12 issues with 5 verified
							// leave 7 remaining.
							double timeEstimate = (stats.getEstimateTime() != null) ? (stats.getEstimateTime().intValue()/60.0) : (lastTimeEstimate);
							double timeComplete = (stats.getCompleteTime() != null) ? (stats.getCompleteTime().intValue()/60.0) : (lastTimeComplete);
							double timeActual = (stats.getActualTime() != null) ? (stats.getActualTime().intValue()/60.0) : (lastTimeActual);
							double timeRemaining = timeEstimate-timeComplete;
							double countTasks = (stats.getIssues() != null) ? (stats.getIssues().size()) : (lastCountTasks);
							double countTested = (stats.getTested() != null) ? (stats.getTested().size()) : (lastCountTested);
							double countVerified = (stats.getVerified() != null) ? (stats.getVerified().size()) : (lastCountVerified);
							double countRemaining = countTasks-countVerified;
							
							// Each day adds two values under one MM/dd category; the first series
							// added becomes series 0 and the second series 1, the order the
							// renderer settings below rely on.
							switch(chart) {
								case BURN_DOWN_TASKS_LINE:
									lastCountTasks = countTasks;
									dataset.addValue(countTasks, CommonString.CHART_LABEL_PLANNED_TASKS.text(), new SimpleDateFormat("MM/dd").format(keyDate));
									dataset.addValue(countRemaining, CommonString.CHART_LABEL_REMAINING_TASKS.text(), new SimpleDateFormat("MM/dd").format(keyDate));
									break;
									
								case BURN_UP_TASKS_LINE:
									lastCountTasks = countTasks;
									dataset.addValue(countTasks, CommonString.CHART_LABEL_PLANNED_TASKS.text(), new SimpleDateFormat("MM/dd").format(keyDate));
									lastCountVerified = countVerified;
									dataset.addValue(countVerified, CommonString.CHART_LABEL_COMPLETED_TASKS.text(), new SimpleDateFormat("MM/dd").format(keyDate));
									break;
				
								case BURN_DOWN_TIME_LINE:
									lastTimeEstimate = timeEstimate;
									dataset.addValue(timeEstimate, CommonString.CHART_LABEL_ESTIMATED_HOURS.text(), new SimpleDateFormat("MM/dd").format(keyDate));
									dataset.addValue(timeRemaining, CommonString.CHART_LABEL_REMAINING_HOURS.text(), new SimpleDateFormat("MM/dd").format(keyDate));
									break;
									
								default:
									break;
							}						
						}					
					}
						
					// The three line charts share the same styling: white backgrounds, light gray
					// grid lines, whole-number ticks on the value axis and round-capped lines of
					// width 3 for both series, differing only in titles, axis label and series
					// colors.
					switch(chart) {
						case BURN_DOWN_TASKS_LINE:
							JFreeChart graph1 = ChartFactory.createLineChart(CommonString.CHART_TITLE_BURN_DOWN_TASKS_LINE.text(), CommonString.CHART_LABEL_DATE.text(), CommonString.CHART_LABEL_ISSUES.text(), dataset, PlotOrientation.VERTICAL, true, true, false);
						    graph1.setBackgroundPaint(Color.WHITE);
						    CategoryPlot plot = (CategoryPlot) graph1.getPlot();
						    plot.setBackgroundPaint(Color.WHITE);
						    plot.setDomainGridlinePaint(Color.LIGHT_GRAY);
						    plot.setDomainGridlinesVisible(true);
						    plot.setRangeGridlinePaint(Color.LIGHT_GRAY);
						    NumberAxis rangeAxis = (NumberAxis) plot.getRangeAxis();
						    // Integer tick units keep the value axis to whole-number steps, also
						    // on the hour chart, whose values can be fractional.
						    rangeAxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());
						    // The cast holds because createLineChart builds its plot with a
						    // LineAndShapeRenderer; series 0 is planned tasks and series 1
						    // remaining tasks.
						    LineAndShapeRenderer renderer = (LineAndShapeRenderer) plot.getRenderer();
						    renderer.setSeriesPaint(0, ColorTableManager.Colors.GRAPH_COUNT_ISSUES.color());
						    renderer.setSeriesStroke(0, new BasicStroke(3.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
						    renderer.setSeriesPaint(1, ColorTableManager.Colors.GRAPH_COUNT_REMAINING.color());
						    renderer.setSeriesStroke(1, new BasicStroke(3.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
						    return graph1;
							
						case BURN_UP_TASKS_LINE:
							JFreeChart graph2 = ChartFactory.createLineChart(CommonString.CHART_TITLE_BURN_UP_TASKS_LINE.text(), CommonString.CHART_LABEL_DATE.text(), CommonString.CHART_LABEL_ISSUES.text(), dataset, PlotOrientation.VERTICAL, true, true, false);
						    graph2.setBackgroundPaint(Color.WHITE);
						    CategoryPlot plot2 = (CategoryPlot) graph2.getPlot();
						    plot2.setBackgroundPaint(Color.WHITE);
						    plot2.setDomainGridlinePaint(Color.LIGHT_GRAY);
						    plot2.setDomainGridlinesVisible(true);
						    plot2.setRangeGridlinePaint(Color.LIGHT_GRAY);
						    NumberAxis rangeAxis2 = (NumberAxis) plot2.getRangeAxis();
						    rangeAxis2.setStandardTickUnits(NumberAxis.createIntegerTickUnits());
						    LineAndShapeRenderer renderer2 = (LineAndShapeRenderer) plot2.getRenderer();
						    renderer2.setSeriesPaint(0, ColorTableManager.Colors.GRAPH_COUNT_ISSUES.color());
						    renderer2.setSeriesStroke(0, new BasicStroke(3.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
						    renderer2.setSeriesPaint(1, ColorTableManager.Colors.GRAPH_COUNT_VERIFIED.color());
						    renderer2.setSeriesStroke(1, new BasicStroke(3.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
						    return graph2;					
				
						case BURN_DOWN_TIME_LINE:
							JFreeChart graph3 = ChartFactory.createLineChart(CommonString.CHART_TITLE_BURN_DOWN_TIME_LINE.text(), CommonString.CHART_LABEL_DATE.text(), CommonString.CHART_LABEL_HOURS.text(), dataset, PlotOrientation.VERTICAL, true, true, false);
						    graph3.setBackgroundPaint(Color.WHITE);
						    CategoryPlot plot3 = (CategoryPlot) graph3.getPlot();
						    plot3.setBackgroundPaint(Color.WHITE);
						    plot3.setDomainGridlinePaint(Color.LIGHT_GRAY);
						    plot3.setDomainGridlinesVisible(true);
						    plot3.setRangeGridlinePaint(Color.LIGHT_GRAY);
						    NumberAxis rangeAxis3 = (NumberAxis) plot3.getRangeAxis();
						    rangeAxis3.setStandardTickUnits(NumberAxis.createIntegerTickUnits());
						    
						    // Prints the renderer's class name to standard output each time this
						    // chart is built.
						    System.out.println(plot3.getRenderer().getClass().getName());
						    LineAndShapeRenderer renderer3 = (LineAndShapeRenderer) plot3.getRenderer();
						    renderer3.setSeriesPaint(0, ColorTableManager.Colors.GRAPH_TIME_ESTIMATE.color());
						    renderer3.setSeriesStroke(0, new BasicStroke(3.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
						    renderer3.setSeriesPaint(1, ColorTableManager.Colors.GRAPH_TIME_COMPLETE.color());
						    renderer3.setSeriesStroke(1, new BasicStroke(3.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
						    return graph3;
						    
						default:
							return null;
					}				
				}
				else {
					return null;
				}
			}
		}
		catch(Exception e) { return null; }
	}	
}
