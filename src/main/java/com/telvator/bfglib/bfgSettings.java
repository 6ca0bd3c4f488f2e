/*
 * Holds two static tables: defaults parsed from the asset, and device values loaded from the saved
 * file or set later. Lookups check the device values first. initialize must run before write, and
 * it rebuilds both tables, dropping whatever was set after the last write. JSON becomes nested
 * Hashtables and Lists on load, with null entries in objects left out. write saves only the device
 * table, to the app's files directory.
 */
package com.telvator.bfglib;

import android.content.Context;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

/**
 * Game settings: the defaults from assets/bfg_default_settings.json, with the values saved on the
 * device over them. JSON objects come back as Hashtable<String, Object>.
 */
public class bfgSettings {

	private static final String TAG = "bfgSettings";
	private static final String DEFAULTS_ASSET = "bfg_default_settings.json";
	private static final String SAVED_FILE = "bfg_settings.json";

	private static Hashtable<String, Object> sDefaults = new Hashtable<String, Object>();
	private static Hashtable<String, Object> sValues = new Hashtable<String, Object>();
	private static File sSavedFile = null;

	/**
	 * Loads the defaults, then the values saved on the device over them.
	 */
	public static synchronized void initialize(Context context) {
		// Reset before parsing, so a failed read leaves an empty table rather than the previous
		// one.
		sDefaults = new Hashtable<String, Object>();
		sValues = new Hashtable<String, Object>();
		sSavedFile = new File(context.getFilesDir(), SAVED_FILE);
		try {
			sDefaults = toTable(new JSONObject(readAll(context.getAssets().open(DEFAULTS_ASSET))));
		} catch (Exception e) {
			Log.e(TAG, "Cannot read " + DEFAULTS_ASSET, e);
		}
		if (sSavedFile.exists()) {
			try {
				sValues = toTable(new JSONObject(readAll(new FileInputStream(sSavedFile))));
			} catch (Exception e) {
				Log.e(TAG, "Cannot read saved settings", e);
			}
		}
	}

	public static synchronized Object get(String key) {
		Object value = sValues.get(key);
		// A device value wins: with default sound=true and saved sound=false, get returns false.
		return value != null ? value : sDefaults.get(key);
	}

	public static Object get(String key, Object defaultValue) {
		Object value = get(key);
		return value != null ? value : defaultValue;
	}

	public static String getString(String key, String defaultValue) {
		Object value = get(key);
		return value != null ? value.toString() : defaultValue;
	}

	public static long getLong(String key, long defaultValue) {
		Object value = get(key);
		// Only Number values convert, so the JSON string "5" gives the default. Doubles truncate,
		// so 2.9 becomes 2.
		return value instanceof Number ? ((Number) value).longValue() : defaultValue;
	}

	public static int getInteger(String key, int defaultValue) {
		Object value = get(key);
		return value instanceof Number ? ((Number) value).intValue() : defaultValue;
	}

	public static boolean getBoolean(String key, boolean defaultValue) {
		Object value = get(key);
		return value instanceof Boolean ? (Boolean) value : defaultValue;
	}

	/**
	 * A null value removes the saved value, so the default shows again.
	 */
	public static synchronized void set(String key, Object value) {
		if (value == null) {
			sValues.remove(key);
		} else {
			sValues.put(key, value);
		}
	}

	/**
	 * Saves the values set on the device; the defaults stay in the asset.
	 */
	public static synchronized void write() {
		if (sSavedFile == null) {
			Log.e(TAG, "write before initialize");
			return;
		}
		try {
			FileOutputStream out = new FileOutputStream(sSavedFile);
			// Rewrites the whole file from sValues each time. An IOException is only logged, and
			// the values in memory stay as they are.
			out.write(writeToJSON(sValues).getBytes("UTF-8"));
			out.close();
		} catch (IOException e) {
			Log.e(TAG, "Cannot save settings", e);
		}
	}

	public static String writeToJSON(Hashtable data) {
		return new JSONObject(data).toString();
	}

	private static String readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int read;
		while ((read = in.read(buffer)) > 0) {
			bytes.write(buffer, 0, read);
		}
		in.close();
		return bytes.toString("UTF-8");
	}

	private static Hashtable<String, Object> toTable(JSONObject json) throws JSONException {
		Hashtable<String, Object> table = new Hashtable<String, Object>();
		Iterator<String> keys = json.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			Object value = toValue(json.get(key));
			// Keys with a JSON null value are left out, so get falls through to the default or the
			// caller's fallback.
			if (value != null) {
				table.put(key, value);
			}
		}
		return table;
	}

	private static Object toValue(Object value) throws JSONException {
		if (value instanceof JSONObject) {
			return toTable((JSONObject) value);
		}
		if (value instanceof JSONArray) {
			JSONArray array = (JSONArray) value;
			List<Object> list = new ArrayList<Object>();
			for (int i = 0; i < array.length(); i++) {
				// Array items are kept even when null, unlike object entries, so list indexes
				// match the JSON.
				list.add(toValue(array.get(i)));
			}
			return list;
		}
		return value == JSONObject.NULL ? null : value;
	}
}
