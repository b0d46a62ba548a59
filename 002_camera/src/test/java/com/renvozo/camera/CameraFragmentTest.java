/*
 * Robolectric tests that host a TestCameraFragment through CameraTestHost, after
 * CameraTestHost.registerCameras, and check its open, preview, capture, focus, shake, flash, zoom,
 * size and switching paths end to end. Each test starts the fragment in a preview mode and then
 * drives it through fragment methods, ShadowCamera callbacks, and touch and sensor events. Results
 * are read from the camera's live parameters, the shadow camera, and the fragment's pictures,
 * frames and hooks. setUp turns off focusing before capture, so tests that want it turn it back on
 * before start, and tearDown finishes the host after every test.
 */
package com.renvozo.camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.media.ExifInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.renvozo.camera.CameraManager.CameraState;
import com.renvozo.camera.event.CameraOpenFailEvent;
import com.renvozo.camera.focus.FocusManager;
import com.renvozo.camera.model.CameraConfig;
import com.renvozo.camera.model.CameraModel;
import com.renvozo.camera.model.CameraSetting;
import com.renvozo.camera.ui.FocusLayout;

import de.greenrobot.event.EventBus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CameraFragmentTest {
    /**
     * JUnit creates a new instance for each test, so only process-wide singletons such as
     * CameraManager carry over between tests.
     */
    private final CameraTestHost host = new CameraTestHost();
    private TestCameraFragment fragment;

    @Before
    public void setUp() {
        // Runs before the fragment is created so the cameras are present when it opens one.
        CameraTestHost.registerCameras();
        fragment = new TestCameraFragment();
        // Off by default so takePicture captures at once; the focus-first tests set it back to
        // true before start.
        fragment.config.isNeedAutoFocusBeforeTakePicture = false;
    }

    @After
    public void tearDown() {
        host.finish();
    }

    private void start(CameraConfig.PREVIEW_MODE mode) throws InterruptedException {
        // Set before starting so the mode is in place when the fragment comes up.
        fragment.config.mPreviewMode = mode;
        host.start(fragment);
    }

    private static Camera.Parameters params() {
        // Reads the camera's own parameters, not the manager's cached object, so these asserts see
        // only what was actually pushed with setParameters.
        return CameraManager.getInstance().getCamera().getParameters();
    }

    @Test
    public void surfaceViewPreviewStartsWhenSurfaceArrivesAfterOpen() throws Exception {
        start(CameraConfig.PREVIEW_MODE.SURFACE_VIEW);

        // Surface view path: after the back camera opens and the surface arrives, the model is
        // IDLE, a preview display is set, and the display orientation is 90.
        assertEquals(CameraState.IDLE, fragment.getCameraModel().getCameraState());
        assertTrue(CameraTestHost.camera().isPreviewing());
        assertNotNull(CameraTestHost.camera().getPreviewDisplay());
        assertEquals(CameraTestHost.BACK, ShadowCamera.getLastOpenedCameraId());
        assertEquals(90, CameraTestHost.camera().getDisplayOrientation());
    }

    @Test
    public void textureViewPreviewStartsWhenSurfaceArrivedBeforeOpen() throws Exception {
        // Texture view path where the surface is delivered before the open completes; the preview
        // must still start once the camera is ready.
        fragment.config.mPreviewMode = CameraConfig.PREVIEW_MODE.TEXTURE_VIEW;
        host.host(fragment);
        CameraTestHost.deliverSurface(fragment.getPreviewFrameLayout());
        CameraTestHost.awaitOpen(fragment);

        assertEquals(CameraState.IDLE, fragment.getCameraModel().getCameraState());
        assertTrue(CameraTestHost.camera().isPreviewing());
    }

    @Test
    public void previewFramesReachTheProcessAndTheirBufferGoesBack() throws Exception {
        start(CameraConfig.PREVIEW_MODE.SURFACE_VIEW);
        // The cover stays up until the first frame arrives.
        assertFalse(fragment.getPreviewFrameLayout().getCoverView().getVisibility() == View.GONE);
        // The buffer is one 1280x720 NV21 frame.
        assertEquals(1280 * 720 * 3 / 2, CameraTestHost.camera().getAddedCallbackBuffers().get(0).length);

        byte[] frame = new byte[1280 * 720 * 3 / 2];
        // Hands the frame to the registered callback as if the camera had filled it.
        CameraTestHost.camera().invokePreviewCallback(frame);

        // One frame reached the fragment and the cover is now hidden.
        assertEquals(1, fragment.frames);
        assertEquals(View.GONE, fragment.getPreviewFrameLayout().getCoverView().getVisibility());
        // The very same array went back to the camera's buffer queue for reuse.
        assertTrue(CameraTestHost.camera().getAddedCallbackBuffers().contains(frame));
    }

    @Test
    public void takePictureWithoutFocusReachesOnPictureTakenWithExifValue() throws Exception {
        start(CameraConfig.PREVIEW_MODE.SURFACE_VIEW);

        fragment.takePicture(false, false);

        assertEquals(1, fragment.pictures.size());
        // The fragment passed ORIENTATION_NORMAL as this picture's EXIF value.
        assertArrayEquals(new int[] { ExifInterface.ORIENTATION_NORMAL, 0 }, fragment.pictures.get(0));
        // The JPEG rotation must already be in the camera's parameters when the capture runs.
        assertEquals(90, params().getInt("rotation"));
        // This two-argument capture leaves the shutter sound off, while the one-argument form in
        // the next test turns it on.
        assertFalse(CameraTestHost.camera().isShutterSoundEnabled());
        assertEquals(CameraState.IDLE, fragment.getCameraModel().getCameraState());
    }

    @Test
    public void takePictureFocusesFirstOnTheBackCamera() throws Exception {
        fragment.config.isNeedAutoFocusBeforeTakePicture = true;
        start(CameraConfig.PREVIEW_MODE.SURFACE_VIEW);

        fragment.takePicture(false);
        // With focus first, the capture waits in FOCUSING and no picture exists yet.
        assertTrue(CameraTestHost.camera().hasRequestedAutoFocus());
        assertEquals(CameraState.FOCUSING, fragment.getCameraModel().getCameraState());
        assertTrue(fragment.pictures.isEmpty());

        // A successful focus result, followed by idling the host, lets the waiting capture go
        // ahead.
        CameraTestHost.camera().invokeAutoFocusCallback(true, CameraManager.getInstance().getCamera());
        CameraTestHost.idle(250);

        assertEquals(1, fragment.pictures.size());
        assertTrue(CameraTestHost.camera().isShutterSoundEnabled());
    }

    @Test
    public void focusTimeoutStillTakesThePicture() throws Exception {
        fragment.config.isNeedAutoFocusBeforeTakePicture = true;
        start(CameraConfig.PREVIEW_MODE.SURFACE_VIEW);

        fragment.takePicture(false);
        // No focus result is ever delivered, yet after idling the host past the timeout exactly
        // one picture is taken.
        CameraTestHost.idle(6300);

        assertEquals(1, fragment.pictures.size());
    }

    @Test
    public void tapFocusSetsAreasAndDrivesTheIndicator() throws Exception {
        start(CameraConfig.PREVIEW_MODE.SURFACE_VIEW);
        View preview = fragment.getPreviewFrameLayout();
        FocusLayout indicator = (FocusLayout) fragment.getPreviewFrameLayout().getFocusIndicator();
        View focusView = indicator.getChildAt(0);

        // The tap lands at the centre of the preview layout and is sent as a down and then an up
        // on the preview frame.
        float x = fragment.getPreviewLayout().getWidth() / 2f;
        float y = fragment.getPreviewLayout().getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        preview.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        preview.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));

        assertTrue(CameraTestHost.camera().hasRequestedAutoFocus());
        assertEquals(CameraState.FOCUSING, fragment.getCameraModel().getCameraState());
        // A tap at the centre focuses on the centre of the driver's -1000..1000 square.
        Camera.Area area = params().getFocusAreas().get(0);
        assertEquals(0, area.rect.centerX(), 20);
        assertEquals(0, area.rect.centerY(), 20);
        // A single metering area is set along with the focus area.
        assertEquals(1, params().getMeteringAreas().size());
        // While focusing, the indicator shows the ic_menu_camera drawable.
        assertEquals(android.R.drawable.ic_menu_camera, shadowOf(focusView.getBackground()).getCreatedFromResId());
        assertEquals(View.VISIBLE, focusView.getVisibility());
        // The frame takes the art's own size on this xhdpi screen.
        assertEquals(fragment.getResources().getDrawable(android.R.drawable.ic_menu_camera).getIntrinsicWidth(),
                focusView.getLayoutParams().width);

        CameraTestHost.camera().invokeAutoFocusCallback(true, CameraManager.getInstance().getCamera());
        // A successful result swaps the indicator art to ic_menu_add and returns the model to
        // IDLE.
        assertEquals(android.R.drawable.ic_menu_add, shadowOf(focusView.getBackground()).getCreatedFromResId());
        assertEquals(CameraState.IDLE, fragment.getCameraModel().getCameraState());
        CameraTestHost.idle(400);
        // After idling the host, the indicator is hidden.
        assertEquals(View.GONE, focusView.getVisibility());

        // A tap that reaches a cleared focus manager still focuses.
        FocusManager cleared = new FocusManager(fragment.getActivity());
        cleared.setParameters(params());
        cleared.initialize(indicator, fragment.getPreviewLayout(), fragment);
        // clear() runs before the tap so the check covers a manager in that state.
        cleared.clear();
        assertTrue(cleared.focusAt(x, y, false, false));
        assertEquals(CameraState.FOCUSING, fragment.getCameraModel().getCameraState());
    }

    @Test
    public void shakeFocusesWhenCaptureDoesNotFocusFirst() throws Exception {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        ShadowSensorManager shadowSensors = shadowOf(sensors);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // The accelerometer is added before start so it exists when the fragment registers its
        // sensor listener.
        shadowSensors.addSensor(accelerometer);
        start(CameraConfig.PREVIEW_MODE.SURFACE_VIEW);

        // A 120 ms gap and a jump of 5 on x between two readings make up the shake this test
        // relies on to trigger focus.
        shake(shadowSensors, accelerometer, 0f);
        Thread.sleep(120);
        shake(shadowSensors, accelerometer, 5f);

        assertTrue(CameraTestHost.camera().hasRequestedAutoFocus());
        assertEquals(CameraState.FOCUSING, fragment.getCameraModel().getCameraState());
        // With no focus result, the timeout gives the camera back.
        CameraTestHost.idle(6100);
        assertEquals(CameraState.IDLE, fragment.getCameraModel().getCameraState());

        // Once the fragment is gone no sensor listener is left.
        host.finish();
        assertTrue(shadowSensors.getListeners().isEmpty());
    }

    private static void shake(ShadowSensorManager sensors, Sensor sensor, float x) {
        // Only the x axis changes; y and z stay 0.
        SensorEvent event = SensorEventBuilder.newBuilder(sensor, new float[] { x, 0f, 0f }).build();
        sensors.sendSensorEventToListeners(event);
    }

    @Test
    public void flashIsSetOnTheBackCameraAndOffOnTheFront() throws Exception {
        fragment.config.mFlashMode = Camera.Parameters.FLASH_MODE_ON;
        start(CameraConfig.PREVIEW_MODE.SURFACE_VIEW);
        // The configured flash mode is applied when the back camera opens.
        assertEquals("on", params().getFlashMode());
        assertTrue(fragment.isSupportFlashMode());

        fragment.switchFlash(Camera.Parameters.FLASH_MODE_TORCH);
        // switchFlash reaches the camera's parameters at once.
        assertEquals("torch", params().getFlashMode());

        fragment.switchCamera();
        CameraTestHost.awaitOpen(fragment);
        assertTrue(fragment.isFrontCameraOpen());
        // After the switch the front camera reports flash off and no flash support, so the back
        // camera's mode did not carry over.
        assertEquals("off", params().getFlashMode());
        assertFalse(fragment.isSupportFlashMode());
    }

    @Test
    public void zoomIsReadAndSetWithinTheCameraRange() throws Exception {
        start(CameraConfig.PREVIEW_MODE.SURFACE_VIEW);

        assertTrue(fragment.isZoomSupported());
        // The test cameras report a maximum zoom of 10; asking for 25 is clamped to that maximum.
        assertEquals(10, fragment.getZoomMaxValue());
        fragment.setZoomValue(4);
        assertEquals(4, fragment.getZoomCurrentValue());
        assertEquals(4, params().getZoom());
        fragment.setZoomValue(25);
        assertEquals(10, params().getZoom());
    }

    @Test
    public void switchCameraReopensTheOtherCameraAndRestartsPreview() throws Exception {
        start(CameraConfig.PREVIEW_MODE.SURFACE_VIEW);
        // Kept so the test can check that the switch released the back camera.
        Camera back = CameraManager.getInstance().getCamera();

        fragment.switchCamera();
        // The cover goes up as soon as the switch starts, before the new camera is open.
        assertEquals(View.VISIBLE, fragment.getPreviewFrameLayout().getCoverView().getVisibility());
        CameraTestHost.awaitOpen(fragment);

        assertTrue(shadowOf(back).isReleased());
        assertEquals(CameraTestHost.FRONT, ShadowCamera.getLastOpenedCameraId());
        assertTrue(fragment.isFrontCameraOpen());
        assertTrue(CameraTestHost.camera().isPreviewing());
        assertEquals(CameraState.IDLE, fragment.getCameraModel().getCameraState());
    }

    @Test
    public void sizesAreChosenRememberedPerFacingAndPostedAsAspect() throws Exception {
        start(CameraConfig.PREVIEW_MODE.SURFACE_VIEW);

        // The screen is 16:9, so the back camera takes the first 16:9 size of 2.5 MP or more.
        assertEquals("3840x2160", params().get("picture-size"));
        assertEquals("1280x720", params().get("preview-size"));
        assertEquals(3840, CameraSetting.getOptimalCameraPictureSize(false).width);
        assertEquals(1280, CameraSetting.getOptimalCameraPreviewSize(false).width);
        // Four picture sizes are remembered for the back camera.
        assertEquals(4, CameraSetting.getCameraPictureSizeList(false).size());
        // 0.5625 is 720 / 1280, the preview's height over width, read from the layout's private
        // field.
        assertEquals(0.5625, (double) ReflectionHelpers.getField(fragment.getPreviewFrameLayout(), "aspectRatio"), 1e-6);

        fragment.switchCamera();
        CameraTestHost.awaitOpen(fragment);
        // The front camera finds no 16:9 size near its largest, so it takes the largest.
        assertEquals("4000x3000", params().get("picture-size"));
        assertEquals(4000, CameraSetting.getOptimalCameraPictureSize(true).width);
        // The back camera's choice survives the switch, since sizes are remembered per facing.
        assertEquals(3840, CameraSetting.getOptimalCameraPictureSize(false).width);
    }

    @Test
    public void processHooksAreCalledInOrder() throws Exception {
        start(CameraConfig.PREVIEW_MODE.SURFACE_VIEW);
        host.finish();

        // This is the full order for one open, preview and close; onCameraOpenSucess comes only
        // after the preview has started.
        assertEquals(Arrays.asList("beforeOpenCamera", "afterOpenCamera", "beforeStartPreview",
                "afterStartPreview", "onCameraOpenSucess", "beforeStopPreview", "afterStopPreview",
                "beforeCloseCamera", "afterCloseCamera"), fragment.hooks);
        assertEquals(CameraState.CAMERA_STOPPED, fragment.getCameraModel().getCameraState());

        // The closed camera is not ready, and a stop after the close still lets it open again.
        CameraModel model = fragment.getCameraModel();
        assertFalse(model.isCameraReady());
        model.stopPreview();
        model.openCamera(CameraTestHost.BACK);
        assertTrue(model.isCameraReady());
        // Closed here so the reopened camera does not stay open past this test.
        model.closeCamera();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void openAndCaptureFailuresAreToldToTheProcess() throws Exception {
        start(CameraConfig.PREVIEW_MODE.SURFACE_VIEW);

        // The event is posted straight on the default EventBus, and the fragment must report it
        // through the onCameraOpenFail hook.
        EventBus.getDefault().post(new CameraOpenFailEvent());

        assertEquals("onCameraOpenFail", fragment.hooks.get(fragment.hooks.size() - 1));

        // A capture whose JPEG never came does not block the next one.
        Camera.PictureCallback jpeg = ReflectionHelpers.callConstructor(
                (Class<Camera.PictureCallback>) Class.forName(CameraFragment.class.getName() + "$PictureTakenCallback"),
                ReflectionHelpers.ClassParameter.from(CameraFragment.class, fragment));
        ReflectionHelpers.setField(fragment, "isDoingTakePicture", true);
        jpeg.onPictureTaken(null, CameraManager.getInstance().getCamera());
        fragment.takePicture(false, false);
        // A picture is produced, so the callback must have cleared the in-progress flag.
        assertEquals(1, fragment.pictures.size());

        CameraHolder.getInstance().release();
        fragment.takePicture(false, false);
        // After CameraHolder's release, a capture ends in the onTakePictureFail hook.
        assertEquals("onTakePictureFail", fragment.hooks.get(fragment.hooks.size() - 1));
    }
}
