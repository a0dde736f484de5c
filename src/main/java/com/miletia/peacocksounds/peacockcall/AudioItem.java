package com.miletia.peacocksounds.peacockcall;

import android.os.Parcel;
import android.os.Parcelable;

/** One track of a playlist. */
final class AudioItem implements Parcelable
{
    /** Where a track comes from. The names are the ones the track types array uses. */
    enum Type
    {
        /** A file in the app's assets, in the playlist's audio folder. */
        ASSET,
        /** A file on a web server, played as a stream or from the cache once downloaded. */
        REMOTE,
        /** A live stream. */
        LIVE;

        boolean isLive() {
            return this == LIVE;
        }
    }

    static final class Builder
    {
        String uri;
        String title;
        String description;
        String artist;
        String album;
        String year;
        Type type = Type.ASSET;

        AudioItem build() {
            return new AudioItem(this);
        }
    }

    private static final AudioItem EMPTY = new Builder().build();

    final String uri;
    final String title;
    final String description;
    final String artist;
    final String album;
    final String year;
    final Type type;

    private AudioItem(Builder b) {
        uri = b.uri;
        title = b.title;
        description = b.description;
        artist = b.artist;
        album = b.album;
        year = b.year;
        type = b.type;
    }

    /** An item with no uri; it matches no track. */
    static AudioItem empty() {
        return EMPTY;
    }

    /** The key a uri is known by in the cache: the uri without its #fragment; "" for null. */
    static String keyOf(String uri) {
        if (uri == null) {
            return "";
        }
        int hash = uri.indexOf('#');
        return (hash >= 0 ? uri.substring(0, hash) : uri).trim();
    }

    /** Two items stand for the same track when their uris have the same key, case aside. */
    static boolean isSameItem(AudioItem a, AudioItem b) {
        if (a == b) {
            return true;
        }
        return a != null && b != null && a.hasUri() && b.hasUri()
                && keyOf(a.uri).equalsIgnoreCase(keyOf(b.uri));
    }

    boolean hasUri() {
        return uri != null && uri.length() > 0;
    }

    boolean isAsset() {
        return type == Type.ASSET;
    }

    /** The asset path of this item in a playlist's audio folder (none: the assets' root). */
    String assetPath(String audioFolder) {
        return audioFolder != null && audioFolder.length() > 0 ? audioFolder + "/" + uri : uri;
    }

    /** Only a file on a web server can be downloaded; a live stream has no end to download. */
    boolean isDownloadable() {
        if (!hasUri() || type.isLive()) {
            return false;
        }
        String lower = uri.toLowerCase(java.util.Locale.ROOT);
        return lower.startsWith("http://") || lower.startsWith("https://");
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
        return Equality.equal(uri, other.uri) && Equality.equal(title, other.title)
                && Equality.equal(description, other.description) && Equality.equal(artist, other.artist)
                && Equality.equal(album, other.album) && Equality.equal(year, other.year)
                && type == other.type;
    }

    @Override
    public int hashCode() {
        return java.util.Arrays.hashCode(new Object[]{uri, title, description, artist, album, year, type});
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
        dest.writeString(year);
        dest.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
    {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            Builder b = new Builder();
            b.uri = in.readString();
            b.title = in.readString();
            b.description = in.readString();
            b.artist = in.readString();
            b.album = in.readString();
            b.year = in.readString();
            b.type = Type.valueOf(in.readString());
            return b.build();
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
