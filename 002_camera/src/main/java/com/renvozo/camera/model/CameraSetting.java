/*
 * Stores per-camera size settings and capture preferences in the private SharedPreferences file
 * named by CONFIG_FILE_NAME, using only static methods. Each size method picks its key from the
 * frontCamera flag, so the front and back cameras keep separate entries. Size lists pass through
 * PictureSizeUtil.formatSupportedSizes and parseSupportedSizes. A single optimal size is stored in
 * that same list format as a one-element list. Orientation and mirror flags go through
 * SharedPreferencesUtils with the same file name. When nothing is stored, their defaults come from
 * CameraConfigLoader or from the device mode.
 */
package com.renvozo.camera.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.renvozo.camera.CameraApplication;
import com.renvozo.camera.CameraSize;
import com.renvozo.camera.config.CameraConfigLoader;
import com.renvozo.camera.util.PictureSizeUtil;
import com.renvozo.library.util.device.DeviceUtils;
import com.renvozo.library.util.io.SharedPreferencesUtils;

import java.util.ArrayList;

public class CameraSetting {
	/**
	 * Preferences file name used in two ways: the size methods pass it to getSharedPreferences
	 * directly, and the orientation and mirror methods pass it to SharedPreferencesUtils.
	 */
	private static final String CONFIG_FILE_NAME = "setting_config";
	/**
	 * Keys come in front/back pairs, and each method chooses one with frontCamera ? FRONT_... :
	 * BACK_..., so the two cameras never overwrite each other's sizes.
	 */
	private static final String FRONT_CAMERA_PICTURE_SIZE_LIST = "FRONT_CAMERA_PICTURE_SIZE_LIST";
	private static final String FRONT_CAMERA_OPTIMAL_PICTURE_SIZE = "FRONT_CAMERA_OPTIMAL_PICTURE_SIZE";
	private static final String FRONT_CAMERA_PREVIEW_SIZE_LIST = "FRONT_CAMERA_PREVIEW_SIZE_LIST";
	private static final String FRONT_CAMERA_OPTIMAL_PREVIEW_SIZE = "FRONT_CAMERA_OPTIMAL_PREVIEW_SIZE";
	private static final String BACK_CAMERA_PICTURE_SIZE_LIST = "BACK_CAMERA_PICTURE_SIZE_LIST";
	private static final String BACK_CAMERA_OPTIMAL_PICTURE_SIZE = "BACK_CAMERA_OPTIMAL_PICTURE_SIZE";
	private static final String BACK_CAMERA_PREVIEW_SIZE_LIST = "BACK_CAMERA_PREVIEW_SIZE_LIST";
	private static final String BACK_CAMERA_OPTIMAL_PREVIEW_SIZE = "BACK_CAMERA_OPTIMAL_PREVIEW_SIZE";
	
	public static final String REAR_IMAGE_ORITATION = "NEW_REAR_IMAGE_ORITATION_NEW";
	public static final String FRONT_IMAGE_ORITATION = "NEW_FRONT_IMAGE_ORITATION_NEW";
	
	private static final String AUTO_MIRROR = "auto_mirror";
	private static final String AUTO_VIDEO_MIRROR = "auto_video_mirror";
	
	
	/**
	 * Returns null when nothing is stored under the list key or the stored string is empty.
	 * Otherwise it returns whatever parseSupportedSizes builds from the string written by
	 * setCameraPictureSizeList.
	 */
	public static ArrayList<CameraSize> getCameraPictureSizeList(boolean frontCamera) {
		ArrayList<CameraSize> cameraSizeList = null;
		SharedPreferences pref =CameraApplication.getBaseApplication().getSharedPreferences(CONFIG_FILE_NAME, Context.MODE_PRIVATE);
		final String sizesString = pref.getString((frontCamera?FRONT_CAMERA_PICTURE_SIZE_LIST:BACK_CAMERA_PICTURE_SIZE_LIST), null);
		if(!TextUtils.isEmpty(sizesString)) {
			cameraSizeList = PictureSizeUtil.parseSupportedSizes(sizesString);
		}
		return cameraSizeList;
	}
	
