package syrelor.data;

import syrelor.data.access.Permission;
import syrelor.data.id.IssueNumber;
import syrelor.data.id.RecordID;
import syrelor.data.id.RevisionNumber;
import syrelor.data.record.Frequency;
import syrelor.data.record.Importance;
import syrelor.data.record.Inquiry;
import syrelor.data.record.Report;
import syrelor.data.record.Severity;
import syrelor.data.record.State;
import syrelor.data.record.Urgency;
import syrelor.util.CommonString;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.function.Function;

/**
 * SyreLor simple tasks and issue tracking program.
 * <p/>
 * The typed fields of the tracker data objects and the converters between a field's typed value and the form it is
 * stored in (Integer, Boolean, String, Date, byte[], Vector or Hashtable), which is also the form both serializers
 * send between programs.
 */
public class TrackerDataField {

  /**
   * Simple names of the data classes, loaded once when a type or field name arrives that no loaded class defined.
   */
  private static final String[] DATA_CLASSES = {
    "SystemConfiguration", "record.Attachment", "record.AttachmentData", "record.Comment", "record.Component",
    "record.Defect", "record.Forum", "record.History", "record.Impediment", "record.Inquiry", "record.Issue",
    "record.Iteration", "record.IterationStats", "record.MessageTemplate", "record.Notification",
    "record.Organization", "record.Product", "record.Project", "record.Query", "record.Release", "record.Report",
    "record.Role", "record.State", "record.Story", "record.SubTask", "record.Subscription", "record.Support",
    "record.Task", "record.Template", "record.TestCase", "record.Time", "record.Topic", "record.User",
    "record.UserStatus", "search.AttachmentSearch", "search.CommentSearch", "search.HistorySearch",
    "search.InquirySearch", "search.IssueSearch", "search.IterationSearch", "search.IterationStatsSearch",
    "search.MessageTemplateSearch", "search.ModifiedRecordSearch", "search.NotificationSearch",
    "search.ProjectSearch", "search.QuerySearch", "search.RecordTreeSearch", "search.ReleaseSearch",
    "search.ReportSearch", "search.RoleSearch", "search.StateSearch", "search.SubscriptionSearch",
    "search.TemplateSearch", "search.TimeSearch", "search.UserSearch", "search.UserStatusSearch",
  };

  private static volatile boolean dataClassesLoaded = false;

  /**
   * Loads every data class once, so that their types and fields are defined.
   *
   * @return true if the classes were loaded by this call.
   */
  static boolean loadDataClasses() {
    if (dataClassesLoaded) {
      return false;
    }
    for (String name : DATA_CLASSES) {
      try {
        Class.forName("syrelor.data." + name, true, TrackerDataField.class.getClassLoader());
      } catch (Throwable t) {
        // A data class that cannot load here defines nothing this program reads
      }
    }
    dataClassesLoaded = true;
    return true;
  }

  /**
   * A typed field of the data objects, known by its name between programs and by its key inside this one.
   */
  public static class Field {
    private static final Map<String, Field> fieldsByName = new HashMap<String, Field>();
    private static final Map<Integer, Field> fieldsByKey = new HashMap<Integer, Field>();

    private Integer fieldKey;
    private String fieldName;
    private CommonString string;
    private CommonString description;
    private boolean nullable;
    private boolean historyTrackable;
    private FieldConverter converter;
    private Object defaultValue;

    /**
     * Define a data object field.
     *
     * @param fieldName The name of the field.
     * @param string The common string of the field label (may be null).
     * @param description The common string of the field description (may be null).
     * @param nullable If the field may hold no value.
     * @param historyTrackable If changes to the field are kept in the history.
     * @param converter The converter of the field's values.
     * @param defaultValue The typed default value.
     * @return the field instance.
     */
    public static synchronized Field defineField(
      String fieldName,
      CommonString string,
      CommonString description,
      boolean nullable,
      boolean historyTrackable,
      FieldConverter converter,
      Object defaultValue) {

      Field field = new Field();
      field.fieldKey = Integer.valueOf(fieldsByKey.size() + 1);
      field.fieldName = fieldName;
      field.string = string;
      field.description = description;
      field.nullable = nullable;
      field.historyTrackable = historyTrackable;
      field.converter = converter;
      field.defaultValue = defaultValue;
      fieldsByName.put(fieldName, field);
      fieldsByKey.put(field.fieldKey, field);

      return field;
    }

