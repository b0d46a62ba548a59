/*
 * Stand-in for the maker's base library (not available): replacement written from the callers.
 */
package com.renvozo.library.util.Debug;

import android.util.Log;

/**
 * Log helpers over android.util.Log; calls without a tag use TAG.
 */
public class Debug {

    private static final String TAG = "Debug";

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void v(String tag, String msg) {
        Log.v(tag, String.valueOf(msg));
    }

    public static void w(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void w(String tag, Throwable tr) {
        Log.w(tag, tr);
    }

    public static void w(Throwable tr) {
        w(TAG, tr);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void e(String msg) {
        e(TAG, msg);
    }

    public static void e(String tag, Throwable tr) {
        Log.e(tag, String.valueOf(tr), tr);
    }

    public static void e(Throwable tr) {
        e(TAG, tr);
    }

    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, String.valueOf(msg), tr);
    }
}
