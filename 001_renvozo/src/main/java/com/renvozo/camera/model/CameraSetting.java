/*
 * Persists camera settings in the private "setting_config" preferences. These are the supported
 * size lists and the chosen picture and preview sizes, each kept per camera, along with image
 * orientation and mirror flags. isSelfCamera selects the front keys when true and the back keys
 * otherwise. Sizes are written with PictureSizeUtil.formatSupportedSizes and read back with
 * parseSupportedSizes, and a single size is stored as a one-element list. Getters return null when
 * nothing is stored, and setters ignore null or empty input. CameraModel reads the optimal picture
 * size before scanning and writes both optimal sizes after choosing them. Clearing those sizes
 * forces the next sizing to compute them again.
 */
package com.renvozo.camera.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.renvozo.camera.CameraApplication;
import com.renvozo.camera.CameraSize;
import com.renvozo.camera.devicevalue.CameraValueTable;
import com.renvozo.camera.util.PictureSizeUtil;
import com.renvozo.library.util.device.DeviceUtils;
import com.renvozo.library.util.io.SharedPreferencesUtils;

import java.util.ArrayList;

/**
 * 记录相机的设置
 */
public class CameraSetting {
    /**
     * Preference file for the size keys. The orientation and mirror methods pass the same literal
     * name through SharedPreferencesUtils, so all these keys share one file.
     */
    private static final String CONFIG_FILE_NAME = "setting_config";
    private static final String FRONT_CAMERA_PICTURE_SIZE_LIST = "FRONT_CAMERA_PICTURE_SIZE_LIST";
    private static final String FRONT_CAMERA_OPTIMAL_PICTURE_SIZE = "FRONT_CAMERA_OPTIMAL_PICTURE_SIZE";
    private static final String FRONT_CAMERA_PREVIEW_SIZE_LIST = "FRONT_CAMERA_PREVIEW_SIZE_LIST";
    private static final String FRONT_CAMERA_OPTIMAL_PREVIEW_SIZE = "FRONT_CAMERA_OPTIMAL_PREVIEW_SIZE";
    private static final String BACK_CAMERA_PICTURE_SIZE_LIST = "BACK_CAMERA_PICTURE_SIZE_LIST";
    private static final String BACK_CAMERA_OPTIMAL_PICTURE_SIZE = "BACK_CAMERA_OPTIMAL_PICTURE_SIZE";
    private static final String BACK_CAMERA_PREVIEW_SIZE_LIST = "BACK_CAMERA_PREVIEW_SIZE_LIST";
    private static final String BACK_CAMERA_OPTIMAL_PREVIEW_SIZE = "BACK_CAMERA_OPTIMAL_PREVIEW_SIZE";
    
    /**
     * These key strings are public, unlike the size keys.
     */
    public static final String REAR_IMAGE_ORITATION = "NEW_REAR_IMAGE_ORITATION_NEW";
    public static final String FRONT_IMAGE_ORITATION = "NEW_FRONT_IMAGE_ORITATION_NEW";
    
    private static final String AUTO_MIRROR = "auto_mirror";
    private static final String AUTO_VIDEO_MIRROR = "auto_video_mirror";
    
    /**
     * Returns null when the key is absent or holds an empty string, and otherwise returns whatever
     * parseSupportedSizes produces.
     */
    public static ArrayList<CameraSize> getCameraPictureSizeList(boolean isSelfCamera) {
        Context context = CameraApplication.getBaseApplication();
        SharedPreferences sp = context.getSharedPreferences(CONFIG_FILE_NAME, Context.MODE_PRIVATE);
        String key = isSelfCamera ? FRONT_CAMERA_PICTURE_SIZE_LIST : BACK_CAMERA_PICTURE_SIZE_LIST;
        String value = sp.getString(key, null);
        ArrayList<CameraSize> sizeList = null;
        if (!TextUtils.isEmpty(value)) {
            sizeList = PictureSizeUtil.parseSupportedSizes(value);
        }
        return sizeList;
    }
    
