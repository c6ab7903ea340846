/*
 * Keeps one process-wide sensor registration in static fields: starting replaces any previous
 * listener, and each accelerometer event is passed on as a two-element double array of x and y.
 */
package com.evrovik.position;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.HandlerThread;

/**
 * Hands the accelerometer's x and y to one listener at a time. Readings arrive on a thread of
 * its own, so a caller may wait for the first one on the UI thread.
 */
public class OrientationManager {

	private static SensorManager sensorManager;
	private static SensorEventListener sensorListener;
	/**
	 * Started on first use and reused afterwards; stopListening leaves it running.
	 */
	private static HandlerThread sensorThread;

	private static Sensor getAccelerometer(Context c) {
		SensorManager sm = (SensorManager) c.getSystemService(Context.SENSOR_SERVICE);
		return sm == null ? null : sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
	}

	public static boolean isSupported(Context c) {
		return getAccelerometer(c) != null;
	}

	public static synchronized boolean isListening() {
		return sensorListener != null;
	}

	public static synchronized void startListening(final IOrientationListener listener, Context c) {
		// Ensures only one registration at a time; calling start twice leaves only the second
		// listener.
		stopListening();
		if (sensorThread == null) {
			sensorThread = new HandlerThread("OrientationManager");
			sensorThread.start();
		}
		sensorManager = (SensorManager) c.getSystemService(Context.SENSOR_SERVICE);
		sensorListener = new SensorEventListener() {
			public void onSensorChanged(SensorEvent event) {
				listener.setVector(new double[] { event.values[0], event.values[1] });
			}

			public void onAccuracyChanged(Sensor sensor, int accuracy) {
			}
		};
		// The handler on the sensor thread's looper means setVector runs on that thread, not on
		// the caller's.
		sensorManager.registerListener(sensorListener, getAccelerometer(c), SensorManager.SENSOR_DELAY_GAME,
				new Handler(sensorThread.getLooper()));
	}

	public static synchronized void stopListening() {
		// Does nothing when not listening, so it may be called repeatedly.
		if (sensorListener != null) {
			sensorManager.unregisterListener(sensorListener);
			sensorListener = null;
		}
	}
}
