/*
 * Drives the cache service through the screen's context menu against a local HTTP server, and also
 * checks AudioCacheMap directly. Each test builds a new AppHost, so the services and their static
 * maps start empty. start() opens the screen, swaps in a three-track remote playlist that points
 * at the server, and records the cache's error broadcasts. choose() hands a menu action to the
 * screen and then settles, so by the next line every queued service request and worker job has
 * run. The last four tests use AudioCacheMap on its own, without the screen.
 */
package com.miletia.peacocksounds.peacockcall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CacheTest
{
    /**
     * These are the menu group ids the screen's onContextItemSelected dispatches on; the item id
     * chosen with them is the playlist row.
     */
    private static final int GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int GROUP_DOWNLOAD = 12;
    private static final int GROUP_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_RESTART = 18;
    private static final int GROUP_REMOVE_FROM_CACHE = 19;
    /**
     * 204,800 bytes, sent as 25 chunks of 8 KiB; the download test checks that the cached file has
     * exactly this length.
     */
    private static final int TRACK_BYTES = 200 * 1024;

    private final AppHost host = new AppHost();
    private final Context context = host.app;
    private HttpServer server;
    private String base;
    private ActivityController<Audio436875> controller;
    private Audio436875 screen;
    /**
     * Error texts from the cache's ERROR broadcasts, in the order they arrive; the list fills only
     * after start() has registered its receiver.
     */
    private final List<String> cacheErrors = new ArrayList<>();

    @Before
    public void startServer() throws IOException {
        // External storage is reported as mounted for every test, before the screen starts.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 lets the system pick a free port, and a backlog of 0 takes the system default;
        // base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // A path ending in page.mp3 is answered as an HTML page with the same body size, which
            // the cache must refuse.
            boolean page = path.endsWith("page.mp3");
            exchange.getResponseHeaders().set("Content-Type", page ? "text/html; charset=utf-8" : "audio/mpeg");
            // The declared length matches the bytes written: 25 chunks of 8,192 bytes make
            // 204,800.
            exchange.sendResponseHeaders(200, TRACK_BYTES);
            try (OutputStream out = exchange.getResponseBody()) {
                byte[] chunk = new byte[8 * 1024];
                for (int sent = 0; sent < TRACK_BYTES; sent += chunk.length) {
                    out.write(chunk);
                    out.flush();
                    // slow.mp3 waits 40 ms after each chunk, so its body takes about 25 × 40 =
                    // 1,000 ms to send.
                    if (path.endsWith("slow.mp3")) {
                        Thread.sleep(40);
                    }
                }
            }
            catch (InterruptedException | IOException e) {
                // the client went away
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void stopServer() {
        // stop(0) closes the server without waiting for exchanges that are still writing.
        server.stop(0);
    }

    private void start() {
        // setup() creates, starts and resumes the screen; the settle after it lets the services
        // the screen binds and starts finish before the playlist is replaced.
        controller = Robolectric.buildActivity(Audio436875.class).setup();
        screen = controller.get();
        host.settle();
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio436875.class.getName(), "web");
        expander.audioFolder = "Audio436875/playlist_0";
        // Three REMOTE tracks on the local server: rows 0, 1 and 2 are track.mp3, page.mp3 and
        // slow.mp3, and the rows passed to choose() index this list.
        Audio436875_PlaylistManager.setCurrentPlaylist(expander.expand(
                new String[]{base + "track.mp3", base + "page.mp3", base + "slow.mp3"},
                new String[]{"Web Call", "Web Page", "Slow Call"}, new String[]{"", "", ""},
                new String[]{"REMOTE", "REMOTE", "REMOTE"}).build());
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(context);
        // LocalBroadcastManager only queues this broadcast; the screen receives it on the main
        // looper during the settle at the end.
        broadcasts.sendBroadcast(new Intent(
                "com.miletia.peacocksounds.peacockcall.Audio436875.PlaylistManager.broadcast.PLAYLIST_LOADED"));
        IntentFilter errors = new IntentFilter("com.miletia.peacocksounds.peacockcall.AudioCache.broadcast.ERROR");
        // An intent's categories must all appear in the filter, so adding the default category
        // lets error broadcasts that carry it match too.
        errors.addCategory(Intent.CATEGORY_DEFAULT);
        broadcasts.registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context c, Intent intent) {
                cacheErrors.add(intent.getStringExtra("com.miletia.peacocksounds.peacockcall.extra.FILE"));
            }
        }, errors);
        host.settle();
    }

    /** Chooses a context menu action of the screen for a row. */
    private void choose(int group, int row) {
        // The builder's item carries the group and, as its item id, the row; the title is only a
        // placeholder.
        screen.onContextItemSelected(new ContextMenuBuilder(context).add(group, row, 0, "action"));
        host.settle();
    }

    private AudioCacheService cache() {
        // AppHost keeps one instance per service class, so every call returns the same service the
        // screen uses.
        return host.service(AudioCacheService.class);
    }

    @Test
    public void downloadLandsInTheCacheAndTheMapIsSaved() throws IOException {
        start();
        // Row 0 is track.mp3, which is served whole as audio.
        choose(GROUP_DOWNLOAD, 0);

        String uri = base + "track.mp3";
        File file = new File(cache().getTargetPath(uri));
        assertEquals(new File(cache().getCachePath()), file.getParentFile());
        assertEquals(TRACK_BYTES, file.length());
        assertTrue(cache().isCachedFile(uri));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, cache().getCacheItem(uri).status);
        // Once the download is done, the service has left the foreground, and asking again for a
        // cached track must not bring it back.
        assertTrue(shadowOf(cache()).isForegroundStopped());
        choose(GROUP_DOWNLOAD, 0);
        assertTrue(shadowOf(cache()).isForegroundStopped());

        // A new map read from audio_cache.dat shows that the entry was written to disk and not
        // only held in memory.
        AudioCacheMap saved = new AudioCacheMap(10, null);
        saved.load(context, "audio_cache.dat", new CancelFlag());
        assertTrue(saved.isCachedFile(uri));
        assertEquals(file.getPath(), saved.getTargetPath(uri));
    }

    @Test
    public void theNextStartResetsADownloadWhoseFileIsGone() {
        start();
        String uri = base + "track.mp3";
        // Marks the track as downloaded, at a path where no file was ever written.
        cache().setItemStatus(uri, CacheItem.CacheStatus.DOWNLOADED);
        cache().cacheMap.setTargetPath(uri, new File(cache().getCachePath(), "gone.mp3").getPath());
        // Stopping and restarting the screen is enough for the missing file to be noticed and the
        // item reset to NONE.
        controller.stop().restart().start();
        host.settle();
        assertEquals(CacheItem.CacheStatus.NONE, cache().getCacheItem(uri).status);
    }

    @Test
    public void aPageInsteadOfAudioIsRefused() {
        start();
        // Row 1 is page.mp3, which the server sends as text/html.
        choose(GROUP_DOWNLOAD, 1);
        String uri = base + "page.mp3";
        assertEquals(CacheItem.CacheStatus.ERROR, cache().getCacheItem(uri).status);
        assertFalse(cache().isCachedFile(uri));
        // The first recorded error text names the content type the server sent.
        assertEquals("The server sent text/html instead of audio", cacheErrors.get(0));
        // No file is left at the path the download would have used.
        assertFalse(new File(cache().cacheMap.createTargetPath(uri)).exists());
    }

    @Test
    public void cancelStopsARunningDownload() {
        start();
        String uri = base + "slow.mp3";
        // This call does not settle, so the download request is still waiting for the worker and
        // the item reads QUEUED.
        screen.onContextItemSelected(new ContextMenuBuilder(context).add(GROUP_DOWNLOAD, 2, 0, "download"));
        assertEquals(CacheItem.CacheStatus.QUEUED, cache().getCacheItem(uri).status);
        // AppHost.settle delivers every waiting request before it runs the workers, so the cancel
        // is handed over together with the pending download.
        choose(GROUP_CANCEL_DOWNLOAD, 2);
        assertEquals(CacheItem.CacheStatus.CANCELLED, cache().getCacheItem(uri).status);
        // Neither the finished file nor its .part file remains.
        assertFalse(new File(cache().getTargetPath(uri)).exists());
        assertFalse(new File(cache().getTargetPath(uri) + ".part").exists());
    }

    @Test
    public void removeFromCacheDeletesTheFile() {
        start();
        choose(GROUP_DOWNLOAD, 0);
        String uri = base + "track.mp3";
        File file = new File(cache().getTargetPath(uri));
        assertTrue(file.exists());

        // Removing the cached copy deletes the file and puts the item back to READY rather than
        // NONE.
        choose(GROUP_REMOVE_FROM_CACHE, 0);
        assertFalse(file.exists());
        assertFalse(cache().isCachedFile(uri));
        assertEquals(CacheItem.CacheStatus.READY, cache().getCacheItem(uri).status);
    }

    @Test
    public void theScreensOwnCacheFileIsMergedAndDeleted() throws IOException {
        // The screen's own cache file is written before the screen starts, so that start() finds
        // it.
        AudioCacheMap own = new AudioCacheMap(10, null);
        own.setItemStatus("http://h/old.mp3", CacheItem.CacheStatus.CANCELLED);
        own.save(context, "Audio436875_cache.dat", new CancelFlag());

        start();
        assertEquals(CacheItem.CacheStatus.CANCELLED, cache().getCacheItem("http://h/old.mp3").status);
        // After merging, the service keeps using the shared file name, and the screen's file is
        // gone.
        assertEquals("audio_cache.dat", cache().currentFileName);
        assertFalse(context.getFileStreamPath("Audio436875_cache.dat").exists());
        assertTrue(AudioCacheService.wasNotFound(context, "Audio436875_cache.dat"));
    }

    @Test
    public void downloadAndPlayPlaysTheCachedCopy() {
        start();
        AudioService player = host.service(AudioService.class);
        // Download-and-play on row 0 ends with the player playing the cached file, not streaming
        // it.
        choose(GROUP_DOWNLOAD_AND_PLAY, 0);
        assertEquals(AudioService.PlaybackState.Playing, player.getPlaybackState());
        assertEquals("Web Call", player.getCurrentTrackTitle());
        assertFalse(player.isStreaming());

        choose(GROUP_PAUSE, 0);
        assertEquals(AudioService.PlaybackState.Paused, player.getPlaybackState());
        // Restart moves the position back to 0, and stop then ends playback.
        choose(GROUP_RESTART, 0);
        assertEquals(0, player.getPosition());
        choose(GROUP_STOP, 0);
        assertEquals(AudioService.PlaybackState.Stopped, player.getPlaybackState());
    }

    @Test
    public void aPlayerWithoutThePlaylistLoadsItBeforePlaying() {
        start();
        AudioService player = host.service(AudioService.class);
        // The selection is queued but not yet delivered, so clearing the player's playlist first
        // makes the player load it itself before it plays.
        screen.onContextItemSelected(new ContextMenuBuilder(context).add(GROUP_DOWNLOAD_AND_PLAY, 0, 0, "play"));
        player.setPlaylist(null);
        host.settle();
        assertEquals(AudioService.PlaybackState.Playing, player.getPlaybackState());
        assertEquals("Web Call", player.getCurrentTrackTitle());
        assertNotNull(player.getPlaylist());
    }

    @Test
    public void aCacheFileOtherThanTheCurrentOneCanBeLoadedAgain() throws IOException {
        start();
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setItemFlag("http://h/a.mp3", true);
        // A second cache file, which the LOAD_CACHE request registers under its own name.
        other.save(context, "other.dat", new CancelFlag());
        Intent load = new Intent("com.miletia.peacocksounds.peacockcall.AudioCache.action.LOAD_CACHE", null, context, AudioCacheService.class)
                .putExtra("com.miletia.peacocksounds.peacockcall.extra.FILENAME", "other.dat");
        context.startService(load);
        host.settle();

        // After the file changes, a second LOAD_CACHE for the same name must read it again, so b
        // appears in the registered map.
        other.setItemFlag("http://h/b.mp3", true);
        other.save(context, "other.dat", new CancelFlag());
        context.startService(load);
        host.settle();
        assertTrue(AudioCacheService.getRegisteredCache("other.dat").hasCacheItem("http://h/b.mp3"));
        assertEquals("audio_cache.dat", cache().currentFileName);
    }

    @Test
    public void mapKeepsItsCapacityAndDeletesTheFilesItDrops() throws IOException {
        List<String> removed = new ArrayList<>();
        // Capacity 2, and a listener that records each removal as "from res".
        AudioCacheMap map = new AudioCacheMap(2, (from, to, res) -> removed.add(from + " " + res));
        File file = new File(context.getCacheDir(), "a.mp3");
        assertTrue(file.createNewFile());
        map.setTargetPath("http://h/a.mp3", file.getPath());
        map.setItemFlag("http://h/a.mp3", true);
        map.setItemFlag("http://h/b.mp3", true);
        // The third item pushes out the first one, the only item with a file.
        map.setItemFlag("http://h/c.mp3", true);

        assertEquals(2, map.size());
        assertFalse(map.hasCacheItem("http://h/a.mp3"));
        // The removal report and the file deletion are checked only after settling.
        host.settle();
        // from is the dropped uri, and res reads true.
        assertEquals("http://h/a.mp3 true", removed.get(0));
        assertFalse(file.exists());
    }

    @Test
    public void mergeAddsOnlyTheItemsTheMapLacks() {
        AudioCacheMap mine = new AudioCacheMap(10, null);
        mine.setItemStatus("http://h/a.mp3", CacheItem.CacheStatus.DOWNLOADED);
        AudioCacheMap theirs = new AudioCacheMap(10, null);
        theirs.setItemStatus("http://h/a.mp3", CacheItem.CacheStatus.ERROR);
        theirs.setItemStatus("http://h/b.mp3", CacheItem.CacheStatus.QUEUED);

        // The merge keeps a's DOWNLOADED status over theirs' ERROR and adds only b.
        mine.merge(theirs);
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, mine.getStatus("http://h/a.mp3"));
        assertEquals(CacheItem.CacheStatus.QUEUED, mine.getStatus("http://h/b.mp3"));
    }

    @Test
    public void aCancelledLoadReadsNoItems() throws IOException {
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setItemFlag("http://h/a.mp3", true);
        map.save(context, "m.dat", new CancelFlag());

        CancelFlag token = new CancelFlag();
        // The flag is cancelled before the load starts, so nothing is read even though the file
        // holds one item.
        token.cancel();
        AudioCacheMap loaded = new AudioCacheMap(10, null);
        loaded.load(context, "m.dat", token);
        assertEquals(0, loaded.size());
    }
}
