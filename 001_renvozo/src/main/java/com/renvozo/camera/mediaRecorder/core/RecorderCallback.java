/*
 * Declares the same six recorder status callbacks as MediaRecorderProcess.RecorderListener, with
 * errors typed by its RecorderError enum.
 */
package com.renvozo.camera.mediaRecorder.core;

import java.io.File;

public interface RecorderCallback {
    void updateRecorderFile(File file);

    void ndkStartRecorder();

    void updatRecorderedTime(long time);

    void onAudioOrVideoError(MediaRecorderProcess.RecorderError state);

    void onMediaRecorderComplete(boolean finish);

    void recorderError(int e);

}