    /**
     * A null or empty list is ignored, so any list already stored is kept. commit writes
     * synchronously before returning.
     */
    public static void setCameraPictureSizeList(boolean isSelfCamera, ArrayList<CameraSize> sizeList) {
        if (sizeList != null && sizeList.size() > 0) {
            String value = PictureSizeUtil.formatSupportedSizes(sizeList);
            Context context = CameraApplication.getBaseApplication();
            SharedPreferences sp = context.getSharedPreferences(CONFIG_FILE_NAME, Context.MODE_PRIVATE);
            String key = isSelfCamera ? FRONT_CAMERA_PICTURE_SIZE_LIST : BACK_CAMERA_PICTURE_SIZE_LIST;
            sp.edit().putString(key, value).commit();
        }
    }
    
    /**
     * Same as the picture list, but it reads the preview list key for the chosen camera.
     */
    public static ArrayList<CameraSize> getCameraPreviewSizeList(boolean isSelfCamera) {
        Context context = CameraApplication.getBaseApplication();
        SharedPreferences sp = context.getSharedPreferences(CONFIG_FILE_NAME, Context.MODE_PRIVATE);
        String key = isSelfCamera ? FRONT_CAMERA_PREVIEW_SIZE_LIST : BACK_CAMERA_PREVIEW_SIZE_LIST;
        String value = sp.getString(key, null);
        ArrayList<CameraSize> sizeList = null;
        if (!TextUtils.isEmpty(value)) {
            sizeList = PictureSizeUtil.parseSupportedSizes(value);
        }
        return sizeList;
    }
    
    /**
     * Same rules as setCameraPictureSizeList, written to the preview list key.
     */
    public static void setCameraPreviewSizeList(boolean isSelfCamera, ArrayList<CameraSize> sizeList) {
        if (sizeList != null && sizeList.size() > 0) {
            String value = PictureSizeUtil.formatSupportedSizes(sizeList);
            Context context = CameraApplication.getBaseApplication();
            SharedPreferences sp = context.getSharedPreferences(CONFIG_FILE_NAME, Context.MODE_PRIVATE);
            String key = isSelfCamera ? FRONT_CAMERA_PREVIEW_SIZE_LIST : BACK_CAMERA_PREVIEW_SIZE_LIST;
            sp.edit().putString(key, value).commit();
        }
    }
    
    /**
     * The size is stored as a one-element list, so the first parsed entry is returned. The result
     * is null if the key is missing, empty or parses to no entries.
     */
    public static CameraSize getOptimalCameraPictureSize(boolean isSelfCamera) {
        Context context = CameraApplication.getBaseApplication();
        SharedPreferences sp = context.getSharedPreferences(CONFIG_FILE_NAME, Context.MODE_PRIVATE);
        String key = isSelfCamera ? FRONT_CAMERA_OPTIMAL_PICTURE_SIZE : BACK_CAMERA_OPTIMAL_PICTURE_SIZE;
        String value = sp.getString(key, null);
        if (!TextUtils.isEmpty(value)) {
            ArrayList<CameraSize> sizeList = PictureSizeUtil.parseSupportedSizes(value);
            if (sizeList.size() > 0) {
                return sizeList.get(0);
            }
        }
        return null;
    }
    
    /**
     * A null size is ignored and leaves the previously stored size in place.
     */
    public static void setOptimalCameraPictureSize(boolean isSelfCamera, CameraSize cameraSize) {
        if (cameraSize != null) {
            ArrayList<CameraSize> sizeList = new ArrayList<CameraSize>();
            sizeList.add(cameraSize);
            String value = PictureSizeUtil.formatSupportedSizes(sizeList);
            Context context = CameraApplication.getBaseApplication();
            SharedPreferences sp = context.getSharedPreferences(CONFIG_FILE_NAME, Context.MODE_PRIVATE);
            String key = isSelfCamera ? FRONT_CAMERA_OPTIMAL_PICTURE_SIZE : BACK_CAMERA_OPTIMAL_PICTURE_SIZE;
            sp.edit().putString(key, value).commit();
        }
    }
    
    /**
     * Mirrors getOptimalCameraPictureSize for the preview keys.
     */
    public static CameraSize getOptimalCameraPreviewSize(boolean isSelfCamera) {
        Context context = CameraApplication.getBaseApplication();
        SharedPreferences sp = context.getSharedPreferences(CONFIG_FILE_NAME, Context.MODE_PRIVATE);
        String key = isSelfCamera ? FRONT_CAMERA_OPTIMAL_PREVIEW_SIZE : BACK_CAMERA_OPTIMAL_PREVIEW_SIZE;
        String value = sp.getString(key, null);
        if (!TextUtils.isEmpty(value)) {
            ArrayList<CameraSize> sizeList = PictureSizeUtil.parseSupportedSizes(value);
            if (sizeList.size() > 0) {
                return sizeList.get(0);
            }
        }
        return null;
    }
    
