/*
 * AppVideoFragment is the concrete FilterVideoFragment the recording tests run. It uses one shared
 * FilterVideoConfig with focus before capture off, hands out save folders in the order they were
 * given, returns a crop area a test may set, and ignores still pictures. Its recorder callback
 * stores the last recorded file and appends "started", error codes, completion flags and
 * RecorderError values to events in arrival order.
 */
package com.renvozo.camera.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renvozo.camera.CameraTestHost;
import com.renvozo.camera.mediaRecorder.core.MediaRecorderProcess;
import com.renvozo.camera.mediaRecorder.core.RecorderCallback;
import com.renvozo.camera.mediaRecorder.filter.FilterVideoConfig;
import com.renvozo.camera.mediaRecorder.filter.FilterVideoFragment;
import com.renvozo.camera.mediaRecorder.filter.FilterVideoModel;
import com.renvozo.realtime.param.EffectParam;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's concrete recording fragment in 001's tests: it records what the recorder tells it.
 */
public class AppVideoFragment extends FilterVideoFragment<FilterVideoModel, FilterVideoConfig> {
    public static final int PREVIEW_ID = 0x0f000004;

    public final FilterVideoConfig config = new FilterVideoConfig();
    public final List<File> saveDirs = new ArrayList<File>();
    public final List<Object> events = new ArrayList<Object>();
    /**
     * Null unless a test sets it, and getVideoCropArea returns it unchanged.
     */
    public int[] cropArea;
    public File recorded;

    /**
     * At least one folder is needed, since getSaveVideoDir reads the first entry and would throw
     * on an empty list.
     */
    public AppVideoFragment(File... saveDirs) {
        config.mPreviewFrameLayoutResId = PREVIEW_ID;
        config.isNeedAutoFocusBeforeTakePicture = false;
        config.mCameraProcess = new AppFilterFragment.PictureSizeProcess(null);
        for (File dir : saveDirs) {
            this.saveDirs.add(dir);
        }
    }

    @Override
    protected FilterVideoModel initFilterVideoCameraModel() {
        return new FilterVideoModel();
    }

    @Override
    protected FilterVideoConfig initFilterVideoCameraConfig() {
        return config;
    }

    @Override
    protected void onCameraPictureTaken(byte[] byteArray, int orientation, int rotation) {
    }

    @Override
    protected RecorderCallback initRecorderCallback() {
        return new Callback();
    }

    /**
     * Each call hands out the next folder it was given; the last one stays.
     */
    @Override
    protected File getSaveVideoDir() {
        // For folders [a, b] the first call returns a and leaves [b], and every later call returns
        // b without removing it.
        return saveDirs.size() > 1 ? saveDirs.remove(0) : saveDirs.get(0);
    }

    @Override
    public EffectParam initEffectParam() {
        return new EffectParam();
    }

    @Override
    public int[] getVideoCropArea() {
        return cropArea;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return CameraTestHost.previewLayout(getActivity(), PREVIEW_ID);
    }

    /**
     * The app's recorder callback: each call is recorded.
     */
    private final class Callback implements RecorderCallback {
        /**
         * Keeps only the latest file, so after several recordings it names the last one.
         */
        @Override public void updateRecorderFile(File file) { recorded = file; }
        @Override public void ndkStartRecorder() { events.add("started"); }
        /**
         * Time updates are not recorded, which keeps events limited to state changes.
         */
        @Override public void updatRecorderedTime(long time) { }
        @Override public void onAudioOrVideoError(MediaRecorderProcess.RecorderError state) { events.add(state); }
        @Override public void onMediaRecorderComplete(boolean finish) { events.add("complete " + finish); }
        @Override public void recorderError(int e) { events.add("error " + e); }
    }
}
