/*
 * Checks the integer helpers at their edges, and the accelerometer support check without a sensor.
 * floorSqrt is tried at r*r, one below it, and r*r+2r, which is (r+1)^2-1. Fixed.rand draws are
 * scaled with mul and floor and must stay in range.
 */
package com.belberex.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.hardware.SensorManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LibTest
{
	@Test
	public void floorSqrtIsExactAroundSquares()
	{
		// 2147483647 squared is still within long range, so the r*r tests stay exact.
		for (long r : new long[] {1, 3, 1000, 4000000, 2147483647})
		{
			assertEquals(r, MathTools.floorSqrt(r*r));
			assertEquals(r-1, MathTools.floorSqrt(r*r-1));
			assertEquals(r, MathTools.floorSqrt(r*r+2*r));
		}
		assertEquals(0, MathTools.floorSqrt(0));
	}
	
	@Test
	public void randomDrawsStayInRange()
	{
		// (65<<16<<16)/(3<<16) is 1419946, about 21.67 in fixed point.
		int max_burn_size = Fixed.div(Fixed.intToFixed(65), Fixed.intToFixed(3));
		int high = 0;
		for (int i=0;i<100000;i++)
		{
			int r = Fixed.rand();
			assertTrue(r >= 0 && r < Fixed.intToFixed(1));
			int draw = Fixed.floor(Fixed.mul(r, Fixed.intToFixed(10000)));
			assertTrue(draw >= 0 && draw <= 9999);
			// Draws above 9900 are 99 of 10000 values, so about 990 are expected in 100000.
			if (draw > 9900) high++;
			assertTrue(Fixed.floor(Fixed.mul(r, max_burn_size)) <= 21);
		}
		assertTrue(high > 700 && high < 1300);
		// 65535 times 10000<<16, shifted by 16, is 655350000, which floors to 9999.
		assertEquals(9999, Fixed.floor(Fixed.mul(Fixed.intToFixed(1)-1, Fixed.intToFixed(10000))));
	}
	
	@Test
	public void noAccelerometerIsNotSupported()
	{
		assertFalse(AccelerometerManager.isSupported(null));
		SensorManager sensors = (SensorManager)RuntimeEnvironment.getApplication()
				.getSystemService(Context.SENSOR_SERVICE);
		// The test expects Robolectric's default sensor manager to have no accelerometer.
		assertFalse(AccelerometerManager.isSupported(sensors));
	}
}
