/*
 * Camera settings for filtered video: crop modes, a top margin for square crops, and static
 * switches for the audio permission check and rotation by screen.
 */
package com.renvozo.camera.mediaRecorder.filter;

import com.renvozo.camera.model.CameraConfig;

public class FilterVideoConfig extends CameraConfig
{
    /**
     * beforeStartPreview copies this into RecorderConfig.
     */
    public static boolean isNeedCheckAudioPermission = true;

    public boolean isVideoCropByScreenRatio = false;

    /**
     * 视频是否裁剪为正方形
     */
    public boolean isCropVideoToSquare = false;
    /**
     * 录制视频时是否需要根据屏幕方向调整视频角度
     */
    public static boolean isNeedAdjustVideoRotationByScreen = false;

    public int marginTop = 0;
}
