/*
 * Exposes the running BaseApplication statically, through getBaseApplication, which returns
 * BaseApplication's getApplication.
 */
package com.renvozo.camera;

import com.renvozo.library.application.BaseApplication;

/**
 * The application the camera library runs in; the library reaches the running one through
 * getBaseApplication().
 */
public class CameraApplication extends BaseApplication {

	public static BaseApplication getBaseApplication() {
		return getApplication();
	}
}
