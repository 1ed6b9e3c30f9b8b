/*
 * Every read or write of items happens under the instance lock, while listener calls and file
 * deletion happen outside it. The setters create an entry on first use through item, so setting
 * path, persistent and status for a new URL in any order builds one entry. save and load write and
 * read the fields in the same order, and merge combines two maps of the same cache.
 */
package com.Galrovo.songs.safouanee;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache entries of one cache file, keyed by URL. It is written to and read from an app-private
 * file as an entry count followed by each entry's key, path, status, persistent flag and progress.
 */
public class AudioCacheMap
{
    /**
     * One shared instance: anything written into it through the setters is seen by every user of
     * EMPTY.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    public interface DeleteListener
    {
        void onDelete(String key, String path, boolean success);
    }

    private final Map < String, CacheItem > items = new HashMap<String, CacheItem>();
    /**
     * Not guarded by the lock; setStatus reads it once into a local, so a change in between cannot
     * null it between the check and the call.
     */
    CacheStatusListener.OnStatusChangeListener statusListener;
    DeleteListener deleteListener;

    public AudioCacheMap(DeleteListener deleteListener)
    {
        this.deleteListener = deleteListener;
    }

    public synchronized boolean isInCache(String key)
    {
        return items.containsKey(key);
    }

    /**
     * True when the URL was downloaded completely and its file is still there.
     */
    public synchronized boolean isAvailable(String key)
    {
        CacheItem item = items.get(key);
        // An entry that has a path is not available until setPersistent(key, true). An empty path
        // is rejected before the file system is touched.
        return (item != null && item.persistent && item.path.length() > 0 &&
            new File(item.path).exists());
    }

    public synchronized String getCachePath(String key)
    {
        CacheItem item = items.get(key);
        // An unknown key gives an empty path, never null.
        return (item != null ? item.path : "");
    }

    public synchronized CacheItem getCacheItem(String key)
    {
        CacheItem item = items.get(key);
        // An unknown key gives a new blank item (READY, empty path) that is not stored, so
        // changing it leaves the map as it was.
        return (item != null ? item : CacheItem.empty());
    }

    public String getCacheFolder()
    {
        // Under the application's cache directory; this does not create the folder.
        return new File(DeviceUtils.application().getCacheDir(), "audio").getAbsolutePath();
    }

    /**
     * The same URL always gives the same path: a hash of the URL followed by its file name.
     */
    public String createPath(String key)
    {
        // getLastPathSegment ignores the query and fragment, and is null for a URL without a path.
        String name = Uri.parse(key).getLastPathSegment();
        if (name == null) {
            name = "";
        }
        // For a URL ending in /a/My Song.mp3, the segment "My Song.mp3" becomes "My_Song.mp3",
        // prefixed with the hex of the key's hashCode and an underscore.
        name = Integer.toHexString(key.hashCode()) + "_" + name.replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getCacheFolder(), name).getAbsolutePath();
    }

    public synchronized void setPath(String key, String path)
    {
        item(key).path = path;
    }

    public void setStatus(String key, CacheItem.Status status)
    {
        boolean changed;
        // The compare and set happen under the lock, but the listener is called after leaving it;
        // it fires only on an actual change, so setting the same status twice notifies once.
        synchronized (this) {
            CacheItem item = item(key);
            changed = (item.status != status);
            item.status = status;
        }
        CacheStatusListener.OnStatusChangeListener listener = statusListener;
        if (changed && listener != null) {
            listener.onStatusChange(key, status);
        }
    }

    public synchronized void setPersistent(String key, boolean flag)
    {
        item(key).persistent = flag;
    }

    public synchronized void setProgress(String key, int bytes)
    {
        item(key).progress = bytes;
    }

    /**
     * Takes in the entries of other. For a key both maps hold, other's entry wins unless only this
     * map's file exists; when the two paths differ, the file of the losing entry is deleted and
     * the result reported to deleteListener.
     */
    public void merge(AudioCacheMap other)
    {
        // Iterates a snapshot of other, so other's lock is never held while this one is.
        for (Map.Entry < String, CacheItem > entry : other.copy().entrySet()) {
            String key = entry.getKey();
            CacheItem theirs = entry.getValue();
            CacheItem dropped = null;
            synchronized (this) {
                CacheItem ours = items.get(key);
                // When both sides have the same path, nothing is dropped and theirs replaces ours.
                if (ours != null && !ours.path.equals(theirs.path)) {
                    dropped = ours;
                    // Example: ours at /a exists and theirs at /b does not, so theirs is dropped
                    // and ours is kept; in every other case with differing paths, ours is dropped
                    // and replaced.
                    if (new File(ours.path).exists() && !new File(theirs.path).exists()) {
                        dropped = theirs;
                    }
                }
                // A key that only other holds is just added, since dropped stays null.
                if (dropped != theirs) {
                    items.put(key, theirs);
                }
            }
            // An empty path, or a file already gone, gives no delete and no callback.
            if (dropped != null && dropped.path.length() > 0) {
                File file = new File(dropped.path);
                if (file.exists()) {
                    boolean success = file.delete();
                    if (deleteListener != null) {
                        deleteListener.onDelete(key, dropped.path, success);
                    }
                }
            }
        }
    }

    void save(Context context, String filename) throws IOException
    {
        // A snapshot, so the lock is not held during file I/O.
        Map < String, CacheItem > entries = copy();
        // MODE_PRIVATE replaces any earlier file; a write that fails midway leaves a short file,
        // which load then rejects with an EOFException.
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
            context.openFileOutput(filename, Context.MODE_PRIVATE)));
        try {
            out.writeInt(entries.size());
            for (Map.Entry < String, CacheItem > entry : entries.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.path);
                // Status is stored by its enum name, so renaming or removing a constant makes
                // older files fail in valueOf.
                out.writeUTF(item.status.name());
                out.writeBoolean(item.persistent);
                out.writeInt(item.progress);
            }
        } finally {
            out.close();
        }
    }

    /**
     * Throws FileNotFoundException when the file does not exist.
     */
    static AudioCacheMap load(Context context, String filename) throws IOException
    {
        AudioCacheMap cache = new AudioCacheMap(null);
        DataInputStream in = new DataInputStream(new BufferedInputStream(
            context.openFileInput(filename)));
        try {
            // A count of zero or below yields an empty map.
            for (int count = in.readInt(); count > 0; --count) {
                CacheItem item = new CacheItem();
                String key = in.readUTF();
                item.path = in.readUTF();
                // An unknown name throws IllegalArgumentException, which is not an IOException.
                item.status = CacheItem.Status.valueOf(in.readUTF());
                item.persistent = in.readBoolean();
                item.progress = in.readInt();
                cache.items.put(key, item);
            }
        } finally {
            in.close();
        }
        return cache;
    }

    private synchronized Map < String, CacheItem > copy()
    {
        return new HashMap<String, CacheItem>(items);
    }

    /**
     * Callers must hold the lock; an unknown key gets a blank entry inserted.
     */
    private CacheItem item(String key)
    {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }
}
