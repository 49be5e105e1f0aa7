package syrelor.data;

import syrelor.data.TrackerDataField.Field;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.impl.LogFactoryImpl;

///////////////////////////////////////////////////////////////////////////////
/// \brief Base class for all database objects
///////////////////////////////////////////////////////////////////////////////
public abstract class DataObject
	implements DataObjectAccess
{
	//==============================================================================
	private static final Log LOG = LogFactoryImpl.getLog(DataObject.class);

	/**
	 * Read once when the class loads, so changing the log level later does not switch debug output
	 * in this class on or off.
	 */
	private static final boolean debug = LOG.isDebugEnabled();

	/**
	 * Keys this instance accepts. In strict mode setValueMap rejects any other key and fills
	 * defaults for these; putValue and relaxed loading do not check this set.
	 */
	private Set<Integer> validKeys = new HashSet<Integer>();
	/**
	 * Hashtable rejects null keys and values, so a null field can only be represented by leaving
	 * the key out, which is why putValue removes the key on null.
	 */
	private Map<Integer, Object> values = new Hashtable<Integer,Object>();

	/**
	 * Cached result of hashCode; null means it must be recomputed. Only setValueMap, addValidKey
	 * and putValue reset it, so edits made through the map from getValueMap are not reflected.
	 */
	private Integer hashCodeValue = null;

	/**
	 * Exact classes accepted by putValue. The check uses getClass(), so subclasses such as
	 * ArrayList, TreeMap or java.sql.Timestamp are rejected. setValueMap does not consult this
	 * set.
	 */
	private static Set<Class> classes = new HashSet<Class>();

	//==============================================================================
	/// Only allow certain value types to be stored in data objects
	static
	{
		classes.add(Integer.class);
		classes.add(Boolean.class);
		classes.add(String.class);
		classes.add(Double.class);
		classes.add(Date.class);
		classes.add(Hashtable.class);
		classes.add(Vector.class);
		classes.add(byte[].class);
	}

	// Package-private access routines, reachable from outside the package
	// only through DataObjectDirectAccess

	//==============================================================================
	///
	// Get the map of all data for the object, regardless of whether it is
	// valid for this instance of the object
	//
	Map<Integer, Object> getValueMap()
	{
		// Returns the live map, not a copy. setValueMap swaps in a new map, so a reference taken
		// here keeps the old contents afterwards.
		return values;
	}

	//==============================================================================
	///
	/// \brief Set every field inside the object by reading the map provided
	///
	void setValueMap(Map<Integer, Object> map, boolean relaxed)
	{
		if (debug)
		{
			LOG.debug("------------------------------------");
			LOG.debug("********Initialize object************");
			LOG.debug("Expected Keys: " + validKeys.toString());
			LOG.debug("Received Keys: " + map.keySet().toString());
		}
		// A fresh map rather than clear(), so a map already returned by getValueMap is left
		// untouched.
		if (values.size() != 0)
			values = new Hashtable<Integer, Object>();
		for (Map.Entry<Integer, Object> entry : map.entrySet())
		{
			if (!relaxed && !validKeys.contains(entry.getKey()))
				throw new IllegalArgumentException("The object is being populated with an illegal field: " + entry.getKey());

			if (debug) LOG.debug("SET " + entry.getKey() + "=" + entry.getValue());

			// Lists, maps and byte arrays are deep-copied, so later changes to the caller's map do
			// not reach this object. A null value throws, as Hashtable rejects it.
			values.put(entry.getKey(), duplicateObject(entry.getValue()));
		}

		if (!relaxed)
		{
			// A missing non-nullable field gets its default if it has one; missing nullable fields
			// stay absent.
			for(Integer key : validKeys)
			{
				Object value = values.get(key);
				if (value == null)
				{
					Field field = Field.lookupField(key);
					if (!field.isNullable())
					{
						Object defaultValue = field.getDefaultValue();
						if (defaultValue != null)
							values.put(key, field.getDefaultValue());
					}
				}
			}
		}

		hashCodeValue = null;

		if (debug)
			LOG.debug("------------------------------------");
	}

	//==============================================================================
	///
	/// \brief Add a field key which may be used by this data object
	///
	final void addValidKey(Integer key)
	{
		validKeys.add(key);
		hashCodeValue = null;
	}

	//==============================================================================
	///
	/// \brief Stores a single value in this object under the given key,
	///        or removes the key when the value is null
	///
	final void putValue(Integer key, Object value)
	{		
		if (value == null)
		{
			if (values.containsKey(key))
				values.remove(key);
		}
		else
		{
			if (value != null && !classes.contains(value.getClass()))
				throw new IllegalArgumentException("Invalid class: " + value.getClass());
			values.put(key, value);
		}

		hashCodeValue = null;
	}

	//==============================================================================
	///
	/// \brief Calculate a hash code for this data object
	///
	public int hashCode()
	{
		Integer code = hashCodeValue;

		if (code == null)
		{
			// Summing makes the result independent of HashSet and Hashtable iteration order, and
			// overflow simply wraps. Byte arrays are hashed by content, so equal bytes give equal
			// codes, matching compareBytes.
			code = 0;
			for(Object key : validKeys.toArray())
				code = code + key.hashCode();
			for(Object value : values.values())
				code = code + (value instanceof byte[] ? Arrays.hashCode((byte[])value) : (value != null? value.hashCode():0));

			hashCodeValue = code;
		}

		return code;
	}

	//==============================================================================
	///
	/// \brief Check whether the given object is equal to this object
	///    CAREFUL: This doesn't check that the objects have identical valid records
	///    because that seems kind of unnecessary.  We'll see though.
	///
	public boolean equals(Object o)
	{
		if (o instanceof DataObject)
		{
			DataObject dataObject = (DataObject)o;
			return compareObjects(dataObject.values, values);
		}
		else
			return false;
	}

	//==============================================================================
	///
	// Get a single value from the object by key
	//
	final Object getValue(Integer key)
	{
		if (!values.containsKey(key))
			return null;

		return values.get(key);
	}

	//==============================================================================
	///
	/// \brief Test whether an object has a given key
	///
	boolean hasValue(Integer key)
	{
		return values.containsKey(key);
	}

	//==============================================================================
	///
	/// \brief Returns a List of the keys used by the object
	///
	List<Integer> getKeys()
	{
		// A copy; changing the returned list does not change the object.
		return new ArrayList<Integer>(values.keySet());
	}

	//==============================================================================
	///
	/// \brief Duplicates an individual object
	///
	private static Object duplicateObject(Object object)
	{
		// Byte arrays, lists and maps are copied recursively. Every other value, including a Date,
		// is returned as the same instance.
		if (object instanceof byte[])
			return duplicateBytes((byte[])object);
		else if (object instanceof List)
			return duplicateList((List)object);
		else if (object instanceof Map)
			return duplicateMap((Map<Object,Object>)object);
		else
			return object;
	}

	//==============================================================================
	///
	/// \brief duplicates a byte []
	///
	private static byte[] duplicateBytes(byte[] bytes)
	{
		if (bytes != null)
		{
			byte[] newBytes = new byte[bytes.length];
			
			for(int i = 0; i < bytes.length; ++i)
				newBytes[i] = bytes[i];
			
			return newBytes;
		}
		else
			return null;
	}

	//==============================================================================
	///
	/// \brief duplicates a List
	///
	private static List duplicateList(List list)
	{
		if (list != null)
		{
			// The copy is always a Vector, whatever List type came in.
			Vector newVector = new Vector();

			for(Object object : list)
				newVector.add(duplicateObject(object));

			return newVector;
		}
		else
			return null;
	}
	
	//==============================================================================
	///
	/// \brief duplicates a map
	///
	private static Map duplicateMap(Map<Object, Object> map)
	{
		if (map != null)
		{
			// Always a Hashtable, so a null key or value anywhere in the source map throws.
			Hashtable newHashtable = new Hashtable();

			for(Map.Entry<Object, Object> entry : map.entrySet())
				newHashtable.put(entry.getKey(), duplicateObject(entry.getValue()));

			return newHashtable;
		}
		else
			return null;
	}

	//==============================================================================
	///
	/// \brief Compares two generic objects using recursion and smart methods where needed
	///
	private static boolean compareObjects(Object o1, Object o2)
	{
		// Containers are compared element by element, so byte arrays inside them compare by
		// content. A null o1 throws.
		if (o1 instanceof byte[] && o2 instanceof byte[])
			return compareBytes((byte[])o1, (byte[])o2);
		else if (o1 instanceof List && o2 instanceof List)
			return compareLists((List)o1, (List)o2);
		else if (o1 instanceof Map && o2 instanceof Map)
			return compareMaps((Map)o1, (Map)o2);
		else
			return o1.equals(o2);
	}

	//==============================================================================
	///
	/// \brief Compares two byte arrays
	///
	private static boolean compareBytes(byte[] b1, byte[] b2)
	{
		if (b1.length != b2.length)
			return false;

		for(int i = 0, length = b1.length; i < length; ++i)
			if (b1[i] != b2[i])
				return false;

		return true;
	}

	//==============================================================================
	///
	/// \brief Compares two lists
	///
	private static boolean compareLists(List l1, List l2)
	{
		if (l1.size() != l2.size())
			return false;

		for(int i = 0, length = l1.size(); i < length; ++i)
		{
			if (!compareObjects(l1.get(i), l2.get(i)))
				return false;
		}

		return true;
	}

	//==============================================================================
	///
	/// \brief Compares two maps
	///
	private static boolean compareMaps(Map<Object, Object> m1, Map<Object, Object> m2)
	{
		if (m1.size() != m2.size())
			return false;

		m1.size();
		// A key missing from m2 yields null there, which compares unequal to any value.
		for (Map.Entry<Object, Object> entry : m1.entrySet())
			if (!compareObjects(entry.getValue(), m2.get(entry.getKey())))
				return false;

		return true;
	}

	public String toString()
	{
		return values.toString();
	}
}
