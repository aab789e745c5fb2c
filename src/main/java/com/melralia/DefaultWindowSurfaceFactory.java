/*
 * Creates the EGL window surface by calling eglCreateWindowSurface with no attribute list until it
 * returns a surface, and destroys surfaces with eglDestroySurface.
 */
package com.melralia;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

class DefaultWindowSurfaceFactory implements EGLWindowSurfaceFactory {

	public EGLSurface createWindowSurface(EGL10 egl, EGLDisplay display, EGLConfig config, Object nativeWindow) {
		EGLSurface result = null;
	    // retry until the window surface can be created
	    while (result == null) {
	        try {
	        	result = egl.eglCreateWindowSurface(display, config, nativeWindow, null);
	        } catch (Throwable t) {
	        	// ignored, creation is retried
	        }
			// Sleeps 10 ms before the next attempt, with no retry limit; an interrupt only cuts
			// that sleep short.
			if (result == null)
				try {
					Thread.sleep(10);
				} catch (InterruptedException t) {
				}
		}
	    return result;
	}

	public void destroySurface(EGL10 egl, EGLDisplay display,
			EGLSurface surface) {
        egl.eglDestroySurface(display, surface);
	}
	
}
