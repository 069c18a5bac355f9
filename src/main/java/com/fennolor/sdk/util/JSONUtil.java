/*
 * Converts between flat JSON objects and Java maps using the org.json classes.
 */
package com.fennolor.sdk.util;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class JSONUtil {
	/** JSON 对象的每个值都转成字符串；null 或无效 JSON 得到空 map */
	public static Map<String, String> getStringMap(String json) {
		Map<String, String> map = new HashMap<>();
		if (json == null) {
			return map;
		}
		try {
			JSONObject object = new JSONObject(json);
			Iterator<String> keys = object.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				// getString coerces numbers, booleans and nested values to their text, so every
				// value fits the String map.
				map.put(key, object.getString(key));
			}
		} catch (Exception e) {
			// Any parse or read failure empties the map, so callers never get a partial result.
			map.clear();
		}
		return map;
	}

	public static String toJsonString(Map<?, ?> map) {
		return new JSONObject(map).toString();
	}
}
