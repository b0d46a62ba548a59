/*
 * Captures mono 16-bit microphone audio on a pool thread and stores it in a ring of shorts that
 * other code reads through the public pollTask fields. startPolling submits the AudioPollTask
 * unless a recorder is already recording. The task builds a fresh AudioRecord, starts it and reads
 * fixed-size chunks until the static polling flag is cleared. stopPolling clears that flag and
 * releases the recorder, and the task also calls it on every failure. The status of the latest run
 * is kept as a code that getRecordingState returns.
 */
package com.renvozo.camera.mediaRecorder.core;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.renvozo.library.util.Debug.Debug;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * 在后台线程中从AudioRecord轮询读取PCM音频数据
 */
public final class AudioSoftwarePoller {
    private static final String TAG = "AudioSoftwarePoller";
    /**
     * 音频采样率
     */
    public static int sampleRate = 44100;
    // 1: 正常; -1: 初始化或读取失败; -2: 开始录音失败; -3: 没有录音权限
    private int recordingStatus = 1;
    private AudioRecord audioRecord;
    /**
     * Static volatile, so it is shared by all instances and seen across threads: the loop tests it
     * on each pass, and stopPolling from another thread ends the loop after the current read.
     */
    public static volatile boolean polling = false;
    public AudioPollTask pollTask = new AudioPollTask();
    /**
     * A pool of two threads owned by this instance; it runs only pollTask.
     */
    private Executor executor = Executors.newFixedThreadPool(2);
    int channelConfig;
    int audioFormat;
    int readChunkSize;
    int bufferSizeBytes;

    /**
     * Owns recorder setup and the read loop; sampleBuffer is a ring written at writeIndex that
     * wraps to 0 at bufferLength.
     */
    public final class AudioPollTask implements Runnable {
        /**
         * Samples per read; each read asks for readFrameSize * 2 bytes. Set it before
         * startPolling, because initRecorder sizes both buffers from it.
         */
        public int readFrameSize = 1024;
        public short[] sampleBuffer;
        public int bufferLength;
        public int writeIndex = 0;
        /**
         * Where the recorder reads next, and how many whole frames it has read.
         */
        public int readIndex = 0;
        public int readFrameCount = 0;
        public ByteBuffer byteBuffer;
        /**
         * Counts successful reads; initRecorder resets neither this nor primed, so both carry over
         * between runs.
         */
        public int frameCount = 0;
        public int warmupFrames = 0;
        /**
         * Becomes true once frameCount reaches 43 and then stays true.
         */
        public boolean primed = false;
        public int bufferFlag = 0;

        /**
         * Returns false only when the constructor throws IllegalArgumentException, so a recorder
         * that was built but not initialized still returns true and is rejected later by run.
         */
        private boolean initRecorder() {

            writeIndex = 0;
            bufferFlag = 0;
            if (null != audioRecord) {
                audioRecord.release();
                audioRecord = null;
            }

            // 计算最小buffer大小
            int minBufferSize = AudioRecord.getMinBufferSize(sampleRate,
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT);

            Debug.d(TAG, "min_buffer_size = " + minBufferSize);
            // Error codes are only logged; a negative value is smaller than bufferLength in the
            // check below, so it changes nothing.
            if (minBufferSize == AudioRecord.ERROR_BAD_VALUE) {
                Debug.e(TAG, "ERROR_BAD_VALUE");
            } else if (minBufferSize == AudioRecord.ERROR) {
                Debug.e(TAG, "ERROR");
            }
            // Default ring of 43 reads, e.g. 1024 * 43 = 44032 samples.
            bufferLength = readFrameSize * 43;
            if (bufferLength < minBufferSize) {
                // Rounds a larger device minimum up to whole frames and doubles it, e.g. a minimum
                // of 50000 gives (48 + 1) * 1024 * 2 = 100352.
                bufferLength = ((minBufferSize / readFrameSize) + 1) * readFrameSize * 2;
            }
            // Direct buffer in native order, so AudioRecord.read can fill it and asShortBuffer
            // decodes the samples; it holds exactly one read.
            byteBuffer = ByteBuffer.allocateDirect(readFrameSize * 2).order(ByteOrder.nativeOrder());
            sampleBuffer = new short[bufferLength];
            boolean isSuccess = false;
            // 部分机型，这里抛异常
            try {
                // The size argument is in bytes, hence bufferLength * 2 for 16-bit samples.
                audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT, bufferLength * 2);
                isSuccess = true;
            } catch (IllegalArgumentException e) {
                Debug.w(TAG, e);
                if (null != audioRecord) audioRecord.release();
                audioRecord = null;
                System.gc();
            }
            return isSuccess;
        }

