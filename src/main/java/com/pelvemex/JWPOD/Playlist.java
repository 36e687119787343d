/*
 * Holds one podcast's tracks and feed fields together with the player's position in them.
 * PlaylistExpander appends tracks from string arrays on a worker thread and builds a playlist, and
 * PlaylistFile saves and restores one in a private binary file. Both helpers keep a volatile
 * state, so a cancel from another thread is seen by the loop doing the work. A Playlist copies the
 * track list it is given, so later changes to the source do not alter it.
 */
package com.pelvemex.JWPOD;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;

/**
 * The tracks of one podcast with its feed fields. AudioService keeps state and the current index
 * of the playlist it plays.
 */
public class Playlist {
    public final String id;
    public final String name;
    /**
     * Holds its own copy of the tracks it was given; it is never null, and is empty when no tracks
     * were given.
     */
    public final ArrayList<AudioItem> playlist;
    public final String feedTitle;
    public final String feedDescription;
    public final String feedImage;
    public AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;
    /**
     * The podcast screen this playlist belongs to: its class name, and the id that the names of
     * its screens contain.
     */
    public final String activityClassName;
    public final String activityName;

    /**
     * setCurrentIndex keeps this either a valid index or -1, so getCurrentItem never indexes
     * outside the list.
     */
    private int currentIndex = -1;

    Playlist(String packageName, String id, String name, ArrayList<AudioItem> tracks,
             String feedTitle, String feedDescription, String feedImage) {
        // Nulls become empty strings, so matches can compare ids without a null check.
        this.id = id != null ? id : "";
        this.name = name != null ? name : "";
        this.playlist = tracks != null ? new ArrayList<AudioItem>(tracks) : new ArrayList<AudioItem>();
        this.feedTitle = feedTitle;
        this.feedDescription = feedDescription;
        this.feedImage = feedImage;
        // Both are derived from id: with package com.pelvemex.JWPOD and id Radio, the class name
        // is com.pelvemex.JWPOD.Radio.
        this.activityName = this.id;
        this.activityClassName = packageName + "." + this.id;
    }

    public Playlist(PlaylistFile file, Context context) {
        this(context.getPackageName(), file.id, file.name, file.tracks, file.feedTitle,
                file.feedDescription, file.feedImage);
    }

    public int size() {
        return playlist.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < playlist.size();
    }

    /**
     * Null outside the list.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? playlist.get(index) : null;
    }

    /**
     * The index of the track the player holds, -1 when none.
     */
    public int getCurrentIndex() {
        return currentIndex;
    }

