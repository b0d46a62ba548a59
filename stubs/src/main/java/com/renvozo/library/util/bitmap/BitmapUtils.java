/*
 * Stand-in for the maker's base library (not available): replacement written from the callers.
 */
package com.renvozo.library.util.bitmap;

import android.graphics.Bitmap;
import android.graphics.Matrix;

public class BitmapUtils {

    /**
     * A left-right mirror copy of the bitmap; the source is recycled when asked.
     */
    public static Bitmap flipHorizontal(Bitmap bitmap, boolean recycleSource) {
        Matrix matrix = new Matrix();
        matrix.setScale(-1, 1);
        Bitmap flipped = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        if (recycleSource && flipped != bitmap) {
            bitmap.recycle();
        }
        return flipped;
    }
}
