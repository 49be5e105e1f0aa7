/*
 * Converts data objects, access maps and a DataObjectCache to and from org.json trees.
 * serializeToJSON and deserializeFromJSON recurse through values, with EncodedList handling arrays
 * and EncodedMap handling objects. Map keys are Integer field keys in memory and field names in
 * JSON. Byte arrays become prefixed Base64 strings and dates become ISO strings; on the way back,
 * strings are recognised by that prefix or by their length. The stream methods carry one JSON
 * object per line.
 */
package syrelor.data;

import syrelor.data.TrackerDataField.Field;
import syrelor.data.id.RecordID;
import syrelor.data.record.Record;
import syrelor.data.search.RecordSearch;
import syrelor.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.util.DateParser;
import org.w3c.util.InvalidDateException;

//###############################################################################
///
//###############################################################################
public class JSONSerializer 
{	
	//=========================================================================
	private static final String B64_PREFIX = "${B64_BYTES}:";
	
	//=========================================================================
	///
	/// \brief Subclass for serializing and deserializing ArrayList objects to
	///        and from the JSON format
	///
	public static class EncodedList<K> extends ArrayList<K>
	{
		//====================================================================
		///
		/// \brief Creates a JSONArray object instance with elements taken from
		///        the fields of this object
		///
		public JSONArray toJSONArray()
		{
			// Each element is converted before the array is built, so the JSONArray holds only
			// JSON-ready values; a null element makes serializeToJSON throw NullPointerException.
			List<Object> values = new ArrayList<Object>();
			
			for(Object object : this)
			{
				Object jsonValue = serializeToJSON(object);
				values.add(jsonValue);
			}
			
			JSONArray json = new JSONArray(values);
			return json;
		}

		//====================================================================
		///
		/// \brief Set this object's fields according to the data in the
		///        JSONArray object passed in
		///
		public void initFromJSON(JSONArray array)
		{
			try
			{
				// The list is refilled rather than appended to, so reusing an instance drops its
				// earlier elements.
				clear();
				
				int size = array.length();
				
				for(int i = 0; i < size; ++i)
				{
					Object value = array.get(i);
					// The element is whatever deserializeFromJSON yields: String, Date, byte[],
					// Boolean, Integer, Double, EncodedList or EncodedMap.
					add((K)deserializeFromJSON(value));
				}
			}
			catch(JSONException e)
			{
				throw new RuntimeException(e);
			}
		}
	}

	//=========================================================================
	///
	/// \brief Subclass for serializing and deserializing TreeMap objects to
	///        and from the JSON format
	///
	public static class EncodedMap<K,V> extends TreeMap<K,V>
	{
		//====================================================================
		///
		/// \brief Creates a JSONObject instance with elements taken from the
		///        fields of this object
		///
		public JSONObject toJSONObject()
		{
			try
			{
				JSONObject json = new JSONObject();

				for(Map.Entry<K,V> entry : entrySet())
				{
					Object value = entry.getValue();
					// Null values are skipped, so a key mapped to null is absent from the JSON and
					// comes back missing rather than null.
					if (value == null)
						continue;

					Object key = entry.getKey();
					// Every key must be an Integer field key; it is resolved to a Field whose name
					// becomes the JSON key.
					Field field = Field.lookupField((Integer)key);
					
					// Custom data has String keys rather than field keys, so it is written
					// directly here instead of through a nested EncodedMap, which would cast each
					// key to Integer.
					if (field.equals(Record.RECORD_CUSTOM_DATA) && value instanceof Map)
					{
						Map<String, Object> map = (Map<String, Object>)value;
						
						JSONObject customData = new JSONObject();
						
						for(Map.Entry<String, Object> customEntry : map.entrySet())
							customData.put(customEntry.getKey(),
										   serializeToJSON(customEntry.getValue()));
						
						json.put(field.getFieldName(), customData);
					}
					else
					{
						// Other values recurse; a nested Map therefore also needs Integer field
						// keys.
						value = serializeToJSON(value);
						json.put(field.getFieldName(), value);
					}
				}

				return json;
			}
			catch(JSONException e)
			{
				throw new RuntimeException(e);
			}
		}

