/*
 * Runs the example activity under Robolectric and plays the device around it. The constructor
 * decodes the picture, registers the cameras, mounts storage and sets up the microphone. It
 * subscribes to the event bus, builds the activity, waits for the fragment's camera to open, hands
 * over the preview surface and feeds the first frames. press clicks a button, answers autofocus if
 * the camera is focusing, waits for the camera and feeds frames again. report and screenshot only
 * read state. finish must be called last: it unsubscribes and tears the activity down.
 */
package com.renvozo.camera.example;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.os.Environment;
import android.view.View;

import com.renvozo.camera.CameraManager;
import com.renvozo.camera.CameraManager.CameraState;
import com.renvozo.camera.CameraTestHost;
import com.renvozo.camera.event.RequestLayoutCameraPreviewEvent;
import com.renvozo.camera.ui.PreviewFrameLayout;

import de.greenrobot.event.EventBus;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The host's part for the example, and no more: a back and a front camera on the device stand-in
 * that answer focus requests, the preview surface delivered as Android delivers it, preview
 * frames made from a picture, a microphone that hears a sound, and a look at the screen. The
 * buttons are the user's part: press() clicks one by its id name.
 */
public final class ExampleHost {
    public final ExampleActivity activity;
    public final ExampleFragment fragment;
    private final ActivityController<ExampleActivity> controller;
    private final Bitmap picture;
    /**
     * Aspect from the latest RequestLayoutCameraPreviewEvent; it stays 0 until such an event
     * arrives.
     */
    private float aspect;

    private ExampleHost(InputStream image) throws Exception {
        picture = BitmapFactory.decodeStream(image);
        CameraTestHost.registerCameras();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        CameraTestHost.microphone(() -> 3000);
        // Subscribing before the activity is built lets an aspect event posted during setup reach
        // onEvent.
        EventBus.getDefault().register(this);
        controller = Robolectric.buildActivity(ExampleActivity.class).setup();
        activity = controller.get();
        // Found by the container id that ExampleActivity adds it to.
        fragment = (ExampleFragment) activity.getFragmentManager().findFragmentById(R.id.container);
        // The camera has to be open before the preview surface is delivered and before any frame
        // is fed.
        CameraTestHost.awaitOpen(fragment);
        CameraTestHost.deliverSurface((PreviewFrameLayout) activity.findViewById(R.id.preview_frame));
        feed(3);
    }

    public static ExampleHost launch(InputStream image) throws Exception {
        return new ExampleHost(image);
    }

    public void onEvent(RequestLayoutCameraPreviewEvent event) {
        aspect = event.getAspectRatio();
    }

    /**
     * Gives the camera the picture as preview frames, at the camera's frame rate.
     */
    public void feed(int frames) throws InterruptedException {
        for (int i = 0; i < frames; i++) {
            // Each frame waits 45 ms first, so the three frames of a press take at least 135 ms.
            Thread.sleep(45);
            // The size is read for every frame, so after a camera switch the frames follow the new
            // camera's preview size.
            Camera.Size size = CameraManager.getInstance().getPreviewSize();
            CameraTestHost.camera().invokePreviewCallback(nv21(Bitmap.createScaledBitmap(picture, size.width, size.height, true)));
            CameraTestHost.idle(0);
        }
    }

    private static byte[] nv21(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] argb = new int[width * height];
        bitmap.getPixels(argb, 0, width, 0, 0, width, height);
        // NV21 layout: a full Y plane followed by interleaved V/U pairs at half resolution in both
        // directions. For 1280x720 that is 921600 Y bytes plus 460800 VU bytes, 1382400 in all.
        byte[] nv21 = new byte[width * height * 3 / 2];
        for (int j = 0; j < height; j++) {
            for (int i = 0; i < width; i++) {
                int c = argb[j * width + i];
                int r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
                // Integer BT.601 luma in the 16 to 235 range. White gives ((66 + 129 + 25) * 255 +
                // 128) >> 8 = 219, plus 16 = 235; black gives 0 + 16 = 16.
                nv21[j * width + i] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                // Each 2x2 block takes its chroma from the top-left pixel only, with no averaging.
                if ((j & 1) == 0 && (i & 1) == 0) {
                    // Each chroma row holds width bytes, that is width / 2 VU pairs, and i is even
                    // here, so the pair sits at i and i + 1.
                    int uv = width * height + (j >> 1) * width + i;
                    // V comes before U, as NV21 orders them. For any gray, 112 - 94 - 18 = 0, so V
                    // = (128 >> 8) + 128 = 128, and U works out to 128 the same way.
                    nv21[uv] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                    nv21[uv + 1] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                }
            }
        }
        return nv21;
    }

    /**
     * The user presses the button with this id name; the host then answers as the device would.
     */
    public void press(String name) throws Exception {
        // getIdentifier returns 0 for an unknown name, which skips the view lookup and falls
        // through to the exception.
        int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
        View button = id == 0 ? null : activity.findViewById(id);
        if (button == null) {
            throw new IllegalArgumentException("no button " + name);
        }
        button.performClick();
        // If the click started a focus, it is answered as a successful autofocus, the way a device
        // would reply.
        if (fragment.getCameraModel().getCameraState() == CameraState.FOCUSING) {
            CameraTestHost.camera().invokeAutoFocusCallback(true, CameraManager.getInstance().getCamera());
        }
        CameraTestHost.idle(300);
        // Awaited after every press, so a press that reopens the camera, such as switch_camera,
        // has finished before frames are fed.
        CameraTestHost.awaitOpen(fragment);
        // New frames follow the press, so later screenshots and reports see the current camera.
        feed(3);
    }

    /**
     * What the app shows: which camera in which state, the chosen sizes and the preview aspect.
     */
    public String report() {
        // Parameters are read fresh on each call, so the report follows camera switches and flash
        // changes.
        Camera.Parameters params = CameraManager.getInstance().getCamera().getParameters();
        return "camera: " + (fragment.isFrontCameraOpen() ? "front" : "back") + ", "
                + fragment.getCameraModel().getCameraState() + "\n"
                + "picture size: " + params.get("picture-size") + "\n"
                + "preview size: " + params.get("preview-size") + "\n"
                + "preview aspect (height / width): " + aspect + "\n"
                + "flash: " + params.getFlashMode() + "\n";
    }

    /**
     * Saves what the window shows as a PNG.
     */
    public void screenshot(File png) throws IOException {
        View window = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // Creates the target folder when the path names one that does not exist yet, such as the
        // launcher's default.
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    public void finish() {
        // The default bus outlives this host, so without unsubscribing it would keep delivering
        // events here after finish.
        EventBus.getDefault().unregister(this);
        // Drives the activity through the usual teardown order, pause, stop, destroy.
        controller.pause().stop().destroy();
    }
}
