/*
 * AppFilterFragment is the concrete FilterCameraFragment the camera tests run. It returns one
 * shared CameraConfig that the tests can change before start, records every filtered picture as an
 * orientation and rotation pair, and shows a preview layout built by CameraTestHost.
 * PictureSizeProcess is its CameraProcess. It returns a fixed picture size, leaves the preview
 * size to the library and counts failed captures.
 */
package com.renvozo.camera.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renvozo.camera.CameraSize;
import com.renvozo.camera.CameraTestHost;
import com.renvozo.camera.filter.FilterCameraFragment;
import com.renvozo.camera.filter.FilterModel;
import com.renvozo.camera.model.CameraConfig;
import com.renvozo.camera.model.CameraProcess;
import com.renvozo.camera.ui.PreviewFrameLayout;
import com.renvozo.realtime.param.EffectParam;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's concrete filter fragment in 001's tests: it records the pictures it is given.
 */
public class AppFilterFragment extends FilterCameraFragment<FilterModel, CameraConfig> {
    public static final int PREVIEW_ID = 0x0f000003;

    /**
     * The same instance is returned each time the config is asked for, so settings a test makes
     * before start are the ones used.
     */
    public final CameraConfig config = new CameraConfig();
    /**
     * One entry per onFilterPictureTaken call, holding orientation then rotation, so its size is
     * the number of pictures delivered.
     */
    public final List<int[]> pictures = new ArrayList<int[]>();

    public AppFilterFragment() {
        config.mPreviewFrameLayoutResId = PREVIEW_ID;
        // A null picture size makes settingPictureSize return null.
        config.mCameraProcess = new PictureSizeProcess(null);
    }

    @Override
    protected FilterModel initFilterCameraModel() {
        return new FilterModel();
    }

    @Override
    protected CameraConfig initFilterCameraConfig() {
        return config;
    }

    @Override
    protected void onFilterPictureTaken(byte[] bytes, int orientation, int rotation) {
        pictures.add(new int[] { orientation, rotation });
    }

    @Override
    public EffectParam initEffectParam() {
        return new EffectParam();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is built with PREVIEW_ID, the same id the config names as the preview frame
        // layout.
        return CameraTestHost.previewLayout(getActivity(), PREVIEW_ID);
    }

    /**
     * Exposes the protected layout so tests can send touch events to it.
     */
    public PreviewFrameLayout getPreviewFrameLayout() {
        return mPreviewFrameLayout;
    }

    /**
     * An app's process that picks the picture size, when it is given one, and counts failed
     * captures.
     */
    public static final class PictureSizeProcess implements CameraProcess {
        private final CameraSize pictureSize;
        public int takePictureFails;

        public PictureSizeProcess(CameraSize pictureSize) {
            this.pictureSize = pictureSize;
        }

        @Override public void beforeOpenCamera() { }
        @Override public void afterOpenCamera() { }
        @Override public void beforeCloseCamera() { }
        @Override public void afterCloseCamera() { }
        @Override public void beforeStartPreview() { }
        @Override public void afterStartPreview() { }
        @Override public void beforeStopPreview() { }
        @Override public void afterStopPreview() { }
        /**
         * Returns the size given to the constructor, or null when it was built with null, whatever
         * sizes are offered.
         */
        @Override public CameraSize settingPictureSize(ArrayList<CameraSize> sizes) { return pictureSize; }
        /**
         * Always returns null, for every picture size.
         */
        @Override public CameraSize settingPreviewSize(ArrayList<CameraSize> sizes, CameraSize picture) { return null; }
        @Override public void onPreviewFrame(byte[] data) { }
        @Override public void onCameraOpenSucess() { }
        @Override public void onCameraOpenFail() { }
        /**
         * The only hook with an effect; VideoRecording and camera tests read this count after a
         * failed capture.
         */
        @Override public void onTakePictureFail() { takePictureFails++; }
        @Override public void onPreviewFrameLayoutChange(int width, int height) { }
    }
}
