/*
 * Builds a WatchRenderer's scene from a 3DS model picked by the watch type stored in shared
 * preferences. initialize turns drawing off, reads the type into the shared static
 * CURRENT_WATCH_TYPE, clears the world, loads the model and the loading model, then turns drawing
 * back on. initWatch groups the model's objects into parts by name prefix, merging objects that
 * share a prefix. It then builds each part, keeping its 3DS pivot, and gives each barrel a size
 * weight before handing everything to the renderer.
 */
package com.evrovik.gl;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.threed.jpct.Config;
import com.threed.jpct.Loader;
import com.threed.jpct.Object3D;
import com.threed.jpct.SimpleVector;
import com.threed.jpct.TextureManager;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class WatchInitializer {

    /**
     * Name of the private shared-preferences file that initialize reads the watch type from.
     */
    public static final String SHARED_PREF_NAME = "com.evrovik";

    public static final String CALIBRATE_PREF_NAME = "zeroAlpha";

    public static final String DISPLAY_ROTOR_PREF_NAME = "displayRotor";
    public static final String DISPLAY_MECHANISM_PREF_NAME = "displayMeca";

    public static final String GRAPHICS_QUALITY_PREF_NAME = "graphicsQuality";
    public static final String BACKGROUND_COLOR_PREF_NAME = "bckColor";
    public static final String CAMERA_ZOOM_PREF_NAME = "cameraZoom";

    /**
     * Preference key for the vertical position of the phone.
     */
    public static final String V_POSITION_PREF_NAME = "vPosition";

    public static final String WATCH_TYPE_PREF_NAME = "watchType";
    /**
     * Null until initialize runs; BreakController compares against it, and a null value there
     * gives 0.1.
     */
    public static String CURRENT_WATCH_TYPE;

    /**
     * Raw resource name of the model that initLoading loads once per renderer.
     */
    public static String LOAD_RES_NAME = "loading";

    /**
     * Also the default when no type is stored and the fallback when the stored type has no raw
     * resource.
     */
    public static String INDICATOR_WATCH_TYPE = "porsche";
    public static String SUBMARINER_WATCH_TYPE = "submariner";
    public static String PATEK_WATCH_TYPE = "patek";
    public static String LUMINOR_WATCH_TYPE = "luminor";

    /**
     * Resource type passed to getIdentifier so names resolve among the raw resources.
     */
    public static String RAW = "raw";

    /**
     * Name prefixes tested with startsWith in initWatch; the first matching test wins, and objects
     * matching none are dropped.
     */
    private static String SECONDS_NAME = "sec";
    private static String MINUTES_NAME = "min";
    private static String HOURS_NAME = "hour";
    private static String ROTOR_NAME = "balancier";
    private static String STATICS_NAME = "static";
    private static String BARREL_NAME = "barrel";
    private static String BREAK_NAME = "break";
    private static String SCREEN_NAME = "screen";

    public static void initialize(Context c, WatchRenderer r) {
        // Drawing stays off while the world is rebuilt; the 50 ms pause just ends early if
        // interrupted.
        WatchRenderer.CAN_DRAW = false;
        try {Thread.sleep(50);} catch (InterruptedException e){}
        SharedPreferences sharedPrefs = c.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        Resources resources = c.getResources();

        CURRENT_WATCH_TYPE = sharedPrefs.getString(WATCH_TYPE_PREF_NAME, INDICATOR_WATCH_TYPE);
        r.clearWorld();
        // pre-warm the texture manager
        if (r.getFrameBuffer() != null){
            // Pre-warming only happens once the renderer already has a frame buffer.
            TextureManager.getInstance().preWarm(r.getFrameBuffer());
        }
        try {
            // An unknown name gives identifier 0, and opening it throws NotFoundException, which
            // sends control to the fallback below.
            int modelResId = resources.getIdentifier(CURRENT_WATCH_TYPE, RAW,
                    c.getPackageName());
            InputStream is = resources.openRawResource(modelResId);
            initWatch(is, r);

        }catch (Resources.NotFoundException e){
            // If the fallback resource is also missing, the exception escapes and CAN_DRAW stays
            // false.
            int modelResId = resources.getIdentifier(INDICATOR_WATCH_TYPE, RAW,
                    c.getPackageName());
            InputStream is = resources.openRawResource(modelResId);
            initWatch(is, r);
        }

        initLoading(c, r, resources);

        WatchRenderer.CAN_DRAW = true;
    }

    private static void initWatch(InputStream is, WatchRenderer r){
        Object3D[] models = loadModel(is);
        Object3D seconds = null;
        Object3D minutes = null;
        Object3D hours = null;
        Object3D rotor = null;
        Object3D statics = null;
        Object3D breaks = null;
        Object3D screen = null;

        List<Object3D> barrels = new ArrayList<>();
        // Objects sharing a prefix merge into one part, so two objects named "sec1" and "sec2"
        // become a single seconds object.
        for (Object3D o : models) {
            if (o.getName().startsWith(SECONDS_NAME)) {
                seconds = appendObject(seconds, o);
            }else if (o.getName().startsWith(MINUTES_NAME)) {
                minutes = appendObject(minutes, o);
            }else if (o.getName().startsWith(HOURS_NAME)) {
                hours = appendObject(hours, o);
            }else if (o.getName().startsWith(ROTOR_NAME)) {
                rotor = appendObject(rotor, o);
            }else if (o.getName().startsWith(STATICS_NAME)) {
                statics = appendObject(statics, o);
            }else if (o.getName().startsWith(BREAK_NAME)) {
                breaks = appendObject(breaks, o);
            }else if (o.getName().startsWith(SCREEN_NAME)) {
                screen = appendObject(screen, o);
            }else if (o.getName().startsWith(BARREL_NAME)) {
                barrels.add(o);
            }
        }
        // Sorting by name fixes which barrel becomes the reference; the order is lexicographic, so
        // "barrel10" comes before "barrel2".
        Collections.sort(barrels, new Comparator<Object3D>() {
            @Override
            public int compare(Object3D o1, Object3D o2) {
                return o1.getName().compareTo(o2.getName());
            }
        });
        if (rotor != null) {
            // The pivot from the 3DS file is saved before build and set back afterwards, so the
            // part keeps the model's pivot rather than whatever build leaves.
            SimpleVector rotorCenter = rotor.getRotationPivot();

            rotor.build();
            // With culling off, faces are drawn from both sides.
            rotor.setCulling(false);
            rotor.setRotationPivot(rotorCenter);
        }
        if (seconds != null) {
            SimpleVector secCenter = seconds.getRotationPivot();

            seconds.build();
            seconds.setCulling(false);
            seconds.setRotationPivot(secCenter);
        }
        if (minutes != null) {
            SimpleVector minCenter = minutes.getRotationPivot();
            minutes.build();
            minutes.setCulling(false);
            minutes.setRotationPivot(minCenter);

        }
        if (hours != null) {
            SimpleVector hourCenter = hours.getRotationPivot();

            hours.build();
            hours.setCulling(false);
            hours.setRotationPivot(hourCenter);
        }
        if (statics != null) {
            // Unlike the other parts, statics keep whatever pivot build leaves.
            statics.build();
            statics.setCulling(false);
        }
        if (screen != null) {
            SimpleVector screenCenter = screen.getRotationPivot();

            screen.build();
            screen.setCulling(false);
            screen.setRotationPivot(screenCenter);
        }
        if (breaks != null) {
            SimpleVector breakCenter = breaks.getRotationPivot();

            breaks.build();
            breaks.setCulling(false);
            breaks.setRotationPivot(breakCenter);
        }

        // the first barrel's radius is the reference for the others' ratios
        float rayon0 = 999;
        for (Object3D o : barrels) {
            o.build();
            o.setCulling(false);
            // The radius is half the gap between the first two bounding-box values, the minimum
            // and maximum x of the mesh.
            float[] bb = o.getMesh().getBoundingBox();
            if (rayon0 == 999) {
                rayon0 = (bb[1] - bb[0]) / 2f;
                o.setUserObject(1.0f);
            } else {
                float rayon = (bb[1] - bb[0]) / 2f;
                o.setUserObject(Math.pow(rayon / rayon0, 5.0));
            }
        }
        // Parts the model does not contain are passed as null.
        r.setSeconds(seconds);
        r.setMinutes(minutes);
        r.setHours(hours);
        r.setRotor(rotor);
        r.setStatics(statics);
        r.setBreaks(breaks);
        r.setScreen(screen);
        // Barrels go in sorted order, as an empty array when the model has none.
        r.setBarrels(barrels.toArray(new Object3D[0]));
    }

    public static void initLoading(Context c, WatchRenderer r, Resources resources){
        // Skips the load when the renderer already holds a loading model, so repeated initialize
        // calls reuse it.
        if (r.getLoading() == null) {


            int modelResId = resources.getIdentifier(LOAD_RES_NAME, RAW,
                    c.getPackageName());
            InputStream is = resources.openRawResource(modelResId);
            // Only the first object of the loading model is used.
            Object3D loading = loadModel(is)[0];
            // Turns the loading model by pi (half a turn) around the Z axis.
            loading.rotateZ((float) Math.PI);
            r.setLoading(loading);
        }
    }

    /**
     * The first object of a part is returned as is; later ones are merged into the running result.
     */
    private static Object3D appendObject(Object3D base, Object3D add) {
        if (base != null) {
            return Object3D.mergeObjects(base, add);
        } else {
            return add;
        }
    }

    private static Object3D[] loadModel(InputStream is) {
        // Sets the global jPCT flag before every load so pivots come from the 3DS file; the flag
        // stays set afterwards.
        Config.useRotationPivotFrom3DS = true;
        return Loader.load3DS(is, 1f);
    }
}
