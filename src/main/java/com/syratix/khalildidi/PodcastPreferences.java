/*
 * Hosts the podcast settings screen. It inflates a layout, puts the preference fragment in its
 * content container, and sets up a toolbar whose up arrow closes the activity. A static helper
 * reads the default play mode that the fragment edits, falling back to STREAM.
 */
package com.syratix.khalildidi;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {
	
	protected Toolbar toolbar;
	
	/**
	 * Reads DEFAULT_PLAY_MODE from the default shared preferences, the store the fragment edits,
	 * and returns STREAM when it is unset. A stored string that is not a PlayerType name makes
	 * valueOf throw IllegalArgumentException.
	 */
	public static PlayerType getDefaultPlayMode(Context context) {
		
		PlayerType mode = PlayerType.STREAM;
		SharedPreferences prefs =
				android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(context);
		
		if (prefs != null) {
			
			mode = PlayerType.valueOf(
					prefs.getString("DEFAULT_PLAY_MODE", PlayerType.STREAM.name()));
		}
		return mode;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.podcast_preferences_layout);
		
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.podcast_pref_content, new PodcastPreferencesFragment())
				.commit();
		
		toolbar = findViewById(R.id.toolbar);
		if (toolbar != null) {
			setSupportActionBar(toolbar);
		}
		
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayShowHomeEnabled(false);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
			actionBar.setTitle(R.string.options_menu_preferences);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		
		// Up closes the screen rather than opening a parent, and the item is still passed to
		// super.
		if (id == android.R.id.home) {
			finish();
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onResume() {
		
		super.onResume();
	}
	
	@Override
	public void onStart() {
		
		super.onStart();
	}
	
	@Override
	public void onStop() {
		
		super.onStop();
		ActivityHelper.onActivityStopped(this);
	}
}
