/*
 * Base for particle scenes. It owns N particles that all write into the same coordinate and colour
 * buffers, tracks frame time, and reads accelerometer and magnetic field sensors through one
 * listener. Subclasses implement update. getTicks returns scaled time since its previous call and
 * tunes renderLimit toward targetFPS, and calcBuffers packs at most renderLimit visible particles
 * for drawing. setColors turns colour names into the integer codes that Particle.setColor reads.
 */
package com.melralia;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;

import java.nio.FloatBuffer;
import java.util.List;

public abstract class ParticleEnsemble {
	/**
	 * Particle.setColor tests these same codes; RANDOM is resolved per particle to 1 to 5, and the
	 * default 0 matches none of them.
	 */
	static public final int BLUE = 1;
	static public final int RED = 2;
	static public final int YELLOW = 3;
	static public final int GREEN = 4;
	static public final int PURPLE = 5;
	static public final int RANDOM = 6;
	int mainColor;
	int leftColor;
	int rightColor;
	int trimColor;
	int N;
	FloatBuffer coords;
	FloatBuffer colors;
	Particle[] particles;
	long time1;
	long time2;
	int fps;
	int fpsTicks;
	public final static int targetFPS = 25;
	boolean scaleFPS;
	/**
	 * The most particles calcBuffers will write; it starts at N and moves in steps of 20.
	 */
	int renderLimit;
	/**
	 * Counts the particles examined in the last calcBuffers pass, whether drawn or not.
	 */
	int calcLimit;
	Context context;
	SensorManager sensman;
	ParticleSensorListener listener;
	float xOffset = 0.5f;
	float touchX, touchY, touchLife; // used for touch events
	
	ParticleEnsemble(Context context, int N, FloatBuffer coords, FloatBuffer colors, boolean drawonfirst) {
		this.N = N;
		this.coords = coords;
		this.colors = colors;
		particles = new Particle[N];
		for (int i=0; i<N; i++) {
			particles[i] = new Particle(i,coords,colors,drawonfirst);
		}
		time1 = SystemClock.elapsedRealtime();
		time2 = time1;
		this.context = context;
		
    	// The same listener receives events at normal rate from every accelerometer and magnetic
    	// field sensor the device lists.
    	sensman = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    	listener = new ParticleSensorListener();
    	List<Sensor> sensors = sensman.getSensorList(Sensor.TYPE_ACCELEROMETER);
		for (Sensor sensor: sensors) {
	    	sensman.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
		}
		sensors = sensman.getSensorList(Sensor.TYPE_MAGNETIC_FIELD);
		for (Sensor sensor: sensors) {
	    	sensman.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
		}
		
		// Starts at -1, so the first touch raises it to 0 and each later touch adds 1.
		touchLife = -1;
		
		fps = 0;
		fpsTicks = 0;
		scaleFPS = true;
		renderLimit = N;
    }

	/**
	 * Stops once renderLimit particles are written. With renderLimit 50 and only even-index
	 * particles visible, the 50th is index 98, so the loop ends with calcLimit 99.
	 */
	public int calcBuffers(float xd, float yd, float zd, float ViewPitchR, float ViewYawR, float[][] frustrum) {
		int n = 0;
		calcLimit = 0;
		for (Particle p: particles) {
			n = p.calcBuffers(xd, yd, zd, ViewPitchR, ViewYawR, frustrum, n);
			calcLimit++;
			if (n >= renderLimit)
				break;
		}
		return n;
	}
	
	abstract public void update();
	
	/**
	 * Reads elapsed milliseconds without moving time1, unlike getTicks, so repeated calls keep
	 * returning larger values.
	 */
	long checkTicks() {
		time2 = SystemClock.elapsedRealtime();
		return time2 - time1;
	}
	
	/**
	 * Call once per frame, since it resets time1 and counts a frame. After each second of
	 * accumulated time, fewer than 25 frames lowers renderLimit by 20 and more than 25 raises it
	 * by 20. The limit is then clamped to 50 through particles.length, and the upper clamp wins
	 * when there are fewer than 50 particles.
	 */
	protected long getTicks() {
		time2 = SystemClock.elapsedRealtime();
		long ticks = time2 - time1;
		time1 = time2;
		fps++;
		fpsTicks += ticks;
		// Adjust number of particles depending on frame rate
		if (fpsTicks >= 1000) {
			if (fps < targetFPS)
      			renderLimit -= 20;
			if (fps > targetFPS)
				renderLimit += 20;
			if (renderLimit < 50)
				renderLimit = 50;
			if (renderLimit > particles.length)
				renderLimit = particles.length;
			fpsTicks = 0;
			fps = 0;
		}
		// The result is scaled by ParticleRenderer.SPEED_MULT and truncated to whole ticks.
		return (long) (ticks*ParticleRenderer.SPEED_MULT);
	}
	
	SensorManager getSensorManager() {
		return sensman;
	}
	
	boolean sensorValid() {
		return listener.valid();
	}
	
	float[] getRotation() {
		return listener.getRotation();
	}
	
	public void onTouchEvent(float x, float y) {
		touchX = x;
		touchY = y;
		touchLife += 1f;
	}
	
	public void setXOffset(float xOffset) {
		this.xOffset = xOffset;
	}

	/**
	 * Matching is exact and case-sensitive. A name that matches nothing keeps the previous code,
	 * and a null argument throws NullPointerException.
	 */
	public void setColors(String mainColor, String leftColor, String rightColor, String trimColor) {
		if (mainColor.equals("Blue"))
			this.mainColor = BLUE;
		if (mainColor.equals("Red"))
			this.mainColor = RED;
		if (mainColor.equals("Yellow"))
			this.mainColor = YELLOW;
		if (mainColor.equals("Green"))
			this.mainColor = GREEN;
		if (mainColor.equals("Purple"))
			this.mainColor = PURPLE;
		if (mainColor.equals("Random"))
			this.mainColor = RANDOM;

		if (leftColor.equals("Blue"))
			this.leftColor = BLUE;
		if (leftColor.equals("Red"))
			this.leftColor = RED;
		if (leftColor.equals("Yellow"))
			this.leftColor = YELLOW;
		if (leftColor.equals("Green"))
			this.leftColor = GREEN;
		if (leftColor.equals("Purple"))
			this.leftColor = PURPLE;
		if (leftColor.equals("Random"))
			this.leftColor = RANDOM;

		if (rightColor.equals("Blue"))
			this.rightColor = BLUE;
		if (rightColor.equals("Red"))
			this.rightColor = RED;
		if (rightColor.equals("Yellow"))
			this.rightColor = YELLOW;
		if (rightColor.equals("Green"))
			this.rightColor = GREEN;
		if (rightColor.equals("Purple"))
			this.rightColor = PURPLE;
		if (rightColor.equals("Random"))
			this.rightColor = RANDOM;

		if (trimColor.equals("Blue"))
			this.trimColor = BLUE;
		if (trimColor.equals("Red"))
			this.trimColor = RED;
		if (trimColor.equals("Yellow"))
			this.trimColor = YELLOW;
		if (trimColor.equals("Green"))
			this.trimColor = GREEN;
		if (trimColor.equals("Purple"))
			this.trimColor = PURPLE;
		if (trimColor.equals("Random"))
			this.trimColor = RANDOM;
	}
}
