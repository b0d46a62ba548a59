/*
 * Gives Robolectric tests a camera host. registerCameras installs two cameras with fixed parameter
 * lists. host and start put a fragment into a resumed activity, wait for its worker thread to open
 * the camera, and then hand its preview view a surface. start keeps that order so the surface
 * arrives only after the camera is open. HostCamera replaces the shadowed Camera so that a capture
 * returns the last preview frame as a JPEG, and HostSurfaceHolder carries a real Surface to the
 * SurfaceView callbacks. All holders share one static list of surfaces, so finish must run after
 * each test to tear the activity down and release them.
 */
package com.renvozo.camera;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.renvozo.camera.ui.PreviewFrameLayout;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.function.IntSupplier;

import javax.imageio.ImageIO;

/**
 * The host's part in the tests: a back and a front camera on the device stand-in, an activity
 * holding the fragment, and surfaces delivered as Android delivers them.
 */
public final class CameraTestHost {
    /**
     * Camera ids passed to ShadowCamera and Camera.open. BACK is registered mounted at 90 degrees
     * and FRONT at 270.
     */
    public static final int BACK = 0;
    public static final int FRONT = 1;
    /**
     * Size in pixels of the preview frame in previewLayout, of every delivered surface, and of the
     * holder's surface frame.
     */
    public static final int WIDTH = 720;
    public static final int HEIGHT = 1280;

    /**
     * Set by host and torn down by finish. It is null when no activity is hosted, so a second
     * finish skips the activity.
     */
    private ActivityController<Activity> controller;
    /**
     * Holds every Surface a HostSurfaceHolder creates. It is static because the nested holder
     * class is static, and only finish empties it, after releasing each surface.
     */
    private static final java.util.List<Surface> surfaces = new java.util.ArrayList<Surface>();

    /**
     * Called in each test setup before a fragment is hosted. The back camera offers four flash
     * modes and the front camera only off.
     */
    public static void registerCameras() {
        register(BACK, Camera.CameraInfo.CAMERA_FACING_BACK, 90, "off,auto,on,torch");
        register(FRONT, Camera.CameraInfo.CAMERA_FACING_FRONT, 270, "off");
    }

