/*
 * Records video from camera preview frames together with audio drawn from an AudioSoftwarePoller
 * ring buffer, passing both to a native MediaRecorder. prepareRecorder creates or reinitialises
 * the recorder and registers this object with NdkEncodeListener. startRecord arms recording.
 * onPreviewFrame then throttles frames to defaultFps and checks audio state and frame content on
 * the first frame. After that, each accepted frame takes whole audio frames from the ring buffer
 * and writes both streams. update tracks native task ids and reports completion to the
 * RecorderListener when the set empties, while errors, start and elapsed time are reported from
 * the frame path.
 */
package com.renvozo.camera.mediaRecorder.core;

import android.annotation.SuppressLint;
import android.hardware.Camera;
import android.os.Build;
import android.util.Log;

import com.renvozo.camera.CameraManager;
import com.renvozo.camera.CameraSize;
import com.renvozo.camera.model.CameraSetting;
import com.renvozo.library.util.Debug.Debug;
import com.renvozo.video.lib.MediaRecorder;
import com.renvozo.video.lib.MediaRecorderParameter;
import com.renvozo.video.lib.NdkCallback;
import com.renvozo.video.lib.NdkEncodeListener;

import java.io.File;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

/**
 * 视频录制object 用于视频录制
 * 
 */
public final class MediaRecorderProcess implements Observer {

    /**
     * Read in the constructor for both the camera fps range and frameIntervalMs, so changing it
     * later does not change the throttle of an existing instance.
     */
    public static int defaultFps = 24;
    /**
     * 1000 / 24 gives 41 ms by integer division, the minimum spacing between written frames.
     */
    private final long frameIntervalMs;
    /**
     * Set when the timing restarts; each write passes the time since then as the frame timestamp.
     */
    private long recordStartTime;
    /**
     * Start of the current frame slot; onPreviewFrame compares the clock against it to keep or
     * drop a frame.
     */
    private long lastWriteTime;
    /**
     * Audio samples written since the last time recorderStarted was false; its size picks the
     * duration offset on the next restart.
     */
    private long totalSampleCount;
    /**
     * Native task ids started but not yet finished. Completion is reported once the set becomes
     * empty.
     */
    private Set<Long> taskIds = Collections.synchronizedSet(new HashSet<Long>());
    // 视频录制对象
    public MediaRecorder mediaRecorder;
    /**
     * When set, the next accepted frame restarts the clock and realigns the audio read index.
     */
    private volatile boolean needTimeSync = false;
    /**
     * Both static fields are shared by every instance; prepareRecorder clears them.
     */
    private static int sampleCount = 0;
    private static short[] audioBuffer;
    private volatile boolean recording = false;// 是否开始录制
    private volatile boolean recorderStarted = false;// 是否开始写数据
    private RecorderListener listener = null;
    private AudioSoftwarePoller audioPoller;// 获取声音
    /**
     * 1 means the one-time audio and image check is still due on the next recorded frame.
     */
    private int audioCheckState = 1;
    /**
     * Allows a single audio sample validity check per startRecord.
     */
    private boolean needAudioCheck = true;

    /**
     * MediaRecorderListener
     * 
     * 
     */
    public interface RecorderListener {
        /**
         * Relayed from the native recorder when it switches output file. recorderStarted is
         * cleared just before the relay.
         */
        void updateRecorderFile(File file);
        
        /**
         * 当ndk开始写数据的时候回调
         */
        void ndkStartRecorder();

        /**
         * Gets the duration of the audio in the latest write, not a running total.
         */
        void updatRecorderedTime(long time);
        
        /**
         * 需要检查视频录制的权限
         * @param state 检查结果
         */
        void onAudioOrVideoError(RecorderError state);
        
        /**
         * 录制完成
         * @param finish 是否成功
         */
        void onMediaRecorderComplete(boolean finish);
        
        /** 编码失败     */
        void recorderError(int e);
    }

    /**
     * NORMAL is reported once the first-frame checks in onPreviewFrame pass; the other two values
     * are reported when they fail.
     */
    public enum RecorderError {
        /**录制正常*/
        NORMAL,
        /**声音权限出错*/
        ERROR_TYPE_AUDIO,
        /**视频权限出错*/
        ERROR_TYPE_VIDEO;
    }
    
    /** 权限监听者 */
    public interface OnPermissionListener{
        void onPermissionResult(boolean isOpen);
    }

