/*
 * Runs FoamService's engine under Robolectric and checks it against the manifest, the shared
 * settings file, the main looper, touch, the accelerometer and the settings screen. Each test
 * builds the engine through start(), then reads private engine fields by reflection to inspect the
 * physics object and the loaded bitmaps. Settings are written to the same preferences file that
 * the engine and FoamSettings use, either before start to check what is read at creation, or while
 * running to check that changes take effect at once.
 */
package com.belberex.foam.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.WallpaperInfo;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * Drives FoamEngine through the callbacks that Android calls. The surface gives no canvas here,
 * so frames are drawn on the Canvas of a Bitmap, which records what is drawn on it.
 */
@RunWith(RobolectricTestRunner.class)
public class FoamServiceTest
{
	// The colours of the placeholder images.
	static final int ANIME = 0xFF4A148C, SMOKE = 0xFF37474F, LIGHT = 0xFFB3E5FC;
	
	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * The same file the engine and FoamSettings use, so writes here reach the engine under test.
	 */
	private final SharedPreferences prefs = app.getSharedPreferences(FoamService.SHARED_PREFS_NAME, 0);
	/**
	 * JUnit makes a new test instance per test, so each test gets a fresh service.
	 */
	private FoamService service = Robolectric.buildService(FoamService.class).create().get();
	private FoamService.FoamEngine engine;
	
	private VerletPhysics start()
	{
		// onCreate must run before the physics field is read; a test reads it only through this
		// method.
		engine = (FoamService.FoamEngine)service.onCreateEngine();
		engine.onCreate(engine.getSurfaceHolder());
		return (VerletPhysics)field("particles");
	}
	
	/**
	 * Reads a private engine field by name; a missing name fails the test instead of returning
	 * null.
	 */
	private Object field(String name)
	{
		try
		{
			Field f = FoamService.FoamEngine.class.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(engine);
		}
		catch (ReflectiveOperationException e)
		{
			throw new AssertionError(e);
		}
	}
	
	/**
	 * Samples the centre pixel, enough to tell the single-colour placeholder images apart.
	 */
	private int colour(String bitmap)
	{
		Bitmap b = (Bitmap)field(bitmap);
		return b.getPixel(b.getWidth()/2, b.getHeight()/2);
	}
	
	@After
	public void tearDown()
	{
		// Tests that never called start have no engine to destroy.
		if (engine != null) engine.onDestroy();
	}
	
	@Test
	public void startsFromTheManifestWithTheStoredSettings() throws Exception
	{
		// Stored before start so that the engine reads them at creation.
		prefs.edit().putInt("bubbles_amount", 100).putInt("bubbles_size_limit", 0)
			.putBoolean("bubbles_attraction", false).putString("foam_bubbles_type", "light").commit();
		ResolveInfo info = app.getPackageManager().queryIntentServices(
				new Intent(WallpaperService.SERVICE_INTERFACE), PackageManager.GET_META_DATA).get(0);
		assertEquals(Manifest.permission.BIND_WALLPAPER, info.serviceInfo.permission);
		assertEquals(FoamSettings.class.getName(), new WallpaperInfo(app, info).getSettingsActivity());
		// Rebuilds the service from the class the manifest names, so the manifest entry itself is
		// exercised.
		service = Robolectric.buildService(Class.forName(info.serviceInfo.name)
				.asSubclass(FoamService.class)).create().get();
		
		VerletPhysics p = start();
		assertEquals(100, p.particles_limit);
		// A size setting of 0 gives a maximum of 15, and with no heavy-gravity setting grav_y
		// keeps its default of -6.
		assertEquals(15, p.max_size);
		assertFalse(p.attract_bubbles);
		assertEquals(-6, p.grav_y);
		assertEquals(LIGHT, colour("bubble"));
		assertEquals(ANIME, colour("back"));
	}
	
