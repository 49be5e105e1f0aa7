package syrelor.data.report;

import syrelor.client.controller.TrackerSession;
import syrelor.data.TrackerDataField;
import syrelor.data.TrackerDataLoader;
import syrelor.data.TrackerDataObject;
import syrelor.data.id.RecordID;
import syrelor.data.record.Defect;
import syrelor.data.record.History;
import syrelor.data.record.Inquiry;
import syrelor.data.record.Inquiry.Event;
import syrelor.data.record.Inquiry.Grouping;
import syrelor.data.record.Inquiry.InquiryData;
import syrelor.data.record.Issue;
import syrelor.data.record.Iteration;
import syrelor.data.record.Project;
import syrelor.data.record.Query;
import syrelor.data.record.Record;
import syrelor.data.record.Release;
import syrelor.data.record.Report;
import syrelor.data.record.State;
import syrelor.data.record.State.Purpose;
import syrelor.data.record.SubTask;
import syrelor.data.record.Time;
import syrelor.data.record.User;
import syrelor.data.search.AttachmentSearch;
import syrelor.data.search.CommentSearch;
import syrelor.data.search.HistorySearch;
import syrelor.data.search.IssueSearch;
import syrelor.data.search.IterationSearch;
import syrelor.data.search.ProjectSearch;
import syrelor.data.search.StateSearch;
import syrelor.data.search.TimeSearch;
import syrelor.util.CommonString;
import syrelor.util.DateUtil;

