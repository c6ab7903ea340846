// Stand-in for the device's native OpenGL ES binding (test class path only): android-all's GLImpl
// loads native code when EGL10's EGL_NO_* constants are first touched; this one loads none.
// The GL that the stand-in EGL hands out is made in javax.microedition.khronos.egl.EGLContext.
package com.google.android.gles_jni;

/**
 * Empty, unlike the platform class, which implements the GL10 and GL11 interfaces.
 */
public class GLImpl {
}
