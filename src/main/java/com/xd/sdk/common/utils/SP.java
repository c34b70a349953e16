/*
 * Wraps a named private SharedPreferences file of the Application held by LifeUtil with typed
 * getters and setters. Writes go through apply, so the values in memory change at once and the
 * disk write happens in the background.
 */
package com.xd.sdk.common.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

/**
 * SharedPreferences 封装
 */
public class SP {
    private final SharedPreferences sp;

    private SP(SharedPreferences sp) {
        this.sp = sp;
    }

    public static SP getSP(String name) {
        // Needs LifeUtil to hold the Application. Repeated calls create new wrappers, but the
        // framework returns the same SharedPreferences instance for the same name.
        return new SP(LifeUtil.getApp().getSharedPreferences(name, Context.MODE_PRIVATE));
    }

    public String getString(String key, String def) {
        return sp.getString(key, def);
    }

    public void putString(String key, String value) {
        sp.edit().putString(key, value).apply();
    }

    public long getLong(String key, long def) {
        return sp.getLong(key, def);
    }

    public void putLong(String key, long value) {
        sp.edit().putLong(key, value).apply();
    }

    public void clear() {
        sp.edit().clear().apply();
    }

    public Map<String, ?> getAll() {
        return sp.getAll();
    }

    public int getInt(String key, int def) {
        return sp.getInt(key, def);
    }

    public void putInt(String key, int value) {
        sp.edit().putInt(key, value).apply();
    }

    public void remove(String key) {
        sp.edit().remove(key).apply();
    }
}
