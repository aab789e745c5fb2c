/*
 * Stand-in for the device's EGL display handle, for the tests under Robolectric.
 */
package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGLDisplay;

public class EGLDisplayImpl extends EGLDisplay {
	/**
	 * No equals or hashCode by handle here, unlike Android's class.
	 */
	long mEGLDisplay;

	public EGLDisplayImpl(long display) {
		mEGLDisplay = display;
	}
}
