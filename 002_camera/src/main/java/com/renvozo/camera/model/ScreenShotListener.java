/*
 * Receives result-preview and source-preview bitmaps, each tagged with its session id.
 */
package com.renvozo.camera.model;

import android.graphics.Bitmap;

public interface ScreenShotListener {
    void onSaveResultPreviewEnd(long sessionId, Bitmap bitmap);
    void onSaveSrcPreviewEnd(long sessionId, Bitmap bitmap);
}
