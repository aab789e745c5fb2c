/*
 * Registered for the accelerometer and the magnetic field, this listener keeps the latest reading
 * of each under its lock. valid() turns true only after both have reported. getRotation turns the
 * two stored readings into an orientation.
 */
package com.melralia;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Keeps the latest accelerometer and magnetic field readings. The getters hand out copies, since
 * ParticleFountain.update scales and zeroes the arrays it gets.
 */
class ParticleSensorListener implements SensorEventListener {
	// Upright until the accelerometer is read.
	private final float[] gravity = {0f, 9.81f, 0f};
	private final float[] magneticField = new float[3];
	private boolean gravityRead;
	private boolean magneticFieldRead;

	public synchronized void onSensorChanged(SensorEvent event) {
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			// Only the first three values are kept, x, y and z.
			System.arraycopy(event.values, 0, gravity, 0, 3);
			gravityRead = true;
		}
		if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
			System.arraycopy(event.values, 0, magneticField, 0, 3);
			magneticFieldRead = true;
		}
	}

	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	synchronized float[] getGravity() {
		return gravity.clone();
	}

	synchronized float[] getMagneticField() {
		return magneticField.clone();
	}

	synchronized boolean valid() {
		return gravityRead && magneticFieldRead;
	}

	/**
	 * The device's azimuth, pitch and roll in radians.
	 */
	synchronized float[] getRotation() {
		float[] rotationMatrix = new float[9];
		// No inclination matrix is asked for.
		SensorManager.getRotationMatrix(rotationMatrix, null, gravity, magneticField);
		// getOrientation fills the new array and returns it.
		return SensorManager.getOrientation(rotationMatrix, new float[3]);
	}
}