        @Override
        public final void run() {
            {
                // Reset at the start of each run, so the status reflects only the latest attempt.
                recordingStatus = 1;
                if (!initRecorder()) {
                    recordingStatus = -1;
                    stopPolling();
                    return;
                }
                if (null != audioRecord && audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
                    try {
                        audioRecord.startRecording();
                        // When the check is on, a recorder that is not recording after
                        // startRecording counts as missing permission (status -3).
                        if (RecorderConfig.isNeedCheckAudioPermission &&
                                audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                            recordingStatus = -3;
                            stopPolling();
                            return;
                        }
                        polling = true;
                        while (polling) {
                            // Catches a recorder that stopPolling released while the flag still
                            // read true.
                            if (audioRecord == null) {
                                recordingStatus = -1;
                                Debug.w(TAG, "#1 audio_recorder is null");
                                break;
                            }

                            if (null != audioRecord) {
                                if (sampleBuffer == null)
                                    sampleBuffer = new short[bufferLength];
                                if (byteBuffer == null)
                                    byteBuffer = ByteBuffer.allocateDirect(readFrameSize * 2).order(ByteOrder.nativeOrder());
                                byteBuffer.position(0);
                                // Blocking read of up to one frame; result is the number of bytes
                                // placed in byteBuffer.
                                final int result = audioRecord.read(byteBuffer, readFrameSize * 2);
                                if (result > 0) {
                                    // Bytes to samples, e.g. 2048 bytes give 1024 samples.
                                    int samples = result >> 1;
                                    // Truncates to the space left before the ring end, and the
                                    // rest of this read is not stored, e.g. writeIndex 43500 in a
                                    // 44032 ring keeps 532 of 1024 samples.
                                    if (writeIndex + samples > bufferLength) {
                                        samples = bufferLength - writeIndex;
                                    }
                                    byteBuffer.asShortBuffer().get(sampleBuffer, writeIndex, samples);
                                    // After that truncation the index reaches 0 exactly at the
                                    // ring end, e.g. (43008 + 1024) % 44032 = 0.
                                    writeIndex = (writeIndex + samples) % bufferLength;
                                    if (writeIndex == 0) {
                                        Debug.d(TAG, "buffer_write_index = " + writeIndex);
                                    }
                                    frameCount++;
                                    if (frameCount >= 43 && !primed) {
                                        primed = true;
                                    }
                                } else {
                                    // A zero or negative result is a read failure: it ends the
                                    // loop with status -1 and releases the recorder.
                                    Debug.w(TAG, "error read audio data !! result is " + result);
                                    recordingStatus = -1;
                                    stopPolling();
                                    break;
                                }
                            }
                        } // end while
                    } catch (Exception e) {
                        Debug.e(TAG, e);
                        recordingStatus = -1;
                        stopPolling();
                    }
                } else {
                    // Reached when the constructor succeeded but the recorder is not initialized;
                    // the recorder stays in the field until the next init or stopPolling.
                    recordingStatus = -2;
                    Debug.w(TAG, "audio record start recording failed!!!");
                    if (null != audioRecord) {
                        Debug.e(TAG, "audio_recorder state = " + audioRecord.getState());
                    } else {
                        Debug.e(TAG, "audio_recorder is null!!!");
                    }
                }
            }
        }

    }

    /**
     * Submits the task unless a recorder exists, is initialized and is recording; a null recorder
     * always leads to a submit.
     */
    public final void startPolling() {
        // 0. 判断当前状态是否是可用状态
        if (audioRecord == null || (audioRecord.getState() != AudioRecord.STATE_INITIALIZED || audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING)) {
            Debug.d(TAG, "---- startPolling ---");
            executor.execute(pollTask);
        } else {
            Debug.d(TAG, "---- already started ---");
        }
    }

    /**
     * The field is nulled in finally, so it is emptied even if release throws; with no recorder, a
     * call only clears the flag.
     */
    public final void stopPolling() {
        polling = false;
        if (audioRecord != null) {
            try {
                audioRecord.release();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                audioRecord = null;
            }
        }
    }

    public int pollIntervalMs;

    /**
     * The recorder's working values for its last read of the ring buffer.
     */
    public int readPosition;
    public int writePosition;
    public int availableSamples;
    public int readSampleCount;
    public int tailLength;

    public final int getRecordingState() {
        return recordingStatus;
    }

    /**
     * Returns true at the first sample with bit 0x100 set, and false for an empty array; it logs
     * the time the scan took, and a null array throws at buffer.length.
     */
    public static boolean isAudioDataValid(short[] buffer) {
        boolean result = false;
        long startTime = System.currentTimeMillis();
        final int bufferLength = buffer.length;
        for (int i = 0; i < bufferLength; i++) {
            if ((buffer[i] & 0x100) != 0) {
                result = true;
                break;
            }
        }
        long elapsedTime = System.currentTimeMillis() - startTime;
        Debug.d(TAG, "isAudioDataValid costs time " + elapsedTime);
        return result;
    }
}
