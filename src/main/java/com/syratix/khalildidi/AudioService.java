/*
 * Runs one MediaPlayer for the current playlist and tracks its state in playbackState. Commands
 * arrive through onStartCommand. A PLAY that comes before any playlist is parked and played by
 * onPlaylistLoaded, which the playlist manager reaches through the static instance. play builds a
 * fresh player for each track and prepares it asynchronously, and onPrepared, onCompletion and
 * onError carry the flow on. Every state change updates the shared Playlist, the track's record in
 * the "audio_cache.dat" map and a STATE_CHANGED broadcast.
 */
package com.syratix.khalildidi;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.Objects;

/**
 * Plays the items of a playlist with MediaPlayer. The screens bind it, hand it their playlist and
 * start it with the PLAY, PAUSE, STOP, PREV and NEXT commands; it reports back by local broadcast.
 * An episode the audio cache holds is played from its file, any other is streamed from its uri.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    /**
     * The actions the screens send in their intents; the get…Action methods return them to
     * callers.
     */
    static final String ACTION_PLAY = "com.syratix.khalildidi.audio.action.PLAY";
    static final String ACTION_PAUSE = "com.syratix.khalildidi.audio.action.PAUSE";
    static final String ACTION_STOP = "com.syratix.khalildidi.audio.action.STOP";
    static final String ACTION_PREV = "com.syratix.khalildidi.audio.action.PREV";
    static final String ACTION_NEXT = "com.syratix.khalildidi.audio.action.NEXT";
    private static final String EXTRA = "com.syratix.khalildidi.extra.";
    private static final String BROADCAST = "com.syratix.khalildidi.broadcast.";
    /** The cache file whose map tells which episodes have been downloaded. */
    private static final String CACHE_FILE = "audio_cache.dat";

    /** The running service, for the playlist manager's static calls. */
    private static volatile AudioService instance;

    /** The player id sent with STATE_CHANGED; the screens use 2. */
    public int playerKind;
    /** The playlist index of the track under way; -1 for none. */
    public int currentTrackIndex = -1;
    public PlaybackState playbackState = PlaybackState.Stopped;

    /**
     * Playlist callbacks arrive on the manager's worker thread and are posted here, so playLoaded
     * runs on the main thread like the service's other callbacks; the fields below have no
     * locking.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcaster;
    private Playlist playlist;
    private boolean autoStart = true;
    private MediaPlayer player;
    /**
     * Set only in onPrepared and cleared in release; seekTo, getCurrentPosition and getDuration
     * reach the player only while it is true.
     */
    private boolean prepared;
    /**
     * True only for a remote uri played without a kept cache file; assets, cached files and local
     * files leave it false.
     */
    private boolean streaming;
    /** The uri of the track the player holds. */
    private String playerUri;
    /** Where the track being prepared starts, in ms. */
    private int startPosition;
    /** A PLAY that waits for its playlist to be loaded: playlist id, track, position and title. */
    private boolean waitingForPlaylist;
    private String waitingPlaylistId;
    private int waitingIndex;
    private int waitingPosition;
    private String waitingTitle;

    /**
     * Called on the playlist manager's worker thread when it has loaded a playlist. A PLAY waiting
     * for a playlist of that id plays its track, on the main thread.
     */
    static void onPlaylistLoaded(final Playlist loaded) {
        // instance is read once into a local, so an onDestroy that clears it between the check and
        // the post cannot cause a null dereference.
        final AudioService service = instance;
        if (service != null && loaded != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.playLoaded(loaded);
                }
            });
        }
    }

    /**
     * Called on the manager's worker thread with the playlist an expansion started from; a PLAY
     * still waiting takes it as from a load. The screens hand over the expanded playlist.
     */
    static void onPlaylistExpanded(Playlist base) {
        // Treated exactly as a load: if the base playlist's id matches the waiting PLAY, that PLAY
        // plays from it.
        onPlaylistLoaded(base);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Android runs one instance of a service at a time, so the static field points at it from
        // creation until onDestroy.
        instance = this;
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is tolerated and does nothing but return.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            // Without a PLAYER_TYPE extra the previous player kind is kept; TRACK_INDEX defaults
            // to -1, meaning the current track, and SEEK_TO to 0.
            playerKind = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerKind);
            int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
            int position = intent.getIntExtra(EXTRA + "SEEK_TO", 0);
            if (playlist != null) {
                play(index, position);
            } else {
                waitForPlaylist(intent, index, position);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREV.equals(action)) {
            if (playlist != null) {
                playlist.moveToPrevious();
                // Position 0 is passed, but if moveToPrevious leaves the same track in place, play
                // resumes it where it stands rather than rewinding.
                play(playlist.getCurrentIndex(), 0);
            }
        } else if (ACTION_NEXT.equals(action)) {
            moveOn(Playlist.AdvanceReason.MANUAL);
        }
        // The system does not recreate the service after killing it unless new commands are
        // pending.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        release();
        // The check keeps an older instance's onDestroy from clearing the reference to a newer
        // one.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /**
     * Plays the playlist's track at index, starting at position ms; -1 means its current track, or
     * the first when it has none. The track the player already holds goes on where it stands.
     */
    private void play(int index, int position) {
        if (index < 0) {
            // A playlist whose current index is 4 plays item 4; one with current index -1 plays
            // item 0.
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        playlist.setCurrentIndex(index);
        currentTrackIndex = index;
        // For the track already loaded, a prepared player resumes from its current position,
        // ignoring position, and one still preparing is left to onPrepared, so repeated PLAYs do
        // not restart it.
        if (player != null && item.uri.equals(playerUri)) {
            if (prepared) {
                start();
            }
            return;
        }
        // release runs before playerUri is replaced, so the old track's PLAYING or STREAMING cache
        // record is reset to STOPPED.
        release();
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        playerUri = item.uri;
        startPosition = position;
        broadcaster.sendBroadcast(new Intent(BROADCAST + "TRACK_CHANGED")
                .putExtra(EXTRA + "TRACK_INDEX", index));
        broadcaster.sendBroadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED"));
        setState(PlaybackState.Preparing);
        try {
            AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILE);
            streaming = false;
            // Source order: a kept cache file wins, then a bundled asset, then the uri itself,
            // which is streamed when it is not local.
            if (cache != null && cache.hasFile(item.uri)) {
                player.setDataSource(cache.getFilePath(item.uri));
            } else if (item.isAsset()) {
                // Bundled episodes sit in the playlist's asset folder when it has one.
                String name = playlist.folder != null && !playlist.folder.isEmpty()
                        ? playlist.folder + "/" + item.uri : item.uri;
                // Folder "shows" and uri "ep1.mp3" open the asset "shows/ep1.mp3"; with no folder,
                // the uri itself is the asset name.
                AssetFileDescriptor fd = getAssets().openFd(name);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // MediaPlayer allows the descriptor to be closed as soon as setDataSource returns.
                fd.close();
            } else {
                streaming = !item.isLocalFile();
                player.setDataSource(item.uri);
            }
            player.prepareAsync();
        } catch (IOException e) {
            // An unreadable asset or cache file, or a bad uri, ends playback and reports the error
            // instead of leaving the player half set up.
            fail();
        }
    }

    /**
     * Goes on by the playlist's advance, which follows its repeat mode: ONE_TRACK plays a track
     * that ended again, ALL_TRACKS wraps after the last track and OFF stops there.
     */
    private void moveOn(Playlist.AdvanceReason reason) {
        int index = -1;
        if (playlist != null) {
            playlist.advance(reason);
            index = playlist.getCurrentIndex();
        }
        // This also covers OFF mode running past the last track: an invalid index clears the
        // current track and stops the service.
        if (playlist == null || !playlist.isValidIndex(index)) {
            currentTrackIndex = -1;
            stop();
        } else if (prepared && index == currentTrackIndex) {
            // When the advance keeps the same prepared track, as ONE_TRACK does, it is rewound
            // here, because play would resume it where it ended.
            player.seekTo(0);
            start();
        } else {
            play(index, 0);
        }
    }

    /** Keeps a PLAY that came with no playlist in hand and asks the playlist manager to load it. */
    private void waitForPlaylist(Intent intent, int index, int position) {
        PendingIntent load = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
        if (load == null) {
            // Without a load intent the PLAY is dropped, since nothing could bring its playlist.
            return;
        }
        waitingForPlaylist = true;
        waitingPlaylistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
        waitingIndex = index;
        waitingPosition = position;
        waitingTitle = intent.getStringExtra(EXTRA + "TITLE");
        try {
            load.send();
        } catch (PendingIntent.CanceledException e) {
            // A cancelled load intent will never report back, so the PLAY stops waiting.
            waitingForPlaylist = false;
        }
    }

    /** The waiting PLAY plays in the loaded playlist, unless a screen has handed one over since. */
    private void playLoaded(Playlist loaded) {
        // Objects.equals lets a null id match a null one; a load of another playlist is ignored
        // and the PLAY keeps waiting.
        if (!waitingForPlaylist || !Objects.equals(waitingPlaylistId, loaded.id)) {
            return;
        }
        waitingForPlaylist = false;
        if (playlist == null) {
            setPlaylist(loaded);
            play(waitingIndex, waitingPosition);
        }
    }

    private void start() {
        player.start();
        setState(PlaybackState.Playing);
    }

    private void pause() {
        // Preparing and Paused are left alone, so a PAUSE during preparation does not cancel the
        // start in onPrepared.
        if (playbackState == PlaybackState.Playing) {
            player.pause();
            sendPosition(player.getCurrentPosition());
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        release();
        setState(PlaybackState.Stopped);
        // The service stops itself, so after a stop only bound screens keep it alive.
        stopSelf();
    }

    /** A PLAYING or STREAMING cache record of the track let go of becomes STOPPED. */
    private void release() {
        AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILE);
        // This must run before playerUri is cleared below, because it is the key of the record to
        // reset; a DOWNLOADED or PAUSED record is left as it is.
        if (cache != null && playerUri != null) {
            CacheItem.CacheStatus status = cache.getStatus(playerUri);
            if (status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) {
                cache.setState(playerUri, CacheItem.CacheStatus.STOPPED);
            }
        }
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
        playerUri = null;
    }

    /** Stops and tells the screens which track could not be played. */
    private void fail() {
        String title = getCurrentTitle();
        release();
        // Unlike stop, fail does not call stopSelf, so the service stays started for the next
        // PLAY.
        setState(PlaybackState.Stopped);
        broadcaster.sendBroadcast(new Intent(BROADCAST + "ERROR")
                .putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.error_message, title)));
    }

    /**
     * The service's playlist carries its state, for the screens that share it, and the audio
     * cache's record of the track follows it: STREAMING or PLAYING while it plays, PAUSED.
     */
    private void setState(PlaybackState state) {
        playbackState = state;
        if (playlist != null) {
            playlist.playerState = state;
        }
        AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILE);
        if (cache != null && playerUri != null) {
            if (state == PlaybackState.Playing) {
                // A remote uri with no cached file plays as STREAMING and a cached file as
                // PLAYING; Preparing and Stopped leave the record unchanged.
                cache.setState(playerUri, isStreaming()
                        ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);
            } else if (state == PlaybackState.Paused) {
                cache.setState(playerUri, CacheItem.CacheStatus.PAUSED);
            }
        }
        Intent intent = new Intent(BROADCAST + "STATE_CHANGED");
        intent.putExtra(EXTRA + "STATE", state.name());
        intent.putExtra(EXTRA + "PLAYER_TYPE", playerKind);
        // CURRENT_ITEM carries the whole parcelled AudioItem, or the empty item when no track is
        // current.
        intent.putExtra(EXTRA + "CURRENT_ITEM", getCurrentItem());
        broadcaster.sendBroadcast(intent);
    }

    private void sendPosition(int msec) {
        broadcaster.sendBroadcast(new Intent(BROADCAST + "POSITION_CHANGED")
                .putExtra(EXTRA + "SEEK_POSITION", msec)
                .putExtra(EXTRA + "FILE", playerUri));
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // 0 means start from the beginning, so no seek is made; a seekTo made during preparation
        // lands here through startPosition.
        if (startPosition > 0) {
            mp.seekTo(startPosition);
        }
        if (autoStart) {
            start();
        } else {
            // With autoStart off the player is prepared but not started; a later PLAY of the same
            // track calls start through play.
            setState(PlaybackState.Paused);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        moveOn(Playlist.AdvanceReason.TRACK_ENDED);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion, which would advance to the next track.
        return true;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Its current index becomes the current track, as the screens match it to the playing one. A
     * playlist without one gets the track under way, when it holds it.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null && playlist.getCurrentIndex() == -1 && playerUri != null) {
            // If the player holds "ep3.mp3" and the new playlist, with no current index, has it at
            // position 2, the playlist's current index becomes 2.
            playlist.setCurrentIndex(playlist.indexOf(playerUri));
        }
        currentTrackIndex = playlist != null ? playlist.getCurrentIndex() : -1;
        if (playlist != null) {
            // The playlist takes the service's state at once, so screens reading it see Playing or
            // Paused without waiting for a broadcast.
            playlist.playerState = playbackState;
        }
    }

    /** Whether a prepared track starts playing; otherwise it waits paused. */
    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            // With no playlist the repeat mode is dropped, not kept for the next playlist.
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /** Seeks the track under way; one still preparing starts there instead. */
    public void seekTo(int msec) {
        if (prepared) {
            player.seekTo(msec);
            sendPosition(msec);
        } else {
            // This also runs when no player exists; play then overwrites startPosition with its
            // own position.
            startPosition = msec;
        }
    }

    public PlaybackState getPlaybackState() {
        return playbackState;
    }

    public int getPlayerType() {
        return playerKind;
    }

    /** The track under way, or AudioItem.empty() when there is none. */
    public AudioItem getCurrentItem() {
        AudioItem item = playlist != null ? playlist.getItem(currentTrackIndex) : null;
        return item != null ? item : AudioItem.empty();
    }

    /** The current track's title; a PLAY's TITLE while its playlist loads; else no_track. */
    public String getCurrentTitle() {
        if (hasTrack()) {
            // hasTrack and getCurrentItem use the same playlist lookup, so this title never comes
            // from the empty item.
            return getCurrentItem().title;
        }
        if (waitingForPlaylist && waitingTitle != null) {
            return waitingTitle;
        }
        return getString(R.string.no_track);
    }

    public boolean hasTrack() {
        return playlist != null && playlist.getItem(currentTrackIndex) != null;
    }

    /** True while no track is playing or paused, so a new one interrupts nothing. */
    public boolean isLoading() {
        return playbackState == PlaybackState.Stopped || playbackState == PlaybackState.Preparing;
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isPrepared() {
        return prepared;
    }

    /** Whether the player holds a track streamed from its remote uri. */
    public boolean isStreaming() {
        // Both this and isPlayingLocal need a player, so after release neither reports true.
        return player != null && streaming;
    }

    /** Whether the player holds a track from a local, cached or bundled file. */
    public boolean isPlayingLocal() {
        return player != null && !streaming;
    }

    /** The position in ms; -1 when no track is prepared. */
    public int getCurrentPosition() {
        // While a track is preparing, this returns -1 and getDuration returns 0, without calling
        // into the player.
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** The duration in ms; 0 when no track is prepared. */
    public int getDuration() {
        return prepared ? player.getDuration() : 0;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }
}
