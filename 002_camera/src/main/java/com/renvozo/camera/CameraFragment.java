/*
 * Abstract camera screen built on the legacy android.hardware.Camera API: subclasses supply a
 * CameraModel, a CameraConfig and a handler for finished JPEGs. The lifecycle must run in order:
 * onCreate builds model, config, focus and shake helpers; onViewCreated builds the preview view
 * for the chosen PREVIEW_MODE; onActivityCreated picks camera id and flash mode; each resume opens
 * the camera on CameraOpenThread, and preview starts once both camera and surface exist. Focus
 * (tap, shake, before capture, with timeouts) and capture run through FocusManager and
 * CameraManager, with state kept in CameraModel and flags gated by isEnableProcessCamera. Failures
 * travel as EventBus events back into onEvent, and every stage is forwarded to
 * mCameraConfig.mCameraProcess when one is set.
 */
package com.renvozo.camera;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.TextureView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.renvozo.camera.CameraManager.CameraState;
import com.renvozo.camera.event.CameraOpenFailEvent;
import com.renvozo.camera.event.CameraTakePictureFailEvent;
import com.renvozo.camera.event.PreviewFrameLayoutEvent;
import com.renvozo.camera.event.RequestLayoutCameraPreviewEvent;
import com.renvozo.camera.focus.FocusManager;
import com.renvozo.camera.model.CameraConfig;
import com.renvozo.camera.model.CameraConfig.PREVIEW_MODE;
import com.renvozo.camera.model.CameraModel;
import com.renvozo.camera.model.CameraSetting;
import com.renvozo.camera.model.ScreenShotListener;
import com.renvozo.camera.shake.detector.ShakeDetector;
import com.renvozo.camera.shake.detector.ShakeListener;
import com.renvozo.camera.shake.factory.ShakeDetectorFactory;
import com.renvozo.camera.ui.FocusIndicator;
import com.renvozo.camera.ui.FocusLayout;
import com.renvozo.camera.ui.PreviewFrameLayout;
import com.renvozo.camera.util.CameraAdapterUtil;
import com.renvozo.camera.util.CameraUtil;
import com.renvozo.camera.util.ExifUtil;
import com.renvozo.camera.util.SdkCompat;
import com.renvozo.library.util.Debug.Debug;
import com.renvozo.library.util.app.AppUtils;
import com.renvozo.library.util.device.DeviceUtils;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

/**
 * Subclasses return their own CameraModel and CameraConfig types from initCameraModel and
 * initCameraConfig, and receive each captured JPEG through onPictureTaken.
 */
public abstract class CameraFragment<T extends CameraModel, V extends CameraConfig> extends CameraFragment2 implements SurfaceHolder.Callback, FocusManager.FocusCallback, ShakeListener, CameraModel.SettingCameraSizeCallback {

	private static final String TAG = "Camera_CameraFragment";
	private static final String VERSION_CODE = "1.0.0";

	/**
	 * Created by initCameraModel in onCreate; every camera state query and change
	 * (PREVIEW_STOPPED, IDLE, FOCUSING, SNAPSHOT_IN_PROGRESS) goes through it.
	 */
	protected T mCameraModel;	
	// 相机配置项
	protected V mCameraConfig;
	
	/**
	 * Both surface fields are volatile because the surface callbacks write them on the main thread
	 * while CameraOpenThread reads them to decide whether to post startPreview.
	 */
	private volatile SurfaceHolder mSurfaceHolder = null;
	private volatile SurfaceTexture mSurfaceTexture = null;
	
	protected PreviewFrameLayout mPreviewFrameLayout;

	private GestureDetector mGestureDetector;
	protected FocusManager mFocusManager;
	private OrientationListener mOrientationListener;
	
	/**
	 * Kept as a single instance so the focus timeout posted in autoFocus can be removed again by
	 * removeCallbacks, which matches by reference.
	 */
	private AutoFocusRunnable mAutoFocus = new AutoFocusRunnable();
	private ShakeDetector mShakeDetector;

	private static final String EXTRA_CURRENT_CAMERA_ID = "EXTRA_CURRENT_CAMERA_ID";
	private static final String EXTRA_CURRENT_FLASH_MODE = "EXTRA_CURRENT_FLASH_MODE";
	private static final float DEFAULT_CAMERA_BRIGHTNESS = 0.7F;

	/**
	 * A value of -1 means no camera id could be found; CameraOpenThread then posts
	 * CameraOpenFailEvent instead of opening.
	 */
	private int mCurCameraId = 0;
	private int mDisplayRotation;
	/**
	 * Kept in 0..359 by setDisplayOrientation and reused by resetFocusMatrix to map touch points.
	 */
	protected int mDisplayOrientation;
	private String mCurFlashMode;


	/**
	 * False from each resume until the delay in
	 * startTimer2PreventClickResponseBeforeCameraOpenSurcess ends; taps, captures, zoom and
	 * switching are refused until then.
	 */
	private boolean isCameraReady = false;
	/**
	 * Set by an accepted takePicture and cleared by the JPEG callback, CameraTakePictureFailEvent,
	 * the preview watchdog or the next resume.
	 */
	private boolean isDoingTakePicture = false;
	/**
	 * Set by switchCamera and cleared by afterStartPreview, by a destroyed SurfaceTexture or by
	 * any open/preview failure path.
	 */
	private boolean isDoingSwitchCamera = false;
	/**
	 * Marks a capture that waits for focus; autoFocusSucess consumes it after the next focus
	 * completion and then takes the picture.
	 */
	private boolean isNeedFocusBeforeTakingPicture = false;
	/**
	 * While true, the cover view stays visible; the first preview frame hides it and clears the
	 * flag.
	 */
	private boolean isWaitFirstFrameData = false;
	/**
	 * Set by each preview frame and reset by startPreview; the 3500 ms watchdog reads it to decide
	 * whether preview ever produced data.
	 */
	private boolean hasPreviewData = false;

	/**
	 * Created with the fragment, so its runnables run on the main looper; afterStopPreview clears
	 * every pending runnable, including the watchdog, ready timer, focus timeout and delayed
	 * capture.
	 */
	private Handler mCameraHandler = new Handler();
	private CameraOpenThread mCameraThread = null;

	private PreviewFrameCallback mCameraPreviewCallback = new PreviewFrameCallback();
	
	private final AutoFocusCallbackListener mAutoFocusCallback = new AutoFocusCallbackListener();

	public String getVersionCode() {
		return VERSION_CODE;
	}

