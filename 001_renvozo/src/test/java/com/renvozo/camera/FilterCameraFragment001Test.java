/*
 * Robolectric tests that drive AppFilterFragment through a CameraTestHost and check the results on
 * the camera parameters, the fragment's CameraModel state and its GPUImage engine. Each test may
 * first adjust the fragment's public config, then calls start, then acts through taps, shakes,
 * camera callbacks or EventBus posts. Afterwards tearDown calls host.finish. Cameras are
 * registered again and a new fragment is built before every test, so no fragment state carries
 * over between tests.
 */
package com.renvozo.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.renvozo.camera.CameraManager.CameraState;
import com.renvozo.camera.app.AppFilterFragment;
import com.renvozo.camera.event.CameraPreviewFrameEvent;
import com.renvozo.camera.focus.FocusManager;
import com.renvozo.camera.model.CameraConfig;
import com.renvozo.camera.model.CameraModel;
import com.renvozo.camera.model.CameraSetting;
import com.renvozo.camera.model.PreviewFpsQuality;
import com.renvozo.camera.model.ScreenShotListener;
import com.renvozo.realtime.engine.GPUImage;
import com.renvozo.realtime.param.EffectParam;

import de.greenrobot.event.EventBus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowCamera;

import java.util.ArrayList;
import java.util.List;

/**
 * What 001's camera and filter fragments do, through an app's concrete filter fragment.
 */
@RunWith(RobolectricTestRunner.class)
public class FilterCameraFragment001Test {
    private final CameraTestHost host = new CameraTestHost();
    private AppFilterFragment fragment;

    @Before
    public void setUp() {
        CameraTestHost.registerCameras();
        fragment = new AppFilterFragment();
    }

    @After
    public void tearDown() {
        host.finish();
    }

    /**
     * Every test must call this before it reads the camera or the engine, because the camera comes
     * from the running fragment.
     */
    private void start() throws InterruptedException {
        host.start(fragment);
    }

    /**
     * Reads the parameters live from the camera that CameraManager holds, so the values reflect
     * whatever the fragment last set.
     */
    private static Camera.Parameters params() {
        return CameraManager.getInstance().getCamera().getParameters();
    }

