package com.evrovik.gl;

import android.content.Context;

import com.evrovik.position.Orientation;
import com.evrovik.position.OrientationManager;

/**
 *  dSpeed = |g|.sin(angle - alpha).smoothFactor ; speed = (speed + dSpeed.dt).frottiFactor
 */
public class RotorController {

    private static final double SMOOTH_FACTOR = 100.0;
    private static final double FROTTI_FACTOR = 0.75;

    /**
     * This is static, so all instances share one timestamp; the first update after startListening
     * only records it.
     */
    private static long lastUpdateMillis = 0;
    public static double CURRENT_ANGLE = 0;
    public static double ZERO_ALPHA = 0;

    private float speed;
    private Orientation o = new Orientation();
    private float alpha = 0;
    
    public RotorController(Context ctx) {
        o = new Orientation();
    }

    public void stopListening(){
        o.stopListening();
    }

    public void startListening(Context c){
        lastUpdateMillis = 0;
        o.startListening(c);
    }

    public float getAlpha() {
        return alpha;
    }

    public void update() {
        setDAlpha();
    }

    public static double getSnapshot(Context c) {
        Orientation oc = new Orientation();
        oc.startListening(c);
        // Waits in 10 ms steps for the first reading, if there is an accelerometer; an interrupt
        // does not end the wait.
        while (!oc.hasBeenUpdated() && OrientationManager.isSupported(c)) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                continue;
            }
        }
        double v[] = oc.getVector();
        // atan2 returns [-pi, pi], so adding pi gives an angle in [0, 2pi].
        double angle = Math.atan2(-v[0], v[1]) + Math.PI;
        oc.stopListening();
        return angle;
    }

    private synchronized void setDAlpha() {
        if (lastUpdateMillis == 0){
            lastUpdateMillis = System.currentTimeMillis();
            return;
        }
        long dt = (System.currentTimeMillis() - lastUpdateMillis);
        double v[] = o.getVector();
        // Gravity's angle, taken relative to the calibrated zero: the default 0 and a calibration
        // made upright (pi + pi) leave it as it is.
        CURRENT_ANGLE = Math.atan2(-v[0], v[1]) + Math.PI - ZERO_ALPHA;

        // Example: a magnitude of 1 and an angle difference of pi/2 give 100.
        double dSpeed = (Math.hypot(v[0], v[1]) * Math.sin(CURRENT_ANGLE - alpha)) * SMOOTH_FACTOR;

        // dt is in milliseconds, so 0.001 converts it to seconds; dt = 20 with dSpeed 100 adds 2.
        speed += dt * dSpeed * 0.001;
        // A quarter of the speed is lost on every update, whatever dt was.
        speed *= FROTTI_FACTOR;
        // Speed is treated as degrees per second and converted to radians.
        alpha += Math.toRadians(speed * dt * 0.001);
        // % keeps the sign, so alpha stays within (-2pi, 2pi).
        alpha = (float) (alpha % (2 * Math.PI));
        lastUpdateMillis = System.currentTimeMillis();

    }
}
