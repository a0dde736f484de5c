package com.miletia.peacocksounds.peacockcall;

import android.app.IntentService;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

/**
 * A cache service that reads or writes a cache file on its worker thread, started with
 * startForegroundService: it shows itself in the foreground at once, and a running job stops
 * when the service is destroyed.
 */
abstract class AudioCacheWorker extends IntentService
{
    private final int notificationId;

    /** The running job's token; null between jobs. */
    volatile CancelToken cancelToken;

    AudioCacheWorker(String name, int notificationId) {
        super(name);
        this.notificationId = notificationId;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(notificationId,
                    new NotificationCompat.Builder(this, "audio_cache")
                            .setSmallIcon(android.R.drawable.stat_sys_download_done)
                            .setContentTitle(getString(R.string.audio_manager_notification_channel))
                            .build());
        }
    }

    @Override
    public void onDestroy() {
        CancelToken token = cancelToken;
        if (token != null) {
            token.cancel();
        }
        super.onDestroy();
    }
}
