/*
 * Base type for shake detectors: sensor listeners that start with a listener and sensitivity, then
 * stop.
 */
package com.renvozo.camera.shake.detector;

import android.hardware.SensorEventListener;

public abstract class ShakeDetector implements SensorEventListener {

    public abstract void start(ShakeListener listener, int sensitivity);

    public abstract void stop();
}
