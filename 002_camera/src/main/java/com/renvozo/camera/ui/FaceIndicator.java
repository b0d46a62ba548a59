/*
 * Contract for a face overlay: set face rectangles, clear them, and follow pause and resume.
 */
package com.renvozo.camera.ui;

import android.graphics.RectF;

import java.util.List;

public interface FaceIndicator {

    /**
     * 人脸检测框显示.
     * @param faces 人脸
     */
    void setFaces(List<RectF> faces);

    void clear();

    void onPause();

    void onResume();

}
