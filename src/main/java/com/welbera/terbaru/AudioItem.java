package com.welbera.terbaru;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist: an asset path (no scheme) or a URL.
 */
public class AudioItem implements Parcelable {

    public enum Type {
        AUDIO, LIVE_STREAM, PODCAST;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /** From a track-types entry ("audio", "live_stream", "podcast"); unknown is AUDIO. */
        static Type parse(String name) {
            try {
                // Trimming and upper-casing with the root locale turns " live_stream " into
                // LIVE_STREAM. A null name throws inside the try, so it also falls back to AUDIO.
                return valueOf(name.trim().toUpperCase(Locale.ROOT));
            } catch (RuntimeException e) {
                return AUDIO;
            }
        }
    }

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public Type type = Type.AUDIO;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** A non-null item that matches no track. */
    public static AudioItem empty() {
        return new AudioItem("", null, null, Type.AUDIO);
    }

    public boolean isAsset() {
        return uri != null && uri.length() > 0 && !uri.matches("^[A-Za-z][A-Za-z0-9+.-]*:.*");
    }

    public boolean isWebLink() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    public boolean isCacheable() {
        return isWebLink() && !type.isLiveStream();
    }

    public boolean isSameAs(AudioItem other) {
        // Two null uris count as the same track; title, type and the other tags are ignored.
        return other != null && (uri == null ? other.uri == null : uri.equals(other.uri));
    }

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
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        // The type goes last, by name, and createFromParcel must read the seven strings in this
        // same order.
        out.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    Type.AUDIO);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            // The type read here replaces the AUDIO passed to the constructor above.
            item.type = Type.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
