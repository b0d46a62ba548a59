/*
 * Works out the EXIF orientation for a captured JPEG. It first reads the tag from the bytes with
 * ExifInterface, and otherwise derives a value from the per-facing image rotation stored in
 * CameraSetting plus the device orientation. The derived angle picks an index from 0 to 3 into a
 * table of upright codes, or of mirrored codes for a front picture with auto mirror on.
 */
package com.renvozo.camera.util;

import android.media.ExifInterface;

import com.renvozo.camera.model.CameraSetting;

import java.io.ByteArrayInputStream;
import java.io.IOException;

public final class ExifUtil {

	private static final int[] UPRIGHT = { ExifInterface.ORIENTATION_NORMAL, ExifInterface.ORIENTATION_ROTATE_90,
			ExifInterface.ORIENTATION_ROTATE_180, ExifInterface.ORIENTATION_ROTATE_270 };

	private static final int[] MIRRORED = { ExifInterface.ORIENTATION_FLIP_HORIZONTAL,
			ExifInterface.ORIENTATION_TRANSVERSE, ExifInterface.ORIENTATION_FLIP_VERTICAL,
			ExifInterface.ORIENTATION_TRANSPOSE };

	/**
	 * The EXIF orientation that shows the picture upright. An orientation tag the JPEG carries
	 * wins; otherwise the device orientation is added to the facing's per-device image rotation
	 * (the front camera turns the other way), and a front picture is mirrored when auto mirror is
	 * on.
	 */
	public static int getExifValue(byte[] jpeg, boolean isFrontCamera, boolean autoMirror, int orientation) {
		int tagged = readOrientationTag(jpeg);
		if (tagged != ExifInterface.ORIENTATION_UNDEFINED) {
			return tagged;
		}
		int degrees;
		if (isFrontCamera) {
			degrees = CameraSetting.getFrontImageOritation() - orientation;
		} else {
			degrees = CameraSetting.getRearImageOritation() + orientation;
		}
		// Normalises the angle to 0..359, then rounds it to the nearest quarter turn. For example,
		// -90 becomes 270, giving index 3; 330 gives 375 / 90 = 4, which % 4 wraps to 0.
		int index = ((degrees % 360 + 360) % 360 + 45) / 90 % 4;
		return isFrontCamera && autoMirror ? MIRRORED[index] : UPRIGHT[index];
	}

	private static int readOrientationTag(byte[] jpeg) {
		// Null or empty bytes, and bytes ExifInterface cannot read, all count as untagged.
		if (jpeg == null || jpeg.length == 0) {
			return ExifInterface.ORIENTATION_UNDEFINED;
		}
		try {
			return new ExifInterface(new ByteArrayInputStream(jpeg))
					.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
		} catch (IOException e) {
			return ExifInterface.ORIENTATION_UNDEFINED;
		}
	}
}
