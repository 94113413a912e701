package com.calsatia.songs.lasthits;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache's entries by key, the track's address. Each key's file lives in the cache
 * directory under a name derived from the key. The map is saved to a file in the app's files as
 * the number of entries, then per entry its key, status name, downloaded flag, file name,
 * temporary path and position (DataOutputStream).
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDeleteResult(String filename, String path, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    DeleteListener deleteListener;
    CacheListener.CacheStatusCallback statusCallback;
    /** Changed on the main thread while the cache sync and the saver read it on theirs. */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    public boolean hasEntry(String key) {
        return key != null && items.containsKey(key);
    }

    /** The key's entry itself, or an empty item when the key has none. */
    public CacheItem getItem(String key) {
        CacheItem item = (key != null) ? items.get(key) : null;
        return (item != null) ? item : CacheItem.empty();
    }

    public CacheItem.CacheItemStatus getStatus(String key) {
        return getItem(key).status;
    }

    /** The setters add an entry for a new key; statusCallback hears of each status that changes. */
    public void setStatus(String key, CacheItem.CacheItemStatus status) {
        CacheItem item = entry(key);
        if (item.status != status) {
            item.status = status;
            CacheListener.CacheStatusCallback callback = statusCallback;
            if (callback != null) {
                callback.onStatusChanged(key, status);
            }
        }
    }

    public void setMerged(String key, boolean merged) {
        entry(key).downloaded = merged;
    }

    public void setProgress(String key, int progress) {
        entry(key).progress = progress;
    }

    public boolean isCached(String key) {
        return getItem(key).downloaded;
    }

    /** Where the key's file is kept; "" for a key with no entry. */
    public String getPath(String key) {
        return hasEntry(key) ? new File(getCacheDirectory(), getItem(key).fileName).getPath() : "";
    }

    /** Where a download of the key writes before the file is moved to getPath. */
    public String getTempPath(String key) {
        return FileDownloader.tempPathOf(getPath(key));
    }

    public void setTempPath(String key, String path) {
        entry(key).tempPath = path;
    }

    /**
     * The app's own folder on external storage (where getExternalFilesDir puts it); the map has
     * no Context to ask.
     */
    public String getCacheDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.calsatia.songs.lasthits/files/audio_cache").getPath();
    }

    /** Takes in the other map's entries; where both have a key, the other's entry is kept. */
    public void mergeFrom(AudioCacheMap other) {
        items.putAll(other.items);
    }

    /** Adds the entries of the file; it stops early once cancelled. */
    public void load(Context context, String filename, Cancellable cancellable) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
        try {
            for (int count = in.readInt(); (count > 0) && !cancellable.isCancelled(); count--) {
                String key = in.readUTF();
                CacheItem item = new CacheItem();
                item.status = CacheItem.CacheItemStatus.valueOf(in.readUTF());
                item.downloaded = in.readBoolean();
                item.fileName = in.readUTF();
                item.tempPath = in.readUTF();
                item.progress = in.readInt();
                items.put(key, item);
            }
        } finally {
            in.close();
        }
    }

    /**
     * Writes the entries to a temporary file that then replaces the file, so a cancelled or failed
     * save leaves the last one. False when cancelled.
     */
    public boolean save(Context context, String filename, Cancellable cancellable) throws IOException {
        Map<String, CacheItem> snapshot = new HashMap<>(items);
        String tempName = filename + ".tmp";
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(tempName, Context.MODE_PRIVATE)));
        try {
            out.writeInt(snapshot.size());
            for (Map.Entry<String, CacheItem> entry : snapshot.entrySet()) {
                if (cancellable.isCancelled()) {
                    break;
                }
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.status.name());
                out.writeBoolean(item.downloaded);
                out.writeUTF(item.fileName);
                out.writeUTF(item.tempPath);
                out.writeInt(item.progress);
            }
        } finally {
            out.close();
        }
        File temp = context.getFileStreamPath(tempName);
        if (cancellable.isCancelled()) {
            temp.delete();
            return false;
        }
        if (!temp.renameTo(context.getFileStreamPath(filename))) {
            throw new IOException("Unable to replace " + filename);
        }
        return true;
    }

    private CacheItem entry(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            item.fileName = fileNameOf(key);
            items.put(key, item);
        }
        return item;
    }

    /**
     * A stable, safe name: the key's name-based UUID, with the extension of the address's last
     * segment, e.g. "http://h/song.mp3?x=1" gives "<uuid>.mp3".
     */
    private static String fileNameOf(String key) {
        String name = AudioItem.baseUri(key);
        name = name.substring(name.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        String extension = (dot > 0) ? name.substring(dot) : "";
        if (!extension.matches("\\.[A-Za-z0-9]{1,8}")) {
            extension = "";
        }
        return UUID.nameUUIDFromBytes(key.getBytes(Charset.forName("UTF-8"))) + extension;
    }
}
