/*
 * Wraps a native ffmpeg-based recorder behind one shared instance. getInstance builds it on the
 * first call and, through initMediaRecorder, configures the native side once with the frame size,
 * pixel format, fps, one audio channel and the sample rate. startRecording picks a timestamped
 * folder and mp4 file under mt_video on external storage and hands the path to native start.
 * Frames and audio then go through processVideoData, and stopRecording or finishRecording end the
 * session. mRecordState holds the Java-side state, and the UpdateListener hears about start errors
 * and restarts.
 */
package com.renvozo.video.lib;

import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.util.Date;

public final class MediaRecorder {

    static {
        // Runs once when the class is first used, so both libraries are loaded before any native
        // method here can be called.
        try {
            System.loadLibrary("ffmpeg");
            System.loadLibrary("engine");
        } catch (UnsatisfiedLinkError e) {
            System.loadLibrary("ffmpeg");
            System.loadLibrary("engine");
        }
    }

    public static enum VideoRecordState {
        NONE, RECORDING, STOPED
    }

    /**
     * Public and not final, so it can be changed at runtime; startRecording reads it for each new
     * file name.
     */
    public static String FILE_TYPE = "mp4";
    /**
     * sd卡中生成目录相关统一路径
     */
    public static File MT_VIDEO_FILE = new File(Environment
            .getExternalStorageDirectory(), "mt_video");
    /**
     * Same folder name as the one built into MT_VIDEO_FILE.
     */
    public final static String VIDEO_PARENT_FILE_NAME = "mt_video";
    private static final String TAG = MediaRecorder.class.getSimpleName();
    /**
     * Set only by getInstance and cleared by destoryInstance.
     */
    private static MediaRecorder instance = null;

    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * MediaRecorderParameter.
     */
    private MediaRecorderParameter mRecorderParameter = null;
    /**
     * MediaRecorder录制监听
     */
    private UpdateListener mUpdateListener = null;
    /**
     * 录制音频采样率
     */
    private int mSampleRate;
    /**
     * 视频录制的状态
     */
    private VideoRecordState mRecordState = null;
    /**
     * Guards the native initialisation so it happens at most once per instance.
     */
    private boolean mInitMediaRecorder = false;

    /**
     * Video save parent file
     */
    private File captureVideoSaveParentFile;
    /**
     * the file will save video file
     */
    private File mp4File;

    /**
     * A null parameter throws before the instance is touched. Once the instance exists, later
     * calls return it and ignore their arguments, so a second call with a different sample rate
     * still gets the first one.
     */
    public static final MediaRecorder getInstance(int sampleRate,
            MediaRecorderParameter recorderParameter,
            UpdateListener updateListener) throws NullPointerException {

        if (recorderParameter == null) {
            throw new NullPointerException(
                    "Media recorder parameter can't null");
        }
        if (instance == null) {
            instance = new MediaRecorder(sampleRate, recorderParameter,
                    updateListener);
        }
        return instance;
    }

    /**
     * Returns null if getInstance has not run yet or destoryInstance has cleared it.
     */
    public static final MediaRecorder getInitedMediaRecorder() {
        return instance;
    }

    /**
     * Drops the listener and folder from the old instance, so anyone still holding it gets no more
     * listener calls from startRecording. The native side is not told.
     */
    public static void destoryInstance() {
        if (null != instance) {
            instance.captureVideoSaveParentFile = null;
            instance.mUpdateListener = null;
        }
        instance = null;
    }

    /**
     * 基于ffmpeg的视频编码功能。
     * 
     * @param recorderParameter
     *            录制设置参数
     * @param updateListener
     *            录制监听
     * @param sampleRate
     *            声音采样率
     */
    MediaRecorder(int sampleRate,
            MediaRecorderParameter recorderParameter,
            UpdateListener updateListener) {
        // The state is NONE until the first startRecording.
        this.mRecordState = VideoRecordState.NONE;
        this.mRecorderParameter = recorderParameter;
        this.mUpdateListener = updateListener;
        this.mSampleRate = sampleRate;
        initMediaRecorder();
    }

    /**
     * Native 端初始化MediaRecoder
     */
    @Deprecated
    public final void initMediaRecorder() {
        Log.e(TAG, "initMediaRecorder");
        // A second call only logs and returns, so the native init never runs twice on the same
        // instance.
        if (mInitMediaRecorder) {
            Log.i(TAG, "Have been initialized!");
            return;
        }
        // The audio channel count is fixed at 1; width, height, format and fps come from the
        // parameter object.
        initMediaRecorder(mRecorderParameter.FrameWidth,
                mRecorderParameter.FrameHeight,
                mRecorderParameter.FrameFormat,
                mRecorderParameter.device_fps, 1, mSampleRate);
        mInitMediaRecorder = true;
    }

    private native int initMediaRecorder(int video_width, int video_height,
            int vfrmt_PIX_FMT, int device_fps, int audioChannel, int sampleRate);

    public final VideoRecordState getVideoRecordState() {
        return mRecordState;
    }

    /**
     * 获取视频保存文件夹
     * 
     * @return
     */
    public final File getSaveVideosDir() {
        return captureVideoSaveParentFile;
    }

    /**
     * A non-null folder is reused, and each recording adds a new timestamped file to it. Setting
     * null makes the next startRecording create a fresh timestamped folder.
     */
    public final void setSaveVideoDir(File captureVideoSaveParentFile) {
        this.captureVideoSaveParentFile = captureVideoSaveParentFile;
    }

