/*
 * Holds the download cache's records as a ConcurrentHashMap from track key to CacheItem and keeps
 * them on disk by Java serialization. Reads fall back to a blank CacheItem for unknown keys. Every
 * setter goes through record, which creates the entry on first use, so setting a file name,
 * presence, status or position of a new key adds that key. setStatus also notifies statusListener.
 * Both listeners are transient, so a map returned by readFrom has them null.
 */
package com.brisalix.jlab.com;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The download cache's records, from track URL to CacheItem, and where their files are. It is
 * saved and loaded whole, as an app-private file; its listeners are not saved with it.
 */
public class AudioCacheMap implements Serializable {

    /**
     * Changing this value makes existing cache files fail to deserialize, which readFrom passes on
     * as an IOException.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Hears a file that the map deleted itself.
     */
    public interface DeleteListener {
        void callback(String key, String path, boolean success);
    }

    /**
     * A single shared instance without a delete listener; its records are shared by everyone who
     * uses it.
     */
    static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap(null);

    transient StatusListener statusListener;
    transient DeleteListener deleteListener;

    /**
     * ConcurrentHashMap allows no null keys, which is why lookups test the key first; record(null)
     * throws NullPointerException, so every setter needs a non-null key.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * The record of the key, or a blank record when there is none.
     */
    public CacheItem getItem(String key) {
        // Never returns null: getItem(null) and an unknown key both give CacheItem.blankItem().
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item : CacheItem.blankItem();
    }

    public boolean containsItem(String key) {
        return key != null && items.containsKey(key);
    }

    /**
     * True while the key's file is marked present.
     */
    public boolean isDownloaded(String key) {
        // A record that exists but is not pinned, for example one that was only given a status,
        // counts as not downloaded.
        return containsItem(key) && items.get(key).pinned;
    }

    public CacheItem.CacheState getStatus(String key) {
        // Unknown keys report the state of a blank record.
        return getItem(key).state;
    }

    /**
     * The full path of the key's file. A name that is not a key is taken as the name of a file
     * in the cache's folder, as the screens pass the stored file names.
     */
    public String getFullPath(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        // An unknown key such as a.mp3 resolves to the AudioCache folder plus a.mp3. A null key,
        // or a known record with no fileName, yields the folder itself, because the name falls
        // back to an empty string.
        String name = item != null ? item.fileName : key;
        return new File(getRelativePath(), name != null ? name : "").getAbsolutePath();
    }

    /**
     * The folder of the downloaded files, on external storage.
     */
    public String getRelativePath() {
        // Computed on every call from Environment rather than stored, so the folder is not part of
        // the serialized map.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC),
                "AudioCache").getAbsolutePath();
    }

    /**
     * A file name for the key's download: the name of the URL's last part, after a code of the
     * whole URL that keeps tracks of the same name apart.
     */
    public String generateFileName(String key) {
        String name = key.substring(key.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return Integer.toHexString(key.hashCode()) + "_" + name;
    }

    public void setToFile(String key, String fileName) {
        // Stores only the name; getFullPath joins it with the cache folder.
        record(key).fileName = fileName;
    }

    public void updatePresence(String key, boolean present) {
        record(key).pinned = present;
    }

    /**
     * Sets the key's status and tells the status listener.
     */
    public void setStatus(String key, CacheItem.CacheState status) {
        // The listener is read once into a local, so a concurrent change to the field cannot null
        // it between the check and the call.
        record(key).state = status;
        StatusListener listener = statusListener;
        if (listener != null) {
            listener.callback(key, status);
        }
    }

    /**
     * Keeps a playback position for the key's track.
     */
    public void updateProgress(String key, int position) {
        record(key).position = position;
    }

    /**
     * Copies the records of the other map into this one; where both have a key, the other's wins.
     */
    public void copyIntoCache(AudioCacheMap other) {
        // Only references are copied, so the same CacheItem objects then sit in both maps; keys
        // found only in this map stay.
        items.putAll(other.items);
    }

    /**
     * Reads a map saved by writeTo from the app-private file; FileNotFoundException when there
     * is none.
     */
    static AudioCacheMap readFrom(Context context, String filename) throws IOException {
        // A missing file raises FileNotFoundException from openFileInput, which AudioCacheLoader
        // and AudioCacheUpdater handle apart from other IOExceptions.
        try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(filename))) {
            return (AudioCacheMap) in.readObject();
        } catch (ClassNotFoundException | ClassCastException e) {
            throw new IOException("not a cache: " + filename, e);
        }
    }

    void writeTo(Context context, String filename) throws IOException {
        // MODE_PRIVATE replaces any existing file of that name. writeObject needs every CacheItem
        // to be serializable; otherwise it throws NotSerializableException, which is an
        // IOException.
        try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE))) {
            out.writeObject(this);
        }
    }

    private CacheItem record(String key) {
        // Creates and stores an empty CacheItem the first time a key is written.
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }
}
