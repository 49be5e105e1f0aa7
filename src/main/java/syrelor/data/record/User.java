/*
 * Defines the user record type: its static field descriptors, a constructor that attaches them to
 * each new record, and typed accessors that cast the values returned by the generic getField and
 * pass values to setField. The license status field carries two values at once:
 * setLicenseStatusExpiration joins them, while getLicenseStatusString and getLicenseExpirationDate
 * split the stored string at its first colon, so a status written with setLicenseStatus alone
 * yields no expiration date.
 */
package syrelor.data.record;

import syrelor.data.TrackerDataField;
import syrelor.data.TrackerDataObject;
import syrelor.data.id.RecordID;
import syrelor.util.CommonImage;
import syrelor.util.CommonString;

import java.util.Date;
import java.util.List;

/**
 * SyreLor simple tasks and issue tracking program.
 * <p/>
 * A user in the form of a record object for sharing data with the tracker server. The license status and its
 * expiration date share one field, as "STATUS" or "STATUS:expiration time in milliseconds".
 */
public class User extends Record {

	public static final TrackerDataObject.Type TYPE = TrackerDataObject.Type.defineType("User", User.class,
																						CommonString.RECORD_USER, CommonImage.RECORD_USER);

	/**
	 * The last argument here is Boolean.TRUE, and isEnabled unboxes this field's value, so if the
	 * field is ever set to null, isEnabled throws a NullPointerException instead of returning
	 * false.
	 */
	public static final TrackerDataField.Field USER_ENABLED = TrackerDataField.Field.defineField("userEnabled", CommonString.FIELD_ENABLED,
																								 null, false, false, TrackerDataField.CONVERT_BOOLEAN, Boolean.TRUE);
	public static final TrackerDataField.Field USER_LICENSE_STATUS = TrackerDataField.Field.defineField("userLicenseStatus", CommonString.FIELD_LICENSE_STATUS,
																										null, true, false, TrackerDataField.CONVERT_STRING, null);
	public static final TrackerDataField.Field USER_USERNAME = TrackerDataField.Field.defineField("userUsername", CommonString.FIELD_USERNAME,
																								  null, false, true, TrackerDataField.CONVERT_STRING, "");
	public static final TrackerDataField.Field USER_PHONE = TrackerDataField.Field.defineField("userPhone", CommonString.FIELD_PHONE,
																							   null, true, true, TrackerDataField.CONVERT_STRING, null);
	public static final TrackerDataField.Field USER_CELL = TrackerDataField.Field.defineField("userCell", CommonString.FIELD_CELL,
																							  null, true, true, TrackerDataField.CONVERT_STRING, null);
	public static final TrackerDataField.Field USER_EMAIL = TrackerDataField.Field.defineField("userEmail", CommonString.FIELD_EMAIL,
																							   null, true, true, TrackerDataField.CONVERT_STRING, null);
	public static final TrackerDataField.Field USER_INSTANT_MESSENGER = TrackerDataField.Field.defineField("userInstantMessenger", CommonString.FIELD_INSTANT_MESSENGER,
																										   null, true, true, TrackerDataField.CONVERT_STRING, null);
	public static final TrackerDataField.Field USER_ROLES = TrackerDataField.Field.defineField("userRoles", CommonString.FIELD_ROLES,
																							   null, true, false, TrackerDataField.CONVERT_LIST_RECORDID, null);
	public static final TrackerDataField.Field USER_PROJECTS = TrackerDataField.Field.defineField("userProjects", CommonString.FIELD_PROJECTS,
																								  null, true, false, TrackerDataField.CONVERT_LIST_RECORDID, null);

	/**
	 * Create a record using the template of the record type described by this object
	 */
	public User() {
		super(TYPE);
		// Every field read or written by the accessors below must be in this array.
		initFields(new TrackerDataField.Field[] { USER_ENABLED, USER_LICENSE_STATUS, USER_USERNAME, USER_PHONE, USER_CELL,
												  USER_EMAIL, USER_INSTANT_MESSENGER, USER_ROLES, USER_PROJECTS });
	}

	/**
	 * Create a parse a record object with the specified data on the tracker server
	 *
	 * @param id ID of the record object on the tracker server
	 */
	public User(RecordID id) {
		// The ID is set only after the no-argument constructor has set the type and attached the
		// fields.
		this();
		setID(id);
	}

	public boolean isEnabled() {
		return (Boolean) getField(USER_ENABLED);
	}

	public String getUsername() {
		return (String) getField(USER_USERNAME);
	}

	public String getPhone() {
		return (String) getField(USER_PHONE);
	}

	public String getCell() {
		return (String) getField(USER_CELL);
	}

	public String getEmail() {
		return (String) getField(USER_EMAIL);
	}

	public String getInstantMessenger() {
		return (String) getField(USER_INSTANT_MESSENGER);
	}

	public List<RecordID> getRoles() {
		// The cast is unchecked, so the list's elements are whatever was stored through setRoles
		// or by the field's list converter.
		return (List<RecordID>) getField(USER_ROLES);
	}

	public List<RecordID> getProjects() {
		return (List<RecordID>) getField(USER_PROJECTS);
	}

	public boolean hasRole(RecordID roleID) {
		List<RecordID> roles = getRoles();
		// A user without a roles list has no role, and membership is tested with RecordID.equals.
		return roles != null && roles.contains(roleID);
	}

	public String getLicenseStatus() {
		return (String) getField(USER_LICENSE_STATUS);
	}

	/**
	 * Get the license status without its expiration date
	 *
	 * @return "VALID", "EXPIRED", "MISSING" or null
	 */
	public String getLicenseStatusString() {
		String status = getLicenseStatus();
		// Everything before the first colon is kept: "VALID:86400000" gives "VALID", while "VALID"
		// with no colon, or null, is returned unchanged.
		return (status == null || status.indexOf(':') < 0) ? status : status.substring(0, status.indexOf(':'));
	}

	public Date getLicenseExpirationDate() {
		String status = getLicenseStatus();
		if (status == null || status.indexOf(':') < 0) {
			return null;
		}
		try {
			// The text after the first colon is read as milliseconds since the epoch, so
			// "EXPIRED:86400000" gives a date one day after the epoch; a tail that is not a
			// number, such as "EXPIRED:", makes the catch below return null.
			return new Date(Long.parseLong(status.substring(status.indexOf(':') + 1)));
		} catch (NumberFormatException e) {
			return null;
		}
	}

	public void setEnabled(boolean enabled) {
		setField(USER_ENABLED, enabled);
	}

	public void setUsername(String username) {
		setField(USER_USERNAME, username);
	}

	public void setPhone(String phone) {
		setField(USER_PHONE, phone);
	}

	public void setCell(String cell) {
		setField(USER_CELL, cell);
	}

	public void setEmail(String email) {
		setField(USER_EMAIL, email);
	}

	public void setInstantMessenger(String instantMessenger) {
		setField(USER_INSTANT_MESSENGER, instantMessenger);
	}

	public void setRoles(List<RecordID> roles) {
		setField(USER_ROLES, roles);
	}

	public void setProjects(List<RecordID> projects) {
		setField(USER_PROJECTS, projects);
	}

	public void setLicenseStatus(String status) {
		setField(USER_LICENSE_STATUS, status);
	}

	public void setLicenseStatusExpiration(String status, Date expiration) {
		// A status of "VALID" with an expiration whose getTime() is 86400000 is stored as
		// "VALID:86400000", and a null expiration stores the status alone.
		setField(USER_LICENSE_STATUS, expiration == null ? status : status + ":" + expiration.getTime());
	}
}
