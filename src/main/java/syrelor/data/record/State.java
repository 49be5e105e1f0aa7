package syrelor.data.record;

import syrelor.data.TrackerDataField;
import syrelor.data.TrackerDataObject;
import syrelor.data.id.RecordID;
import syrelor.util.CommonImage;
import syrelor.util.CommonString;

import java.util.List;

/**
 * A state of an issue in the form of a record object for sharing data with the tracker server.
 * Additionally, a number of methods are provided for manipulating the state data.
 */
public class State extends Record {

	/**
	 * Registers the State record type under the name "State", tied to this class for the tracker
	 * data layer.
	 */
	public static final TrackerDataObject.Type TYPE = TrackerDataObject.Type.defineType("State", State.class,
																						CommonString.RECORD_STATE, CommonImage.RECORD_STATE);

	public static final TrackerDataField.Field STATE_RECORD_TYPE = TrackerDataField.Field.defineField("stateRecordType", CommonString.FIELD_TYPE,
																									  null, false, false, TrackerDataField.CONVERT_TYPE, null);
	/**
	 * PREPARE is passed as the last defineField argument, unlike the other state fields, which
	 * pass null.
	 */
	public static final TrackerDataField.Field STATE_PURPOSE = TrackerDataField.Field.defineField("statePurpose", CommonString.FIELD_PURPOSE,
																								  null, false, false, TrackerDataField.CONVERT_PURPOSE, Purpose.PREPARE);
	public static final TrackerDataField.Field STATE_NEXT_STATES = TrackerDataField.Field.defineField("stateNextStates", CommonString.FIELD_NEXT_STATES,
																									  null, false, false, TrackerDataField.CONVERT_LIST_STATE, null);

	/**
	 * Each purpose carries two texts: purposeString is the key matched by lookupPurpose, while
	 * toString returns the CommonString display text.
	 */
	public enum Purpose {

		PREPARE("Prepare", CommonString.STATE_PREPARE),
		OPEN("Open", CommonString.STATE_OPEN),
		RESOLVED("Resolved", CommonString.STATE_RESOLVED);

		private String purposeString;
		private CommonString string;

		Purpose(String purposeString, CommonString string) {
			this.purposeString = purposeString;
			this.string = string;
		}

		public CommonString string() {
			return this.string;
		}

		@Override
		public String toString() {
			return this.string.text();
		}

		public String purposeString() {
			return this.purposeString;
		}

		/**
		 * Matches exactly and case-sensitively on purposeString, never on the display text.
		 * Returns null for an unknown or null argument, so callers must handle null.
		 */
		public static Purpose lookupPurpose(String purposeString) {
			for (Purpose purpose : Purpose.values()) {
				if (purpose.purposeString.equals(purposeString)) {
					return purpose;
				}
			}
			return null;
		}
	}

	/**
	 * Create a record using the template of the record type described by this object
	 */
	public State() {
		super(TYPE);
		// The three state fields must be registered here before any getter or setter touches them.
		initFields(new TrackerDataField.Field[] { STATE_RECORD_TYPE, STATE_PURPOSE, STATE_NEXT_STATES });
	}

	/**
	 * Create a parse a record object with the specified data on the tracker server
	 *
	 * @param id ID of the record object on the tracker server
	 */
	public State(RecordID id) {
		// this() runs first so the fields exist before the ID is set.
		this();
		setID(id);
	}

	/**
	 * Get the record type of the state
	 *
	 * @return type of the state
	 */
	public TrackerDataObject.Type getRecordType() {
		return (TrackerDataObject.Type) getField(STATE_RECORD_TYPE);
	}

	/**
	 * Get the purpose of the state
	 *
	 * @return purpose of the state
	 */
	public Purpose getPurpose() {
		return (Purpose) getField(STATE_PURPOSE);
	}

	/**
	 * Get the list of next states
	 *
	 * @return list of next states
	 */
	public List<String> getNextStates() {
		// Unchecked cast: element types are not checked here, so a list holding non-strings fails
		// only when an element is read as a String.
		return (List<String>) getField(STATE_NEXT_STATES);
	}

	/**
	 * Set the record type
	 *
	 * @param type record type to set
	 */
	public void setRecordType(TrackerDataObject.Type type) {
		setField(STATE_RECORD_TYPE, type);
	}

	/**
	 * Set the purpose of the state
	 *
	 * @param purpose purpose of the state
	 */
	public void setPurpose(Purpose purpose) {
		setField(STATE_PURPOSE, purpose);
	}

	/**
	 * Set the list of next states
	 *
	 * @param nextStates next states to set
	 */
	public void setNextStates(List<String> nextStates) {
		setField(STATE_NEXT_STATES, nextStates);
	}

}
