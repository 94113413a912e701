package com.calsatia.songs.lasthits;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an asset file (a uri relative to the playlist's folder), a remote
 * file or a live stream (an http address).
 */
public class AudioItem implements Parcelable {

    /**
     * The kind of a track, from the track types array: "live_stream" is a live stream, anything
     * else a file.
     */
    public enum Type {
        FILE, LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        static Type fromName(String name) {
            return "live_stream".equalsIgnoreCase(name) ? LIVE_STREAM : FILE;
        }
    }

    private static final AudioItem EMPTY = new AudioItem(null, "", "", Type.FILE);

    public String uri;
    public String title;
    public String description;
    public String album = "";
    public String artist = "";
    public String year = "";
    public Type type;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * The item that stands for "no track"; its uri is null.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * The address without its query and fragment, e.g. "http://h/a.mp3?x=1" gives "http://h/a.mp3".
     */
    public static String baseUri(String uri) {
        int end = uri.length();
        int query = uri.indexOf('?');
        if (query >= 0) {
            end = query;
        }
        int fragment = uri.indexOf('#');
        if (fragment >= 0 && fragment < end) {
            end = fragment;
        }
        return uri.substring(0, end);
    }

    /**
     * True when both are null, or both have a uri with the same base, ignoring case.
     */
    public static boolean areSame(AudioItem a, AudioItem b) {
        if (a == null || b == null) {
            return a == b;
        }
        return a.uri != null && b.uri != null && baseUri(a.uri).equalsIgnoreCase(baseUri(b.uri));
    }

    public boolean isRemote() {
        return uri != null && (uri.regionMatches(true, 0, "http://", 0, 7)
                || uri.regionMatches(true, 0, "https://", 0, 8));
    }

    public boolean isAsset() {
        return uri != null && uri.length() > 0 && !isRemote();
    }

    /**
     * Only a remote track can be fetched into the cache.
     */
    public boolean isDownloadable() {
        return isRemote();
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
        return ObjectUtils.equal(uri, other.uri) && ObjectUtils.equal(title, other.title)
                && ObjectUtils.equal(description, other.description)
                && ObjectUtils.equal(album, other.album) && ObjectUtils.equal(artist, other.artist)
                && ObjectUtils.equal(year, other.year) && type == other.type;
    }

    @Override
    public int hashCode() {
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
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        out.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            item.type = Type.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
