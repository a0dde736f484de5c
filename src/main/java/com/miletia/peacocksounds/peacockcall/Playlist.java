package com.miletia.peacocksounds.peacockcall;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A screen's list of tracks with its play order and modes. The screen and the audio service may
 * share one object, so either side sees the other's index and order changes.
 */
final class Playlist extends PlaylistFields
{
    enum ShuffleMode
    {
        SEQUENTIAL,
        SHUFFLE
    }

    enum RepeatMode
    {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    /** How a playlist is refreshed: AUTOMATIC is expanded again from its source arrays. */
    enum ExpandMode
    {
        AUTOMATIC
    }

    /** MANUAL: the user asked for the next track; AUTOMATIC: the current track has ended. */
    enum AdvanceType
    {
        MANUAL,
        AUTOMATIC
    }

    /** Guards the saved files: a load or save holds it while it reads or writes. */
    private static final Object STORE_LOCK = new Object();

    private static final Random random = new Random();

    /**
     * A playlist that was loaded by the store.
     *
     * @param context the component that loaded it; the playlist keeps no reference to it
     */
    Playlist(PlaylistStore store, Context context) {
        copyFields(store);
        if (items == null) {
            items = new ArrayList<AudioItem>();
        }
        checkIndexAndOrder();
    }

    private Playlist(PlaylistExpander expander) {
        copyFields(expander);
        items = expander.items != null ? new ArrayList<AudioItem>(expander.items) : new ArrayList<AudioItem>();
        checkIndexAndOrder();
    }

    /** Drops an index the items don't have, and draws a new order where the old one doesn't fit. */
    private void checkIndexAndOrder() {
        if (!isValidIndex(currentIndex)) {
            currentIndex = -1;
            position = 0;
        }
        if (shuffleOrder == null || shuffleOrder.size() != size()) {
            reshuffle();
        }
    }

