/*
 * Models a playlist and its two ways in: PlaylistBuilder turns parallel resource arrays into
 * AudioItems and build() makes a Playlist of them, while PlaylistFile.save writes a Playlist as
 * JSON through toJson and PlaylistFile.load reads the JSON back for the Playlist(PlaylistFile,
 * Context) constructor to parse. The cursor currentIndex starts at -1 and only setCurrentIndex,
 * advance and moveToPrevious change it, while the lookups treat any out-of-range index as no
 * track. Builders and files carry volatile states, so a worker thread sees a main-thread cancel
 * between steps.
 */
package com.syratix.khalildidi;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * An ordered list of tracks with a cursor (the current index) that moves by the repeat mode.
 * Playlists are built from resource arrays with PlaylistBuilder and kept between runs as JSON in
 * the app's files with PlaylistFile.
 */
public class Playlist {

    /** The file the list screen saves its playlist to and loads it from. */
    static final String FILE_NAME = "Podcast13720_playlist.json";

    /**
     * OFF stops past either end, ONE_TRACK repeats a track only when it ended, and ALL_TRACKS
     * wraps at both ends; see advance and moveToPrevious.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** Where the tracks came from; MANUAL means the app's own resource arrays. */
    public enum PlaylistSource { MANUAL }

    /** Why the cursor moves on: a next command, or the end of the current track. */
    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    public String id;
    public String name;
    public String description;
    public String author;
    public String artwork;
    public String copyright;
    /** The class of the screen that shows one track of this playlist. */
    public String detailActivityClassName;
    public PlaylistSource source = PlaylistSource.MANUAL;
    /** The asset sub-folder that asset items are named relative to; null for none. */
    public String folder;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /** When the tracks were built, in ms since the epoch. */
    public long timestamp;
    public int version;
    /**
     * Never null after construction: the builder path and the file path both make sure there is a
     * list.
     */
    public List<AudioItem> items;
    /** What the player is doing with this playlist; not saved. */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    /** The class of the screen that built the playlist; null when it was not built by one. */
    public String ownerClassName;
    /**
     * The part of the id before '/', "Podcast13720" for "Podcast13720/podcast_playlist_0": the
     * screens whose class names hold it may take the playlist over.
     */
    public String ownerTag;

    /**
     * -1 until a track is made current; toJson does not write it, so a loaded playlist starts with
     * no current track.
     */
    private int currentIndex = -1;

    /**
     * folder and version are not on the builder, so a built playlist keeps null and 0 for them;
     * the builder's own items list is kept, not copied.
     */
    private Playlist(PlaylistBuilder builder) {
        id = builder.id;
        name = builder.name;
        description = builder.description;
        author = builder.author;
        artwork = builder.artwork;
        copyright = builder.copyright;
        detailActivityClassName = builder.detailActivityClassName;
        source = builder.source;
        shuffleMode = builder.shuffleMode;
        repeatMode = builder.repeatMode;
        timestamp = builder.timestamp;
        // A builder whose addTracks never ran or got bad arrays has null items, which become an
        // empty list.
        items = builder.items != null ? builder.items : new ArrayList<AudioItem>();
        ownerClassName = builder.ownerClassName;
        // id must be set before build(): tagOf calls indexOf on it, and the Context builder leaves
        // it null.
        ownerTag = tagOf(id);
    }

