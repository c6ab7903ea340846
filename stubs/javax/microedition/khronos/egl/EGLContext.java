// Stand-in for the GPU (test class path only, ahead of android-all): getEGL() hands out an EGL10
// that gives a display, a config, a context and a window surface (none while NO_WINDOW is set, as
// when the native window is gone), and each context's GL10/GL11 draws nothing. It answers what
// jPCT asks of a GL (a version string, texture units, texture ids) and records each glHint and the
// last clear colour, so a test can read what the renderer asked for.
package javax.microedition.khronos.egl;

import java.lang.reflect.Proxy;
import java.nio.IntBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.microedition.khronos.opengles.GL;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

public abstract class EGLContext {
    /** The last mode that the GL was given for each glHint target. */
    public static final Map<Integer, Integer> HINTS = new ConcurrentHashMap<>();
    /** The last colour that the GL was asked to clear to (red, green, blue, alpha). */
    public static volatile float[] CLEAR_COLOR;
    /** While set, making a window surface fails as it does on a native window that is gone. */
    public static volatile boolean NO_WINDOW;
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    private static final GL GL_STAND_IN = (GL) Proxy.newProxyInstance(EGLContext.class.getClassLoader(),
            new Class<?>[] { GL10.class, GL11.class }, (proxy, method, args) -> {
                switch (method.getName()) {
                    // Every string query, version or extensions alike, gets the same text.
                    case "glGetString":
                        return "stand-in";
                    case "glHint":
                        HINTS.put((Integer) args[0], (Integer) args[1]);
                        return null;
                    case "glClearColor":
                        CLEAR_COLOR = new float[] { (Float) args[0], (Float) args[1], (Float) args[2], (Float) args[3] };
                        return null;
                    // Every integer query gets 1024, where a real GL answers per parameter.
                    case "glGetIntegerv":
                        fill(args, 1, 1024);
                        return null;
                    case "glGenTextures":
                    case "glGenBuffers":
                        fill(args, (Integer) args[0], 0);
                        return null;
                    default:
                        return defaultValue(method.getReturnType());
                }
            });

    private static final EGL EGL_STAND_IN = (EGL) Proxy.newProxyInstance(EGLContext.class.getClassLoader(),
            new Class<?>[] { EGL10.class }, (proxy, method, args) -> {
                switch (method.getName()) {
                    case "eglGetDisplay":
                        return new EGLDisplay() { };
                    // Gives one config and success whatever attributes are asked for, where a
                    // device's EGL returns only configs that match them.
                    case "eglChooseConfig":
                        ((EGLConfig[]) args[2])[0] = new EGLConfig() { };
                        ((int[]) args[4])[0] = 1;
                        return true;
                    case "eglCreateContext":
                        return new EGLContext() {
                            public GL getGL() {
                                return GL_STAND_IN;
                            }
                        };
                    case "eglCreateWindowSurface":
                        if (NO_WINDOW) {
                            throw new IllegalArgumentException("The native window is not valid");
                        }
                        return new EGLSurface() { };
                    default:
                        return defaultValue(method.getReturnType());
                }
            });

    public static EGL getEGL() {
        return EGL_STAND_IN;
    }

    public abstract GL getGL();

    /** Writes count values where the GL would write them: the value given, or new ids for 0. */
    private static void fill(Object[] args, int count, int value) {
        for (int i = 0; i < count; i++) {
            int v = value != 0 ? value : NEXT_ID.getAndIncrement();
            if (args[args.length - 1] instanceof IntBuffer) {
                IntBuffer b = (IntBuffer) args[args.length - 1];
                b.put(b.position() + i, v);
            } else {
                ((int[]) args[1])[(Integer) args[2] + i] = v;
            }
        }
    }

    private static Object defaultValue(Class<?> type) {
        // So every boolean EGL or GL call, such as eglMakeCurrent or eglSwapBuffers, reports
        // success, where on a device these can fail.
        if (type == boolean.class) return true;
        if (type == int.class) return 0;
        if (type == float.class) return 0f;
        if (type == long.class) return 0L;
        return null;
    }
}
