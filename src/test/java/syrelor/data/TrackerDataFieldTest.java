/*
 * Exercises the serializers and typed fields of tracker data objects. A task round trips through
 * both JSON and XML-RPC with every field and its access flags intact, compared field by field
 * through getFields and getField. A search object is rebuilt inside class loaders in which no data
 * class was loaded yet. Badly typed values are refused, while a missing required field falls back
 * to its default, and copying a project into each of its subtypes keeps the shared data.
 */
package syrelor.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import syrelor.data.TrackerDataField.Field;
import syrelor.data.id.RecordID;
import syrelor.data.id.RevisionNumber;
import syrelor.data.record.Component;
import syrelor.data.record.Forum;
import syrelor.data.record.Importance;
import syrelor.data.record.Issue;
import syrelor.data.record.Organization;
import syrelor.data.record.Product;
import syrelor.data.record.Project;
import syrelor.data.record.Record;
import syrelor.data.record.State;
import syrelor.data.record.Task;

public class TrackerDataFieldTest {

	@Test
	public void issueComesBackEqualThroughJSONAndXMLRPC() throws Exception {
		// The task fills one field of each kind compared later: text, state, enum, number, ID
		// list, custom data, dates and revision.
		Task issue = new Task(RecordID.getInstance(7));
		issue.setName("Fix the login");
		issue.setState("Open");
		issue.setImportance(Importance.HIGH);
		issue.setTimeEstimate(90);
		issue.setDependencies(List.of(RecordID.getInstance(3), RecordID.getInstance(5)));
		issue.setCustomData("customer", "ACME");
		issue.setCreatedDate(new Date(1234567890000L));
		issue.setModifiedDate(new Date(1234567900000L));
		issue.setRevisionNumber(new RevisionNumber(12));
		// Name is made readable but not writable, so each copy must carry an access object with
		// exactly those two flags.
		TrackerDataObjectAccess access = new TrackerDataObjectAccess();
		access.setFieldAccess(Record.RECORD_NAME, true, false);
		issue.setAccess(access);

		// The JSON path goes through a string and back, so that copy is built from text, not from
		// the live JSONObject.
		TrackerDataObject[] copies = {
			JSONSerializer.deserializeJSONObject(new JSONObject(JSONSerializer.serializeDataObject(issue).toString())),
			XMLRPCSerializer.deserializeHashtable(XMLRPCSerializer.serializeDataObject(issue)),
		};
		for (TrackerDataObject copy : copies) {
			assertEquals(Task.class, copy.getClass());
			for (Field field : issue.getFields()) {
				// The access field is left out of the equality loop; its effect is checked through
				// the read and write flags after it.
				if (field != Record.RECORD_ACCESS)
					assertEquals((Object)issue.getField(field), copy.getField(field), field.getFieldName());
			}
			assertFalse(((Record)copy).getAccess().canWriteField(Record.RECORD_NAME));
			assertTrue(((Record)copy).getAccess().canReadField(Record.RECORD_NAME));
		}
	}

	@Test
	public void searchOfAClassNeverLoadedIsReadFromItsSerializedForm() throws Exception {
		// The search is written by hand in serialized form: the type key names the class to build,
		// and a Vector holds the list of states.
		Hashtable<String, Object> search = new Hashtable<String, Object>();
		search.put("type", "IssueSearch");
		search.put("issueSearchText", "login");
		search.put("issueSearchStates", new Vector<Object>(List.of("Open")));
		String json = new JSONObject(search).toString();

		// Each fresh class loader is a JVM in which no data class was loaded yet
		Object fromXmlRpc = freshLoader().loadClass("syrelor.data.XMLRPCSerializer")
			.getMethod("deserializeHashtable", Hashtable.class).invoke(null, search);
		// The JSON side needs its own loader, and JSONObject must come from that same loader so
		// the method lookup's parameter type matches.
		ClassLoader loader = freshLoader();
		Class<?> jsonClass = loader.loadClass("org.json.JSONObject");
		Object fromJson = loader.loadClass("syrelor.data.JSONSerializer").getMethod("deserializeJSONObject", jsonClass)
			.invoke(null, jsonClass.getConstructor(String.class).newInstance(json));
		// The class name is compared as a string because a class loaded in another loader is
		// distinct from IssueSearch as seen here.
		for (Object read : new Object[] { fromXmlRpc, fromJson }) {
			assertEquals("syrelor.data.search.IssueSearch", read.getClass().getName());
			// The search text appearing in toString shows the field was read, not just the type.
			assertTrue(read.toString().contains("issueSearchText=login"), read.toString());
		}
	}

