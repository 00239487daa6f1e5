/*
 * Stand-in for the maker's tools library JSON helper, which no registry serves: it hands on to
 * org.json, which gives Integer for whole numbers that fit.
 */
package com.mob.tools.utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class Hashon {
	/** HashMaps and ArrayLists, or null when the text is no JSON object. */
	public HashMap<String, Object> fromJson(String json) {
		try {
			return toMap(new JSONObject(json));
		} catch (JSONException e) {
			return null;
		}
	}

	public String fromHashMap(HashMap<String, Object> map) {
		return new JSONObject(map).toString();
	}

	private static HashMap<String, Object> toMap(JSONObject json) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
			String key = keys.next();
			map.put(key, toJava(json.opt(key)));
		}
		return map;
	}

	private static Object toJava(Object value) {
		if (value instanceof JSONObject) {
			return toMap((JSONObject) value);
		}
		if (value instanceof JSONArray) {
			JSONArray array = (JSONArray) value;
			ArrayList<Object> list = new ArrayList<Object>();
			for (int i = 0; i < array.length(); i++) {
				list.add(toJava(array.opt(i)));
			}
			return list;
		}
		return value == JSONObject.NULL ? null : value;
	}
}
