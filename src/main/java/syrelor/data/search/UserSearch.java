package syrelor.data.search;

import syrelor.data.TrackerDataField;
import syrelor.data.TrackerDataObject;
import syrelor.data.id.RecordID;
import syrelor.util.CommonString;

import java.util.List;

/**
 * <b>UserSearch</b> defines the fields needed to perform complex user searches.
 */
public class UserSearch extends RecordSearch {

    /**
     * <code>TYPE</code> defines this data object's type.
     */
    public static final TrackerDataObject.Type TYPE =
        TrackerDataObject.Type.defineType(
            "UserSearch", UserSearch.class, CommonString.SEARCH_USER, null);

    /**
     * <code>USER_SEARCH_USERNAME</code> defines the user name to search for.
     */
    public static final TrackerDataField.Field USER_SEARCH_USERNAME =
        TrackerDataField.Field.defineField(
            "userSearchUsername", null, null, true, false, TrackerDataField.CONVERT_STRING,
            null);

    /**
     * <code>USER_SEARCH_ROLES</code> defines the roles to search by.
     */
    public static final TrackerDataField.Field USER_SEARCH_ROLES =
        TrackerDataField.Field.defineField(
            "userSearchRoles", null, null, true, false, TrackerDataField.CONVERT_LIST_RECORDID,
            null);

    /**
     * <code>USER_SEARCH_BY_ENABLED</code> defines whether to search only for
     * enabled users (<code>true</code>), disabled only (<code>false</code>) or,
     * all users (<code>null</code>).
     */
    public static final TrackerDataField.Field USER_SEARCH_BY_ENABLED =
        TrackerDataField.Field.defineField(
            "userSearchByEnabled", null, null, true, false, TrackerDataField.CONVERT_BOOLEAN,
            null);

    /**
     * <code>UserSearch</code> creates a new <code>UserSearch</code> object.
     */
    public UserSearch() {
        // Every instance shares the one TYPE defined above, so all user searches report the same
        // "UserSearch" type.
        super(TYPE);
        // All three field constants must appear here for the object to be set up with them. A
        // field added to this class needs an entry here too.
        initFields(
            new TrackerDataField.Field[] { USER_SEARCH_USERNAME, USER_SEARCH_ROLES, USER_SEARCH_BY_ENABLED });
    }

    /**
     * <code>getUsername</code> returns the user name to search by.
     *
     * @return a <code>String</code> value
     */
    public String getUsername() {
        return (String)getField(USER_SEARCH_USERNAME);
    }

    /**
     * <code>getRoles</code> returns the roles to search by.
     *
     * @return a <code>List&lt;RecordID&gt;</code> value
     */
    public List<RecordID> getRoles() {
        // This cast is unchecked. The element type comes from the CONVERT_LIST_RECORDID conversion
        // declared for the field.
        return (List<RecordID>)getField(USER_SEARCH_ROLES);
    }

    /**
     * <code>getByEnabled</code> returns whether to search only for enabled
     * users, disabled users, or all.
     *
     * @return a <code>Boolean</code> value
     */
    public Boolean getByEnabled() {
        // This value has three states, and null means no filter by enabled state. Check for null
        // before unboxing it to a boolean.
        return (Boolean)getField(USER_SEARCH_BY_ENABLED);
    }

    /**
     * <code>setUsername</code> sets the user name to search by.
     *
     * @param username a <code>String</code> value
     */
    public void setUsername(String username) {
        setField(USER_SEARCH_USERNAME, username);
    }

    /**
     * <code>setRoles</code> sets the roles to search by.
     *
     * @param roles a <code>List&lt;RecordID&gt;</code> value
     */
    public void setRoles(List<RecordID> roles) {
        setField(USER_SEARCH_ROLES, roles);
    }

    /**
     * <code>setByEnabled</code> defines whether to search for enabled, disabled,
     * or all users.
     *
     * @param onlyEnabled a <code>Boolean</code> value
     */
    public void setByEnabled(Boolean onlyEnabled) {
        // Pass null, not false, to clear the filter. False limits the search to disabled users
        // only.
        setField(USER_SEARCH_BY_ENABLED, onlyEnabled);
    }

}
