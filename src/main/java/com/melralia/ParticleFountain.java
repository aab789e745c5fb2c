/*
 * Animates a particle fountain one frame at a time: each live particle moves by its velocity
 * scaled by elapsed ticks, is bent by device gravity and a magnetic cross product, and is
 * respawned once it dies or leaves the bounds. Respawned particles get a start point, a random
 * direction rotated by device tilt, a random life and a color picked from the scroll offset.
 * Clearing first at the end of update limits blossom's opening burst to the first update after
 * construction or setBlossom.
 */
package com.melralia;

import android.content.Context;
import android.util.FloatMath;

import java.nio.FloatBuffer;
import java.util.Random;

public class ParticleFountain extends ParticleEnsemble
{
	
	//Parameters
	
	final float SPEED_DECAY = 0.00005f;
	final float VELOCITY_FACTOR =0.4f;
	final int INITIAL_PARTICLE_SPREAD = 800;
	final float SPAWN_OFFSET = 3f;
	final float MAX_DISTANCE = 150f;
	final float MAGNETIC_STRENGTH = 1f;
	final float TOUCH_SIZE_FACTOR = 150f;
	final float SPAWN_EDGE = 0f;
	
	int MaxSpread;
	int spawn_int = 3;
	Random random;
	boolean first = true;
	boolean blossom;
	
	AttractorField attractorField;
	
	boolean useAttractors;

	

    /**
     * In non-blossom mode each particle gets a life of 0 to 0.98 in steps of 0.02, so particles
     * expire on different frames.
     */
    ParticleFountain(Context context, int N, FloatBuffer coords, FloatBuffer colors, boolean blossom){
        super(context, N, coords, colors,blossom);
        random = new Random();
        this.blossom = blossom;
        if (!blossom){
        	for (Particle p : particles){
        		p.life = (float)random.nextInt(50)/50;
        	}
        }
        attractorField=null;
        useAttractors=false;
    }

    
    /**
     * Has effect only in blossom mode; zeroing every life makes all particles respawn on the next
     * update while first is set, replaying the burst.
     */
    public void setBlossom(){
    	if (blossom){
            first = true;
        	for (Particle p: particles){
        		p.first = true;
        		p.life = 0;
        		p.drawonfirst = true;
        	}
        }
    }

