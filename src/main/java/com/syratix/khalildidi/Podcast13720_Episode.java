/*
 * Shows one episode of a podcast playlist (title, date, description, seek bar, play/pause and
 * download status) and drives playback and caching through two bound services, an audio service
 * and an audio cache service. onStart picks the playlist and track, binds both services and
 * registers three local broadcast receivers; onStop saves the cache, drops both bindings and
 * unregisters the receivers. Buttons, the context menu, the options menu and the seek bar either
 * call the bound service objects or, for some actions when no binding exists, send the same
 * request as a service intent. Broadcasts about playback state, position, track changes, download
 * progress and cache status come back through the receivers into loadTrack, refreshSeekBar and
 * showCacheStatus, which update the views. trackIndex selects the shown episode for most URI,
 * status and progress lookups, and it is the only state saved across recreation.
 */
package com.syratix.khalildidi;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

/**
 * Detail screen for a single episode, built on the AndromoActivity hooks overridden below for
 * toolbar, parent navigation, layout and analytics labels.
 */
public class Podcast13720_Episode extends AndromoActivity
{
	/**
	 * Static flag that gates download entries: the context menu offers download only when it is
	 * set, and onPrepareOptionsMenu hides download, cancel and delete when it is not.
	 */
	private static boolean downloadEnabled;

	/**
	 *  Playlist stuff
	 */
	int parentClassIndex = -1;
	/**
	 * Position of the shown episode within playlist; -1 means no track has been loaded. Saved
	 * under "Track" in onSaveInstanceState and read back in onCreate.
	 */
	private int trackIndex = -1;
	
	/**
	 * Menu items
	 */
	private MenuItem gotoCurrentItem;
	/**
	 * Options-menu items captured in onCreateOptionsMenu; they stay null until the menu exists, so
	 * each use checks for null first.
	 */
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	
	/**
	 * Share
	 */
	private boolean shareEnabled = false;
	
	// Audio display elements
	private SeekBar seekBar;
	/**
	 * View references filled lazily on first use. onStop clears statusText and seekBar so they are
	 * looked up again after a restart.
	 */
	private TextView currentTimeText;
	private TextView totalTimeText;
	private TextView statusText;
	private ProgressBar downloadProgress;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	/**
	 * Phase of the blink cycle: true means the next tick shows the current-time label, false means
	 * it hides it.
	 */
	private boolean statusBlinkOn;
	
	/**
	 * App-local broadcast bus, created in onCreate so onStart can register the receivers and
	 * onStop can unregister them.
	 */
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;

	// Audio service binding
	private AudioService audioService;
	/**
	 * audioServiceConnected turns true once onServiceConnected gets a live service;
	 * audioBindPending turns true when bindService is called and is cleared only in onStop.
	 * Together they keep onStart and startAudioService from binding twice.
	 */
	private boolean audioServiceConnected;
	private boolean audioBindPending;
	
	// Audio cache service binding
	private AudioCacheService audioCacheService;
	/**
	 * Same pair of flags for the cache service binding, with the same set and clear points.
	 */
	private boolean cacheServiceConnected;
	private boolean cacheBindPending;
	
	/**
	 * Playlist the episode belongs to; taken from Podcast13720_PlaylistManager, or adopted from
	 * the audio service when it holds a matching playlist owned by this activity.
	 */
	private Playlist playlist;
	/**
	 * Mode used by the play button and the context-menu play entry; overwritten from
	 * PodcastPreferences in each onStart.
	 */
	private PlayerType playMode = PlayerType.STREAM;
	private int toolbarColor;
	
	/**
	 * Static, so one helper instance serves every instance of this activity.
	 */
	private static AndromoActivity.ParentReachability parentReachability = new AndromoActivity.ParentReachability();

	/**
	 * Created while the activity is constructed on the main thread, so the delayed status refresh
	 * posted after a delete runs there too.
	 */
	private final Handler handler = new Handler();

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isParentReachable()
	{
		return Podcast13720_Episode.parentReachability.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity()
	{
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// The same resource array that onCreate searches to find parentClassIndex.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast13720_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast Episode";
	}

	/**
	 * Lazy lookup; callers that then read the seekBar field directly rely on this call having
	 * filled it.
	 */
	private SeekBar getSeekBar()
	{
		if (seekBar == null)
		{
			seekBar = findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	/**
	 * Prefers the cache service's status for uri and falls back when no cache service is bound or
	 * it reports NONE. Example: a playing track the cache reports as DOWNLOADED shows DOWNLOADED;
	 * one the cache does not know shows the fallback PLAYING.
	 */
	private CacheItem.CacheStatus resolveCacheStatus(String uri, CacheItem.CacheStatus fallback)
	{
		CacheItem.CacheStatus derived = (audioCacheService != null)
				? audioCacheService.getStatus(uri)
				: CacheItem.CacheStatus.NONE;
		return (derived != CacheItem.CacheStatus.NONE) ? derived : fallback;
	}

	// Toggles the current time label to make it blink
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			// Each call flips the label between visible and invisible, so repeated calls from the
			// blink timer make it blink while playback is paused.
			if (currentTimeText != null)
			{
				if (statusBlinkOn)
				{
					currentTimeText.setVisibility(View.VISIBLE);
				} else
				{
					currentTimeText.setVisibility(View.INVISIBLE);
				}
				statusBlinkOn = !statusBlinkOn;
			}
		}
	});

	/**
	 * Color for the control icons and status texts, mostly opaque white until applyControlColor
	 * sets another.
	 */
	private int statusColor = 0xDFFFFFFF;

