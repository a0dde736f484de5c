/*
 * Plays the screen's built-in three-track playlist through AudioService by clicking its buttons,
 * rows and menu items, with AppHost running the services and moving the clock. Each track lasts
 * AppHost.TRACK_MILLIS, 2,000 ms, so the total time reads 0:02 and advancing 2,100 ms passes a
 * track's end. Rows 0, 1 and 2 are Peacock Call, Morning Call and Evening Call.
 */
package com.miletia.peacocksounds.peacockcall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest
{
    private final AppHost host = new AppHost();
    private Audio436875 screen;
    private AudioService service;

    private void start(Intent intent) {
        screen = Robolectric.buildActivity(Audio436875.class, intent).setup().get();
        host.settle();
        // The service is fetched after settling, once the screen has bound and started it.
        service = host.service(AudioService.class);
    }

    private void start() {
        start(new Intent(host.app, Audio436875.class));
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        host.settle();
    }

    private void playRow(int index) {
        TestScreens.tapRow(screen, index);
        host.settle();
    }

    @Test
    public void tappingARowPlaysItsTrack() {
        start();
        playRow(0);

        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals("Peacock Call", TestScreens.title(screen));
        // 2,000 ms formats as 0:02.
        assertEquals("0:02", TestScreens.text(screen, R.id.time_total));
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertTrue(TestScreens.row(screen, 0).isSelected());

        host.advance(1000);
        assertEquals("0:01", TestScreens.text(screen, R.id.time_current));
        int progress = ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress();
        // After 1,000 ms of play the bar reads from 1,000 to 1,099; the range allows for progress
        // just past the exact second.
        assertTrue(progress >= 1000 && progress < 1100);
    }

    @Test
    public void pauseBlinksTheTimeThenPlayResumesAndStopResets() {
        start();
        playRow(1);
        host.advance(1000);
        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
        View time = screen.findViewById(R.id.time_current);
        int before = time.getVisibility();
        host.advance(500);
        // Half a second into the pause, the current time's visibility has flipped, so it blinks.
        assertFalse(before == time.getVisibility());

        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals(View.VISIBLE, time.getVisibility());
        // Play resumes from where the pause left off, at about 1,000 ms.
        assertTrue(service.getPosition() >= 1000 && service.getPosition() < 1100);

        shadowOf(screen).clickMenuItem(R.id.stop);
        host.settle();
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        assertEquals("0:00", TestScreens.text(screen, R.id.time_current));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void previousAndNextMoveThePlayingTrack() {
        start();
        playRow(0);
        click(R.id.next);
        assertEquals("Morning Call", TestScreens.title(screen));
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        click(R.id.prev);
        // From row 0, the second previous wraps to the last row.
        click(R.id.prev);
        assertEquals("Evening Call", TestScreens.title(screen));
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        start();
        playRow(0);
        SeekBar bar = screen.findViewById(R.id.seekbar);
        // fromUser true marks a drag, so the screen seeks; 1,500 ms shows as 0:01 because whole
        // seconds are rounded down.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 1500, true);
        host.settle();
        assertTrue(service.getPosition() >= 1500 && service.getPosition() < 1600);
        assertEquals("0:01", TestScreens.text(screen, R.id.time_current));
    }

    @Test
    public void trackEndFollowsTheRepeatMode() {
        start();
        playRow(2);
        // Row 2 is the last track, and with the starting repeat mode playback stops at its end.
        host.advance(AppHost.TRACK_MILLIS + 100);
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());

        // Each click on the repeat indicator moves to the next mode, first ONE_TRACK and then
        // ALL_TRACKS.
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        playRow(2);
        host.advance(AppHost.TRACK_MILLIS + 100);
        assertEquals("Evening Call", service.getCurrentTrackTitle());
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());

        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        // With ALL_TRACKS, the end of the last track wraps to row 0.
        host.advance(AppHost.TRACK_MILLIS + 100);
        assertEquals("Peacock Call", service.getCurrentTrackTitle());
    }

    @Test
    public void shuffledPlaybackFollowsTheShuffleOrder() {
        start();
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        Playlist playlist = service.getPlaylist();
        // A fixed order replaces the random one: 0 follows 2, and 0 is last in the order, so
        // playback stops after it.
        playlist.shuffleOrder = Arrays.asList(1, 2, 0);
        playRow(2);
        host.advance(AppHost.TRACK_MILLIS + 100);
        assertEquals("Peacock Call", service.getCurrentTrackTitle());
        host.advance(AppHost.TRACK_MILLIS + 100);
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
    }

    @Test
    public void shareSendsTheListeningToText() {
        start();
        shadowOf(screen).clickMenuItem(R.id.share);
        // Before anything plays, the share text already names row 0's track.
        assertEquals("Listening to Peacock Call", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        playRow(1);
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // Once a track has played, the text also carries its file name.
        assertEquals("Listening to Morning Call peacock_morning.wav", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void autoPlayTrackExtraPlaysThatTrack() {
        // The AutoPlayTrack extra plays row 2 as soon as the screen starts.
        start(new Intent(host.app, Audio436875.class).putExtra("AutoPlayTrack", 2));
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals("Evening Call", TestScreens.title(screen));
    }

    @Test
    public void aMissingAssetReportsItsError() {
        start();
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio436875.class.getName(), "x");
        expander.audioFolder = "Audio436875/playlist_0";
        // A one-track playlist whose ASSET is not in the package; the PLAYLIST_LOADED broadcast
        // makes the screen show it during the settle below.
        Audio436875_PlaylistManager.setCurrentPlaylist(expander.expand(new String[]{"gone.wav"},
                new String[]{"Gone"}, new String[]{""}, new String[]{"ASSET"}).build());
        LocalBroadcastManager.getInstance(host.app).sendBroadcast(new Intent(
                "com.miletia.peacocksounds.peacockcall.Audio436875.PlaylistManager.broadcast.PLAYLIST_LOADED"));
        host.settle();

        playRow(0);
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        // The failed track leaves the player stopped, and the title shows the error.
        assertEquals("Unable to play Gone", TestScreens.title(screen));
    }
}
