package syrelor.server.persistence;

import syrelor.data.TrackerDataObject;
import syrelor.data.access.Permission;
import syrelor.data.id.RecordID;
import syrelor.data.record.Importance;
import syrelor.data.record.Urgency;
import syrelor.data.search.MessageTemplateSearch;
import syrelor.data.search.NotificationSearch;
import syrelor.data.search.ProjectSearch;
import syrelor.data.search.QuerySearch;
import syrelor.data.search.ReleaseSearch;
import syrelor.data.search.RoleSearch;
import syrelor.data.search.TemplateSearch;
import syrelor.data.search.UserSearch;
import syrelor.data.search.UserStatusSearch;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public abstract class GenericSQLDatabase extends TrackerPersistenceDefault {

	private String delimiterLeft = "";

	private String delimiterRight = "";

	private int daysToShowOldIssues = 7;

	private List<RecordID> findNotifications(DatabaseResourceProvider db,
			NotificationSearch notificationSearch) throws SQLException {

		Boolean sent = notificationSearch.getSent();

		StringBuffer sql = new StringBuffer("SELECT r.id FROM notification AS n LEFT OUTER JOIN record AS r ON n.id = r.id WHERE r.deleted = 0");

		String separator = " AND ";
		if (sent != null) {
			sql.append(separator + "(n.sent = ?)");
		}

		PreparedStatement statement = db.prepareStatement(sql.toString());

		int parameter = 0;

		if (sent != null) {
			parameter++;
			statement.setBoolean(parameter, sent);
		}

		ResultSet result = db.executeQuery(statement);

		ArrayList<RecordID> recordList = new ArrayList<RecordID>();
		while (result.next()) {
			RecordID recordID = RecordID.getInstance(result.getInt("id"));
			recordList.add(recordID);
		}

		return recordList;
	}

	private List<RecordID> findProjects(DatabaseResourceProvider db,
			ProjectSearch projectSearch) throws SQLException {

		StringBuffer sql = new StringBuffer("SELECT r.id FROM project AS p LEFT OUTER JOIN record AS r ON p.id = r.id WHERE r.deleted = 0");

		boolean excludeOldVerified = projectSearch.getExcludeOldVerified();
		String[] states = (projectSearch.getStates() != null) ?
				 (String[]) projectSearch.getStates().toArray(new String[projectSearch.getStates().size()]) : null;
		TrackerDataObject.Type[] types = (projectSearch.getTypes() != null) ?
				(TrackerDataObject.Type[]) projectSearch.getTypes().toArray(new TrackerDataObject.Type[projectSearch.getTypes().size()]) : null;
		RecordID[] userIDs = (projectSearch.getUsers() != null) ?
				(RecordID[]) projectSearch.getUsers().toArray(new RecordID[projectSearch.getUsers().size()]) : null;
		Importance[] priorities = (projectSearch.getPriorities() != null) ?
				(Importance[]) projectSearch.getPriorities().toArray(new Importance[projectSearch.getPriorities().size()]) : null;
		Urgency[] urgencies = (projectSearch.getUrgencies() != null) ?
				(Urgency[]) projectSearch.getUrgencies().toArray(new Urgency[projectSearch.getUrgencies().size()]) : null;

		String separator = " AND ";

		if (projectSearch.isRootOnly()) {
			if (projectSearch.getParentProjectID() == null) {
				sql.append(separator + "(p.parent_project_id IS NULL)");
			}
		}
		if (projectSearch.getParentProjectID() != null) {
			sql.append(separator + "(p.parent_project_id = ?)");
		}

		if(excludeOldVerified) {
			sql.append(separator);
			sql.append("(p.closed = 0 OR r.modified_date > ?)");
		}

		int counter = 0;

		if (states != null && states.length > 0) {
			for (String state : states) {
				if (state != null) {
					counter++;
				}
			}

			if (counter > 0) {
				sql.append(separator);
				sql.append("p.state IN (");

				separator = "";
				for (String state : states) {
					if (state != null) {
						sql.append(separator);
						sql.append("?");

						separator = ",";
					}
				}

				sql.append(")");
				separator = " AND ";
			}
		}

		if (types != null && types.length > 0) {
			counter = 0;
			for (TrackerDataObject.Type type : types) {
				if (type != null) {
					counter++;
				}
			}

			if (counter > 0) {
				sql.append(separator);
				sql.append("r.type IN (");

				separator = "";
				for (TrackerDataObject.Type type : types) {
					if (type != null) {
						sql.append(separator);
						sql.append("?");

						separator = ",";
					}
				}

				sql.append(")");
				separator = " AND ";
			}
		}

		int idCounter = 0;
		if (userIDs != null && userIDs.length > 0) {
			for (RecordID id : userIDs) {
				if (id != null) {
					idCounter++;
				}
			}

			if (idCounter > 0) {
				sql.append(separator);
				sql.append("p.user_id IN (");

				separator = "";
				for (RecordID id : userIDs) {
					if (id != null) {
						sql.append(separator);
						sql.append("?");

						separator = ",";
					}
				}

				sql.append(")");
				separator = " AND ";
			}
		}

		int priorityCounter = 0;
		if (priorities != null && priorities.length > 0) {

			sql.append(separator);

			sql.append("(");
			separator = "";

			for (Importance priority : priorities) {
				if (priority != null) {
					priorityCounter++;
				}
			}

			if (priorityCounter > 0) {
				sql.append(separator);
				sql.append("p.priority IN (");

				separator = "";
				for (Importance priority : priorities) {
					if (priority != null) {
						sql.append(separator);
						sql.append("?");

						separator = ",";
					}
				}

				sql.append(")");
				sql.append(" OR ");
			}
			sql.append("p.priority IS NULL)");
			separator = " AND ";
		}

		int urgencyCounter = 0;
		if (urgencies != null && urgencies.length > 0) {

			sql.append(separator);

			sql.append("(");
			separator = "";

			for (Urgency urgency : urgencies) {
				if (urgency != null) {
					urgencyCounter++;
				}
			}

			if (urgencyCounter > 0) {
				for (Urgency urgency : urgencies) {
					if (urgency != null) {
						sql.append(separator);
						sql.append("p.due_date BETWEEN ? AND ?");

						separator = " OR ";
					}
				}
			}

			sql.append(" OR ");
			sql.append("p.due_date IS NULL)");

			separator = " AND ";
		}

		PreparedStatement statement = db.prepareStatement(sql.toString());

		int parameter = 0;

		if (projectSearch.getParentProjectID() != null) {
			parameter++;
			statement.setInt(parameter, projectSearch.getParentProjectID().getID());
		}

		if(excludeOldVerified) {
			Calendar calendar = Calendar.getInstance();
			calendar.add(Calendar.DATE, -daysToShowOldIssues);
			parameter++;
			statement.setObject(parameter, new Timestamp(calendar.getTime().getTime()));
		}

		if (states != null && states.length > 0) {
			for (String state : states) {
				parameter++;
				statement.setString(parameter, state);
			}
		}

		if (types != null && types.length > 0) {
			for (TrackerDataObject.Type type : types) {
				parameter++;
				statement.setString(parameter, type.typeString());
			}
		}

		if (idCounter > 0) {
			for (RecordID id : userIDs) {
				if (id != null) {
					parameter++;
					statement.setInt(parameter, id.getID());
				}
			}
		}

		if (priorityCounter > 0) {

			for (Importance priority : priorities) {
				if (priority != null) {
					parameter++;
					statement.setInt(parameter, priority.intValue());
				}
			}
		}

		if (urgencyCounter > 0) {
			for (Urgency urgency : urgencies) {
				if (urgency != null) {
					parameter++;
					statement.setDate(parameter, new java.sql.Date(urgency.getMinDate().getTime()));
					parameter++;
					statement.setDate(parameter, new java.sql.Date(urgency.getDate().getTime()));
				}
			}
		}

		ResultSet result = db.executeQuery(statement);

		ArrayList<RecordID> recordList = new ArrayList<RecordID>();
		while (result.next()) {
			RecordID recordID = RecordID.getInstance(result.getInt("id"));
			recordList.add(recordID);
		}

		if (projectSearch.getParentProjectID() != null && !projectSearch.isRootOnly()) {

			List<RecordID> childProjects = findSubProjects(db, projectSearch, recordList);

			recordList.addAll(childProjects);
		}

		return recordList;
	}

	private List<RecordID> findSubProjects(DatabaseResourceProvider db,  ProjectSearch projectSearch, List<RecordID> parentProjects) throws SQLException {

		StringBuffer sql = new StringBuffer("SELECT r.id, r.type, r.created_date, p.state, p.closed, p.user_id, p.priority, p.due_date FROM project AS p LEFT OUTER JOIN record AS r ON p.id = r.id WHERE r.deleted = 0");

		if (parentProjects == null || parentProjects.size() == 0) {
			return new ArrayList<RecordID>();
		}

		String separator = " AND ";

		if (parentProjects != null && parentProjects.size() > 0) {
			sql.append(separator);

			sql.append("(");
			separator = "";

			sql.append(separator);
			sql.append("p.parent_project_id IN (");

			separator = "";
			for (RecordID id : parentProjects) {
				sql.append(separator);
				sql.append("?");
				separator = ",";
			}

			sql.append(")");

			sql.append(")");
			separator = " AND ";
		}

		PreparedStatement statement = db.prepareStatement(sql.toString());

		int parameter = 0;

		for (RecordID id : parentProjects) {
			parameter++;
			statement.setInt(parameter, id.getID());
		}

		ResultSet result = db.executeQuery(statement);

		ArrayList<RecordID> nextLevelRecordList = new ArrayList<RecordID>();
		ArrayList<RecordID> recordList = new ArrayList<RecordID>();
		List<RecordID> users = projectSearch.getUsers();
		List<Urgency> urgencies = projectSearch.getUrgencies();
		List<Importance> priorities = projectSearch.getPriorities();
		List<String> states = projectSearch.getStates();
		List<TrackerDataObject.Type> types = projectSearch.getTypes();

		// Sub-projects are filtered here in memory rather than in SQL
		while (result.next()) {
			RecordID recordID = RecordID.getInstance(result.getInt("id"));

			boolean match = true;

			if (match && projectSearch.getExcludeOldVerified()) {
				Date createdDate = result.getDate("created_date");
				boolean closed = result.getBoolean("closed");

				Calendar calendar = Calendar.getInstance();
				calendar.add(Calendar.DATE, -daysToShowOldIssues);

				if (closed && createdDate.before(calendar.getTime())) // Old closed
					match = false;
			}

			// Required PRIORITY
			if (match && priorities != null && priorities.size() > 0) {
				Number priority = (Number) result.getObject("priority");
				if (priority != null && !priorities.contains(Importance.lookupImportance(priority.intValue())))
					match = false;
			}

			// Required Project STATE
			if (match && projectSearch.getStates() != null && projectSearch.getStates().size() > 0) {
				String state = result.getString("state");
				if (state != null && !states.contains(state)) {
					match = false;
				}
			}

			// Required Object TYPE
			if (match && projectSearch.getTypes() != null && projectSearch.getTypes().size() > 0) {
				TrackerDataObject.Type type = TrackerDataObject.Type.lookupType(result.getString("type"));
				if (type != null && !types.contains(type))
					match = false;
			}

			// Required Project USER
			if (match && projectSearch.getUsers() != null && projectSearch.getUsers().size() > 0) {
				Number userID = (Number) result.getObject("user_id");
				if (userID != null && !users.contains(new RecordID(userID.intValue())))
					match = false;
			}

			if (match) {
				recordList.add(recordID);
			}

			nextLevelRecordList.add(recordID);
		}

		if (nextLevelRecordList.size() > 0) {
			List<RecordID> childProjects = findSubProjects(db, projectSearch, nextLevelRecordList);
			recordList.addAll(childProjects);
		}

		return recordList;
	}

	private List<RecordID> findMessageTemplates(DatabaseResourceProvider db,
			MessageTemplateSearch messageTemplateSearch) throws SQLException {

		String sql = "SELECT r.id FROM message_template AS t LEFT OUTER JOIN record AS r ON t.id = r.id WHERE r.deleted = 0";

		PreparedStatement statement = db.prepareStatement(sql.toString());

		ResultSet result = db.executeQuery(statement);

		ArrayList<RecordID> recordList = new ArrayList<RecordID>();
		while (result.next()) {
			RecordID recordID = RecordID.getInstance(result.getInt("id"));
			recordList.add(recordID);
		}

		return recordList;
	}

	private List<RecordID> findTemplates(DatabaseResourceProvider db,
			TemplateSearch templateSearch) throws SQLException {

		String sql = "SELECT r.id FROM template AS t LEFT OUTER JOIN record AS r ON t.id = r.id WHERE r.deleted = 0";

		PreparedStatement statement = db.prepareStatement(sql.toString());

		ResultSet result = db.executeQuery(statement);

		ArrayList<RecordID> recordList = new ArrayList<RecordID>();
		while (result.next()) {
			RecordID recordID = RecordID.getInstance(result.getInt("id"));
			recordList.add(recordID);
		}

		return recordList;
	}

	private List<RecordID> findReleases(DatabaseResourceProvider db,
			ReleaseSearch releaseSearch) throws SQLException {

		String sql = "SELECT r.id FROM " + delimiterLeft + "release" + delimiterRight + " AS p LEFT OUTER JOIN record AS r ON p.id = r.id WHERE r.deleted = 0";

		String separator = " AND ";

		if (releaseSearch.getProjectID() != null) {
			sql += separator + "(p.project_id = ?)";
		}
		if (releaseSearch.getExcludeReleased()) {
			sql += separator + "(p.release_date IS NULL)"; // Only not yet released
		}

		String sql1 = sql + separator + "(p.planned_date IS NULL AND p.release_date IS NULL)"; // Unplanned
		String sql2 = sql + separator + "(p.planned_date IS NOT NULL AND p.release_date IS NULL) ORDER BY p.planned_date DESC"; // Planned
		String sql3 = sql + separator + "(p.release_date IS NOT NULL) ORDER BY p.release_date DESC"; // Released

		PreparedStatement[] statements = { db.prepareStatement(sql1), db.prepareStatement(sql2), db.prepareStatement(sql3) };

		ArrayList<RecordID> recordList = new ArrayList<RecordID>();

		for (PreparedStatement statement : statements) {

			int parameter = 0;

			if (releaseSearch.getProjectID() != null) {
				parameter++;
				statement.setInt(parameter, releaseSearch.getProjectID().getID());
			}

			ResultSet result = db.executeQuery(statement);

			while (result.next()) {
				RecordID recordID = RecordID.getInstance(result.getInt("id"));
				recordList.add(recordID);
			}
		}

		return recordList;
	}

	private List<RecordID> findUsers(DatabaseResourceProvider db,
			UserSearch userSearch) throws SQLException {

		List<RecordID> roles = userSearch.getRoles();
		Boolean onlyEnabled = userSearch.getByEnabled();

		StringBuffer sql = new StringBuffer("SELECT r.id FROM " + delimiterLeft + "user" + delimiterRight + " AS u LEFT OUTER JOIN record AS r ON u.id = r.id WHERE r.deleted = 0");

		String separator = " AND ";

		if (userSearch.getUsername() != null) {
			sql.append(separator + "(u.username LIKE ?)");
		}

		if (roles != null && roles.size() > 0) {

			sql.append(separator);

			sql.append("(");
			separator = "";

			for(RecordID roleID : roles) {
				sql.append(separator);
				sql.append("u.roles LIKE ?");

				separator = " OR ";
			}

			sql.append(")");
			separator = " AND ";
		}

		if (onlyEnabled != null) {
			sql.append(separator + "(u.enabled = ?)");
		}

		PreparedStatement statement = db.prepareStatement(sql.toString());

		int parameter = 0;

		if (userSearch.getUsername() != null) {
			parameter++;
			statement.setString(parameter, userSearch.getUsername());
		}

		if (roles != null && roles.size() > 0) {
			for(RecordID roleID : roles) {
				parameter++;
				statement.setString(parameter, "%" + roleID.getID() + "%");
			}
		}

		if (onlyEnabled != null) {
			parameter++;
			statement.setBoolean(parameter, onlyEnabled);
		}

		ResultSet result = db.executeQuery(statement);

		ArrayList<RecordID> recordList = new ArrayList<RecordID>();
		while (result.next()) {
			RecordID recordID = RecordID.getInstance(result.getInt("id"));
			recordList.add(recordID);
		}

		return recordList;
	}

	private List<RecordID> findUserStatus(DatabaseResourceProvider db,
			UserStatusSearch userStatusSearch) throws SQLException {

		String sql = "SELECT r.id FROM user_status AS u LEFT OUTER JOIN record AS r ON u.id = r.id WHERE r.deleted = 0";

		String separator = " AND ";

		if (userStatusSearch.getUserID() != null) {
			sql += separator + "(u.user_id = ?)";
		}

		PreparedStatement statement = db.prepareStatement(sql.toString());

		int parameter = 0;

		if (userStatusSearch.getUserID() != null) {
			parameter++;
			statement.setInt(parameter, userStatusSearch.getUserID().getNumber());
		}

		ResultSet result = db.executeQuery(statement);

		ArrayList<RecordID> recordList = new ArrayList<RecordID>();
		while (result.next()) {
			RecordID recordID = RecordID.getInstance(result.getInt("id"));
			recordList.add(recordID);
		}

		return recordList;
	}

	private List<RecordID> findRoles(DatabaseResourceProvider db,
			RoleSearch roleSearch) throws SQLException {

		String name = roleSearch.getName();
		List<Permission> permissions = roleSearch.getPermissions();

		StringBuffer sql = new StringBuffer("SELECT r.id FROM role AS u LEFT OUTER JOIN record AS r ON u.id = r.id WHERE r.deleted = 0");

		String separator = " AND ";

		if (name != null) {
			sql.append(separator + "(r.name LIKE ?)");
		}

		if (permissions != null && permissions.size() > 0) {

			sql.append(separator);

			sql.append("(");
			separator = "";

			for(Permission permission : permissions) {
				sql.append(separator);
				sql.append("u.permissions LIKE ?");

				separator = " OR ";
			}

			sql.append(")");
			separator = " AND ";
		}

		PreparedStatement statement = db.prepareStatement(sql.toString());

		int parameter = 0;

		if (name != null) {
			parameter++;
			statement.setString(parameter, name);
		}

		if (permissions != null && permissions.size() > 0) {
			for(Permission permission : permissions) {
				parameter++;
				statement.setString(parameter, "%" +  permission.permissionString() + "%");
			}
		}

		ResultSet result = db.executeQuery(statement);

		ArrayList<RecordID> recordList = new ArrayList<RecordID>();
		while (result.next()) {
			RecordID recordID = RecordID.getInstance(result.getInt("id"));
			recordList.add(recordID);
		}

		return recordList;
	}

	private List<RecordID> findQueries(DatabaseResourceProvider db,
			QuerySearch querySearch) throws SQLException {

		String sql = "SELECT r.id FROM query AS q LEFT OUTER JOIN record AS r ON q.id = r.id WHERE r.deleted = 0 AND q.user_id = ?";

		PreparedStatement statement = db.prepareStatement(sql.toString());

		statement.setInt(1, querySearch.getUserID().getID());

		ResultSet result = db.executeQuery(statement);

		ArrayList<RecordID> recordList = new ArrayList<RecordID>();
		while (result.next()) {
			RecordID recordID = RecordID.getInstance(result.getInt("id"));
			recordList.add(recordID);
		}

		return recordList;
	}
}
