/*
 * Simulates up to MAX_PARTICLES circular bubbles with Verlet integration in fixed-point integers
 * carrying SCALEBITS fraction bits, stored in parallel arrays where w holds each radius. Each
 * update runs three integration steps. Each step first pushes apart overlapping pairs, or pulls
 * near pairs together, and at random merges two touching bubbles into one of equal total area. It
 * then moves each unlocked particle by its damped velocity plus gravity and clamps it inside
 * bounds. The engine writes the public gravity, limit, size and attraction fields directly, and
 * touch methods lock and drag particles.
 */
package com.belberex.foam.free;

import android.graphics.Rect;

import com.belberex.lib.Fixed;
import com.belberex.lib.MathTools;

public class VerletPhysics
{

	final static int SCALEBITS = 9;
	final static int SCALE = 1<<SCALEBITS;
	final static int MAX_PARTICLES=100;
	
	int drag;
	
	/**
	 * Merge budget: update adds 5 and each merge subtracts 100. Merging needs a positive value, so
	 * after a merge about 20 updates pass before the next.
	 */
	private int joined = 0;
	
	public int grav_x = 0;
	public int grav_y = 6;	
	
	/**
	 * Only the first particles_limit entries are simulated and drawn, while the touch methods scan
	 * all MAX_PARTICLES.
	 */
	public int particles_limit = MAX_PARTICLES;
	public int max_size = 40;
	public boolean attract_bubbles = true;
	
	/** the X coordinates of the particles */
	public int[] x = new int[MAX_PARTICLES];
	/** the Y coordinates of the particles */	
	public int[] y = new int[MAX_PARTICLES];
	/** the previous X coordinates of the particles. Use to calculate velocity */	
	public int[] px = new int[MAX_PARTICLES];
	/** the previous Y coordinates of the particles. Use to calculate velocity */	
	public int[] py = new int[MAX_PARTICLES];	
	/** the acting weights of the particles */		
	public int[] w = new int[MAX_PARTICLES];
	/** keeps track of which points are "locked" or "pinned" in space */	
	public char[] locked = new char[MAX_PARTICLES];
	/** Bounds for particles rendering **/
	public Rect bounds;
	
	public VerletPhysics()
	{
		bounds = new Rect(0,0,10,10);
		for (int i=0;i<MAX_PARTICLES;i++) 
		{
        	locked[i] = 0;
        	// Initial positions fall in a 200x400 pixel area and radii in 5 to 19 pixels, all
        	// multiplied into fixed-point.
        	x[i] = (int)(Math.random()*200.0*SCALE); 
        	y[i] = (int)(Math.random()*400.0*SCALE); 
        	w[i] = ((int)(Math.random()*15.0+5.0))*SCALE;
        	// Equal current and previous positions make each particle start at rest.
        	px[i] = x[i];
        	py[i] = y[i];
        } 		
	}

	public void setBounds(int x0, int y0, int x1, int y1)
	{
		bounds.set(x0*SCALE, y0*SCALE, x1*SCALE, y1*SCALE);
	}
	
	private void rebirthParticle(int i)
	{
		// A reborn radius is 5 pixels plus a random part below a third of max_size. For max_size
		// 53 this is about 5 to 22 pixels.
		int max_burn_size = Fixed.div(Fixed.intToFixed(max_size),Fixed.intToFixed(3));
		w[i] = (Fixed.floor(Fixed.mul(Fixed.rand(), max_burn_size))+5)*SCALE;
		int center_x = (bounds.left+bounds.right)/2;
		int center_y = (bounds.top+bounds.bottom)/2;
		int[] x_pos = {bounds.right - w[i], center_x, bounds.left + w[i]};
		int[] y_pos = {bounds.bottom - w[i], center_y, bounds.top + w[i]};
		// Respawn on the side opposite to gravity
		x[i] = x_pos[Integer.signum(grav_x/3) + 1];
		// grav/3 truncates toward zero, so only |grav| of 3 or more picks an edge. grav_y=6 gives
		// index 2 (top), -6 gives 0 (bottom), and 0 gives the centre.
		y[i] = y_pos[Integer.signum(grav_y/3) + 1];
		px[i] = x[i];
		py[i] = y[i];
		locked[i] = 0;
	}
	
