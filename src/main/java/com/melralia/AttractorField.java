/*
 * Holds a list of 2D attractor points that particles are spawned on, plus per-frame velocity
 * damping. setAttractors, or setHeart which builds a heart outline and passes it on, must run
 * before setParticle, since setParticle picks a random point from the stored list. attract does
 * not pull particles toward the points; it only damps velocity and relaxes z toward 0.
 */
package com.melralia;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class AttractorField {

	final int size;
	final float dx;
	final int N;
	final float strength;
	final float rolloff;
	final float field_limit;
	final float damping;
	float[][] distfield;
	float[][] angfield;
	float[][] xfield;
	float[][] yfield;
	List<Pair> attractors;
	private int startIndex;
	final Random random;
	
	static class Pair {
		final float x,y;
		Pair(float x, float y) {
			this.x = x;
			this.y = y;
		}
	}
	
	AttractorField(int size, float dx, float strength, float rolloff, float damping) {
		this.size = size;
		this.dx = dx;
		// An odd grid width, so size 10 gives N = 21.
		N = size*2+1;
		this.strength = strength;
		this.rolloff = rolloff;
		this.field_limit = size*dx;
		this.damping = damping;
		random = new Random();
	}
	
	/**
	 * Stores the caller's list itself, so later edits to that list show up here; each call
	 * reallocates the four grids zero-filled.
	 */
	void setAttractors(List<Pair> points) {
		xfield = new float[N][N];
		yfield = new float[N][N];
		distfield = new float[N][N];
		angfield = new float[N][N];
		
		attractors = points;
		
		startIndex = 0;
	}
	
	/**
	 * With damping 0.01 and 20 ticks each factor is 0.8; the factors stay positive only while
	 * damping*ticks is below 1. z also gets a pull of damping*ticks*zPos back toward z = 0.
	 */
	void attract(ParticleEnsemble ensemble, float ticks) {
		for (Particle p : ensemble.particles) {
			p.xVec *= 1 - damping*ticks;
			p.yVec *= 1 - damping*ticks;
			p.zVec -= damping*ticks*p.zPos;
			p.zVec *= 1 - damping*ticks;
		}
	}
	
	void setParticle(Particle p) {
		// nextInt throws for a size of 0, so this needs a non-empty attractor list.
		startIndex = random.nextInt(attractors.size());
		p.xPos = attractors.get(startIndex).x;
		p.yPos = attractors.get(startIndex).y;
		p.zPos = 0f;
		p.xVec /= 10f;
		p.yVec /= 10f;
		p.zVec /= 10f;
		p.life /= 8f;
		p.alpha_scale = 8f;
	}
	
	/**
	 * Two rows of 40 points trace upper semicircles of radius 15 centred at x = 15 and x = -15.
	 * Two rows of 30 points trace straight edges rising from the tip (0, -30). yOff lifts all 140
	 * points, so for i = 0 the arcs give (30, 10) and (0, 10).
	 */
	void setHeart() {
		ArrayList<Pair> points = new ArrayList<Pair>();
		int nTop = 40;
		float xOff = 30;
		float height = 30;
		float yOff = 10;
		float r = xOff/2;
		for (int i=0; i<nTop; i++) {
			float theta = (float) (i*Math.PI/nTop);
			float x = r + (float)Math.cos(theta)*r;
			float y = r*(float)Math.sin(theta);
			points.add(new Pair(x,y+yOff));
			points.add(new Pair(x-xOff,y+yOff));
		}
		int nSide = 30;
		for (int i=0; i<nSide; i++) {
			float x = i*xOff/nSide;
			float y = -height + height*x/xOff;
			points.add(new Pair(x,y+yOff));
			points.add(new Pair(-x,y+yOff));
		}
		setAttractors(points);
	}
}
