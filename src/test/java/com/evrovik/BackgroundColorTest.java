/*
 * Checks the background colour picker end to end: a tap on a swatch must close the dialog, store
 * the colour under bckColor and, through the GL thread, change the clear colour. The tap positions
 * follow the picker's four-column grid.
 */
package com.evrovik;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import javax.microedition.khronos.egl.EGLContext;

import static com.evrovik.WallpaperHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(GpuTestRunner.class)
public class BackgroundColorTest {
    private WallpaperHost host;

    @After
    public void tearDown() {
        host.destroy();
    }

    /** Taps the background colour preference, then the swatch in that row and column of the picker. */
    private static void pick(EvroVikSettings settings, int row, int column) {
        tap(settings, "bckColor");
        Dialog dialog = ShadowDialog.getLatestDialog();
        View swatches = ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        float side = swatches.getWidth() / 4f;
        for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
            // Taps the centre of the cell, half a side in from its row and column; the picker acts
            // only on ACTION_UP.
            swatches.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, (column + 0.5f) * side, (row + 0.5f) * side, 0));
        }
        // Runs the main looper's queued work so the dismissal has happened before isShowing is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }

    private static boolean clearsTo(float r, float g, float b) {
        float[] c = EGLContext.CLEAR_COLOR;
        // Only red, green and blue are compared; a null CLEAR_COLOR counts as no match.
        return c != null && Arrays.equals(new float[] { r, g, b }, Arrays.copyOf(c, 3));
    }

    @Test
    public void pickedColourIsStoredAndClearsTheWallpaper() throws Exception {
        host = new WallpaperHost(false);
        EvroVikSettings settings = openSettings();

        // Row 1, column 3 is index 7, the sixth palette entry after the two leading swatches: red.
        pick(settings, 1, 3);
        assertEquals(Color.RED, prefs().getInt("bckColor", 0));
        assertTrue(waitFor(() -> clearsTo(1, 0, 0)));

        // Row 2, column 1 is index 9: blue.
        pick(settings, 2, 1);
        assertEquals(Color.BLUE, prefs().getInt("bckColor", 0));
        assertTrue(waitFor(() -> clearsTo(0, 0, 1)));

        // The first swatch is the colour the picker opens on: the stored one.
        pick(settings, 0, 0);
        assertEquals(Color.BLUE, prefs().getInt("bckColor", 0));
    }
}
