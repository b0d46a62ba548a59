/*
 * Adds video recording to the filter camera fragment: it owns an audio poller and a
 * MediaRecorderProcess, feeds preview frames to the process and relays its events to a callback
 * from the subclass. Before each preview start it starts audio polling, creates the process if
 * needed, and sets crop, rotation, mirroring and output size from the preview size, screen ratio,
 * device profile and the config's crop mode. onPause stops recording, onPauseBeforeSuper stops
 * audio polling, and onDestroy finishes the recording and detaches the process. Subclasses supply
 * the model, config, save directory and callback.
 */
package com.renvozo.camera.mediaRecorder.filter;

import android.os.Bundle;

import com.renvozo.camera.CameraApplication;
import com.renvozo.camera.CameraManager;
import com.renvozo.camera.CameraSize;
import com.renvozo.camera.filter.FilterCameraFragment;
import com.renvozo.camera.mediaRecorder.core.AudioSoftwarePoller;
import com.renvozo.camera.mediaRecorder.core.DeviceRecorderProfiles;
import com.renvozo.camera.mediaRecorder.core.DeviceRecorderProfiles.RecorderProfile;
import com.renvozo.camera.mediaRecorder.core.MediaRecorderProcess;
import com.renvozo.camera.mediaRecorder.core.RecorderCallback;
import com.renvozo.camera.mediaRecorder.core.RecorderConfig;
import com.renvozo.camera.model.CameraConfig;
import com.renvozo.camera.model.CameraModel;
import com.renvozo.camera.model.CameraSetting;
import com.renvozo.camera.util.CameraAdapterUtil;
import com.renvozo.camera.util.PictureSizeUtil;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.library.util.device.DeviceUtils;
import com.renvozo.library.util.io.FileUtils;
import com.renvozo.video.lib.MediaRecorder;
import com.renvozo.video.lib.NdkEncodeListener;

import java.io.File;
import java.util.ArrayList;