	private void joinParticles(int i, int j)
	{
		// Keeps the larger bubble in p and makes j the other one, including on a tie.
		int p = (w[i]>w[j])?i:j;
		if (p!=i) j = i;
		// The new radius keeps total area: radii of 3 and 4 give 5. The smaller bubble is then
		// respawned.
		w[p] = MathTools.floorSqrt((long)w[p]*w[p]+(long)w[j]*w[j]);
		rebirthParticle(j);
	}
	
	
	private void integrateStep()
	{
		int scaleFactor_a = 99;
        int scaleFactor_b = 100;	
        // With attraction on, pairs up to 5 pixels beyond touching still interact, and since
        // factor is positive there they are pulled together.
        int max_spring_dist = attract_bubbles?(5*SCALE):0;

		for (int i=0;i<particles_limit;i++)
        {
			if (w[i]>max_size*SCALE)
			{
				rebirthParticle(i);
			}
			int weight_i = w[i];
        	for (int k=i+1;k<particles_limit;k++)
        	{
        		final int rest_length = weight_i + w[k];

        		int delta_y = y[k] - y[i];
        		// Cheap per-axis tests reject far pairs before the square root.
        		if (Math.abs(delta_y)<rest_length+max_spring_dist)
        		{        		
        			int delta_x = x[k] - x[i];
        			if (Math.abs(delta_x)<rest_length+max_spring_dist)
        			{
        				final int dist = MathTools.floorSqrt((long)delta_x*delta_x+(long)delta_y*delta_y);
        				if (dist<rest_length+max_spring_dist)
        				{
        		            if (joined>0 && 
        		            	Fixed.floor(Fixed.mul(Fixed.rand(), Fixed.intToFixed(10000)))>9900)
        		            {
        		            	joinParticles(i,k);
        		            	// The merge may have grown or respawned particle i, so its radius
        		            	// is read again.
        		            	weight_i = w[i];
        		            	joined-=100;
        		            }
        		            else
        		            {
        		            	// factor is the relative stretch in fixed-point. It is negative
        		            	// when overlapping, which pushes apart, and positive when apart,
        		            	// which pulls together. The shift removes the scale and quarters
        		            	// the correction.
        		            	int factor = (dist - rest_length)*SCALE / rest_length;
        		            	delta_x = (delta_x*factor)>>(SCALEBITS+2);
        		            	delta_y = (delta_y*factor)>>(SCALEBITS+2);			
		            			int overall_weight = w[i]+w[k];
        		    			// The correction is split by the other particle's radius, so the
        		    			// smaller bubble moves further.
        		    			if (locked[i]==0)
        		    			{
        		    				x[i] += (w[k]*delta_x)/overall_weight;
        		    				y[i] += (w[k]*delta_y)/overall_weight;
        		    			}
        		    			if (locked[k]==0)
        		    			{
        		    				x[k] -= (w[i]*delta_x)/overall_weight;
        		    				y[k] -= (w[i]*delta_y)/overall_weight;
        		    			}
        		            }
        				}
        			}
        		}
        	}
        }		
        for( int i=0; i<particles_limit; i++ )
        {
        	// Eliminate excess weight
        	if (w[i]>max_size<<SCALEBITS)
			{
				rebirthParticle(i);
			}
	    	int temp_x,temp_y;
	    	// ( Current Position - Previous      +  acceleration * Time ) * drag        
			if (locked[i]==0)
			{
		    	// The velocity is the difference from the previous position, damped to 99/100,
		    	// plus gravity once per step.
		    	temp_x = x[i]+  ( ( x[i] - px[i] ) * scaleFactor_a / scaleFactor_b) + grav_x ;
		    	temp_y = y[i]+  ( ( y[i] - py[i] ) * scaleFactor_a / scaleFactor_b) + grav_y ;
				px[i] = x[i];
				py[i] = y[i];
			}
			else
			{
				temp_x = x[i];
				temp_y = y[i];
			}
	    	x[i] = temp_x;
	    	y[i] = temp_y;
	    	
            // Clamping keeps the whole disc inside bounds. Because px is not changed, the clamp
            // also cuts the implied velocity.
            if (x[i]<bounds.left + w[i]) x[i] = bounds.left + w[i];
            if (y[i]<bounds.top + w[i]) y[i] = bounds.top + w[i];
            if (x[i]>bounds.right - w[i]) x[i] = bounds.right - w[i];
            if (y[i]>bounds.bottom - w[i]) y[i] = bounds.bottom - w[i];
        }
	}
	
	public void update()
    {
        joined+=5;
		for( int i=0; i<3; i++ )
        {
        	integrateStep();
        }
    }
    
    // TOUCH EVENTS
    
    public void touch_move( int dx, int dy )
    {
        if (dx!=0 || dy!=0)
        {
            for( int i=0; i<particles_limit; i++ )
            {        
                if( locked[i]!=0)
                {
                    x[i] += dx;
                    y[i] += dy;
                    // Sets the previous position so the implied velocity is a third of the drag
                    // step, which is the speed a particle keeps after release.
                    px[i] = x[i] - dx/3;
                    py[i] = y[i] - dy/3;
                }
            }
        }
    }
    
    public void touch_start( int xx, int yy )
    {
    	// Locks every particle whose centre is within 40 pixels of the touch, and leaves others
    	// unchanged.
    	for( int i=0; i<MAX_PARTICLES; i++ )
        {        
        	int delta_y = yy - y[i];
    		if (Math.abs(delta_y)<40*SCALE)
    		{        		
    			int delta_x = xx - x[i];
    			if (Math.abs(delta_x)<40*SCALE)
    			{
    				int dist = MathTools.floorSqrt((long)delta_x*delta_x+(long)delta_y*delta_y);
    				if (dist<40*SCALE)
    				{
        				locked[i]=1;
    				}
    			}
    		}
        }
    }
    
    public void touch_end()
    {
        // Releases all particles, including ones beyond particles_limit.
        for( int i=0; i<MAX_PARTICLES; i++ )
        {        
            locked[i]=0;
        }
    }
	
	
}