	@Test
	public void framesCoverTheSurfaceAndKeepTheTopFree()
	{
		VerletPhysics p = start();
		// Sets the 480 by 800 size before any frame is drawn.
		engine.onSurfaceChanged(engine.getSurfaceHolder(), PixelFormat.RGBX_8888, 480, 800);
		Canvas canvas = null;
		for (int i=0;i<100;i++)
		{
			// A fresh canvas per frame, so only the last frame is described at the end.
			canvas = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
			engine.drawBubbles(canvas);
		}
		// The canvas records each drawn bitmap, the background first and then every bubble.
		String[] drawn = shadowOf(canvas).getDescription().split("\n");
		// Forty-seven bubbles after 100 frames, plus two leading lines.
		assertEquals(2+47, drawn.length);
		assertTrue(drawn[1].endsWith("back_anime scaled to 480 x 800 with filter true"));
		for (int i=0;i<47;i++)
		{
			assertTrue(drawn[2+i].contains("bubble_pink"));
			// Positions and radii are in 1/512 px, so each bubble stays at least 30 px below the
			// top and fully inside the surface.
			assertTrue(p.y[i] - p.w[i] >= 30*512 && p.y[i] + p.w[i] <= 800*512);
			assertTrue(p.x[i] - p.w[i] >= 0 && p.x[i] + p.w[i] <= 480*512);
		}
		
		// In landscape the 48x80 background is turned to 80x48, so it scales to 800x480.
		RuntimeEnvironment.setQualifiers("+land");
		engine.onSurfaceChanged(engine.getSurfaceHolder(), PixelFormat.RGBX_8888, 800, 480);
		Bitmap back = (Bitmap)field("back");
		assertEquals(800, back.getWidth());
		assertEquals(480, back.getHeight());
	}
	
	@Test
	public void framesAreQueuedOnlyWhileVisible()
	{
		start();
		engine.onSurfaceChanged(engine.getSurfaceHolder(), PixelFormat.RGBX_8888, 480, 800);
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		// Becoming visible queues the first frame 25 ms ahead.
		engine.onVisibilityChanged(true);
		assertEquals(SystemClock.uptimeMillis()+25, looper.getNextScheduledTaskTime().toMillis());
		// After the frame runs, the next is again queued 25 ms ahead.
		looper.idleFor(Duration.ofMillis(25));
		assertEquals(SystemClock.uptimeMillis()+25, looper.getNextScheduledTaskTime().toMillis());
		ShadowSystemClock.advanceBy(Duration.ofMillis(10));
		engine.onOffsetsChanged(0.5f, 0, 0.25f, 0, -240, 0);
		// Ten ms into the wait an offset change redraws and queues anew 25 ms from now, not 15, so
		// the pending frame is replaced.
		assertEquals(SystemClock.uptimeMillis()+25, looper.getNextScheduledTaskTime().toMillis());
		
		engine.onVisibilityChanged(false);
		// Duration.ZERO means nothing is queued, so hiding cancels the pending frame.
		assertEquals(Duration.ZERO, looper.getNextScheduledTaskTime());
		engine.onVisibilityChanged(true);
		// Losing the surface cancels frames even while visible.
		engine.onSurfaceDestroyed(engine.getSurfaceHolder());
		assertEquals(Duration.ZERO, looper.getNextScheduledTaskTime());
	}
	
	private void touch(int action, float x, float y)
	{
		// Builds the event at time 0 with no meta state, enough for the engine's touch handling.
		engine.onTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}
	
	@Test
	public void touchDragsNearBubblesAndLetsThemGo()
	{
		VerletPhysics p = start();
		// Parks all bubbles far from the finger so that only the two set next can be near it.
		for (int i=0;i<VerletPhysics.MAX_PARTICLES;i++)
		{
			p.x[i] = 400*512;
			p.y[i] = 700*512;
		}
		// Bubble 0 is 10 px from the finger and bubble 1 is 41 px away; only the nearer one is
		// locked.
		p.x[0] = 110*512; p.y[0] = 100*512;
		p.x[1] = 141*512; p.y[1] = 100*512;
		touch(MotionEvent.ACTION_DOWN, 100, 100);
		assertEquals(1, p.locked[0]);
		assertEquals(0, p.locked[1]);
		
		// The marker is a ring of radius 80 around the finger.
		Canvas canvas = new Canvas();
		engine.drawTouchPoint(canvas);
		assertEquals(80, shadowOf(canvas).getDrawnCircle(0).radius, 0);
		assertEquals(100, shadowOf(canvas).getDrawnCircle(0).centerX, 0);
		
		// Moving the finger 30 px keeps bubble 0 at its 10 px offset, from 110 to 140, and leaves
		// bubble 1 alone.
		touch(MotionEvent.ACTION_MOVE, 130, 100);
		assertEquals(140*512, p.x[0]);
		assertEquals(141*512, p.x[1]);
		touch(MotionEvent.ACTION_UP, 130, 100);
		assertEquals(0, p.locked[0]);
		// After release the bubble keeps a 10 px gap between its current and previous x.
		assertEquals(10*512, p.x[0] - p.px[0]);
	}
	
