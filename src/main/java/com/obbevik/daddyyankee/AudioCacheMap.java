package com.obbevik.daddyyankee;

import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The entries of an audio cache by key (a track's URI), at most size of them, and the folder that
 * holds their files. Past its size it drops its eldest entry and deletes that entry's file.
 */
class AudioCacheMap {
    /**
     * Told when the map has deleted the file of an entry it dropped.
     */
    interface DeleteListener {
        void onDelete(String key, String itemName, boolean result);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    volatile DeleteListener deleteListener;
    volatile AudioCacheListener.StatusListener statusListener;

    private String directory = new File(Environment.getExternalStorageDirectory(),
            "Android/data/com.obbevik.daddyyankee/cache/audio").getPath();
    private final Map<String, CacheItem> items;

    AudioCacheMap(final int size, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        items = new LinkedHashMap<String, CacheItem>() {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= size) {
                    return false;
                }
                if (eldest.getValue().downloaded) {
                    String path = getPath(eldest.getValue());
                    boolean result = new File(path).delete();
                    DeleteListener listener = AudioCacheMap.this.deleteListener;
                    if (listener != null) {
                        listener.onDelete(eldest.getKey(), path, result);
                    }
                }
                return true;
            }
        };
    }

    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private String getPath(CacheItem item) {
        return item.fileName.length() > 0 ? new File(directory, item.fileName).getPath() : "";
    }

    synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    synchronized CacheItem get(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    synchronized CacheItem.CacheStatus getStatus(String key) {
        return get(key).status;
    }

    void setStatus(String key, CacheItem.CacheStatus status) {
        CacheItem.CacheStatus oldStatus;
        synchronized (this) {
            CacheItem item = item(key);
            oldStatus = item.status;
            item.status = status;
        }
        AudioCacheListener.StatusListener listener = statusListener;
        if (listener != null && oldStatus != status) {
            listener.onStatusChanged(key, status);
        }
    }

    synchronized void setDownloaded(String key, boolean downloaded) {
        item(key).downloaded = downloaded;
    }

    synchronized boolean isDownloaded(String key) {
        return get(key).downloaded;
    }

    synchronized void setIndex(String key, int index) {
        item(key).index = index;
    }

    /**
     * A new entry starts with defaultStatus.
     */
    synchronized void setIndex(String key, int index, CacheItem.CacheStatus defaultStatus) {
        if (!items.containsKey(key)) {
            item(key).status = defaultStatus;
        }
        setIndex(key, index);
    }

    /**
     * A fresh name for the file of key, with the extension of the last part of key.
     */
    String generateFileName(String key) {
        String name = key.substring(key.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        return UUID.randomUUID() + (dot >= 0 ? name.substring(dot) : "");
    }

    synchronized void setFileName(String key, String fileName) {
        item(key).fileName = fileName;
    }

    synchronized String getFileName(String key) {
        return get(key).fileName;
    }

    /**
     * The folder plus the file name of key, or empty when key has no file name.
     */
    synchronized String getPath(String key) {
        return getPath(get(key));
    }

    synchronized String getDirectory() {
        return directory;
    }

    /**
     * Takes in the entries of other, which replace its own under the same keys.
     */
    void merge(AudioCacheMap other) {
        Map<String, CacheItem> entries;
        synchronized (other) {
            entries = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            items.putAll(entries);
        }
    }

    /**
     * Writes the folder and the entries; read takes them back.
     */
    synchronized void write(OutputStream stream) throws IOException {
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(stream));
        out.writeUTF(directory);
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.fileName);
            out.writeBoolean(item.downloaded);
            out.writeUTF(item.status.name());
            out.writeInt(item.index);
        }
        out.flush();
    }

    synchronized void read(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(stream));
        directory = in.readUTF();
        for (int count = in.readInt(); count > 0; count--) {
            CacheItem item = item(in.readUTF());
            item.fileName = in.readUTF();
            item.downloaded = in.readBoolean();
            item.status = CacheItem.CacheStatus.valueOf(in.readUTF());
            item.index = in.readInt();
        }
    }
}
