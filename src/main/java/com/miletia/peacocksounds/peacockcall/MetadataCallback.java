package com.miletia.peacocksounds.peacockcall;

/** Told on the main thread of the tags read from a track; null when it has none. */
interface MetadataCallback
{
    void onMetadata(TrackMetadata metadata);
}
