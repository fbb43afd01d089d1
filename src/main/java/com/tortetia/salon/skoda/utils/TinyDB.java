/*
 * Stores ints, longs, strings, objects and object lists in the default SharedPreferences. Every
 * write opens an editor and calls apply(), which updates memory at once and saves to disk in the
 * background. Objects are stored as Gson JSON strings, so they are read back through getObject or
 * getListObject with the class they were written as.
 */
package com.tortetia.salon.skoda.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.util.ArrayList;

/**
 * Small key-value store over the app's default SharedPreferences. Objects and lists of objects
 * are kept as JSON written by Gson.
 */
public class TinyDB {

    private final SharedPreferences preferences;
    private final Gson gson = new Gson();

    public TinyDB(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Returns 0 both for a missing key and for a stored zero, so the two cases cannot be told
     * apart.
     */
    public int getInt(String key) {
        return preferences.getInt(key, 0);
    }

    public void putInt(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    public long getLong(String key, long defaultValue) {
        return preferences.getLong(key, defaultValue);
    }

    public void putLong(String key, long value) {
        preferences.edit().putLong(key, value).apply();
    }

    public void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public void putObject(String key, Object value) {
        preferences.edit().putString(key, gson.toJson(value)).apply();
    }

    /**
     * Returns null when the key is absent.
     */
    public Object getObject(String key, Class<?> classOfObject) {
        String json = preferences.getString(key, null);
        if (json == null) {
            return null;
        }
        return gson.fromJson(json, classOfObject);
    }

    public void putListObject(String key, ArrayList<?> list) {
        preferences.edit().putString(key, gson.toJson(list)).apply();
    }

    /**
     * Returns an empty list when the key is absent; elements are read as classOfObject.
     */
    public ArrayList<Object> getListObject(String key, Class<?> classOfObject) {
        ArrayList<Object> list = new ArrayList<Object>();
        String json = preferences.getString(key, null);
        if (json == null) {
            return list;
        }
        // The JSON is parsed as a tree first because the element type is only known at runtime;
        // each item is then read as classOfObject. For a stored array of two objects the list
        // holds two elements, and JSON that is not an array gives an empty list.
        JsonElement element = gson.fromJson(json, JsonElement.class);
        if (element != null && element.isJsonArray()) {
            JsonArray array = element.getAsJsonArray();
            for (JsonElement item : array) {
                list.add(gson.fromJson(item, classOfObject));
            }
        }
        return list;
    }

    public void remove(String key) {
        preferences.edit().remove(key).apply();
    }
}
