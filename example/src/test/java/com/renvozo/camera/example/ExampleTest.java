/*
 * Checks each button of the example end to end. Every test launches a new host on the classpath
 * picture in setUp and finishes it in tearDown, so no test starts from another test's camera or
 * event subscription. A test presses buttons through the host and then checks the files written to
 * the activity's files folder or the camera state read back from the parameters and the fragment.
 */
package com.renvozo.camera.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;

import com.renvozo.camera.CameraManager;
import com.renvozo.camera.CameraTestHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Each of the example's buttons does what it is for when pressed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExampleTest {
    private ExampleHost host;

    @Before
    public void setUp() throws Exception {
        host = ExampleHost.launch(getClass().getResourceAsStream("/preview.png"));
    }

    @After
    public void tearDown() {
        host.finish();
    }

    private File file(String name) {
        return new File(host.activity.getFilesDir(), name);
    }

    @Test
    public void startsTheBackCameraPreview() {
        // After launch the back camera is idle, with a 3840x2160 picture size and a 1280x720
        // preview size.
        assertTrue(host.report().startsWith("camera: back, IDLE\npicture size: 3840x2160\npreview size: 1280x720"));
    }

    @Test
    public void photoButtonSavesAPicture() throws Exception {
        host.press("take_picture");

        File[] files = host.activity.getFilesDir().listFiles((dir, name) -> name.startsWith("picture_"));
        // Exactly one photo is expected from one press.
        assertEquals(1, files.length);
        byte[] jpeg = Files.readAllBytes(files[0].toPath());
        Bitmap photo = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        // The saved photo has the preview's 1280x720 size, not the 3840x2160 picture size shown at
        // launch.
        assertEquals(1280, photo.getWidth());
        assertEquals(720, photo.getHeight());
        // The back camera on an upright device, with no per-device image rotation.
        assertEquals(ExifInterface.ORIENTATION_NORMAL,
                new ExifInterface(files[0].getPath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));
    }

    @Test
    public void shotButtonSavesBothScreenshots() throws Exception {
        host.press("screenshot");

        // File.length is 0 for a missing file, so this also checks that each screenshot exists.
        assertTrue(file("screenshot_original.png").length() > 0);
        assertTrue(file("screenshot_filtered.png").length() > 0);
    }

    @Test
    public void switchAndFlashButtonsChangeTheCamera() throws Exception {
        host.press("flash");
        // One press moves the flash index from 0 (off) to 1 (auto).
        assertEquals("auto", CameraManager.getInstance().getCamera().getParameters().getFlashMode());

        host.press("switch_camera");
        assertTrue(host.fragment.isFrontCameraOpen());
        assertTrue(CameraTestHost.camera().isPreviewing());

        host.press("take_picture");
        // A photo is still saved after the switch to the front camera.
        assertEquals(1, host.activity.getFilesDir().listFiles((dir, name) -> name.startsWith("picture_")).length);
    }

    @Test
    public void recordButtonsRecordAVideo() throws Exception {
        host.press("record_start");
        host.press("record_stop");

        // ISO_8859_1 maps every byte to one char, so the video's binary bytes can be searched as
        // text.
        String video = new String(Files.readAllBytes(host.fragment.getLastVideo().toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(video.contains("\nframe "));
        // After stop and finish, the fragment reports all its tasks as finished.
        assertTrue(host.fragment.isAllTaskFinish());
    }
}
