package com.cysarel.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's stored strings, kept in its own SharedPreferences.
 */
public class SettingsStore {

    private static SettingsStore instance;
    private final SharedPreferences preferences;

    /**
     * The application context is held, so the preferences never keep a caller's activity alive.
     */
    private SettingsStore(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences("cysarel_settings", Context.MODE_PRIVATE);
    }

    /**
     * The first caller's context creates the instance; contexts passed later are ignored.
     */
    public static SettingsStore getInstance(Context context) {
        if (instance == null) instance = new SettingsStore(context);
        return instance;
    }

    /**
     * "" when nothing is stored under the key.
     */
    public String getValue(String key) {
        return preferences.getString(key, "");
    }
}
