/*
 * Static checks that choose per-device camera workarounds by exact model string from
 * DeviceUtils.getDeviceMode() or Build.MODEL, plus camera presence queries through the
 * android.hardware.Camera API. Each model check is a fixed list, so supporting a new device means
 * editing that list.
 */
package com.renvozo.camera.util;

import android.hardware.Camera;
import android.os.Build;

import com.renvozo.camera.CameraSize;
import com.renvozo.library.util.Debug.Debug;
import com.renvozo.library.util.device.DeviceUtils;

public class CameraAdapterUtil {

	/**
	 * 用于分辨变焦值异常的机型
	 */
	public static boolean isZoomValueError(boolean isAfterChangedCameraId) {
		String mode = DeviceUtils.getDeviceMode();
		// This model counts as having a bad zoom value in every case; the longer list applies only
		// after the camera id has changed.
		if ("GT-S5830i".equals(mode)) {
			return true;
		}
		if (!isAfterChangedCameraId) {
			return false;
		}
		return "GT-S7562".equals(mode) || "X909".equals(mode) || "Nexus 4".equals(mode)
				|| "MI 1S".equals(mode) || "HUAWEI C8815".equals(mode) || "HTC 801e".equals(mode)
				|| "N1T".equals(mode) || "HTC One".equals(mode) || "GT-I9192".equals(mode)
				|| "GT-I8262D".equals(mode) || "GT-I8552".equals(mode) || "XT1053".equals(mode)
				|| "HTC T329t".equals(mode);
	}

	/**
	 * 用于分辨没有闪光灯的设备
	 */
	public static boolean hasFlashLight() {
		String mode = DeviceUtils.getDeviceMode();
		// Negated list: any model not named here is assumed to have a flash.
		return !("SM-N9009".equals(mode) || "MI 3".equals(mode) || "Nexus 5".equals(mode)
				|| "R827T".equals(mode));
	}

	public static boolean hasMultiCameras() {
		try {
			return Camera.getNumberOfCameras() > 1;
		} catch (Exception e) {
			Debug.e(e);
		}
		return false;
	}

	/**
	 * 只有一个摄像头时，判断它是否为前置摄像头
	 */
	public static boolean hasFrontCamera() {
		try {
			// With two or more cameras it returns true without checking facing; only a lone
			// camera, id 0, is inspected.
			if (Camera.getNumberOfCameras() > 1) {
				return true;
			}
			Camera.CameraInfo info = new Camera.CameraInfo();
			Camera.getCameraInfo(0, info);
			return info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
		} catch (Exception e) {
			Debug.e(e);
		}
		return false;
	}

	public static boolean isMeituDevice() {
		// Unlike the model checks, this one ignores case.
		return "Meitu".equalsIgnoreCase(Build.MANUFACTURER);
	}

	public static boolean isMeizu4() {
		return "MX4".equalsIgnoreCase(DeviceUtils.getDeviceMode());
	}

	public static boolean isU9180() {
		return "U9180".equals(Build.MODEL);
	}

	public static boolean isNeedNormalRender() {
		String mode = DeviceUtils.getDeviceMode();
		// The last entry reads Build.MODEL and ignores case, unlike the rest.
		return "XT910".equals(mode) || "Galaxy Nexus".equals(mode) || "KFSOWI".equals(mode)
				|| "KFAPWI".equals(mode) || "KFTT".equals(mode) || "KFTHWI".equals(mode)
				|| "GT-I9260".equals(mode) || "U9500".equals(mode) || "HTC T329t".equals(mode)
				|| "ZTE N983".equalsIgnoreCase(Build.MODEL);
	}

	public static boolean isNeedOffFrameAfterTakePicture() {
		String model = DeviceUtils.getDeviceMode();
		return "U707T".equals(model) || "MI 1S".equals(model)
				|| "HTC Sensation XE with Beats Audio Z715e".equals(model)
				|| "HUAWEI C8813Q".equals(model) || "GT-I8558".equals(model);
	}

	public static boolean isNexus6() {
		return "Nexus 6".equals(Build.MODEL);
	}

	public static boolean isNexus5X() {
		return "Nexus 5X".equals(Build.MODEL);
	}

	/**
	 * Devices whose preview callback must be set only after the preview has started; no device
	 * known here needs it.
	 */
	public static boolean isSetPreviewCallBackAfterStartPreview() {
		return false;
	}

	public static CameraSize getSpecialDeviceSupportSize () {
		// Returns a fixed 640x480 size for one model and null for all others, so callers must
		// check for null.
		if (Build.MODEL.equals("ASUS_T00F")) {
			return new CameraSize(640, 480);
		}

		return null;
	}
}
