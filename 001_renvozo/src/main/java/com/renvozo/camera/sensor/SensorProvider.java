/*
 * Returns a new ShakeDetector bound to the application on each getSensor call, so callers never
 * share one. The SensorManager is looked up only on the first call and is then cached in a field.
 */
package com.renvozo.camera.sensor;

import android.content.Context;
import android.hardware.SensorManager;

import com.renvozo.camera.CameraApplication;
import com.renvozo.camera.shake.ShakeDetector;
import com.renvozo.camera.shake.ShakeDetectorBase;

/**
 * 传感器工厂
 */
public final class SensorProvider {

	private SensorManager sensorManager;

	public final ShakeDetectorBase getSensor() {
		if (null == sensorManager) {
			sensorManager = (SensorManager) CameraApplication.getBaseApplication().getApplicationContext().getSystemService(Context.SENSOR_SERVICE);
		}
		return new ShakeDetector(CameraApplication.getBaseApplication());
	}
}
