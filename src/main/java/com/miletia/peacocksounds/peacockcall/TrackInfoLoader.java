package com.miletia.peacocksounds.peacockcall;

import android.os.AsyncTask;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Looks a track's information up off the main thread; the screen keeps the running loader and
 * cancels it when the wait dialog goes. A cancelled loader tells its listener nothing.
 */
abstract class TrackInfoLoader<P> extends AsyncTask<P, Void, Object>
{
    private static final int TIMEOUT_MILLIS = 10000;

    /** A connection to url that gives up on a silent server. */
    static HttpURLConnection connect(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        return connection;
    }
}
