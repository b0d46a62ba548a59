/*
 * Runs camera preview through the GPUImage rendering engine, which draws filtered frames into a GL
 * view. glGPUImageInit builds the engine from the EffectParam a subclass supplies and binds it to
 * the preview view. glStartPreview then hands the open camera to the engine. The engine calls back
 * through CameraCallbackAdapter to put its surface texture into the camera model and to start the
 * preview. Raw preview frames, face rectangles and filter changes are all pushed into that one
 * engine instance. Apart from onEvent and glBeforeTakePicture, no method checks mGPUImage for
 * null, so glGPUImageInit must run before any of the others.
 */
package com.renvozo.camera.filter;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Bundle;

import com.renvozo.camera.CameraApplication;
import com.renvozo.camera.CameraManager;
import com.renvozo.camera.CameraFragment;
import com.renvozo.camera.event.CameraPreviewFrameEvent;
import com.renvozo.camera.model.CameraConfig;
import com.renvozo.camera.model.CameraModel;
import com.renvozo.camera.model.CameraSetting;
import com.renvozo.camera.model.ScreenShotListener;
import com.renvozo.camera.util.CameraAdapterUtil;
import com.renvozo.library.util.bitmap.BitmapUtils;
import com.renvozo.library.util.device.DeviceUtils;
import com.renvozo.realtime.callback.OnUpCameraCallback;
import com.renvozo.realtime.engine.GPUImage;
import com.renvozo.realtime.param.EffectParam;
import com.renvozo.realtime.param.FilterParamater;
import com.renvozo.realtime.util.MTFilterControl;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;

/**
 * 渲染SDK(GPUImage)对相机的支持，该抽象类支持GL的直出
 */
public abstract class FilterCameraFragment<T extends CameraModel, V extends CameraConfig> extends CameraFragment {

    /** GL相机 */
    private GPUImage mGPUImage = null;

    public FilterCameraFragment() {
        super();
    }

    /**
     * Subclass hook; whatever it returns is what initCameraModel gives the base fragment, so it
     * becomes the mCameraModel used by the preview callbacks.
     */
    protected abstract T initFilterCameraModel();

    /**
     * Subclass hook whose result becomes the config read later for mPreviewMode when the engine
     * picks its view.
     */
    protected abstract V initFilterCameraConfig();

    /**
     * Receives captured picture bytes, orientation and rotation unchanged from onPictureTaken.
     */
    protected abstract void onFilterPictureTaken(byte[] bytes, int orientation, int rotation);

    @Override
    protected T initCameraModel() {
        return initFilterCameraModel();
    }

    @Override
    protected V initCameraConfig() {
        return initFilterCameraConfig();
    }

    @Override
    protected void onPictureTaken(byte[] bytes, int orientation, int rotation) {
        onFilterPictureTaken(bytes, orientation, rotation);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }


    /**
     * GPUImage 开启相机时的回调，提供预览尺寸、预览纹理和开始预览
     */
    private final class CameraCallbackAdapter implements OnUpCameraCallback {

        /**
         * Reads the size from the CameraManager singleton, so the engine gets the size of
         * whichever camera is open when it asks.
         */
        @Override
        public final Camera.Size getPreviewSize() {
            return CameraManager.getInstance().getPreviewSize();
        }

        /**
         * The engine supplies its own SurfaceTexture, and the camera model previews into it so
         * that frames reach GL instead of a plain view.
         */
        @Override
        public final void onChangePreviewTexture(SurfaceTexture surface) {
            // GL mode used for preview surface
            mCameraModel.setPreviewTexture(surface);
        }

        /**
         * The engine calls this once it is set up, so the preview starts only after the texture
         * above has been attached.
         */
        @Override
        public final void onStartPreview() {
            onCameraModelStartPreview();
        }
    }

    /**
     * 返回GPUImage 的实体
     * 
     * @description 提供用户获取渲染引擎的实体
     */
    public GPUImage getGPUImage(){
        return mGPUImage;
    }

    /**
     * The single-argument form asks for every output with SAVE_ALL, so both listener callbacks
     * below can fire.
     */
    @Override
    public void screenShotWithGpuImage(ScreenShotListener screenShotListener) {
        screenShotWithGpuImage(screenShotListener, GPUImage.SaveType.SAVE_ALL);
    }

