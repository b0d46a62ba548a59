/*
 * Plain stand-in for the maker's real-time filter renderer (not rebuilt): see README. It renders
 * nothing; it starts the camera as the engine does, keeps what it is given so it can be read
 * back, and turns the latest preview frame into the screenshot bitmaps, with no filter effect.
 */
package com.renvozo.realtime.engine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;
import android.view.TextureView;

import com.renvozo.realtime.callback.OnUpCameraCallback;
import com.renvozo.realtime.param.EffectParam;
import com.renvozo.realtime.param.FilterParamater;

import java.util.List;

public class GPUImage {

    public enum SaveType {
        SAVE_ALL
    }

    public interface SaveListener {
        void onSaveSrcPreviewEnd(long taskId, Bitmap srcBitmap);

        void onSaveResultPreviewEnd(long taskId, Bitmap resultBitmap);
    }

    private List<EffectParam> filters;
    private boolean viewInside;
    private FilterParamater filterParamater;
    private SaveListener saveListener;
    private boolean frameListening;
    private byte[] frame;
    private int frameWidth;
    private int frameHeight;
    private long taskId;

    public GPUImage(Context context, List<EffectParam> filters) {
        this.filters = filters;
    }

    /**
     * The stand-in draws nothing, so the render type and the view to draw into are not kept.
     */
    public void setFilterType(int type) {
    }

    public void setGLTextureView(TextureView view) {
    }

    public void setGLSurfaceView(GLSurfaceView view) {
    }

    public void setViewInside(boolean inside) {
        viewInside = inside;
    }

    public void setFilter(List<EffectParam> filters) {
        this.filters = filters;
    }

    public void updateFilterParamater(FilterParamater param) {
        filterParamater = param;
    }

    public void setSaveListener(SaveListener listener) {
        saveListener = listener;
    }

    /**
     * Frames are no longer taken until the camera is set up again.
     */
    public void setOffFrameListener() {
        frameListening = false;
    }

    /**
     * Hands the camera a preview texture, reads the preview size and has the host start the
     * preview.
     */
    public void setUpCamera(Camera camera, int displayOrientation, boolean flipHorizontal, boolean flipVertical,
            OnUpCameraCallback callback) {
        frameListening = true;
        callback.onChangePreviewTexture(new SurfaceTexture(0));
        Camera.Size size = callback.getPreviewSize();
        if (size != null) {
            frameWidth = size.width;
            frameHeight = size.height;
        }
        callback.onStartPreview();
    }

    /**
     * Keeps a copy of the latest NV21 frame and the camera's preview size.
     */
    public void onFrameCallBack(byte[] data, Camera camera) {
        if (!frameListening || data == null) {
            return;
        }
        if (camera != null) {
            Camera.Size size = camera.getParameters().getPreviewSize();
            frameWidth = size.width;
            frameHeight = size.height;
        }
        frame = data.clone();
    }

    /**
     * Turns the latest frame into a bitmap, flipped and rotated as asked, and hands it to the save
     * listener as source and as result. Without a frame or a listener nothing is saved.
     */
    public void getPreviewBitmap(boolean flipHorizontal, boolean flipVertical, SaveType type, int orientation,
            Bitmap watermark, boolean inBackground) {
        final byte[] nv21 = frame;
        final SaveListener listener = saveListener;
        if (nv21 == null || listener == null || nv21.length < frameWidth * frameHeight * 3 / 2) {
            return;
        }
        Matrix matrix = new Matrix();
        matrix.postScale(flipHorizontal ? -1 : 1, flipVertical ? -1 : 1);
        matrix.postRotate(orientation);
        Bitmap src = Bitmap.createBitmap(nv21ToArgb(nv21, frameWidth, frameHeight), frameWidth, frameHeight,
                Bitmap.Config.ARGB_8888);
        Bitmap saved = Bitmap.createBitmap(src, 0, 0, frameWidth, frameHeight, matrix, true);
        long id = ++taskId;
        listener.onSaveSrcPreviewEnd(id, saved);
        listener.onSaveResultPreviewEnd(id, saved.copy(Bitmap.Config.ARGB_8888, false));
    }

    private static int[] nv21ToArgb(byte[] nv21, int width, int height) {
        int[] argb = new int[width * height];
        for (int j = 0; j < height; j++) {
            int uv = width * height + (j >> 1) * width;
            for (int i = 0; i < width; i++) {
                int y = Math.max(0, (nv21[j * width + i] & 0xff) - 16);
                int v = (nv21[uv + (i & ~1)] & 0xff) - 128;
                int u = (nv21[uv + (i & ~1) + 1] & 0xff) - 128;
                int r = clamp((int) (1.164f * y + 1.596f * v));
                int g = clamp((int) (1.164f * y - 0.813f * v - 0.391f * u));
                int b = clamp((int) (1.164f * y + 2.018f * u));
                argb[j * width + i] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
        return argb;
    }

    private static int clamp(int value) {
        return value < 0 ? 0 : (value > 255 ? 255 : value);
    }

    public List<EffectParam> getFilters() {
        return filters;
    }

    public boolean isViewInside() {
        return viewInside;
    }

    public FilterParamater getFilterParamater() {
        return filterParamater;
    }

    public boolean isFrameListening() {
        return frameListening;
    }

    public byte[] getFrame() {
        return frame;
    }
}
