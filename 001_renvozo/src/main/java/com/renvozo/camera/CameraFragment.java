/*
 * Runs the Android camera for a fragment: it opens the device on a background thread, starts the
 * preview once a surface or texture is available, handles tap, shake and pre-capture focus, and
 * takes pictures. Subclasses supply the model, the config and the JPEG handler. The config selects
 * one of four preview modes and may carry a process hook that is told about each open, start, stop
 * and close stage. The lifecycle callbacks, switchCamera and changePreviewSize all close and
 * reopen the camera through the same pause-then-resume sequence. Busy flags and the model's camera
 * state, checked by isEnableProcessCamera, block user actions while work is in progress, and
 * failures are posted on the default EventBus, which the fragment also listens to.
 */
package com.renvozo.camera;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.OnZoomChangeListener;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.PreviewCallback;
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
import com.renvozo.camera.model.PreviewFpsQuality;
import com.renvozo.camera.model.ScreenShotListener;
import com.renvozo.camera.sensor.SensorProvider;
import com.renvozo.camera.shake.ShakeDetectorBase;
import com.renvozo.camera.shake.detector.ShakeListener;
import com.renvozo.camera.ui.FocusIndicator;
import com.renvozo.camera.ui.FocusLayout;
import com.renvozo.camera.ui.PreviewFrameLayout;
import com.renvozo.camera.util.CameraAdapterUtil;
import com.renvozo.camera.util.SdkCompat;
import com.renvozo.camera.util.CameraUtil;
import com.renvozo.camera.util.ExifUtil;
import com.renvozo.library.util.Debug.Debug;
import com.renvozo.library.util.app.AppUtils;
import com.renvozo.library.util.device.DeviceUtils;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * 相机Fragment基类
 */