	@Test
	public void valuesOfTheWrongTypeAreRefused() {
		// Starting from a serialized blank task, one key at a time is changed to a valid or an
		// invalid value.
		Hashtable<String, Object> task = XMLRPCSerializer.serializeDataObject(new Task());
		task.put("issueTimeEstimate", 90);
		assertEquals(90, ((Task)XMLRPCSerializer.deserializeHashtable(task)).getTimeEstimate());
		// A string where a number belongs makes deserialization throw IllegalArgumentException.
		task.put("issueTimeEstimate", "ninety");
		assertThrows(IllegalArgumentException.class, () -> XMLRPCSerializer.deserializeHashtable(task));
		// The estimate is set back to a valid 90 so that only the importance value of 42 is wrong
		// in the next check.
		task.put("issueTimeEstimate", 90);
		task.put("issueImportance", 42);
		assertThrows(IllegalArgumentException.class, () -> XMLRPCSerializer.deserializeHashtable(task));
		// setField refuses the same mismatch directly, without any serializer.
		assertThrows(IllegalArgumentException.class, () -> new Task().setField(Issue.ISSUE_TIME_ESTIMATE, "ninety"));

		// A missing required field takes its typed default, which is accepted
		Hashtable<String, Object> state = XMLRPCSerializer.serializeDataObject(new State());
		// Record type and next states are given values, so the removed purpose key is the only
		// case under test, expected to become PREPARE.
		state.put("stateRecordType", "Task");
		state.put("stateNextStates", new Vector<Object>());
		state.remove("statePurpose");
		assertEquals(State.Purpose.PREPARE, ((State)XMLRPCSerializer.deserializeHashtable(state)).getPurpose());
	}

	@Test
	public void aProjectChangedToAnotherTypeKeepsItsOwnerDependenciesAndClosedFlag() {
		Project project = new Project(RecordID.getInstance(4));
		project.setName("Website");
		project.setUserID(RecordID.getInstance(2));
		project.setDependencies(List.of(RecordID.getInstance(9)));
		project.setClosed(true);
		// Each subtype is built from the same closed project, and the assertion message names any
		// type that lost the closed flag.
		for (Project converted : new Project[] { new Organization(project), new Product(project), new Component(project), new Forum(project) }) {
			assertEquals("Website", converted.getName());
			assertEquals(RecordID.getInstance(2), converted.getUserID());
			assertEquals(List.of(RecordID.getInstance(9)), converted.getDependencies());
			assertTrue(converted.isClosed(), converted.getType().typeString());
		}
	}

	/**
	 * The loader sees only the locations holding the data classes, org.json, the date parser and
	 * commons logging, with the platform loader as parent. Those classes are therefore loaded anew
	 * rather than reused from the test's loader.
	 */
	private static URLClassLoader freshLoader() {
		Class<?>[] sources = { TrackerDataField.class, JSONObject.class, org.w3c.util.DateParser.class,
			org.apache.commons.logging.LogFactory.class };
		URL[] urls = new URL[sources.length];
		for (int i = 0; i < sources.length; i++)
			urls[i] = sources[i].getProtectionDomain().getCodeSource().getLocation();
		return new URLClassLoader(urls, ClassLoader.getPlatformClassLoader());
	}
}
