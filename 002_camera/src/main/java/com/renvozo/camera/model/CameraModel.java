/*
 * Wraps the device camera from CameraHolder in a small state machine. openCamera moves
 * CAMERA_STOPPED to PREVIEW_STOPPED, startPreview moves PREVIEW_STOPPED to IDLE, stopPreview falls
 * back to PREVIEW_STOPPED and closeCamera returns to CAMERA_STOPPED; calls from other states are
 * ignored. setAllCameraParameters runs the flag-selected update steps. The preference step picks
 * picture and preview sizes, first from the callback, then from CameraSetting, then by a ratio and
 * resolution search. It applies them through CameraManager and posts the preview aspect ratio for
 * layout. Device calls check mCameraDevice, so they do nothing before openCamera.
 */
package com.renvozo.camera.model;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Build;
import android.view.SurfaceHolder;

import com.renvozo.camera.CameraApplication;
import com.renvozo.camera.CameraHolder;
import com.renvozo.camera.CameraManager;
import com.renvozo.camera.CameraManager.CameraDevice;
import com.renvozo.camera.CameraManager.CameraState;
import com.renvozo.camera.CameraSize;
import com.renvozo.camera.event.RequestLayoutCameraPreviewEvent;
import com.renvozo.camera.util.PictureSizeUtil;
import com.renvozo.library.util.Debug.Debug;
import com.renvozo.library.util.device.DeviceUtils;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

/**
 * 对封装在Android Camera的相关方法和相关配置的封装(直接封装系统Camera， 不包含gpuimage)
 * 建议在CameraProcess中对该类的操作进行深入扩展
 * flash, focus, zoom的相关操作,
 * 参数初始化
 */
public class CameraModel{
	
	private static final String TAG = "Camera_CameraModel";
	
	/**
	 * 相机参数更新的标志位
	 */
	private static final int UPDATE_PARAM_INITIALIZE = 1 << 0;
	/**
	 * Each step has its own bit, so flags combine. For example, ZOOM | PREFERENCE = 6 runs zoom
	 * and preference but not initialize.
	 */
	private static final int UPDATE_PARAM_ZOOM       = 1 << 1;
	private static final int UPDATE_PARAM_PREFERENCE = 1 << 2;
	/**
	 * -1 has every bit set, so all three steps run.
	 */
	private static final int UPDATE_PARAM_ALL        = -1;
	
	/**
	 * 相机参数回调接口
	 */
	public interface SettingCameraSizeCallback {
	    public CameraSize settingPreviewSize(ArrayList<CameraSize> previewSizes, CameraSize pictureSize);
	    public CameraSize settingPictureSize(ArrayList<CameraSize> pictureSizes);
	}
	
	/**
	 * When set, its choices take priority over the automatic size search in initCameraSize.
	 */
	public void setSettingCameraSizeCallback(SettingCameraSizeCallback settingCameraSizeCallback) {
		mSettingCameraSizeCallback = settingCameraSizeCallback;
	}
	
	private SettingCameraSizeCallback mSettingCameraSizeCallback;
	
	private CameraDevice mCameraDevice;
	
	private CameraState mCameraState = CameraState.CAMERA_STOPPED;
	
