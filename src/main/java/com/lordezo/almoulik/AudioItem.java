/*
 * Holds one playlist track's URI, text tags and Type, and answers what playback asks of it:
 * whether it is an asset opened from the app's assets, a downloadable http(s) file, or a live
 * stream. isSame compares tracks by normalized URI only, while equals and hashCode compare every
 * field. The item moves between components as a Parcelable, written and read field by field in a
 * fixed order.
 */
package com.lordezo.almoulik;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;
import java.util.Objects;

/**
 * One track of a playlist: a file (an asset in the playlist's folder or an http(s) URL), a live
 * stream, or a playlist file that the Expander replaces by the streams it lists.
 */
public class AudioItem implements Parcelable {

    /**
     * Either a path without a scheme, read relative to the playlist's folder in the assets, or a
     * URL with a scheme.
     */
    public String uri;
    public String title;
    public String description;
    public String album;
    public String artist;
    public String year;
    /**
     * FILE unless a constructor or the parcel sets another type.
     */
    public Type type = Type.FILE;

    /**
     * One shared instance whose text fields are all ""; its fields are public, so any change shows
     * in every caller of empty().
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.FILE);

    static {
        EMPTY.album = "";
        EMPTY.artist = "";
        EMPTY.year = "";
    }

    /**
     * The kind of a track, named in the track types array as "file", "stream" or "playlist".
     */
    public enum Type {
        FILE,
        LIVE_STREAM,
        PLAYLIST;

        boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        static Type parse(String name) {
            // Matching ignores case, and any other name, null included, gives FILE.
            if ("stream".equalsIgnoreCase(name)) {
                return LIVE_STREAM;
            }
            if ("playlist".equalsIgnoreCase(name)) {
                return PLAYLIST;
            }
            return FILE;
        }
    }

    public AudioItem() {
    }

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * Reads the fields in the order writeToParcel writes them, so the two must change together.
     */
    private AudioItem(Parcel in) {
        uri = in.readString();
        title = in.readString();
        description = in.readString();
        album = in.readString();
        artist = in.readString();
        year = in.readString();
        type = Type.valueOf(in.readString());
    }

    boolean hasShareableUri() {
        if (uri == null) {
            return false;
        }
        // Locale.ROOT keeps the lowercasing independent of the device language.
        String lower = uri.toLowerCase(Locale.ROOT);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    boolean isDownloadable() {
        // Playlists and live streams are never downloadable, even over http.
        return type == Type.FILE && hasShareableUri();
    }

    boolean isAsset() {
        return type == Type.FILE && uri != null && Uri.parse(uri).getScheme() == null;
    }

    /**
     * Both null, or both non-null with the same normalized URI, ignoring case.
     */
    static boolean isSame(AudioItem a, AudioItem b) {
        if (a == null || b == null) {
            return a == b;
        }
        return normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    static AudioItem empty() {
        return EMPTY;
    }

    /**
     * Trims the URI and drops one trailing '/'; null gives "".
     */
    static String normalizeUri(String uri) {
        if (uri == null) {
            return "";
        }
        String trimmed = uri.trim();
        // Only one slash is dropped, so "a//" becomes "a/".
        if (trimmed.endsWith("/")) {
            return trimmed.substring(0, trimmed.length() - 1);
        }
        return trimmed;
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
        // Unlike isSame, every field has to match exactly, with case mattering.
        return Objects.equals(uri, other.uri)
                && Objects.equals(title, other.title)
                && Objects.equals(description, other.description)
                && Objects.equals(album, other.album)
                && Objects.equals(artist, other.artist)
                && Objects.equals(year, other.year)
                && type == other.type;
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, so equal items hash alike.
        return Objects.hash(uri, title, description, album, artist, year, type);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
        dest.writeString(type.name());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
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