    /**
     * Lookup a field by its key.
     *
     * @param key The field key.
     * @return the field, or null if unknown.
     */
    public static synchronized Field lookupField(Integer key) {
      return fieldsByKey.get(key);
    }

    /**
     * Lookup a field by its name, loading the data classes if no loaded class defined it.
     *
     * @param fieldName The field name.
     * @return the field, or null if unknown.
     */
    public static Field lookupField(String fieldName) {
      synchronized (Field.class) {
        if (fieldsByName.containsKey(fieldName)) {
          return fieldsByName.get(fieldName);
        }
      }
      if (!loadDataClasses()) {
        return null;
      }
      synchronized (Field.class) {
        return fieldsByName.get(fieldName);
      }
    }

    public Integer getFieldKey() {
      return fieldKey;
    }

    public String getFieldName() {
      return fieldName;
    }

    public CommonString string() {
      return string;
    }

    public CommonString description() {
      return description;
    }

    public boolean isNullable() {
      return nullable;
    }

    public boolean isHistoryTrackable() {
      return historyTrackable;
    }

    public FieldConverter getConverter() {
      return converter;
    }

    /**
     * Accessor to the typed default value; a fresh copy, so callers may change it.
     *
     * @return the default value.
     */
    public Object getDefaultValue() {
      return defaultValue == null ? null : converter.decodeValue(converter.encodeValue(defaultValue));
    }

    public String toString() {
      return fieldName;
    }
  }

  /**
   * Converts the typed values of a field to the stored form and back.
   */
  public static abstract class FieldConverter {

    /**
     * Encode a typed value into its stored form.
     *
     * @param value The typed value.
     * @return the stored form, or null if the value is not of the field's type.
     */
    public abstract Object encodeValue(Object value);

    /**
     * Decode a stored value (an already typed value is accepted too) into a new typed value.
     *
     * @param value The stored value.
     * @return the typed value, or null if there is none.
     */
    public abstract Object decodeValue(Object value);

    /**
     * Check a stored value.
     *
     * @param value The stored value.
     * @throws IllegalArgumentException if the value is not null and not a value of this converter.
     */
    public void validate(Object value) {
      if (value != null && decodeValue(value) == null) {
        throw new IllegalArgumentException("Invalid field value: " + value + " (" + value.getClass().getName() + ")");
      }
    }
  }

  /**
   * Converter of a value type to a stored type.
   */
  private static class ValueConverter<D, S> extends FieldConverter {
    private Class<D> decodedClass;
    private Class<S> storedClass;
    private Function<D, S> encoder;
    private Function<S, D> decoder;

    ValueConverter(Class<D> decodedClass, Class<S> storedClass, Function<D, S> encoder, Function<S, D> decoder) {
      this.decodedClass = decodedClass;
      this.storedClass = storedClass;
      this.encoder = encoder;
      this.decoder = decoder;
    }

    public Object encodeValue(Object value) {
      return decodedClass.isInstance(value) ? encoder.apply(decodedClass.cast(value)) : null;
    }

    public Object decodeValue(Object value) {
      if (storedClass.isInstance(value)) {
        return decoder.apply(storedClass.cast(value));
      }
      return decodedClass.isInstance(value) ? value : null;
    }
  }

  /**
   * Converter of lists: a List of typed elements is stored as a Vector of stored elements.
   */
  public static class ListFieldConverter extends FieldConverter {
    private FieldConverter fieldConverter;

    public ListFieldConverter(FieldConverter fieldConverter) {
      this.fieldConverter = fieldConverter;
    }

    public FieldConverter getFieldConverter() {
      return fieldConverter;
    }

