/*
 * Hosts the wallpaper: the service creates a ParticleEngine, which reads colors, count, speed and
 * blossom settings from shared preferences, builds a ParticleRenderer with them and pushes later
 * preference changes to it. Touches are forwarded as fractions of the surface size, and launcher
 * scroll offsets are stored in the service's xOffset field.
 */
package com.melralia;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.opengl.GLSurfaceView;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

public class ParticleStorm  extends GLWallpaperService {
	
	ParticleEngine engine;
	
	public float xOffset = 0.5f;
	
	ParticleEnsemble ensemble = null;

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public WallpaperService.Engine onCreateEngine() {
		
		// Each call replaces the stored engine, so engine refers only to the most recent one.
		engine = new ParticleEngine(this);
		
		return engine;
		
	}
	
	public float getXOffset(){
		return xOffset;
	}

	public static final String SHARED_PREFS_NAME="particlestormsettings";
	
	
	class ParticleEngine extends GLEngine implements SharedPreferences.OnSharedPreferenceChangeListener,SensorEventListener {
		ParticleRenderer renderer;
		Context context;

		private SharedPreferences mPrefs;
		String mainColor;
		String leftColor;
		String rightColor;
		String trimColor;
		String particleCount;
		String particleSpeed;

        boolean blossom;

		float mCenterX,mCenterY;
		
		boolean hkMode = false;
		int width,height;
		
		String particleFuzziness;
		
		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format, 
				int width, int height){
			// Surface size is stored for onTouchEvent, which divides raw touch coordinates by it.
			mCenterX = width / 2.0f;
			mCenterY = height /2.0f;
			this.width = width;
			this.height = height;
			
			
			super.onSurfaceChanged(holder,format,width,height);
			
		}

		public ParticleEngine(Context context) {
			super();
			
			
			mPrefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
			mPrefs.registerOnSharedPreferenceChangeListener(this);
			// Loads the preferences into fields before the renderer exists; renderer is still null
			// here, so nothing is pushed, and the renderer is then built from these fields.
			onSharedPreferenceChanged(mPrefs, null);
			renderer = new ParticleRenderer(context,particleCount,particleSpeed,blossom,hkMode,this);
			renderer.setColors(mainColor, leftColor, rightColor,trimColor);
			renderer.setXOffset(((ParticleStorm)context).xOffset);
			
			setRenderer(renderer);

			setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
			this.context = context;
			setTouchEventsEnabled(true);

		}
		
		
		
		@Override
		public void onTouchEvent(MotionEvent event)
		{
			if (renderer!=null)
				renderer.onTouchEvent(event.getRawX()/width,event.getRawY()/height);
		}
		
		

		@Override
		public void onDestroy() {
			super.onDestroy();
            // Once renderer is null, touches and preference changes are no longer passed to it.
            renderer = null;
		}

		@Override
		public void onSharedPreferenceChanged(SharedPreferences prefs,
				String key)  {
			mainColor = prefs.getString("main_color", "Blue");
			leftColor = prefs.getString("left_color", "Red");
			rightColor = prefs.getString("right_color", "Yellow");
			trimColor = prefs.getString("trim_color", "Random");
			particleCount = prefs.getString("particle_count", "High");
			particleFuzziness = prefs.getString("particle_fuzziness", "Medium");
			particleSpeed = prefs.getString("particle_speed", "Normal");
			blossom = prefs.getBoolean("blossom", false);
			// hkMode is always false here, whatever the preferences hold.
			hkMode = false;
            if (renderer !=null) {
                renderer.onSharedPreferencesChanged(particleCount, particleSpeed, blossom,hkMode);
                renderer.setColors(mainColor, leftColor, rightColor,trimColor);
            }
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
			
		}

		@Override
		public void onSensorChanged(SensorEvent event) {
			
		}

        

        @Override
        public void onOffsetsChanged(float xOffset, float yOffset,float xOffsetStep, float yOffsetStep, int xPixelOffset,int yPixelOffset) {
    		((ParticleStorm)context).xOffset = xOffset;
        }
	}
}
