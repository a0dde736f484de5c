/*
 * Drives the main screen's context menu for each row through Robolectric and checks its actions.
 * These cover which items are offered, the track info dialog for asset files and for a live stream
 * whose details come from a local HTTP server, and setting a track as ringtone, notification or
 * alarm sound when permissions are granted, denied or refused. Tests set up any shadows before
 * start() builds the screen. choose() opens a row's menu, selects an item by its title and settles
 * the host, and dialogText() reads a field from the newest dialog.
 */
package com.miletia.peacocksounds.peacockcall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest
{
    private final AppHost host = new AppHost();
    private Audio436875 screen;
    /**
     * Only streamServer sets server, and it is stopped after each test. pageRequests counts hits
     * on /7.html, so a test can show that the page was not fetched a second time.
     */
    private HttpServer server;
    private final AtomicInteger pageRequests = new AtomicInteger();

    @After
    public void stopServer() {
        // Tests that never start a server, or that stop theirs and clear the field, skip this
        // step.
        if (server != null) {
            server.stop(0);
        }
    }

    private void start() {
        screen = Robolectric.buildActivity(Audio436875.class).setup().get();
        host.settle();
    }

    /** A SHOUTcast server on this machine whose /7.html page is the given text. */
    private String streamServer(final String page) throws IOException {
        // Port 0 lets the system pick a free port. The returned stream URI uses that port, so it
        // shares its host and port with the /7.html page.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            pageRequests.incrementAndGet();
            // The body is encoded as ISO-8859-1, and its exact byte length is sent as the content
            // length before the body is written.
            byte[] body = page.getBytes("ISO-8859-1");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }

    /** Gives the screen a playlist of a live stream beside the first asset, as a reload would. */
    private void showLivePlaylist(String streamUri) {
        // The expander builds two entries from parallel arrays of file, title, description and
        // type, read at the same index. Entry 0 stays the asset, so the live stream is row 1 in
        // the tests that use this helper.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio436875.class.getName(), "live");
        expander.audioFolder = "Audio436875/playlist_0";
        Audio436875_PlaylistManager.setCurrentPlaylist(expander.expand(new String[]{"peacock_call.wav", streamUri},
                new String[]{"Peacock Call", "Peacock Radio"}, new String[]{"", "On air"}, new String[]{"ASSET", "LIVE"}).build());
        LocalBroadcastManager.getInstance(host.app).sendBroadcast(new Intent(
                "com.miletia.peacocksounds.peacockcall.Audio436875.PlaylistManager.broadcast.PLAYLIST_LOADED"));
        host.settle();
    }

    /**
     * The row's own view builds its context menu into a fresh ContextMenuBuilder, so the items are
     * exactly those the screen adds for that row.
     */
    private ContextMenuBuilder contextMenu(int row) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        TestScreens.row(screen, row).createContextMenu(menu);
        return menu;
    }

    private static List<String> titles(ContextMenuBuilder menu) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            titles.add(menu.getItem(i).getTitle().toString());
        }
        return titles;
    }

    /**
     * Selects the first item whose title matches exactly. A title that is missing fails the test
     * and lists the titles that were offered.
     */
    private void choose(int row, String title) {
        ContextMenuBuilder menu = contextMenu(row);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getTitle().toString().equals(title)) {
                screen.onContextItemSelected(item);
                host.settle();
                return;
            }
        }
        throw new AssertionError("no " + title + " in " + titles(menu));
    }

    /**
     * Gives null for a view that is not VISIBLE, so asserting null checks that the dialog hid that
     * field. An id that is not in the dialog throws instead.
     */
    private static String dialogText(int id) {
        View view = ShadowDialog.getLatestDialog().findViewById(id);
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    @Test
    public void contextMenuOffersTheRingtoneOnlyWithTelephony() {
        start();
        // Row 0 is expected to offer these five items in this order; with the phone type set to
        // NONE, the ringtone item should be absent.
        assertEquals(java.util.Arrays.asList("Track info", "Set as ringtone", "Set as notification sound",
                "Set as alarm sound", "Share"), titles(contextMenu(0)));

        TelephonyManager telephony = (TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertFalse(titles(contextMenu(0)).contains("Set as ringtone"));
    }

    @Test
    public void assetInfoShowsTitleDescriptionAndTags() throws IOException {
        // The shadow retriever answers only for a data source equal to the one the screen uses, so
        // this source is built from the asset's start offset. Artist and year are given, and album
        // is not.
        long offset = host.app.getAssets().openFd("Audio436875/playlist_0/peacock_morning.wav").getStartOffset();
        DataSource source = DataSource.toDataSource(new java.io.FileDescriptor(), offset, 0);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Pavo");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        start();
        choose(1, "Track info");

        // Title and description come from the playlist and artist and year from the tags, while
        // album, which has no tag, is expected to be hidden.
        assertEquals("Morning Call", dialogText(R.id.title_text));
        assertEquals("Pavo", dialogText(R.id.artist_text));
        assertNull(dialogText(R.id.album_text));
        assertEquals("2024", dialogText(R.id.year_text));
        assertEquals("A call at sunrise", dialogText(R.id.description_text));
    }

    @Test
    public void rotationKeepsTheTrackInfo() {
        org.robolectric.android.controller.ActivityController<Audio436875> controller =
                Robolectric.buildActivity(Audio436875.class).setup();
        screen = controller.get();
        host.settle();
        choose(1, "Track info");
        // recreate() builds a new activity instance, so finding these fields set on
        // controller.get() shows that the info state survived the rebuild.
        controller.recreate();
        host.settle();
        assertTrue(controller.get().showingTrackInfo);
        assertEquals("Morning Call", controller.get().trackInfoTitle);
        assertEquals("A call at sunrise", controller.get().trackInfoDescription);
    }

    @Test
    public void unreadableTagsShowWhatThePlaylistKnows() throws IOException {
        long offset = host.app.getAssets().openFd("Audio436875/playlist_0/peacock_call.wav").getStartOffset();
        // The retriever is made to throw for this asset. The dialog is then expected to fall back
        // to the playlist's title and description and to hide the artist.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(new java.io.FileDescriptor(), offset, 0),
                new IllegalArgumentException("no tags"));
        start();
        choose(0, "Track info");
        assertEquals("Peacock Call", dialogText(R.id.title_text));
        assertNull(dialogText(R.id.artist_text));
        assertEquals("A single call", dialogText(R.id.description_text));
    }

    @Test
    public void liveStreamInfoShowsTheServerStatistics() throws IOException {
        start();
        // The asserts tie 5 to listeners, 4 to unique listeners, 12 to peak, 128 to bitrate and
        // the last field to the song. The title is expected to start with the playlist title and
        // end with that song.
        showLivePlaylist(streamServer("<html><body>5,1,12,100,4,128,Dawn Chorus</body></html>"));
        choose(1, "Track info");

        assertTrue(dialogText(R.id.title_text).startsWith("Peacock Radio"));
        assertTrue(dialogText(R.id.title_text).endsWith("Dawn Chorus"));
        String statistics = dialogText(R.id.shoutcast_text);
        assertTrue(statistics, statistics.startsWith("Online"));
        assertTrue(statistics, statistics.contains("Listeners: 5 (4 unique)"));
        assertTrue(statistics, statistics.contains("Peak listeners: 12"));
        assertTrue(statistics, statistics.contains("Bitrate: 128 kbps"));
    }

    @Test
    public void invalidStatusPageIsToastedAndNotAskedAgain() throws IOException {
        start();
        showLivePlaylist(streamServer("<html><body>Not a status line</body></html>"));
        choose(1, "Track info");
        assertEquals("Unable to retrieve the track info", ShadowToast.getTextOfLatestToast());
        // The bad page is fetched once. The second choose must not fetch it again, and it shows
        // the plain playlist title with the statistics field hidden.
        assertEquals(1, pageRequests.get());

        choose(1, "Track info");
        assertEquals(1, pageRequests.get());
        assertEquals("Peacock Radio", dialogText(R.id.title_text));
        assertNull(dialogText(R.id.shoutcast_text));
    }

    @Test
    public void unreachableServerEndsTheWaitWithAToast() throws IOException {
        start();
        // The server starts only to get a port and is then stopped. The field is cleared so that
        // stopServer does not stop it a second time, which leaves the URI pointing at the stopped
        // server.
        String uri = streamServer("");
        server.stop(0);
        server = null;
        showLivePlaylist(uri);
        choose(1, "Track info");
        assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
        // After the failure, no dialog with id 3 is expected to remain.
        assertNull(shadowOf(screen).getDialogById(3));
    }

    /**
     * Mounts external storage, then grants or denies WRITE_EXTERNAL_STORAGE to the application.
     */
    private void allowStorage(boolean granted) {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        if (granted) {
            shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        else {
            shadowOf(host.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
    }

    /**
     * Sets the app op that decides whether this uid and package may write system settings.
     */
    private void writeSettings(int mode) {
        shadowOf((AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), mode);
    }

    @Test
    public void ringtoneIsCopiedAndSetAsTheDefault() throws IOException {
        allowStorage(false);
        writeSettings(AppOpsManager.MODE_ERRORED);
        start();
        // Storage is denied and settings writes are refused, so the positive button is expected to
        // open the manage-write-settings screen. After that, the op is allowed, the result is
        // delivered and request code 1 is answered as granted. This order lets the screen see the
        // settings permission by the time the result arrives.
        choose(2, "Set as ringtone");
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        screen.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        host.settle();

        android.net.Uri sound = RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE);
        assertNotNull(sound);
        // The default ringtone must point at a media row flagged IS_RINGTONE under Ringtones/, and
        // its stream must hold 64044 bytes. The available() check turns an empty stream into 0.
        try (android.database.Cursor row = host.app.getContentResolver().query(sound, null, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals(1, row.getInt(row.getColumnIndex(android.provider.MediaStore.Audio.Media.IS_RINGTONE)));
            assertEquals("Ringtones/", row.getString(row.getColumnIndex(android.provider.MediaStore.MediaColumns.RELATIVE_PATH)));
        }
        try (java.io.InputStream in = host.app.getContentResolver().openInputStream(sound)) {
            assertEquals(64044, in.available() > 0 ? in.readAllBytes().length : 0);
        }
    }

    @Test
    public void deniedPermissionSetsNothing() {
        allowStorage(false);
        start();
        choose(0, "Set as alarm sound");
        // Request code 3 is answered with a denial, and no alarm sound should be set afterwards.
        screen.onRequestPermissionsResult(3, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        host.settle();
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void liveStreamIsRefusedAsASound() {
        allowStorage(true);
        start();
        // Even with storage granted, the live row is expected to be refused with a toast naming
        // the sound type, and no notification sound should be set.
        showLivePlaylist("http://127.0.0.1:9/stream");
        choose(1, "Set as notification sound");
        assertEquals("A live stream can't be set as notification sound", ShadowToast.getTextOfLatestToast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION));
    }
}
