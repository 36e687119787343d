/*
 * IntentService that handles each load request in turn on its worker thread: it reads the binary
 * cache file through AudioCacheMap.read and answers by broadcast instead of a return value.
 * Receivers tell success from failure by the action, and the file by the FILENAME extra, which is
 * echoed even on error.
 */
package com.pelvemex.JWPOD;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads the cache map saved by AudioCacheSaver from the private file named in FILENAME and
 * broadcasts LOADED with it in AUDIO_CACHE. A file not written yet loads as an empty map; one that
 * cannot be read gives ERROR.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // openFileInput needs a name, so a missing or empty one is answered with the error
        // broadcast, which carries the name as received, possibly null.
        if (filename == null || filename.length() == 0) {
            broadcast(ACTION_ERROR_BROADCAST, filename, null);
            return;
        }
        AudioCacheMap map;
        // getFileStreamPath gives the path openFileInput would open, so a first run with no saved
        // file gets an empty map instead of an error.
        if (!getFileStreamPath(filename).exists()) {
            map = new AudioCacheMap();
        } else {
            DataInputStream in = null;
            try {
                in = new DataInputStream(new BufferedInputStream(openFileInput(filename)));
                // read throws IOException for a file without the format's first int, for an
                // unknown state name and for a truncated file; all of these end up in the error
                // broadcast.
                map = AudioCacheMap.read(in);
            } catch (IOException e) {
                e.printStackTrace();
                broadcast(ACTION_ERROR_BROADCAST, filename, null);
                return;
            } finally {
                // Closing the DataInputStream also closes the buffered and file streams under it.
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        // the map was read or the error reported
                    }
                }
            }
        }
        // The map goes out as a Parcelable extra, written by AudioCacheMap.writeToParcel and
        // rebuilt on the receiving side by its CREATOR.
        broadcast(ACTION_LOADED_BROADCAST, filename, map);
    }

    private void broadcast(String action, String filename, AudioCacheMap map) {
        Intent intent = new Intent();
        intent.setAction(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Error replies carry no AUDIO_CACHE extra, so receivers can only expect it on LOADED.
        if (map != null) {
            intent.putExtra(EXTRA_AUDIO_CACHE, map);
        }
        sendBroadcast(intent);
    }

    /**
     * The extra names have the same values as AudioCacheSaver's, so the same extra keys serve both
     * services.
     */
    public static final String EXTRA_FILENAME = "com.pelvemex.JWPOD.extra.FILENAME";
    public static final String EXTRA_AUDIO_CACHE = "com.pelvemex.JWPOD.extra.AUDIO_CACHE";
    public static final String ACTION_LOADED_BROADCAST = "com.pelvemex.JWPOD.AudioCacheLoader.broadcast.LOADED";
    public static final String ACTION_ERROR_BROADCAST = "com.pelvemex.JWPOD.AudioCacheLoader.broadcast.ERROR";
}
