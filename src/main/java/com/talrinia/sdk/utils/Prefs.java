/*
 * Process-wide wrapper around the app's default shared preferences, created lazily on the first
 * instance call and reused after that. Writes go through apply(), so later reads see them at once
 * while the disk write happens in the background.
 */
package com.talrinia.sdk.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;

public class Prefs {

    private static volatile Prefs sPrefs = null;

    private static final Object LOCK = new Object();

    public static Prefs instance(@NonNull Context context) {

        // Double-checked locking: the volatile field lets later callers skip the lock, and the
        // second check inside it stops two threads from each building an instance. The first
        // caller's context is the one used.
        if (sPrefs == null) {
            synchronized (LOCK) {
                if (sPrefs == null) {
                    sPrefs = new Prefs(context);
                }
            }
        }

        return sPrefs;
    }

    public static class keys {
        public static final String EMAIL = "accountEmail";
        public static final String TARGET_CODE = "target_code";
    }

    private SharedPreferences mPrefs;

    private Prefs(@NonNull Context context) {
        mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public void put(String key, String value) {
        mPrefs.edit().putString(key, value).apply();
    }

    public void put(String key, boolean value) {
        mPrefs.edit().putBoolean(key, value).apply();
    }

    public String getString(String key) {
        return getString(key, "");
    }

    public String getString(String key, String defValue) {
        return mPrefs.getString(key, defValue);
    }

    public boolean getBoolean(String key, boolean defValue) {
        return mPrefs.getBoolean(key, defValue);
    }

    public String getEmail(String defValue) {
        return getString(keys.EMAIL, defValue);
    }

    public void remove(String key) {
        mPrefs.edit().remove(key).apply();
    }

}
