/*
 * Stand-in for the maker's base library (not available): replacement written from the callers.
 */
package com.renvozo.library.util.device;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;

import com.renvozo.library.application.BaseApplication;

/**
 * Device model and screen metrics. The calls without a Context use the running application.
 */
public class DeviceUtils {

    public static String getDeviceMode() {
        return Build.MODEL;
    }

    private static DisplayMetrics getMetrics(Context context) {
        return context.getResources().getDisplayMetrics();
    }

    public static int getScreenWidth(Context context) {
        return getMetrics(context).widthPixels;
    }

    public static int getScreenWidth() {
        return getScreenWidth(BaseApplication.getApplication());
    }

    public static int getScreenHeight(Context context) {
        return getMetrics(context).heightPixels;
    }

    public static int getScreenHeight() {
        return getScreenHeight(BaseApplication.getApplication());
    }

    public static float getDensityValue(Context context) {
        return getMetrics(context).density;
    }

    public static float getDensityValue() {
        return getDensityValue(BaseApplication.getApplication());
    }
}
