/*
 * Drives a live-wallpaper renderer for a 3D watch built on jPCT. The constructor creates the World
 * and starts the orientation and rotor listeners. It then calls WatchInitializer.initialize with
 * this renderer; each part setter adds its non-null part to the world and keeps it for posing on
 * every frame. onSurfaceChanged must run before drawing, because it creates the FrameBuffer,
 * camera setup and lights. While CAN_DRAW is false, a frame shows only the loading object;
 * otherwise it poses the parts from the clock, rotor angle, V_OFFSET and CAMERA_ZOOM, then
 * renders.
 */
package com.evrovik.gl;

import android.content.Context;
import android.util.Log;

import com.evrovik.position.Orientation;
import com.threed.jpct.Camera;
import com.threed.jpct.FrameBuffer;
import com.threed.jpct.Light;
import com.threed.jpct.Loader;
import com.threed.jpct.Object3D;
import com.threed.jpct.RGBColor;
import com.threed.jpct.SimpleVector;
import com.threed.jpct.TextureManager;
import com.threed.jpct.World;
import com.threed.jpct.util.MemoryHelper;

import java.util.Calendar;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class WatchRenderer implements GLWallpaperService.Renderer {
	/**
	 * False selects the loading branch in onDrawFrame; the constructor and dispose both reset it.
	 */
	public static boolean CAN_DRAW = false;
	public static volatile boolean DISPLAY_ROTOR = true;
	public static volatile boolean DISPLAY_MECHANISM = true;
	public static volatile int GRAPHICS_QUALITY = GL10.GL_NICEST;
	public static float V_OFFSET = 0;
	public static float CAMERA_ZOOM = 0;
	public static int BCK_R = 0, BCK_G = 0, BCK_B = 0;
	
	/**
	 * Pi/6 (30 degrees per hour on a 12-hour dial); the next constant is pi/30 (6 degrees per
	 * minute or second).
	 */
	private static final float HOURS_ANGLE_RAD = 0.523598776f;
	private static final float MINUTES_ANGLE_RAD = 0.10471976f;
	private static float cameraAngle = 0f;
	private static long lastUpdateMillis = 0;
	private static float lastCameraAngle = 0;
	private static float lastCleanupMillis = 0;	
	/**
	 * Second-hand angle written by drawAiguilles and read by drawBarrels and drawBrk. Those run
	 * earlier in onDrawFrame, so they see the previous frame's value.
	 */
	private static float secAlphaTot = 0;
	private static float lastSecAlpha = 0;
	/**
	 * Sign that drawBrk flips each time the second angle changes.
	 */
	private static int lastCoeff = -1;
	private static Orientation orientation;
	private static RotorController rotorController;
	
	private FrameBuffer fb;
	public World world;
	public Light sun;
	private Object3D myScreen;
	private Object3D myLoading;
	private Object3D mySeconds;
	private Object3D myMinutes;
	private Object3D myHours;
	private Object3D myBreaks;
	private Object3D myStatics;
	private Object3D myRotors;
	private Object3D[] myBarrels;
	
	public FrameBuffer getFrameBuffer(){
		return fb;
	}
	public synchronized void setSeconds(Object3D part){
		if(part != null){
			world.addObject(part);
		}
		mySeconds = part;
	}	
	public synchronized void setMinutes(Object3D part){
		if(part != null){
			world.addObject(part);
		}
		myMinutes = part;
	}
	public synchronized void setHours(Object3D part){
		if(part != null){
			world.addObject(part);
		}
		myHours = part;
	}	
	public synchronized void setRotor(Object3D part){
		if(part != null){
			world.addObject(part);
		}
		myRotors = part;
	}
	public synchronized void setStatics(Object3D part){
		if(part != null){
			world.addObject(part);
		}
		myStatics = part;
	}	
	public synchronized void setBreaks(Object3D part){
		if(part != null){
			world.addObject(part);
		}
		myBreaks = part;
	}	
	public synchronized void setScreen(Object3D part){
		if(part != null){
			world.addObject(part);
		}
		myScreen = part;
	}
	/**
	 * Takes effect only while the slot is empty, so later calls cannot add a second loading object
	 * to the world.
	 */
	public synchronized void setLoading(Object3D part){
		if(myLoading == null){
			this.myLoading = part;
			world.addObject(this.myLoading);			
		}
	}
	public synchronized Object3D getLoading(){
		return this.myLoading;
	}
	public synchronized void setBarrels(Object3D[] parts){
		if(parts != null){
			for(Object3D p : parts){
				world.addObject(p);
			}
		}
		myBarrels = parts;
	}
	
	/**
	 * The World must exist before WatchInitializer.initialize runs, because the part setters add
	 * objects to it.
	 */
	public WatchRenderer(Context c) {
		CAN_DRAW = false;
		ctx = c;			
		orientation = new Orientation();
		orientation.startListening(c);
		world = new World();
		world.setAmbientLight(160, 160, 160);
		world.setClippingPlanes(0.01f, 100f);
		rotorController = new RotorController(c);
		TextureManager.getInstance().flush();
		WatchInitializer.initialize(ctx, this);
		MemoryHelper.compact();
		Loader.clearCache();
		rotorController.startListening(ctx);
	}
	/**
	 * Expects fb to have been created by onSurfaceChanged.
	 */
	public void dispose(){
		CAN_DRAW = false;
		orientation.stopListening();
		rotorController.stopListening();
		world.dispose();
		fb.dispose();
		world = null;
	}
	public float getCameraAngle() {
		return cameraAngle;
	}

	/**
	 * With V_OFFSET 0 and angle 1 the camera sits at (0.5, 0.35, 2.5); at angle -1 it sits at
	 * (-0.5, -0.35, 2.5). With a positive offset, y stays at or below zero whatever the sign. The
	 * look-at depth is 0.4*|angle|*CAMERA_ZOOM.
	 */
	public void setCameraAngle(float cAngle) {
		cameraAngle = cAngle;
		if(world != null){
			if(V_OFFSET == 0){
				world.getCamera().setPosition(new SimpleVector(0.5*cameraAngle, 0.35*cameraAngle, 3f-0.5*Math.abs(cameraAngle)));	
			}else if(V_OFFSET > 0){
				world.getCamera().setPosition(new SimpleVector(0.5*cameraAngle, -0.35*Math.abs(cameraAngle), 3f-0.6*Math.abs(cameraAngle)));				
			}else if(V_OFFSET < 0){
				world.getCamera().setPosition(new SimpleVector(0.5*cameraAngle, 0.35*Math.abs(cameraAngle), 3f-0.6*Math.abs(cameraAngle)));				
			}
			world.getCamera().lookAt(new SimpleVector(0, 0, 0.4*Math.abs(cameraAngle)*CAMERA_ZOOM));
		}
	}
	
	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
	}

	/**
	 * Runs on every size change: it replaces the buffer, resets the camera to z=3 with a 40-degree
	 * FOV, and swaps all lights for three fixed ones.
	 */
	@Override
	public void onSurfaceChanged(GL10 gl, int w, int h) {
		if (fb != null) {
			fb.dispose();
		}
		fb = new FrameBuffer(gl, w, h);
		Camera cam = world.getCamera();
		cam.setPosition(new SimpleVector(0, 0, 3f));
		cam.setFOV(cam.convertDEGAngleIntoFOV(40f));
		cam.lookAt(SimpleVector.ORIGIN);
		world.removeAllLights();
		Light sun1 = new Light(world);
		sun1.setIntensity(220f, 220f, 220f);
		sun1.setPosition(new SimpleVector(0f,1f,1f));
		Light sun2 = new Light(world);
		sun2.setIntensity(220f, 220f, 220f);
		sun2.setPosition(new SimpleVector(1f,0f,2f));
		Light sun3 = new Light(world);
		sun3.setIntensity(50f, 50f, 50f);
		sun3.setPosition(new SimpleVector(0.1,0,-2));
		MemoryHelper.compact();
	}
	/**
	 * Re-adds the loading object after removing everything, so the wait branch of onDrawFrame
	 * still has something to show.
	 */
	public void clearWorld(){
		
		world.removeAllObjects();
		if(mySeconds != null){
			mySeconds.clearObject();
		}
		if(myHours != null){
			myHours.clearObject();
		}
		if(myBreaks != null){
			myBreaks.clearObject();
		}
		if(myStatics != null){
			myStatics.clearObject();
		}
		if(myRotors != null){
			myRotors.clearObject();
		}
		if(myBarrels != null){
			for(Object3D barrel : myBarrels){
				barrel.clearObject();
			}
		}
		if(myLoading != null){
			world.addObject(myLoading);
		}
		
	}
	public void setRotorVisibility(){
		if(myRotors != null){
			myRotors.setVisibility(DISPLAY_ROTOR);
		}
	}
	public void setMechanismVisibility(){
		if(myBreaks != null){
			myBreaks.setVisibility(DISPLAY_MECHANISM);
		}
		if(myStatics != null){
			myStatics.setVisibility(DISPLAY_MECHANISM);
		}
		if(myBarrels != null){
			for(Object3D barrels : myBarrels){
				barrels.setVisibility(DISPLAY_MECHANISM);
			}		
		}
	}
	
	/**
	 * The perspective hint is set before the CAN_DRAW check, so it applies in both branches.
	 */
	public void onDrawFrame(GL10 gl) {
		gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GRAPHICS_QUALITY);
		limitFrameRate();
		if(CAN_DRAW){
			try{
				if(this.myLoading != null){
					this.myLoading.setVisibility(false);
				}
				setRotorVisibility();
				setMechanismVisibility();
				// Hidden parts are not posed, which skips their per-frame transform work.
				if(DISPLAY_ROTOR){
					drawRotor();
				}
				if(DISPLAY_MECHANISM){
					drawBarrels();
					drawBrk();	
					drawStatic();
				}
				
				drawScreen();
				drawAiguilles();
				// Posing happens before clear and render, so this frame already shows the new
				// positions.
				fb.clear(new RGBColor(BCK_R, BCK_G, BCK_B));
				world.renderScene(fb);
				world.draw(fb);
				fb.display();	
			}catch(Exception e){
				// A failing frame is only logged and skipped; the next call tries again.
				Log.w("onDrawFrame", e.getMessage()==null?"":e.getMessage());
			}
		}else{
			try{
				if(this.myLoading != null){
					this.myLoading.setVisibility(true);
				}
				fb.clear(new RGBColor(BCK_R, BCK_G, BCK_B));				
				world.renderScene(fb);	
				world.draw(fb);
				fb.display();				
			}catch (Exception e){
				Log.w("onDrawWait", e.getMessage()==null?"":e.getMessage());
			}
		}

	}
	// Throttles the frame rate while the camera is still: shorter frames with the rotor shown, longer without.
	private void limitFrameRate(){
		long currentTime = System.currentTimeMillis();
		if(currentTime - lastCleanupMillis > 10000){
			lastCleanupMillis = currentTime;
		}
		// Sleeps only when under 30 ms have passed and the camera has not moved. With 10 ms
		// elapsed it sleeps 20 ms when the rotor is shown and 50 ms when it is hidden. If the
		// camera moved, it records the new angle and does not sleep.
		if(currentTime - lastUpdateMillis < 30){
			if(cameraAngle == lastCameraAngle){
				try {
					Thread.sleep(DISPLAY_ROTOR?(30 - (currentTime - lastUpdateMillis)):(60 - (currentTime - lastUpdateMillis)));
				} catch (InterruptedException e) {}
				finally{
				lastUpdateMillis = currentTime;
				}
			}else{
				lastCameraAngle = cameraAngle;
			}
		}
		// Taken after any sleep, so the next frame measures from the end of this one.
		lastUpdateMillis = System.currentTimeMillis();
	}
	/**
	 * Builds each hand's angle from the one below it, so the hands move continuously rather than
	 * jumping.
	 */
	private synchronized void drawAiguilles(){
		float second = Calendar.getInstance().get(Calendar.SECOND);
		// At 15 s 400 ms, alpha is 15.375, giving 15.375*pi/30 radians: the second hand steps
		// eight times per second.
		final float alpha = second + getCorrectDsec();
		secAlphaTot = alpha * MINUTES_ANGLE_RAD;
		if(mySeconds != null){
			mySeconds.clearRotation();
			mySeconds.clearTranslation();
			mySeconds.rotateZ(secAlphaTot);
			// Every part gets the same translation, keeping the whole movement aligned as V_OFFSET
			// and CAMERA_ZOOM change.
			mySeconds.translate(0,V_OFFSET*(1 - CAMERA_ZOOM),CAMERA_ZOOM);
		}
		float minute = Calendar.getInstance().get(Calendar.MINUTE);
		// Adds only whole seconds, without the eighth-second fraction.
		minute += second/60f;
		final float alphaMinute = minute*MINUTES_ANGLE_RAD;
		if(myMinutes != null){
			myMinutes.clearRotation();
			myMinutes.clearTranslation();
			myMinutes.rotateZ(alphaMinute);
			myMinutes.translate(0,V_OFFSET*(1 - CAMERA_ZOOM),CAMERA_ZOOM);
		}
		// Calendar.HOUR runs 0 to 11. At 3:30 the hour value is 3.5, giving 3.5*pi/6, which is 105
		// degrees.
		float hour = Calendar.getInstance().get(Calendar.HOUR);
		hour += minute/60f;
		final float alphaHour = hour*HOURS_ANGLE_RAD;
		if(myHours != null){
			myHours.clearRotation();
			myHours.clearTranslation();
			myHours.rotateZ(alphaHour);
			myHours.translate(0,V_OFFSET*(1 - CAMERA_ZOOM),CAMERA_ZOOM);
		}
	}
	private float getCorrectDsec(){
		final long ms = System.currentTimeMillis() % 1000;	
		return getCorrectDsecBeat8(ms);
	}
	/**
	 * Floors the milliseconds to eighths; for example, 400 gives 0.375.
	 */
	private float getCorrectDsecBeat8(long ms){
		return ms < 125 ? 0 : ms < 250 ? 0.125f : ms < 375 ? 0.25f : ms < 500 ? 0.375f : ms < 625 ? 0.5f : ms < 750 ? 0.625f : ms < 875 ? 0.75f : 0.875f;
	}
	/**
	 * Quarter-second variant; for example, 600 gives 0.5.
	 */
	private float getCorrectDsecBeat4(long ms){
		return ms < 250 ? 0 : ms < 500 ? 0.25f : ms < 750 ? 0.5f : 0.75f;
	}

	/**
	 * The controller is updated before its angle is read.
	 */
	private void drawRotor(){
		if(myRotors != null){
			rotorController.update();
			myRotors.clearRotation();
			myRotors.clearTranslation();
			myRotors.rotateZ(rotorController.getAlpha());
			myRotors.translate(0,V_OFFSET*(1 - CAMERA_ZOOM),CAMERA_ZOOM);
		}
	}
	/**
	 * Even-indexed barrels turn with the second angle and odd ones against it, each divided by its
	 * divisor. With an angle of 1.0 and a divisor of 4, the second barrel turns -0.25.
	 */
	private void drawBarrels(){
		if(myBarrels != null){
			int cpt = 0;
			for(Object3D barrel : myBarrels){
	    		barrel.clearRotation();
	    		barrel.clearTranslation();	    		
	    		final float diMult;
				if(WatchInitializer.CURRENT_WATCH_TYPE.equals(WatchInitializer.PATEK_WATCH_TYPE)){
					diMult = 1;
				}else{
					// For every other watch type, each barrel's user object must hold a number
					// string.
					diMult = Float.parseFloat(barrel.getUserObject().toString());
				}
	    		barrel.rotateZ((float)((Math.pow(-1f, cpt++)*secAlphaTot)/(diMult)));
				barrel.translate(0,V_OFFSET*(1 - CAMERA_ZOOM),CAMERA_ZOOM);
			}			
		}
	}

	/**
	 * On a frame where the second angle changed, the part sits at 0 and lastCoeff flips. On the
	 * frames between ticks it rotates by lastCoeff*BreakController.getCoeff(). From lastCoeff -1,
	 * a tick gives 0, then +getCoeff until the next tick.
	 */
	private void drawBrk(){
		if(myBreaks != null){
			myBreaks.clearTranslation();
			myBreaks.clearRotation();
			int coeff = lastCoeff; 
			if(lastSecAlpha != secAlphaTot){				
				lastCoeff *= -1;
				coeff = 0;
			}			
			lastSecAlpha = secAlphaTot;
			myBreaks.rotateZ(coeff * BreakController.getCoeff());      
			myBreaks.translate(0,V_OFFSET*(1 - CAMERA_ZOOM),CAMERA_ZOOM);
		}
	}
	/**
	 * Static parts are only translated and never rotated.
	 */
	private void drawStatic(){
		if(myStatics != null){
			myStatics.clearTranslation();
			myStatics.translate(0,V_OFFSET*(1 - CAMERA_ZOOM),CAMERA_ZOOM);
		}
	}	
	private void drawScreen(){
		if(myScreen != null){
			myScreen.clearTranslation();
			myScreen.translate(0,V_OFFSET*(1 - CAMERA_ZOOM),CAMERA_ZOOM);
		}
	}
	/**
	 * Set by the constructor and used by it for initialization and the rotor listener.
	 */
	private static Context ctx;

	
}
