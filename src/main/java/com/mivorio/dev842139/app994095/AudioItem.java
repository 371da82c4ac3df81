package com.mivorio.dev842139.app994095;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

/**
 * One track of a playlist. Parcelable, because it travels in a Bundle and to SetRingtoneService.
 * The uri of an asset track is relative to the playlist's folder; the others are web addresses.
 */
public class AudioItem implements Parcelable {

    /**
     * How a track is reached. The names, in lower case, are the values of the track_types arrays
     * and of the playlist file.
     */
    public enum TrackType {
        /** A file shipped in the app's assets. */
        ASSET,
        /** A file on the web, which may be saved for offline use. */
        REMOTE_FILE,
        /** A live stream, never saved. */
        LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /** Parses a value of a track_types array, for example "remote_file". */
        static TrackType parse(String name) {
            return valueOf(name.trim().toUpperCase(Locale.US));
        }
    }

    public String title;
    public String description;
    public String uri;
    public String artist;
    public String album;
    public String year;
    public TrackType trackType;

    public AudioItem(String uri, String title, String description, TrackType trackType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }

    /** An item with no fields set; it is the same as no track of a playlist. */
    public static AudioItem empty() {
        return new AudioItem(null, null, null, null);
    }

    public boolean isAsset() {
        return trackType == TrackType.ASSET;
    }

    /** Only a file on the web can be saved for offline use. */
    public boolean isCacheable() {
        return trackType == TrackType.REMOTE_FILE;
    }

    /** The uri is added to shared text only when it is a web address, not an asset path. */
    public boolean hasShareableUri() {
        return uri != null && !isAsset();
    }

    /** Every field is equal: a track whose metadata changed is not the same. */
    public boolean isSameAs(AudioItem other) {
        return other != null && trackType == other.trackType && TextUtils.equals(uri, other.uri)
                && TextUtils.equals(title, other.title) && TextUtils.equals(description, other.description)
                && TextUtils.equals(artist, other.artist) && TextUtils.equals(album, other.album)
                && TextUtils.equals(year, other.year);
    }

    /** Either item may be null; two nulls are the same. */
    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == null ? b == null : a.isSameAs(b);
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
        out.writeString(trackType == null ? null : trackType.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String uri = in.readString();
            String title = in.readString();
            String description = in.readString();
            String type = in.readString();
            AudioItem item = new AudioItem(uri, title, description, type == null ? null : TrackType.valueOf(type));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
