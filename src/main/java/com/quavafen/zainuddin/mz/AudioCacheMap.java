package com.quavafen.zainuddin.mz;

import android.net.Uri;
import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The CacheItem of each remote audio URI (the key). It holds at most capacity entries: one more
 * drops the least recently used, whose downloaded file is deleted and reported to deleteCallback.
 * Downloaded files are kept in getCacheDirectory() under the item's fileName. The methods are
 * synchronized because the saver and updater write maps on their worker threads.
 */
class AudioCacheMap {

    interface FileDeleteCallback {
        void onFileDeleteResult(String key, String path, boolean success);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    FileDeleteCallback deleteCallback;
    /** Told of every setStatus. */
    CacheListener.StatusChangeListener statusListener;

    private final LinkedHashMap<String, CacheItem> items;

    AudioCacheMap(final int capacity, FileDeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= capacity) return false;
                deleteFile(eldest.getKey(), eldest.getValue());
                return true;
            }
        };
    }

    private void deleteFile(String key, CacheItem item) {
        if (item.fileName.length() > 0) {
            File file = new File(getCacheDirectory(), item.fileName);
            if (file.exists()) {
                boolean success = file.delete();
                if (deleteCallback != null)
                    deleteCallback.onFileDeleteResult(key, file.getPath(), success);
            }
        }
    }

    /** The item of key, added as an empty one when the map has none. */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = CacheItem.empty();
            items.put(key, item);
        }
        return item;
    }

    synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    synchronized CacheItem getCacheItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    synchronized CacheItem.CacheState getStatus(String key) {
        return getCacheItem(key).state;
    }

    synchronized void setStatus(String key, CacheItem.CacheState status) {
        item(key).state = status;
        if (statusListener != null)
            statusListener.onStatusChanged(key, status);
    }

    synchronized int getProgress(String key) {
        return getCacheItem(key).progress;
    }

    synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    synchronized void setProgressAndStatus(String key, int progress, CacheItem.CacheState status) {
        setProgress(key, progress);
        setStatus(key, status);
    }

    synchronized boolean isDownloaded(String key) {
        return getCacheItem(key).cached;
    }

    synchronized void setDownloaded(String key, boolean downloaded) {
        item(key).cached = downloaded;
    }

    /**
     * The path of the file of key; callers also pass a stored name (CacheItem.fileName) for the
     * path of that file. "" when the key has no file yet.
     */
    synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        String name = item != null ? item.fileName : key;
        return name.length() > 0 ? new File(getCacheDirectory(), name).getPath() : "";
    }

    /** Keeps the file of key; path is in the cache directory, so only its name is stored. */
    synchronized void setFilePath(String key, String path) {
        item(key).fileName = new File(path).getName();
    }

    /** A path in the cache directory for the file of uri, named by the URI and its extension. */
    String createFilePath(String uri) {
        String segment = Uri.parse(uri).getLastPathSegment();
        int dot = segment != null ? segment.lastIndexOf('.') : -1;
        String name = Integer.toHexString(uri.hashCode()) + (dot >= 0 ? segment.substring(dot) : "");
        return new File(getCacheDirectory(), name).getPath();
    }

    synchronized String getStoredName(String key) {
        return getCacheItem(key).fileName;
    }

    /** The app's own directory on the external storage, which needs no storage permission. */
    String getCacheDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.quavafen.zainuddin.mz/cache/audio").getPath();
    }

    /** Adds the entries of other; where both hold a key, the item of other is kept. */
    void merge(AudioCacheMap other) {
        List<Map.Entry<String, CacheItem>> entries;
        synchronized (other) {
            entries = new ArrayList<Map.Entry<String, CacheItem>>(other.items.entrySet());
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /** Writes the entries, least recently used first, as the cache files hold them. */
    synchronized void write(OutputStream out) throws IOException {
        DataOutputStream data = new DataOutputStream(out);
        data.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            data.writeUTF(entry.getKey());
            data.writeUTF(item.state.name());
            data.writeUTF(item.fileName);
            data.writeBoolean(item.cached);
            data.writeInt(item.progress);
        }
        data.flush();
    }

    /** Adds the entries written by write. */
    synchronized void read(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(in);
        for (int count = data.readInt(); count > 0; count--) {
            String key = data.readUTF();
            CacheItem item = CacheItem.empty();
            item.state = CacheItem.CacheState.valueOf(data.readUTF());
            item.fileName = data.readUTF();
            item.cached = data.readBoolean();
            item.progress = data.readInt();
            items.put(key, item);
        }
    }
}
