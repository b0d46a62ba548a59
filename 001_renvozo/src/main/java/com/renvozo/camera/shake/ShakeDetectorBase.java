package com.renvozo.camera.shake;

import android.hardware.SensorEventListener;

import com.renvozo.camera.shake.detector.ShakeListener;

/**
 * 
 * Detects device shaking motion and reports each shake to a ShakeListener.
 * 
 */

public abstract class ShakeDetectorBase implements SensorEventListener {

    // starts the detector, assigns any shake listeners to this
    public abstract void start(ShakeListener listener, int threshold);

    // ends our ShakeDetector, stops listening to accelerometer
    public abstract void stop();

}
