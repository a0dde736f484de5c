/*
 * Checks how the screen's playlist is saved to and loaded from Audio436875_playlist.json, rebuilt
 * from the built-in arrays when the file is stale or unreadable, refreshed, and restored across
 * restarts and rotation. Later tests call Playlist, PlaylistStore, PlaylistExpander and the
 * playlist manager service directly. Each test builds a new AppHost, so the current playlist and
 * the services start empty. start() opens the screen and settles, so its loading and saving have
 * run before the first check.
 */
package com.miletia.peacocksounds.peacockcall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
    /**
     * This is the file in the app's private storage where the screen saves its playlist.
     */
    private static final String FILE = "Audio436875_playlist.json";

    private final AppHost host = new AppHost();
    private final Context context = host.app;

    private ActivityController<Audio436875> start() {
        ActivityController<Audio436875> controller = Robolectric.buildActivity(Audio436875.class).setup();
        host.settle();
        return controller;
    }

    @Test
    public void playlistIsSavedOnStopAndLoadedOnTheNextStart() throws IOException {
        // The first start already leaves the file saved.
        ActivityController<Audio436875> first = start();
        assertTrue(context.getFileStreamPath(FILE).exists());
        // With nothing playing, next only moves the selection; here it leaves index 0, and pausing
        // and stopping the screen writes that index to the file.
        first.get().findViewById(R.id.next).performClick();
        host.settle();
        first.pause().stop();
        host.settle();
        first.destroy();

        Playlist.PlaylistStore saved = new Playlist.PlaylistStore();
        saved.load(context, FILE);
        assertEquals(0, saved.currentIndex);

        // A second screen reads the saved index and all three tracks back.
        Audio436875 second = start().get();
        assertEquals(0, TestScreens.playlist(second).getCurrentIndex());
        assertEquals(3, TestScreens.playlist(second).size());
    }

    @Test
    public void staleOrMalformedPlaylistIsExpandedFromTheArraysAndSaved() throws IOException {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio436875.class.getName(), "old");
        expander.audioFolder = "Audio436875/playlist_0";
        Playlist old = expander.expand(new String[]{"gone.wav"}, new String[]{"Gone"}, new String[]{""}, new String[]{"ASSET"}).build();
        // The timestamp is set 25 hours back, which is 90,000,000 ms, so the screen must rebuild
        // the list.
        old.timestamp = System.currentTimeMillis() - 25 * 3600 * 1000L;
        new Playlist.PlaylistStore(old).save(context, FILE);
        assertExpandedAndSaved();

        try (FileOutputStream out = context.openFileOutput(FILE, Context.MODE_PRIVATE)) {
            // Text that can't be read as a playlist must be handled the same way as a stale file.
            out.write("{ not a playlist".getBytes("UTF-8"));
        }
        assertExpandedAndSaved();
    }

    private void assertExpandedAndSaved() throws IOException {
        Audio436875 screen = start().get();
        Playlist playlist = TestScreens.playlist(screen);
        // The rebuilt list holds the three built-in titles, and the manager's status is SAVED.
        assertEquals(Arrays.asList("Peacock Call", "Morning Call", "Evening Call"), TestScreens.titles(playlist));
        assertEquals(PlaylistState.SAVED, Audio436875_PlaylistManager.readStatus(screen));
        Playlist.PlaylistStore saved = new Playlist.PlaylistStore();
        saved.load(context, FILE);
        // The rewritten file has a new timestamp from within the last minute.
        assertTrue(System.currentTimeMillis() - saved.timestamp < 60000);
    }

    @Test
    public void refreshShowsItsSpinnerWhileExpandingAndTracksStillPlay() {
        ActivityController<Audio436875> controller = start();
        Audio436875 screen = controller.get();
        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        MenuItem refresh = toolbar.getMenu().findItem(R.id.refresh);
        assertNotNull(refresh);

        shadowOf(screen).clickMenuItem(R.id.refresh);
        // While the refresh runs, its menu item shows an action view, the spinner, which is gone
        // once the refresh has settled.
        assertNotNull(refresh.getActionView());
        host.settle();
        assertNull(refresh.getActionView());

        // Tapping a row still plays after a refresh.
        TestScreens.tapRow(screen, 1);
        host.settle();
        assertEquals(AudioService.PlaybackState.Playing, host.service(AudioService.class).getPlaybackState());
        assertEquals("Morning Call", TestScreens.title(screen));

        // A refresh that ends after the screen has gone still reaches the player.
        shadowOf(screen).clickMenuItem(R.id.refresh);
        // The screen stops before the refresh is delivered, and after settling the player holds
        // the very playlist object the manager holds.
        controller.pause().stop();
        host.settle();
        assertSame(Audio436875_PlaylistManager.getCurrentPlaylist(), host.service(AudioService.class).getPlaylist());
    }

    @Test
    public void modesChosenOnTheScreenComeBackOnTheNextStart() {
        ActivityController<Audio436875> first = start();
        // Shuffle is toggled straight from its indicator, and its toast confirms it.
        first.get().findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        first.get().findViewById(R.id.indicator_repeat).performClick();
        // Repeat-all is chosen through the repeat_mode_all menu item after the indicator click.
        shadowOf(first.get()).clickMenuItem(R.id.repeat_mode_all);
        // The next start must read both modes back after this screen is destroyed.
        first.pause().stop().destroy();
        host.settle();

        Playlist playlist = TestScreens.playlist(start().get());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
    }

    @Test
    public void previousAndNextMoveTheSelectionWhenNotPlaying() {
        Audio436875 screen = start().get();
        Playlist playlist = TestScreens.playlist(screen);
        for (int id : new int[]{R.id.next, R.id.next}) {
            screen.findViewById(id).performClick();
            host.settle();
        }
        // Two nexts on the new screen leave row 1 selected.
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(TestScreens.row(screen, 1).isSelected());
        for (int id : new int[]{R.id.prev, R.id.prev}) {
            screen.findViewById(id).performClick();
            host.settle();
        }
        // Two previouses from row 1 go to 0 and then wrap to 2, while the player stays stopped.
        assertEquals(2, playlist.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Stopped, host.service(AudioService.class).getPlaybackState());
    }

    @Test
    public void goToCurrentTrackShowsItsToast() {
        Audio436875 screen = start().get();
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        // With nothing playing, going to the current track only shows a toast.
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rotationKeepsTheStatusTextAndTheRefreshFlags() {
        ActivityController<Audio436875> controller = start();
        TestScreens.tapRow(controller.get(), 2);
        host.settle();
        // recreate() rebuilds the screen as a rotation does, and the title and the refresh item
        // must survive it.
        controller.recreate();
        host.settle();
        Audio436875 screen = controller.get();
        assertEquals("Evening Call", TestScreens.title(screen));
        assertNotNull(((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh));
    }

    @Test
    public void storeKeepsTheWholePlaylist() throws IOException {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "name");
        expander.audioFolder = "folder";
        expander.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        expander.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        expander.currentIndex = 1;
        // Two items, one ASSET and one REMOTE, with shuffle, repeat-one and current index 1 all
        // set before expanding.
        Playlist playlist = expander.expand(new String[]{"a.wav", "http://h/b.mp3"}, new String[]{"A", "B"},
                new String[]{"da", "db"}, new String[]{"ASSET", "REMOTE"}).build();
        new Playlist.PlaylistStore(playlist).save(context, "p.json");

        Playlist.PlaylistStore store = new Playlist.PlaylistStore();
        store.load(context, "p.json");
        // A Playlist built from the loaded store must match the saved one in items, order, folder,
        // modes, index and timestamp.
        Playlist loaded = new Playlist(store, context);
        assertEquals(Playlist.PlaylistStore.PlaylistStoreState.DONE, store.state);
        assertEquals(playlist.items, loaded.items);
        assertEquals(playlist.shuffleOrder, loaded.shuffleOrder);
        assertEquals("folder", loaded.audioFolder);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, loaded.repeatMode);
        assertEquals(1, loaded.getCurrentIndex());
        assertEquals(playlist.timestamp, loaded.timestamp);
        assertTrue(loaded.isSamePlaylist(playlist));
    }

    @Test(expected = FileNotFoundException.class)
    public void loadingAMissingPlaylistIsFileNotFound() throws IOException {
        // A file that was never saved gives FileNotFoundException rather than an empty playlist.
        new Playlist.PlaylistStore().load(context, "none.json");
    }

    @Test
    public void cancelledStoreAndExpanderStop() throws IOException {
        new Playlist.PlaylistStore(new Playlist.PlaylistExpander("id", "n").build()).save(context, "p.json");
        Playlist.PlaylistStore store = new Playlist.PlaylistStore();
        // A store already marked CANCELLED reads no items, even from an existing file.
        store.state = Playlist.PlaylistStore.PlaylistStoreState.CANCELLED;
        store.load(context, "p.json");
        assertTrue(store.isCancelled());
        assertNull(store.items);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "n");
        // An expander cancelled before expand leaves its items null.
        expander.cancel();
        expander.expand(new String[]{"a"}, new String[]{"A"}, new String[]{""}, new String[]{"ASSET"});
        assertTrue(expander.isCancelled());
        assertNull(expander.items);
    }

    @Test
    public void managerReportsAStalePlaylistAndLoadsAFreshOne() throws IOException {
        Playlist playlist = new Playlist.PlaylistExpander("id", "n").build();
        // 2,000 ms old, which is older than the 1,000 ms max age passed below, so the manager
        // reports STALE.
        playlist.timestamp = System.currentTimeMillis() - 2000;
        new Playlist.PlaylistStore(playlist).save(context, "p.json");
        Audio436875_PlaylistManager manager = host.service(Audio436875_PlaylistManager.class);

        context.startService(Audio436875_PlaylistManager.createLoadIntent(context, "p.json")
                .putExtra("com.miletia.peacocksounds.peacockcall.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000L));
        host.settle();
        assertEquals(PlaylistState.STALE, Audio436875_PlaylistManager.readStatus(manager));

        // Without the max-age extra, the same file loads as FRESH and becomes the current
        // playlist.
        context.startService(Audio436875_PlaylistManager.createLoadIntent(context, "p.json"));
        host.settle();
        assertEquals(PlaylistState.FRESH, Audio436875_PlaylistManager.readStatus(manager));
        assertEquals("id", Audio436875_PlaylistManager.getCurrentPlaylist().playlistId);
    }

    @Test
    public void advanceFollowsRepeatAndShuffle() {
        Playlist playlist = new Playlist.PlaylistExpander("id", "n").expand(new String[]{"a", "b", "c"},
                new String[]{"A", "B", "C"}, new String[]{"", "", ""}, new String[]{"ASSET", "ASSET", "ASSET"}).build();
        playlist.setCurrentIndex(2);
        // At the last of three tracks with no repeat, an automatic advance returns false and stays
        // at index 2, while a manual one wraps to 0.
        assertFalse(playlist.advance(Playlist.AdvanceType.AUTOMATIC));
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(playlist.advance(Playlist.AdvanceType.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK keeps an automatic advance on the same index.
        assertTrue(playlist.advance(Playlist.AdvanceType.AUTOMATIC));
        assertEquals(0, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(2);
        // ALL_TRACKS wraps an automatic advance from 2 to 0.
        assertTrue(playlist.advance(Playlist.AdvanceType.AUTOMATIC));
        assertEquals(0, playlist.getCurrentIndex());

        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // The order 2, 0, 1 is followed: 2 goes to 0, then 1, then back to 2 as repeat-all wraps,
        // and previous from 2 returns to 1.
        playlist.shuffleOrder = Arrays.asList(2, 0, 1);
        playlist.setCurrentIndex(2);
        playlist.advance(Playlist.AdvanceType.AUTOMATIC);
        assertEquals(0, playlist.getCurrentIndex());
        playlist.advance(Playlist.AdvanceType.AUTOMATIC);
        assertEquals(1, playlist.getCurrentIndex());
        playlist.advance(Playlist.AdvanceType.AUTOMATIC);
        assertEquals(2, playlist.getCurrentIndex());
        playlist.moveToPrevious();
        assertEquals(1, playlist.getCurrentIndex());
    }
}
