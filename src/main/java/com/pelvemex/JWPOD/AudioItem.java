/*
 * Value object for one playable track, passed between components as a Parcelable. The type word,
 * normalised by typeOf, decides how AudioService opens the track, and matches compares tracks by
 * uri alone.
 */
package com.pelvemex.JWPOD;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist. The type is one of the track type words of the playlist data
 * (remote, stream, file, resource); it tells how the track is played.
 */
public class AudioItem implements Parcelable {
    public static final String TYPE_REMOTE = "remote";
    public static final String TYPE_STREAM = "stream";
    public static final String TYPE_FILE = "file";
    public static final String TYPE_RESOURCE = "resource";

    public String uri = "";
    public String title = "";
    public String description = "";
    public String artist = "";
    public String album = "";
    /**
     * The date text as the feed gives it; DateParser reads it.
     */
    public String date = "";
    /**
     * In seconds; 0 when unknown.
     */
    public int duration;
    /**
     * Default when no type is given; the four-argument constructor replaces it with typeOf's
     * answer.
     */
    public String type = TYPE_REMOTE;

    /**
     * The empty item: no uri, so it matches nothing.
     */
    public AudioItem() {
    }

    public AudioItem(String uri, String title, String description, String type) {
        this.uri = uri != null ? uri : "";
        this.title = title != null ? title : "";
        // description is taken as given, so unlike uri and title it may be null.
        this.description = description;
        // typeOf sees the uri after the null check, never null.
        this.type = typeOf(type, this.uri);
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them.
     */
    protected AudioItem(Parcel in) {
        uri = in.readString();
        title = in.readString();
        description = in.readString();
        artist = in.readString();
        album = in.readString();
        date = in.readString();
        duration = in.readInt();
        type = in.readString();
    }

    /**
     * A known type word is kept. Anything else is taken from the uri: http and https are remote,
     * android.resource is a resource, the rest a local file.
     */
    static String typeOf(String type, String uri) {
        if (type != null) {
            // trim and lower-casing make " Stream " equal "stream"; Locale.US keeps the result the
            // same whatever the device's language.
            String t = type.trim().toLowerCase(Locale.US);
            if (TYPE_REMOTE.equals(t) || TYPE_STREAM.equals(t) || TYPE_FILE.equals(t)
                    || TYPE_RESOURCE.equals(t)) {
                return t;
            }
        }
        if (isHttp(uri)) {
            return TYPE_REMOTE;
        }
        // This test is case-sensitive, unlike the http one.
        if (uri != null && uri.startsWith("android.resource:")) {
            return TYPE_RESOURCE;
        }
        // Anything else, an empty uri included, counts as a local file.
        return TYPE_FILE;
    }

    private static boolean isHttp(String uri) {
        if (uri == null) {
            return false;
        }
        String u = uri.toLowerCase(Locale.US);
        return u.startsWith("http://") || u.startsWith("https://");
    }

    /**
     * Goes by the uri, not the type, so a stream with an http uri is remote too; AudioService also
     * checks isStream.
     */
    public boolean isRemote() {
        return isHttp(uri);
    }

    public boolean isLocalFile() {
        return TYPE_FILE.equals(type);
    }

    public boolean isResource() {
        return TYPE_RESOURCE.equals(type);
    }

    /**
     * A live stream is played from its address and never downloaded.
     */
    public boolean isStream() {
        return TYPE_STREAM.equals(type);
    }

    /**
     * The same track: equal non-empty uris. Null and empty items match nothing.
     */
    public boolean matches(AudioItem other) {
        // An item with an empty uri matches nothing, not even itself, so two new AudioItem()
        // objects never match.
        return other != null && uri != null && uri.length() > 0 && uri.equals(other.uri);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(date);
        dest.writeInt(duration);
        dest.writeString(type);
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
