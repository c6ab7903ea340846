/*
 * Gives the tests a running wallpaper and the helpers to drive it. The constructor leaves the
 * engine with a surface, a size and visibility, which is what its GL thread waits for before
 * drawing; destroy must be called afterwards so the thread ends and the renderer's static settings
 * reset. The static helpers act on the main looper, the settings activity, the shared preferences
 * file and the renderer's world, and waitFor polls for effects that other threads bring about.
 */
package com.evrovik;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.preference.ListPreference;
import android.view.SurfaceHolder;
import android.widget.ListView;

import com.evrovik.gl.WatchRenderer;
import com.threed.jpct.Object3D;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Does the wallpaper framework's part, which Robolectric leaves out: makes SwissWallPaperService as
 * Android does, asks it for an engine, attaches it, hands it a visible 480x800 surface; and sends
 * accelerometer readings through Robolectric's sensor manager.
 */
public class WallpaperHost {
    public final SwissWallPaperService.SampleEngine engine;

    public WallpaperHost(boolean preview) throws Exception {
        // setupService creates the service and runs its onCreate.
        SwissWallPaperService service = Robolectric.setupService(SwissWallPaperService.class);
        engine = (SwissWallPaperService.SampleEngine) service.onCreateEngine();
        // The framework's attach: an engine wrapper, allocated without its constructor, that says
        // whether this is a preview.
        Field f = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
        f.setAccessible(true);
        // allocateInstance skips every constructor, so only mIsPreview is set on an otherwise
        // empty wrapper.
        Object wrapper = ((sun.misc.Unsafe) f.get(null)).allocateInstance(
                Class.forName("android.service.wallpaper.WallpaperService$IWallpaperEngineWrapper"));
        ReflectionHelpers.setField(wrapper, "mIsPreview", preview);
        ReflectionHelpers.setField(engine, "mIWallpaperEngine", wrapper);
        SurfaceHolder holder = engine.getSurfaceHolder();
        // Created, then sized 480 by 800, then visible: after these three calls the GL thread has
        // a holder, a non-zero width and visibility.
        engine.onSurfaceCreated(holder);
        engine.onSurfaceChanged(holder, PixelFormat.RGBX_8888, 480, 800);
        engine.onVisibilityChanged(true);
    }

    public WatchRenderer renderer() {
        return ReflectionHelpers.getField(engine, "_renderer");
    }

    /** Waits until the GL thread draws the loaded watch, and returns the renderer. */
    public WatchRenderer drawing() throws InterruptedException {
        WatchRenderer r = renderer();
        // Polls until the loading object is hidden, for up to five seconds, and fails the test
        // otherwise.
        assertTrue(waitFor(() -> !r.getLoading().getVisibility()));
        return r;
    }

    /** Ends the engine as the framework does, and puts back the renderer's settings that outlive a test. */
    public void destroy() {
        engine.onSurfaceDestroyed(engine.getSurfaceHolder());
        engine.onDestroy();
        WatchRenderer.DISPLAY_ROTOR = WatchRenderer.DISPLAY_MECHANISM = true;
        WatchRenderer.V_OFFSET = WatchRenderer.CAMERA_ZOOM = 0;
    }

    /** Opens the settings screen as the wallpaper picker does. */
    public static EvroVikSettings openSettings() {
        // setup takes the activity through create, start and resume; idling then runs whatever it
        // posted to the main looper.
        EvroVikSettings settings = Robolectric.buildActivity(EvroVikSettings.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return settings;
    }

    /** Taps the preference of that key on the settings screen. */
    public static void tap(EvroVikSettings settings, String key) {
        ListView list = settings.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Matches by identity against the adapter's items, so the position clicked is the
            // preference's row in the list; a key not in the list clicks nothing.
            if (list.getAdapter().getItem(i) == settings.findPreference(key)) {
                list.performItemClick(null, i, i);
            }
        }
        // Runs the click's queued work, such as showing a dialog, before returning.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps a list preference and picks the entry of that value in its dialog. */
    public static void choose(EvroVikSettings settings, String key, String value) {
        tap(settings, key);
        int index = ((ListPreference) settings.findPreference(key)).findIndexOfValue(value);
        // The index comes from the value, so tests name a stored value rather than a displayed
        // label; a value absent from the list gives -1.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static SharedPreferences prefs() {
        // The file named com.evrovik, in private mode; the tests read the settings screen's writes
        // from it.
        return RuntimeEnvironment.getApplication().getSharedPreferences("com.evrovik", Context.MODE_PRIVATE);
    }

    /** The world's part names, without the suffix that jPCT's loader adds. */
    public static List<String> parts(WatchRenderer r) {
        List<String> names = new ArrayList<>();
        for (Object3D o : Collections.list(r.world.getObjects())) {
            // Strips an _jPCT suffix followed by digits at the end only: "sec_jPCT12" becomes
            // "sec".
            names.add(o.getName().replaceAll("_jPCT\\d+$", ""));
        }
        // Sorted so the printed list doesn't depend on the world's order.
        Collections.sort(names);
        return names;
    }

    /** The first part whose name starts with the prefix. */
    public static Object3D part(WatchRenderer r, String prefix) {
        for (Object3D o : Collections.list(r.world.getObjects())) {
            // Prefix match, so "barrel" would match barrel1 or barrel2, whichever the world lists
            // first; null when none matches.
            if (o.getName().startsWith(prefix)) {
                return o;
            }
        }
        return null;
    }

    /** The angle that rotateZ gave the part. */
    public static double angle(Object3D o) {
        // Takes (0,0) as the cosine and (0,1) as minus the sine of the Z turn, so atan2 gives the
        // angle in the range -pi to pi.
        return Math.atan2(-o.getRotationMatrix().get(0, 1), o.getRotationMatrix().get(0, 0));
    }

    private static SensorManager sensorManager() {
        return (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
    }

    /** Gives the device an accelerometer. */
    public static void addAccelerometer() {
        shadowOf(sensorManager()).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
    }

    /** An accelerometer reading of gravity's x and y. */
    public static void sendReading(float x, float y) {
        Sensor sensor = sensorManager().getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensorManager()).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[] { x, y, 0 }).build());
    }

    /** Waits up to five seconds for the GL thread to bring the condition about. */
    public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            if (condition.getAsBoolean()) {
                return true;
            }
        }
        // One last check after the deadline, so a condition met during the final sleep still
        // passes.
        return condition.getAsBoolean();
    }
}