    public Object encodeValue(Object value) {
      if (!(value instanceof List)) {
        return null;
      }
      Vector<Object> vector = new Vector<Object>();
      for (Object element : (List<?>)value) {
        Object encoded = fieldConverter.encodeValue(element);
        if (encoded == null) {
          return null;
        }
        vector.add(encoded);
      }
      return vector;
    }

    public Object decodeValue(Object value) {
      if (!(value instanceof List)) {
        return null;
      }
      List<Object> list = new ArrayList<Object>();
      for (Object element : (List<?>)value) {
        Object decoded = fieldConverter.decodeValue(element);
        if (decoded != null) {
          list.add(decoded);
        }
      }
      return list;
    }

    public void validate(Object value) {
      super.validate(value);
      if (value != null) {
        for (Object element : (List<?>)value) {
          if (element == null) {
            throw new IllegalArgumentException("Invalid null list element");
          }
          fieldConverter.validate(element);
        }
      }
    }
  }

  private static <T> FieldConverter same(Class<T> valueClass) {
    return new ValueConverter<T, T>(valueClass, valueClass, v -> v, v -> v);
  }

  private static FieldConverter date() {
    return new ValueConverter<Date, Date>(Date.class, Date.class, d -> new Date(d.getTime()), d -> new Date(d.getTime()));
  }

  private static <T extends Enum<T>> FieldConverter named(Class<T> enumClass) {
    return new ValueConverter<T, String>(enumClass, String.class, Enum::name, s -> {
      try {
        return Enum.valueOf(enumClass, s);
      } catch (IllegalArgumentException e) {
        return null;
      }
    });
  }

  public static final FieldConverter CONVERT_STRING = same(String.class);
  public static final FieldConverter CONVERT_BOOLEAN = same(Boolean.class);
  public static final FieldConverter CONVERT_INTEGER = same(Integer.class);
  public static final FieldConverter CONVERT_BYTEARRAY = same(byte[].class);
  public static final FieldConverter CONVERT_BLOB = same(byte[].class);
  public static final FieldConverter CONVERT_DATE = date();
  public static final FieldConverter CONVERT_TIMESTAMP = date();
  public static final FieldConverter CONVERT_RECORDID = new ValueConverter<RecordID, Integer>(
    RecordID.class, Integer.class, RecordID::getID, RecordID::getInstance);
  public static final FieldConverter CONVERT_ISSUENUMBER = new ValueConverter<IssueNumber, Integer>(
    IssueNumber.class, Integer.class, IssueNumber::getNumber, IssueNumber::new);
  public static final FieldConverter CONVERT_REVISION = new ValueConverter<RevisionNumber, Integer>(
    RevisionNumber.class, Integer.class, RevisionNumber::getNumber, RevisionNumber::new);
  public static final FieldConverter CONVERT_IMPORTANCE = new ValueConverter<Importance, Integer>(
    Importance.class, Integer.class, Importance::intValue, Importance::lookupImportance);
  public static final FieldConverter CONVERT_SEVERITY = new ValueConverter<Severity, Integer>(
    Severity.class, Integer.class, Severity::intValue, Severity::lookupSeverity);
  public static final FieldConverter CONVERT_FREQUENCY = new ValueConverter<Frequency, Integer>(
    Frequency.class, Integer.class, Frequency::intValue, Frequency::lookupFrequency);
  public static final FieldConverter CONVERT_URGENCY = named(Urgency.class);
  public static final FieldConverter CONVERT_PURPOSE = new ValueConverter<State.Purpose, String>(
    State.Purpose.class, String.class, State.Purpose::purposeString, State.Purpose::lookupPurpose);
  public static final FieldConverter CONVERT_PERMISSION = new ValueConverter<Permission, String>(
    Permission.class, String.class, Permission::permissionString, Permission::lookupPermission);
  public static final FieldConverter CONVERT_GROUPING = new ValueConverter<Inquiry.Grouping, String>(
    Inquiry.Grouping.class, String.class, Inquiry.Grouping::grouping, Inquiry.Grouping::lookupGrouping);
  public static final FieldConverter CONVERT_INQUIRY_DATA = new ValueConverter<Inquiry.InquiryData, String>(
    Inquiry.InquiryData.class, String.class, Inquiry.InquiryData::inquiryData, Inquiry.InquiryData::lookupInquiryData);
  public static final FieldConverter CONVERT_EVENT = new ValueConverter<Inquiry.Event, String>(
    Inquiry.Event.class, String.class, Inquiry.Event::event, Inquiry.Event::lookupEvent);
  public static final FieldConverter CONVERT_TIME_SPAN = new ValueConverter<Report.TimeSpan, String>(
    Report.TimeSpan.class, String.class, Report.TimeSpan::timeSpan, Report.TimeSpan::lookupTimeSpan);
  public static final FieldConverter CONVERT_TYPE = new ValueConverter<TrackerDataObject.Type, String>(
    TrackerDataObject.Type.class, String.class, TrackerDataObject.Type::typeString, TrackerDataObject.Type::lookupType);
  public static final FieldConverter CONVERT_FIELD = new ValueConverter<Field, String>(
    Field.class, String.class, Field::getFieldName, Field::lookupField);

