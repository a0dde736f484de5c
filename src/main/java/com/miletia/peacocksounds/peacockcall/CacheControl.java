package com.miletia.peacocksounds.peacockcall;

/** Reads and changes the cache's items by key; the cache map and the cache service both do. */
interface CacheControl
{
    /** Told of every status set on an item. */
    interface StatusListener
    {
        void onStatusChanged(String key, CacheItem.CacheStatus status);
    }

    boolean hasCacheItem(String key);

    CacheItem getCacheItem(String key);

    boolean isCachedFile(String key);

    String getTargetPath(String key);

    String getItemFileName(String key);

    void setItemProgress(String key, int progress);

    void updateItem(String key, int progress, CacheItem.CacheStatus status);

    void setItemStatus(String key, CacheItem.CacheStatus status);

    void setItemFlag(String key, boolean flag);
}
