/*
 * Adds GPU filter rendering on top of CameraFragment. Subclasses supply the camera model, the
 * config, the effect parameters and the picture callback. glGPUImageInit builds a GPUImage from
 * the effect parameters and binds it to the GL view that the config selects. glStartPreview then
 * hands the camera to that GPUImage, whose callback sets the preview texture and starts the
 * model's preview. After that, preview frames, face rectangles, filter changes and screenshots all
 * go through the same GPUImage instance.
 */
package com.renvozo.camera.filter;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Bundle;

import com.renvozo.camera.CameraApplication;
import com.renvozo.camera.CameraFragment;
import com.renvozo.camera.CameraManager;
import com.renvozo.camera.event.CameraPreviewFrameEvent;
import com.renvozo.camera.model.CameraConfig;
import com.renvozo.camera.model.CameraModel;
import com.renvozo.camera.model.ScreenShotListener;
import com.renvozo.camera.util.CameraAdapterUtil;
import com.renvozo.library.util.device.DeviceUtils;
import com.renvozo.realtime.callback.OnUpCameraCallback;
import com.renvozo.realtime.engine.GPUImage;
import com.renvozo.realtime.param.EffectParam;
import com.renvozo.realtime.param.FilterParamater;
import com.renvozo.realtime.util.MTFilterControl;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;

/**
 * 对CameraFragment进行封装，增加滤镜特性
 * @param <T>
 * @param <V>
 */
public abstract class FilterCameraFragment<T extends CameraModel, V extends CameraConfig> extends CameraFragment {
	
	/**
	 * Stays null until glGPUImageInit runs. Most methods here use it without a null check, so
	 * glGPUImageInit must come before preview, frames, screenshots or filter updates.
	 */
	private GPUImage mGPUImage = null;
	
	protected abstract T initFilterCameraModel();

	protected abstract V initFilterCameraConfig();
	
	/**
	 * 拍照回调
	 * @param data
	 * @param orientation
	 * @param jpegOrientation
	 */
	protected abstract void onFilterPictureTaken(byte[] data, int orientation, int jpegOrientation);

	/**
	 * Returns the subclass's model typed as T, so the base fragment works with the concrete model
	 * type.
	 */
	@Override
	protected T initCameraModel() {
		return initFilterCameraModel();
	}

	@Override
	protected V initCameraConfig() {
	   return initFilterCameraConfig();
	}

