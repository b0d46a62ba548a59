/*
 * Serves as the concrete CameraFragment for the camera tests. It builds on the host's preview
 * layout and a config whose CameraProcess writes each library call into public fields. hooks holds
 * hook names in call order, frames counts preview frames, and pictures holds the two orientations
 * of each capture. A test reads these after the host has run the fragment.
 */
package com.renvozo.camera;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renvozo.camera.model.CameraConfig;
import com.renvozo.camera.model.CameraModel;
import com.renvozo.camera.model.CameraProcess;
import com.renvozo.camera.ui.PreviewFrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's concrete camera fragment in 002's tests: it records what the library tells it.
 */
public class TestCameraFragment extends CameraFragment<CameraModel, CameraConfig> {
    /**
     * The same value is given to config.mPreviewFrameLayoutResId and to the preview frame in
     * onCreateView, so the configured id names the frame this fragment inflates.
     */
    public static final int PREVIEW_ID = 0x0f000001;

    /**
     * Filled in by the constructor and returned as is by initCameraConfig, so a test can change it
     * before hosting.
     */
    public final CameraConfig config = new CameraConfig();
    public final List<String> hooks = new ArrayList<String>();
    /**
     * Each entry is {orientation, jpegOrientation}; the JPEG bytes are not kept.
     */
    public final List<int[]> pictures = new ArrayList<int[]>();
    public int frames;

    public TestCameraFragment() {
        config.mPreviewFrameLayoutResId = PREVIEW_ID;
        config.mCameraFocusDrableIds = new int[] { android.R.drawable.ic_menu_camera,
                android.R.drawable.ic_menu_add, android.R.drawable.ic_menu_delete };
        // Process is an inner class, so its hooks write to this fragment's lists and counter.
        config.mCameraProcess = new Process();
    }

    @Override
    protected CameraModel initCameraModel() {
        return new CameraModel();
    }

    @Override
    protected CameraConfig initCameraConfig() {
        return config;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return CameraTestHost.previewLayout(getActivity(), PREVIEW_ID);
    }

    public PreviewFrameLayout getPreviewFrameLayout() {
        return mPreviewFrameLayout;
    }

    @Override
    protected void onPictureTaken(byte[] data, int orientation, int jpegOrientation) {
        pictures.add(new int[] { orientation, jpegOrientation });
    }

    /**
     * The app's process hooks: each call is recorded.
     */
    private final class Process implements CameraProcess {
        @Override public void beforeOpenCamera() { hooks.add("beforeOpenCamera"); }
        @Override public void afterOpenCamera() { hooks.add("afterOpenCamera"); }
        @Override public void beforeCloseCamera() { hooks.add("beforeCloseCamera"); }
        @Override public void afterCloseCamera() { hooks.add("afterCloseCamera"); }
        @Override public void beforeStartPreview() { hooks.add("beforeStartPreview"); }
        @Override public void afterStartPreview() { hooks.add("afterStartPreview"); }
        @Override public void beforeStopPreview() { hooks.add("beforeStopPreview"); }
        @Override public void afterStopPreview() { hooks.add("afterStopPreview"); }
        @Override public CameraSize settingPictureSize(ArrayList<CameraSize> pictureSize) { return null; }
        @Override public CameraSize settingPreviewSize(ArrayList<CameraSize> previewSize, CameraSize pictureSize) { return null; }
        @Override public void onPreviewFrame(byte[] data) { frames++; }
        @Override public void onCameraOpenSucess() { hooks.add("onCameraOpenSucess"); }
        @Override public void onCameraOpenFail() { hooks.add("onCameraOpenFail"); }
        @Override public void onTakePictureFail() { hooks.add("onTakePictureFail"); }
        /**
         * Recorded as text, such as "layout 720x960" for a 720 by 960 frame.
         */
        @Override public void onPreviewFrameLayoutChange(int width, int height) { hooks.add("layout " + width + "x" + height); }
    }
}
