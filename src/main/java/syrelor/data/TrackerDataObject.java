package syrelor.data;

import syrelor.data.TrackerDataField.Field;
import syrelor.data.record.Record;
import syrelor.util.CommonImage;
import syrelor.util.CommonString;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.impl.LogFactoryImpl;

/**
 * Base object representing the data in the tracker data store records. These
 * record hold the actual data entries representing users, projects, etc.
 */
public abstract class TrackerDataObject extends DataObject {
  
  /**
   * The internal data version used to determine if the cached data has changed.
   */
  public static final int DATA_VERSION = 15;

  private static final Log LOG = LogFactoryImpl.getLog(TrackerDataObject.class);

  /**
   * Method to return a clone data object.
   *
   * @param map The data map to load from.
   * @return the Duplicate instance.
   */
  static TrackerDataObject getDuplicateInstance(Map map) {
    // Duplicates load relaxed and skip validation.
    return getInstance(map, true);
  }

  /**
   * Method to return a new data object.
   *
   * @param map The data map to load from.
   * @return the Instance.
   */
  static TrackerDataObject getInstance(Map map) {
    return getInstance(map, false);
  }

  /**
   * Basic method to return a new data object based on the entries of a
   * data map. This can be a clone operation, based on how the object is
   * created.
   *
   * @param map The data map to load from.
   * @param relaxed If this is a relaxed load.
   * @return the Instance.
   */
  static TrackerDataObject getInstance(Map map, boolean relaxed) {
    TrackerDataObject dataObject = null;
    // A map with no type, or an unknown one, yields null.
    Type type = (Type)TrackerDataField.CONVERT_TYPE.decodeValue(
      map.get(DATA_TYPE.getFieldKey()));
    if (type != null) {
      dataObject = type.instantiateObject();
      if (dataObject != null) {
        dataObject.setValueMap(map, relaxed);
        if (!relaxed) {
          // Only strict loads validate, so a converter failure propagates from here.
          dataObject.validate();
        }
      }
    }

    return dataObject;
  }

  /**
   * Utility class encapsulating the various data object types.
   */
  public static class Type {
    /**
     * A later defineType call with the same string replaces the earlier type.
     */
    private static HashMap<String, Type> typeMap = new HashMap<String, Type>();

    /**
     * Define a data object type.
     *
     * @param typeString The string version of the type.
     * @param typeClass The type implementation class.
     * @param string The common string value.
     * @param image The common image value.
     * @return the type instance.
     */
    public static Type defineType(
      String typeString,
      Class typeClass,
      CommonString string,
      CommonImage image) {

      Type type = new Type(typeString, typeClass, string, image);
      typeMap.put(typeString, type);

      return type;
    }

    private String typeString;
    private Class typeClass;
    private CommonImage image;
    private CommonString string;

    /**
     * Constructs a type record object.
     *
     * @param typeString The string version of the type.
     * @param typeClass The type implementation class.
     * @param string The common string value.
     * @param image The common image value.
     */
    protected Type(
      String typeString,
      Class typeClass,
      CommonString string,
      CommonImage image) {

      this.typeString = typeString;
      this.typeClass = typeClass;
      this.string = string;
      this.image = image;
    }

    /**
     * Instantiate object.
     *
     * @return the Tracker data object.
     */
    public TrackerDataObject instantiateObject() {
      Object object = null;

      try {
        // The class needs an accessible no-argument constructor. Failures are rethrown unchecked,
        // and a class that is not a TrackerDataObject fails the cast with ClassCastException.
        object = typeClass.newInstance();
      } catch (InstantiationException e) {
        throw new RuntimeException(e);
      } catch (IllegalAccessException e) {
        throw new RuntimeException(e);
      }

      return (TrackerDataObject)object;
    }

    /**
     * String value of the type instance.
     *
     * @return the type value.
     */
    public CommonString string() {
      return string;
    }

    /**
     * String value for the object.
     *
     * @return the string String.
     */
    public String typeString() {
      return typeString;
    }

    /**
     * Image value of the type.
     *
     * @return the image.
     */
    public CommonImage image() {
      return image;
    }

    /**
     * String for the type info.
     *
     * @return the type info.
     */
    public String toString() {
      return typeString;
    }

    /**
     * Lookup a data object type based on its string value.
     *
     * @param typeString The string value to lookup.
     * @return the type object.
     */
    public static Type lookupType(String typeString) {
      if (typeString != null && !typeMap.containsKey(typeString)) {
        // Each miss reloads the data classes and then looks again. A string that is still
        // undefined gives null.
        TrackerDataField.loadDataClasses();
      }
      return (Type)typeMap.get(typeString);
    }
  }

  /** Data type field. */
  public static final Field DATA_TYPE = Field.defineField(
    "type", CommonString.FIELD_TYPE, null,
    false, false, TrackerDataField.CONVERT_TYPE, null);

