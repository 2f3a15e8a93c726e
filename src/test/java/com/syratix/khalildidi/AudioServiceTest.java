/*
 * Exercises playback through the list and episode screens. Each test opens the Podcast13720 list,
 * or an episode screen built from the intent the list started, and acts through context menus,
 * option menus or button clicks. It then runs started services through TestHost and idles the main
 * looper so AudioService receives the intents and its broadcasts land. Every track file in the
 * resource array is registered with ShadowMediaPlayer at 60000 ms so players can prepare it. Each
 * newly created shadow player is appended to players, and the last one counts as current.
 * STATE_CHANGED broadcasts are recorded as strings so tests can assert the latest reported state.
 */
package com.syratix.khalildidi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Playback: the list screen's controls and menus driving AudioService over its intents, and the
 * service's reports back by broadcast.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Duration given to every registered source; the end-of-track test idles 1000 ms beyond it.
     */
    private static final int DURATION = 60000;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shadows in creation order; player() returns the newest.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private final List<String> states = new ArrayList<>();
    private String[] files;
    private AudioService service;
    private ActivityController<Podcast13720> listScreen;
    private Podcast13720 list;
    /** Records each STATE_CHANGED as "STATE PLAYER_TYPE uri-of-CURRENT_ITEM". */
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Produces entries such as "Playing 2 " plus the track URI; a missing PLAYER_TYPE
            // shows as 0.
            states.add(intent.getStringExtra("com.syratix.khalildidi.extra.STATE") + " "
                    + intent.getIntExtra("com.syratix.khalildidi.extra.PLAYER_TYPE", 0) + " "
                    + ((AudioItem) intent.getParcelableExtra("com.syratix.khalildidi.extra.CURRENT_ITEM")).uri);
        }
    };

    @Before
    public void setUp() {
        TestHost.reset();
        // Clearing the static cache makes openList wait for a fresh load of it.
        AudioCacheService.putCache("audio_cache.dat", null);
        files = app.getResources().getStringArray(R.array.Podcast13720_track_files);
        for (String file : files) {
            // Without media info for a source, the shadow player cannot prepare that URI.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file), new MediaInfo(DURATION, 0));
        }
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder,
                new IntentFilter("com.syratix.khalildidi.broadcast.STATE_CHANGED"));
        // Registered before the service is fetched, so the screens opened later bind to these
        // instances.
        TestHost.bindable(AudioService.class, AudioCacheService.class);
        service = TestHost.service(AudioService.class);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
    }

    @Test
    public void playFromTheListPlaysThatEpisode() throws Exception {
        openList();
        play(1);
        assertEquals(DataSource.toDataSource(files[1]), player().getDataSource());
        assertEquals(State.STARTED, player().getState());
        // The track came straight from its URI, with no cached file involved.
        assertTrue(service.isStreaming());
        assertEquals("Playing 2 " + files[1], states.get(states.size() - 1));
    }

    @Test
    public void playPauseAndPlayOnTheEpisodeScreenStreamsItsEpisodeAndShowsPause() throws Exception {
        openList();
        RecyclerView recycler = list.findViewById(R.id.recycler);
        // Clicking row 2 starts the episode activity, which is then built from that very intent.
        recycler.findViewHolderForAdapterPosition(2).itemView.performClick();
        Podcast13720_Episode episode = Robolectric.buildActivity(Podcast13720_Episode.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        TestHost.runStartedServices();
        // Play, pause, play, with services run and the looper idled after each click, ends in
        // playback. The screen must show STREAMING and offer pause but not play.
        for (int id : new int[]{R.id.play, R.id.pause, R.id.play}) {
            episode.findViewById(id).performClick();
            TestHost.runStartedServices();
            ShadowLooper.idleMainLooper();
        }
        assertEquals(CacheItem.CacheStatus.STREAMING.getLabel(app),
                ((TextView) episode.findViewById(R.id.status_text)).getText().toString());
        assertEquals(DataSource.toDataSource(files[2]), player().getDataSource());
        assertEquals(State.STARTED, player().getState());
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, episode.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void aStreamingRowShowsItAndOffersNoStreamUntilStopped() throws Exception {
        openList();
        play(0);
        assertEquals(CacheItem.CacheStatus.STREAMING.getLabel(app), rowStatus(0));
        // The builder collects whatever entries the row adds; while the row is streaming, none may
        // use group id 14.
        ContextMenuBuilder menu = new ContextMenuBuilder(list);
        row(0).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            assertNotEquals(14, menu.getItem(i).getGroupId());
        }
        click(R.id.stop);
        assertEquals(CacheItem.CacheStatus.STOPPED.getLabel(app), rowStatus(0));
    }

    @Test
    public void backOnTheListTheEpisodeUnderWayStaysCurrent() throws Exception {
        // The saved file lists the same tracks as the resource array.
        savePlaylist(files);
        openList();
        play(1);
        row(1).performClick();
        ActivityController<Podcast13720_Episode> episode = Robolectric.buildActivity(
                Podcast13720_Episode.class, shadowOf(list).getNextStartedActivity()).setup();
        // The list is paused and stopped while the episode screen is in front, as during a real
        // navigation.
        listScreen.pause().stop();
        // Compared by identity below: reaching a different Playlist instance counts even when its
        // contents are equal.
        Playlist before = service.getPlaylist();
        episode.pause().stop().destroy();
        listScreen.restart().start().resume();
        TestHost.runStartedServices();
        waitFor(() -> service.getPlaylist() != before);

        // After returning, the row of the track under way is still selected.
        assertTrue(row(1).isSelected());
        menu(R.id.goto_current_track);
        // The menu entry opens the episode screen at the playing track's index, 1.
        assertEquals(1, shadowOf(list).getNextStartedActivity().getIntExtra("TRACK_INDEX", -1));
        click(R.id.next);
        // next moves from track 1 to track 2.
        assertEquals(DataSource.toDataSource(files[2]), player().getDataSource());
    }

    @Test
    public void pauseThenStop() throws Exception {
        openList();
        play(0);
        click(R.id.pause);
        assertEquals(State.PAUSED, player().getState());
        assertEquals("Paused 2 " + files[0], states.get(states.size() - 1));
        click(R.id.stop);
        assertEquals(State.END, player().getState());
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaylist().playerState);
        // After a stop, the service reports -1 as its position.
        assertEquals(-1, service.getCurrentPosition());
    }

    @Test
    public void nextOnTheLastEpisodeWrapsWithAllTracksAndStopsWithOff() throws Exception {
        openList();
        // Index 2 is played as the last track, so next has to wrap or stop depending on the repeat
        // mode.
        play(2);
        menu(R.id.repeat_mode_all);
        click(R.id.next);
        assertEquals(DataSource.toDataSource(files[0]), player().getDataSource());
        assertEquals(State.STARTED, player().getState());

        play(2);
        menu(R.id.repeat_mode_off);
        click(R.id.next);
        // With repeat off, next on the last track releases the player and leaves no track, with
        // the no_track string as title.
        assertEquals(State.END, player().getState());
        assertFalse(service.hasTrack());
        assertEquals(app.getString(R.string.no_track), service.getCurrentTitle());
    }

    @Test
    public void endOfTrackWithOneTrackPlaysItAgain() throws Exception {
        openList();
        play(1);
        menu(R.id.repeat_mode_single);
        // Idling 61000 ms of clock time takes playback past the 60000 ms end.
        ShadowLooper.idleMainLooper(DURATION + 1000, TimeUnit.MILLISECONDS);
        // Only one player was ever created, so the track restarted on the same player instead of a
        // new one.
        assertEquals(1, players.size());
        assertEquals(State.STARTED, player().getState());
        // The position is back below the duration after restarting, and the index stays at 1.
        assertTrue(service.getCurrentPosition() < DURATION);
        assertEquals(1, service.currentTrackIndex);
    }

    @Test
    public void downloadedEpisodePlaysItsFileFromTheStoredPosition() throws Exception {
        openList();
        File file = new File(app.getFilesDir(), "episode2.mp3");
        // An empty file is enough, since its playback is described by the media info added for its
        // path.
        assertTrue(file.createNewFile());
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new MediaInfo(DURATION, 0));
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        cache.setFilePath(files[1], file.getPath());
        cache.setKeep(files[1], true);
        // Kept, with a local path and a 30000 ms position, the entry makes play use the file and
        // start from there.
        cache.setProgress(files[1], 30000);
        play(1);
        assertEquals(DataSource.toDataSource(file.getPath()), player().getDataSource());
        assertTrue(service.isPlayingLocal());
        int position = service.getCurrentPosition();
        // The window up to 31000 allows for clock time passing after the seek; the message shows
        // the actual position.
        assertTrue(String.valueOf(position), position >= 30000 && position < 31000);
    }

    @Test
    public void playerErrorReachesTheListsStatusText() throws Exception {
        // The error is scheduled 1000 ms into playback of track 0; idling 2000 ms below passes it.
        ShadowMediaPlayer.getMediaInfo(DataSource.toDataSource(files[0])).scheduleErrorAtOffset(1000, 1, -1004);
        openList();
        play(0);
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
        TextView status = list.findViewById(R.id.track_title);
        String title = app.getResources().getStringArray(R.array.Podcast13720_track_titles)[0];
        // The list's title line shows error_message formatted with that track's title, and
        // playback ends Stopped.
        assertEquals(app.getString(R.string.error_message, title), status.getText().toString());
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
    }

    @Test
    public void repeatMenuAndIndicatorSetTheServicesModeAndStoreIt() throws Exception {
        openList();
        menu(R.id.repeat_mode_all);
        // The options menu stores the mode by name under REPEAT_MODE.
        assertEquals("ALL_TRACKS", app.getSharedPreferences("com.syratix.khalildidi.SoundBoardActivity",
                Context.MODE_PRIVATE).getString("REPEAT_MODE", null));
        List<Playlist.RepeatMode> modes = new ArrayList<>();
        // Starting from ALL_TRACKS, three indicator clicks step through OFF, ONE_TRACK and back to
        // ALL_TRACKS.
        for (int i = 0; i < 3; i++) {
            click(R.id.indicator_repeat);
            modes.add(service.getPlaylist().repeatMode);
        }
        assertEquals(Arrays.asList(Playlist.RepeatMode.OFF, Playlist.RepeatMode.ONE_TRACK,
                Playlist.RepeatMode.ALL_TRACKS), modes);
    }

    @Test
    public void playWithoutAPlaylistLoadsItAndPlaysTheTrack() throws Exception {
        // Index 1 of this two-track playlist is files[2], not the resource array's files[1].
        Playlist saved = savePlaylist(files[0], files[2]);
        // No screen is open, so the service must load the saved playlist itself before playing
        // index 1.
        Podcast13720.buildPlayPendingIntent(app, saved, 1, "Episode three", IdGenerator.next()).send();
        TestHost.runStartedServices();
        waitFor(() -> !players.isEmpty() && player().getState() == State.STARTED);
        assertEquals(DataSource.toDataSource(files[2]), player().getDataSource());
        assertEquals(1, service.getPlaylist().getCurrentIndex());
    }

    private void openList() throws Exception {
        // setup() takes the activity through create, start and resume; the services it starts run
        // just after.
        listScreen = Robolectric.buildActivity(Podcast13720.class).setup();
        list = listScreen.get();
        TestHost.runStartedServices();
        // Ready once the service holds a playlist and the app cache map has been loaded.
        waitFor(() -> service.getPlaylist() != null && AudioCacheService.getCache("audio_cache.dat") != null);
    }

    /** The list's context menu entry Play (group 15) on the row at position. */
    private void play(int position) throws Exception {
        // The row position travels as the menu item's id.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(15);
        list.onContextItemSelected(item);
        TestHost.runStartedServices();
        ShadowLooper.idleMainLooper();
    }

    private View row(int position) {
        // Idling lets the recycler lay out rows before a view holder is looked up.
        ShadowLooper.idleMainLooper();
        RecyclerView recycler = list.findViewById(R.id.recycler);
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    private String rowStatus(int position) {
        return ((TextView) row(position).findViewById(R.id.item_status)).getText().toString();
    }

    private void click(int id) throws Exception {
        // After the click, started services run and the looper idles so the screen shows the
        // service's reply.
        list.findViewById(id).performClick();
        TestHost.runStartedServices();
        ShadowLooper.idleMainLooper();
    }

    private void menu(int id) {
        // Only the item id is set; the handler has nothing else to read.
        list.onOptionsItemSelected(new RoboMenuItem(id));
    }

    private ShadowMediaPlayer player() {
        return players.get(players.size() - 1);
    }

    private Playlist savePlaylist(String... uris) throws Exception {
        // Same playlist id and file name as the playlist manager tests; the timestamp is the
        // current time.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Podcast13720/podcast_playlist_0", "Test");
        builder.items = new ArrayList<>();
        for (String uri : uris) {
            builder.items.add(episode(uri));
        }
        builder.timestamp = System.currentTimeMillis();
        Playlist saved = builder.build();
        new Playlist.PlaylistFile(saved).save(app, "Podcast13720_playlist.json");
        return saved;
    }

    private static AudioItem episode(String uri) {
        AudioItem.Builder builder = new AudioItem.Builder();
        builder.uri = uri;
        // The URI doubles as the title, so titles stay unique.
        builder.title = uri;
        builder.type = AudioItem.TrackType.AUDIO;
        return builder.build();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 500 rounds of 10 ms, about 5 seconds, then asserts, so a timeout fails here and
        // not at a later assertion.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }
}
