package com.miletia.peacocksounds.peacockcall;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Checks that an http(s) track can be reached; the playlist's title and description are then
 * shown, as there are no statistics for a file. A uri that is not an http(s) url is an invalid
 * track id; a server that can't be reached or refuses the track is an error.
 */
class UrlInfoLoader extends TrackInfoLoader<String>
{
    private static final Object INVALID = new Object();

    private final ResultListener listener;

    UrlInfoLoader(ResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(String... params) {
        URL url;
        try {
            url = new URL(params[0]);
        }
        catch (MalformedURLException | NullPointerException e) {
            return INVALID;
        }
        if (!"http".equals(url.getProtocol()) && !"https".equals(url.getProtocol())) {
            return INVALID;
        }
        try {
            HttpURLConnection connection = connect(url);
            connection.setRequestMethod("HEAD");
            try {
                int code = connection.getResponseCode();
                return code >= 200 && code < 300 ? LoadResult.empty() : null;
            }
            finally {
                connection.disconnect();
            }
        }
        catch (IOException | RuntimeException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(Object outcome) {
        if (outcome instanceof LoadResult) {
            listener.onResultReady((LoadResult) outcome);
        }
        else if (outcome == INVALID) {
            listener.onInvalidTrackId();
        }
        else {
            listener.onResultError();
        }
    }
}
