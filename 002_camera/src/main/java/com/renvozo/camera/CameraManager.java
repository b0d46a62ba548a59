/*
 * Keeps one process-wide CameraManager that wraps the opened android.hardware.Camera in a
 * CameraDevice and passes preview, focus, flash, zoom, orientation, frame-rate and capture calls
 * to it. Setters change the Camera.Parameters cached in the device and then push them through
 * applyParameters, which calls Camera.setParameters. Focus and metering areas are only cached, and
 * take effect at the next push. refreshCameraSettings, run by prepareStartPreview, sizes the
 * preview callback buffer from the preview size and format, so a preview must be prepared before
 * setPreviewCallback. The zoom listener outlives any one camera and is handed to each new one in
 * prepareStartPreview, and CameraDevice.release clears the current device.
 */
package com.renvozo.camera;

import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Process-wide access to the open camera: the device CameraHolder keeps, and the settings the
 * fragments and models ask of it. Every call on the current camera does nothing (or answers
 * "none") while no camera is open.
 */
public final class CameraManager {

	/**
	 * The tests expect IDLE once a preview runs, FOCUSING during autofocus and CAMERA_STOPPED
	 * after the camera closes.
	 */
	public enum CameraState {
		CAMERA_STOPPED, PREVIEW_STOPPED, IDLE, FOCUSING, SNAPSHOT_IN_PROGRESS
	}

	/**
	 * Created lazily by getInstance and never reset, so the current device and the zoom listener
	 * outlive any one fragment or test.
	 */
	private static CameraManager instance;

	/**
	 * Set by openDevice. CameraDevice.release clears it only when the released device is still
	 * this one, so releasing an older device after a newer one opened leaves the newer one
	 * current.
	 */
	private CameraDevice mDevice;
	/**
	 * Kept here so every camera that later starts a preview gets it, not only the camera open when
	 * setZoomChangeListener ran.
	 */
	private Camera.OnZoomChangeListener mZoomChangeListener;
	/**
	 * Bytes in one preview frame, computed by refreshCameraSettings and zeroed by
	 * clearPreviewState. It stays 0 until a preview has been prepared, and setPreviewCallback
	 * allocates a buffer of this size.
	 */
	private int mPreviewFrameSize;

	/**
	 * Synchronized so two threads asking at the same time cannot each create an instance.
	 */
	public static synchronized CameraManager getInstance() {
		if (instance == null) {
			instance = new CameraManager();
		}
		return instance;
	}

	/**
	 * One opened android.hardware.Camera and the parameters that are written to it.
	 */
	public final class CameraDevice {
		private final Camera camera;
		/**
		 * Compared with CameraHolder's front and back ids to tell which facing is open, and used
		 * by setOrientation to read the camera's facing and mounting angle.
		 */
		private final int cameraId;
		/**
		 * Read once in the constructor. Single-value setters change only this object until
		 * updateParameters writes it, so a value set here does not reach the camera before that
		 * call.
		 */
		private Camera.Parameters parameters;

		private CameraDevice(Camera camera, int cameraId) {
			this.camera = camera;
			this.cameraId = cameraId;
			this.parameters = camera.getParameters();
		}

		public void startPreview() {
			camera.startPreview();
		}

		public void stopPreview() {
			camera.stopPreview();
		}

		public void setPreviewDisplay(SurfaceHolder holder) {
			try {
				camera.setPreviewDisplay(holder);
			} catch (IOException e) {
				// The IOException is wrapped so callers need not declare it; the failure still
				// reaches them as an unchecked exception.
				throw new RuntimeException(e);
			}
		}

