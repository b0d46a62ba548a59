/*
 * Plain stand-in for the maker's real-time filter renderer (not rebuilt): see README.
 */
package com.renvozo.realtime.callback;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;

/**
 * What the engine asks of its host while it sets up the camera.
 */
public interface OnUpCameraCallback {
    void onChangePreviewTexture(SurfaceTexture surfaceTexture);

    Camera.Size getPreviewSize();

    void onStartPreview();
}