    /**
     * Registers the mounting info for id, then opens the camera once, sets its parameters and
     * releases it, leaving it free for the fragment to open.
     */
    private static void register(int id, int facing, int orientation, String flashModes) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        info.canDisableShutterSound = true;
        ShadowCamera.addCameraInfo(id, info);
        Camera camera = Camera.open(id);
        Camera.Parameters p = camera.getParameters();
        // Parameters go in by their flattened string keys. List values are comma separated
        // WIDTHxHEIGHT entries, and the current picture and preview sizes (640x480) are set apart
        // from the lists.
        p.set("picture-size-values", "4000x3000,3840x2160,1920x1080,1280x720");
        p.set("preview-size-values", "1920x1080,1440x1080,1280x720,640x480");
        p.set("picture-size", "640x480");
        p.set("preview-size", "640x480");
        p.set("preview-format", "yuv420sp");
        p.set("focus-mode-values", "auto,continuous-picture,continuous-video");
        p.set("focus-mode", "auto");
        p.set("flash-mode-values", flashModes);
        p.set("flash-mode", "off");
        p.set("zoom-supported", "true");
        p.set("smooth-zoom-supported", "true");
        p.set("max-zoom", "10");
        p.set("zoom", "0");
        p.set("max-num-focus-areas", "1");
        p.set("max-num-metering-areas", "1");
        // Fps ranges are in frames per second times 1000, so (15000,30000) means 15 to 30 fps;
        // that range is also the current one.
        p.set("preview-fps-range-values", "(15000,15000),(15000,30000),(24000,24000),(30000,30000)");
        p.set("preview-fps-range", "15000,30000");
        camera.setParameters(p);
        camera.release();
    }

    /**
     * The microphone hears the given sample, about as fast as it is recorded.
     */
    public static void microphone(IntSupplier sample) {
        // Every AudioRecord created afterwards reads from this source, and the supplier is called
        // once per 16-bit sample.
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInDirectBuffer(ByteBuffer buffer, int sizeInBytes, boolean isBlocking) {
                // Switches the caller's buffer to the platform byte order before the shorts are
                // written.
                buffer.order(ByteOrder.nativeOrder());
                // Writes sizeInBytes / 2 shorts, so a request of 4096 bytes calls the supplier
                // 2048 times.
                for (int i = 0; i < sizeInBytes / 2; i++) {
                    buffer.putShort((short) sample.getAsInt());
                }
                // Each read blocks for 10 ms. An interrupt ends the read and reports 0 bytes
                // instead of the full count.
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    return 0;
                }
                return sizeInBytes;
            }
        });
    }

    /**
     * Starts an activity that holds the fragment, resumed.
     */
    public Activity host(Fragment fragment) {
        // setup() takes the activity through create, start and resume before the fragment is
        // added.
        controller = Robolectric.buildActivity(Activity.class).setup();
        Activity activity = controller.get();
        FrameLayout container = new FrameLayout(activity);
        // The container needs an id of its own for the fragment transaction; content + 1 keeps it
        // apart from the activity's content id.
        container.setId(android.R.id.content + 1);
        activity.setContentView(container);
        // commitNow adds the fragment synchronously, so its view exists by the time host returns.
        activity.getFragmentManager().beginTransaction().add(container.getId(), fragment).commitNow();
        return activity;
    }

    /**
     * Hosts the fragment, waits for its camera and delivers its preview surface.
     */
    public void start(CameraFragment<?, ?> fragment) throws InterruptedException {
        host(fragment);
        awaitOpen(fragment);
        // Reads the fragment's private mPreviewFrameLayout by reflection. awaitOpen runs first so
        // the camera is open before any surface callback fires.
        deliverSurface((PreviewFrameLayout) ReflectionHelpers.getField(fragment, "mPreviewFrameLayout"));
    }

    /**
     * The app's layout: a preview frame of the screen's size with the given id.
     */
    public static View previewLayout(Context context, int previewId) {
        // The frame sits inside a RelativeLayout, so its layout params are
        // RelativeLayout.LayoutParams fixed at WIDTH x HEIGHT.
        RelativeLayout root = new RelativeLayout(context);
        PreviewFrameLayout preview = new PreviewFrameLayout(context, null);
        preview.setId(previewId);
        root.addView(preview, new RelativeLayout.LayoutParams(WIDTH, HEIGHT));
        return root;
    }

    public void finish() {
        if (controller != null) {
            // Pauses, stops and destroys in lifecycle order, so the fragment is torn down before
            // the surfaces below are released.
            controller.pause().stop().destroy();
            controller = null;
        }
        for (Surface surface : surfaces) {
            surface.release();
        }
        surfaces.clear();
    }

    /**
     * Waits for the fragment's worker thread to open the camera, then runs what it posted and the
     * ready timer.
     */
    public static void awaitOpen(CameraFragment<?, ?> fragment) throws InterruptedException {
        // Reads the private field mCameraThread. A null thread leaves nothing to wait for, and
        // only the main looper is run.
        Thread thread = ReflectionHelpers.getField(fragment, "mCameraThread");
        if (thread != null) {
            // Waits at most 5 seconds and does not fail on timeout; a thread still running
            // afterwards is left for the assertions to catch.
            thread.join(5000);
        }
        // Advances the main looper's clock by 300 ms, running what the thread posted and any timer
        // due within that time.
        idle(300);
    }

    public static void idle(long millis) {
        // Advances the paused main looper's clock by millis and runs each task due by then; 0 runs
        // only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Delivers the preview surface to whichever preview view the layout holds.
     */
    public static void deliverSurface(PreviewFrameLayout layout) {
        SurfaceView surfaceView = layout.getSurfaceView();
        if (surfaceView != null) {
            // The shadow's holder keeps the callbacks the view registered. They are called
            // directly, with a holder that carries a real Surface.
            ShadowSurfaceView.FakeSurfaceHolder fake = ((ShadowSurfaceView) shadowOf(surfaceView)).getFakeSurfaceHolder();
            SurfaceHolder holder = new HostSurfaceHolder(fake);
            for (SurfaceHolder.Callback callback : fake.getCallbacks()) {
                callback.surfaceCreated(holder);
                // Each callback gets surfaceCreated and then surfaceChanged with RGBA_8888 at
                // WIDTH x HEIGHT.
                callback.surfaceChanged(holder, PixelFormat.RGBA_8888, WIDTH, HEIGHT);
            }
        }
        // A plain TextureView takes precedence over the GL one, and only that one view's listener
        // is called.
        TextureView textureView = layout.getTextureView() != null ? layout.getTextureView() : layout.getGLTextureView();
        if (textureView != null) {
            // The view must already hold a surface texture listener, which is called directly at
            // the screen size.
            textureView.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), WIDTH, HEIGHT);
        }
        // idle(0) runs what the callbacks posted without moving the clock.
        idle(0);
    }

    public static ShadowCamera camera() {
        // Returns the shadow of whichever camera the CameraManager singleton holds now. This only
        // works after the fragment has opened a camera.
        return shadowOf(CameraManager.getInstance().getCamera());
    }

    /**
     * The cameras of the device stand-in (robolectric.properties names it): a capture hands the
     * JPEG callback the last frame the camera was given, as a JPEG with no EXIF of its own, and
     * the camera keeps its mounting angle whatever display orientation it is given.
     */
    @Implements(Camera.class)
    public static class HostCamera extends ShadowCamera {
        @RealObject
        private Camera realCamera;
        /**
         * Last frame passed to invokePreviewCallback. It stays null until one arrives, which sends
         * takePicture down the default path.
         */
        private byte[] frame;

        @Override
        public void invokePreviewCallback(byte[] data) {
            // The frame is stored before forwarding, so a capture requested from inside the
            // callback already sees it.
            frame = data;
            super.invokePreviewCallback(data);
        }

        @Implementation
        @Override
        protected void setDisplayOrientation(int degrees) {
            // The shadow keeps the camera id in a private field, which is read here by reflection.
            int id = ReflectionHelpers.getField(this, "id");
            Camera.CameraInfo mounted = new Camera.CameraInfo();
            // The mounted info is copied before super runs, and re-registering that copy
            // afterwards restores it whatever super changed. Swapping the order would store the
            // changed info.
            Camera.getCameraInfo(id, mounted);
            super.setDisplayOrientation(degrees);
            ShadowCamera.addCameraInfo(id, mounted);
        }

        @Implementation
        @Override
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            // Without a stored frame or a JPEG callback, the default capture runs unchanged.
            if (frame == null || jpeg == null) {
                super.takePicture(shutter, raw, jpeg);
                return;
            }
            // super still runs the shutter and raw callbacks but gets no JPEG callback, so the
            // JPEG is delivered only once, from here.
            super.takePicture(shutter, raw, null);
            // The frame is read at the current preview size, so it must hold at least width ×
            // height × 3/2 bytes (460800 for 640x480).
            Camera.Size size = getParameters().getPreviewSize();
            jpeg.onPictureTaken(encodeJpeg(frame, size.width, size.height), realCamera);
        }

        /**
         * Reads the NV21 frame as width × height luma bytes followed by one V,U byte pair per 2×2
         * block of pixels. Channel values are computed scaled by 256 in integers, and clamp shifts
         * them back.
         */
        private static byte[] encodeJpeg(byte[] nv21, int width, int height) {
            BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            for (int j = 0; j < height; j++) {
                for (int i = 0; i < width; i++) {
                    int y = 298 * ((nv21[j * width + i] & 0xff) - 16) + 128;
                    // For pixel (3, 5) at 640 by 480, uv = 307200 + 2 × 640 + 2 = 308482; i & ~1
                    // picks the even column of the pair.
                    int uv = width * height + (j >> 1) * width + (i & ~1);
                    // In each pair V comes first and U second, both centred at 128, so a chroma
                    // byte of 128 adds no colour.
                    int v = (nv21[uv] & 0xff) - 128, u = (nv21[uv + 1] & 0xff) - 128;
                    image.setRGB(i, j, clamp(y + 409 * v) << 16 | clamp(y - 100 * u - 208 * v) << 8 | clamp(y + 516 * u));
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                ImageIO.write(image, "jpg", out);
            } catch (IOException e) {
                // Wraps the IOException unchecked so the method needs no throws clause.
                throw new UncheckedIOException(e);
            }
            return out.toByteArray();
        }

        private static int clamp(int value) {
            // Drops the 8 fraction bits, then limits the result to 0..255. A luma byte of 235
            // gives (298 × 219 + 128) >> 8 = 255, and a byte of 255 gives 278, clamped to 255.
            return Math.max(0, Math.min(255, value >> 8));
        }
    }

    /**
     * The holder of a SurfaceView that has its surface, as Android hands it to the callbacks.
     */
    private static final class HostSurfaceHolder implements SurfaceHolder {
        /**
         * The shadow's holder, used only for adding and removing callbacks.
         */
        private final SurfaceHolder holder;
        /**
         * Each holder makes its own Surface and adds it to surfaces in the constructor, so finish
         * releases it.
         */
        private final Surface surface = new Surface(new SurfaceTexture(0));

        HostSurfaceHolder(SurfaceHolder holder) {
            this.holder = holder;
            surfaces.add(surface);
        }

        @Override public Surface getSurface() { return surface; }
        @Override public void addCallback(Callback callback) { holder.addCallback(callback); }
        @Override public void removeCallback(Callback callback) { holder.removeCallback(callback); }
        /**
         * isCreating is always false, the size and format setters do nothing, and lockCanvas
         * returns null, so this holder offers no drawing.
         */
        @Override public boolean isCreating() { return false; }
        @Override public void setType(int type) { }
        @Override public void setFixedSize(int width, int height) { }
        @Override public void setSizeFromLayout() { }
        @Override public void setFormat(int format) { }
        @Override public void setKeepScreenOn(boolean screenOn) { }
        @Override public android.graphics.Canvas lockCanvas() { return null; }
        @Override public android.graphics.Canvas lockCanvas(android.graphics.Rect dirty) { return null; }
        @Override public void unlockCanvasAndPost(android.graphics.Canvas canvas) { }
        /**
         * Returns a new WIDTH x HEIGHT Rect on every call, matching the size given to
         * surfaceChanged.
         */
        @Override public android.graphics.Rect getSurfaceFrame() { return new android.graphics.Rect(0, 0, WIDTH, HEIGHT); }
    }
}
