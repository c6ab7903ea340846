/*
 * Contract for objects that store and expose an orientation vector.
 */
package com.evrovik.position;

public interface IOrientationListener {
	public double[] getVector();
	public void setVector(double[] vector);
}
