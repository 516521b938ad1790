/*
 * Keeps the one Application object in a static field when the process starts and offers static
 * getters and setters over the default SharedPreferences, so any class can read and write settings
 * without holding a Context. Every wrapper goes through prefs(), which passes instance, so they
 * work only after onCreate has run. A missing key reads as its type's default of 0 or false, or as
 * the empty default for strings. Writes use apply, which returns before the change reaches disk.
 * formatTime turns a float count of seconds into a clock string for display.
 */
package com.milatra.www.mrchemistry;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Locale;

/**
 * The application: one instance for the process, and the wrappers over its default shared
 * preferences that every page reads and writes.
 */
public class AppContext extends Application {
    /**
     * Set once in onCreate and null before then; the static wrappers all depend on it.
     */
    private static AppContext instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static AppContext getInstance() {
        return instance;
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(instance);
    }

    public static String getStringPref(String key) {
        return prefs().getString(key, "");
    }

    public static void putStringPref(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }

    public static int getIntPref(String key) {
        return prefs().getInt(key, 0);
    }

    public static void putIntPref(String key, int value) {
        prefs().edit().putInt(key, value).apply();
    }

    public static boolean getBooleanPref(String key) {
        return prefs().getBoolean(key, false);
    }

    public static void putBooleanPref(String key, boolean value) {
        prefs().edit().putBoolean(key, value).apply();
    }

    /**
     * Seconds as m:ss, or h:mm:ss from one hour on; 75.9 gives "1:15".
     */
    public static String formatTime(float seconds) {
        // The cast drops the fraction toward zero, so 59.99 gives "0:59". From 3600 on the hour
        // branch is taken: 3725 gives 1 hour, 3725 % 3600 / 60 = 2 minutes and 3725 % 60 = 5
        // seconds, so "1:02:05".
        int total = (int) seconds;
        if (total >= 3600) {
            return String.format(Locale.US, "%d:%02d:%02d", total / 3600, total % 3600 / 60, total % 60);
        }
        return String.format(Locale.US, "%d:%02d", total / 60, total % 60);
    }
}
