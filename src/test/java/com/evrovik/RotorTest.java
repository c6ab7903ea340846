/*
 * Tests the rotor's response to accelerometer readings through the real wallpaper engine and
 * settings screen. Readings go through the test sensor manager, and angles are read back from the
 * rotor part's rotation matrix or RotorController's statics and polled with waitFor, because the
 * GL thread applies them in its own time.
 */
package com.evrovik;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.evrovik.gl.RotorController;
import com.evrovik.gl.WatchRenderer;
import com.evrovik.position.OrientationManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;

import static com.evrovik.WallpaperHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(GpuTestRunner.class)
public class RotorTest {
    // Gravity's angle for this reading is atan2(-4.9, 8.5) + pi, about 2.62.
    private static final float X = 4.9f, Y = 8.5f;
    private static final double TILT = Math.atan2(-X, Y) + Math.PI;
    private WallpaperHost host;

    @After
    public void tearDown() {
        host.destroy();
    }

    @Test
    public void readingsTurnTheRotorTowardGravity() throws Exception {
        addAccelerometer();
        host = new WallpaperHost(false);
        WatchRenderer r = host.drawing();
        // Before any reading the rotor sits at exactly zero.
        assertEquals(0, angle(part(r, "balancier")), 0);

        sendReading(X, Y);
        assertTrue(waitFor(() -> Math.abs(angle(part(r, "balancier")) - TILT) < 0.2));

        host.destroy();
        // Only after both the engine and the renderer are gone is the sensor listener expected to
        // be unregistered.
        r.dispose();
        assertFalse(OrientationManager.isListening());
    }

    @Test
    public void withoutAccelerometerTheRotorStays() throws Exception {
        host = new WallpaperHost(false);
        WatchRenderer r = host.drawing();
        // A fixed pause rather than waitFor, since the expectation is that nothing changes.
        Thread.sleep(200);
        assertFalse(OrientationManager.isListening());
        assertEquals(0, angle(part(r, "balancier")), 0);

        CalibratePreference calibrate = (CalibratePreference) openSettings().findPreference("zeroAlpha");
        // Run on a daemon thread and joined with a five-second limit, so a calibration that waits
        // for a reading that never comes fails the test instead of hanging it.
        Thread calibration = new Thread(calibrate::calibrated);
        calibration.setDaemon(true);
        calibration.start();
        calibration.join(5000);
        assertFalse(calibration.isAlive());
    }

    @Test
    public void calibratingMakesTheTiltTheRotorsRest() throws Exception {
        addAccelerometer();
        host = new WallpaperHost(false);
        host.drawing();
        sendReading(X, Y);
        assertTrue(waitFor(() -> Math.abs(RotorController.CURRENT_ANGLE - TILT) < 1e-3));
        EvroVikSettings settings = openSettings();

        tap(settings, "zeroAlpha");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Calibrate", shadowOf(dialog).getTitle());
        assertEquals(settings.getString(R.string.calibrate_description), shadowOf(dialog).getMessage());
        // Cancelling must leave both the stored zeroAlpha and RotorController.ZERO_ALPHA at 0.
        dialog.cancel();
        assertEquals(0f, prefs().getFloat("zeroAlpha", -1f), 0f);
        assertEquals(0, RotorController.ZERO_ALPHA, 0);

        tap(settings, "zeroAlpha");
        // Calibration is started on the main thread and may wait there for a reading, so readings
        // are sent from a second thread every 10 ms until the click returns.
        Thread accelerometer = new Thread(() -> {
            while (!Thread.interrupted()) {
                sendReading(X, Y);
                try { Thread.sleep(10); } catch (InterruptedException e) { return; }
            }
        });
        accelerometer.start();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        accelerometer.interrupt();

        // The expected value is TILT + pi, about 2.619 + 3.142 = 5.760, compared as a float.
        assertEquals((float) (TILT + Math.PI), prefs().getFloat("zeroAlpha", 0f), 1e-6);
        assertEquals((float) (TILT + Math.PI), RotorController.ZERO_ALPHA, 1e-6);
        // Held at the calibrated tilt, gravity now stands where it stands upright uncalibrated.
        assertTrue(waitFor(() -> Math.abs(Math.IEEEremainder(RotorController.CURRENT_ANGLE - Math.PI, 2 * Math.PI)) < 1e-3));
    }
}
