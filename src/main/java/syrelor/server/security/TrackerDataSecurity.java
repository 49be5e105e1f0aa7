package syrelor.server.security;

import syrelor.data.access.Permission;
import syrelor.data.record.Record;
import syrelor.data.record.User;
import syrelor.data.search.RecordSearch;
import syrelor.server.persistence.TrackerPersistence;

import java.net.ConnectException;

/**
 * SyreLor simple tasks and issue tracking program.
 * Decides what a user may read, create, save, delete and search, and strips what he may not see or change.
 */
public interface TrackerDataSecurity {
	public void setLoader(TrackerPersistence loader);

	public boolean hasPermission(Permission permission, User user);

	public Record sanitizeRecord(Record update, User user) throws ConnectException, IllegalAccessException;

	public void setRecordFieldAccess(Record record, User user) throws IllegalAccessException;

	public boolean canCreateRecord(Record record, User user);

	public boolean canSaveRecord(Record record, User user);

	public boolean canDeleteRecord(Record record, User user);

	public boolean canExecuteRecordSearch(RecordSearch recordSearch, User user);
}
