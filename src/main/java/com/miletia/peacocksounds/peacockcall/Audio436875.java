package com.miletia.peacocksounds.peacockcall;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class Audio436875 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnContextMenuListener
{
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives the local broadcasts AudioService sends and maps them onto the control bar. onStart
     * registers it for STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED, TRACK_CHANGED
     * and ERROR; TRACK_CHANGED matches none of the branches below, so it changes nothing here.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Every action is dropped unless the service is bound and its playlist is this
            // activity's playlist, so playback started from another screen leaves this control bar
            // untouched. Broadcasts arriving before onServiceConnected has set audioService are
            // dropped the same way.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.miletia.peacocksounds.peacockcall.broadcast.STATE_CHANGED".equals(action)) {
                // Check state
                String state = intent.getStringExtra("com.miletia.peacocksounds.peacockcall.extra.STATE");

                // PlaybackState.valueOf throws when the STATE extra is missing or is not the name
                // of a constant, so a STATE_CHANGED sender has to include a valid state name.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);

                switch (playbackState) {
                    // A new track is starting: the title is taken from the service, the pause
                    // button is shown, any blinking of the time text is stopped and both the seek
                    // bar and the current time go back to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getCurrentTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        showTimeDisplay();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // refreshPlaybackUi reads duration and position from the service and schedules
                    // progressUpdater, which then advances the seek bar once a second while the
                    // service keeps playing.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        showTimeDisplay();
                        break;

                    // Paused leaves the position where it is and starts the blink task on the
                    // current-time text, so a paused track is shown by the time flashing rather
                    // than by a reset.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    // onStop sets seekBar to null, so a Stopped broadcast that arrives before
                    // refreshPlaybackUi has run again looks the view up here before resetting it.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);
                        showTimeDisplay();

                        // The title is blanked only when it holds real text; if it shows the
                        // no_track label, or nothing was set yet, it stays as it is.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }

                // Every state change redraws the whole list so that the row highlighting for the
                // playing or paused track follows the new state.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

            else if ("com.miletia.peacocksounds.peacockcall.broadcast.POSITION_CHANGED".equals(action)) {
                // The update is skipped until the seek bar has been looked up; the same value sets
                // the bar and the formatted time text, and a missing SEEK_POSITION extra moves
                // both to zero.
                if (seekBar != null) {
                    int value = intent.getIntExtra("com.miletia.peacocksounds.peacockcall.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(value);
                    setCurrentTimeText(TimeFormatter.format(value));
                }
            }

            else if ("com.miletia.peacocksounds.peacockcall.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.miletia.peacocksounds.peacockcall.extra.NOW_PLAYING_TEXT");

                // A missing or empty text shows the no_track label. A non-empty text is replaced
                // by an empty one when the service reports Stopped while the title already shows
                // something other than no_track, so a stopped player does not keep a stale track
                // name.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }

                setTrackTitle(nowPlaying);
            }

            else if ("com.miletia.peacocksounds.peacockcall.broadcast.ERROR".equals(action)) {
                // Only an error carrying a message replaces the title; an ERROR broadcast without
                // ERROR_MESSAGE leaves the current title in place.
                String msg = intent.getStringExtra("com.miletia.peacocksounds.peacockcall.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.miletia.peacocksounds.peacockcall.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }

            else if ("com.miletia.peacocksounds.peacockcall.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receives the results of requests sent to Audio436875_PlaylistManager by startPlaylistLoad,
     * expandPlaylist and savePlaylist. onStart also registers PLAYLIST_SAVED, which has no branch
     * here.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.miletia.peacocksounds.peacockcall.Audio436875.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Worked out before the playlist field is replaced, so it compares the service
                // with the previous playlist. It stays true when the service is bound and either
                // has no playlist or holds the same playlist; for example, a bound service with a
                // null playlist counts as playing, and the loaded playlist is then handed to it
                // below.
                boolean playlistIsPlaying = true;

                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    playlistIsPlaying = false;
                }

                // Remember current repeat and shuffle mode
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager hands the result over through its static current playlist, not
                // through the broadcast. Both modes were read above before the playlist field
                // changes, because getRepeatMode and getShuffleMode fall back to that field, so
                // the new playlist takes on the modes the user chose rather than those stored with
                // it.
                Playlist loadedPlaylist = Audio436875_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    // A null result leaves the old playlist, adapter and service untouched.
                    playlist = loadedPlaylist;

                    // Set repeat and shuffle mode
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Synchronize playlist with service
                    syncPlaylistWithService(playlist);

                    // Update UI
                    refreshAdapter();
                    updateModeIndicators();

                    // Save playlist after update of repeat and shuffle mode
                    savePlaylist();

                    // playlistIsPlaying can only be true with a bound service, so audioService is
                    // non-null in this branch.
                    if (playlistIsPlaying) {
                        // The service keeps playing the reloaded playlist
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // Redrawn after the playlist swap so that isPlayingThisPlaylist, which
                    // compares against the new playlist, decides whether the bar shows this track
                    // or the no_track state.
                    refreshPlaybackUi();

                    // A paused track needs the blink restarted here, since the reload rebuilt the
                    // control state without it.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            }

            else if ("com.miletia.peacocksounds.peacockcall.Audio436875.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Load from external source
                expandPlaylist();
            }

            else if ("com.miletia.peacocksounds.peacockcall.Audio436875.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Follows the same steps as PLAYLIST_LOADED, except that the playlist is not saved
                // here, because expandPlaylist asks the manager to save after expanding, and the
                // refresh spinner is hidden whether or not a playlist arrived.
                boolean playlistIsPlaying = true;

                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    playlistIsPlaying = false;
                }

                // Remember current repeat and shuffle mode
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist expandedPlaylist = Audio436875_PlaylistManager.getCurrentPlaylist();

                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;

                    // Set repeat and shuffle mode
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Synchronize playlist with service
                    syncPlaylistWithService(playlist);

                    // Update UI
                    refreshAdapter();
                    updateModeIndicators();

                    if (playlistIsPlaying) {
                        // The service keeps playing the expanded playlist
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Hidden even when no expanded playlist was returned, so a refresh never leaves
                // the spinner turning.
                hideRefreshAction();
            }

            else if ("com.miletia.peacocksounds.peacockcall.Audio436875.PlaylistManager.broadcast.ERROR".equals(action)) {
                String state = intent.getStringExtra("com.miletia.peacocksounds.peacockcall.PlaylistManager.extra.STATUS");

                if (state != null) {
                    // PlaylistState.valueOf throws for a STATUS that is not a constant name. Only
                    // ERROR_EXPANDING stops the refresh spinner; every other status leaves the
                    // action bar as it is.
                    PlaylistState playlistState = PlaylistState.valueOf(state);

                    switch (playlistState) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reconciles the cache entry of each item in the activity's playlist with the files on
     * external storage and with the player's live state, off the UI thread. It returns a Boolean
     * saying whether any entry changed, and onPostExecute then redraws the list. cacheConnection
     * creates it, sets activity and executes it on each cache connection, and onStop cancels it.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Read by doInBackground and onPostExecute for every field they use, so it has to be set
         * before execute is called.
         */
        Audio436875 activity;

        @Override
        protected final Object doInBackground(Object[] params) {

            // Becomes true as soon as any cache entry is rewritten; it is the task's result.
            boolean playlistChanged = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                // Check if external storage mounted
                boolean hasExternalStorage;
                {
                    // A read-only mount counts as available, because the checks below only test
                    // whether cached files exist.
                    String state = Environment.getExternalStorageState();
                    hasExternalStorage = Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
                }

                // Check if download is allowed
                boolean downloadAllowed = ConnectivityChecker.isDownloadAllowed();

                // With a bound player the entries are also compared with the track that is
                // playing; the else branch below runs only the file checks.
                if (activity.audioService != null) {
                    // Check if the active playlist is playing
                    boolean activePlaylistIsPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another playlist is playing, an empty item stands in for the current
                    // one, so no row of this playlist matches it.
                    AudioItem currentItem = activePlaylistIsPlaying
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();

                    int n = activity.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            // Rows are matched with the current track by comparing AudioItem.keyOf
                            // of both uris, ignoring case; a null uri on either side never
                            // matches.
                            String uri = item.uri;

                            // Compare the item keys instead of the raw uris
                            boolean isCurrentMediaItem = currentItem != null && item.uri != null && currentItem.uri != null &&
                                    AudioItem.keyOf(item.uri).equalsIgnoreCase(AudioItem.keyOf(currentItem.uri));

                            // Check if we have the cache item
                            if (activity.audioCacheService.hasCacheItem(uri)) {
                                // Items without a cache entry skip every status check below, but
                                // the current-track update further down still applies to them.
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

                                // If cache item is pinned, check if it is in cache
                                if (cacheItem.pinned) {
                                    // A pinned entry whose file name is empty or whose file is
                                    // gone, or whose storage is not mounted, gets its flag
                                    // cleared; a pinned entry with its file present is left alone.
                                    boolean exists = hasExternalStorage
                                            && activity.audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(activity.audioCacheService.getTargetPath(cacheItem.fileName)).exists();

                                    if (!exists) {
                                        // A flag indicates if it is in cache or not
                                        activity.audioCacheService.setItemFlag(uri, false);

                                        // Mark for screen update
                                        playlistChanged = true;
                                    }
                                }

                                // If a cache item is not pinned, but if its state is downloaded then set status to not downloaded
                                else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    // An unpinned DOWNLOADED entry gets its flag set again when
                                    // the file is still there, or falls back to NONE when it is
                                    // gone; either way the row is redrawn.
                                    boolean restored = hasExternalStorage
                                            && activity.audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(activity.audioCacheService.getTargetPath(cacheItem.fileName)).exists();

                                    if (restored) {
                                        // Reset flag
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    }
                                    else {
                                        // Reset status
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheStatus.NONE);
                                    }

                                    // Mark for screen update
                                    playlistChanged = true;
                                }

                                // If a cache item is queued and downloading is allowed, enqueue it again
                                CacheItem.CacheStatus cacheItemStatus = cacheItem.status;
                                // A QUEUED entry is enqueued again only when downloads are allowed
                                // and the item is downloadable and not a live stream; otherwise it
                                // stays QUEUED.
                                if (downloadAllowed && cacheItemStatus == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLive()) {
                                        activity.audioCacheService.enqueueDownload(item.uri);
                                    }
                                }
                                else if (cacheItemStatus == CacheItem.CacheStatus.PLAYING || cacheItemStatus == CacheItem.CacheStatus.STREAMING) {
                                    // A PLAYING or STREAMING status on a row that is not the
                                    // current track of the active playlist is changed to STOPPED,
                                    // so only one row shows as playing.
                                    if (!activePlaylistIsPlaying || !isCurrentMediaItem) {
                                        // If a track is playing, but not the current item of the active playlist,
                                        // then set status to stopped
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheStatus.STOPPED);

                                        // Mark for screen update
                                        playlistChanged = true;
                                    }
                                }
                            }

                            // Update the status of the current track
                            if (activePlaylistIsPlaying && isCurrentMediaItem) {
                                // The current track's status is rewritten from the player: playing
                                // while streaming gives STREAMING, playing otherwise gives
                                // PLAYING, paused gives PAUSED.
                                CacheItem.CacheStatus itemState;

                                if (activity.audioService.isPlaying()) {
                                    itemState = activity.audioService.isStreaming() ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING;
                                }
                                else if (activity.audioService.isPaused()) {
                                    itemState = CacheItem.CacheStatus.PAUSED;
                                }
                                else {
                                    // In any other player state, such as stopped, the row keeps
                                    // its stored status and the loop moves on without marking a
                                    // change.
                                    continue;
                                }

                                // Reset status
                                activity.audioCacheService.setItemStatus(uri, itemState);

                                // Mark for screen update
                                playlistChanged = true;
                            }
                        }
                    }
                }

                // No audio service
                else {
                    // Without a bound player only the file checks are made, so PLAYING, STREAMING
                    // and QUEUED statuses are left as stored.
                    int n = activity.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;

                            if (activity.audioCacheService.hasCacheItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

                                if (cacheItem.pinned) {
                                    boolean exists = hasExternalStorage
                                            && activity.audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(activity.audioCacheService.getTargetPath(cacheItem.fileName)).exists();

                                    if (!exists) {
                                        // Reset flag
                                        activity.audioCacheService.setItemFlag(uri, false);

                                        playlistChanged = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    boolean restored = hasExternalStorage
                                            && activity.audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(activity.audioCacheService.getTargetPath(cacheItem.fileName)).exists();

                                    if (restored) {
                                        // Reset flag
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    }
                                    else {
                                        // Reset status
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheStatus.NONE);
                                    }

                                    playlistChanged = true;
                                }
                            }
                        }
                    }
                }
            }

            // Autoboxed to Boolean; this path always returns a value, so the unboxing in
            // onPostExecute cannot meet null.
            return playlistChanged;
        }

        @Override
        protected final void onPostExecute(Object value) {
            boolean playlistChanged = (Boolean) value;

            // A cancelled task changes nothing on screen even when entries were rewritten; the
            // redraw waits for the next sync or list update.
            if (!isCancelled() && playlistChanged) {
                if (activity.playlistView != null) {
                    RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {

        }
    }

    // Dialog ids

    static final int DIALOG_TRACK_INFO = 2;
    /**
     * Ids for the managed dialogs created in onCreateDialog and filled in onPrepareDialog; the
     * wait dialog starts the info loader and the info dialog shows the result.
     */
    static final int DIALOG_WAIT_TRACK_INFO = 3;

    // Context menu entries

    private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
    /**
     * Group ids for context menu entries. Each entry's item id carries the track index and its
     * group id picks the action in onContextItemSelected.
     */
    private static final int CONTEXT_MENU_GROUP_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_GROUP_ALARM = 3;
    private static final int CONTEXT_MENU_GROUP_SHARE = 4;
    private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_GROUP_PLAY_STREAM = 14;
    private static final int CONTEXT_MENU_GROUP_PLAY_PAUSED = 15;
    private static final int CONTEXT_MENU_GROUP_PAUSE = 16;
    private static final int CONTEXT_MENU_GROUP_STOP = 17;
    private static final int CONTEXT_MENU_GROUP_RESTART = 18;
    private static final int CONTEXT_MENU_GROUP_REMOVE_FROM_CACHE = 19;

    // Constants for runtime permissions requests

    private static final int REQUEST_AUDIO_RINGTONE_PERMISSIONS = 1;
    /**
     * The first three codes go to requestPermissions and come back in onRequestPermissionsResult,
     * each choosing one ringtone type; 50 is used with startActivityForResult for the system
     * write-settings screen.
     */
    private static final int REQUEST_AUDIO_NOTIFICATION_PERMISSIONS = 2;
    private static final int REQUEST_AUDIO_ALARM_PERMISSIONS = 3;
    private static final int REQUEST_WRITE_SETTINGS_PERMISSIONS = 50;

    // Sentinel value indicating "no permission request pending" (used by both
    // pendingPermissionRequest and pendingPermissionTrackIndex).
    private static final int PERMISSION_REQUEST_NONE = -1;

    /**
     * The file name the playlist manager uses for saving, loading and expanding this playlist, and
     * for the reload intent attached to download-and-play.
     */
    private static final String FILENAME_AUDIO_DATA = "Audio436875_playlist.json";
    /**
     * Intent extra holding the track index to start playing once the service is bound; a missing
     * extra reads as -1, meaning none.
     */
    private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
    /**
     * Name of the shared preferences file holding the REPEAT_MODE and PLAYLIST_MODE names.
     */
    private static final String SHARED_PREF_FILENAME = "com.miletia.peacocksounds.peacockcall.AudioActivity";

    private static boolean flagReady = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it with the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    private int toolbarColor;

    /**
     * -1 means not chosen yet; onCreate replaces it with the default accent colour, whose label is
     * used as share text when a track yields none.
     */
    int accentColor = -1;

    // Instance state

    private int pendingPermissionRequest = PERMISSION_REQUEST_NONE;
    /**
     * Together with pendingPermissionRequest it carries a ringtone request across the confirmation
     * dialog, the settings screen and the permission prompt; both go back to
     * PERMISSION_REQUEST_NONE once a request ends or is declined.
     */
    private int pendingPermissionTrackIndex = PERMISSION_REQUEST_NONE;

    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * A single Toast is reused, so rapid mode changes replace the text on screen instead of
     * queueing one toast per tap.
     */
    private Toast toast = null;

    /**
     * Starting tints for the controls and mode indicators; applyThemeColors replaces both from the
     * toolbar theme or the swatch colour.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * Set in onServiceConnected and cleared in onStop or on disconnect. bindRequested keeps
     * onStart from binding a second time while a bind is still pending.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Holds the return value of bindService, so it turns true once the bind request is accepted,
     * before the connection callback runs.
     */
    private boolean cacheBound;

    /**
     * The running CacheSyncTask, kept so onStop can cancel it.
     */
    private CacheSyncTask cacheTask;

    // Context and options menu
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;

    private boolean shareActionEnabled = true;

    private boolean retainingConfig; // true while the activity is recreated for a configuration change

    // Layouts

    private View trackInfoView;
    /**
     * Used to restore the saved scroll position and to read the first fully visible row when
     * saving it.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Looked up in onCreate and used without null checks in several places, so the audio_main
     * layout has to contain the recycler view.
     */
    protected RecyclerView playlistView;
    private SeekBar seekBar;

    // UI controls
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    // Action bar
    private MenuItem refreshMenuItem;

    // Saved state

    private boolean refreshPending; // Refresh requested before the refresh menu item exists
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is true when a saved playlist
     * exists and survives recreation through the saved state.
     */
    private boolean needRefreshAction;

    // Common data

    boolean showingTrackInfo;
    /**
     * The track info fields are filled by showTrackInfo, written out in onSaveInstanceState and
     * read back in onCreate, so a recreated activity can rebuild the info dialog with the same
     * text and scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;

    String trackInfoDescription;

    /**
     * The item whose info is being fetched; it is set before showDialog for the wait dialog, and
     * onPrepareDialog reads it to start the loader.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info loader, kept so a cancelled wait dialog or onDestroy can cancel it.
     */
    TrackInfoLoader pendingTrackTask;

    /**
     * Uri of the last live stream whose info request returned an unusable response. Once a uri
     * matches it, later requests for that stream skip the network loader and show the dialog with
     * an empty result. It is volatile so a write made on another thread is seen by the UI thread.
     */
    volatile String lastBadHtml;

    /**
     * True when a saved playlist file exists; it turns on saving in onStop and the reload in
     * onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Asks for the first track to be played once both the playlist and the service are available;
     * onServiceConnected and refreshAdapter clear it after use.
     */
    private boolean autoPlayFirst;
    private boolean blinkVisible = false;
    /**
     * The playlist shown in the list. onServiceConnected may swap it for the service's own
     * instance so that both act on the same play queue.
     */
    private Playlist playlist;

    private int displayRotation = -1;
    /**
     * Taken from the launch intent. Whichever of onServiceConnected and refreshAdapter first finds
     * both the playlist and the service uses it and resets it to -1, so a later reconnect does not
     * start the track again.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted from
     * loader callbacks run on the UI thread where dialogs and toasts can be touched.
     */
    private final Handler handler = new Handler();

    // Loaders
    private CacheControl infoFetchTask;

    // Broadcast receivers

    private AudioServiceReceiver audioReceiver;
    /**
     * Each receiver is created and registered in onStart and unregistered and set to null in
     * onStop; null means not registered.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    // Broadcast manager

    private LocalBroadcastManager broadcastManager;

    // Audio service
    private AudioService audioService;
    /**
     * Set on connection and cleared in onStop. Context menu actions fall back to sending intents
     * to AudioCacheService while it is null.
     */
    private AudioCacheService audioCacheService;

    /**
     * The last text given to setTrackTitle; it survives recreation through the saved state and is
     * compared with the no_track label to decide whether the service may overwrite the title.
     */
    private String statusText;

    // Service connections

    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the running service; the playlist reconciliation
            // below depends on both the service and the playlist being present.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Ensure that the playing/paused track is highlighted in the view
            refreshPlaybackUi();

            // Update the blink timer when the activity is re-created
            if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // Three cases: if the service holds a non-empty copy of this same playlist, its
            // instance is adopted so the activity and the service share current index and shuffle
            // order; if it holds a different non-empty playlist it keeps it; if its playlist is
            // null or empty it is given this one.
            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();

                if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(audioServicePlaylist)) {
                        // Use the service's playlist so that both act on the same play queue
                        playlist = audioServicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setPlayRequested(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setPlayRequested(false);
                }

                // A track index from the launch intent takes precedence over autoPlayFirst and
                // clears both requests, so only one track is started.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1; // reset value

                    autoPlayFirst = false;
                }
                else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }

            // Check shuffle and repeat flags
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; the audioService reference stays until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connection it points the cache service at the shared cache file, merges this activity's
     * own cache file into it, and then starts a CacheSyncTask to bring item states up to date.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            if ("audio_cache.dat".length() > 0) {
                // With a cache map already loaded under a different file name, that map is
                // registered and saved under its own name before switching; with no current name
                // the switch is made passing true; with no map loaded at all it is made passing
                // false.
                if (audioCacheService.cacheMap != null) {
                    if (!"audio_cache.dat".equals(audioCacheService.currentFileName)) {
                        if (audioCacheService.currentFileName == null || audioCacheService.currentFileName.length() <= 0) {
                            audioCacheService.switchCache("audio_cache.dat", true);
                        }
                        else {
                            // Keep pending changes before switching
                            AudioCacheService.registerCache(audioCacheService.currentFileName, audioCacheService.cacheMap);
                            audioCacheService.saveCache(audioCacheService.currentFileName);
                            audioCacheService.switchCache("audio_cache.dat", false);
                        }
                    }
                }
                else {
                    audioCacheService.switchCache("audio_cache.dat", false);
                }
            }

            // The per-activity cache file is handed to AudioCacheLoader with MERGE_AND_DELETE set,
            // unless wasNotFound reports it or it is already the current file.
            if ("Audio436875_cache.dat".length() > 0 && !AudioCacheService.wasNotFound(audioCacheService, "Audio436875_cache.dat")
                    && !"Audio436875_cache.dat".equals(audioCacheService.currentFileName)) {
                Intent intent = new Intent(audioCacheService, AudioCacheLoader.class);
                intent.putExtra("com.miletia.peacocksounds.peacockcall.extra.FILENAME", "Audio436875_cache.dat");
                intent.putExtra("com.miletia.peacocksounds.peacockcall.extra.MERGE_AND_DELETE", true);
                audioCacheService.startService(intent);
            }

            // Reconcile the items' states with the cache files and the player
            cacheTask = new CacheSyncTask();
            // The task reads everything through this reference, so it is set before execute.
            cacheTask.activity = Audio436875.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // The reference to the cache service is not cleared here; onStop clears it after
            // unbinding.
            cacheBound = false;
            infoFetchTask = null;
        }
    };

    /**
     * Each run flips the current-time text between visible and invisible and inverts blinkVisible;
     * startBlinking posts it through the DelayedRunnable's own handler and delay.
     */
    private DelayedRunnable blinkTask = new DelayedRunnable(new Runnable()
    {
        @Override
        public void run() {
            // Before the time view has been looked up there is nothing to blink, and the flag
            // stays unchanged.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Advances the seek bar and the current time from the service once a second. It reposts itself
     * only while the service is playing, so the loop ends by itself on pause or stop.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run() {
            if (audioService == null || seekBar == null)
                return;

            int time;

            time = audioService.getPosition();
            // getPosition returns -1 when there is no position, and the time text then reads 0:00.
            if (time != -1) {
                seekBar.setProgress(time);
                setCurrentTimeText(TimeFormatter.format(time));
            }
            else {
                seekBar.setProgress(time);
                setCurrentTimeText("0:00");
            }

            // refreshPlaybackUi starts the loop again when it finds the service playing.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    @Override
    protected boolean isParentReachable() {
        // The check is made through the shared static checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio436875_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected void setContentView() {
        // audio_main has to contain the controls stub, the seek bar, the recycler and the ad
        // layout looked up later.
        setContentView(R.layout.audio_main);
    }

    /**
     * Inflates the control bar, wires the buttons and the list, restores the saved state and then
     * either builds the playlist from resources or requests it from the playlist manager. Binding
     * to the services is left to onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        // broadcastManager is set before anything else because onStart, which follows, registers
        // the receivers through it.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set toolbar title
        setToolbarTitle(R.string.Audio436875_activity_title);

        // Inflate the media controls layout
        ViewStub controlsStub = findViewById(R.id.music_controls);
        // The buttons live in the stub's layout, so the stub is inflated before any findViewById
        // for them.
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated root keeps the id from its own layout instead of taking
            // the stub's id.
            controlsStub.setInflatedId(View.NO_ID);
            View controlsView = controlsStub.inflate();

            if (controlsView == null) {
                // Hide the player controls stub
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Set listeners
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The list is set up before the playlist is built because refreshAdapter, called below,
        // attaches the adapter to it.
        playlistView = findViewById(R.id.recycler);

        // Set view options
        playlistView.setHasFixedSize(true);

        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        // -1 marks the colour as unset, so the default accent colour is looked up only once.
        if (accentColor == -1) {
            // Auto accent color
            accentColor = AccentColors.getDefaultAccentColor(this);
        }

        // Process saved instance state
        boolean showingInfo;
        // showingInfo is also true when a track info fetch was pending. It decides the maximum age
        // sent with the playlist load below: 24 hours normally, 0 when the info dialog was open or
        // being prepared.
        if (savedInstanceState != null) {
            showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                showingInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The title is restored straight away so the control bar shows the old text before the
            // service has connected.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            showingInfo = false;
        }

        // Process Intent

        Intent intent = getIntent();
        if (intent != null) {
            // A missing extra gives -1, meaning no track should start on its own.
            autoPlayTrackIndex = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
        }

        autoPlayFirst = false;

        // When the manager is already loading or expanding, no new request is sent; the flags are
        // only recomputed, and the answer arrives through the broadcasts registered in onStart.
        if (!Audio436875_PlaylistManager.isLoadingOrExpanding(this)) {
            // check for saved version of the playlist
            playlistExpandable = Playlist.hasSaved(this);

            // A saved playlist is reloaded through the manager and the refresh action is enabled;
            // without one the playlist is built at once from the string arrays.
            if (playlistExpandable) {
                // playlist is ready to be expanded (refreshed)
                needRefreshAction = true;

                startPlaylistLoad(!showingTrackInfo && !showingInfo ? 24 * DateUtils.HOUR_IN_MILLIS : 0L);
            }
            else {
                // playlist is not cached; populate from static string-array
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.audioFolder = "Audio436875/playlist_0";

                expander.state = Playlist.PlaylistExpander.PlaylistExpanderState.LOADING;

                // The four arrays describe the tracks row by row: file uri, title, description and
                // type name.
                Resources r = getResources();
                String[] trackFiles = r.getStringArray(R.array.Audio436875_track_files);
                String[] trackTitles = r.getStringArray(R.array.Audio436875_track_titles);
                String[] trackDescriptions = r.getStringArray(R.array.Audio436875_track_descriptions);
                String[] trackTypes = r.getStringArray(R.array.Audio436875_track_types);

                expander.items = null;

                expander.state = Playlist.PlaylistExpander.PlaylistExpanderState.LOADING;

                loop: {

                    // The items are built only when all four arrays exist and have the same
                    // length; with, say, three files but two titles, items stays null and an empty
                    // playlist is built, still marked DONE with a timestamp.
                    if (trackFiles != null && trackTitles != null && trackDescriptions != null && trackTypes != null
                            && trackFiles.length == trackTitles.length && trackFiles.length == trackDescriptions.length && trackFiles.length == trackTypes.length) {

                        expander.items = new ArrayList<>(trackFiles.length);

                        int n = trackFiles.length;
                        for (int i = 0; i < n; i++) {

                            // A CANCELLED state leaves the labelled block at once, skipping the
                            // timestamp and the DONE state.
                            if (expander.state == Playlist.PlaylistExpander.PlaylistExpanderState.CANCELLED) {
                                break loop;
                            }

                            String uri = trackFiles[i];
                            // AudioItem.Type.valueOf throws for a type name that is not a
                            // constant, so each entry of the types array has to be a constant
                            // name.
                            AudioItem.Type type = AudioItem.Type.valueOf(trackTypes[i]);

                            AudioItem.Builder b = new AudioItem.Builder();
                            b.uri = uri;
                            b.title = trackTitles[i];
                            b.description = trackDescriptions[i];
                            b.type = type;

                            AudioItem item = b.build();
                            expander.items.add(item);
                        }
                    }

                    expander.timestamp = System.currentTimeMillis();
                    expander.state = Playlist.PlaylistExpander.PlaylistExpanderState.DONE;
                }

                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                // The class name serves as the playlist id; expandPlaylist uses the same value, so
                // built, loaded and expanded playlists carry the same id.
                expander.playlistId = getClass().getName();

                playlist = expander.build();

                // The service is never bound yet at this point in a new instance, so
                // refreshAdapter only attaches the adapter and restores the scroll position;
                // autoplay is left to onServiceConnected.
                refreshAdapter();
            }
        }
        else {
            // Without saved state the flags are worked out from whether a saved playlist exists;
            // with saved state the restored values are kept.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.hasSaved(this);
            }

            // An expansion already running shows the spinner, or marks it pending until the
            // options menu exists.
            if (Audio436875_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Set volume control
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load ad banner
        AdManager.showBanner(this, findViewById(R.id.contentAdLayout));

        // The current rotation is recorded when the activity is created.
        Display defaultDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }

        // -1 tells applyThemeColors to take the active colour from the toolbar theme, until
        // onToolbarSwatchReady supplies a swatch colour.
        applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.showBanner(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {

        // The info loader is cancelled so its result is not shown through dialogs of a destroyed
        // activity.
        if (pendingTrackTask != null) {
            pendingTrackTask.cancel(true);
            pendingTrackTask = null;
        }
        pendingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position and player state are saved on every pause, so restoreListPosition
        // returns to the same row after recreation or a playlist reload.
        saveListPosition();
        retainingConfig = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only activities with a saved playlist react: an EXPANDED status expands again, a SAVED
        // status reloads with a 24-hour maximum age, and any other status does nothing.
        if (playlistExpandable) {
            AdManager.onRestart();

            PlaylistState state = Audio436875_PlaylistManager.readStatus(this);
            if (state == PlaylistState.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (state == PlaylistState.SAVED) {
                startPlaylistLoad(24 * DateUtils.HOUR_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The flag is set just before the system keeps state across a configuration change, and
        // onPause clears it again.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is stored so onCreate can mark the wait dialog as in progress and the
        // loader can be started again from onPrepareDialog.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the open dialog so the recreated dialog can scroll back
        // to the same place.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO: {
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                dialog = builder.setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Both OK and cancel clear the flag, so a closed dialog is not
                                // shown again after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }

            case DIALOG_WAIT_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the wait dialog stops the loader and removes the dialog, so the next
                // showDialog builds a new one and onPrepareDialog starts a fresh fetch.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (pendingTrackTask != null) {
                            pendingTrackTask.cancel(true);
                            pendingTrackTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_WAIT_TRACK_INFO);
                        }
                    }
                });
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                // Runs each time the menu is shown, checking the submenu entry that matches the
                // current shuffle mode.
                MenuItem modeItem = sub.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu sub = repeatItem.getSubMenu();
            if (sub != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                // Any repeat mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
                int itemId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem modeItem = sub.findItem(itemId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Runs on every showDialog. For the info dialog it fills each section from the saved
        // fields, hiding heading, divider and text when a value is empty; for the wait dialog it
        // starts the loader that fetches the info.
        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView infoText;

                    // Update track info dialog's content

                    // Title
                    infoText = trackInfoView.findViewById(R.id.title_text);
                    if (infoText != null) {
                        // A null or empty title shows the track_has_no_title text instead.
                        infoText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                                ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    // Artist
                    View artistHead = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    infoText = trackInfoView.findViewById(R.id.artist_text);
                    // The artist, album, year, stream and description sections follow the same
                    // pattern: all three views visible with text, or all three gone.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHead != null) {
                            artistHead.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }

                        if (infoText != null) {
                            infoText.setText(trackInfoArtist);
                            infoText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHead != null) {
                            artistHead.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }

                        if (infoText != null) {
                            infoText.setVisibility(View.GONE);
                        }
                    }

                    // Album
                    View albumHead = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    infoText = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHead != null) {
                            albumHead.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }

                        if (infoText != null) {
                            infoText.setText(trackInfoAlbum);
                            infoText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHead != null) {
                            albumHead.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }

                        if (infoText != null) {
                            infoText.setVisibility(View.GONE);
                        }
                    }

                    // Year
                    View yearHead = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    infoText = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHead != null) {
                            yearHead.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }

                        if (infoText != null) {
                            infoText.setText(trackInfoYear);
                            infoText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHead != null) {
                            yearHead.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }

                        if (infoText != null) {
                            infoText.setVisibility(View.GONE);
                        }
                    }

                    // Shout info
                    View shoutcastHead = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    infoText = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHead != null) {
                            shoutcastHead.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }

                        if (infoText != null) {
                            infoText.setText(trackInfoShoutcast);
                            infoText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastHead != null) {
                            shoutcastHead.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }

                        if (infoText != null) {
                            infoText.setVisibility(View.GONE);
                        }
                    }

                    // Description
                    View descriptionHead = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    infoText = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHead != null) {
                            descriptionHead.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }

                        if (infoText != null) {
                            infoText.setText(trackInfoDescription);
                            infoText.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);

                            // The scroll is posted so it runs after the description has been laid
                            // out; scrolling earlier would be clamped to the old content height.
                            // It is done only when a description is shown.
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (descriptionHead != null) {
                            descriptionHead.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }

                        if (infoText != null) {
                            infoText.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case DIALOG_WAIT_TRACK_INFO:
                // The wait dialog reaches here both when first shown and when recreated with a
                // pending item restored from the saved state, so the fetch starts again after
                // rotation.
                final AudioItem audioItem = pendingTrackItem;

                if (audioItem != null) {

                    // Live streams use StreamInfoLoader, unless the uri is the one that last
                    // returned an unusable response, in which case the dialog opens at once with
                    // an empty result.
                    if (audioItem.type.isLive()) {
                        if (isNotLastBadHtml(audioItem.uri)) {

                            pendingTrackItem = audioItem;

                            StreamInfoLoader.ResultListener listener =
                                new StreamInfoLoader.ResultListener() {
                                    public void onResultReady(LoadResult result) {
                                        showTrackInfo(audioItem, result);
                                    }

                                    public void onResultError() {
                                        pendingTrackTask = null;
                                        pendingTrackItem = null;
                                        // A failed fetch clears the pending fields and leaves the
                                        // error handling to TrackInfoFailedRunnable, posted to the
                                        // UI thread.
                                        handler.post(new TrackInfoFailedRunnable(Audio436875.this));
                                    }

                                    public void onInvalidResponse(String htmlResponse) {
                                        if (handler != null) {
                                            handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    removeDialog(DIALOG_WAIT_TRACK_INFO);
                                                    Toast.makeText(Audio436875.this, R.string.track_info_retrieve_error, Toast.LENGTH_LONG).show();
                                                }
                                            });
                                        }

                                        // The uri is recorded so the next request for this stream
                                        // skips the network and the analytics label reads invalid.
                                        lastBadHtml = audioItem.uri;
                                    }
                                };

                            StreamInfoLoader task = new StreamInfoLoader(listener);

                            pendingTrackTask = task;

                            task.execute(new String[]{audioItem.uri});
                        }
                        else {
                            // With an empty result showTrackInfo shows only the title and
                            // description, without listener figures.
                            showTrackInfo(audioItem, LoadResult.empty());
                        }
                    }
                    else {

                        pendingTrackItem = audioItem;

                        ResultListener listener = new ResultListener() {
                            public void onResultReady(LoadResult result) {
                                showTrackInfo(audioItem, result);
                            }

                            public void onResultError() {
                                pendingTrackTask = null;
                                pendingTrackItem = null;
                                handler.post(new TrackInfoFailedRunnable(Audio436875.this));
                            }

                            public void onInvalidTrackId() {
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_WAIT_TRACK_INFO);
                                            Toast.makeText(Audio436875.this, R.string.track_info_retrieve_error, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        };

                        // Bundled assets are opened as files inside the APK; other items are
                        // fetched by UrlInfoLoader from their uri.
                        if (audioItem.isAsset()) {
                            FileInfoLoader task = new FileInfoLoader(listener, new TrackMetadataListener(this, audioItem), new TrackInfoFallbackRunnable(this, audioItem));
                            pendingTrackTask = task;
                            try {
                                String relPath = audioItem.uri;
                                // The asset path is the uri inside the playlist's audio folder,
                                // for example folder "Audio436875/playlist_0" and uri "a.mp3" give
                                // "Audio436875/playlist_0/a.mp3"; a null or empty folder leaves
                                // the uri as it is.
                                String audioFolder = playlist.audioFolder;

                                if (audioFolder != null && !"".equals(audioFolder)) {
                                    relPath = audioFolder + "/" + relPath;
                                }

                                // openFd throws IOException for a missing asset, which the catch
                                // below turns into a toast and cleared pending fields.
                                AssetFileDescriptor descriptor = getAssets().openFd(relPath);

                                task.execute(new AssetFileDescriptor[]{descriptor});
                            }
                            catch (IOException e) {
                                e.printStackTrace();

                                pendingTrackTask = null;
                                pendingTrackItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_WAIT_TRACK_INFO);
                                            Toast.makeText(Audio436875.this, R.string.unable_to_load_track_info_filename, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            UrlInfoLoader task = new UrlInfoLoader(listener);
                            pendingTrackTask = task;
                            task.execute(new String[]{audioItem.uri});
                        }
                    }
                }
                else {
                    // With no pending item there is nothing to fetch, so the wait dialog is
                    // removed, an error toast is shown and the case is logged.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_WAIT_TRACK_INFO);
                                Toast.makeText(Audio436875.this, R.string.track_info_retrieve_error, Toast.LENGTH_LONG).show();
                            }
                        });
                    }

                    Analytics.logEventLabel("Audio", "Show Track Info", "Error (AudioItem null)");
                }
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Remove menu item if disabled
        if (!shareActionEnabled) {
            menu.removeItem(R.id.share);
        }
        else {
            // Set item attributes
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                // The share action is always shown in the toolbar with its own icon.
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }

        // Remove the refresh menu item if there is no local playlist
        if (!needRefreshAction) {
            // Without a saved playlist there is nothing to refresh, so the item is removed and
            // refreshMenuItem cleared, and showRefreshAction can only mark the spinner as pending.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        else {
            refreshMenuItem = menu.findItem(R.id.refresh);

            // A refresh started before the menu existed only set refreshPending; the spinner is
            // attached now that the item is available.
            if (refreshPending) {
                showRefreshAction();
            }
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // The same listener serves both buttons and tells them apart by the button id; dismissing
        // the dialog with back goes to the cancel listener.
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.share: {
                // The share text comes from the track the service is playing if it has one, else
                // from the playlist's current item, else from the accent colour label.
                String text = "";

                // With the service playing, the text is the formatted listening_to string followed
                // by the uri, for example title "T" and uri "u" give the listening_to text for
                // "T", a space and "u". The track may belong to another playlist.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String trackTitle = audioService.getCurrentTrackTitle();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUri()) {
                        if (text.length() > 0) {
                            text += " ";
                        }

                        text += currentItem.uri;
                    }
                }
                else {
                    // Without a service track the playlist's current item is used, and
                    // buildListeningToText places the uri inside the formatted text.
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();

                        text = buildListeningToText(currentItem);
                    }
                }

                // An empty text, such as from a track with neither title nor uri, falls back to
                // the accent colour label.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AccentColors.getAccentLabel(this, accentColor));
                }

                Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);

                startActivity(sendIntent);
            }
            handled = true;
            break;

            case R.id.repeat_mode_off:
                // Repeat entries count as handled only with a playlist; without one the event goes
                // on to the superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                // The shuffle entries leave handled false, so the event also goes to
                // super.onOptionsItemSelected after the mode is set.
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            case R.id.refresh:
                // The scroll position is saved first, so restoreListPosition brings the list back
                // to the same row when the expanded playlist arrives.
                saveListPosition();
                expandPlaylist();

                Analytics.logEvent("Audio", "Refresh", "Audio436875");
                Analytics.logEventLabel("Audio", "Refresh", null);
                handled = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Entries are added with the track index as item id and the action as group id, so -1 is
        // not one of this menu's items.
        int trackIndex = item.getItemId();

        if (trackIndex != -1) {

            switch (item.getGroupId()) {
                // With write-settings access, which is always granted below Android 6, the
                // storage-permission step follows at once; otherwise the user is sent to the
                // system screen first and onActivityResult resumes the request.
                case CONTEXT_MENU_GROUP_RINGTONE:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(REQUEST_AUDIO_RINGTONE_PERMISSIONS, trackIndex);
                        }
                        else {
                            requestWriteSettingsPermission(REQUEST_AUDIO_RINGTONE_PERMISSIONS, trackIndex);
                        }
                    }
                    break;

                case CONTEXT_MENU_GROUP_NOTIFICATION:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(REQUEST_AUDIO_NOTIFICATION_PERMISSIONS, trackIndex);
                        }
                        else {
                            requestWriteSettingsPermission(REQUEST_AUDIO_NOTIFICATION_PERMISSIONS, trackIndex);
                        }
                    }
                    break;

                case CONTEXT_MENU_GROUP_ALARM:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(REQUEST_AUDIO_ALARM_PERMISSIONS, trackIndex);
                        }
                        else {
                            requestWriteSettingsPermission(REQUEST_AUDIO_ALARM_PERMISSIONS, trackIndex);
                        }
                    }
                    break;

                case CONTEXT_MENU_GROUP_SHARE:
                    if (shareMenuEnabled) {
                        Intent sendIntent = null;

                        if (playlist != null) {
                            // A null item, such as from an index no longer in the playlist, shows
                            // an error toast and nothing is shared.
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {

                                String text = buildListeningToText(audioItem);

                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AccentColors.getAccentLabel(this, accentColor));
                                }

                                sendIntent = new Intent(android.content.Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;

                case CONTEXT_MENU_GROUP_TRACK_INFO: {
                    if (playlist != null) {
                        // Only the pending item is set here; the fetch starts in onPrepareDialog
                        // when the wait dialog is shown.
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            pendingTrackItem = audioItem;
                            showDialog(DIALOG_WAIT_TRACK_INFO);
                        }
                    }
                }
                break;

                case CONTEXT_MENU_GROUP_PLAY_STREAM:
                case CONTEXT_MENU_GROUP_PLAY_PAUSED:
                    // Both the play-stream and the resume entries restart the chosen track through
                    // playTrack.
                    playTrack(trackIndex);

                    Analytics.logEvent("Audio", "Play", "Audio436875");
                    break;

                case CONTEXT_MENU_GROUP_PAUSE:
                    // Pause, stop and restart act on the service only when it plays this playlist
                    // and the index is valid in it; startIndex and the play-requested flag are
                    // reset before the command is sent.
                    if (audioService != null && playlist != null) {
                        boolean playlistIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (playlistIsPlaying && playlist.isItemValid(trackIndex)) {
                            audioService.startIndex = 0;
                            audioService.setPlayRequested(false);

                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case CONTEXT_MENU_GROUP_STOP:
                    if (audioService != null && playlist != null) {
                        boolean playlistIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (playlistIsPlaying && playlist.isItemValid(trackIndex)) {
                            audioService.startIndex = 0;
                            audioService.setPlayRequested(false);

                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case CONTEXT_MENU_GROUP_RESTART: {
                    if (audioService != null && playlist != null) {
                        boolean progressReset = false;

                        boolean playlistIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (playlistIsPlaying && playlist.isItemValid(trackIndex)) {
                            audioService.startIndex = 0;
                            audioService.setPlayRequested(false);

                            // Restarting seeks the playing track to zero and also zeroes the
                            // progress stored in the cache.
                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getItemUri(trackIndex), 0);
                            }
                            progressReset = true;
                        }
                        else if (audioCacheService != null) {
                            // When another playlist is playing, only the stored progress of this
                            // row is reset.
                            audioCacheService.setItemProgress(playlist.getItemUri(trackIndex), 0);
                            progressReset = true;
                        }

                        if (progressReset) {
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;

                case CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                            // Only downloadable, non-live items can be downloaded; other items
                            // ignore the entry.
                            int requestId = IdGenerator.nextId();

                            String title = audioItem.title;

                            // This PLAY intent, wrapped in a PendingIntent, is handed to the
                            // download as its autoplay intent; it names the track index, player
                            // type, playlist id and manager prefix, plus the title when there is
                            // one.
                            Intent successIntent = new Intent("com.miletia.peacocksounds.peacockcall.audio.action.PLAY", null, this, AudioService.class);
                            successIntent.putExtra("com.miletia.peacocksounds.peacockcall.extra.TRACK_INDEX", trackIndex);
                            successIntent.putExtra("com.miletia.peacocksounds.peacockcall.extra.PLAYER_TYPE", 0);

                            if (playlist != null) {
                                successIntent.putExtra("com.miletia.peacocksounds.peacockcall.extra.PLAYLIST_ID", playlist.playlistId);
                            }
                            successIntent.putExtra("com.miletia.peacocksounds.peacockcall.extra.PLAYLIST_MANAGER_PREFIX", Audio436875_PlaylistManager.getActionPrefix());

                            if (title != null && !title.isEmpty()) {
                                successIntent.putExtra("com.miletia.peacocksounds.peacockcall.extra.TITLE", title);
                            }

                            // A second PendingIntent that starts a playlist load from this
                            // activity's file is attached to the play intent.
                            Intent loadIntent = Audio436875_PlaylistManager.createLoadIntent(this, FILENAME_AUDIO_DATA);
                            successIntent.putExtra("com.miletia.peacocksounds.peacockcall.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));

                            // Each PendingIntent gets a fresh request code from IdGenerator, so
                            // the system keeps them apart instead of reusing an earlier one for an
                            // equal intent.
                            PendingIntent autoplayIntent = PendingIntent.getService(this, requestId, successIntent, 0);

                            if (autoplayIntent != null) {

                                // With the cache service bound the download is started directly;
                                // otherwise a DOWNLOAD intent with the uri, the autoplay flag and
                                // the autoplay intent starts the service.
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, true, autoplayIntent);
                                }
                                else {
                                    Intent intent = new Intent("com.miletia.peacocksounds.peacockcall.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.miletia.peacocksounds.peacockcall.extra.FROM_URI", audioItem.uri);

                                    intent.putExtra("com.miletia.peacocksounds.peacockcall.extra.AUTOPLAY", true);

                                    intent.putExtra("com.miletia.peacocksounds.peacockcall.extra.AUTOPLAY_INTENT", autoplayIntent);

                                    startService(intent);
                                }

                                Analytics.logEvent("Audio", "Play", "Audio436875");
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                case CONTEXT_MENU_GROUP_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {

                            // A plain download goes into the cache service's queue when bound, or
                            // is sent as a DOWNLOAD intent with AUTOPLAY false otherwise.
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(audioItem.uri);
                            }
                            else {
                                Intent intent = new Intent("com.miletia.peacocksounds.peacockcall.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.miletia.peacocksounds.peacockcall.extra.FROM_URI", audioItem.uri);

                                intent.putExtra("com.miletia.peacocksounds.peacockcall.extra.AUTOPLAY", false);

                                startService(intent);
                            }
                        }
                    }
                    break;

                case CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String uri = audioItem.uri;

                            // Only queued or running downloads can be cancelled
                            if (audioCacheService.cacheMap != null && uri != null && uri.length() > 0) {
                                CacheItem.CacheStatus status = audioCacheService.cacheMap.getStatus(uri);
                                if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
                                    // The cancel request goes to FileDownloader with the uri, the
                                    // current time and the name of the cache file the entry lives
                                    // in.
                                    Intent intent = new Intent("com.miletia.peacocksounds.peacockcall.FileDownloader.action.CANCEL", null,
                                            audioCacheService.getApplicationContext(), FileDownloader.class);
                                    intent.putExtra("com.miletia.peacocksounds.peacockcall.extra.FROM_URI", uri);
                                    intent.putExtra("com.miletia.peacocksounds.peacockcall.extra.TIMESTAMP", System.currentTimeMillis());
                                    intent.putExtra("com.miletia.peacocksounds.peacockcall.extra.AUDIO_CACHE_FILENAME", audioCacheService.currentFileName);
                                    audioCacheService.startService(intent);
                                }
                            }
                        }
                    }
                    break;

                case CONTEXT_MENU_GROUP_REMOVE_FROM_CACHE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            // Removal is done directly when the cache service is bound, or sent as
                            // a DELETE intent otherwise.
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            }
                            else {
                                Intent intent = new Intent("com.miletia.peacocksounds.peacockcall.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.miletia.peacocksounds.peacockcall.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Read on each start so a player type changed in the preferences takes effect.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service
        if (!serviceBound && !bindRequested) {
            // bindRequested keeps a second bind from being issued while the first is still
            // pending, and onStop clears it when it unbinds.
            bindRequested = true;

            Intent intent = new Intent("com.miletia.peacocksounds.peacockcall.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.miletia.peacocksounds.peacockcall.extra.PLAYER_TYPE", 0);

            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }

        // Bind to the audio cache service
        if (!cacheBound) {
            // The bind result is stored directly, so a failed bind leaves cacheBound false and the
            // next onStart tries again.
            cacheBound = bindService(new Intent("com.miletia.peacocksounds.peacockcall.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheConnection, BIND_AUTO_CREATE);
        }

        // Create broadcast receivers

        // Create audio service receiver if not already created
        if (audioReceiver == null) {
            // The receivers are registered with the local broadcast manager, so only broadcasts
            // sent inside this app reach them.
            IntentFilter intentFilter = new IntentFilter("com.miletia.peacocksounds.peacockcall.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.miletia.peacocksounds.peacockcall.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.miletia.peacocksounds.peacockcall.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.miletia.peacocksounds.peacockcall.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.miletia.peacocksounds.peacockcall.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        // Create ringtone receiver if not already created
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.miletia.peacocksounds.peacockcall.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.miletia.peacocksounds.peacockcall.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // Create playlist receiver if not already created
        if (playlistReceiver == null) {

            // The playlist receiver covers every manager result this activity reacts to, including
            // the expansion and error results of requests sent before this onStart.
            IntentFilter intentFilter = new IntentFilter("com.miletia.peacocksounds.peacockcall.Audio436875.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.miletia.peacocksounds.peacockcall.Audio436875.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.miletia.peacocksounds.peacockcall.Audio436875.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.miletia.peacocksounds.peacockcall.Audio436875.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.miletia.peacocksounds.peacockcall.Audio436875.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // The control bar is redrawn from whatever audioService holds now; onServiceConnected
        // redraws it again once binding completes.
        refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Save playlist
        if (playlistExpandable && !Audio436875_PlaylistManager.isSavingOrExpanding(this)) {
            // The playlist is saved only when it came from a saved file and the manager is not
            // already saving or expanding it.
            savePlaylist();
        }

        // Destroy tasks
        if (cacheTask != null) {
            // The task's loop checks isCancelled on each item and onPostExecute skips the redraw
            // once cancelled.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind service
        if (serviceBound) {
            // Unbinding clears both flags so the next onStart binds again.
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            // audioCacheService is cleared here, while the player reference is kept until
            // onDestroy.
            unbindService(cacheConnection);
            cacheBound = false;
            audioCacheService = null;
        }

        // Unregister audio service receiver
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        // Unregister ringtone service receiver
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // Unregister playlist manager receiver
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The cached views are dropped so the next lookups fetch them again after the activity
        // returns.
        titleView = null;
        seekBar = null;

        // Stop refresh animation
        hideRefreshAction();
    }

    private void refreshPlaybackUi() {
        // The seek bar is looked up on every call because onStop clears the cached reference.
        seekBar = findViewById(R.id.seekbar);

        if (seekBar != null) {
            // When the service is absent or plays another playlist the bar is disabled and reset
            // to 0:00 with the no_track title; otherwise it reflects the service's current track.
            if (audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));

                showTimeDisplay();

                // Highlighted track
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                seekBar.setEnabled(true);

                if (!audioService.hasCurrentTrack()) {
                    seekBar.setProgress(0);
                }
                else {
                    // The bar's range is set to the track duration so progress values from the
                    // service map straight onto it.
                    seekBar.setMax(audioService.getDuration());

                    // The service title is taken only when there is no title view cached, no title
                    // yet, or the no_track label, so an error message or a cleared title is not
                    // overwritten; playTrack clears titleView to force this refresh.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getCurrentTrackTitle());
                    }

                    // A position of -1 means none is available, and the bar and time then show
                    // zero.
                    int time = audioService.getPosition();
                    if (time != -1) {
                        seekBar.setProgress(time);
                        setCurrentTimeText(TimeFormatter.format(time));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    time = audioService.getDuration();
                    setTotalTimeText(time != -1 ? TimeFormatter.format(time) : "0:00");

                    // The once-a-second progress loop is started only while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }

                // Seek when the user drags the progress bar
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only drags by the user seek, and only when this playlist is playing; the
                        // time text follows the drag either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                    }
                });

                // Display control button states
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // False while the service is unbound or the activity has no playlist.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int vibrantTitleColor) {
        // -1 means the swatch gave no colour, so the control bar keeps its background and
        // applyThemeColors falls back to the toolbar theme.
        if (vibrantColor != -1) {
            toolbarColor = vibrantColor;

            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        // Apply control colors
        applyThemeColors(vibrantTitleColor);
    }

    private void setTrackTitle(String value) {
        // statusText is updated even when the view cannot be found, so the saved state still holds
        // the latest title.
        statusText = value;

        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(value);
        }
    }

    private void setCurrentTimeText(String value) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(value);
        }
    }

    private void setTotalTimeText(String value) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(value);
        }
    }

    private static boolean isExternalStorageMounted() {
        // Unlike the cache check, a read-only mount does not count here; setAsRingtone requires
        // MEDIA_MOUNTED.
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    private void showRefreshAction() {
        // Without the menu item the request is remembered in refreshPending, and
        // onCreateOptionsMenu attaches the spinner once the item exists.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, new android.widget.ProgressBar(this));
            refreshPending = false;
        }
        else {
            refreshPending = true;
        }
    }

    private void hideRefreshAction() {
        // Clears the pending flag even when no menu item exists, so a spinner cancelled before the
        // menu was built does not appear later.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        refreshPending = false;
    }

    private void startBlinking() {
        if (blinkTask != null) {
            // The scheduled flag keeps repeated Paused broadcasts from posting the blink more than
            // once; showTimeDisplay cancels it.
            if (!blinkTask.scheduled) {
                blinkTask.handler.postDelayed(blinkTask.runnable, blinkTask.delayMillis);
                blinkTask.scheduled = true;
            }
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private SharedPreferences getPlayerPrefs() {
        return getSharedPreferences(SHARED_PREF_FILENAME, MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        // The saved preference takes precedence. getSavedRepeatMode returns null only when no
        // preferences object is available, and only then are the playlist, the service and finally
        // OFF consulted.
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getPlayerPrefs();
        // A missing key reads as OFF. A stored string that is not a constant name makes valueOf
        // throw.
        return prefs != null
                ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getPlayerPrefs();
        return prefs != null
                ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastMsg) {
        // Apply changes
        if (playlist != null) {
            // Switching to shuffle builds a new random order for the activity's playlist;
            // switching back to sequential only changes the mode and leaves the order stored.
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Create random order
                playlist.reshuffle();
            }
        }

        // The service's playlist can be a different object from the activity's, so it gets the
        // mode too.
        Playlist audioServicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {

                // The activity's order is copied when the service's items are null or empty or
                // have the same count; for example a 10-item order fits a 10-item service
                // playlist, while a 12-item one is reshuffled on its own.
                boolean shuffleOrderMatchesPlaylist = false;
                // Reuse the activity's shuffle order when it fits the service's playlist
                if (playlist != null) {
                    if (playlist.shuffleOrder != null
                            && (audioServicePlaylist.items == null || audioServicePlaylist.items.size() == 0
                            || playlist.shuffleOrder.size() == audioServicePlaylist.items.size())) {
                        audioServicePlaylist.shuffleOrder = new ArrayList<Integer>(playlist.shuffleOrder);
                        shuffleOrderMatchesPlaylist = true;
                    }
                }

                if (!shuffleOrderMatchesPlaylist) {
                    audioServicePlaylist.reshuffle();
                }
            }
        }

        // Update indicator
        updateShuffleIndicator(shuffleMode);

        // Save mode
        SharedPreferences prefs = getPlayerPrefs();
        // commit writes the preference before returning, so getShuffleMode reads the new mode
        // right away.
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // Show toast
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMsg) {
        // Apply changes
        if (audioService != null) {
            // The service is updated first so the current track follows the new mode, then the
            // playlist, the indicator and the preference.
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // Update indicator
        updateRepeatIndicator(repeatMode);

        // Remember mode
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        // Show toast
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    private void syncPlaylistWithService(Playlist newPlaylist) {
        // Nothing happens unless both the service and the new playlist exist.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            // A service with no playlist simply receives the new one below.
            if (servicePlaylist != null) {
                Playlist.ensureLoaded();

                // Compare the service's playlist with the current one field by field
                boolean equal = true;
                // This compares the playlist field, not the argument. Both callers assign
                // playlist = newPlaylist just before calling, so in practice it compares the
                // argument with the service's copy. The same object counts as equal without a
                // field check.
                if (playlist != servicePlaylist) {
                    if (playlist != null) {
                        if (!Equality.equal(servicePlaylist.name, playlist.name) || !Equality.equal(servicePlaylist.playlistId, playlist.playlistId)
                                || !Equality.equal(servicePlaylist.expandMode, playlist.expandMode) || !Equality.equal(servicePlaylist.audioFolder, playlist.audioFolder)
                                || !Equality.equal(servicePlaylist.shuffleMode, playlist.shuffleMode) || !Equality.equal(servicePlaylist.timestamp, playlist.timestamp)
                                || !Equality.equal(servicePlaylist.repeatMode, playlist.repeatMode) || !Equality.equal(servicePlaylist.currentIndex, playlist.currentIndex)
                                || !Equality.equal(servicePlaylist.items, playlist.items) || !Equality.equal(servicePlaylist.shuffleOrder, playlist.shuffleOrder)) {
                            equal = false;
                        }
                    }
                    else {
                        equal = false;
                    }
                }

                if (!equal) {
                    // When the contents differ and the service holds a different playlist, the
                    // method returns without touching the service, which keeps playing its own
                    // list.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The service's current index is kept when it still points at the item
                    // playing; otherwise the playing item is looked for in the new playlist.
                    int index = servicePlaylist.getCurrentIndex();
                    // For example, with the service playing "b.mp3" and the new list holding a, c,
                    // b, a match by equals, or failing that by uri ignoring case, gives index 2;
                    // no match leaves -1 and the current index is not set.
                    if (index == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        index = -1;
                        if (currentItem != null) {
                            // Look up the current item in the new playlist, first by equality, then by uri
                            if (newPlaylist.items != null) {
                                int size = newPlaylist.items.size();
                                for (int i = 0; i < size; i++) {
                                    if (currentItem.equals(newPlaylist.items.get(i))) {
                                        index = i;
                                        break;
                                    }
                                }
                            }

                            if (index == -1) {
                                String uri = currentItem.uri;
                                if (newPlaylist.items != null && uri != null) {
                                    int size = newPlaylist.items.size();
                                    for (int i = 0; i < size; i++) {
                                        if (uri.equalsIgnoreCase(newPlaylist.items.get(i).uri)) {
                                            index = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // An index of -1, or one beyond the new list, leaves the playlist's current
                    // index as it is.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new playlist takes the service's playback state so saveListPosition stores
                // the real state.
                newPlaylist.playerState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private void refreshAdapter() {
        // Called before onCreate has set up the list there is nothing to attach to.
        if (playlistView == null) {
            return;
        }

        // The adapter is created once with this activity as click and context menu listener; later
        // calls only swap its playlist.
        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // The scroll position is restored after every adapter update so a reload does not jump to
        // the top.
        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean playlistIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                // Autoplay starts only when the service is stopped, or paused on a different
                // playlist; && binds tighter than ||, so a service playing any playlist, or paused
                // on this one, is left alone.
                if (audioService.isStopped() || audioService.isPaused() && !playlistIsPlaying) {
                    playTrack(autoPlayTrackIndex);
                }
                // The requested index is consumed even when nothing was started, so it cannot fire
                // later.
                autoPlayTrackIndex = -1;
            }
            else {
                // Without a first-track request there is nothing more to do, and autoPlayFirst
                // keeps its value.
                if (!autoPlayFirst) {
                    return;
                }

                boolean playlistIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !playlistIsPlaying) {
                    playTrack(0);
                }
            }

            autoPlayFirst = false;
        }
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.miletia.peacocksounds.peacockcall.Audio436875.PlaylistManager.action.SAVE", null, this, Audio436875_PlaylistManager.class);
        intent.putExtra("com.miletia.peacocksounds.peacockcall.PlaylistManager.extra.FILENAME", FILENAME_AUDIO_DATA);

        // The playlist is handed to the manager through its static current playlist, set before
        // the SAVE intent is sent.
        Audio436875_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    private void applyThemeColors(int vibrantTitleColor) {
        // With -1 the active colour comes from the toolbar theme; a theme resource of 0 leaves the
        // previous active colour.
        if (vibrantTitleColor == -1) {
            int toolbarTheme = ThemeUtils.resolveThemeResource(this, R.attr.toolbar_theme);

            if (toolbarTheme != 0) {
                activeColor = ThemeUtils.getThemeColor(ThemeUtils.createThemedContext(this, toolbarTheme));
            }
        }
        else {
            activeColor = vibrantTitleColor;
        }

        // The inactive colour starts equal to the active one and is replaced by the theme's
        // contrast colour when a toolbar theme exists.
        inactiveColor = activeColor;

        int toolbarTheme = ThemeUtils.resolveThemeResource(this, R.attr.toolbar_theme);

        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getContrastColor(ThemeUtils.createThemedContext(this, toolbarTheme), activeColor);
        }

        // Set common button colors
        ImageView view;

        view = findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        view = findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        // Set other button colors

        view = findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        view = findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // The mode indicators start in the inactive colour; updateShuffleIndicator and
        // updateRepeatIndicator tint them again when a mode is on.
        view = findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        view = findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button is shown only while playing this playlist; playing another playlist,
        // pausing or stopping all show the play button.
        boolean isCurrentPlaylist = false;

        if (isPlaying && isPlayingThisPlaylist()) {
            isCurrentPlaylist = true;
        }

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isCurrentPlaylist) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isCurrentPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void showToast(String message) {
        // Show toast
        if (message != null && message.length() > 0) {
            // The toast is created on first use and reused afterwards, as the toast field
            // describes.
            if (toast == null) {
                // Create toast at first call
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                // Show toast with text
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = findViewById(R.id.indicator_shuffle);
        if (button != null) {

            Drawable drawable = null;
            int color;

            // Sequential and any other mode reset the plain shuffle icon with the inactive colour;
            // shuffle keeps the current image and only tints it active.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    drawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    color = inactiveColor;
                    break;

                case SHUFFLE:
                    color = activeColor;
                    break;

                default:
                    drawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    color = inactiveColor;
                    break;
            }

            if (drawable != null) {
                button.setImageDrawable(drawable);
            }

            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView image = findViewById(R.id.indicator_repeat);
        if (image != null) {

            int color;

            // Off shows the plain repeat icon inactive, ONE_TRACK the repeat-one icon active,
            // ALL_TRACKS the plain icon active.
            switch (repeatMode) {
                case OFF:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;

                case ONE_TRACK:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;

                case ALL_TRACKS:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(ThemeUtils.resolveColorAttr(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;

                default:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
            }

            image.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void startPlaylistLoad(long timestampThresholdMillis) {
        // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the receiver
        // expands the playlist on the second.
        Intent intent = new Intent("com.miletia.peacocksounds.peacockcall.Audio436875.PlaylistManager.action.LOAD", null, this, Audio436875_PlaylistManager.class);
        intent.putExtra("com.miletia.peacocksounds.peacockcall.PlaylistManager.extra.FILENAME", FILENAME_AUDIO_DATA);
        intent.putExtra("com.miletia.peacocksounds.peacockcall.PlaylistManager.extra.MAX_AGE_MILLISECS", timestampThresholdMillis);

        startService(intent);
    }

    private void expandPlaylist() {
        // The same folder the resource-built playlist uses, so asset paths resolve alike for both.
        final String audioFolder = "Audio436875/playlist_0";

        Intent intent = new Intent("com.miletia.peacocksounds.peacockcall.Audio436875.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio436875_PlaylistManager.class);

        // The expander starts without items; the manager receives only the modes, id and folder
        // here and the resource ids of the four arrays below.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.audioFolder = audioFolder;
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.playlistId = getClass().getName();

        // The manager reads the playlist to expand from its static current playlist, so it is set
        // before the intent is sent.
        Audio436875_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.miletia.peacocksounds.peacockcall.PlaylistManager.extra.FILES_RES_ID", R.array.Audio436875_track_files);
        intent.putExtra("com.miletia.peacocksounds.peacockcall.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio436875_track_titles);
        intent.putExtra("com.miletia.peacocksounds.peacockcall.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio436875_track_descriptions);
        intent.putExtra("com.miletia.peacocksounds.peacockcall.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio436875_track_types);

        intent.putExtra("com.miletia.peacocksounds.peacockcall.PlaylistManager.extra.FILENAME", FILENAME_AUDIO_DATA);
        // Saving after expansion is why the PLAYLIST_EXPANDED branch of the receiver does not
        // save.
        intent.putExtra("com.miletia.peacocksounds.peacockcall.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // The spinner turns until the receiver sees PLAYLIST_EXPANDED or ERROR_EXPANDING.
        showRefreshAction();
    }

    private void setAsRingtone(int trackIndex, int ringtoneType) {
        // The checks run in order: writable storage, a playlist, a valid index, a non-live item,
        // and for ringtones a phone radio; the first to fail shows its toast and ends the request.
        if (isExternalStorageMounted()) {

            if (playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }

            AudioItem audioItem = null;
            if (playlist.isValidIndex(trackIndex)) {
                audioItem = playlist.getItem(trackIndex);
            }

            if (audioItem == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }

            // A live stream has no file that could become a ringtone, so it is refused with the
            // type's name in the message.
            if (audioItem.type.isLive()) {
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                return;
            }

            // Only the ringtone type needs a phone; notification and alarm sounds are set on any
            // device.
            if (!isCellularAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                return;
            }

            // SetRingtoneService receives the item, the playlist's audio folder and the ringtone
            // type.
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.miletia.peacocksounds.peacockcall.SetRingtoneService.AUDIO_ITEM", audioItem);
            intent.putExtra("com.miletia.peacocksounds.peacockcall.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
            intent.putExtra("com.miletia.peacocksounds.peacockcall.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(intent);
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Both pending fields are read later by the dialog and result callbacks.
     */
    private void requestRingtonePermission(int requestCode, int trackIndex) {
        // The pending values are stored first because the rationale dialog and
        // onRequestPermissionsResult read them later.
        pendingPermissionRequest = requestCode;
        pendingPermissionTrackIndex = trackIndex;

        // With storage permission already granted the ringtone is set at once and the pending
        // values cleared; otherwise the system prompt is shown, after a rationale when the system
        // asks for one.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Display rationale
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Request permissions
                                ActivityCompat.requestPermissions(Audio436875.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Reset pending request
                                pendingPermissionRequest = PERMISSION_REQUEST_NONE;
                                pendingPermissionTrackIndex = PERMISSION_REQUEST_NONE;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Reset pending request
                        pendingPermissionRequest = PERMISSION_REQUEST_NONE;
                        pendingPermissionTrackIndex = PERMISSION_REQUEST_NONE;
                    }
                });

            }
            else {
                // Request permissions
                ActivityCompat.requestPermissions(Audio436875.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else {
            // Any request code other than the three ringtone codes sets nothing.
            switch (requestCode) {
                case REQUEST_AUDIO_RINGTONE_PERMISSIONS:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE); break;
                case REQUEST_AUDIO_NOTIFICATION_PERMISSIONS:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION); break;
                case REQUEST_AUDIO_ALARM_PERMISSIONS:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM); break;
                default:
                    break;
            }

            // Reset pending request
            pendingPermissionRequest = PERMISSION_REQUEST_NONE;
            pendingPermissionTrackIndex = PERMISSION_REQUEST_NONE;
        }
    }

    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        // Stored so that onActivityResult can resume the same request after the settings screen
        // closes.
        pendingPermissionRequest = requestCode;
        pendingPermissionTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                switch (i) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        // Open settings screen for permissions
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The settings screen is opened for this app's own package.
                        intent.setData(Uri.parse("package:com.miletia.peacocksounds.peacockcall"));

                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSIONS);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // Reset pending request
                        pendingPermissionRequest = PERMISSION_REQUEST_NONE;
                        pendingPermissionTrackIndex = PERMISSION_REQUEST_NONE;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                // Reset pending request
                pendingPermissionRequest = PERMISSION_REQUEST_NONE;
                pendingPermissionTrackIndex = PERMISSION_REQUEST_NONE;
            }
        });
    }

    private boolean canWriteSettings() {
        // Write-settings access is a special permission from Android 6 on; earlier versions grant
        // it with the app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the write-settings screen is handled here; other request codes go straight to the
        // superclass.
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS_PERMISSIONS:
                // The settings screen returns no useful result code, so access is checked again
                // with canWriteSettings.
                if (canWriteSettings()) {
                    // With access now granted, the stored request continues into the
                    // storage-permission step.
                    if (pendingPermissionRequest != PERMISSION_REQUEST_NONE
                            && pendingPermissionTrackIndex != PERMISSION_REQUEST_NONE) {
                        requestRingtonePermission(pendingPermissionRequest, pendingPermissionTrackIndex);
                    }
                }
                else {
                    // Reset pending request
                    pendingPermissionRequest = PERMISSION_REQUEST_NONE;
                    pendingPermissionTrackIndex = PERMISSION_REQUEST_NONE;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Only one permission is requested, so grantResults[0] is its result; an empty array
            // means the prompt was dismissed and nothing is set.
            case REQUEST_AUDIO_RINGTONE_PERMISSIONS: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Permission was granted
                    setAsRingtone(pendingPermissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case REQUEST_AUDIO_NOTIFICATION_PERMISSIONS: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Permission was granted
                    setAsRingtone(pendingPermissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case REQUEST_AUDIO_ALARM_PERMISSIONS: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Permission was granted
                    setAsRingtone(pendingPermissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            // The pending values are cleared after every result, including codes handed to the
            // superclass.
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // Reset pending request
        pendingPermissionRequest = PERMISSION_REQUEST_NONE;
        pendingPermissionTrackIndex = PERMISSION_REQUEST_NONE;
    }

    @Override
    public void onItemClick(int position) {
        // A negative position is ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        Analytics.logEvent("Audio", "Play", "Audio436875");
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int index) {
        // Entries are built only for a valid index; each carries the index as its item id for
        // onContextItemSelected.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                // Track info is offered only when the item exists; a null item still gets the
                // other entries under a generic header.
                menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry appears only on devices with a phone radio, matching the check in
            // setAsRingtone.
            if (ringtoneMenuEnabled && isCellularAvailable()) {
                menu.add(CONTEXT_MENU_GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                menu.add(CONTEXT_MENU_GROUP_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(CONTEXT_MENU_GROUP_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(CONTEXT_MENU_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    private void restoreListPosition() {
        // getPreferences stores under this activity's own name, apart from the modes file.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // The first fully visible row is saved; when none is fully visible the position falls
            // back to 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0; // reset position
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    // Save player state and track index
                    if (playlist != null) {
                        // Player state and current index are stored alongside the scroll position.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private void playTrack(int trackIndex) {
        // The current index is set on the playlist even when the service is not bound, so the row
        // is marked for a later play.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        // The item comes from the adapter, so a track is played only when the list actually shows
        // that index.
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(trackIndex) : null;

        // Start playing the track in the service
        if (audioItem != null && audioService != null) {
            // The service is given this playlist before the play intent, so TRACK_INDEX refers to
            // this list.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setPlayRequested(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.miletia.peacocksounds.peacockcall.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Clearing titleView lets refreshPlaybackUi take the new title from the service.
            titleView = null;

            // When not yet bound the play intent is also used to bind, and the redraw is left to
            // onServiceConnected.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
                return;
            }

            // Ensure that the track is highlighted in the view
            refreshPlaybackUi();
        }
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        switch (view.getId()) {
            case R.id.play:
                // Play hands the playlist to the service and resumes at the playlist's current
                // index, or 0 without a playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;

                    intent.putExtra("com.miletia.peacocksounds.peacockcall.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.miletia.peacocksounds.peacockcall.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    Analytics.logEvent("Audio", "Play", "Audio436875");
                }
                break;

            case R.id.pause:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.prev:
                // While this playlist plays, previous and next go to the service; otherwise only
                // the playlist's current index moves and the list is redrawn, without starting
                // playback.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.moveToPrevious();

                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case R.id.next:
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceType.MANUAL);

                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case R.id.indicator_shuffle: {
                // The shuffle button toggles between sequential and shuffle and shows a toast with
                // the new mode.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            break;

            case R.id.indicator_repeat: {
                // The repeat button cycles off, one track, all tracks and back to off; any other
                // mode is left unchanged.
                Playlist.RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
            break;

            default:
                break;
        }
    }

    private void showTimeDisplay() {
        // Cancelling the blink and forcing the view visible keeps the time from staying hidden on
        // a blink's off phase; before the view is looked up nothing happens.
        if (blinkTask != null && currentTimeView != null) {
            blinkTask.cancel();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean isCellularAvailable() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing telephony service counts as available; only a phone type of none returns
        // false.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private String getRingtoneTypeName(int ringtoneType) {

        int nameResId;
        // Only the three RingtoneManager types have names; any other value throws
        // IllegalArgumentException.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM: nameResId = R.string.alarm_sound; break;
            case RingtoneManager.TYPE_NOTIFICATION: nameResId = R.string.notification_sound; break;
            case RingtoneManager.TYPE_RINGTONE: nameResId = R.string.ringtone; break;
            default: throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(nameResId);
    }

    /**
     * Builds the share text. For example, title "T", artist "A", album "B", no year and uri "u"
     * give "T (A, B) u", which is then placed in the listening_to string. With neither a title nor
     * a uri the text is empty.
     */
    private String buildListeningToText(AudioItem audioItem) {

        String trackText = "";

        // A non-empty title starts the text; artist, album and year follow in brackets when any
        // exists.
        if (audioItem != null && audioItem.title != null && audioItem.title.length() > 0) {

            final String title = audioItem.title;
            final String artist = audioItem.artist;
            final String album = audioItem.album;
            final String year = audioItem.year;

            final boolean hasArtist = artist != null && artist.length() > 0;
            final boolean hasAlbum = album != null && album.length() > 0;
            final boolean hasYear = year != null && year.length() > 0;

            trackText = title;

            // Missing parts are skipped with their commas, for example only year "2001" gives "T
            // (2001)" and artist "A" with year "2001" gives "T (A, 2001)".
            if (hasArtist || hasAlbum || hasYear) {
                trackText += " (";

                if (hasArtist) {
                    trackText += artist;
                    if (hasAlbum) {
                        trackText += ", " + album;
                    }

                    if (hasYear) {
                        trackText += ", " + year;
                    }
                }
                else if (hasAlbum) {
                    trackText += album;
                    if (hasYear) {
                        trackText += ", " + year;
                    }
                }
                else if (hasYear) {
                    trackText += year;
                }

                trackText += ")";
            }

            // The uri follows the title after a space when the item has one.
            if (audioItem.hasUri()) {
                if (trackText.length() > 0) {
                    trackText += " ";
                }
                trackText += audioItem.uri;
            }
        }
        else {
            // Without a title only the uri is used. A null item, or one with no uri, yields an
            // empty string, and the callers fall back to the accent label.
            String uri = audioItem != null ? audioItem.uri : null;
            if (uri != null && uri.length() > 0) {
                trackText = audioItem.uri;
            }
        }

        // The text is placed in the listening_to string; an empty text returns empty so the caller
        // can choose its own fallback.
        return trackText.length() > 0 ? getString(R.string.listening_to, trackText) : "";
    }

    void showTrackInfo(final AudioItem audioItem, final LoadResult loadResult) {
        // The pending fields are cleared at once so that a later cancel of the wait dialog does
        // not cancel a finished loader.
        pendingTrackTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            // The work is posted because loader callbacks call this method, and dialogs have to be
            // changed on the UI thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_WAIT_TRACK_INFO);

                    String nl = System.getProperty("line.separator");

                    // A result that is the shared empty instance, or null, shows only the title
                    // and clears the stream section.
                    if (loadResult != null && loadResult != LoadResult.empty()) {
                        trackInfoTitle = loadResult.getNotes().length() > 0 ? audioItem.title + nl + nl + loadResult.getNotes() : audioItem.title;

                        // A live result fills the stream section with online state, current and
                        // unique listeners, peak, maximum listeners and bitrate, one per line.
                        trackInfoShoutcast = getString(loadResult.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + nl + getString(R.string.metadata_current_listeners, loadResult.currentListeners, loadResult.uniqueListeners)
                                + nl + getString(R.string.metadata_peak_listeners, loadResult.peakListeners)
                                + nl + getString(R.string.metadata_max_listeners, loadResult.maxListeners)
                                + nl + getString(R.string.metadata_bitrate, loadResult.bitrate);
                    }
                    else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are always blank from this path, so onPrepareDialog
                    // hides those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = audioItem.description;

                    trackInfoScrollY = 0;
                    // The flag is set before showDialog so onPrepareDialog fills the view and the
                    // dialog can be restored after recreation.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    // The analytics label records whether this stream's uri is the last one that
                    // returned an unusable response.
                    String statusLabel = isNotLastBadHtml(audioItem.uri) ? "Valid 7.html" : "Invalid 7.html";
                    Analytics.logEventLabel("Audio", "Show Track Info", statusLabel);
                }
            });
        }
    }

    private boolean isNotLastBadHtml(String uri) {
        // A null uri counts as bad, so such items skip the network loader.
        return uri != null && !uri.equals(lastBadHtml);
    }
}
