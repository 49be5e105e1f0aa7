/*
 * Base of the tracker records: it registers the fields every record shares, namely identity,
 * creator, timestamps, revision, name, deleted flag, access and a string-to-string custom data
 * map, and exposes typed accessors over the generic getField and setField of TrackerDataObject.
 * Subclasses pass their own type to the protected constructor and then register their extra
 * fields, so these base fields are always set up first. Custom data lives in a single map field
 * that setCustomData updates and writes back on each call.
 */
package syrelor.data.record;

import syrelor.data.TrackerDataField;
import syrelor.data.TrackerDataObject;
import syrelor.data.TrackerDataObjectAccess;
import syrelor.data.id.RecordID;
import syrelor.data.id.RevisionNumber;
import syrelor.util.CommonString;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class Record extends TrackerDataObject {

	public static final TrackerDataField.Field  RECORD_ID            = TrackerDataField.Field.defineField("id", CommonString.FIELD_ID, null, true, false, TrackerDataField.CONVERT_RECORDID, null);
	public static final TrackerDataField.Field  RECORD_CREATED_BY    = TrackerDataField.Field.defineField("createdBy", CommonString.FIELD_CREATED_BY, null, true, false, TrackerDataField.CONVERT_RECORDID, null);
	/**
	 * Created and modified dates use the timestamp converter, whereas Release uses the date
	 * converter for its planned and release dates.
	 */
	public static final TrackerDataField.Field  RECORD_CREATED_DATE  = TrackerDataField.Field.defineField("createdDate", CommonString.FIELD_CREATED_DATE, null, true, false, TrackerDataField.CONVERT_TIMESTAMP, null);
	public static final TrackerDataField.Field  RECORD_NAME          = TrackerDataField.Field.defineField("name", CommonString.FIELD_NAME, null, false, true, TrackerDataField.CONVERT_STRING, "");
	public static final TrackerDataField.Field  RECORD_DELETED       = TrackerDataField.Field.defineField("deleted", CommonString.FIELD_DELETED, null, false, true, TrackerDataField.CONVERT_BOOLEAN, Boolean.FALSE);
	public static final TrackerDataField.Field  RECORD_MODIFIED_DATE = TrackerDataField.Field.defineField("modifiedDate", CommonString.FIELD_MODIFIED_DATE, null, false, false, TrackerDataField.CONVERT_TIMESTAMP, null);
	public static final TrackerDataField.Field  RECORD_REVISION      = TrackerDataField.Field.defineField("revision", CommonString.FIELD_REVISION, null, false, false, TrackerDataField.CONVERT_REVISION, null);
	public static final TrackerDataField.Field  RECORD_CUSTOM_DATA   = TrackerDataField.Field.defineField("customData", CommonString.FIELD_CUSTOM_DATA, null, true, false, TrackerDataField.CONVERT_MAP_STRING, new HashMap<String,String>());
	public static final TrackerDataField.Field  RECORD_ACCESS        = TrackerDataField.Field.defineField("access", CommonString.FIELD_ACCESS, null, true, false, TrackerDataField.CONVERT_ACCESS, null);
	
	/**
	 * Protected so records are only built through subclasses that supply their own TYPE; the base
	 * fields are registered here before any subclass field.
	 */
	protected                  Record(TrackerDataObject.Type type) {
		super(type);
		initFields(new TrackerDataField.Field[]{RECORD_DELETED, RECORD_ID, RECORD_CREATED_BY, RECORD_CREATED_DATE, RECORD_MODIFIED_DATE, RECORD_REVISION, RECORD_NAME, RECORD_ACCESS, RECORD_CUSTOM_DATA});
	}
	
	public RecordID            getID() {
		return (RecordID)getField(RECORD_ID);
	}
	
	public RecordID            getCreatedBy() {
		return (RecordID)getField(RECORD_CREATED_BY);
	}
	
	public Date                getCreatedDate() {
		return (Date)getField(RECORD_CREATED_DATE);
	}
	
	public Date                getModifiedDate() {
		return (Date)getField(RECORD_MODIFIED_DATE);
	}
	
	public RevisionNumber      getRevisionNumber() {
		return (RevisionNumber)getField(RECORD_REVISION);
	}
	
	/**
	 * Unboxes the stored Boolean, so the deleted field must hold a value rather than null when
	 * this is called.
	 */
	public boolean             isDeleted() {
		return (Boolean)getField(RECORD_DELETED);
	}

	public String              getName() {
		return (String)getField(RECORD_NAME);
	}
	
	public TrackerDataObjectAccess getAccess() {
		return (TrackerDataObjectAccess)getField(RECORD_ACCESS);
	}

	public void                setID(RecordID id) {
		setField(RECORD_ID, id);
	}

	public void                setCreatedBy(RecordID recordID) {
		setField(RECORD_CREATED_BY, recordID);
	}

	public void                setCreatedDate(Date date) {
		setField(RECORD_CREATED_DATE, date);
	}
	
	public void                setModifiedDate(Date date) {
		setField(RECORD_MODIFIED_DATE, date);
	}
	
	public void                setRevisionNumber(RevisionNumber revision) {
		setField(RECORD_REVISION, revision);
	}
	
	public void                setDeleted(Boolean deleted) {
		setField(RECORD_DELETED, deleted);
	}

	public void                setName(String name) {
		setField(RECORD_NAME, name);
	}
	
	public void                setAccess(TrackerDataObjectAccess access) {
		setField(RECORD_ACCESS, access);
	}

	/**
	 * Creates the map on first use when the field is null, stores the value trimmed, for example "
	 * v1 " becomes "v1", keeps a null value as null, and always writes the map back through
	 * setField so a newly created map ends up in the field.
	 */
	@SuppressWarnings("unchecked")
	public void                setCustomData(String key, String value) {
		Map<String, String> customData = (Map<String, String>)getField(RECORD_CUSTOM_DATA);
		if (customData == null)
			customData = new HashMap<String, String>();
		customData.put(key, (value != null) ? value.trim() : null);
		setField(RECORD_CUSTOM_DATA, customData);
	}

	@SuppressWarnings("unchecked")
	public String              getCustomData(String key) {
		Map<String, String> customData = (Map<String, String>)getField(RECORD_CUSTOM_DATA);
		// Returns null when no map is stored, when the key is absent, and when the key maps to
		// null, so callers cannot tell these cases apart.
		return (customData != null) ? customData.get(key) : null;
	}
	
	@SuppressWarnings("unchecked")
	public Set<String>         getCustomDataKeys() {
		// Has no null check, so the custom data field must hold a map; the returned set is that
		// map's key view and reflects later puts.
		return ((Map<String, String>)getField(RECORD_CUSTOM_DATA)).keySet();
	}

	public String              getNameString() {
		// Prefixes deleted records, so a deleted record named Beta gives "(Deleted) Beta"; a null
		// name appears as the text null through string concatenation.
		return (isDeleted() ? "(Deleted) " : "") + getName();
	}
}