    void setCurrentIndex(int index) {
        // Any index outside the list clears the position: with three tracks, 3 and -2 both leave
        // -1.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * The same playlist, though maybe another object: the same id and the same tracks in the same
     * order.
     */
    public boolean matches(Playlist other) {
        if (other == null) {
            return false;
        }
        if (other == this) {
            return true;
        }
        // The cheap checks come first: a different id or length decides the result without looking
        // at any track.
        if (!id.equals(other.id) || size() != other.size()) {
            return false;
        }
        for (int i = 0, len = size(); i < len; i++) {
            AudioItem a = playlist.get(i);
            AudioItem b = other.playlist.get(i);
            // Entries that are the same reference match, including two nulls; a null against a
            // track fails; otherwise AudioItem.matches decides.
            if (a != b && (a == null || !a.matches(b))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Builds a playlist from an existing track list and the tracks of string array resources.
     * The manager hands over the current playlist's fields, then calls addTracks and build on its
     * worker thread; cancel may come from the main thread at any time.
     */
    public static class PlaylistExpander {
        public enum ExpanderState {
            PENDING,
            RUNNING,
            FINISHED,
            FAILED,
            CANCELLED
        }

        /**
         * Volatile, so the worker's per-track isCancelled check sees a cancel made on the main
         * thread; every write to it goes through this object's lock.
         */
        public volatile ExpanderState state = ExpanderState.PENDING;
        public final String id;
        public final String name;
        /**
         * Holds the existing tracks before addTracks and the longer list after it; it may be null,
         * which build turns into an empty playlist.
         */
        public ArrayList<AudioItem> playlist;
        public String feedTitle;
        public String feedDescription;
        public String feedImage;

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * A finished or failed expander stays as it is.
         */
        public synchronized void cancel() {
            if (state == ExpanderState.PENDING || state == ExpanderState.RUNNING) {
                state = ExpanderState.CANCELLED;
            }
        }

        public boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }

        /**
         * Appends one track per file after the existing ones, with the title, description and
         * type of the same index (missing ones are left empty). The list handed over is copied,
         * not changed. Without files the expander fails.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
                                          String[] types) {
            // The state is checked and set under the lock, so a cancel cannot slip in between; the
            // slow loop then runs outside the lock, so cancel is never kept waiting.
            synchronized (this) {
                if (state != ExpanderState.PENDING && state != ExpanderState.RUNNING) {
                    return this;
                }
                state = files != null ? ExpanderState.RUNNING : ExpanderState.FAILED;
            }
            if (files == null) {
                return this;
            }
            // The work goes into a new list and playlist is replaced only at the end, so a cancel
            // midway leaves the old list untouched.
            ArrayList<AudioItem> tracks = new ArrayList<AudioItem>();
            if (playlist != null) {
                tracks.addAll(playlist);
            }
            for (int i = 0; i < files.length; i++) {
                if (isCancelled()) {
                    return this;
                }
                // Example: three files and two titles give a third track with a null title, and
                // null arrays give nulls throughout.
                tracks.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), at(types, i)));
            }
            playlist = tracks;
            return this;
        }

        private static String at(String[] values, int i) {
            return values != null && i < values.length ? values[i] : null;
        }

        /**
         * Null once cancelled or failed.
         */
        public synchronized Playlist build() {
            // A pending expander that never ran addTracks still builds, from the fields it was
            // given.
            if (state == ExpanderState.CANCELLED || state == ExpanderState.FAILED) {
                return null;
            }
            state = ExpanderState.FINISHED;
            // The package is cut from this class's name, so com.pelvemex.JWPOD.Playlist gives
            // com.pelvemex.JWPOD, which takes no Context.
            String packageName = Playlist.class.getName();
            packageName = packageName.substring(0, packageName.lastIndexOf('.'));
            return new Playlist(packageName, id, name, playlist, feedTitle, feedDescription, feedImage);
        }
    }

    /**
     * A playlist as stored in the app's private files. The format: the magic number, a version,
     * the timestamp, id, name, feed title, description and image, the track count, then per
     * track its uri, title, description, artist, album, date, type and duration. Strings are a
     * presence flag, a byte count and their UTF-8 bytes, so null and long texts come back as
     * they were.
     */
    public static class PlaylistFile {
        public enum FileState {
            IDLE,
            READING,
            WRITING,
            WRITTEN,
            FAILED,
            CANCELLED
        }

        /**
         * Written first and checked first by load, so a file of another kind is rejected before
         * anything else is read.
         */
        private static final int MAGIC = 0x4A57504C;
        /**
         * Files with a higher version than this are refused; lower versions are read with this
         * same layout.
         */
        private static final int VERSION = 1;
        private static final Charset UTF_8 = Charset.forName("UTF-8");

        /**
         * Volatile, so the read loop sees a cancel from another thread between tracks.
         */
        public volatile FileState state = FileState.IDLE;
        /**
         * When the playlist was taken for writing, in ms since the epoch; read back by load.
         */
        public long timestamp;
        String id = "";
        String name = "";
        String feedTitle;
        String feedDescription;
        String feedImage;
        ArrayList<AudioItem> tracks = new ArrayList<AudioItem>();

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            id = playlist.id;
            name = playlist.name;
            feedTitle = playlist.feedTitle;
            feedDescription = playlist.feedDescription;
            feedImage = playlist.feedImage;
            // Copies the track list, so changing the playlist afterwards does not change what is
            // written; the timestamp is the moment of the copy.
            tracks = new ArrayList<AudioItem>(playlist.playlist);
            timestamp = System.currentTimeMillis();
        }

        public boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        /**
         * Reads the named private file. FileNotFoundException when there is none, IOException
         * when it is not a playlist file or ends early. A cancel while reading leaves the fields
         * as they were.
         */
        public void load(Context context, String filename) throws IOException {
            state = FileState.READING;
            DataInputStream in = null;
            try {
                in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
                if (in.readInt() != MAGIC || in.readInt() > VERSION) {
                    throw new IOException("Not a playlist file: " + filename);
                }
                long time = in.readLong();
                String fileId = readString(in);
                String fileName = readString(in);
                String title = readString(in);
                String description = readString(in);
                String image = readString(in);
                // A negative count can only come from a damaged file, so it is refused rather than
                // read as zero tracks.
                int count = in.readInt();
                if (count < 0) {
                    throw new IOException("Bad track count in " + filename);
                }
                ArrayList<AudioItem> items = new ArrayList<AudioItem>();
                for (int i = 0; i < count; i++) {
                    // Returns without an exception and leaves the state CANCELLED, so the caller
                    // can only tell through isCancelled.
                    if (isCancelled()) {
                        return;
                    }
                    AudioItem item = new AudioItem();
                    item.uri = readString(in);
                    item.title = readString(in);
                    item.description = readString(in);
                    item.artist = readString(in);
                    item.album = readString(in);
                    item.date = readString(in);
                    item.type = readString(in);
                    item.duration = in.readInt();
                    items.add(item);
                }
                // All the fields change together only here, after the last track was read, so a
                // read that fails midway never leaves half a playlist.
                timestamp = time;
                id = fileId;
                name = fileName;
                feedTitle = title;
                feedDescription = description;
                feedImage = image;
                tracks = items;
                // Only a read still marked READING goes back to IDLE, so a cancel that came after
                // the last track keeps its CANCELLED state.
                if (state == FileState.READING) {
                    state = FileState.IDLE;
                }
            } catch (IOException e) {
                // Marks the failure, then rethrows so the caller gets the reason; the finally
                // block still closes the stream.
                state = FileState.FAILED;
                throw e;
            } finally {
                if (in != null) {
                    in.close();
                }
            }
        }

        /**
         * Writes the fields in exactly the order load reads them, so any change here must be made
         * there too. The stream is neither flushed nor closed here; that is left to the caller.
         */
        public void write(DataOutputStream out) throws IOException {
            out.writeInt(MAGIC);
            out.writeInt(VERSION);
            out.writeLong(timestamp);
            writeString(out, id);
            writeString(out, name);
            writeString(out, feedTitle);
            writeString(out, feedDescription);
            writeString(out, feedImage);
            // Example: two tracks write the count 2, then eight fields for each track: seven
            // strings and the duration int.
            out.writeInt(tracks.size());
            for (AudioItem item : tracks) {
                writeString(out, item.uri);
                writeString(out, item.title);
                writeString(out, item.description);
                writeString(out, item.artist);
                writeString(out, item.album);
                writeString(out, item.date);
                writeString(out, item.type);
                out.writeInt(item.duration);
            }
        }

        private static void writeString(DataOutputStream out, String s) throws IOException {
            // The length is counted in UTF-8 bytes, not characters: "é" is written as flag true,
            // length 2, then its two bytes, and null is just flag false.
            out.writeBoolean(s != null);
            if (s != null) {
                byte[] bytes = s.getBytes(UTF_8);
                out.writeInt(bytes.length);
                out.write(bytes);
            }
        }

        private static String readString(DataInputStream in) throws IOException {
            if (!in.readBoolean()) {
                return null;
            }
            int length = in.readInt();
            // A negative length would make new byte[] throw a runtime exception; this check turns
            // it into an IOException, which load reports as FAILED.
            if (length < 0) {
                throw new IOException("Bad string length");
            }
            byte[] bytes = new byte[length];
            // readFully throws EOFException when the file ends before length bytes, which load
            // treats as a failure.
            in.readFully(bytes);
            return new String(bytes, UTF_8);
        }
    }
}
