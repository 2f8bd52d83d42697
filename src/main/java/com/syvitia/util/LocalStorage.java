package com.syvitia.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Key-value storage of the SDK, kept in the named SharedPreferences file.
 */
public class LocalStorage {
    private final SharedPreferences preferences;

    public LocalStorage(Context context, String name) {
        preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * @return the stored string, or "" when there is none
     */
    public String readString(String key) {
        return preferences.getString(key, "");
    }

    public void writeString(String key, String value) {
        preferences.edit().putString(key, value).commit();
    }

    public void writeInt(String key, int value) {
        preferences.edit().putInt(key, value).commit();
    }
}
