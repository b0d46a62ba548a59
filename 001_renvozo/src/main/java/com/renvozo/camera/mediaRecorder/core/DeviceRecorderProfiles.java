/*
 * Picks recorder tuning for the running device by matching Build.MODEL exactly against a few model
 * strings. Only the fields set for the matched model differ from the defaults, and any other
 * device gets a default profile.
 */
package com.renvozo.camera.mediaRecorder.core;

import android.os.Build;

import com.renvozo.camera.model.CameraSetting;

/**
 * 每个设备录制视频，一些配置参数
 */
public final class DeviceRecorderProfiles {
    /**
     * Returns a new profile on every call and never null, e.g. a Nexus 5X gets backRotation 270
     * and keeps the default frontRotation of 270.
     */
    public static RecorderProfile getDeviceProfile() {
        RecorderProfile result = null;
        if ("HUAWEI U9510E".equals(Build.MODEL)) {
            result = new RecorderProfile();
            result.deviceModel = "HUAWEI U9510E;";
            result.useHardwareRotation = false;
        } else if ("U9180".equals(Build.MODEL)) {
            result = new RecorderProfile();
            result.deviceModel = "U9180;";
            result.frontRotation = 90;
        } else if ("Nexus 6".equals(Build.MODEL)) {
            result = new RecorderProfile();
            result.deviceModel = "Nexus 6;";
            result.frontRotation = 90;
        } else if ("Nexus 6P".equals(Build.MODEL)) {
            result = new RecorderProfile();
            result.deviceModel = "Nexus 6P;";
            result.frontRotation = 90;
        }
        else if ("Nexus 5X".equals(Build.MODEL)) {
            result = new RecorderProfile();
            result.deviceModel = "Nexus 5X;";
            result.backRotation = 270;
        }

        if (result == null) {
            result = new RecorderProfile();
        }
        return result;
    }

    public static final class RecorderProfile {
        public String deviceModel;
        public int offsetX = 0;
        public int offsetY = 0;
        /**
         * Degrees passed as the recording rotation for the front and back camera.
         */
        public int frontRotation = 270;
        public int backRotation = 90;
        /**
         * Read from CameraSetting each time a profile is built, so the next getDeviceProfile call
         * picks up a changed setting.
         */
        public boolean autoMirror = CameraSetting.getVideoAutoMirror();
        public boolean forceSoftwareCrop = false;
        public boolean forceCpuScale = false;
        public boolean useHardwareRotation = true;
    }
}
