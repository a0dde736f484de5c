package com.miletia.peacocksounds.peacockcall;

import android.app.IntentService;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Saves the cache map registered under FILENAME to that private file, in the foreground. It
 * reports SAVED, CANCELLED or ERROR by local broadcast with FILENAME; the CANCEL action stops a
 * running save.
 */
public class AudioCacheSaver extends IntentService
{
    private static final String PREFIX = "com.miletia.peacocksounds.peacockcall.AudioCacheSaver.";
    private static final String EXTRA_FILENAME = "com.miletia.peacocksounds.peacockcall.extra.FILENAME";

    private volatile CancelToken cancelToken;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started with startForegroundService: it must show itself in the foreground at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(R.id.audio_cache_saver_notification,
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

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && (PREFIX + "action.CANCEL").equals(intent.getAction())) {
            CancelToken token = cancelToken;
            if (token != null) {
                token.cancel();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || (PREFIX + "action.CANCEL").equals(intent.getAction())) {
            return;
        }
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getRegisteredCache(fileName);
        String result = "ERROR";
        if (map != null) {
            CancelToken token = new CancelFlag();
            cancelToken = token;
            try {
                map.save(this, fileName, token);
                result = token.isCancelled() ? "CANCELLED" : "SAVED";
            }
            catch (IOException e) {
                e.printStackTrace();
            }
            cancelToken = null;
        }
        Intent event = new Intent(PREFIX + "broadcast." + result);
        event.addCategory(Intent.CATEGORY_DEFAULT);
        event.putExtra(EXTRA_FILENAME, fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(event);
    }
}
