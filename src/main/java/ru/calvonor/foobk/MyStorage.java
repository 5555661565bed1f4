/*
 * Wraps one private preferences file, "storage", in static typed getters and setters. Because the
 * handle is static, an init from any screen serves every caller, and any call made before the
 * first init fails on the null field.
 */
package ru.calvonor.foobk;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's key-value store over SharedPreferences. Absent keys read as "" or 0.
 */
public class MyStorage {

    private static SharedPreferences preferences;

    public static void init(Context context) {
        // The application context is taken so that the static field keeps no reference to the
        // calling activity.
        preferences = context.getApplicationContext().getSharedPreferences("storage", Context.MODE_PRIVATE);
    }

    public static void addProperty(String key, String value) {
        // apply writes to disk in the background, but later reads in this process see the new
        // value at once.
        preferences.edit().putString(key, value).apply();
    }

    public static String getProperty(String key) {
        return preferences.getString(key, "");
    }

    public static void addPropertyInt(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    public static int getPropertyInt(String key) {
        return preferences.getInt(key, 0);
    }

    public static void addPropertyLong(String key, long value) {
        preferences.edit().putLong(key, value).apply();
    }

    public static long getPropertyLong(String key) {
        return preferences.getLong(key, 0);
    }
}