		//====================================================================
		///
		/// \brief Set the content of this object to be the data contained in
		///        the JSONObject instance that was passed in.  Keys that do
		///        not name a known field are reported and skipped.
		///
		public void initFromJSON(JSONObject json)
		{
			try
			{
				// The map is cleared first, so the result contains only the keys present in this
				// JSON object.
				clear();
				
				Iterator i = json.keys();

				while(i.hasNext())
				{
					String key = (String)i.next();
					// JSON keys are field names and are mapped back to Integer field keys. Unknown
					// names are printed to stderr with a stack trace and dropped, so the rest of
					// the object still loads.
					Field field = Field.lookupField(key);
					if (field == null)
					{
						System.err.println("Could not find field: " + key);
						Thread.dumpStack();
						continue;
					}
					Integer fieldKey = field.getFieldKey();
					Object value = json.get(key);
					// Mirrors the special case in toJSONObject: custom-data entries keep their
					// string keys. The recursive initFromJSON would instead look each key up as a
					// field name and skip any it did not know.
					if (fieldKey.equals(Record.RECORD_CUSTOM_DATA.getFieldKey())
							&& value instanceof JSONObject)
					{
						JSONObject jsonMap = (JSONObject)value;
						// Being a TreeMap, the custom-data map keeps its string keys in natural
						// order.
						EncodedMap map = new EncodedMap();
						
						Iterator j = jsonMap.keys();
						while (j.hasNext())
						{
							String mapKey = (String)j.next();
							Object mapValue = jsonMap.get(mapKey);
							map.put(mapKey, deserializeFromJSON(mapValue));
						}

						put((K)fieldKey, (V)map);
					}
					else
					{
						put((K)fieldKey, (V)deserializeFromJSON(value));
					}
				}
			}
			catch(JSONException e)
			{
				throw new RuntimeException(e);
			}
		}
	}

	//=========================================================================
	///
	/// \brief Recursively serialize an object
	///
	protected static Object serializeToJSON(Object object)
	{
		// String, Boolean, Integer and Double pass through because JSON holds them natively. Other
		// number types such as Long or Float reach the final RuntimeException, and null throws
		// NullPointerException.
		if (object instanceof String)
			return object;
		else if (object instanceof Boolean)
			return object;
		else if (object instanceof Integer)
			return object;
		else if (object instanceof Double)
			return object;
		else if (object instanceof Date)
			return DateParser.getIsoDate((Date)object);
		else if (object instanceof byte[])
			return new StringBuffer(B64_PREFIX).append(Base64.encode((byte[])object)).toString();
		else if (object instanceof List)
		{
			// Any List, such as the Vector values a DataObject stores, is copied into an
			// EncodedList so that it can convert itself.
			EncodedList list = new EncodedList();
			list.addAll((List)object);
			return list.toJSONArray();
		}
		else if (object instanceof Map)
		{
			// Any Map is copied into a TreeMap-backed EncodedMap, so its keys must be mutually
			// comparable; the JSON keys come out in sorted key order.
			EncodedMap map = new EncodedMap();
			map.putAll((Map)object);
			return map.toJSONObject();
		}
		else if (object == null)
			throw new NullPointerException("Cannot serialize a null object");
		else
			throw new RuntimeException("Cannot serialize " + object.getClass().getName());
	}	

