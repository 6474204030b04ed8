/*
 * Runs an animated live wallpaper of bubbles drawn over a background bitmap. The engine keeps one
 * VerletPhysics instance and, on each frame, advances it and draws each active particle as a
 * stretched bubble bitmap. Stored preferences set the bubble count, size, attraction, gravity
 * direction, bitmaps and accelerometer use, and are read again on every preference change. Touches
 * lock and drag particles, and accelerometer readings replace the fixed gravity. Frames repeat
 * through a Handler only while the wallpaper is visible.
 */
package com.belberex.foam.free;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.SensorManager;
import android.os.Handler;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.belberex.lib.AccelerometerListener;
import com.belberex.lib.AccelerometerManager;

public class FoamService extends WallpaperService 
{

	public Context myContext = this;
	
	@Override
	public void onCreate() 
	{
		super.onCreate();		
	}

	@Override
	public void onDestroy() 
	{
		super.onDestroy();		
	}

	@Override
	public Engine onCreateEngine() 
	{
		return new FoamEngine();
	}
	
	public static final String SHARED_PREFS_NAME="foam_settings";
	
	
	/**
	 * Holds the simulation, bitmaps and sensor state for one wallpaper instance, and listens both
	 * for preference changes and accelerometer events.
	 */
	class FoamEngine extends Engine implements                    
	SharedPreferences.OnSharedPreferenceChangeListener,AccelerometerListener
	{
		// Our private SensorManager:
		private SensorManager mSensorManager = null;
		private final Handler mHandler = new Handler();
		private final Paint mPaint = new Paint();		
		/**
		 * A value of -1 means no finger is down; drawTouchPoint and the move handling test for it.
		 */
		private float mTouchX = -1;
		private float mTouchY = -1;
		private long last_update = 0;
		private boolean use_accelerometer = true;

		private SharedPreferences mPrefs;
		private int surf_width =0;
		private int surf_height =0;
		/**
		 * Gravity sign for the y axis: +1 pulls toward larger y (down on the canvas), -1 makes
		 * bubbles rise.
		 */
		private int gravity_dir = -1;
		
		// Simulation and drawing state
		private VerletPhysics particles;
		private Rect dst;
		private Bitmap bubble;
		private String current_bubble;
		private Bitmap back;
		private String current_back;
			
		FoamEngine() 
		{
			// Create a Paint to draw the touch point marker:
			mPaint.setColor(0xFFFFFFFF);
			mPaint.setAntiAlias(true);
			mPaint.setStrokeWidth(1f);
			mPaint.setStrokeCap(Paint.Cap.ROUND);
			mPaint.setStyle(Paint.Style.STROKE);
			
			mPrefs = FoamService.this.getSharedPreferences(SHARED_PREFS_NAME, 0);
			mPrefs.registerOnSharedPreferenceChangeListener(this);
			// particles exists before the first read, so the stored limit, size, attraction and
			// gravity reach it along with the bitmaps and the accelerometer flag.
			particles = new VerletPhysics();
			// setupAccelerometer runs here while mSensorManager is still null; onCreate repeats it
			// with force once the sensor manager exists.
			onSharedPreferenceChanged(mPrefs,null);
			
			
			// Clearing the name forces loadBubble to decode again instead of keeping the bitmap
			// loaded just above.
			current_bubble = "";
			loadBubble(mPrefs.getString("foam_bubbles_type", "bubble_pink"));
			current_back = "";
			loadBackground(mPrefs.getString("foam_background", "back_abstract_sun"));
			dst = new Rect(0,0,0,0);
		}
		
		
		private void loadBackground(String back_type)
		{
			// Decodes only when the requested type differs from the loaded one; onSurfaceChanged
			// clears current_back to force a reload at the new size.
			if (!back_type.equals(current_back))
			{
				current_back = back_type;
				if (current_back.equals("abstract_smoke"))
				{
					back = BitmapFactory.decodeResource(getResources(), 
							 R.drawable.back_abstract_smoke);
				}
				else
				{
					back = BitmapFactory.decodeResource(getResources(), 
							 R.drawable.back_anime);

				}
				// In landscape the bitmap is rotated -90 degrees before scaling, so scaling works
				// on the rotated width and height.
				if (getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE)
				{
					Matrix mtx = new Matrix();
					mtx.postRotate(-90);
					back = Bitmap.createBitmap(back, 0, 0, back.getWidth(), back.getHeight(), 
							mtx, true);					
				}
				if (surf_width>0 && surf_height>0)
				{
					float rw = (float)back.getWidth()/surf_width;
					float rh = (float)back.getHeight()/surf_height;
					// Dividing by the smaller ratio makes the bitmap cover the surface on both
					// axes, and the excess is cut off because it is drawn at 0,0. Example: a
					// 1000x2000 bitmap on a 500x800 surface gives rw=2, rh=2.5, scale 0.5, and a
					// 500x1000 result.
					float scale = 1.0f/(rw>rh?rh:rw);
					back = Bitmap.createScaledBitmap(back, 
							Math.round(back.getWidth()*scale), 
							Math.round(back.getHeight()*scale),
							true);
				}
			}
		}
		
		
		private void loadBubble(String bubble_type)
		{
			if (!bubble_type.equals(current_bubble))
			{
				current_bubble = bubble_type;
				if (current_bubble.equals("light"))
				{
					bubble = BitmapFactory.decodeResource(getResources(), 
							 R.drawable.bubble_light);
				}
				else
				{
					bubble = BitmapFactory.decodeResource(getResources(), 
							 R.drawable.bubble_pink);

				}
			}
		}
		
		private void setupAccelerometer(boolean force_change)
		{
			boolean ua = mPrefs.getBoolean("use_accelerometer", false);
			// Acts only when the stored flag changes, unless forced by onCreate or by becoming
			// visible.
			if (ua != use_accelerometer || force_change)
			{
				use_accelerometer = ua;
				
				if (use_accelerometer && 
					AccelerometerManager.isSupported(mSensorManager) &&
					!AccelerometerManager.isListening())
				{
					AccelerometerManager.startListening(this,mSensorManager);
				}
				
				if (!use_accelerometer)
				{
					// Called while use_accelerometer is already false, so the fixed gravity of
					// gravity_dir*6 is restored before listening stops.
					updateGravityInSimulation(0, 0);
					AccelerometerManager.stopListening();
				}
			}
		}
		
		
		private void setupAttraction()
		{
			if (particles!=null)
			{
				particles.attract_bubbles = mPrefs.getBoolean("bubbles_attraction", true);
			}
		}
	
		private void setParticlesLimit()
		{
			if (particles!=null)
			{
				int max_particles = mPrefs.getInt("bubbles_amount", 25);
				// Maps the stored amount onto 30 plus 70 percent of it. The default 25 gives
				// 30+1750/100=47, and 100 gives 100, equal to VerletPhysics.MAX_PARTICLES.
				max_particles = 30+(max_particles*70)/100;
				if (max_particles!=particles.particles_limit)
				{
					particles.particles_limit = max_particles;
				}
			}
		}
		
		private void setParticlesSize()
		{
			if (particles!=null)
			{
				float part_size = mPrefs.getInt("bubbles_size_limit", 75);
				// The bubble radius limit in pixels is 15 plus half the stored value. The default
				// 75 gives 52.5, which rounds to 53.
				part_size = 15.0f+(50.0f*part_size)/100.0f;
				particles.max_size = Math.round(part_size);
			}
		}
		
		private void updateGravityInSimulation(float x, float y)
		{
			if (particles!=null)
			{
				if (use_accelerometer)
				{
					// Gravity grows with the square root of the reading scaled to 9.8, times 8. A
					// reading of 9.8 with gravity_dir -1 gives grav_x=8 and grav_y=-8. The x term
					// carries an extra minus sign that the y term lacks.
					particles.grav_x = (int)Math.floor(-gravity_dir*8*Math.sqrt(Math.abs(x)/9.8f)*Math.signum(x));
					particles.grav_y = (int)Math.floor(gravity_dir*8*Math.sqrt(Math.abs(y)/9.8f)*Math.signum(y));
				}
				else
				{
					particles.grav_x = 0;
					particles.grav_y = gravity_dir*6;
				}
			}
		}
		
		private void setGravityDir()
		{
			boolean heavy = mPrefs.getBoolean("bubbles_gravity_heavy", false);
			gravity_dir = heavy?1:-1;
			// With the accelerometer on, this zeroes gravity until the next sensor reading
			// arrives.
			updateGravityInSimulation(0, 0);
		}
		

		@Override
		public void onSharedPreferenceChanged(SharedPreferences prefs, String key) 
		{
			// Every preference change reapplies every setting, whichever key changed. Each loader
			// and setter skips or overwrites work itself.
			loadBackground(mPrefs.getString("foam_background", "wood"));
			loadBubble(mPrefs.getString("foam_bubbles_type", "bubble"));
			setParticlesLimit();
			setParticlesSize();
			setGravityDir();
			setupAccelerometer(false);
			setupAttraction();
		}
		
		@Override
		public void onCreate(SurfaceHolder surfaceHolder) 
		{
			super.onCreate(surfaceHolder);
			// By default we don't get touch events, so enable them
			setTouchEventsEnabled(true);
			// Obtain a private SensorManager:
			mSensorManager = (SensorManager) FoamService.this.getSystemService(SENSOR_SERVICE);
			
			// Start listening if available
			setupAccelerometer(true);			
		}

		@Override
		public void onDestroy() 
		{
			super.onDestroy();
			mHandler.removeCallbacks(mDrawWallPaper);
			mPrefs.unregisterOnSharedPreferenceChangeListener(this);
			
			if (AccelerometerManager.isListening())
			{
				AccelerometerManager.stopListening();
			}
			// The preference setters check for null, so a late callback after this does nothing.
			particles = null;
		}

		@Override
		public void onVisibilityChanged(boolean visible) 
		{
			mVisible = visible;
			if (visible) 
			{
				// Draw and queue up next frame
				drawFrame();
				// Forcing the setup restarts listening, which the hidden branch below stopped.
				setupAccelerometer(true);
			} 
			else 
			{
				mHandler.removeCallbacks(mDrawWallPaper);				
				if (AccelerometerManager.isListening())
				{
					AccelerometerManager.stopListening();
				}
			}
		}

		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format,int width, int height)
		{
			super.onSurfaceChanged(holder, format, width, height);
			surf_width = width;
			surf_height = height;
			// Clears the loaded name so loadBackground decodes and rescales for the new surface
			// size.
			current_back ="";
			loadBackground(mPrefs.getString("foam_background", "wood"));
			// Redraw the frame whenever the surface changes
			particles.setBounds(0,30,width,height);
			drawFrame();
		}		
		