import java.net.ConnectException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ReportDataGenerator {
	public class ReportException extends Exception {
		public ReportException(String message) {
			super(message);
		}
	}

	private TrackerDataLoader loader;
	private List<Grouping> grouping;
	private List<InquiryData> inquiryData;
	private List<Event> events;
	private Set<RecordID> issueSet;
	private Set<RecordID> projectSet;
	private Set<RecordID> iterationSet;
	private Date startDate, stopDate;
	private RecordID limitIterationID;

	public ReportDataGenerator(TrackerDataLoader loader) {
		this.loader = loader;
	}

	public void setGroupings(List<Grouping> grouping) {
		this.grouping = grouping;
	}

	public void setInquiryData(List<InquiryData> inquiryData) {
		this.inquiryData = inquiryData;
	}

	public void setEvent(List<Event> events) {
		this.events = events;
	}

	public void setIssueSet(Collection<RecordID> recordSet) {
		// Copying into a LinkedHashSet drops duplicates and keeps first-seen order, and later
		// changes to the caller's collection are not seen.
		this.issueSet = new LinkedHashSet<RecordID>(recordSet);
	}

	public void setProjectSet(Collection<RecordID> projectSet) {
		// Copying into a LinkedHashSet drops duplicates and keeps first-seen order.
		this.projectSet = new LinkedHashSet<RecordID>(projectSet);
	}

	public void setLimitIterationID(RecordID limitIterationID) {
		this.limitIterationID = limitIterationID;
	}

	public void setStartDate(Date startDate) {
		// The start is stored as the start of its day.
		this.startDate = DateUtil.startOfDay(startDate);
	}

	public void setStopDate(Date stopDate) {
		// The stop is stored as the end of its day.
		this.stopDate = DateUtil.endOfDay(stopDate);
	}

	public void setReport(Report report) throws ConnectException, ReportException {
		Inquiry inquiry = (Inquiry)loader.getRecord(report.getInquiryID());
		setReport(report, inquiry);
	}

	/**
	 * Fills every setting from a report: the groupings and inquiry data come from the inquiry, the
	 * issue set from the report's entries, and the date range from its time span. An entry whose
	 * record is of any other type adds nothing.
	 */
	public void setReport(Report report, Inquiry inquiry) throws ConnectException, ReportException {
		int iterationCount = 0, totalCount = 0;
		RecordID limitIterationID = null;

		// Report requires interialized inquiry object
		if (inquiry == null)
			throw new ReportException(CommonString.MESSAGE_REPORT_MISSING_INQUIRY.text());

		// If there is no grouping data (and no fall back data), we can't run report
		if ((inquiry.getGrouping() == null || inquiry.getGrouping().size() == 0)
				&& (inquiry.getReportData() == null || inquiry.getReportData().size() == 0))
			throw new ReportException(CommonString.MESSAGE_REPORT_MISSING_INQUIRY_GROUPING_DATA.text());

		// Set grouping type data
		setGroupings(inquiry.getGrouping());

		// Set inquired data
		setInquiryData(inquiry.getReportData());

		// Get issues for report
		Set<RecordID> issueSet = new LinkedHashSet<RecordID>();
		Set<RecordID> projectSet = new LinkedHashSet<RecordID>();
		for (RecordID recordID : report.getQueries()) {
			totalCount++;

			// Get issues for configuration
			Record record = loader.getRecord(recordID);
			if (record instanceof Query) {
				issueSet.addAll(loader.findRecords(((Query)record).getIssueSearch()));
			} else if (record instanceof Iteration) {
				iterationCount++;

				// Issues tne be included in iteration report should have a current
				// state of being in this iteration or have had this iteration recorded
				// in the history log as an iteration the issue was in.
				Set<RecordID> tempIssueSet = new LinkedHashSet<RecordID>();

				// Determine date range for inclusion
				Iteration iteration = (Iteration)record;

				// If there is only one iteration selected in the report, set this as 
				// the limit iteration. The limit iteration can be used to do 
				// additional processing in the report
				if (totalCount == 1 && iterationCount == 1)
					limitIterationID = recordID;

				// Find all issues with the current iteration set to that iteration.
				// Child issues of this search can also be included, and these records 
				// should be removed if not correct when filling out the data contents.
				// We do not want to recursively search parents since they are not
				// in the iteration.
				IssueSearch issueSearch = new IssueSearch();
				List<RecordID> iterations = new ArrayList<RecordID>();
				iterations.add(recordID);
				issueSearch.setIterations(iterations);
				issueSearch.setIncludeSubTasks(true);
				issueSearch.setRecurseSubTasks(false);
				tempIssueSet.addAll(loader.findRecords(issueSearch));

				// Now find issues in the history which may have been not in the report,
				// and check each one to see if the iteration was set to being in this
				// iteration.
				HistorySearch historySearch = new HistorySearch();
				// Finds issues that ever had this iteration recorded in their history. The
				// candidates are then kept only if they held it during the iteration's own dates.
				historySearch.setHistoryField(Issue.ISSUE_ITERATION_ID);
				historySearch.setHistoryFieldValue(Issue.ISSUE_ITERATION_ID.getConverter().encodeValue(recordID));
				List<RecordID> historyIDs = loader.findRecords(historySearch);
				for (Record historyRecord : loader.getRecords(historyIDs)) {
					History history = (History)historyRecord;
					tempIssueSet.add(history.getRecordID());
				}

				// We now have the list of issues which could possiby be included in
				// the report. For each one, determine if it actually falls in the 
				// date range for this iteration and remove it if it is not valid.
				Map<RecordID, List<Record>> historyMap = new HashMap<RecordID, List<Record>>();
				List<RecordID> issueList = new ArrayList<RecordID>(tempIssueSet);
				preloadHistories(
					loader,
					issueList,
					historyMap);
				List<Record> records = loader.getRecords(issueList);
				Date startDate = DateUtil.startOfDay(iteration.getStartDate());
				Date endDate = DateUtil.endOfDay(iteration.getEndDate());
				// Issues currently in the iteration are checked too, and any without this
				// iteration between the start of the iteration's first day and the end of its last
				// day are dropped.
				for (Record issueRecord : records) {
					if (!hasHistoricalValue(
							loader,
							issueRecord.getID(),
							startDate,
							endDate,
							Issue.ISSUE_ITERATION_ID,
							recordID,
							historyMap))
						tempIssueSet.remove(issueRecord.getID());
				}

				// Add all remaining issues for the iteration search
				issueSet.addAll(tempIssueSet);

			} else if (record instanceof Project) {
				// Collect this project and all projects below it in the tree,
				// then add the issues of those projects.
				projectSet.add(record.getID());
				// Breadth-first walk collecting the project and all its descendants. projectSet
				// records only the selected project itself.
				List<RecordID> projectList = new ArrayList<RecordID>();
				List<RecordID> searchList = new ArrayList<RecordID>();
				searchList.add(recordID);
				ProjectSearch search = new ProjectSearch();
				while (searchList.size() > 0) {
					RecordID searchID = searchList.remove(0);
					projectList.add(searchID);
					search.setParentProjectID(searchID);
					List<RecordID> foundList = loader.findRecords(search);
					if (foundList != null && foundList.size() > 0)
						searchList.addAll(foundList);
				}

				// Add project list to issue inquiry
				if (projectList.size() > 0) {
					IssueSearch issueSearch = new IssueSearch();
					issueSearch.setProjects(projectList);
					issueSet.addAll(loader.findRecords(issueSearch));
				}
			} else if (record instanceof Release) {
				// Query all iterations with this release term and add their issue
				// list to be reported on.
				IterationSearch iterationSearch = new IterationSearch();
				iterationSearch.setReleaseID(recordID);
				List<RecordID> iterationList = loader.findRecords(iterationSearch);
				// A release with no iterations adds no issues.
				if (iterationList.size() > 0) {
					IssueSearch issueSearch = new IssueSearch();
					issueSearch.setIterations(iterationList);
					issueSet.addAll(loader.findRecords(issueSearch));
				}
			} else if (record instanceof User) {
				// Query all issues assigned the that user, add them to the report
				IssueSearch issueSearch = new IssueSearch();
				List<RecordID> userList = new ArrayList<RecordID>();
				userList.add(recordID);
				issueSearch.setUsers(userList);
				issueSet.addAll(loader.findRecords(issueSearch));
			} else if (record instanceof Issue) {
				// For just a normal issue, add it to report
				issueSet.add(recordID);
			}
		}

		// If the total count of greater than one, we cannot limit to a single
		// iteration
		if (totalCount != 1)
			limitIterationID = null;
		// A limit iteration is kept only when the report has exactly one entry and that entry is
		// an iteration.
		setLimitIterationID(limitIterationID);

		// Now set the issue set total
		setIssueSet(issueSet);
		setProjectSet(projectSet);

		// Set date according to time span. If the report is set to only run on
		// active iteration issues or issue iterations, request to have the
		// start and stop date range print the full range between the first and
		// last iteration.
		setStartDate(DateUtil.startOfToday());
		// Today is the default, so unhandled time spans keep today's range, as does
		// ACTIVE_ITERATIONS when no active iteration exists.
		setStopDate(DateUtil.endOfToday());
		switch (report.getTimeSpan()) {
			case TODAY:
				setStartDate(DateUtil.startOfToday());
				setStopDate(DateUtil.endOfToday());
				break;
            case THIS_WEEK:
				setStartDate(DateUtil.startOfThisWeek());
				setStopDate(DateUtil.endOfThisWeek());
            	break;
            case THIS_MONTH:
				setStartDate(DateUtil.startOfMonth());
				setStopDate(DateUtil.endOfMonth());
            	break;
            case THIS_YEAR:
				setStartDate(DateUtil.startOfYear());
				setStopDate(DateUtil.endOfYear());
            	break;
            case LAST_WEEK:
				setStartDate(DateUtil.startOfLastWeek());
				setStopDate(DateUtil.endOfLastWeek());
            	break;
            case LAST_MONTH:
				setStartDate(DateUtil.startOfLastMonth());
				setStopDate(DateUtil.endOfLastMonth());
            	break;
            case LAST_YEAR:
				setStartDate(DateUtil.startOfLastYear());
				setStopDate(DateUtil.endOfLastYear());
            	break;
            case CUSTOM:
            	setStartDate(report.getStartDate());
            	setStopDate(report.getEndDate());
            	break;
            case ACTIVE_ITERATIONS: {
            	// Query for active iterations; use the earliest start date
            	// and latest end date for the range.
            	IterationSearch iterationSearch = new IterationSearch();
            	iterationSearch.setExcludeFinished(true);
            	List<RecordID> iterations = loader.findRecords(iterationSearch);
				Date startDate = null, endDate = null;
				for (RecordID iterationID : iterations) {
					Iteration iteration = (Iteration)loader.getRecord(iterationID);
					// Uses the earliest start and the latest end across all active iterations, and
					// the setters widen these to whole days.
					if (startDate == null || iteration.getStartDate().before(startDate))
						startDate = iteration.getStartDate();
					if (endDate == null || iteration.getEndDate().after(endDate))
						endDate = iteration.getEndDate();
				}
            	if (startDate != null)
            		setStartDate(startDate);
            	if (endDate != null)
            		setStopDate(endDate);
            	} break;
            case ISSUE_ITERATIONS: {
            	// Use the limit iteration, or else collect the iteration each issue
            	// in the issue set is in. Generate the start and end date using the
            	// earliest iteration start date and the latest iteration end date.
				List<RecordID> iterations = new ArrayList<RecordID>();
				// This is the local limit computed above. Without it, the iterations come from
				// each issue's current iteration, each listed once.
				if (limitIterationID != null)
					iterations.add(limitIterationID);
				else {
					for (RecordID issueID : issueSet) {
						Issue issue = (Issue)loader.getRecord(issueID);
						RecordID iterationID = issue.getIterationID();
						if (iterationID != null && !iterations.contains(iterationID))
							iterations.add(iterationID);
					}
				}
				Date startDate = null, endDate = null;
				for (RecordID iterationID : iterations) {
					Iteration iteration = (Iteration)loader.getRecord(iterationID);
					if (startDate == null || iteration.getStartDate().before(startDate))
						startDate = iteration.getStartDate();
					if (endDate == null || iteration.getEndDate().after(endDate))
						endDate = iteration.getEndDate();
				}
            	setStartDate(startDate);
            	setStopDate(endDate);
            	} break;
            default:
            	break;
		}
	}

	/**
	 * Builds the report tree from the stored settings. Grouping levels nest in list order, and the
	 * leaves hold the inquiry values.
	 */
	public ReportData runReport() throws ReportException, ConnectException {
		ReportData reportData = new ReportData();

		// If there is no grouping data (and no fall back data), we can't run report
		if ((grouping == null || grouping.size() == 0) && (inquiryData == null || inquiryData.size() == 0))
			throw new ReportException(CommonString.MESSAGE_REPORT_MISSING_INQUIRY_GROUPING_DATA.text());

		// Set grouping type data and inquired data
		reportData.setGroupings(grouping);
		reportData.setInquiryData(inquiryData);

		// Run report through subsets
		Map<? extends Object, ? extends Object> data =
			processGrouping(
				reportData,
				inquiryData,
				grouping,
				false,
				new LinkedHashSet<RecordID>(issueSet),
				startDate,
				stopDate,
				null,
				null,
				limitIterationID,
				null,
				0,
				null,
				null);
		reportData.setData(data);

		// If a project set is used in this report, lock inclusion of projects
		// and do not allow its absence to remove them from reports.
		if (projectSet != null && projectSet.size() > 0)
			reportData.preserveGrouping(Inquiry.Grouping.PROJECT);

		// Remove empty groups
		reportData.trimEmptyData();

		return reportData;
	}

	/**
	 * Loads the given records as issues.
	 */
	private List<Issue> getIssues(Set<RecordID> records) throws ConnectException {
		// Every loaded record is cast to Issue, so the set may hold only issue IDs.
		List<Issue> issues = new ArrayList<Issue>();
		List<Record> loadedRecords = loader.getRecords(new ArrayList<RecordID>(records));
		for (Record record : loadedRecords) {
			issues.add((Issue)record);
		}
		return issues;
	}

	/**
	 * Process the filter from the current branch of the filter tree level. If the 
	 * current depth is equal to the number of filter group nodes, calculate the data
	 * set, otherwise process to the next branch level.
	 */
	private Map<? extends Object, ? extends Object> processGrouping(
		ReportData reportData,
		List<InquiryData> inquiryData,
		List<Grouping> grouping,
		boolean dayGrouping,
		Set<RecordID> records,
		Date startDate,
		Date endDate,
		RecordID groupProjectID,
		RecordID groupIssueID,
		RecordID groupIterationID,
		RecordID groupUserID,
		int depth,
		Map<RecordID, List<Record>> historyMap,
		Map<RecordID, List<Record>> timeMap) throws ConnectException {

		// If the history map and the time map are not set, create them for this 
		// grouping
		if (historyMap == null) {
			historyMap = new HashMap<RecordID, List<Record>>();
			timeMap = new HashMap<RecordID, List<Record>>();
			preloadHistories(loader, records, historyMap);
			preloadTimes(loader, records, timeMap);
		}

		// Remove any issues from the record set that are not actually in this
		// group even though the search returned them.
		List<Record> loadedRecords = loader.getRecords(new ArrayList<RecordID>(records));
		// The filtered set replaces the parameter. Records that are not issues always pass
		// through, and issues stay only if every anchor set by an outer grouping level matches.
		records = new LinkedHashSet<RecordID>();
		for (Record loadedRecord : loadedRecords) {
			if (loadedRecord instanceof Issue) {
				// For issues, check the group anchors against the values from the
				// history, not their current value. If the issue is not valid for
				// this date range, do not include it in the record set. Other
				// records are always passed along.
				boolean inSet = true;
				// Once a DAY level has been passed, anchors must equal the value at the end of the
				// day window. Otherwise an issue stays if the anchor value was held at any point
				// in [startDate, endDate].
				if (dayGrouping) {
					// With day grouping, the anchors must match the value at the
					// end date.
					if (inSet && groupProjectID != null) {
						if (!groupProjectID.equals(findHistoricalValue(
								loader,
								loadedRecord.getID(),
								endDate,
								Issue.ISSUE_PROJECT_ID,
								historyMap)))
							inSet = false;
					}
					if (inSet && groupIterationID != null) {
						if (!groupIterationID.equals(findHistoricalValue(
								loader,
								loadedRecord.getID(),
								endDate,
								Issue.ISSUE_ITERATION_ID,
								historyMap)))
							inSet = false;
					}
					if (inSet && groupUserID != null) {
						if (!groupUserID.equals(findHistoricalValue(
								loader,
								loadedRecord.getID(),
								endDate,
								Issue.ISSUE_USER_ID,
								historyMap)))
							inSet = false;
					}
				} else {
					// Assume all anchors are valid; remove them from set if any one fails
					if (inSet) {
						if (groupProjectID != null) {
							if (!hasHistoricalValue(
									loader,
									loadedRecord.getID(),
									startDate,
									endDate,
									Issue.ISSUE_PROJECT_ID,
									groupProjectID,
									historyMap))
								inSet = false;
						}
					}
					if (inSet) {
						if (groupIterationID != null) {
							if (!hasHistoricalValue(
									loader,
									loadedRecord.getID(),
									startDate,
									endDate,
									Issue.ISSUE_ITERATION_ID,
									groupIterationID,
									historyMap))
								inSet = false;
						}
					}
					if (inSet) {
						if (groupUserID != null) {
							if (!hasHistoricalValue(
									loader,
									loadedRecord.getID(),
									startDate,
									endDate,
									Issue.ISSUE_USER_ID,
									groupUserID,
									historyMap))
								inSet = false;
						}
					}
				}
				if (inSet)
					records.add(loadedRecord.getID());
				continue;
			}
			records.add(loadedRecord.getID());
		}

		// If we have reached the end of the report nodes, generate the inquired
		// data from the current issue under tree.
		if (depth >= grouping.size())
			return processData(
				reportData,
				inquiryData,
				records,
				startDate,
				endDate,
				groupUserID,
				historyMap,
				timeMap);

		// Generate the subset grouping key map and tabulate the current issue set
		Grouping currentGrouping = grouping.get(depth);
		Set<Object> keySet = reportData.getDepthKeys(depth);
		Map<Object, Map<? extends Object, ? extends Object>> data = new LinkedHashMap<Object, Map<? extends Object, ? extends Object>>();
		Map<Object, Set<RecordID>> subsets = new LinkedHashMap<Object, Set<RecordID>>();
		// Date groupings split the range into calendar windows. The first key is aligned to the
		// start of its unit (the Sunday of that week, the first of the month, or the first day of
		// the year), so it can be earlier than startDate.
		if (currentGrouping == Grouping.DAY || currentGrouping == Grouping.WEEK || currentGrouping == Grouping.MONTH || currentGrouping == Grouping.YEAR) {
			Calendar date = Calendar.getInstance();
			date.setTime(DateUtil.startOfDay(startDate));
			int increment = 0;
			switch (currentGrouping) {
				case DAY:
					increment = Calendar.DATE;
					// dayGrouping is passed to every deeper level, so anchor checks below a DAY
					// level use values at the end of each window.
					dayGrouping = true;
					break;
				case WEEK:
					// Which Sunday is chosen depends on Calendar's first day of the week for the
					// default locale.
					date.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
					// Adding one WEEK_OF_MONTH steps the calendar by exactly one week.
					increment = Calendar.WEEK_OF_MONTH;
					break;
				case MONTH:
					date.set(Calendar.DAY_OF_MONTH, 1);
					increment = Calendar.MONTH;
					break;
				case YEAR:
					date.set(Calendar.MONTH, Calendar.JANUARY);
					date.set(Calendar.DAY_OF_MONTH, 1);
					increment = Calendar.YEAR;
					break;
			}

			// Iterate over all sub groups during the date range
			Date endOfEndDate = DateUtil.endOfDay(endDate);
			// Windows are generated while their start is before the end of endDate's day, so the
			// last window may extend past endDate.
			while (date.getTime().before(endOfEndDate)) {
				Object keyID = date.getTime();
				Calendar nextDate = Calendar.getInstance();
				nextDate.setTime(date.getTime());
				nextDate.add(increment, 1);
				// Each window ends one minute before the next key. For example, a DAY key at 00:00
				// runs through 23:59 of that day, and a MONTH key on the first runs to 23:59 on
				// its last day.
				nextDate.add(Calendar.MINUTE, -1);

				// Add the key to the current report depth
				reportData.addDepthKey(keyID, depth);

				// Generate the next record set subset
				Set<RecordID> subset = subsets.get(keyID);
				if (subset == null) {
					subset = new LinkedHashSet<RecordID>();
					subsets.put(keyID, subset);
				}

				// Without events every window receives the whole record set. With events, an issue
				// goes only into windows where at least one chosen event falls in [key, nextDate),
				// so the final minute of each window never matches.
				if (events == null || events.size() == 0) {
					// This is the default of no modification event
					subset.addAll(records);
				} else {
					List<Issue> issues = getIssues(records);
					for (Issue issue : issues) {
						for (Event event : events) {
							Date eventDate = null;
							if (event == Event.CREATED)
								eventDate = issue.getCreatedDate();
							else if (event == Event.MODIFIED)
								eventDate = issue.getModifiedDate();
							else if (event == Event.COMPLETED) {
								// Completion and test dates are found only for issues that are
								// closed now. The last search result is taken as the most recent
								// change, and these searches go through TrackerSession, not
								// loader.
								if (issue.isClosed()) {
									HistorySearch historySearch = new HistorySearch();
									historySearch.setRecordID(issue.getID());
									historySearch.setHistoryField(Issue.ISSUE_CLOSED);
									List<RecordID> histories = TrackerSession.getInstance().findRecords(historySearch);
									if (histories.size() > 0) {
										History history = TrackerSession.getInstance().getHistory(histories.get(histories.size() - 1));
										eventDate = (history.getCreatedDate());
									}
								}
							} else if (event == Event.TESTED) {
								if (issue.isClosed()) {
									HistorySearch historySearch = new HistorySearch();
									historySearch.setRecordID(issue.getID());
									historySearch.setHistoryField(Issue.ISSUE_UNIT_TESTED);
									List<RecordID> histories = TrackerSession.getInstance().findRecords(historySearch);
									if (histories.size() > 0) {
										History history = TrackerSession.getInstance().getHistory(histories.get(histories.size() - 1));
										eventDate = (history.getCreatedDate());
									}
								}
							}
							if (eventDate != null) {
								long eventTime = eventDate.getTime();
								if (date.getTime().getTime() <= eventTime
										&& nextDate.getTime().getTime() > eventTime)
									subset.add(issue.getID());
							}
						}
					}
				}

				// Add the subset entry into the report map tree
				data.put(
					keyID,
					processGrouping(
						reportData,
						inquiryData,
						grouping,
						dayGrouping,
						subset,
						date.getTime(),
						nextDate.getTime(),
						groupProjectID,
						groupIssueID,
						groupIterationID,
						groupUserID,
						depth + 1,
						historyMap,
						timeMap));

				date.add(increment, 1);
			}
		} else if (currentGrouping == Grouping.ATTACHMENT || currentGrouping == Grouping.COMMENT) {
			// For attachments and comments, perform the search on the original issue
			// list, as it would otherwise be empty
			Set<RecordID> recordList = new LinkedHashSet<RecordID>(records);
			if (groupProjectID != null)
				recordList.add(groupProjectID);

			// All comments; return every comment for each project issue
			for (RecordID recordID : recordList) {
				List<RecordID> searchResults = null;
				if (currentGrouping == Grouping.ATTACHMENT) {
					AttachmentSearch attachmentSearch = new AttachmentSearch();
					attachmentSearch.setRecordID(recordID);
					searchResults = loader.findRecords(attachmentSearch);
				} else if (currentGrouping == Grouping.COMMENT) {
					CommentSearch commentSearch = new CommentSearch();
					commentSearch.setRecordID(recordID);
					searchResults = loader.findRecords(commentSearch);
				}
				for (RecordID keyID : searchResults) {
					// Determine if this attachment or comment falls in the date range.
					// If so, add it to report.
					long createdTime = loader.getRecord(keyID).getCreatedDate().getTime();
					// Only attachments or comments created in [startDate, endDate) become keys.
					if (startDate.getTime() > createdTime
						|| endDate.getTime() <= createdTime)
						continue;

					// Add the key to the current report depth
					reportData.addDepthKey(keyID, depth);

					// Generate the next record set subset
					Set<RecordID> subset = subsets.get(keyID);
					if (subset == null) {
						subset = new LinkedHashSet<RecordID>();
						subsets.put(keyID, subset);
					}

					// Add issue to subset
					Record record = loader.getRecord(recordID);
					if (record instanceof Issue)
						subset.add(recordID);

					// Add the subset entry into the report map tree
					data.put(
						keyID,
						processGrouping(
							reportData,
							inquiryData,
							grouping,
							dayGrouping,
							subset,
							startDate,
							endDate,
							groupProjectID,
							groupIssueID,
							groupIterationID,
							groupUserID,
							depth + 1,
							historyMap,
							timeMap));
				}
			}
		} else {
			// TIME keys are the IDs of Time records that overlap the window. This branch returns
			// here, so the per-issue keying and anchor updates below never run for TIME.
			if (currentGrouping == Grouping.TIME) {
				// For time, group by the existing times, not the issues which it
				// applies too.
				preloadTimes(loader, records, timeMap);
				List<Issue> issues = getIssues(records);
				for (Issue issue : issues) {
					for (RecordID keyID : findTimes(
						issue.getID(),
						startDate,
						endDate,
						timeMap)) {

						// Add the key to the current report depth
						reportData.addDepthKey(keyID, depth);

						// Generate the next record set subset
						Set<RecordID> subset = subsets.get(keyID);
						if (subset == null) {
							subset = new LinkedHashSet<RecordID>();
							subsets.put(keyID, subset);
						}

						// Add issue to subset
						subset.add(issue.getID());

						// Add the subset entry into the report map tree
						data.put(
							keyID,
							processGrouping(
								reportData,
								inquiryData,
								grouping,
								dayGrouping,
								subset,
								startDate,
								endDate,
								groupProjectID,
								groupIssueID,
								groupIterationID,
								groupUserID,
								depth + 1,
								historyMap,
								timeMap));
					}
				}

				return data;
			}

			// Test each issue
			List<Issue> issues = getIssues(records);

			// If this is a project, and the set included in the report is defined,
			// add the keys of that set.
			if (currentGrouping == Grouping.PROJECT && this.projectSet != null && this.projectSet.size() != 0) {
				for (RecordID keyID : this.projectSet) {
					keySet.add(keyID);
					Set<RecordID> subset = subsets.get(keyID);
					if (subset == null) {
						subset = new LinkedHashSet<RecordID>();
						subsets.put(keyID, subset);
					}
				}
			}

			// Load states for state grouping
			List<Record> states = null;
			if (currentGrouping == Grouping.STATE_PURPOSE)
				states = loader.getRecords(loader.findRecords(new StateSearch()));
			
			// For each issue, add issues with specified attribute to the keyID of the
			// calculated value.
			for (Issue issue : issues) {
				Set<Object> keyIDs = null;
				Object keyID = null;
				switch (currentGrouping) {
					case USER: 
						keyID = findHistoricalValue(
							loader,
							issue.getID(),
							endDate,
							Issue.ISSUE_USER_ID,
							historyMap);
						break;
					case ISSUE: 
						// For issues, every one is unique; group by the issue ID itself
						keyID = issue.getID();
						break;
					case PROJECT: 
						keyID = findHistoricalValue(
							loader,
							issue.getID(),
							endDate,
							Issue.ISSUE_PROJECT_ID,
							historyMap);
						break;
					// The end-date project is mapped to the project just below the common parent.
					// A project missing from rootProjects gives a null key, which is grouped under
					// UNKNOWN.
					case ROOT_PROJECTS: 
						calculateRootProjects();
						keyID = rootProjects.get(
							findHistoricalValue(
								loader,
								issue.getID(),
								endDate,
								Issue.ISSUE_PROJECT_ID,
								historyMap));
						break;
					// ITERATION is the only grouping that can give several keys per issue. An
					// issue in two iterations during the range appears in both subsets.
					case ITERATION: 
						// Scan the iterations the issue was a part of during this
						// time range and add the issue to each one as an instance
						// where this was the assigned iteration.
						keyIDs = findHistoricalValues (
							loader,
							issue.getID(),
							startDate,
							endDate,
							Issue.ISSUE_ITERATION_ID,
							historyMap);
						break;
					case RELEASE:
						keyID = findHistoricalValue(
							loader,
							issue.getID(),
							endDate,
							Issue.ISSUE_RELEASE_ID,
							historyMap);
						break;
					case URGENCY:
						keyID = findHistoricalValue(
							loader,
							issue.getID(),
							endDate,
							Issue.ISSUE_URGENCY,
							historyMap);
						break;
					case IMPORTANCE: 
						keyID = findHistoricalValue(
							loader,
							issue.getID(),
							endDate,
							Issue.ISSUE_IMPORTANCE,
							historyMap);
						break;
					case SEVERITY: 
						keyID = issue instanceof Defect ? findHistoricalValue(
							loader,
							issue.getID(),
							endDate,
							Defect.ISSUE_SEVERITY,
							historyMap) : null;
						break;
					case FREQUENCY:
						keyID = issue instanceof Defect ?  findHistoricalValue(
							loader,
							issue.getID(),
							endDate,
							Defect.ISSUE_FREQUENCY,
							historyMap) : null;
						break;
					case COMPLETION: 
						keyID = findHistoricalValue(
							loader,
							issue.getID(),
							endDate,
							Issue.ISSUE_CLOSED,
							historyMap);
						break;
					case UNIT_TESTED: 
						keyID = findHistoricalValue(
							loader,
							issue.getID(),
							endDate,
							Issue.ISSUE_UNIT_TESTED,
							historyMap);
						break;
					case TYPE: 
						keyID = findHistoricalValue(
							loader,
							issue.getID(),
							endDate,
							TrackerDataObject.DATA_TYPE,
							historyMap);
						break;
					case STATE: 
						keyID = findHistoricalValue(
							loader,
							issue.getID(),
							endDate,
							Issue.ISSUE_STATE,
							historyMap);
						break;
					case STATE_PURPOSE: 
						keyID = findHistoricalValue(
							loader,
							issue.getID(),
							endDate,
							Issue.ISSUE_STATE,
							historyMap);
						// A state name is replaced by its purpose when a State with the same
						// record type and name exists. Otherwise the closed flag picks RESOLVED or
						// OPEN, and if neither applies the raw state name stays as the key.
						if (keyID instanceof String) {
							String purpose = null;
							for (Record stateRecord : states) {
								State state = (State)stateRecord;
								if (state.getRecordType() == issue.getType()
									&& state.getName().equals(keyID)) {
									purpose = state.getPurpose().toString();
									break;
								}
							}
							if (purpose == null) {
								Object closed = findHistoricalValue(
									loader,
									issue.getID(),
									endDate,
									Issue.ISSUE_CLOSED,
									historyMap);
								if (closed instanceof Boolean)
									purpose = ((Boolean)closed).booleanValue()
										? Purpose.RESOLVED.toString()
										: Purpose.OPEN.toString();
							}
							if (purpose != null)
								keyID = purpose;
						}
						break;
				}
				if (keyIDs != null) {
					for (Object groupKeyID : keyIDs) {
						// Replace null key with unknown substitute
						keyID = groupKeyID == null ? ReportData.UNKNOWN : groupKeyID;

						// Add the key to the current report depth
						keySet.add(keyID);

						// Generate the next record set subset
						Set<RecordID> subset = subsets.get(keyID);
						if (subset == null) {
							subset = new LinkedHashSet<RecordID>();
							subsets.put(keyID, subset);
						}

						// Add issue to subset
						subset.add(issue.getID());
					}
				} else {
					// Replace null key with unknown substitute
					keyID = keyID == null ? ReportData.UNKNOWN : keyID;

					// Add the key to the current report depth
					keySet.add(keyID);

					// Generate the next record set subset
					Set<RecordID> subset = subsets.get(keyID);
					if (subset == null) {
						subset = new LinkedHashSet<RecordID>();
						subsets.put(keyID, subset);
					}

					// Add issue to subset
					subset.add(issue.getID());
				}
			}
			
			// Remove reference to issues to free memory
			issues = null;

			// Add the subset entry into the report map tree
			final RecordID parentProjectID = groupProjectID, parentIssueID = groupIssueID, parentIterationID = groupIterationID, parentUserID = groupUserID;
			for (Object groupKeyID : subsets.keySet()) {
				Set<RecordID> subset = subsets.get(groupKeyID);

				// Set filter anchors if they are defined for this node
				groupProjectID = currentGrouping == Grouping.PROJECT &&
					groupKeyID instanceof RecordID ? (RecordID)groupKeyID : parentProjectID;
				groupIssueID = currentGrouping == Grouping.ISSUE &&
					groupKeyID instanceof RecordID ? (RecordID)groupKeyID : parentIssueID;
				groupIterationID = currentGrouping == Grouping.ITERATION &&
					groupKeyID instanceof RecordID ? (RecordID)groupKeyID : parentIterationID;
				groupUserID = currentGrouping == Grouping.USER &&
					groupKeyID instanceof RecordID ? (RecordID)groupKeyID : parentUserID;

				// If this is an iteration grouping, reduce the date range to the iteration
				// date range, and if the iteration does not fall within the range,
				// exclude it from report.
				if (currentGrouping == Grouping.ITERATION
					&& groupKeyID instanceof RecordID) {
					Iteration iteration = (Iteration)loader.getRecord((RecordID)groupKeyID);
					if (iteration != null) {
						// Narrows the window to the iteration. A window from day 1 to day 30 with
						// an iteration from day 10 to day 20 gives day 10 to day 20, and an
						// iteration from day 25 to day 40 gives day 25 to day 30. The comparisons
						// are strict, so an iteration start equal to startDate keeps startDate.
						Date newStartDate = iteration.getStartDate().before(endDate)
							&& iteration.getStartDate().after(startDate) ?
							iteration.getStartDate() : startDate;
						Date newEndDate = iteration.getEndDate().after(newStartDate)
							&& iteration.getEndDate().before(endDate) ?
							iteration.getEndDate() : endDate;

						// If this is not in date, do not add it
						if (iteration.getEndDate().before(newStartDate)
							|| iteration.getStartDate().after(newEndDate)) {
						} else
							data.put(
								groupKeyID,
								processGrouping(
									reportData,
									inquiryData,
									grouping,
									dayGrouping,
									subset,
									newStartDate,
									newEndDate,
									groupProjectID,
									groupIssueID,
									groupIterationID,
									groupUserID,
									depth + 1,
									historyMap,
									timeMap));
					} else
						data.put(
							groupKeyID,
							processGrouping(
								reportData,
								inquiryData,
								grouping,
								dayGrouping,
								subset,
								startDate,
								endDate,
								groupProjectID,
								groupIssueID,
								groupIterationID,
								groupUserID,
								depth + 1,
								historyMap,
								timeMap));
				} else
					data.put(
						groupKeyID,
						processGrouping(
							reportData,
							inquiryData,
							grouping,
							dayGrouping,
							subset,
							startDate,
							endDate,
							groupProjectID,
							groupIssueID,
							groupIterationID,
							groupUserID,
							depth + 1,
							historyMap,
							timeMap));
			}
		}

		return data;
	}

	/**
	 * Create an inquiry calculation for a specified inquiry value.
	 */
	@SuppressWarnings("unchecked")
	private Number calculateData(
		ReportData reportData,
		InquiryData inquiryData,
		Set<RecordID> records,
		Date startDate,
		Date endDate,
		RecordID groupUserID,
		Map<RecordID, List<Record>> historyMap,
		Map<RecordID, List<Record>> timeMap) throws ConnectException {

		// Both bounds are widened to whole days, so every window is measured from the start of its
		// first day to the end of its last day.
		long startTime = DateUtil.startOfDay(startDate).getTime();
		long endTime = DateUtil.endOfDay(endDate).getTime();
		switch (inquiryData) {
			case TIME_SPENT: {
				// Sum the time spent within the date range.
				preloadTimes(loader, records, timeMap);
				// With a user anchor, only time entries created by that user count.
				long minutes = calculateElapsedTime(
					startTime,
					endTime,
					groupUserID,
					records,
					timeMap);
				return minutes;
				}
			case TIME_SPENT_CUMULATIVE: {
				// Sum the time spent up to the end date. This value includes all
				// time spent over the history of this record.
				preloadTimes(loader, records, timeMap);
				// A start of 0 leaves the lower bound open, so all time logged up to the end date
				// is summed.
				long minutes = calculateElapsedTime(
					0,
					endTime,
					groupUserID,
					records,
					timeMap);
				return minutes;
				}
			// Sums estimates at the end date without counting a parent and its subtasks twice. For
			// example, parent P has estimate 10, subtask A (3) is in the set and subtask B (4) is
			// outside it. The result is 10 - 4 = 6, and A is skipped because P is in the set. A
			// subtask whose parent is outside the set adds its own estimate instead.
			case TIME_ESTIMATE: {
				// Sum the historical estimates at the end date.
				preloadHistories(loader, records, historyMap);
				long estimate = 0;

				// To avoid double counting, use the following algorithm:
				// 1)	Select all parent issues from the record set.
				// 2)	Select the historical estimate from the end date for the parents.
				// 3)	Update the list of parents to avoid double counting child issues.
				// 4)	For each child issue, get the historical estimate from the end date.
				// 5)	If the parent is not in the list of modified parents, add the value.
				// 6)	For each child issue, if the issue is not in the record set, 
				//		subtract the history estimate from the end date of the report.
				List<Record> loadedRecords = loader.getRecords(new ArrayList<RecordID>(records));
				Map<RecordID, List<RecordID>> childMap = createChildRecordMap(loadedRecords);
				for (Record record : loadedRecords) {
					if (record instanceof Issue) {
						Issue issue = (Issue)record;

						// Find the estimate for this issue and add it to the sum
						if (issue instanceof SubTask
							&& ((SubTask)issue).getParentIssueID() != null) {
							SubTask subTask = (SubTask)issue;

							// If the parent record of this is not in the set, count this
							// value; otherwise, ignore it.
							if (!records.contains(subTask.getParentIssueID())) {
								Object value = findHistoricalValue(
									loader,
									record.getID(),
									new Date(endTime),
									Issue.ISSUE_TIME_ESTIMATE,
									historyMap);
								if (value instanceof Integer)
									estimate += ((Integer)value).intValue();
							}
						} else {
							Object value = findHistoricalValue(
								loader,
								record.getID(),
								new Date(endTime),
								Issue.ISSUE_TIME_ESTIMATE,
								historyMap);
							if (value instanceof Integer) {
								estimate += ((Integer)value).intValue();

								// This counts the parent only, remove the child set, and
								// fold in the new values.
								IssueSearch issueSearch = new IssueSearch();
								issueSearch.setParentIssueID(issue.getID());
								issueSearch.setExcludeOldVerified(false);
								List<RecordID> subTasks = loader.findRecords(issueSearch);

								// Subtract historic value of all high level tasks not in
								// the report set
								subTasks.removeAll(childMap.get(issue.getID()));
								preloadHistories(loader, subTasks, historyMap);
								for (Record subTaskRecord : loader.getRecords(subTasks)) {
									Object subTaskValue = findHistoricalValue(
										loader,
										subTaskRecord.getID(),
										new Date(endTime),
										Issue.ISSUE_TIME_ESTIMATE,
										historyMap);
									if (subTaskValue instanceof Integer)
										estimate -= ((Integer)subTaskValue).intValue();
								}
							}
						}
					}
				}
				return estimate;
				}
			case TIME_COMPLETE: {
				// Sum the estimates of issues closed at the end date.
				preloadHistories(loader, records, historyMap);
				long complete = 0;
				for (Record record : loader.getRecords(new ArrayList<RecordID>(records))) {
					if (record instanceof Issue) {
						Issue issue = (Issue)record;
						Object value = findHistoricalValue(
							loader,
							issue.getID(),
							new Date(endTime),
							Issue.ISSUE_CLOSED,
							historyMap);
						// An estimate is counted only when the issue's closed flag at the end date
						// is true, and a non-integer estimate adds nothing.
						if (value instanceof Boolean && (Boolean)value) {
							Object historicalTimeEstimate = findHistoricalValue(
								loader,
								issue.getID(),
								new Date(endTime),
								Issue.ISSUE_TIME_ESTIMATE,
								historyMap);
							if (historicalTimeEstimate instanceof Integer)
								complete += ((Integer)historicalTimeEstimate).intValue();
						}
					}
				}
				return complete;
				}
			case ISSUE_COUNT: {
				// Return the number of issues in the record set
				int count = 0;
				for (Record record : loader.getRecords(new ArrayList<RecordID>(records))) {
					if (record instanceof Issue) {
						Issue issue = (Issue)record;
						count++;
					}
				}
				return count;
				}
			case NOT_PREPARE_COUNT:
			case NOT_OPEN_COUNT:
			case NOT_RESOLVED_COUNT:
			case PREPARE_COUNT:
			case OPEN_COUNT:
			case RESOLVED_COUNT: {
				// Loop over history for each issue and determine the state at the end date.
				preloadHistories(loader, records, historyMap);

				// Load states for state grouping
				List<Record> states = loader.getRecords(loader.findRecords(new StateSearch()));

				// Count all records where the state matches the desired state
				long count = 0;
				for (Record record : loader.getRecords(new ArrayList<RecordID>(records))) {
					if (record instanceof Issue) {
						Issue issue = (Issue)record;
						Object value = findHistoricalValue(
							loader,
							record.getID(),
							new Date(endTime),
							Issue.ISSUE_STATE,
							historyMap);
						// States are matched by record type and name. When none matches, the
						// closed flag decides RESOLVED or OPEN, and an issue with neither is left
						// out of every count, including the NOT_ counts.
						if (value instanceof String) {
							Purpose purpose = null;
							for (Record stateRecord : states) {
								State state = (State)stateRecord;
								if (state.getRecordType() == issue.getType()
									&& state.getName().equals(value)) {
									purpose = state.getPurpose();
									break;
								}
							}
							if (purpose == null) {
								// If the historical purpose cannot be determined, use the
								// closed value as the backup default.
								Object closed = findHistoricalValue(
									loader,
									record.getID(),
									new Date(endTime),
									Issue.ISSUE_CLOSED,
									historyMap);
								if (closed instanceof Boolean)
									purpose = ((Boolean)closed).booleanValue()
										? Purpose.RESOLVED
										: Purpose.OPEN;
							}
							if (purpose != null) {
								if (inquiryData == InquiryData.NOT_PREPARE_COUNT) {
									if (purpose != Purpose.PREPARE)
										count++;
								} else if (inquiryData == InquiryData.NOT_OPEN_COUNT) {
									if (purpose != Purpose.OPEN)
										count++;
								} else if (inquiryData == InquiryData.NOT_RESOLVED_COUNT) {
									if (purpose != Purpose.RESOLVED)
										count++;
								} else if (inquiryData == InquiryData.PREPARE_COUNT) {
									if (purpose == Purpose.PREPARE)
										count++;
								} else if (inquiryData == InquiryData.OPEN_COUNT) {
									if (purpose == Purpose.OPEN)
										count++;
								} else if (inquiryData == InquiryData.RESOLVED_COUNT) {
									if (purpose == Purpose.RESOLVED)
										count++;
								}
							}
						}
					}
				}
				return count;
				}
			case VERIFIED_COUNT:
			case UNVERIFIED_COUNT: {
				// Loop over history for each issue and determine the closed value
				// at the end date.
				preloadHistories(loader, records, historyMap);
				long count = 0;
				for (Record record : loader.getRecords(new ArrayList<RecordID>(records))) {
					if (record instanceof Issue) {
						Issue issue = (Issue)record;
						Object value = findHistoricalValue(
							loader,
							record.getID(),
							new Date(endTime),
							Issue.ISSUE_CLOSED,
							historyMap);

						// An issue with no Boolean closed value counts toward neither VERIFIED nor
						// UNVERIFIED.
						if (inquiryData == InquiryData.VERIFIED_COUNT) {
							if (value instanceof Boolean && (Boolean)value)
								count++;
						} else if (inquiryData == InquiryData.UNVERIFIED_COUNT) {
							if (value instanceof Boolean && !(Boolean)value)
								count++;
						}
					}
				}
				return count;
				}
			case UNIT_TESTED_COUNT: {
				// Loop over history for each issue and determine the unit tested value
				// at the end date.
				preloadHistories(loader, records, historyMap);
				long unitTested = 0;
				for (Record record : loader.getRecords(new ArrayList<RecordID>(records))) {
					if (record instanceof Issue) {
						Issue issue = (Issue)record;
						Object value = findHistoricalValue(
							loader,
							issue.getID(),
							new Date(endTime),
							Issue.ISSUE_UNIT_TESTED,
							historyMap);
						if (value instanceof Boolean && (Boolean)value)
							unitTested++;
					}
				}
				return unitTested;
				}
			case RESOLVED_PERCENTAGE: {
				// Execute two queries; count and resolved count. Divide resolved count 
				// by count to get a percentage of resolved issues. Results are in the 
				// range of [0,100].
				Number issueCount =
					calculateData(
						reportData,
						InquiryData.ISSUE_COUNT,
						records,
						startDate,
						endDate,
						groupUserID,
						historyMap,
						timeMap);
				Number resolvedCount =
					calculateData(
						reportData,
						InquiryData.RESOLVED_COUNT,
						records,
						startDate,
						endDate,
						groupUserID,
						historyMap,
						timeMap);
				// For example, 3 resolved of 8 issues gives 37.5, which rounds to 38. With no
				// issues the result is 0.
				Integer percentage = new Integer(0);
				if (issueCount instanceof Number
					&& resolvedCount instanceof Number
					&& issueCount.intValue() > 0)
					percentage = new Integer((int)Math.round(
						(resolvedCount.doubleValue() / issueCount.doubleValue()) * 100.0));
				return percentage;
				}
		}
		// Inquiries not handled above give null, and processData leaves them out.
		return null;
	}

	/**
	 * Run all calculations on the set of data for the given date range.
	 * Calculations that yield no value are left out of the result.
	 */
	private Map<? extends Object, ? extends Object> processData(
		ReportData reportData,
		List<InquiryData> inquiryDataList,
		Set<RecordID> records,
		Date startDate,
		Date endDate,
		RecordID groupUserID,
		Map<RecordID, List<Record>> historyMap,
		Map<RecordID, List<Record>> timeMap) throws ConnectException {

		long startTime = DateUtil.startOfDay(startDate).getTime();
		long endTime = DateUtil.endOfDay(endDate).getTime();
		Map<InquiryData, Object> data = new LinkedHashMap<InquiryData, Object>();
		// A null list yields an empty map.
		if (inquiryDataList == null)
			return data;

		for (InquiryData inquiryData : inquiryDataList) {
			Number calculatedData = calculateData(
				reportData,
				inquiryData,
				records,
				startDate,
				endDate,
				groupUserID,
				historyMap,
				timeMap);
			if (calculatedData != null)
				data.put(inquiryData, calculatedData);
		}

		return data;
	}

	/**
	 * Given a list of records, groups the IDs of subtasks under their parent
	 * issue ID. Every record in the list also gets an entry, empty if it has
	 * no children in the list.
	 */
	private Map<RecordID, List<RecordID>> createChildRecordMap(List<Record> records) {
		// The empty entry for records without children is what lets callers pass childMap.get(id)
		// straight to removeAll.
		Map<RecordID, List<RecordID>> childMap = new HashMap<RecordID, List<RecordID>>();
		for (Record record : records) {
			if (record instanceof SubTask) {
				SubTask subTask = (SubTask)record;
				if (subTask.getParentIssueID() != null) {
					List<RecordID> children = childMap.get(subTask.getParentIssueID());
					if (children == null) {
						children = new ArrayList<RecordID>();
						childMap.put(subTask.getParentIssueID(), children);
					}
					children.add(subTask.getID());
				}
			}
			if (!childMap.containsKey(record.getID()))
				childMap.put(record.getID(), new ArrayList<RecordID>());
		}
		return childMap;
	}

	/**
	 * Mark the result of scanning the history.
	 */
	private enum HistoryResult {
		HISTORY_IN_RANGE,
		HISTORY_OUTSIDE_RANGE,
		HISTORY_MISSING
	};

	// A dummy project ID used as the root of the project tree
	private static final RecordID ROOT_PARENT = RecordID.getInstance(0);

	/**
	 * Given the start and end dates of a report, determine the times
	 * that fall between that period. If either date is null, records
	 * being any date, to that date, or from that date will be returned.
	 */
	private List<RecordID> findTimes(
		RecordID recordID,
		Date startTime,
		Date endTime,
		Map<RecordID, List<Record>> timeMap) throws ConnectException {

		List<RecordID> records = new ArrayList<RecordID>();
		List<Record> time = timeMap.get(recordID);
		if (time == null) {
			preloadTime(loader, recordID, timeMap);
			time = timeMap.get(recordID);
		}

		// Generate an algorithm to return the list of times
		Time lastH = null;
		for (Record r : time) {
			Time h = (Time)r;
			Date startDate = Time.convertTimeToDate(
				h.getDate(),
				h.getStartTime());
			Date endDate = Time.convertTimeToDate(
				h.getDate(),
				h.getEndTime());

			// Determine if this record has some date of start or end date that
			// falls in the date range between start and end time.
			boolean inRange = (startTime == null || endDate != null && endDate.after(startTime));
			// An entry is kept when its span overlaps the window, and a null bound leaves that
			// side open. The comparisons are strict, so an entry ending exactly at startTime is
			// left out.
			inRange = inRange && (endTime == null || startDate != null && startDate.before(endTime));
			if (inRange)
				records.add(h.getID());
		}
		return records;
	}

	/**
	 * Given a start and end date, return the value of elapsed time
	 * between them in minutes. If either option value is zero, assume
	 * no beginning value is set, and it should run to any value, or no end value is
	 * set, where it should run to the end to the end of the values.
	 * 
	 * @Param startTime - Starting time to begin elapsed calculation.
	 * @Param endTime - Ending time to stop processing the elapsed time.
	 * @Param userID - User to restrict the result to; null assumes any user.
	 * @Param records - The records to scan for giving times that count.
	 * @Param timeMap - A map containing the time values for each record.
	 */
	private Long calculateElapsedTime(
		long startTime,
		long endTime,
		RecordID userID,
		Collection<RecordID> records,
		Map<RecordID, List<Record>> timeMap) throws ConnectException {
		long minutes = 0;

		// Iterate over the issues, and sum up the times spent on each
		for (RecordID recordID : records) {
			List<Record> time = timeMap.get(recordID);
			if (time == null) {
				preloadTime(loader, recordID, timeMap);
				time = timeMap.get(recordID);
			}

			// Generate an algorithm to return the time calculation
			Time lastH = null;
			for (Record r : time) {
				Time h = (Time)r;
				Date startDate = Time.convertTimeToDate(
					h.getDate(),
					h.getStartTime());
				Date endDate = Time.convertTimeToDate(
					h.getDate(),
					h.getEndTime());

				// Determine if this time matches the criteria, including time range and
				// user match.
				boolean inRange = (userID == null || userID.equals(h.getCreatedBy()));
				// A Time entry counts in full when its span overlaps the window, and it is not
				// split at the bounds. A bound of zero leaves that side open.
				inRange = inRange && (startTime == 0 || endDate != null && endDate.after(new Date(startTime)));
				inRange = inRange && (endTime == 0 || startDate != null && startDate.before(new Date(endTime)));
				if (inRange)
					minutes += h.getElapsed();
			}
		}
		return minutes;
	}

	/**
	 * Returns true if this field had the desired value during the date range.
	 * A record may have changed to this value multiple times.
	 */
	public static boolean hasHistoricalValue(
		TrackerDataLoader loader,
		RecordID recordID,
		Date startTime,
		Date endTime,
		TrackerDataField.Field field,
		Object value,
		Map<RecordID, List<Record>> historyMap) throws ConnectException {

		// If the start time is in the future, no value can have been set yet.
		Date now = new Date();
		// A range starting later than now always returns false, before any history is loaded.
		if (now.before(startTime))
			return false;

		// Generate an algorithm to return the log before/after the defined value
		boolean noMatch = true;
		List<Record> history = historyMap.get(recordID);
		if (history == null) {
			preloadHistory(loader, recordID, historyMap);
			history = historyMap.get(recordID);
		}
		History lastH = null;
		boolean hasValue = false;
		for (Record r : history) {
			History h = (History)r;
			if (h.getHistoryField() != field)
				continue;

			// If the last record is before the start time, and the next is
			// after the start time, take the last history value.
			if (lastH != null) {
				// Tests the value held at startTime, which is the entry before it whose successor
				// comes after it. The comparisons are strict, so an entry created exactly at
				// startTime counts neither as before nor as after it.
				if (lastH.getCreatedDate().before(startTime)
					&& h.getCreatedDate().after(startTime)) {
					Object historyValue = (Object)field.getConverter().decodeValue(
						lastH.getHistoryValue());
					if (historyValue != null && historyValue.equals(value))
						return true;
					noMatch = false;
				}
			}

			// If the current record in the history log falls between start and
			// end times, a value occurred.
			if (h.getCreatedDate().after(startTime)
				&& h.getCreatedDate().before(endTime)) {
				Object historyValue = (Object)field.getConverter().decodeValue(
					h.getHistoryValue());
				if (historyValue != null && historyValue.equals(value))
					return true;
				noMatch = false;
			}
			lastH = h;
		}

		// The last value in the history log is the most current, so if this is
		// less than the date range, always fill in the last value, but if there
		// is no history at all, use the current value of the record as a guess,
		// but only if the endTime is after the creation date.
		if (lastH != null && lastH.getCreatedDate().before(endTime)) {
			Object historyValue = (Object)field.getConverter().decodeValue(
				lastH.getHistoryValue());
			if (historyValue != null && historyValue.equals(value))
				return true;
			noMatch = false;
		}
		if (noMatch) {
			Record record = loader.getRecord(recordID);
			if (record != null) {
				// With no matching history, use the record's current value if it
				// was created before the end time.
				if (record.getCreatedDate() != null
					&& endTime.after(record.getCreatedDate())) {
					Object recordValue = (Object)record.getField(field);
					if (recordValue != null && recordValue.equals(value))
						return true;
				}
			}
		}

		return false;
	}

	/**
	 * Returns a unique list of values this value was set to
	 * during the time date range.
	 */
	public static Set<Object> findHistoricalValues(
		TrackerDataLoader loader,
		RecordID recordID,
		Date startTime,
		Date endTime,
		TrackerDataField.Field field,
		Map<RecordID, List<Record>> historyMap) throws ConnectException {

		// Collects every value the field held in the range, using the same rules as
		// hasHistoricalValue, in history-list order without duplicates. An empty set is returned
		// when startTime is later than now.
		Set<Object> values = new LinkedHashSet<Object>();

		// If the start time is in the future, no value can have been set yet.
		Date now = new Date();
		if (now.before(startTime))
			return values;

		// Generate an algorithm to return the log before/after the defined value
		boolean noMatch = true;
		List<Record> history = historyMap.get(recordID);
		if (history == null) {
			preloadHistory(loader, recordID, historyMap);
			history = historyMap.get(recordID);
		}
		History lastH = null;
		boolean hasValue = false;
		for (Record r : history) {
			History h = (History)r;
			if (h.getHistoryField() != field)
				continue;

			// If the last record is before the start time, and the next is
			// after the start time, take the last history value.
			if (lastH != null) {
				if (lastH.getCreatedDate().before(startTime)
					&& h.getCreatedDate().after(startTime)) {
					@SuppressWarnings("unchecked")
					Object historyValue = (Object)field.getConverter().decodeValue(
						lastH.getHistoryValue());
					if (historyValue != null)
						values.add(historyValue);
					noMatch = false;
				}
			}

			// If the current record in the history log falls between start and
			// end times, a value occurred.
			if (h.getCreatedDate().after(startTime)
				&& h.getCreatedDate().before(endTime)) {
					@SuppressWarnings("unchecked")
					Object historyValue = (Object)field.getConverter().decodeValue(
						h.getHistoryValue());
				// A null decoded value is kept here, while nulls at the start boundary and at the
				// end are skipped; processGrouping maps null keys to ReportData.UNKNOWN.
				values.add(historyValue);
				noMatch = false;
			}
			lastH = h;
		}

		// The last value in the history log is the most current, so if this is
		// less than the date range, always fill in the last value, but if there
		// is no history at all, use the current value of the record as a guess,
		// but only if the endTime is after the creation date.
		if (lastH != null && lastH.getCreatedDate().before(endTime)) {
			@SuppressWarnings("unchecked")
			Object historyValue = (Object)field.getConverter().decodeValue(
				lastH.getHistoryValue());
			if (historyValue != null)
				values.add(historyValue);
			noMatch = false;
		}
		if (noMatch) {
			Record record = loader.getRecord(recordID);
			if (record != null) {
				// With no matching history, use the record's current value if it
				// was created before the end time.
				if (record.getCreatedDate() != null
					&& endTime.after(record.getCreatedDate())) {
					Object recordValue = (Object)record.getField(field);
					if (recordValue != null)
						values.add(recordValue);
				}
			}
		}

		return values;
	}

	/**
	 * Finds the value of a field on a particular date. If it is not set,
	 * this returns null.
	 */
	public static Object findHistoricalValue(
		TrackerDataLoader loader,
		RecordID recordID,
		Date endTime,
		TrackerDataField.Field field,
		Map<RecordID, List<Record>> historyMap) throws ConnectException {

		// Generate an algorithm to return the log before/after the defined value
		List<Record> history = historyMap.get(recordID);
		if (history == null) {
			preloadHistory(loader, recordID, historyMap);
			history = historyMap.get(recordID);
		}

		// Find the last history entry for the field before the end time.
		History lastH = null;
		History firstH = null;
		for (Record r : history) {
			History h = (History)r;
			if (h.getHistoryField() != field)
				continue;

			// For the first value in the history list for the record value, set
			// it aside to be used if there is no value at the defined date.
			if (firstH == null)
				firstH = h;

			// If the current record in the history log falls after the end
			// time, stop processing the change
			if (!h.getCreatedDate().before(endTime)) {
				break;
			}
			lastH = h;
		}

		// Return the last value found. Otherwise, if the record existed at the
		// end time, fall back to the first history value or the current value.
		if (lastH != null)
			return (Object)field.getConverter().decodeValue(lastH.getHistoryValue());

		// With no entry before endTime, this returns null when the record has no created date or
		// was created after endTime. Otherwise it returns the first entry's value, or the current
		// field value when the field has no history at all.
		Record record = loader.getRecord(recordID);
		if (record.getCreatedDate() != null
			&& !endTime.before(record.getCreatedDate())) {

			// If there was a value in history, at this point it was changed, so return
			// the first element in the history list.
			if (firstH != null)
				return (Object)field.getConverter().decodeValue(firstH.getHistoryValue());

			// Return the current value if there is no history
			return (Object)record.getField(field);
		}

		return null;
	}

	/**
	 * Load the history for this record into a map. If the historyMap is not null,
	 * the history list for the record is placed into the map with an empty list if
	 * there is no history. This map can be used to track the values of the issue at 
	 * a certain date.
	 * 
	 * @Param loader - The data loader object to use for searching.
	 * @Param recordID - The desired record set to be loaded.
	 * @Param historyMap - a map for associating records with histories.
	 */
	public static void preloadHistory(
		TrackerDataLoader loader,
		RecordID recordID,
		Map<RecordID, List<Record>> historyMap) throws ConnectException {

		List<RecordID> recordIDs = new ArrayList<RecordID>();
		recordIDs.add(recordID);
		preloadHistories(loader, recordIDs, historyMap);
	}

	/**
	 * Load the history for this record set list into a map. The history list for the
	 * entries are placed into a list associated to the record inside the history
	 * map with an empty list if there is no history. This map can be used to track
	 * the values of the issue at a certain date.
	 * 
	 * @Param loader - The data loader object to use for searching.
	 * @Param recordIDs - The desired record set to be loaded.
	 * @Param historyMap - a map for associating records with histories.
	 */
	public static void preloadHistories(
		TrackerDataLoader loader,
		Collection<RecordID> recordIDs,
		Map<RecordID, List<Record>> historyMap) throws ConnectException {

		// Only load records that are not yet in the map
		List<RecordID> unmappedRecords = new ArrayList<RecordID>(recordIDs);
		unmappedRecords.removeAll(historyMap.keySet());
		if (unmappedRecords.size() > 0) {
			// Get history for all records
			HistorySearch historySearch = new HistorySearch();
			// A single ID uses setRecordID and several use setRecordIDs.
			if (unmappedRecords.size() == 1)
				historySearch.setRecordID(unmappedRecords.get(0));
			else
				historySearch.setRecordIDs(unmappedRecords);

			// First set histories for each record
			for (RecordID recordID : unmappedRecords) {
				// Seeding empty lists first caches a record with no history as empty, so later
				// lookups do not search for it again.
				List<Record> history = historyMap.get(recordID);
				if (history == null) {
					history = new ArrayList<Record>();
					historyMap.put(recordID, history);
				}
			}

			List<Record> historyRecords = loader.getRecords(loader.findRecords(historySearch));
			for (Record r : historyRecords) {
				History h = (History)r;
				// A history entry is filed under its own record ID, even if that ID was not
				// requested.
				List<Record> history = historyMap.get(h.getRecordID());

				// Add the history to the list if entry does not exist
				if (history == null) {
					history = new ArrayList<Record>();
					historyMap.put(h.getRecordID(), history);
				}
				history.add(r);
			}
		}
	}

	/**
	 * Load the time for this record into a map. If the TimeMap is not null,
	 * the time list for the record is placed into the map with an empty list if
	 * there is no time for the record.
	 * 
	 * @Param loader - The data loader object to use for searching.
	 * @Param recordID - The desired record set to be loaded.
	 * @Param timeMap - a map for associating records with times.
	 */
	public static void preloadTime(
		TrackerDataLoader loader,
		RecordID recordID,
		Map<RecordID, List<Record>> timeMap) throws ConnectException {

		List<RecordID> recordIDs = new ArrayList<RecordID>();
		recordIDs.add(recordID);
		preloadTimes(loader, recordIDs, timeMap);
	}

	/**
	 * Load the time for this record set into a map. If the TimeMap is not null,
	 * the time list for the record is placed into the map with an empty list if
	 * there is no time for the record.
	 * 
	 * @Param loader - The data loader object to use for searching.
	 * @Param recordIDs - The desired record set to be loaded.
	 * @Param timeMap - a map for associating records with times.
	 */
	public static void preloadTimes(
		TrackerDataLoader loader,
		Collection<RecordID> recordIDs,
		Map<RecordID, List<Record>> timeMap) throws ConnectException {

		// Only load records that are not yet in the map
		List<RecordID> unmappedRecords = new ArrayList<RecordID>(recordIDs);
		unmappedRecords.removeAll(timeMap.keySet());
		if (unmappedRecords.size() > 0) {
			// Get times for all records
			TimeSearch timeSearch = new TimeSearch();
			// Time records are filed under their issue ID, with an empty list seeded for every
			// issue searched.
			timeSearch.setIssues(unmappedRecords);

			// First set times for each record
			for (RecordID recordID : unmappedRecords) {
				List<Record> time = timeMap.get(recordID);
				if (time == null) {
					time = new ArrayList<Record>();
					timeMap.put(recordID, time);
				}
			}

			List<Record> timeRecords = loader.getRecords(loader.findRecords(timeSearch));
			for (Record r : timeRecords) {
				Time t = (Time)r;
				List<Record> time = timeMap.get(t.getIssueID());

				// Add the time to the list if entry does not exist
				if (time == null) {
					time = new ArrayList<Record>();
					timeMap.put(t.getIssueID(), time);
				}
				time.add(r);
			}
		}
	}

	// Map of projects to their root projects
	private Map<RecordID, RecordID> rootProjects = null;

	/**
	 * Finds the common parent of the report's projects and the projects of its
	 * issues, and maps each of those projects to the project just below that
	 * common parent in its tree.
	 */
	private void calculateRootProjects() throws ConnectException {
		// Built once per instance and cached, so later calls to setProjectSet or setIssueSet do
		// not refresh it.
		if (rootProjects == null) {
			rootProjects = new HashMap<RecordID, RecordID>();

			// Find the common parent of all projects in the project set and of
			// the projects of all issues in the issue set.
			RecordID parentID = null;
			if (this.projectSet != null) {
				for (RecordID projectID : projectSet)
					parentID = findCommonParent(parentID, projectID);
			}
			if (this.issueSet != null) {
				for (RecordID issueID : issueSet) {
					Issue issue = (Issue)loader.getRecord(issueID);
					parentID = findCommonParent(parentID, issue.getProjectID());
				}
			}

			// The parent ID should be the common parent among the tree of parents
			// which keeps going up to the root project. If the selected projects cross
			// over projects at the root level, the root level is always composed of
			// the project with no parent.
			if (this.projectSet != null) {
				for (RecordID projectID : projectSet) {
					RecordID parentProjectID = findProjectWithParent(parentID, projectID);
					if (parentProjectID != null)
						rootProjects.put(projectID, parentProjectID);
				}
			}
			if (this.issueSet != null) {
				for (RecordID issueID : issueSet) {
					Issue issue = (Issue)loader.getRecord(issueID);
					RecordID projectID = findProjectWithParent(parentID, issue.getProjectID());
					if (projectID != null)
						rootProjects.put(issue.getProjectID(), projectID);
				}
			}
		}
	}

	/**
	 * Given a list of projects, find a single common parent.
	 */
	private RecordID findCommonParent(
		RecordID parentID,
		RecordID projectID) throws ConnectException {

		// Handle the case where the project is null
		if (projectID == null)
			return parentID;

		// Determine the top level project of a tree for this issue
		Project project = (Project)loader.getRecord(projectID);
		// The first project yields its own parent, or ROOT_PARENT for a top-level project. Each
		// later project narrows this to the nearest ancestor it shares with the current candidate.
		// For example, A and B under P give P, and adding C under Q with no shared ancestor gives
		// ROOT_PARENT.
		if (parentID == null)
			return project.getParentProjectID() != null ? project.getParentProjectID() : ROOT_PARENT;

		// Generate the list of projects
		List<RecordID> parents = new ArrayList<RecordID>();
		// ROOT_PARENT is recognised by reference here.
		while (parentID != null && parentID != ROOT_PARENT) {
			parents.add(parentID);
			Project parentProject = (Project)loader.getRecord(parentID);
			parentID = parentProject.getParentProjectID();
		}

		// Iterate this project's parent tree and compare it to the set
		// of parents defined. If there is a match somewhere in this loop,
		// it is the common parent; otherwise the root parent is returned.
		RecordID localParentID = project.getParentProjectID();
		List<RecordID> localParents = new ArrayList<RecordID>();
		// The seen list stops this walk on a cycle and logs the repeated ID to stderr.
		while (localParentID != null) {
			if (!localParents.contains(localParentID)) {
				localParents.add(localParentID);
				Project parentProject = (Project)loader.getRecord(localParentID);
				localParentID = parentProject.getParentProjectID();
			} else {
				System.err.println("Circular reference in project tree: " + localParentID);
				break;
			}
		}

		// Iterate the first list and see if the record is in the second list
		for (RecordID searchParentID : parents) {
			if (localParents.contains(searchParentID))
				return searchParentID;
		}

		return ROOT_PARENT;
	}

	/**
	 * Given a common parent ID, see if the project set tree passes through that
	 * one project and return that project ID if it is part of this tree. Otherwise,
	 * when the parentID is the ROOT_PARENT use the project which has no parent.
	 */
	private RecordID findProjectWithParent(
		RecordID parentID,
		RecordID projectID) throws ConnectException {
		
		// Handle the case where there is no project
		if (projectID == null)
			return null;

		// Handle the case where a common parent cannot be found
		if (parentID == null)
			return null;

		// Walk up the project tree until the child of the parent is found
		RecordID localParentID = projectID;
		List<RecordID> localParents = new ArrayList<RecordID>();
		// Walks up from the project itself and returns the first project whose parent is parentID.
		// With ROOT_PARENT it returns the top-level ancestor. It returns null when the walk never
		// reaches parentID or a cycle is found.
		while (localParentID != null) {
			if (!localParents.contains(localParentID)) {
				localParents.add(localParentID);
				Project parentProject = (Project)loader.getRecord(localParentID);
				if (parentID.equals(parentProject.getParentProjectID()) ||
					parentID == ROOT_PARENT && parentProject.getParentProjectID() == null) {
					return localParentID;
				}
				localParentID = parentProject.getParentProjectID();
			} else {
				System.err.println("Circular reference in project tree: " + localParentID);
				break;
			}
		}

		return null;
	}
}