	//=========================================================================
	///
	/// \brief Recursively deserialize an object from JSON format
	///
	protected static Object deserializeFromJSON(Object object)
	{
		// Anything other than the listed types, including JSONObject.NULL, reaches the final
		// RuntimeException.
		if (object instanceof String)
		{
			String string = (String)object;
			
			// The prefix is checked first. If decoding fails with IOException, the whole string,
			// prefix included, is returned as plain text.
			if (string.startsWith(B64_PREFIX))
			{
				try
				{
					return Base64.decode(string.substring(B64_PREFIX.length()));
				}
				catch(IOException e)
				{
					return string;
				}
			}
			else
			{
				try
				{
					// Strings with the length of an ISO date are parsed as dates
					int length = string.length();
					// Any string of exactly 23 or 28 characters is tried as a date. Text that
					// fails to parse is returned unchanged, but text of that length that does
					// parse comes back as a Date rather than a String.
					if (length == 23 || length == 28)
						return DateParser.parse(string);
					else
						return (String)object;
				}
				catch(InvalidDateException e)
				{
					return string;
				}
			}
		}
		else if (object instanceof Boolean)
			return object;
		else if (object instanceof Integer)
			return object;
		else if (object instanceof Double)
			return object;
		else if (object instanceof JSONArray)
		{
			// Lists come back as EncodedList, an ArrayList, and not as the Vector that went in.
			EncodedList list = new EncodedList();
			list.initFromJSON((JSONArray)object);
			return list;
		}
		else if (object instanceof JSONObject)
		{
			// Nested objects are decoded as field maps, so their keys must be known field names;
			// custom data is the only exception, handled inside EncodedMap.initFromJSON.
			EncodedMap map = new EncodedMap();
			map.initFromJSON((JSONObject)object);
			return map;
		}
		else
			throw new RuntimeException("Cannot deserialize " + object.getClass().getName());
	}	
	
	//=========================================================================
	///
	/// \brief Serialize a DataObject into JSON format
	///
	public static JSONObject serializeDataObject(TrackerDataObject object)
	{
		// The value map is a Map, which serializeToJSON always turns into a JSONObject, so the
		// cast holds.
		return (JSONObject)serializeToJSON(object.getValueMap());
	}
	
	//=========================================================================
	///
	/// \brief Serialize a DataObjectAccess into JSON format
	///
	public static JSONObject serializeDataObjectAccess(TrackerDataObjectAccess access)
	{
		// The access map goes through the same EncodedMap path, so its keys must also be Integer
		// field keys.
		return (JSONObject)serializeToJSON(access.getAccessMap());
	}
	
	//=========================================================================
	///
	/// \brief Serialize the content of a DataObjectCache instance into JSON
	///        format
	///
	public static JSONArray serializeDataObjectCache(DataObjectCache cache)
	{
		// The layout is [searches, searchResults, records]. Index i of searches pairs with index i
		// of searchResults; the inner arrays are added first and filled afterwards through the
		// same references.
		JSONArray array = new JSONArray();
		JSONArray searches = new JSONArray(), searchResults = new JSONArray(), records = new JSONArray();
	
		array.put(searches);
		array.put(searchResults);
		array.put(records);
		
		int searchCount = cache.getRecordSearchCount();
		int recordCount = cache.getRecordCount();
				
		for(int i = 0; i < searchCount; ++i)
		{
			searches.put(serializeDataObject(cache.getRecordSearch(i)));
			
			JSONArray results = new JSONArray();
			for(RecordID recordID : cache.getSearchResults(i))
				results.put(serializeToJSON(Integer.valueOf(recordID.getID())));
			searchResults.put(results);
		}
	
		for(int i = 0; i < recordCount; ++i)
			records.put(serializeDataObject(cache.getRecord(i)));
		
		return array;
	}
	
	//=========================================================================
	///
	/// \brief Deserialize a TrackerDataObject from JSON format
	///
	public static TrackerDataObject deserializeJSONObject(JSONObject json)
	{
		Object object = deserializeFromJSON(json);
		if (object instanceof Map)
			return TrackerDataObject.getInstance((Map)object);
		else
			return null;
	}