    /**
     * True when the screen keeps its playlist in a saved file, that is when a playlist manager
     * service for the screen ({@code <screen class>_PlaylistManager}) is declared in the app.
     */
    static boolean hasSaved(Context context) {
        try {
            context.getPackageManager().getServiceInfo(
                    new ComponentName(context, context.getClass().getName() + "_PlaylistManager"), 0);
            return true;
        }
        catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Waits for a load or save that is reading or writing a saved playlist to finish. */
    static void ensureLoaded() {
        synchronized (STORE_LOCK) {
            // nothing to do once the lock is free
        }
    }

    int size() {
        return items != null ? items.size() : 0;
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    boolean isItemValid(int index) {
        return isValidIndex(index) && items.get(index) != null;
    }

    AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    /** Selects a track; an index the playlist doesn't have is ignored. A new track starts at 0. */
    void setCurrentIndex(int index) {
        if (isValidIndex(index)) {
            if (index != currentIndex) {
                position = 0;
            }
            currentIndex = index;
        }
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** Two playlists are the same playlist when they have the same id, whatever their items. */
    boolean isSamePlaylist(Playlist other) {
        return other != null && playlistId != null && playlistId.equals(other.playlistId);
    }

    /** Draws a new random play order of all tracks. */
    void reshuffle() {
        List<Integer> order = new ArrayList<Integer>(size());
        for (int i = 0; i < size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order, random);
        shuffleOrder = order;
    }

    /** True in SHUFFLE mode, with an order of all tracks drawn where the order doesn't fit. */
    private boolean shuffled() {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return false;
        }
        if (shuffleOrder == null || shuffleOrder.size() != size()) {
            reshuffle();
        }
        return true;
    }

    /** The track index at a place in the play order. */
    private int indexAt(int place) {
        return shuffled() ? shuffleOrder.get(place) : place;
    }

    /** The place of a track index in the play order. */
    private int placeOf(int index) {
        return shuffled() ? shuffleOrder.indexOf(index) : index;
    }

    /**
     * Moves to the next track in play order. At a track's end (AUTOMATIC) repeat one stays on the
     * track, and past the last track only repeat all starts again from the first; the user's next
     * (MANUAL) always moves and wraps around.
     *
     * @return false when playback ends here, the index then stays
     */
    boolean advance(AdvanceType type) {
        int n = size();
        if (n == 0) {
            return false;
        }
        if (!isValidIndex(currentIndex)) {
            setCurrentIndex(indexAt(0));
            return true;
        }
        if (type == AdvanceType.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK) {
            position = 0;
            return true;
        }
        int place = placeOf(currentIndex) + 1;
        if (place >= n) {
            if (type == AdvanceType.AUTOMATIC && repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            place = 0;
        }
        currentIndex = indexAt(place);
        position = 0;
        return true;
    }

    /** Moves to the previous track in play order, from the first to the last. */
    boolean moveToPrevious() {
        int n = size();
        if (n == 0) {
            return false;
        }
        int place = isValidIndex(currentIndex) ? placeOf(currentIndex) - 1 : 0;
        if (place < 0) {
            place = n - 1;
        }
        currentIndex = indexAt(place);
        position = 0;
        return true;
    }

    /** Reads and writes a whole playlist as a JSON file in the app's private files folder. */
    static final class PlaylistStore extends PlaylistFields
    {
        enum PlaylistStoreState
        {
            IDLE,
            RUNNING,
            DONE,
            FAILED,
            CANCELLED
        }

        /** Set to CANCELLED from another thread to stop a running load. */
        volatile PlaylistStoreState state = PlaylistStoreState.IDLE;

        PlaylistStore() {
        }

        PlaylistStore(Playlist playlist) {
            copyFields(playlist);
            items = playlist.items != null ? new ArrayList<AudioItem>(playlist.items) : null;
            shuffleOrder = playlist.shuffleOrder != null ? new ArrayList<Integer>(playlist.shuffleOrder) : null;
        }

        boolean isCancelled() {
            return state == PlaylistStoreState.CANCELLED;
        }

        /**
         * Reads the file. A file that is not a saved playlist leaves the state FAILED; a cancel
         * leaves it CANCELLED.
         *
         * @throws java.io.FileNotFoundException when there is no such file
         */
        void load(Context context, String filename) throws IOException {
            synchronized (STORE_LOCK) {
                if (isCancelled()) {
                    return;
                }
                state = PlaylistStoreState.RUNNING;
                String text;
                try {
                    InputStream in = context.openFileInput(filename);
                    try {
                        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                        byte[] buffer = new byte[8192];
                        int n;
                        while ((n = in.read(buffer)) > 0 && !isCancelled()) {
                            bytes.write(buffer, 0, n);
                        }
                        text = bytes.toString("UTF-8");
                    }
                    finally {
                        in.close();
                    }
                }
                catch (IOException e) {
                    failUnlessCancelled();
                    throw e;
                }
                if (isCancelled()) {
                    return;
                }
                try {
                    readJson(new JSONObject(text));
                }
                catch (JSONException | IllegalArgumentException e) {
                    failUnlessCancelled();
                    return;
                }
                if (state == PlaylistStoreState.RUNNING) {
                    state = PlaylistStoreState.DONE;
                }
            }
        }

        private void failUnlessCancelled() {
            if (!isCancelled()) {
                state = PlaylistStoreState.FAILED;
            }
        }

        private void readJson(JSONObject json) throws JSONException {
            name = json.optString("name", null);
            playlistId = json.optString("playlistId", null);
            expandMode = ExpandMode.valueOf(json.getString("expandMode"));
            audioFolder = json.optString("audioFolder", null);
            shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            timestamp = json.getLong("timestamp");
            currentIndex = json.getInt("currentIndex");
            position = json.getInt("position");
            playerState = AudioService.PlaybackState.valueOf(json.getString("playerState"));

            JSONArray array = json.getJSONArray("items");
            items = new ArrayList<AudioItem>(array.length());
            for (int i = 0; i < array.length() && !isCancelled(); i++) {
                JSONObject o = array.getJSONObject(i);
                AudioItem.Builder b = new AudioItem.Builder();
                b.uri = o.optString("uri", null);
                b.title = o.optString("title", null);
                b.description = o.optString("description", null);
                b.artist = o.optString("artist", null);
                b.album = o.optString("album", null);
                b.year = o.optString("year", null);
                b.type = AudioItem.Type.valueOf(o.getString("type"));
                items.add(b.build());
            }

            JSONArray order = json.optJSONArray("shuffleOrder");
            shuffleOrder = null;
            if (order != null) {
                shuffleOrder = new ArrayList<Integer>(order.length());
                for (int i = 0; i < order.length(); i++) {
                    shuffleOrder.add(order.getInt(i));
                }
            }
        }

        /** Writes the playlist, replacing the file. */
        void save(Context context, String filename) throws IOException {
            synchronized (STORE_LOCK) {
                state = PlaylistStoreState.RUNNING;
                byte[] data;
                try {
                    data = toJson().toString().getBytes("UTF-8");
                }
                catch (JSONException e) {
                    state = PlaylistStoreState.FAILED;
                    throw new IOException(e);
                }
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(data);
                }
                finally {
                    out.close();
                }
                state = PlaylistStoreState.DONE;
            }
        }

        private JSONObject toJson() throws JSONException {
            JSONObject json = new JSONObject();
            json.put("name", name);
            json.put("playlistId", playlistId);
            json.put("expandMode", expandMode.name());
            json.put("audioFolder", audioFolder);
            json.put("shuffleMode", shuffleMode.name());
            json.put("repeatMode", repeatMode.name());
            json.put("timestamp", timestamp);
            json.put("currentIndex", currentIndex);
            json.put("position", position);
            json.put("playerState", playerState.name());

            JSONArray array = new JSONArray();
            if (items != null) {
                for (AudioItem item : items) {
                    JSONObject o = new JSONObject();
                    o.put("uri", item.uri);
                    o.put("title", item.title);
                    o.put("description", item.description);
                    o.put("artist", item.artist);
                    o.put("album", item.album);
                    o.put("year", item.year);
                    o.put("type", item.type.name());
                    array.put(o);
                }
            }
            json.put("items", array);

            if (shuffleOrder != null) {
                json.put("shuffleOrder", new JSONArray(shuffleOrder));
            }
            return json;
        }
    }

    /** Builds a playlist from the screen's four track arrays. */
    static final class PlaylistExpander extends PlaylistFields
    {
        enum PlaylistExpanderState
        {
            IDLE,
            LOADING,
            RUNNING,
            DONE,
            CANCELLED
        }

        /** Set to CANCELLED through cancel(), from any thread. */
        volatile PlaylistExpanderState state = PlaylistExpanderState.IDLE;

        /** An expander for a screen's playlist, named after the screen. */
        PlaylistExpander(Context context) {
            name = context.getClass().getSimpleName();
        }

        /** An expander that renews an existing playlist. */
        PlaylistExpander(String playlistId, String name) {
            this.playlistId = playlistId;
            this.name = name;
        }

        /**
         * Makes one item per entry of the four arrays. Arrays of different lengths give no items;
         * a type that is not an {@link AudioItem.Type} name throws IllegalArgumentException.
         */
        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            if (isCancelled()) {
                return this;
            }
            state = PlaylistExpanderState.RUNNING;
            items = null;
            if (files != null && titles != null && descriptions != null && types != null
                    && files.length == titles.length && files.length == descriptions.length && files.length == types.length) {
                items = new ArrayList<AudioItem>(files.length);
                for (int i = 0; i < files.length; i++) {
                    if (isCancelled()) {
                        return this;
                    }
                    AudioItem.Builder b = new AudioItem.Builder();
                    b.uri = files[i];
                    b.title = titles[i];
                    b.description = descriptions[i];
                    b.type = AudioItem.Type.valueOf(types[i]);
                    items.add(b.build());
                }
            }
            timestamp = System.currentTimeMillis();
            if (!isCancelled()) {
                state = PlaylistExpanderState.DONE;
            }
            return this;
        }

        void cancel() {
            state = PlaylistExpanderState.CANCELLED;
        }

        boolean isCancelled() {
            return state == PlaylistExpanderState.CANCELLED;
        }

        Playlist build() {
            return new Playlist(this);
        }
    }
}