    /**
     * 屏幕快照接口
     */
    public void screenShotWithGpuImage(final ScreenShotListener screenShotListener ,GPUImage.SaveType type) {
        // Each call replaces the engine's save listener, so only the latest caller's
        // ScreenShotListener gets results. Both callbacks mirror the bitmap when the front camera
        // is open and auto-mirror is off. A null bitmap skips the flip and is still passed on.
        mGPUImage.setSaveListener(new GPUImage.SaveListener() {

            @Override
            public void onSaveSrcPreviewEnd(long taskId, Bitmap bitmap) {
                if (bitmap != null) {
                    if (isFrontCameraOpen() && !CameraSetting.getAutoMirror()) {
                        bitmap = BitmapUtils.flipHorizontal(bitmap, false);
                    }
                }
                if (screenShotListener != null) {
                    screenShotListener.onSucessOri(bitmap);
                }
            }

            @Override
            public void onSaveResultPreviewEnd(long taskId, Bitmap bitmap) {
                if (bitmap != null) {
                    if (isFrontCameraOpen() && !CameraSetting.getAutoMirror()) {
                        bitmap = BitmapUtils.flipHorizontal(bitmap, false);
                    }
                }
                if (screenShotListener != null) {
                    screenShotListener.onSucessFilter(bitmap);
                }
            }

        });
        // Starts the capture with the current orientation. Results arrive only through the
        // listener, which is why it is set first.
        mGPUImage.getPreviewBitmap(false, false, type, getOrientation(), null, false);
    }

    /**
     * 初始化效果参数Param
     * 
     * @description 在类里面初始化effectParam参数，用于初始化渲染引擎进行正常滤镜加载和渲染
     */
    public abstract EffectParam initEffectParam();

    /** GL 初始化 */
    @Override
    protected void glGPUImageInit() {

        // A null EffectParam throws InvalidParameterException, so the engine is never built
        // without a filter list.
        EffectParam effectParam = initEffectParam();
        if (effectParam == null) {
            throw new InvalidParameterException("initEffectParam return null");
        }

        // The engine starts with the filter list that MTFilterControl builds from the subclass's
        // EffectParam. changeFilter later swaps that list on this same instance.
        mGPUImage = new GPUImage(CameraApplication.getBaseApplication(),
                MTFilterControl.getFiltersByParam(CameraApplication.getBaseApplication(), effectParam));

        // The filter type flag depends only on CameraAdapterUtil.isNeedNormalRender.
        if (CameraAdapterUtil.isNeedNormalRender()) {
            mGPUImage.setFilterType(0x01);
        } else {
            mGPUImage.setFilterType(0x00);
        }

        // The engine must draw into the same kind of view the preview layout created: a GL texture
        // view for GL_TEXTURE_VIEW, otherwise the GL surface view.
        if (mCameraConfig.mPreviewMode == CameraConfig.PREVIEW_MODE.GL_TEXTURE_VIEW) {
            mGPUImage.setGLTextureView(mPreviewFrameLayout.getGLTextureView());
        } else {
            mGPUImage.setGLSurfaceView(mPreviewFrameLayout.getGLSurfaceView());
        }

        // CROP layout passes false to setViewInside, and any other layout passes true.
        // resetRenderViewInside repeats this rule so that a layout change can be applied without
        // rebuilding the engine.
        if (CameraConfig.mPreviewLayout == CameraConfig.PREVIEW_LAYOUT.CROP) {
            mGPUImage.setViewInside(false);
        } else {
            mGPUImage.setViewInside(true);
        }
    }

    @Override
    protected void resetRenderViewInside() {
        if (CameraConfig.mPreviewLayout == CameraConfig.PREVIEW_LAYOUT.CROP) {
            mGPUImage.setViewInside(false);
        } else {
            mGPUImage.setViewInside(true);
        }
    }

    /**
     * A new callback adapter is passed each time, along with the current display orientation and
     * the front-camera flag read at that moment.
     */
    @Override
    protected void glStartPreview() {
        // 开启GL相机
        mGPUImage.setUpCamera(CameraManager.getInstance().getCamera(), mDisplayOrientation, false, CameraManager.getInstance()
                .isFrontCameraOpen(), new CameraCallbackAdapter());
    }
    
    /**
     * Does nothing outside GL camera mode, where the engine has no frame listener to remove.
     */
    @Override
    protected void glOffFrameListener(){
        if(isGLCameraMode()){
            mGPUImage.setOffFrameListener();
        }
    }

