/*
 * Tests the track-info dialog for three saved tracks, the ringtone service, and Glide setup. setUp
 * starts two local HTTP servers: one answering a SHOUTcast-style /7.html page, and one answering
 * every request with 404. trackInfo saves a playlist pointing at them, opens the list screen
 * through TestHost and polls with waitFor until the dialog shows. setAsRingtone starts
 * SetRingtoneService against a stub media store and returns the action the service broadcasts
 * back.
 */
package com.syratix.khalildidi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/**
 * The track-info dialog the list's context group 6 opens, the ringtone service and the Glide
 * module.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /** Read only by the simulated metadata retriever. */
    private static final String EPISODE_URI = "http://127.0.0.1/episode1.mp3";
    private final Application app = RuntimeEnvironment.getApplication();
    /** Serves /7.html like a SHOUTcast server. */
    private HttpServer shoutcast;
    /** Has no pages at all: every request gets 404. */
    private HttpServer broken;

    @Before
    public void setUp() throws Exception {
        TestHost.reset();
        // Port 0 takes a free port, which trackInfo reads back to build the stream URIs.
        shoutcast = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // From this body the test expects 12 and 9 in the current-listener line, 40 as peak, 100
        // as maximum, 128 as bitrate, and the text after the sixth comma as the song.
        shoutcast.createContext("/7.html", exchange -> {
            byte[] page = ("<html><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>"
                    + "12,1,40,100,9,128,Artist, The - Song</body></html>")
                    .getBytes(StandardCharsets.UTF_8);
            // The declared length matches the body exactly, so the response is complete once the
            // bytes are written.
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        shoutcast.start();
        broken = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        broken.start();
    }

    @After
    public void tearDown() {
        // A delay of 0 stops at once and frees the ports for the next test.
        shoutcast.stop(0);
        broken.stop(0);
    }

    @Test
    public void streamInfoShowsListenersAndBitrate() throws Exception {
        Dialog dialog = trackInfo(0);
        String nl = System.lineSeparator();
        // The playlist title, a blank line, then the song from the server, joined with the
        // platform line separator.
        assertEquals("Radio" + nl + nl + "Artist, The - Song", text(dialog, R.id.title_text));
        String stats = text(dialog, R.id.shoutcast_text);
        assertTrue(stats, stats.contains(app.getString(R.string.metadata_status_online)));
        assertTrue(stats, stats.contains(app.getString(R.string.metadata_current_listeners, 12, 9)));
        assertTrue(stats, stats.contains(app.getString(R.string.metadata_peak_listeners, 40)));
        assertTrue(stats, stats.contains(app.getString(R.string.metadata_max_listeners, 100)));
        assertTrue(stats, stats.contains(app.getString(R.string.metadata_bitrate, 128)));
        // Streams hide the tag fields.
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void episodeInfoShowsItsId3Tags() throws Exception {
        String uri = EPISODE_URI;
        // The simulated retriever returns these tags only for a data source equal to this exact
        // string.
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged title");
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tag artist");
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tag album");
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        // Position 1 is the episode item.
        Dialog dialog = trackInfo(1);
        assertEquals("Tagged title", text(dialog, R.id.title_text));
        assertEquals("Tag artist", text(dialog, R.id.artist_text));
        assertEquals("Tag album", text(dialog, R.id.album_text));
        assertEquals("2019", text(dialog, R.id.year_text));
        // The description comes from the AudioItem built by item(), not from the tags.
        assertEquals("About episode one", text(dialog, R.id.description_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void failedLookupShowsTheTitleOnly() throws Exception {
        // Position 2 points at the server that returns 404, so the dialog shows only the saved
        // title.
        Dialog dialog = trackInfo(2);
        assertEquals("Dead radio", text(dialog, R.id.title_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void downloadedEpisodeBecomesTheRingtone() throws Exception {
        byte[] audio = {1, 2, 3, 4, 5};
        File episode = new File(app.getFilesDir(), "episode1.mp3");
        Files.write(episode.toPath(), audio);
        // The episode file exists, so the service should answer with RINGTONE_SET.
        assertEquals("com.syratix.khalildidi.SetRingtoneService.RINGTONE_SET",
                setAsRingtone(item(episode.getAbsolutePath(), "Episode one", AudioItem.TrackType.AUDIO)));

        // The file is expected to be copied under the same name into the public ringtones folder.
        File copy = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_RINGTONES), "episode1.mp3");
        assertArrayEquals(audio, Files.readAllBytes(copy.toPath()));
        // Reads the first insert the shadow resolver recorded.
        ContentValues row = shadowOf(app.getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertEquals(copy.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
        assertEquals(Boolean.TRUE, row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
        String ringtone = Settings.System.getString(app.getContentResolver(), Settings.System.RINGTONE);
        // LegacyMediaStore.insert always returns id 1, so the ringtone setting becomes the content
        // URI plus "/1".
        assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/1", ringtone);
    }

    @Test
    public void missingEpisodeFileSendsErrorAndKeepsTheRingtone() throws Exception {
        // The file is never written, so the copy must fail.
        String missing = new File(app.getFilesDir(), "gone.mp3").getAbsolutePath();
        assertEquals("com.syratix.khalildidi.SetRingtoneService.ERROR",
                setAsRingtone(item(missing, "Gone", AudioItem.TrackType.AUDIO)));
        // Null shows that the ringtone setting was never written.
        assertNull(Settings.System.getString(app.getContentResolver(), Settings.System.RINGTONE));
    }

    @Test
    public void glideStartsWithTheAppsModule() throws Exception {
        // Reads Glide's private getter by reflection; Glide.get(app) builds Glide with the app's
        // module on first use.
        Method decodeFormat = Glide.class.getDeclaredMethod("getDecodeFormat");
        decodeFormat.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.invoke(Glide.get(app)));
    }

    /**
     * Opens the list on a saved playlist of a live stream, an episode and a stream whose server
     * has no 7.html, selects context group 6 for the track at position, and returns the info
     * dialog once it shows.
     */
    private Dialog trackInfo(int position) throws Exception {
        // The list screen is expected to load the playlist from the file saved below.
        Playlist.PlaylistBuilder builder =
                new Playlist.PlaylistBuilder("Podcast13720/podcast_playlist_0", "Test");
        // This order fixes positions 0, 1 and 2, which the tests pass in.
        builder.items = Arrays.asList(
                item("http://127.0.0.1:" + shoutcast.getAddress().getPort() + "/;stream.mp3",
                        "Radio", AudioItem.TrackType.STREAM),
                item(EPISODE_URI, "Episode one", AudioItem.TrackType.AUDIO),
                item("http://127.0.0.1:" + broken.getAddress().getPort() + "/;stream.mp3",
                        "Dead radio", AudioItem.TrackType.STREAM));
        builder.timestamp = System.currentTimeMillis();
        new Playlist.PlaylistFile(builder.build()).save(app, "Podcast13720_playlist.json");

        TestHost.bindable(AudioService.class, AudioCacheService.class);
        Podcast13720 activity = Robolectric.buildActivity(Podcast13720.class).setup().get();
        // Delivers the service starts the activity made during setup.
        TestHost.runStartedServices();
        // The playlist is loaded asynchronously; three items means it is fully bound.
        waitFor(() -> activity.recyclerView.getAdapter() != null
                && activity.recyclerView.getAdapter().getItemCount() == 3);

        // The menu item's id carries the track position.
        RoboMenuItem menuItem = new RoboMenuItem(position);
        menuItem.setGroupId(6);
        activity.onContextItemSelected(menuItem);
        // Requires the support-library AlertDialog that is showing, so an older dialog does not
        // end the wait.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    private static AudioItem item(String uri, String title, AudioItem.TrackType type) {
        AudioItem.Builder builder = new AudioItem.Builder();
        builder.uri = uri;
        builder.title = title;
        // Streams get an empty description; other tracks get the text the episode test asserts.
        builder.description = type == AudioItem.TrackType.STREAM ? "" : "About episode one";
        builder.type = type;
        return builder.build();
    }

    /** Starts SetRingtoneService as the list screen's setTrackAs does; returns the action it answers with. */
    private String setAsRingtone(AudioItem item) throws Exception {
        // Registers the stub under the "media" authority, so MediaStore URIs resolve to it.
        Robolectric.setupContentProvider(LegacyMediaStore.class, "media");
        // A one-element array, so the anonymous receiver can store the action it gets.
        final String[] answer = new String[1];
        IntentFilter filter = new IntentFilter("com.syratix.khalildidi.SetRingtoneService.RINGTONE_SET");
        // One filter catches either outcome.
        filter.addAction("com.syratix.khalildidi.SetRingtoneService.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                answer[0] = intent.getAction();
            }
        }, filter);
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra("com.syratix.khalildidi.SetRingtoneService.AUDIO_ITEM", item);
        // Passes an explicit null folder.
        intent.putExtra("com.syratix.khalildidi.SetRingtoneService.AUDIO_FOLDER", (String) null);
        intent.putExtra("com.syratix.khalildidi.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Robolectric only records this start; runStartedServices delivers it.
        app.startService(intent);
        TestHost.runStartedServices();
        // The service may answer from another thread, so the main looper is run until a broadcast
        // arrives.
        waitFor(() -> answer[0] != null);
        return answer[0];
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // Asserting visibility first makes a hidden field fail the test instead of reading stale
        // text.
        assertEquals(View.VISIBLE, view.getVisibility());
        return view.getText().toString();
    }

    /**
     * The media store as the app (target SDK 28, legacy storage) sees it on a device: rows are
     * named by their _data path. Robolectric's own one models scoped storage, which refuses _data.
     */
    public static class LegacyMediaStore extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Always id 1, whatever the values, which fixes the ringtone URI the test expects.
            return ContentUris.withAppendedId(uri, 1);
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                String sortOrder) {
            // Returns no cursor for any query.
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }

    /** Runs the main looper until done holds; the lookups and services work on other threads. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls at most 1000 times with 10 ms sleeps, about 10 seconds in all.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        // After the loop, the final check fails the test if the condition never held.
        assertTrue(done.getAsBoolean());
    }
}