	/**
	 * Tints the play and pause icons and recolors five text labels with statusColor. Pure white
	 * 0xFFFFFFFF means no usable color: the toolbar theme's text color is used instead, and if the
	 * theme attribute resolves to 0, statusColor keeps its previous value.
	 */
	private void applyControlColor(int color)
	{
		if (color == 0xFFFFFFFF)
		{
			int toolbarThemeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0)
			{
				color = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, toolbarThemeId));
				statusColor = color;
			}
		} else
		{
			statusColor = color;
		}

		ImageView play = findViewById(R.id.play);
		if (play != null)
		{
			// SRC_IN keeps each icon's shape and fills its pixels with statusColor.
			play.setColorFilter(statusColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pause = findViewById(R.id.pause);
		if (pause != null)
		{
			pause.setColorFilter(statusColor, PorterDuff.Mode.SRC_IN);
		}

		TextView currentTime = findViewById(R.id.time_current);
		if (currentTime != null)
		{
			currentTime.setTextColor(statusColor);
		}

		TextView status = findViewById(R.id.status_text);
		if (status != null)
		{
			status.setTextColor(statusColor);
		}

		TextView totalTime = findViewById(R.id.time_total);
		if (totalTime != null)
		{
			totalTime.setTextColor(statusColor);
		}

		TextView trackText = findViewById(R.id.track_text);
		if (trackText != null)
		{
			trackText.setTextColor(statusColor);
		}

		TextView dateText = findViewById(R.id.date_text);
		if (dateText != null)
		{
			dateText.setTextColor(statusColor);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor)
	{
		// A pure white toolbar background is not copied to the controls strip and header; the text
		// color is still applied, and a white one falls back to the toolbar theme inside
		// applyControlColor.
		if (backgroundColor != 0xFFFFFFFF)
		{
			toolbarColor = backgroundColor;
			LinearLayout musicControls = findViewById(R.id.music_controls);
			if (musicControls != null)
			{
				musicControls.setBackgroundColor(toolbarColor);
			}
			LinearLayout episodeHeader = findViewById(R.id.episode_header);
			if (episodeHeader != null)
			{
				episodeHeader.setBackgroundColor(toolbarColor);
			}
		}

		applyControlColor(textColor);
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) 
    {
		super.onCreate(savedInstanceState);
		
    	// Needed before onStart registers the receivers with it.
    	broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast13720_activity_title);

		ViewStub musicControls = findViewById(R.id.music_controls);
		if (musicControls != null)
		{
			// The controls are in a ViewStub; inflating replaces the stub, and if inflation yields
			// no view the stub is hidden.
			musicControls.setLayoutResource(R.layout.episode_controls);
			// With View.NO_ID the inflated root keeps the id from its own layout.
			musicControls.setInflatedId(View.NO_ID);
			View inflatedView = musicControls.inflate();
			if (inflatedView == null)
			{
				musicControls.setVisibility(View.GONE);
			}
		}
		
		if (playButton == null)
		{
			playButton = findViewById(R.id.play);
		}
		// Both buttons get click listeners and are registered for the context menu, so a long
		// press opens the menu built in onCreateContextMenu.
		if (playButton != null)
		{
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}
		
		if (pauseButton == null)
		{
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(pauseClickListener);   		
			registerForContextMenu(pauseButton);
		}
		
		if (buttonsView == null)
		{
			buttonsView = findViewById(R.id.buttons);
		}
		// The buttons area also opens the context menu; updatePlayPauseButtons later gives it the
		// matching click listener.
		if (buttonsView != null)
		{
			registerForContextMenu(buttonsView);
		}
    	
        // parentClassIndex is resolved only once per instance. Each class name from the array is
        // prefixed with the package name and compared with the parent's full class name, e.g. an
        // entry "Podcast13720" matches; with no match it stays -1.
        if (parentClassIndex == -1)
        {
        	// Find the position of the parent activity in the class lists
        	int[] classArrayIds = { R.array.activity_000_classes };
        	int index = -1;

        	// The labelled break leaves both loops at the first match.
        	search:
        	for (int classArrayId : classArrayIds)
        	{
        		String[] classes = getResources().getStringArray(classArrayId);
        		String packageName = getPackageName() + ".";
        		
	        	for (int i = 0, classesLength = classes.length; i < classesLength; i++)
	        	{
	        		String className = classes[i];
	        		if (("com.syratix.khalildidi.Podcast13720").equals(packageName + className))
	        		{
	        			index = i;
	        			break search;
	        		}
	        	}
        	}

        	this.parentClassIndex = index;
        }      
        
        // The restored trackIndex is what onStart later uses in preference to the intent's
        // TRACK_INDEX.
        if (savedInstanceState != null)
        {
        	trackIndex = savedInstanceState.getInt("Track");
			if ((playlist != null) && (trackIndex != -1))
			{
				loadTrack(trackIndex);
			}
        }
        
		if ((playlist != null) && (trackIndex == -1))
		{
	    	Intent intent = getIntent();
	        if (intent != null)
	        {
	        	int intentTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
	        	playlist = Podcast13720_PlaylistManager.getCurrentPlaylist();
	        	loadTrack(intentTrackIndex);
	        }			
		}
		
		// The content ad is loaded here and again in onDelayedAdLoad.
		LinearLayout adMobLayout = findViewById(R.id.contentAdLayout);
		ActivityHelper.loadContentAd(this, adMobLayout);

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// White asks applyControlColor for the toolbar theme's text color.
		applyControlColor(0xFFFFFFFF);
    }

	/**
	 * Makes index the shown track and fills the episode views from its AudioItem. With no
	 * playlist, or when getItem gives null, nothing changes, trackIndex included. Cache status and
	 * saved position come next, then the menus and the play/pause state are brought in line with
	 * the services.
	 */
	private void loadTrack(int index)
	{
		if (playlist != null)
		{
			AudioItem item = playlist.getItem(index);
			if (item != null)
			{
				trackIndex = index;
				String title = item.title;
				String description = item.description;
				String dateString = "";
				// A parsable date shows as a relative, abbreviated span from now; an unparsable
				// one is shown as written; a missing one leaves the string empty, which hides the
				// date view below.
				if ((item.pubDate != null) && (item.pubDate.length() > 0))
				{
					Date pubDate = DateParser.parse(item.pubDate);
					Date now = new Date();
					if (pubDate != null)
					{
						dateString = DateUtils.getRelativeTimeSpanString(pubDate.getTime(), now.getTime(),
								DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					} else
					{
						dateString = item.pubDate;
					}
				}

				TextView titleText = findViewById(R.id.title_text);
				if (titleText != null)
				{
					titleText.setText(title);
				}

				TextView trackText = findViewById(R.id.track_text);
				if ((trackIndex != -1) && (playlist != null))
				{
					// One-based position, e.g. trackIndex 0 in a 12-item playlist passes 1 and 12
					// to the x_of_y string.
					String trackString = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
					if (trackText != null)
					{
						trackText.setText(trackString);
						trackText.setVisibility(View.VISIBLE);
					}
				} else if (trackText != null)
				{
					trackText.setVisibility(View.GONE);
				}

				TextView dateText = findViewById(R.id.date_text);
				if ((dateString != null) && (dateString.length() > 0))
				{
					if (dateText != null)
					{
						dateText.setText(dateString);
						dateText.setVisibility(View.VISIBLE);
					}
				} else if (dateText != null)
				{
					dateText.setVisibility(View.GONE);
				}

				TextView descriptionText = findViewById(R.id.description_text);
				if (descriptionText != null)
				{
					// A null description shows the no_description text rather than an empty view.
					descriptionText.setText(description == null ? getString(R.string.no_description) : description);
				}

				TextView artistHeading = findViewById(R.id.artist_heading);
				View artistLine = findViewById(R.id.artist_line);
				TextView artistText = findViewById(R.id.artist_text);
				String artist = "";
				if (artist.length() > 0)
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null)
					{
						artistText.setText(artist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null)
					{
						artistText.setVisibility(View.GONE);
					}
				}

				// Status first, then the download bar is hidden unless the cache says DOWNLOADING,
				// then the saved listening position goes onto the seek bar.
				updateCacheStatus(item.uri);
				if (getCacheStatus(item.uri) != CacheItem.CacheStatus.DOWNLOADING)
				{
					hideDownloadProgress();
				}
				restoreCacheProgress(item.uri);

				// Duration is in seconds, the seek bar works in milliseconds
				if (item.duration > 0)
				{
					// Example: a duration of 95 gives a seek bar maximum of 95000 ms; zero or
					// negative leaves both the maximum and the total-time label as they were.
					setTotalTime(TimeFormat.formatSeconds(item.duration));
					if (getSeekBar() != null)
					{
						seekBar.setMax(item.duration * 1000);
					}
				}

				// Menu visibility and playback display depend on trackIndex, so they are refreshed
				// after it changes.
				updateGotoMenuItem();
				updateMenuItems();
				refreshPlaybackState();

				getActivityTitleForAnalytics();
				new StringBuilder("Podcast (").append(ParentActivityNames.getName(this, parentClassIndex)).append(")");
			}
		}
	}

	/**
	 * Maps the bound service's playback state to buttons, blinking and the status line, the same
	 * mapping the STATE_CHANGED broadcast applies. Playing and Stopped prefer the cache status so,
	 * for example, DOWNLOADED stays visible; Paused shows PAUSED and blinks; Preparing shows
	 * buffering only for audio not yet cached; any other state leaves the status line alone.
	 * Nothing happens until the audio service is bound.
	 */
	private void refreshPlaybackState()
	{
		if (audioService != null)
		{
			updatePlayPauseButtons(audioService.isPlaying());
			AudioService.PlaybackState playbackState = audioService.getPlaybackState();
			CacheItem.CacheStatus status;

			if (playbackState == AudioService.PlaybackState.Playing)
			{
				refreshSeekBar();
				stopBlinking();
				status = resolveCacheStatus(getCurrentUri(), CacheItem.CacheStatus.PLAYING);
			} else if (playbackState == AudioService.PlaybackState.Paused)
			{
				startBlinking();
				status = CacheItem.CacheStatus.PAUSED;
			} else if (playbackState == AudioService.PlaybackState.Stopped)
			{
				resetProgress();
				stopBlinking();
				status = resolveCacheStatus(getCurrentUri(), CacheItem.CacheStatus.STOPPED);
			} else
			{
				if (playbackState == AudioService.PlaybackState.Preparing)
				{
					stopBlinking();
					if (playlist != null)
					{
						AudioItem item = playlist.getItem(trackIndex);
						if ((item != null) && item.isAudio())
						{
							if (audioCacheService == null || !audioCacheService.hasFile(item.uri))
							{
								setStatusMessage(getString(R.string.buffering));
							}
						}
					}
				}
				return;
			}
			showCacheStatus(status);
		}
	}

	/**
	 * Compares only the playlist's own current index with the shown track; unlike isPlayingCurrent
	 * it does not ask the audio service.
	 */
	private boolean isCurrentTrack()
	{
		return ((playlist != null) && (playlist.getCurrentIndex() == trackIndex));
	}

	/**
	 * When no item is found the result is empty, and isCurrentFile and the receivers never treat
	 * that as a match because they require a non-empty name.
	 */
	private String getCurrentUri()
	{
		String uri = "";
		if (playlist != null)
		{
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null)
			{
				uri = item.uri;
			}
		}
		return uri;
	}

	/**
	 * True when the bound audio service holds this playlist, compared with isSameAs rather than by
	 * reference.
	 */
	private boolean isPlaylistActive()
	{
		return ((audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist())));
	}

	/**
	 * Also requires the service's current track to be the shown one; pause acts only in this case.
	 */
	private boolean isPlayingCurrent()
	{
		return isPlaylistActive() && (audioService.currentTrackIndex == trackIndex);
	}

	private boolean isCurrentFile(String pathName)
	{
		String currentUri = getCurrentUri();
		return ((pathName != null) && (pathName.length() > 0) && (pathName.equals(currentUri)));
	}

	/**
	 * Counts only DOWNLOADING, not QUEUED; updateMenuItems uses it for the cancel item.
	 */
	private boolean isDownloading(String uri)
	{
		boolean downloading = false;
		if (audioCacheService != null)
		{
			CacheItem.CacheStatus status = audioCacheService.getStatus(uri);
			downloading = (status == CacheItem.CacheStatus.DOWNLOADING);
		}
		return downloading;
	}

	/**
	 * NONE when no cache service is bound.
	 */
	private CacheItem.CacheStatus getCacheStatus(String uri)
	{
		return (audioCacheService != null)
				? audioCacheService.getStatus(uri)
				: CacheItem.CacheStatus.NONE;
	}

	/**
	 * Both states can be cancelled, so this decides whether the cancel entry is offered.
	 */
	private boolean isQueuedOrDownloading(String uri)
	{
		boolean queuedOrDownloading = false;
    	if (audioCacheService != null)
    	{
			CacheItem.CacheStatus status = audioCacheService.getStatus(uri);
        	queuedOrDownloading = (status == CacheItem.CacheStatus.QUEUED) || (status == CacheItem.CacheStatus.DOWNLOADING);
    	}
    	return queuedOrDownloading;
	}

	/**
	 * False without a cache service; otherwise any status except QUEUED, DOWNLOADING, DOWNLOADED
	 * or PLAYING allows a new download, e.g. NONE, STOPPED, CANCELLED or ERROR.
	 */
	private boolean canDownload(String uri)
	{
		boolean canDownload = false;
    	if (audioCacheService != null)
    	{
			CacheItem.CacheStatus status = audioCacheService.getStatus(uri);
			canDownload = (status != CacheItem.CacheStatus.QUEUED) &&
					(status != CacheItem.CacheStatus.DOWNLOADING) &&
					(status != CacheItem.CacheStatus.DOWNLOADED) &&
					(status != CacheItem.CacheStatus.PLAYING);
    	}
    	return canDownload;
	}
	
	/**
	 * Seek bar progress in milliseconds, 0 when there is no seek bar; used as the start position
	 * of each PLAY request.
	 */
	private int getSeekPosition()
	{
		int position = 0;
		if (getSeekBar() != null)
		{
			position = seekBar.getProgress();
		}		
		return position;
	}

	private void setTotalTime(String time)
	{
		if (totalTimeText == null)
		{
			totalTimeText = findViewById(R.id.time_total);
		}
		if (totalTimeText != null)
		{
			totalTimeText.setText(time);
		}
	}

	private void setCurrentTime(String time)
	{
		if (currentTimeText == null)
		{
			currentTimeText = findViewById(R.id.time_current);
		}
		if (currentTimeText != null)
		{
			currentTimeText.setText(time);
		}
	}

	/**
	 * Shows exactly one of play or pause and points the whole buttons area at the matching
	 * listener, so a tap anywhere on it toggles playback.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		if (playButton == null)
		{
			playButton = findViewById(R.id.play);
		}
		if (pauseButton == null)
		{
			pauseButton = findViewById(R.id.pause);
		}
		if (buttonsView == null)
		{
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null)
		{
			buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
		}
		if (playButton != null)
		{
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null)
		{
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Free text for the status line, used for buffering, download progress and error messages,
	 * unlike showCacheStatus which shows a status label.
	 */
	private void setStatusMessage(String message)
	{
		if (statusText == null)
		{
			statusText = findViewById(R.id.status_text);
		}
		if (statusText != null)
		{
			statusText.setText(message);
		}
	}

	private void showCacheStatus(CacheItem.CacheStatus status)
	{
		if (statusText == null)
		{
			statusText = findViewById(R.id.status_text);
		}
		if (statusText != null)
		{
			// STOPPED and READY blank the status line; every other status shows its label from
			// getLabel.
			if ((status == CacheItem.CacheStatus.STOPPED) || (status == CacheItem.CacheStatus.READY))
			{
				statusText.setText("");
			} else
			{
				statusText.setText(status.getLabel(this));
			}
		}
	}

	private void pausePlayback()
	{
		// Acts only when the service is on this very track; the cache entry is marked PAUSED
		// before the PAUSE action is sent as a start command.
		if (isPlayingCurrent())
		{
			if (audioCacheService != null)
			{
				audioCacheService.setState(getCurrentUri(), CacheItem.CacheStatus.PAUSED);
			}
			Intent intent = new Intent("com.syratix.khalildidi.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			startService(intent);
		}
	}

	private void startAudioService(Intent intent)
	{
		// The service is always started with the command intent, and bound with the same intent if
		// no binding exists yet; when already bound, the seek bar is refreshed at once because no
		// onServiceConnected will follow.
		startService(intent);
		if (!audioServiceConnected)
		{
			audioBindPending = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		} else
		{
			refreshSeekBar();
		}
	}

	/**
	 * Starts the shown track by one of three routes. Local files and assets go straight to the
	 * audio service; remote audio that is cached, or any remote audio in STREAM mode, also goes to
	 * the audio service; otherwise the cache service downloads it with a pending intent that plays
	 * it afterwards. Each PLAY intent carries the track index, player type 2 and the seek bar
	 * position, which is also saved as cache progress. Remote items that are video or not audio do
	 * nothing.
	 */
	private void playCurrentTrack(PlayerType playerType)
	{
		if ((playlist != null) && playlist.isValidIndex(trackIndex))
		{
			// When already bound, the service gets this playlist and autostart before the PLAY
			// intent arrives; when not bound, this step is skipped and only the intent is sent.
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerKind = 2;
				audioService.setAutoStart(true);
			}
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null)
			{
				// Local files are played directly, other files go through the cache
				if (!item.isLocalFile() && !item.isAsset())
				{
					if (!item.isVideo() && item.isAudio())  // check the feed file is actually an audio file
					{
						if (audioCacheService != null)
						{
							if (audioCacheService.hasFile(item.uri))
							{
								Intent intent = new Intent("com.syratix.khalildidi.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
								intent.putExtra("com.syratix.khalildidi.extra.TRACK_INDEX", trackIndex);
								intent.putExtra("com.syratix.khalildidi.extra.PLAYER_TYPE", 2);
								int seekPosition = getSeekPosition();
								intent.putExtra("com.syratix.khalildidi.extra.SEEK_TO", seekPosition);
								audioCacheService.setProgress(item.uri, seekPosition);
								CacheItem.CacheStatus status;
								// A cached file still shows STREAMING when the service is already
								// streaming this same file; otherwise it shows PLAYING.
								boolean streaming = (audioService != null) &&
										(isCurrentFile(audioService.getCurrentItem().uri)) && audioService.isStreaming();
								status = streaming ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING;
								showCacheStatus(status);
								startAudioService(intent);
							} else
							{
								if ((playerType == PlayerType.STREAM))
								{
									Intent intent = new Intent("com.syratix.khalildidi.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
									intent.putExtra("com.syratix.khalildidi.extra.TRACK_INDEX", trackIndex);
									intent.putExtra("com.syratix.khalildidi.extra.PLAYER_TYPE", 2);
									int seekPosition = getSeekPosition();
									intent.putExtra("com.syratix.khalildidi.extra.SEEK_TO", seekPosition);
									audioCacheService.setProgress(item.uri, seekPosition);
									// The reverse case: an uncached file shows PLAYING only when
									// the service is already playing this file locally, otherwise
									// STREAMING.
									boolean playing = (audioService != null) && (isCurrentFile(audioService.getCurrentItem().uri)) &&
											audioService.isPlayingLocal();
									CacheItem.CacheStatus status = playing ? CacheItem.CacheStatus.PLAYING : CacheItem.CacheStatus.STREAMING;
									showCacheStatus(status);
									startAudioService(intent);
								} else
								{
									// Download the music file and start the player when the download completes
									if (canDownload(item.uri))
									{
										String uri = item.uri;
										if ((uri != null) && (uri.length() > 0))
										{
											// The download needs external storage; without it only
											// a toast is shown and nothing is queued.
											if (Capabilities.isExternalStorageAvailable())
											{
												// The current seek position is stored as the file's
												// progress before the download starts.
												audioCacheService.setProgress(item.uri, getSeekPosition());
												// IdGenerator.next gives each play pending intent a
												// fresh id; a download that fails to start is
												// reported only by a toast.
												boolean downloadStarted = audioCacheService.startDownload(uri, false, true/*play after download*/,
														Podcast13720.buildPlayPendingIntent(this, playlist, trackIndex, item.title, IdGenerator.next()));
												if (!downloadStarted)
												{
													Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
												}
											} else
											{
												Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
											}
										}
									}
								}
							}
						} else
						{
							// Remote audio needs the bound cache service for every route, so
							// without it the user gets an error toast.
							Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
						}
					}
				} else // If the file is local, launch the music service and play the local file
				{
					// Local files and assets skip the cache checks; the seek position is still
					// saved when a cache service is bound.
					Intent intent = new Intent("com.syratix.khalildidi.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					intent.putExtra("com.syratix.khalildidi.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.syratix.khalildidi.extra.PLAYER_TYPE", 2);
					int seekPosition = getSeekPosition();
					intent.putExtra("com.syratix.khalildidi.extra.SEEK_TO", seekPosition);
					if (audioCacheService != null)
					{
						audioCacheService.setProgress(item.uri, seekPosition);
					}
					showCacheStatus(CacheItem.CacheStatus.PLAYING);
					startAudioService(intent);
				}
			}
		}
	}

	/**
	 * Polls the service once a second while it plays this track, copying its position to the seek
	 * bar and time label. It reposts itself only while playing, so a pause ends the loop after one
	 * more update, and a null seekBar after onStop ends it too.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if ((seekBar != null) && (audioService != null) &&
															(audioService.isPlaying() ||
															audioService.isPaused()))
			{
				if (isPlaylistActive() && (audioService.currentTrackIndex == trackIndex))
				{
					int currentPosition = audioService.getCurrentPosition();
					// A zero or negative position shows 0:00.
					if (currentPosition > 0)
					{
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormat.formatMillis(currentPosition));
					} else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}

				if (audioService.isPlaying())
				{
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};
    
    private View.OnClickListener playClickListener = new View.OnClickListener() 
    {
		@Override
		public void onClick(View view) 
		{
			// Uses the preference-driven playMode, so a tap either streams or, in the other mode,
			// downloads first.
			playCurrentTrack(playMode);
			getActivityTitleForAnalytics();
		}
	};
	
	private View.OnClickListener pauseClickListener = new View.OnClickListener()
	{
		// Pause method
		@Override
		public void onClick(View view)
		{
			pausePlayback();
		}
	};
	
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		LinearLayout adMobLayout = findViewById(R.id.contentAdLayout);
		ActivityHelper.loadContentAd(this, adMobLayout);
	}

	@Override
    public void onBackPressed() 
    {
    	finish();
    	super.onBackPressed();    
    }

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	/**
	 * A new request reaching this instance: the manager's current playlist replaces the old one
	 * when present, and TRACK_INDEX is loaded when given. setIntent makes later getIntent calls in
	 * onStart see this intent.
	 */
	@Override
	public void onNewIntent(Intent intent)
	{
		if (intent != null)
		{
			setIntent(intent);
			Playlist currentPlaylist = Podcast13720_PlaylistManager.getCurrentPlaylist();
			if (currentPlaylist != null)
			{
				playlist = currentPlaylist;
			}
			int intentTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (intentTrackIndex != -1)
			{
				loadTrack(intentTrackIndex);
			}
		}
	}
    
    /**
     * Built for long presses on the play, pause and buttons views. The entries depend on whether
     * the shown track is audio not yet cached (download, cancel, stream, pause, stop) or not
     * (play, pause, stop); rewind and delete can be added in both cases. Nothing beyond the header
     * is added until both the cache service and a playlist exist.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
    {
    	super.onCreateContextMenu(menu, view, menuInfo);
    	
    	if (menu == null)
    	{
    		return;
    	}
					
		menu.setHeaderTitle(R.string.audio_context_menu_title);
    	if (audioCacheService != null && playlist != null)
    	{
    		AudioItem currentItem = playlist.getItem(trackIndex);
    		if (currentItem != null && currentItem.isAudio() && !audioCacheService.hasFile(getCurrentUri()))
    		{
    			// Download entries need the static downloadEnabled flag as well as a status that
    			// canDownload accepts.
    			if (downloadEnabled && canDownload(getCurrentUri()))
    			{
					addMenuItemIfAbsent(menu, 11, R.string.audio_context_menu_download_and_play);
					addMenuItemIfAbsent(menu, 12, R.string.audio_context_menu_download);
    			}
    			if (isQueuedOrDownloading(getCurrentUri()))
    			{
					addMenuItemIfAbsent(menu, 13, R.string.audio_context_menu_cancel_download);
    			}
				CacheItem.CacheStatus status = getCacheStatus(getCurrentUri());
				// Streaming is offered only when the file is in none of these active or finished
				// states, e.g. NONE, QUEUED, STOPPED, CANCELLED or ERROR.
				if (status != CacheItem.CacheStatus.STREAMING && status != CacheItem.CacheStatus.DOWNLOADING &&
						status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING &&
						status != CacheItem.CacheStatus.PAUSED)
				{
					addMenuItemIfAbsent(menu, 14, R.string.audio_context_menu_stream);
				}
				if (isPlayingCurrent() && audioService.isPlaying())
				{
					addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);
				}
				if (isPlayingCurrent() && (audioService.isPlaying() || audioService.isPaused()))
				{
					addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
				}
    		} else if (audioService == null)
    		{
				if (!isPlayingCurrent() || !audioService.isPlaying())
				{
					addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
				}
    		} else
    		{
				if (!isPlayingCurrent() || !audioService.isPlaying())
				{
					addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
				}
				if (isPlayingCurrent() && audioService.isPlaying())
				{
					addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);
				}
				if (isPlayingCurrent() && (audioService.isPlaying() || audioService.isPaused()))
				{
					addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
				}
    		}
			// Rewind appears only when the seek bar is past 0.
			if (seekBar != null && seekBar.getProgress() > 0)
			{
				addMenuItemIfAbsent(menu, 18, R.string.audio_context_menu_rewind);
			}
			// Delete is offered whenever the cache holds the file, whatever branch ran above.
			if (audioCacheService.hasFile(getCurrentUri()))
			{
				addMenuItemIfAbsent(menu, 19, R.string.audio_context_menu_delete);
			}
    	}    	
    }

	/**
	 * Skips ids already in the menu, so repeated calls cannot add an entry twice.
	 */
	private static void addMenuItemIfAbsent(ContextMenu menu, int id, int titleResId)
	{
		if (menu.findItem(id) == null)
		{
			menu.add(Menu.NONE, id, Menu.NONE, titleResId);
		}
	}

	/**
	 * Ids match those added in onCreateContextMenu. Cases that return true have handled the item;
	 * cases that break fall through to the common return at the end.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) 
	{
		switch (item.getItemId())
		{
			// Download and play: with a bound cache service the download starts directly with a
			// play-on-finish pending intent; without one the same request goes as a DOWNLOAD
			// intent with the AUTOPLAY extras.
			case 11:
			{
				if (playlist != null)
				{
					AudioItem currentItem = playlist.getItem(trackIndex);
					if (currentItem != null)
					{
						int notificationId = IdGenerator.next();
						PendingIntent playPendingIntent = Podcast13720.buildPlayPendingIntent(this, playlist, trackIndex, currentItem.title, notificationId);
						if (audioCacheService != null)
						{
							audioCacheService.startDownload(getCurrentUri(), false, true /*autoPlay*/, playPendingIntent);
						} else
						{
							Intent intent = new Intent("com.syratix.khalildidi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.syratix.khalildidi.extra.FROM_URI", getCurrentUri());
							intent.putExtra("com.syratix.khalildidi.extra.AUTOPLAY", true);
							intent.putExtra("com.syratix.khalildidi.extra.AUTOPLAY_INTENT", playPendingIntent);
							startService(intent);
						}
						break;
					}
				}
				return true;
			}
			// Download only, without autoplay, by direct call or by DOWNLOAD intent.
			case 12:
			{
				if (audioCacheService != null)
				{
					audioCacheService.download(getCurrentUri(), false);
				} else
				{
					Intent intent = new Intent("com.syratix.khalildidi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.syratix.khalildidi.extra.FROM_URI", getCurrentUri());
					intent.putExtra("com.syratix.khalildidi.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			}
			case 13:
			{
				// Cancelling needs the bound cache service; without it nothing happens.
				if (audioCacheService != null)
				{
					audioCacheService.cancelDownload(getCurrentUri());
				}
				return true;
			}
			case 14:
			{
				// Streams regardless of the preferred play mode.
				playCurrentTrack(PlayerType.STREAM);
				break;
			}
			case 15:
			{
				playCurrentTrack(playMode);
				break;
			}
			case 16:
			{
				if (isPlayingCurrent())
				{
					pausePlayback();
				}
				return true;
			}
			case 17:
			{
				// Stop is sent only when the service holds this playlist, whichever of its tracks
				// is playing.
				if ((audioService != null) && (playlist != null))
				{
					if (playlist.isSameAs(audioService.getPlaylist()))
					{
						Intent intent = new Intent("com.syratix.khalildidi.audio.action.STOP", null, getApplicationContext(), AudioService.class);
						startService(intent);
					}
				}
				return true;
			}
			case 18:
			{
				// Seeks the service to 0 and zeroes the saved progress of the playlist's current
				// item, which may differ from the shown track; the seek bar is reset only if the
				// shown track is the one playing.
				if ((audioService != null) && (playlist != null))
				{
					if (playlist.isSameAs(audioService.getPlaylist()))
					{
						audioService.seekTo(0);
						if (audioCacheService != null)
						{
							if (playlist != null)
							{
								AudioItem currentItem = playlist.getCurrentItem();
								if (currentItem != null)
								{
									audioCacheService.setProgress(currentItem.uri, 0);
								}
							}
						}
						if ((getSeekBar() != null) && isPlayingCurrent())
						{
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
				}
				return true;
			}
			case 19:
			{
				// Deletion by direct call when bound, otherwise by DELETE intent; the DELETED
				// broadcast then updates the screen.
				if (audioCacheService != null)
				{
					audioCacheService.deleteCachedFile(getCurrentUri());
				} else
				{
					Intent intent = new Intent("com.syratix.khalildidi.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.syratix.khalildidi.extra.FROM_URI", getCurrentUri());
					startService(intent);
				}
				return true;
			}
			default:
			{
				return super.onContextItemSelected(item);
			}
		}

		getActivityTitleForAnalytics();
		return true;
	}
	
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
    	super.onSaveInstanceState(outState);
    	// Only the track index survives recreation; the playlist is fetched again in onStart.
    	outState.putInt("Track", trackIndex);
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) 
    {
    	super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
    	super.onResume();
    }

    @Override
    public void onStop()
    {
    	// Undoes onStart: drops both bindings, pending ones included, unregisters the receivers
    	// and forgets the cached views. Clearing the flags lets the next onStart bind again.
    	super.onStop();

		// Called before the bindings are dropped below, while audioCacheService still refers to
		// the bound service if there is one.
		AudioCacheService.requestSave(this, audioCacheService);

		if (audioServiceConnected || audioBindPending)
		{
			unbindService(audioConnection);
			audioServiceConnected = false;
			audioBindPending = false;
			audioService = null;
		}

		if (cacheServiceConnected || cacheBindPending)
		{
			unbindService(audioCacheConnection);
			cacheServiceConnected = false;
			cacheBindPending = false;
			audioCacheService = null;
		}

		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (fileDownloaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}

		if (audioCacheServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}

		// A null seekBar also ends the progressUpdater loop at its next run.
		statusText = null;
		seekBar = null;
    }
    
	/**
	 * Mirrors audio service broadcasts on this screen: playback state, position, track changes and
	 * errors.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			String action = intent.getAction();
			if ("com.syratix.khalildidi.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.syratix.khalildidi.extra.STATE");
				int playerType = intent.getIntExtra("com.syratix.khalildidi.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = intent.getParcelableExtra("com.syratix.khalildidi.extra.CURRENT_ITEM");
				boolean isCurrentTrack = false;
				// Only broadcasts from player type 2 about the playlist's current item, when that
				// is the shown track, count. Any other source resets the seek bar, shows the play
				// button and stops blinking, then returns.
				if (playerType == 2)
				{
					isCurrentTrack = ((playlist != null) && (currentItem != null) && (playlist.getCurrentIndex() == trackIndex) && currentItem.isSameAs(playlist.getCurrentItem()));
				}
				if (!isCurrentTrack)
				{
					resetProgress();
					updatePlayPauseButtons(false);
					stopBlinking();
					return;
				}
				// The STATE extra must be a PlaybackState name; valueOf throws otherwise.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
				updatePlayPauseButtons(playbackState == AudioService.PlaybackState.Playing);
				CacheItem.CacheStatus status = CacheItem.CacheStatus.NONE;

				if (playbackState == AudioService.PlaybackState.Playing)
				{
					refreshSeekBar();
					stopBlinking();
					status = resolveCacheStatus(getCurrentUri(), CacheItem.CacheStatus.PLAYING);
				} else if (playbackState == AudioService.PlaybackState.Paused)
				{
					startBlinking();
					status = CacheItem.CacheStatus.PAUSED;
				} else  if (playbackState == AudioService.PlaybackState.Stopped)
				{
					resetProgress();
					stopBlinking();
					status = resolveCacheStatus(getCurrentUri(), CacheItem.CacheStatus.STOPPED);
				} else if (playbackState == AudioService.PlaybackState.Preparing)
				{
					stopBlinking();
					if (playlist != null)
					{
						AudioItem item = playlist.getItem(trackIndex);
						if ((item != null) && item.isAudio()) // check the feed file is actually an audio file
						{
							if (audioCacheService == null || !audioCacheService.hasFile(item.uri))
							{
								setStatusMessage(getString(R.string.buffering));
							}
						}
					}
					return;
				} else
				{
					return;
				}
				showCacheStatus(status);
				
				// Playback start can change which track is current, so the goto item is rechecked.
				if (playbackState == AudioService.PlaybackState.Playing)
				{
					updateGotoMenuItem();
				}
			} else if ("com.syratix.khalildidi.broadcast.POSITION_CHANGED".equals(action))
			{
				String fileName = intent.getStringExtra("com.syratix.khalildidi.extra.FILE");
				// Positions for the shown file move the seek bar and are stored as cache progress,
				// which restoreCacheProgress reads when the episode is shown again.
				if (isCurrentFile(fileName))
				{
					int position = intent.getIntExtra("com.syratix.khalildidi.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null)
					{
						seekBar.setProgress(position);
						setCurrentTime(TimeFormat.formatMillis(position));
					}
					if (audioCacheService != null)
					{
						audioCacheService.setProgress(fileName, position);
					}
				}
			} else if ("com.syratix.khalildidi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// The now playing text is not shown on this screen
			} else if ("com.syratix.khalildidi.broadcast.TRACK_CHANGED".equals(action))
			{
				int newTrackIndex = intent.getIntExtra("com.syratix.khalildidi.extra.TRACK_INDEX", -1);
				// Follows the service to its new track; an unchanged index is ignored.
				if (newTrackIndex != trackIndex)
				{
					loadTrack(newTrackIndex);
				}
			} else if ("com.syratix.khalildidi.broadcast.ERROR".equals(action))
			{
				// Errors are shown only while the audio service is bound.
				if (audioService != null)
				{
					showCacheStatus(CacheItem.CacheStatus.ERROR);
				}
			}
		}
	}
	
	/**
	 * Reacts to download progress, cancellation and errors for the shown file; broadcasts naming
	 * another file are ignored.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			String action = intent.getAction();
			if ("com.syratix.khalildidi.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String pathName = intent.getStringExtra("com.syratix.khalildidi.extra.FROM_URI");
				boolean isCurrentFile = (pathName != null) && (pathName.length() > 0) && pathName.equals(getCurrentUri());
				if (isCurrentFile)
				{
					long downloadBytes = intent.getLongExtra("com.syratix.khalildidi.extra.PROGRESS_BYTES", 0);
					long byteSize = intent.getLongExtra("com.syratix.khalildidi.extra.TOTAL_BYTES", 0);
					// With a known total, progress appears as text and on the bar, and the bar
					// hides once progress reaches the total; with an unknown total only the byte
					// count is shown.
					if (byteSize > 0)
					{			
						String message = TimeFormat.formatProgress(context, downloadBytes, byteSize, context.getString(R.string.downloading_x_of_y_bytesize));
						setStatusMessage(message);
						// ProgressBar takes int values, so the long byte counts are converted to
						// kilobytes first.
						int progressInK = TimeFormat.toKilobytes(downloadBytes);
						int byteSizeInK = TimeFormat.toKilobytes(byteSize);
						if (downloadProgress == null)
						{
							downloadProgress = Podcast13720_Episode.this.findViewById(R.id.download_progress);
						}
						if (downloadProgress != null)
						{
							downloadProgress.setMax(byteSizeInK);
							downloadProgress.setProgress(progressInK);
							downloadProgress.setVisibility(progressInK < byteSizeInK ? View.VISIBLE : View.GONE);
						}
					} else
					{						
						String message = TimeFormat.formatBytes(context, downloadBytes, context.getString(R.string.downloading_x_bytesize));
						setStatusMessage(message);
					}
					// A progress update can change download and cancel visibility, and
					// updateMenuItems redraws only on change.
					updateMenuItems();
				}
			} else if ("com.syratix.khalildidi.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String pathName = intent.getStringExtra("com.syratix.khalildidi.extra.FROM_URI");
				boolean isCurrentFile = (pathName != null) && (pathName.length() > 0) && pathName.equals(getCurrentUri());
				if (isCurrentFile)
				{
					showCacheStatus(CacheItem.CacheStatus.CANCELLED);
					hideDownloadProgress();
					updateMenuItems();
				}
			} else if ("com.syratix.khalildidi.FileDownloader.broadcast.ERROR".equals(action))
			{
				String pathName = intent.getStringExtra("com.syratix.khalildidi.extra.FROM_URI");
				boolean isCurrentFile = (pathName != null) && (pathName.length() > 0) && pathName.equals(getCurrentUri());
				if (isCurrentFile)
				{
					String errorMessage = intent.getStringExtra("com.syratix.khalildidi.extra.ERROR_MESSAGE");
					// A non-empty message is shown inside the error_message text; otherwise the
					// generic ERROR label is used.
					if ((errorMessage != null) && (errorMessage.length() > 0))
					{
						errorMessage = context.getString(R.string.error_message, errorMessage);
						setStatusMessage(errorMessage);
					} else
					{
						showCacheStatus(CacheItem.CacheStatus.ERROR);
					}
					hideDownloadProgress();
					updateMenuItems();
				}
			}
		}
	}
    
	/**
	 * Reacts to cache service events for the shown file: load, download, deletion, cancellation,
	 * errors and status changes.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			String action = intent.getAction();
			if ("com.syratix.khalildidi.AudioCache.broadcast.LOADED".equals(action))
			{
				String fileName = intent.getStringExtra("com.syratix.khalildidi.extra.FILENAME");
				if (fileName != null)
				{
					// These are the two cache files selected and merged in onStart and in
					// onServiceConnected.
					if (fileName.equals("audio_cache.dat") ||
							fileName.equals("Podcast13720_cache.dat"))
					{
						updateMenuItems();
					}
				}
			} else if ("com.syratix.khalildidi.AudioCache.broadcast.DOWNLOADING".equals(action))
			{
				String pathName = intent.getStringExtra("com.syratix.khalildidi.extra.FROM_URI");
				if ((pathName != null) && (pathName.length() > 0) && pathName.equals(getCurrentUri()))
				{
					updateMenuItems();
				}
			} else if ("com.syratix.khalildidi.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"com.syratix.khalildidi.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				String pathName = intent.getStringExtra("com.syratix.khalildidi.extra.FROM_URI");
				if ((pathName != null) && (pathName.length() > 0) && pathName.equals(getCurrentUri()))
				{
					// DOWNLOADED and ALREADY_IN_CACHE are handled alike: the bar hides, the menus
					// update and the status reads DOWNLOADED.
					hideDownloadProgress();
					updateMenuItems();
					showCacheStatus(CacheItem.CacheStatus.DOWNLOADED);

					if (pathName != null)
					{
						if ((audioCacheService != null) && (playlist != null))
						{
							// With a bound audio service its current position is stored together
							// with DOWNLOADED; otherwise only the state is stored.
							int currentPosition = -1;

							if (audioService != null)
							{
								currentPosition = audioService.getCurrentPosition();
							}

							if (currentPosition != -1)
							{
								audioCacheService.setProgressAndState(pathName, currentPosition, CacheItem.CacheStatus.DOWNLOADED);
							} else
							{
								audioCacheService.setState(pathName, CacheItem.CacheStatus.DOWNLOADED);
							}
						}
					}

				}
			} else if ("com.syratix.khalildidi.AudioCache.broadcast.DELETED".equals(action))
			{
				String pathName = intent.getStringExtra("com.syratix.khalildidi.extra.FROM_URI");
				if ((pathName != null) && (pathName.length() > 0) && pathName.equals(getCurrentUri()))
				{
					// The deleted message stays 4.5 seconds, then gives way to the playing or
					// paused state or to the cache status.
					setStatusMessage(context.getString(R.string.status_deleted));
					if (handler != null)
					{
						handler.postDelayed(new Runnable()
						{
							@Override
							public void run()
							{
								if (audioService != null)
								{
									if (audioService.isPlaying())
									{
										showCacheStatus(CacheItem.CacheStatus.PLAYING);
									} else if (audioService.isPaused())
									{
										showCacheStatus(CacheItem.CacheStatus.PAUSED);
									} else if (audioCacheService != null)
									{
										showCacheStatus(audioCacheService.getStatus(getCurrentUri()));
									}
								} else if (audioCacheService != null)
								{
									showCacheStatus(audioCacheService.getStatus(getCurrentUri()));
								}
								updateMenuItems();
							}
						}, 4500);
					}
					Toast.makeText(Podcast13720_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			} else if ("com.syratix.khalildidi.AudioCache.broadcast.CANCELLED".equals(action))
			{
				String pathName = intent.getStringExtra("com.syratix.khalildidi.extra.FROM_URI");
				if ((pathName != null) && (pathName.length() > 0) && pathName.equals(getCurrentUri()))
				{
					showCacheStatus(CacheItem.CacheStatus.CANCELLED);
					updateMenuItems();
				}
			} else if ("com.syratix.khalildidi.AudioCache.broadcast.ERROR".equals(action))
			{
				String pathName = intent.getStringExtra("com.syratix.khalildidi.extra.FROM_URI");
				if ((pathName != null) && (pathName.length() > 0) && pathName.equals(getCurrentUri()))
				{
					String errorMessage = intent.getStringExtra("com.syratix.khalildidi.extra.ERROR_MESSAGE");
					if ((errorMessage != null) && (errorMessage.length() > 0))
					{
						errorMessage = context.getString(R.string.error_message, errorMessage);
						setStatusMessage(errorMessage);
					} else
					{
						showCacheStatus(CacheItem.CacheStatus.ERROR);
					}
					updateMenuItems();
				}
			} else if ("com.syratix.khalildidi.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				String pathName = intent.getStringExtra("com.syratix.khalildidi.extra.FILE");
				if ((pathName != null) && (pathName.length() > 0) && pathName.equals(getCurrentUri()))
				{
					// STATUS must name a CacheStatus constant; valueOf throws otherwise.
					String status = intent.getStringExtra("com.syratix.khalildidi.extra.STATUS");
					if (status != null)
					{
						CacheItem.CacheStatus cacheStatus = CacheItem.CacheStatus.valueOf(status);
						showCacheStatus(cacheStatus);
						updateMenuItems();
					}
				}
			}
		}
		
	}

	/**
	 * Decides which playlist wins. If this screen has one, a matching service playlist replaces
	 * it, a different one in the service is replaced only when the service is not preparing,
	 * playing or paused, and an empty service takes this one. If this screen has none, it adopts
	 * the service's playlist when the player type is 2 and the owner class or tag names this
	 * activity.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className,
				IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceReference.get();
			// When the binder's reference is already cleared the connection is ignored and
			// audioServiceConnected stays false.
			if (audioService == null)
			{
				return;
			}
			audioServiceConnected = true;
			refreshSeekBar();
			if (playlist != null)
			{
				Playlist incomingPlaylist = audioService.getPlaylist();
				if ((incomingPlaylist != null) && (incomingPlaylist.size() != 0))
				{
					if (playlist.isSameAs(incomingPlaylist))
					{
						// Taking the service's object means later index changes made by the
						// service are seen here too.
						playlist = incomingPlaylist;
					} else if ((incomingPlaylist.playerState != AudioService.PlaybackState.Preparing) &&
							(incomingPlaylist.playerState != AudioService.PlaybackState.Playing) &&
							(incomingPlaylist.playerState != AudioService.PlaybackState.Paused))
					{
						// Only take over the service when it is not busy with another playlist
						audioService.setPlaylist(playlist);
						audioService.playerKind = 2;
					}
				} else
				{
					audioService.setPlaylist(playlist);
					audioService.playerKind = 2;
				}
				// The goto item depends on the bound service, so the options menu is rebuilt.
				supportInvalidateOptionsMenu();

				// Reopening on a paused copy of this track starts the blink so the pause is
				// visible.
				if ((audioService != null) && (playlist.getCurrentIndex() == trackIndex) && (audioService.playbackState == AudioService.PlaybackState.Paused))
				{
					AudioItem item = playlist.getCurrentItem();
					if ((item != null) && item.isSameAs(audioService.getCurrentItem()))
					{
						startBlinking();
					}
				}
			} else
			{
				Playlist playlist = audioService.getPlaylist();
				if ((playlist != null) && (playlist.size() > 0) && (audioService.getPlayerType() == 2))
				{
					String name = Podcast13720_Episode.this.getClass().getName();
					if (name.equals(playlist.ownerClassName) || name.contains(playlist.ownerTag))
					{
						Podcast13720_Episode.this.playlist = playlist;
						// Shows whatever the service's playlist reports as current.
						loadTrack(Podcast13720_Episode.this.playlist.getCurrentIndex());
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			// The binding itself stays in place, and the system calls onServiceConnected again if
			// the service comes back.
			audioServiceConnected = false;
			audioService = null;
		}

	};

	/**
	 * Points the cache at audio_cache.dat and merges this podcast's own file into it, then shows
	 * the shown track's cache status. Saved progress is restored only when the audio service is
	 * not already on this track, because refreshSeekBar shows the live position then.
	 */
	private ServiceConnection audioCacheConnection = new ServiceConnection() 
	{
		@Override
		public void onServiceConnected(ComponentName componentName,
				IBinder service) 
		{			
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceReference.get();
			cacheServiceConnected = true;
			if (audioCacheService != null)
			{
				audioCacheService.setCurrentFile("audio_cache.dat");
				audioCacheService.loadAndMerge("Podcast13720_cache.dat");
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null)
					{
						updateCacheStatus(item.uri);
						boolean restoreProgress = true;
						if ((audioService != null) && playlist.isSameAs(audioService.getPlaylist()) && (audioService.currentTrackIndex == trackIndex))
						{
							restoreProgress = false;
						}
						if (restoreProgress)
						{
							restoreCacheProgress(item.uri);
						}
					}
					updateMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) 
		{
			cacheServiceConnected = false;
			audioCacheService = null;
		}
	};

	/**
	 * Adjusts the download, cancel and delete items in place and redraws the menu only when a
	 * visibility really changed, so frequent progress broadcasts do not rebuild it each time.
	 * Without a cache service or a playlist all three are hidden.
	 */
	private void updateMenuItems()
	{
		boolean menuChanged = false;
    	if ((audioCacheService != null) && (playlist != null))
    	{
        	String uri = getCurrentUri();
        	AudioItem currentItem = playlist.getItem(trackIndex);
        	// Download and cancel need audio that is not yet in the cache; delete needs audio that
        	// is.
        	boolean isDownloadable = ((currentItem != null) && currentItem.isAudio() && !audioCacheService.hasFile(uri));
        	if (downloadItem != null)
        	{
				boolean downloadWasVisible = downloadItem.isVisible();
				boolean downloadIsVisible = isDownloadable && canDownload(uri);
        		if (downloadWasVisible != downloadIsVisible)
        		{
        			downloadItem.setVisible(downloadIsVisible);
        			menuChanged = true;
        		}
        	}
        	if (cancelDownloadItem != null)
        	{
				boolean cancelWasVisible = cancelDownloadItem.isVisible();
				boolean cancelIsVisible = isDownloadable && isDownloading(uri);
        		if (cancelWasVisible != cancelIsVisible)
        		{
        			cancelDownloadItem.setVisible(cancelIsVisible);
        			menuChanged = true;
        		}
        	}
        	if (deleteItem != null)
        	{
				boolean deleteWasVisible = deleteItem.isVisible();
				boolean deleteIsVisible = (currentItem != null) && currentItem.isAudio() && audioCacheService.hasFile(getCurrentUri());
        		if (deleteWasVisible != deleteIsVisible)
        		{
        			deleteItem.setVisible(deleteIsVisible);
        			menuChanged = true;
        		}
        	}
    	} else
    	{
        	if (downloadItem != null && downloadItem.isVisible())
        	{
        		downloadItem.setVisible(false);
        		menuChanged = true;
        	}
        	if (cancelDownloadItem != null && cancelDownloadItem.isVisible())
        	{
        		cancelDownloadItem.setVisible(false);
        		menuChanged = true;
        	}
        	if (deleteItem != null && deleteItem.isVisible())
        	{
        		deleteItem.setVisible(false);
        		menuChanged = true;
        	}
    	}

		if (menuChanged)
		{
	        supportInvalidateOptionsMenu();
		}
	}

	@Override
    public void onPause() 
	{
    	super.onPause();
    }
    
    /**
     * Order matters: playlist and track first so loadTrack can fill the views, then the play mode,
     * then the service binds, then the receivers, then a seek bar refresh that does nothing until
     * the audio service is bound.
     */
    @Override
    public void onStart()
    {
    	super.onStart();

		Intent intent;

		if (playlist == null)
		{
			playlist = Podcast13720_PlaylistManager.getCurrentPlaylist();
		}

		if (playlist != null)
		{
			// A restored or earlier trackIndex wins over the intent's TRACK_INDEX.
			if (trackIndex != -1)
			{
				loadTrack(trackIndex);
			} else
			{
				intent = getIntent();
				if (intent != null)
				{
					int intentTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (intentTrackIndex != -1)
					{
						loadTrack(intentTrackIndex);
					}
				}
			}
		}

    	playMode = PodcastPreferences.getDefaultPlayMode(this);

		// The audio service is bound here but started only by the play, pause and stop commands.
		if (!audioServiceConnected && !audioBindPending)
		{
			audioBindPending = true;
			intent = new Intent("com.syratix.khalildidi.audio.action.START", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.syratix.khalildidi.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is started as well as bound, so it keeps running after onStop unbinds;
		// when already connected, the two cache files are selected and merged again.
		if (!cacheServiceConnected && !cacheBindPending)
		{
			cacheBindPending = true;
			intent = new Intent("com.syratix.khalildidi.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, audioCacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (cacheServiceConnected && (audioCacheService != null))
		{
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Podcast13720_cache.dat");
		}

		IntentFilter filter;

		// Each receiver is created and registered once; onStop nulls them so the next onStart
		// registers fresh ones.
		if (audioServiceReceiver == null)
		{
			filter = new IntentFilter("com.syratix.khalildidi.broadcast.STATE_CHANGED");
			filter.addAction("com.syratix.khalildidi.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.syratix.khalildidi.broadcast.POSITION_CHANGED");
			filter.addAction("com.syratix.khalildidi.broadcast.TRACK_CHANGED");
			filter.addAction("com.syratix.khalildidi.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (fileDownloaderReceiver == null)
		{
			filter = new IntentFilter("com.syratix.khalildidi.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.syratix.khalildidi.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.syratix.khalildidi.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.syratix.khalildidi.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null)
			{
				broadcastManager.registerReceiver(fileDownloaderReceiver, filter);
			}
		}

		if (audioCacheServiceReceiver == null)
		{
			filter = new IntentFilter("com.syratix.khalildidi.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.syratix.khalildidi.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.syratix.khalildidi.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.syratix.khalildidi.AudioCache.broadcast.DELETED");
			filter.addAction("com.syratix.khalildidi.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.syratix.khalildidi.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			if (audioCacheServiceReceiver != null)
			{
				broadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
			}
		}

		refreshSeekBar();
    }

    private void startBlinking()
    {
		if (blinker != null)
		{
			blinker.start();
		}
    }

    /**
     * Stops the blink and forces the label visible, so it never stays hidden in the off phase;
     * without the label, nothing is done.
     */
    private void stopBlinking()
	{
		if (blinker != null && currentTimeText != null)
		{
			blinker.stop();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

    private void resetProgress()
	{
		// Zeroes both the seek bar and the time label, as after a stop or when another track
		// plays.
		if (seekBar == null)
		{
			seekBar = findViewById(R.id.seekbar);
		}
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

    /**
     * Refreshes the seek bar.
     */
    private void refreshSeekBar()
    {
		// Looks the view up each time. When the service has this track prepared, maximum, position
		// and total time come from the live player and polling starts if playing; otherwise the
		// track's saved cache progress is shown. The seek listener is installed again each time.
		seekBar = findViewById(R.id.seekbar);

		if ((seekBar != null) && (audioService != null))
		{
			boolean playingCurrent = ((playlist != null) && playlist.isSameAs(audioService.getPlaylist()) && (audioService.currentTrackIndex == trackIndex));

			if (audioService.isPrepared() && playingCurrent)
			{
				// Seek bar
				seekBar.setMax(audioService.getDuration());
				int currentPosition = audioService.getCurrentPosition();
				if (currentPosition > 0)
				{
					seekBar.setProgress(currentPosition);
					setCurrentTime(TimeFormat.formatMillis(currentPosition));
				} else
				{
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}

				// Time label
				int duration = audioService.getDuration();
				if (duration > 0)
				{
					setTotalTime(TimeFormat.formatMillis(duration));
				} else
				{
					setTotalTime("0:00");
				}

				// Keep updating while playing
				if (audioService.isPlaying())
				{
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else
			{
				AudioItem item = null;

				if (playlist != null)
				{
					item = playlist.getItem(trackIndex);
				}

				if ((audioCacheService != null) && (item != null))
				{
					int currentPosition = audioCacheService.getProgress(item.uri);
					if (currentPosition > 0)
					{
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormat.formatMillis(currentPosition));
					} else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				} else
				{
					seekBar.setProgress(0);
				}
			}

			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
				{
					// Only user drags seek, and only when the service is on this track; the new
					// position is saved as cache progress either way, provided the audio service
					// is bound.
					if (fromUser)
					{
						if (audioService != null)
						{
							if ((playlist != null) && playlist.isSameAs(audioService.getPlaylist()) && (audioService.currentTrackIndex == trackIndex))
							{
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormat.formatMillis(progress));
							if (audioCacheService != null)
							{
								audioCacheService.setProgress(getCurrentUri(), progress);
							}
						}
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar)
				{

				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar)
				{

				}
			});

			// The pause button shows only when the service plays this exact track.
			boolean isPlaying = audioService.isPlaying() && playingCurrent;
			updatePlayPauseButtons(isPlaying);
		}
    }    
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu)
    {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		// These references let updateMenuItems and onPrepareOptionsMenu change visibility later.
		gotoCurrentItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		if (shareEnabled)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else
		{
			menu.removeItem(R.id.share);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
    }
        
    @Override
	public boolean onOptionsItemSelected(MenuItem item) 
    {
    	Intent intent;
        switch (item.getItemId())
        {
			case R.id.share:
			{
				// Without a playlist the share text falls back to the screen title.
				String sharedText = getTitle().toString();
				String episodeText = "";
				String author = "";
				String categories = "";
				String pubDate = "";
				Date datePubDate;
				int hasCategories;
				int hasAuthor;
				int hasDate;
				if (playlist != null)
				{
					AudioItem episode = playlist.getItem(trackIndex);
					if (episode != null)
					{
						episodeText = episode.title;
						author = episode.author;
						categories = episode.category;
						pubDate = episode.pubDate;
						if ((author != null) && (author.length() > 0))
						{
							hasAuthor = 1;
						} else
						{
							hasAuthor = 0;
						}
						if ((categories != null) && (categories.length() > 0))
						{
							hasCategories = 1;
						} else {
							hasCategories = 0;
						}
						if ((pubDate != null) && (pubDate.length() > 0))
						{
							hasDate = 1;
						} else
						{
							hasDate = 0;
						}
						// Shared text is the title, an optional parenthesised part with author,
						// category and date joined by commas, then the episode URI, e.g. title
						// (author, category, date) uri.
						if ((hasAuthor != 0) || (hasCategories != 0) || (hasDate != 0))
						{
							episodeText += " (";
							if (hasAuthor != 0)
							{
								episodeText += author;
								if (hasCategories != 0)
								{
									episodeText += ", " + categories;
								}
								if (hasDate != 0)
								{
									datePubDate = DateParser.parse(pubDate);
									if (datePubDate != null)
									{
										episodeText += ", " + DateUtils.formatDateTime(this, datePubDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (hasCategories != 0)
							{
								episodeText += categories;
								if (hasDate != 0)
								{
									datePubDate = DateParser.parse(pubDate);
									if (datePubDate != null)
									{
										episodeText += ", " + DateUtils.formatDateTime(this, datePubDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (hasDate != 0)
							{
								datePubDate = DateParser.parse(pubDate);
								if (datePubDate != null)
								{
									episodeText += DateUtils.formatDateTime(this, datePubDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							episodeText += ")";
						}
						episodeText += " ";
						episodeText += episode.uri;
					}
					sharedText = episodeText;
				}
				intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, sharedText));
				startActivity(intent);
				break;
			}
			case R.id.goto_current_track:
			{
    			if (playlist != null)
    			{
    				// Jumps to the playlist's current track; -1 means none and a toast says so.
    				int location = playlist.getCurrentIndex();
    				if (location != -1)
    				{
    					loadTrack(location);
    				} else
    				{
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
    				}
    			} else
    			{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    			}
				return true;
			}
			case R.id.preferences:
			{
				intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				break;
			}
			case R.id.download:
			{
				if (audioCacheService != null)
				{
					audioCacheService.download(getCurrentUri(), false);
				} else
				{
					intent = new Intent("com.syratix.khalildidi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.syratix.khalildidi.extra.FROM_URI", getCurrentUri());
					intent.putExtra("com.syratix.khalildidi.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			}
			case R.id.cancel_download:
			{
				if (audioCacheService != null)
				{
					audioCacheService.cancelDownload(getCurrentUri());
				}
				return true;
			}
			case R.id.delete:
			{
				if (audioCacheService != null)
				{
					audioCacheService.deleteCachedFile(getCurrentUri());
				} else
				{
					intent = new Intent("com.syratix.khalildidi.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.syratix.khalildidi.extra.FROM_URI", getCurrentUri());
					startService(intent);
				}
				return true;
			}
			case R.id.rewind:
			{
				// Rewinds only when the service holds this playlist; progress is zeroed for the
				// playlist's current item.
				if (isPlaylistActive())
				{
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null)
					{
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null)
						{
							audioCacheService.setProgress(currentItem.uri, 0);
						}
					}
					if ((getSeekBar() != null) && isPlayingCurrent())
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;
			}
			case R.id.stop:
			{
				if (isPlaylistActive())
				{
					intent = new Intent("com.syratix.khalildidi.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
			}
            default:
            {
            	return super.onOptionsItemSelected(item);
            }
        }

		return true;
    }

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Goto shows only when the service holds this playlist and its current index is set and
		// differs from the shown track.
		if (gotoCurrentItem != null)
		{
			if ((playlist != null) && (audioService != null))
			{
				boolean serviceHasPlaylist = playlist.isSameAs(audioService.getPlaylist());
				int current = playlist.getCurrentIndex();
				gotoCurrentItem.setVisible(serviceHasPlaylist && current != -1 && (current != trackIndex));
			} else
			{
				gotoCurrentItem.setVisible(false);
			}
		}

		// Cancel here counts queued downloads too, unlike updateMenuItems which counts only active
		// ones.
		if (downloadEnabled && (audioCacheService != null) && (playlist != null))
		{
			String uri = getCurrentUri();
			AudioItem currentItem = playlist.getItem(trackIndex);
			boolean isDownloadable = ((currentItem != null) && currentItem.isAudio() && !audioCacheService.hasFile(uri));
			if (downloadItem != null)
			{
				downloadItem.setVisible(isDownloadable && canDownload(uri));
			}
			if (cancelDownloadItem != null)
			{
				cancelDownloadItem.setVisible(isDownloadable && isQueuedOrDownloading(uri));
			}
			if (deleteItem != null)
			{
				deleteItem.setVisible((currentItem != null) && currentItem.isAudio() && audioCacheService.hasFile(getCurrentUri()));
			}

		} else
		{
			if (downloadItem != null)
			{
				downloadItem.setVisible(false);
			}
			if (cancelDownloadItem != null)
			{
				cancelDownloadItem.setVisible(false);
			}
			if (deleteItem != null)
			{
				deleteItem.setVisible(false);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	private void hideDownloadProgress()
	{
		if (downloadProgress == null)
		{
			downloadProgress = findViewById(R.id.download_progress);
		}
		if (downloadProgress != null)
		{
			downloadProgress.setVisibility(View.GONE);
		}
	}

	/**
	 * Shows the cache service's stored status for uri; nothing happens while it is unbound.
	 */
	private void updateCacheStatus(String uri)
	{
		if (audioCacheService != null)
		{
			CacheItem.CacheStatus status = audioCacheService.getStatus(uri);
			showCacheStatus(status);
		}
	}

	/**
	 * Redraws the menu only when the goto item's visibility changes.
	 */
	private void updateGotoMenuItem()
	{
		if (gotoCurrentItem != null)
		{
			boolean currentlyVisible = gotoCurrentItem.isVisible();
			boolean desiredVisible = (audioService != null) && (trackIndex != -1) &&
					isPlaylistActive() && !isCurrentTrack();
			if (currentlyVisible != desiredVisible)
			{
				gotoCurrentItem.setVisible(desiredVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * A saved position of 0 or less leaves the seek bar and time label as they are.
	 */
	private void restoreCacheProgress(String uri)
	{
		if (audioCacheService != null)
		{
			int savedPosition = audioCacheService.getProgress(uri);
			if (savedPosition > 0)
			{
				if (getSeekBar() != null)
				{
					seekBar.setProgress(savedPosition);
					setCurrentTime(TimeFormat.formatMillis(savedPosition));
				}
			}
		}
	}
}
