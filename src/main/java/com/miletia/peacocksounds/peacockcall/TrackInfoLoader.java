package com.miletia.peacocksounds.peacockcall;

import android.os.AsyncTask;

/**
 * Looks a track's information up off the main thread; the screen keeps the running loader and
 * cancels it when the wait dialog goes. A cancelled loader tells its listener nothing.
 */
abstract class TrackInfoLoader<P> extends AsyncTask<P, Void, Object>
{
}
