/*
 * Holds camera options as public mutable fields with defaults, read by code such as CameraModel
 * when sizing the camera. The static fields, including the preview layout and the portrait flag,
 * are shared by every instance rather than set per config.
 */
package com.renvozo.camera.model;

import android.hardware.Camera;

public class CameraConfig {
    public static boolean isPreviewSizesOderByAsc = true;
    public int mOnShakeSensity = 120;// 手机抖动
    public PreviewFpsQuality mPreviewFpsQuality = PreviewFpsQuality.PREVIEW_FPS_AUTO;
    public boolean isNeedContinueAutoFocus = false;
    public CameraProcess mCameraProcess;
    public boolean isNeedEnablePreviewCallback = false;
    public boolean isNeedEnableFaceDetect = false;
    public boolean isDefaultStartFrontCamera = false;
    public boolean canStartPreviewInJpegCallback = false;
    public PREVIEW_MODE mPreviewMode = PREVIEW_MODE.GL_TEXTURE_VIEW;
    public String mFlashMode = Camera.Parameters.FLASH_MODE_AUTO;
    public int mPreviewFrameLayoutResId;
    public int mFocusLayoutResId;
    public int mFaceLayoutResId;
    public int[] mCameraFaceDrableIds = new int[3];
    public int[] mCameraFocusDrableIds = new int[3];
    public boolean isNeedAutoFocusBeforeTakePicture = true;
    public static PREVIEW_LAYOUT mPreviewLayout = PREVIEW_LAYOUT.CROP;
    public int mLastFocusDistanceTime = 0;// 对焦完成的距离时间
    /**
     * CameraModel.initCameraSize checks this flag. When it is false, the chosen picture size is
     * neither stored in CameraSetting nor set on the device, but it is still used to pick the
     * preview size. A null config counts as true.
     */
    public boolean isNeedSetPictureSize = true;//是否把初次算的图片尺寸保存下来
    public static boolean isScreenOrientationPortrait = true;
    public enum PREVIEW_MODE {
        SURFACE_VIEW,GL_SURFACE_VIEW,TEXTURE_VIEW,GL_TEXTURE_VIEW
    }
    public enum PREVIEW_LAYOUT {
        INSIDE,CROP
    }
}
