/*
 * Logs in once for the class to a new HSQL database under its own settings profile, then tests the
 * tray session's timer. Stopping the timer should write one Time record for the issue and user,
 * and starting it on a second issue should write the running issue's time. backdate moves the
 * start back so that elapsed minutes exist without waiting.
 */
package syrelor.client.view.tray;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import syrelor.client.controller.LocalSettings;
import syrelor.client.controller.TrackerSession;
import syrelor.data.id.RecordID;
import syrelor.data.record.Story;
import syrelor.data.record.Time;
import syrelor.data.search.TimeSearch;

public class TrackerTraySessionTest {

	@TempDir
	static Path dir;

	/**
	 * Both tests share this logged-in session and its database; each creates its own issues, so
	 * their time logs stay apart.
	 */
	static TrackerSession session;

	@BeforeAll
	static void login() throws Exception {
		// The profile is chosen first so that the access class and database file below are stored
		// in that profile.
		LocalSettings.setProfile("tray-session-test");
		LocalSettings.put(LocalSettings.Setting.ACCESS_CLASS, "syrelor.persistence.hsqldb.TrackerHSQLDatabaseFactory");
		LocalSettings.put(LocalSettings.Setting.getInstance("HSQL_db_filename"), dir.resolve("db").toString());
		session = TrackerSession.createInstance(false);
		assertTrue(session.login("admin", "admin".toCharArray()));
	}

	private static RecordID issue(String name) {
		// New issues are created as stories in the name of the first state that the session
		// returns for the Story type.
		String state = session.getRecord(session.getFirstState(Story.TYPE)).getName();
		return session.createIssue(name, "", Story.TYPE, state, session.getCurrentUserID(), null, null, null, null, null, null, null, null, null, null);
	}

	private static List<RecordID> timeLogs(RecordID issueID) {
		TimeSearch search = new TimeSearch();
		search.setIssues(List.of(issueID));
		return session.getTimeList(search);
	}

	/** Pretends the running timer was started the given minutes earlier. */
	private static void backdate(TrackerTraySession traySession, int minutes) {
		// timerStart is written directly, which the shared package allows; 60000L keeps the
		// product a long, so 25 minutes moves the start back 1,500,000 ms.
		traySession.timerStart = new Date(traySession.timerStart.getTime() - minutes * 60000L);
	}

	@Test
	public void stoppingTheTimerLogsTheElapsedMinutesToTheIssueForTheUser() {
		RecordID issueID = issue("Timed issue");
		// TrackerTraySession is obtained through getInstance, so both tests work on the same
		// instance.
		TrackerTraySession traySession = TrackerTraySession.getInstance();
		traySession.startTimer(issueID);
		assertEquals(issueID, traySession.getTimerIssue());
		backdate(traySession, 25);
		traySession.stopTimer();

		assertFalse(traySession.isTimerActive());
		List<RecordID> times = timeLogs(issueID);
		assertEquals(1, times.size());
		Time time = (Time) session.getRecord(times.get(0));
		assertEquals(issueID, time.getIssueID());
		assertEquals(session.getCurrentUserID(), time.getCreatedBy());
		// 25 minutes, one more if a clock minute turned while the test ran
		assertTrue(time.getElapsed() == 25 || time.getElapsed() == 26, "elapsed " + time.getElapsed());
	}

	@Test
	public void startingTheTimerOnAnotherIssueLogsTheRunningOne() {
		RecordID first = issue("First");
		RecordID second = issue("Second");
		TrackerTraySession traySession = TrackerTraySession.getInstance();
		traySession.startTimer(first);
		backdate(traySession, 10);
		traySession.startTimer(second);

		assertEquals(second, traySession.getTimerIssue());
		// Starting the timer on the second issue must have logged one Time for the first.
		assertEquals(1, timeLogs(first).size());
		// Deleting the issue being timed is expected to stop the timer.
		traySession.deleteRecord(second);
		assertFalse(traySession.isTimerActive());
	}
}
