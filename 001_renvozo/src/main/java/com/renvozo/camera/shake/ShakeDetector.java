package com.renvozo.camera.shake;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;

import com.renvozo.camera.shake.detector.ShakeListener;

/**
 * Listens to the default accelerometer and calls the listener when the scaled motion between
 * samples exceeds threshold.
 */
public final class ShakeDetector extends ShakeDetectorBase {
    private Context mContext;
    private SensorManager sensorManager;
    private Sensor accelerometer;
    private ShakeListener listener;

    float lastX;
    float lastY;
    float lastZ;

    // accelerometer values
    float lastValues[] = new float[3];

    // constructor for our ShakeDetector, requires a Context for accessing
    // the accelerometer
    public ShakeDetector(Context context) {
        this.mContext = context;
        // sensor manager for hardware access
        sensorManager = (SensorManager) mContext.getApplicationContext().getSystemService(
                Context.SENSOR_SERVICE);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    }

    // default threshold is 80
    public int threshold = 80;

    @Override
    public final void start(ShakeListener listener, int threshold) {
        // Zero or negative keeps the current threshold, which starts at 80.
        if (threshold > 0) {
            this.threshold = threshold;
        }
        // start listening for shake motion
        sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
        this.listener = listener;
    }

    private long lastShakeTime;

    // identifies when the sensor datas change in some way
    public final void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            long currentTime = System.currentTimeMillis();
            long timeDifference = currentTime - lastShakeTime;
            // minimum sample time is 1/10 of a second
            if (timeDifference < 100) {
                return;
            }
            // Updated on every accepted sample, not only on shakes, so samples are taken at most
            // once per 100 ms.
            lastShakeTime = currentTime;

            // calculate how much the values changed since last call
            lastValues = event.values;
            // The first accepted sample is compared with 0,0,0, but its timeDifference is the
            // whole clock value, so its scaled change is near zero.
            float xChange = lastValues[0] - lastX;
            float yChange = lastValues[1] - lastY;
            float zChange = lastValues[2] - lastZ;

            lastX = lastValues[0];
            lastY = lastValues[1];
            lastZ = lastValues[2];

            // calculate how much the values changed, but based on
            // the time between updates.
            float totalAxisChange =
                    (float) Math.sqrt(xChange * xChange + yChange * yChange + zChange * zChange);
            // Change per millisecond times 10000: a change of 1.2 over 120 ms gives 100, which is
            // above the default 80.
            totalAxisChange = totalAxisChange / timeDifference * 10000;

            if (totalAxisChange > threshold) {
                listener.onShake();
            }
        }
    }

    public final void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    // ends our ShakeDetector, stops listening to accelerometer
    @Override
    public final void stop() {
        sensorManager.unregisterListener(this);
    }

}
