/*
 * Immutable track record, built with Builder or read back from a Parcel. Builder fields are copied
 * once into final fields, and writeToParcel and the Parcel constructor use one field order. The
 * uri drives the rest: isDownloadable, isLocalFile and isAsset classify it by prefix, and isSameAs
 * and matches compare only the uri, while equals compares every field.
 */
package com.syratix.khalildidi;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One episode or stream of a playlist. Parcelable, so it travels in intents, broadcasts and saved
 * instance state. The uri tells where it lives: "http://" or "https://" for a remote file, "file:"
 * or an absolute path for a local file, and a plain relative name for a file in the playlist's
 * asset folder (opened as folder + "/" + uri).
 */
public class AudioItem implements Parcelable {

    /** The kind of track; the names are the entries of R.array.Podcast13720_track_types. */
    public enum TrackType {
        AUDIO,
        VIDEO,
        /** A live stream: it has no end, so it is never downloaded. */
        STREAM;

        public boolean isStream() {
            return this == STREAM;
        }
    }

    public final String uri;
    public final String title;
    public final String description;
    public final String artist;
    public final String album;
    /** As the feed gives it; DateParser reads it. */
    public final String pubDate;
    public final String author;
    public final String category;
    /** In seconds; 0 when unknown. */
    public final int duration;
    public final TrackType type;

    /** Collects the fields of a new item. */
    public static class Builder {
        public String uri;
        public String title;
        public String description;
        public String artist;
        public String album;
        public String pubDate;
        public String author;
        public String category;
        public int duration;
        /**
         * A builder that never sets type yields an AUDIO item.
         */
        public TrackType type = TrackType.AUDIO;

        public AudioItem build() {
            return new AudioItem(this);
        }
    }

    private AudioItem(Builder builder) {
        uri = builder.uri;
        title = builder.title;
        description = builder.description;
        artist = builder.artist;
        album = builder.album;
        pubDate = builder.pubDate;
        author = builder.author;
        category = builder.category;
        duration = builder.duration;
        type = builder.type;
    }

    private AudioItem(Parcel in) {
        // The reads must stay in exactly the order writeToParcel writes them, because a Parcel has
        // no field names; adding a field means changing both.
        uri = in.readString();
        title = in.readString();
        description = in.readString();
        artist = in.readString();
        album = in.readString();
        pubDate = in.readString();
        author = in.readString();
        category = in.readString();
        duration = in.readInt();
        String typeName = in.readString();
        // type travels as its name, and null is written for a null type, so a missing type
        // survives a round trip.
        type = typeName == null ? null : TrackType.valueOf(typeName);
    }

    /** The item that stands for "no track": its uri is "" and it is the same as no real item. */
    public static AudioItem empty() {
        Builder builder = new Builder();
        // Every other field keeps its Builder default: null strings, duration 0 and type AUDIO.
        builder.uri = "";
        return builder.build();
    }

    /** True when a and b are the same track: both null, or the same uri. */
    public static boolean matches(AudioItem a, AudioItem b) {
        // Two items with the same uri but different titles match; a null item and a non-null item
        // do not, because isSameAs rejects null.
        return a == b || (a != null && a.isSameAs(b));
    }

    /** The same track, whatever else differs: the uris are equal. */
    public boolean isSameAs(AudioItem other) {
        return other != null && EqualityUtil.equal(uri, other.uri);
    }

    /** A remote file that can be fetched into the cache. */
    public boolean isDownloadable() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /** A file already on the device, named by a "file:" uri or an absolute path. */
    public boolean isLocalFile() {
        return uri != null && (uri.startsWith("file:") || uri.startsWith("/"));
    }

    /** A file in the app's assets, named relative to the playlist's folder. */
    public boolean isAsset() {
        return uri != null && uri.length() > 0 && uri.indexOf(':') < 0 && !uri.startsWith("/");
    }

    public boolean isAudio() {
        return type == TrackType.AUDIO;
    }

    public boolean isVideo() {
        return type == TrackType.VIDEO;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        // Unlike isSameAs, this compares every field, so a copy of a track with a changed title is
        // not equal, though it still matches.
        return EqualityUtil.equal(uri, other.uri)
                && EqualityUtil.equal(title, other.title)
                && EqualityUtil.equal(description, other.description)
                && EqualityUtil.equal(artist, other.artist)
                && EqualityUtil.equal(album, other.album)
                && EqualityUtil.equal(pubDate, other.pubDate)
                && EqualityUtil.equal(author, other.author)
                && EqualityUtil.equal(category, other.category)
                && duration == other.duration
                && type == other.type;
    }

    @Override
    public int hashCode() {
        // Hashing only the uri stays consistent with equals, since equal items always have equal
        // uris.
        return uri == null ? 0 : uri.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(pubDate);
        out.writeString(author);
        out.writeString(category);
        out.writeInt(duration);
        out.writeString(type == null ? null : type.name());
    }

    /**
     * CREATOR is the static field Android looks up by name to rebuild items from a Parcel, so it
     * must stay public, static and final.
     */
    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