    public final native int setCropRegion(int x, int y, int cw, int ch, int rotation,
            boolean preview_frontcamera);

    /**
     * 开始录制视频
     * 
     * @return true:开始录制正常。 false：不正常
     */
    public final synchronized boolean startRecording() {
        // A start while already recording returns false without touching the file or the native
        // side.
        if (mRecordState == VideoRecordState.RECORDING) {
            return false;
        }
        // 本地视频更新需要SD卡
        if (!Environment.MEDIA_MOUNTED.equals(Environment
                .getExternalStorageState())) {
            Log.e(TAG, "SD Card is not mounted...");
            return false;
        }

        // 检查视频最外层文件夹是否存在
        if (MT_VIDEO_FILE == null) {
            Log.e(TAG, "MT_VIDEO_FILE == null.");
            return false;
        }
        if (!MT_VIDEO_FILE.exists()) {
            MT_VIDEO_FILE.mkdirs();
        }
        // 检查视频文件夹是否存在
        long timeStamp = new Date().getTime();
        // Only a null folder gets a new one, named after the same timestamp as the file. For
        // example, with timestamp 12345 the folder is mt_video/12345 and the file is 12345.mp4.
        if (captureVideoSaveParentFile == null) {
            captureVideoSaveParentFile = new File(MT_VIDEO_FILE,
                    (String.valueOf(timeStamp)));
        }
        if (!captureVideoSaveParentFile.exists()) {
            captureVideoSaveParentFile.mkdirs();
        }
        // 创建视频文件
        String name = "" + timeStamp + "." + FILE_TYPE;
        // mp4File is replaced on every start, so getMp4File returns the most recent file.
        mp4File = new File(captureVideoSaveParentFile, name);
        // 创建录制状态
        this.mRecordState = VideoRecordState.RECORDING;
        long nRes = start(mp4File.getPath());
        Log.e(TAG, ">>>startRecording nRes = " + nRes + " mp4File = "
                + mp4File.getAbsolutePath());
        // -250 stops the state, goes to recorderError and returns false. Any other nonzero result
        // reports the file and asks the listener to restart, dropping earlier audio. 0 reports
        // nothing.
        if (nRes == -250) {
            this.mRecordState = VideoRecordState.STOPED;
            if (mUpdateListener != null) {
                mUpdateListener.recorderError(-250);
            }
            return false;
        } else if (nRes != 0 && mUpdateListener != null) {
            mUpdateListener.updateRecorderFile(mp4File);
            mUpdateListener.updateRestartValue();
        }
        return true;
    }

    /**
     * Synchronized on the same instance as startRecording, which already holds the lock when it
     * calls this.
     */
    private synchronized native long start(String saveVideoPath);

    public final MediaRecorderParameter getMediaRecordParameter() {
        return mRecorderParameter;
    }

    /**
     * @return the mp4 file
     */
    public final File getMp4File() {
        return mp4File;
    }

    /**
     * 结束录制
     */
    public final synchronized void stopRecording() {
        // Sets STOPED and calls native stop even when no recording is running.
        this.mRecordState = VideoRecordState.STOPED;
        stop();
    }

    /**
     * 结束并合并视频
     */
    public final synchronized void finishRecording(){
        this.mRecordState = VideoRecordState.STOPED;
        // The native result is only logged, and the caller gets nothing back.
        int fsl = finish();
        Log.d(TAG, "finish fsl=" + fsl);
    }

    /**
     * 当相机处理完毕后，将源文件传入，native层库将编码数据 返回时boolean，成功返回true， 失败返回false
     */
    public final native synchronized boolean processVideoData(byte[] pData,
            long pts, short[] audioBytes, int audioLen);

    /**
     * 设置录制视频的质量
     * @param quality
     */
    public final native void setRecorderQuality(int quality);

    /**
     * MediaRecord录制状态回调
     */
    public interface UpdateListener {
        
        /**
         * From this class it only ever receives -250, from startRecording.
         */
        void recorderError(int error);
        
        /**
         * 更新录制视频
         * 
         * @param mediaRecorderFile 视频文件
         */
        void updateRecorderFile(File mediaRecorderFile);

        /***
         * 更新录制视频是否重新开始录制。丢弃之前的音频数据
         */
        void updateRestartValue();
    }

    /**
     * 结束录制
     */
    private synchronized native void stop();
    
    private synchronized native int finish();

    /**
     * set videos parent path
     * 
     * @param saveVideosDir
     */
    private native void setSaveVideosPath(String saveVideosDir);

    /**
     * Crops nothing: the crop origin is 0,0 and the crop size equals the frame. With a 640x480
     * frame, desRateVideo 25 and GOP 50, the native call gets (640, 480, 0, 0, 640, 480, bitrate,
     * enableRestart, 25, 50), so enableRestart lands in bEnableBirateLimit.
     */
    public final int setCompress2(int desRateVideo, int GOP, int bitrate,
            boolean enableRestart) {
        return setCompress2(mRecorderParameter.FrameWidth,
                mRecorderParameter.FrameHeight, 0, 0,
                mRecorderParameter.FrameWidth, mRecorderParameter.FrameHeight,
                bitrate, enableRestart, desRateVideo, GOP);
    }

    public final native int setCompress2(int inWidth, int inHeight, int cropX,
            int cropY, int cropWidth, int cropHeight, int desBitRate,
            boolean bEnableBirateLimit, int desRateVideo, int nGOP);
}
