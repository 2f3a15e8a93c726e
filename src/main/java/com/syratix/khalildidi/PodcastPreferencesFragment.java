package com.syratix.khalildidi;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceScreen;

/**
 * Shows the preference screen and keeps list preference summaries matched to their current values.
 */
public class PodcastPreferencesFragment extends PreferenceFragmentCompat
                 implements SharedPreferences.OnSharedPreferenceChangeListener {
	
	private static final int MSG_BIND_PREFERENCES = 1;
	
	private ListPreference playModePreference;
	
	@Override
	public final void a() {
		
		if (a == null) {
			throw new RuntimeException("This should be called after super.onCreate.");
		}
		
		PreferenceScreen screen =
				a.a(d_3, getPreferenceScreen());
		boolean result = false;
		android.support.v7.preference.PreferenceManager manager = a;
		
		PreferenceScreen oldScreen = manager.c;
		if (screen != oldScreen) {
			if (oldScreen != null) {
				oldScreen.l();
			}
			manager.c = screen;
			result = true;
		}
		
		if (result && screen != null) {
			b = true;
			if (c &&
					!e.hasMessages(MSG_BIND_PREFERENCES))
			{
				// Sent only when none with this code is pending, so repeated calls send a single
				// message.
				e.obtainMessage(MSG_BIND_PREFERENCES).sendToTarget();
			}
		}
		// This is the same key that PodcastPreferences.getDefaultPlayMode reads. The entry must be
		// a ListPreference for this cast, and onResume uses it without a null check.
		playModePreference = (ListPreference) getPreferenceScreen().findPreference("DEFAULT_PLAY_MODE");
	}
	
	@Override
	public void onPause() {
		
		super.onPause();
		
		SharedPreferences prefs =
				android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(getActivity());
		
		if (prefs != null) {
			prefs.unregisterOnSharedPreferenceChangeListener(this);
		}
	}
	
	/**
	 * The listener lives only between onResume and onPause, so changes made while the screen is
	 * hidden are not handled here.
	 */
	@Override
	public void onResume() {
		
		super.onResume();
		
		playModePreference.a((CharSequence) playModePreference.f().toString());
		
		SharedPreferences prefs =
				android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(getActivity());
		
		if (prefs != null) {
			prefs.registerOnSharedPreferenceChangeListener(this);
		}
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		
		// Keys not on this screen give null, which fails the instanceof test and is ignored.
		Preference pref = findPreference(key);
		
		if (pref instanceof ListPreference) {
			ListPreference listPref = (ListPreference) pref;
			pref.a(listPref.f());
		}
	}
}