public abstract class CameraFragment<T extends CameraModel, V extends CameraConfig> extends CameraFragment2
        implements SurfaceHolder.Callback, FocusManager.FocusCallback, ShakeListener, CameraModel.SettingCameraSizeCallback {

    private static final String TAG = "Camera_CameraFragment";

    /**项目版本号*/
    private static final String VERSION_CODE = "1.0.0";

    /**
     * Bundle key under which onSaveInstanceState stores mCurCameraId; onActivityCreated reads it
     * back, falling back to the default camera.
     */
    private static final String EXTRA_CURRENT_CAMERA_ID = "EXTRA_CURRENT_CAMERA_ID";

    /**
     * Bundle key for mCurFlashMode. It is read back without a default, so a bundle that lacks it
     * restores null.
     */
    private static final String EXTRA_CURRENT_FLASH_MODE = "EXTRA_CURRENT_FLASH_MODE";

    /**
     * Window brightness that initializeScreenBrightness applies, on the 0 to 1 scale of
     * WindowManager.LayoutParams.screenBrightness.
     */
    private static final float DEFAULT_CAMERA_BRIGHTNESS = 0.7f;

    /**
     * Built once by the subclass in onCreate. Every open, preview, parameter and state change goes
     * through it, so it must be non-null before any lifecycle callback that follows onCreate.
     */
    protected T mCameraModel;

    /**
     * Set by surfaceChanged and cleared by surfaceDestroyed. CameraThread reads it from its own
     * thread to decide whether to post startPreview, so it is volatile.
     */
    private volatile SurfaceHolder mSurfaceHolder = null;

    /**
     * The TextureView counterpart of mSurfaceHolder. It is set in onSurfaceTextureAvailable,
     * cleared on destroy, and read by CameraThread from another thread.
     */
    private volatile SurfaceTexture mSurfaceTexture = null;

    /**父布局*/
    protected PreviewFrameLayout mPreviewFrameLayout;

    /**
     * Receives every touch on mPreviewFrameLayout and passes taps to GestureListenerImpl.
     */
    private GestureDetector mGestureDetector;

    /** 自动对焦超时后执行的任务 */
    private AutoFocusRunnable mAutoFocus = new AutoFocusRunnable();

    /** 自动对焦回调对象 */
    private final AutoFocusCallbackImpl mAutoFocusCallback = new AutoFocusCallbackImpl();

    /**
     * Receives the camera parameters on each preview start, draws the focus indicator, and calls
     * back into autoFocus and cancelAutoFocus through FocusCallback.
     */
    protected FocusManager mFocusManager;

    /**
     * Started in onCreate with the configured sensitivity and stopped in onDestroy; it reports
     * through onShake.
     */
    private ShakeDetectorBase mShakeDetector;

    /** 方向监听器对象 */
    private OrientationListener mOrientationListener;

    /**
     * Id passed to openCamera. A value of -1 means no camera could be chosen, and CameraThread
     * then posts a CameraOpenFailEvent instead of opening. It is restored from saved state and
     * toggled by switchCamera.
     */
    private int mCurCameraId = 0;

    /**
     * Display rotation of the activity. setDisplayOrientation recomputes it on each preview start.
     */
    private int mDisplayRotation;

    /** 预览画面的显示方向 */
    protected int mDisplayOrientation;

    /**
     * Flash mode that beforeStartPreview applies when the back camera is open; the front camera
     * always gets FLASH_MODE_OFF. It can be null after a state restore.
     */
    private String mCurFlashMode;

    /**子类配置*/
    protected V mCameraConfig;

    /**
     * 相机打开后延时置为true，防止相机未就绪时响应操作
     */
    private boolean isCameraReady = false;

    /**
     * True from the moment takePicture commits until the JPEG callback finishes or a
     * CameraTakePictureFailEvent arrives. isEnableProcessCamera rejects actions while it is set.
     */
    private boolean isDoingTakePicture = false;

    /**
     * True while switchCamera reopens the camera. It is cleared by afterStartPreview and by every
     * open or preview failure path, and while it is true onResumeBeforeSuper skips the cover step.
     */
    private boolean isDoingSwitchCamera = false;

    /**
     * Set when takePicture starts a focus first. autoFocusSucess captures only while this is true
     * and clears it just before capturing.
     */
    private boolean isNeedFocusBeforeTakingPicture = false;

    /**
     * Set whenever the cover view is shown. The first preview frame afterwards hides the cover and
     * clears the flag in onPreviewFrame.
     */
    private boolean isWaitFirstFrameData = false;

    /**
     * Reset in startPreview and set by every preview frame. The 3500 ms watchdog posted by
     * startPreview reads it.
     */
    private boolean hasPreviewData = false;

    /** 上次对焦后是否晃动过手机 */
    private boolean mHasOnShake = false;

    /**
     * Wall-clock milliseconds of the last tap or center focus. takePicture compares it with
     * mLastFocusDistanceTime, which is in seconds.
     */
    private long mLastFocusTime = 0;

    /**
     * Created when the fragment is constructed, so it posts to that thread's looper. It carries
     * every timer here, and CameraThread uses it to hand startPreview back to that thread.
     */
    private Handler mCameraHandler = new Handler();

    /**
     * Created in onResumeAfterSuper and joined and dropped in onPauseBeforeSuper, so each reopen
     * uses a new Thread object.
     */
    private CameraThread mCameraThread = null;

    /**
     * A single instance that the camera is given again on every preview start or restart.
     */
    private PreviewCallbackImpl mCameraPreviewCallback = new PreviewCallbackImpl();

    /**
     * 取得版本号
     */
    public String getVersionCode() {
        return VERSION_CODE;
    }



    /**
     * Called once in onCreate, and the result is used immediately, so it must not return null.
     */
    protected abstract T initCameraModel();

    /**
     * Called in onCreate and again in changePreviewSize; each call's result replaces
     * mCameraConfig.
     */
    protected abstract V initCameraConfig();

    /**
     * Receives the JPEG bytes, the EXIF orientation computed by ExifUtil, and the raw device
     * orientation from the orientation listener.
     */
    protected abstract void onPictureTaken(byte[] data, int orientation, int rotation);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registers the onEvent methods for open, capture and layout events; onDestroy unregisters
        // them.
        EventBus.getDefault().register(this);
        mCameraModel = initCameraModel();

        /**设置预览界面相关配置*/
        mCameraConfig = initCameraConfig();

        mFocusManager = new FocusManager(CameraApplication.getBaseApplication());
        mGestureDetector = new GestureDetector(getActivity(), new GestureListenerImpl());

        // 注册设置参数绑定的对应相机信息可用尺寸的回调
        mCameraModel.setSettingCameraSizeCallback(this);

        // The sensitivity passed next comes from mCameraConfig, so initCameraConfig has to run
        // before this.
        mShakeDetector = new SensorProvider().getSensor();

        mShakeDetector.start(this, mCameraConfig.mOnShakeSensity);

        // On one device model, pre-capture autofocus is forced on whatever the subclass
        // configured. changePreviewSize repeats this after it rebuilds the config.
        if ("MI 3".equals(DeviceUtils.getDeviceMode())) {
            mCameraConfig.isNeedAutoFocusBeforeTakePicture = true;
        }
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The resource ids come from the config, so the inflated layout must contain these views.
        mPreviewFrameLayout = (PreviewFrameLayout) view.findViewById(mCameraConfig.mPreviewFrameLayoutResId);

        // A focus layout id of 0 means the frame layout's built-in indicator is used with the
        // config's drawables. Any other id is looked up in the view and installed as the
        // indicator.
        if (0 == mCameraConfig.mFocusLayoutResId) {
            FocusLayout focusLayout = (FocusLayout) mPreviewFrameLayout.getFocusIndicator();
            focusLayout.initFocusDrawables(mCameraConfig.mCameraFocusDrableIds);
        } else {
            FocusIndicator focusIndicator = (FocusIndicator) view.findViewById(mCameraConfig.mFocusLayoutResId);
            mPreviewFrameLayout.setFocusIndicator(focusIndicator);
        }

        
        // 不支持其它预览方式时，只能使用SurfaceView
        if (!SdkCompat.sdkAtLeast14) {
            // TextureView needs API 14, so on older releases the configured mode is forced to
            // SURFACE_VIEW before any preview view is added.
            mCameraConfig.mPreviewMode = CameraConfig.PREVIEW_MODE.SURFACE_VIEW;
        }
        // 只有Android4.0版本以上，可以new TextureView()。
        if (PREVIEW_MODE.TEXTURE_VIEW == mCameraConfig.mPreviewMode) {
            // The SurfaceTexture listener drives startPreview in this mode instead of the
            // SurfaceHolder callback.
            mPreviewFrameLayout.addTextureView();
            TextureView textureView = mPreviewFrameLayout.getTextureView();
            textureView.setSurfaceTextureListener(new TextureListenerImpl());
        }
        else if (PREVIEW_MODE.GL_SURFACE_VIEW == mCameraConfig.mPreviewMode) {
            // GL surface mode still adds a plain SurfaceView whose holder callbacks trigger
            // startPreview, next to the GL view.
            mPreviewFrameLayout.addSurfaceView();
            mPreviewFrameLayout.addGLSurfaceView();
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mPreviewFrameLayout.getSurfaceView().getLayoutParams();

            // Shrinks that SurfaceView to 1 by 1 pixels, so in GL surface mode it takes almost no
            // screen space.
            layoutParams.width = 1;
            layoutParams.height = 1;
            mPreviewFrameLayout.getSurfaceView().setLayoutParams(layoutParams);

            SurfaceHolder sh = mPreviewFrameLayout.getSurfaceView().getHolder();
            sh.addCallback(this);
            // Push buffers were required for camera preview surfaces before API 11; later releases
            // ignore this type.
            sh.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

            // Subclass hook for setting up the GL renderer; the base implementation is empty.
            glGPUImageInit();
        }
        // 注意：只有Android4.0版本以上，可以new TextureView()。
        else if (PREVIEW_MODE.GL_TEXTURE_VIEW == mCameraConfig.mPreviewMode) {
            // The GL texture view uses the same TextureListenerImpl, so preview start works as in
            // TEXTURE_VIEW mode.
            mPreviewFrameLayout.addGLTextureView();
            mPreviewFrameLayout.getGLTextureView().setMtSurfaceTextureListener(new TextureListenerImpl());
            glGPUImageInit();
        }
        // 默认使用SURFACE_VIEW预览模式
        else {
            mPreviewFrameLayout.addSurfaceView();
            SurfaceHolder sh = mPreviewFrameLayout.getSurfaceView().getHolder();
            sh.addCallback(this);
            sh.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }

        // Returns true for every event so the layout keeps getting the whole gesture, and every
        // event is passed to the detector.
        mPreviewFrameLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // 手势事件
                if (null != mGestureDetector) {
                    mGestureDetector.onTouchEvent(event);
                }
                return true;
            }
        });

        // 人脸框
        if (mCameraConfig.mFaceLayoutResId != 0) {
            view.findViewById(mCameraConfig.mFaceLayoutResId).bringToFront(); // 不添加会被SurfaceView盖住
        }

    }

    @Override
    public void onPause() {

        // The camera is released around super.onPause: first the open thread is stopped and focus
        // messages are removed, then the preview is stopped and the camera closed.
        this.onPauseBeforeSuper();
        super.onPause();
        this.onPauseAfterSuper();

        // Drops any pending focus-then-capture so that a late focus result cannot start a capture.
        isNeedFocusBeforeTakingPicture = false;
        enableOrientationListener(false);
    }

    @Override
    public void onResume() {

        // Cleared until the ready timer started by CameraThread fires, so taps and captures are
        // ignored while the camera reopens.
        isCameraReady = false;
        // Treated as shaken, so the first capture after resume cannot skip focus under the
        // interval rule in takePicture.
        mHasOnShake = true;

        this.onResumeBeforeSuper();
        super.onResume();
        this.onResumeAfterSuper();

        // Clears a take-picture flag that a JPEG callback arriving during pause left set.
        isDoingTakePicture = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        EventBus.getDefault().unregister(this);

        // Stops the shake sensor started in onCreate.
        mShakeDetector.stop();

        mFocusManager.clear();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
        // On a fresh start the default camera and the configured flash mode (or auto) are used; on
        // restore the saved id and flash mode are read back.
        if (savedInstanceState == null) {
            mCurCameraId = getDefaultStartCameraId();
            mCurFlashMode = mCameraConfig.mFlashMode != null ? mCameraConfig.mFlashMode : Parameters.FLASH_MODE_AUTO;
        } else {
            mCurCameraId = savedInstanceState.getInt(
                    EXTRA_CURRENT_CAMERA_ID, getDefaultStartCameraId());
            mCurFlashMode = savedInstanceState
                    .getString(EXTRA_CURRENT_FLASH_MODE);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(EXTRA_CURRENT_CAMERA_ID, mCurCameraId);
        outState.putString(EXTRA_CURRENT_FLASH_MODE, mCurFlashMode);
    }

    /**
     * holder.addCallback()回调的第一个函数，surfaceChanged之前执行
     * <br> 创建一个surface。系统第一次显示surface的时候调用的方法
     * @see android.view.SurfaceHolder.Callback#surfaceCreated(android.view.SurfaceHolder)
     */
    @Override
    public void surfaceCreated(final SurfaceHolder holder) {

    }

    /**
     * holder.addCallback()回调的第二个函数
     * <br>
     * 是SurfaceView本身结构发生改变的时候调用的方法，比如说从横屏变成竖屏
     * @see android.view.SurfaceHolder.Callback#surfaceChanged(android.view.SurfaceHolder, int, int,
     * int)
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {
        // Nothing can be bound without a surface, so the call is ignored.
        if (holder.getSurface() == null) {
            Debug.d(TAG, "holder.getSurface() == null");
            return;
        }

        // mIsPausing comes from the base class. Surface changes that arrive while pausing or
        // detached are ignored so no preview starts on a camera that is closing.
        if (mIsPausing || isDetached()) {
            return;
        }

        Debug.d(TAG, "surfaceChanged mCameraModel.getCameraState() = " + mCameraModel.getCameraState());

        // Stored before startPreview, because beforeStartPreview binds this holder in SURFACE_VIEW
        // mode.
        this.mSurfaceHolder = holder;

        // Starts only from PREVIEW_STOPPED. If the camera is not open yet, startPreview returns
        // early and CameraThread posts it again after opening.
        if (mCameraModel.getCameraState() == CameraState.PREVIEW_STOPPED) {
            startPreview();
        }
    }

    /**
     * holder.addCallback()回调的第三个函数
     * <br>是用来释放surface的时候调用
     * @see android.view.SurfaceHolder.Callback#surfaceDestroyed(android.view.SurfaceHolder)
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Cleared so CameraThread does not post startPreview for a surface that no longer exists.
        mSurfaceHolder = null;
    }

    protected SurfaceHolder getSurfaceHolder() {

        return mSurfaceHolder;
    }

    /**
     * Synchronized on the fragment, the same lock isEnableProcessCamera uses. It is reached from
     * the surface callbacks and from the runnable that CameraThread posts.
     */
    private synchronized void startPreview() {
        Debug.d(TAG, "startPreview mCameraModel.getCameraState() = " + mCameraModel.getCameraState());

        // Returns while the model has no usable camera. Whichever of the surface callback or
        // CameraThread finishes last starts the preview.
        if (!mCameraModel.isCameraReady()) {
            return;
        }

        // Sets parameters, orientation, flash, focus mode and the preview callback before the
        // start below. It runs even on the GL path.
        beforeStartPreview();
        try {
            // In GL modes from a stopped state, the start goes to glStartPreview, which is empty
            // here. onCameraModelStartPreview is the matching GL start that ends in
            // afterStartPreview.
            if (isGLCameraMode() && mCameraModel.getCameraState() == CameraState.PREVIEW_STOPPED) {
                glStartPreview();
            } else {
                mCameraModel.startPreview();
                afterStartPreview();
            }


            // Watchdog: if no preview frame has arrived after 3500 ms and a particular package is
            // installed on the device, the open counts as failed. The busy flags are then cleared
            // and the state goes to IDLE.
            hasPreviewData = false;
            mCameraHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // 超时仍未收到预览数据，按打开相机失败处理
                    if (!hasPreviewData && AppUtils.isExistApkPackage("com.iqoo.secure")) {
                        EventBus.getDefault().post(new CameraOpenFailEvent());
                        isDoingTakePicture = false;
                        isDoingSwitchCamera = false;
                        mCameraModel.changeCameraState(CameraState.IDLE);
                    }
                }
            }, 3500);
        }
        catch (Exception e) {
            // A failed start clears the switch flag so later actions are not blocked, and it
            // reports an open failure.
            e.printStackTrace();
            isDoingSwitchCamera = false;
            EventBus.getDefault().post(new CameraOpenFailEvent());
        }
    }

    /**
     * GL-path start: it starts the model preview, sets IDLE, and posts afterStartPreview to the
     * handler. Any exception clears the switch flag and counts as an open failure.
     */
    protected void onCameraModelStartPreview() {
        try {

             getCameraModel().startPreview();
             getCameraModel().changeCameraState(CameraState.IDLE);
             glAfterStartPreview();


        }catch (Exception e) {
            isDoingSwitchCamera = false;
            EventBus.getDefault().post(new CameraOpenFailEvent());
        }

    }

    /**
     * True for the two GL modes. This decides the preview start path, the zoom support queries and
     * frame switch-off after capture.
     */
    public boolean isGLCameraMode() {
        if (mCameraConfig.mPreviewMode == PREVIEW_MODE.GL_SURFACE_VIEW
                || mCameraConfig.mPreviewMode == PREVIEW_MODE.GL_TEXTURE_VIEW) {
            return true;
        }
        return false;
    }

    public boolean isCameraReady() {
        return this.isCameraReady;
    }

    /**
     * Marks the camera not ready, then ready again after a delay of 200 ms, or 1800 ms on one
     * device model. CameraThread calls it right after openCamera, so the delay counts from the
     * open.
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

        try {
            // Interrupt and then join, so the close in onPauseAfterSuper never races an openCamera
            // still running on the thread. Exceptions are only logged.
            if (mCameraThread != null) {
                mCameraThread.interrupt();
                mCameraThread.join();
            }
        } catch (Exception e) {
            Debug.e(e);
        }
        // Dropped even after a failed join, so onResumeAfterSuper always creates a new thread,
        // because a Thread can be started only once.
        mCameraThread = null;


        // Stops any pending focus reset from firing against the camera that is about to close.
        mFocusManager.removeResetMessages();
    }

    /**
     * Order matters: cancel focus and drop the preview callback, switch off GL frames, stop the
     * preview, clear the handler tasks, then close the camera. Each step is wrapped with its
     * process hooks.
     */
    public void onPauseAfterSuper() {

        Debug.d(TAG, "onPauseAfterSuper");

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
        // During switchCamera the cover and the wait flag are set by switchCamera itself, so this
        // step is skipped.
        if (!isDoingSwitchCamera)
        {
            mPreviewFrameLayout.showCoverView();
            isWaitFirstFrameData = true;
        }
    }

    public void onResumeAfterSuper() {
        Debug.d(TAG, "onResumeAfterSuper");
        // onPauseBeforeSuper sets the field to null, so a fresh thread is normally created here.
        if (null == mCameraThread) {
            mCameraThread = new CameraThread();
        }
        try {
            // Any start error, such as an IllegalThreadStateException, is logged; the camera is
            // then not opened on this resume.
            mCameraThread.start();
        } catch (Exception e) {
            Debug.e(TAG, e);
        }

        surfaceViewRequestLayout();

        if(mPreviewFrameLayout.getSurfaceView() != null)
        {
            mPreviewFrameLayout.getSurfaceView().setVisibility(View.INVISIBLE);
            mPreviewFrameLayout.getSurfaceView().setVisibility(View.VISIBLE);
        }

        // Re-delivers an already available GL texture to its view, since the texture will not be
        // reported as newly available again.
        doGLTextureViewResume();
        initializeOrientationListener();
    }

    private void initializeOrientationListener() {
        // Created once with the display rotation at that time and enabled straight away; later
        // calls do nothing.
        if (null == mOrientationListener) {
            mOrientationListener = new OrientationListener(CameraApplication.getBaseApplication(),
                    CameraUtil.getDisplayRotation(getActivity()));
            enableOrientationListener(true);
        }
    }

    private void initializeCapabilities() {
        // Gives FocusManager the current camera parameters, so focus support is re-read on each
        // preview start.
        mFocusManager.setParameters(mCameraModel.getParameters());
    }

    /**
     * Runs on every preview start through beforeStartPreview, so capabilities, brightness, the
     * orientation listener and the focus UI are refreshed each time.
     */
    private void initialize() {
        initializeCapabilities();

        initializeScreenBrightness(getActivity().getWindow(),
                getActivity().getContentResolver());
        enableOrientationListener(true);

        CameraManager.getInstance().isFrontCameraOpen();

        View previewLayout = getPreviewLayout();
        // The focus UI is bound only when the current mode has a preview view.
        if (previewLayout != null) {
            mFocusManager.init(mPreviewFrameLayout.getFocusIndicator(),
                    previewLayout, this);
        }

    }

    /**
     * Brightness is overridden only when the system brightness mode is automatic; the window is
     * then set to 0.7.
     */
    public void initializeScreenBrightness(Window win, ContentResolver resolver) {
        // Overright the brightness settings if necessary
        if (Settings.System.getInt(resolver,
                Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL)
                == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
            // Only this window's attributes change; the system brightness setting is left as it
            // was.
            WindowManager.LayoutParams winParams = win.getAttributes();
            winParams.screenBrightness = DEFAULT_CAMERA_BRIGHTNESS;
            win.setAttributes(winParams);
        }
    }

    private void clearParam() {


    }

    private void surfaceViewRequestLayout() {

    }

    /**
     * 开启或关闭方向监听
     */
    protected void enableOrientationListener(boolean enable) {
        // Does nothing until initializeOrientationListener has created the listener.
        if (mOrientationListener != null) {
            if (enable) {
                mOrientationListener.enable();
            } else {
                mOrientationListener.disable();
            }
        }
    }

    /**
     * Clears the take-picture flag so the user can try again, then tells the process hook.
     */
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

    /**
     * Applies the requested aspect ratio to the preview frame layout.
     */
    public void onEvent(RequestLayoutCameraPreviewEvent event) {

        if (event != null) {
            mPreviewFrameLayout.setAspectRatio(event.getAspectRatio());
        }
    }

    /**
     * Forwards the new preview frame layout size to the process hook, if there is one.
     */
    public void onEvent(PreviewFrameLayoutEvent event) {

        if (event != null) {
            if (mCameraConfig.mCameraProcess != null) {
                mCameraConfig.mCameraProcess.onPreviewFrameLayoutChange(event.width, event.height);
            }
        }
    }

    /**
     * 默认第一个开启的手机相机
     */
    private int getDefaultStartCameraId() {
        // With one camera, the back id is used, or the front id when there is no back camera (-1).
        // With more cameras, the config decides. Any exception posts an open failure and returns
        // -1, which CameraThread treats as a failure.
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
     * Same choice as getDefaultStartCameraId, but only mCurCameraId changes; the camera is not
     * reopened here, and exceptions propagate to the caller.
     */
    public void changeCurrentOpenCameraID(boolean isDefaultOpenFrontCamera) {
        if (CameraHolder.getInstance().getNumberOfCameras() == 1) {
            if (CameraHolder.getInstance().getBackCameraId() != -1) {
                mCurCameraId = CameraHolder.getInstance().getBackCameraId();
            } else {
                mCurCameraId = CameraHolder.getInstance().getFrontCameraId();
            }
        } else {
            if (isDefaultOpenFrontCamera) {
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
        // Removes the error callback before closing, so a camera that is being closed does not
        // report errors to CameraErrorCallback.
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
     * 重写该函数需要首先调用{@link super.beforeStartPreview();}
     * 还有{@link initialize()}
     */
    public void beforeStartPreview() {
        // Also resets the touch focus and prepares CameraManager before the surface is bound.
        initialize();
        mFocusManager.resetTouchFocus();
        CameraManager.getInstance().prepareStartPreview();

        // Only the non-GL modes bind the holder or the texture here. The GL modes bind neither, so
        // their preview target is set up outside this method.
        if (mCameraConfig.mPreviewMode == PREVIEW_MODE.SURFACE_VIEW) {
            mCameraModel.setPreviewDisplay(mSurfaceHolder);
        } else if (mCameraConfig.mPreviewMode == PREVIEW_MODE.TEXTURE_VIEW) {
            mCameraModel.setPreviewTexture(mSurfaceTexture);
        }

        setDisplayOrientation();

        // The back camera gets the chosen flash mode; any other camera always gets FLASH_MODE_OFF.
        if (isBackCameraOpen()) {
            CameraManager.getInstance().setFlashMode(mCurFlashMode);
        } else {
            // 前置摄像头将FlashMode设置成off
            CameraManager.getInstance().setFlashMode(Parameters.FLASH_MODE_OFF);
        }

        // The focus mode comes from FocusManager, with continuous true or false from the config.
        // The cached mode is cleared first so it is chosen again for the newly opened camera.
        if (mCameraConfig.isNeedContinueAutoFocus) {
            if (CameraManager.getInstance().isAllowAutoFocus()) {
                mFocusManager.clearCachedFocusMode();
                CameraManager.getInstance().setFocusMode(
                        mFocusManager.getFocusMode(true));
            }
        } else {
            if (CameraManager.getInstance().isAllowAutoFocus()) {
                mFocusManager.clearCachedFocusMode();
                CameraManager.getInstance().setFocusMode(
                        mFocusManager.getFocusMode(false));
            }
        }

        // 根据需要设置预览界面的速率
        setPreviewFps();

        // 相机参数设置都在这里面执行
        mCameraModel.setAllCameraParameters(mCameraConfig);
        // Installed on each start and removed in beforeCloseCamera.
        CameraManager.getInstance().setErrorCallback(new CameraErrorCallback());

        // Most devices get the preview callback before the start. Devices flagged by
        // CameraAdapterUtil get it 500 ms after the start, in afterStartPreview.
        if (!CameraAdapterUtil.isSetPreviewCallBackAfterStartPreview()) {
            CameraManager.getInstance().setPreviewCallback(mCameraPreviewCallback);
        }

        // Resets FocusManager's state for the new preview.
        mFocusManager.resetState();

        if (mCameraConfig.mCameraProcess != null) {
            mCameraConfig.mCameraProcess.beforeStartPreview();
        }
    }

    /**
     * 根据需要设置预览界面的速率
     */
    private void setPreviewFps() {
        // Uses only a fixed range whose minimum and maximum both equal the quality's value. With
        // value() 30000, the ranges {15000,30000} and {30000,30000} select the second. With no
        // exact match, the camera's current range stays.
        if (mCameraConfig.mPreviewFpsQuality != PreviewFpsQuality.PREVIEW_FPS_AUTO) {
            List<int[]> list = CameraManager.getInstance().getSupportedPreviewFpsRanges();
            if (list != null) {
                for (int[] range : list) {
                    if (range[0] == range[1] && range[0] == mCameraConfig.mPreviewFpsQuality.value()) {
                        CameraManager.getInstance().setPreviewFpsRange(range);
                        break;
                    }
                }
            }
        }
    }

    /**
     * 设置预览时的图像方向
     */
    private void setDisplayOrientation() {
        // Combines the activity rotation with the camera id to get the preview orientation.
        mDisplayRotation = CameraUtil
                .getDisplayRotation(getActivity());
        try {
            mDisplayOrientation = CameraUtil
                    .getDisplayOrientation(mDisplayRotation,
                            mCurCameraId);
        } catch (Exception e) {
            // If the orientation cannot be computed, the preview is set to 90 degrees, an open
            // failure is posted, and the parameter push below is skipped.
            Debug.w(e);

            // 设置到正常的预览角度
            mCameraModel.setDisplayOrientation(90);

            EventBus.getDefault().post(new CameraOpenFailEvent());
            return;
        }
        // Reduces values of 360 or more into one turn: 450 becomes 90.
        mDisplayOrientation = mDisplayOrientation % 360;
        Debug.v(TAG, "mDisplayOrientation: " + mDisplayOrientation);

        mCameraModel.setDisplayOrientation(mDisplayOrientation);
        // Pushes the parameters now. beforeStartPreview pushes them again after flash, focus and
        // fps are set.
        mCameraModel.setAllCameraParameters(mCameraConfig);
    }

    /**
     * 重写该函数需要最后调用{@link super.afterStartPreview();}
     */
    public void afterStartPreview() {
        // Rebuilds the focus coordinate mapping for the current view, front-camera mirroring and
        // display orientation.
        resetFocusMatrix();

        // The switch is finished once the preview runs, so actions are allowed again.
        isDoingSwitchCamera = false;

        if (mCameraConfig.mCameraProcess != null) {
            mCameraConfig.mCameraProcess.afterStartPreview();
            mCameraConfig.mCameraProcess.onCameraOpenSucess();
        }

        /**部分机型在开始预览后延时设置预览回调*/
        if (CameraAdapterUtil.isSetPreviewCallBackAfterStartPreview()) {
            // Delayed set for the devices that skipped the callback in beforeStartPreview.
            // afterStopPreview removes it if the preview stops first.
            mCameraHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    CameraManager.getInstance().setPreviewCallback(mCameraPreviewCallback);
                }
            }, 500);
        }
    }

    /**
     * 重写该函数需要 首先调用{@link super.beforeStopPreview();}
     */
    public void beforeStopPreview() {
        // Cancels a running focus and drops the preview callback before the stop, so no focus or
        // frame callback reaches a stopped preview.
        if (CameraManager.getInstance().isAllowAutoFocus()) {
            CameraManager.getInstance().cancelAutoFocus();
        }
        CameraManager.getInstance().prepareStopPreview();
        CameraManager.getInstance().setPreviewCallback(null);

        if (mCameraConfig.mCameraProcess != null) {
            mCameraConfig.mCameraProcess.beforeStopPreview();
        }
    }

    /**
     * 重写该函数需要 最后调用{@link super.afterStopPreview();}
     */
    public void afterStopPreview() {
        // Resets the focus UI state.
        mFocusManager.reset();
        clearParam();

        // Removes every pending task on the handler: the watchdog, the ready timer, the delayed
        // preview callback, the focus timeout, the delayed capture and any startPreview posted by
        // CameraThread.
        mCameraHandler.removeCallbacksAndMessages(null);

        CameraManager.getInstance().clearPreviewState();

        if (mCameraConfig.mCameraProcess != null) {
            mCameraConfig.mCameraProcess.afterStopPreview();
        }
    }

    public CameraModel getCameraModel() {
        return this.mCameraModel;
    }


    /**
     * Called whenever a focus ends, whether through the callback, the 6 s timeout, a focus error
     * or the no-autofocus timer.
     */
    private void autoFocusSucess() {
        // Only captures when takePicture asked to focus first. A plain tap or shake focus leaves
        // the capture path alone.
        if (this.isNeedFocusBeforeTakingPicture) {
            mCameraModel.changeCameraState(CameraState.SNAPSHOT_IN_PROGRESS);
            // The capture runs 200 ms after the focus ends, and the flag is cleared just before
            // it, so one focus produces at most one capture.
            mCameraHandler.postDelayed(new Runnable() {

                public void run() {
                    isNeedFocusBeforeTakingPicture = false;
                    doCaptureAction();
                }
            }, 200);
        }
    }


    /**
     * Lets the process hook pick the picture size from the supported list; without a hook it
     * returns null.
     */
    @Override
    public CameraSize settingPictureSize(
            ArrayList<CameraSize> pictureCameraSizeList) {
        if (mCameraConfig.mCameraProcess != null) {
            return mCameraConfig.mCameraProcess.settingPictureSize(pictureCameraSizeList);
        }
        return null;
    }


    /**
     * Lets the process hook pick the preview size for the chosen picture size; without a hook it
     * returns null.
     */
    @Override
    public CameraSize settingPreviewSize(
            ArrayList<CameraSize> previewCameraSizeList,
            CameraSize pictureCameraSize) {
        if (mCameraConfig.mCameraProcess != null) {
            return mCameraConfig.mCameraProcess.settingPreviewSize(previewCameraSizeList, pictureCameraSize);
        }
        return null;
    }

    @Override
    public void onShake() {
        // Always recorded, so the next capture refocuses even if this shake starts no focus.
        mHasOnShake = true;
        // Focuses at the center only when actions are allowed, autofocus is supported, the
        // fragment is not pausing, and neither pre-capture nor continuous focus is configured.
        if (isEnableProcessCamera() && isAllowAutoFocus() && !mIsPausing
                && !mCameraConfig.isNeedAutoFocusBeforeTakePicture
                && !mCameraConfig.isNeedContinueAutoFocus) {
            doFocusAction(false);
        }

    }

    @Override
    public void autoFocus() {
        // Invoked by FocusManager through FocusCallback.
        if (CameraManager.getInstance().isAllowAutoFocus()) {
            try {
                CameraManager.getInstance().autoFocus(mAutoFocusCallback);
                mCameraModel.changeCameraState(CameraState.FOCUSING);
                // If no callback arrives within 6000 ms, AutoFocusRunnable completes the focus as
                // failed.
                mCameraHandler.postDelayed(mAutoFocus, 1000 * 6);
            }
            // 对焦出错时按对焦完成处理
            catch (Exception e) {
                // If the autofocus call throws, the focus is completed as failed: a pending
                // capture still runs and the state returns to IDLE, unless the fragment is
                // pausing.
                if (mIsPausing) {
                    return;
                }

                autoFocusSucess();
                mCameraModel.changeCameraState(CameraState.IDLE);
                mFocusManager.onAutoFocusComplete(false);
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

            // Only one device model also cancels on the camera here. takePicture cancels on the
            // camera itself, right after calling this method.
            if ("MI 3".equals(DeviceUtils.getDeviceMode())) {
                CameraManager.getInstance().cancelAutoFocus();
            }
            mCameraModel.changeCameraState(CameraState.IDLE);
            // Removes the focus timeout so it cannot complete a focus that was cancelled.
            // Exceptions are ignored.
            mCameraHandler.removeCallbacks(mAutoFocus);
        } catch (Exception e) {

        }
    }

    public void startFaceDetection() {

    }

    public void playSound(int soundId) {

    }

    /**
     * Timeout path posted by autoFocus. It completes the focus as failed when the camera never
     * called back.
     */
    private final class AutoFocusRunnable implements Runnable {
        @Override
        public void run() {

            // Does nothing while pausing; the preview teardown handles the state.
            if (mIsPausing) {
                return;
            }
            autoFocusSucess();
            mCameraModel.changeCameraState(CameraState.IDLE);
            mFocusManager.onAutoFocusComplete(false);
        }
    }

    /**
     * Normal focus completion. The timeout is removed first so the focus cannot be completed a
     * second time.
     */
    private final class AutoFocusCallbackImpl implements
            AutoFocusCallback {

        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            Debug.d(TAG, "AutoFocusCallback focused = " + success);

            // 移除对焦超时任务
            mCameraHandler.removeCallbacks(mAutoFocus);

            // A callback arriving during pause is dropped after the timeout is removed.
            if (mIsPausing) {
                return;
            }

            autoFocusSucess();
            mCameraModel.changeCameraState(CameraState.IDLE);
            mFocusManager.onAutoFocusComplete(success);

        }
    }

    /**
     * Gate for user actions. It returns false during a snapshot or a focus, while a picture or a
     * camera switch is in progress, and before the ready timer has fired.
     */
    protected synchronized boolean isEnableProcessCamera() {

        if (mCameraModel.getCameraState() == CameraState.SNAPSHOT_IN_PROGRESS
                || mCameraModel.getCameraState() == CameraState.FOCUSING
                || isDoingTakePicture || isDoingSwitchCamera || !isCameraReady) {
            return false;
        }
        return true;
    }

    /**
     * 通过截屏拍照
     */
    public void takePictureByScreenShot(ScreenShotListener listener) {
        // Logs the busy state, then always hands off to screenShotWithGpuImage, which is empty
        // here.
        if (mCameraModel.getCameraState() == CameraState.SNAPSHOT_IN_PROGRESS
                || mCameraModel.getCameraState() == CameraState.FOCUSING
                || isDoingTakePicture || isDoingSwitchCamera || !isCameraReady) {
            Debug.d(TAG, "mCameraState:" + mCameraModel.getCameraState() + " isDoingTakePicture: " + isDoingTakePicture + " isDoingSwitchCamera;" + isDoingSwitchCamera);
        }

        screenShotWithGpuImage(listener);
    }

    public void screenShotWithGpuImage(ScreenShotListener listener) {
    }


    /**
     * 拍照
     */
    public void takePicture(boolean faceInputFocusArea) {
        // Plays the shutter sound by default.
        takePicture(faceInputFocusArea, true);
    }

    /**
     * Sound choice for the pending capture. doCaptureAction reads it, possibly after a focus
     * delay.
     */
    private boolean playSound = true;

    /**
     * 拍照
     */
    public void takePicture(boolean faceInputFocusArea, boolean isPlaySound) {

        //此时有可能处于focus，需要先取消focus

        if (!mCameraConfig.isNeedAutoFocusBeforeTakePicture
                && CameraManager.getInstance().isAllowAutoFocus()
                && mCameraModel.getCameraState() == CameraState.FOCUSING) {
            // A tap focus still running would make the gate below return false. When pre-capture
            // focus is not configured, the focus is cancelled so the capture can go ahead.
            this.cancelAutoFocus();
            CameraManager.getInstance().cancelAutoFocus();
        }

        // A capture requested while busy or before the camera is ready is silently dropped.
        if (!isEnableProcessCamera()) {
            return;
        }

        playSound = isPlaySound;
        isDoingTakePicture = true;
        // Moves straight to the snapshot state, so new actions are blocked even while the
        // pre-capture focus runs.
        mCameraModel.changeCameraState(CameraState.SNAPSHOT_IN_PROGRESS);

        //Nexus 6 自动闪光模式下拍照前需要先对焦
        boolean isNeedAutoFlashMode_Nexus6 = false;
        // Devices flagged by CameraAdapterUtil always focus before capturing in auto flash mode.
        if (CameraAdapterUtil.isNexus6() && mCurFlashMode != null) {
            if (mCurFlashMode.equals(Parameters.FLASH_MODE_AUTO)) {
                isNeedAutoFlashMode_Nexus6 = true;
            }
        }

        // Starts from the config, then the checks below may turn it off.
        boolean isNeedFocus = mCameraConfig.isNeedAutoFocusBeforeTakePicture;

        if (isNeedFocus) {
            // On one device model with flash on or auto, the focus is always kept, and the
            // interval rule is not applied.
            if ("MI 3".equals(Build.MODEL) && mCurFlashMode != null
                    && (mCurFlashMode.equals(Parameters.FLASH_MODE_ON)
                            || mCurFlashMode.equals(Parameters.FLASH_MODE_AUTO))) {

                isNeedFocus = true;
            } else {
                // 距上次对焦的时间间隔小于配置值且未晃动手机时，不需要再次对焦
                if (mCameraConfig.mLastFocusDistanceTime > 0) {
                    long currentTime = System.currentTimeMillis();// 当前时间
                    long intervalTime = (currentTime - mLastFocusTime) / 1000;// 时间间隔
                    if (intervalTime < mCameraConfig.mLastFocusDistanceTime && !mHasOnShake) {
                        isNeedFocus = false;
                    }
                }
            }
        }

        // 后置摄像头需要对焦时先对焦，对焦完成后再拍照
        boolean backCameraOpen = CameraManager.getInstance().isBackCameraOpen();
        // Only the back camera focuses first. The front camera always captures straight away.
        if (backCameraOpen && (isNeedFocus || isNeedAutoFlashMode_Nexus6)) {
            isNeedFocusBeforeTakingPicture = true;
            doFocusAction(faceInputFocusArea);
        } else {
            doCaptureAction();
        }

    }

    private void doCaptureAction() {

        // Without an open device, the state is set to PREVIEW_STOPPED and a take-picture failure
        // is posted, and that handler clears the busy flag.
        if (CameraHolder.getInstance().getCameraDevice() == null) {
            mCameraModel.changeCameraState(CameraState.PREVIEW_STOPPED);
            EventBus.getDefault().post(new CameraTakePictureFailEvent());
            return;
        }

        // Passes the current device orientation to CameraManager before the capture.
        if (mOrientationListener != null) {
            Debug.d(TAG, "getOrientation mOrientation:" + mOrientationListener.getOrientation());
            CameraManager.getInstance().setOrientation(mOrientationListener.getOrientation());
        } else {
            Debug.d(TAG, "getOrientation mOrientation is null");
        }


        // When sound is off, the ringer is switched to silent around the takePicture call and
        // restored afterwards. The default ringMode is used only in that case.
        AudioManager audio = null;
        int ringMode = AudioManager.RINGER_MODE_SILENT;
        if (playSound == false) {
            audio = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
            ringMode = audio.getRingerMode();
            audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        }

        try {
            // Configs that cannot restart the preview in the JPEG callback call the GL hook before
            // the capture.
            if (!mCameraConfig.canStartPreviewInJpegCallback) {
                glBeforeTakePicture();
            }
            boolean enableShutterSound = true;
            // One device model never requests the shutter sound.
            if ("vivo X3t".equals(DeviceUtils.getDeviceMode())) {
                enableShutterSound = false;
            }
            CameraManager.getInstance().takePicture(new PictureCallbackImpl(), playSound && enableShutterSound);
            afterTakePicture();
        } catch (Exception e) {
            // On failure the preview is restarted and a take-picture failure is posted, and that
            // handler clears isDoingTakePicture.
            e.printStackTrace();
            continuePreview();
            EventBus.getDefault().post(new CameraTakePictureFailEvent());
        }

        if (playSound == false && audio != null) {
            audio.setRingerMode(ringMode);
        }
    }

    /**
     * JPEG callback of the capture that doCaptureAction started.
     */
    private final class PictureCallbackImpl implements PictureCallback {

        @Override
        public void onPictureTaken(byte[] data, Camera camera) {

            Debug.d(TAG, "JpegPictureCallback onPictureTaken");
            // Returns to IDLE before any early return, so the camera state does not stay in
            // SNAPSHOT_IN_PROGRESS.
            mCameraModel.changeCameraState(CameraState.IDLE);

            // Configs that allow it restart the preview here, before the pausing and data checks.
            if (mCameraConfig.canStartPreviewInJpegCallback) {
                continuePreview();
            }

            if (mIsPausing) {
                return;
            }

            // No image: the preview is restarted and the busy flag cleared, with no failure event.
            if (data == null) {
                continuePreview();
                isDoingTakePicture = false;
                return;
            }

            // 拍照后，如果需要自动关闭帧回调，就关闭了
            if (!mCameraConfig.canStartPreviewInJpegCallback
                    && isGLCameraMode()
                    && CameraAdapterUtil.isNeedOffFrameAfterTakePicture()) {

                // In GL modes on devices flagged by CameraAdapterUtil, the frame listener is
                // switched off after capture unless the preview already restarted in this
                // callback.
                glOffFrameListener();
            }
            // A JPEG of exactly 6017 bytes counts as an open failure: the preview restarts, the
            // flag clears and a CameraOpenFailEvent is posted.
            if (data.length == 6017) {
                continuePreview();
                isDoingTakePicture = false;
                EventBus.getDefault().post(new CameraOpenFailEvent());
                return;
            }


            // 计算照片的Exif方向
            int orientation = ExifUtil
                    .getExifValue(data, CameraManager.getInstance().isFrontCameraOpen(), CameraSetting.getAutoMirror(), mOrientationListener.getOrientation());
            // The EXIF orientation comes from ExifUtil, using the front-camera flag, the
            // auto-mirror setting and the device orientation.
            CameraFragment.this.onPictureTaken(data, orientation, mOrientationListener.getOrientation());
            // The pausing return above leaves this flag set; onResume clears it.
            isDoingTakePicture = false;
        }
    }

    public void afterTakePicture() {

    }

    /**
     * Returns the view that shows the preview in the current mode. It is null when the mode's view
     * was never added.
     */
    public View getPreviewLayout() {
        View previewLayoutView = null;
        if (mCameraConfig.mPreviewMode == PREVIEW_MODE.GL_SURFACE_VIEW) {
            previewLayoutView = mPreviewFrameLayout.getGLSurfaceView();
        } else if (mCameraConfig.mPreviewMode == PREVIEW_MODE.SURFACE_VIEW) {
            previewLayoutView = mPreviewFrameLayout.getSurfaceView();
        } else if (mCameraConfig.mPreviewMode == PREVIEW_MODE.TEXTURE_VIEW) {
            previewLayoutView = mPreviewFrameLayout.getTextureView();
        } else if (mCameraConfig.mPreviewMode == PREVIEW_MODE.GL_TEXTURE_VIEW) {
            previewLayoutView = mPreviewFrameLayout.getGLTextureView();
        }

        return previewLayoutView;
    }

    /**
     * Shared preview callback. Each frame marks that preview data arrived, then goes to
     * onPreviewFrame.
     */
    private final class PreviewCallbackImpl implements PreviewCallback {

        @Override
        public void onPreviewFrame(final byte[] data,
                                   final Camera camera) {
            /**标记已收到预览数据*/
            hasPreviewData = true;
            // Hides the cover on the first frame and forwards the frame to the process hook.
            CameraFragment.this.onPreviewFrame(data);
            // Hands the same byte array back to the camera's buffer queue so it can be filled
            // again, except on devices that need normal rendering.
            if (!CameraAdapterUtil.isNeedNormalRender()) {
                camera.addCallbackBuffer(data);
            }
        }

    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public void doGLTextureViewResume() {

        // Only the GL texture mode, and only when its texture already exists, is replayed through
        // onSurfaceTextureAvailable.
        if (mCameraConfig.mPreviewMode == PREVIEW_MODE.GL_TEXTURE_VIEW) {
            if (mPreviewFrameLayout.getGLTextureView() != null
                    && mPreviewFrameLayout.getGLTextureView().isAvailable()) {
                SurfaceTexture surface = mPreviewFrameLayout.getGLTextureView().getSurfaceTexture();
                int width = mPreviewFrameLayout.getGLTextureView().getWidth();
                int height = mPreviewFrameLayout.getGLTextureView().getHeight();
                mPreviewFrameLayout.getGLTextureView().onSurfaceTextureAvailable(surface, width, height);
            }
        }
    }

    /**
     * 触屏
     *
     */
    private final class GestureListenerImpl extends
            GestureDetector.SimpleOnGestureListener {

        /**
         * Claims the down event.
         */
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        /**
         * A tap focuses at the touch point only when the camera is ready and idle, continuous
         * focus is off and autofocus is supported. It also resets the shake flag and the focus
         * time used by takePicture.
         */
        @Override
        public boolean onSingleTapUp(MotionEvent e) {

            if (!isCameraReady()) {
                return false;
            }

            if (mCameraModel.isCameraIdle()
                    && !mCameraConfig.isNeedContinueAutoFocus
                    && CameraManager.getInstance().isAllowAutoFocus()) {

                mHasOnShake = false;
                mLastFocusTime = System.currentTimeMillis();
                mFocusManager.onTouch(e.getX(), e.getY(), true, true);
            }
            return true;
        }
    }

    //在后台线程中打开相机，surface已就绪时再开始预览
    private final class CameraThread extends Thread {
        /**
         * Opens the camera off the handler thread and then arms the ready timer.
         */
        @Override
        public void run() {
            super.run();

            Debug.e(TAG, "CameraThread mCurCameraId = " + mCurCameraId);
            // An id of -1 from getDefaultStartCameraId skips the open and reports an open failure.
            if (mCurCameraId != -1) {
                beforeOpenCamera();
                mCameraModel.openCamera(mCurCameraId);
                afterOpenCamera();
                startTimer2PreventClickResponseBeforeCameraOpenSurcess();

                // If no surface or texture exists yet, the surface callbacks start the preview
                // once one arrives.
                if (null != mSurfaceHolder || null != mSurfaceTexture) {
                    // Posted so startPreview runs on the handler's thread rather than on this one.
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
     * Used by shake and pre-capture focus; it records the focus time and resets the shake flag
     * like a tap.
     */
    public void doFocusAction(boolean faceInputFocusArea) {
        View previewLayout = getPreviewLayout();

        if (previewLayout != null) {
            mHasOnShake = false;
            mLastFocusTime = System.currentTimeMillis();
            // Focuses at the view center with integer division: a 1080 by 1440 view focuses at
            // (540, 720).
            mFocusManager.onTouch(previewLayout.getWidth() / 2,
                    previewLayout.getHeight() / 2, faceInputFocusArea, false);
        }


        // Without autofocus support, the focus end is simulated after 1000 ms, so a pending
        // capture still happens.
        if (!mFocusManager.autoFocusSupported) {
            // 不支持自动对焦时，延时1秒后按对焦完成处理
            mCameraHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mFocusManager.resetTouchFocus();
                    autoFocusSucess();
                    mCameraModel.changeCameraState(CameraState.IDLE);
                    mFocusManager.onAutoFocusComplete(false);
                }
            }, 1000);
        }
    }


    /**
     * Restarts the preview after a capture or a capture failure.
     */
    private void continuePreview() {
        // Two device models, one of them only with flash on or auto, stop the preview before
        // restarting it.
        if ("M040".equals(Build.MODEL)
                || ("MI 3".equals(Build.MODEL) && mCurFlashMode != null && (mCurFlashMode
                .equals(Parameters.FLASH_MODE_ON) || mCurFlashMode.equals(Parameters.FLASH_MODE_AUTO)))) {
            mCameraModel.stopPreview();
        }
        // The callback is dropped first, and beforeStartPreview installs it again, or leaves that
        // to afterStartPreview on the flagged devices.
        CameraManager.getInstance().setPreviewCallback(null);
        beforeStartPreview();
        try {
            // A failure here counts as an open failure and clears the switch flag.
            mCameraModel.startPreviewAfterTakePicture();
        } catch (Exception e) {
            e.printStackTrace();
            isDoingSwitchCamera = false;
            EventBus.getDefault().post(new CameraOpenFailEvent());
        }
    }

    /**
     * Null or empty modes are ignored.
     */
    public void switchFlash(String mode) {
        if (TextUtils.isEmpty(mode)) {
            return;
        }

        // Saved for later preview starts and applied at once, even while the front camera is open;
        // the next preview start turns it off again for the front camera.
        this.mCurFlashMode = mode;
        CameraManager.getInstance().setFlashMode(this.mCurFlashMode);
    }

    /**
     * Ignored while busy or not ready.
     */
    public void switchCamera() {
        if (!isEnableProcessCamera()) {
            return;
        }

        // Set before the reopen, so onResumeBeforeSuper skips its cover step and
        // isEnableProcessCamera blocks other actions until afterStartPreview.
        isDoingSwitchCamera = true;

        // With a single camera the id stays as it is, and the same camera is reopened.
        if (CameraHolder.getInstance().getNumberOfCameras() != 1) {
            if (mCurCameraId == CameraHolder.getInstance()
                    .getFrontCameraId()) {
                mCurCameraId = CameraHolder.getInstance().getBackCameraId();
            } else {
                mCurCameraId = CameraHolder.getInstance().getFrontCameraId();
            }
        }

        // 切换期间显示遮罩View
        mPreviewFrameLayout.getCoverView().setVisibility(View.VISIBLE);

        // Runs the pause and resume halves without the super lifecycle calls. The camera is closed
        // and then reopened on a new CameraThread with the new id.
        this.onPauseBeforeSuper();
        this.onPauseAfterSuper();

        // The first frame from the new camera hides the cover shown above.
        isWaitFirstFrameData = true;
        this.onResumeBeforeSuper();
        this.onResumeAfterSuper();

    }

    /**
     * Mirrors the focus mapping for the front camera and rotates it by mDisplayOrientation.
     */
    private void resetFocusMatrix() {
        boolean mirror = CameraManager.getInstance().isFrontCameraOpen();
        View previewFrameLayout = getPreviewLayout();
        mFocusManager.computeMatrix(previewFrameLayout, mirror, mDisplayOrientation);
    }

    public void getCurrentFps(int[] fps) {

        CameraManager.getInstance().getCurrentFps(fps);
    }

    public void setZoomChangeListener(OnZoomChangeListener listener) {

        CameraManager.getInstance().setZoomChangeListener(listener);
    }

    public int getZoomMaxValue() {
        return CameraManager.getInstance().getMaxZoom();
    }

    public int getZoomCurrentValue() {
        return CameraManager.getInstance().getZoom();
    }

    /**
     * Ignored while busy, not ready, or when zoom is not supported for the current preview mode.
     */
    public void setZoomValue(int value) {
        if (!isEnableProcessCamera() || !isZoomSupported()) {
            return;
        }

        // On a device flagged by CameraAdapterUtil, a zoom value of 9 is sent as 10.
        if (CameraAdapterUtil.isMeizu4()) {
            if (value == 9) {
                value = 10;
            }
        }

        CameraManager.getInstance().setZoomValue(value);
    }

    /**
     * 开启变焦
     */
    private void startSmoothZoom(int value) {
        CameraManager.getInstance().startSmoothZoom(value);
    }

    /**
     * 停止变焦
     */
    private void stopSmoothZoom() {
        CameraManager.getInstance().stopSmoothZoom();
    }

    /**
     * 是否支持闪光灯
     */
    public boolean isSupportFlashMode() {

        return CameraManager.getInstance().isSupportFlashMode();
    }

    /**
     * The answer depends on whether a GL preview mode is in use.
     */
    private boolean isSupportSmoothZoom() {
        return CameraManager.getInstance().isSmoothZoomSupported(this.isGLCameraMode());
    }

    /**
     * 是否支持变焦
     *
     * @return true or false
     */
    public boolean isZoomSupported() {
        // The answer depends on whether a GL preview mode is in use.
        return CameraManager.getInstance().isZoomSupported(this.isGLCameraMode());
    }

    public boolean isAllowAutoFocus() {
        return CameraManager.getInstance().isAllowAutoFocus();

    }

    /**
     * True only for more than one camera; 0 or 1 gives false.
     */
    public boolean hasMultiCameras() {

        int number = CameraHolder.getInstance().getNumberOfCameras();

        if (number > 1) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isFrontCameraOpen() {

        return CameraManager.getInstance().isFrontCameraOpen();
    }

    public boolean isBackCameraOpen() {
        return CameraManager.getInstance().isBackCameraOpen();
    }

    /**
     * Returns 0 until the orientation listener exists.
     */
    public int getOrientation() {
        if (mOrientationListener != null) {
            return mOrientationListener.getOrientation();
        }
        return 0;
    }

    /**
     * 改变预览截图界面
     */
    public void changePreviewSize() {
        // The config is rebuilt first so the reopen below applies the new preview settings. The
        // preview mode stays the one the views were built for, and the listed model still focuses
        // before taking a picture.
        PREVIEW_MODE previewMode = mCameraConfig.mPreviewMode;
        mCameraConfig = initCameraConfig();
        mCameraConfig.mPreviewMode = previewMode;
        if ("MI 3".equals(DeviceUtils.getDeviceMode())) {
            mCameraConfig.isNeedAutoFocusBeforeTakePicture = true;
        }

        // Subclass hook to rebuild the render views before the camera is reopened; empty here.
        resetRenderViewInside();
        /**重新打开相机*/
        onPauseBeforeSuper();
        onPauseAfterSuper();
        isWaitFirstFrameData = true;
        onResumeBeforeSuper();
        onResumeAfterSuper();
    }

    /**
     * Subclass hook called in onViewCreated for the two GL modes.
     */
    protected void glGPUImageInit() {

    }

    /**
     * Subclass hook run by changePreviewSize before the camera is reopened.
     */
    protected void resetRenderViewInside() {

    }

    /**
     * Subclass hook that startPreview uses instead of the model start in GL modes from a stopped
     * state.
     */
    protected void glStartPreview() {

    }

    /**
     * Posts afterStartPreview to the handler, so the focus matrix, the switch flag and the process
     * hook run on the handler's thread.
     */
    protected void glAfterStartPreview() {
        Debug.d(TAG, "glAfterStartPreview");

        mCameraHandler.post(new Runnable() {
            @Override
            public void run() {
                afterStartPreview();
            }
        });
    }

    /**
     * Report path for a failed GL preview start. It clears the switch flag and posts an open
     * failure.
     */
    protected void glStartPreviewFail() {
        Debug.d(TAG, "glStartPreviewFail");
        isDoingSwitchCamera = false;
        EventBus.getDefault().post(new CameraOpenFailEvent());
    }

    /**
     * Subclass hook called before the preview stops and after some captures; empty here.
     */
    protected void glOffFrameListener() {

    }

    /**
     * Subclass hook called before takePicture unless the config restarts the preview in the JPEG
     * callback.
     */
    protected void glBeforeTakePicture() {

    }

    protected void onPreviewFrame(byte[] data) {
        // An override that skips this method leaves the cover shown after a reopen.
        if (isWaitFirstFrameData) {
            mPreviewFrameLayout.getCoverView().setVisibility(View.GONE);
            isWaitFirstFrameData = false;
        }

        // Every frame is then forwarded to the process hook, if there is one.
        if (mCameraConfig.mCameraProcess != null) {
            mCameraConfig.mCameraProcess.onPreviewFrame(data);
        }

    }

    /** TextureView预览的SurfaceTexture回调 */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private final class TextureListenerImpl implements TextureView.SurfaceTextureListener {

        /**
         * TextureView counterpart of surfaceChanged. It records the texture and starts the preview
         * when it is stopped.
         */
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width,
                                              int height) {

            if (null == surface) {
                Debug.d(TAG, "surface == null");
                return;
            }

            // Ignored while pausing or detached, so no preview starts on a camera that is closing.
            if (mIsPausing || isDetached()) {
                return;
            }

            // Stored before startPreview, because beforeStartPreview binds this texture in
            // TEXTURE_VIEW mode.
            mSurfaceTexture = surface;
            Debug.d(TAG, "surfaceChanged mCameraModel.getCameraState() = " + mCameraModel.getCameraState());
            // If the camera is not open yet, startPreview returns early and CameraThread posts it
            // again after opening.
            if (mCameraModel.getCameraState() == CameraState.PREVIEW_STOPPED) {
                startPreview();
            }
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            // Returning true lets the TextureView release the SurfaceTexture itself.
            // The switch flag is cleared so a lost surface does not block later operations.
            mSurfaceTexture = null;
            isDoingSwitchCamera = false;
            return true;
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width,
                                                int height) {
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {

        }
    }

    /**
     * Same rules as a tap in GestureListenerImpl, but the caller supplies the event and the auto
     * mode flag.
     */
    public void touchFocus(MotionEvent event, boolean isAutoMode) {

        if (!isCameraReady()) {
            return;
        }

        // Focuses only when the camera is idle, continuous focus is off and autofocus is
        // supported. It also resets the shake flag and the focus time used by takePicture.
        if (mCameraModel.isCameraIdle()
                && !mCameraConfig.isNeedContinueAutoFocus
                && CameraManager.getInstance().isAllowAutoFocus()) {

            mHasOnShake = false;
            mLastFocusTime = System.currentTimeMillis();
            mFocusManager.onTouch(event.getX(), event.getY(), isAutoMode, true);
        }
    }
}
