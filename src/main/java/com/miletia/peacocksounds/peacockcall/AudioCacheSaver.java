/*
 * Looks up the cache map that AudioCacheService has registered under the intent's file name and
 * writes it with a fresh cancel token, then reports the outcome by local broadcast; a null intent
 * ends without one.
 */
package com.miletia.peacocksounds.peacockcall;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Saves the cache map registered under FILENAME to that private file, in the foreground. It
 * reports SAVED, CANCELLED (the service was destroyed mid-save) or ERROR by local broadcast with
 * FILENAME.
 */
public class AudioCacheSaver extends AudioCacheWorker
{
    private static final String PREFIX = "com.miletia.peacocksounds.peacockcall.AudioCacheSaver.";
    private static final String EXTRA_FILENAME = "com.miletia.peacocksounds.peacockcall.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver", R.id.audio_cache_saver_notification);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getRegisteredCache(fileName);
        // Stays ERROR when no map is registered under the name or when save throws.
        String result = "ERROR";
        if (map != null) {
            CancelToken token = new CancelFlag();
            // Publishing the token lets AudioCacheWorker.onDestroy cancel the write; save then
            // deletes its .part file, so the old file stays as it was.
            cancelToken = token;
            try {
                map.save(this, fileName, token);
                // A cancelled save returns normally, so only the token tells CANCELLED from SAVED.
                result = token.isCancelled() ? "CANCELLED" : "SAVED";
            }
            catch (IOException e) {
                e.printStackTrace();
            }
            cancelToken = null;
        }
        // The action is, for example, PREFIX + "broadcast.SAVED".
        Intent event = new Intent(PREFIX + "broadcast." + result);
        event.addCategory(Intent.CATEGORY_DEFAULT);
        event.putExtra(EXTRA_FILENAME, fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(event);
    }
}
