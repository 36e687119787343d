/*
 * IntentService for the save side of the cache file: each request is handled in turn on its worker
 * thread, with the map arriving as a parcel and written out through AudioCacheMap.write. The
 * result is a broadcast with the file name echoed, and AudioCacheLoader later reads the same
 * format back.
 */
package com.pelvemex.JWPOD;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the cache map of the AUDIO_CACHE extra to the app's private file named in FILENAME, then
 * broadcasts SAVED, or ERROR when it could not.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // getParcelableExtra rebuilds the map through AudioCacheMap.CREATOR; a missing extra gives
        // null and so the error reply.
        AudioCacheMap map = intent.getParcelableExtra(EXTRA_AUDIO_CACHE);
        if (filename == null || filename.length() == 0 || map == null) {
            broadcast(ACTION_ERROR_BROADCAST, filename);
            return;
        }
        DataOutputStream out = null;
        try {
            // MODE_PRIVATE replaces any earlier file of that name; the buffered stream holds the
            // data until it is flushed or closed.
            out = new DataOutputStream(new BufferedOutputStream(
                    openFileOutput(filename, Context.MODE_PRIVATE)));
            map.write(out);
            // Closing inside the try flushes the buffer, so a failure while writing the last bytes
            // is still caught as an error; setting out to null stops finally from closing a second
            // time.
            out.close();
            out = null;
        } catch (IOException e) {
            e.printStackTrace();
            broadcast(ACTION_ERROR_BROADCAST, filename);
            return;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    // already reported as an error
                }
            }
        }
        // SAVED is sent only after close has succeeded.
        broadcast(ACTION_SAVED_BROADCAST, filename);
    }

    private void broadcast(String action, String filename) {
        Intent intent = new Intent();
        intent.setAction(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(intent);
    }

    public static final String EXTRA_FILENAME = "com.pelvemex.JWPOD.extra.FILENAME";
    public static final String EXTRA_AUDIO_CACHE = "com.pelvemex.JWPOD.extra.AUDIO_CACHE";
    public static final String ACTION_SAVED_BROADCAST = "com.pelvemex.JWPOD.AudioCacheSaver.broadcast.SAVED";
    public static final String ACTION_ERROR_BROADCAST = "com.pelvemex.JWPOD.AudioCacheSaver.broadcast.ERROR";
}