	/**
	 * 相机必需的操作
	 * 可能是为空
	 * @return true is camera avilable, false is unavilable
	 */
	public boolean isCameraReady() {
		Debug.d(TAG,"isCameraReady mCameraDevice = " + mCameraDevice);
		// Checks only that a device is held, not which state it is in.
		if (null != mCameraDevice) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * 当前预览相机是否处于IDLE状态，如果处于IDLE状态，说明相机资源可以运用
	 * @return
	 */
	public boolean isCameraIdle() {
		if (mCameraState == CameraState.IDLE) {
			return true;
		} else {
			return false;
		}
	}
	
	
	/**
	 * 获得当前的相机的状态
	 * @return
	 */
	public CameraState getCameraState() {
		return mCameraState;
	}
	
	/**
	 * 这是当前的相机状态
	 * @param cameraState
	 */
	public void changeCameraState(CameraState cameraState) {
		// Sets the state with no transition check, unlike openCamera and startPreview.
		mCameraState = cameraState;
	}
	
	/**
	 * 开启相机
	 * 根据相机id打开相机
	 * @param cameraId
	 */
	public void openCamera(int cameraId) {
		Debug.d(TAG,"openCamera mCameraState = " + mCameraState);
		// Only runs from CAMERA_STOPPED. The state becomes PREVIEW_STOPPED whatever acquireCamera
		// returns, so startPreview still checks for a device.
		if(mCameraState == CameraState.CAMERA_STOPPED) {
			mCameraDevice = CameraHolder.getInstance().acquireCamera(cameraId);
			setCameraState(CameraState.PREVIEW_STOPPED);
		}
	}
	
	/**
	 * 关闭相机
	 */
	public void closeCamera() {
		Debug.d(TAG,"closeCamera mCameraState = " + mCameraState);
		if(mCameraState != CameraState.CAMERA_STOPPED) {
			// The release through CameraHolder happens only when a device is held, but the state
			// is reset either way.
			if (mCameraDevice != null) {
				CameraHolder.getInstance().release();
				mCameraDevice = null;
			}
			setCameraState(CameraState.CAMERA_STOPPED);
		}
	}
	
	/**
	 * 开始预览
	 */
	public void startPreview() {
		Debug.d(TAG,"startPreview mCameraState = " + mCameraState);
		// Needs both a device and the PREVIEW_STOPPED state. From IDLE or CAMERA_STOPPED it does
		// nothing.
		if(mCameraDevice != null && mCameraState == CameraState.PREVIEW_STOPPED) {
			mCameraDevice.startPreview();
			setCameraState(CameraState.IDLE);
		}
	}
	
	/**
	 * 相机停止预览
	 */
	public void stopPreview() {
		Debug.d(TAG,"stopPreview mCameraState = " + mCameraState);
		// Runs from every state but CAMERA_STOPPED, and always ends in PREVIEW_STOPPED.
		if(mCameraState != CameraState.PREVIEW_STOPPED && mCameraState != CameraState.CAMERA_STOPPED) {
			// The state still moves to PREVIEW_STOPPED even when no device is held.
			if (mCameraDevice != null) {
				mCameraDevice.stopPreview();
			}
			setCameraState(CameraState.PREVIEW_STOPPED);
		}
	}
	
	/**
	 * 注意这里不判断拍照时的状态，直接开启预览即可
	 */
	public void startPreviewAfterTakePicture() {
		// Skips the state check because capture leaves the state at whatever the caller set. Only
		// a held device is required.
		if(mCameraDevice != null) {
			mCameraDevice.startPreview();
			setCameraState(CameraState.IDLE);
		}
	}
	
	/**
	 * 获取相机的参数配置
	 * @return
	 */
	public Camera.Parameters getParameters() {
		// Callers must handle null when no camera is open.
		if (mCameraDevice == null) {
			return null;
		}
		return mCameraDevice.getParameters();
	}
	
	/**
	 * 设置相机状态为
	 * @param cameraState
	 */
	private void setCameraState(CameraState cameraState) {
		mCameraState = cameraState;
	}
	
	/**
	 * gl处理模式下,需要设置texture给摄像头
	 * 用于gl处理TextureView底层的相机预览
	 * @param surfaceTexture
	 */
	public void setPreviewTexture(SurfaceTexture surfaceTexture) {
		if(mCameraDevice != null) {
			// A null texture or a missing device leaves the camera's current target unchanged.
			if (null != surfaceTexture) {
				mCameraDevice.setPreviewTexture(surfaceTexture);			
			}
		}
	}
	
	/**
	 * 设置预览显示的Surface给摄像头
	 * 用于处理SurfaceView底层的相机预览
	 * @param surfaceHolder
	 */
	public void setPreviewDisplay(SurfaceHolder surfaceHolder) {
		if (mCameraDevice != null) {
			if (surfaceHolder != null) {
				mCameraDevice.setPreviewDisplay(surfaceHolder);				
			
			}
		}
	}
	
	// 设置屏幕显示的旋转角度
	/**
	 * 设置屏幕显示的旋转角度
	 * @param orientation
	 */
	public void setDisplayOrientation(int orientation) {
		if (mCameraDevice != null) {
			mCameraDevice.setDisplayOrientation(orientation);
		}
	}
	
	/**
	 * camera相机的初始化和设置
	 */
	public void setAllCameraParameters() {
		// An exception from any step is printed and swallowed. Earlier steps stay applied, while
		// later steps and updateParameters are skipped.
		try {
			setCameraParameters(UPDATE_PARAM_ALL);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 统一设置相机参数
	 * 初始化，zoom以及preference进行设置
	 * @param flag
	 */
	private void setCameraParameters(int flag) {
		if ((flag & UPDATE_PARAM_INITIALIZE) != 0) {
			updateCameraParametersInitialize();
		}
		if ((flag & UPDATE_PARAM_ZOOM) != 0) {
			updateCameraParametersZoom();
		}
		if ((flag & UPDATE_PARAM_PREFERENCE) != 0) {
			updateCameraParametersPreference();
		}
		
		// Parameters are committed to the device once, after all the selected steps.
		if (null != mCameraDevice) {
			mCameraDevice.updateParameters();
		}
	}
	
	/**
	 * 对相机的属性配置
	 */
	private void updateCameraParametersPreference() {
		// Without a device, sizes are not chosen and settings are not refreshed.
		if (mCameraDevice == null) {
			return;
		}
		initCameraSize();
		CameraManager.getInstance().refreshCameraSettings();
		CameraManager.getInstance().applyParameters();
	}
	
	/**
	 * 强制设置相机大小
	 * 预览默认的宽高比生成，在一些相机中去控制效果
	 */
	private void initCameraSize() {
		//如果遇到一些特殊情况,我们可以指定相机的预览大小

		CameraSize pictureSize = null;
		// The callback gets the sorted picture sizes. Returning null falls through to the stored
		// size and then to the search.
		if (mSettingCameraSizeCallback != null) {
			pictureSize = mSettingCameraSizeCallback.settingPictureSize(PictureSizeUtil.getSortedPictureSizes());
		}

		if (pictureSize == null) {
			pictureSize = CameraSetting.getOptimalCameraPictureSize(CameraManager.getInstance().isFrontCameraOpen());
			if (pictureSize == null) {

				final ArrayList<CameraSize> sortedPictureSizes = PictureSizeUtil.getSortedPictureSizes();
				// A null or empty list leaves pictureSize null, and the dereference below then
				// throws, which setAllCameraParameters catches.
				if ((null != sortedPictureSizes) && (sortedPictureSizes.size() != 0)) {

					final int pictureSizeCount = sortedPictureSizes.size();
					// Index 0 is the fallback when nothing matches. maxResolution is the largest
					// size in the whole list.
					CameraSize firstSize = sortedPictureSizes.get(0);
					int    maxResolution = firstSize.width * firstSize.height;
					for (CameraSize size : sortedPictureSizes) {
						maxResolution = Math.max(maxResolution, size.width * size.height);
					}

					int searchIndex = -1;

					// Takes the first size in list order that passes the test for the current
					// camera facing.
					for (int i = 0; i < pictureSizeCount; i++) {
						// 选择指定比例的图片
						CameraSize cameraSize = sortedPictureSizes.get(i);
						float rate = (float)cameraSize.width / cameraSize.height;
						int resolution = cameraSize.width * cameraSize.height;

						Debug.d("Camera_PictureSizeUtil", "picture size w = " + cameraSize.width + " h = " + cameraSize.height + " rate = " + (float)cameraSize.width / cameraSize.height);

						// Front camera: the ratio must match screen height/width, with at least
						// 800,000 pixels and within 2,000,000 of the largest. For example,
						// 1,920,000 passes against a max of 3,840,000.
						if (CameraManager.getInstance().isFrontCameraOpen()) {
							// 此处对于前置摄像头，考虑了，图片比例，最小分辨率，跟次大分辨率的差值小于2百万
							if ("GT-I9192".equals(Build.MODEL)) {
								// For this one Build.MODEL, only a ratio within 0.05 of 4:3 is
								// required. For example, 1600x1200 (1.333) passes and 1920x1080
								// (1.778) fails.
								if (Math.abs(rate - 1.333334) < 0.05) {
									searchIndex = i;
									break;
								}
							} else {
								if (PictureSizeUtil.isSameRatio((float)cameraSize.width / cameraSize.height, (float)DeviceUtils.getScreenHeight(CameraApplication.getBaseApplication())/DeviceUtils.getScreenWidth(CameraApplication.getBaseApplication())) && Math.abs(resolution) >= 800000 && Math.abs(maxResolution - resolution) <= 2000000) {
									searchIndex = i;
									break;
								}
							}
						} else {
							// For this one Build.MODEL on the back camera, the same 4:3 test
							// applies.
							if ("Lenovo A788t".equals(Build.MODEL)) {
								if (Math.abs(rate - 1.333334) < 0.05) {
									searchIndex = i;
									break;
								}
							} else {
								// Back camera: the ratio must match screen height/width, and the
								// size must have at least 2,500,000 pixels. For example, 1920x1080
								// (2,073,600) fails.
								if (PictureSizeUtil.isSameRatio((float)cameraSize.width / cameraSize.height, (float)DeviceUtils.getScreenHeight(CameraApplication.getBaseApplication())/DeviceUtils.getScreenWidth(CameraApplication.getBaseApplication())) && Math.abs(resolution) >= 2500000) {
									searchIndex = i;
									break;
								}
							}
						}
					}

					// With no match, index 0 of the sorted list is used.
					if (searchIndex != -1) {
						pictureSize = sortedPictureSizes.get(searchIndex);
					} else {
						pictureSize = sortedPictureSizes.get(0);
					}
				}
			}
		}

		// Records the chosen size for the current camera facing through CameraSetting.
		CameraSetting.setOptimalCameraPictureSize(CameraManager.getInstance().isFrontCameraOpen(), pictureSize);

		Debug.d(TAG, "picture size w = " + pictureSize.width + " h = " + pictureSize.height);
		mCameraDevice.setPictureSize(pictureSize.width, pictureSize.height);
		// The picture size is applied before the preview size is chosen, because the preview match
		// depends on it.
		CameraManager.getInstance().applyParameters();
		
		CameraSize previewSize = null;
		if (null != mSettingCameraSizeCallback) {
			previewSize = mSettingCameraSizeCallback.settingPreviewSize(PictureSizeUtil.getSortedPreviewSizes(), pictureSize);
		}

		if (null == previewSize) {
			// Matches the picture's aspect ratio. For example, 4000x3000 gives 1.333, so a 4:3
			// preview size is sought.
			previewSize = PictureSizeUtil.matchPreviewSize(PictureSizeUtil.getSortedPreviewSizes(), (double)pictureSize.width / pictureSize.height);
		}

		CameraSetting.setOptimalCameraPreviewSize(CameraManager.getInstance().isFrontCameraOpen(), previewSize);

		Debug.d(TAG, "previewSize size w = " + previewSize.width + " h = " + previewSize.height);
		mCameraDevice.setPreviewSize(previewSize.width, previewSize.height);
		CameraManager.getInstance().applyParameters();

		// 同步更新布局
		EventBus.getDefault().post(new RequestLayoutCameraPreviewEvent((float)previewSize.height / previewSize.width));
	}
	
	/**
	 * 如果相机支持放大缩小的功能
	 * 配置相机zoom
	 */
	private void updateCameraParametersZoom() {
		// Re-applies the current zoom value, and only on cameras that report zoom support.
		if (mCameraDevice != null && mCameraDevice.isZoomSupported()) {
			mCameraDevice.setZoomValue(mCameraDevice.getZoomValue());
		}
	}
	
	private void updateCameraParametersInitialize() {	
	}

}
