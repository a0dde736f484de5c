package com.miletia.peacocksounds.peacockcall;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * @brief A background service to manage the currently loaded audio cache.
 *
 * The resident AudioCacheMap object in the service serves as the main interface for all
 * activities and services using the audio cache. Saving, loading, downloading and deleting
 * are handed to helper services, so all operations are asynchronous; their results are
 * reported as local broadcasts.
 *
 * The current cache can be saved by sending an intent with the SAVE_CACHE action, optionally
 * adding a file name (if no file name is sent, the current name is used). If the
 * ONLY_IF_CHANGED extra is set, the cache is only saved if it has been changed.
 *
 * The resident AudioCacheMap can be replaced by sending an intent with the LOAD_CACHE action.
 * Again, if provided, the file name is used; otherwise, the current file name is used.
 */
public class AudioCacheService extends Service implements CacheControl {
    /**
     * @brief The name of the currently selected audio cache.
     */
    String currentFileName = "";

    /**
     * @brief The current instance of the cache map.
     */
    AudioCacheMap cacheMap;

    /**
     * @brief The last time one of the caches recorded an item change.
     *
     * This time stamp is compared against the last saved time to
     * determine if changes need to be saved.
     */
    private long lastActivityTime;

    /**
     * @brief The last successful date and time of saving the cache to disk.
     *
     * This time stamp is only updated if the save operation completed successfully. If a change
     * timestamp is younger than this time stamp, a change is pending.
     */
    private long lastSavedTime;

    /**
     * @brief The file name being saved.
     */
    private String savingFileName;

    /**
     * @brief The file name being loaded.
     */
    private String loadingFileName;

    /**
     * @brief A file name queued for being loaded once the running save operation has finished.
     */
    private String queuedFileName = "";

    /**
     * @brief A listener receiver for broadcasts from the AudioCacheSaver.
     */
    private AudioCacheSaverReceiver saverReceiver;

    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * @brief A notification manager to log progress to.
     */
    private NotificationManager notificationManager;

    /**
     * @brief A notification builder to create the progress notification; created on first use.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * @brief A set of currently enqueued downloads. Null, if no download is running.
     */
    private Set<String> pendingDownloads;

