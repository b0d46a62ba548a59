/*
 * Runs a TestFilterFragment through the host in each preview mode and checks that the GPUImage
 * engine takes over. The camera previews, effect and filter changes reach the engine, and face
 * data arrives scaled as the single largest face. Preview frames reach the engine both from the
 * camera callback and from the EventBus, and a screen shot comes out flipped vertically. Each test
 * sets the preview mode on the fragment's config before start.
 */
package com.renvozo.camera.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.renvozo.camera.CameraManager;
import com.renvozo.camera.CameraManager.CameraState;
import com.renvozo.camera.CameraTestHost;
import com.renvozo.camera.event.CameraPreviewFrameEvent;
import com.renvozo.camera.model.CameraConfig;
import com.renvozo.camera.model.ScreenShotListener;
import com.renvozo.realtime.engine.GPUImage;
import com.renvozo.realtime.param.EffectParam;
import com.renvozo.realtime.param.FilterParamater;

import de.greenrobot.event.EventBus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FilterCameraFragmentTest {
    /**
     * Bytes in one 1280 by 720 NV21 frame: 921600 of luma plus half that again for chroma, 1382400
     * in all.
     */
    private static final int FRAME = 1280 * 720 * 3 / 2;
    private final CameraTestHost host = new CameraTestHost();
    private TestFilterFragment fragment;

    @Before
    public void setUp() {
        // The cameras are registered afresh for each test, before the fragment is made.
        CameraTestHost.registerCameras();
        fragment = new TestFilterFragment();
    }

    @After
    public void tearDown() {
        // Releases the activity and the delivered surfaces even when a test fails.
        host.finish();
    }

    private GPUImage start(CameraConfig.PREVIEW_MODE mode) throws InterruptedException {
        fragment.config.mPreviewMode = mode;
        host.start(fragment);
        // getGPUImage is read only after start, once the fragment has been hosted and its camera
        // opened.
        return fragment.getGPUImage();
    }

    @Test
    public void glTextureViewPreviewStartsThroughTheEngine() throws Exception {
        GPUImage engine = start(CameraConfig.PREVIEW_MODE.GL_TEXTURE_VIEW);

        assertEquals(CameraState.IDLE, fragment.getCameraModel().getCameraState());
        assertTrue(CameraTestHost.camera().isPreviewing());
        // In texture view mode the engine listens for frames and does not own the view, and its
        // first filter is the very instance initEffectParam returned.
        assertTrue(engine.isFrameListening());
        assertFalse(engine.isViewInside());
        assertSame(fragment.effect, engine.getFilters().get(0));
    }

    @Test
    public void glSurfaceViewPreviewStartsThroughTheEngine() throws Exception {
        start(CameraConfig.PREVIEW_MODE.GL_SURFACE_VIEW);

        // In GL surface view mode the surface view is expected to be 1 pixel wide.
        assertEquals(1, fragment.getPreviewFrameLayout().getSurfaceView().getLayoutParams().width);
        assertEquals(CameraState.IDLE, fragment.getCameraModel().getCameraState());
        assertTrue(CameraTestHost.camera().isPreviewing());
    }

    @Test
    public void changeFilterOnlyInGlMode() throws Exception {
        GPUImage engine = start(CameraConfig.PREVIEW_MODE.GL_TEXTURE_VIEW);
        EffectParam next = new EffectParam();

        fragment.changeFilter(next);
        assertSame(next, engine.getFilters().get(0));

        // Switching the config to SURFACE_VIEW after start makes changeFilter do nothing, so the
        // earlier filter stays first.
        fragment.config.mPreviewMode = CameraConfig.PREVIEW_MODE.SURFACE_VIEW;
        fragment.changeFilter(new EffectParam());
        assertSame(next, engine.getFilters().get(0));
    }

    @Test
    public void facesReachTheEngineAsTheLargestScaledFace() throws Exception {
        GPUImage engine = start(CameraConfig.PREVIEW_MODE.GL_TEXTURE_VIEW);

        // After the count of 2, each face is given as left, top, right, bottom. The second face
        // (100..220 by 100..200) is the larger, and scale 0.5 turns it into left 50, width 60,
        // height 50. The image width and the last argument pass through as imageWidth and
        // int_value.
        fragment.updateFilterParamater(new int[] { 2, 10, 10, 50, 50, 100, 100, 220, 200, 7 }, 640, 480, true, 90, 0.5f, 3);
        FilterParamater param = engine.getFilterParamater();
        assertEquals(2, param.face_count);
        assertEquals(50, param.face_left);
        assertEquals(60, param.face_width);
        assertEquals(50, param.face_height);
        assertEquals(640, param.imageWidth);
        assertEquals(3, param.int_value);

        // Null face data clears the face count but still sets int_value.
        fragment.updateFilterParamater(null, 640, 480, true, 90, 1f, 4);
        assertEquals(0, engine.getFilterParamater().face_count);
        assertEquals(4, engine.getFilterParamater().int_value);

        // changeFilterParamater(null) leaves the last parameters in the engine.
        fragment.changeFilterParamater(null);
        assertEquals(4, engine.getFilterParamater().int_value);
    }

    @Test
    public void framesReachTheEngineFromTheCameraAndFromTheEventBus() throws Exception {
        GPUImage engine = start(CameraConfig.PREVIEW_MODE.GL_TEXTURE_VIEW);

        byte[] frame = new byte[FRAME];
        frame[0] = 1;
        // invokePreviewCallback goes through HostCamera, which keeps the frame, and then on to the
        // fragment's callback.
        CameraTestHost.camera().invokePreviewCallback(frame);
        assertEquals(1, engine.getFrame()[0]);

        byte[] posted = new byte[FRAME];
        posted[0] = 2;
        // A frame posted on the default EventBus reaches the engine before post returns, since the
        // assertion follows at once.
        EventBus.getDefault().post(new CameraPreviewFrameEvent(posted));
        assertEquals(2, engine.getFrame()[0]);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void screenShotOfTheBackCameraIsFlippedVertically() throws Exception {
        start(CameraConfig.PREVIEW_MODE.GL_TEXTURE_VIEW);
        // The top half of the frame is white and the bottom half black.
        byte[] frame = new byte[FRAME];
        // 1280 × 360 luma bytes are the first 360 rows at a row width of 1280, the top half of 720
        // rows; the rest of the luma stays 0.
        for (int i = 0; i < 1280 * 360; i++) {
            frame[i] = (byte) 255;
        }
        // Chroma bytes of 128 carry no colour, so every pixel is a pure grey level.
        for (int i = 1280 * 720; i < FRAME; i++) {
            frame[i] = (byte) 128;
        }
        CameraTestHost.camera().invokePreviewCallback(frame);
        final List<Bitmap> shots = new ArrayList<Bitmap>();

        // Both listener methods add to the same list, so two entries mean both were called before
        // takePictureByScreenShot returned.
        fragment.takePictureByScreenShot(new ScreenShotListener() {
            public void onSaveResultPreviewEnd(long sessionId, Bitmap bitmap) {
                shots.add(bitmap);
            }

            public void onSaveSrcPreviewEnd(long sessionId, Bitmap bitmap) {
                shots.add(bitmap);
            }
        });

        assertEquals(2, shots.size());
        // The first entry is from whichever listener fired first. Row 10 is expected black and row
        // 700 white, which is the frame's two halves swapped.
        Bitmap shot = shots.get(0);
        assertNotNull(shot);
        assertEquals(1280, shot.getWidth());
        assertEquals(Color.BLACK, shot.getPixel(10, 10));
        assertEquals(Color.WHITE, shot.getPixel(10, 700));
    }
}
