/*
 * Stand-in for the device's EGL surface handle, for the tests under Robolectric.
 */
package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGLSurface;

public class EGLSurfaceImpl extends EGLSurface {
	/**
	 * No equals or hashCode by handle here, unlike Android's class.
	 */
	long mEGLSurface;

	public EGLSurfaceImpl(long surface) {
		mEGLSurface = surface;
	}
}
