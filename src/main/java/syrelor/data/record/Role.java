/*
 * Holds a role record whose only extra field is a list of Permission values, and answers whether
 * the role grants a given permission.
 */
package syrelor.data.record;

import syrelor.data.TrackerDataField;
import syrelor.data.TrackerDataObject;
import syrelor.data.access.Permission;
import syrelor.data.id.RecordID;
import syrelor.util.CommonImage;
import syrelor.util.CommonString;

import java.util.List;

public class Role extends Record {
	
	public static final TrackerDataObject.Type  TYPE                = TrackerDataObject.Type.defineType("Role", Role.class, CommonString.RECORD_ROLE, CommonImage.RECORD_ROLE);
	public static final TrackerDataField.Field  ROLE_PERMISSIONS    = TrackerDataField.Field.defineField("rolePermissions", CommonString.FIELD_PERMISSIONS, null, true, false, TrackerDataField.CONVERT_LIST_PERMISSION, null);
	
	public                     Role() {
		super(TYPE);
		initFields(new TrackerDataField.Field[]{ROLE_PERMISSIONS});
	}

	public                     Role(RecordID id) {
		this();
		setID(id);
	}

	public List<Permission>    getPermissions() {
		return (List<Permission>)getField(ROLE_PERMISSIONS);
	}
	
	public void                setPermissions(List<Permission> permissions) {
		setField(ROLE_PERMISSIONS, permissions);
	}
	
	// A deleted role grants nothing; a system administrator role grants everything.
	public boolean             hasPermission(Permission permission) {
		if (isDeleted())
			return false;
		// A role with no permission list stored grants nothing, just like a deleted one.
		List<Permission> permissions = getPermissions();
		if (permissions == null)
			return false;
		// Checked before the specific permission, so a list containing only SYSTEM_ADMINISTRATOR
		// returns true for any permission asked for.
		if (permissions.contains(Permission.SYSTEM_ADMINISTRATOR))
			return true;
		// List.contains compares with equals, so duplicate entries in the list make no difference.
		return permissions.contains(permission);
	}
}
