/*
 * Drives the playlist manager service by calling onStartCommand on a Robolectric-built instance;
 * its work runs on the service's worker looper and its results come back as local broadcasts. The
 * receiver collects those broadcasts, and await scans them after idling the main looper. The
 * current playlist is static, so setUp and several tests clear it before acting. saveEpisodes
 * writes a playlist through the manager's own SAVE action, waits for SAVED, then clears the
 * collected broadcasts so each later await sees only that test's results.
 */
package com.syratix.khalildidi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The playlist manager driven by its own intents, its work running on its worker thread, and the
 * list screen reading the playlist the manager loads.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Single file name shared by save, load, expand and the file checks.
     */
    private static final String FILE = "Podcast13720_playlist.json";

    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private Application app;
    private ServiceController<Podcast13720_PlaylistManager> controller;
    /**
     * Increments for each command so every onStartCommand gets a new id.
     */
    private int startId;

    @Before
    public void setUp() {
        TestHost.reset();
        app = RuntimeEnvironment.getApplication();
        // Static state would otherwise carry a playlist over from an earlier test.
        Podcast13720_PlaylistManager.setCurrentPlaylist(null);
        IntentFilter filter = new IntentFilter();
        filter.addAction(Podcast13720_PlaylistManager.BROADCAST_ERROR);
        filter.addAction(Podcast13720_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        filter.addAction(Podcast13720_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        filter.addAction(Podcast13720_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        filter.addAction(Podcast13720_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        // Needed so broadcasts carrying the default category still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // Only created, not started; commands arrive through send.
        controller = Robolectric.buildService(Podcast13720_PlaylistManager.class).create();
    }

    @After
    public void tearDown() {
        // The broadcast manager outlives the test's application.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        controller.destroy();
    }

    @Test
    public void saveThenLoadGivesAnEqualPlaylist() throws Exception {
        Playlist saved = saveEpisodes("http://127.0.0.1:1/a.mp3", "http://127.0.0.1:1/b.mp3");

        // Cleared so the loaded playlist can only have come from the file.
        Podcast13720_PlaylistManager.setCurrentPlaylist(null);
        send(Podcast13720_PlaylistManager.createLoadIntent(app, FILE));
        Intent loaded = await(Podcast13720_PlaylistManager.BROADCAST_PLAYLIST_LOADED);

        Playlist playlist = Podcast13720_PlaylistManager.getCurrentPlaylist();
        assertEquals(saved.id, loaded.getStringExtra(Podcast13720_PlaylistManager.EXTRA_PLAYLIST_ID));
        assertEquals(saved.id, playlist.id);
        assertEquals(saved.name, playlist.name);
        assertEquals(saved.timestamp, playlist.timestamp);
        assertEquals(saved.items, playlist.items);
        // A successful load records FRESH as the stored status.
        assertEquals(PlaylistStatus.FRESH, Podcast13720_PlaylistManager.readStatus(app));
    }

    @Test
    public void loadOfAFileOlderThanTheMaxAgeIsStale() throws Exception {
        saveEpisodes("http://127.0.0.1:1/a.mp3");
        long day = 24 * 3600 * 1000L;
        // The file is dated 25 hours back: one day (86400000 ms) plus one hour (3600000 ms).
        // setLastModified must succeed for that to hold.
        assertTrue(app.getFileStreamPath(FILE).setLastModified(System.currentTimeMillis() - day - 3600 * 1000L));

        // A maximum age of one day against a 25-hour-old file gives STALE.
        send(loadIntent(day));

        assertEquals("STALE", await(Podcast13720_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED)
                .getStringExtra(Podcast13720_PlaylistManager.EXTRA_STATUS));
    }

    @Test
    public void loadWithNoFileIsNotFound() throws Exception {
        // With no saved file, the max age is never consulted and the result is NOT_FOUND.
        send(loadIntent(0));

        assertEquals("NOT_FOUND", await(Podcast13720_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED)
                .getStringExtra(Podcast13720_PlaylistManager.EXTRA_STATUS));
        assertFalse(Playlist.isSaved(app));
    }

    @Test
    public void expandWithNoCurrentPlaylistIsAnError() throws Exception {
        // setUp left no current playlist, so expanding has nothing to fill.
        send(expandIntent());

        assertEquals("ERROR_EXPANDING", await(Podcast13720_PlaylistManager.BROADCAST_ERROR)
                .getStringExtra(Podcast13720_PlaylistManager.EXTRA_STATUS));
    }

    @Test
    public void expandBuildsFromTheArraysAndSaves() throws Exception {
        Playlist.PlaylistBuilder template = new Playlist.PlaylistBuilder(app);
        template.id = "Podcast13720/podcast_playlist_0";
        // The template keeps only the id; expansion fills its items from the resource arrays.
        Podcast13720_PlaylistManager.setCurrentPlaylist(template.build());

        send(expandIntent());
        await(Podcast13720_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        // SAVE_AFTER_EXPANDING makes a SAVED follow the EXPANDED broadcast.
        await(Podcast13720_PlaylistManager.BROADCAST_PLAYLIST_SAVED);

        String[] files = app.getResources().getStringArray(R.array.Podcast13720_track_files);
        Playlist expanded = Podcast13720_PlaylistManager.getCurrentPlaylist();
        assertEquals(template.id, expanded.id);
        assertEquals(files.length, expanded.size());
        assertEquals(files[files.length - 1], expanded.getUriAt(files.length - 1));
        assertTrue(Playlist.isSaved(app));
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        // Reading the file back independently shows the saved items equal the expanded ones.
        file.load(app, FILE);
        assertEquals(expanded.items, new Playlist(file, app).items);
    }

    @Test
    public void cancelDuringALoadDropsThePlaylist() throws Exception {
        saveEpisodes("http://127.0.0.1:1/a.mp3");
        Podcast13720_PlaylistManager.setCurrentPlaylist(null);
        // The cancel reaches the service on the main thread while the load waits on the worker.
        ShadowLooper worker = shadowOf((Looper) ReflectionHelpers.getField(controller.get(), "mServiceLooper"));
        worker.pause();
        send(Podcast13720_PlaylistManager.createLoadIntent(app, FILE));
        send(new Intent(Podcast13720_PlaylistManager.ACTION_CANCEL, null, app, Podcast13720_PlaylistManager.class));
        // Unpausing runs the load, which then finds itself cancelled.
        worker.unPause();

        assertEquals("CANCELLED_LOADING", await(Podcast13720_PlaylistManager.BROADCAST_ERROR)
                .getStringExtra(Podcast13720_PlaylistManager.EXTRA_STATUS));
        // A cancelled load leaves no current playlist.
        assertNull(Podcast13720_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void listScreenShowsTheEpisodesOfTheSavedFile() throws Exception {
        Playlist saved = saveEpisodes("http://127.0.0.1:1/one.mp3", "http://127.0.0.1:1/two.mp3");

        TestHost.bindable(AudioService.class, AudioCacheService.class);
        ActivityController<Podcast13720> screen = Robolectric.buildActivity(Podcast13720.class).setup();
        RecyclerView list = screen.get().findViewById(R.id.recycler);
        try {
            // Polls up to 1000 times at 20 ms, running started services each round. Item 1 is
            // matched first because it differs from the resource track it replaces.
            for (int i = 0; i < 1000; i++) {
                TestHost.runStartedServices();
                TrackAdapter adapter = (TrackAdapter) list.getAdapter();
                if (adapter != null && adapter.getItemCount() == saved.size()
                        && saved.getItem(1).equals(adapter.getItem(1))) {
                    assertEquals(saved.getItem(0), adapter.getItem(0));
                    return;
                }
                Thread.sleep(20);
            }
            fail("the list never showed the saved episodes");
        } finally {
            // Destroyed even on failure, so its bindings and receivers do not outlive the test.
            screen.pause().stop().destroy();
        }
    }

    /** Saves a playlist of these episodes through the manager's SAVE, as the list screen does. */
    private Playlist saveEpisodes(String... uris) throws Exception {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Podcast13720/podcast_playlist_0", "Episodes");
        builder.items = new ArrayList<>();
        for (String uri : uris) {
            AudioItem.Builder item = new AudioItem.Builder();
            item.uri = uri;
            // The title takes the text after the last '/', so ".../a.mp3" becomes "Episode a.mp3".
            item.title = "Episode " + uri.substring(uri.lastIndexOf('/') + 1);
            item.pubDate = "Tue, 05 Mar 2019 10:00:00 +0000";
            item.author = "Host";
            item.duration = 1800;
            builder.items.add(item.build());
        }
        // A fixed timestamp lets the load test compare it exactly.
        builder.timestamp = 1551780000000L;
        Playlist playlist = builder.build();
        // SAVE writes the current playlist, so it has to be set first.
        Podcast13720_PlaylistManager.setCurrentPlaylist(playlist);
        Intent save = new Intent(Podcast13720_PlaylistManager.ACTION_SAVE, null, app, Podcast13720_PlaylistManager.class);
        save.putExtra(Podcast13720_PlaylistManager.EXTRA_FILENAME, FILE);
        send(save);
        await(Podcast13720_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        // Cleared so this SAVED cannot satisfy a later await in the same test.
        broadcasts.clear();
        return playlist;
    }

    private Intent loadIntent(long maxAgeMillis) {
        Intent intent = Podcast13720_PlaylistManager.createLoadIntent(app, FILE);
        // Stored as a long; a value of 0 is passed by the not-found test.
        intent.putExtra(Podcast13720_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, maxAgeMillis);
        return intent;
    }

    /** The EXPAND request of the list screen's refresh. */
    private Intent expandIntent() {
        Intent intent = new Intent(Podcast13720_PlaylistManager.ACTION_EXPAND, null, app, Podcast13720_PlaylistManager.class);
        intent.putExtra(Podcast13720_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Podcast13720_track_files);
        intent.putExtra(Podcast13720_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Podcast13720_track_titles);
        intent.putExtra(Podcast13720_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Podcast13720_track_descriptions);
        intent.putExtra(Podcast13720_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Podcast13720_track_types);
        intent.putExtra(Podcast13720_PlaylistManager.EXTRA_FILENAME, FILE);
        // Makes the manager save the expanded playlist to FILE, ending in a SAVED broadcast.
        intent.putExtra(Podcast13720_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        return intent;
    }

    private void send(Intent intent) {
        // Calls the command handler directly, bypassing the system's start queue.
        controller.get().onStartCommand(intent, 0, ++startId);
    }

    /** Waits for the worker thread's broadcast, delivered on the main looper. */
    private Intent await(String action) throws InterruptedException {
        // Up to 1000 rounds of 20 ms, 20 seconds in all. It returns the earliest collected intent
        // with the action, and a failure lists everything received.
        for (int i = 0; i < 1000; i++) {
            ShadowLooper.idleMainLooper();
            for (Intent intent : broadcasts) {
                if (action.equals(intent.getAction())) {
                    return intent;
                }
            }
            Thread.sleep(20);
        }
        fail("no " + action + "; got " + Arrays.toString(broadcasts.toArray()));
        return null;
    }
}
