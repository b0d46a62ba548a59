/*
 * Tracks the orientation that OrientationEventListener reports, snapped to the nearest right
 * angle, for callers of getOrientation.
 */
package com.renvozo.camera;

import android.content.Context;
import android.view.OrientationEventListener;

/**
 * Keeps the device orientation rounded to 0, 90, 180 or 270. Until the sensor reports, the device
 * is taken to be held as the display is rotated.
 */
public class OrientationListener extends OrientationEventListener {

	private int mOrientation;

	public OrientationListener(Context context, int displayRotation) {
		super(context);
		mOrientation = displayRotation;
	}

	@Override
	public void onOrientationChanged(int orientation) {
		if (orientation == ORIENTATION_UNKNOWN) {
			return;
		}
		// Rounds to the nearest multiple of 90. For example, 44 gives 0, 46 gives 90, and 330
		// gives 360, which the modulo turns into 0.
		mOrientation = ((orientation + 45) / 90 * 90) % 360;
	}

	public int getOrientation() {
		return mOrientation;
	}
}
