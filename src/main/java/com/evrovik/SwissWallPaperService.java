/*
 * Live wallpaper service that loads display settings from the "com.evrovik" preferences into
 * static fields of WatchRenderer and RotorController, first writing a default for any missing key.
 * onCreate seeds those fields, and each engine it creates builds a WatchRenderer and renders
 * continuously. Each engine also joins the PreferenceManager listener list, so later edits from
 * the settings screen update the same fields while the wallpaper runs. Horizontal home-screen
 * scrolling becomes a camera angle, and a change of watch type reloads the watch on a background
 * thread.
 */
package com.evrovik;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.opengl.GLSurfaceView;
import android.util.Log;

import javax.microedition.khronos.opengles.GL11;

import com.evrovik.gl.GLWallpaperService;
import com.evrovik.gl.RotorController;
import com.evrovik.gl.WatchInitializer;
import com.evrovik.gl.WatchRenderer;

public class SwissWallPaperService extends GLWallpaperService
{
	/**
	 * Holds the most recently created engine; each onCreateEngine call replaces it.
	 */
	private SampleEngine engine;
	
	public SampleEngine getEngine()
	{
		return this.engine;
	}
	
	@Override
	public GLWallpaperService.GLEngine onCreateEngine() 
	{
		engine = new SampleEngine(this);
		return engine;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// The service is created before it is asked for any engine, so the first renderer starts
		// from stored values.
		checkSharedPrefs();
	}

	private void checkSharedPrefs()
	{
		SharedPreferences sharedPrefs = this.getSharedPreferences("com.evrovik", Context.MODE_PRIVATE);
		
		// A stored value is copied into the renderer. A missing key is saved as true, and the
		// renderer field then keeps its own initial value.
		if(sharedPrefs.contains("displayRotor"))
		{
			WatchRenderer.DISPLAY_ROTOR = sharedPrefs.getBoolean("displayRotor", true);
		}
		else
		{
			SharedPreferences.Editor edit = sharedPrefs.edit().putBoolean("displayRotor", true);
	        edit.commit();
		}
		
		if(sharedPrefs.contains("displayMeca"))
		{
			WatchRenderer.DISPLAY_MECHANISM = sharedPrefs.getBoolean("displayMeca", true);
		}
		else
		{
			SharedPreferences.Editor edit = sharedPrefs.edit().putBoolean("displayMeca", true);
	        edit.commit();
		}

		if(!sharedPrefs.contains("vPosition"))
		{
			SharedPreferences.Editor edit = sharedPrefs.edit().putString("vPosition", "m");
	        edit.commit();
		}
		
		// Position and zoom are applied on every start, whether the value was already stored or
		// was just written as "m".
		this.setVPosFromPrefs(sharedPrefs);
		
		if(!sharedPrefs.contains("cameraZoom"))
		{
			SharedPreferences.Editor edit = sharedPrefs.edit().putString("cameraZoom", "m");
	        edit.commit();
		}
		
		this.setZoomFromPrefs(sharedPrefs);
		
		if(!sharedPrefs.contains("bckColor"))
		{
			SharedPreferences.Editor edit = sharedPrefs.edit().putInt("bckColor", Color.DKGRAY);
	        edit.commit();
		}
		int color = sharedPrefs.getInt("bckColor", Color.DKGRAY);
		
		if(!sharedPrefs.contains("zeroAlpha"))
		{
			SharedPreferences.Editor edit = sharedPrefs.edit().putFloat("zeroAlpha", 0f);
	        edit.commit();
		}
		// Both are read after their defaults are written, so on a first run they are 0 and dark
		// gray.
		RotorController.ZERO_ALPHA = sharedPrefs.getFloat("zeroAlpha", 0f);
		WatchRenderer.BCK_R = Color.red(color);
		WatchRenderer.BCK_G = Color.green(color);
		WatchRenderer.BCK_B = Color.blue(color);

		// Only the default key is written here; this method does not load the watch itself.
		if(!sharedPrefs.contains("watchType"))
		{
			SharedPreferences.Editor edit = sharedPrefs.edit().putString("watchType", WatchInitializer.INDICATOR_WATCH_TYPE);
	        edit.commit();
		}
	}
	
