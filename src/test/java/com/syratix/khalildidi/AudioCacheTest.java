/*
 * Drives the audio cache service end to end under Robolectric, with a loopback HTTP server on a
 * free port serving one fixed 40000-byte body. Tests start the service with DOWNLOAD or DELETE
 * intents, or call it directly. await then idles the main looper and hands each queued
 * started-service intent to the instance TestHost holds. Intents aimed at AudioService are only
 * held in played, so a test can register media info before delivering them. Cache, saver and
 * downloader broadcasts are recorded under their short action names. setUp clears both static
 * caches and TestHost state before each test, and tearDown releases any held slow response before
 * the server stops.
 */
package com.syratix.khalildidi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.preference.PreferenceManager;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The audio cache driven through its service's intents and the episode screen, downloading from a
 * local HTTP server, with its files written and read back by the loader and saver services.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Shared prefix of every action and extra; recorder strips it, so assertions compare short
     * names such as "AudioCache.broadcast.ERROR".
     */
    private static final String PREFIX = "com.syratix.khalildidi.";
    /**
     * Body served for every path. setUp fills it with (byte) (i * 31), so index 1 holds 31 and
     * index 9 holds 279 wrapped to 23. Because the pattern varies, a file with swapped halves or
     * missing bytes fails assertArrayEquals.
     */
    private static final byte[] EPISODE = new byte[40000];

    /**
     * Short action names in arrival order; the cancel test counts duplicates in it, so entries are
     * never merged.
     */
    private final List<String> broadcasts = new ArrayList<>();
    /**
     * AudioService start intents that await captured instead of running.
     */
    private final List<Intent> played = new ArrayList<>();
    /**
     * Counted down by the server thread once the first half of a /slow response has been flushed.
     */
    private final CountDownLatch slowStarted = new CountDownLatch(1);
    /**
     * The /slow handler waits on this for up to 10 seconds before sending the second half.
     * tearDown counts it down so a handler left blocked by a failed test still finishes.
     */
    private final CountDownLatch slowRelease = new CountDownLatch(1);
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent.getAction().replace(PREFIX, ""));
        }
    };
    private Application app;
    private HttpServer server;
    private String base;
    /**
     * Incremented for every delivered command, so each onStartCommand gets a new id, as it would
     * from the system.
     */
    private int startId;
    /**
     * Kept so the restart test can register the recorder again after TestHost.reset.
     */
    private IntentFilter filter;

    @Before
    public void setUp() throws Exception {
        TestHost.reset();
        app = RuntimeEnvironment.getApplication();
        // The shadowed Environment reports mounted external storage for any storage check made
        // during the test.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Both static caches are emptied by name so each test starts unloaded; the screen test
        // waits for "audio_cache.dat" to become non-null again.
        AudioCacheService.putCache("audio_cache.dat", null);
        AudioCacheService.putCache("Podcast13720_cache.dat", null);
        for (int i = 0; i < EPISODE.length; i++) EPISODE[i] = (byte) (i * 31);
        // Port 0 lets the OS choose a free port; base is built from the bound port once the server
        // has started.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A pool thread per exchange keeps a /slow handler blocked on slowRelease from holding up
        // other requests, such as ep5.mp3 in the no-error cancel test.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Only paths starting "/page" are answered as text/html; the HTML refusal test relies
            // on this.
            boolean html = path.startsWith("/page");
            exchange.getResponseHeaders().add("Content-Type", html ? "text/html" : "audio/mpeg");
            // The declared length is always the full 40000 bytes, so a client reading a /slow
            // reply cannot finish after the first half.
            exchange.sendResponseHeaders(200, EPISODE.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // Writes bytes 0 to 19999 and flushes them before any wait, so the downloader's
                // file is non-empty while /slow is held.
                out.write(EPISODE, 0, EPISODE.length / 2);
                out.flush();
                if (path.startsWith("/slow")) {
                    slowStarted.countDown();
                    slowRelease.await(10, TimeUnit.SECONDS);
                }
                // Writes the rest from offset 20000, length 40000 - 20000 = 20000; computing it as
                // length minus half would also cover an odd length.
                out.write(EPISODE, EPISODE.length / 2, EPISODE.length - EPISODE.length / 2);
            } catch (Exception ignored) {
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        filter = new IntentFilter();
        // Covers the cache's DOWNLOADED, DELETED, ERROR and LOADED broadcasts; the saver's SAVED
        // and the downloader's CANCELLED are added below.
        for (String action : new String[]{"DOWNLOADED", "DELETED", "ERROR", "LOADED"}) {
            filter.addAction(PREFIX + "AudioCache.broadcast." + action);
        }
        filter.addAction(PREFIX + "AudioCacheSaver.broadcast.SAVED");
        filter.addAction(PREFIX + "FileDownloader.broadcast.CANCELLED");
        // A filter must list every category an intent carries, so intents sent with the default
        // category still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    @After
    public void tearDown() {
        // The held /slow handler is released before the server stops, so its thread is not left
        // waiting out the 10 seconds.
        slowRelease.countDown();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        server.stop(0);
        TestHost.destroyAll();
    }

    @Test
    public void playInDownloadModeOnTheEpisodeScreenDownloadsThenPlaysTheFile() throws Exception {
        String uri = base + "ep1.mp3";
        // commit() writes synchronously, so download mode is already in place when the screen
        // reads it during setup.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("DEFAULT_PLAY_MODE", PlayerType.DOWNLOAD.name()).commit();
        // A one-track playlist makes TRACK_INDEX 0 on the episode screen refer to uri.
        Podcast13720_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder("p", "Podcast")
                .addTracks(new String[]{uri}, new String[]{"One"}, new String[]{""}, new String[]{"AUDIO"})
                .build());
        TestHost.bindable(AudioService.class, AudioCacheService.class);
        ActivityController<Podcast13720_Episode> screen = Robolectric.buildActivity(Podcast13720_Episode.class,
                new Intent(app, Podcast13720_Episode.class).putExtra("TRACK_INDEX", 0)).setup();
        AudioCacheService cache = TestHost.service(AudioCacheService.class);
        // The screen is usable only after the app cache map has been loaded into the static slot
        // that setUp cleared.
        await("the screen's cache files", () -> AudioCacheService.getCache("audio_cache.dat") != null);

        // In download mode the click downloads first; any play request raised on the way ends up
        // in played.
        screen.get().findViewById(R.id.play).performClick();
        await("the download", () -> cache.getStatus(uri) == CacheItem.CacheStatus.DOWNLOADED);

        assertTrue(cache.hasFile(uri));
        // All 40000 bytes must be in the cached file, in order.
        assertArrayEquals(EPISODE, Files.readAllBytes(new File(cache.getFilePath(uri)).toPath()));
        TextView status = screen.get().findViewById(R.id.status_text);
        assertEquals(CacheItem.CacheStatus.DOWNLOADED.getLabel(app), status.getText().toString());
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // The listener is set only now, so players holds just the players created when the
        // captured intents run.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        String path = cache.getFilePath(uri);
        // A 60000 ms media entry for the local file path lets the shadow player prepare it; it
        // must be registered before the intents in played are delivered.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new MediaInfo(60000, 0));
        // The captured AudioService commands are delivered now, in their original order, with
        // fresh start ids.
        for (Intent intent : played) {
            TestHost.service(AudioService.class).onStartCommand(intent, 0, ++startId);
        }
        ShadowLooper.idleMainLooper();
        // The first player must be reading the downloaded file, not the HTTP URL.
        assertEquals(DataSource.toDataSource(path), players.get(0).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        screen.pause().stop().destroy();
    }

    @Test
    public void downloadAndPlayFiresThePlayIntentOnceDownloaded() throws Exception {
        String uri = base + "ep2.mp3";
        // The pending intent carries track index 3, which must come back in the fired play
        // intent's extras.
        PendingIntent play = Podcast13720.buildPlayPendingIntent(app, null, 3, "Two", 7);
        // With AUTOPLAY set, the finished download sends the supplied intent. It arrives as an
        // AudioService start, which await records in played.
        app.startService(command("DOWNLOAD", uri).putExtra(PREFIX + "extra.AUTOPLAY", true)
                .putExtra(PREFIX + "extra.AUTOPLAY_INTENT", play));
        AudioCacheService cache = TestHost.service(AudioCacheService.class);
        await("the play intent", () -> !played.isEmpty());

        assertEquals(CacheItem.CacheStatus.DOWNLOADED, cache.getStatus(uri));
        assertEquals(PREFIX + "audio.action.PLAY", played.get(0).getAction());
        assertEquals(3, played.get(0).getIntExtra(PREFIX + "extra.TRACK_INDEX", -1));
    }

    @Test
    public void anHtmlReplyIsRefusedWithAnError() throws Exception {
        // The "/page" prefix makes the server answer text/html, which the download must turn into
        // an ERROR.
        String uri = base + "page.mp3";
        app.startService(command("DOWNLOAD", uri));
        AudioCacheService cache = TestHost.service(AudioCacheService.class);
        await("the error", () -> cache.getStatus(uri) == CacheItem.CacheStatus.ERROR);

        assertTrue(broadcasts.contains("AudioCache.broadcast.ERROR"));
        // No partial file may remain at the path the cache reports for the refused URI.
        assertFalse(new File(cache.getFilePath(uri)).exists());
    }

    @Test
    public void aCancelDuringASlowDownloadEndsCancelledWithNoFile() throws Exception {
        String uri = base + "slow.mp3";
        app.startService(command("DOWNLOAD", uri));
        AudioCacheService cache = TestHost.service(AudioCacheService.class);
        // Waits until the server has flushed half the body and the downloader has written some of
        // it to the file.
        await("half the file", () -> slowStarted.getCount() == 0
                && new File(cache.getFilePath(uri)).length() > 0);
        File file = new File(cache.getFilePath(uri));

        cache.cancelDownload(uri);
        await("the cancel", () -> cache.getStatus(uri) == CacheItem.CacheStatus.CANCELLED);
        // The downloader stopped itself; the system destroys it, dropping the queued cancel.
        FileDownloader downloader = TestHost.service(FileDownloader.class);
        // After the cancel the downloader has stopped itself, but Robolectric does not destroy it,
        // so onDestroy is called by hand below.
        assertTrue(shadowOf(downloader).isStoppedBySelf());
        downloader.onDestroy();
        // Releasing the response lets the blocked transfer read on and notice the cancel.
        slowRelease.countDown();
        // Two CANCELLED broadcasts must have arrived, so the file checks run only after the
        // released transfer has wound down.
        await("the download to end", () -> Collections.frequency(broadcasts, "FileDownloader.broadcast.CANCELLED") == 2);

        assertEquals(CacheItem.CacheStatus.CANCELLED, cache.getStatus(uri));
        // The partly written file is gone once the cancel has settled.
        assertFalse(file.exists());
    }

    @Test
    public void aCancelMatchingNoRunningDownloadSendsNoError() throws Exception {
        String slow = base + "slow.mp3";
        String next = base + "ep5.mp3";
        // The slow download starts first and blocks, so the second request waits behind it.
        app.startService(command("DOWNLOAD", slow));
        app.startService(command("DOWNLOAD", next));
        AudioCacheService cache = TestHost.service(AudioCacheService.class);
        await("the slow download", () -> slowStarted.getCount() == 0);
        FileDownloader downloader = TestHost.service(FileDownloader.class);

        // ep5.mp3 is only queued, so this cancel matches no running download.
        cache.cancelDownload(next);
        // The next queued start goes straight to the downloader under id 1000, a number await's
        // counter does not reach here. getStopSelfId can then show when that command's turn has
        // passed.
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1000);
        slowRelease.countDown();
        // Once the downloader stops itself with id 1000, every command queued up to it has been
        // handled.
        await("the downloader's queue", () -> shadowOf(downloader).getStopSelfId() == 1000);

        assertEquals(CacheItem.CacheStatus.DOWNLOADED, cache.getStatus(next));
        // The unmatched cancel neither blocked the queued download nor produced an ERROR
        // broadcast.
        assertFalse(broadcasts.contains("AudioCache.broadcast.ERROR"));
    }

    @Test
    public void aCachedEpisodeAskedForAgainLeavesNoNotification() throws Exception {
        String uri = base + "ep4.mp3";
        app.startService(command("DOWNLOAD", uri));
        AudioCacheService cache = TestHost.service(AudioCacheService.class);
        await("the download", () -> cache.getStatus(uri) == CacheItem.CacheStatus.DOWNLOADED);
        // The finished download leaves the service out of the foreground.
        assertTrue(shadowOf(cache).isForegroundStopped());

        // A second DOWNLOAD for a cached URI changes its state to READY instead of downloading
        // again, and must not bring back the foreground notification.
        app.startService(command("DOWNLOAD", uri));
        await("the cached file", () -> cache.getStatus(uri) == CacheItem.CacheStatus.READY);

        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void theDeleteIntentRemovesTheFileAndSendsDeleted() throws Exception {
        String uri = base + "ep3.mp3";
        app.startService(command("DOWNLOAD", uri));
        AudioCacheService cache = TestHost.service(AudioCacheService.class);
        await("the download", () -> cache.hasFile(uri));
        File file = new File(cache.getFilePath(uri));
        assertTrue(file.exists());

        // DELETE removes both the stored file and the cache's record of it, then broadcasts
        // DELETED.
        app.startService(command("DELETE", uri));
        await("the delete", () -> broadcasts.contains("AudioCache.broadcast.DELETED"));

        assertFalse(file.exists());
        assertFalse(cache.hasFile(uri));
    }

    @Test
    public void positionsAndDownloadsSurviveARestart() throws Exception {
        AudioCacheService cache = TestHost.service(AudioCacheService.class);
        cache.setCurrentFile("audio_cache.dat");
        // Entry a gets a 61000 ms position and PAUSED; b is kept and marked DOWNLOADED. The
        // snapshot below records all four fields of each.
        cache.setProgressAndState(base + "a.mp3", 61000, CacheItem.CacheStatus.PAUSED);
        cache.setKeep(base + "b.mp3", true);
        cache.setState(base + "b.mp3", CacheItem.CacheStatus.DOWNLOADED);
        String before = describe(cache, "a.mp3") + describe(cache, "b.mp3");

        // The system stops the service, which saves the changed cache; then the process ends.
        cache.onDestroy();
        await("the save", () -> broadcasts.contains("AudioCacheSaver.broadcast.SAVED"));
        // Dropping the static map and TestHost state forces the restarted service to read the
        // saved file from disk.
        AudioCacheService.putCache("audio_cache.dat", null);
        TestHost.reset();
        // Registered again so the restarted service's LOADED broadcast is recorded.
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
        AudioCacheService restarted = TestHost.service(AudioCacheService.class);
        restarted.setCurrentFile("audio_cache.dat");
        await("the load", () -> broadcasts.contains("AudioCache.broadcast.LOADED"));

        // keep, status, progress and path of both entries must match their values before the
        // restart.
        assertEquals(before, describe(restarted, "a.mp3") + describe(restarted, "b.mp3"));
    }

    @Test
    public void loadAndMergeFoldsThePodcastCacheIntoTheAppCacheAndDeletesIt() throws Exception {
        // The podcast file holds a: downloaded, kept, at 5000 ms; and b at 1000 ms.
        AudioCacheMap old = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        old.setProgressAndState(base + "a.mp3", 5000, CacheItem.CacheStatus.DOWNLOADED);
        old.setKeep(base + "a.mp3", true);
        old.setProgress(base + "b.mp3", 1000);
        old.save(app, "Podcast13720_cache.dat");
        AudioCacheService cache = TestHost.service(AudioCacheService.class);
        cache.setCurrentFile("audio_cache.dat");
        // The app cache already has b at 7000 ms, so b exists in both maps.
        cache.setProgress(base + "b.mp3", 7000);

        // The merge reads the podcast file, folds it into the current map and then deletes the
        // file.
        cache.loadAndMerge("Podcast13720_cache.dat");
        await("the merged file's deletion", () -> !app.getFileStreamPath("Podcast13720_cache.dat").exists());

        assertTrue(cache.hasFile(base + "a.mp3"));
        // a comes only from the podcast file, so its 5000 ms carries over.
        assertEquals(5000, cache.getProgress(base + "a.mp3"));
        // For b, present in both, the app cache's 7000 ms wins over the file's 1000 ms.
        assertEquals(7000, cache.getProgress(base + "b.mp3"));
        // The static map for "audio_cache.dat" sees the merged entry too.
        assertTrue(AudioCacheService.getCache("audio_cache.dat").hasFile(base + "a.mp3"));
    }

    private Intent command(String action, String uri) {
        // Builds an explicit start of AudioCacheService; "DOWNLOAD" gives action
        // "com.syratix.khalildidi.AudioCache.action.DOWNLOAD", with the URI in FROM_URI.
        return new Intent(PREFIX + "AudioCache.action." + action, null, app, AudioCacheService.class)
                .putExtra(PREFIX + "extra.FROM_URI", uri);
    }

    private String describe(AudioCacheService cache, String name) {
        CacheItem item = cache.getItem(base + name);
        // Joins keep, status, progress and path, ending in ";", so two entries can be compared in
        // one string.
        return item.keep + " " + item.status + " " + item.progress + " " + item.path + ";";
    }

    /**
     * Runs the main looper and delivers started services until done holds. AudioService's
     * commands are only recorded in played.
     */
    private void await(String what, BooleanSupplier done) throws Exception {
        // Gives up after 10 seconds with a failure naming what was awaited.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Idling first runs posted main-thread work, such as broadcast deliveries, before the
            // queue of started services is read.
            ShadowLooper.idleMainLooper();
            Intent intent;
            // Drains every queued start; idling after each one picks up services started in turn
            // during the same pass.
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                Class<?> type = Class.forName(intent.getComponent().getClassName());
                if (type == AudioService.class) {
                    played.add(intent);
                } else {
                    // Any other service runs on TestHost's instance of its class with the next
                    // start id.
                    TestHost.service(type.asSubclass(Service.class)).onStartCommand(intent, 0, ++startId);
                }
                ShadowLooper.idleMainLooper();
            }
            // done is checked only after the queue is empty, so conditions set by a just-delivered
            // command are seen.
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            // The pause gives the server and download threads time to make progress between
            // passes.
            Thread.sleep(10);
        }
    }
}
