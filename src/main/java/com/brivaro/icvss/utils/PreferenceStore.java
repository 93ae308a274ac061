/*
 * Wraps the app-private SharedPreferences file named by PREFS_NAME. Each put and remove commits
 * synchronously and ignores commit's result. Getters fall back to false, null or 0 for missing
 * keys, and getStringOrDefault takes the caller's default instead.
 */
package com.brivaro.icvss.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceStore {

    public static final String PREFS_NAME = "brivaro_prefs";
    private SharedPreferences prefs;

    public PreferenceStore(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
    }

    public SharedPreferences getPrefs() {
        return prefs;
    }

    /**
     * Returns a new Editor on each call, and changes made through it persist only once the caller
     * commits or applies them.
     */
    public SharedPreferences.Editor edit() {
        return prefs.edit();
    }

    public void putString(String key, String info) {
        edit().putString(key, info).commit();
    }

    public void putBoolean(String key, boolean info) {
        edit().putBoolean(key, info).commit();
    }

    public boolean getBoolean(String key) {
        return getPrefs().getBoolean(key, false);
    }

    public void putInt(String key, int info) {
        edit().putInt(key, info).commit();
    }

    public void putFloat(String key, float info) {
        edit().putFloat(key, info).commit();
    }

    public void remove(String key) {
        edit().remove(key).commit();
    }

    public String getString(String key) {
        return getPrefs().getString(key, null);
    }

    public int getInt(String key) {
        return getPrefs().getInt(key, 0);
    }

    /**
     * The value is autoboxed from the primitive, so it is never null, and a missing key gives 0.0.
     */
    public Float getFloat(String key) {
        return getPrefs().getFloat(key, 0);
    }

    public String getStringOrDefault(String key, String defaultVal) {
        return getPrefs().getString(key, defaultVal);
    }

}
