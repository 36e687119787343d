/*
 * Holds one CacheItem per episode uri and implements AudioCacheStore on top of it. Setters go
 * through obtain, which creates a missing entry; getters go through getItem, which answers an
 * unknown uri with a new empty item that is never stored. Status changes pass through
 * changeStatus, which calls the listener only when the value really changes. write and read are
 * the file format used by AudioCacheSaver and AudioCacheLoader, and writeToParcel and CREATOR
 * carry the same fields in the same order inside intents.
 */
package com.pelvemex.JWPOD;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import com.pelvemex.JWPOD.CacheItem.CacheState;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The cache entries by uri. A setter creates the entry of an uri it does not know yet. It travels
 * between the cache service and its saver and loader as a parcel; on disk it has a format of its
 * own (write / read).
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable {

    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /** First int of a saved cache file. */
    private static final int FILE_MAGIC = 0x4A574331;

    /**
     * LinkedHashMap keeps insertion order, so write and writeToParcel list entries in the order
     * their uris were first set, and read and CREATOR rebuild that order.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
    /**
     * Neither saved nor parcelled: a map rebuilt by read or CREATOR has no listener until
     * setStatusListener is called.
     */
    private StatusListener statusListener;

    public AudioCacheMap() {
    }

    /**
     * Every setter goes through here, so even a lone setProgress stores a new entry and makes
     * contains() true for that uri.
     */
    private CacheItem obtain(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = CacheItem.empty();
            items.put(fromUri, item);
        }
        return item;
    }

    private void changeStatus(String fromUri, CacheItem item, CacheState status) {
        // Setting the state an item already has is a no-op, so setting the same state twice
        // notifies the listener once.
        if (item.status != status) {
            item.status = status;
            if (statusListener != null) {
                statusListener.onStatusChanged(fromUri, status);
            }
        }
    }

    @Override
    public CacheItem getItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        // The empty item for an unknown uri is not stored, so reads never add entries and changes
        // made to the returned item are lost.
        return (item != null) ? item : CacheItem.empty();
    }

    /**
     * The app's own podcasts folder: on external storage while it is mounted, otherwise in the
     * internal files folder. Neither needs a permission.
     */
    @Override
    public String getCacheDirPath() {
        Context context = PodcastApp.getContext();
        File dir = null;
        // getExternalFilesDir can also return null, which falls back to the internal folder as
        // well.
        if (ConnectivityChecker.isExternalStorageAvailable()) {
            dir = context.getExternalFilesDir(Environment.DIRECTORY_PODCASTS);
        }
        if (dir == null) {
            // The internal folder reuses the DIRECTORY_PODCASTS name; new File does not create it.
            dir = new File(context.getFilesDir(), Environment.DIRECTORY_PODCASTS);
        }
        return dir.getAbsolutePath();
    }

    @Override
    public void setStatusListener(StatusListener listener) {
        statusListener = listener;
    }

    @Override
    public void setProgress(String fromUri, int progress) {
        // Only progress changes; the status stays and the listener is not called.
        obtain(fromUri).progress = progress;
    }

    @Override
    public void setItemStatus(String fromUri, int progress, CacheState status) {
        CacheItem item = obtain(fromUri);
        item.progress = progress;
        // Progress is stored before the status changes, so a listener that reads getProgress sees
        // the new value.
        changeStatus(fromUri, item, status);
    }

    @Override
    public void setStatus(String fromUri, CacheState status) {
        changeStatus(fromUri, obtain(fromUri), status);
    }

    @Override
    public void setFilePath(String fromUri, String filePath) {
        CacheItem item = obtain(fromUri);
        item.filePath = filePath;
        // The name comes from the path: "/x/Podcasts/ab12cd34_ep1.mp3" gives "ab12cd34_ep1.mp3",
        // which getFileName then returns instead of building one.
        item.fileName = new File(filePath).getName();
    }

    @Override
    public void setDownloaded(String fromUri, boolean downloaded) {
        obtain(fromUri).downloaded = downloaded;
    }

    @Override
    public boolean contains(String fromUri) {
        return items.containsKey(fromUri);
    }

    @Override
    public boolean isCached(String fromUri) {
        CacheItem item = items.get(fromUri);
        // Only the downloaded flag counts; an unknown uri, or an entry with just a file path, is
        // not cached.
        return item != null && item.downloaded;
    }

    @Override
    public int getProgress(String fromUri) {
        return getItem(fromUri).progress;
    }

    @Override
    public CacheState getStatus(String fromUri) {
        return getItem(fromUri).status;
    }

    @Override
    public String getFilePath(String fromUri) {
        return getItem(fromUri).filePath;
    }

    /**
     * The name the entry's file has, or for an uri without a file yet the name made from the uri:
     * a hash of the whole uri (so two uris ending in the same name differ) and its last segment.
     */
    @Override
    public String getFileName(String fromUri) {
        String name = getItem(fromUri).fileName;
        // fileName must not be null here; an empty name means no file has been set yet.
        if (name.length() > 0) {
            return name;
        }
        String last = Uri.parse(fromUri).getLastPathSegment();
        if (last == null) {
            last = "";
        }
        // %08x pads the 32-bit hash to eight hex digits, a negative hash printing as its unsigned
        // value; the segment comes back decoded, so "ep%201.mp3" is "ep 1.mp3" and ends as
        // "ep_1.mp3".
        return String.format(Locale.US, "%08x_", fromUri.hashCode())
                + last.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    @Override
    public String createPath(String fromUri) {
        // Only builds the path from the cache folder and getFileName; it is not stored as the
        // entry's file path.
        return new File(getCacheDirPath(), getFileName(fromUri)).getAbsolutePath();
    }

    /** Writes the entries in the saved-cache format that read() takes. */
    void write(DataOutputStream out) throws IOException {
        // read checks this int first, so a different file fails instead of being misread.
        out.writeInt(FILE_MAGIC);
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            // writeUTF throws NullPointerException on null and UTFDataFormatException (an
            // IOException) on strings over 65535 encoded bytes, so uri, filePath and fileName must
            // be non-null and within that size.
            out.writeUTF(entry.getKey());
            out.writeUTF(item.filePath);
            out.writeUTF(item.fileName);
            out.writeInt(item.progress);
            // States are saved by enum name, so renaming a CacheState constant makes files saved
            // earlier fail in read.
            out.writeUTF(item.status.name());
            out.writeBoolean(item.downloaded);
        }
    }

    static AudioCacheMap read(DataInputStream in) throws IOException {
        // The magic int is checked first; a file that ends early fails later with an EOFException,
        // which is also an IOException.
        if (in.readInt() != FILE_MAGIC) {
            throw new IOException("Not a saved cache.");
        }
        AudioCacheMap map = new AudioCacheMap();
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            CacheItem item = CacheItem.empty();
            String uri = in.readUTF();
            item.filePath = in.readUTF();
            item.fileName = in.readUTF();
            item.progress = in.readInt();
            try {
                item.status = CacheState.valueOf(in.readUTF());
            } catch (IllegalArgumentException e) {
                // An unknown state name becomes an IOException so that the loader's single catch
                // reports it.
                throw new IOException("Unknown cache state.", e);
            }
            item.downloaded = in.readBoolean();
            // Entries go straight into items, bypassing obtain and the listener.
            map.items.put(uri, item);
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Same fields in the same order as write, read back by CREATOR below; the two sides must
        // change together.
        dest.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            dest.writeString(entry.getKey());
            dest.writeString(item.filePath);
            dest.writeString(item.fileName);
            dest.writeInt(item.progress);
            dest.writeString(item.status.name());
            // The flag is stored as an int 1 or 0; CREATOR reads any non-zero value as true.
            dest.writeInt(item.downloaded ? 1 : 0);
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel source) {
            AudioCacheMap map = new AudioCacheMap();
            int count = source.readInt();
            for (int i = 0; i < count; i++) {
                CacheItem item = CacheItem.empty();
                String uri = source.readString();
                item.filePath = source.readString();
                item.fileName = source.readString();
                item.progress = source.readInt();
                item.status = CacheState.valueOf(source.readString());
                item.downloaded = source.readInt() != 0;
                map.items.put(uri, item);
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
