/*
 * Contract for wrapping a GL interface and returning the GL to use in its place.
 */
package com.melralia;

import javax.microedition.khronos.opengles.GL;

interface GLWrapper {
	GL wrap(GL gl);
}
