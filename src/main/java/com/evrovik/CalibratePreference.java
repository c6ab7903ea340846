/*
 * Settings entry that asks the user to confirm calibration in a dialog. Only when the positive
 * button is pressed does it store a rotor zero angle under "zeroAlpha" in the shared "com.evrovik"
 * file.
 */
package com.evrovik;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.util.AttributeSet;

import com.evrovik.gl.RotorController;

public class CalibratePreference extends Preference
{

	public CalibratePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void onClick()
	{
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which) 
			{
				calibrated();
			}
		};
		
		new AlertDialog.Builder(getContext())
		 .setTitle(R.string.calibrate_title)
		 .setMessage(R.string.calibrate_description)
		 .setPositiveButton(R.string.calibrate_ack, listener)
		 .show();
	}
	
	public void calibrated()
	{
		SharedPreferences sp = getContext().getSharedPreferences("com.evrovik", Context.MODE_PRIVATE);
		// The stored angle is the current rotor snapshot shifted by pi. Committing notifies the
		// listeners registered on this file, and that lets a running engine refresh
		// RotorController.ZERO_ALPHA.
		SharedPreferences.Editor edit = sp.edit().putFloat("zeroAlpha", (float)(RotorController.getSnapshot(this.getContext())+Math.PI));
        edit.commit();
	}

}
