/*
 * Runs playlist jobs one at a time on the IntentService worker thread: it loads a saved playlist
 * file, expands the current playlist with tracks from string-array resources, and saves a playlist
 * back to a file. Each job records its progress as a PlaylistStatus, held both in a field and in
 * private SharedPreferences, so the static query methods can read it from any component. Results
 * go out as local broadcasts. The static currentPlaylist links the jobs: a successful load or
 * expand sets it, and both expand and save read it, so a load must succeed before either. Cancel
 * requests skip the queue in onStartCommand and mark the file or builder that is in flight.
 */
package com.syratix.khalildidi;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast13720_PlaylistManager extends IntentService {
	
	private static final String EXTRA_PREFIX =
			"com.syratix.khalildidi.PlaylistManager.extra.";
	
	/**
	 * getActionPrefix is a static method, so these static initialisers can call it whatever the
	 * declaration order.
	 */
	static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	
	/**
	 * Only onStartCommand acts on this action, so it can take effect while another job is still
	 * running on the worker thread.
	 */
	static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	
	/**
	 * Every failure path sends this broadcast with EXTRA_STATUS set to the status name, plus the
	 * filename or playlist id when known.
	 */
	public static final String BROADCAST_ERROR =
			getActionPrefix() + "broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED =
			getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
			getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED =
			getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED =
			getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	
	static final String EXTRA_FILENAME =
			EXTRA_PREFIX + "FILENAME";
	static final String EXTRA_FILES_RES_ID =
			EXTRA_PREFIX + "FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID =
			EXTRA_PREFIX + "TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID =
			EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID =
			EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	/**
	 * Read only by ACTION_LOAD; zero or a negative value turns the age check off, and a missing
	 * extra means one day.
	 */
	static final String EXTRA_MAX_AGE_MILLISECS =
			EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	static final String EXTRA_SAVE_AFTER_EXPANDING =
			EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	static final String EXTRA_PLAYLIST_ID =
			EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_STATUS =
			EXTRA_PREFIX + "STATUS";
	
	/**
	 * The last status is stored here under the STATUS key, so the static is... queries work
	 * without a service instance.
	 */
	private static final String PREFERENCES =
			"com.syratix.khalildidi.Podcast13720.PlaylistManager";
	private static final String STATUS = "STATUS";
	
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	/**
	 * Static, so it outlives a single intent or service instance within the process.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * writes these on the worker thread. They are not cleared between jobs, so a cancelled builder
	 * left by an earlier expand also marks a later load as cancelled.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by ACTION_CANCEL and never reset, so every later load or expand handled by this
	 * instance reports a cancel.
	 */
	private volatile boolean cancelled;
	
	public Podcast13720_PlaylistManager() {
		
		super(Podcast13720_PlaylistManager.class.getSimpleName());
	}
	
	static Intent createLoadIntent(Context context, String assetFilename) {
		
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Podcast13720_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, assetFilename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
		// accepted.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		
		return intent;
	}
	
	/**
	 * Returns null when the load is cancelled, fails, is stale, is missing or throws. The status
	 * is set for the last four cases; a cancel leaves it at LOADING.
	 */
	private Playlist loadPlaylist(String assetFilename, long savedMaxAgeMillisecs) {
		
		Playlist playlist = null;
		
		// Held in the field so a cancel arriving on the main thread can mark it CANCELLED while
		// load runs.
		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile == null) {
			return null;
		}
		
		try {
			// Taken before load, so the time spent reading the file does not count toward its age.
			long now = System.currentTimeMillis();
			
			playlistFile.load(this, assetFilename);
			// Cancel and failure both return null here; onHandleIntent tells them apart by
			// checking isCancelled again.
			if (playlistFile.isCancelled() ||
					playlistFile.state == Playlist.PlaylistFile.FileState.FAILED)
			{
				if (!playlistFile.isCancelled()) setStatus(PlaylistStatus.ERROR_LOADING);
				return playlist;
			}
			
			long filetime = playlistFile.timestamp;
			// Example: with the default max age of 86,400,000 ms and a file timestamp 90,000,000
			// ms before now, diff exceeds the limit and the file is STALE. A timestamp later than
			// now gives a negative diff and is STALE too.
			if (savedMaxAgeMillisecs > 0) {
				long diff = now - filetime;
				if (diff < 0 || diff > savedMaxAgeMillisecs) {
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
			}
			
			playlist = new Playlist(playlistFile, this);
			setStatus(PlaylistStatus.FRESH);
			
			// The audio service hears of the playlist before onHandleIntent makes it
			// currentPlaylist and broadcasts it.
			AudioService.onPlaylistLoaded(playlist);
			
		} catch (FileNotFoundException e) {
			
			// This catch has to come before the IOException one because FileNotFoundException is
			// its subclass; a missing file is reported as NOT_FOUND rather than as a load error.
			setStatus(PlaylistStatus.NOT_FOUND);
			
		} catch (IOException e) {
			
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return playlist;
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored yet. A stored string that is not a
	 * PlaylistStatus name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs =
				context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(
					STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	public static String getActionPrefix() {
		
		return "com.syratix.khalildidi.Podcast13720.PlaylistManager.";
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Every failure path ends in ERROR_SAVING plus an error broadcast; success ends in SAVED plus
	 * BROADCAST_PLAYLIST_SAVED.
	 */
	private void savePlaylist(Playlist playlist, String assetFilename) {
		
		if (playlist == null
				|| assetFilename == null
				|| "".equals(assetFilename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(assetFilename, null);
			return;
		}
		
		// While the status is SAVING, onDestroy leaves the file alone instead of cancelling it.
		setStatus(PlaylistStatus.SAVING);
		
		playlistFile = new Playlist.PlaylistFile(playlist);
		if (playlistFile == null) {
			return;
		}
		
		try {
			playlistFile.save(this, assetFilename);
			setStatus(PlaylistStatus.SAVED);
			
			broadcastPlaylistSaved(assetFilename);
			return;
			
		} catch (IOException e) {
			
			e.printStackTrace();
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(assetFilename, null);
	}
	
	/**
	 * commit writes synchronously, so a readStatus call from another component sees the new value
	 * as soon as this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		
		status = newStatus;
		
		storeStatus(STATUS, newStatus);
	}
	
	private void broadcastPlaylistSaved(String assetFilename) {
		
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, assetFilename);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void storeStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs =
				getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String assetFilename, String playlistId) {
		
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status field is read when the broadcast is sent, so each caller sets the failure
		// status first.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (assetFilename != null) {
			intent.putExtra(EXTRA_FILENAME, assetFilename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist() {
		
		return currentPlaylist;
	}
	
	/**
	 * Because these read preferences, they work with no service running; a status stays until the
	 * next setStatus overwrites it.
	 */
	static boolean isExpanding(ContextWrapper context) {
		
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		
		PlaylistStatus theStatus = readStatus(context);
		return theStatus == PlaylistStatus.LOADING
				|| theStatus == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		
		PlaylistStatus theStatus = readStatus(context);
		return theStatus == PlaylistStatus.SAVING
				|| theStatus == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		
		super.onCreate();
		
		// Every broadcast path relies on this being set before onHandleIntent runs.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		
		// A save in progress is left to finish. A load that is pending or running is marked
		// CANCELLED.
		if (status != PlaylistStatus.SAVING
				&& playlistFile != null)
		{
			if (playlistFile.state == Playlist.PlaylistFile.FileState.PENDING
					|| playlistFile.state == Playlist.PlaylistFile.FileState.RUNNING)
			{
				playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
			}
		}
		if (playlistExpander != null
				&& (playlistExpander.buildState == Playlist.PlaylistBuilder.BuildState.PENDING
					|| playlistExpander.buildState == Playlist.PlaylistBuilder.BuildState.IN_PROGRESS))
		{
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent == null) {
			return;
		}
		
		String action = intent.getAction();
		
		if (ACTION_LOAD.equals(action)) {
			
			// LOADING is stored before validation; a missing filename then moves it straight to
			// ERROR_LOADING.
			setStatus(PlaylistStatus.LOADING);
			
			String assetFilename = intent.getStringExtra(EXTRA_FILENAME);
			long savedMaxAgeMillisecs =
					intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
			
			if (assetFilename == null || "".equals(assetFilename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(assetFilename, null);
				return;
			}
			
			Playlist playlist = loadPlaylist(assetFilename, savedMaxAgeMillisecs);
			
			// Checked before the null result, so a cancelled load is reported as CANCELLED_LOADING
			// on BROADCAST_ERROR rather than as NOT_LOADED.
			if (cancelled ||
					(playlistFile != null && playlistFile.isCancelled()) ||
					(playlistExpander != null && playlistExpander.isCancelled()))
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(assetFilename, null);
				return;
			}
			
			// By this point loadPlaylist has set STALE, NOT_FOUND or ERROR_LOADING, which is sent
			// so that receivers can tell why.
			if (playlist == null) {
				Intent responseIntent = new Intent();
				responseIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
				responseIntent.putExtra(EXTRA_STATUS, status.name());
				responseIntent.putExtra(EXTRA_FILENAME, assetFilename);
				broadcastManager.sendBroadcast(responseIntent);
				
				return;
			}
			
			Intent responseIntent = new Intent();
			responseIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
			
			// Replaced before the broadcast, so a receiver that calls getCurrentPlaylist sees the
			// new playlist.
			currentPlaylist = playlist;
			responseIntent.putExtra(EXTRA_FILENAME, assetFilename);
			responseIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(responseIntent);
			return;
			
		} else if (ACTION_EXPAND.equals(action)) {
			
			setStatus(PlaylistStatus.EXPANDING);
			
			Playlist basePlaylist = currentPlaylist;
			if (basePlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			
			String basePlaylistId = basePlaylist.id;
			
			Playlist playlist = null;
			
			// Each id goes to getStringArray, so each must name a string-array resource; a missing
			// extra gives 0.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String assetFilename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename passes this test, and savePlaylist then rejects it with
			// ERROR_SAVING. Only the empty string turns saving off here.
			boolean saveAfterExpanding =
					!"".equals(assetFilename)
					&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			
			if (cancelled) {
				// No playlist is built
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, basePlaylist.id);
				return;
			} else if (basePlaylist != null) {
				Resources resources = getResources();
				if (resources != null) {
					// Held in the field so onStartCommand or onDestroy can cancel it while it
					// builds.
					playlistExpander =
							new Playlist.PlaylistBuilder(basePlaylist.id, basePlaylist.name);
					if (playlistExpander != null) {
						String[] playlistFiles =
								resources.getStringArray(filesResId);
						String[] playlistTitles =
								resources.getStringArray(titlesResId);
						String[] playlistDescriptions =
								resources.getStringArray(descriptionsResId);
						String[] playlistTrackTypes =
								resources.getStringArray(trackTypesResId);
						
						// The expanded playlist keeps the base playlist's details
						playlistExpander.description = basePlaylist.description;
						playlistExpander.author =  basePlaylist.author;
						playlistExpander.artwork = basePlaylist.artwork;
						playlistExpander.copyright = basePlaylist.copyright;
						
						playlist =	playlistExpander.addTracks(
								playlistFiles,
								playlistTitles,
								playlistDescriptions,
								playlistTrackTypes)
							.build();
					}
				}
			}
			// A cancel during building overrides any result, so no EXPANDED broadcast and no save
			// follow.
			if (playlistExpander != null && playlistExpander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, basePlaylistId);
				return;
			}
			
			if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				
				// The audio service receives the base playlist, before currentPlaylist is replaced
				// by the expanded one.
				AudioService.onPlaylistExpanded(basePlaylist);
				
				if (playlist != null) {
					Intent responseIntent = new Intent();
					responseIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
					
					currentPlaylist = playlist;
					responseIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(responseIntent);
				}
				
				// The save runs inside the same job, so the status moves from EXPANDED to SAVING
				// and then to SAVED or ERROR_SAVING.
				if (saveAfterExpanding) {
					savePlaylist(playlist, assetFilename);
				}
				return;
			}
			
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, basePlaylistId);
			return;
			
		} else if (ACTION_SAVE.equals(action)) {
			
			setStatus(PlaylistStatus.SAVING);
			
			String assetFilename = intent.getStringExtra(EXTRA_FILENAME);
			// With no current playlist, savePlaylist reports ERROR_SAVING.
			savePlaylist(currentPlaylist, assetFilename);
			return;
			
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if (intent != null) {
			String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, which is how a
			// cancel reaches a job already running in onHandleIntent.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistFile != null)
					playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
				if (playlistExpander != null)
					playlistExpander.cancel();
				stopSelf();
				// The cancel intent still goes to super and is queued; onHandleIntent treats it as
				// a no-op.
				return super.onStartCommand(intent, flags, startId);
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
