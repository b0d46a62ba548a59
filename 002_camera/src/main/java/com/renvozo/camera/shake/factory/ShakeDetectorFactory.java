/*
 * Builds shake detectors. Each call returns a new SensorShakeDetector for the application, and the
 * first call also fetches the sensor service and keeps it in a field.
 */
package com.renvozo.camera.shake.factory;

import android.content.Context;
import android.hardware.SensorManager;

import com.renvozo.camera.CameraApplication;
import com.renvozo.camera.shake.detector.SensorShakeDetector;
import com.renvozo.camera.shake.detector.ShakeDetector;

/**
 * ShakeDetectorFactory
 * 
 * 摇晃检测器工厂类
 * 
 *
 */
public final class ShakeDetectorFactory {
    private SensorManager sensorManager;
    
    /**
     * 创建摇晃检测器
     */
    public final ShakeDetector createShakeDetector() {
        // Looked up only on the first call; the detector gets its own SensorManager from the
        // context.
        if (sensorManager == null) {
            sensorManager = (SensorManager) CameraApplication.getBaseApplication().getApplicationContext()
                    .getSystemService(Context.SENSOR_SERVICE);
        }
         // 创建基于传感器的检测器
        return new SensorShakeDetector(CameraApplication.getBaseApplication());
    }

}
