/*
 * Takes cancel requests on the main thread and runs each download on the IntentService worker
 * thread, and the two share the cancelled map so the worker can see a cancel between buffer reads.
 * onHandleIntent checks that map before connecting, after each read and once the streams are
 * closed. The body is written to a ".part" file, which is renamed over the target only when the
 * whole body arrived and no cancel came. Every event copies the request's extras, so a receiver
 * can match it to the download it started.
 */
package com.miletia.peacocksounds.peacockcall;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request after the other. It broadcasts DOWNLOADING,
 * PROGRESS, then DOWNLOADED, CANCELLED or ERROR, each with the request's extras. A response whose
 * type is in UNACCEPTABLE_MIME_TYPES is refused. The CANCEL action stops the running download of
 * FROM_URI and every queued one of it started before its TIMESTAMP.
 */
public class FileDownloader extends IntentService
{
    private static final String PREFIX = "com.miletia.peacocksounds.peacockcall.FileDownloader.";
    private static final String EXTRA = "com.miletia.peacocksounds.peacockcall.extra.";

    /**
     * Used as both the connect timeout and the per-read timeout, so a stalled read fails after 15
     * s.
     */
    private static final int TIMEOUT_MILLIS = 15000;
    /**
     * With full 8192-byte reads this sends one PROGRESS event every eighth read.
     */
    private static final long PROGRESS_STEP_BYTES = 64 * 1024;

    /** Cancel times by uri key: requests made before that time are cancelled. */
    private final Map<String, Long> cancelled = new ConcurrentHashMap<String, Long>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is taken here, on the main thread: a queued intent would wait for the download.
        if (intent != null && (PREFIX + "action.CANCEL").equals(intent.getAction())) {
            String uri = intent.getStringExtra(EXTRA + "FROM_URI");
            if (uri != null) {
                // A request without TIMESTAMP cancels everything queued up to now. A later cancel
                // of the same key overwrites the earlier time.
                cancelled.put(AudioItem.keyOf(uri), intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
            }
        }
        // The CANCEL intent is still queued, and onHandleIntent ignores it when its turn comes.
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(String uri, long requestTime) {
        Long cancelTime = cancelled.get(AudioItem.keyOf(uri));
        // With a cancel time of 1000, a request stamped 1000 or earlier is cancelled and one
        // stamped 1001 runs. The map entry is kept after use.
        return cancelTime != null && cancelTime >= requestTime;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || (PREFIX + "action.CANCEL").equals(intent.getAction())) {
            return;
        }
        String uri = intent.getStringExtra(EXTRA + "FROM_URI");
        String path = intent.getStringExtra(EXTRA + "TO_PATH");
        // Defaults to 0, so any cancel recorded for this uri stops the request.
        long requestTime = intent.getLongExtra(EXTRA + "TIMESTAMP", 0L);
        if (uri == null || path == null) {
            // String.valueOf lets a missing uri appear as "null" in the message.
            broadcast(intent, "ERROR", getString(R.string.unable_to_download, String.valueOf(uri)));
            return;
        }
        if (isCancelled(uri, requestTime)) {
            broadcast(intent, "CANCELLED", null);
            return;
        }

        File target = new File(path);
        // Writing beside the target leaves an existing target file untouched until the new body is
        // complete.
        File part = new File(path + ".part");
        broadcast(intent, "DOWNLOADING", null);
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    broadcast(intent, "ERROR", getString(R.string.unable_to_download, uri));
                    return;
                }
                String type = connection.getContentType();
                // A type of "Audio/MPEG; charset=x" becomes "audio/mpeg". With no Content-Type the
                // mime is "", and it is refused only if the list holds "".
                String mime = type != null ? type.split(";")[0].trim().toLowerCase(Locale.ROOT) : "";
                List<String> refused = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
                if (refused != null && refused.contains(mime)) {
                    broadcast(intent, "ERROR", getString(R.string.unacceptable_mime_type, mime));
                    return;
                }

                File dir = target.getParentFile();
                if (dir != null) {
                    // The result of mkdirs is not checked; if the folder can't be made,
                    // FileOutputStream throws and the request ends as ERROR.
                    dir.mkdirs();
                }
                // This is -1 when the server sends no length.
                long total = connection.getContentLength();
                long bytes = 0;
                long reported = 0;
                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(part);
                try {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) > 0) {
                        if (isCancelled(uri, requestTime)) {
                            // The partial data stays in the .part file until the check after the
                            // streams close.
                            break;
                        }
                        out.write(buffer, 0, n);
                        bytes += n;
                        if (bytes - reported >= PROGRESS_STEP_BYTES) {
                            reported = bytes;
                            broadcastProgress(intent, bytes, total);
                        }
                    }
                }
                finally {
                    out.close();
                    in.close();
                }
                // Checked again because a cancel can arrive during the last read, after the loop
                // has ended normally.
                if (isCancelled(uri, requestTime)) {
                    part.delete();
                    broadcast(intent, "CANCELLED", null);
                    return;
                }
                // When the length was unknown, the received count is sent as the total, so the
                // final event reads as complete.
                broadcastProgress(intent, bytes, total > 0 ? total : bytes);
                // This parses as (exists && !delete) || !rename: a missing target skips the
                // delete, and the rename alone decides.
                if (target.exists() && !target.delete() || !part.renameTo(target)) {
                    throw new IOException("cannot write " + target);
                }
                broadcast(intent, "DOWNLOADED", null);
            }
            finally {
                connection.disconnect();
            }
        }
        catch (IOException | RuntimeException e) {
            // A uri that is not http or https fails the cast to HttpURLConnection, and that
            // RuntimeException also ends up here.
            part.delete();
            broadcast(intent, "ERROR", getString(R.string.unable_to_download, uri));
        }
    }

    private void broadcastProgress(Intent request, long bytes, long total) {
        Intent event = event(request, "PROGRESS");
        event.putExtra(EXTRA + "PROGRESS_BYTES", bytes);
        event.putExtra(EXTRA + "TOTAL_BYTES", total);
        LocalBroadcastManager.getInstance(this).sendBroadcast(event);
    }

    private void broadcast(Intent request, String what, String errorMessage) {
        Intent event = event(request, what);
        if (errorMessage != null) {
            event.putExtra(EXTRA + "ERROR_MESSAGE", errorMessage);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(event);
    }

    private static Intent event(Intent request, String what) {
        Intent event = new Intent(PREFIX + "broadcast." + what);
        event.addCategory(Intent.CATEGORY_DEFAULT);
        // The copied extras give each event the request's FROM_URI, TO_PATH and TIMESTAMP.
        Bundle extras = request.getExtras();
        if (extras != null) {
            event.putExtras(extras);
        }
        return event;
    }
}
