/*
 * Drives the settings activity as a user would and checks that each preference reaches the shared
 * preferences file and the renderer. Renderer effects are polled with waitFor because the GL
 * thread applies them, while values read straight after a commit are expected to be set already.
 */
package com.evrovik;

import android.preference.CheckBoxPreference;
import android.preference.ListPreference;

import com.evrovik.gl.WatchInitializer;
import com.evrovik.gl.WatchRenderer;
import com.threed.jpct.SimpleVector;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL10;

import static com.evrovik.WallpaperHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(GpuTestRunner.class)
public class SettingsTest {
    private WallpaperHost host;

    @After
    public void tearDown() {
        host.destroy();
    }

    @Test
    public void screenShowsEveryPreferenceOnTheSharedFile() throws Exception {
        host = new WallpaperHost(false);
        // Written before the screen opens, so the checks below show the screen reading the file
        // rather than its defaults.
        prefs().edit().putBoolean("displayRotor", false).putString("watchType", "luminor").commit();
        EvroVikSettings settings = openSettings();
        for (String key : new String[] { "displayMeca", "graphicsQuality", "vPosition", "cameraZoom", "zeroAlpha", "bckColor" }) {
            assertNotNull(key, settings.findPreference(key));
        }
        assertFalse(((CheckBoxPreference) settings.findPreference("displayRotor")).isChecked());
        assertEquals("luminor", ((ListPreference) settings.findPreference("watchType")).getValue());

        tap(settings, "displayRotor");
        // The tap toggles the checkbox that was stored false, and the new value is written back.
        assertTrue(prefs().getBoolean("displayRotor", false));
    }

    @Test
    public void hidingRotorAndMechanismHidesTheirParts() throws Exception {
        host = new WallpaperHost(false);
        WatchRenderer r = host.drawing();
        EvroVikSettings settings = openSettings();
        // Both parts start visible, so the later checks show a real change.
        assertTrue(part(r, "balancier").getVisibility() && part(r, "barrel1").getVisibility());

        tap(settings, "displayRotor");
        tap(settings, "displayMeca");
        assertTrue(waitFor(() -> !part(r, "balancier").getVisibility() && !part(r, "static").getVisibility()
                && !part(r, "break").getVisibility() && !part(r, "barrel1").getVisibility() && !part(r, "barrel2").getVisibility()));
        // The second hand belongs to neither group and stays shown.
        assertTrue(part(r, "sec").getVisibility());
    }

    @Test
    public void newWatchStyleReloadsOffTheCallbackThread() throws Exception {
        host = new WallpaperHost(false);
        WatchRenderer r = host.drawing();
        EvroVikSettings settings = openSettings();

        // Holding the renderer's monitor keeps a reload that synchronizes on it from finishing
        // until this block ends.
        synchronized (r) {
            choose(settings, "watchType", "luminor");
            // A reload on the callback thread would have ended inside choose; one on its own thread has
            // stopped drawing and waits for the renderer that the test holds.
            assertTrue(waitFor(() -> !WatchRenderer.CAN_DRAW));
        }
        // Each watch type gives its own break angle, pi/10 for luminor and 0.1 for patek; the sign
        // is ignored.
        assertTrue(waitFor(() -> "luminor".equals(WatchInitializer.CURRENT_WATCH_TYPE) && WatchRenderer.CAN_DRAW
                && Math.abs(Math.abs(angle(part(r, "break"))) - Math.PI / 10) < 1e-4));

        choose(settings, "watchType", "patek");
        assertTrue(waitFor(() -> "patek".equals(WatchInitializer.CURRENT_WATCH_TYPE) && WatchRenderer.CAN_DRAW
                && Math.abs(Math.abs(angle(part(r, "break"))) - 0.1) < 1e-4));
        // Undivided, the two barrels turn by the same angle in opposite directions.
        assertTrue(waitFor(() -> angle(part(r, "barrel1")) != 0
                && Math.abs(Math.IEEEremainder(angle(part(r, "barrel1")) + angle(part(r, "barrel2")), 2 * Math.PI)) < 1e-4));
    }

    @Test
    public void positionAndZoomMoveThePartsAndTheCamera() throws Exception {
        host = new WallpaperHost(false);
        WatchRenderer r = host.drawing();
        EvroVikSettings settings = openSettings();

        choose(settings, "vPosition", "t");
        choose(settings, "cameraZoom", "f");
        // Expects the second hand at y = -0.5 * 2.4 = -1.2 and z = -1.4 after these two choices.
        assertTrue(waitFor(() -> part(r, "sec").getTranslation().equals(new SimpleVector(0, -0.5f * 2.4f, -1.4f))));
        // An x offset of 0 with a 0.25 step is the leftmost page; the camera is read straight
        // after, with no wait.
        host.engine.onOffsetsChanged(0f, 0f, 0.25f, 0f, 0, 0);
        assertEquals(new SimpleVector(1.75f, 1.225f, 0.9f), r.world.getCamera().getPosition());

        prefs().edit().putString("vPosition", "x").putString("cameraZoom", "x").commit();
        // Straight after the commit of values the lists don't offer, the statics are expected to
        // still be -0.5 and -1.4.
        assertEquals(-0.5f, WatchRenderer.V_OFFSET, 0f);
        assertEquals(-1.4f, WatchRenderer.CAMERA_ZOOM, 0f);
    }

    @Test
    public void graphicsQualityReachesTheGl() throws Exception {
        host = new WallpaperHost(false);
        host.drawing();
        choose(openSettings(), "graphicsQuality", "m");
        // The choice "m" is expected to set GL_PERSPECTIVE_CORRECTION_HINT to GL_FASTEST, as
        // recorded in EGLContext.HINTS.
        assertTrue(waitFor(() -> Integer.valueOf(GL10.GL_FASTEST).equals(EGLContext.HINTS.get(GL10.GL_PERSPECTIVE_CORRECTION_HINT))));
    }
}
