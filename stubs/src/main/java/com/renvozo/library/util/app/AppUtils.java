/*
 * Stand-in for the maker's base library (not available): replacement written from the callers.
 */
package com.renvozo.library.util.app;

import android.content.pm.PackageManager;

import com.renvozo.library.application.BaseApplication;

public class AppUtils {

    /**
     * Whether the package is installed on this device.
     */
    public static boolean isExistApkPackage(String packageName) {
        try {
            BaseApplication.getApplication().getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