	/**
	 * Maps "t", "m" and "b" to -0.5, 0 and 0.5. Any other string leaves V_OFFSET unchanged.
	 */
	private void setVPosFromPrefs(SharedPreferences sharedPrefs)
	{
		String vOffset =  sharedPrefs.getString("vPosition", "m");
		
		if(vOffset.equals("t"))
		{
			WatchRenderer.V_OFFSET = -0.5f;
		}
		if(vOffset.equals("m"))
		{
			WatchRenderer.V_OFFSET = 0.0f;
		}
		if(vOffset.equals("b"))
		{
			WatchRenderer.V_OFFSET = 0.5f;
		}
	}
	
	/**
	 * Maps "c", "m" and "f" to 0, -0.7 and -1.4. Unknown values leave CAMERA_ZOOM as it was.
	 */
	private void setZoomFromPrefs(SharedPreferences sharedPrefs)
	{
		String zoom =  sharedPrefs.getString("cameraZoom", "m");
		
		if(zoom.equals("c"))
		{
			WatchRenderer.CAMERA_ZOOM = 0f;
		}
		if(zoom.equals("m"))
		{
			WatchRenderer.CAMERA_ZOOM = -0.7f;
		}
		if(zoom.equals("f"))
		{
			WatchRenderer.CAMERA_ZOOM = -1.4f;
		}
	}
	
	
	public class SampleEngine extends GLEngine implements SharedPreferences.OnSharedPreferenceChangeListener
	{
        private WatchRenderer _renderer;
        private GLWallpaperService context;
        
        SampleEngine(GLWallpaperService context) 
        {
            super();
            this.context = context;
            this._renderer = new WatchRenderer(context);
            setRenderer(_renderer);
            setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
            // This registration is what lets the engine hear settings changes. onDestroy removes
            // it; otherwise the singleton would keep the engine reachable and keep calling it.
            PreferenceManager.getInstance().addListener(this);
        }

        @Override
        public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep, int xPixelOffset, int yPixelOffset) 
        {
        	if (this.isPreview()) 
        	{
        		// The preview faces the watch head-on, whatever the offset.
        		_renderer.setCameraAngle(0.0f);
        	}
        	else
        	{
        		// xOffset runs from 0 to 1 across home screens, so the angle spans 3.5 down to
        		// -3.5. For example, xOffset 0.75 gives (0.75 - 0.5) * -7 = -1.75.
        		_renderer.setCameraAngle((xOffset - 0.5f) * -7);
        	}
        }
        
		@Override
		public void onDestroy() 
		{
			super.onDestroy();
			PreferenceManager.getInstance().removeListener(this);
		}
		
		/**
		 * Each key updates only its own static field. Keys not matched here, such as "bckColor",
		 * are skipped, because BackgroundColorPreference sets those fields directly.
		 */
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, final String key) 
		{
			if(key.equals("displayRotor"))
			{
				Log.d("SERVICE", "rotor changed");
				WatchRenderer.DISPLAY_ROTOR = sharedPreferences.getBoolean(key, true);
			}
			else
			if(key.equals("displayMeca"))
			{
				WatchRenderer.DISPLAY_MECHANISM = sharedPreferences.getBoolean(key, true);
			} 
			else
				if(key.equals("cameraZoom"))
				{
					setZoomFromPrefs(sharedPreferences);
				}
				else
					if(key.equals("vPosition"))
					{
						setVPosFromPrefs(sharedPreferences);
					}
					else if(key.equals("graphicsQuality"))
					{
						// Maps "b", "m" and "a" to the GL hints NICEST, FASTEST and DONT_CARE; any
						// other value keeps the current setting.
						String value = sharedPreferences.getString(key, "b");
						if(value.equals("b"))
						{
							WatchRenderer.GRAPHICS_QUALITY = GL11.GL_NICEST;
						}
						
						if(value.equals("m"))
						{
							WatchRenderer.GRAPHICS_QUALITY = GL11.GL_FASTEST;
						}
						
						if(value.equals("a"))
						{
							WatchRenderer.GRAPHICS_QUALITY = GL11.GL_DONT_CARE;
						}
					}
					else if(key.equals("watchType"))
					{
						// Loading runs off the calling thread. If it throws, the message is logged
						// and the whole service stops itself.
						new Thread(){
							public void run() {
									try
									{
										WatchInitializer.initialize(context, _renderer);
									}
									catch(Exception e)
									{
										// A null exception message is logged as an empty string.
										Log.e("ChangePref", e.getMessage() == null ? "" : e.getMessage() );
										SwissWallPaperService.this.stopSelf();
									}
							};
						}.start();
					}
					else if(key.equals("zeroAlpha"))
					{
						RotorController.ZERO_ALPHA = sharedPreferences.getFloat(key, 0f);
					}
		}
		
	}
}