	//=========================================================================
	///
	/// \brief Deserialize a TrackerDataObjectAccess from JSON format
	///
	public static TrackerDataObjectAccess deserializeJSONAccess(JSONObject json)
	{
		Object object = deserializeFromJSON(json);
		if (object instanceof Map)
			return TrackerDataObjectAccess.getInstance((Map)object);
		else
			return null;
	}
	
	//=========================================================================
	///
	/// \brief Deserialize a DataObjectCache instance from JSON format
	///
	public static DataObjectCache deserializeObjectCache(JSONArray array)
	{
		try
		{
			DataObjectCache cache = new DataObjectCache();
	
			// Expects exactly the three-array layout written by serializeDataObjectCache; a
			// missing slot raises JSONException, which is rethrown unchecked.
			JSONArray searches = array.getJSONArray(0), searchResults = array.getJSONArray(1), records = array.getJSONArray(2);
			
			int searchCount = searches.length();
			int recordCount = records.length();
					
			for(int i = 0; i < searchCount; ++i)
			{
				RecordSearch recordSearch = (RecordSearch)deserializeJSONObject(searches.getJSONObject(i));
				JSONArray resultArray = searchResults.getJSONArray(i);
				List<RecordID> results = new ArrayList<RecordID>();
				int size = resultArray.length();
				
				for(int j = 0; j < size; ++j)
					results.add(RecordID.getInstance(resultArray.getInt(j)));
				
				// addRecordSearch ignores a search that equals one already cached, so a duplicate
				// in the JSON keeps only its first result list.
				cache.addRecordSearch(recordSearch, results);
			}
			
			for(int i = 0; i < recordCount; ++i)
			{
				Record record = (Record)deserializeJSONObject(records.getJSONObject(i));
				// addRecord likewise ignores a record equal to one already cached.
				cache.addRecord(record);
			}
			
			return cache;
		}
		catch(JSONException e)
		{
			throw new RuntimeException(e);
		}
	}
	
	//=========================================================================
	///
	/// \brief Serialize a list of any data objects into the given OutputStream,
	///        one object per line
	///
	public static void serializeTrackerDataObjects(List<TrackerDataObject> objects,
												   OutputStream outputStream)
		throws IOException
	{
		for(TrackerDataObject dataObject : objects)
		{
			// The bytes come from the platform default charset, and CRLF ends each object.
			outputStream.write(serializeDataObject(dataObject).toString().getBytes());
			outputStream.write("\r\n".getBytes());
		}
	}

	//=========================================================================
	///
	/// \brief Deserialize zero-byte or line terminated data objects from the given
	///        InputStream until that stream ends.
	///
	public static List<TrackerDataObject> deserializeTrackerDataObjects(InputStream inputStream)
		throws IOException
	{
		List<TrackerDataObject> objects = new ArrayList<TrackerDataObject>();
		ByteArrayOutputStream byteIn = new ByteArrayOutputStream();
		int iByte = 0;
		
		// Input is read one byte at a time. NUL, CR and LF all end an object, and runs of them
		// such as CRLF add nothing because only a non-empty buffer is parsed. For example,
		// "{a}\r\n{b}\r\n" yields two objects.
		while((iByte = inputStream.read()) >= 0)
		{
			if (iByte > 0 && iByte != '\r' && iByte != '\n')
				byteIn.write(iByte);
			else if (byteIn.size() > 0)
			{
				byte[] inBytes = byteIn.toByteArray();
				try
				{
					// Decoding uses the platform default charset, matching
					// serializeTrackerDataObjects only when both sides share it. A line that is
					// not a map adds a null entry.
					objects.add(deserializeJSONObject(new JSONObject(new String(inBytes))));
				}
				catch(JSONException e)
				{
					throw new RuntimeException(e);
				}
				// A fresh buffer starts the next object.
				byteIn = new ByteArrayOutputStream();
			}
		}
		
		// Each object must be followed by a terminator; bytes left in the buffer when the stream
		// ends are not parsed.
		return objects;
	}
}
