package com.evrovik.gl;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

class DefaultWindowSurfaceFactory implements EGLWindowSurfaceFactory {

    @Override
    public EGLSurface createWindowSurface(EGL10 egl, EGLDisplay display, EGLConfig config, Object nativeWindow) {
        EGLSurface result = null;
        Throwable error = null;
        // retry until the native window is ready to back a surface
        while (result == null){
            // Exceptions count as a null surface; the last one is kept for the caller.
            try {
                result = egl.eglCreateWindowSurface(display, config, nativeWindow, null);

            } catch (Throwable t) {
                error = t;
            }
            if (result == null) {
                try {
                    // Retries every 10 ms until creation succeeds or the thread is interrupted.
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    throw new IllegalStateException("No window surface", error);
                }
            }
        }

        return result;
    }

    @Override
    public void destroySurface(EGL10 egl, EGLDisplay display,
            EGLSurface surface) {
        egl.eglDestroySurface(display, surface);
    }
}