    /**
     * Constructor for MediaRecorderProcess
     * 
     * @param parameters
     *            : Get the camera parameters.
     * @param audio
     *            : Get the instance of {@link AudioSoftwarePoller}
     */
    public MediaRecorderProcess(Camera.Parameters parameters, AudioSoftwarePoller audio) {
        // saveDir is cleared, so getSaveDir will ask the recorder once one exists.
        audioPoller = audio;
        saveDir = null;
        lastWriteTime = 0;
        // The fps range is applied only above API level 8, and any exception from it is swallowed.
        // Only the passed Parameters object is modified.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
            try {
                setCameraPreviewMinFps(parameters, defaultFps);
            } catch (Exception e) {
            }
        }
        frameIntervalMs = 1000 / defaultFps;
    }

    /**
     * 设置MediaRecorderListener对象 用于向外部提供录制状态
     * @param listener
     */
    public final void setRecorderListener(RecorderListener listener) {
        this.listener = listener;
    }

    /**
     * 直接裁剪到指定尺寸
     */
    public final void setCompress(int width, int height, int cropX, int cropY, int cropWidth,
            int cropHeight, int videoRotate, boolean flipType, int dstWidth, int dstHeight) {
        Debug.e(">>>srcWith = " + width + " srcHeight = " + height + "  cropX=" + cropX
                + "  cropY=" + cropY + "  cropWidth = " + cropWidth + "  cropHeight="
                + cropHeight + "  video_rotate = " + videoRotate + " flipType= " + flipType
                + " dstWidth = " + dstWidth + "  dstHeight = " + dstHeight);
        // Ignored until prepareRecorder has created the recorder.
        if (mediaRecorder != null)
            mediaRecorder.setCompress2(width, height, cropX, cropY, cropWidth, cropHeight,
                    videoRotate, flipType, dstWidth, dstHeight);
    }

    /**
     * 准备录制
     */
    public final void prepareRecorder() {
        // Re init the flag when start prepare recorder
        recording = false;
        // Clearing the static audio state and setting needTimeSync makes the first written frame
        // restart the clock.
        sampleCount = 0;
        audioBuffer = null;
        needTimeSync = true;
        MediaRecorderParameter param = new MediaRecorderParameter();
        // 设置视频的尺寸
        CameraSize previewSize = CameraSetting.getOptimalCameraPreviewSize(CameraManager.getInstance()
                .isFrontCameraOpen());
        // If no optimal preview size is known, the parameter keeps its default frame size.
        if (previewSize != null) {
            param.FrameWidth = previewSize.width;
            param.FrameHeight = previewSize.height;
        }
        // The first call creates the recorder with the poller's sample rate. Later calls only
        // reinitialise it, so the size computed above is not passed again.
        if (mediaRecorder == null) {
            mediaRecorder = MediaRecorder.getInstance(AudioSoftwarePoller.sampleRate, param,
                    new MediaRecorder.UpdateListener() {
                        @Override
                        public void updateRecorderFile(File file) {
                            // Clearing recorderStarted makes the next write fire ndkStartRecorder
                            // again and reapply the duration offset.
                            recorderStarted = false;
                            if (listener != null) {
                                listener.updateRecorderFile(file);
                            }
                        }
                        
                        @Override
                        public void updateRestartValue() {
                            reset();
                        }

                        @Override
                        public void recorderError(int e) {
                            if (listener != null) {
                                listener.recorderError(e);
                            }
                        }
                    });
        } else {
            mediaRecorder.initMediaRecorder();
        }
        // Registration as an Observer is how update receives native task start, finish and error
        // callbacks.
        NdkEncodeListener.getInstance().deleteObserver(this);
        NdkEncodeListener.getInstance().addObserver(this);
    }

    private File saveDir = null;

    /**
     * 如果saveDir为null ，则调用mediaRecorder.getSaveVideosDir(); 获取保存视频的路径 这个函数要到
     * prepareRecorder之后才能调用
     */
    public final File getSaveDir() {
        // The directory is cached after the first lookup. Before prepareRecorder, null is returned
        // and nothing is cached.
        if (saveDir != null) {
            return saveDir;
        } else if (mediaRecorder == null) {
            Debug.w("MediaRecorderProcess", "mediaRecord is null");
            return null;
        }
        saveDir = mediaRecorder.getSaveVideosDir();
        return saveDir;
    }

    /**
     * 手动设置保存录制视频的路径
     * 
     * @param file
     */
    public final void setSaveDir(File file) {
        // Without a recorder the call is ignored and the cached directory stays as it was.
        if (mediaRecorder == null) {
            Debug.w("MediaRecorderProcess", "mediaRecord is null");
            return;
        }
        this.saveDir = file;
        mediaRecorder.setSaveVideoDir(file);
    }

    @SuppressLint("NewApi")
    private static void setCameraPreviewMinFps(Camera.Parameters params, int minFps) {
        // Camera ranges are in fps multiplied by 1000.
        List<int[]> fps = params.getSupportedPreviewFpsRange();
        if (fps == null) {
            Log.w("setCameraPreviewMinFPS", "Couldn't find desired fps");
            return;
        }
        int minFpsWanted = minFps * 1000;
        int bestIndex = -1;
        int index = 0;
        // Takes the first range in list order whose minimum reaches the target, not the tightest
        // one. For 24 fps the target is 24000; with ranges [15000,30000] and [24000,30000], the
        // second is chosen.
        for (int[] fs : fps) {
            if (fs[0] >= minFpsWanted) {
                bestIndex = index;
                break;
            }
            index++;
        }
        // When no range qualifies, the parameters keep their current range.
        if (bestIndex == -1) {
            Log.w("setCameraPreviewMinFPS", "Couldn't find desired fps: " + minFps);
            return;
        }
        minFps = fps.get(bestIndex)[0];
        int maxFps = fps.get(bestIndex)[1];
        params.setPreviewFpsRange(minFps, maxFps);
        Log.d("setCameraPreviewMinFPS", "Set fps: " + minFps + " - "
                + maxFps);
    }

    /**
     * 重置到初始化状态
     */
    public final synchronized void reset() {
        // Only the timing is reset; the next recorded frame restarts the clock through
        // needTimeSync.
        needTimeSync = true;
        lastWriteTime = 0;
        recordStartTime = 0;
    }

    /**
     * 开始视频的录制
     */
    public final synchronized void startRecord() {
        // Re-arms both first-frame checks, so each recording start verifies audio and image again.
        if (mediaRecorder != null) {
            audioCheckState = 1;
            needAudioCheck = true;
            recording = true;
            mediaRecorder.startRecording();
        }
    }

    /**
     * 完成视频的录制
     */
    public final synchronized void finishMediaRecord() {
        // Unlike stopRecord, this leaves the check flags untouched and calls the recorder whatever
        // its state.
        if (mediaRecorder != null) {
            recording = false;
            mediaRecorder.finishRecording();
        }
    }

    /**
     * 停止视频的录制
     */
    public final synchronized void stopRecord() {
        // Local flags are cleared first, so frames stop being written even when the native
        // recorder is not recording and the method returns early.
        if (mediaRecorder != null) {
            recording = false;
            audioCheckState = 0;
            needAudioCheck = false;
            // 验证是否已经停止录制
            if (mediaRecorder.getVideoRecordState() != MediaRecorder.VideoRecordState.RECORDING) {
                return;
            }
            mediaRecorder.stopRecording();
        }
    }

    /**
     * 接受到消息直接移除掉相应的任务id
     * 
     * @see java.util.Observer#update(java.util.Observable, java.lang.Object)
     */
    @Override
    public void update(Observable observable, Object data) {
        // Only NdkCallback payloads are handled; anything else from the observable is ignored.
        if (data == null)
            return;
        if (!(data instanceof NdkCallback))
            return;
        NdkCallback callback = (NdkCallback) data;
        if (!callback.isFromError) { // 成功回调
            if (taskIds == null) {
                taskIds = Collections.synchronizedSet(new HashSet<Long>());
            }
            Long taskId = callback.taskId;
            // A new-task callback adds its id. A finish callback removes it.
            if (callback.isNewTask) {
                Debug.d("task", "start new task " + taskId);
                taskIds.add(taskId);
            } else if (callback.isFinish) {// 结束任务
                Debug.d("task", "task " + taskId + " is finish");
                // A finish arriving while no task is tracked still reports success.
                if (taskIds.isEmpty()) {
                    Debug.e("MediaRecorderProcess", "task id list is empty");
                    if (listener != null) {
                        listener.onMediaRecorderComplete(true);
                    }
                    return;
                }
                try {
                    // If direct removal misses, a scan removes the first id with the same long
                    // value.
                    boolean foundId = taskIds.remove(taskId);
                    if (!foundId) {
                        Iterator<Long> it = taskIds.iterator();
                        while (it.hasNext()) {
                            Long id = it.next();
                            if (id.longValue() == taskId.longValue()) {
                                it.remove();
                                break;
                            }
                        }
                    }
                } catch (Exception e) {
                    Debug.e("MediaRecorderProcess", e);
                } finally {
                	// Runs even after an exception, so success is reported whenever the set ends
                	// up empty. A finish for an unknown id leaves a non-empty set and reports
                	// nothing.
                	if (listener != null && taskIds.isEmpty()) {
						Debug.e("MediaRecorderProcess", "task id list is empty (finally)");
						listener.onMediaRecorderComplete(true);
                    }
                }
            }
        } else { // 失败回调
            // Any error callback reports failure, whatever task it came from.
            if (listener != null) {
                listener.onMediaRecorderComplete(false);
            }
        }
    }

    /**
     * 判断任务id的list是否为空
     */
    public final synchronized boolean isTaskListEmpty() {
        if (taskIds == null)
            taskIds = Collections.synchronizedSet(new HashSet<Long>());
        Debug.d("MediaRecorderProcess", "TASK_ID_LIST size " + taskIds.size());
        return taskIds.size() == 0;
    }

    /**
     * 获取当前录制的视频帧数据
     * 
     * @param data
     */
    public final void onPreviewFrame(final byte[] data) {

        // Frames are ignored until startRecord, and again after any check or write failure clears
        // recording.
        if (!recording) {
            return;
        }

        // The state is cleared at once so the check runs only on the first frame. A failure sets
        // it back to 1 so that the next start checks again.
        if (audioCheckState == 1) { // 检查声音和图像是否可用
            audioCheckState = 0;

            if (RecorderConfig.isNeedCheckAudioPermission) {
                if (audioPoller != null) {
                    int state = audioPoller.getRecordingState();
                    // Recording states -1, -2 and -3 count as an audio failure; any other state
                    // passes.
                    if (state != 1
                            && (state == -2
                                    || state == -3 || state == -1)) {
                        if (listener != null)
                            listener.onAudioOrVideoError(RecorderError.ERROR_TYPE_AUDIO);
                        audioCheckState = 1;
                        recording = false;
                        return;
                    }
                } else {
                    Debug.w("MediaRecorderProcess", "mAudioSoftwarePoller is null");
                }
            } else {
                Debug.w("MediaRecorderProcess", "不需要检测音频权限...");
            }
            // A frame whose byte values sum to zero is treated as having no image.
            long frameSum = 0;

            for (int v : data) {
                frameSum += v;
            }
            if (frameSum == 0) {// 图像的异常状态
                Debug.e(">>>frameSum == 0");
                if (listener != null) {
                    listener.onAudioOrVideoError(RecorderError.ERROR_TYPE_VIDEO);
                }
                audioCheckState = 1;
                recording = false;
                return;
            }
            if (listener != null)
                listener.onAudioOrVideoError(RecorderError.NORMAL);
        }

        if (needTimeSync) {
            needTimeSync = false;
            recordStartTime = System.currentTimeMillis();
            // Backdated by one interval so the first frame passes the timing test: timePass is at
            // least 41, so remaining is at most 0.
            lastWriteTime = recordStartTime - frameIntervalMs;
            // 读取位置对齐到最近一帧音频
            if (audioPoller.pollTask.writeIndex > 0) {
                audioPoller.pollTask.readIndex = audioPoller.pollTask.writeIndex
                        - audioPoller.pollTask.readFrameSize;
            } else if (audioPoller.pollTask.primed) {
                audioPoller.pollTask.readIndex = audioPoller.pollTask.bufferLength
                        - audioPoller.pollTask.readFrameSize;
            }
        }
        // 如果当前时间减去上一次保存的时间戳的时间间隔不小于一帧时间，则正常处理
        // 如果小于，则丢帧处理
        long ms = System.currentTimeMillis();
        long timePass = ms - lastWriteTime;
        long remaining = frameIntervalMs - timePass;
        // A frame is written when less than 2 ms of its interval remain. With 41 ms, 40 ms elapsed
        // gives remaining = 1 and the frame is written; 38 ms gives 3 and it is dropped.
        if (remaining < 2) {

            // 视频数据正常写入，尝试写入数据
            // 然后更新视频时长
            long realTime = ms - recordStartTime;
            // 从音频环形缓冲区读取整帧的数据
            AudioSoftwarePoller poller = audioPoller;
            // The indices are copied once so that both branches below work on the same positions.
            poller.readPosition = poller.pollTask.readIndex;
            poller.writePosition = poller.pollTask.writeIndex;
            short[] samples;
            // A read happens only when the write position is non-zero and at least one audio frame
            // long.
            if (poller.writePosition != 0 && poller.writePosition >= poller.pollTask.readFrameSize) {
                // When the writer has wrapped behind the reader, the available samples span the
                // end of the buffer. With bufferLength 8192, read 7000 and write 1024, the count
                // is 8192 - 5976 = 2216.
                if (poller.writePosition < poller.readPosition) {
                    poller.availableSamples = poller.pollTask.bufferLength
                            - Math.abs(poller.writePosition - poller.readPosition);
                } else {
                    poller.availableSamples = poller.writePosition - poller.readPosition;
                }
                // Rounded down to whole audio frames: 2216 with a frame size of 1024 gives 2048.
                poller.readSampleCount = poller.availableSamples / poller.pollTask.readFrameSize
                        * poller.pollTask.readFrameSize;
                short[] read = new short[poller.readSampleCount];
                // In the wrapped case, the tail 8192 - 7000 = 1192 is copied first, then 2048 -
                // 1192 = 856 from the start, giving a new read index of 856.
                if (poller.writePosition < poller.readPosition) {
                    poller.tailLength = poller.pollTask.bufferLength - poller.readPosition;
                    System.arraycopy(poller.pollTask.sampleBuffer, poller.readPosition, read, 0, poller.tailLength);
                    System.arraycopy(poller.pollTask.sampleBuffer, 0, read, poller.tailLength,
                            poller.readSampleCount - poller.tailLength);
                } else {
                    System.arraycopy(poller.pollTask.sampleBuffer, poller.readPosition, read, 0, poller.readSampleCount);
                }
                // The read index moves past the whole frames read, so samples past them wait for
                // the next read (168 in the example above).
                poller.pollTask.readIndex = (poller.readPosition + poller.readSampleCount) % poller.pollTask.bufferLength;
                // The count uses all available samples divided by the frame size (2216 / 1024 =
                // 2), not only the samples copied.
                poller.pollTask.readFrameCount += poller.availableSamples / poller.pollTask.readFrameSize;
                samples = read;
            } else {
                // With no audio, the block below is skipped. The video frame is not written, and
                // lastWriteTime stays put, so the next frame passes the timing test.
                Log.i("AUDIO_READ_BUFFER", "Buffer empty or smaller than samples_per_frame");
                poller.readSampleCount = 0;
                samples = null;
            }
            audioBuffer = samples;
            sampleCount = audioPoller.readSampleCount;
            if (audioBuffer != null && sampleCount > 0 && mediaRecorder != null) {
                // One validity check on real samples per start; invalid audio stops recording
                // before anything is written.
                if (needAudioCheck && RecorderConfig.isNeedCheckAudioPermission) {
                    needAudioCheck = false;
                    if (!AudioSoftwarePoller.isAudioDataValid(audioBuffer)) {
                        recording = false;
                        if (listener != null) {
                            listener.onAudioOrVideoError(RecorderError.ERROR_TYPE_AUDIO);
                        }
                        return;
                    }
                }
                // The write result becomes the recording flag, so one failed write stops all later
                // frames.
                boolean success = mediaRecorder.processVideoData(data, realTime, audioBuffer,
                        sampleCount);
                recording = success;
                // Duration assumes 44100 samples per second: 2048 samples gives 46 ms.
                long recordedTime = (long) ((sampleCount / 44100f) * 1000);
                // On the first write after prepare or after a file switch, the listener is told
                // that writing has begun. If samples were counted before, 47 ms is added when that
                // count is at most 2048, and 24 ms otherwise.
                if (!recorderStarted) {
                    if (listener != null) {
                        listener.ndkStartRecorder();
                    }
                    recorderStarted = true;
                    if (totalSampleCount > 0){
                        if(totalSampleCount <= 2048)
                            recordedTime += 47;
                        else 
                            recordedTime += 24;
                    }
                    totalSampleCount = 0;
                }
                totalSampleCount += sampleCount;
                // After the listener call, lastWriteTime becomes ms + remaining, which always
                // equals the previous lastWriteTime plus frameIntervalMs. Slots therefore stay on
                // a 41 ms grid: 1000 becomes 1041 whether the frame came at 1040 or 1050.
                if (listener != null) {
                    listener.updatRecorderedTime(recordedTime);
                }
                // 同步时间
                lastWriteTime = ms + remaining;
            }
        } else {
            // 丢帧处理
            Debug.w("MediaRecorderProcess", "--- 抛帧  ----");
        }
    }

}
