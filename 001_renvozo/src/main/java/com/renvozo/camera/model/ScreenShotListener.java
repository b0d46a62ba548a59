/*
 * Callback interface with one method for an original bitmap and one for a filtered bitmap.
 */
package com.renvozo.camera.model;

import android.graphics.Bitmap;

public interface ScreenShotListener {
    public void onSucessOri(Bitmap oriBmp);

    public void onSucessFilter(Bitmap filterBmp);
}
