/*
 * Camera error callback that only logs the error code Android reports, without attempting
 * recovery.
 */
package com.renvozo.camera;

import android.hardware.Camera;
import android.util.Log;

public final class CameraErrorCallback implements Camera.ErrorCallback {

    @Override
    public final void onError(int error, Camera camera) {
        Log.e("CameraErrorCallback", "Got camera error callback. error=" + error);
    }
}
