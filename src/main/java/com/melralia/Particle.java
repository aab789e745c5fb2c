/*
 * Represents one particle with position, velocity, colour and life, and writes its screen-facing
 * quads into vertex and colour buffers that all particles share. calcBuffers first asks
 * pointInFrustrum whether the particle is drawn. It then rotates the position by the view yaw and
 * pitch, appends quads at the buffers' current positions and returns the next free slot. Normal
 * mode adds a large glow quad and a small white core quad with colours; hk mode adds one bigger
 * quad and no colours.
 */
package com.melralia;

import android.util.FloatMath;

import java.nio.FloatBuffer;
import java.util.Random;

public class Particle {
	float xPos;
	float yPos;
	float zPos;
	float xVec;
	float yVec;
	float zVec;
	int index;
	FloatBuffer coords;
	FloatBuffer colors;
	float life;
	float r;
	float g;
	float b;
	int offset;
	int colorOffset;
	public boolean first;
	public boolean drawonfirst;
	boolean hkMode;
	float alpha_scale;
	/**
	 * Half-width of the glow quad; the hk quad is 3 times it (13.5) and the core is 0.3 times it
	 * (1.35).
	 */
	final float PARTICLE_SIZE = 4.5f;
	final float CORE_SCALE = 0.3f;
	/**
	 * Only the x and y of each corner are read; the rotated z replaces the z entries.
	 */
	float glow_coords[] = {
			-PARTICLE_SIZE,  PARTICLE_SIZE, 0.0f,  // 0. left-top-front
			-PARTICLE_SIZE, -PARTICLE_SIZE, 0.0f,  // 1. left-bottom-front
			 PARTICLE_SIZE, -PARTICLE_SIZE, 0.0f,  // 2. right-bottom-front
			 PARTICLE_SIZE,  PARTICLE_SIZE, 0.0f   // 3. right-top-front
	};
	float hk_glow_coords[] = {
			-PARTICLE_SIZE*3,  PARTICLE_SIZE*3, 0.0f,  // 0. left-top-front
			-PARTICLE_SIZE*3, -PARTICLE_SIZE*3, 0.0f,  // 1. left-bottom-front
			 PARTICLE_SIZE*3, -PARTICLE_SIZE*3, 0.0f,  // 2. right-bottom-front
			 PARTICLE_SIZE*3,  PARTICLE_SIZE*3, 0.0f   // 3. right-top-front
	};
	float core_coords[] = {
			-PARTICLE_SIZE*CORE_SCALE,  PARTICLE_SIZE*CORE_SCALE, 0.0f,  // 0. left-top-front
			-PARTICLE_SIZE*CORE_SCALE, -PARTICLE_SIZE*CORE_SCALE, 0.0f,  // 1. left-bottom-front
			 PARTICLE_SIZE*CORE_SCALE, -PARTICLE_SIZE*CORE_SCALE, 0.0f,  // 2. right-bottom-front
			 PARTICLE_SIZE*CORE_SCALE,  PARTICLE_SIZE*CORE_SCALE, 0.0f   // 3. right-top-front
	};
	
	/**
	 * Each slot takes 24 coordinate floats (2 quads of 4 corners with 3 coordinates each) and 32
	 * colour floats (8 corners of RGBA), so particle 2 starts at 48 and 64.
	 */
	Particle(int index, FloatBuffer coords, FloatBuffer colors, boolean drawonfirst) {
		this.index = index;
		this.coords = coords;
		this.colors = colors;
		life = 0f;
		r = 0f;
		g = 0f;
		b = 0f;
		offset = index*24;
		colorOffset = index*32;
		first = true;
		this.drawonfirst = drawonfirst;
		hkMode = false;
		alpha_scale = 1f;
	}

	void setHkMode(boolean mode) {
		hkMode = mode;
	}
	