	/**
	 * A null or empty list is ignored, so an earlier stored list stays in place and this method
	 * cannot clear it. commit() writes synchronously on the calling thread.
	 */
	public static void setCameraPictureSizeList(boolean frontCamera, ArrayList<CameraSize> cameraSizeList) {
		if (cameraSizeList != null && cameraSizeList.size() > 0) {
			final String sizeList = PictureSizeUtil.formatSupportedSizes(cameraSizeList);
			SharedPreferences pref = CameraApplication.getBaseApplication().getSharedPreferences(CONFIG_FILE_NAME, Context.MODE_PRIVATE);
			pref.edit().putString((frontCamera?FRONT_CAMERA_PICTURE_SIZE_LIST:BACK_CAMERA_PICTURE_SIZE_LIST), sizeList).commit();
		}
	}
	
	/**
	 * Same read path as getCameraPictureSizeList but on the preview-list keys; null means no list
	 * has been stored for that camera.
	 */
	public static ArrayList<CameraSize> getCameraPreviewSizeList(boolean frontCamera) {
		ArrayList<CameraSize> cameraSizeList = null;
		SharedPreferences pref =CameraApplication.getBaseApplication().getSharedPreferences(CONFIG_FILE_NAME, Context.MODE_PRIVATE);
		final String sizesString = pref.getString((frontCamera?FRONT_CAMERA_PREVIEW_SIZE_LIST:BACK_CAMERA_PREVIEW_SIZE_LIST), null);
		if(!TextUtils.isEmpty(sizesString)) {
			cameraSizeList = PictureSizeUtil.parseSupportedSizes(sizesString);
		}
		return cameraSizeList;
	}
	
	/**
	 * Preview counterpart of setCameraPictureSizeList: null or empty input leaves the stored value
	 * untouched.
	 */
	public static void setCameraPreviewSizeList(boolean frontCamera, ArrayList<CameraSize> cameraSizeList) {
		if (cameraSizeList != null && cameraSizeList.size() > 0) {
			final String sizeList = PictureSizeUtil.formatSupportedSizes(cameraSizeList);
			SharedPreferences pref = CameraApplication.getBaseApplication().getSharedPreferences(CONFIG_FILE_NAME, Context.MODE_PRIVATE);
			pref.edit().putString((frontCamera?FRONT_CAMERA_PREVIEW_SIZE_LIST:BACK_CAMERA_PREVIEW_SIZE_LIST), sizeList).commit();
		}
	}
	
	/**
	 * Parses the stored one-element list and returns its first entry. Returns null when the key is
	 * missing, the string is empty, or it parses to an empty list.
	 */
	public static CameraSize getOptimalCameraPictureSize(boolean frontCamera) {
		CameraSize optimalCameraSize = null;
		SharedPreferences pref =CameraApplication.getBaseApplication().getSharedPreferences(CONFIG_FILE_NAME, Context.MODE_PRIVATE);
		final String cameraSizeString = pref.getString((frontCamera?FRONT_CAMERA_OPTIMAL_PICTURE_SIZE:BACK_CAMERA_OPTIMAL_PICTURE_SIZE), null);
		if (!TextUtils.isEmpty(cameraSizeString)) {
			ArrayList<CameraSize> cameraSizeList = PictureSizeUtil.parseSupportedSizes(cameraSizeString);
			if (cameraSizeList.size() > 0) {
				optimalCameraSize = cameraSizeList.get(0);
			}
		}
		return optimalCameraSize;
	}
	
	/**
	 * Wraps the size in a one-element list so it shares the list format that
	 * getOptimalCameraPictureSize reads back; a null size writes nothing.
	 */
	public static void setOptimalCameraPictureSize(boolean frontCamera, CameraSize optimalCameraSize) {
		if (optimalCameraSize != null) {
			ArrayList<CameraSize> cameraSizeList = new ArrayList<CameraSize>();
			cameraSizeList.add(optimalCameraSize);
			final String cameraSizeString = PictureSizeUtil.formatSupportedSizes(cameraSizeList);
			SharedPreferences pref = CameraApplication.getBaseApplication().getSharedPreferences(CONFIG_FILE_NAME, Context.MODE_PRIVATE);
			pref.edit().putString((frontCamera?FRONT_CAMERA_OPTIMAL_PICTURE_SIZE:BACK_CAMERA_OPTIMAL_PICTURE_SIZE), cameraSizeString).commit();
		}
	}
	