    @Override
    public void update()
    {
    	// The attractor field is created lazily on the first update that has useAttractors set.
    	if(attractorField==null&&useAttractors){
    		attractorField = new AttractorField(100,0.3f,5e-5f,2f,0f);
    		attractorField.setHeart();
    	}
    	long Ticks = getTicks();
    	if(useAttractors){
    		attractorField.attract(this,Ticks);
    	}
    	float[] gravity = listener.getGravity();
        float[] magnetic = listener.getMagneticField();
        
        
    	
        // Only x and y are divided by 9.81; z is left raw.
        for (int i=0;i<2;i++)
        	gravity[i]/=9.81f;
        
        magnetic[2] = 0;
        
        // Angle of gravity in the x-y plane measured from the +y axis; spawn directions are
        // rotated by it so the fountain follows tilt.
        float rotate = (float)Math.atan2(gravity[0],gravity[1]);

        float degree = 180*rotate/3.141f;
        if (degree>45)
        	degree = 75;
        if (degree<-45)
        	degree = -75;
        
        

        // clamped angle is computed but not applied to rotate
        float clampedRotate = 3.141f*degree/180; 
        
        // These scales grow linearly with Ticks; Ticks = 16 gives vel 6.4, speeddecay 0.0008 and
        // lifedecay 0.0016.
        float vel = Ticks*VELOCITY_FACTOR;
        
        float MAGNpot = Ticks*SPEED_DECAY*MAGNETIC_STRENGTH;
        float speeddecay = Ticks*SPEED_DECAY;
		float lifedecay = Ticks*SPEED_DECAY*2f;
		
		float sinrot = FloatMath.sin(rotate);
	    float cosrot = FloatMath.cos(rotate);

        for (int k = 0;k<particles.length&&k<=calcLimit;k++)
        {
                Particle p = particles[k];
                float dist = FloatMath.sqrt(p.xPos*p.xPos+p.yPos*p.yPos+p.zPos*p.zPos);

                // A particle lives while it has life left, is within 150 units of the origin and
                // has y and z above -100.
                if (p.life>0&&dist<MAX_DISTANCE&&p.yPos>-100&&p.zPos>-100)
                {
                	p.xPos += vel*p.xVec ;
                	p.yPos += vel*p.yVec ;
                	p.zPos += vel*p.zVec ; 
                	p.life -= lifedecay;
                	// A blossom particle ends its first phase once it falls; until then it only
                	// slows vertically instead of following gravity.
                	if (p.yVec<0&&blossom)
                		p.first = false;
                	if (p.first&&blossom){
                		p.yVec -= speeddecay;
                	}
                	else{	
	                	p.xVec -= speeddecay*gravity[0]; 
	                	p.yVec -= speeddecay*gravity[1];
                	}
                	
                	
                	if (!p.first){
                    	// Adds MAGNpot times velocity cross field; with magnetic[2] zeroed only x
                    	// and y field components act, and each line uses components already
                    	// updated above it.
                    	p.xVec += MAGNpot*(p.yVec*magnetic[2]-p.zVec*magnetic[1]);
                    	p.yVec += MAGNpot*(p.zVec*magnetic[0]-p.xVec*magnetic[2]);
                    	p.zVec += 1.25*MAGNpot*(p.xVec*magnetic[1]-p.yVec*magnetic[0]);
                	}
                	
                }                
                else
                {
        			if (!first&&p.first){
        				p.first = false;
        			}

                	p.xPos = 0;
                	p.yPos = 0;
                	p.zPos = 0;
                	if (first&&blossom){
                		p.yPos -= 75;
                	}
                	
                	else if (touchLife>0){
                		p.xPos += TOUCH_SIZE_FACTOR*touchX;
                		p.yPos -= TOUCH_SIZE_FACTOR*touchY;
                		p.yPos += 10;
                	}
                	else{
	                	p.xPos = -SPAWN_EDGE*sinrot;
	                	p.yPos = -SPAWN_EDGE*cosrot;
                	}
                	
                	// With spawn_int 3, nextInt(6) minus 3 jitters each coordinate by -3 to 2.
                	p.xPos += random.nextInt(spawn_int*2)-SPAWN_OFFSET;
                	p.yPos += random.nextInt(spawn_int*2)-SPAWN_OFFSET;
                	p.zPos += random.nextInt(spawn_int*2)-SPAWN_OFFSET;
                	
                	float ldirangle;
                	// Sideways spread is 0 to 0.0799, or up to 0.1599 with attractors; turn of 0
                	// to 1.26 radians splits it between x and half-scaled z.
                	if (useAttractors)
                		ldirangle =random.nextInt(INITIAL_PARTICLE_SPREAD*2)/10000f;
                	else
                		ldirangle =random.nextInt(INITIAL_PARTICLE_SPREAD)/10000f;
                	float turn = random.nextInt(127)/100f;
                	float ldiry = FloatMath.sin(turn)*ldirangle;
                	float ldirx = FloatMath.cos(turn)*ldirangle;
                	p.xVec = ldirx;
                	p.zVec = 0.5f*ldiry;
                	if (random.nextBoolean())// 1 in 2 chance of being negative
                		p.xVec = -p.xVec;
                	if (random.nextBoolean())
                		p.zVec = -p.zVec;
                	if (first&&blossom){
                		p.yVec = (float)(random.nextInt(500)+500)/5000;
                	}
                	else{
	                	// Speed 0.05 to 0.0998 along +y is rotated with xVec by the tilt; yVec
	                	// must be computed before xVec is overwritten.
	                	float dirangle = (float)(random.nextInt(250)+250)/5000;
	                	if (p.hkMode){
	                		dirangle *= 1.5f;
	                	}
	                	p.yVec = dirangle*cosrot+p.xVec*sinrot;
	                	p.xVec = -dirangle*sinrot+p.xVec*cosrot;
	                	if (random.nextBoolean()){
			        		p.xVec = -p.xVec;
			        		p.yVec = -p.yVec;
			        	}
                	}
	                // Life is 0.5 to 1.48, five times that in hkMode.
	                p.life = (float)random.nextInt(50)/50+0.5f;
	                if (p.hkMode){
	                	p.life *= 5;
	                }
	                // xOffset 0.25 gives leftness 0.5, so about half of spawns take leftColor; at
	                // 0.5 both are 0, leaving about 20% trimColor and the rest mainColor.
	                float leftness = (0.5f-this.xOffset)*2;
		        	float rightness = (xOffset-0.5f)*2;
		        	if (leftness<0) leftness = 0;
		        	if (rightness<0) rightness = 0;
			        float draw = random.nextFloat(); 
		            if (draw<leftness)
		            	p.setColor(leftColor,random);
		            else if (draw<rightness)
		            	p.setColor(rightColor,random);
		            else if (draw>0.8f)
		            	p.setColor(trimColor,random);
		            else
		            	p.setColor(mainColor,random);

	                if(this.useAttractors){
	                	attractorField.setParticle(p);
	                }
	                else
	            		p.alpha_scale = 1f;
                }                

        }
        // From touchLife 1 with Ticks 16 this gives 1/1.1 - 0.016, about 0.893.
        if (touchLife>0){
        	touchLife /= 1.1f;
        	touchLife -= Ticks*SPEED_DECAY*20;

        }
        first = false;

    }
}
