package com.miletia.peacocksounds.peacockcall;

/** Told on the main thread what a file or url info loader found. */
interface ResultListener
{
    void onResultReady(LoadResult result);

    /** The track could not be read. */
    void onResultError();

    /** The track's uri can't be used to look it up. */
    void onInvalidTrackId();
}
