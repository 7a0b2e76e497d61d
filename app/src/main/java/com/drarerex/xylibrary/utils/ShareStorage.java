/*
 * Reads and writes string and int values in one private SharedPreferences file chosen by name. The
 * file is opened through the application context, so holding a ShareStorage keeps no Activity
 * alive.
 */
package com.drarerex.xylibrary.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.drarerex.xylibrary.Xy;

/**
 * A named SharedPreferences file.
 */
public class ShareStorage {
    private final SharedPreferences sp;

    public ShareStorage(String name) {
        this(Xy.getContext(), name);
    }

    public ShareStorage(Context context, String name) {
        sp = context.getApplicationContext().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /** An absent key gives "". */
    public String getString(String key) {
        return sp.getString(key, "");
    }

    public String getString(String key, String def) {
        return sp.getString(key, def);
    }

    public void put(String key, String value) {
        // Each put applies its own edit with apply(), so reads see the value at once and the disk
        // write happens in the background.
        sp.edit().putString(key, value).apply();
    }

    public void put(String key, int value) {
        sp.edit().putInt(key, value).apply();
    }

    public void clear() {
        sp.edit().clear().apply();
    }
}
