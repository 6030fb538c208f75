/*
 * Scrolls the home's background by the sensor's first reading and ignores small readings; accuracy
 * changes are only logged.
 */
package com.lorrazo.xps.activity.custom;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

import com.lorrazo.xlib.util.XLog;

/**
 * 背景图滚动的传感器监听器
 *
 */
final class ZhgdSensorListener implements SensorEventListener {
	
	final ZhgdHome home;
	
	ZhgdSensorListener(final ZhgdHome parent) {
		home = parent;
	}

	public final void onSensorChanged(SensorEvent event) {
		// The cast truncates toward zero, so 1.9 becomes 1 and is ignored, while 2.3 becomes 2 and
		// scrolls by 2.
		int rubbleX = (int)event.values[0];
		if(rubbleX > 1 || rubbleX < -1) {
			home.scrollBackground(rubbleX);
		}
	}
	public final void onAccuracyChanged(Sensor sensor, int accuracy) {
		XLog.getLog().debug("onAccuracyChanged: " + accuracy);
	}
}
