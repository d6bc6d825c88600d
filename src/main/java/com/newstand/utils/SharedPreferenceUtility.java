/*
 * Wraps one private preferences file, newstand_prefs, behind a single shared instance tied to the
 * application context; this code shows one write and one read.
 */
package com.newstand.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings, kept in one SharedPreferences file.
 */
public class SharedPreferenceUtility {

    private static SharedPreferenceUtility instance;
    private final Context context;
    private final SharedPreferences preferences;

    private SharedPreferenceUtility(Context context) {
        this.context = context;
        preferences = context.getSharedPreferences("newstand_prefs", Context.MODE_PRIVATE);
    }

    /**
     * One instance for the application whose context is given.
     */
    public static synchronized SharedPreferenceUtility getInstance(Context context) {
        // Any context is reduced to its application context, so passing an activity does not keep
        // that activity alive here.
        Context appContext = context.getApplicationContext();
        // A different application context, such as a fresh application in each Robolectric test,
        // replaces the stored instance.
        if (instance == null || instance.context != appContext) {
            instance = new SharedPreferenceUtility(appContext);
        }
        return instance;
    }

    public void setBoolean(String key, boolean value) {
        // apply writes to disk later, but reads through these preferences see the new value at
        // once.
        preferences.edit().putBoolean(key, value).apply();
    }

    public String getString(String key, String defValue) {
        return preferences.getString(key, defValue);
    }
}
