/*
 * Runs each GLEngine's drawing on its own GLThread: the engine forwards the framework's renderer,
 * visibility, surface and size callbacks to thread setters, which record them under the thread's
 * lock and wake it. The thread sets up EGL on first use through the default chooser and factories,
 * then calls the renderer. Surface loss and engine destruction both block the framework's thread
 * until the GL thread has let go of EGL.
 */
package com.evrovik.gl;

import android.opengl.GLSurfaceView;
import android.service.wallpaper.WallpaperService;
import android.util.Log;
import android.view.SurfaceHolder;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

/**
 * A wallpaper service whose engines draw with OpenGL ES on a GL thread of their own.
 */
public abstract class GLWallpaperService extends WallpaperService {

	public interface Renderer {
		void onSurfaceCreated(GL10 gl, EGLConfig config);
		void onSurfaceChanged(GL10 gl, int width, int height);
		void onDrawFrame(GL10 gl);
	}

	public class GLEngine extends Engine {
		private GLThread glThread;

		/**
		 * Must run before any other engine callback, since each of them calls into the thread this
		 * creates.
		 */
		public void setRenderer(Renderer renderer) {
			glThread = new GLThread(renderer);
			glThread.start();
		}

		public void setRenderMode(int renderMode) {
			glThread.setRenderMode(renderMode);
		}

		@Override
		public void onVisibilityChanged(boolean visible) {
			glThread.setVisible(visible);
		}

		@Override
		public void onSurfaceCreated(SurfaceHolder holder) {
			super.onSurfaceCreated(holder);
			glThread.setHolder(holder);
		}

		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			super.onSurfaceChanged(holder, format, width, height);
			glThread.setSize(width, height);
		}

		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder) {
			// Called before super so that, when the framework continues, the GL thread has already
			// destroyed its EGL surface on this holder.
			glThread.setHolder(null);
			super.onSurfaceDestroyed(holder);
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
			// Blocks until the GL thread has ended and released EGL.
			glThread.exit();
		}
	}

	static class DefaultEGLConfigChooser implements EGLConfigChooser {
		public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
			// Asks for a depth buffer of at least 16 bits and takes the first config EGL returns.
			int[] attributes = { EGL10.EGL_DEPTH_SIZE, 16, EGL10.EGL_NONE };
			EGLConfig[] configs = new EGLConfig[1];
			egl.eglChooseConfig(display, attributes, configs, 1, new int[1]);
			return configs[0];
		}
	}

	static class DefaultEGLContextFactory implements EGLContextFactory {
		public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig config) {
			// No shared context and no attribute list, so EGL's default client version is used.
			return egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT, null);
		}

		public void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context) {
			egl.eglDestroyContext(display, context);
		}
	}

	/**
	 * Draws while the engine has a visible surface of known size: onSurfaceCreated once EGL is
	 * current, onSurfaceChanged for each new size, then onDrawFrame and a swap, continuously or once
	 * per change. EGL is let go when the surface goes.
	 */
	static class GLThread extends Thread {
		private final Renderer renderer;
		private final EGLConfigChooser configChooser = new DefaultEGLConfigChooser();
		private final EGLContextFactory contextFactory = new DefaultEGLContextFactory();
		private final EGLWindowSurfaceFactory surfaceFactory = new DefaultWindowSurfaceFactory();
		private SurfaceHolder holder;
		/**
		 * pending starts true so the first frame is drawn even in when-dirty mode; width stays 0
		 * until setSize, which keeps the thread from drawing with no known size.
		 */
		private boolean visible, exited, sizeChanged, pending = true;
		private int width, height, renderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY;

		private EGL10 egl;
		private EGLDisplay display;
		private EGLContext context;
		/**
		 * Null whenever EGL is not set up; run reads it outside the lock to decide whether
		 * createEgl is needed.
		 */
		private volatile EGLSurface surface;

		GLThread(Renderer renderer) {
			super("GLThread");
			this.renderer = renderer;
		}

		synchronized void setRenderMode(int mode) {
			renderMode = mode;
			pending = true;
			notifyAll();
		}

		synchronized void setVisible(boolean v) {
			visible = v;
			pending = true;
			notifyAll();
		}

		synchronized void setHolder(SurfaceHolder h) {
			holder = h;
			pending = true;
			notifyAll();
			// A surface that goes must be let go before the caller returns.
			while (h == null && surface != null && isAlive()) {
				try { wait(); } catch (InterruptedException e) { return; }
			}
		}

		synchronized void setSize(int w, int h) {
			width = w;
			height = h;
			sizeChanged = true;
			pending = true;
			notifyAll();
		}

		void exit() {
			synchronized (this) {
				exited = true;
				notifyAll();
			}
			// Ends a wait for a window surface too.
			interrupt();
			try { join(); } catch (InterruptedException e) {}
		}

		@Override
		public void run() {
			try {
				while (true) {
					SurfaceHolder h;
					boolean resized;
					int w, hgt;
					synchronized (this) {
						// Draws only with a holder, visibility, a known width and, outside
						// continuous mode, a pending change; exit ends the wait at once.
						while (!exited && (holder == null || !visible || width == 0
								|| (renderMode != GLSurfaceView.RENDERMODE_CONTINUOUSLY && !pending))) {
							if (holder == null && surface != null) {
								// A holder removed while waiting is handled here: EGL is released
								// and setHolder, waiting on the same lock, is woken.
								releaseEgl();
								notifyAll();
							}
							wait();
						}
						if (exited) {
							return;
						}
						// Copies the state under the lock and draws outside it, so setters never
						// wait for a frame.
						h = holder;
						resized = sizeChanged;
						w = width;
						hgt = height;
						sizeChanged = false;
						pending = false;
					}
					if (surface == null) {
						createEgl(h);
						// A fresh surface always gets onSurfaceChanged after onSurfaceCreated,
						// even with no new size.
						resized = true;
					}
					GL10 gl = (GL10) context.getGL();
					if (resized) {
						renderer.onSurfaceChanged(gl, w, hgt);
					}
					renderer.onDrawFrame(gl);
					egl.eglSwapBuffers(display, surface);
				}
			} catch (InterruptedException e) {
			} catch (IllegalStateException e) {
				// Stopped before a window surface could be made.
				Log.w("GLThread", e);
			} finally {
				// Whatever ends the loop, EGL is released and a blocked setHolder is woken.
				synchronized (this) {
					releaseEgl();
					notifyAll();
				}
			}
		}

		private void createEgl(SurfaceHolder h) {
			egl = (EGL10) EGLContext.getEGL();
			display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
			egl.eglInitialize(display, new int[2]);
			EGLConfig config = configChooser.chooseConfig(egl, display);
			context = contextFactory.createContext(egl, display, config);
			surface = surfaceFactory.createWindowSurface(egl, display, config, h);
			// Made current before onSurfaceCreated so the renderer's first GL calls go to this
			// context.
			egl.eglMakeCurrent(display, surface, surface, context);
			renderer.onSurfaceCreated((GL10) context.getGL(), config);
		}

		private void releaseEgl() {
			if (surface != null) {
				egl.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
				surfaceFactory.destroySurface(egl, display, surface);
				contextFactory.destroyContext(egl, display, context);
				egl.eglTerminate(display);
				// Cleared last, because a null surface is what run and setHolder take to mean that
				// no EGL is held.
				surface = null;
			}
		}
	}
}
