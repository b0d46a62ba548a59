/*
 * Wraps one camera device behind a small state machine. openCamera moves CAMERA_STOPPED to
 * PREVIEW_STOPPED, startPreview moves that to IDLE, stopPreview returns to PREVIEW_STOPPED and
 * closeCamera returns to CAMERA_STOPPED. Each method checks the state or a non-null device before
 * it touches the camera, so calls made out of order do nothing. Surface and parameter calls need
 * the device, so they belong after openCamera; the preview then starts after them.
 * setAllCameraParameters picks a picture size and then a matching preview size. It tries a caller
 * callback first, then the size stored in CameraSetting, then a scan of the supported sizes. It
 * stores and applies the result and posts the preview aspect ratio on the default EventBus.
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

public class CameraModel {
    /**
     * initCameraSize asks this callback first. A null return falls back to the stored size or the
     * scan for pictures, and to PictureSizeUtil.matchPreviewSize for previews. The preview
     * callback receives the picture size that was already chosen.
     */
    public interface SettingCameraSizeCallback {
        /**
         * @param cameraPictureSizesList 系统返回的CameraSizes
         * @return 
         * 返回一个CameraSize 指定PictureSize
         * 返回Null 就用CameraSDK的自带方法
         */
        public CameraSize settingPictureSize ( ArrayList<CameraSize> cameraPictureSizesList );
        /**
         * @param cameraPreviewSizeList 
         * @param cameraSize 
         * 系统返回的CameraSizes 和 图片尺寸
         * @return 
         * 返回一个CameraSize 指定PreviewSize
         * 返回Null 就用CameraSDK的自带方法
         */
        public CameraSize settingPreviewSize ( ArrayList<CameraSize> cameraPreviewSizeList ,CameraSize cameraSize);
    }

	private final static String TAG = "Camera_CameraModel";
	
	/**
	 * Starts at CAMERA_STOPPED, and only openCamera leaves that state.
	 */
	private CameraManager.CameraState mCameraState = CameraState.CAMERA_STOPPED;
	private CameraDevice mCameraDevice;
	private SettingCameraSizeCallback mSettingCameraSizeCallback;
	
	public void setSettingCameraSizeCallback(SettingCameraSizeCallback settingCameraSizeCallback){
	    mSettingCameraSizeCallback = settingCameraSizeCallback;
	}
	
	
	/**
	 * Bit flags tested in setCameraParameters. UPDATE_PARAM_ALL is -1, which has every bit set, so
	 * all three update steps run.
	 */
	private static final int UPDATE_PARAM_INITIALIZE = 1 << 0;
	private static final int UPDATE_PARAM_ZOOM = 1 << 1;
	private static final int UPDATE_PARAM_PREFERENCE = 1 << 2;
	private static final int UPDATE_PARAM_ALL = -1;

	/**
	 * Reports only whether a device is held, not the preview state.
	 */
	public boolean isCameraReady() {
	    Debug.d(TAG, "isCameraReady mCameraDevice = " + mCameraDevice);
		if(mCameraDevice != null) {
			return true;
		} else { 
			return false;
		}
	}

	public boolean isCameraIdle() {
		if (mCameraState == CameraManager.CameraState.IDLE) {
			return true;
		} else {
			return false;
		}
	}

	public CameraState getCameraState() {
		return mCameraState;
	}
	/**
	 * Sets the state directly with no device call, unlike the transition methods below.
	 */
	public void changeCameraState(CameraState state) {
	    mCameraState = state;
	}
	/**
	 * Acts only from CAMERA_STOPPED, so a repeated call while the camera is open does nothing. The
	 * state becomes PREVIEW_STOPPED even if acquireCamera returns null, and startPreview then does
	 * nothing.
	 */
	public void openCamera(int cameraId) {
	    Debug.d(TAG, "openCamera mCameraState = " + mCameraState);
		if (mCameraState == CameraManager.CameraState.CAMERA_STOPPED) {
			mCameraDevice = CameraHolder.getInstance().acquireCamera(cameraId);
			setCameraState(CameraManager.CameraState.PREVIEW_STOPPED);
		}
	}

	/**
	 * The camera is released through the CameraHolder singleton, and the local reference is then
	 * dropped so that isCameraReady reports false.
	 */
	public void closeCamera() {
	    Debug.d(TAG, "closeCamera mCameraState = " + mCameraState);
		if (mCameraState != CameraManager.CameraState.CAMERA_STOPPED) {
			if (mCameraDevice != null) {
				CameraHolder.getInstance().release();
				mCameraDevice = null;
			}
			setCameraState(CameraManager.CameraState.CAMERA_STOPPED);
		}
	}

	/**
	 * Starts the preview only from PREVIEW_STOPPED with a device. From IDLE or CAMERA_STOPPED it
	 * does nothing.
	 */
	public void startPreview() {
	    Debug.d(TAG, "startPreview mCameraState = " + mCameraState);
		if (mCameraDevice!= null && mCameraState == CameraManager.CameraState.PREVIEW_STOPPED) {
			mCameraDevice.startPreview();
			setCameraState(CameraManager.CameraState.IDLE);
		}
	}

	/**
	 * Any state other than PREVIEW_STOPPED or CAMERA_STOPPED ends in PREVIEW_STOPPED.
	 */
	public void stopPreview() {
		Debug.d(TAG, "stopPreview mCameraState = " + mCameraState);
		if (mCameraState != CameraManager.CameraState.PREVIEW_STOPPED
				&& mCameraState != CameraManager.CameraState.CAMERA_STOPPED) {
			if (mCameraDevice != null) {
				mCameraDevice.stopPreview();
			}
			setCameraState(CameraManager.CameraState.PREVIEW_STOPPED);
		}
	}
    /**
     * Unlike startPreview, this skips the state check, so it restarts the preview and sets IDLE
     * from any state as long as a device exists.
     */
    public void startPreviewAfterTakePicture() {
        if (mCameraDevice != null) {
            mCameraDevice.startPreview();
            setCameraState(CameraManager.CameraState.IDLE);
        }
    }
	/**
	 * Returns null while no device is held, so callers must check the result.
	 */
	public Camera.Parameters getParameters() {
		if (mCameraDevice == null) {
			return null;
		} else {
			return mCameraDevice.getParameters();
		}
	}
	/**
	 * 修改 mCameraState 数据。
	 * @param state
	 */
	private void setCameraState(CameraState state) {
	    mCameraState = state;
	}

	/**
	 * Does nothing if either the device or the texture is null.
	 */
	public void setPreviewTexture(SurfaceTexture surfaceTexture) {
		if (mCameraDevice != null) {
			if(surfaceTexture == null)return;
			mCameraDevice.setPreviewTexture(surfaceTexture);
		}
	}
	
	public void setPreviewDisplay(SurfaceHolder surfaceHolder) {
		if (mCameraDevice != null) {
			if(surfaceHolder == null)return;
			mCameraDevice.setPreviewDisplay(surfaceHolder);
		}
	}
	
	public void setDisplayOrientation(int orientation) {
		if (mCameraDevice != null) {
			mCameraDevice.setDisplayOrientation(orientation);
		}
	}
	/**
	 * Any exception thrown while sizing or applying is caught and printed, so the caller carries
	 * on with whatever parameters were already set.
	 */
	public void setAllCameraParameters(CameraConfig cameraConfig) {
		try {
			setCameraParameters(UPDATE_PARAM_ALL,cameraConfig);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * The steps run in the order initialize, zoom, preference, and then updateParameters commits
	 * them on the device.
	 */
	private void setCameraParameters(int updateSet,CameraConfig cameraConfig) {
		if((updateSet &UPDATE_PARAM_INITIALIZE) != 0) {
			updateCameraParametersInitialize();
		}

		if((updateSet & UPDATE_PARAM_ZOOM) != 0) {
			updateCameraParametersZoom();
		}

		if((updateSet & UPDATE_PARAM_PREFERENCE) != 0) {
			updateCameraParametersPreference(cameraConfig);
		}
		if (mCameraDevice != null) {
		    mCameraDevice.updateParameters();
		} 			
	}

	/**
	 * Reads the current zoom and writes the same value back, which reapplies it without changing
	 * it.
	 */
	private void updateCameraParametersZoom() {
		 if(mCameraDevice != null) {
			 if (mCameraDevice.isZoomSupported()) {
					int zoomValue =mCameraDevice.getZoomValue();
					mCameraDevice.setZoomValue(zoomValue);
				}
		 }
	}

	private void updateCameraParametersInitialize() {
		
	}

	/**
	 * Returns early without a device, because initCameraSize calls methods on mCameraDevice
	 * directly.
	 */
	private void updateCameraParametersPreference(CameraConfig cameraConfig) {
		if(mCameraDevice == null) return;
		initCameraSize(cameraConfig);
		CameraManager.getInstance().refreshCameraSettings();
		CameraManager.getInstance().applyParameters();
	}
	/**
	 * The picture size comes from the callback, then from the size stored for the current camera,
	 * then from the scan below. The preview size is chosen afterwards so that it can follow the
	 * picture's aspect ratio.
	 */
	private void initCameraSize(CameraConfig cameraConfig) {
	    CameraSize bestCameraSize = null;
	    
	    if(mSettingCameraSizeCallback!=null){
	        bestCameraSize =   mSettingCameraSizeCallback.settingPictureSize(PictureSizeUtil.getSortedPictureSizes());
	    } 
	    if(bestCameraSize == null) {
	        bestCameraSize =  CameraSetting.getOptimalCameraPictureSize(CameraManager.getInstance().isFrontCameraOpen());
	    } 
	    // maxArea is the largest area in the whole list, whatever its order. With 4000x3000
	    // (12,000,000) listed, a 1600x1200 (1,920,000) is 10,080,000 below it and fails the
	    // front-camera test.
	    if(bestCameraSize == null) {
	        // 按屏幕比例挑选图片尺寸，找不到就用第一个
	        ArrayList<CameraSize> pictureSizes = PictureSizeUtil.getSortedPictureSizes();
	        if (pictureSizes != null && pictureSizes.size() != 0) {
	            int maxArea = 0;
	            int bestIndex = -1;
	            // The largest area is found over the whole list before the matching loop, so each
	            // candidate can be compared with it.
	            for (CameraSize size : pictureSizes) {
	                maxArea = Math.max(maxArea, size.width * size.height);
	            }
	            // Only the first size that meets its test is taken, because each match breaks the
	            // loop. The sort order from getSortedPictureSizes therefore decides ties.
	            for (int i = 0; i < pictureSizes.size(); i++) {
	                CameraSize pictureSize = pictureSizes.get(i);
	                float rate = (float) pictureSize.width / pictureSize.height;
	                int area = pictureSize.width * pictureSize.height;
	                Debug.d("Camera_PictureSizeUtil", "picture size w = " + pictureSize.width + " h = " + pictureSize.height + " rate = " + rate);
	                // For a front camera, a size must pass isSameRatio against the screen's
	                // height/width, have at least 800,000 pixels, and lie within 2,000,000 pixels
	                // of the largest. For example, with 1920x1080 (2,073,600) as the largest size,
	                // 1280x720 (921,600) passes the area tests with a gap of 1,152,000.
	                if (CameraManager.getInstance().isFrontCameraOpen()) {
	                    // On this model the front camera takes the first size within 0.05 of 4:3,
	                    // with no area limit.
	                    if ("GT-I9192".equals(Build.MODEL)) {
	                        if (Math.abs(rate - 1.333334) < 0.05) {
	                            bestIndex = i;
	                            break;
	                        }
	                    } else if (PictureSizeUtil.isSameRatio(rate,
	                            (float) DeviceUtils.getScreenHeight(CameraApplication.getBaseApplication())
	                            / DeviceUtils.getScreenWidth(CameraApplication.getBaseApplication()))
	                            && Math.abs(area) >= 800000 && Math.abs(maxArea - area) <= 2000000) {
	                        bestIndex = i;
	                        break;
	                    }
	                } else if ("Lenovo A788t".equals(Build.MODEL)) {
	                    if (Math.abs(rate - 1.333334) < 0.05) {
	                        bestIndex = i;
	                        break;
	                    }
	                } else if (PictureSizeUtil.isSameRatio(rate,
	                        (float) DeviceUtils.getScreenHeight(CameraApplication.getBaseApplication())
	                        / DeviceUtils.getScreenWidth(CameraApplication.getBaseApplication()))
	                        && Math.abs(area) >= 2500000) {
	                    bestIndex = i;
	                    break;
	                }
	            }
	            // When no size passes, the first entry of the sorted list is used.
	            if (bestIndex != -1) {
	                bestCameraSize = pictureSizes.get(bestIndex);
	            } else {
	                bestCameraSize = pictureSizes.get(0);
	            }
	        }
	    }
	    // Storing the size lets getOptimalCameraPictureSize return it on the next call for the
	    // same camera, which skips the scan.
	    if(cameraConfig == null || cameraConfig.isNeedSetPictureSize){
	        CameraSetting.setOptimalCameraPictureSize(CameraManager.getInstance().isFrontCameraOpen(), bestCameraSize);
	        Debug.d(TAG, "picture size w = " + bestCameraSize.width + " h = " + bestCameraSize.height);
	        mCameraDevice.setPictureSize(bestCameraSize.width,bestCameraSize.height);
	        CameraManager.getInstance().applyParameters();
	    }
	    
	    // The preview is matched to the picture's width/height. For example, a 4000x3000 picture
	    // asks matchPreviewSize for the ratio 1.333.
	    CameraSize bestPreviewSize = null;
        if(mSettingCameraSizeCallback!=null){
            bestPreviewSize =   mSettingCameraSizeCallback.settingPreviewSize(PictureSizeUtil.getSortedPreviewSizes(),bestCameraSize);
        } 
        if(bestPreviewSize == null) {
            bestPreviewSize =  PictureSizeUtil.matchPreviewSize(PictureSizeUtil.getSortedPreviewSizes(), (double) bestCameraSize.width / bestCameraSize.height);
        }
		// The preview size is stored per camera, set on the device and applied, whether or not the
		// picture size was stored.
		CameraSetting.setOptimalCameraPreviewSize(CameraManager.getInstance().isFrontCameraOpen(), bestPreviewSize);
		Debug.d(TAG, "previewSize size w = " + bestPreviewSize.width + " h = " + bestPreviewSize.height);
		mCameraDevice.setPreviewSize(bestPreviewSize.width, bestPreviewSize.height);
		CameraManager.getInstance().applyParameters();
		// The ratio is height over width. For example, a 1920x1080 preview posts 0.5625 so that
		// listeners can lay out the preview view.
		RequestLayoutCameraPreviewEvent event = new RequestLayoutCameraPreviewEvent(bestPreviewSize.height / (float) bestPreviewSize.width);
		EventBus.getDefault().post(event);
	}
}