    /**
     * Mirrors setOptimalCameraPictureSize for the preview keys.
     */
    public static void setOptimalCameraPreviewSize(boolean isSelfCamera, CameraSize cameraSize) {
        if (cameraSize != null) {
            ArrayList<CameraSize> sizeList = new ArrayList<CameraSize>();
            sizeList.add(cameraSize);
            String value = PictureSizeUtil.formatSupportedSizes(sizeList);
            Context context = CameraApplication.getBaseApplication();
            SharedPreferences sp = context.getSharedPreferences(CONFIG_FILE_NAME, Context.MODE_PRIVATE);
            String key = isSelfCamera ? FRONT_CAMERA_OPTIMAL_PREVIEW_SIZE : BACK_CAMERA_OPTIMAL_PREVIEW_SIZE;
            sp.edit().putString(key, value).commit();
        }
    }
    /**
     * Removes only the four optimal-size keys, with one commit per key. The stored size lists
     * remain.
     */
    public static void clearOptimalCameraSize() {
        Context context = CameraApplication.getBaseApplication();
        SharedPreferences sp = context.getSharedPreferences(CONFIG_FILE_NAME, Context.MODE_PRIVATE);
        sp.edit().remove(FRONT_CAMERA_OPTIMAL_PICTURE_SIZE).commit();
        sp.edit().remove(FRONT_CAMERA_OPTIMAL_PREVIEW_SIZE).commit();
        sp.edit().remove(BACK_CAMERA_OPTIMAL_PICTURE_SIZE).commit();
        sp.edit().remove(BACK_CAMERA_OPTIMAL_PREVIEW_SIZE).commit();
    }
    
    public static void setRearImageOritation(int oritation) {
        SharedPreferencesUtils.setSharedPreferences("setting_config", REAR_IMAGE_ORITATION, oritation);
    }

    /**
     * When the value was never set, the default comes from CameraValueTable.getBackPictureValue.
     */
    public static int getRearImageOritation() {
        return SharedPreferencesUtils.getSharedPreferencesValue("setting_config", REAR_IMAGE_ORITATION,
                CameraValueTable.getBackPictureValue());
    }

    /**
     * Stores the front image orientation under its own key in the same file.
     */
    public static void setFrontImageOritation(int oritation) {
        SharedPreferencesUtils.setSharedPreferences("setting_config", FRONT_IMAGE_ORITATION, oritation);
    }

    /**
     * When the value was never set, the default comes from CameraValueTable.getFrontPictureValue.
     */
    public static int getFrontImageOritation() {
        return SharedPreferencesUtils.getSharedPreferencesValue("setting_config", FRONT_IMAGE_ORITATION,
        		CameraValueTable.getFrontPictureValue());
    }
    
    public static void setAutoMirror(boolean autoMirror) {
        SharedPreferencesUtils.setSharedPreferences("setting_config", AUTO_MIRROR, autoMirror);
    }

    /**
     * The default only applies while no value is stored. Once setAutoMirror has run, the stored
     * flag wins on every device.
     */
    public static boolean getAutoMirror() {
        // By default, it is true, only M032 exception.
        boolean defaultAutoMirror = true;
        // compatible with M032
        if ("M032".equals(DeviceUtils.getDeviceMode()))
        {
            defaultAutoMirror = false;
        }
        return SharedPreferencesUtils.getSharedPreferencesValue("setting_config", AUTO_MIRROR, defaultAutoMirror);
    }
    
    public static void setVideoAutoMirror(boolean autoMirror) {
        SharedPreferencesUtils.setSharedPreferences("setting_config", AUTO_VIDEO_MIRROR, autoMirror);
    }

    /**
     * Defaults to true, with no device exception, unlike the picture mirror flag.
     */
    public static boolean getVideoAutoMirror() {
        return SharedPreferencesUtils.getSharedPreferencesValue("setting_config", AUTO_VIDEO_MIRROR, true);
    }

}
