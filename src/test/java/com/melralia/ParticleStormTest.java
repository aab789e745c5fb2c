/*
 * Robolectric tests of the whole wallpaper. drawsFrame moves the shadow clock and polls until the
 * GL thread's next frame records that time. Most tests let the thread draw once and then take its
 * surface away. After that, drawFrames calls the renderer directly on the test thread, so frames
 * come at exact 40 ms steps with no other thread touching the fountain. setUp registers only an
 * accelerometer, so the sensor reading never becomes valid.
 */
package com.melralia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.preference.ListPreference;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.nio.FloatBuffer;
import java.time.Duration;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL10;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * Starts the wallpaper as its host does: the service, its engine, a surface of 480 x 800 and
 * the GL thread drawing on the EGL stand-in in stubs/.
 */
@RunWith(RobolectricTestRunner.class)
public class ParticleStormTest {
	ParticleStorm service;
	ParticleStorm.ParticleEngine engine;
	SurfaceHolder holder;
	ParticleFountain fountain;
	ShadowSensorManager sensors;
	/**
	 * No magnetic sensor is ever added, so the fountain's sensors never become valid and its view
	 * stays level.
	 */
	Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);

	@Before
	public void createService() {
		service = Robolectric.setupService(ParticleStorm.class);
		sensors = shadowOf((SensorManager) service.getSystemService(Context.SENSOR_SERVICE));
		// The sensor is added before any engine exists, so the fountain can register for it.
		sensors.addSensor(accelerometer);
	}

	void startWallpaper() {
		engine = (ParticleStorm.ParticleEngine) service.onCreateEngine();
		holder = engine.getSurfaceHolder();
		engine.onSurfaceCreated(holder);
		engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, 480, 800);
		engine.onVisibilityChanged(true);
		// Captured once; a new particle count replaces the renderer's fountain, as the settings
		// test checks.
		fountain = engine.renderer.fountain;
	}

	@After
	public void destroyWallpaper() {
		// Ends and joins the GL thread, so it does not outlive the test.
		if (engine != null)
			engine.onDestroy();
	}

	/**
	 * Moves the clock one frame on and tells whether the GL thread drew a frame at that time.
	 */
	boolean drawsFrame() throws InterruptedException {
		ShadowSystemClock.advanceBy(Duration.ofMillis(40));
		long now = SystemClock.elapsedRealtime();
		// Polls for at most 100 × 20 ms = 2 seconds of real time.
		for (int i = 0; i < 100; i++) {
			if (fountain.time1 == now)
				return true;
			Thread.sleep(20);
		}
		return false;
	}

	/**
	 * Lets the GL thread set the renderer up and draw, then takes its surface away, which stops it.
	 */
	void stopGLThread() throws InterruptedException {
		// A drawn frame proves that onSurfaceCreated and onSurfaceChanged have run, so the texture
		// and frustum are set.
		assertTrue(drawsFrame());
		// This returns only after the GL thread has released the surface, and from then on the
		// thread waits.
		engine.onSurfaceDestroyed(holder);
	}

	/**
	 * Draws frames 40 ms apart, as the GL thread would.
	 */
	void drawFrames(int frames) {
		EGL10 egl = (EGL10) EGLContext.getEGL();
		// The context made here hands back a GL whose calls do nothing.
		GL10 gl = (GL10) egl.eglCreateContext(null, null, EGL10.EGL_NO_CONTEXT, null).getGL();
		for (int i = 0; i < frames; i++) {
			ShadowSystemClock.advanceBy(Duration.ofMillis(40));
			engine.renderer.onDrawFrame(gl);
		}
	}

	@Test
	public void drawsMovingParticlesOnlyWhileShownAndUntilDestroyed() throws Exception {
		startWallpaper();
		assertTrue(drawsFrame());
		float y = fountain.particles[0].yPos;
		assertTrue(drawsFrame());
		assertTrue(drawsFrame());
		assertTrue(y != fountain.particles[0].yPos);
		// The first visible particle's quads stand in front of the eye.
		assertTrue(fountain.coords.get(2) < -200f);

		engine.onVisibilityChanged(false);
		drawsFrame(); // one frame may have begun before
		// The hidden wallpaper's surface has been released, so the thread is waiting.
		assertFalse(drawsFrame());
		engine.onVisibilityChanged(true);
		assertTrue(drawsFrame());

		engine.onSurfaceDestroyed(holder);
		// onSurfaceDestroyed returned only after the surface was freed, so no frame follows.
		assertFalse(drawsFrame());
		engine.onSurfaceCreated(holder);
		engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, 480, 800);
		// The new holder makes a new surface, and drawing resumes.
		assertTrue(drawsFrame());

		engine.onDestroy();
		// The thread has been joined, so no frame can follow.
		assertFalse(drawsFrame());
	}

	@Test
	public void secondTouchSpawnsParticlesWhereItTouched() throws Exception {
		startWallpaper();
		stopGLThread();
		// Raw (480, 0) on a 480 x 800 surface is (1, 0): spawns near x 150, y 10.
		MotionEvent touch = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 480f, 0f, 0);
		engine.onTouchEvent(touch);
		drawFrames(30);
		// Thirty frames after a single touch, no particle is within 10 of (150, 10).
		assertEquals(0, nearTouch());

		engine.onTouchEvent(touch);
		drawFrames(8);
		// Eight frames after the second touch, some particles stand in that box.
		assertTrue(nearTouch() > 0);
	}

	/**
	 * Counts the particles within 10 of (150, 10) on both axes.
	 */
	int nearTouch() {
		int near = 0;
		for (Particle p : fountain.particles)
			if (Math.abs(p.xPos - 150f) < 10f && Math.abs(p.yPos - 10f) < 10f)
				near++;
		return near;
	}

	@Test
	public void pageOffsetTurnsNewParticlesToTheLeftColour() throws Exception {
		startWallpaper();
		engine.onOffsetsChanged(0f, 0f, 0.25f, 0f, 0, 0);
		// The offset reached the service before the GL thread stops, and each later frame reads
		// it.
		stopGLThread();
		drawFrames(100);
		assertEquals(0f, fountain.xOffset, 0f);
		// Particles that have respawned during the 100 frames no longer have first set, and each
		// must carry the left colour.
		int respawned = 0;
		for (Particle p : fountain.particles) {
			if (!p.first) {
				// Red, the default left colour, not Blue, the main one.
				assertEquals(0.2f, p.g, 0f);
				assertEquals(0.2f, p.b, 0f);
				respawned++;
			}
		}
		assertTrue(respawned > 50);
	}

	@Test
	public void tiltTurnsTheJetAndItsReadingStays() throws Exception {
		startWallpaper();
		stopGLThread();
		drawFrames(60);
		// With no tilt reading, the particles move more along y than along x.
		assertTrue(sideways() < 1f);

		// The device on its side: gravity along x.
		sensors.sendSensorEventToListeners(
				SensorEventBuilder.newBuilder(accelerometer, new float[] {9.81f, 0f, 0f}).build());
		drawFrames(60);
		assertTrue(sideways() > 1f);
		// The reading stays as sent, because the getter hands out a copy.
		assertArrayEquals(new float[] {9.81f, 0f, 0f}, fountain.listener.getGravity(), 0f);
		// Still false, as no magnetic reading has come.
		assertFalse(fountain.sensorValid());
	}

	/**
	 * How much more the particles move along x than along y.
	 */
	float sideways() {
		float x = 0f;
		float y = 0f;
		for (Particle p : fountain.particles) {
			x += Math.abs(p.xVec);
			y += Math.abs(p.yVec);
		}
		return x / y;
	}

	@Test
	public void blossomBurstsFromBelowWhenShownAgain() throws Exception {
		// Committed before the engine is made, so the renderer starts in blossom mode.
		service.getSharedPreferences(ParticleStorm.SHARED_PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean("blossom", true).commit();
		startWallpaper();
		stopGLThread();
		drawFrames(50);
		engine.onSurfaceCreated(holder);
		engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, 480, 800);
		// The new surface calls onSurfaceCreated, and so setBlossom, before the frame that
		// stopGLThread waits for.
		stopGLThread();
		for (Particle p : fountain.particles) {
			// Every particle starts the burst low and moving up.
			assertTrue(p.yPos < -60f);
			assertTrue(p.yVec > 0f);
		}
	}

	/**
	 * Opens a setting on the settings screen and picks one of its entries.
	 */
	void choose(ParticleSettings settings, String key, String entry) {
		ListPreference setting = (ListPreference) settings.findPreference(key);
		// The click at the preference's position opens its list dialog.
		settings.getListView().performItemClick(null, setting.getOrder(), 0);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(dialog).clickOnItem(setting.findIndexOfValue(entry));
		// The list posts the dialog's dismissal to its window, which Robolectric leaves detached.
		dialog.dismiss();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void settingsChosenOnTheSettingsScreenReachTheRunningRenderer() throws Exception {
		startWallpaper();
		stopGLThread();
		ParticleSettings settings = Robolectric.setupActivity(ParticleSettings.class);
		choose(settings, "main_color", "Green");
		// The choice is written to the preferences and reaches the fountain within the same call.
		assertEquals(ParticleEnsemble.GREEN, fountain.mainColor);
		// A name the code does not know keeps the colour.
		service.getSharedPreferences(ParticleStorm.SHARED_PREFS_NAME, Context.MODE_PRIVATE).edit().putString("main_color", "Pink").commit();
		assertEquals(ParticleEnsemble.GREEN, fountain.mainColor);

		choose(settings, "particle_count", "Low");
		ParticleFountain fewer = engine.renderer.fountain;
		// "Low" gives 1000 / 4 = 250 particles.
		assertEquals(250, fewer.particles.length);
		assertEquals(ParticleEnsemble.GREEN, fewer.mainColor);
		// The old fountain's listener is gone and the new one is registered.
		assertFalse(sensors.hasListener(fountain.listener));
		assertTrue(sensors.hasListener(fewer.listener));

		choose(settings, "particle_speed", "Fast");
		// A speed change alone keeps the fountain.
		assertSame(fewer, engine.renderer.fountain);
		fewer.getTicks();
		ShadowSystemClock.advanceBy(Duration.ofMillis(40));
		// The first call sets the starting time; 40 ms later, with SPEED_MULT at 2, the call gives
		// 80.
		assertEquals(80L, fewer.getTicks());
	}

	@Test
	public void frameRateMovesTheRenderLimitTowardTarget() {
		// Heap buffers suffice here, as nothing goes to GL: 100 × 24 coordinates and 100 × 32
		// colours.
		ParticleFountain fountain = new ParticleFountain(service, 100, FloatBuffer.allocate(2400),
				FloatBuffer.allocate(3200), false);
		// Three seconds of 10 frames, down by 20 to no fewer than 50; then of 50 frames, up to 100.
		int[] expected = {80, 60, 50, 70, 90, 100, 100};
		for (int second = 0; second < expected.length; second++) {
			int frames = second < 3 ? 10 : 50;
			for (int i = 0; i < frames; i++) {
				// 10 frames take 100 ms each and 50 frames 20 ms each, so every pass of the outer
				// loop fills one second.
				ShadowSystemClock.advanceBy(Duration.ofMillis(1000 / frames));
				fountain.getTicks();
			}
			assertEquals(expected[second], fountain.renderLimit);
		}
	}

	@Test
	public void viewTurnsParticlesAboutTheEyeAndCullsWhatLiesOutside() throws Exception {
		startWallpaper();
		stopGLThread();
		float[][] frustrum = engine.renderer.frustrum;
		FloatBuffer coords = FloatBuffer.allocate(24);
		Particle p = new Particle(0, coords, FloatBuffer.allocate(32), true);
		p.xPos = 10f;
		p.yPos = 5f;
		// The particle lies inside, so one particle is written.
		assertEquals(1, p.calcBuffers(0f, 0f, -250f, (float) Math.PI / 4, (float) Math.PI / 2, frustrum, 0));
		// The glow quad's left-top corner, less half the quad, is the particle turned about the eye.
		float x = coords.get(0) + 4.5f;
		float y = coords.get(1) - 4.5f;
		float z = coords.get(2);
		// A turn about the eye keeps the distance: √(100 + 25 + 62500) ≈ 250.25.
		assertEquals(Math.sqrt(10 * 10 + 5 * 5 + 250 * 250), Math.sqrt(x * x + y * y + z * z), 0.01);

		p.xPos = 0f;
		p.yPos = 0f;
		assertTrue(p.pointInFrustrum(0f, 0f, -250f, frustrum));
		// The right plane gives -100 + 0.249 × 250 ≈ -38, so the point is outside.
		assertFalse(p.pointInFrustrum(100f, 0f, -250f, frustrum));
		// The top plane gives -150 + 0.414 × 250 ≈ -46, so the point is outside.
		assertFalse(p.pointInFrustrum(0f, 150f, -250f, frustrum));
		// Behind the near plane, since -10 - 1 < 0.
		assertFalse(p.pointInFrustrum(0f, 0f, 10f, frustrum));
		// Beyond the far plane, since -1500 + 1000 < 0.
		assertFalse(p.pointInFrustrum(0f, 0f, -1500f, frustrum));
	}
}
