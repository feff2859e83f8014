/*
 * Each call resolves its preferences file by name and reads or writes one key; writes are
 * committed at once, so the value is written when putValue returns. putValue picks the typed
 * setter from the value's runtime class, and the readers must be called with the matching type.
 */
package com.wellavan.campusaffairs.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;

/**
 * Static access to the app's preference files. The file name "" is the default preferences
 * file. Integer arrays are kept in their order as comma separated text, string lists as JSON.
 */
public class PreferenceUtil {

    private static SharedPreferences preferences(Context context, String file) {
        // An empty or null name selects the default file, which the app-wide settings use; any
        // other name is a private file.
        return TextUtils.isEmpty(file) ? PreferenceManager.getDefaultSharedPreferences(context)
                : context.getSharedPreferences(file, Context.MODE_PRIVATE);
    }

    public static void putValue(Context context, String file, String key, Object value) {
        SharedPreferences.Editor editor = preferences(context, file).edit();
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Integer[]) {
            // Example: {3, 1, 2} is stored as "3,1,2", and an empty array as "".
            editor.putString(key, TextUtils.join(",", (Integer[]) value));
        } else {
            // Strings and any other object are stored as their toString text; null goes through
            // putString(key, null), which removes the key.
            editor.putString(key, value == null ? null : value.toString());
        }
        // commit blocks until the write is done, so calling this on the main thread does disk work
        // there.
        editor.commit();
    }

    public static String getString(Context context, String file, String key, String defaultValue) {
        return preferences(context, file).getString(key, defaultValue);
    }

    public static boolean getBoolean(Context context, String file, String key, boolean defaultValue) {
        return preferences(context, file).getBoolean(key, defaultValue);
    }

    public static int getInt(Context context, String file, String key, int defaultValue) {
        return preferences(context, file).getInt(key, defaultValue);
    }

    public static long getLong(Context context, String file, String key, long defaultValue) {
        return preferences(context, file).getLong(key, defaultValue);
    }

    /**
     * Returns null when nothing is stored under the key
     */
    public static Integer[] getIntegerArray(Context context, String file, String key) {
        String text = preferences(context, file).getString(key, null);
        if (text == null) {
            return null;
        }
        // Needed because "".split(",") yields one empty part, which Integer.valueOf would reject.
        if (text.isEmpty()) {
            return new Integer[0];
        }
        String[] parts = text.split(",");
        Integer[] values = new Integer[parts.length];
        for (int i = 0; i < parts.length; i++) {
            // A part that is not an integer throws NumberFormatException to the caller.
            values[i] = Integer.valueOf(parts[i]);
        }
        return values;
    }

    public static ArrayList<String> getStringList(Context context, String file, String key) {
        ArrayList<String> list = new ArrayList<>();
        try {
            // A missing key reads as "[]", giving an empty list.
            JSONArray array = new JSONArray(preferences(context, file).getString(key, "[]"));
            for (int i = 0; i < array.length(); i++) {
                list.add(array.getString(i));
            }
        } catch (JSONException e) {
            // an unreadable list counts as empty
        }
        return list;
    }

    public static void addToStringList(Context context, String file, String key, String value) {
        ArrayList<String> list = getStringList(context, file, key);
        list.add(value);
        // Reads, appends and writes back as JSON text; duplicates are kept.
        putValue(context, file, key, new JSONArray(list).toString());
    }

    public static void remove(Context context, String file, String key) {
        // The removal is committed at once, like putValue's writes.
        preferences(context, file).edit().remove(key).commit();
    }
}
