package com.jalrinex.reachall.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.jalrinex.reachall.ReachAllApplication;

public class PreferenceManager {

    private static final String PREFS_NAME = "reachall_prefs";
    private static final PreferenceManager sInstance = new PreferenceManager();

    private PreferenceManager() {
    }

    public static PreferenceManager getInstance() {
        return sInstance;
    }

    private SharedPreferences getPreferences() {
        return ReachAllApplication.getInstance().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return getPreferences().getBoolean(key, defaultValue);
    }

    public void setBoolean(String key, boolean value) {
        getPreferences().edit().putBoolean(key, value).apply();
    }

    public void setString(String key, String value) {
        getPreferences().edit().putString(key, value).apply();
    }
}
