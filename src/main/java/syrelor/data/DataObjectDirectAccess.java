/*
 * Static pass-throughs that let code outside the package reach the package-private value-map,
 * valid-key and single-value routines of a DataObject; each method forwards its arguments to the
 * same-named method on the given object and returns that result unchanged.
 */
package syrelor.data;

import java.util.List;
import java.util.Map;

//###############################################################################
///
//###############################################################################
public class DataObjectDirectAccess
{
	//==============================================================================
	public static Map<Integer, Object> getValueMap(DataObject o)
	{
		return o.getValueMap();
	}

	public static void setValueMap(Map<Integer, Object> map, boolean relaxed, DataObject o)
	{
		// When relaxed is false, keys outside the object's valid keys make this throw
		// IllegalArgumentException, and missing non-nullable fields receive their defaults.
		o.setValueMap(map, relaxed);
	}

	public static void addValidKey(Integer key, DataObject o)
	{
		o.addValidKey(key);
	}

	public static void putValue(Integer key, Object value, DataObject o)
	{
		o.putValue(key, value);
	}

	public static Object getValue(Integer key, DataObject o)
	{
		return o.getValue(key);
	}

	public static boolean hasValue(Integer key, DataObject o)
	{
		return o.hasValue(key);
	}

	public static List<Integer> getKeys(DataObject o)
	{
		return o.getKeys();
	}
}
