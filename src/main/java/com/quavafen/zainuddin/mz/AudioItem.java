package com.quavafen.zainuddin.mz;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist: an asset of the app, a remote file, a live stream, or a feed entry
 * that the playlist expander turns into the feed's episodes.
 */
public class AudioItem implements Parcelable {

    /**
     * The kind of track, parsed from the codes of the R.array.*_track_types arrays.
     */
    public enum TrackType {
        ASSET("asset"),
        URL("url"),
        STREAM("stream"),
        FEED("feed");

        public final String code;

        TrackType(String code) {
            this.code = code;
        }

        /**
         * Live streams can't be cached, downloaded or used as sounds.
         */
        public boolean isLive() {
            return this == STREAM;
        }

        /**
         * The type of a code; an unknown code is a remote file.
         */
        public static TrackType fromCode(String code) {
            for (TrackType type : values()) {
                if (type.code.equals(code)) {
                    return type;
                }
            }
            return URL;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.URL);

    public String title;
    public String description;
    /** The asset name (relative to the playlist folder) or the http URL. */
    public String url;
    public TrackType type;
    public String album;
    public String artist;
    /** The year, or the feed entry's date. */
    public String year;
    /** Seconds; 0 when unknown. */
    public int duration;

    public AudioItem(String title, String description, String url, TrackType type) {
        this.title = title;
        this.description = description;
        this.url = url;
        this.type = type;
    }

    /**
     * The item that stands for no track: it is the same as no other item.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == b || (a != null && a.isSameAs(b));
    }

    /**
     * The same track: same URL and title.
     */
    public boolean isSameAs(AudioItem other) {
        return other != null && !TextUtils.isEmpty(url) && url.equals(other.url)
                && TextUtils.equals(title, other.title);
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /**
     * A remote file, which the cache can download; live streams are left out by the callers.
     */
    public boolean isDownloadable() {
        return !isAsset() && hasUrl();
    }

    /**
     * The track has a web address (it is not an asset of the app).
     */
    public boolean hasUrl() {
        return url != null && (url.startsWith("http://") || url.startsWith("https://"));
    }

    /**
     * The track is a file already on the device (a path or a file: URI): it plays without the
     * network or the cache.
     */
    public boolean isCached() {
        return url != null && (url.startsWith("/") || url.startsWith("file:"));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(description);
        out.writeString(url);
        out.writeString(type.name());
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        out.writeInt(duration);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    TrackType.valueOf(in.readString()));
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            item.duration = in.readInt();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