    /**
     * The playlist held by a loaded file.
     *
     * @throws IOException when the file's JSON is not a playlist
     */
    public Playlist(PlaylistFile file, Context context) throws IOException {
        // A JSONException from a missing id or items list and an IllegalArgumentException from an
        // unknown enum name both end as IOException. file.json is null unless load read the file,
        // so a cancelled or never-loaded file fails with a NullPointerException at the first
        // getString.
        try {
            JSONObject json = file.json;
            id = json.getString("id");
            name = json.optString("name", null);
            description = json.optString("description", null);
            author = json.optString("author", null);
            artwork = json.optString("artwork", null);
            copyright = json.optString("copyright", null);
            detailActivityClassName = json.optString("detailActivityClassName", null);
            // Field initializers have run before this body, so a missing key falls back to the
            // default, such as "MANUAL" for source.
            source = PlaylistSource.valueOf(json.optString("source", source.name()));
            folder = json.optString("folder", null);
            shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", shuffleMode.name()));
            repeatMode = RepeatMode.valueOf(json.optString("repeatMode", repeatMode.name()));
            // optLong and optInt give 0 when the key is absent.
            timestamp = json.optLong("timestamp");
            version = json.optInt("version");
            ownerClassName = json.optString("ownerClassName", null);
            JSONArray array = json.getJSONArray("items");
            items = new ArrayList<>(array.length());
            for (int i = 0; i < array.length(); i++) {
                JSONObject entry = array.getJSONObject(i);
                AudioItem.Builder item = new AudioItem.Builder();
                item.uri = entry.getString("uri");
                item.title = entry.optString("title", null);
                item.description = entry.optString("description", null);
                item.artist = entry.optString("artist", null);
                item.album = entry.optString("album", null);
                item.pubDate = entry.optString("pubDate", null);
                item.author = entry.optString("author", null);
                item.category = entry.optString("category", null);
                item.duration = entry.optInt("duration");
                // A missing type keeps the AudioItem.Builder's default type; an unknown name
                // throws and is caught below.
                item.type = AudioItem.TrackType.valueOf(entry.optString("type", item.type.name()));
                items.add(item.build());
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Not a playlist: " + e.getMessage(), e);
        }
        ownerTag = tagOf(id);
    }

    /**
     * "Podcast13720/podcast_playlist_0" gives "Podcast13720"; an id with no slash is returned
     * whole, and "/x" gives "".
     */
    private static String tagOf(String id) {
        int slash = id.indexOf('/');
        return slash < 0 ? id : id.substring(0, slash);
    }

    /**
     * Writes every field the file constructor reads, with enums as their names; playerState,
     * ownerTag and the cursor are not written.
     */
    private JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", id);
        // Android's JSONObject.put removes the key for a null value, so null fields are left out
        // and optString(key, null) reads them back as null.
        json.put("name", name);
        json.put("description", description);
        json.put("author", author);
        json.put("artwork", artwork);
        json.put("copyright", copyright);
        json.put("detailActivityClassName", detailActivityClassName);
        json.put("source", source.name());
        json.put("folder", folder);
        json.put("shuffleMode", shuffleMode.name());
        json.put("repeatMode", repeatMode.name());
        json.put("timestamp", timestamp);
        json.put("version", version);
        json.put("ownerClassName", ownerClassName);
        JSONArray array = new JSONArray();
        for (AudioItem item : items) {
            JSONObject entry = new JSONObject();
            entry.put("uri", item.uri);
            entry.put("title", item.title);
            entry.put("description", item.description);
            entry.put("artist", item.artist);
            entry.put("album", item.album);
            entry.put("pubDate", item.pubDate);
            entry.put("author", item.author);
            entry.put("category", item.category);
            entry.put("duration", item.duration);
            entry.put("type", item.type.name());
            array.put(entry);
        }
        json.put("items", array);
        return json;
    }

    /** Whether the list screen's playlist file has been saved in the app's files. */
    public static boolean isSaved(Context context) {
        // getFileStreamPath names the file in the app's private files directory, the same place
        // openFileOutput writes to.
        return context.getFileStreamPath(FILE_NAME).exists();
    }

    /**
     * Playlists are read whole when they are built or loaded, so nothing is left to load before
     * two of them are compared.
     */
    public static void ensureLoaded() {
    }

    /** The item at index, or null when index is outside the list. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** The item under the cursor, or null when there is none. */
    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** The cursor; -1 when no track is current. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * No range check: an invalid index is stored as is, and getCurrentItem then returns null.
     */
    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrent(int index) {
        // False for every index while the cursor is -1, because -1 is not a valid index.
        return isValidIndex(index) && index == currentIndex;
    }

    public int size() {
        return items.size();
    }

