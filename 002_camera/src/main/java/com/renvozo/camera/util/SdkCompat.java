/*
 * A single flag read once when the class loads; it is true on API 14 and later.
 */
package com.renvozo.camera.util;

import android.os.Build;

public final class SdkCompat {

	/**
	 * TextureView and focus / metering areas need API 14.
	 */
	public static final boolean sdkAtLeast14 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
}