    /**
     * Removes the engine's frame listener before capture only on a fixed list of device models
     * matched by exact model string. Every other device keeps receiving frames during capture.
     */
    @Override
    protected void glBeforeTakePicture() {
        if (mGPUImage != null) {
            if ("U707T".equals(DeviceUtils.getDeviceMode()) || "MI 1S".equals(DeviceUtils.getDeviceMode())
                    || "HTC Sensation XE with Beats Audio Z715e".equals(DeviceUtils.getDeviceMode())
                    || "HUAWEI C8813Q".equals(DeviceUtils.getDeviceMode())
                    || "GT-I8558".equals(DeviceUtils.getDeviceMode()) || "M040".equals(DeviceUtils.getDeviceMode())) {
                mGPUImage.setOffFrameListener();
            }
        }
    }

    /**
     * 每次接受一帧数据, 原始YUV
     */
    @Override
    protected void onPreviewFrame(byte[] data) {
        // The base class handles the frame first, then the same YUV buffer goes to the engine
        // together with the current camera.
        super.onPreviewFrame(data);
        mGPUImage.onFrameCallBack(data, CameraManager.getInstance().getCamera());
    }

    /**
     * 根据人脸检测结果更新滤镜参数
     */
    public void updateFilterParamater(int faceRect[], int previewWidth, int previewHeight, boolean isBackCamera,
            int orientation, float scale, int faceDetectMode) {
        // faceRect holds a leading element that is skipped, then groups of four values: left, top,
        // right, bottom. For length 9, faceCount is (9-1)/4 = 2, read from indices 1-4 and 5-8.
        // Any trailing values short of a full group are ignored.
        FilterParamater param = new FilterParamater();
        if (faceRect != null && faceRect.length > 1) {
            int faceCount = (faceRect.length - 1) / 4;
            List<Rect> faceList = new ArrayList<Rect>();
            float maxSize = 0;
            for (int i = 1; i <= (faceRect.length - 1) / 4; i++) {
                // Each coordinate is scaled and then truncated. With scale 0.5, the face
                // 100,100,300,300 becomes 50,50,150,150, with area 10000.
                int left = (int) (faceRect[(i - 1) * 4 + 1] * scale);
                int top = (int) (faceRect[(i - 1) * 4 + 2] * scale);
                int right = (int) (faceRect[(i - 1) * 4 + 3] * scale);
                int bottom = (int) (faceRect[(i - 1) * 4 + 4] * scale);
                faceList.add(new Rect(left, top, right, bottom));
                // 获取人脸中最大的一个作为效果人脸
                if ((right - left) * (bottom - top) > maxSize) {
                    // The largest area becomes the effect face. Because the comparison is strict,
                    // a later face of equal size does not replace an earlier one.
                    param.face_left = left;
                    param.face_top = top;
                    param.face_width = right - left;
                    param.face_height = bottom - top;
                    maxSize = (right - left) * (bottom - top);
                }
            }
            // 人脸检测的个数
            param.face_count = faceCount;
            // 前置相机和后摄像头
            param.isBackCamera = isBackCamera;
            param.orientation = orientation;
            param.imageWidth = previewWidth;
            param.imageHeight = previewHeight;
        } else {
            // 表示没有检测到人脸
            param.face_count = 0;
        }
        // The detect mode is set whether or not a face was found.
        param.int_value = faceDetectMode;
        // 更新滤镜信息
        mGPUImage.updateFilterParamater(param);
    }

    /**
     * A null parameter is ignored; otherwise it goes to the engine unchanged.
     */
    public void changeFilterParamater(FilterParamater param) {
        if (param != null) {
            mGPUImage.updateFilterParamater(param);
        }
    }

    /**
     * 更变FilterList
     */
    public void changeFilter(EffectParam effectParam) {
        // Outside GL camera mode the request is dropped, and the current filters stay.
        if (isGLCameraMode()) {
            mGPUImage.setFilter(MTFilterControl.getFiltersByParam(CameraApplication.getBaseApplication(), effectParam));
        }
    }

    /**
     * 响应预览帧事件
     */
    public void onEvent(CameraPreviewFrameEvent event) {
        // Frame events that arrive before glGPUImageInit are dropped here instead of reaching a
        // null engine.
        if (mGPUImage != null) {
            mGPUImage.onFrameCallBack(event.getPreviewFrame(), CameraManager.getInstance().getCamera());
        }
    }

}
