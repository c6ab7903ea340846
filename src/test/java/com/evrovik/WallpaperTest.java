package com.evrovik;

import android.content.SharedPreferences;
import android.graphics.Color;

import com.evrovik.gl.WatchInitializer;
import com.evrovik.gl.WatchRenderer;
import com.threed.jpct.TextureManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.util.ReflectionHelpers;

import java.util.Calendar;
import java.util.List;

import javax.microedition.khronos.egl.EGLContext;

import static com.evrovik.WallpaperHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(GpuTestRunner.class)
public class WallpaperTest {
    private WallpaperHost host;

    static void assertAngle(double expected, double actual, double tolerance) {
        // IEEEremainder folds the difference into -π..π, so angles a whole turn apart match:
        // expected 0.1 and actual 0.1 + 2π give a remainder of about 0.
        assertEquals(0, Math.IEEEremainder(expected - actual, 2 * Math.PI), tolerance);
    }

    @After
    public void tearDown() {
        // Null when a test keeps its host in a local, as the surface-wait test does.
        if (host != null) {
            host.destroy();
        }
    }

    @Test
    public void startWritesDefaultsAndLoadsTheStoredWatch() throws Exception {
        // Stored before the host exists, so the start must pick up this watch type and not write
        // its own default over it.
        prefs().edit().putString("watchType", "patek").commit();
        host = new WallpaperHost(false);

        SharedPreferences sp = prefs();
        // Each fallback differs from the expected value, so a key the start did not write fails
        // the check.
        assertEquals(true, sp.getBoolean("displayRotor", false));
        assertEquals(true, sp.getBoolean("displayMeca", false));
        assertEquals("m", sp.getString("vPosition", null));
        assertEquals("m", sp.getString("cameraZoom", null));
        assertEquals(Color.DKGRAY, sp.getInt("bckColor", 0));
        assertEquals(0f, sp.getFloat("zeroAlpha", 1f), 0f);
        assertEquals("patek", sp.getString("watchType", null));
        assertEquals("patek", WatchInitializer.CURRENT_WATCH_TYPE);
        assertEquals(List.of("balancier", "barrel1", "barrel2", "break", "hour", "loading", "min", "screen", "sec", "static"),
                parts(host.renderer()));
        // patek.3ds has the only cream dial.
        assertEquals("__3ds-Color:230/225/210", TextureManager.getInstance().getNameByID(
                part(host.renderer(), "static").getPolygonManager().getPolygonTexture(0)));
    }

    @Test
    public void handsStandOnTheTimeOnceTheWatchIsLoaded() throws Exception {
        host = new WallpaperHost(false);
        WatchRenderer r = host.drawing();
        // The sleep after the wait gives the renderer time to draw frames from the clock before
        // the angles are read.
        assertTrue(waitFor(() -> angle(part(r, "sec")) != 0));
        Thread.sleep(100);

        Calendar now = Calendar.getInstance();
        // Carries the seconds so the minute hand is checked between marks: at 10:20:30 this is
        // 20.5, the minute hand 20.5·π/30 ≈ 2.147 rad and the hour hand (10 + 20.5/60)·π/6 ≈ 5.415
        // rad.
        double minutes = now.get(Calendar.MINUTE) + now.get(Calendar.SECOND) / 60.0;
        // The loose 0.2 rad (about 2 s) covers the seconds hand moving on during the sleep.
        assertAngle(now.get(Calendar.SECOND) * Math.PI / 30, angle(part(r, "sec")), 0.2);
        assertAngle(minutes * Math.PI / 30, angle(part(r, "min")), 0.02);
        assertAngle((now.get(Calendar.HOUR) + minutes / 60) * Math.PI / 6, angle(part(r, "hour")), 0.01);
        assertFalse(r.getLoading().getVisibility());
    }

    @Test
    public void endingTheWallpaperEndsTheWaitForASurface() throws Exception {
        // Makes every window surface fail so the GL thread stays waiting; the finally clears this
        // static flag for the other tests.
        EGLContext.NO_WINDOW = true;
        try {
            WallpaperHost waiting = new WallpaperHost(false);
            Thread gl = ReflectionHelpers.getField(waiting.engine, "glThread");
            // A timed wait shows the thread is waiting for a surface, not blocked forever or
            // finished.
            assertTrue(waitFor(() -> gl.getState() == Thread.State.TIMED_WAITING));
            // Destroy runs on a daemon thread with a bounded join, so a hang fails the assertion
            // instead of stalling the test run.
            Thread end = new Thread(waiting::destroy);
            end.setDaemon(true);
            end.start();
            end.join(5000);
            assertFalse(end.isAlive());
        } finally {
            EGLContext.NO_WINDOW = false;
        }
    }

    @Test
    public void scrollingTurnsTheCameraAndThePreviewStaysCentred() throws Exception {
        host = new WallpaperHost(false);
        WatchRenderer r = host.drawing();
        // Offsets 0 and 1 are the two ends of the scroll; the camera should sit at ±1.75, mirrored
        // about the centre.
        host.engine.onOffsetsChanged(0f, 0f, 0.25f, 0f, 0, 0);
        float left = r.world.getCamera().getPosition().x;
        host.engine.onOffsetsChanged(1f, 0f, 0.25f, 0f, 0, 0);
        assertEquals(1.75f, left, 1e-4);
        assertEquals(-1.75f, r.world.getCamera().getPosition().x, 1e-4);

        // A preview host ignores scrolling and keeps the camera angle at 0.
        WallpaperHost preview = new WallpaperHost(true);
        try {
            preview.engine.onOffsetsChanged(1f, 0f, 0.25f, 0f, 0, 0);
            assertEquals(0f, preview.renderer().getCameraAngle(), 0f);
        } finally {
            preview.destroy();
        }
    }
}
