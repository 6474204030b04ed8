/*
 * Receives accelerometer readings as three axis values, and shakes with a force.
 */
package com.belberex.lib;

public interface AccelerometerListener
{
	public void onAccelerationChanged(float x, float y, float z);
	
	public void onShake(float force);
}
