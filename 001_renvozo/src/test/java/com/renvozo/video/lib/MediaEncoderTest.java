/*
 * Robolectric tests of MediaEncoder's cut, concat and remove-sound tools, run on short files made
 * by MediaRecorder and read back with RecordingFile. record builds a fresh recorder and writes
 * three 2-byte frames at 0, 500 and 1000 ms, each with 10 audio samples, then returns the file.
 * Each tool's output is then checked for frame count, timestamps, byte sizes or the saved first
 * picture.
 */
package com.renvozo.video.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.renvozo.video.lib.player.MediaEncoder;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;

/**
 * The encoder's editing tools on recordings of the native stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaEncoderTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void tearDown() {
        // The recorder is also destroyed before each recording, so none carries over between
        // recordings or tests.
        MediaRecorder.destoryInstance();
    }

    /**
     * Records three frames at 0, 500 and 1000 ms, each with 10 audio samples.
     */
    private File record() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MediaRecorder.destoryInstance();
        MediaRecorder recorder = MediaRecorder.getInstance(44100, new MediaRecorderParameter(), null);
        recorder.setSaveVideoDir(folder.newFolder());
        assertTrue(recorder.startRecording());
        for (int i = 0; i < 3; i++) {
            // Frame i holds bytes {i, 9} with timestamp i*500 ms, so each frame's content and time
            // can be told apart later.
            assertTrue(recorder.processVideoData(new byte[] { (byte) i, 9 }, i * 500L, new short[10], 10));
        }
        recorder.finishRecording();
        return recorder.getMp4File();
    }

    @Test
    public void cutKeepsTheFramesInTheRangeFromZero() throws Exception {
        File out = new File(folder.getRoot(), "cut.mp4");

        // The cut from 0.4 to 1.1 s keeps the frames at 500 and 1000 ms and moves them back by 400
        // ms, to 100 and 600.
        assertTrue(MediaEncoder.cutFile(record().getPath(), 0.4f, 1.1f, out.getPath()));

        RecordingFile cut = new RecordingFile(out);
        assertEquals(2, cut.frames.size());
        assertEquals(100, cut.frames.get(0)[0]);
        assertEquals(600, cut.frames.get(1)[0]);
        // A source path that does not exist makes cutFile return false.
        assertFalse(MediaEncoder.cutFile(new File(folder.getRoot(), "none").getPath(), 0f, 1f, out.getPath()));
    }

    @Test
    public void concatJoinsFilesOneAfterAnotherAndSavesTheFirstPicture() throws Exception {
        String first = record().getPath();
        String second = record().getPath();
        File out = new File(folder.getRoot(), "joined.mp4");
        File picture = new File(folder.getRoot(), "first.nv21");

        assertTrue(MediaEncoder.concatFile2(new String[] { first, second }, picture.getPath(), out.getPath()));

        RecordingFile joined = new RecordingFile(out);
        assertEquals(6, joined.frames.size());
        // The second file follows the first file's last timestamp, 1000, plus 1: its frames at 0
        // and 1000 become 1001 and 2001.
        assertEquals(1001, joined.frames.get(3)[0]);
        assertEquals(2001, joined.frames.get(5)[0]);
        // The saved picture is the first file's first frame, {0, 9}.
        assertArrayEquals(new byte[] { 0, 9 }, Files.readAllBytes(picture.toPath()));
    }

    @Test
    public void removeSoundKeepsThePictures() throws Exception {
        File out = new File(folder.getRoot(), "silent.mp4");

        assertTrue(MediaEncoder.removeMP4Sound(record().getPath(), out.getPath()));

        RecordingFile silent = new RecordingFile(out);
        assertEquals(3, silent.frames.size());
        // Removing the sound leaves 0 audio samples but keeps each frame's 2 video bytes and its
        // timestamp.
        assertEquals(0, silent.frames.get(2)[2]);
        assertEquals(2, silent.frames.get(2)[1]);
        assertEquals(500, silent.frames.get(1)[0]);
    }
}