		@Override
		public void onSurfaceCreated(SurfaceHolder holder) 
		{
			super.onSurfaceCreated(holder);
		}
		
		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder) 
		{
			super.onSurfaceDestroyed(holder);
			// Reset visibility so that drawFrame() won't schedule another frame
			mVisible = false; 
			// Stop drawing
			mHandler.removeCallbacks(mDrawWallPaper); 
		}

		@Override
		public void onOffsetsChanged(float xOffset, float yOffset,
				float xStep, float yStep, int xPixels, int yPixels) 
		{
			// Redraw when the wallpaper is scrolled.
			drawFrame();
		}

		@Override
		public void onTouchEvent(MotionEvent event) 
		{
			if (event.getAction() == MotionEvent.ACTION_DOWN) 
			{
				mTouchX = event.getX();
				mTouchY = event.getY();
				// Touch coordinates are converted to the simulation's fixed-point units by
				// multiplying by SCALE.
				particles.touch_start((int)mTouchX*VerletPhysics.SCALE, (int)mTouchY*VerletPhysics.SCALE);
			} 
			else if (event.getAction() == MotionEvent.ACTION_UP) 
			{
				particles.touch_end();
			    mTouchX = -1;
			    mTouchY = -1;
			}
			else if (event.getAction() == MotionEvent.ACTION_MOVE) 
			{
				float otx = mTouchX; float oty = mTouchY;
				mTouchX = event.getX();
				mTouchY = event.getY();
				// Drag deltas are applied only when a previous position exists, so a move that
				// arrives with no recorded down is skipped.
				if (otx>=0 && oty>=0)
				{
					int dx = (int)((mTouchX - otx)*VerletPhysics.SCALE);
					int dy = (int)((mTouchY - oty)*VerletPhysics.SCALE);
					particles.touch_move(dx, dy);
				}
			}
			super.onTouchEvent(event);
		}
		
		@Override
	    public void onShake(float force) 
		{
		   
	    }
		 
		@Override
	    public void onAccelerationChanged(float x, float y, float z) 
		{
		   	updateGravityInSimulation(x,y);
	    }
		
		void handleBubblesPop()
		{

		}
		private boolean mVisible;
		private final Runnable mDrawWallPaper = new Runnable() 
		{
			@Override
			public void run() 
			{
				drawFrame();
			}
		};

		
		/*
		 * Draw one frame of the animation. This method gets called repeatedly
		 * by posting a delayed Runnable. You can do any drawing you want in
		 * here.
		 */
		void drawFrame() {
			// Advances and draws one frame, then keeps at most one redraw pending.
			final SurfaceHolder holder = getSurfaceHolder();

			Canvas c = null;
			try 
			{
				c = holder.lockCanvas();
				if (c != null) 
				{
					drawBubbles(c);
					drawTouchPoint(c);
				}
			} 
			finally 
			{
				if (c != null)
					holder.unlockCanvasAndPost(c);
			}

			// Reschedule the next redraw
			mHandler.removeCallbacks(mDrawWallPaper);
			if (mVisible) 
			{
				//1/40th sec delay for redrawing
				mHandler.postDelayed(mDrawWallPaper, 1000 / 40); 
			}
		}

		void drawBubbles(Canvas c) 
		{			
			// The background is drawn in pixels. After the scale by 1/SCALE, the particle
			// coordinates in fixed-point land in pixels as well.
			c.save();
			c.drawBitmap(back, 0, 0, null);
			c.scale(1.0f/VerletPhysics.SCALE, 1.0f/VerletPhysics.SCALE);
			// The simulation advances only here, so its speed follows the frame rate of one frame
			// every 25 ms.
			particles.update();
			for (int i=0;i<particles.particles_limit;i++)
			{
				int w = particles.w[i];
				// w is a radius, so each bubble bitmap is stretched into a 2w by 2w square centred
				// on its particle.
				dst.set(particles.x[i]-w, particles.y[i]-w, 
						particles.x[i]+w, particles.y[i]+w);
				c.drawBitmap(bubble, null, dst, null);
			}	
			c.restore();
		}

		void drawTouchPoint(Canvas c) 
		{
			if (mTouchX >= 0 && mTouchY >= 0) 
			{
				// Draws an 80 pixel ring around the finger. Only particles within 40 pixels are
				// grabbed by touch_start.
				c.drawCircle(mTouchX, mTouchY, 80, mPaint);
			}
		}
	}
}