	@Override
	protected void onPictureTaken(byte[] data, int orientation, int jpegOrientation) {
		onFilterPictureTaken(data, orientation, jpegOrientation);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
    public void onDestroy() {
	    super.onDestroy();
    }

	@Override
    public void onResume() {
	    super.onResume();
    }

	@Override
    public void onPause() {
	    super.onPause();
    }

	public GPUImage getGPUImage() {
    	return mGPUImage;
    }
	
	/**
	 * 截屏功能
	 */
	@Override
	public void screenShotWithGpuImage(final ScreenShotListener screenShotListener) {	
		// The screenshot result arrives later through this listener. With a null
		// screenShotListener the bitmaps are produced but dropped.
		mGPUImage.setSaveListener(new GPUImage.SaveListener() {
			
			public final void onSaveResultPreviewEnd(
					long stickerId,
					Bitmap resultBitmap) {
				if (screenShotListener != null) {
					screenShotListener.onSaveResultPreviewEnd(stickerId, resultBitmap);
				}
			}
			
			public final void onSaveSrcPreviewEnd(long stickerId, Bitmap
					srcBitmap) {
				if (screenShotListener != null) {
					screenShotListener.onSaveSrcPreviewEnd(stickerId, srcBitmap);
				}
			}
		});
		
		boolean isFlipHorizontal = false;
		boolean isFlipVertical   = false;
		// The modulo folds full turns, so 450 becomes 90. A value that is not a multiple of 90
		// matches no case and passes through unchanged, with both flips false.
		int orientation = getOrientation() % 360;
		switch (orientation) {
		case 0:
			// The back camera always flips vertically. A device check from CameraAdapterUtil
			// shifts its angle by 180, so 0 becomes 180.
			if (isBackCameraOpen()) {
				if(CameraAdapterUtil.isNexus5X()) {
					//nexus5x后置摄像头旋转180
					orientation = 180;
				} else {
					orientation = 0;
				}
				isFlipVertical = true;
			}
			else {
				// For the front camera, the device models checked here keep the angle. Every other
				// device gets the opposite angle, so 0 becomes 180.
				if (CameraAdapterUtil.isU9180() || CameraAdapterUtil.isNexus6()) {
					orientation = 0;
				} else {
					orientation = 180;
				}
			}
			break;

		case 90:
			if (isBackCameraOpen()) {
				if (CameraAdapterUtil.isNexus5X()) {
					orientation = 270;
				} else {
					orientation = 90;
				}
				isFlipVertical = true;
			}
			else {
				if (CameraAdapterUtil.isU9180() || CameraAdapterUtil.isNexus6()) {
					orientation = 90;
				} else {
					orientation = 270;
				}
			}
			break;

		case 180:
			if (isBackCameraOpen()) {
				if (CameraAdapterUtil.isNexus5X()) {
					orientation = 0;
				} else {
					orientation = 180;
				}
				isFlipVertical = true;
			}
			else {
				if (CameraAdapterUtil.isU9180() || CameraAdapterUtil.isNexus6()) {
					orientation = 0;
				} else {
					orientation = 180;
				}
				// Only the front camera at 180 flips horizontally as well as vertically.
				isFlipHorizontal = true;
				isFlipVertical = true;
			}
			break;

		case 270:
			if (isBackCameraOpen()) {
				if (CameraAdapterUtil.isNexus5X()) {
					orientation = 90;
				} else {
					orientation = 270;
				}
				isFlipVertical = true;
			}
			else {
				if (CameraAdapterUtil.isU9180() || CameraAdapterUtil.isNexus6()) {
					orientation = 270;
				} else {
					orientation = 90;
				}
			}
			break;
		}

		// Saves both source and result bitmaps (SAVE_ALL) with the corrected angle and flips.
		// Delivery goes through the listener set above.
		mGPUImage.getPreviewBitmap(isFlipHorizontal, isFlipVertical, GPUImage.SaveType.SAVE_ALL, orientation, null, false);
	}
	
	public abstract EffectParam initEffectParam();

	@Override
	protected void glGPUImageInit() {		
		// gpuimage init
		EffectParam initEffect = initEffectParam();
		// A null effect parameter aborts setup with InvalidParameterException, and mGPUImage stays
		// null.
		if (initEffect != null) {
			mGPUImage = new GPUImage(CameraApplication.getBaseApplication(), MTFilterControl.getFiltersByParam(CameraApplication.getBaseApplication(), initEffect));
			
			// Filter type 1 is used when CameraAdapterUtil asks for normal rendering; otherwise
			// type 0 is used.
			if (CameraAdapterUtil.isNeedNormalRender()) {
				mGPUImage.setFilterType(1);
			} else {
				mGPUImage.setFilterType(0);
			}
			
			// GL_TEXTURE_VIEW binds the texture view. Every other preview mode binds the GL
			// surface view.
			if (mCameraConfig.mPreviewMode == CameraConfig.PREVIEW_MODE.GL_TEXTURE_VIEW) {
				mGPUImage.setGLTextureView(mPreviewFrameLayout.getGLTextureView());			
			}
			else{
				mGPUImage.setGLSurfaceView(mPreviewFrameLayout.getGLSurfaceView());
			}
			
			// CROP maps to setViewInside(false). Any other layout (INSIDE) maps to true.
			if (CameraConfig.mPreviewLayout == CameraConfig.PREVIEW_LAYOUT.CROP) {
				mGPUImage.setViewInside(false);
			} else {
				mGPUImage.setViewInside(true);
			}
		} else {
			throw new InvalidParameterException("initEffectParam return null");
		}
	}
	
	@Override
	protected void resetRenderViewInside() {
		// Reapplies the same layout mapping as glGPUImageInit, for when the static preview layout
		// has changed.
		if (CameraConfig.mPreviewLayout == CameraConfig.PREVIEW_LAYOUT.CROP) {
			mGPUImage.setViewInside(false);
		} else {
			mGPUImage.setViewInside(true);
		}
	}
	
	@Override
	protected void glStartPreview() {
		// GPUImage receives the open camera, the display orientation and the front-camera flag. It
		// reports back through FilterCameraCallback to bind its texture and start the preview.
		mGPUImage.setUpCamera(CameraManager.getInstance().getCamera(), mDisplayOrientation, false, CameraManager.getInstance().isFrontCameraOpen(), new FilterCameraCallback());	
	}
		
	@Override
	protected void glOffFrameListener() {
		// Outside GL mode there is nothing to detach, so the call is skipped.
		if (isGLCameraMode()) {
			mGPUImage.setOffFrameListener();
		}
	}
	
	@Override
	protected void glBeforeTakePicture() {
		// Detaches the frame listener before capture only on the listed Build models, and only
		// once GPUImage exists.
		if(mGPUImage != null &&
				("U707T".equals(DeviceUtils.getDeviceMode()) ||
				"MI 1S".equals(DeviceUtils.getDeviceMode()) ||
				"HTC Sensation XE with Beats Audio Z715e".equals(DeviceUtils.getDeviceMode()) ||
				"HUAWEI C8813Q".equals(DeviceUtils.getDeviceMode()) ||
				"GT-I8558".equals(DeviceUtils.getDeviceMode()) ||
				"M040".equals(DeviceUtils.getDeviceMode()))) {
			mGPUImage.setOffFrameListener();
		}
	}
	

	
	@Override
	protected void onPreviewFrame(byte[] data) {
		// The base class handles the frame first, then the same buffer is passed to GPUImage with
		// the current camera.
		super.onPreviewFrame(data);
		mGPUImage.onFrameCallBack(data, CameraManager.getInstance().getCamera());
	}
	
	/**
	 * The bridge GPUImage uses during setUpCamera: it supplies the preview size, receives the
	 * SurfaceTexture for the camera and triggers the model's preview start.
	 */
	private final class FilterCameraCallback implements OnUpCameraCallback {

		@Override
        public final void onChangePreviewTexture(SurfaceTexture surfaceTexture) {		
			// CameraModel ignores a null texture and does nothing when no camera is open.
			mCameraModel.setPreviewTexture(surfaceTexture);
        }

		@Override
        public final Camera.Size getPreviewSize() {
	        return CameraManager.getInstance().getPreviewSize();
        }

		@Override
		public final void onStartPreview() {
			onCameraModelStartPreview();
		}
	}
	
	/**
	 * 向gpuimage传递面部信息
	 * @param face
	 * @param isBackCamera
	 * @param orientation
	 * @param factor
	 * @param faceDetectMode
	 */
	public void updateFilterParamater(int[] face, int previewWidth, int previewHeight, boolean isBackCamera, int orientation, float factor, int faceDetectMode) {
		FilterParamater filterParam = new FilterParamater();
		
		// Index 0 of face is skipped. Each face then takes four ints (left, top, right, bottom),
		// so a length of 9 gives 2 faces, and a length of 1 or null gives no faces.
		if (face != null && face.length > 1) {
			filterParam.face_count = (face.length - 1)/4;
			float faceArea = 0;
			List<Rect> faceList = new ArrayList<Rect>();
			// Example: factor 0.5 and raw values 10,20,110,220 scale to 5,10,55,110, giving a
			// width of 50, a height of 100 and an area of 5000.
			for (int idx=1; idx<=(face.length-1)/4; idx++) {
				int left = (int) (face[(idx-1)*4+1] * factor);
				int top = (int) (face[(idx-1)*4+2] * factor);
				int right = (int) (face[(idx-1)*4+3] * factor);
				int bottom = (int) (face[(idx-1)*4+4] * factor);
				faceList.add(new Rect(left, top, right, bottom));
				// Strict comparison keeps the largest face, and the earlier face wins a tie. With
				// a length between 2 and 4, face_count is 0 and the loop never runs.
				if ((right - left) * (bottom - top) > faceArea) {
					filterParam.face_left = left;
					filterParam.face_top = top;
					filterParam.face_width = right - left;
					filterParam.face_height = bottom - top;
					faceArea = (right - left) * (bottom - top);
				}
			}
						
			// Camera, orientation and image size are filled in only when a face array was given.
			filterParam.isBackCamera = isBackCamera;
			filterParam.orientation = orientation;
			filterParam.imageWidth = previewWidth;
			filterParam.imageHeight = previewHeight;
			
		} else {
			filterParam.face_count = 0;
		}
		
		// The detect mode is sent in both cases, so GPUImage is updated even with no faces.
		filterParam.int_value = faceDetectMode;
		mGPUImage.updateFilterParamater(filterParam);
	}
	
	/**
	 * 用于从外面改变GPUImage的参数配置
	 * @param param
	 */
	public void changeFilterParamater(FilterParamater param) {
		// A null parameter is ignored rather than sent to GPUImage.
		if (param != null) {
			mGPUImage.updateFilterParamater(param);
		}
	}
	
	public void changeFilter(EffectParam effectParam) {
		// Filter changes are dropped outside GL camera mode.
		if (isGLCameraMode()) {
			mGPUImage.setFilter(MTFilterControl.getFiltersByParam(CameraApplication.getBaseApplication(), effectParam));
		}
	}
	
	public void onEvent(CameraPreviewFrameEvent event) {
		// The null check lets events that arrive before GPUImage setup pass harmlessly.
		if (mGPUImage != null) {
			mGPUImage.onFrameCallBack(event.getPreviewFrame(), CameraManager.getInstance().getCamera());
		}
	}
}
