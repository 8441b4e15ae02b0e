/*
 * Wraps org.json reads so that callers get a default instead of an exception or a JSON null. It
 * also wraps writes so that a JSONException is printed, not thrown. The scalar getters ask isBlank
 * first, then use the opt methods, which also give the default when a value can't be converted.
 * The array and object getters check only for a missing object or a value of another type.
 */
package com.sg.calnovan;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Null-safe JSON reads: a missing object, a missing key, a JSON null, an empty string or a value
 * of the wrong type gives the default.
 */
public class SGJsonUtil
{
	private static boolean isBlank(JSONObject obj, String key)
	{
		// isNull is true both for a missing key and for a JSON null. Only an empty String counts
		// as blank; " " goes on to the opt call.
		if (obj == null || obj.isNull(key))
			return true;
		
		Object o = obj.opt(key);
		return (o instanceof String) && ((String)o).isEmpty();
	}
	
	public static String getJSONObjectString(JSONObject obj, String key, String def)
	{
		// optString converts non-strings, so a number 5 comes back as "5".
		return isBlank(obj, key) ? def : obj.optString(key, def);
	}
	
	public static int getJSONObjectInt(JSONObject obj, String key, int def)
	{
		// A string "12" is parsed to 12 by optInt, and a double 2.7 is cut to 2.
		return isBlank(obj, key) ? def : obj.optInt(key, def);
	}
	
	public static long getJSONObjectLong(JSONObject obj, String key, long def)
	{
		return isBlank(obj, key) ? def : obj.optLong(key, def);
	}
	
	public static double getJSONObjectDouble(JSONObject obj, String key, double def)
	{
		return isBlank(obj, key) ? def : obj.optDouble(key, def);
	}
	
	public static JSONArray getJSONObjectArray(JSONObject obj, String key, JSONArray def)
	{
		// isBlank is not used here; a JSON null or a missing key makes optJSONArray return null,
		// so the default is returned.
		JSONArray arr = (obj == null) ? null : obj.optJSONArray(key);
		return (arr == null) ? def : arr;
	}
	
	public static JSONObject getJSONObjectObject(JSONObject obj, String key, JSONObject def)
	{
		JSONObject o = (obj == null) ? null : obj.optJSONObject(key);
		return (o == null) ? def : o;
	}
	
	public static JSONObject getJSONArrayObject(JSONArray arr, int index, JSONObject def)
	{
		JSONObject o = (arr == null) ? null : arr.optJSONObject(index);
		return (o == null) ? def : o;
	}
	
	public static void putJSONObjectString(JSONObject obj, String key, String value)
	{
		try {
			obj.put(key, value);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public static void putJSONObjectInt(JSONObject obj, String key, int value)
	{
		try {
			obj.put(key, value);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Throws on a null obj, unlike the readers.
	 */
	public static String stringifyJSONObject(JSONObject obj)
	{
		return obj.toString();
	}
	
	/**
	 * Returns null when the text is null or not a JSON object.
	 */
	public static JSONObject createJSONObject(String text)
	{
		try {
			return new JSONObject(text);
		} catch (Exception e) {
			return null;
		}
	}
}
