package com.miletia.peacocksounds.peacockcall;

import android.content.Context;
import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The audio cache's items by key (the key of a track's uri), at most its capacity of them: adding
 * one more drops the item added first and deletes its file, which the removal listener is told
 * of. The downloaded files are in the cache folder; the map itself is saved to and loaded from a
 * private file of the app.
 */
final class AudioCacheMap implements CacheControl
{
    /** Told when an item's file has been deleted, or has failed to be, as the item left the map. */
    interface RemovalListener
    {
        void onRemoved(String from, String to, boolean res);
    }

    /** A map with room for nothing, standing for no cache. */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    private static final int FILE_VERSION = 1;

    volatile RemovalListener removalListener;
    volatile CacheControl.StatusListener statusListener;

    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();

    AudioCacheMap(int capacity, RemovalListener removalListener) {
        this.capacity = capacity;
        this.removalListener = removalListener;
    }

    /** The folder of the downloaded files: the app's cache folder on external storage. */
    String getCachePath() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/cache/audio").getPath();
    }

    /** The path a new download of key is saved to: a name made of the uri's hash and its last part. */
    String createTargetPath(String key) {
        String k = AudioItem.keyOf(key);
        String last = k.substring(k.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        String name = Integer.toHexString(k.toLowerCase(Locale.ROOT).hashCode()) + (last.length() > 0 ? "_" + last : "");
        return new File(getCachePath(), name).getPath();
    }

    synchronized void setTargetPath(String key, String path) {
        CacheItem item = itemFor(key);
        if (item != null) {
            item.targetPath = path != null ? path : "";
            item.fileName = new File(item.targetPath).getName();
        }
    }

    /**
     * The path of key's file; a key that is a bare file name stands for that file in the cache
     * folder. "" when there is none.
     */
    @Override
    public synchronized String getTargetPath(String key) {
        CacheItem item = items.get(AudioItem.keyOf(key));
        if (item != null && item.targetPath.length() > 0) {
            return item.targetPath;
        }
        if (key != null && key.length() > 0 && key.indexOf('/') < 0) {
            return new File(getCachePath(), key).getPath();
        }
        return "";
    }

    @Override
    public synchronized String getItemFileName(String key) {
        CacheItem item = items.get(AudioItem.keyOf(key));
        return item != null ? item.fileName : "";
    }

    @Override
    public synchronized boolean hasCacheItem(String key) {
        return items.containsKey(AudioItem.keyOf(key));
    }

    @Override
    public synchronized CacheItem getCacheItem(String key) {
        CacheItem item = items.get(AudioItem.keyOf(key));
        return item != null ? item : CacheItem.empty();
    }

    /** True when key's file is downloaded and flagged as in the cache. */
    @Override
    public synchronized boolean isCachedFile(String key) {
        CacheItem item = items.get(AudioItem.keyOf(key));
        return item != null && item.flag;
    }

    synchronized CacheItem.CacheStatus getStatus(String key) {
        CacheItem item = items.get(AudioItem.keyOf(key));
        return item != null ? item.status : CacheItem.CacheStatus.NONE;
    }

    @Override
    public synchronized void setItemFlag(String key, boolean flag) {
        CacheItem item = itemFor(key);
        if (item != null) {
            item.flag = flag;
        }
    }

    @Override
    public void setItemStatus(String key, CacheItem.CacheStatus status) {
        synchronized (this) {
            CacheItem item = itemFor(key);
            if (item == null) {
                return;
            }
            item.status = status;
        }
        CacheControl.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    @Override
    public synchronized void setItemProgress(String key, int progress) {
        CacheItem item = itemFor(key);
        if (item != null) {
            item.progress = progress;
        }
    }

    @Override
    public void updateItem(String key, int progress, CacheItem.CacheStatus status) {
        setItemProgress(key, progress);
        setItemStatus(key, status);
    }

    synchronized int size() {
        return items.size();
    }

    /** Adds the other map's items that this one doesn't have. */
    void merge(AudioCacheMap other) {
        List<CacheItem> theirs;
        synchronized (other) {
            theirs = new ArrayList<CacheItem>(other.items.values());
        }
        List<CacheItem> dropped = new ArrayList<CacheItem>();
        synchronized (this) {
            for (CacheItem item : theirs) {
                if (!items.containsKey(item.key)) {
                    put(item, dropped);
                }
            }
        }
        deleteFiles(dropped);
    }

    /** The item of key, made when the map has none; null for an empty key or a map with no room. */
    private CacheItem itemFor(String key) {
        String k = AudioItem.keyOf(key);
        if (k.length() == 0 || capacity <= 0) {
            return null;
        }
        CacheItem item = items.get(k);
        if (item == null) {
            item = new CacheItem(k);
            List<CacheItem> dropped = new ArrayList<CacheItem>();
            put(item, dropped);
            deleteFiles(dropped);
        }
        return item;
    }

    /** Puts an item, dropping the oldest ones past the capacity into dropped. */
    private void put(CacheItem item, List<CacheItem> dropped) {
        items.put(item.key, item);
        Iterator<Map.Entry<String, CacheItem>> it = items.entrySet().iterator();
        while (items.size() > capacity && it.hasNext()) {
            CacheItem old = it.next().getValue();
            if (old != item) {
                it.remove();
                dropped.add(old);
            }
        }
    }

    /** Deletes the files of dropped items with a FileDeleteTask; the removal listener hears of each. */
    private void deleteFiles(List<CacheItem> dropped) {
        for (final CacheItem old : dropped) {
            if (old.targetPath.length() > 0) {
                new FileDeleteTask(new FileDeleteTask.FileDeleteListener()
                {
                    @Override
                    public void onDeleted(boolean res) {
                        RemovalListener listener = removalListener;
                        if (listener != null) {
                            listener.onRemoved(old.key, old.targetPath, res);
                        }
                    }
                }).execute(old.targetPath);
            }
        }
    }

    /**
     * Replaces the items with those of a private file of the app. A cancelled load keeps what it
     * had read; the caller drops the map.
     *
     * @throws java.io.FileNotFoundException when there is no such file
     */
    void load(Context context, String fileName, CancelToken token) throws IOException {
        InputStream stream = context.openFileInput(fileName);
        DataInputStream in = new DataInputStream(stream);
        try {
            if (in.readInt() != FILE_VERSION) {
                throw new IOException("not an audio cache file: " + fileName);
            }
            int n = in.readInt();
            List<CacheItem> read = new ArrayList<CacheItem>();
            for (int i = 0; i < n && !token.isCancelled(); i++) {
                CacheItem item = new CacheItem(in.readUTF());
                item.targetPath = in.readUTF();
                item.fileName = in.readUTF();
                item.flag = in.readBoolean();
                item.pinned = in.readBoolean();
                item.status = CacheItem.CacheStatus.valueOf(in.readUTF());
                item.progress = in.readInt();
                read.add(item);
            }
            List<CacheItem> dropped = new ArrayList<CacheItem>();
            synchronized (this) {
                items.clear();
                for (CacheItem item : read) {
                    put(item, dropped);
                }
            }
        }
        catch (EOFException | IllegalArgumentException e) {
            throw new IOException("damaged audio cache file: " + fileName, e);
        }
        finally {
            in.close();
        }
    }

    /** Writes the items to a private file of the app; a cancelled save leaves the file as it was. */
    void save(Context context, String fileName, CancelToken token) throws IOException {
        List<CacheItem> all;
        synchronized (this) {
            all = new ArrayList<CacheItem>(items.values());
        }
        File file = context.getFileStreamPath(fileName);
        File part = new File(file.getPath() + ".part");
        OutputStream stream = new java.io.FileOutputStream(part);
        DataOutputStream out = new DataOutputStream(stream);
        try {
            out.writeInt(FILE_VERSION);
            out.writeInt(all.size());
            for (CacheItem item : all) {
                if (token.isCancelled()) {
                    break;
                }
                out.writeUTF(item.key);
                out.writeUTF(item.targetPath);
                out.writeUTF(item.fileName);
                out.writeBoolean(item.flag);
                out.writeBoolean(item.pinned);
                out.writeUTF(item.status.name());
                out.writeInt(item.progress);
            }
        }
        finally {
            out.close();
        }
        if (token.isCancelled()) {
            part.delete();
            return;
        }
        if (!part.renameTo(file)) {
            part.delete();
            throw new IOException("cannot write " + file);
        }
    }
}
