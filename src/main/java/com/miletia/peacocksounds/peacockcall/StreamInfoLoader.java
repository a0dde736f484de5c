package com.miletia.peacocksounds.peacockcall;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's listener statistics from its server's SHOUTcast v1 status page, /7.html
 * on the stream's host and port. The listener is told on the main thread.
 */
class StreamInfoLoader extends TrackInfoLoader<String>
{
    interface ResultListener
    {
        void onResultReady(LoadResult result);

        /** The server could not be reached or read. */
        void onResultError();

        /** The server answered with a page that is not a status line. */
        void onInvalidResponse(String htmlResponse);
    }

    /**
     * Told of a load under a path and a status: the result, or -1 for a response that is not a
     * status line and -3 for a server that could not be read.
     */
    interface LoadCallback
    {
        void onLoaded(LoadResult result);

        void onStatus(String path, int status);
    }

    private static final int MAX_PAGE_BYTES = 16 * 1024;

    private final ResultListener listener;
    private String response;

    StreamInfoLoader(ResultListener listener) {
        this.listener = listener;
    }

    /** The status page of the stream at uri: its scheme, host and port with the path /7.html. */
    static URL statusPageOf(String uri) throws IOException {
        URL stream = new URL(uri);
        return new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
    }

    @Override
    protected Object doInBackground(String... params) {
        try {
            HttpURLConnection connection = connect(statusPageOf(params[0]));
            // SHOUTcast v1 servers send the status page only to browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream page = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int n;
                while ((n = in.read(buffer)) > 0 && page.size() < MAX_PAGE_BYTES && !isCancelled()) {
                    page.write(buffer, 0, n);
                }
                in.close();
                response = page.toString("ISO-8859-1");
            }
            finally {
                connection.disconnect();
            }
        }
        catch (IOException | RuntimeException e) {
            return null;
        }
        LoadResult result = LoadResult.parseShoutcast7(response);
        return result != null ? result : response;
    }

    @Override
    protected void onPostExecute(Object outcome) {
        if (outcome instanceof LoadResult) {
            listener.onResultReady((LoadResult) outcome);
        }
        else if (outcome instanceof String) {
            listener.onInvalidResponse((String) outcome);
        }
        else {
            listener.onResultError();
        }
    }
}
