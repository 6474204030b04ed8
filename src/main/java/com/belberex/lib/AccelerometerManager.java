/*
 * Registers one shared sensor listener for the default accelerometer and passes each reading's
 * three axis values to a single AccelerometerListener. All state is static, so only one listener
 * is served at a time, and a later startListening replaces the earlier manager and listener.
 * startListening must come before any sensor event, since the forwarding listener reads the static
 * listener field.
 */
package com.belberex.lib;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class AccelerometerManager
{

	private static SensorManager sensorManager;
	private static AccelerometerListener listener;
	private static boolean running = false;
	
	// Hands every accelerometer reading on to the listener.
	private static final SensorEventListener sensorEventListener = new SensorEventListener()
	{
		@Override
		public void onSensorChanged(SensorEvent event) 
		{
			listener.onAccelerationChanged(event.values[0], event.values[1], event.values[2]);
		}
		
		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) 
		{
		}
	};
	
	public static boolean isSupported(SensorManager manager)
	{
		// The SensorManager is null until the engine's onCreate has fetched it.
		return manager != null && manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null;
	}
	
	public static boolean isListening()
	{
		return running;
	}
	
	public static void startListening(AccelerometerListener accelerometerListener, SensorManager manager)
	{
		sensorManager = manager;
		listener = accelerometerListener;
		// running holds registerListener's result, so isListening stays false when registration
		// fails.
		running = sensorManager.registerListener(sensorEventListener, 
				sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), 
				SensorManager.SENSOR_DELAY_GAME);
	}
	
	public static void stopListening()
	{
		// Guards a stopListening that comes before any startListening.
		if (sensorManager != null)
		{
			sensorManager.unregisterListener(sensorEventListener);
		}
		// Cleared even when no manager was ever set.
		running = false;
	}
}
