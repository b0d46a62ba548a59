/*
 * Stand-in for the maker's base library (not available): replacement written from the callers.
 */
package com.renvozo.library.util.io;

import android.content.Context;
import android.content.SharedPreferences;

import com.renvozo.library.application.BaseApplication;

/**
 * Reads and writes single values in the named private preferences file.
 */
public class SharedPreferencesUtils {

    private static SharedPreferences get(String file) {
        return BaseApplication.getApplication().getSharedPreferences(file, Context.MODE_PRIVATE);
    }

    public static void setSharedPreferences(String file, String key, int value) {
        get(file).edit().putInt(key, value).commit();
    }

    public static void setSharedPreferences(String file, String key, boolean value) {
        get(file).edit().putBoolean(key, value).commit();
    }

    public static int getSharedPreferencesValue(String file, String key, int defValue) {
        return get(file).getInt(key, defValue);
    }

    public static boolean getSharedPreferencesValue(String file, String key, boolean defValue) {
        return get(file).getBoolean(key, defValue);
    }
}