    /**
     * @brief A map of all currently registered cache maps, keyed by file name.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * @brief The broadcast manager to send and receive local broadcasts.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * @brief A receiver to act upon the status of the AudioCacheSaver.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        /**
         * @brief Receiver called if the AudioCacheSaver sends a broadcast.
         * @param context The context this broadcast is being delivered to.
         * @param intent The intent with the broadcast.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if( "com.miletia.peacocksounds.peacockcall.AudioCacheSaver.broadcast.SAVED".equals(action) ) {
                String fileName = intent.getStringExtra("com.miletia.peacocksounds.peacockcall.extra.FILENAME");
                // Events for any other file name are ignored. Only the save most recently started
                // by startSaving() is tracked.
                if (fileName != null && fileName.equals(savingFileName) ) {
                    // lastSavedTime only advances on a SAVED event for the file that is being
                    // saved, so isCacheChanged() stays true after a cancelled or failed save.
                    lastSavedTime = System.currentTimeMillis();
                    broadcastSaved(fileName);
                    // Clearing the saving name lets startSaving() accept this file name again.
                    savingFileName = "";

                    // A load queued while saving is started only once the save has ended, whether
                    // it succeeded, was cancelled or failed.
                    if( queuedFileName != null && queuedFileName.length() > 0 ) {
                        loadCache( queuedFileName );
                        queuedFileName = "";
                    }
                }
            } else if( "com.miletia.peacocksounds.peacockcall.AudioCacheSaver.broadcast.CANCELLED".equals(action) ) {
                String fileName = intent.getStringExtra( "com.miletia.peacocksounds.peacockcall.extra.FILENAME" );
                if( fileName != null && fileName.equals( savingFileName ) ) {
                    broadcastCancelled( fileName );
                    // lastSavedTime is left alone, so a cancelled save still counts as pending.
                    savingFileName = "";

                    if( queuedFileName != null && queuedFileName.length() > 0 ) {
                        loadCache( queuedFileName );
                        queuedFileName = "";
                    }
                }
            } else if( "com.miletia.peacocksounds.peacockcall.AudioCacheSaver.broadcast.ERROR".equals( action ) ) {
                String fileName = intent.getStringExtra( "com.miletia.peacocksounds.peacockcall.extra.FILENAME" );
                if( fileName != null && fileName.equals( savingFileName ) ) {
                    // broadcastError() sends an empty FILE extra; listeners cannot tell which save
                    // failed from this broadcast.
                    broadcastError();
                    savingFileName = "";

                    if( queuedFileName != null && queuedFileName.length() > 0 ) {
                        loadCache( queuedFileName );
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * @brief A receiver to act upon the status of the AudioCacheLoader.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        /**
         * @brief Receiver called if the AudioCacheLoader sends a broadcast.
         * @param context The context this broadcast is being delivered to.
         * @param intent The intent with the broadcast.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if( "com.miletia.peacocksounds.peacockcall.AudioCacheLoader.broadcast.LOADED".equals(action) ) {
                String fileName = intent.getStringExtra("com.miletia.peacocksounds.peacockcall.extra.FILENAME");
                if( fileName != null && fileName.length() > 0 ) {
                    if (intent.getBooleanExtra("com.miletia.peacocksounds.peacockcall.extra.MERGE_AND_DELETE", false)) {
                        // the load request has been caused by a background merge - don't switch, but merge the file.
                        if (fileName.length() > 0 && !fileName.equals(currentFileName)) {
                            // merge items not yet covered
                            AudioCacheMap loadedMap = getRegisteredCache(fileName);
                            if (loadedMap != null) {

                                // map files together and delete the merged cache file
                                if (loadedMap != null) {
                                    // do *not* call switchCache() here - the loaded map simply takes over the current items
                                    loadedMap.removalListener = removalListener;
                                    loadedMap.statusListener = statusListener;
                                    // The current items are merged into the loaded map, not the
                                    // other way round. The loaded map then becomes the current map
                                    // and is re-registered under currentFileName, so the merged
                                    // file's items live on under the current name.
                                    if (loadedMap != cacheMap && cacheMap != null) {
                                        loadedMap.merge(cacheMap);
                                    }
                                    cacheMap = loadedMap;
                                    registerCache(currentFileName, cacheMap);
                                }

                                // getFileStreamPath() resolves the name inside the app's private
                                // files directory. The delete runs asynchronously and its result
                                // is ignored; the registry and the not-found marker are updated
                                // without waiting for it.
                                File file = getFileStreamPath(fileName);
                                String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
                                        /**
                                         * @brief A callback issued when the result of the file delete operation is ready.
                                         *
                                         * The result is ignored here.
                                         *
                                         * @param res <code>true</code> if the deletion was successful, otherwise <code>false</code>.
                                         */
                                        @Override
                                        public void onDeleted(boolean res) {
                                        }
                                    }).execute(path);
                                }

                                // The merged file is recorded as not found, so wasNotFound()
                                // reports it from now on even though it existed until this point.
                                markNotFound(AudioCacheService.this, fileName);

                                // Drop the registry entry of the merged file so
                                // getRegisteredCache() no longer hands out the map that is now
                                // current under the old name.
                                if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(fileName);
                                }

                                // Touching the activity time makes isCacheChanged() true, so the
                                // next saveCurrentCache() writes the merged content to the current
                                // file.
                                lastActivityTime = System.currentTimeMillis();
                                broadcastLoaded(fileName);
                            }
                        }
                    } else {
                        // A plain load is only accepted while its file is still the current one. A
                        // LOADED event for a file the service has switched away from is dropped.
                        if (fileName.equals(currentFileName)) {
                            //get cached values
                            switchCache(fileName, true);

                            if (fileName.equals(queuedFileName)) {
                                queuedFileName = "";
                            }

                            lastActivityTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);

                            // allow for loading other cached file data
                            loadingFileName = "";
                        }
                        // The loader has registered the map; this load has ended, so the file can
                        // be loaded again.
                        else if (fileName.equals(loadingFileName)) {
                            loadingFileName = "";
                        }
                    }
                }
            } else if( "com.miletia.peacocksounds.peacockcall.AudioCacheLoader.broadcast.CANCELLED".equals( action ) ) {
                String fileName = intent.getStringExtra( "com.miletia.peacocksounds.peacockcall.extra.FILENAME" );
                if( fileName != null && fileName.equals( loadingFileName ) ) {
                    broadcastCancelled( fileName );
                    loadingFileName = "";
                }
            } else if ("com.miletia.peacocksounds.peacockcall.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals( action ) ) {
                String fileName = intent.getStringExtra( "com.miletia.peacocksounds.peacockcall.extra.FILENAME" );

                // A missing file during a background merge only leaves a persistent marker. No
                // error is broadcast and the running foreground load is not affected.
                if( intent.getBooleanExtra( "com.miletia.peacocksounds.peacockcall.extra.MERGE_AND_DELETE", false ) ) {
                    // the load request has been caused by a background merge - remember the missing file
                   markNotFound( AudioCacheService.this, fileName );
                } else {
                    if( fileName != null && fileName.equals( loadingFileName ) ) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }


            } else if( "com.miletia.peacocksounds.peacockcall.AudioCacheLoader.broadcast.ERROR".equals( action ) ) {
                String fileName = intent.getStringExtra( "com.miletia.peacocksounds.peacockcall.extra.FILENAME" );
                // Background merge errors do not clear loadingFileName, because that name belongs
                // to a foreground load.
                if( intent.getBooleanExtra( "com.miletia.peacocksounds.peacockcall.extra.MERGE_AND_DELETE", false ) ) {
                    // errors of background merge loads are ignored
                }
                else if( fileName != null && fileName.equals( loadingFileName ) ) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * @brief A receiver to act upon download events for the FileDownloader.
     *
     * This receiver captures most events typically sent with a download event.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * @brief Receiver called if the FileDownloader sends a broadcast.
         * @param context The context this broadcast is being delivered to.
         * @param intent The intent with the broadcast.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String fileName;
            String key;
            String path;
            long bytes, total;
            String action = intent.getAction();
            boolean currentList = false;

            // A download belongs to the current list when it was started while this cache file was
            // current. Events for other files are still handled when the current map happens to
            // contain the key.
            fileName = intent.getStringExtra("com.miletia.peacocksounds.peacockcall.extra.AUDIO_CACHE_FILENAME");
            if( fileName != null && fileName.equals( currentFileName ) ) {
                currentList = true;
            }

            if( "com.miletia.peacocksounds.peacockcall.FileDownloader.broadcast.DOWNLOADING".equals(action) ) {
                key = intent.getStringExtra( "com.miletia.peacocksounds.peacockcall.extra.FROM_URI" );
                if( key != null && key.length() > 0 && ( currentList || cacheMap.hasCacheItem( key ) ) ) {
                    path = intent.getStringExtra("com.miletia.peacocksounds.peacockcall.extra.TO_PATH");
                    cacheMap.setItemStatus( key, CacheItem.CacheStatus.DOWNLOADING );
                    addPendingDownload(key);
                    broadcastDownloading( key, path );
                }
            }

            if( "com.miletia.peacocksounds.peacockcall.FileDownloader.broadcast.DOWNLOADED".equals( action ) ) {
                key = intent.getStringExtra( "com.miletia.peacocksounds.peacockcall.extra.FROM_URI" );
                if( key != null && key.length() > 0 ) {
                    if( currentList || cacheMap.hasCacheItem( key ) ) {
                        path = intent.getStringExtra( "com.miletia.peacocksounds.peacockcall.extra.TO_PATH" );
                        cacheMap.setItemFlag( key, true );
                        cacheMap.setItemStatus( key, CacheItem.CacheStatus.DOWNLOADED );
                        if( intent.getBooleanExtra( "com.miletia.peacocksounds.peacockcall.extra.AUTOPLAY", false ) ) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.miletia.peacocksounds.peacockcall.extra.AUTOPLAY_INTENT");
                            if( pendingIntent != null ) {
                                try {
                                    pendingIntent.send();
                                } catch( PendingIntent.CanceledException cex ) {
                                    // ignore missing intents
                                }
                            }
                        }
                        // only stop foreground sustain if this specific download is part of the enqueued foreground list
                        boolean stopForeground = false;

                        // foreground startup download has been running
                        if( currentList || isDownloading( key ) ) {
                            stopForeground = true;
                        }

                        // pendingDownloads is set back to null once it is empty. isDownloading()
                        // treats null as "nothing pending".
                        if( pendingDownloads != null ) {
                            pendingDownloads.remove( key );
                            if( pendingDownloads.isEmpty() ) {
                                pendingDownloads = null;
                            }
                        }

                        // Broadcast before leaving the foreground, because
                        // stopDownloadForeground() may start a save of the cache.
                        broadcastDownloaded( key, path );

                        if( stopForeground ) {
                            stopDownloadForeground();
                        }
                    }
                    // for downloads belonging to another cache file, let the AudioCacheUpdater record the downloaded state
                    if( ! currentList ) {
                        // Re-read both values here, because key and path are only assigned above
                        // when the current map handled the event.
                        key = intent.getStringExtra("com.miletia.peacocksounds.peacockcall.extra.FROM_URI");
                        path = intent.getStringExtra("com.miletia.peacocksounds.peacockcall.extra.TO_PATH");
                        if( fileName != null && ! fileName.isEmpty() &&
                                key != null && ! key.isEmpty() &&
                                path != null && ! path.isEmpty()
                                ) {
                            Intent cacheIntent = new Intent("com.miletia.peacocksounds.peacockcall.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);

                            if( intent != null ) {
                                // All extras of the downloader event are copied first, including
                                // any autoplay data. The three extras written below then override
                                // copies with the same names.
                                cacheIntent.putExtras(intent.getExtras());
                            }

                            cacheIntent.putExtra("com.miletia.peacocksounds.peacockcall.extra.AUDIO_CACHE_FILENAME", fileName);
                            cacheIntent.putExtra("com.miletia.peacocksounds.peacockcall.extra.KEY", key);
                            cacheIntent.putExtra("com.miletia.peacocksounds.peacockcall.extra.PATH", path);

                            // Since API 26, a service started this way must call startForeground()
                            // soon after it starts.
                            ContextCompat.startForegroundService(AudioCacheService.this, cacheIntent);
                        }
                    }
                }
            }  else if( "com.miletia.peacocksounds.peacockcall.FileDownloader.broadcast.PROGRESS".equals(action) ) {
                key = intent.getStringExtra( "com.miletia.peacocksounds.peacockcall.extra.FROM_URI" );
                if( key != null && key.length() > 0 ) {
                    if( currentList || cacheMap.hasCacheItem( key ) ) {
                        bytes = intent.getLongExtra("com.miletia.peacocksounds.peacockcall.extra.PROGRESS_BYTES", 0L);
                        total = intent.getLongExtra("com.miletia.peacocksounds.peacockcall.extra.TOTAL_BYTES", 0L);
                        path = intent.getStringExtra("com.miletia.peacocksounds.peacockcall.extra.TO_PATH");

                        if( path != null ) {
                            // Reduce the target path to its base name for the notification text.
                            // For example, "/files/cache/a.mp3" becomes "a.mp3". '/' is searched
                            // first, and '\\' only if there is no '/'.
                            int sepIndex = path.lastIndexOf( '/' );
                            if( sepIndex < 0 ) {
                                sepIndex = path.lastIndexOf( '\\' );
                            }

                            if( sepIndex >= 0 ) {
                                path = path.substring(sepIndex + 1);
                            }
                        } else {
                            path = "";
                        }

                        NotificationCompat.Builder builder = getNotificationBuilder();
                        // Both byte counts default to 0 when the extras are missing and are passed
                        // to the notification as int.
                        Notification notification = builder.setContentText( path )
                                .setProgress( (int) total, (int) bytes, false )
                                .build();
                        // Using the foreground notification id updates the notification shown by
                        // startDownloadForeground() instead of adding a second one.
                        notificationManager.notify( R.id.audio_download_notification, notification );
                    }
                }
            } else if( "com.miletia.peacocksounds.peacockcall.FileDownloader.broadcast.CANCELLED".equals(action) ) {
                key = intent.getStringExtra( "com.miletia.peacocksounds.peacockcall.extra.FROM_URI" );
                if( key != null && key.length() > 0 ) {
                    if( currentList || cacheMap.hasCacheItem( key ) ) {
                        cacheMap.setItemStatus( key, CacheItem.CacheStatus.CANCELLED );
                        // only stop foreground sustain if this specific download is part of the enqueued foreground list
                        boolean stopForeground = false;

                        // foreground startup download has been running
                        if( currentList || isDownloading( key ) ) {
                            stopForeground = true;
                        }

                        if( pendingDownloads != null ) {
                            pendingDownloads.remove( key );
                            if( pendingDownloads.isEmpty() ) {
                                pendingDownloads = null;
                            }
                        }

                        if( stopForeground ) {
                            stopDownloadForeground();
                        }
                    }
                }
            } else if( "com.miletia.peacocksounds.peacockcall.FileDownloader.broadcast.ERROR".equals(action ) ) {
                key = intent.getStringExtra( "com.miletia.peacocksounds.peacockcall.extra.FROM_URI" );
                if( key != null && key.length() > 0 ) {
                    if( currentList || cacheMap.hasCacheItem( key ) ) {
                        cacheMap.setItemStatus(key, CacheItem.CacheStatus.ERROR);
                        // The text of this error goes into the FILE extra, while
                        // broadcastErrorMessage() puts its text into ERROR_MESSAGE. Receivers of
                        // the ERROR broadcast see both forms.
                        String message = intent.getStringExtra( "com.miletia.peacocksounds.peacockcall.extra.ERROR_MESSAGE" );
                        if( message != null && message.length() > 0 ) {
                            // the message is passed as the FILE extra
                            Intent errorIntent = new Intent();
                            errorIntent.setAction( "com.miletia.peacocksounds.peacockcall.AudioCache.broadcast.ERROR" );
                            errorIntent.addCategory( Intent.CATEGORY_DEFAULT );
                            errorIntent.putExtra( "com.miletia.peacocksounds.peacockcall.extra.FILE", message );
                            broadcastManager.sendBroadcast( errorIntent );
                        } else {
                            broadcastError();
                        }

                        // only stop foreground sustain if this specific download is part of the enqueued foreground list
                        boolean stopForeground = false;

                        // foreground startup download has been running
                        if( currentList || isDownloading( key ) ) {
                            stopForeground = true;
                        }

                        if( pendingDownloads != null ) {
                            pendingDownloads.remove( key );
                            if( pendingDownloads.isEmpty() ) {
                                pendingDownloads = null;
                            }
                        }

                        if( stopForeground ) {
                            stopDownloadForeground();
                        }
                    }
                }
            }
        }
    }

    /**
     * @brief Listen for events from the AudioCacheUpdater.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        /**
         * @brief Receiver called if the AudioCacheUpdater sends an event.
         * @param context The context this broadcast is being delivered to.
         * @param intent The intent with the broadcast.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if( "com.miletia.peacocksounds.peacockcall.AudioCacheUpdater.broadcast.SAVED".equals( action ) ) {
                String key = intent.getStringExtra( "com.miletia.peacocksounds.peacockcall.extra.KEY" );
                if( key != null && key.length() > 0 ) {
                    String path = intent.getStringExtra( "com.miletia.peacocksounds.peacockcall.extra.PATH" );
                    if( intent.getBooleanExtra( "com.miletia.peacocksounds.peacockcall.extra.AUTOPLAY", false ) ) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.miletia.peacocksounds.peacockcall.extra.AUTOPLAY_INTENT");
                        if( pendingIntent != null ) {
                            try {
                                pendingIntent.send();
                            } catch( PendingIntent.CanceledException cex ) {
                                // ignore missing intents
                            }
                        }
                    }

                    // download was enqueued
                    if( isDownloading( key ) ) {
                        if( pendingDownloads != null ) {
                            pendingDownloads.remove( key );
                            if( pendingDownloads.isEmpty() ) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded( key, path );
                        stopDownloadForeground();
                    }
                    // another indirect download has finished
                    else {
                        broadcastDownloaded( key, path );
                    }
                }
            } else if( "com.miletia.peacocksounds.peacockcall.AudioCacheUpdater.broadcast.CANCELLED".equals(action ) ) {
                String key = intent.getStringExtra( "com.miletia.peacocksounds.peacockcall.extra.KEY" );
                if( key != null && key.length() > 0 ) {
                    // download was enqueued
                    if( isDownloading( key ) ) {
                        if( pendingDownloads != null ) {
                            pendingDownloads.remove( key );
                            if( pendingDownloads.isEmpty() ) {
                                pendingDownloads = null;
                            }
                        }
                        stopDownloadForeground();
                    }
                }
            } else if( "com.miletia.peacocksounds.peacockcall.AudioCacheUpdater.broadcast.ERROR".equals(action ) ) {
                String key = intent.getStringExtra( "com.miletia.peacocksounds.peacockcall.extra.KEY" );
                if( key != null && key.length() > 0 ) {
                    // download was enqueued
                    if( isDownloading( key ) ) {
                        if( pendingDownloads != null ) {
                            pendingDownloads.remove( key );
                            if( pendingDownloads.isEmpty() ) {
                                pendingDownloads = null;
                            }
                        }
                        stopDownloadForeground();
                    }
                }

            }
        }
    }

    /**
     * @brief A receiver listening to the FileDownloader intents.
     */
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * @brief A receiver listening to the AudioCacheUpdater intents.
     */
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * @brief The number of downloads keeping the service in the foreground.
     */
    private int activeDownloads;

    /**
     * @brief Counts a new download and puts the service into the foreground.
     */
    private void startDownloadForeground( Notification notification ) {
        // Every call raises the counter and re-posts the same foreground notification id. Each
        // DOWNLOADED, CANCELLED or ERROR event for a counted download, and each download() call
        // that starts no download, lowers it again in stopDownloadForeground().
        ++activeDownloads;
        startForeground( R.id.audio_download_notification, notification );
    }

    /**
     * @brief Safely stops the download services.
     */
    private void stopDownloadForeground() {
        // The counter is clamped at zero. The cache is saved and the foreground state is left only
        // when the last counted download ends; stopForeground(true) also removes the notification.
        --activeDownloads;
        if( activeDownloads <= 0 ) {
            activeDownloads = 0;
            saveCurrentCache();
            stopForeground( true );
        }
    }

    /**
     * @brief A listener receiving notifications about removal of files from the cache map.
     *
     * This listener forwards the results of delete operations as DELETED or ERROR broadcasts.
     */
    private AudioCacheMap.RemovalListener removalListener =
		new AudioCacheMap.RemovalListener() {
           /**
             * @brief A callback issued when a file system delete operation has been concluded.
             *
             * @param from The from field of the removed item.
             * @param to The to field of the removed item; effectively, this is the path name to delete.
             * @param res <code>true</code> if the deletion was successful, otherwise <code>false</code>.
			 */
            @Override
            public void onRemoved( String from, String to, boolean res ) {
                // The removal listener turns the outcome of a delete into either a DELETED
                // broadcast or an ERROR broadcast carrying a message about the path.
                if( res ) {
                    broadcastDeleted( from, to );
                } else {
                    broadcastErrorMessage( from, getString(R.string.unable_to_delete_file, to) );
                }
            }
        };

    /**
     * @brief A status listener recording the change time and broadcasting all item status changes.
     */
    private CacheControl.StatusListener statusListener =
            new StatusListener() {
                @Override
                public void onStatusChanged(String from, CacheItem.CacheStatus status) {
                    // Every item status change marks the cache as changed, which is what
                    // isCacheChanged() compares against lastSavedTime.
                    lastActivityTime = System.currentTimeMillis();
                    broadcastStatus( from, status );
                }
            };

    /**
     * @brief A listener instance to notify of changes of the cache state.
     */
    private StatusListener externalListener;

    /**
     * @brief Return the capacity of the maximum entries audio cache instances can be loaded with.
     * @return The size of the audio cache, i.e. the maximum number of cached items.
     */
    static int getCacheCapacity() {
        // Every AudioCacheMap created here holds at most 1024 items.
        return 1024;
    }

    /**
     * @brief Registers a cache map under the given file name.
     *
     * @param fileName The file name to register.
     * @param map The map to register; may be null to de-register the cache.
     */
    public static void registerCache( String fileName, AudioCacheMap map ) {
        // Null or empty names are ignored. The registry is static, so it is shared by all service
        // instances in the process and created on first use; the ConcurrentHashMap allows access
        // from other threads.
        if( fileName != null && fileName.length() > 0 ) {
            if( cacheMaps == null ) {
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if( cacheMaps != null ) {
                if( map != null ) {
                    cacheMaps.put( fileName, map );
                } else {
                    // Passing a null map removes the registration.
                    cacheMaps.remove( fileName );
                }
            }
        }
    }

    /**
     * @brief Return the cache map registered under the given file name.
     *
     * @param fileName The file name to look up.
     * @return The registered cache map, or null if there is none.
     */
    public static AudioCacheMap getRegisteredCache( String fileName ) {
        // Null or empty names, or a registry that was never created, yield null.
        return fileName != null && fileName.length() > 0 && cacheMaps != null ? cacheMaps.get( fileName ) : null;
    }

    /**
     * @brief Persistently mark a file name as not found.
     *
     * @param context The context to store the marker in.
     * @param fileName The file name to mark.
     */
    private static void markNotFound( Context context, String fileName ) {
        if( fileName != null && fileName.length() > 0 ) {
            // The marker is stored under "notfound_" plus the file name; apply() writes to disk
            // asynchronously.
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEdit = prefs.edit();
                if ( prefsEdit != null ) {
                    prefsEdit.putBoolean("notfound_" + fileName, true);
                    prefsEdit.apply();
                }
            }
        }
    }

    /**
     * @brief Checks if a file name was marked as not found.
     *
     * @param context The context to check in.
     * @param fileName The file name to check.
     * @return A boolean value indicating if a file was marked as not found.
     */
    static boolean wasNotFound( Context context, String fileName ) {
        boolean found = false;

        // fileName must not be null. An empty name always yields false.
        if( fileName.length() > 0 ) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                found = prefs.getBoolean("notfound_" + fileName, false);
            }
        }

        return found;
    }

    /**
     * @brief Saves the current cache if the cache is marked as changed.
     *
     * This method does nothing if the cache has not changed.
     */
    private void saveCurrentCache() {
        // The file name is read before the check, so the save goes to the file that is current at
        // this moment.
        String fileName = currentFileName;
        if (isCacheChanged() ) {
            startSaving(fileName, cacheMap);
        }
    }

    /**
     * @brief Start the AudioCacheSaver task to save the given cache.
     *
     * Does nothing if the file name is empty, the map is null or the file is already being saved.
     *
     * @param fileName The file name to save the cache to.
     * @param cacheMap The cache map to save.
     */
    private void startSaving(String fileName, AudioCacheMap cacheMap) {
        if( fileName == null || fileName.length() == 0 ) {
            return;
        }

        if( cacheMap == null ) {
            return;
        }

        // A repeated request for the file already being saved is dropped. Starting a save for
        // another file replaces savingFileName, so the earlier save's events are then ignored.
        if( fileName.equals( savingFileName ) ) {
            return;
        }

        Intent intent = new Intent( this, AudioCacheSaver.class );
        // The saver intent only carries the file name, so the map is registered under that name
        // before the saver starts.
        registerCache(fileName, cacheMap);
        intent.putExtra( "com.miletia.peacocksounds.peacockcall.extra.FILENAME", fileName );
        // The saving name is set before the service starts, so a quick SAVED event still matches.
        savingFileName = fileName;
        ContextCompat.startForegroundService( this, intent );
    }

    /**
     * @brief Start saving the current cache map under the given file name.
     */
    final void saveCache( String fileName ) {
        if( fileName == null || fileName.length() == 0 ) {
            return;
        }

        startSaving(fileName, cacheMap);
    }

    /**
     * @brief Broadcast an event signalling a finished download.
     * @param key The full URI of the downloaded file.
     * @param path The absolute filesystem path of the saved URI.
     */
    final void broadcastDownloaded( String key, String path ) {
        Intent intent = new Intent();
        intent.setAction( "com.miletia.peacocksounds.peacockcall.AudioCache.broadcast.DOWNLOADED" );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        intent.putExtra( "com.miletia.peacocksounds.peacockcall.extra.FROM_URI", key );
        intent.putExtra( "com.miletia.peacocksounds.peacockcall.extra.TO_PATH", path );
        broadcastManager.sendBroadcast( intent );
    }

    /**
     * @brief Broadcast a status change of a cache item.
     * @param fileName The key of the item that has changed.
     * @param status The new status of the item.
     */
    final void broadcastStatus( String fileName, CacheItem.CacheStatus status ) {
        Intent intent = new Intent();
        intent.setAction( "com.miletia.peacocksounds.peacockcall.AudioCache.broadcast.STATUS_CHANGE" );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        // status must not be null, since its enum name is sent.
        intent.putExtra("com.miletia.peacocksounds.peacockcall.extra.STATUS", status.name());
        intent.putExtra("com.miletia.peacocksounds.peacockcall.extra.FILE", fileName);
        broadcastManager.sendBroadcast( intent );

        // The external listener is called after the local broadcast has been sent.
        if( externalListener != null ) {
            externalListener.onStatusChanged( fileName, status );
        }
    }

    /**
     * @brief Broadcast the result of a save operation.
     *
     * This method broadcasts the file name of the cache that has been saved successfully.
     */
    final void broadcastSaved( String fileName ) {
        Intent intent = new Intent();
        intent.setAction( "com.miletia.peacocksounds.peacockcall.AudioCache.broadcast.SAVED" );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        intent.putExtra( "com.miletia.peacocksounds.peacockcall.extra.FILENAME", fileName );
        broadcastManager.sendBroadcast( intent );
    }

    /**
     * @brief Switch to the desired cache file.
     *
     * Uses the registered cache map for the given file; if there is none, a new map is created
     * and the cache file is loaded.
     *
     * @param fileName The cache data file name to activate.
     * @param merge If set, the current cache map is merged into the registered map.
     */
    final void switchCache( String fileName, boolean merge ) {
        AudioCacheMap map = getRegisteredCache( fileName );
        // No map registered for this file yet
        if( map == null ) {
            // With no registered map, an empty map becomes current and is registered at once, then
            // the file loads in the background. The LOADED handler merges anything added in the
            // meantime.
            cacheMap = new AudioCacheMap( getCacheCapacity(), removalListener );
            cacheMap.statusListener = statusListener;
            registerCache( fileName, cacheMap );
            // load the cache file in the background
            loadCache( fileName );
        }
        // We have a registered map.
        else {
            map.removalListener = removalListener;
            map.statusListener = statusListener;
            // Merging only happens on request and never merges a map into itself.
            if( merge && cacheMap != null && map != cacheMap ) {
                map.merge( cacheMap );
            }
            cacheMap = map;
        }

        // currentFileName is set last. The LOADED handler compares incoming names against it to
        // accept or drop a load.
        currentFileName = fileName;
    }

    /**
     * @brief Start downloading the given URI into the cache.
     *
     * @param uri The URI to download.
     * @param overwrite If set, an already cached file is downloaded again.
     * @param autoplay If set, the autoplay intent is sent once the download has finished.
     * @param intent The autoplay intent; may be null.
     * @return true if the download is running, was started or the file is already cached.
     */
    public final boolean download( String uri, boolean overwrite, boolean autoplay, PendingIntent intent ) {
        // A key that is already pending reports success without starting a second download or
        // raising the foreground counter.
        if( isDownloading( uri ) ) {
            return true;
        }

        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        startDownloadForeground( notification );

        if( cacheMap != null && uri != null && uri.length() > 0 ) {
            // Unless overwrite is set, a cached item whose file still exists is only reported as
            // READY and ALREADY_IN_CACHE. A cached entry whose file has gone is downloaded again.
            if( ! overwrite && cacheMap.isCachedFile( uri ) ) {
                String cachedFile = cacheMap.getTargetPath( uri );
                if( new File( cachedFile ).exists() ) {
                    cacheMap.setItemStatus( uri, CacheItem.CacheStatus.READY );
                    broadcastAlreadyInCache( uri, cachedFile );
                    stopDownloadForeground();
                    return true;
                }
            }

            // Without a connection nothing is queued and false is returned.
            if (ConnectivityChecker.isConnected()) {
                cacheMap.setItemStatus( uri, CacheItem.CacheStatus.QUEUED );
                // Make sure the cache directory exists before the downloader writes to it. The
                // mkdirs() result is not checked.
                new File( cacheMap.getCachePath() ).mkdirs();
                String path = cacheMap.createTargetPath( uri );
                // The target path is stored in the map before the download starts, so later events
                // and getTargetPath() agree on it.
                cacheMap.setTargetPath( uri, path );
                Intent downloadIntent = new Intent( AudioCacheService.this, FileDownloader.class );
                downloadIntent.putExtra( "com.miletia.peacocksounds.peacockcall.extra.FROM_URI", uri );
                downloadIntent.putExtra("com.miletia.peacocksounds.peacockcall.extra.TO_PATH", cacheMap.getTargetPath( uri ) );
                downloadIntent.putExtra("com.miletia.peacocksounds.peacockcall.extra.ACCEPT_HEADER", "audio/*" );
                downloadIntent.putExtra("com.miletia.peacocksounds.peacockcall.extra.AUTOPLAY", autoplay );
                // Tag the download with the current cache file. If the cache is switched before it
                // ends, the DOWNLOADED event is routed to the AudioCacheUpdater instead.
                downloadIntent.putExtra("com.miletia.peacocksounds.peacockcall.extra.AUDIO_CACHE_FILENAME", currentFileName );
                downloadIntent.putExtra( "com.miletia.peacocksounds.peacockcall.extra.TIMESTAMP", System.currentTimeMillis() );
                if( intent != null ) {
                    downloadIntent.putExtra( "com.miletia.peacocksounds.peacockcall.extra.AUTOPLAY_INTENT", intent );
                }
                downloadIntent.putExtra( "com.miletia.peacocksounds.peacockcall.extra.OVERWRITE", false );
                ArrayList<String> list = new ArrayList<>();
                list.add( "text/html" );
                // Responses of type text/html are to be rejected by the downloader.
                downloadIntent.putStringArrayListExtra( "com.miletia.peacocksounds.peacockcall.extra.UNACCEPTABLE_MIME_TYPES", list );

                startService( downloadIntent );
                // The key is marked pending only after the downloader has been started.
                addPendingDownload(uri);
                return true;
            }
        }

        // Nothing was started, so the count raised above is lowered again.
        stopDownloadForeground();
        return false;
    }

    /**
     * @brief Get the path all cache items are stored to.
     * @return The path all files are stored to, or an empty string if there is no cache map.
     */
    public final String getCachePath() {
        if( cacheMap != null ) {
            return cacheMap.getCachePath();
        } else {
            return "";
        }
    }

    /**
     * @brief Start loading the given cache data.
     * @param fileName The cache data to load.
     */
    final void loadCache( String fileName ) {
        if( fileName == null || fileName.length() == 0 ) {
            return;
        }

        // A repeated request for the file already being loaded is dropped until a LOADED,
        // CANCELLED or error event clears loadingFileName.
        if( fileName.equals( loadingFileName ) ) {
            return;
        }

        Intent intent = new Intent( this, AudioCacheLoader.class );
        intent.putExtra( "com.miletia.peacocksounds.peacockcall.extra.FILENAME", fileName );
        loadingFileName = fileName;
        startService( intent );

        // A file that was queued is no longer queued once its load has started.
        if( fileName.equals( queuedFileName ) ) {
            queuedFileName = "";
        }
    }

    /**
     * @brief Broadcast the event that a file has already been cached.
     * @param key The key of the cached item.
     * @param cachedFile The path of the cached file.
     */
    final void broadcastAlreadyInCache( String key, String cachedFile ) {
        Intent intent = new Intent();
        intent.setAction( "com.miletia.peacocksounds.peacockcall.AudioCache.broadcast.ALREADY_IN_CACHE" );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        intent.putExtra( "com.miletia.peacocksounds.peacockcall.extra.FROM_URI", key );
        intent.putExtra( "com.miletia.peacocksounds.peacockcall.extra.TO_PATH", cachedFile );
        broadcastManager.sendBroadcast( intent );
    }

    /**
     * @brief Broadcast an event indicating a file has been deleted from the cache.
     *
     * @param key The full URI of the downloaded file.
     * @param path The mapped file from the deleted item; may be empty.
     */
    final void broadcastDeleted( String key, String path ) {
        Intent intent = new Intent();
        intent.setAction( "com.miletia.peacocksounds.peacockcall.AudioCache.broadcast.DELETED" );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        intent.putExtra( "com.miletia.peacocksounds.peacockcall.extra.FROM_URI", key );
        intent.putExtra( "com.miletia.peacocksounds.peacockcall.extra.TO_PATH", path );
        broadcastManager.sendBroadcast( intent );
    }

    /**
     * @brief Broadcast an event indicating an error has occurred.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction( "com.miletia.peacocksounds.peacockcall.AudioCache.broadcast.ERROR" );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        intent.putExtra( "com.miletia.peacocksounds.peacockcall.extra.FILE", "" );
        broadcastManager.sendBroadcast( intent );
    }

    /**
     * @brief Broadcast an error event with a custom error message.
     *
     * @param file The file the error refers to.
     * @param message The error message.
     */
    final void broadcastErrorMessage( String file, String message ) {
        Intent intent = new Intent();
        intent.setAction( "com.miletia.peacocksounds.peacockcall.AudioCache.broadcast.ERROR" );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        intent.putExtra("com.miletia.peacocksounds.peacockcall.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.miletia.peacocksounds.peacockcall.extra.FILE", file);

        broadcastManager.sendBroadcast( intent );
    }


    /**
     * @brief Broadcast an event indicating a cache file has been loaded.
     *
     * @param file The file that has been loaded.
     */
    final void broadcastLoaded( String file ) {
        Intent intent = new Intent();
        intent.setAction( "com.miletia.peacocksounds.peacockcall.AudioCache.broadcast.LOADED" );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        intent.putExtra("com.miletia.peacocksounds.peacockcall.extra.FILENAME", file);
        broadcastManager.sendBroadcast( intent );
    }

    /**
     * @brief Broadcast an event indicating a loading or saving operation has been cancelled.
     *
     * @param file The file that caused the cancellation.
     */
    final void broadcastCancelled( String file ) {
        Intent intent = new Intent();
        intent.setAction( "com.miletia.peacocksounds.peacockcall.AudioCache.broadcast.CANCELLED" );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        intent.putExtra("com.miletia.peacocksounds.peacockcall.extra.FILENAME", file);
        broadcastManager.sendBroadcast( intent );
    }



    /**
     * @brief Broadcast an event signalling a started download.
     * @param key The full URI of the downloaded file.
     * @param path The absolute filesystem path the URI is saved to.
     */
    final void broadcastDownloading( String key, String path ) {
        Intent intent = new Intent();
        intent.setAction( "com.miletia.peacocksounds.peacockcall.AudioCache.broadcast.DOWNLOADING" );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        intent.putExtra( "com.miletia.peacocksounds.peacockcall.extra.FROM_URI", key );
        intent.putExtra( "com.miletia.peacocksounds.peacockcall.extra.TO_PATH", path );
        broadcastManager.sendBroadcast( intent );
    }

    /**
     * @brief Decides if the cache has been changed.
     * @return A boolean indicating the saving timestamp is older than the current change timestamp.
     */
    private boolean isCacheChanged() {
        // The comparison is strict, so equal times count as unchanged. Both times start at 0, so a
        // new service has nothing to save.
        return lastActivityTime > lastSavedTime;
    }

    /**
     * @brief Create or get the current notification builder for reporting about progress.
     *
     * @return The notification builder; it is created on first use.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if( notificationBuilder == null ) {
            // One builder is created and reused for the foreground and progress notifications. On
            // API 26 and later, its channel must already exist, which onCreate() takes care of.
            notificationBuilder = new NotificationCompat.Builder( getApplicationContext(), AUDIO_CACHE_NOTIFICATION_CHANNEL )
                    .setContentTitle( getString( R.string.status_downloading ) )
                    .setCategory( Notification.CATEGORY_SERVICE )
                    .setSmallIcon( android.R.drawable.stat_sys_download )
                    .setTicker( "" )
                    .setOnlyAlertOnce( true )
                    .setOngoing( true )
                    .setShowWhen( false );
        }

        return notificationBuilder;
    }

    /**
     * @brief Enqueue a pending download.
     *
     * This method lazily allocates the pending download bucket.
     *
     * @param key The key the download is running for.
     */
    private void addPendingDownload( String key ) {
        if( pendingDownloads == null ) {
            // The set is created on first use and set back to null by the receivers when it
            // empties.
            pendingDownloads = new ArraySet<String>();
        }

        pendingDownloads.add( key );
    }

    /**
     * @brief Decides if a given key is currently being downloaded.
     *
     * @param key The key of the URI to download; this is the key as given when initiating the download, not the local name.
     * @return A boolean indicating if the URI is being downloaded already or not.
     */
    final boolean isDownloading( String key ) {
        if( pendingDownloads == null || key == null ) {
            return false;
        }

        return pendingDownloads.contains( key );
    }

    /**
     * @brief Constant for the built-in audio cache manager notification channel.
     */
    private static final String AUDIO_CACHE_NOTIFICATION_CHANNEL = "audio_cache";

	/**
	 * @brief Constructor creating the initial cache map.
	 */
	public AudioCacheService() {
		super();

        // The constructor map gets its status listener only in onCreate(); changes made before
        // then do not update lastActivityTime.
        cacheMap = new AudioCacheMap( getCacheCapacity(), removalListener );
	}

	/**
	 * @brief Called if a client uses bindService() to start the service instance.
	 * @param intent The intent to fetch the request parameters from.
	 * @return The IBinder instance the binder token is communicated over.
	 */
	@Override public IBinder onBind( Intent intent ) {
		return new ServiceBinder<AudioCacheService>( this );
	}

	/**
	 * @brief Initialize the service variables.
	 *
	 * Creates the notification channel and registers the broadcast receivers.
	 */
	@Override public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);

		notificationManager = (NotificationManager) getSystemService( NOTIFICATION_SERVICE );
		// Notification channels exist only from API 26 on. This one is low importance, hidden on
		// the lock screen, with no badge, light or vibration.
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
			NotificationChannel notificationChannel =
					new NotificationChannel( AUDIO_CACHE_NOTIFICATION_CHANNEL,
							getString( R.string.audio_manager_notification_channel ),
							NotificationManager.IMPORTANCE_LOW );
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			notificationChannel.setShowBadge( false );
			notificationChannel.enableLights( false );
			notificationChannel.enableVibration( false );
			notificationManager.createNotificationChannel( notificationChannel );
		}

		// A missing or shared EMPTY map is replaced, so the service always owns a writable map
		// after creation.
		if( cacheMap == null || cacheMap == AudioCacheMap.EMPTY ) {
			cacheMap = new AudioCacheMap( getCacheCapacity(), removalListener );
		}

        cacheMap.statusListener = statusListener;

		if( downloaderReceiver == null ) {
			IntentFilter filter = new IntentFilter( "com.miletia.peacocksounds.peacockcall.FileDownloader.broadcast.DOWNLOADED" );
			filter.addAction( "com.miletia.peacocksounds.peacockcall.FileDownloader.broadcast.DOWNLOADING" );
			filter.addAction( "com.miletia.peacocksounds.peacockcall.FileDownloader.broadcast.PROGRESS" );
			filter.addAction( "com.miletia.peacocksounds.peacockcall.FileDownloader.broadcast.CANCELLED" );
			filter.addAction( "com.miletia.peacocksounds.peacockcall.FileDownloader.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );

			downloaderReceiver = new FileDownloaderReceiver();
			if( downloaderReceiver != null ) {
				broadcastManager.registerReceiver( downloaderReceiver, filter );
			}
		}

		if( saverReceiver == null ) {
			IntentFilter filter = new IntentFilter("com.miletia.peacocksounds.peacockcall.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.miletia.peacocksounds.peacockcall.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.miletia.peacocksounds.peacockcall.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			saverReceiver = new AudioCacheSaverReceiver();

			if( saverReceiver != null ) {
				broadcastManager.registerReceiver( saverReceiver, filter );

				// at service creation, no saving is in progress
				savingFileName = "";
			}
		}

		if( loaderReceiver == null ) {
			IntentFilter filter = new IntentFilter("com.miletia.peacocksounds.peacockcall.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.miletia.peacocksounds.peacockcall.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.miletia.peacocksounds.peacockcall.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.miletia.peacocksounds.peacockcall.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			loaderReceiver = new AudioCacheLoaderReceiver();

			if( loaderReceiver != null ) {
				broadcastManager.registerReceiver( loaderReceiver, filter );

				// at service creation, no loading is in progress
				loadingFileName = "";
			}
		}

		if( updaterReceiver == null ) {
			IntentFilter filter = new IntentFilter( "com.miletia.peacocksounds.peacockcall.AudioCacheUpdater.broadcast.SAVED" );
			filter.addAction( "com.miletia.peacocksounds.peacockcall.AudioCacheUpdater.broadcast.CANCELLED" );
			filter.addAction( "com.miletia.peacocksounds.peacockcall.AudioCacheUpdater.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );

			updaterReceiver = new AudioCacheUpdaterReceiver();
			if( updaterReceiver != null ) {
				broadcastManager.registerReceiver( updaterReceiver, filter );
			}
		}
	}

	/**
	 * @brief Called when this service instance is destroyed.
	 *
	 * Unregisters all receivers and saves pending cache changes.
	 */
	@Override public void onDestroy() {
		// Receivers are unregistered before the final save, so the SAVED event of that save is not
		// handled by this instance.
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if( saverReceiver != null ) {
			broadcastManager.unregisterReceiver( saverReceiver );
			saverReceiver = null;
			savingFileName = "";
		}

		if( loaderReceiver != null ) {
			broadcastManager.unregisterReceiver( loaderReceiver );
			loaderReceiver = null;
			loadingFileName = "";
		}

		if( updaterReceiver != null ) {
			broadcastManager.unregisterReceiver( updaterReceiver );
			updaterReceiver = null;
		}

		// Pending changes are written one last time. The save runs in the AudioCacheSaver and
		// outlives this instance.
		saveCurrentCache();

        // disable notification handling
        if (cacheMap != null) {
            // The map may stay in the static registry after the service is gone, so its listeners
            // are detached to stop callbacks into the destroyed service.
            cacheMap.statusListener = null;
            cacheMap.removalListener = null;
        }

        cacheMap = null;

		super.onDestroy();
	}

	/**
	 * @brief Called when all clients have unbound.
	 *
	 * @param intent The intent that was used to bind to this service.
	 * @return Returns <code>true</code>, so onRebind() is called when clients bind again.
	 */
	@Override public boolean onUnbind( Intent intent ) {
		// Returning true makes Android call onRebind() when clients bind again.
		return true;
	}

	/**
	 * @brief Handle low memory warnings.
	 */
	@Override public void onLowMemory() {
		super.onLowMemory();
	}

    /**
     * @brief Called when the user removes the task in the switching tool.
     *
     * The audio cache service ignores and retains all cached file data.
     *
     * @param rootIntent The intent that launched the activity.
     */
    @Override
    public void onTaskRemoved( Intent rootIntent ) {
        // ignore
        super.onTaskRemoved( rootIntent );
    }


	/*
	 * @brief Handles the service actions.
	 *
	 * @param intent The service start command parameters packed in a intent.
	 * @param flags Standard parameter, ignored here.
	 * @param startId Standard parameter, ignored here.
	 */
	@Override public int onStartCommand( Intent intent, int flags, int startId ) {
		// intent and its action must not be null. With START_NOT_STICKY, the system does not
		// restart the service with a null intent.
		final String action = intent.getAction();

		if (action.equals("com.miletia.peacocksounds.peacockcall.AudioCache.action.START") ) {
            // nothing to do
		} else if (action.equals( "com.miletia.peacocksounds.peacockcall.AudioCache.action.SAVE_CACHE" ) ) {
			String fileName = intent.getStringExtra( "com.miletia.peacocksounds.peacockcall.extra.FILENAME" );
			// Without a name in the intent, the current file is used. If there is none,
			// saveCache() ignores the empty name.
			if( fileName == null || fileName.length() == 0 ) {
				// fall back to the current file name
                if( currentFileName != null && currentFileName.length() > 0 ) {
                    fileName = currentFileName;
                }
			}
			// With ONLY_IF_CHANGED set, the save only happens when changes are pending; without
			// it, the cache is saved unconditionally.
			if (! intent.getBooleanExtra( "com.miletia.peacocksounds.peacockcall.extra.ONLY_IF_CHANGED", false ) || isCacheChanged() ) {
                saveCache( fileName );
            }
		} else if (action.equals( "com.miletia.peacocksounds.peacockcall.AudioCache.action.LOAD_CACHE" ) ) {
			String fileName = intent.getStringExtra( "com.miletia.peacocksounds.peacockcall.extra.FILENAME" );
			if( fileName == null || fileName.length() == 0 ) {
                if( currentFileName != null && currentFileName.length() > 0 ) {
                    fileName = currentFileName;
                }
			}
			// loadCache() ignores a null or empty name and a file that is already loading.
			loadCache( fileName );
		} else if( action.equals( "com.miletia.peacocksounds.peacockcall.AudioCache.action.SET_ITEM" ) ) {
			// nothing to do
		} else if( action.equals( "com.miletia.peacocksounds.peacockcall.AudioCache.action.DOWNLOAD" ) ) {
			download( intent.getStringExtra( "com.miletia.peacocksounds.peacockcall.extra.FROM_URI" ),
					intent.getBooleanExtra( "com.miletia.peacocksounds.peacockcall.extra.OVERWRITE", false ),
					intent.getBooleanExtra( "com.miletia.peacocksounds.peacockcall.extra.AUTOPLAY", false ),
					intent.getParcelableExtra( "com.miletia.peacocksounds.peacockcall.extra.AUTOPLAY_INTENT" ) );
		} else if( action.equals( "com.miletia.peacocksounds.peacockcall.AudioCache.action.DELETE" ) ) {
			deleteCachedFile( intent.getStringExtra( "com.miletia.peacocksounds.peacockcall.extra.FROM_URI" ) );
		}

		// the service is not restarted after being killed
		return START_NOT_STICKY;
	}

    /**
     * @brief Delete a cached file.
     *
     * This method deletes a cached file by clearing the flag and scheduling the file for delete.
     *
     * @param key The key to delete the cached item for.
     * @return true if the item was cached and its deletion has been handled; false otherwise.
     */
    public final boolean deleteCachedFile( final String key ) {
        // Nothing is deleted while offline or for keys not marked as cached, and false is
        // returned.
        if (cacheMap == null || key == null || key.length() <= 0 || ! ConnectivityChecker.isConnected() || ! cacheMap.isCachedFile( key ) ) {
            return false;
        }

        final String path = cacheMap.getTargetPath( key );
        if( path != null && path.length() > 0 ) {
            File file = new File( path );
            if( file.exists() ) {
                new FileDeleteTask( new FileDeleteTask.FileDeleteListener() {
                    /**
                     * @brief A callback issued when the result of the file delete operation is ready.
                     *
                     * This callback is called to broadcast the result of an attempted file delete
                     * operation.
                     *
                     * @param res <code>true</code> if the deletion was successful, otherwise <code>false</code>.
                     */
                    @Override
                    public void onDeleted( boolean res ) {
                        if( res ) {
                            // The cached flag is cleared only after the file is really gone. On
                            // failure the item keeps its flag and an error message is broadcast.
                            cacheMap.setItemFlag( key, false );
                            cacheMap.setItemStatus( key, CacheItem.CacheStatus.READY );
                            broadcastDeleted( key, path );
                        } else {
                            broadcastErrorMessage( key, getString(R.string.unable_to_delete_file, path) );
                        }
                    }
                } ).execute( path );
            } else {
                // The file is already gone, so the flag is cleared directly and no DELETED
                // broadcast is sent.
                cacheMap.setItemFlag( key, false );
                cacheMap.setItemStatus( key, CacheItem.CacheStatus.READY );
            }
        }

        // true is returned once the key was cached, even if the path was empty and nothing was
        // changed.
        return true;
    }

	/**
	 * @brief Return the current cache item corresponding to the given key.
	 * @param key The key to check.
	 * @return The cache item for \p key, or an empty item if there is no cache map.
	 */
	public final CacheItem getCacheItem( String key ) {
		// Without a map, an empty item is returned instead of null.
		return ( cacheMap != null ) ? cacheMap.getCacheItem( key ) : CacheItem.empty();
	}

	/**
	 * @brief Returns true if the given key has a corresponding entry in the cache map.
	 *
	 * @param key The key to check.
	 * @return true if the given key is managed; false otherwise.
	 */
	public final boolean hasCacheItem( String key ) {
		if( cacheMap != null ) {
			return cacheMap.hasCacheItem( key );
		} else {
			return false;
		}
	}

	/**
	 * @brief Return if the item mapping to key is marked as downloaded.
	 *
	 * @param key The key to check.
	 * @return A boolean value - true if the cache item for the given target key has a cache entry.
	 */
	public final boolean isCachedFile( String key ) {
		if( cacheMap != null ) {
			return cacheMap.isCachedFile( key );
		} else {
			return false;
		}
	}


    /**
     * @brief Return the path the given key maps to in the cache map.
     *
     * This method does not check if the target file exists.
     *
     * @param key The key to check.
     * @return This method returns the item from \p key, or an empty string.
     */
    public final String getTargetPath( String key ) {
        if( cacheMap != null ) {
            return cacheMap.getTargetPath( key );
        } else {
            return "";
        }
    }

	/**
	 * @brief Return the base name of the local / filesystem target URI of the given key.
	 * @param key The key to check.
	 * @return The path corresponding to the given key, or an empty string if there is no path.
	 */
	public final String getItemFileName( String key ) {
		if( cacheMap != null ) {
			return cacheMap.getItemFileName( key );
		} else {
			return "";
		}
	}

	/**
	 * @brief Set the progress of a given item.
	 *
	 * @param key The key to check.
	 * @param progress The current progress value, or 0 if clearing the progress.
	 */
	public final void setItemProgress( String key, int progress ) {
		if( cacheMap != null ) {
			cacheMap.setItemProgress( key, progress );
		}
	}

	/**
	 * @brief Set progress and status of an item with one method call.
	 *
	 * @param key The key to check.
	 * @param progress The current progress value, or 0 if clearing the progress.
	 * @param status The current transfer / cache status.
	 */
	public final void updateItem( String key, int progress, CacheItem.CacheStatus status ) {
		if( cacheMap != null ) {
			cacheMap.updateItem( key, progress, status );
		}
	}

    /**
     * @brief Set the status flag of a given item.
     *
     * @param key The key to check.
     * @param status The current transfer / cache status.
     */
    public final void setItemStatus( String key, CacheItem.CacheStatus status ) {
        if( cacheMap != null ) {
            cacheMap.setItemStatus( key, status );
        }
    }

	/**
	 * @brief Set an item's flag in the cache map.
	 * @param key The key to set.
	 * @param flag The flag to set. Set to true to mark the item as downloaded / cached, false to clear it
	 */
	public final void setItemFlag( String key, boolean flag ) {
		if( cacheMap != null ) {
			cacheMap.setItemFlag( key, flag );
		}
	}

    /**
     * @brief Enqueue a download without overwriting and without autoplay.
     * @param key The URI to download.
     */
    public final boolean enqueueDownload( String key ) {
        // This is the plain form of download(): no overwrite, no autoplay and no autoplay intent.
        return download( key, false, false, null );
    }
}
