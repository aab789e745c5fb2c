/*
 * Draws the particle fountain from the GL thread. The constructor fills texture corners and
 * triangle indices once for the largest count, and each fountain uses a prefix of them. Each frame
 * updates the fountain, takes yaw and pitch from the sensors once both have reported, lets the
 * fountain write the visible particles into its coordinate and colour buffers, and draws them as
 * indexed triangles. Settings changes come from another thread and are synchronized with the draw
 * callbacks. SPEED_MULT is static and shared by every renderer.
 */
package com.melralia;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;
import android.opengl.GLUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class ParticleRenderer implements GLSurfaceView.Renderer {
	/**
	 * Scales the ticks that ParticleEnsemble.getTicks hands out: 0.5 for "Slow", 2 for "Fast".
	 */
	static float SPEED_MULT = 1f;

	final int MAX_PARTICLES = 1000;
	final float FIELD_OF_VIEW = 45f;
	final float NEAR = 1f;
	final float FAR = 1000f;
	// The fountain's origin stands this far in front of the eye.
	final float DISTANCE = 250f;

	Context context;
	ParticleFountain fountain;
	String particleCount;
	boolean blossom;
	boolean hkMode;
	/**
	 * Built in onSurfaceChanged; null before the first surface size.
	 */
	float[][] frustrum;
	int[] texture = new int[1];
	// Texture corners and two triangles for each quad that the fountain's buffers can hold.
	FloatBuffer texCoords;
	ShortBuffer indices;

	public ParticleRenderer(Context context, String particleCount, String particleSpeed, boolean blossom,
			boolean hkMode, ParticleStorm.ParticleEngine engine) {
		this.context = context;
		// 16 floats per particle come from two quads of four corners with two coordinates each;
		// 1000 particles give 16000.
		texCoords = floatBuffer(MAX_PARTICLES * 16);
		// 2000 quads of six 2-byte indices take 24 bytes per particle. The highest vertex, 7999,
		// fits in a short.
		indices = ByteBuffer.allocateDirect(MAX_PARTICLES * 24).order(ByteOrder.nativeOrder()).asShortBuffer();
		for (int quad = 0; quad < MAX_PARTICLES * 2; quad++) {
			// Corners left-top, left-bottom, right-bottom, right-top, as Particle writes them.
			texCoords.put(new float[] {0f, 0f, 0f, 1f, 1f, 1f, 1f, 0f});
			// For example, quad 3 gives v = 12 and the triangles 12, 13, 14 and 12, 14, 15.
			short v = (short) (quad * 4);
			indices.put(new short[] {v, (short) (v + 1), (short) (v + 2), v, (short) (v + 2), (short) (v + 3)});
		}
		// The puts left both positions at the end; GL reads from the position.
		texCoords.rewind();
		indices.rewind();
		setFountain(particleCount, blossom);
		setSpeedAndMode(particleSpeed, hkMode);
	}

	/**
	 * "Low" and "Medium" give fewer particles; anything else gives the most.
	 */
	private void setFountain(String particleCount, boolean blossom) {
		int n = MAX_PARTICLES;
		// The two tests exclude each other: "Low" gives 250 particles and "Medium" 500.
		if (particleCount.equals("Low"))
			n = MAX_PARTICLES / 4;
		if (particleCount.equals("Medium"))
			n = MAX_PARTICLES / 2;
		// Each particle takes 24 coordinates and 32 colours, as Particle's constructor says.
		fountain = new ParticleFountain(context, n, floatBuffer(n * 24), floatBuffer(n * 32), blossom);
		// Kept so that onSharedPreferencesChanged can tell whether a new fountain is needed.
		this.particleCount = particleCount;
		this.blossom = blossom;
	}

	private void setSpeedAndMode(String particleSpeed, boolean hkMode) {
		// Reset first, so "Normal" or any other name gives 1.
		SPEED_MULT = 1f;
		if (particleSpeed.equals("Slow"))
			SPEED_MULT = 0.5f;
		if (particleSpeed.equals("Fast"))
			SPEED_MULT = 2f;
		this.hkMode = hkMode;
		// hk mode is pushed to every particle of the current fountain.
		for (Particle p : fountain.particles)
			p.setHkMode(hkMode);
	}

	private static FloatBuffer floatBuffer(int size) {
		// GL pointer arrays need a direct buffer in native byte order, with 4 bytes per float.
		return ByteBuffer.allocateDirect(size * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
	}

	/**
	 * A new count or blossom setting builds a new fountain, which keeps the colours; the old
	 * fountain stops listening to the sensors. Each frame hands the fountain the page offset.
	 */
	public synchronized void onSharedPreferencesChanged(String particleCount, String particleSpeed, boolean blossom,
			boolean hkMode) {
		if (!particleCount.equals(this.particleCount) || blossom != this.blossom) {
			ParticleFountain old = fountain;
			old.getSensorManager().unregisterListener(old.listener);
			setFountain(particleCount, blossom);
			fountain.mainColor = old.mainColor;
			fountain.leftColor = old.leftColor;
			fountain.rightColor = old.rightColor;
			fountain.trimColor = old.trimColor;
		}
		// Speed and mode are applied on every change, even when the fountain is kept.
		setSpeedAndMode(particleSpeed, hkMode);
	}

	public void setColors(String mainColor, String leftColor, String rightColor, String trimColor) {
		fountain.setColors(mainColor, leftColor, rightColor, trimColor);
	}

	public void setXOffset(float xOffset) {
		fountain.setXOffset(xOffset);
	}

	public void onTouchEvent(float x, float y) {
		fountain.onTouchEvent(x, y);
	}

	/**
	 * Additive blending of the textured particles, so that they glow where they overlap.
	 */
	public synchronized void onSurfaceCreated(GL10 gl, EGLConfig config) {
		gl.glClearColor(0f, 0f, 0f, 1f);
		// Additive blending does not depend on draw order, so no depth test is needed.
		gl.glDisable(GL10.GL_DEPTH_TEST);
		gl.glEnable(GL10.GL_BLEND);
		// Each fragment adds its colour times its alpha to what is already drawn.
		gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE);
		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		// Each new surface loads the texture again; the one of the surface before goes.
		gl.glDeleteTextures(1, texture, 0);
		gl.glGenTextures(1, texture, 0);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, texture[0]);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
		// Unscaled, so that the texture keeps its power-of-two size.
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inScaled = false;
		Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.particle, options);
		// GL copies the pixels at level 0, so the bitmap can be recycled right after.
		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
		bitmap.recycle();
		// In blossom mode, each time the wallpaper gets a surface anew, a new burst starts.
		fountain.setBlossom();
	}

	/**
	 * Each row of the frustum is a plane a, b, c, d of the perspective view, facing inward.
	 */
	public synchronized void onSurfaceChanged(GL10 gl, int width, int height) {
		gl.glViewport(0, 0, width, height);
		// For 480 x 800 the aspect is 0.6.
		float aspect = (float) width / height;
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		GLU.gluPerspective(gl, FIELD_OF_VIEW, aspect, NEAR, FAR);
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();
		// tan 22.5° ≈ 0.414, so for 480 x 800 tanX ≈ 0.249. At the point (0, 0, -250) the left
		// plane gives 0.249 × 250 ≈ 62 > 0; at (100, 0, -250) the right plane gives -100 + 62 =
		// -38, which lies outside.
		float tanY = (float) Math.tan(Math.toRadians(FIELD_OF_VIEW / 2));
		float tanX = tanY * aspect;
		frustrum = new float[][] {
				{1f, 0f, -tanX, 0f}, // left
				{-1f, 0f, -tanX, 0f}, // right
				{0f, 1f, -tanY, 0f}, // bottom
				{0f, -1f, -tanY, 0f}, // top
				{0f, 0f, -1f, -NEAR}, // near
				{0f, 0f, 1f, FAR} // far
		};
	}

	/**
	 * Normal mode draws a glow quad and a core quad for each visible particle, hk mode one quad
	 * with no colours.
	 */
	public synchronized void onDrawFrame(GL10 gl) {
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
		// The page offset is read from the service each frame, as context is expected to be a
		// ParticleStorm.
		fountain.setXOffset(((ParticleStorm) context).getXOffset());
		fountain.update();
		// The view stays level until both sensors have reported.
		float pitch = 0f;
		float yaw = 0f;
		if (fountain.sensorValid()) {
			float[] rotation = fountain.getRotation();
			// getOrientation gives azimuth first and pitch second.
			yaw = rotation[0];
			pitch = rotation[1];
		}
		// Rewinding before calcBuffers makes it write from the start; rewinding after makes GL
		// read from the start.
		fountain.coords.rewind();
		fountain.colors.rewind();
		// The fountain's origin lies DISTANCE in front of the eye; n is the number of particles
		// written.
		int n = fountain.calcBuffers(0f, 0f, -DISTANCE, pitch, yaw, frustrum);
		fountain.coords.rewind();
		fountain.colors.rewind();
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, fountain.coords);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texCoords);
		int quads = n;
		if (hkMode) {
			gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
		} else {
			gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
			gl.glColorPointer(4, GL10.GL_FLOAT, 0, fountain.colors);
			// Each quad takes six indices, so 100 visible particles in normal mode give 200 quads
			// and 1200 indices.
			quads = n * 2;
		}
		gl.glDrawElements(GL10.GL_TRIANGLES, quads * 6, GL10.GL_UNSIGNED_SHORT, indices);
	}
}
