/*
 * Static, stateless helpers for display rotation, preview orientation, mapping driver coordinates
 * to the view, and rounding.
 */
package com.renvozo.camera.util;

import android.app.Activity;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.view.Surface;

public final class CameraUtil {

	/**
	 * The rotation of the activity's display in degrees.
	 */
	public static int getDisplayRotation(Activity activity) {
		switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
		case Surface.ROTATION_90:
			return 90;
		case Surface.ROTATION_180:
			return 180;
		case Surface.ROTATION_270:
			return 270;
		default:
			return 0;
		}
	}

	/**
	 * The clockwise rotation that shows camera cameraId's preview upright on a display rotated by
	 * displayRotation degrees; the front camera's preview is mirrored, so its angle is taken the
	 * other way.
	 */
	public static int getDisplayOrientation(int displayRotation, int cameraId) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(cameraId, info);
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			// Front camera mounted at 270 on a display at 90: (270 + 90) % 360 = 0, and (360 - 0)
			// % 360 = 0. The outer modulo turns 360 into 0.
			return (360 - (info.orientation + displayRotation) % 360) % 360;
		}
		// Back camera mounted at 90 on a display at 270: (90 - 270 + 360) % 360 = 180.
		return (info.orientation - displayRotation + 360) % 360;
	}

	/**
	 * Maps camera driver coordinates (-1000..1000 on both axes) to view coordinates.
	 */
	public static void prepareMatrix(Matrix matrix, boolean mirror, int displayOrientation, int viewWidth,
			int viewHeight) {
		// Order matters: first mirror, then rotate, then scale the 2000-unit driver square to the
		// view, then move its origin to the view centre. For example, driver point (0,0) lands at
		// (viewWidth/2, viewHeight/2) and (1000,1000) at the bottom-right corner when unrotated.
		matrix.setScale(mirror ? -1 : 1, 1);
		matrix.postRotate(displayOrientation);
		matrix.postScale(viewWidth / 2000f, viewHeight / 2000f);
		matrix.postTranslate(viewWidth / 2f, viewHeight / 2f);
	}

	public static int clamp(int x, int min, int max) {
		// Bounds are inclusive: clamp(5, 0, 3) gives 3 and clamp(-1, 0, 3) gives 0.
		if (x > max) {
			return max;
		}
		if (x < min) {
			return min;
		}
		return x;
	}

	public static void rectFToRect(RectF rectF, Rect rect) {
		// Math.round rounds halves up, so 2.5 becomes 3 and -2.5 becomes -2.
		rect.left = Math.round(rectF.left);
		rect.top = Math.round(rectF.top);
		rect.right = Math.round(rectF.right);
		rect.bottom = Math.round(rectF.bottom);
	}
}
