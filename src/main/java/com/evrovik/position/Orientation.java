/*
 * Registers itself with OrientationManager, only when the device supports it, and keeps a
 * two-value orientation vector plus a flag set on the first update.
 */
package com.evrovik.position;

import android.content.Context;

public class Orientation implements IOrientationListener {
	private double[] vector = { 0, 0 };
	private boolean isUpdated = false;

	public boolean hasBeenUpdated() {
		return isUpdated;
	}

	public void startListening(Context c) {
		if (OrientationManager.isSupported(c)) {
			OrientationManager.startListening(this, c);
		}
	}

	public void stopListening() {
		if (OrientationManager.isListening()) {
			OrientationManager.stopListening();
		}
	}

	@Override
	public double[] getVector() {
		return vector;
	}

	@Override
	public void setVector(double[] v) {
		isUpdated = true;
		// Copies into the existing array, so references from getVector see new values; input
		// shorter than two elements throws.
		vector[0] = v[0];
		vector[1] = v[1];
	}
}