		public void setPreviewTexture(SurfaceTexture texture) {
			try {
				camera.setPreviewTexture(texture);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}

		public void setDisplayOrientation(int degrees) {
			camera.setDisplayOrientation(degrees);
		}

		/**
		 * Like the other single-value setters on the device, this takes effect only at the next
		 * updateParameters.
		 */
		public void setPictureSize(int width, int height) {
			parameters.setPictureSize(width, height);
		}

		public void setPreviewSize(int width, int height) {
			parameters.setPreviewSize(width, height);
		}

		public boolean isZoomSupported() {
			return parameters.isZoomSupported();
		}

		public int getZoomValue() {
			return parameters.getZoom();
		}

		public void setZoomValue(int value) {
			parameters.setZoom(value);
		}

		public Camera.Parameters getParameters() {
			return parameters;
		}

		public void setParameters(Camera.Parameters params) {
			// Unlike the single-value setters, this replaces the cached object and writes it to
			// the camera at once.
			parameters = params;
			updateParameters();
		}

		/**
		 * Writes the parameters to the camera.
		 */
		public void updateParameters() {
			camera.setParameters(parameters);
		}

		public void reconnect() throws IOException {
			camera.reconnect();
		}

		public void release() {
			camera.release();
			// Clearing mDevice turns the manager's later calls into no-ops instead of letting them
			// reach a released camera.
			if (mDevice == this) {
				mDevice = null;
			}
		}
	}

	/**
	 * Opens camera id and makes it the current one; a failure to open throws RuntimeException.
	 */
	public CameraDevice openDevice(int id) {
		// Camera.open throws RuntimeException when the camera is busy or missing, and mDevice then
		// keeps its old value. A device that is already open is replaced here without being
		// released.
		mDevice = new CameraDevice(Camera.open(id), id);
		return mDevice;
	}

	public boolean isFrontCameraOpen() {
		// The answer depends on the ids CameraHolder found for each facing; with no camera open it
		// is false.
		return mDevice != null && mDevice.cameraId == CameraHolder.getInstance().getFrontCameraId();
	}

	public boolean isBackCameraOpen() {
		return mDevice != null && mDevice.cameraId == CameraHolder.getInstance().getBackCameraId();
	}

	public Camera getCamera() {
		return mDevice == null ? null : mDevice.camera;
	}

	/**
	 * Null while no camera is open; the public getters turn that into 0, null or false.
	 */
	private Camera.Parameters params() {
		return mDevice == null ? null : mDevice.parameters;
	}

	/**
	 * Writes the current parameters to the camera.
	 */
	public void applyParameters() {
		if (mDevice != null) {
			mDevice.updateParameters();
		}
	}

	/**
	 * Takes the chosen preview size and format as the size of the preview callback buffer.
	 */
	public void refreshCameraSettings() {
		Camera.Parameters params = params();
		if (params != null) {
			// For a 1280x720 preview in NV21, which ImageFormat reports as 12 bits per pixel, the
			// size is 1280*720*12/8 = 1,382,400 bytes, the buffer length the tests check. A
			// missing preview size gives 0.
			Camera.Size size = params.getPreviewSize();
			mPreviewFrameSize = size == null ? 0
					: size.width * size.height * ImageFormat.getBitsPerPixel(params.getPreviewFormat()) / 8;
		}
	}

	/**
	 * Before a preview starts: hands the current camera the zoom listener kept for it.
	 */
	public void prepareStartPreview() {
		// Refreshed first so a buffer added after this call matches the size this preview will
		// use.
		refreshCameraSettings();
		if (getCamera() != null) {
			// A listener set while no camera was open reaches the camera here.
			getCamera().setZoomChangeListener(mZoomChangeListener);
		}
	}

	/**
	 * Before a preview stops: takes the frame callback and its buffers from the camera.
	 */
	public void prepareStopPreview() {
		if (getCamera() != null) {
			// A null callback also clears the buffers queued with addCallbackBuffer, so the next
			// preview starts with an empty queue.
			getCamera().setPreviewCallbackWithBuffer(null);
		}
	}

	/**
	 * After a preview stopped: forgets its frame size; the next preview takes its own.
	 */
	public void clearPreviewState() {
		mPreviewFrameSize = 0;
	}

	/**
	 * Frames go to callback in a buffer the size of one preview frame, which the callback gives
	 * back to the camera after use. Null detaches the callback.
	 */
	public void setPreviewCallback(Camera.PreviewCallback callback) {
		Camera camera = getCamera();
		if (camera == null) {
			return;
		}
		if (callback != null) {
			// Only one buffer is queued, so later frames need the callback to hand it back with
			// addCallbackBuffer. If no preview was prepared the size is 0 and the buffer is empty.
			camera.addCallbackBuffer(new byte[mPreviewFrameSize]);
		}
		camera.setPreviewCallbackWithBuffer(callback);
	}

