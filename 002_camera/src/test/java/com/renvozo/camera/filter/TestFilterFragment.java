/*
 * Serves as the concrete FilterCameraFragment for the filter tests. It inflates the host's preview
 * layout under its own id and hands the library one config and one effect, which tests keep
 * references to.
 */
package com.renvozo.camera.filter;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renvozo.camera.CameraTestHost;
import com.renvozo.camera.model.CameraConfig;
import com.renvozo.camera.ui.PreviewFrameLayout;
import com.renvozo.realtime.param.EffectParam;

/**
 * The app's concrete filter fragment in 002's tests.
 */
public class TestFilterFragment extends FilterCameraFragment<FilterModel, CameraConfig> {
    /**
     * Used both as the config's preview frame id and as the frame's view id in onCreateView.
     */
    public static final int PREVIEW_ID = 0x0f000002;

    public final CameraConfig config = new CameraConfig();
    /**
     * initEffectParam returns this same instance, so tests can compare it by identity with the
     * engine's first filter.
     */
    public final EffectParam effect = new EffectParam();

    public TestFilterFragment() {
        config.mPreviewFrameLayoutResId = PREVIEW_ID;
        // Autofocus before capture is turned off in the constructor, before any test hosts the
        // fragment.
        config.isNeedAutoFocusBeforeTakePicture = false;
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
    protected void onFilterPictureTaken(byte[] data, int orientation, int jpegOrientation) {
    }

    @Override
    public EffectParam initEffectParam() {
        return effect;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return CameraTestHost.previewLayout(getActivity(), PREVIEW_ID);
    }

    public PreviewFrameLayout getPreviewFrameLayout() {
        return mPreviewFrameLayout;
    }
}
