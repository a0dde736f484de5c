package com.miletia.peacocksounds.peacockcall;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays a playlist's tracks with MediaPlayer. Screens bind to it and hand it their playlist, then
 * send it the play, pause, stop, previous and next actions; it reports what it does as local
 * broadcasts.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
    enum PlaybackState
    {
        Preparing,
        Playing,
        Paused,
        Stopped
    }

    private static final String ACTION = "com.miletia.peacocksounds.peacockcall.audio.action.";
    private static final String BROADCAST = "com.miletia.peacocksounds.peacockcall.broadcast.";
    private static final String EXTRA = "com.miletia.peacocksounds.peacockcall.extra.";

    private static final long POSITION_INTERVAL_MILLIS = 1000;

    /** The audio cache the screens keep their downloaded tracks in. */
    private static final String CACHE_FILE_NAME = "audio_cache.dat";

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** The running service, for the playlist manager's notifications; main thread only. */
    private static AudioService instance;

    /** Added to the TRACK_INDEX of a PLAY request; 0 plays the index as the playlist has it. */
    int startIndex;

    private Playlist playlist;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    private AudioItem currentItem;
    private boolean streaming;

    /** A PLAY that waits for its playlist to be loaded again: its playlist id and track. */
    private boolean playRequested;
    private String requestedPlaylistId;
    private int requestedIndex;

    private LocalBroadcastManager broadcaster;

    private final Runnable positionTicker = new Runnable()
    {
        @Override
        public void run() {
            if (state == PlaybackState.Playing) {
                Intent intent = event("POSITION_CHANGED");
                intent.putExtra(EXTRA + "SEEK_POSITION", getPosition());
                broadcaster.sendBroadcast(intent);
                mainHandler.postDelayed(this, POSITION_INTERVAL_MILLIS);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        instance = this;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            onPlay(intent);
        }
        else if (getPauseAction().equals(action)) {
            pause();
        }
        else if (getStopAction().equals(action)) {
            stop();
        }
        else if (getPrevAction().equals(action)) {
            if (playlist != null && playlist.moveToPrevious()) {
                playOrSelect();
            }
        }
        else if (getNextAction().equals(action)) {
            if (playlist != null && playlist.advance(Playlist.AdvanceType.MANUAL)) {
                playOrSelect();
            }
        }
        return START_NOT_STICKY;
    }

    private void onPlay(Intent intent) {
        int index = startIndex + intent.getIntExtra(EXTRA + "TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
        String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");

        // A request for a playlist the service doesn't hold loads it first, then plays.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.playlistId))) {
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
            if (loadIntent != null) {
                playRequested = true;
                requestedPlaylistId = playlistId;
                requestedIndex = index;
                try {
                    loadIntent.send();
                }
                catch (PendingIntent.CanceledException e) {
                    playRequested = false;
                    broadcastError(getString(R.string.unable_to_play_track, intent.getStringExtra(EXTRA + "TITLE")));
                }
            }
            return;
        }
        if (playlist == null) {
            return;
        }

        // The paused track resumes; any other track starts from its beginning.
        if (state == PlaybackState.Paused && index == playlist.getCurrentIndex() && player != null) {
            player.start();
            setState(PlaybackState.Playing);
            return;
        }
        if (!playlist.isValidIndex(index)) {
            if (!playlist.advance(Playlist.AdvanceType.MANUAL)) {
                return;
            }
            index = playlist.getCurrentIndex();
        }
        play(index);
    }

    /**
     * After previous or next: a playing or paused player plays the newly selected track; a stopped
     * one only tells the screens that the selection moved.
     */
    private void playOrSelect() {
        if (state == PlaybackState.Stopped) {
            setState(PlaybackState.Stopped);
        }
        else {
            play(playlist.getCurrentIndex());
        }
    }

    /** Starts the playlist's track at index; it plays once the player is prepared. */
    private void play(int index) {
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        if (currentItem == null) {
            setState(PlaybackState.Stopped);
            return;
        }

        setState(PlaybackState.Preparing);
        broadcastNowPlaying(currentItem.title);
        broadcaster.sendBroadcast(event("TRACK_CHANGED"));

        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            AudioCacheMap cache = AudioCacheService.getRegisteredCache(CACHE_FILE_NAME);
            String cached = cache != null && cache.isCachedFile(currentItem.uri) ? cache.getTargetPath(currentItem.uri) : "";
            if (cached.length() > 0 && new File(cached).exists()) {
                // A downloaded track plays from its copy in the cache.
                player.setDataSource(cached);
                streaming = false;
            }
            else if (currentItem.isAsset()) {
                AssetFileDescriptor descriptor = getAssets().openFd(currentItem.assetPath(playlist.audioFolder));
                try {
                    player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                }
                finally {
                    descriptor.close();
                }
                streaming = false;
            }
            else {
                player.setDataSource(currentItem.uri);
                streaming = true;
            }
            player.prepareAsync();
        }
        catch (IOException | RuntimeException e) {
            Log.w("AudioService", "cannot play " + currentItem.uri, e);
            fail();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (mp != player) {
            return;
        }
        if (playlist != null && playlist.position > 0 && playlist.position < mp.getDuration()) {
            mp.seekTo(playlist.position);
        }
        mp.start();
        setState(PlaybackState.Playing);
    }

    /** At a track's end the playlist's repeat and shuffle modes choose what plays next. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player) {
            return;
        }
        if (playlist != null && playlist.advance(Playlist.AdvanceType.AUTOMATIC)) {
            play(playlist.getCurrentIndex());
        }
        else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == player) {
            fail();
        }
        return true;
    }

    /** The current track can't be played: the player stops and says so. */
    private void fail() {
        String title = currentItem != null ? currentItem.title : "";
        releasePlayer();
        setState(PlaybackState.Stopped);
        broadcastError(getString(R.string.unable_to_play_track, title));
    }

    private void pause() {
        if (state == PlaybackState.Playing && player != null) {
            player.pause();
            if (playlist != null) {
                playlist.position = player.getCurrentPosition();
            }
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        if (playlist != null) {
            playlist.position = 0;
        }
        setState(PlaybackState.Stopped);
    }

    private void releasePlayer() {
        mainHandler.removeCallbacks(positionTicker);
        if (player != null) {
            player.release();
            player = null;
        }
        streaming = false;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        Intent intent = event("STATE_CHANGED");
        intent.putExtra(EXTRA + "STATE", newState.name());
        intent.putExtra(EXTRA + "PLAYER_TYPE", 0);
        broadcaster.sendBroadcast(intent);

        mainHandler.removeCallbacks(positionTicker);
        if (newState == PlaybackState.Playing) {
            mainHandler.postDelayed(positionTicker, POSITION_INTERVAL_MILLIS);
        }
    }

    private void broadcastNowPlaying(String text) {
        Intent intent = event("NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(EXTRA + "NOW_PLAYING_TEXT", text);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastError(String message) {
        Intent intent = event("ERROR");
        intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
        broadcaster.sendBroadcast(intent);
    }

    private static Intent event(String name) {
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    /**
     * The playlist manager has loaded a playlist (on its own thread). A play waiting for it starts
     * now; a service playing that playlist takes the new object in step.
     */
    static void onPlaylistLoaded(final Playlist loaded) {
        mainHandler.post(new Runnable()
        {
            @Override
            public void run() {
                if (instance != null) {
                    instance.takeReloaded(loaded);
                }
            }
        });
    }

    /** The playlist manager has expanded a playlist again from its source. */
    static void onPlaylistExpanded(Playlist expanded) {
        onPlaylistLoaded(expanded);
    }

    private void takeReloaded(Playlist reloaded) {
        if (reloaded == null) {
            return;
        }
        if (playRequested && reloaded.playlistId != null && reloaded.playlistId.equals(requestedPlaylistId)) {
            playRequested = false;
            setPlaylist(reloaded);
            play(reloaded.isValidIndex(requestedIndex) ? requestedIndex : 0);
            return;
        }
        if (playlist != null && playlist != reloaded && playlist.isSamePlaylist(reloaded)) {
            // Keep the current track selected in the new object, wherever it now stands.
            if (currentItem != null) {
                for (int i = 0; i < reloaded.size(); i++) {
                    if (AudioItem.isSameItem(currentItem, reloaded.getItem(i))) {
                        reloaded.currentIndex = i;
                        break;
                    }
                }
            }
            setPlaylist(reloaded);
        }
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            playlist.playerState = state;
        }
    }

    Playlist getPlaylist() {
        return playlist;
    }

    /** false drops a PLAY that waits for its playlist to be loaded. */
    void setPlayRequested(boolean requested) {
        playRequested = requested;
    }

    void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    PlaybackState getPlaybackState() {
        return state;
    }

    boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** True while an http(s) track is played from the network. */
    boolean isStreaming() {
        return streaming && state != PlaybackState.Stopped;
    }

    boolean hasCurrentTrack() {
        return currentItem != null && state != PlaybackState.Stopped;
    }

    AudioItem getCurrentItem() {
        return currentItem;
    }

    String getCurrentTrackTitle() {
        return currentItem != null && currentItem.title != null ? currentItem.title : "";
    }

    /** The position in the current track in ms, -1 when nothing is playing or paused. */
    int getPosition() {
        if (player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused)) {
            return player.getCurrentPosition();
        }
        return -1;
    }

    /** The current track's length in ms, -1 when it isn't known yet. */
    int getDuration() {
        if (player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused)) {
            return player.getDuration();
        }
        return -1;
    }

    void seekTo(int millis) {
        if (player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused)) {
            player.seekTo(millis);
            if (playlist != null) {
                playlist.position = millis;
            }
        }
    }

    String getPlayAction() {
        return ACTION + "PLAY";
    }

    String getPauseAction() {
        return ACTION + "PAUSE";
    }

    String getStopAction() {
        return ACTION + "STOP";
    }

    String getPrevAction() {
        return ACTION + "PREV";
    }

    String getNextAction() {
        return ACTION + "NEXT";
    }
}