    /**
     * A down and an up event 50 ms apart at the middle of the preview layout, sent to the preview
     * frame layout, make a single tap.
     */
    private void tap() {
        View preview = fragment.getPreviewFrameLayout();
        float x = fragment.getPreviewLayout().getWidth() / 2f;
        float y = fragment.getPreviewLayout().getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        preview.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        preview.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void previewStartsInTheDefaultGlTextureModeThroughTheEngine() throws Exception {
        start();

        assertTrue(fragment.isGLCameraMode());
        assertEquals(CameraState.IDLE, fragment.getCameraModel().getCameraState());
        assertTrue(CameraTestHost.camera().isPreviewing());
        assertTrue(fragment.getGPUImage().isFrameListening());
        // The default setup settles on a 1280x720 preview, and the frame sizes used later depend
        // on that.
        assertEquals("1280x720", params().get("preview-size"));
    }

    @Test
    public void facesFiltersAndFramesReachTheEngine() throws Exception {
        start();
        GPUImage engine = fragment.getGPUImage();

        // The fragment turns a face count of 2 and a scale of 2f into engine values of face_left
        // 40 and face_width 80, and a front facing.
        fragment.updateFilterParamater(new int[] { 2, 0, 0, 10, 10, 20, 20, 60, 40 }, 640, 480, false, 270, 2f, 1);
        assertEquals(2, engine.getFilterParamater().face_count);
        assertEquals(40, engine.getFilterParamater().face_left);
        assertEquals(80, engine.getFilterParamater().face_width);
        assertFalse(engine.getFilterParamater().isBackCamera);
        // A null change leaves the last face values in the engine, so face_width stays 80.
        fragment.changeFilterParamater(null);
        assertEquals(80, engine.getFilterParamater().face_width);

        EffectParam next = new EffectParam();
        fragment.changeFilter(next);
        assertSame(next, engine.getFilters().get(0));

        // 1280*720*3/2 = 1382400 bytes is one NV21 frame at the preview size.
        byte[] frame = new byte[1280 * 720 * 3 / 2];
        frame[0] = 5;
        // Frames reach the engine both from the camera's preview callback and from a
        // CameraPreviewFrameEvent on the default EventBus, and the second path overwrites the
        // first (5, then 6).
        CameraTestHost.camera().invokePreviewCallback(frame);
        assertEquals(5, engine.getFrame()[0]);
        byte[] posted = frame.clone();
        posted[0] = 6;
        EventBus.getDefault().post(new CameraPreviewFrameEvent(posted));
        assertEquals(6, engine.getFrame()[0]);
    }

    @Test
    public void tapFocusSetsTheAreasAndFocuses() throws Exception {
        start();

        tap();

        assertTrue(CameraTestHost.camera().hasRequestedAutoFocus());
        assertEquals(CameraState.FOCUSING, fragment.getCameraModel().getCameraState());
        // Camera focus areas use a -1000..1000 space, so a tap at the view centre should give an
        // area centred near 0, within 20.
        assertEquals(0, params().getFocusAreas().get(0).rect.centerX(), 20);
        CameraTestHost.camera().invokeAutoFocusCallback(true, CameraManager.getInstance().getCamera());
        assertEquals(CameraState.IDLE, fragment.getCameraModel().getCameraState());

        // With no focus result, the timeout gives the camera back.
        CameraTestHost.idle(1100);
        tap();
        assertEquals(CameraState.FOCUSING, fragment.getCameraModel().getCameraState());
        // No focus callback arrives here, so only the 6100 ms of idle time brings the state back
        // to IDLE.
        CameraTestHost.idle(6100);
        assertEquals(CameraState.IDLE, fragment.getCameraModel().getCameraState());
    }

    @Test
    public void captureSkipsFocusSoonAfterATapFocusUnlessShaken() throws Exception {
        // Set before start because the fragment reads its config when it starts.
        fragment.config.mLastFocusDistanceTime = 10;
        start();
        tap();
        CameraTestHost.camera().invokeAutoFocusCallback(true, CameraManager.getInstance().getCamera());
        CameraTestHost.idle(1100);

        // Just after a tap focus the capture does not focus again and the picture arrives at once.
        fragment.takePicture(false);
        assertEquals(1, fragment.pictures.size());

        // A shake makes the next capture focus first, so no picture arrives until the focus
        // callback and then 250 ms of idle time.
        fragment.onShake();
        fragment.takePicture(false);
        assertEquals(CameraState.FOCUSING, fragment.getCameraModel().getCameraState());
        assertEquals(1, fragment.pictures.size());
        CameraTestHost.camera().invokeAutoFocusCallback(true, CameraManager.getInstance().getCamera());
        CameraTestHost.idle(250);
        assertEquals(2, fragment.pictures.size());

        // With the camera released the capture cannot run, and the config's process records
        // exactly one failure.
        CameraHolder.getInstance().release();
        fragment.takePicture(false);
        assertEquals(1, ((AppFilterFragment.PictureSizeProcess) fragment.config.mCameraProcess).takePictureFails);
    }

    @Test
    public void continuousFocusChoosesTheContinuousModeAndTurnsTapAndShakeOff() throws Exception {
        // Continuous focus with no focus before capture means taps and shakes must neither request
        // autofocus nor leave IDLE.
        fragment.config.isNeedContinueAutoFocus = true;
        fragment.config.isNeedAutoFocusBeforeTakePicture = false;
        start();

        assertEquals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO, params().getFocusMode());
        tap();
        fragment.onShake();
        assertFalse(CameraTestHost.camera().hasRequestedAutoFocus());
        assertEquals(CameraState.IDLE, fragment.getCameraModel().getCameraState());

        // A fixed-focus camera keeps its own mode.
        Camera.Parameters fixed = params();
        // Limits the supported modes to fixed, so getFocusMode(true) has no other mode it can
        // return.
        fixed.set("focus-mode-values", "fixed");
        fixed.set("focus-mode", "fixed");
        FocusManager focus = new FocusManager(CameraApplication.getBaseApplication());
        focus.setParameters(fixed);
        assertEquals("fixed", focus.getFocusMode(true));
    }

    @Test
    public void aClosedCameraIsNotReadyAndOpensAgainAfterAStop() throws Exception {
        start();
        // After the host finishes, the fragment's model reports no camera and null parameters.
        host.finish();

        CameraModel model = fragment.getCameraModel();
        assertFalse(model.isCameraReady());
        assertNull(model.getParameters());
        // stopPreview on a closed camera returns without throwing, and openCamera then brings the
        // model back to ready.
        model.stopPreview();
        model.openCamera(CameraTestHost.BACK);
        assertTrue(model.isCameraReady());
        model.closeCamera();
    }