  /** Custom data: a map of strings, stored without null values. */
  @SuppressWarnings({"unchecked", "rawtypes"})
  public static final FieldConverter CONVERT_MAP_STRING = new ValueConverter<Map, Map>(Map.class, Map.class, m -> {
    Hashtable<Object, Object> table = new Hashtable<Object, Object>();
    for (Map.Entry<?, ?> entry : ((Map<?, ?>)m).entrySet()) {
      if (!(entry.getKey() instanceof String) || !(entry.getValue() == null || entry.getValue() instanceof String)) {
        return null;
      }
      if (entry.getValue() != null) {
        table.put(entry.getKey(), entry.getValue());
      }
    }
    return table;
  }, m -> new HashMap<Object, Object>(m));

  /** Field access of a record: stored as the map of field keys to "r", "w", "rw" or "". */
  @SuppressWarnings({"unchecked", "rawtypes"})
  public static final FieldConverter CONVERT_ACCESS = new ValueConverter<TrackerDataObjectAccess, Map>(
    TrackerDataObjectAccess.class, Map.class, a -> new Hashtable<Integer, Object>(a.getAccessMap()),
    m -> TrackerDataObjectAccess.getInstance(m));

  /** A data object (a search used as a filter): stored as its value map. */
  @SuppressWarnings({"unchecked", "rawtypes"})
  public static final FieldConverter CONVERT_DATA_OBJECT = new ValueConverter<TrackerDataObject, Map>(
    TrackerDataObject.class, Map.class, o -> new Hashtable<Integer, Object>(o.getValueMap()),
    m -> TrackerDataObject.getInstance(m));

  public static final FieldConverter CONVERT_LIST_STRING = new ListFieldConverter(CONVERT_STRING);
  public static final FieldConverter CONVERT_LIST_STATE = new ListFieldConverter(CONVERT_STRING);
  public static final FieldConverter CONVERT_LIST_RECORDID = new ListFieldConverter(CONVERT_RECORDID);
  public static final FieldConverter CONVERT_LIST_TYPE = new ListFieldConverter(CONVERT_TYPE);
  public static final FieldConverter CONVERT_LIST_IMPORTANCE = new ListFieldConverter(CONVERT_IMPORTANCE);
  public static final FieldConverter CONVERT_LIST_URGENCY = new ListFieldConverter(CONVERT_URGENCY);
  public static final FieldConverter CONVERT_LIST_PERMISSION = new ListFieldConverter(CONVERT_PERMISSION);
  public static final FieldConverter CONVERT_LIST_GROUPING = new ListFieldConverter(CONVERT_GROUPING);
  public static final FieldConverter CONVERT_LIST_INQUIRY_DATA = new ListFieldConverter(CONVERT_INQUIRY_DATA);
  public static final FieldConverter CONVERT_LIST_EVENT = new ListFieldConverter(CONVERT_EVENT);
}
