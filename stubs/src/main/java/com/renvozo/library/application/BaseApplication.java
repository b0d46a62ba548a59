/*
 * Stand-in for the maker's base library (not available): replacement written from the callers.
 */
package com.renvozo.library.application;

import android.app.Application;

/**
 * Keeps the running application, on create, for getApplication().
 */
public class BaseApplication extends Application {

    private static BaseApplication sApplication;

    @Override
    public void onCreate() {
        super.onCreate();
        sApplication = this;
    }

    public static BaseApplication getApplication() {
        return sApplication;
    }
}