    @Test
    public void changePreviewSizeKeepsTheModelsFocusRule() throws Exception {
        // On this device model the fragment turns focus before capture back on, even though every
        // config the app builds sets it off.
        ShadowBuild.setModel("MI 3");
        // The app builds a new config each time it is asked.
        fragment = new AppFilterFragment() {
            @Override
            protected CameraConfig initFilterCameraConfig() {
                CameraConfig config = new CameraConfig();
                config.mPreviewFrameLayoutResId = PREVIEW_ID;
                config.isNeedAutoFocusBeforeTakePicture = false;
                return config;
            }
        };
        start();

        fragment.changePreviewSize();
        // changePreviewSize reopens the camera, so the test waits for that before reading the
        // config.
        CameraTestHost.awaitOpen(fragment);

        assertTrue(fragment.mCameraConfig.isNeedAutoFocusBeforeTakePicture);
        assertTrue(CameraTestHost.camera().isPreviewing());
    }

    @Test
    public void previewFpsPicksTheMatchingFixedRange() throws Exception {
        // PREVIEW_FPS_24 must select the fixed 24..24 range, which the camera parameters write in
        // thousandths as 24000,24000.
        fragment.config.mPreviewFpsQuality = PreviewFpsQuality.PREVIEW_FPS_24;
        start();

        int[] fps = new int[2];
        fragment.getCurrentFps(fps);
        assertEquals(24, fps[0]);
        assertEquals(24, fps[1]);
        assertEquals("24000,24000", params().get("preview-fps-range"));
    }

    @Test
    public void pictureSizeIsSavedOnlyWhenAsked() throws Exception {
        // With picture sizing off, no picture size is saved and the camera keeps 640x480, but the
        // 1280-wide preview size is still saved.
        fragment.config.isNeedSetPictureSize = false;
        start();

        assertNull(CameraSetting.getOptimalCameraPictureSize(false));
        assertEquals("640x480", params().get("picture-size"));
        assertEquals(1280, CameraSetting.getOptimalCameraPreviewSize(false).width);
    }

    @Test
    public void switchCameraOpensTheFrontCamera() throws Exception {
        start();

        // The camera switches while the fragment is running, so the test waits for the reopen
        // before it checks the front camera and IDLE.
        fragment.switchCamera();
        CameraTestHost.awaitOpen(fragment);

        assertEquals(CameraTestHost.FRONT, ShadowCamera.getLastOpenedCameraId());
        assertTrue(fragment.isFrontCameraOpen());
        assertTrue(CameraTestHost.camera().isPreviewing());
        assertEquals(CameraState.IDLE, fragment.getCameraModel().getCameraState());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void frontScreenShotIsMirroredWhenAutoMirrorIsOff() throws Exception {
        // Both settings must be in place before start, so the fragment opens the front camera with
        // auto mirror off.
        fragment.config.isDefaultStartFrontCamera = true;
        CameraSetting.setAutoMirror(false);
        start();
        assertTrue(fragment.isFrontCameraOpen());
        // The left half of the frame is white, the right half black.
        Camera.Size size = CameraManager.getInstance().getPreviewSize();
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        for (int row = 0; row < size.height; row++) {
            for (int col = 0; col < size.width / 2; col++) {
                frame[row * size.width + col] = (byte) 255;
            }
        }
        // The chroma bytes at 128 carry no colour, so luma alone decides the colour: 255 gives
        // white and 0 gives black.
        for (int i = size.width * size.height; i < frame.length; i++) {
            frame[i] = (byte) 128;
        }
        CameraTestHost.camera().invokePreviewCallback(frame);
        final List<Bitmap> shots = new ArrayList<Bitmap>();

        fragment.takePictureByScreenShot(new ScreenShotListener() {
            public void onSucessOri(Bitmap oriBmp) {
                shots.add(oriBmp);
            }

            public void onSucessFilter(Bitmap filterBmp) {
                shots.add(filterBmp);
            }
        });

        // Both the original and the filtered screenshot come back, and each has the white half on
        // the right, which shows the left half has been mirrored.
        assertEquals(2, shots.size());
        for (Bitmap shot : shots) {
            assertEquals(Color.BLACK, shot.getPixel(10, 10));
            assertEquals(Color.WHITE, shot.getPixel(size.width - 10, 10));
        }
    }
}
