/*
 * Converts between string lists and JSON array text kept under one preferences key. readList
 * reverses saveList, and element order is kept both ways.
 */
package com.star.tears.staroptimizerexpert.utils;

import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists of package names kept in preferences as a JSON array.
 */
public class LockListPrefs {

    /** The list under key; empty when the key is absent. */
    public static ArrayList<String> readList(SharedPreferences preferences, String key) {
        ArrayList<String> list = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(preferences.getString(key, "[]"));
            for (int i = 0; i < array.length(); i++) {
                list.add(array.getString(i));
            }
        } catch (JSONException e) {
            // A malformed value is only logged: strings read before the failure stay in the
            // returned list, and a value that cannot be parsed at all gives an empty list.
            e.printStackTrace();
        }
        return list;
    }

    public static void saveList(SharedPreferences.Editor editor, String key, List<String> list) {
        // Only stages the value; the caller must apply or commit the editor, as AppLockService
        // does.
        editor.putString(key, new JSONArray(list).toString());
    }
}
