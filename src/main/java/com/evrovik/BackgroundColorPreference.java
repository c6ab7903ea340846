/*
 * Settings entry that opens a color picker showing the stored background color. When a color is
 * picked, it puts the red, green and blue parts into WatchRenderer's static fields and saves the
 * whole color under "bckColor".
 */
package com.evrovik;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.Preference;
import android.util.AttributeSet;

import com.evrovik.gl.WatchRenderer;

public class BackgroundColorPreference extends Preference implements ColorPickerDialog.OnColorChangedListener
{

	public BackgroundColorPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void onClick()
	{
		SharedPreferences sp = this.getContext().getSharedPreferences("com.evrovik", Context.MODE_PRIVATE);
		
		// Until the wallpaper service has written its default, a missing "bckColor" reads as 0.
		ColorPickerDialog colorD =  new ColorPickerDialog(getContext(), this, "bckColor", sp.getInt("bckColor", 0), 0);
		colorD.show();
	}

	@Override
	public void colorChanged(String key, int color) 
	{
		// The renderer picks up the new channels at once, without waiting for a preference
		// callback; the alpha byte is dropped.
		WatchRenderer.BCK_R = Color.red(color);
		WatchRenderer.BCK_G = Color.green(color);
		WatchRenderer.BCK_B = Color.blue(color);

		SharedPreferences sp = this.getContext().getSharedPreferences("com.evrovik", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = sp.edit().putInt("bckColor", color);
        edit.commit();
	}
}