	/**
	 * Preview counterpart of getOptimalCameraPictureSize, read from the optimal-preview key of the
	 * chosen camera.
	 */
	public static CameraSize getOptimalCameraPreviewSize(boolean frontCamera) {
		CameraSize optimalCameraSize = null;
		SharedPreferences pref =CameraApplication.getBaseApplication().getSharedPreferences(CONFIG_FILE_NAME, Context.MODE_PRIVATE);
		final String cameraSizeString = pref.getString((frontCamera?FRONT_CAMERA_OPTIMAL_PREVIEW_SIZE:BACK_CAMERA_OPTIMAL_PREVIEW_SIZE), null);
		if (!TextUtils.isEmpty(cameraSizeString)) {
			ArrayList<CameraSize> cameraSizeList = PictureSizeUtil.parseSupportedSizes(cameraSizeString);
			if (cameraSizeList.size() > 0) {
				optimalCameraSize = cameraSizeList.get(0);
			}
		}
		return optimalCameraSize;
	}
	
	/**
	 * Stores the size as a one-element list, matching what getOptimalCameraPreviewSize parses;
	 * null is ignored.
	 */
	public static void setOptimalCameraPreviewSize(boolean frontCamera, CameraSize optimalCameraSize) {
		if (optimalCameraSize != null) {
			ArrayList<CameraSize> cameraSizeList = new ArrayList<CameraSize>();
			cameraSizeList.add(optimalCameraSize);
			final String cameraSizeString = PictureSizeUtil.formatSupportedSizes(cameraSizeList);
			SharedPreferences pref = CameraApplication.getBaseApplication().getSharedPreferences(CONFIG_FILE_NAME, Context.MODE_PRIVATE);
			pref.edit().putString((frontCamera?FRONT_CAMERA_OPTIMAL_PREVIEW_SIZE:BACK_CAMERA_OPTIMAL_PREVIEW_SIZE), cameraSizeString).commit();
		}
	}

	public static void setRearImageOritation(int oritation) {
		SharedPreferencesUtils.setSharedPreferences(CONFIG_FILE_NAME, REAR_IMAGE_ORITATION, oritation);
	}
	
	/**
	 * Falls back to CameraConfigLoader.getBackCameraPictureValue() until setRearImageOritation has
	 * stored a value.
	 */
	public static int getRearImageOritation() {
		return SharedPreferencesUtils.getSharedPreferencesValue(CONFIG_FILE_NAME, REAR_IMAGE_ORITATION, CameraConfigLoader.getBackCameraPictureValue());
	}
	
	public static void setFrontImageOritation(int oritation) {
		SharedPreferencesUtils.setSharedPreferences(CONFIG_FILE_NAME, FRONT_IMAGE_ORITATION, oritation);
	}
	
	/**
	 * Defaults to CameraConfigLoader.getFrontCameraPictureValue() when no front value has been
	 * stored.
	 */
	public static int getFrontImageOritation() {
		return SharedPreferencesUtils.getSharedPreferencesValue(CONFIG_FILE_NAME, FRONT_IMAGE_ORITATION, CameraConfigLoader.getFrontCameraPictureValue());
	}
	
	public static void setAutoMirror(boolean autoMiror) {
		SharedPreferencesUtils.setSharedPreferences(CONFIG_FILE_NAME, AUTO_MIRROR, autoMiror);
	}
	
	/**
	 * The default is true, except false when DeviceUtils.getDeviceMode() returns "M032". A value
	 * stored by setAutoMirror overrides either default.
	 */
	public static boolean getAutoMirror() {
		boolean defValue = true;
		if ("M032".equals(DeviceUtils.getDeviceMode())) {
			defValue = false;
		}
		return SharedPreferencesUtils.getSharedPreferencesValue(CONFIG_FILE_NAME, AUTO_MIRROR, defValue);
	}
	
	
	public static void setVideoAutoMirror(boolean autoMiror) {
		SharedPreferencesUtils.setSharedPreferences(CONFIG_FILE_NAME, AUTO_VIDEO_MIRROR, autoMiror);
	}
	
	/**
	 * Video mirroring defaults to true on every device, unlike getAutoMirror, whose default
	 * depends on the device mode.
	 */
	public static boolean getVideoAutoMirror() {
		return SharedPreferencesUtils.getSharedPreferencesValue(CONFIG_FILE_NAME, AUTO_VIDEO_MIRROR, true);
	}
}