public abstract class FilterVideoFragment<T extends CameraModel, V extends CameraConfig>
        extends FilterCameraFragment
        implements MediaRecorderProcess.RecorderListener {
    /**
     * Created in onCreate and passed to the process when it is constructed.
     */
    private AudioSoftwarePoller audioPoller = null;

    protected abstract RecorderCallback initRecorderCallback();

    protected abstract File getSaveVideoDir();
    /**
     * Created in the first beforeStartPreview and reused across preview restarts until onDestroy
     * drops it.
     */
    private MediaRecorderProcess recorderProcess;

    private RecorderCallback recorderCallback = null;
    private File saveVideoDir;

    @Override
    protected T initFilterCameraModel() {
        return initFilterVideoCameraModel();
    }

    @Override
    protected V initFilterCameraConfig() {
        // Preview callbacks are forced on because recording is fed from onPreviewFrame; the cast
        // to V is unchecked.
        CameraConfig config = initFilterVideoCameraConfig();
        config.isNeedEnablePreviewCallback = true;
        return (V)config;
    }

    protected abstract T initFilterVideoCameraModel();

    protected abstract V initFilterVideoCameraConfig();


    @Override
    protected void onPictureTaken(byte[] byteArray, int orientation, int rotation) {
        onCameraPictureTaken(byteArray, orientation, rotation);
    }

    @Override
    protected void onFilterPictureTaken(byte[] byteArray, int orientation, int rotation) {}

    protected abstract void onCameraPictureTaken(byte[] byteArray, int orientation, int rotation);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MediaRecorder.destoryInstance();
        audioPoller = new AudioSoftwarePoller();
        // polling is static, so this checks whether any poller is running; 1024 matches the task's
        // default.
        if (!AudioSoftwarePoller.polling) {
            audioPoller.pollTask.readFrameSize = 1024;
        }
        // Both are read once here; recorderError may replace the save directory later.
        saveVideoDir = getSaveVideoDir();
        recorderCallback = initRecorderCallback();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        MediaRecorder.destoryInstance();
        // The recording is finished before the process is detached and dropped.
        if (recorderProcess != null) {
            recorderProcess.finishMediaRecord();
            NdkEncodeListener.getInstance().deleteObserver(recorderProcess);
            recorderProcess = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        stopMediaRecorder();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPauseBeforeSuper() {
        super.onPauseBeforeSuper();
        audioPoller.stopPolling();
    }

    @Override
    public void beforeStartPreview() {
        // Copied before polling starts, because the poll task reads RecorderConfig after
        // startRecording.
        RecorderConfig.isNeedCheckAudioPermission = FilterVideoConfig.isNeedCheckAudioPermission;
        audioPoller.startPolling();
        super.beforeStartPreview();
        // The process is built once, but prepareRecorder runs on every preview start.
        if (recorderProcess == null) {
            recorderProcess = new MediaRecorderProcess(CameraManager.getInstance().getRecorderContext(), audioPoller);
            CameraManager.getInstance().onRecorderCreated();
            recorderProcess.setRecorderListener(this);
        }
        recorderProcess.prepareRecorder();
        // 设置录像视频
        CameraSize previewSize = CameraSetting
                .getOptimalCameraPreviewSize(CameraManager.getInstance().isFrontCameraOpen());
        // With no preview size, only the save directory is set below and earlier compress settings
        // stay.
        if (previewSize != null) {
            RecorderProfile profile = DeviceRecorderProfiles.getDeviceProfile();
            // 屏幕的比例 小于1
            final float screenRatio = (float) DeviceUtils.getScreenWidth(CameraApplication.getBaseApplication()) / DeviceUtils.getScreenHeight(CameraApplication.getBaseApplication());
            final float videoPreviewSizeRatio = ((float) previewSize.height) / previewSize.width;
            // Exact float inequality, so any tiny ratio difference selects the screen-ratio crop.
            if (((FilterVideoConfig) mCameraConfig).isVideoCropByScreenRatio && videoPreviewSizeRatio != screenRatio) {
                int cropW = 0;
                int cropH = 0;
                //当宽屏是视频宽高比的的情况下，需要改变视频截取的区域
                if (videoPreviewSizeRatio < screenRatio) {
                    // Trims left and right, e.g. a 1920x1080 preview on a 1080x1440 screen gives
                    // 1080 / 0.75 = 1440 and cropW = (1920 - 1440) / 2 = 240.
                    float screenScaleWidth = previewSize.height / screenRatio;
                    cropW = (int) ((previewSize.width - screenScaleWidth) / 2.0f);
                    //对齐
                    cropW = makeEven(cropW);
                } else {
                    // Trims top and bottom, e.g. a 1920x1080 preview on a 1080x2340 screen gives
                    // 1920 * 0.4615 = 886.2 and cropH = 96.9, truncated to 96.
                    float screenScaleHeight = previewSize.width * screenRatio;
                    cropH = (int) ((previewSize.height - screenScaleHeight) / 2.0f);
                    //对齐
                    cropH = makeEven(cropH);
                }
                // The same amount is cut from both sides, so the region is centred; the last two
                // arguments are the cropped height then width, e.g. 1080 then 1440.
                recorderProcess.setCompress(previewSize.width, previewSize.height, cropW, cropH,
                        previewSize.width - 2 * cropW, previewSize.height - 2 * cropH,
                        CameraManager.getInstance().isFrontCameraOpen() ? profile.frontRotation
                                : profile.backRotation,
                        CameraManager.getInstance().isFrontCameraOpen() ? profile.autoMirror : false,
                        previewSize.height - 2 * cropH, previewSize.width - 2 * cropW);
            }else if(((FilterVideoConfig) mCameraConfig).isCropVideoToSquare)
            {
                // ratio is preview width over height, so compressWidth is the long side scaled to
                // the screen width, e.g. 1920x1080 on a 1080-wide screen gives 1920.
                float ratio = (float)previewSize.width / previewSize.height;
                final int screenWidth = DeviceUtils.getScreenWidth(BaseApplication.getApplication());
                int compressWidth = (int)(screenWidth * ratio);
                final int marginTop = ((FilterVideoConfig) mCameraConfig).marginTop;
                int cropOffset = marginTop;
                // Pulls the offset back so a full square still fits, e.g. margin 1000 gives 1000 -
                // (1920 - 1080) = 160.
                if (compressWidth - cropOffset < screenWidth) {
                    cropOffset -= (compressWidth - screenWidth);
                }
                // A front camera at rotation 270 measures from the other end, e.g. margin 200
                // gives 1920 - 1080 - 200 = 640.
                if (CameraManager.getInstance().isFrontCameraOpen() && profile.frontRotation == 270  && compressWidth - marginTop >= screenWidth){
                    cropOffset = compressWidth - screenWidth - marginTop;
                }
                // Converts from screen-scaled units to preview pixels.
                cropOffset = (int) ((cropOffset / (float)compressWidth) * previewSize.width);
                int cropW = makeEven(cropOffset);
                // Evaluates to 0, so the square spans the preview's full height.
                int cropH = makeEven((int)((0 / (float)screenWidth) * previewSize.height));
                // Crop and output are both previewSize.height square, e.g. 1080x1080.
                recorderProcess.setCompress(previewSize.width, previewSize.height, cropW, cropH,
                        previewSize.height, previewSize.height,
                        CameraManager.getInstance().isFrontCameraOpen() ? profile.frontRotation
                                : profile.backRotation,
                        CameraManager.getInstance().isFrontCameraOpen() ? profile.autoMirror : false,
                        previewSize.height, previewSize.height);
            }
            else {
                configureRecorderSize();
            }
        }
        recorderProcess.setSaveDir(saveVideoDir);
    }

    /**
     * Odd values drop by one: 97 becomes 96 and -3 becomes -4, since -3 % 2 is -1.
     */
    private static int makeEven(int value){
        if(value % 2 != 0){
            value -= 1;
        }
        return value;
    }

    /**
     * Sets the plain or subclass-cropped area with the profile rotation, adjusted by screen
     * orientation when enabled. It returns early without a preview size or when the screen-ratio
     * crop applies, which beforeStartPreview already set.
     */
    private void configureRecorderSize(){
        // 设置录像视频
        CameraSize previewSize =
                CameraSetting.getOptimalCameraPreviewSize(CameraManager.getInstance().isFrontCameraOpen());
        if (previewSize == null)
        {
            return;
        }

        // 屏幕的比例 小于1
        final float screenRatio = (float)DeviceUtils.getScreenWidth(CameraApplication.getBaseApplication()) / DeviceUtils.getScreenHeight(CameraApplication.getBaseApplication());
        final float videoPreviewSizeRatio = ((float)previewSize.height) / previewSize.width;

        if (((FilterVideoConfig) mCameraConfig).isVideoCropByScreenRatio && videoPreviewSizeRatio != screenRatio){
            //视频模式已经矫正，不在处理
            return;
        }

        if (previewSize != null) {
            RecorderProfile profile = DeviceRecorderProfiles.getDeviceProfile();
            int rotation = CameraManager.getInstance().isFrontCameraOpen() ? profile.frontRotation : profile.backRotation;


            int height = previewSize.height;
            int width = previewSize.width;

            //如果录像时，角度需要随着屏幕调整，那么计算方式如下：前后摄像头始终保持以逆时针为旋转方向。
            if (FilterVideoConfig.isNeedAdjustVideoRotationByScreen) {
                // The front camera turns opposite to the back, and at 90 or 270 width and height
                // swap, e.g. back 90 at orientation 90 gives 180, and front 270 gives (270 + 270)
                // % 360 = 180.
                switch (getOrientation() % 360) {
                    case 90:
                        if (CameraManager.getInstance().isFrontCameraOpen()) {
                            rotation = (profile.frontRotation + 270) % 360;
                            width = previewSize.height;
                            height = previewSize.width;
                        } else {
                            rotation = (profile.backRotation + 90) % 360;
                            width = previewSize.height;
                            height = previewSize.width;
                        }
                        break;
                    case 180:
                        if (CameraManager.getInstance().isFrontCameraOpen()) {
                            rotation = (profile.frontRotation + 180) % 360;
                        } else {
                            rotation = (profile.backRotation + 180) % 360;
                        }
                        break;
                    case 270:
                        if (CameraManager.getInstance().isFrontCameraOpen()) {
                            rotation = (profile.frontRotation + 90) % 360;
                            width = previewSize.height;
                            height = previewSize.width;
                        } else {
                            rotation = (profile.backRotation + 270) % 360;
                            width = previewSize.height;
                            height = previewSize.width;
                        }
                        break;
                    default:
                        break;
                }
            }

            int[] cropValues = getVideoCropArea();
            // Anything but a four-element array records the full preview frame.
            if (cropValues == null || cropValues.length != 4) {
                if (recorderProcess != null)
                {
                    // Output is height then width, which after a 90 or 270 swap is
                    // previewSize.width then previewSize.height.
                    recorderProcess.setCompress(previewSize.width, previewSize.height,
                            0, 0,
                            previewSize.width, previewSize.height, rotation,
                            CameraManager.getInstance().isFrontCameraOpen() ? profile.autoMirror : false, height, width);
                }
                return;
            }

            int x = cropValues[0];
            int y = cropValues[1];
            int cropWidth = cropValues[2];
            int cropHeight = cropValues[3];

            if (recorderProcess != null)
            {
                // Output is the crop with its sides swapped; the orientation swap above does not
                // apply here.
                recorderProcess.setCompress(previewSize.width, previewSize.height, x, y, cropWidth, cropHeight, rotation,
                        CameraManager.getInstance().isFrontCameraOpen() ? profile.autoMirror : false, cropHeight, cropWidth);
            }
        }
    }

    /**
     * 获取视频裁剪区域，如果设置了isVideoCropByScreenRatio==true，该函数就无效，如果需要裁剪，需要重载并在其中返回特定参数。
     * @return 依次为裁剪起始点x位移，起始点y位移，裁剪宽度，裁剪高度。
     */
    public int[] getVideoCropArea() {
        return null;
    }

	/**
	 * A device-specific size wins over the list; a null or empty list gives null, since an empty
	 * loop never assigns.
	 */
	@Override
	public CameraSize settingPreviewSize(ArrayList list, CameraSize screenSize) {
		final CameraSize specialSize = CameraAdapterUtil.getSpecialDeviceSupportSize();
		if (specialSize != null) {
			return specialSize;
		}
		if (list == null) {
			return null;
		}
		final int itemsCount = list.size();
		float screenRatio = screenSize.width / (float)screenSize.height;
		CameraSize previewSize = null;
		// 从后往前找第一个高度不小于400且比例与屏幕相同的尺寸，找不到时返回最后检查的尺寸
		for (int i = itemsCount - 1; i >= 0; i--) {
			previewSize = (CameraSize) list.get(i);
			if (previewSize.height < 400) {
				continue;
			}
			float previewRatio = previewSize.width / (float)previewSize.height;
			if (PictureSizeUtil.isSameRatio(previewRatio, screenRatio)) {
				return previewSize;
			}
		}
		return previewSize;
	}
    /**
     * Frames are recorded only once beforeStartPreview has created the process.
     */
    @Override
    protected void onPreviewFrame(byte[] data) {
        super.onPreviewFrame(data);
        if (null != recorderProcess) recorderProcess.onPreviewFrame(data);
    }

    /**
     * 开始录像
     */
    public void startMediaRecorder() {
        if (null != recorderProcess) {
            // With rotation by screen, the size is recomputed at start so the rotation matches the
            // current orientation.
            if (FilterVideoConfig.isNeedAdjustVideoRotationByScreen)
            {
                configureRecorderSize();
            }
            recorderProcess.startRecord();
        }
    }

    /**
     * 停止录像
     */
    public void stopMediaRecorder() {
        if (null != recorderProcess) {
            recorderProcess.stopRecord();
        }
    }

    /**
     * 结束合成任务
     */
    public void finishMediaRecord() {
        if (null != recorderProcess) {
            recorderProcess.finishMediaRecord();
        }
    }

    @Override
    public void updateRecorderFile(File recorderFile) {
        // Each listener method passes its event unchanged to the subclass callback.
        recorderCallback.updateRecorderFile(recorderFile);
    }

    @Override
    public void ndkStartRecorder() {
        recorderCallback.ndkStartRecorder();
    }

    @Override
    public void updatRecorderedTime(long recorderedTime) {
        recorderCallback.updatRecorderedTime(recorderedTime);
    }

    @Override
    public void onAudioOrVideoError(MediaRecorderProcess.RecorderError error) {
        recorderCallback.onAudioOrVideoError(error);
    }

    @Override
    public void onMediaRecorderComplete(boolean isVideoProcess) {
        recorderCallback.onMediaRecorderComplete(isVideoProcess);
    }

    @Override
    public void recorderError(int error) {
        // -250: 删除并重新获取保存目录
        if (error == -250) {
            // The directory is deleted and fetched again before the callback hears the error.
            FileUtils.deleteDirectory(saveVideoDir, true);
            saveVideoDir = getSaveVideoDir();
            recorderProcess.setSaveDir(saveVideoDir);
        }
        recorderCallback.recorderError(error);
    }

    /**
     * 在录像的过程中允许手动更改分辨率
     */
    public void changeCameraSize() {
        // configureRecorderSize returns early for the screen-ratio crop but does not check the
        // square mode, so it replaces a square crop with the plain or subclass crop.
        configureRecorderSize();
    }

    public String getVideoSavePath() {
        // Empty string when there is no process or directory, or when the directory does not
        // exist.
        if (recorderProcess != null) {
            File saveDir = recorderProcess.getSaveDir();
            if (saveDir != null) {
                return saveDir.exists() ? saveDir.getAbsolutePath() : "";
            }
        }
        return "";
    }

    /**
     * 是否所有任务都已完成
     */
    public boolean isAllTaskFinish() {
        // True when no process exists yet.
        return recorderProcess != null ? recorderProcess.isTaskListEmpty() : true;
    }


}