	protected abstract  T initCameraModel();

	protected abstract  V initCameraConfig();

	/**
	 * data is the JPEG, orientation comes from ExifUtil, and jpegOrientation is the raw device
	 * orientation from OrientationListener.
	 */
	protected abstract  void onPictureTaken(byte[] data, int orientation, int jpegOrientation);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Registration enables the onEvent handlers below; onDestroy unregisters.
		EventBus.getDefault().register(this);

		mCameraModel = initCameraModel();
		mCameraConfig = initCameraConfig();

		mFocusManager = new FocusManager(CameraApplication.getBaseApplication());
		mGestureDetector = new GestureDetector(getActivity(), new PreviewGestureListener());

		mCameraModel.setSettingCameraSizeCallback(this);

		// Sensitivity is read from mCameraConfig, so initCameraConfig must run first; onShake
		// receives the shakes and onDestroy stops the detector.
		mShakeDetector = new ShakeDetectorFactory().createShakeDetector();
		mShakeDetector.start(this, mCameraConfig.mOnShakeSensity);

		// On one device model focus is forced before every capture; this also turns off shake
		// focus, since onShake checks the same flag.
		if ("MI 3".equals(DeviceUtils.getDeviceMode())) {
			mCameraConfig.isNeedAutoFocusBeforeTakePicture = true;
		}
	}





	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Needs mCameraConfig from onCreate; the resource ids must point into this fragment's
		// view.
		mPreviewFrameLayout = (PreviewFrameLayout) view.findViewById(mCameraConfig.mPreviewFrameLayoutResId);
		if (mCameraConfig.mFocusLayoutResId == 0) {// 默认使用框架提供的FocusIndicator，用户可以传具体的Id进来
			FocusLayout focusLayout = (FocusLayout) mPreviewFrameLayout.getFocusIndicator();
			focusLayout.initFocusDrawables(mCameraConfig.mCameraFocusDrableIds);
		} else {
			mPreviewFrameLayout.setFocusIndicator((FocusIndicator) view.findViewById(mCameraConfig.mFocusLayoutResId));
		}

		// TextureView needs API 14, so older devices always fall back to the plain SurfaceView
		// mode.
		if (!SdkCompat.sdkAtLeast14) {
			mCameraConfig.mPreviewMode = PREVIEW_MODE.SURFACE_VIEW;
		}

		// Texture modes get their surface through PreviewSurfaceTextureListener into
		// mSurfaceTexture; surface-view modes register this fragment as SurfaceHolder.Callback so
		// surfaceChanged fills mSurfaceHolder.
		if (mCameraConfig.mPreviewMode == PREVIEW_MODE.TEXTURE_VIEW) {
			mPreviewFrameLayout.addTextureView();
			mPreviewFrameLayout.getTextureView().setSurfaceTextureListener(new PreviewSurfaceTextureListener());
		} else if (mCameraConfig.mPreviewMode == PREVIEW_MODE.GL_SURFACE_VIEW) {
			mPreviewFrameLayout.addSurfaceView();
			mPreviewFrameLayout.addGLSurfaceView();
			// The plain SurfaceView is shrunk to 1x1 pixel: it still yields a SurfaceHolder and
			// surface callbacks, while the GL view added above shows the picture.
			RelativeLayout.LayoutParams layoutParams= (RelativeLayout.LayoutParams) mPreviewFrameLayout.getSurfaceView().getLayoutParams();
			layoutParams.width = 1;
			layoutParams.height = 1;
			mPreviewFrameLayout.getSurfaceView().setLayoutParams(layoutParams);
			SurfaceHolder holder= mPreviewFrameLayout.getSurfaceView().getHolder();
			holder.addCallback(this);
			// PUSH_BUFFERS is ignored from API 11 on; older releases need it for a SurfaceView to
			// take camera preview.
			holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
			glGPUImageInit();
		} else if (mCameraConfig.mPreviewMode == PREVIEW_MODE.GL_TEXTURE_VIEW) {
			mPreviewFrameLayout.addGLTextureView();
			mPreviewFrameLayout.getGLTextureView().setMtSurfaceTextureListener(new PreviewSurfaceTextureListener());
			glGPUImageInit();
		} else {
			mPreviewFrameLayout.addSurfaceView();
			SurfaceHolder holder= mPreviewFrameLayout.getSurfaceView().getHolder();
			holder.addCallback(this);
			holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}

		// Every touch goes to the gesture detector and is consumed, so the layout keeps receiving
		// the rest of the gesture up to the tap.
		mPreviewFrameLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (mGestureDetector != null) {
					mGestureDetector.onTouchEvent(event);
				}
				return true;
			}
		});

		// 把人脸识别区域放到最上层
		if (mCameraConfig.mFaceLayoutResId != 0) {
			view.findViewById(mCameraConfig.mFaceLayoutResId).bringToFront();
		}
	}

	@Override
	public void onPause() {
		// Before super, the open thread is joined and focus cancelled; after super, preview is
		// stopped and the camera closed, so a camera still opening is never closed halfway.
		onPauseBeforeSuper();
		super.onPause();
		onPauseAfterSuper();

		// Dropped so that a focus result arriving around the pause cannot start a capture after
		// the next resume.
		isNeedFocusBeforeTakingPicture = false;
		enableOrientationListener(false);
	}

	@Override
	public void onResume() {
		// Cleared before reopening so no user action runs against a camera that is still opening.
		isCameraReady = false;
		onResumeBeforeSuper();
		super.onResume();
		onResumeAfterSuper();

		// A pause can cut a capture before the JPEG callback clears this flag; without the reset
		// every later capture would be refused.
		isDoingTakePicture = false;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
		mShakeDetector.stop();
		mFocusManager.clear();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Fresh start: default camera and configured flash, or auto flash when none is set.
		// Restore: saved id (default as fallback) and saved flash mode.
		if (savedInstanceState == null) {
			mCurCameraId = getDefaultStartCameraId();
			mCurFlashMode = (mCameraConfig.mFlashMode != null ? mCameraConfig.mFlashMode : Camera.Parameters.FLASH_MODE_AUTO);
		} else {
			mCurCameraId = savedInstanceState.getInt(EXTRA_CURRENT_CAMERA_ID, getDefaultStartCameraId());
			mCurFlashMode = savedInstanceState.getString(EXTRA_CURRENT_FLASH_MODE);
		}

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(EXTRA_CURRENT_CAMERA_ID, mCurCameraId);
		outState.putString(EXTRA_CURRENT_FLASH_MODE, mCurFlashMode);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {

	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// Whichever comes last, the camera open or the surface, starts preview: CameraOpenThread
		// posts startPreview when a surface exists, otherwise this callback starts it while the
		// state is PREVIEW_STOPPED.
		if (holder.getSurface() == null) {
			Debug.d(TAG, "holder.getSurface() == null");
			return;
		}

		// While pausing or detached the holder is not stored and no preview starts; the next
		// resume retries.
		if (mIsPausing || isDetached()) {
			return;
		}

		Debug.d(TAG, "surfaceChanged mCameraModel.getCameraState() = " + mCameraModel.getCameraState());
		this.mSurfaceHolder = holder;

		if (mCameraModel.getCameraState() == CameraState.PREVIEW_STOPPED) {
			startPreview();
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// With the holder gone, CameraOpenThread will not post startPreview until a new surface
		// arrives.
		mSurfaceHolder = null;
	}

	protected SurfaceHolder getSurfaceHolder() {
		return mSurfaceHolder;
	}

	/**
	 * Synchronized with isEnableProcessCamera. Returns without effect until the model reports the
	 * camera ready; CameraOpenThread re-posts this call after opening.
	 */
	private synchronized void startPreview() {
		Debug.d(TAG, "startPreview mCameraModel.getCameraState() = " + mCameraModel.getCameraState());

		if (!mCameraModel.isCameraReady()) {
			return;
		}

		beforeStartPreview();

		try {
			// In GL modes with a stopped preview the subclass takes over in glStartPreview and
			// later calls onCameraModelStartPreview; otherwise preview starts here and
			// afterStartPreview runs at once.
			if (isGLCameraMode() && mCameraModel.getCameraState() == CameraState.PREVIEW_STOPPED) {
				glStartPreview();
			} else {
				mCameraModel.startPreview();
				afterStartPreview();
			}
			hasPreviewData = false;
			// 若一段时间内没有收到预览数据，则认为相机打开失败
			mCameraHandler.postDelayed(new Runnable() {
				public void run() {
					// Failure is reported only when no frame arrived within 3500 ms and the named
					// package is installed; then flags clear and the state returns to IDLE so the
					// UI accepts input again.
					if (!hasPreviewData && AppUtils.isExistApkPackage("com.iqoo.secure")) {
						EventBus.getDefault().post(new CameraOpenFailEvent());
						isDoingTakePicture = false;
						isDoingSwitchCamera = false;
						mCameraModel.changeCameraState(CameraState.IDLE);
					}
				}
			}, 3500);
		} catch (Exception e) {
			// Any exception from setup or start is reported as an open failure, and the switch
			// flag is cleared so switching is not blocked for good.
			e.printStackTrace();
			isDoingSwitchCamera = false;
			EventBus.getDefault().post(new CameraOpenFailEvent());
			return;
		}	
	}
	
	/**
	 * Entry point for GL subclasses once their surface is ready; afterStartPreview is posted
	 * through glAfterStartPreview rather than called directly.
	 */
	protected void onCameraModelStartPreview() {
		try {
			mCameraModel.startPreview();
			mCameraModel.changeCameraState(CameraState.IDLE);
			glAfterStartPreview();
		} catch (Exception e) {
			isDoingSwitchCamera = false;
			EventBus.getDefault().post(new CameraOpenFailEvent());
		}
	}

	public boolean isGLCameraMode() {
		return (mCameraConfig.mPreviewMode == PREVIEW_MODE.GL_SURFACE_VIEW || mCameraConfig.mPreviewMode == PREVIEW_MODE.GL_TEXTURE_VIEW);
	}

	public boolean isCameraReady() {
		return isCameraReady;
	}
	
	/**
	 * Readiness comes 200 ms after the camera opens, or 1800 ms on one device model. The timer is
	 * posted to mCameraHandler, so a stop before it fires drops it and readiness waits for the
	 * next open.
	 */
	private void startTimer2PreventClickResponseBeforeCameraOpenSurcess() {
		isCameraReady = false;
		int delay = 200;

		if ("GT-S7562".equals(DeviceUtils.getDeviceMode())) {
			delay = 1800;
		} 

		mCameraHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				isCameraReady = true;
			}
		}, delay);
	}

	public void onPauseBeforeSuper() {
		Debug.d(TAG, "onPauseBeforeSuper");

		// interrupt plus join blocks the calling thread until openCamera returns, so closing never
		// overlaps an open in progress.
		try {
			if (mCameraThread != null) {
				mCameraThread.interrupt();
				mCameraThread.join();
			}
		} catch (Exception e) {
			Debug.e(e);
		}
		// Nulled because a Thread can be started only once; onResumeAfterSuper then builds a fresh
		// one.
		mCameraThread = null;
		mFocusManager.cancelPendingFocus();
	}

	public void onPauseAfterSuper() {
		Debug.d(TAG, "onPauseAfterSuper");

		// Order matters: preview callback and GL frames stop before preview stops, and preview
		// stops before the camera closes, each stage wrapped by its process hooks.
		beforeStopPreview();
		glOffFrameListener();
		mCameraModel.stopPreview();
		afterStopPreview();
		beforeCloseCamera();
		mCameraModel.closeCamera();
		afterCloseCamera();

	}

	public void onResumeBeforeSuper() {
		Debug.d(TAG, "onResumeBeforeSuper");

		if (!isDoingSwitchCamera) {// 非切换摄像头时显示封面
			mPreviewFrameLayout.showCoverView();
			// The cover is hidden again in onPreviewFrame when the first frame arrives.
			isWaitFirstFrameData = true;
		}
	}

	public void onResumeAfterSuper() {
		Debug.d(TAG, "onResumeAfterSuper");

		// A thread is built only when none exists; start sits in a try because a thread already
		// started throws IllegalThreadStateException.
		if (mCameraThread == null) {
			mCameraThread = new CameraOpenThread();
		}

		try {
			mCameraThread.start();
		} catch (Exception e) {
			Debug.e(TAG, e);
		}

		surfaceViewRequestLayout();

		if (mPreviewFrameLayout.getSurfaceView() != null) {
			mPreviewFrameLayout.getSurfaceView().setVisibility(View.INVISIBLE);
			mPreviewFrameLayout.getSurfaceView().setVisibility(View.VISIBLE);
		}	

		doGLTextureViewResume();
		initializeOrientationListener();
	}

	private void initializeOrientationListener() {
		// Built once with the current display rotation; later resumes re-enable it through
		// initialize and onPause disables it.
		if (mOrientationListener == null) {
			mOrientationListener = new OrientationListener(getActivity(), CameraUtil.getDisplayRotation(getActivity()));
			enableOrientationListener(true);
		}
	}

	private void initializeCapabilities() {
		mFocusManager.setParameters(mCameraModel.getParameters());
	}

	/**
	 * Runs on every beforeStartPreview so FocusManager receives the parameters of the camera just
	 * opened; focus is set up only when a preview view exists for the current mode.
	 */
	private void initialize() {
		initializeCapabilities();
		initializeScreenBrightness(getActivity().getWindow(), getActivity().getContentResolver());
		enableOrientationListener(true);

		CameraManager.getInstance().isFrontCameraOpen();
		View previewLayout = getPreviewLayout();
		if (previewLayout != null) {
			mFocusManager.initialize(mPreviewFrameLayout.getFocusIndicator(), previewLayout, this);
		}
	}

	public void initializeScreenBrightness(Window win, ContentResolver resolver) {
		// Overright the brightness settings if it is automatic
		int mode = Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
		// Manual brightness is left untouched; only automatic mode is overridden with 0.7 of full
		// window brightness.
		if (mode == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
			WindowManager.LayoutParams winParams = win.getAttributes();
			winParams.screenBrightness = DEFAULT_CAMERA_BRIGHTNESS;
			win.setAttributes(winParams);
		}
	}

	private void clearParam() {
	}

	private void surfaceViewRequestLayout(){
	}

	protected void enableOrientationListener(boolean enable) {
		if (mOrientationListener != null) {
			if (enable) {
				mOrientationListener.enable();
			} else {
				mOrientationListener.disable();
			}
		}
	}

	public void onEvent(CameraTakePictureFailEvent event) {
		isDoingTakePicture = false;
		if (mCameraConfig.mCameraProcess != null) {
			mCameraConfig.mCameraProcess.onTakePictureFail();
		}
	}

	public void onEvent(CameraOpenFailEvent event) {
		if (mCameraConfig.mCameraProcess != null) {
			mCameraConfig.mCameraProcess.onCameraOpenFail();
		}
	}

	public void onEvent(RequestLayoutCameraPreviewEvent e) {
		if (e != null) {
			mPreviewFrameLayout.setAspectRatio(e.getAspectRatio());
		}
	}

	public void onEvent(PreviewFrameLayoutEvent e) {
		if (e != null && mCameraConfig.mCameraProcess != null) {
			mCameraConfig.mCameraProcess.onPreviewFrameLayoutChange(e.width, e.height);
		}
	}

	/**
	 * One camera: back if present, else front. Several cameras: front or back as the config asks.
	 * Any exception posts CameraOpenFailEvent and gives -1, which CameraOpenThread also treats as
	 * failure.
	 */
	private int getDefaultStartCameraId() {
		try {
			if (CameraHolder.getInstance().getNumberOfCameras() == 1) {
				if (CameraHolder.getInstance().getBackCameraId() != -1) {
					return CameraHolder.getInstance().getBackCameraId();
				} else {
					return CameraHolder.getInstance().getFrontCameraId();
				}
			} else {
				if (mCameraConfig.isDefaultStartFrontCamera) {
					return CameraHolder.getInstance().getFrontCameraId();
				} else {
					return CameraHolder.getInstance().getBackCameraId();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			EventBus.getDefault().post(new CameraOpenFailEvent());
			return -1;
		}
	}


	/**
	 * Only sets the id; it takes effect the next time CameraOpenThread runs, for example after a
	 * resume.
	 */
	public void changeCurrentOpenCameraID(boolean isFrontCamera) {
		if (CameraHolder.getInstance().getNumberOfCameras() == 1) { // 只有一个摄像头
			if (CameraHolder.getInstance().getBackCameraId() == -1) {
				mCurCameraId = CameraHolder.getInstance().getFrontCameraId();
			} else {
				mCurCameraId = CameraHolder.getInstance().getBackCameraId();
			}
		} else {
			if (isFrontCamera) {
				mCurCameraId = CameraHolder.getInstance().getFrontCameraId();
			} else {
				mCurCameraId = CameraHolder.getInstance().getBackCameraId();
			}
		}
	}

	public void beforeOpenCamera() {
		if (mCameraConfig.mCameraProcess != null) {
			mCameraConfig.mCameraProcess.beforeOpenCamera();
		}
	}

	public void afterOpenCamera() {
		if (mCameraConfig.mCameraProcess != null) {
			mCameraConfig.mCameraProcess.afterOpenCamera();
		}
	}

	public void beforeCloseCamera() {
		// The error callback is removed before closing so errors raised during close are not
		// reported.
		CameraManager.getInstance().setErrorCallback(null);
		if (mCameraConfig.mCameraProcess != null) {
			mCameraConfig.mCameraProcess.beforeCloseCamera();
		}
	}

	public void afterCloseCamera() {
		if (mCameraConfig.mCameraProcess != null) {
			mCameraConfig.mCameraProcess.afterCloseCamera();
		}
	}

	/**
	 * Order: focus setup, surface binding for the two non-GL modes, display orientation, flash,
	 * focus mode, one parameter push, then error and preview callbacks. Flash and focus must
	 * precede setAllCameraParameters to be applied.
	 */
	public void beforeStartPreview() {
		initialize();

		mFocusManager.resetTouchFocus();
		CameraManager.getInstance().prepareStartPreview();

		if (mCameraConfig.mPreviewMode == CameraConfig.PREVIEW_MODE.SURFACE_VIEW) {
			mCameraModel.setPreviewDisplay(mSurfaceHolder);
		} else if (mCameraConfig.mPreviewMode == CameraConfig.PREVIEW_MODE.TEXTURE_VIEW) {
			mCameraModel.setPreviewTexture(mSurfaceTexture);
		} 

		setDisplayOrientation();
		// Front camera is forced to flash off without touching mCurFlashMode, so the user's choice
		// returns on the back camera.
		if (this.isBackCameraOpen()) {
			CameraManager.getInstance().setFlashMode(mCurFlashMode);
		} else {
			CameraManager.getInstance().setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
		}

		// Set focus mode.
		if (CameraManager.getInstance().isAllowAutoFocus()) {
			// The cached mode is cleared so FocusManager chooses again from the newly set
			// parameters.
			mFocusManager.clearCachedFocusMode();
			CameraManager.getInstance().setFocusMode(mFocusManager.getFocusMode());
		}

		mCameraModel.setAllCameraParameters();

		CameraManager.getInstance().setErrorCallback(new CameraErrorCallback());
		CameraManager.getInstance().setPreviewCallback(this.mCameraPreviewCallback);
		mFocusManager.resetState();
		if (mCameraConfig.mCameraProcess != null) {
			mCameraConfig.mCameraProcess.beforeStartPreview();
		}
	}

	private void setDisplayOrientation() {
		mDisplayRotation = CameraUtil.getDisplayRotation(getActivity());
		try {
			// Example: display rotation plus camera mounting may give 450, and % 360 yields 90
			// degrees.
			mDisplayOrientation = CameraUtil.getDisplayOrientation(mDisplayRotation, mCurCameraId);
		} catch (Exception e) {
			Debug.w(e);
			// On failure the preview falls back to 90 degrees and an open failure is posted;
			// mDisplayOrientation keeps its earlier value.
			mCameraModel.setDisplayOrientation(90);
			EventBus.getDefault().post(new CameraOpenFailEvent());
			return;
		}
		mDisplayOrientation = mDisplayOrientation % 360;
		Debug.v(TAG, "mDisplayOrientation: " + mDisplayOrientation);
		mCameraModel.setDisplayOrientation(mDisplayOrientation);
		mCameraModel.setAllCameraParameters();
	}

	protected void glBeforeTakePicture() {
	}

	public void afterStartPreview() {
		// Rebuilds the touch-to-sensor mapping for the new orientation and mirroring, then ends
		// any camera switch and reports success.
		resetFocusMatrix();
		isDoingSwitchCamera = false;

		if (mCameraConfig.mCameraProcess != null) {
			mCameraConfig.mCameraProcess.afterStartPreview();
			mCameraConfig.mCameraProcess.onCameraOpenSucess();
		}
	}

	public void beforeStopPreview() {
		// Autofocus is cancelled and the preview callback removed first, so no focus result or
		// frame arrives after preview stops.
		if (CameraManager.getInstance().isAllowAutoFocus()) {
			CameraManager.getInstance().cancelAutoFocus();
		}
		CameraManager.getInstance().prepareStopPreview();
		CameraManager.getInstance().setPreviewCallback(null);

		if (mCameraConfig.mCameraProcess != null) {
			mCameraConfig.mCameraProcess.beforeStopPreview();
		}
	}

	public void afterStopPreview(){
		mFocusManager.resetFocus();
		clearParam();
		// Drops every runnable on mCameraHandler, so a stale watchdog, focus timeout or delayed
		// capture cannot act on the next session.
		mCameraHandler.removeCallbacksAndMessages(null);
		CameraManager.getInstance().clearPreviewState();

		if (mCameraConfig.mCameraProcess != null) {
			mCameraConfig.mCameraProcess.afterStopPreview();
		}
	}

	public CameraModel getCameraModel() {
		return mCameraModel;
	}

	/**
	 * Normal focus completion: clears the timeout, runs any waiting capture, returns the state to
	 * IDLE and passes the result to FocusManager.
	 */
	private final class AutoFocusCallbackListener implements Camera.AutoFocusCallback {

		@Override
		public void onAutoFocus(boolean success, Camera camera) {
			Debug.d(TAG, "AutoFocusCallback focused = " + success);

			mCameraHandler.removeCallbacks(mAutoFocus);
			if (mIsPausing) {
				return;
			}

			autoFocusSucess();

			mCameraModel.changeCameraState(CameraState.IDLE);

			mFocusManager.onAutoFocusResult(success);

		}

	}

	/**
	 * Called after success, failure, timeout and exceptions alike; acts only when a capture waits,
	 * and captures 200 ms later after clearing the flag.
	 */
	private void autoFocusSucess() {
		if (isNeedFocusBeforeTakingPicture) {
			mCameraModel.changeCameraState(CameraState.SNAPSHOT_IN_PROGRESS);
			mCameraHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					isNeedFocusBeforeTakingPicture = false;
					doCaptureAction();
				}
			}, 200);
		}
	}

	/**
	 * Size choice is delegated to the configured process; with none, null is returned.
	 */
	@Override
	public CameraSize settingPictureSize(ArrayList<CameraSize> list) {
		if (mCameraConfig.mCameraProcess != null) {
			return mCameraConfig.mCameraProcess.settingPictureSize(list);
		}
		return null;
	}

	@Override
	public CameraSize settingPreviewSize(ArrayList<CameraSize> list, CameraSize pictureSize) {
		if (mCameraConfig.mCameraProcess != null) {
			return mCameraConfig.mCameraProcess.settingPreviewSize(list, pictureSize);
		}
		return null;
	}
	
	@Override
	public void onShake() {
		// Shake refocuses at the centre only when the camera is free, autofocus is allowed, not
		// pausing, and captures are not forced to focus first.
		if (isEnableProcessCamera() && isAllowAutoFocus() && !mIsPausing && !mCameraConfig.isNeedAutoFocusBeforeTakePicture) {
			doFocusAction(false);  
        }
	}

	/**
	 * Focus timeout posted 6000 ms after autoFocus; it treats the focus as failed, but still runs
	 * any waiting capture.
	 */
	private final class AutoFocusRunnable implements Runnable {

		@Override
		public void run() {
			if (mIsPausing) {
				return;
			}

			autoFocusSucess();

			mCameraModel.changeCameraState(CameraState.IDLE);

			mFocusManager.onAutoFocusResult(false);
		}
	}

	@Override
	public void autoFocus() {
		// Called by FocusManager. If starting autofocus throws, the same completion steps run at
		// once with a failed result, so a waiting capture still fires.
		if (CameraManager.getInstance().isAllowAutoFocus()) {
			try {
				CameraManager.getInstance().autoFocus(mAutoFocusCallback);
				mCameraModel.changeCameraState(CameraState.FOCUSING);
				// 对焦超时处理
				mCameraHandler.postDelayed(mAutoFocus, 6000);
			} catch (Exception e) {
				if (mIsPausing) {
					return;
				}

				autoFocusSucess();

				mCameraModel.changeCameraState(CameraState.IDLE);
				mFocusManager.onAutoFocusResult(false);
			}
		}
	}

	@Override
	public void cancelAutoFocus() {
		if (mIsPausing) {
			return;
		}
		Debug.d(TAG, "cancelAutoFocus");
		try {
			// Only on one device model is autofocus cancelled in the driver here; every model gets
			// the IDLE state and loses the pending timeout. Exceptions are ignored.
			if ("MI 3".equals(DeviceUtils.getDeviceMode())) {
				CameraManager.getInstance().cancelAutoFocus();
			}
			mCameraModel.changeCameraState(CameraState.IDLE);
			mCameraHandler.removeCallbacks(mAutoFocus);
		} catch (Exception e) {}
	}



	public void startFaceDetection() {
	}

	public void playSound(int soundId) {
	}

	/**
	 * Shared gate for takePicture, switchCamera, setZoomValue and onShake: refuses while
	 * capturing, focusing, switching or not yet ready.
	 */
	protected synchronized boolean isEnableProcessCamera() {
		if (mCameraModel.getCameraState() == CameraState.SNAPSHOT_IN_PROGRESS || 
				mCameraModel.getCameraState() == CameraState.FOCUSING || 
				isDoingTakePicture || 
				isDoingSwitchCamera || 
				!isCameraReady) {
			return false;
		}
		return true;
	}

	public void takePictureByScreenShot(ScreenShotListener l) {
		// The same conditions are only logged here; screenShotWithGpuImage runs either way.
		if (mCameraModel.getCameraState() == CameraState.SNAPSHOT_IN_PROGRESS || 
				mCameraModel.getCameraState() == CameraState.FOCUSING || 
				isDoingTakePicture || 
				isDoingSwitchCamera || 
				!isCameraReady) {
			Debug.d(TAG, "mCameraState:" + mCameraModel.getCameraState() + " isDoingTakePicture: " + isDoingTakePicture + " isDoingSwitchCamera;" + isDoingSwitchCamera);
		}
		screenShotWithGpuImage(l);
	}

	public void screenShotWithGpuImage(ScreenShotListener l) {
	}

	public void takePicture(boolean needRotateView) {
		takePicture(needRotateView, true);
	}
	
	/**
	 * Set by each accepted takePicture and read by doCaptureAction, which may run up to a focus
	 * delay later.
	 */
	private boolean playSound = true;

	public void takePicture(boolean needRotateView, boolean playSound) {

		// Without forced focus, a running autofocus is cancelled first; otherwise the FOCUSING
		// state would make isEnableProcessCamera reject the shot.
		if (!mCameraConfig.isNeedAutoFocusBeforeTakePicture) {
			if (CameraManager.getInstance().isAllowAutoFocus() && mCameraModel.getCameraState() == CameraState.FOCUSING) {
				cancelAutoFocus();
				CameraManager.getInstance().cancelAutoFocus();
			}
		}

		if (!isEnableProcessCamera()) {
			return;
		}
		this.playSound = playSound;
		isDoingTakePicture = true;

		mCameraModel.changeCameraState(CameraState.SNAPSHOT_IN_PROGRESS);

		// Auto flash on the device matched by CameraAdapterUtil also needs focus first; this
		// applies only with the back camera.
		boolean isNeedAutoFocusBeforeTakePicture = "auto".equals(mCurFlashMode) && CameraAdapterUtil.isNexus6();
		if (CameraManager.getInstance().isBackCameraOpen() && (mCameraConfig.isNeedAutoFocusBeforeTakePicture || isNeedAutoFocusBeforeTakePicture)) {
			isNeedFocusBeforeTakingPicture = true;
			doFocusAction(needRotateView);
		} else {
			doCaptureAction();
		}
	}

	private void doCaptureAction() {
		// Without a camera device the state becomes PREVIEW_STOPPED and the fail event clears
		// isDoingTakePicture through onEvent.
		if (CameraHolder.getInstance().getCameraDevice() == null) {
			mCameraModel.changeCameraState(CameraState.PREVIEW_STOPPED);
			EventBus.getDefault().post(new CameraTakePictureFailEvent());
			return;
		}

		if (mOrientationListener != null) {
			Debug.d(TAG, "getOrientation mOrientation:" + mOrientationListener.getOrientation());
			// The current device orientation is handed to CameraManager before the shutter.
			CameraManager.getInstance().setOrientation(mOrientationListener.getOrientation());
		} else {
			Debug.d(TAG, "getOrientation mOrientation is null");
		} 
		
		AudioManager mgr = null;
		int ringerMode = 0;
		// Silencing the ringer mutes the shutter. ringerMode holds the previous ringer mode. It is
		// restored once takePicture returns, even after an exception, because the catch does not
		// return.
		if (!playSound) {
			mgr = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
			ringerMode = mgr.getRingerMode();
			mgr.setRingerMode(AudioManager.RINGER_MODE_SILENT);
		}
		
		try {
			// When preview is not restarted in the JPEG callback, the GL hook runs before capture
			// instead.
			if (!mCameraConfig.canStartPreviewInJpegCallback) {
				glBeforeTakePicture();
			}
			boolean needCameraSound = true;
			// One device model never gets the camera shutter sound flag, even when playSound is
			// true.
			if ("vivo X3t".equals(DeviceUtils.getDeviceMode())) {
				needCameraSound = false;
			} 
			CameraManager.getInstance().takePicture(new PictureTakenCallback(), playSound && needCameraSound);
		} catch (Exception e) {
			e.printStackTrace();
			// A failed capture restarts preview, and the posted event clears isDoingTakePicture.
			continuePreview();
			EventBus.getDefault().post(new CameraTakePictureFailEvent());
		}
		
		if (!playSound) {
			if (mgr != null) {
				mgr.setRingerMode(ringerMode);
			}
		}
	}

	/**
	 * Runs when the JPEG is ready. State returns to IDLE first and, when configured, preview
	 * restarts before the pause check, so it restarts even while pausing.
	 */
	private final class PictureTakenCallback implements Camera.PictureCallback {
		@Override
		public void onPictureTaken(final byte[] jpegData, Camera camera) {
			Debug.d(TAG, "JpegPictureCallback onPictureTaken");

			mCameraModel.changeCameraState(CameraState.IDLE);

			if (mCameraConfig.canStartPreviewInJpegCallback) {
				continuePreview();
			}

			if (mIsPausing) {
				return;
			}

			// No data: preview resumes and the capture ends without calling the subclass.
			if (jpegData == null) {
				continuePreview();
				isDoingTakePicture = false;
				return;
			}

			if (!mCameraConfig.canStartPreviewInJpegCallback && isGLCameraMode() && CameraAdapterUtil.isNeedOffFrameAfterTakePicture()) {
				glOffFrameListener();
			}

			// A JPEG of exactly 6017 bytes is handled as a camera failure: preview restarts, the
			// flag clears and CameraOpenFailEvent is posted.
			if (jpegData.length == 6017) {
				continuePreview();
				isDoingTakePicture = false;
				EventBus.getDefault().post(new CameraOpenFailEvent());
				return;
			}
			// Orientation comes from the JPEG's EXIF together with front-camera state, auto-mirror
			// setting and device orientation; the subclass gets both that value and the raw device
			// orientation.
			int orientation = ExifUtil.getExifValue(jpegData, CameraManager.getInstance().isFrontCameraOpen(), CameraSetting.getAutoMirror(), mOrientationListener.getOrientation());
			CameraFragment.this.onPictureTaken(jpegData, orientation, mOrientationListener.getOrientation());
			isDoingTakePicture = false;
		}

	}
	
	private void continuePreview() {
		// One model stops preview explicitly first. The preview callback is then removed, so
		// beforeStartPreview can reinstall it along with all parameters.
		if ("M040".equals(Build.MODEL)) {
			mCameraModel.stopPreview();
		}

		CameraManager.getInstance().setPreviewCallback(null);
		beforeStartPreview();
		try {
			mCameraModel.startPreviewAfterTakePicture();
		} catch (Exception e) {
			e.printStackTrace();
			isDoingSwitchCamera = false;
			EventBus.getDefault().post(new CameraOpenFailEvent());
		}
	}

	/**
	 * Picks the view that shows the image for the current mode; null only when the mode matches
	 * none of the four.
	 */
	public View getPreviewLayout() {
		View view = null;
		if (mCameraConfig.mPreviewMode == PREVIEW_MODE.GL_SURFACE_VIEW) {
			view = mPreviewFrameLayout.getGLSurfaceView();
		} else if (mCameraConfig.mPreviewMode == PREVIEW_MODE.SURFACE_VIEW) {
			view = mPreviewFrameLayout.getSurfaceView();
		} else if (mCameraConfig.mPreviewMode == PREVIEW_MODE.TEXTURE_VIEW) {
			view = mPreviewFrameLayout.getTextureView();
		} else if (mCameraConfig.mPreviewMode == PREVIEW_MODE.GL_TEXTURE_VIEW) {
			view = mPreviewFrameLayout.getGLTextureView();
		}
		return view;
	}

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	public void doGLTextureViewResume() {
		// If the GL texture view kept its SurfaceTexture through a pause, the availability
		// callback is replayed by hand so its listener sets up again.
		if (mCameraConfig.mPreviewMode == PREVIEW_MODE.GL_TEXTURE_VIEW && mPreviewFrameLayout.getGLTextureView() != null && mPreviewFrameLayout.getGLTextureView().isAvailable()) {
			mPreviewFrameLayout.getGLTextureView().onSurfaceTextureAvailable(mPreviewFrameLayout.getGLTextureView().getSurfaceTexture(), mPreviewFrameLayout.getGLTextureView().getWidth(), mPreviewFrameLayout.getGLTextureView().getHeight());
		}
	}

	public void doFocusAction(final boolean needRotateView) {
		View previewLayout = getPreviewLayout();
		if (previewLayout != null) {
			// Focuses at the view centre, e.g. a 1080x1920 view focuses at (540, 960).
			mFocusManager.focusAt(previewLayout.getWidth() / 2, previewLayout.getHeight() / 2, needRotateView, false);
		}

		// Without autofocus support, completion is faked after 1000 ms with a failed result, so a
		// capture waiting on focus still proceeds.
		if (!mFocusManager.autoFocusSupported) {
			mCameraHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					mFocusManager.resetTouchFocus();
					autoFocusSucess();
					mCameraModel.changeCameraState(CameraState.IDLE);
					mFocusManager.onAutoFocusResult(false);
				}
			}, 1000);
		}
	}

	public void switchFlash(String flash) {
		// Empty or null modes are ignored; the stored mode survives restarts and saved state.
		if (TextUtils.isEmpty(flash)) {
			return;
		}
		mCurFlashMode = flash;
		CameraManager.getInstance().setFlashMode(mCurFlashMode);

	}

	public void switchCamera() {
		// Toggles between front and back ids; with one camera the id stays but the full restart
		// still runs.
		if (!isEnableProcessCamera()) {
			return;
		}
		isDoingSwitchCamera = true;

		CameraHolder cameraHolder = CameraHolder.getInstance();
		if (cameraHolder.getNumberOfCameras() == 1) {
			// 只有一个摄像机时，不允许进行切换
		} else {
			if (mCurCameraId == cameraHolder.getFrontCameraId()) {
				mCurCameraId = cameraHolder.getBackCameraId();
			} else {
				mCurCameraId = cameraHolder.getFrontCameraId();
			}
		}

		// Runs the pause and resume halves directly, without the fragment lifecycle;
		// isWaitFirstFrameData is set here because onResumeBeforeSuper skips it while switching.
		mPreviewFrameLayout.getCoverView().setVisibility(View.VISIBLE);
		onPauseBeforeSuper();
		onPauseAfterSuper();
		isWaitFirstFrameData = true;
		onResumeBeforeSuper();
		onResumeAfterSuper();
	}

	private void resetFocusMatrix() {
		// Front camera previews are mirrored, so touch mapping is flipped for them.
		boolean mirror = CameraManager.getInstance().isFrontCameraOpen();
		View previewLayout = getPreviewLayout();
		mFocusManager.updatePreviewMatrix(previewLayout, mirror, mDisplayOrientation);
	}

	public void setZoomChangeListener(Camera.OnZoomChangeListener listener) {
		CameraManager.getInstance().setZoomChangeListener(listener);
	}

	public int getZoomMaxValue() {
		return CameraManager.getInstance().getMaxZoom();
	}

	public int getZoomCurrentValue() {
		return CameraManager.getInstance().getZoom();
	}

	public void setZoomValue(int value) {
		// Refused while busy or without zoom; on one device check a requested value of 9 becomes
		// 10.
		if (!isEnableProcessCamera() || !isZoomSupported()) {
			return;
		}
		if (CameraAdapterUtil.isMeizu4() && value == 9) {
			value = 10;
		}
		CameraManager.getInstance().setZoomValue(value);
	}

	private void startSmoothZoom(int value) {
		CameraManager.getInstance().startSmoothZoom(value);
	}

	private void stopSmoothZoom() {
		CameraManager.getInstance().stopSmoothZoom();
	}

	public boolean isSupportFlashMode() {
		return CameraManager.getInstance().isSupportFlashMode();
	}

	private boolean isSupportSmoothZoom() {
		return CameraManager.getInstance().isSmoothZoomSupported(isGLCameraMode());
	}

	public boolean isZoomSupported() {
		return CameraManager.getInstance().isZoomSupported(isGLCameraMode());
	}

	public boolean isAllowAutoFocus() {
		return CameraManager.getInstance().isAllowAutoFocus();
	}

	public boolean hasMultiCameras() {
		if (CameraHolder.getInstance().getNumberOfCameras() > 1) {
			return true;
		}
		return false;
	}

	public boolean isFrontCameraOpen() {
		return CameraManager.getInstance().isFrontCameraOpen();
	}

	public boolean isBackCameraOpen() {
		return CameraManager.getInstance().isBackCameraOpen();
	}

	public int getOrientation() {
		// Returns 0 until the orientation listener is created on first resume.
		if (this.mOrientationListener != null) {
			return this.mOrientationListener.getOrientation();
		}
		return 0;
	}

	public void changePreviewSize() {
		// Re-reads the config from the subclass, then resets the render view and restarts the
		// camera so the new sizes apply.
		mCameraConfig = initCameraConfig();
		resetRenderViewInside();
		onPauseBeforeSuper();
		onPauseAfterSuper();
		isWaitFirstFrameData = true;
		onResumeBeforeSuper();
		onResumeAfterSuper();
	}

	protected void resetRenderViewInside() {
	}

	protected void glGPUImageInit() {
	}

	protected void glStartPreview() {
	}

	protected void glAfterStartPreview() {
		Debug.d(TAG, "glAfterStartPreview");
		// Posted to the main handler so afterStartPreview and its process hooks run there even
		// when called from a GL thread.
		mCameraHandler.post(new Runnable() {
			@Override
			public void run() {
				afterStartPreview();
			}
		});
	}

	protected void glStartPreviewFail() {
		Debug.d(TAG, "glStartPreviewFail");
		// GL start failures clear the switch flag and report an open failure, like the non-GL
		// path.
		isDoingSwitchCamera = false;
		EventBus.getDefault().post(new CameraOpenFailEvent());
	}

	protected void glOffFrameListener() {
	}

	/**
	 * 预览中每一帧数据的回调
	 * 
	 * @param data
	 */
	protected void onPreviewFrame(byte[] data) {
		// The first frame after a resume or switch hides the cover view.
		if (isWaitFirstFrameData) {
			mPreviewFrameLayout.getCoverView().setVisibility(View.GONE);
			isWaitFirstFrameData = false;
		}
		if (mCameraConfig.mCameraProcess != null) {
			mCameraConfig.mCameraProcess.onPreviewFrame(data);
		}
	}

	/**
	 * Each frame marks the watchdog as satisfied, runs the hooks, then hands the array back with
	 * addCallbackBuffer, so it should not be kept after onPreviewFrame returns.
	 */
	private final class PreviewFrameCallback implements Camera.PreviewCallback {
		@Override
		public void onPreviewFrame(byte[] data, Camera camera) {
			hasPreviewData = true;
			CameraFragment.this.onPreviewFrame(data);
			camera.addCallbackBuffer(data);
		}
	}

	/**
	 * Opens the camera away from the main thread, then starts the readiness timer. If a surface
	 * already exists, startPreview is posted to the main handler; otherwise the surface callbacks
	 * start it.
	 */
	private final class CameraOpenThread extends Thread {
		@Override
		public void run() {
			super.run();
			Debug.e(TAG, "CameraThread mCurCameraId = " + mCurCameraId);
			if (mCurCameraId != -1) {
				beforeOpenCamera();
				mCameraModel.openCamera(mCurCameraId);
				afterOpenCamera();
				startTimer2PreventClickResponseBeforeCameraOpenSurcess();
				if (mSurfaceHolder != null || mSurfaceTexture != null) {
					mCameraHandler.post(new Runnable() {
						@Override
						public void run() {
							startPreview();
						}
					});
				}
			} else {
				EventBus.getDefault().post(new CameraOpenFailEvent());
			}
		}

	}

	/**
	 * Texture-mode counterpart of the SurfaceHolder callbacks: stores or clears mSurfaceTexture
	 * and starts preview while the state is PREVIEW_STOPPED.
	 */
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	private final class PreviewSurfaceTextureListener implements TextureView.SurfaceTextureListener {

		@Override
		public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
			if (surface == null) {
				Debug.d(TAG, "surface == null");
				return;
			}

			// While pausing or detached the texture is not stored; doGLTextureViewResume or a
			// later callback supplies it.
			if (mIsPausing || isDetached()) {
				return;
			}
			mSurfaceTexture = surface;
			Debug.d(TAG, "surfaceChanged mCameraModel.getCameraState() = " + mCameraModel.getCameraState());
			if (mCameraModel.getCameraState() == CameraState.PREVIEW_STOPPED) {
				startPreview();
			}

		}

		@Override
		public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

		}

		@Override
		public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
			mSurfaceTexture = null;
			// Losing the texture also ends any camera switch so switching is not blocked
			// afterwards.
			isDoingSwitchCamera = false;
			// Returning true lets TextureView release the SurfaceTexture itself.
			return true;
		}

		@Override
		public void onSurfaceTextureUpdated(SurfaceTexture surface) {

		}
	};

	private final class PreviewGestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onDown(MotionEvent event) {
			// Returning true from onDown is what lets the detector report the tap that follows.
			return true;
		}

		@Override
		public boolean onSingleTapUp(MotionEvent event) {
			// Taps before readiness are not consumed; when ready, a tap focuses at its point only
			// while idle and autofocus is allowed.
			if (!isCameraReady()) {
				return false;
			}
			if (mCameraModel.isCameraIdle() && CameraManager.getInstance().isAllowAutoFocus()) {
				mFocusManager.focusAt(event.getX(), event.getY(), true, true);
			} 

			return true;
		}

	}

	/**
	 * Same path as a tap for events forwarded by the host, with the caller choosing whether the
	 * focus indicator rotates.
	 */
	public void touchFocus(MotionEvent event, boolean needRotateView) {
		if (!isCameraReady()) {
			return;
		}
		if (mCameraModel.isCameraIdle() && CameraManager.getInstance().isAllowAutoFocus()) {
			mFocusManager.focusAt(event.getX(), event.getY(), needRotateView, true);
		}

	}  
}
