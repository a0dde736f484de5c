package com.miletia.peacocksounds.peacockcall;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the current one (SET_DOWNLOADED):
 * loads the file, marks KEY as downloaded to PATH, and saves it again, in the foreground. It
 * broadcasts SAVED, CANCELLED or ERROR with the request's extras (KEY, PATH and the autoplay
 * extras among them).
 */
public class AudioCacheUpdater extends AudioCacheWorker
{
    private static final String PREFIX = "com.miletia.peacocksounds.peacockcall.AudioCacheUpdater.";
    private static final String EXTRA = "com.miletia.peacocksounds.peacockcall.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater", R.id.audio_cache_updater_notification);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !(PREFIX + "action.SET_DOWNLOADED").equals(intent.getAction())) {
            return;
        }
        String fileName = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String path = intent.getStringExtra(EXTRA + "PATH");
        String result = "ERROR";
        if (fileName != null && fileName.length() > 0 && key != null && path != null) {
            CancelToken token = new CancelFlag();
            cancelToken = token;
            try {
                AudioCacheMap map = AudioCacheService.getRegisteredCache(fileName);
                if (map == null) {
                    map = new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
                    try {
                        map.load(this, fileName, token);
                    }
                    catch (FileNotFoundException e) {
                        // a new cache file: the map starts empty
                    }
                }
                if (!token.isCancelled()) {
                    map.setTargetPath(key, path);
                    map.setItemFlag(key, true);
                    map.setItemStatus(key, CacheItem.CacheStatus.DOWNLOADED);
                    map.save(this, fileName, token);
                    AudioCacheService.registerCache(fileName, map);
                }
                result = token.isCancelled() ? "CANCELLED" : "SAVED";
            }
            catch (IOException e) {
                e.printStackTrace();
            }
            cancelToken = null;
        }
        Intent event = new Intent(PREFIX + "broadcast." + result);
        event.addCategory(Intent.CATEGORY_DEFAULT);
        Bundle extras = intent.getExtras();
        if (extras != null) {
            event.putExtras(extras);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(event);
    }
}