    /** The index of the first item with this uri, or -1. */
    public int indexOf(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // EqualityUtil makes a null uri match the first item whose uri is null.
            if (EqualityUtil.equal(uri, items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The uri at index, or null when index is outside the list. */
    public String getUriAt(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /**
     * Moves the cursor one back. Before the first track it wraps to the last with ALL_TRACKS, and
     * otherwise leaves no track current.
     */
    public void moveToPrevious() {
        // With 3 tracks and the cursor at 0, index is -1, so ALL_TRACKS gives 2 and the other
        // modes give -1. From -1 the step gives -2, with the same outcome. An empty list ends at
        // -1 either way, since size - 1 is -1.
        int index = currentIndex - 1;
        if (index < 0) {
            index = repeatMode == RepeatMode.ALL_TRACKS ? items.size() - 1 : -1;
        }
        currentIndex = index;
    }

    /**
     * Moves the cursor on. With ONE_TRACK a track that ended plays again, while a MANUAL advance
     * still moves on. Past the last track the cursor wraps to the first with ALL_TRACKS, and
     * otherwise no track is current (-1).
     */
    public void advance(AdvanceReason reason) {
        // Only a track that ended repeats, and only when one is current; with the cursor at -1,
        // ONE_TRACK moves on to 0.
        if (repeatMode == RepeatMode.ONE_TRACK && reason == AdvanceReason.TRACK_ENDED
                && isValidIndex(currentIndex)) {
            return;
        }
        int index = currentIndex + 1;
        if (index >= items.size()) {
            // With 3 tracks, cursor 2 gives 3, so ALL_TRACKS restarts at 0 while OFF or ONE_TRACK
            // clear the cursor to -1. The isEmpty test keeps an empty list from wrapping to 0,
            // which is not a valid index.
            index = repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty() ? 0 : -1;
        }
        currentIndex = index;
    }

    /** The same playlist, perhaps built again with other tracks: the ids are equal. */
    public boolean isSameAs(Playlist other) {
        return other != null && EqualityUtil.equal(id, other.id);
    }

    /**
     * Builds a playlist; addTracks may run on a worker thread while cancel is called from the main
     * thread.
     */
    public static class PlaylistBuilder {

        public enum BuildState { PENDING, IN_PROGRESS, COMPLETE, CANCELLED }

        public String id;
        public String name;
        public String description;
        public String author;
        public String artwork;
        public String copyright;
        public String detailActivityClassName;
        public PlaylistSource source = PlaylistSource.MANUAL;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public long timestamp;
        public List<AudioItem> items;
        /**
         * volatile so the worker running addTracks sees a cancel made on the main thread.
         */
        public volatile BuildState buildState = BuildState.PENDING;
        /**
         * Set only by the Context constructor, from the caller's runtime class; the id-and-name
         * constructor leaves it null.
         */
        private String ownerClassName;

        /** A builder for a playlist owned by the given screen. */
        public PlaylistBuilder(Context context) {
            ownerClassName = context.getClass().getName();
        }

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Adds one track for each entry of the parallel arrays; each type must be a TrackType
         * name. A null array or unequal lengths add nothing, and the build is still COMPLETE. A
         * cancel stops it between tracks, leaving it CANCELLED.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions,
                String[] types) {
            buildState = BuildState.IN_PROGRESS;
            // Clearing items first means a second call never keeps tracks from the first; if the
            // arrays fail the checks, items stays null.
            items = null;
            if (files != null && titles != null && descriptions != null && types != null
                    && files.length == titles.length && files.length == descriptions.length
                    && files.length == types.length) {
                items = new ArrayList<>(files.length);
                for (int i = 0; i < files.length; i++) {
                    // Checked before each track, so a cancel stops the loop with the tracks added
                    // so far in items, no new timestamp, and the state left CANCELLED.
                    if (buildState == BuildState.CANCELLED) {
                        return this;
                    }
                    AudioItem.Builder item = new AudioItem.Builder();
                    item.uri = files[i];
                    item.title = titles[i];
                    item.description = descriptions[i];
                    // An unknown type name throws IllegalArgumentException out of addTracks and
                    // leaves buildState at IN_PROGRESS.
                    item.type = AudioItem.TrackType.valueOf(types[i]);
                    items.add(item.build());
                }
            }
            timestamp = System.currentTimeMillis();
            buildState = BuildState.COMPLETE;
            return this;
        }

        public Playlist build() {
            return new Playlist(this);
        }

        public void cancel() {
            buildState = BuildState.CANCELLED;
        }

        public boolean isCancelled() {
            return buildState == BuildState.CANCELLED;
        }
    }

    /**
     * A playlist as a JSON file in the app's files. Its timestamp is the time the file was
     * saved. state may be set to CANCELLED from another thread.
     */
    public static class PlaylistFile {

        public enum FileState { PENDING, RUNNING, COMPLETE, FAILED, CANCELLED }

        public volatile FileState state = FileState.PENDING;
        /** When the file was last saved, in ms since the epoch. */
        public long timestamp;
        /**
         * null for a loading file, so save must only be called on a file made with a playlist.
         */
        private final Playlist playlist;
        /**
         * Set by load and read by the Playlist file constructor; null until a load gets past the
         * cancel check and parses.
         */
        private JSONObject json;

        /** For loading. */
        public PlaylistFile() {
            playlist = null;
        }

        /** For saving the given playlist. */
        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file; new Playlist(file, context) then makes the playlist of it. Nothing is
         * read once cancelled.
         *
         * @throws java.io.FileNotFoundException when there is no such file
         * @throws IOException when it cannot be read or is not JSON
         */
        public void load(Context context, String fileName) throws IOException {
            // A file cancelled before load begins keeps json null and its state CANCELLED.
            if (isCancelled()) {
                return;
            }
            state = FileState.RUNNING;
            try (InputStream in = context.openFileInput(fileName)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                // read returns -1 at end of file and returns 0 only for an empty buffer, so > 0
                // ends the loop the same way here.
                while ((n = in.read(buffer)) > 0) {
                    bytes.write(buffer, 0, n);
                }
                // The whole file is buffered and decoded as UTF-8, the encoding save writes.
                json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                timestamp = context.getFileStreamPath(fileName).lastModified();
            } catch (JSONException e) {
                state = FileState.FAILED;
                throw new IOException("Not JSON: " + fileName, e);
            } catch (IOException e) {
                state = FileState.FAILED;
                throw e;
            }
            // A cancel that arrives during the read is not overwritten: state stays CANCELLED even
            // though json has been parsed.
            if (!isCancelled()) {
                state = FileState.COMPLETE;
            }
        }

        /** Writes the playlist, replacing any earlier file of that name. */
        public void save(Context context, String fileName) throws IOException {
            state = FileState.RUNNING;
            // MODE_PRIVATE truncates any existing file and keeps it readable by this app only.
            try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                out.write(playlist.toJson().toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                state = FileState.FAILED;
                throw new IOException("Cannot write " + fileName, e);
            } catch (IOException e) {
                state = FileState.FAILED;
                throw e;
            }
            // Read after the stream is closed, so it reflects the finished write.
            timestamp = context.getFileStreamPath(fileName).lastModified();
            state = FileState.COMPLETE;
        }

        public boolean isCancelled() {
            return state == FileState.CANCELLED;
        }
    }
}
