/*
 * Builds a report over four new issues grouped by project with only the issue count, renders it as
 * a table of strings and checks the exact rows. A real session on an HSQL file in a temporary
 * folder supplies the data loader that both ReportDataGenerator and ReportDataRenderer read. The
 * generator is configured through its setters, and runReport comes after them. Running the same
 * generator again with the stop date moved to now must give the same table.
 */
package syrelor.data.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import syrelor.client.controller.LocalSettings;
import syrelor.client.controller.TrackerSession;
import syrelor.data.id.RecordID;
import syrelor.data.record.Inquiry.Grouping;
import syrelor.data.record.Inquiry.InquiryData;
import syrelor.data.record.Project;
import syrelor.data.record.Story;

public class ReportDataRendererTest {

	@TempDir
	static Path dir;

	@Test
	public void projectGroupingListsProjectsByNameWithTheirIssueCountsAndUnknownLast() throws Exception {
		// The profile and both settings are written before TrackerSession.createInstance, pointing
		// the session at the HSQL access and at a database file inside the temporary folder.
		LocalSettings.setProfile("report-renderer-test");
		LocalSettings.put(LocalSettings.Setting.ACCESS_CLASS, "syrelor.persistence.hsqldb.TrackerHSQLDatabaseFactory");
		LocalSettings.put(LocalSettings.Setting.getInstance("HSQL_db_filename"), dir.resolve("db").toString());
		TrackerSession session = TrackerSession.createInstance(false);
		assertTrue(session.login("admin", "admin".toCharArray()));

		// The first state of each record type gives the projects and the issues a valid state
		// name.
		String projectState = session.getRecord(session.getFirstState(Project.TYPE)).getName();
		String state = session.getRecord(session.getFirstState(Story.TYPE)).getName();
		// Beta is created before Alpha, so the expected Alpha-then-Beta order can only come from
		// sorting by name.
		RecordID beta = session.createProject("Beta", "", null, projectState, false, null, null, null, Project.TYPE, null, null);
		RecordID alpha = session.createProject("Alpha", "", null, projectState, false, null, null, null, Project.TYPE, null, null);
		// created so that the keys come unsorted: Beta, no project, Alpha
		List<RecordID> issues = List.of(
				session.createIssue("b1", "", Story.TYPE, state, null, beta, null, null, null, null, null, null, null, null, null),
				session.createIssue("none", "", Story.TYPE, state, null, null, null, null, null, null, null, null, null, null, null),
				session.createIssue("b2", "", Story.TYPE, state, null, beta, null, null, null, null, null, null, null, null, null),
				session.createIssue("a1", "", Story.TYPE, state, null, alpha, null, null, null, null, null, null, null, null, null));

		ReportDataGenerator generator = new ReportDataGenerator(session.getDataLoader());
		generator.setGroupings(List.of(Grouping.PROJECT));
		generator.setInquiryData(List.of(InquiryData.ISSUE_COUNT));
		generator.setIssueSet(issues);
		generator.setStartDate(new Date(0));
		// The stop date is 86400000 ms, one day, ahead, so every issue created above falls inside
		// the range.
		generator.setStopDate(new Date(System.currentTimeMillis() + 86400000L));
		List<List<String>> table = new ReportDataRenderer(session.getDataLoader()).renderSimpleTable(generator.runReport());

		// The header row comes first, then Alpha with a1 and Beta with b1 and b2. The issue
		// without a project is counted under UNKNOWN as the last row.
		assertEquals(List.of(
				List.of(Grouping.PROJECT.string().text(), InquiryData.ISSUE_COUNT.string().text()),
				List.of("Alpha", "1"),
				List.of("Beta", "2"),
				List.of(ReportData.UNKNOWN.toString(), "1")), table);

		// a report that stops today still counts today's issues
		generator.setStopDate(new Date());
		assertEquals(table, new ReportDataRenderer(session.getDataLoader()).renderSimpleTable(generator.runReport()));
	}
}
