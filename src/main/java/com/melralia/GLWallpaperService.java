/*
 * A wallpaper service whose engines drive a GLSurfaceView.Renderer on a GL thread of their own.
 * The host's callbacks run on another thread and only record the holder, size, visibility and the
 * end under the engine's monitor, then wake the GL thread with notifyAll. run() waits on that
 * monitor, makes the EGL surface when a holder is shown, and calls the renderer outside the lock.
 * setRenderer must come first, as it starts the thread. onSurfaceDestroyed blocks until the thread
 * has let the surface go, and onDestroy until the thread ends.
 */
package com.melralia;

import android.opengl.GLSurfaceView;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

public abstract class GLWallpaperService extends WallpaperService {

	/**
	 * Runs its renderer on a GL thread of its own, which draws while the host has given a surface
	 * and shows the wallpaper, and ends when the engine is destroyed.
	 */
	public class GLEngine extends Engine implements Runnable {
		private final EGLConfigChooser configChooser = new DefaultConfigChooser();
		private final EGLContextFactory contextFactory = new DefaultContextFactory();
		private final EGLWindowSurfaceFactory windowSurfaceFactory = new DefaultWindowSurfaceFactory();
		private GLSurfaceView.Renderer renderer;
		private Thread thread;
		private EGL10 egl;
		private EGLDisplay display;

		// Guarded by this engine: what the host has given, and the surface the GL thread holds.
		private int renderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY;
		private SurfaceHolder holder;
		private int width, height;
		private boolean visible, sizeChanged, done;
		private EGLSurface surface;

		public void setRenderer(GLSurfaceView.Renderer renderer) {
			this.renderer = renderer;
			// Thread.start makes renderer visible to the new thread, so that field needs no lock.
			thread = new Thread(this, "GLThread");
			thread.start();
		}

		public synchronized void setRenderMode(int renderMode) {
			this.renderMode = renderMode;
			// Wakes the GL thread, which may be waiting in the other render mode for a new size.
			notifyAll();
		}

		@Override
		public synchronized void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			super.onSurfaceChanged(holder, format, width, height);
			this.holder = holder;
			this.width = width;
			this.height = height;
			// The next frame then calls renderer.onSurfaceChanged with this width and height.
			sizeChanged = true;
			notifyAll();
		}

		@Override
		public synchronized void onVisibilityChanged(boolean visible) {
			super.onVisibilityChanged(visible);
			this.visible = visible;
			notifyAll();
		}

		/**
		 * Returns once the GL thread has let the surface go, since the host frees it then.
		 */
		@Override
		public synchronized void onSurfaceDestroyed(SurfaceHolder holder) {
			super.onSurfaceDestroyed(holder);
			this.holder = null;
			notifyAll();
			try {
				// wait releases the monitor, so the GL thread can see holder as null and release
				// the surface; if no surface was made, this returns at once.
				while (surface != null)
					wait();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
			synchronized (this) {
				done = true;
				notifyAll();
			}
			// The join runs outside the lock; holding the monitor while joining would keep the GL
			// thread from leaving its synchronized wait, and neither thread could go on.
			try {
				if (thread != null)
					thread.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}

		public void run() {
			// The context becomes current on the thread that calls eglMakeCurrent, so all EGL
			// setup stays on this thread.
			egl = (EGL10) EGLContext.getEGL();
			display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
			egl.eglInitialize(display, new int[2]);
			EGLConfig config = configChooser.chooseConfig(egl, display);
			EGLContext context = contextFactory.createContext(egl, display, config);
			GL10 gl = (GL10) context.getGL();
			try {
				while (true) {
					boolean created = false;
					boolean resized;
					int frameWidth, frameHeight;
					synchronized (this) {
						// In the other render mode a frame is drawn only for a new surface or size.
						while (!done && (holder == null || !visible || (surface != null && !sizeChanged
								&& renderMode != GLSurfaceView.RENDERMODE_CONTINUOUSLY))) {
							// Hiding the wallpaper also frees the surface, so showing it again
							// makes a new one and calls onSurfaceCreated again.
							if (surface != null && (holder == null || !visible))
								releaseSurface();
							wait();
						}
						if (done)
							return;
						// A new surface forces sizeChanged, so the renderer gets onSurfaceChanged
						// right after onSurfaceCreated.
						if (surface == null) {
							surface = windowSurfaceFactory.createWindowSurface(egl, display, config, holder);
							egl.eglMakeCurrent(display, surface, surface, context);
							created = true;
							sizeChanged = true;
						}
						// These values are copied under the lock so that the renderer calls below
						// run without it and the host's callbacks are not held up while a frame
						// draws.
						resized = sizeChanged;
						sizeChanged = false;
						frameWidth = width;
						frameHeight = height;
					}
					if (created)
						renderer.onSurfaceCreated(gl, config);
					if (resized)
						renderer.onSurfaceChanged(gl, frameWidth, frameHeight);
					renderer.onDrawFrame(gl);
					// Only this thread sets surface, so reading it outside the lock is consistent.
					egl.eglSwapBuffers(display, surface);
				}
			} catch (InterruptedException e) {
				// ends the thread as onDestroy does
			} finally {
				// The release happens under the lock and notifies, so an onSurfaceDestroyed still
				// waiting returns.
				synchronized (this) {
					if (surface != null)
						releaseSurface();
				}
				contextFactory.destroyContext(egl, display, context);
				egl.eglTerminate(display);
			}
		}

		/**
		 * The caller must hold the engine's monitor, because notifyAll requires it. The surface is
		 * unbound from the context before it is destroyed.
		 */
		private void releaseSurface() {
			egl.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
			windowSurfaceFactory.destroySurface(egl, display, surface);
			surface = null;
			notifyAll();
		}
	}
}
