/*
 * Shows the podcast preferences defined in XML and keeps each list preference's summary equal to
 * its chosen entry. It listens for preference changes only between onResume and onPause,
 * registering on the default shared preferences and unregistering again. It sets the play-mode
 * summary on each resume, so the summary is right before any change arrives.
 */
package com.syratix.khalildidi;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat
                 implements SharedPreferences.OnSharedPreferenceChangeListener {
	
	private ListPreference playModePreference;
	
	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		
		addPreferencesFromResource(R.xml.podcast_preferences);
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
	
	@Override
	public void onResume() {
		
		super.onResume();
		
		playModePreference.setSummary(playModePreference.getEntry().toString());
		
		SharedPreferences prefs =
				android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(getActivity());
		
		if (prefs != null) {
			prefs.registerOnSharedPreferenceChangeListener(this);
		}
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		
		// findPreference gives null for keys that are not on this screen, and null is not a
		// ListPreference, so such changes are ignored.
		Preference pref = findPreference(key);
		
		if (pref instanceof ListPreference) {
			ListPreference listPref = (ListPreference) pref;
			pref.setSummary(listPref.getEntry());
		}
	}
}