	public void setErrorCallback(Camera.ErrorCallback callback) {
		if (getCamera() != null) {
			getCamera().setErrorCallback(callback);
		}
	}

	private static boolean supports(List<String> modes, String mode) {
		// False for a null list, which Camera.Parameters returns when a feature is absent, and for
		// a null mode.
		return modes != null && mode != null && modes.contains(mode);
	}

	/**
	 * A mode the camera does not support is ignored.
	 */
	public void setFlashMode(String mode) {
		Camera.Parameters params = params();
		// An unsupported or null mode leaves the parameters untouched and pushes nothing.
		if (params != null && supports(params.getSupportedFlashModes(), mode)) {
			params.setFlashMode(mode);
			applyParameters();
		}
	}

	/**
	 * True when the camera has a flash mode other than off.
	 */
	public boolean isSupportFlashMode() {
		Camera.Parameters params = params();
		List<String> modes = params == null ? null : params.getSupportedFlashModes();
		if (modes != null) {
			for (String mode : modes) {
				// Any mode other than off counts. A list that holds only off, or no list at all,
				// means no usable flash.
				if (!Camera.Parameters.FLASH_MODE_OFF.equals(mode)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * A mode the camera does not support is ignored.
	 */
	public void setFocusMode(String mode) {
		Camera.Parameters params = params();
		if (params != null && supports(params.getSupportedFocusModes(), mode)) {
			params.setFocusMode(mode);
			applyParameters();
		}
	}

	/**
	 * Autofocus is allowed when the camera supports the auto focus mode.
	 */
	public boolean isAllowAutoFocus() {
		Camera.Parameters params = params();
		return params != null && supports(params.getSupportedFocusModes(), Camera.Parameters.FOCUS_MODE_AUTO);
	}

	public void autoFocus(Camera.AutoFocusCallback callback) {
		getCamera().autoFocus(callback);
	}

	public void cancelAutoFocus() {
		if (getCamera() != null) {
			getCamera().cancelAutoFocus();
		}
	}

	public void setFocusAreas(List<Camera.Area> areas) {
		Camera.Parameters params = params();
		// Skipped when the camera accepts no focus areas. Nothing is pushed here, so the areas
		// take effect at the next applyParameters.
		if (params != null && params.getMaxNumFocusAreas() > 0) {
			params.setFocusAreas(areas);
		}
	}

	public void setMeteringAreas(List<Camera.Area> areas) {
		Camera.Parameters params = params();
		// Same rule as the focus areas: skipped without metering support, and cached until the
		// next push.
		if (params != null && params.getMaxNumMeteringAreas() > 0) {
			params.setMeteringAreas(areas);
		}
	}

	public int getMaxZoom() {
		Camera.Parameters params = params();
		return params == null ? 0 : params.getMaxZoom();
	}

	public int getZoom() {
		Camera.Parameters params = params();
		return params == null ? 0 : params.getZoom();
	}

	/**
	 * The value is kept within 0 and the maximum zoom.
	 */
	public void setZoomValue(int value) {
		Camera.Parameters params = params();
		if (params != null) {
			// Clamped and then pushed at once. With a maximum of 10, a request of 25 sets 10 and a
			// request of -3 sets 0.
			params.setZoom(Math.max(0, Math.min(value, params.getMaxZoom())));
			applyParameters();
		}
	}

	public void startSmoothZoom(int value) {
		if (getCamera() != null) {
			getCamera().startSmoothZoom(value);
		}
	}

	public void stopSmoothZoom() {
		if (getCamera() != null) {
			getCamera().stopSmoothZoom();
		}
	}

	public boolean isZoomSupported(boolean isGLCameraMode) {
		Camera.Parameters params = params();
		// The GL flag does not change this answer; only the camera's own zoom support counts.
		return params != null && params.isZoomSupported();
	}

	/**
	 * Smooth zoom is left to the camera only when no GL renderer draws the preview.
	 */
	public boolean isSmoothZoomSupported(boolean isGLCameraMode) {
		Camera.Parameters params = params();
		return !isGLCameraMode && params != null && params.isSmoothZoomSupported();
	}

	/**
	 * Kept and handed to each camera that starts a preview.
	 */
	public void setZoomChangeListener(Camera.OnZoomChangeListener listener) {
		mZoomChangeListener = listener;
		if (getCamera() != null) {
			getCamera().setZoomChangeListener(listener);
		}
	}

	public List<Camera.Size> getSupportedPictureSizes() {
		Camera.Parameters params = params();
		return params == null ? null : params.getSupportedPictureSizes();
	}

	public List<Camera.Size> getSupportedPreviewSizes() {
		Camera.Parameters params = params();
		return params == null ? null : params.getSupportedPreviewSizes();
	}

	public Camera.Size getPreviewSize() {
		Camera.Parameters params = params();
		return params == null ? null : params.getPreviewSize();
	}

	/**
	 * Sets the JPEG rotation from the device orientation and the camera's mounting.
	 */
	public void setOrientation(int orientation) {
		Camera.Parameters params = params();
		if (params == null) {
			return;
		}
		Camera.CameraInfo info = new Camera.CameraInfo();
		// Facing and mounting angle come from the static camera info for the open id, not from the
		// cached parameters.
		Camera.getCameraInfo(mDevice.cameraId, info);
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			// The front camera turns the other way, and the +360 keeps the result non-negative.
			// For example, mounted at 270 and held at 90: (270 - 90 + 360) % 360 = 180.
			params.setRotation((info.orientation - orientation + 360) % 360);
		} else {
			// Back camera mounted at 90 and held at 180: (90 + 180) % 360 = 270.
			params.setRotation((info.orientation + orientation) % 360);
		}
		applyParameters();
	}

	/**
	 * Takes a JPEG, with the shutter sound as asked.
	 */
	public void takePicture(Camera.PictureCallback jpegCallback, boolean playSound) {
		Camera camera = getCamera();
		camera.enableShutterSound(playSound);
		// Only the JPEG callback is given; the shutter and raw callbacks are null.
		camera.takePicture(null, null, jpegCallback);
	}

	/**
	 * Supported preview frame rate ranges in frames per second.
	 */
	public List<int[]> getSupportedPreviewFpsRanges() {
		Camera.Parameters params = params();
		List<int[]> ranges = params == null ? null : params.getSupportedPreviewFpsRange();
		if (ranges == null) {
			return null;
		}
		List<int[]> fps = new ArrayList<int[]>();
		for (int[] range : ranges) {
			// The camera reports rates scaled by 1000, so 15000..30000 becomes 15..30; integer
			// division drops any fraction.
			fps.add(new int[] { range[0] / 1000, range[1] / 1000 });
		}
		return fps;
	}

	/**
	 * Sets the preview frame rate range, in frames per second.
	 */
	public void setPreviewFpsRange(int[] range) {
		Camera.Parameters params = params();
		if (params != null) {
			// range holds the minimum and then the maximum in frames per second; each is scaled
			// back by 1000 before it is pushed.
			params.setPreviewFpsRange(range[0] * 1000, range[1] * 1000);
			applyParameters();
		}
	}

	/**
	 * Fills fps with the current preview frame rate range, in frames per second.
	 */
	public void getCurrentFps(int[] fps) {
		Camera.Parameters params = params();
		if (params != null) {
			// fps needs room for the two entries getPreviewFpsRange fills; both are then divided
			// by 1000 in place.
			params.getPreviewFpsRange(fps);
			fps[0] /= 1000;
			fps[1] /= 1000;
		}
	}

	/**
	 * The current camera's parameters, for the recorder to edit.
	 */
	public Camera.Parameters getRecorderContext() {
		// This is the same object the manager pushes, so the recorder's edits stay cached until
		// onRecorderCreated writes them.
		return params();
	}

	/**
	 * Writes what the recorder edited to the camera.
	 */
	public void onRecorderCreated() {
		applyParameters();
	}
}
