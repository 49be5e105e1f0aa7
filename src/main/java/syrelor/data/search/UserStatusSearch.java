package syrelor.data.search;

import syrelor.data.TrackerDataField;
import syrelor.data.TrackerDataObject;
import syrelor.data.id.RecordID;
import syrelor.util.CommonString;

/**
 * <b>UserStatusSearch</b> describes a search for the UserStatus of a User.
 */
public class UserStatusSearch extends RecordSearch {

    /**
     * <code>TYPE</code> specifies the key information about this object type.
     */
    public static final TrackerDataObject.Type TYPE =
        TrackerDataObject.Type.defineType(
            "UserStatusSearch", UserStatusSearch.class, CommonString.SEARCH_USER_STATUS,
            null);

    /**
     * This field holds a single RecordID rather than a list, so each search targets exactly one
     * user.
     */
    public static final TrackerDataField.Field USER_STATUS_SEARCH_USER_ID =
        TrackerDataField.Field.defineField(
            "userStatusSearchUserID", null, null, true, false, TrackerDataField.CONVERT_RECORDID,
            null);

    /**
     * <code>UserStatusSearch</code> creates a new <code>UserStatusSearch</code> object.
     */
    public UserStatusSearch() {
        super(TYPE);
        // The user ID is the only field this search is set up with.
        initFields(new TrackerDataField.Field[] { USER_STATUS_SEARCH_USER_ID });
    }

    /**
     * <code>getUserID</code> returns the user for this status.
     *
     * @return a <code>RecordID</code> value
     */
    public RecordID getUserID() {
        // This cast relies on the CONVERT_RECORDID conversion declared for the field.
        return (RecordID)getField(USER_STATUS_SEARCH_USER_ID);
    }

    /**
     * <code>setUserID</code> sets the user for this object.
     *
     * @param userID a <code>RecordID</code> value
     */
    public void setUserID(RecordID userID) {
        setField(USER_STATUS_SEARCH_USER_ID, userID);
    }

}
