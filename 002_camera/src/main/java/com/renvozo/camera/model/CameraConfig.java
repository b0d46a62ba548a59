/*
 * Holds per-project camera settings as public fields that the camera code reads directly. Preview
 * layout, preview-size sort order and screen-orientation flags are static, so every instance
 * shares them.
 */
package com.renvozo.camera.model;

import android.hardware.Camera;

/**
 * 用于各个工程的相机的一些配置
 */
/**
 * CameraConfig类的作用，主要是方便对相关相机参数的统一配置
 * 主要包括一些开关和相关样式的配置
 */
public class CameraConfig {

	/**
	 * 处理预览帧数据和拍照
	 */
	public CameraProcess mCameraProcess;

	/**
	 * 相机是否开启预览帧数据回调
	 */
	public boolean isNeedEnablePreviewCallback = false;

	/**
	 * 是否需要人脸检测
	 */
	public boolean isNeedEnableFaceDetect = false;

	/**
	 * 设置默认开启前置摄像头 适用于自拍相机
	 */
	public boolean isDefaultStartFrontCamera = false;
	
	/**
	 * 在Jpeg回调时的线程检查是否可以开启预览
	 * 如果不为true，则在拍照结束后，startPreview
	 */
	public boolean canStartPreviewInJpegCallback = false;
	
	/**
	 * 相机的flash模式
	 */
	public String mFlashMode = Camera.Parameters.FLASH_MODE_AUTO;
	
	// 预览显示
	/**
	 * 预览显示的允许方式
	 */
	public static enum PREVIEW_MODE{
		SURFACE_VIEW, GL_SURFACE_VIEW, TEXTURE_VIEW, GL_TEXTURE_VIEW
	};
	/**
	 * FilterCameraFragment binds GL_TEXTURE_VIEW to the GL texture view and binds every other
	 * value to the GL surface view.
	 */
	public PREVIEW_MODE mPreviewMode = PREVIEW_MODE.GL_TEXTURE_VIEW; // 默认为gl系列
	
	public static enum PREVIEW_LAYOUT {
		INSIDE, CROP
	}
	/**
	 * Being static, a change here affects every config. FilterCameraFragment maps CROP to
	 * setViewInside(false) and INSIDE to true.
	 */
	public static PREVIEW_LAYOUT mPreviewLayout = PREVIEW_LAYOUT.CROP; // 默认为crop
	
	public int mPreviewFrameLayoutResId; // 预览大小区域
	
	public int mFocusLayoutResId; // 对焦用的layout

	public int mFaceLayoutResId;

	/**
	 * 人脸绿框的样式资源
	 */
	public int[] mCameraFaceDrableIds = new int[3];
	
	/**
	 * 对焦样式资源
	 */
	public int[] mCameraFocusDrableIds = new int[3];
	
	// 控制拍照事件
	/**
	 * 拍照前是否需要对焦
	 */
	public boolean isNeedAutoFocusBeforeTakePicture = true;
	public int mOnShakeSensity = 120;
	public static boolean isPreviewSizesOderByAsc = true; //默认升序排序

	public static boolean isScreenOrientationPortrait = true; // 当前屏幕旋转是否是正方向 

	public CameraConfig() {}
}
