package com.miletia.peacocksounds.peacockcall;

/** What the audio cache knows of one track, under the key of its uri. */
final class CacheItem
{
    enum CacheStatus
    {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        READY,
        CANCELLED,
        ERROR,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED
    }

    private static final CacheItem EMPTY = new CacheItem("");

    final String key;
    /** Where the downloaded file is, and its base name; "" before a download is started. */
    String targetPath = "";
    String fileName = "";
    /** Set once the file is downloaded and while it is in the cache. */
    boolean flag;
    /** A pinned item stays listed when its file is gone; only its flag drops. */
    boolean pinned;
    CacheStatus status = CacheStatus.NONE;
    /** The playback position to resume from, in ms. */
    int progress;

    CacheItem(String key) {
        this.key = key;
    }

    /** The item of a track the cache does not know. */
    static CacheItem empty() {
        return EMPTY;
    }
}
