/*
 * Draws a face-detection box over each face rectangle it is given. Raw coordinates enter through
 * updateFaceData and become RectF objects via setFaces. onDraw shifts each rectangle's origin and
 * draws a Drawable or Bitmap indicator chosen by the current focus state. initFaceDrawable must
 * run before anything is drawn. onPause makes setFaces ignore new data until onResume.
 */
package com.renvozo.camera.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.renvozo.library.util.Debug.Debug;
import com.renvozo.library.util.device.DeviceUtils;

import java.util.ArrayList;
import java.util.List;

public class FaceView extends View implements FaceIndicator  {
    private static final String TAG = FaceView.class.getName();

    private Bitmap mFaceBitmap = null;

    private Bitmap mFaceBitmapSuccess = null;

    private Drawable mFaceIndicatorNormal;

    private Drawable mFaceIndicatorSuccess;

    private List<RectF> mFaces;
    private RectF mRect = new RectF();
    private boolean mPause;

    public FaceView(Context context) {
        super(context);
    }

    public FaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Loads each resource twice: drawRectOnCanvas uses the Drawable for large faces and the Bitmap
     * for small ones.
     */
    public void initFaceDrawable(int drawableID, int faceDrawableSucessID) {
        mFaceIndicatorNormal = getResources().getDrawable(drawableID);
        mFaceBitmap = BitmapFactory.decodeResource(getResources(), drawableID);

        mFaceIndicatorSuccess = getResources().getDrawable(faceDrawableSucessID);
        mFaceBitmapSuccess = BitmapFactory.decodeResource(getResources(), faceDrawableSucessID);
    }

    /**
     * Converts the packed face data (count followed by 4 coordinates per face) into rectangles.
     */
    public void updateFaceData(int[] value, float ratio) {
        if (value.length > 1) {
            List<RectF> faceList = new ArrayList<RectF>();
            // The face count is (length - 1) / 4, and value[0] is not read. For length 9, the
            // faces use indices 1-4 and 5-8; leftover values that do not fill a group of four are
            // dropped. Each coordinate is multiplied by ratio.
            for (int i = 1; i <= (value.length - 1) / 4; i++) {
                RectF rect = new RectF(value[(i - 1) * 4 + 1] * ratio,
                        value[(i - 1) * 4 + 2] * ratio, value[(i - 1) * 4 + 3] * ratio,
                        value[(i - 1) * 4 + 4] * ratio);
                faceList.add(rect);
            }
            setFaces(faceList);
        } else {
            // An array of length 0 or 1 clears the faces, but unlike clear() this goes through the
            // pause check.
            setFaces(null);
        }
    }

    @Override
    public void setFaces(List<RectF> faces) {
        Debug.v(TAG, "Num of faces=" + (faces == null ? 0 : faces.size()));
        // While paused, updates are dropped and the last faces stay on screen.
        if (mPause) {
            return;
        }
        mFaces = faces;
        // postInvalidate, unlike invalidate, may be called from a thread other than the UI thread.
        postInvalidate();
    }


    public void drawWithMtFaceDetection(Canvas canvas) {
        if (mRect == null)
            return;

        canvas.save();
        for (int i = 0; i < mFaces.size(); i++) {
            // mRect is reused as scratch space, so the shift and inset that follow do not modify
            // the stored face rectangles.
            mRect.set(mFaces.get(i));
            changeByDirectionPosition(mRect);
            drawRectOnCanvas(canvas,mRect);
        }
        canvas.restore();
    }

    // Swaps the x and y axes of the rectangle.
    private void changeByDirectionPosition(RectF rect) {
        if(rect == null) {
            return;
        }
        // Only the origin moves. For example, left 10, top 20, right 50, bottom 100 (w 40, h 80)
        // becomes left 20, top 10, right 60, bottom 90, so width and height stay on their original
        // axes.
        float top = rect.top;
        float bottom = rect.bottom;
        float left = rect.left;
        float right = rect.right;
        final float w = right - left;
        final float h = bottom - top;
        rect.top = left;
        rect.bottom = rect.top + h;
        rect.left = top;
        rect.right = rect.left + w;
    }

    public boolean faceExists() {
        return mFaces != null && mFaces.size() > 0;
    }

    @Override
    public void clear() {
        mFaces = null;
        invalidate();
    }

    @Override
    public void onPause() {
        mPause = true;
    }

    @Override
    public void onResume() {
        mPause = false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Any exception during drawing is logged rather than thrown out of onDraw.
        try {
            if (mFaces != null && mFaces.size() > 0) {
                drawWithMtFaceDetection(canvas);
            }
        } catch (Exception e) {
            Debug.e(TAG, e);
        }
    }


    //对焦的状态默认是普通状态
    private int focusSate = FOCUS_STATE_NORMAL;

    public void updateFocusSate(int focusSate) {
        this.focusSate = focusSate;
    }

    public void drawRectOnCanvas(Canvas canvas, RectF rectF) {
        if(mFaceIndicatorNormal == null || mFaceIndicatorSuccess == null || mFaceBitmapSuccess == null || mFaceBitmap == null) {
            return;
        }

        // Faces larger than the success drawable's intrinsic size in both directions get a fixed
        // outset of 26 density-scaled pixels per side. The Drawable is then stretched to the
        // truncated integer bounds, and rectF is changed in place.
        if(rectF.width() > mFaceIndicatorSuccess.getIntrinsicWidth() && rectF.height() > mFaceIndicatorSuccess.getIntrinsicHeight()) {
            rectF.inset(-26f * DeviceUtils.getDensityValue(), -26f * DeviceUtils.getDensityValue());

            //人脸对焦成功的情况
            if (focusSate == FOCUS_STATE_SUCCESS) {
                mFaceIndicatorSuccess.setBounds((int) rectF.left, (int) rectF.top, (int) rectF.right, (int) rectF.bottom);
                mFaceIndicatorSuccess.draw(canvas);
            } else {
                mFaceIndicatorNormal.setBounds((int) rectF.left, (int) rectF.top, (int) rectF.right, (int) rectF.bottom);
                mFaceIndicatorNormal.draw(canvas);
            }
        } else {
            // Smaller faces get an outset proportional to their size relative to the normal
            // bitmap. With density 2, width 100 and bitmap width 200, the outset is (int)(26 * 2 *
            // 100 / 200) = 26 pixels per side.
            rectF.inset(-(int)(26f * DeviceUtils.getDensityValue() * rectF.width() / (float)mFaceBitmap.getWidth()),
                    -(int)(26f * DeviceUtils.getDensityValue() * rectF.height() / (float)mFaceBitmap.getHeight()));

            if (focusSate == FOCUS_STATE_SUCCESS) {
                canvas.drawBitmap(mFaceBitmapSuccess, null, rectF, null);
            } else {
                canvas.drawBitmap(mFaceBitmap, null, rectF, null);
            }

        }
    }

    /**
     * Only FOCUS_STATE_SUCCESS changes the drawing here; every other value draws the normal
     * indicator.
     */
    public static final int FOCUS_STATE_NORMAL = 1;
    public static final int FOCUS_STATE_HASFACE = 2;
    public static final int FOCUS_STATE_PREFOCUS = 3;
    public static final int FOCUS_STATE_SUCCESS = 4;
    public static final int FOCUS_STATE_DIMISS = 5;
}