  /**
   * This is created by the first initFields call. All field reads, writes and the field list go
   * through it, so it is never null after construction.
   */
  private TrackerDataObjectAccess access;

  /**
   * Creates a new tracker data object type.
   *
   * @param type The type.
   */
  public TrackerDataObject(Type type) {
    // initFields must run before setField, because setField checks write access through the access
    // object that initFields creates.
    initFields(new Field[] {
      DATA_TYPE,
    });
    setField(DATA_TYPE, type);
  }

  /**
   * Accessor to the data object type.
   *
   * @return the tracker data object type.
   */
  public Type getType() {
    return (Type)getField(DATA_TYPE);
  }

  /**
   * Adds all the entries from an Keyed data objects to the data map. The
   * default field values are set and the data key access instance is
   * initialized based on the input field list.
   *
   * @param fields The set of possible keys in this object.
   */
  public void initFields(
    Field... fields) {

    for (Field field : fields) {
      addValidKey(field.getFieldKey());

      // Later initFields calls, for example from subclasses, reuse the same access object.
      if (access == null) {
        access = new TrackerDataObjectAccess();
      }
      access.initFields(fields);
      setField(field, field.getDefaultValue());
    }
  }
  
  /**
   * Validate all the field values for this record with their converters.
   */
  public void validate() {
    // Make sure the field values are valid
    for (Field field : access.getFields()) {
      // The check runs on the stored, encoded value, and converter exceptions propagate.
      field.getConverter().validate(getValue(field.getFieldKey()));
    }
  }

  /**
   * Fetch the access control information.
   *
   * @return the TrackerDataObjectAccess.
   */
  public TrackerDataObjectAccess getTrackerDataObjectAccess() {
    return access;
  }

  /**
   * Set the access control information.
   *
   * @param access The access control settings.
   */
  public void setTrackerDataObjectAccess(
    TrackerDataObjectAccess access) {

    // Every field accessor dereferences access, so null is refused here.
    if (access == null) {
      throw new NullPointerException(
        "Cannot have a null access control object");
    }

    this.access = access;
  }

  /**
   * Set the control flags for a field.
   *
   * @param field The field to set access information for.
   * @param canRead If the field can be read.
   * @param canWrite If the field can be written to.
   */
  public void setFieldAccess(
    Field field,
    boolean canRead,
    boolean canWrite) {

    access.setFieldAccess(field, canRead, canWrite);
  }

  /**
   * If we can read this field's value, or not.
   *
   * @param field The field to check for access.
   * @return if the data can be read.
   */
  public boolean canReadField(
    Field field) {

    return access.canReadField(field);
  }

  /**
   * If we can write to this field's value, or not.
   *
   * @param field The field to check for access.
   * @return if the data can be written.
   */
  public boolean canWriteField(
    Field field) {

    return access.canWriteField(field);
  }

  /**
   * Accessor to a field's value.
   *
   * @param field The field to set.
   * @param value The value of the field.
   */
  public void setField(
    Field field,
    Object value) {

    if (!canWriteField(field)) {
      // IllegalAccessError is an Error, so catch (Exception) blocks do not intercept it.
      throw new IllegalAccessError("The '" +
        getType() + "' field is not currently editable: " + field);
    }
    if (value == null) {
      // Null is stored without going through the converter.
      putValue(field.getFieldKey(), null);
    } else {
      Object encodedValue = field.getConverter().encodeValue(value);
      // A converter that returns null for a non-null value marks that value's type as
      // incompatible.
      if (encodedValue == null && value != null) {
        throw new IllegalArgumentException(value.getClass().getName() +
          " is not compatible with " + field.getFieldName());
      }
      putValue(field.getFieldKey(), encodedValue);
    }
  }

  /**
   * Accessor to a field's value.
   *
   * @param field The field to get.
   * @return value The value of the field.
   */
  @SuppressWarnings("unchecked")
  public <T> T getField(
    Field field) {

    if (!canReadField(field)) {
      if (field != DATA_TYPE) {
        throw new IllegalAccessError("The '" +
          getType() + "' field is not currently viewable: " + field);
      } else {
        // getType reads DATA_TYPE itself, so it is kept out of this message to avoid failing
        // again.
        throw new IllegalAccessError("The field is not currently viewable: " +
          field);
      }
    }
    if (!hasField(field)) {
      // A field this object lacks yields its default value, without the converter.
      return (T)field.getDefaultValue();
    }
    if (getValue(field.getFieldKey()) == null) {
      return null;
    }

    return (T)field.getConverter().decodeValue(getValue(field.getFieldKey()));
  }

  /**
   * Returns the allowed typed fields for this data object.
   *
   * @return the Fields.
   */
  public List<Field> getFields() {
    return access.getFields();
  }

