/*
 * Listens to the default accelerometer and calls the listener when the change in acceleration over
 * the elapsed time goes above a threshold. start sets the threshold and registers the sensor, and
 * stop unregisters it. A reading less than 100 ms after the last accepted one is dropped, and the
 * last accepted x, y and z are kept for the next comparison.
 */
package com.renvozo.camera.shake.detector;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;

/**
 * SensorShakeDetector
 * 
 * 摇晃传感器的实现类, 通过摇晃传感器判断是否摇晃手机
 * 
 *
 */
public final class SensorShakeDetector extends ShakeDetector {
    private Context mContext;
    private SensorManager sensorManager;
    private Sensor accelerometer; // 重力感应器
    private ShakeListener listener;
    float lastX, lastY, lastZ;
    private long lastUpdateTime;
    float[] lastValues = new float[3];// 用了保存之前的加速度传感器的值
    /**
     * Compared with the speed from onSensorChanged; start replaces it only when given a positive
     * sensitivity.
     */
    public int shakeThreshold = 80;// 这里调节感应值

    public SensorShakeDetector(Context context) {
        mContext = context;
        sensorManager = (SensorManager) mContext.getApplicationContext()
                .getSystemService(Context.SENSOR_SERVICE);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    }

    @Override
    public final void start(ShakeListener listener, int sensitivity) {
        // A sensitivity of 0 or less keeps the current threshold, 80 by default.
        if (sensitivity > 0) {
            shakeThreshold = sensitivity;
        }
        sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
        this.listener = listener;
    }

    @Override
    public final void onSensorChanged(SensorEvent sensorEvent) {
        if (sensorEvent.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            long time = System.currentTimeMillis();
            long intervalTime = time - lastUpdateTime;
            if (intervalTime < 100) // 不能频繁的调用主程序
                return;
            lastUpdateTime = time;
            lastValues = sensorEvent.values;

            float deltaX = lastValues[0] - lastX;
            float deltaY = lastValues[1] - lastY;
            float deltaZ = lastValues[2] - lastZ;

            lastX = lastValues[0];
            lastY = lastValues[1];
            lastZ = lastValues[2];

            // Example: a change of (3, 4, 0) over 200 ms has length 5, giving 5 / 200 * 10000 =
            // 250, which is above the default 80. The first event compares against zeros with
            // lastUpdateTime 0, so the huge interval keeps its speed near 0.
            float speed = (float) Math.sqrt(deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ) / intervalTime * 10000;

            if (speed > shakeThreshold) {
                listener.onShake();
            }
        }

    }

    @Override
    public final void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public final void stop() {
        // Removes this listener from every sensor it was registered for.
        sensorManager.unregisterListener(this);
    }
}
