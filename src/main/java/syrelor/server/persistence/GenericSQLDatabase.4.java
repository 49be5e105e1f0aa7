package syrelor.server.persistence;

import syrelor.data.TrackerDataObject;
import syrelor.data.id.IssueNumber;
import syrelor.data.id.RecordID;
import syrelor.data.record.Importance;
import syrelor.data.record.Urgency;
import syrelor.data.search.IssueSearch;
import syrelor.data.search.IterationSearch;
import syrelor.data.search.IterationStatsSearch;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public abstract class GenericSQLDatabase extends TrackerPersistenceDefault {

	private int daysToShowOldIssues = 7;

	private TrackerFullTextIndexer indexer = null;

	private Object OPTION_RECURSE_SUBTASKS = new String("RECURSE_SUBTASKS");

	private Object OPTION_CONSIDER_SUBTASK_ASSIGNMENTS = new String(
			"CONSIDER_SUBTASK_ASSSIGNMENTS");

	private List<RecordID> findIssues(DatabaseResourceProvider db,
			IssueSearch issueSearch, Object option) throws SQLException {
		boolean excludeOldVerified = issueSearch.getExcludeOldVerified();
		boolean recurseSubTasks = issueSearch.getRecurseSubTasks();
		boolean includeSubTasks = issueSearch.getIncludeSubTasks();
		IssueNumber issueNumber = issueSearch.getIssueNumber();
		Boolean closed = issueSearch.getClosed();
		List<RecordID> stringCandidates = null;
		String searchString = issueSearch.getSearchText();
		TrackerDataObject.Type[] types = issueSearch.getTypes() != null ? (TrackerDataObject.Type[]) issueSearch
				.getTypes().toArray(
						new TrackerDataObject.Type[issueSearch.getTypes().size()]) : null;
		RecordID[] userIDs = issueSearch.getUsers() != null ? (RecordID[]) issueSearch
				.getUsers().toArray(
						new RecordID[issueSearch.getUsers().size()]) : null;
		RecordID[] iterationIDs = issueSearch.getIterations() != null ? (RecordID[]) issueSearch
				.getIterations().toArray(
						new RecordID[issueSearch.getIterations().size()])
				: null;
		RecordID[] releaseIDs = issueSearch.getReleases() != null ? (RecordID[]) issueSearch
				.getReleases().toArray(
						new RecordID[issueSearch.getReleases().size()])
				: null;
		String[] states = issueSearch.getStates() != null ? (String[]) issueSearch
				.getStates().toArray(
						new String[issueSearch.getStates().size()]) : null;
		Importance[] priorities = issueSearch.getImportances() != null ? (Importance[]) issueSearch
				.getImportances().toArray(
						new Importance[issueSearch.getImportances().size()])
				: null;
		Urgency[] urgencies = issueSearch.getUrgencies() != null ? (Urgency[]) issueSearch
				.getUrgencies().toArray(
						new Urgency[issueSearch.getUrgencies().size()]) : null;
		RecordID[] projectIDs = issueSearch.getProjects() != null ? (RecordID[]) issueSearch
				.getProjects().toArray(
						new RecordID[issueSearch.getProjects().size()]) : null;
		RecordID parentIssueID = issueSearch.getParentIssueID();

		if (searchString != null && searchString.length() > 0
				&& indexer != null) {
			try {
				stringCandidates = indexer.search(searchString);
				if ((stringCandidates != null) && (stringCandidates.size() == 0)) {
					return new ArrayList<RecordID>();
				}
			} catch (IOException ioe) {
				throw new SQLException("Problem handling full text search: "
						+ ioe.getMessage());
			}
		}

		String and = ", ";
		StringBuffer sql = new StringBuffer();
		if (option==OPTION_RECURSE_SUBTASKS || (option==OPTION_CONSIDER_SUBTASK_ASSIGNMENTS && ((releaseIDs!=null)&&(releaseIDs.length>0) || (iterationIDs!=null)&&(iterationIDs.length>0) || (userIDs!=null)&&(userIDs.length>0)))) {
			sql
					.append("SELECT DISTINCT r.id, i.closed, i.issue_id FROM issue AS i LEFT OUTER JOIN issue AS st ON st.parent_issue_id = i.id LEFT OUTER JOIN record AS r ON st.id = r.id");
		} else {
			sql
					.append("SELECT DISTINCT r.id, i.closed, i.issue_id FROM issue AS i LEFT OUTER JOIN record AS r ON r.id = i.id");
		}
		if (option==OPTION_RECURSE_SUBTASKS || (option==OPTION_CONSIDER_SUBTASK_ASSIGNMENTS && ((releaseIDs!=null)&&(releaseIDs.length>0) || (iterationIDs!=null)&&(iterationIDs.length>0) || (userIDs!=null)&&(userIDs.length>0)))) {
			sql.append(" LEFT OUTER JOIN record AS r2 ON st.parent_issue_id = r2.id");
		}
		if (option==OPTION_RECURSE_SUBTASKS) {
			sql.append(" WHERE r.deleted = 0 AND r2.deleted = 0");
		} else {
			if (!includeSubTasks && parentIssueID == null) {
				sql.append(" WHERE r.deleted = 0 AND i.parent_issue_id IS NULL");
			} else {
				sql.append(" WHERE r.deleted = 0");
			}
		}
		and = " AND ";
		if (excludeOldVerified) {
			sql.append(and);
			sql.append("(i.closed = 0 OR r.modified_date > ?)");
		}
		if (issueNumber != null) {
			sql.append(and);
			sql.append("(i.issue_id = ?)");
		}
		if (closed != null) {
			sql.append(and);
			sql.append("(i.closed = ?)");
		}
		if (parentIssueID != null) {
			sql.append(and);
			sql.append("(i.parent_issue_id = ?)");
		}
		
		int stringCandidatesCount = 0;
		if ((stringCandidates != null) && (stringCandidates.size() > 0)) {
			for (RecordID cid : stringCandidates) {
				if (cid != null) {
					stringCandidatesCount++;
				}
			}
			if (stringCandidatesCount > 0) {
				sql.append(and);
				sql.append("i.id IN (");
				and = "";
				for (RecordID cid : stringCandidates) {
					if (cid != null) {
						sql.append(and);
						sql.append("?");
						and = ",";
					}
				}
				sql.append(")");
				and = " AND ";
			}
		}
		
		int typesCount = 0;
		if ((types != null) && (types.length > 0)) {
			for (TrackerDataObject.Type t : types) {
				if (t != null) {
					typesCount++;
				}
			}
			if (typesCount > 0) {
				sql.append(and);
				sql.append("r.type IN (");
				and = "";
				for (TrackerDataObject.Type t : types) {
					if (t != null) {
						sql.append(and);
						sql.append("?");
						and = ",";
					}
				}
				sql.append(")");
				and = " AND ";
			}
		}
		
		int userCount = 0;
		if ((userIDs != null) && (userIDs.length > 0)) {
			for (RecordID rid : userIDs) {
				if (rid != null) {
					userCount++;
				}
			}
			if (userCount > 0) {
				if (option==OPTION_CONSIDER_SUBTASK_ASSIGNMENTS) {
					sql.append(and);
					sql.append("(i.id = st.parent_issue_id AND st.id = r2.id AND st.user_id IN (");
					and = "";
					for (RecordID rid : userIDs) {
						if (rid != null) {
							sql.append(and);
							sql.append("?");
							and = ",";
						}
					}
					sql.append("))");
					and = " AND ";
				} else {
					sql.append(and);
					sql.append("i.user_id IN (");
					and = "";
					for (RecordID rid : userIDs) {
						if (rid != null) {
							sql.append(and);
							sql.append("?");
							and = ",";
						}
					}
					sql.append(")");
					and = " AND ";
				}
			}
		}
		
		int iterationCount = 0;
		if ((iterationIDs != null) && (iterationIDs.length > 0)) {
			for (RecordID idd : iterationIDs) {
				if (idd != null) {
					iterationCount++;
				}
			}
			if (iterationCount > 0) {
				if (option==OPTION_CONSIDER_SUBTASK_ASSIGNMENTS) {
					sql.append(and);
					sql.append("(i.id = st.parent_issue_id AND st.id = r2.id AND st.iteration_id IN (");
					and = "";
					for (RecordID idd : iterationIDs) {
						if (idd != null) {
							sql.append(and);
							sql.append("?");
							and = ",";
						}
					}
					sql.append("))");
					and = " AND ";
				} else {
					sql.append(and);
					sql.append("i.iteration_id IN (");
					and = "";
					for (RecordID idd : iterationIDs) {
						if (idd != null) {
							sql.append(and);
							sql.append("?");
							and = ",";
						}
					}
					sql.append(")");
					and = " AND ";
				}
			}
		}
		
		int releaseCount = 0;
		if ((releaseIDs != null) && (releaseIDs.length > 0)) {
			for (RecordID idd : releaseIDs) {
				if (idd != null) {
					releaseCount++;
				}
			}
			if (releaseCount > 0) {
				if (option==OPTION_CONSIDER_SUBTASK_ASSIGNMENTS) {
					sql.append(and);
					sql.append("(i.id = st.parent_issue_id AND st.id = r2.id AND st.release_id IN (");
					and = "";
					for (RecordID idd : releaseIDs) {
						if (idd != null) {
							sql.append(and);
							sql.append("?");
							and = ",";
						}
					}
					sql.append("))");
					and = " AND ";
				} else {
					sql.append(and);
					sql.append("i.release_id IN (");
					and = "";
					for (RecordID idd : releaseIDs) {
						if (idd != null) {
							sql.append(and);
							sql.append("?");
							and = ",";
						}
					}
					sql.append(")");
					and = " AND ";
				}
			}
		}
		
		int stateCount = 0;
		if ((states != null) && (states.length > 0)) {
			for (String stat : states) {
				if (stat != null) {
					stateCount++;
				}
			}
			if (stateCount > 0) {
				sql.append(and);
				sql.append("i.state IN (");
				and = "";
				for (String stat : states) {
					if (stat != null) {
						sql.append(and);
						sql.append("?");
						and = ",";
					}
				}
				sql.append(")");
				and = " AND ";
			}
		}
		
		int priorityCount = 0;
		if ((priorities != null) && (priorities.length > 0)) {
			sql.append(and);
			sql.append("(");
			and = "";
			for (Importance priority : priorities) {
				if (priority != null) {
					priorityCount++;
				}
			}
			if (priorityCount > 0) {
				sql.append(and);
				sql.append("i.importance IN (");
				and = "";
				for (Importance priority : priorities) {
					if (priority != null) {
						sql.append(and);
						sql.append("?");
						and = ",";
					}
				}
				sql.append(")");
				sql.append(" OR ");
			}
			sql.append("i.importance IS NULL)");
			and = " AND ";
		}

		int urgencyCount = 0;
		if ((urgencies != null) && (urgencies.length > 0)) {
			sql.append(and);
			sql.append("(");
			and = "";
			for (Urgency urgency : urgencies) {
				if (urgency != null) {
					urgencyCount++;
				}
			}
			if (urgencyCount > 0) {
				and = "";
				for (Urgency urgency : urgencies) {
					if (urgency != null) {
						sql.append(and);
						sql
								.append("i.urgency BETWEEN ? AND ?");
						and = " OR ";
					}
				}
			}
			sql.append(" OR ");
			sql.append("i.urgency IS NULL)");
			and = " AND ";
		}
		
		int projectCount = 0;
		if ((projectIDs != null) && (projectIDs.length > 0)) {
			boolean searchNull = false;
			sql.append(and);
			sql.append("(");
			and = "";
			for (RecordID idd : projectIDs) {
				if (idd != null) {
					projectCount++;
				} else {
					searchNull = true;
				}
			}
			if (projectCount > 0) {
				sql.append(and);
				sql.append("i.project_id IN (");
				and = "";
				for (RecordID idd : projectIDs) {
					if (idd != null) {
						sql.append(and);
						sql.append("?");
						and = ",";
					}
				}
				sql.append(")");
				and = " OR ";
			}
			if (searchNull) {
				sql.append(and);
				sql.append("i.project_id IS NULL");
			}
			sql.append(")");
			and = " AND ";
		}
		
		sql.append(" ORDER BY i.closed ASC, i.issue_id ASC");

		PreparedStatement pstmt = db.prepareStatement(sql.toString());
		int index = 0;

		if (excludeOldVerified) {
			Calendar c = Calendar.getInstance();
			c.add(Calendar.DATE, (-1) * daysToShowOldIssues);
			pstmt.setObject(++index, new Timestamp(c.getTime().getTime()));
		}
		if (issueNumber != null) {
			pstmt.setInt(++index, issueNumber.getNumber());
		}
		if (closed != null) {
			pstmt.setBoolean(++index, closed.booleanValue());
		}
		if (parentIssueID != null) {
			pstmt.setInt(++index, parentIssueID.getNumber());
		}
		
		if (stringCandidatesCount > 0) {
			for (RecordID cid : stringCandidates) {
				if (cid != null) {
					pstmt.setInt(++index, cid.getID());
				}
			}
		}
		
		if (typesCount > 0) {
			for (TrackerDataObject.Type t : types) {
				if (t != null) {
					pstmt.setString(++index, t.typeString());
				}
			}
		}
		
		if (userCount > 0) {
			for (RecordID rid : userIDs) {
				if (rid != null) {
					pstmt.setInt(++index, rid.getID());
				}
			}
		}

		if (iterationCount > 0) {
			for (RecordID idd : iterationIDs) {
				if (idd != null) {
					pstmt.setInt(++index, idd.getID());
				}
			}
		}

		if (releaseCount > 0) {
			for (RecordID idd : releaseIDs) {
				if (idd != null) {
					pstmt.setInt(++index, idd.getID());
				}
			}
		}

		if (stateCount > 0) {
			for (String stat : states) {
				if (stat != null) {
					pstmt.setString(++index, stat);
				}
			}
		}

		if (priorityCount > 0) {
			for (Importance priority : priorities) {
				if (priority != null) {
					pstmt.setInt(++index, priority.intValue());
				}
			}
		}

		if (urgencyCount > 0) {
			for (Urgency urgency : urgencies) {
				if (urgency != null) {
					pstmt.setDate(++index, new java.sql.Date(urgency
							.getMinDate().getTime()));
					pstmt.setDate(++index, new java.sql.Date(urgency.getDate()
							.getTime()));
				}
			}
		}
		
		if (projectCount > 0) {
			for (RecordID idd : projectIDs) {
				if (idd != null) {
					pstmt.setInt(++index, idd.getID());
				}
			}
		}

		ResultSet rs = db.executeQuery(pstmt);
		Set<RecordID> recordList = new LinkedHashSet<RecordID>();
		while (rs.next()) {
			recordList.add(RecordID.getInstance(rs.getInt("id")));
		}
		
		// When recursing subtasks, also add the subtasks of the matching issues.
		if (recurseSubTasks && option == null) {
			recordList.addAll(findIssues(db, issueSearch, OPTION_RECURSE_SUBTASKS));
		}
		
		// If we are considering assignments to users or iterations
		// then we have to take subtask assignments into account as well.
		if (option==null && !includeSubTasks && (((userIDs!=null)&&(userIDs.length>0)) || ((iterationIDs!=null)&&(iterationIDs.length>0)))) {
			recordList.addAll(findIssues(db, issueSearch, OPTION_CONSIDER_SUBTASK_ASSIGNMENTS));
		}

		return new ArrayList<RecordID>(recordList);
	}

	private List<RecordID> findIterations(DatabaseResourceProvider db,
			IterationSearch iterationSearch) throws SQLException {
		String sql = "SELECT r.id FROM iteration AS i LEFT OUTER JOIN record AS r ON i.id = r.id WHERE r.deleted = 0";
		String and = " AND ";
		if (iterationSearch.getStartDate() != null
				&& iterationSearch.getEndDate() != null) {
			sql += and
					+ "((? >= i.start_date AND ? <= i.end_date) OR (? >= i.start_date AND ? <= i.end_date) OR (? <= i.start_date AND ? >= i.end_date))";
		}
		if (iterationSearch.getReleaseID() != null) {
			sql += and + "(i.release_id = ?)";
		}
		if (iterationSearch.getExcludeFinished()) {
			sql += and + "(i.finished = ?)";
		}
		sql += " ORDER BY i.start_date DESC";

		PreparedStatement pstmt = db.prepareStatement(sql);
		int index = 0;

		if (iterationSearch.getStartDate() != null
				&& iterationSearch.getEndDate() != null) {
			pstmt.setDate(++index, toSqlDate(iterationSearch.getStartDate()));
			pstmt.setDate(++index, toSqlDate(iterationSearch.getStartDate()));
			pstmt.setDate(++index, toSqlDate(iterationSearch.getEndDate()));
			pstmt.setDate(++index, toSqlDate(iterationSearch.getEndDate()));
			pstmt.setDate(++index, toSqlDate(iterationSearch.getStartDate()));
			pstmt.setDate(++index, toSqlDate(iterationSearch.getEndDate()));
		}
		if (iterationSearch.getReleaseID() != null) {
			pstmt.setInt(++index, iterationSearch.getReleaseID().getID());
		}
		if (iterationSearch.getExcludeFinished()) {
			pstmt.setBoolean(++index, false);
		}

		ResultSet rs = db.executeQuery(pstmt);
		ArrayList<RecordID> recordList = new ArrayList<RecordID>();
		while (rs.next()) {
			recordList.add(RecordID.getInstance(rs.getInt("id")));
		}
		return recordList;
	}

	private List<RecordID> findIterationStats(DatabaseResourceProvider db,
			IterationStatsSearch iterationStatsSearch) throws SQLException {
		String sql = "SELECT r.id, i.date FROM iteration_stats AS i LEFT OUTER JOIN record AS r ON i.id = r.id WHERE r.deleted = 0";
		String and = " AND ";
		if (iterationStatsSearch.getIterationID() != null) {
			sql += and + "(i.iteration_id = ?)";
		}
		if (iterationStatsSearch.getDate() != null) {
			sql += and + "(i.date = ?)";
		}
		sql += " ORDER BY date ASC";

		PreparedStatement pstmt = db.prepareStatement(sql);
		int index = 0;

		if (iterationStatsSearch.getIterationID() != null) {
			pstmt.setInt(++index, iterationStatsSearch.getIterationID()
					.getNumber());
		}
		if (iterationStatsSearch.getDate() != null) {
			pstmt.setDate(++index, toSqlDate(iterationStatsSearch
					.getDate()));
		}

		ResultSet rs = db.executeQuery(pstmt);
		ArrayList<RecordID> recordList = new ArrayList<RecordID>();
		while (rs.next()) {
			recordList.add(RecordID.getInstance(rs.getInt("id")));
		}
		return recordList;
	}

}
