/*
 * Builds the camera screen on FilterVideoFragment. The init hooks return a fresh model, a config
 * that names this layout's views and drawables and the current flash mode, an empty EffectParam,
 * the video folder and a recorder callback. onViewCreated ties each button to an inherited action.
 * Results come back through onCameraPictureTaken, the screenshot listener and the recorder
 * callback, which write or remember files in the app's files folder. The flash index is shared by
 * the config and the flash button, and lastVideo is filled by the callback for getLastVideo.
 */
package com.renvozo.camera.example;

import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renvozo.camera.mediaRecorder.core.MediaRecorderProcess;
import com.renvozo.camera.mediaRecorder.core.RecorderCallback;
import com.renvozo.camera.mediaRecorder.filter.FilterVideoConfig;
import com.renvozo.camera.mediaRecorder.filter.FilterVideoFragment;
import com.renvozo.camera.mediaRecorder.filter.FilterVideoModel;
import com.renvozo.camera.model.ScreenShotListener;
import com.renvozo.camera.ui.FaceView;
import com.renvozo.realtime.param.EffectParam;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The app's camera: preview with the filter engine, photos, screenshots, camera switch, flash and
 * video recording, each from its button. Photos, screenshots and videos go to the app's files
 * folder.
 */
public class ExampleFragment extends FilterVideoFragment<FilterVideoModel, FilterVideoConfig> {
    private static final String TAG = "ExampleFragment";
    /**
     * The flash button walks this list in order, off, auto, on, torch, and then wraps back to off.
     */
    private static final String[] FLASH_MODES = { Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_AUTO,
            Camera.Parameters.FLASH_MODE_ON, Camera.Parameters.FLASH_MODE_TORCH };

    /**
     * Index into FLASH_MODES. It is 0 (off) on a new fragment, so the config starts with flash off
     * until the button is pressed.
     */
    private int flash;
    private File lastVideo;

    @Override
    protected FilterVideoModel initFilterVideoCameraModel() {
        return new FilterVideoModel();
    }

    @Override
    protected FilterVideoConfig initFilterVideoCameraConfig() {
        FilterVideoConfig config = new FilterVideoConfig();
        config.mPreviewFrameLayoutResId = R.id.preview_frame;
        config.mFaceLayoutResId = R.id.face_view;
        config.mCameraFocusDrableIds = new int[] { R.drawable.focus_start, R.drawable.focus_success, R.drawable.focus_fail };
        config.mCameraFaceDrableIds = new int[] { R.drawable.face_normal, R.drawable.face_success, 0 };
        // The config takes whichever mode flash points at when it is built, for example off on a
        // first start.
        config.mFlashMode = FLASH_MODES[flash];
        return config;
    }

    @Override
    public EffectParam initEffectParam() {
        return new EffectParam();
    }

    @Override
    protected File getSaveVideoDir() {
        // Videos get their own subfolder of the files folder, apart from the photos and
        // screenshots at its top.
        return new File(getActivity().getFilesDir(), "videos");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_example, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((FaceView) view.findViewById(R.id.face_view)).initFaceDrawable(mCameraConfig.mCameraFaceDrableIds[0],
                mCameraConfig.mCameraFaceDrableIds[1]);
        view.findViewById(R.id.take_picture).setOnClickListener(v -> takePicture(true));
        // The original and the filtered bitmap are saved under fixed names, so each new screenshot
        // overwrites the previous pair.
        view.findViewById(R.id.screenshot).setOnClickListener(v -> takePictureByScreenShot(new ScreenShotListener() {
            public void onSucessOri(Bitmap oriBmp) {
                savePng(oriBmp, "screenshot_original.png");
            }

            public void onSucessFilter(Bitmap filterBmp) {
                savePng(filterBmp, "screenshot_filtered.png");
            }
        }));
        view.findViewById(R.id.switch_camera).setOnClickListener(v -> switchCamera());
        view.findViewById(R.id.flash).setOnClickListener(v -> {
            // Worked example: from torch (3) the next press gives (3 + 1) % 4 = 0, which is off
            // again.
            flash = (flash + 1) % FLASH_MODES.length;
            switchFlash(FLASH_MODES[flash]);
        });
        view.findViewById(R.id.record_start).setOnClickListener(v -> startMediaRecorder());
        // Both calls, in this order, end a video. The tests then expect getLastVideo to name the
        // file and isAllTaskFinish to be true.
        view.findViewById(R.id.record_stop).setOnClickListener(v -> {
            stopMediaRecorder();
            finishMediaRecord();
        });
    }

    /**
     * Writes the JPEG and its EXIF orientation to the files folder.
     */
    @Override
    protected void onCameraPictureTaken(byte[] jpeg, int exifOrientation, int rotation) {
        // The millisecond timestamp keeps photos apart; two shots in the same millisecond would
        // get the same name and the later one would replace the earlier.
        File file = new File(getActivity().getFilesDir(), "picture_" + System.currentTimeMillis() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(jpeg);
        } catch (IOException e) {
            Log.e(TAG, "picture not saved", e);
            // A failed write returns before the EXIF step, so any partly written file is left with
            // no orientation tag.
            return;
        }
        // The orientation is added in a second pass over the saved file. If that pass fails, the
        // JPEG is kept and only a warning is logged.
        try {
            ExifInterface exif = new ExifInterface(file.getPath());
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(exifOrientation));
            exif.saveAttributes();
        } catch (IOException e) {
            Log.w(TAG, "no EXIF written to " + file + ": " + e.getMessage());
        }
    }

    private void savePng(Bitmap bitmap, String name) {
        try (FileOutputStream out = new FileOutputStream(new File(getActivity().getFilesDir(), name))) {
            // PNG is lossless, so the quality value 100 has no effect here.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            Log.e(TAG, name + " not saved", e);
        }
    }

    /**
     * Null until the recorder callback reports a file; after that it is the most recently reported
     * one.
     */
    public File getLastVideo() {
        return lastVideo;
    }

    @Override
    protected RecorderCallback initRecorderCallback() {
        return new RecorderCallback() {
            // Each report replaces the previous file, so only the latest video is remembered.
            @Override public void updateRecorderFile(File file) { lastVideo = file; }
            @Override public void ndkStartRecorder() { Log.i(TAG, "recording"); }
            @Override public void updatRecorderedTime(long time) { }
            @Override public void onAudioOrVideoError(MediaRecorderProcess.RecorderError state) { Log.i(TAG, "check: " + state); }
            @Override public void onMediaRecorderComplete(boolean finish) { Log.i(TAG, "video complete: " + finish); }
            @Override public void recorderError(int e) { Log.e(TAG, "recorder error " + e); }
        };
    }
}