  /**
   * Checks for the existence of a field in the data object.
   *
   * @param field The field to check for.
   * @return if the field exists.
   */
  public boolean hasField(
    Field field) {

    return access.hasField(field);
  }

  /**
   * Check on the data object for all empty and required fields. If an
   * object has an empty required field, true is returned.
   *
   * @return if the object has an empty field.
   */
  public boolean hasEmptyFields() {
    // This walks only the stored keys and stops at the first missing required field. An unreadable
    // required field throws rather than counting as empty.
    Iterator<Integer> i = getKeys().iterator();
    while (i.hasNext()) {
      Field field = Field.lookupField(i.next());
      if (!field.isNullable()) {
        if (getField(field) == null) {
          LOG.error("Missing '" +
              this.getType() + "' field " + field.getFieldName() + ".");
          return true;
        }
      }
    }

    return false;
  }

  /**
   * Check this object for modified fields.
   *
   * @param original The original object to check against.
   * @return the list of modified fields in this object.
   */
  public List<Field> getModifiedFields(
    TrackerDataObject original) {
    ArrayList<Field> fieldList = new ArrayList<Field>();
    Iterator<Field> i = getFields().iterator();

    while (i.hasNext()) {
      Field field = (Field)i.next();

      // Don't compare certain fields
      if (field == Record.RECORD_MODIFIED_DATE ||
          field == Record.RECORD_REVISION) {
        // These fields change on every save, so they do not count as edits.
        continue;
      }

      // Fields the original lacks are never reported. A null original throws.
      if (original.hasField(field)) {
        Object o1 = original.getField(field);
        Object o2 = this.getField(field);

        if (!isEqual(o1, o2)) {
          fieldList.add(field);
        }
      }
    }

    return(fieldList);
  }

  /**
   * Clone the data object.
   *
   * @return a clone of what was passed in.
   */
  public TrackerDataObject duplicate() {
    // This is a relaxed load, so the copy is not validated. Its class follows the type stored in
    // the map.
    return getDuplicateInstance(getValueMap());
  }

  /**
   * Checks for deep equality between two objects. Method is used to compare
   * data objects for real changes, not just in secondary data fields (like
   * the modified date).
   *
   * @param o1 The first object to compare.
   * @param o2 The second object to compare.
   * @return if the objects are effectively equal.
   */
  protected boolean isEqual(
    Object o1,
    Object o2) {

    if (o1 == null && o2 != null) {
      return false;
    } else if (o2 == null && o1 != null) {
      return false;
    } else if (o1 == null && o2 == null) {
      return true;
    }

    // Handle complex objects correctly
    if (o1 instanceof Map && o2 instanceof Map) {
      Map m1 = ((Map)o1);
      Map m2 = ((Map)o2);
      if (m1.size() != m2.size()) {
        return false;
      }
      if (!isEqual(m1.keySet(), m2.keySet())) {
        return false;
      }
      Iterator i = m1.entrySet().iterator();
      while (i.hasNext()) {
        Map.Entry e = (Map.Entry)i.next();
        if (!isEqual(e.getValue(), m2.get(e.getKey()))) {
          return false;
        }
      }

    } else if (o1 instanceof List && o2 instanceof List) {
      List l1 = ((List)o1);
      List l2 = ((List)o2);
      if (l1.size() != l2.size()) {
        return false;
      }

      int size = l1.size();
      for (int i = 0; i < size; i++) {
        if (!isEqual(l1.get(i), l2.get(i))) {
          return false;
        }
      }
    } else if (o1 instanceof Set && o2 instanceof Set) {
      Set s1 = ((Set)o1);
      Set s2 = ((Set)o2);
      if (s1.size() != s2.size()) {
        return false;
      }
      // Set elements are compared with contains, which uses their equals and hashCode, not this
      // deep comparison.
      Iterator i = s1.iterator();
      while (i.hasNext()) {
        if (!s2.contains(i.next())) {
          return false;
        }
      }
    } else if (o1 instanceof byte[] && o2 instanceof byte[]) {
      byte[] b1 = (byte[])o1;
      byte[] b2 = (byte[])o2;
      return Arrays.equals(b1, b2);
    } else if (o1 != null) {
      return o1.equals(o2);
    }

    return true;
  }

  /**
   * For debugging purposes, we'll just dump everything in this object.
   *
   * @return the debugging object.
   */
  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append("{");
    int count = 0;

    Iterator<Integer> i = getKeys().iterator();
    while (i.hasNext()) {
      if (count > 0) {
        sb.append(",");
      }

      Integer key = i.next();
      Field field = Field.lookupField(key);
      sb.append(field.getFieldName());
      sb.append("=");
      // This prints the raw stored value, not the decoded one, and ignores read access.
      sb.append(getValue(key));
      count++;
    }
    sb.append("}");

    return(sb.toString());
  }
}
