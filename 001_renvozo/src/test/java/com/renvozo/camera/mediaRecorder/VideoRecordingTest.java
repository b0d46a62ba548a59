/*
 * Robolectric tests that record the camera preview with microphone audio through AppVideoFragment,
 * then read the written file back with RecordingFile. The microphone gives a constant sample the
 * test can change, and record feeds preview frames 45 ms apart between a start and a stop. Checks
 * cover the callback events, frame timing, audio chunking, the init and compress settings, task
 * tracking and replacement of an unusable save folder. Static switches such as
 * AudioSoftwarePoller.sampleRate and FilterVideoConfig.isNeedCheckAudioPermission are put back
 * after each test.
 */
package com.renvozo.camera.mediaRecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.renvozo.camera.CameraManager;
import com.renvozo.camera.CameraSize;
import com.renvozo.camera.CameraTestHost;
import com.renvozo.camera.app.AppFilterFragment;
import com.renvozo.camera.app.AppVideoFragment;
import com.renvozo.camera.mediaRecorder.core.AudioSoftwarePoller;
import com.renvozo.camera.mediaRecorder.core.MediaRecorderProcess.RecorderError;
import com.renvozo.camera.mediaRecorder.filter.FilterVideoConfig;
import com.renvozo.video.lib.RecordingFile;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Recording the preview with microphone audio through FilterVideoFragment, as an app does.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoRecordingTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final CameraTestHost host = new CameraTestHost();
    private AppVideoFragment fragment;
    /**
     * Volatile so that a value the test writes is seen by any other thread that reads it through
     * the microphone supplier.
     */
    private volatile short sample = 1000;

    @Before
    public void setUp() throws Exception {
        CameraTestHost.registerCameras();
        // External storage is marked mounted before the fragment is built.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        CameraTestHost.microphone(() -> sample);
        fragment = new AppVideoFragment(folder.newFolder());
    }

    @After
    public void tearDown() {
        host.finish();
        // These are static, so without this reset a changed value would carry into the next test.
        AudioSoftwarePoller.sampleRate = 44100;
        FilterVideoConfig.isNeedCheckAudioPermission = true;
    }

    private void start() throws InterruptedException {
        host.start(fragment);
        // Gives the recorder 100 ms to get ready after start before frames are sent.
        Thread.sleep(100);
    }

    private static byte[] frame(int fill) {
        byte[] frame = new byte[1280 * 720 * 3 / 2];
        Arrays.fill(frame, (byte) fill);
        return frame;
    }

    /**
     * Records the given frames at the frame interval and stops.
     */
    private void record(byte[]... frames) throws InterruptedException {
        fragment.startMediaRecorder();
        for (byte[] frame : frames) {
            // With a 45 ms gap before each frame, the third frame of a recording is at least 90 ms
            // in, which the timing check relies on.
            Thread.sleep(45);
            CameraTestHost.camera().invokePreviewCallback(frame);
        }
        fragment.stopMediaRecorder();
        // Runs whatever is still queued on the main looper so the stop callbacks have arrived
        // before the events are read.
        CameraTestHost.idle(0);
    }

    @Test
    public void recordsFramesWithAudioIntoTheSaveFolder() throws Exception {
        start();
        // The recorder takes the first range that reaches its 24 fps.
        assertEquals("24000,24000", CameraManager.getInstance().getCamera().getParameters().get("preview-fps-range"));

        record(frame(100), frame(100), frame(100));

        // A good recording gives exactly RecorderError.NORMAL followed by "started".
        assertEquals(Arrays.asList(RecorderError.NORMAL, "started"), fragment.events);
        RecordingFile file = new RecordingFile(fragment.recorded);
        assertEquals(3, file.frames.size());
        // The audio stored with a frame is a positive whole number of 1024-sample blocks.
        assertTrue(file.frames.get(0)[2] > 0 && file.frames.get(0)[2] % 1024 == 0);
        assertTrue(file.frames.get(2)[0] >= 90);
        // 1280x720 frames in format 17, the NV21 constant, at 24 fps, with 44100 Hz audio.
        assertEquals("1280 720 17 24 1 44100", file.setting("init"));
        assertTrue(fragment.getVideoSavePath().equals(fragment.recorded.getParent()));

        // Samples past the whole audio frames read wait for the next video frame.
        fragment.startMediaRecorder();
        Thread.sleep(45);
        CameraTestHost.camera().invokePreviewCallback(frame(100));
        // The poller is private to the fragment, so it is read by reflection.
        AudioSoftwarePoller poller = ReflectionHelpers.getField(fragment, "audioPoller");
        // Polling stops and the 50 ms sleep lets it settle, so the indexes set next are not
        // overwritten.
        poller.stopPolling();
        Thread.sleep(50);
        poller.pollTask.readIndex = 0;
        // 1500 samples are waiting, so one 1024 block is taken with the next frame and 476 are
        // left for a later one.
        poller.pollTask.writeIndex = 1500;
        Thread.sleep(45);
        CameraTestHost.camera().invokePreviewCallback(frame(100));
        assertEquals(1024, poller.pollTask.readIndex);
        fragment.stopMediaRecorder();
    }

    @Test
    public void silenceOrAFailedMicrophoneIsAnAudioErrorAndABlankFrameAVideoError() throws Exception {
        // A constant sample of 0 is silence, which ends with ERROR_TYPE_AUDIO and no "started".
        sample = 0;
        start();
        record(frame(100));
        assertEquals(Arrays.asList(RecorderError.NORMAL, RecorderError.ERROR_TYPE_AUDIO), fragment.events);
        fragment.events.clear();

        // An all-zero frame gives ERROR_TYPE_VIDEO alone, without NORMAL.
        record(frame(0));
        assertEquals(Arrays.asList(RecorderError.ERROR_TYPE_VIDEO), fragment.events);
        host.finish();

        // With the video config's check off, silence is recorded.
        FilterVideoConfig.isNeedCheckAudioPermission = false;
        fragment = new AppVideoFragment(folder.newFolder());
        start();
        record(frame(100));
        assertEquals(Arrays.asList(RecorderError.NORMAL, "started"), fragment.events);
        host.finish();
        FilterVideoConfig.isNeedCheckAudioPermission = true;

        // With a sample rate of 1 the same loud microphone still ends in ERROR_TYPE_AUDIO.
        AudioSoftwarePoller.sampleRate = 1;
        sample = 1000;
        fragment = new AppVideoFragment(folder.newFolder());
        start();
        record(frame(100));
        assertEquals(Arrays.asList(RecorderError.ERROR_TYPE_AUDIO), fragment.events);
        host.finish();
        AudioSoftwarePoller.sampleRate = 44100;

        // So is a microphone whose reads give nothing.
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInDirectBuffer(ByteBuffer buffer, int sizeInBytes, boolean isBlocking) {
                return 0;
            }
        });
        fragment = new AppVideoFragment(folder.newFolder());
        start();
        record(frame(100));
        assertEquals(Arrays.asList(RecorderError.ERROR_TYPE_AUDIO), fragment.events);
    }

    /**
     * Finishes the current host first so the new fragment opens the cameras fresh, then records
     * with no frames and returns only the compress line.
     */
    private String compressFor(AppVideoFragment app) throws Exception {
        host.finish();
        fragment = app;
        start();
        record();
        return new RecordingFile(fragment.recorded).setting("compress");
    }

    @Test
    public void cropFollowsTheConfig() throws Exception {
        // Whole 1280x720 frame, turned by the back camera's 90 degrees.
        assertEquals("1280 720 0 0 1280 720 90 0 720 1280", compressFor(fragment));

        AppVideoFragment square = new AppVideoFragment(folder.newFolder());
        square.config.isCropVideoToSquare = true;
        // The square crop takes the short side, 720x720, which the turn leaves unchanged.
        assertEquals("1280 720 0 0 720 720 90 0 720 720", compressFor(square));

        AppVideoFragment custom = new AppVideoFragment(folder.newFolder());
        custom.cropArea = new int[] { 10, 20, 300, 400 };
        // A custom 300x400 crop at 10,20 is used as given and comes out 400x300 after the turn.
        assertEquals("1280 720 10 20 300 400 90 0 400 300", compressFor(custom));

        // A 4:3 picture gives a 640x480 preview, cut to the 9:16 screen.
        AppVideoFragment screen = new AppVideoFragment(folder.newFolder());
        screen.config.isVideoCropByScreenRatio = true;
        screen.config.mCameraProcess = new AppFilterFragment.PictureSizeProcess(new CameraSize(4000, 3000));
        // The 9:16 ratio keeps 640*9/16 = 360 rows, centred at (480-360)/2 = 60.
        assertEquals("640 480 0 60 640 360 90 0 360 640", compressFor(screen));
    }

    @Test
    public void tasksAreTrackedUntilTheRecordingIsFinished() throws Exception {
        start();
        record(frame(100));
        record(frame(100));
        // Tasks stay open across several recordings until finishMediaRecord is called.
        assertFalse(fragment.isAllTaskFinish());

        fragment.finishMediaRecord();
        CameraTestHost.idle(0);

        assertTrue(fragment.isAllTaskFinish());
        // Finishing ends with a "complete true" event.
        assertEquals("complete true", fragment.events.get(fragment.events.size() - 1));
    }

    @Test
    public void unusableSaveFolderIsReplaced() throws Exception {
        // A plain file given as the first save folder makes the first recording report error -250
        // and removes that file.
        File blocked = folder.newFile("blocked");
        File replacement = folder.newFolder("replacement");
        fragment = new AppVideoFragment(blocked, replacement);
        start();

        record(frame(100));
        assertTrue(fragment.events.contains("error -250"));
        assertFalse(blocked.exists());

        // The second recording goes to the next folder and holds its single frame.
        record(frame(100));
        assertEquals(replacement, fragment.recorded.getParentFile());
        assertEquals(1, new RecordingFile(fragment.recorded).frames.size());
    }
}
