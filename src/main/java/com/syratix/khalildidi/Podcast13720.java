/*
 * Shows a podcast's episode list in a RecyclerView and drives playback, download caching, ringtone
 * setting, sharing and track-info dialogs through two bound services. At creation it either asks
 * the playlist manager service to load a saved playlist file or builds a playlist at once from
 * four string-array resources. The manager answers with local broadcasts that
 * PlaylistManagerReceiver turns into a new playlist, which is then synced into AudioService.
 * onStart binds AudioService and AudioCacheService and registers four local receivers; onStop
 * saves state, unbinds and unregisters them. The playlist, audioService and audioCacheService
 * fields are shared by UI handlers, receivers and CacheSyncTask, and are null-checked because
 * bindings complete asynchronously.
 */
package com.syratix.khalildidi;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

/**
 * Acts as click listener for the transport buttons and as TrackAdapter's listener and list host
 * for row clicks and context menus. All of its state lives in the fields declared after the nested
 * classes.
 */
public class Podcast13720 extends AndromoActivity
                        implements View.OnClickListener, TrackAdapter.TrackListener, TrackAdapter.ListHost {

    /**
     * Wraps buildPlayIntent in a service PendingIntent with flags 0. Android treats two
     * PendingIntents as the same when their intents match apart from extras and their request
     * codes are equal, so each caller passes a fresh requestCode (onContextItemSelected uses
     * IdGenerator.next()). Otherwise the play intents for different tracks would collapse into
     * one.
     */
    static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist, int trackIndex,
                                                String trackTitle, int requestCode) {
        Intent intent = buildPlayIntent(context, playlist, trackIndex, trackTitle);
        return PendingIntent.getService(context, requestCode, intent, 0);
    }
    /**
     * Builds a PLAY request for AudioService that carries the track index, player type 2, the
     * playlist id when a playlist is given, and the playlist manager's action prefix. A null or
     * empty title is left out. It also embeds a PendingIntent that asks the playlist manager to
     * load "Podcast13720_playlist.json", so whoever fires this play intent can also trigger that
     * load.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int index, String trackTitle) {
        Intent intent = new Intent("com.syratix.khalildidi.audio.action.PLAY", null,
                context, AudioService.class);
        intent.putExtra("com.syratix.khalildidi.extra.TRACK_INDEX", index);
        intent.putExtra("com.syratix.khalildidi.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("com.syratix.khalildidi.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.syratix.khalildidi.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast13720_PlaylistManager.getActionPrefix());
        if (trackTitle != null && !trackTitle.isEmpty()) {
            intent.putExtra("com.syratix.khalildidi.extra.TITLE", trackTitle);
        }
        Intent loadIntent = Podcast13720_PlaylistManager.createLoadIntent(context, "Podcast13720_playlist.json");
        // The load PendingIntent takes its own IdGenerator number as request code, so it never
        // matches the outer play PendingIntent or an earlier load intent.
        PendingIntent pi = PendingIntent.getService(
                context, IdGenerator.next(), loadIntent, 0);
        intent.putExtra("com.syratix.khalildidi.extra.PLAYLIST_LOAD_INTENT", pi);
        return intent;
    }
    /**
     * Builds share text in the form "title (artist, album, date) uri" from whichever parts are
     * non-empty, then formats it into R.string.listening_to. For example, title "Ep 1", album
     * "Show", no artist and a parseable pubDate give "Ep 1 (Show, <date>) <uri>". With no title
     * but a uri the text is just the uri. A null item, or one with neither title nor uri, formats
     * an empty string into the template.
     */
    private String formatNowPlaying(AudioItem item) {
        String msg = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                msg = item.title;
                String artist = item.artist;
                String album = item.album;
                String pubDate = item.pubDate;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasPubDate = pubDate != null && pubDate.length() > 0;
                // The parenthesis group is added only when at least one of artist, album or
                // pubDate is present. The ", " separators go only between parts that are present,
                // so artist plus date gives "(artist, date)".
                if (hasArtist || hasAlbum || hasPubDate) {
                    msg += " (";
                    Date date;
                    if (hasArtist) {
                        msg += artist;
                        if (hasAlbum) {
                            msg += ", ";
                            msg += album;
                        }
                        if (hasPubDate) {
                            // The pubDate string goes through DateParser and is shown with
                            // abbreviated names and the date only, without the time of day.
                            date = DateParser.parse(pubDate);
                            msg += ", ";
                            msg += DateUtils.formatDateTime(this, date.getTime(),
                                    DateUtils.FORMAT_ABBREV_ALL
                                    | DateUtils.FORMAT_SHOW_DATE);
                        }
                    } else if (hasAlbum) {
                        msg += album;
                        if (hasPubDate) {
                            date = DateParser.parse(pubDate);
                            msg += ", ";
                            msg += DateUtils.formatDateTime(this, date.getTime(),
                                    DateUtils.FORMAT_ABBREV_ALL
                                    | DateUtils.FORMAT_SHOW_DATE);
                        }
                    } else if (hasPubDate) {
                        date = DateParser.parse(pubDate);
                        msg += DateUtils.formatDateTime(this, date.getTime(),
                                DateUtils.FORMAT_ABBREV_ALL
                                | DateUtils.FORMAT_SHOW_DATE);
                    }
                    msg += ")";
                }
                if (msg.length() > 0) msg += " ";
                msg += item.uri;
            } else if (item.uri != null && item.uri.length() > 0){
                msg = item.uri;
            }
        }
        // The result is always the listening_to template with msg as its argument, so it is
        // non-empty even when msg is "".
        return getString(R.string.listening_to, msg);
    }
    // type is the permission request code: 1 ringtone, 2 notification sound, 3 alarm sound
    private void setRingtoneWithPermission(int type, int trackIndex) {
        // The pending fields remember the request so that onRequestPermissionsResult and
        // onActivityResult can resume it after the system UI returns. Every branch that ends the
        // flow resets both fields to -1.
        pendingPermissionType = type;
        pendingTrackIndex = trackIndex;
        // setTrackAs is reached only once external storage write permission is granted. Without
        // it, the request is started and this call returns early.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {
            // When Android says a rationale should be shown, the confirmation dialog explains
            // first. OK issues the request with pendingPermissionType as its request code. Cancel,
            // the negative button or backing out clear the pending values, so nothing resumes
            // later.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                        this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Podcast13720.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingPermissionType);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingPermissionType = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                };
                String msg = getString(R.string.file_save_permission_request);
                showConfirmDialog(msg, listener, cancelListener);
            } else {
                // The ringtone type doubles as the permission request code, so
                // onRequestPermissionsResult cases 1 to 3 map straight back to the RingtoneManager
                // types.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
            // Returning here skips the reset below. The permission callback still needs
            // pendingTrackIndex to know which track to set.
            return;
        } else {
            // With permission already held, the work is done synchronously. Codes 1, 2 and 3 map
            // to ringtone, notification and alarm; any other value does nothing.
            switch(type) {
            case 1:
                setTrackAs(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setTrackAs(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setTrackAs(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
            }
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }
    /**
     * Asks Podcast13720_PlaylistManager to LOAD the saved JSON playlist, passing the maximum
     * acceptable age in milliseconds. The reply arrives as PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or
     * ERROR at PlaylistManagerReceiver; NOT_LOADED falls back to expandPlaylist. onCreate passes a
     * day, or 0 when a track-info dialog is being restored.
     */
    private void loadPlaylistIfStale(long maxAgeMillis) {
        Intent intent = new Intent(
                "com.syratix.khalildidi.Podcast13720.PlaylistManager.action.LOAD", null,
                this, Podcast13720_PlaylistManager.class);
        intent.putExtra("com.syratix.khalildidi.PlaylistManager.extra.FILENAME",
                "Podcast13720_playlist.json");
        intent.putExtra("com.syratix.khalildidi.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }
    /**
     * Final step of every track-info lookup path, called with real listener stats or with
     * ListenerStats.empty(). It clears the running task and pending item at once. The dialog
     * switch, from progress to DLG_TRACK_INFO, is posted to the handler because the lookup
     * callbacks may not run on the UI thread.
     */
    private void fetchTrackInfo(final AudioItem item, final ListenerStats stats) {
        trackInfoTask = null;
        pendingInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DLG_GETTING_TRACK_INFO);
                    String nl = System.getProperty("line.separator");
                    // ListenerStats.empty() is compared by identity, so only real lookup results
                    // build the listener block. That block lists online or offline status, current
                    // and unique listeners, peak, maximum and bitrate, one per line.
                    if (stats != null && stats != ListenerStats.empty()) {
                        String title = "";
                        // The stream's current song goes below the item title after a blank line.
                        // Title "Radio" with song "Song A" becomes "Radio", an empty line, then
                        // "Song A".
                        if (stats.getCurrentSong().length() > 0) {
                            title = item.title + nl + nl + stats.getCurrentSong();
                        } else {
                            title = item.title;
                        }
                        trackInfoTitle = title;
                        String shoutcast = "";
                        if (stats.status != 0) {
                            shoutcast += getString(R.string.metadata_status_online);
                        } else {
                            shoutcast += getString(R.string.metadata_status_offline);
                        }
                        shoutcast += nl;
                        shoutcast += getString(R.string.metadata_current_listeners,
                            stats.currentListeners, stats.uniqueListeners);
                        shoutcast += nl;
                        shoutcast += getString(R.string.metadata_peak_listeners,
                            stats.peakListeners);
                        shoutcast += nl;
                        shoutcast += getString(R.string.metadata_max_listeners,
                            stats.maxListeners);
                        shoutcast += nl;
                        shoutcast += getString(R.string.metadata_bitrate,
                            stats.bitrate);
                        trackInfoShoutcast = shoutcast;
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Stream lookups have no ID3 data, so artist, album and year are blanked.
                    // Otherwise text from an earlier track's dialog would still show.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A fresh dialog starts at the top; only a restored dialog uses a saved scroll
                    // offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DLG_TRACK_INFO);
                    // A lookup that gave no stats marks its url, so the next request skips it.
                    if (stats == ListenerStats.empty() && isNewBadHtml(item.uri)) {
                        lastBadHtml = item.uri;
                    }
                }
            });
        }
    }
    /**
     * Applies the repeat mode to the service and the playlist, when each exists. It persists the
     * enum name under "REPEAT_MODE" in the shared "SoundBoardActivity" preferences with a
     * synchronous commit. A non-empty msg is then shown in the reused toast; the options menu
     * passes null, so it shows none.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getSharedPreferences(
                "com.syratix.khalildidi.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            // One Toast is kept and its text replaced, so repeated taps on the repeat indicator
            // update a single toast instead of queuing several.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }
    /**
     * Both buttons share one click listener that tells them apart by the which argument.
     * Dismissing with back or a touch outside goes only to cancelListener.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
        .setMessage(msg)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
    }
    /**
     * True when the url is non-null and differs from lastBadHtml. Only one failing url is
     * remembered, so a second failing stream replaces the first and the first is looked up again
     * on its next request.
     */
    private boolean isNewBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }
    /**
     * From Android M on, changing ringtones needs WRITE_SETTINGS, which is granted only on the
     * system settings screen. OK opens ACTION_MANAGE_WRITE_SETTINGS for this package with request
     * code PERMISSION_REQUEST_SETTINGS. onActivityResult then checks canWriteSettings and resumes
     * with the pending type and index saved here.
     */
    private void requestWriteSettingsPermission(final int settingsType, final int trackIndex) {
        pendingPermissionType = settingsType;
        pendingTrackIndex = trackIndex;
        String msg = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    // The package: URI opens the settings page for this app, not the general list
                    // of apps.
                    intent.setData(Uri.parse("package:com.syratix.khalildidi"));
                    startActivityForResult(intent, PERMISSION_REQUEST_SETTINGS);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                    break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener =
                new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(msg, listener, cancelListener);
    }
    /**
     * The text is kept in statusText so onSaveInstanceState can carry it across recreation. The
     * track_title view is looked up lazily and cached; onStop and playTrackAt drop the cache so
     * the view is looked up again.
     */
    private void setStatusText(String statusText) {
        this.statusText = statusText;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
        	titleView.setText(statusText);
        }
    }
    /**
     * Starts playback of one row. It sets the playlist's current index, takes the item from the
     * adapter, and does nothing more unless both the item and the bound service exist. The service
     * gets this playlist, player kind 2 and auto-start, then a play intent with the index. A saved
     * cache position is sent as SEEK_TO, so a half-heard episode resumes there.
     */
    private void playTrackAt(int index) {
        Playlist playlist = this.playlist;
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // The adapter can still be null before refreshTrackList has run, in which case item stays
        // null and no playback starts.
        TrackAdapter adapter = (TrackAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(index);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerKind = 2;
            audioService.setAutoStart(true);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.syratix.khalildidi.extra.TRACK_INDEX", index);
            if (audioCacheService != null) {
                // getProgress gives a negative value when no position is stored. 0 is still sent
                // as SEEK_TO, which is how a rewound track restarts from the beginning.
                int msec = audioCacheService.getProgress(item.uri);
                if (msec >= 0) {
                    intent.putExtra("com.syratix.khalildidi.extra.SEEK_TO", msec);
                }
            }
            startService(intent);
            titleView = null;
            // If the service is not bound yet, the same intent is also used to bind, and the
            // request flag stops onStart from binding a second time.
            if (!audioServiceBound) {
                audioServiceBindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }
    /**
     * Checks, in order, that storage is mounted, a playlist exists, the index gives an item, the
     * item is not a live stream, and a ringtone has a phone radio. Each failed check shows a long
     * toast naming the ringtone type. On success SetRingtoneService gets the item, the playlist
     * folder and the type; it reports back with RINGTONE_SET or ERROR broadcasts to
     * SetRingtoneReceiver.
     */
    private void setTrackAs(int trackIndex, int type) {
        if (!isExternalStorageMounted()) {
            String msg = getString(R.string.unable_to_set_no_external_storage,
                             ringtoneTypeLabel(type));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        } else {
            Playlist playlist = this.playlist;
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isStream()) {
                        String msg = getString(R.string.unable_to_set_live_stream,
                                         ringtoneTypeLabel(type));
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    } else {
                        boolean hasTelephony = hasTelephony();
                        // Only the ringtone type needs telephony. Notification and alarm sounds
                        // can still be set on devices without a phone radio.
                        if (!hasTelephony && type == RingtoneManager.TYPE_RINGTONE) {
                            String msg = getString(R.string.unable_to_set_ringtone_on_wifi);
                            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.syratix.khalildidi.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.syratix.khalildidi.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.syratix.khalildidi.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    String msg = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                }
            } else {
                String msg = getString(R.string.error_no_playlist);
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            }
        }
    }
    /**
     * Maps the three RingtoneManager types to their string resources and throws
     * IllegalArgumentException for any other value. setTrackAs passes only those three.
     */
    private String ringtoneTypeLabel(int type) {
        int resId = 0;
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            resId = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            resId = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_ALARM:
            resId = R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }
    private static String getAnalyticsEventName() {
        // Yields "podcast_event".
        return "Podcast".toLowerCase() + "_event";
    }
    /**
     * Rebuilds the playlist from the four string-array resources through the manager's EXPAND
     * action, then has it saved to the JSON file. First it publishes an empty MANUAL playlist with
     * the same id and detail activity as the one onCreate builds. The reply, PLAYLIST_EXPANDED or
     * ERROR with ERROR_EXPANDING, stops the refresh animation started at the end.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.syratix.khalildidi.Podcast13720.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast13720_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Podcast13720/podcast_playlist_0";
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = getPlayMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.detailActivityClassName = "com.syratix.khalildidi.Podcast13720_Episode";
        Podcast13720_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.syratix.khalildidi.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast13720_track_files);
        intent.putExtra("com.syratix.khalildidi.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast13720_track_titles);
        intent.putExtra("com.syratix.khalildidi.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast13720_track_descriptions);
        intent.putExtra("com.syratix.khalildidi.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast13720_track_types);
        intent.putExtra("com.syratix.khalildidi.PlaylistManager.extra.FILENAME",
                "Podcast13720_playlist.json");
        intent.putExtra("com.syratix.khalildidi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }
    /**
     * Creates the TrackAdapter on the first call; later calls swap in the current playlist and
     * cache service, then restore the saved scroll row. After that it handles autoplay, which
     * waits until both playlist and service exist. Until then the early return leaves
     * autoPlayTrack and autoPlayPending for onServiceConnected to act on.
     */
    private void refreshTrackList() {
        RecyclerView recyclerView = this.recyclerView;
        if (recyclerView == null) return;
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            adapter = new TrackAdapter(this, this, this, playlist, audioCacheService);
            recyclerView.setAdapter(adapter);
        } else {
            TrackAdapter trackAdapter = (TrackAdapter)adapter;
            if (trackAdapter != null) {
                trackAdapter.setPlaylist(playlist);
                // A null cache service is not pushed, so the adapter keeps its previous one.
                // onStop clears it explicitly instead.
                if (audioCacheService != null) {
                    trackAdapter.setCacheService(audioCacheService);
                }
            }
        }
        restoreScrollPosition();
        if (playlist == null || audioService == null) return;
        if (autoPlayTrack >= 0) {
            Playlist queue = audioService.getPlaylist();
            boolean isQueuePlaylist = playlist.isSameAs(queue);
            // Autoplay starts only if the service is still loading, or is paused on a different
            // playlist. A service already playing this playlist, or playing another one, is left
            // alone.
            if (audioService.isLoading()
                || (audioService.isPaused() && !isQueuePlaylist)) {
                playTrackAt(autoPlayTrack);
            }
            // The requested track is consumed even when the condition fails, so an AutoPlayTrack
            // extra fires at most once.
            autoPlayTrack = -1;
        } else {
            if (!autoPlayPending) return;
            Playlist queue = audioService.getPlaylist();
            boolean isQueuePlaylist = playlist.isSameAs(queue);
            if (audioService.isLoading()
                || (audioService.isPaused() && !isQueuePlaylist)) {
                playTrackAt(0);
            }
        }
        autoPlayPending = false;
    }
    /**
     * Gives the shuffle mode that onCreate, expandPlaylist and PlaylistManagerReceiver assign to
     * every new playlist. Its initial value is SEQUENTIAL, so changing that value changes the mode
     * of every rebuilt list.
     */
    private Playlist.ShuffleMode getPlayMode() {
        Playlist.ShuffleMode play_mode = Playlist.ShuffleMode.SEQUENTIAL;
        if (play_mode == null) {
            if (playlist != null) {
                play_mode = playlist.shuffleMode;
            } else if (audioService != null) {
                play_mode = audioService.getShuffleMode();
            } else {
                play_mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return play_mode;
    }
    /**
     * getPreferences is private to this activity, so "listIndex" does not clash with other
     * screens. A missing value scrolls to row 0.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int firstVisibleItem = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisibleItem);
            }
        }
    }
    /**
     * Saves the first fully visible row, the playlist's player state name and its current index,
     * with a synchronous commit. NO_POSITION, as with an empty list or no row fully on screen, is
     * stored as 0. It runs from onPause and before a refresh rebuilds the list.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == RecyclerView.NO_POSITION) {
                firstVisibleItem = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);
                    if (playlist != null) {
                        editor.putString("playerState",
                                playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }
    /**
     * True when the service is bound and its playlist isSameAs this one. This test, not whether
     * audio is actually playing, gates prev and next and every AudioServiceReceiver update.
     */
    private boolean isQueuePlaying() {
        return audioService != null && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    }
    /**
     * Before Android M, WRITE_SETTINGS is granted at install time, so the check only runs on M and
     * later.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }
    /**
     * Reports whether the device has a phone radio (PHONE_TYPE_NONE gives false). If no
     * TelephonyManager is available, it assumes telephony exists.
     */
    private boolean hasTelephony() {
        boolean telephony = true;
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            int phoneType = tm.getPhoneType();
            telephony = phoneType != TelephonyManager.PHONE_TYPE_NONE;
        }
        return telephony;
    }
    /**
     * Only full read-write mounting counts; MEDIA_MOUNTED_READ_ONLY fails this check, unlike the
     * looser check in CacheSyncTask.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
    /**
     * Expands the refresh item's action view while a playlist is being rebuilt. If the menu does
     * not exist yet, startProgressWhenReady makes onCreateOptionsMenu start it later. The flag is
     * also saved across recreation.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
        startProgressWhenReady = refreshMenuItem == null;
    }
    /**
     * Clears the deferred flag as well, so a menu created after the rebuild has finished does not
     * start the animation again.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }
    /**
     * Publishes the current playlist through the manager's static setter before sending SAVE. The
     * intent itself names only the file, so the playlist must be set first.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.syratix.khalildidi.Podcast13720.PlaylistManager.action.SAVE", null,
                this, Podcast13720_PlaylistManager.class);
        intent.putExtra("com.syratix.khalildidi.PlaylistManager.extra.FILENAME",
                "Podcast13720_playlist.json");
        Podcast13720_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
    // Hands the given playlist to the audio service, keeping the service's current track and state.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing until both the service and the new playlist exist. If the service has no
        // playlist at all, the comparison is skipped and the new one is handed over directly.
        if (audioService != null && newPlaylist != null) {
            Playlist queue = audioService.getPlaylist();
            if (queue != null) {
                Playlist.ensureLoaded();
                Playlist current = this.playlist;
                boolean same = true;
                // Different objects are compared field by field, from detail class and id down to
                // items and name. A null current playlist fails instanceof, so it counts as
                // different.
                if (current != queue) {
                    if (current instanceof Playlist) {
                        same = EqualityUtil.equal(queue.detailActivityClassName, current.detailActivityClassName)
                                && EqualityUtil.equal(queue.id, current.id)
                                && EqualityUtil.equal(queue.source, current.source)
                                && EqualityUtil.equal(queue.folder, current.folder)
                                && EqualityUtil.equal(queue.shuffleMode, current.shuffleMode)
                                && EqualityUtil.equal(queue.timestamp, current.timestamp)
                                && EqualityUtil.equal(queue.repeatMode, current.repeatMode)
                                && EqualityUtil.equal(queue.version, current.version)
                                && EqualityUtil.equal(queue.items, current.items)
                                && EqualityUtil.equal(queue.name, current.name);
                    } else {
                        same = false;
                    }
                }
                // When the playlists differ, the new one is handed over only if the service's
                // queue isSameAs it. Otherwise the method returns without calling setPlaylist, and
                // the service stays on its other list.
                if (!same) {
                    if (!queue.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Keeps the queue's index when it still points at the item the service is
                    // playing. Otherwise it searches the new list by equals, then by uri, or uses
                    // -1 when the service has no item. If the queue index is 3 but the playing
                    // item is now at position 5, the new playlist gets 5.
                    int currentIndex = queue.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.matches(
                            queue.getItem(currentIndex),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = -1;
                            if (newPlaylist.items != null) {
                                int size = newPlaylist.items.size();
                                for (int i = 0; i < size; i++) {
                                    if (currentItem.equals(newPlaylist.items.get(i))) {
                                        currentIndex = i;
                                        break;
                                    }
                                }
                            }
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // A -1 or out-of-range result leaves the new playlist's own current index as
                    // it was.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The playback state is copied even when the lists matched, so rows can show the
                // live state of the current track.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerKind = 2;
        }
    }

    @Override
    public void onTrackClicked(int position) {
        if (position < 0) return;
        Intent episode_intent = new Intent(this, Podcast13720_Episode.class);
        episode_intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        episode_intent.putExtra("TRACK_INDEX", position);
        Podcast13720_PlaylistManager.setCurrentPlaylist(playlist);
        AdCallback ad_callback = new AdCallback(this, episode_intent);
        ActivityHelper.launchWithAd(this, ad_callback);
    }
    /** @param menu the context menu to be populated for the track.
     * The group ids are handled in onContextItemSelected.
     *
     * @param position the position of the clicked item */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // An invalid position, or no playlist, leaves the menu empty and skips even the share
        // item.
        if (playlist == null || !playlist.isValidIndex(position)) return;
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // Menu group ids are the cases of onContextItemSelected, and each item id carries the row
        // position. Without a bound cache service, only the share item can be added.
        if (audioCacheService != null) {
            // This branch covers remote, downloadable items whose file is not cached. It offers
            // download, stream and transport actions based on the cache status.
            if (item != null && item.isDownloadable()
                    && !item.isLocalFile()
                    && !audioCacheService.hasFile(item.uri)) {
                // Download items need the static cacheDownloadEnabled flag and a status other than
                // queued, downloading, downloaded or playing. "Download and play" is also hidden
                // while the item streams.
                if (cacheDownloadEnabled) {
                    CacheItem.CacheStatus status = audioCacheService.getStatus(item.uri);
                    if (status != CacheItem.CacheStatus.QUEUED
                            && status != CacheItem.CacheStatus.DOWNLOADING
                            && status != CacheItem.CacheStatus.DOWNLOADED
                            && status != CacheItem.CacheStatus.PLAYING) {
                        if (audioCacheService.getStatus(item.uri)
                                != CacheItem.CacheStatus.STREAMING) {
                            menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                        }
                        menu.add(12, position, 0, R.string.audio_context_menu_download);
                    }
                }
                if (audioCacheService.getStatus(item.uri)
                        == CacheItem.CacheStatus.DOWNLOADING) {
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                }
                CacheItem.CacheStatus status = audioCacheService.getStatus(item.uri);
                if (status != CacheItem.CacheStatus.STREAMING
                        && status != CacheItem.CacheStatus.DOWNLOADING
                        && status != CacheItem.CacheStatus.DOWNLOADED
                        && status != CacheItem.CacheStatus.PLAYING) {
                    // Streaming is offered unless the item is already streaming, downloading,
                    // downloaded or playing.
                    menu.add(14, position, 0, R.string.audio_context_menu_stream);
                }
                // isCurrent means the service is on this playlist and this row is its current
                // track. Pause then needs active playback, while stop and rewind also work when
                // paused.
                boolean isCurrent = audioService != null
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrent(position);
                if (isCurrent && audioService.isPlaying()) {
                    menu.add(16, position, 0, R.string.audio_context_menu_pause);
                }
                if (isCurrent && (audioService.isPlaying() || audioService.isPaused())) {
                    menu.add(17, position, 0, R.string.audio_context_menu_stop);
                    if (audioService != null && audioService.getCurrentPosition() > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else if (audioCacheService.getProgress(item.uri) > 0) {
                    menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                }
            } else {
                boolean isCurrent = audioService != null
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrent(position);
                AudioService.PlaybackState state = playlist.playerState;
                if (!isCurrent || state != AudioService.PlaybackState.Playing) {
                    menu.add(15, position, 0, R.string.audio_context_menu_play);
                }
                if (isCurrent) {
                    if (state == AudioService.PlaybackState.Playing
                            || state == AudioService.PlaybackState.Preparing) {
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }
                    if (state != AudioService.PlaybackState.Stopped) {
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);
                    }
                    if (audioService != null && audioService.getCurrentPosition() > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else if (audioCacheService.getProgress(item.uri) > 0) {
                    menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                }
                if (item != null && audioCacheService.hasFile(item.uri)) {
                    menu.add(19, position, 0, R.string.audio_context_menu_delete);
                }
            }
        }
        // Sharing is added independently of the cache service, for any valid row.
        if (shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }
    @Override
    protected String getActivityTitleForAnalytics() {
        // The activity title string names this screen in analytics calls.
        return getString(R.string.Podcast13720_activity_title);
    }
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    @Override
    public String[] getParentClassNamesArray() {
        Resources res = getResources();
        return res.getStringArray(R.array.activity_000_classes);
    }
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    @Override
    protected boolean isParentReachable() {
        // parentChecker is a static instance, so its reachability check is shared by all instances
        // of this screen.
        return parentChecker.isReachable(this, "material");
    }
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == PERMISSION_REQUEST_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if(id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerKind = 2;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.syratix.khalildidi.extra.TRACK_INDEX", index);
                    intent.putExtra("com.syratix.khalildidi.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isQueuePlaying()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    String msg = getString(R.string.error_no_playlist);
                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isQueuePlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    String msg = getString(R.string.error_no_playlist);
                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode play_mode = getPlayMode();
                if (play_mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    Playlist.ShuffleMode next_mode = Playlist.ShuffleMode.SHUFFLE;
                    String msg = getString(R.string.audio_shuffle_is_on);
                } else {
                    Playlist.ShuffleMode next_mode = Playlist.ShuffleMode.SEQUENTIAL;
                    String msg = getString(R.string.audio_shuffle_is_off);
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast for each step.
                // With no playlist the mode reads as OFF, so a tap stores ONE_TRACK in the service
                // and preferences only.
                switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
                }
            }
        }
    }
    /**
     * Handles the track context menu. Group ids: 1-3 set the track as ringtone,
     * notification or alarm sound, 4 shares it, 6 shows track info, 11-19 are
     * download, playback and cache actions.
     *
     * @param item The context menu item that was selected.
     * @return true when the item was handled here.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean listChanged = false;
        // The item id is the row position that onCreateTrackContextMenu stored; -1 means the item
        // does not belong to a track row, so super handles it.
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        switch (groupId) {
        // Each ringtone group needs its allow flag. With WRITE_SETTINGS it proceeds straight to
        // the storage check. Without it, the route runs through the settings screen,
        // onActivityResult, setRingtoneWithPermission and possibly a storage permission request
        // before setTrackAs.
        case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
            break;
        case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
            break;
        case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
            break;
        case 4:
                // The share text comes from formatNowPlaying; a missing item or playlist shows an
                // error toast, and then no chooser opens.
                if (shareEnabled) {
                    Intent intent = null;
                    String msg = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String shareText = formatNowPlaying(audioItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to,
                                        PodcastLabels.forColor(this, themeColor));
                            }
                            msg = shareText;
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, msg);
                        } else {
                            msg = getString(R.string.error_could_not_get_selected_item);
                            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        msg = getString(R.string.error_no_playlist);
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
            break;
        // Only records the item and shows the progress dialog. The lookup itself starts in
        // onPrepareDialog, so recreating the dialog after rotation restarts it.
        case 6:
            {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        pendingInfoItem = audioItem;
                        showDialog(DLG_GETTING_TRACK_INFO);
                    }
                }
            }
            break;
        case 11:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isStream()) {
                    // Each download-and-play gets a new request code, so its play PendingIntent
                    // stays distinct from those of other tracks queued for download.
                    int requestCode = IdGenerator.next();
                    PendingIntent playIntent = Podcast13720.buildPlayPendingIntent(this,
                            playlist, index, audioItem.title, requestCode);
                    if (playIntent != null) {
                        // A bound cache service is called directly. Otherwise the same request
                        // goes as a DOWNLOAD intent to AudioCacheService with autoplay on.
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(audioItem.uri, false, true, playIntent);
                        } else {
                            Intent intent = new Intent("com.syratix.khalildidi.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.syratix.khalildidi.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.syratix.khalildidi.extra.AUTOPLAY", true);
                            intent.putExtra("com.syratix.khalildidi.extra.AUTOPLAY_INTENT", playIntent);
                            startService(intent);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    } else {
                        String msg = getString(R.string.error_unable_to_start_audio_service);
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;
        case 12:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isStream()) {
                    if (audioCacheService != null) {
                        audioCacheService.download(audioItem.uri, false);
                    } else {
                        Intent intent = new Intent("com.syratix.khalildidi.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.syratix.khalildidi.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.syratix.khalildidi.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                }
            }
            break;
        case 13:
            if (playlist != null && audioCacheService != null) {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    audioCacheService.cancelDownload(audioItem.uri);
                }
            }
            break;
        case 14:
        case 15:
            // Stream and play both go through playTrackAt, which resumes from any saved cache
            // position.
            playTrackAt(index);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            break;
        case 16:
            // Pause and stop act only on the service's current track of this playlist. Picking
            // them for another row does nothing, yet still returns true.
            if (audioService != null && playlist != null) {
                boolean isQueuePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (isQueuePlaylist && playlist.isCurrent(index)) {
                    audioService.playerKind = 2;
                    audioService.setAutoStart(true);
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            }
            break;
        case 17:
            if (audioService != null && playlist != null) {
                boolean isQueuePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (isQueuePlaylist && playlist.isCurrent(index)) {
                    audioService.playerKind = 2;
                    audioService.setAutoStart(true);
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            }
            break;
        case 18:
            // Rewinding the current track seeks the service to 0 and zeroes its cached position.
            // For any other row only the cached position is zeroed, so playTrackAt later sends
            // SEEK_TO 0. Either way the list is redrawn to show the reset progress.
            if (audioService != null && playlist != null) {
                boolean isQueuePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (isQueuePlaylist && playlist.isCurrent(index)) {
                    audioService.playerKind = 2;
                    audioService.setAutoStart(true);
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUriAt(index), 0);
                    }
                    listChanged = true;
                } else if (audioCacheService != null) {
                    audioCacheService.setProgress(playlist.getUriAt(index), 0);
                    listChanged = true;
                }
                if (listChanged) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;
        case 19:
            // Deletes the cached copy either directly or through a DELETE intent. The DELETED
            // broadcast then triggers the toast in AudioCacheServiceReceiver.
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    if (audioCacheService != null) {
                        audioCacheService.deleteCachedFile(audioItem.uri);
                    } else {
                        Intent intent = new Intent("com.syratix.khalildidi.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.syratix.khalildidi.extra.FROM_URI", audioItem.uri);
                        startService(intent);
                    }
                }
            }
            break;
        default:
            return super.onContextItemSelected(item);
        }
        // Any recognised group returns true, even when its guards skipped the action.
        return true;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The local broadcast manager must exist before onStart registers the receivers.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast13720_activity_title);
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks the theme colour as unset, so the PodcastLabels lookup runs only once per
        // instance.
        if (themeColor == -1) {
            themeColor = PodcastLabels.forColor(this);
        }

        // hasSavedState becomes true when a track-info lookup was in progress at save time. In
        // that case the playlist reload below asks for a max age of 0.
        boolean hasSavedState = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(DLG_TRACK_INFO_KEY);
            lastBadHtml = savedInstanceState.getString(LAST_BAD7_HTML);
            pendingInfoItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            if (pendingInfoItem != null) {
                hasSavedState = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);
            // A restored status message is shown again at once through setStatusText.
            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            if (statusText != null) {
                setStatusText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_KEY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE_KEY);
        }
        Intent intent = getIntent();
        if (intent != null) {
            // An AutoPlayTrack extra names a row to start once the playlist and service are ready;
            // -1 means no autoplay.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // If the manager is already loading or expanding, no new request is sent and its broadcast
        // is awaited. A fresh start works out whether a saved playlist exists, while a restored
        // instance keeps its saved flags. Only an expansion restarts the refresh animation.
        boolean busy = Podcast13720_PlaylistManager.isLoadingOrExpanding(this);
        if (busy) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isSaved(this);
                needRefreshAction = playlistExpandable;
            }
            if (Podcast13720_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            playlistExpandable = Playlist.isSaved(this);
            // A saved playlist means the refresh action is shown and the saved file is loaded, not
            // rebuilt.
            if (playlistExpandable) {
                needRefreshAction = true;
                // One day; restoring a dialog passes 0 instead.
                long maxAgeMillis = DateUtils.DAY_IN_MILLIS;
                if (showingTrackInfo || hasSavedState) {
                    maxAgeMillis = 0;
                }
                loadPlaylistIfStale(maxAgeMillis);
            } else {
                // With no saved playlist, the list is built synchronously from the four parallel
                // string arrays, one AudioItem per index.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Podcast13720/podcast_playlist_0";
                builder.buildState = Playlist.PlaylistBuilder.BuildState.IN_PROGRESS;
                Resources resources = getResources();
                String[] files = resources.getStringArray(R.array.Podcast13720_track_files);
                String[] titles = resources.getStringArray(R.array.Podcast13720_track_titles);
                String[] descriptions = resources.getStringArray(R.array.Podcast13720_track_descriptions);
                String[] types = resources.getStringArray(R.array.Podcast13720_track_types);
                builder.items = null;
                builder.buildState = Playlist.PlaylistBuilder.BuildState.IN_PROGRESS;
                // The arrays must all have the same length. Otherwise items stays null, yet the
                // build is still stamped and marked COMPLETE. A CANCELLED state breaks out of the
                // labelled block, skipping the timestamp and COMPLETE.
                buildItems: {
                    if (files != null && titles != null && descriptions != null && types != null
                            && files.length == titles.length && files.length == descriptions.length
                            && files.length == types.length) {
                        builder.items = new ArrayList<>(files.length);
                        int length = files.length;
                        for (int i = 0; i < length; i++) {
                            if (builder.buildState == Playlist.PlaylistBuilder.BuildState.CANCELLED) {
                                break buildItems;
                            }
                            // Type names must match TrackType constants exactly; valueOf throws
                            // IllegalArgumentException for any other text.
                            AudioItem.TrackType type = AudioItem.TrackType.valueOf(types[i]);
                            AudioItem.Builder itemBuilder = new AudioItem.Builder();
                            itemBuilder.uri = files[i];
                            itemBuilder.title = titles[i];
                            itemBuilder.description = descriptions[i];
                            itemBuilder.type = type;
                            builder.items.add(itemBuilder.build());
                        }
                    }
                    builder.timestamp = System.currentTimeMillis();
                    builder.buildState = Playlist.PlaylistBuilder.BuildState.COMPLETE;
                }
                builder.source = Playlist.PlaylistSource.MANUAL;
                builder.shuffleMode = getPlayMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.detailActivityClassName = "com.syratix.khalildidi.Podcast13720_Episode";
                playlist = builder.build();
                // Shows the built list at once. Autoplay waits for the service connection when the
                // service is not bound yet.
                refreshTrackList();
            }
        }
        // Makes the volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        ActivityHelper.loadBannerAd(this, adLayout);
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dlg;
        switch(id) {
        case DLG_GETTING_TRACK_INFO:
            ProgressDialog progress = new ProgressDialog(this);
            dlg = progress;
            String msg = getString(R.string.getting_track_info);
            progress.setMessage(msg);
            progress.setIndeterminate(true);
            DialogInterface.OnCancelListener cancelListener =
                    new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // With no running task, a cancel leaves the dialog for the pending
                    // fetchTrackInfo post to remove.
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingInfoItem = null;
                        removeDialog(DLG_GETTING_TRACK_INFO);
                    }
                }
            };
            progress.setOnCancelListener(cancelListener);
            break;
        case DLG_TRACK_INFO:
            LayoutInflater inflater = LayoutInflater.from(this);
            infoDialogView = inflater.inflate(R.layout.audio_track_info, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder
            .setTitle(R.string.track_info_dialog_title)
            .setView(infoDialogView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        showingTrackInfo = false;
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        showingTrackInfo = false;
                        break;
                    }
                }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    showingTrackInfo = false;
                }
            });
            dlg = builder.create();
            break;
        default:
            dlg = super.onCreateDialog(id);
            break;
        }
        return dlg;
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (!needRefreshAction) {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        } else {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        ActivityHelper.loadBannerAd(this, adLayout);
    }
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingInfoItem = null;
        audioService = null;
        super.onDestroy();
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        boolean handled = true;
        switch (item.getItemId()) {
        case R.id.goto_current_track:
            {
                boolean opened = false;
                if (playlist != null && audioService != null) {
                    boolean isQueue = playlist.isSameAs(audioService.getPlaylist());
                    int index = playlist.getCurrentIndex();
                    if (isQueue && index != -1) {
                        Intent episode_intent = new Intent(this, Podcast13720_Episode.class);
                        episode_intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        episode_intent.putExtra("TRACK_INDEX", index);
                        Podcast13720_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(episode_intent);
                        opened = true;
                    }
                }
                if (!opened) {
                    String msg = getString(R.string.no_current_track);
                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                }
            }
            break;
        case R.id.preferences:
            intent = new Intent(this, PodcastPreferences.class);
            startActivity(intent);
            break;
        case R.id.refresh:
            {
                saveListState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            } else {
                handled = false;
            }
            break;
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            } else {
                handled = false;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            } else {
                handled = false;
            }
            break;
        case R.id.share:
            {
                String msg = "";
                // Sharing prefers the service's live title, unless it is the no_track placeholder,
                // followed by the current item's uri. Without a track it falls back to
                // formatNowPlaying, then to a label built from the theme colour.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getCurrentTitle();
                    if (title != null && title.length() > 0
                        && !title.equals(getString(R.string.no_track))) {
                        msg = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (msg.length() > 0) msg += " ";
                        msg += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    msg = formatNowPlaying(playlist.getCurrentItem());
                }
                if (msg.length() == 0) {
                    msg = getString(R.string.listening_to, PodcastLabels.forColor(this, themeColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(shareIntent);
            }
            break;
        case R.id.shuffle_mode_off:
            {
                Playlist.ShuffleMode next_mode = Playlist.ShuffleMode.SEQUENTIAL;
                handled = false;
            }
            break;
        case R.id.shuffle_mode_on:
            {
                Playlist.ShuffleMode next_mode = Playlist.ShuffleMode.SHUFFLE;
                handled = false;
            }
            break;
        case R.id.stop:
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(stopIntent);
            }
            break;
        default:
            handled = false;
            break;
        }
        // super only sees items this screen did not handle.
        return handled || super.onOptionsItemSelected(item);
    }
    @Override
    public void onPause() {
        super.onPause();
        // Saving on every pause keeps the scroll row and current track even if the process is
        // killed in the background.
        saveListState();
        configurationChanging = false;
    }
    @Override
    protected void onPrepareDialog(int id, Dialog dlg) {
        super.onPrepareDialog(id, dlg);
        switch (id) {
        case DLG_GETTING_TRACK_INFO:
            {
                final AudioItem infoItem = this.pendingInfoItem;
                if (infoItem != null) {
                    if (infoItem.type.isStream()) {
                        // A url recorded in lastBadHtml skips the network lookup and goes straight
                        // to the title-only dialog.
                        if (isNewBadHtml(infoItem.uri)) {
                            this.pendingInfoItem = infoItem;
                            ShoutcastUtil.Callback callback =
                                new ShoutcastUtil.Callback() {
                                @Override
                                public void invoke(ListenerStats stats) {
                                    fetchTrackInfo(infoItem, stats);
                                }
                                public void onError(String message) {
                                    fetchTrackInfo(infoItem, ListenerStats.empty());
                                }
                            };
                            StreamInfoTask streamTask = new StreamInfoTask(callback);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{infoItem.uri});
                        } else {
                            fetchTrackInfo(infoItem, ListenerStats.empty());
                        }
                    } else {
                        this.pendingInfoItem = infoItem;
                        ID3Util.Callback callback =
                            new ID3Util.Callback() {
                            @Override
                            public void invoke(String title, String album,
                                    String artist, String year) {
                                // Tags are used only when all four strings are non-null; any
                                // missing one falls back to the title-only dialog built from the
                                // item.
                                if (title != null && album != null
                                        && artist != null && year != null) {
                                    removeDialog(DLG_GETTING_TRACK_INFO);
                                    trackInfoTitle = title;
                                    trackInfoAlbum = album;
                                    trackInfoArtist = artist;
                                    trackInfoYear = year;
                                    trackInfoDescription = infoItem.description;
                                    trackInfoShoutcast = "";
                                    trackInfoScrollY = 0;
                                    trackInfoTask = null;
                                    pendingInfoItem = null;
                                    showingTrackInfo = true;
                                    showDialog(DLG_TRACK_INFO);
                                } else {
                                    fetchTrackInfo(infoItem, ListenerStats.empty());
                                }
                            }
                            public void onError(String message) {
                                fetchTrackInfo(infoItem, ListenerStats.empty());
                            }
                        };
                        // Assets are opened with AssetManager.openFd. The uri is relative to the
                        // playlist folder, so folder "audio" and uri "ep1.mp3" open
                        // "audio/ep1.mp3".
                        if (infoItem.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            trackInfoTask = assetTask;
                            try {
                                String filename = infoItem.uri;
                                // After a rotation the playlist may still be loading.
                                String folder =  this.playlist != null
                                        ? this.playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    filename = folder + "/" + filename;
                                }
                                AssetFileDescriptor fd = getAssets().openFd(
                                        filename);
                                assetTask.execute(new AssetFileDescriptor[]{fd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingInfoItem = null;
                            	if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            fetchTrackInfo(infoItem,
                                                    ListenerStats.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                            trackInfoTask = remoteTask;
                            remoteTask.execute(new String[]{infoItem.uri});
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DLG_GETTING_TRACK_INFO);
                                trackInfoTitle = getString(R.string.track_has_no_title);
                                trackInfoArtist = "";
                                trackInfoAlbum = "";
                                trackInfoYear = "";
                                trackInfoDescription = "";
                                trackInfoShoutcast = "";
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(DLG_TRACK_INFO);
                            }
                        });
                    }
                }
            }
            break;
        // Fills the info view from the trackInfo fields. The title falls back to
        // track_has_no_title. Each of the artist, album, year, shoutcast and description sections
        // shows its heading, line and text only when its string is non-empty, and is GONE
        // otherwise.
        case DLG_TRACK_INFO:
            if (showingTrackInfo && infoDialogView != null) {
                TextView titleText = infoDialogView
                .findViewById(R.id.title_text);
                if (titleText != null) {
                    String title = trackInfoTitle;
                    if (title == null || title.length() == 0) {
                        title = getString(R.string.track_has_no_title);
                    } 
                    titleText.setText(title);
                }
                View artistHeading = infoDialogView
                .findViewById(R.id.artist_heading);
                View artistBar = infoDialogView
                    .findViewById(R.id.artist_line);
                TextView artistText = infoDialogView
                .findViewById(R.id.artist_text);
                if (trackInfoArtist != null
                        && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistBar != null) {
                        artistBar.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistBar != null) {
                        artistBar.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = infoDialogView
                .findViewById(R.id.album_heading);
                View albumBar = infoDialogView
                    .findViewById(R.id.album_line);
                TextView albumText = infoDialogView
                .findViewById(R.id.album_text);
                if (trackInfoAlbum != null
                        && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumBar != null) {
                        albumBar.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumBar != null) {
                        albumBar.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = infoDialogView
                .findViewById(R.id.year_heading);
                View yearBar = infoDialogView
                    .findViewById(R.id.year_line);
                TextView yearText = infoDialogView
                .findViewById(R.id.year_text);
                if (trackInfoYear != null
                        && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearBar != null) {
                        yearBar.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearBar != null) {
                        yearBar.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = infoDialogView
                .findViewById(R.id.shoutcast_heading);
                View shoutcastBar = infoDialogView
                .findViewById(R.id.shoutcast_line);
                TextView shoutcastText = infoDialogView
                .findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null
                        && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastBar != null) {
                        shoutcastBar.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastBar != null) {
                        shoutcastBar.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = infoDialogView
                .findViewById(R.id.description_heading);
                View descriptionBar = infoDialogView
                    .findViewById(R.id.description_line);
                TextView descriptionText = infoDialogView
                .findViewById(R.id.description_text);
                if (trackInfoDescription != null
                        && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionBar != null) {
                        descriptionBar.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the description text has been laid
                        // out; trackInfoScrollY is the saved offset, or 0 for a fresh lookup.
                        final ScrollView scrollView =
                                infoDialogView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionBar != null) {
                        descriptionBar.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
            break;
        }
    }
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean visible = false;
            if (playlist != null && audioService != null) {
                boolean isQueue = playlist.isSameAs(audioService.getPlaylist());
                int index = playlist.getCurrentIndex();
                if (isQueue && index != -1) {
                    visible = true;
                }
            }
            item.setVisible(visible);
        }
        return super.onPrepareOptionsMenu(menu);
    }
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults) {
        switch (requestCode) {
        case 1:
            if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case 2:
            if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case 3:
            if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            ActivityHelper.resetAdState();
            PlaylistStatus state = Podcast13720_PlaylistManager.readStatus(this);
            if (state == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (state == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(DateUtils.DAY_IN_MILLIS);
            }
        }
    }
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    @Override
    public void onResume() {
        super.onResume();
    }
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configurationChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingInfoItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO_KEY, pendingInfoItem);
        }
        outState.putString(LAST_BAD7_HTML, lastBadHtml);
        outState.putBoolean(DLG_TRACK_INFO_KEY, showingTrackInfo);
        if (showingTrackInfo && infoDialogView != null) {
            View scrollView = infoDialogView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_KEY, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_KEY, needRefreshAction);
        outState.putBoolean(PLAYLIST_EXPANDABLE_KEY, playlistExpandable);
        outState.putString(STATUS_TEXT_KEY, statusText);
    }
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        if (!audioServiceBound && !audioServiceBindRequested) {
            audioServiceBindRequested = true;
            Intent intent = new Intent("com.syratix.khalildidi.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.syratix.khalildidi.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent intent = new Intent("com.syratix.khalildidi.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection,
                    Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && audioCacheService != null) {
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast13720_cache.dat");
        }
        if (cacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.syratix.khalildidi.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.syratix.khalildidi.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.syratix.khalildidi.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.syratix.khalildidi.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.syratix.khalildidi.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.syratix.khalildidi.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.syratix.khalildidi.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                localBroadcastManager.registerReceiver(cacheReceiver, intentFilter);
            }
        }
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.syratix.khalildidi.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.syratix.khalildidi.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.syratix.khalildidi.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.syratix.khalildidi.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.syratix.khalildidi.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter(
                    "com.syratix.khalildidi.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.syratix.khalildidi.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter(
                    "com.syratix.khalildidi.Podcast13720.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.syratix.khalildidi.Podcast13720.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.syratix.khalildidi.Podcast13720.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.syratix.khalildidi.Podcast13720.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.syratix.khalildidi.Podcast13720.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }
    }
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Podcast13720_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (audioServiceBound) {
            unbindService(audioConnection);
            audioServiceBound = false;
            audioServiceBindRequested = false;
        }
        TrackAdapter trackAdapter = (TrackAdapter)recyclerView.getAdapter();
        if (trackAdapter != null) {
            trackAdapter.setCacheService(null);
        }
        AudioCacheService.requestSave(this, audioCacheService);
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }
        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }
    @Override
    protected void onToolbarSwatchReady(int swatch, int textColor) {
        // An opaque white swatch is ignored, and the previous toolbarSwatch is kept.
        if (swatch != 0xffffffff) {
            toolbarSwatch = swatch;
        }
    }
    @Override
    protected void onUserLeaveHint() {
    }
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    /**
     * Reconciles cache records for every playlist item with the files on disk and the service's
     * playback. A kept item whose file is missing loses its keep flag. A downloaded item becomes
     * kept if its file exists and NONE otherwise. Queued downloads restart, stale PLAYING or
     * STREAMING marks become STOPPED, and the current track is marked by live state. The returned
     * flag says whether anything changed.
     */
    final class CacheSyncTask extends AsyncTask<Void,Void,Boolean> {
        @Override
        protected final Boolean doInBackground(Void... params) {
            // onStop may null the fields while this runs; the loop keeps the services of its start.
            final AudioCacheService audioCacheService = Podcast13720.this.audioCacheService;
            final AudioService audioService = Podcast13720.this.audioService;
            boolean isSyncNeeded = false;
            if (playlist != null && audioCacheService != null) {
                String state = Environment.getExternalStorageState();
                // Read-only media counts as mounted here, because only a file's existence is
                // checked.
                boolean mediaMounted = Environment.MEDIA_MOUNTED.equals(state)
                    || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
                boolean supportsDownload = Capabilities.isDownloadSupported();
                if (audioService != null) {
                    boolean isQueue = playlist.isSameAs(audioService.getPlaylist());
                    // When the service holds another playlist, items are compared with
                    // AudioItem.empty(), so no row is treated as the current track.
                    AudioItem currentTrack = isQueue ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    for (int i=0; i<count && !isCancelled(); ++i) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String from_uri = audioItem.uri;
                            boolean isCurrentTrack = audioItem.isSameAs(currentTrack);
                            if (audioCacheService.isInCache(from_uri)) {
                                CacheItem cacheItem =
                                        audioCacheService.getItem(from_uri);
                                // A kept entry whose file is gone loses its keep flag. For
                                // example, a file deleted from storage while the app was closed.
                                if (cacheItem.keep) {
                                    boolean keep = mediaMounted
                                        && audioCacheService != null
                                        && cacheItem.localName != null
                                        && cacheItem.localName.length() > 0
                                        && new File(audioCacheService.getFilePath(
                                                from_uri)).exists();
                                    if (!keep) {
                                        audioCacheService.setKeep(from_uri, false);
                                        isSyncNeeded = true;
                                    }
                                } else if (cacheItem.status
                                        == CacheItem.CacheStatus.DOWNLOADED) {
                                    boolean keep = mediaMounted
                                        && audioCacheService != null
                                        && cacheItem.localName != null
                                        && cacheItem.localName.length() > 0
                                        && new File(audioCacheService.getFilePath(
                                                from_uri)).exists();
                                    if (keep) {
                                        audioCacheService.setKeep(from_uri, true);
                                    } else {
                                        audioCacheService.setState(from_uri, CacheItem.CacheStatus.NONE);
                                    }
                                    isSyncNeeded = true;
                                }
                                CacheItem.CacheStatus status = cacheItem.status;
                                // Queued downloads restart only where the platform supports
                                // downloads, and only for downloadable, non-stream items.
                                if (supportsDownload
                                        && status == CacheItem.CacheStatus.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isStream()) {
                                        audioCacheService.download(audioItem.uri, false);
                                    }
                                } else if ((status == CacheItem.CacheStatus.PLAYING
                                        || status == CacheItem.CacheStatus.STREAMING)
                                            && (!isQueue || !isCurrentTrack)) {
                                    audioCacheService.setState(from_uri, CacheItem.CacheStatus.STOPPED);
                                    isSyncNeeded = true;
                                }
                            }
                            // The current track is marked even when it is not in the cache.
                            // Playing gives STREAMING or PLAYING by the service's source, and
                            // paused gives PAUSED; a stopped service leaves the status as it was.
                            if (isQueue) {
                                if (isCurrentTrack) {
                                    if (audioService.isPlaying()) {
                                        if (audioService.isStreaming()) {
                                            audioCacheService.setState(from_uri,
                                                    CacheItem.CacheStatus.STREAMING);
                                        } else {
                                            audioCacheService.setState(from_uri,
                                                    CacheItem.CacheStatus.PLAYING);
                                        }
                                        isSyncNeeded = true;
                                    } else if (audioService.isPaused()) {
                                        audioCacheService.setState(from_uri,
                                                CacheItem.CacheStatus.PAUSED);
                                        isSyncNeeded = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound service only the keep and downloaded checks run, since no
                    // track can be current.
                    int count = playlist.size();
                    for (int i=0; i<count && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String from_uri = item.uri;
                            if (audioCacheService.isInCache(from_uri)) {
                                CacheItem cacheItem =
                                        audioCacheService.getItem(from_uri);
                                if (cacheItem.keep) {
                                    boolean keep = mediaMounted
                                        && audioCacheService != null
                                        && cacheItem.localName != null
                                        && cacheItem.localName.length() > 0
                                        && new File(audioCacheService.getFilePath(
                                                from_uri)).exists();
                                    if (!keep) {
                                        audioCacheService.setKeep(from_uri, false);
                                        isSyncNeeded = true;
                                    }
                                } else if (cacheItem.status
                                        == CacheItem.CacheStatus.DOWNLOADED) {
                                    boolean keep = mediaMounted
                                        && audioCacheService != null
                                        && cacheItem.localName != null
                                        && cacheItem.localName.length() > 0
                                        && new File(audioCacheService.getFilePath(
                                                from_uri)).exists();
                                    if (keep) {
                                        audioCacheService.setKeep(from_uri, true);
                                    } else {
                                        audioCacheService.setState(from_uri, CacheItem.CacheStatus.NONE);
                                    }
                                    isSyncNeeded = true;
                                }
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = audioCacheService;
            }
            return isSyncNeeded;
        }
        @Override
        protected final void onCancelled() {
        }
        @Override
        protected final void onPostExecute(Boolean isSyncNeeded) {
            // The list is redrawn only when the task finished normally and changed at least one
            // record.
            if (!isCancelled() && isSyncNeeded) {
                if (recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
    /**
     * Drops every broadcast while the service holds another playlist. STATE_CHANGED redraws the
     * rows. POSITION_CHANGED moves the seek bar and elapsed-time label, but only when a seek bar
     * exists. ERROR shows its message through setStatusText.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isQueuePlaying()) {
                return;
            }
            if ("com.syratix.khalildidi.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.syratix.khalildidi.extra.STATE");
                intent.getIntExtra("com.syratix.khalildidi.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.syratix.khalildidi.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra(
                        "com.syratix.khalildidi.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    if (currentTimeView == null) {
                        currentTimeView = findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormat.formatMillis(position));
                    }
                }
            } else if ("com.syratix.khalildidi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.syratix.khalildidi.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.syratix.khalildidi.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.syratix.khalildidi.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
            }
        }
    }
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.syratix.khalildidi.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.syratix.khalildidi.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
    /**
     * LOADED and EXPANDED adopt the manager's current playlist, reset repeat to OFF and shuffle to
     * getPlayMode, sync it into the service, refresh the list and rebuild the menu. LOADED also
     * saves it back, and EXPANDED stops the refresh animation. NOT_LOADED falls back to rebuilding
     * from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.syratix.khalildidi.Podcast13720.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // isQueuePlaylist is worked out before the playlist is replaced. A null service
                // gives false. A service with no playlist, or with one isSameAs the old list,
                // gives true. A service on another list gives false.
                boolean isQueuePlaylist = true;
                if (audioService == null
                        || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist)) {
                    isQueuePlaylist = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playMode = getPlayMode();
                Playlist newPlaylist = Podcast13720_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playMode;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    savePlaylist();
                    // A queue that held the old list is handed the new one directly, even when
                    // syncServicePlaylist returned early because the lists did not match.
                    if (isQueuePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerKind = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.syratix.khalildidi.Podcast13720.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.syratix.khalildidi.Podcast13720.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isQueuePlaylist = true;
                if (audioService == null
                        || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist)) {
                    isQueuePlaylist = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playMode = getPlayMode();
                Playlist newPlaylist = Podcast13720_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playMode;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    if (isQueuePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerKind = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                stopRefreshAnimation();
            } else if ("com.syratix.khalildidi.Podcast13720.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.syratix.khalildidi.Podcast13720.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.syratix.khalildidi.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant. Only ERROR_EXPANDING acts, by stopping the refresh
                    // animation.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                    case ERROR_EXPANDING:
                        stopRefreshAnimation();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }
    /**
     * STATUS_CHANGE redraws the rows. DELETED toasts only when the uri belongs to this playlist.
     * LOADED, for the shared cache file or this screen's own, restarts CacheSyncTask (cancelling
     * any running one) and redraws. ERROR toasts a non-empty message.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.syratix.khalildidi.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.syratix.khalildidi.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.syratix.khalildidi.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.syratix.khalildidi.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && playlist != null) {
                    playlist.indexOf(fromUri);
                }
            } else if ("com.syratix.khalildidi.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.syratix.khalildidi.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    boolean isQueue = false;
                    if (playlist != null) {
                        int index = playlist.indexOf(fromUri);
                        if (index != -1) {
                            isQueue = true;
                        }
                    }
                    if (isQueue) {
                        String msg = getString(R.string.downloaded_file_deleted);
                        Toast.makeText(Podcast13720.this, msg, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.syratix.khalildidi.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.syratix.khalildidi.extra.FILENAME");
                if (fileName != null && (
                        fileName.equals("audio_cache.dat")
                        || fileName.equals("Podcast13720_cache.dat"))) {
                    if (cacheSyncTask != null) cacheSyncTask.cancel(true);
                    cacheSyncTask = new CacheSyncTask();
                    if (cacheSyncTask != null) {
                        cacheSyncTask.execute();
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.syratix.khalildidi.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("com.syratix.khalildidi.AudioCache.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.syratix.khalildidi.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast13720.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }
    /**
     * Static flag that the context menu requires before offering download items; it defaults to
     * false.
     */
    private static boolean cacheDownloadEnabled;
    private static AndromoActivity.ParentReachability parentChecker = new AndromoActivity.ParentReachability();
    /**
     * Request code for the WRITE_SETTINGS screen, kept apart from the permission request codes 1
     * to 3.
     */
    final static int PERMISSION_REQUEST_SETTINGS = 50;
    int themeColor = -1;
    /**
     * -1 in pendingPermissionType and pendingTrackIndex means no ringtone request is waiting for a
     * permission answer.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Managed dialog ids used with showDialog and removeDialog, and handled in onCreateDialog and
     * onPrepareDialog.
     */
    final static int DLG_TRACK_INFO = 2;
    final static int DLG_GETTING_TRACK_INFO = 3;
    /**
     * Bundle keys for the state written in onSaveInstanceState and read back in onCreate.
     */
    final static String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    final static String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    final static String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    final static String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    final static String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    final static String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    final static String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    final static String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
    final static String LAST_BAD7_HTML = "LastBad7Html";
    final static String DLG_TRACK_INFO_KEY = "ShowingTrackInfo";
    final static String START_PROGRESS_KEY = "StartProgressWhenActionReady";
    final static String NEED_REFRESH_KEY = "NeedRefreshAction";
    final static String STATUS_TEXT_KEY = "StatusText";
    final static String PLAYLIST_EXPANDABLE_KEY = "PlaylistIsExpandable";
    private int defaultColor = -536870913;
    private int fallbackColor = -536870913;
    private String statusText;
    private boolean audioServiceBound = false;
    private boolean audioServiceBindRequested = false;
    /**
     * Gates for the ringtone, notification, alarm and share context actions and the share menu
     * item; all start false.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareEnabled = false;
    private boolean shareMenuEnabled = false;
    private boolean timeBlinkOn = false;
    /**
     * Created during construction on the main thread, so posted runnables run there, which the
     * dialog changes in fetchTrackInfo need.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Row to autoplay from the launching intent; -1 once consumed or when none was requested.
     */
    private int autoPlayTrack = -1;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem pendingInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Url of the last stream lookup that produced no stats. It is saved under LAST_BAD7_HTML, and
     * volatile makes each write visible to other threads.
     */
    volatile String lastBadHtml;
    /**
     * True when the list comes from a saved playlist file. It controls the refresh action, saving
     * in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private boolean configurationChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until the menu exists, or while the refresh item is removed; startRefreshAnimation then
     * defers through startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    private PlaylistManagerReceiver playlistReceiver;
    private Playlist playlist;
    private AudioCacheServiceReceiver cacheReceiver;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private AudioCacheApi cacheSnapshot;
    private boolean cacheBound;
    private boolean cacheBindRequested;
    /**
     * At most one sync task runs: each new one is created only after the previous one is
     * cancelled.
     */
    private CacheSyncTask cacheSyncTask;
    private AudioCacheService audioCacheService;
    private View infoDialogView;
    private SeekBar seekBar;
    private TextView titleView;
    private int toolbarSwatch;
    /**
     * On connect, if the service's non-empty playlist isSameAs this one, its object replaces ours
     * so rows show live index and state. A service with an empty playlist, or none, is handed ours
     * instead. Then the cache sync runs and any pending autoplay starts. Disconnect only clears
     * the bound flag, while audioService stays set until onDestroy.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            audioServiceBound = true;
            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
                    boolean isCurrentAudio = playlist.isSameAs(audioServicePlaylist);
                    if (isCurrentAudio) {
                        playlist = audioServicePlaylist;
                        audioService.playerKind = 2;
                        audioService.setAutoStart(true);
                        TrackAdapter trackAdapter = (TrackAdapter)recyclerView.getAdapter();
                        if (trackAdapter != null) {
                            trackAdapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerKind = 2;
                    audioService.setAutoStart(true);
                }
                if (cacheSyncTask != null) cacheSyncTask.cancel(true);
                cacheSyncTask = new CacheSyncTask();
                if (cacheSyncTask != null) {
                    cacheSyncTask.execute();
                }
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            supportInvalidateOptionsMenu();
        }
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            audioServiceBound = false;
        }
    };
    /**
     * On connect, selects the shared cache file, merges this screen's file, gives the adapter the
     * service and starts a sync. A service already on this playlist gets auto-start again.
     * Disconnect clears the bound flag and snapshot and takes the service away from the adapter.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast13720_cache.dat");
            if (audioService != null && playlist != null) {
                if (playlist.isSameAs(audioService.getPlaylist())) {
                    audioService.setAutoStart(true);
                }
            }
            TrackAdapter trackAdapter = (TrackAdapter)recyclerView.getAdapter();
            if (trackAdapter != null) {
                trackAdapter.setCacheService(audioCacheService);
            }
            if (cacheSyncTask != null) cacheSyncTask.cancel(true);
            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null) {
                cacheSyncTask.execute();
            }
        }
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheSnapshot = null;
            TrackAdapter trackAdapter = (TrackAdapter)recyclerView.getAdapter();
            if (trackAdapter != null) {
                trackAdapter.setCacheService(null);
            }
        }
    };
    /**
     * Each run flips the elapsed-time label between visible and invisible, so repeated runs make
     * it blink; nothing happens until currentTimeView has been found.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (timeBlinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeBlinkOn = !timeBlinkOn;
            }
        }
    });
    private TextView currentTimeView;
    /**
     * Shows the service's position on the seek bar and time label, and reposts itself every second
     * while the service is playing. A position of -1 shows "0:00". The loop stops once playback
     * stops or the seek bar or service is gone; onStop nulls seekBar.
     */
    private Runnable positionUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int msec = audioService.getCurrentPosition();
                    if (msec != -1) {
                        seekBar.setProgress(msec);
                        if (currentTimeView == null) {
                            currentTimeView = findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText(TimeFormat.formatMillis(msec));
                        }
                    } else {
                        seekBar.setProgress(msec);
                        if (currentTimeView == null) {
                            currentTimeView = findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText("0:00");
                        }
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(positionUpdater, 1000L);
                    }
                }
            }
        }
    };

}
