/*
 * Picks the EGL configuration the GL thread draws with.
 */
package com.melralia;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * Takes the first configuration the display offers; the particles need no depth buffer.
 */
class DefaultConfigChooser implements EGLConfigChooser {

	public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
		EGLConfig[] configs = new EGLConfig[1];
		// EGL_NONE alone is an empty attribute list, so any configuration matches; only the first
		// is asked for and the count is not read.
		egl.eglChooseConfig(display, new int[] { EGL10.EGL_NONE }, configs, 1, new int[1]);
		return configs[0];
	}
}
