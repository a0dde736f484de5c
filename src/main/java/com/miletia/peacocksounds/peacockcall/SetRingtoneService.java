/*
 * Handles one intent at a time on the IntentService worker thread. onHandleIntent unpacks the
 * item, the asset folder and the sound type, then calls setSound. Any IOException or
 * RuntimeException becomes an ERROR broadcast instead of RINGTONE_SET. The broadcast goes through
 * LocalBroadcastManager, so only receivers in this process hear it. setSound fills in the media
 * store values, opens the source, and writes it through copy. It sets the default only after a
 * media store entry exists.
 */
package com.miletia.peacocksounds.peacockcall;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the default ringtone, notification or alarm sound: copies it into the public
 * Ringtones, Notifications or Alarms folder, as that kind of sound in the media store (through
 * the media store from Android 10 on, as a file before), and makes it the default. It broadcasts
 * RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService
{
    /**
     * Extra keys and broadcast actions are this prefix plus a name, e.g. PREFIX + "AUDIO_ITEM";
     * senders and receivers must build the same strings.
     */
    private static final String PREFIX = "com.miletia.peacocksounds.peacockcall.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Nothing is broadcast for a null intent.
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // Without the extra, the track becomes the ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);

        String result = "RINGTONE_SET";
        try {
            setSound(item, folder, type);
        }
        catch (IOException | RuntimeException e) {
            Log.w("SetRingtoneService", "cannot set the sound", e);
            result = "ERROR";
        }
        Intent event = new Intent(PREFIX + result);
        event.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(event);
    }

    private void setSound(AudioItem item, String folder, int type) throws IOException {
        // A live stream has no finite file to copy, so it counts as no sound.
        if (item == null || !item.hasUri() || item.type.isLive()) {
            throw new IOException("no sound to set");
        }
        // The file name is the text after the last '/': "calls/peacock.mp3" gives "peacock.mp3";
        // with no '/', lastIndexOf is -1 and the whole uri is used.
        String name = item.uri.substring(item.uri.lastIndexOf('/') + 1);

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : name);
        // The ROOT locale keeps the lowercase match independent of the device language, so
        // "CALL.WAV" is a wav; any other extension is labelled audio/mpeg.
        values.put(MediaStore.MediaColumns.MIME_TYPE, name.toLowerCase(java.util.Locale.ROOT).endsWith(".wav") ? "audio/x-wav" : "audio/mpeg");
        // For the three known types exactly one flag is true; any other type sets none, while
        // directoryOf still picks Ringtones.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

        // The stream is opened before the try, so a failed open leaves nothing to close.
        InputStream in = item.isAsset()
                ? getAssets().open(item.assetPath(folder))
                : new URL(item.uri).openStream();
        Uri sound;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The media store makes the file in the folder and hands it out to be written.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directoryOf(type) + "/");
                // A pending entry stays hidden from other apps until IS_PENDING is set back to 0
                // once the bytes are written.
                values.put(MediaStore.MediaColumns.IS_PENDING, 1);
                sound = getContentResolver().insert(table, values);
                if (sound == null) {
                    throw new IOException("not added to the media store");
                }
                copy(in, getContentResolver().openOutputStream(sound));
                ContentValues done = new ContentValues();
                done.put(MediaStore.MediaColumns.IS_PENDING, 0);
                getContentResolver().update(sound, done, null, null);
            }
            else {
                File dir = Environment.getExternalStoragePublicDirectory(directoryOf(type));
                // The directory check comes first because mkdirs returns false for a folder that
                // already exists.
                if (!dir.isDirectory() && !dir.mkdirs()) {
                    throw new IOException("cannot create " + dir);
                }
                File target = new File(dir, name);
                copy(in, new FileOutputStream(target));
                // An earlier copy of the same file is replaced in the media store.
                values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
                // Removes any row already pointing at this path, so setting the same track again
                // leaves one entry, not two.
                getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{target.getAbsolutePath()});
                sound = getContentResolver().insert(table, values);
                if (sound == null) {
                    throw new IOException("not added to the media store");
                }
            }
        }
        finally {
            // The input is closed on both branches and on failure; copy closes the output itself.
            in.close();
        }
        // Reached only with a non-null sound uri, since both branches throw otherwise.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
    }

    /**
     * Closes out even when a read or write fails, but leaves in to the caller. The loop ends when
     * read returns -1 at end of stream.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        if (out == null) {
            throw new IOException("nothing to write to");
        }
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        }
        finally {
            out.close();
        }
    }

    /**
     * Maps the sound type to its public folder name; any type other than notification or alarm,
     * including TYPE_RINGTONE, gives Ringtones.
     */
    private static String directoryOf(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }
}
