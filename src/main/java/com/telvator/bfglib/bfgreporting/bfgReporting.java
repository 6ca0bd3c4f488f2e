/*
 * Keeps two reporting records in bfgSettings: a list of named, timestamped events and a table of
 * values stored under the decimal text of an int key. Every change copies the stored list or
 * table, changes the copy, stores it back and writes the settings at once, so the stored object is
 * replaced and never edited in place. Every write path ends in a synchronized method of the shared
 * instance, so two writes to the same record do not interleave.
 */
package com.telvator.bfglib.bfgreporting;

import android.util.Log;

import com.telvator.bfglib.bfgSettings;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Game reporting. The reporting server is not part of this game: the data table (values set,
 * counted or appended by key) and the event log are kept on the device in bfgSettings, where an
 * upload would read them.
 */
public class bfgReporting {

    private static final String TAG = "bfgReporting";
    public static final String DATA_KEY = "bfgreporting_data";
    public static final String EVENTS_KEY = "bfgreporting_events";

    private static bfgReporting z_sharedInstance = null;

    public static bfgReporting sharedInstance() {
        if (z_sharedInstance == null) {
            z_sharedInstance = new bfgReporting();
        }
        return z_sharedInstance;
    }

    public void logEvent(String name) {
        logEvent(name, null);
    }

    public synchronized void logEvent(String name, Hashtable<String, String> parameters) {
        Hashtable<String, Object> event = new Hashtable<String, Object>();
        event.put("name", name);
        if (parameters != null) {
            // The parameters are copied into the event, so later changes to the caller's table do
            // not reach the stored event.
            event.put("parameters", new Hashtable<String, String>(parameters));
        }
        // Milliseconds since the epoch, as given by System.currentTimeMillis.
        event.put("time", System.currentTimeMillis());
        List<Object> events = (List<Object>) bfgSettings.get(EVENTS_KEY);
        events = events != null ? new ArrayList<Object>(events) : new ArrayList<Object>();
        events.add(event);
        bfgSettings.set(EVENTS_KEY, events);
        bfgSettings.write();
        Log.d(TAG, "event " + name + (parameters != null ? " " + parameters : ""));
    }

    public void logData(int key, String value) {
        putData(key, value);
    }

    public synchronized void logDataIncrement(int key) {
        Object value = data().get(Integer.toString(key));
        // A missing or non-numeric value counts as 0, so the first increment stores 1. A stored
        // String such as "5" is not a Number, so it is also replaced by 1.
        putData(key, (value instanceof Number ? ((Number) value).longValue() : 0) + 1);
    }

    /**
     * Adds the value to the comma separated list kept under the key.
     */
    public synchronized void logDataAppend(int key, String value) {
        Object current = data().get(Integer.toString(key));
        // Any existing value is turned to text: appending "a" and then "b" under key 7 leaves
        // "a,b" under "7". A value that itself holds a comma cannot be told apart later.
        putData(key, current != null ? current + "," + value : value);
    }

    private Hashtable<String, Object> data() {
        Hashtable<String, Object> data = (Hashtable<String, Object>) bfgSettings.get(DATA_KEY);
        // A missing table reads as empty, so lookups give null instead of throwing.
        return data != null ? data : new Hashtable<String, Object>();
    }

    private synchronized void putData(int key, Object value) {
        Hashtable<String, Object> data = new Hashtable<String, Object>(data());
        // Key 12 is stored under "12", the same form that logDataIncrement and logDataAppend look
        // up.
        data.put(Integer.toString(key), value);
        bfgSettings.set(DATA_KEY, data);
        bfgSettings.write();
        Log.d(TAG, "data " + key + " = " + value);
    }
}
