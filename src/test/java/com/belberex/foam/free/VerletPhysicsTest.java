package com.belberex.foam.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belberex.lib.MathTools;

import org.junit.Test;

public class VerletPhysicsTest
{
	static final int PX = VerletPhysics.SCALE;
	
	/** Two bubbles of radius 10 px at rest, their centres d px apart, in a large box. */
	private VerletPhysics pair(int d)
	{
		VerletPhysics p = new VerletPhysics();
		p.setBounds(0, 0, 1000, 1000);
		p.particles_limit = 2;
		p.grav_y = 0;
		for (int i=0;i<2;i++)
		{
			p.w[i] = 10*PX;
			p.x[i] = p.px[i] = (500 + i*d)*PX;
			p.y[i] = p.py[i] = 500*PX;
		}
		return p;
	}
	
	/** How far apart the pair is after one update that merged nothing; merges are random. */
	private int distanceAfterUpdate(int d, boolean attract)
	{
		VerletPhysics p;
		do
		{
			p = pair(d);
			p.attract_bubbles = attract;
			p.update();
		}
		while (p.w[0] != 10*PX || p.w[1] != 10*PX);
		return p.x[1] - p.x[0];
	}
	
	@Test
	public void overlappingBubblesPartAndNearOnesAttract()
	{
		assertTrue(distanceAfterUpdate(15, true) > 15*PX);
		assertTrue(distanceAfterUpdate(23, true) < 23*PX);
		assertEquals(23*PX, distanceAfterUpdate(23, false));
		// 6 px beyond touching is out of reach.
		assertEquals(26*PX, distanceAfterUpdate(26, true));
	}
	
	@Test
	public void mergedBubblesKeepTheirArea()
	{
		// A new pair merges at most once in its first update.
		VerletPhysics p;
		do
		{
			p = pair(5);
			p.w[1] = 7*PX;
			p.update();
		}
		while (p.w[0] == 10*PX && p.w[1] == 7*PX);
		// The larger takes the area of both and the smaller is reborn at 5 to 5+40/3 px.
		assertEquals(MathTools.floorSqrt(149L*PX*PX), p.w[0]);
		assertTrue(p.w[1] >= 5*PX && p.w[1] <= 18*PX);
	}
	
	@Test
	public void oversizedBubblesAreRebornAwayFromGravity()
	{
		VerletPhysics p = pair(0);
		p.particles_limit = 1;
		p.w[0] = 41*PX;
		p.grav_x = 6;
		p.grav_y = 6;
		p.update();
		assertTrue(p.w[0] >= 5*PX && p.w[0] <= 18*PX);
		assertTrue(p.x[0] - p.w[0] < PX);
		assertTrue(p.y[0] - p.w[0] < PX);
	}
	
	@Test
	public void newBubblesStartAtRest()
	{
		VerletPhysics p = new VerletPhysics();
		p.setBounds(-100, -100, 1000, 1000);
		p.particles_limit = 1;
		p.grav_y = 0;
		int x = p.x[0], y = p.y[0];
		p.update();
		assertEquals(x, p.x[0]);
		assertEquals(y, p.y[0]);
	}
	
	@Test
	public void gravityMovesBubblesWithinTheBounds()
	{
		VerletPhysics p = pair(0);
		p.particles_limit = 1;
		p.grav_x = -6;
		p.grav_y = 6;
		p.update();
		// Three steps of 6, then 5+6, then 10+6 units, 33 in all.
		assertEquals(500*PX + 33, p.y[0]);
		assertEquals(500*PX - 33, p.x[0]);
		for (int n=0;n<2000;n++) p.update();
		assertEquals(10*PX, p.x[0]);
		assertEquals(990*PX, p.y[0]);
	}
}
