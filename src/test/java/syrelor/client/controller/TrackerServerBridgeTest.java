/*
 * Drives a TrackerSession over a TrackerServerBridge and checks the view events it fires. Every
 * event from the session's messenger goes into one list, and events(Class) filters that list by
 * type, keeping firing order. The first test runs against a new local HSQL database in a temporary
 * directory and checks save events and record caching. The second uses a data access whose every
 * call throws, and checks how a failed save is reported.
 */
package syrelor.client.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import syrelor.client.view.message.GlobalViewEvents;
import syrelor.client.view.message.RecordEvents;
import syrelor.client.view.message.ViewEvent;
import syrelor.data.access.TrackerDataAccess;
import syrelor.data.id.RecordID;
import syrelor.data.record.Query;
import syrelor.data.search.IssueSearch;
import syrelor.persistence.hsqldb.TrackerHSQLDatabaseFactory;
import syrelor.server.controller.TrackerLocalAccess;
import syrelor.server.persistence.TrackerPersistenceParameters;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.ConnectException;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class TrackerServerBridgeTest {

	/**
	 * JUnit creates a new test instance for each test method by default, so this list starts empty
	 * in each test.
	 */
	private List<ViewEvent> events = new ArrayList<ViewEvent>();

	private TrackerSession session(TrackerDataAccess access) throws Exception {
		TrackerSession session = new TrackerSession(new TrackerServerBridge(access));
		session.getSessionViewMessenger().addViewListener(events::add);
		return session;
	}

	/**
	 * Returns the captured events of one type in the order they were fired, cast to that type.
	 */
	private <T> List<T> events(Class<T> type) {
		List<T> list = new ArrayList<T>();
		for (ViewEvent event : events) if (type.isInstance(event)) list.add(type.cast(event));
		return list;
	}

	@Test
	public void savedRecordFiresSavedAndCreatedAndLoadsComeFromTheCacheUntilRefreshed(@TempDir File dir) throws Exception {
		TrackerPersistenceParameters parameters = new TrackerPersistenceParameters();
		parameters.setPersistenceKey(TrackerHSQLDatabaseFactory.class);
		parameters.setPersistenceParameter(TrackerHSQLDatabaseFactory.PARAM_DBFILENAME, new File(dir, "db").getPath());
		TrackerLocalAccess access = new TrackerLocalAccess(true, parameters);
		try {
			TrackerSession session = session(access);
			assertTrue(session.login("admin", "admin".toCharArray()));
			RecordID id = session.createQuery("Open issues", new IssueSearch());

			RecordEvents.SavedRecordEvent saved = events(RecordEvents.SavedRecordEvent.class).get(0);
			// The saved event is expected to carry the record as it was sent, still without an ID,
			// while recordID holds the ID the store gave it.
			assertNull(saved.record.getID());
			assertEquals(id, saved.recordID);
			assertEquals("Open issues", events(RecordEvents.CreateRecordEvent.class).get(0).record.getName());
			assertEquals("Open issues", session.getQuery(id).getName());

			// Renaming through the access directly bypasses the session, so the session still
			// answers from its cached copy with the old name.
			Query changed = (Query) access.load(id);
			changed.setName("Changed elsewhere");
			access.save(changed);
			assertEquals("Open issues", session.getQuery(id).getName());

			// Clearing the record is expected to make the session reload it and fire a
			// LoadedRecordEvent carrying the name stored elsewhere.
			session.clearRecord(id);
			List<RecordEvents.LoadedRecordEvent> loaded = events(RecordEvents.LoadedRecordEvent.class);
			assertEquals("Changed elsewhere", loaded.get(loaded.size() - 1).record.getName());
			assertEquals("Changed elsewhere", session.getQuery(id).getName());
		} finally {
			access.close();
		}
	}

	@Test
	public void failedSaveReportsAnErrorAndNoSavedEvent() throws Exception {
		// The proxy's handler throws the same ConnectException for every method, so any call the
		// bridge makes fails.
		TrackerSession session = session((TrackerDataAccess) Proxy.newProxyInstance(getClass().getClassLoader(),
			new Class[] {TrackerDataAccess.class}, (proxy, method, args) -> {
				throw new ConnectException("server unreachable");
			}));
		Query query = new Query();
		// The save must surface as a RuntimeException, fire no saved event, report the exception's
		// message in an ErrorMessageEvent and fire exactly one WriteDataFinishEvent.
		assertThrows(RuntimeException.class, () -> session.saveRecord(query));

		assertTrue(events(RecordEvents.SavedRecordEvent.class).isEmpty());
		assertEquals("server unreachable", events(RecordEvents.ErrorMessageEvent.class).get(0).message);
		assertEquals(1, events(GlobalViewEvents.WriteDataFinishEvent.class).size());
	}
}
