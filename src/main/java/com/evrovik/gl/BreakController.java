/*
 * Returns a coefficient chosen by watch type: pi/10 (about 0.314) for the luminor type, otherwise
 * 0.1.
 */
package com.evrovik.gl;

public class BreakController {

    private static float piOn10 = (float) (Math.PI / 10);

    public static float getCoeff(){
        if (WatchInitializer.LUMINOR_WATCH_TYPE.equals(WatchInitializer.CURRENT_WATCH_TYPE)){
            return piOn10;
        }else{
            return 0.1f;
        }
    }
}