	/**
	 * n is the next free slot and grows by one only for a drawn particle, so visible particles
	 * pack densely and the offsets come from n, not index. The puts are relative, so both buffers
	 * must already sit at slot n.
	 */
	int calcBuffers(float xDiff, float yDiff, float zDiff, float ViewPitchR, float ViewYawR, float[][] frustrum, int n) {
		if (pointInFrustrum(xDiff, yDiff, zDiff, frustrum)) {
			offset = n*24;
			colorOffset = n*32;
			float x = xDiff+xPos;
			float y = yDiff+yPos;
			float z = zDiff+zPos;
			
	    	// rotate the particle position by the view angles
			float pitch = -ViewPitchR;
			// Rotates about the y axis by the negated yaw, then about the x axis by the negated
			// pitch. With yaw π/2 the negated angle gives cos 0 and sin -1, so the new x is -z and
			// the new z is x.
			float yaw = -ViewYawR;
			float xYawed = FloatMath.cos(yaw)*x + FloatMath.sin(yaw)*z;
			z = -x*FloatMath.sin(yaw) + FloatMath.cos(yaw)*z;
			x = xYawed;
			float yPitched = FloatMath.cos(pitch)*y - FloatMath.sin(pitch)*z;
			z = FloatMath.sin(pitch)*y + FloatMath.cos(pitch)*z;
			y = yPitched;
			
			// Normal mode writes 24 coordinates and 32 colours; hk mode writes only the 12
			// coordinates of one quad and leaves the colour buffer untouched.
			if (!hkMode) {
				coords.put(glow_coords[0]+x);
				coords.put(glow_coords[1]+y);
				coords.put(z);
				coords.put(glow_coords[3]+x);
				coords.put(glow_coords[4]+y);
				coords.put(z);
				coords.put(glow_coords[6]+x);
				coords.put(glow_coords[7]+y);
				coords.put(z);
				coords.put(glow_coords[9]+x);
				coords.put(glow_coords[10]+y);
				coords.put(z);
	
				coords.put(core_coords[0]+x);
				coords.put(core_coords[1]+y);
				coords.put(z);
				coords.put(core_coords[3]+x);
				coords.put(core_coords[4]+y);
				coords.put(z);
				coords.put(core_coords[6]+x);
				coords.put(core_coords[7]+y);
				coords.put(z);
				coords.put(core_coords[9]+x);
				coords.put(core_coords[10]+y);
				coords.put(z);
				
				for (int j=0; j<4; j++) {
					colors.put(r);
					colors.put(g);
					colors.put(b);
					// Alpha is life times alpha_scale; AttractorField.setParticle sets the scale
					// to 8, so life 0.1 gives alpha 0.8.
					if (alpha_scale == 1f)
						colors.put(life);
					else
						colors.put(life*alpha_scale);
				}
				// The core corners are white and use the same alpha as the glow.
				for (int j=0; j<4; j++) {
					colors.put(1f);
					colors.put(1f);
					colors.put(1f);
					if (alpha_scale == 1f)
						colors.put(life);
					else
						colors.put(life*alpha_scale);
				}
			}
			else { // hk mode
				coords.put(hk_glow_coords[0]+x);
				coords.put(hk_glow_coords[1]+y);
				coords.put(z);
				coords.put(hk_glow_coords[3]+x);
				coords.put(hk_glow_coords[4]+y);
				coords.put(z);
				coords.put(hk_glow_coords[6]+x);
				coords.put(hk_glow_coords[7]+y);
				coords.put(z);
				coords.put(hk_glow_coords[9]+x);
				coords.put(hk_glow_coords[10]+y);
				coords.put(z);
			}
			n++;
		}
		return n;
	}
	
	/**
	 * Blue stays between 0.30 and 0.99 because nextInt(70) returns 0 to 69.
	 */
	public void setBlueGreen(Random random) {
		g = 0.4f;
		r = 0f;
		b = 0.3f+random.nextInt(70)/100f;		
	}

	public void setRed(Random random) {
		g = 0.2f;
		b = 0.2f;
		r = 0.3f+random.nextInt(70)/100f;
	}

	/**
	 * Green ranges from 0.40 to 0.69 while red stays fixed at 1.
	 */
	public void setYellow(Random random) {
		r = 1f;
		b = 0f;
		g = 0.4f+random.nextInt(30)/100f;
	}

	public void setGreen(Random random) {
		r = 0.2f;
		b = 0.2f;
		g = 0.3f+random.nextInt(70)/100f;		
	}

	/**
	 * Red and blue share one random amount, so both fall between 0.30 and 0.79 and stay equal.
	 */
	public void setPurple(Random random) {
		float amt = random.nextInt(50)/100f;
		r = 0.3f + amt;
		b = 0.3f + amt;
		g = 0.0f;
	}
		
	/**
	 * RANDOM becomes one of the codes 1 to 5; any code that matches none of the tests leaves r, g
	 * and b unchanged.
	 */
	public void setColor(int color, Random random) {
		if (color == ParticleEnsemble.RANDOM)
			color = random.nextInt(5)+1;
		if (color == ParticleEnsemble.BLUE)
			setBlueGreen(random);
		if (color == ParticleEnsemble.RED)
			setRed(random);
		if (color == ParticleEnsemble.YELLOW)
			setYellow(random);
		if (color == ParticleEnsemble.GREEN)
			setGreen(random);
		if (color == ParticleEnsemble.PURPLE)
			setPurple(random);
	}
	
	/**
	 * Tests the point against six planes as a*x + b*y + c*z + d and treats a result of 0 or less
	 * as outside. A particle still marked first is skipped unless drawonfirst is set. In hk mode
	 * the answer is true even when outside, and only a point inside all six planes gains 0.5 life
	 * per call.
	 */
	boolean pointInFrustrum(float xDiff, float yDiff, float zDiff, float[][] frustrum) {
		if (!first || drawonfirst) {
			float x = xDiff+xPos;
			float y = yDiff+yPos;
			float z = zDiff+zPos;
			for(int i = 0; i < 6; i ++) {
				if(frustrum[i][0] * x + frustrum[i][1] * y + frustrum[i][2] * z + frustrum[i][3] <= 0) {
					if (hkMode)
						return true;
					else
						return false;
				}
			}
			if (hkMode)
				life += 0.5f;
			return true;
		}
		return false;
	}
}
