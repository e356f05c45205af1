/*
 * Holds one playlist entry and sorts it by its URI. Remote means an http or https scheme, asset
 * means no scheme at all, and cacheable means a remote plain file. isSame compares entries by
 * normalized URI, which is how a reloaded playlist's copy of the playing track is found; equals
 * and hashCode compare every field. Items travel between components as Parcelables, with fields
 * written and read in one fixed order.
 */
package com.TorriDor.music;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist: an asset path under the playlist folder, or an http(s) URL of an audio
 * file, a live stream or a playlist file.
 */
public class AudioItem implements Parcelable {
    String title;
    String artist;
    String album;
    String year;
    String uri;
    String description;
    Type type;

    /**
     * Shared placeholder with a null URI, so it is neither remote nor an asset.
     */
    private static final AudioItem EMPTY = new AudioItem(null, "", "", Type.FILE);

    public enum Type {
        FILE, STREAM, PLAYLIST;

        boolean isLiveStream() {
            // Only STREAM counts. A PLAYLIST entry is not a live stream.
            return this == STREAM;
        }

        /** The type words of the track_types arrays; FILE for anything unknown. */
        static Type fromWord(String w) {
            if (w != null) {
                String word = w.trim();
                // Surrounding spaces and case are ignored, e.g. " Stream " gives STREAM.
                if ("stream".equalsIgnoreCase(word))
                    return STREAM;
                if ("playlist".equalsIgnoreCase(word))
                    return PLAYLIST;
            }
            return FILE;
        }
    }

    AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    private AudioItem(Parcel in) {
        title = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        uri = in.readString();
        description = in.readString();
        String typeName = in.readString();
        // The type travels as its enum name. Null stays null, and an unknown name throws from
        // valueOf.
        type = (typeName != null) ? Type.valueOf(typeName) : null;
    }

    boolean isRemote() {
        if (uri == null)
            return false;
        // Locale.US keeps the lower-casing independent of the device language.
        String lower = uri.trim().toLowerCase(Locale.US);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    /** A path without a scheme names an asset under the playlist folder. */
    boolean isAsset() {
        return uri != null && !uri.trim().matches("^[A-Za-z][A-Za-z0-9+.\\-]*:.*");
    }

    boolean isCacheable() {
        // Streams, playlist files and assets are never cached.
        return isRemote() && type == Type.FILE;
    }

    static AudioItem empty() {
        return EMPTY;
    }

    /** Both null, or the same URI after normalizing, ignoring case. */
    static boolean isSame(AudioItem a, AudioItem b) {
        if (a == null || b == null)
            return a == b;
        String uriA = normalizeUri(a.uri);
        String uriB = normalizeUri(b.uri);
        // A null normalized URI matches only another null.
        if (uriA == null || uriB == null)
            return uriA == uriB;
        return uriA.equalsIgnoreCase(uriB);
    }

    /** Trimmed, without trailing slashes; null stays null. */
    static String normalizeUri(String uri) {
        if (uri == null)
            return null;
        String result = uri.trim();
        while (result.endsWith("/"))
            result = result.substring(0, result.length() - 1);
        return result;
    }

    private static boolean same(Object a, Object b) {
        return (a == null) ? (b == null) : a.equals(b);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof AudioItem))
            return false;
        AudioItem other = (AudioItem) o;
        // Unlike isSame, this compares all seven fields exactly. Two items with the same URI but
        // different titles are the same track for isSame yet not equal here.
        return same(title, other.title) && same(artist, other.artist) && same(album, other.album)
                && same(year, other.year) && same(uri, other.uri)
                && same(description, other.description) && type == other.type;
    }

    @Override
    public int hashCode() {
        Object[] fields = {title, artist, album, year, uri, description, type};
        int hash = 17;
        for (Object field : fields)
            hash = 31 * hash + (field != null ? field.hashCode() : 0);
        return hash;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The order here must match the Parcel constructor field for field.
        out.writeString(title);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(uri);
        out.writeString(description);
        out.writeString(type != null ? type.name() : null);
    }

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
