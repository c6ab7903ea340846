/*
 * Prints a snapshot of the running wallpaper: it adds an accelerometer, sends one reading before
 * the watch is drawn, waits 300 ms, then prints the watch type and part names, the clock beside
 * the hand and rotor angles, the camera after a scroll to offset 0.25, and the settings tree.
 */
package com.evrovik;

import android.preference.Preference;
import android.preference.PreferenceGroup;

import com.evrovik.gl.WatchInitializer;
import com.evrovik.gl.WatchRenderer;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.text.SimpleDateFormat;
import java.util.Date;

import static com.evrovik.WallpaperHost.*;

/**
 * The start: does the wallpaper framework's part for SwissWallPaperService and prints what a person
 * would look at. Run with: mvn -q test -Dtest=WallpaperExample
 */
@RunWith(GpuTestRunner.class)
public class WallpaperExample {

    @Test
    public void run() throws Exception {
        addAccelerometer();
        WallpaperHost host = new WallpaperHost(false);
        sendReading(4.9f, 8.5f);
        WatchRenderer r = host.drawing();
        Thread.sleep(300);

        System.out.println("Watch type: " + WatchInitializer.CURRENT_WATCH_TYPE + ", parts " + parts(r));
        System.out.println("Clock " + new SimpleDateFormat("HH:mm:ss").format(new Date()) + String.format(
                " -> hour hand %.3f rad, minute hand %.3f rad, second hand %.3f rad, rotor %.3f rad",
                turn(r, "hour"), turn(r, "min"), turn(r, "sec"), turn(r, "balancier")));
        // Offset 0.25 with step 0.25 and a 120-pixel x offset: the second of five pages.
        host.engine.onOffsetsChanged(0.25f, 0f, 0.25f, 0f, 120, 0);
        System.out.println("Scrolled to 0.25: camera at " + r.world.getCamera().getPosition());

        EvroVikSettings settings = openSettings();
        System.out.println("Settings screen:");
        print(settings.getPreferenceScreen(), "  ");
        host.destroy();
    }

    /** The part's turn about Z, from 0 to 2 pi. */
    private static double turn(WatchRenderer r, String prefix) {
        // Adding 2 pi before the remainder maps negative angles, so -pi/2 becomes 3pi/2, about
        // 4.712, while positive ones come back unchanged.
        return (angle(part(r, prefix)) + 2 * Math.PI) % (2 * Math.PI);
    }

    private static void print(PreferenceGroup group, String indent) {
        // Recurses into categories and nested screens, indenting two more spaces per level.
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference p = group.getPreference(i);
            System.out.println(indent + p.getTitle());
            if (p instanceof PreferenceGroup) {
                print((PreferenceGroup) p, indent + "  ");
            }
        }
    }
}
