/*
 * Holds the static switch that makes the audio poller treat a non-recording state after start as
 * missing permission.
 */
package com.renvozo.camera.mediaRecorder.core;

import com.renvozo.camera.model.CameraConfig;

public final class RecorderConfig extends CameraConfig {
    public static boolean isNeedCheckAudioPermission = true;
}
