/*
 * Lazily created singleton that passes each shared-preference change on to every listener in its
 * list. The settings screen registers it once, while wallpaper engines add and remove themselves
 * as they come and go.
 */
package com.evrovik;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

public class PreferenceManager implements SharedPreferences.OnSharedPreferenceChangeListener
{

	private static PreferenceManager _instance = null;
	
	public static PreferenceManager getInstance()
	{
		if(_instance == null)
			_instance = new PreferenceManager();
		return _instance;
	}
	
	
	private List<SharedPreferences.OnSharedPreferenceChangeListener> listeners = new ArrayList<SharedPreferences.OnSharedPreferenceChangeListener>();
	
	public void addListener(SharedPreferences.OnSharedPreferenceChangeListener listener){
		// Duplicates are ignored, so a listener receives each change once.
		if(!listeners.contains(listener)){listeners.add(listener);}
	}

	public void removeListener(SharedPreferences.OnSharedPreferenceChangeListener listener){
		if(listeners.contains(listener)){listeners.remove(listener);}
	}

	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Listeners run in registration order. A callback must not add or remove listeners here,
		// or the ArrayList iterator throws ConcurrentModificationException.
		for (SharedPreferences.OnSharedPreferenceChangeListener listener : listeners) {
			listener.onSharedPreferenceChanged(sharedPreferences, key);
		}
	}
}
