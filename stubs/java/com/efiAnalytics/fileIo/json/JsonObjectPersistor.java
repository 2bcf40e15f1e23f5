package com.efiAnalytics.fileIo.json;

import com.google.gson.Gson;

/**
 * Stand-in for the outside JSON persistor: hands on to Gson.
 */
public class JsonObjectPersistor {
	private static final Gson GSON = new Gson();

	public static String writeObject(Object o, Class<?> type) {
		return GSON.toJson(o, type);
	}
}