	private void tilt(ShadowSensorManager sensors, Sensor sensor, float x, float y)
	{
		// The z axis is always 0; only x and y tilt matter here.
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, new float[] {x, y, 0}).build());
	}
	
	@Test
	public void tiltBecomesGravityWhileShown()
	{
		// The accelerometer must be added before start, or the engine finds no sensor to use.
		ShadowSensorManager sensors = shadowOf((SensorManager)service.getSystemService(Context.SENSOR_SERVICE));
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		sensors.addSensor(accelerometer);
		prefs.edit().putBoolean("use_accelerometer", true).commit();
		VerletPhysics p = start();
		tilt(sensors, accelerometer, 9.8f, 2.45f);
		// A reading of 9.8 on x gives grav_x 8, and 2.45 on y gives grav_y -4.
		assertEquals(8, p.grav_x);
		assertEquals(-4, p.grav_y);
		
		engine.onVisibilityChanged(false);
		tilt(sensors, accelerometer, 0, 9.8f);
		// While hidden, readings leave gravity unchanged.
		assertEquals(8, p.grav_x);
		engine.onVisibilityChanged(true);
		tilt(sensors, accelerometer, 0, 9.8f);
		assertEquals(0, p.grav_x);
		assertEquals(-8, p.grav_y);
		
		// Turning the setting off restores the default gravity of 0 and -6, and later tilt is
		// ignored.
		prefs.edit().putBoolean("use_accelerometer", false).commit();
		tilt(sensors, accelerometer, 9.8f, 0);
		assertEquals(0, p.grav_x);
		assertEquals(-6, p.grav_y);
	}
	
	@Test
	public void settingsScreenChangesTheRunningEngine()
	{
		VerletPhysics p = start();
		// The settings screen writes to the same file, so each change below should reach the
		// running engine at once.
		FoamSettings settings = Robolectric.buildActivity(FoamSettings.class).setup().get();
		String[] keys = {"foam_bubbles_type", "bubbles_amount", "bubbles_size_limit",
			"bubbles_gravity_heavy", "bubbles_attraction", "foam_background", "use_accelerometer"};
		for (String key : keys)
			assertTrue(key, settings.findPreference(key) != null);
		
		SeekBar slider = (SeekBar)settings.findPreference("bubbles_amount")
				.getView(null, settings.getListView()).findViewById(R.id.slider);
		// The stored amount starts at 25, set when the preference is first attached.
		assertEquals(25, slider.getProgress());
		// A setProgress call in code is stored too, and the engine's limit follows it.
		slider.setProgress(100);
		assertEquals(100, p.particles_limit);
		View size = settings.findPreference("bubbles_size_limit").getView(null, settings.getListView());
		assertEquals("Small", ((TextView)size.findViewById(R.id.min)).getText().toString());
		((SeekBar)size.findViewById(R.id.slider)).setProgress(0);
		assertEquals(15, p.max_size);
		((CheckBoxPreference)settings.findPreference("bubbles_gravity_heavy")).setChecked(true);
		// Heavy gravity turns the default -6 into 6.
		assertEquals(6, p.grav_y);
		((CheckBoxPreference)settings.findPreference("bubbles_attraction")).setChecked(false);
		assertFalse(p.attract_bubbles);
		((ListPreference)settings.findPreference("foam_bubbles_type")).setValue("light");
		assertEquals(LIGHT, colour("bubble"));
		((ListPreference)settings.findPreference("foam_background")).setValue("abstract_smoke");
		assertEquals(SMOKE, colour("back"));
	}
}
