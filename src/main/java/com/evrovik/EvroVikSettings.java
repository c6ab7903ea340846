package com.evrovik;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;

public class EvroVikSettings extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener 
{
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
	}
	
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// Must run before loading the XML so the screen reads and writes the same "com.evrovik"
		// file that the service and custom preferences use.
		getPreferenceManager().setSharedPreferencesName("com.evrovik");
		doAddPreference();
		// Registers the shared dispatcher so edits made here reach running wallpaper engines.
		this.getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(PreferenceManager.getInstance());
	}

	public void doAddPreference()
	{
		addPreferencesFromResource(R.xml.swisswatchsettings);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onDestroy() {
		this.getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(PreferenceManager.getInstance());
		super.onDestroy();
	}
}
