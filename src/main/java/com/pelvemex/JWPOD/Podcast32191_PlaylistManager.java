/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and keeps the resulting playlist in a static field that other code reads and sets through the
 * static accessors. Each request records its progress as a PlaylistStatus, both in a volatile
 * field and in private SharedPreferences, so other components can check it through readStatus and
 * the is-methods without binding to the service. Outcomes go out as broadcasts in the default
 * category: loaded, not loaded, expanded, saved, or an error that carries the status name and,
 * where known, the filename or playlist id. A CANCEL intent is acted on in onStartCommand on the
 * main thread instead of waiting in the queue, and it marks the file or expander in progress so
 * the worker reports a cancelled status.
 */
package com.pelvemex.JWPOD;

import static com.pelvemex.JWPOD.PlaylistStatus.*;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.text.format.DateUtils;

import com.pelvemex.JWPOD.Playlist.PlaylistExpander;
import com.pelvemex.JWPOD.Playlist.PlaylistFile;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

// a service to manage loading, saving and expanding Playlist objects asynchronously
public class Podcast32191_PlaylistManager extends IntentService {

    /**
     * Name of the SharedPreferences file where setStatus stores the status name under STATUS_KEY;
     * readStatus reads the same file from any context.
     */
    private static final String PREF_MANAGER_TAG = "com.example.JWPOD.Podcast32191.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";

    /**
     * Actions accepted by onHandleIntent; CANCEL also reaches the queue but does its work only in
     * onStartCommand.
     */
    private static final String ACTION_LOAD = "com.example.JWPOD.Podcast32191.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.example.JWPOD.Podcast32191.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.example.JWPOD.Podcast32191.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.example.JWPOD.Podcast32191.PlaylistManager.action.CANCEL";

    /**
     * Actions of the result broadcasts; each one is sent with CATEGORY_DEFAULT, so receivers'
     * filters must accept that category.
     */
    private static final String PLAYLIST_LOADED_BROADCAST =
            "com.example.JWPOD.Podcast32191.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_BROADCAST =
            "com.example.JWPOD.Podcast32191.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED_BROADCAST =
            "com.example.JWPOD.Podcast32191.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED_BROADCAST =
            "com.example.JWPOD.Podcast32191.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ERROR_BROADCAST =
            "com.example.JWPOD.Podcast32191.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys used both on incoming request intents and on outgoing broadcasts; EXTRA_STATUS
     * always carries a PlaylistStatus name.
     */
    private static final String EXTRA_FILENAME = "com.example.JWPOD.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS = "com.example.JWPOD.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.example.JWPOD.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.example.JWPOD.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Resource ids of the string arrays handed to addTracks during expansion; an absent extra
     * reads as 0.
     */
    private static final String EXTRA_FILES_RES_ID = "com.example.JWPOD.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.example.JWPOD.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.example.JWPOD.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.example.JWPOD.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.example.JWPOD.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * One day. This is used when a LOAD intent carries no max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;
    
    /**
     * Static, so the playlist outlives a single service instance and is shared across the process;
     * onHandleIntent writes it from the worker thread and setCurrentPlaylist from any caller.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns UNKNOWN when nothing is stored yet, otherwise turns the stored name back into a
     * constant with valueOf. setStatus writes on every step, so the result is the last step of the
     * last request, which may already be finished.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // Reads persisted value of current PlaylistStatus
        PlaylistStatus retVal = UNKNOWN;
        SharedPreferences p = context.getSharedPreferences(PREF_MANAGER_TAG, Context.MODE_PRIVATE);
        if (p != null) {
            retVal = p.contains(STATUS_KEY)
                    ? PlaylistStatus.valueOf(p.getString(STATUS_KEY, UNKNOWN.name()))
                    : UNKNOWN;
        }
        return retVal;
    }    

    // methods to check if the Manager is busy with (a certain) task
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == EXPANDING);
    }
    
    /**
     * EXPANDING counts as busy for both this check and isSaving, so a caller gating on either one
     * waits for an expansion to end.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == LOADING || status == EXPANDING);
    }
    
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == SAVING || status == EXPANDING);
    }    

    /**
     * Set on the main thread by onStartCommand and read on the worker thread, hence volatile; it
     * is never reset, so it stays true for the rest of this service instance.
     */
    private volatile boolean cancelled;
    /**
     * The file and expander of the request in progress, kept in fields so onStartCommand and
     * onDestroy on the main thread can mark them cancelled.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile PlaylistStatus status = UNKNOWN;
    
    private static Playlist currentPlaylist;

    public Podcast32191_PlaylistManager() {
        super("Podcast32191_PlaylistManager");
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
    }
    
    @Override
    public void onDestroy() {
        // A file still reading or writing is marked cancelled when the service is destroyed,
        // except while the status is SAVING, when the file is not marked.
        if (status != SAVING && playlistFile != null
                && (playlistFile.state == PlaylistFile.FileState.READING
                || playlistFile.state == PlaylistFile.FileState.WRITING)) {
            playlistFile.state = PlaylistFile.FileState.CANCELLED; // mark file as cancelled
        }
        
        // Only a pending or running expander is cancelled; a finished one is left as it is.
        if (playlistExpander != null
                && (playlistExpander.state == PlaylistExpander.ExpanderState.PENDING
                || playlistExpander.state == PlaylistExpander.ExpanderState.RUNNING)) {
            playlistExpander.cancel(); // cancel operation
        }

        super.onDestroy();
    }
    
    // called on the IntentService's worker thread
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();                      
            if (ACTION_LOAD.equals(action)) {
                setStatus(LOADING);
    
                // extract optional intent extras with defaults                    
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A max age of zero or less turns off the staleness check in loadPlaylist.
                final long max_age = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DEFAULT_MAX_AGE_MILLISECS);
    
                // A null or empty filename skips loading and reports ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, max_age);
                    // Cancellation is checked after loadPlaylist returns, so a cancel during the
                    // read wins over any result, even a loaded playlist.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled())
                            || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {                            
                        if (playlist != null) {
                            Intent sendIntent = new Intent();
                            sendIntent.setAction(PLAYLIST_LOADED_BROADCAST);
                            sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is stored before the broadcast goes out, so receivers
                            // calling getCurrentPlaylist see the new one.
                            currentPlaylist = playlist;
                            sendIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(sendIntent);
                        }                        
                    } else {
                        Intent sendIntent = new Intent();
                        sendIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
                        sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is what loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING, or still LOADING when the file ended FAILED without
                        // throwing.
                        sendIntent.putExtra(EXTRA_STATUS, status.name());
                        sendIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(sendIntent);
                    }                        
                    
                } else {
                    setStatus(ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(EXPANDING);

                // extract the current playlist
                final Playlist current = currentPlaylist;
                if (current != null) {
                    final String current_id = current.id;

                    // extract optional intent extras with defaults           
                    final int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag and a non-empty filename. A null filename passes this
                    // test: with the flag set, savePlaylist then rejects it with ERROR_SAVING.
                    final boolean save = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    
                    Playlist playlist = null;

                    // The cancelled flag is checked only before expansion starts; a cancel
                    // arriving later is seen through the expander's own state.
                    if (cancelled) {
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, current.id);
                        return;
                    } else if (current != null) {
                        final Resources r = getResources();
                        if (r != null) {
                            playlistExpander = new PlaylistExpander(current.id, current.name);
                            if (playlistExpander != null) {
                                // The four arrays go to addTracks together. The expander starts
                                // from the current playlist's tracks and feed fields, and build
                                // produces a new Playlist that keeps the current id and name.
                                final String [] files = r.getStringArray(files_res_id);
                                final String [] titles = r.getStringArray(titles_res_id);
                                final String [] descriptions = r.getStringArray(descriptions_res_id);
                                final String [] types = r.getStringArray(track_types_res_id);
                                playlistExpander.playlist = current.playlist;
                                playlistExpander.feedTitle = current.feedTitle;
                                playlistExpander.feedDescription = current.feedDescription;
                                playlistExpander.feedImage = current.feedImage;
                                playlist = playlistExpander.addTracks(files, titles, descriptions, types).build();
                            }
                        }
                    }
                        
                    // Cancellation is checked before the result, so a cancelled expansion is
                    // reported as CANCELLED_EXPANDING even when build returned a playlist.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, current_id);
                    } else if (playlist != null) {
                        setStatus(EXPANDED);
                        if (playlist != null) {
                            Intent sendIntent = new Intent();
                            sendIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
                            sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // As with loading, the playlist is stored before the broadcast so
                            // receivers see the expanded one.
                            currentPlaylist = playlist;
                            sendIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            sendBroadcast(sendIntent);
                        }
                        // The save runs after the EXPANDED broadcast, so the status then moves on
                        // to SAVING and ends at SAVED or ERROR_SAVING.
                        if (save) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(ERROR_EXPANDING);
                        broadcastError(null, current_id);
                    }
                } else {
                    setStatus(ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(SAVING);

                // extract optional intent extras with defaults
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever is current when the intent is handled; a null current playlist or
                // a missing filename ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand()
            }
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Runs on the main thread as soon as the intent arrives, while the worker may
                // still be inside a load or expansion; the fields are volatile so the worker sees
                // the change.
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = PlaylistFile.FileState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }

        // The cancel intent is still handed on and queued; onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
    
    private Playlist loadPlaylist(String filename, long max_age) {
        Playlist playlist = null;

        playlistFile = new PlaylistFile();
        if (playlistFile != null) {           
            try {
                // The time is taken before reading, so age is measured from the start of the load.
                // With the default one-day max age, a file stamped 25 hours earlier gives an age
                // above max_age and STALE; a timestamp in the future gives a negative age and is
                // also STALE.
                final long now = System.currentTimeMillis();
                playlistFile.load(this, filename);
                // A cancelled or FAILED file returns null without changing the status, which stays
                // LOADING.
                if (!playlistFile.isCancelled()
                        && playlistFile.state != PlaylistFile.FileState.FAILED) {
                    final long age = now - playlistFile.timestamp;
                    if (max_age > 0 && (age < 0 || age > max_age)) {
                        // file is too old
                        setStatus(STALE);
                    } else {
                        playlist = new Playlist(playlistFile, this);
                        setStatus(FRESH);
                    }
                }                
            } catch (FileNotFoundException fnfe) {
                setStatus(NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {

        // Rejects the request before any file is opened, reporting ERROR_SAVING with whatever
        // filename was given.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(SAVING);
        playlistFile = new PlaylistFile(playlist);
        if (playlistFile == null) {
            return;
        }
        
        try {
            // The state goes to WRITING, then to WRITTEN or FAILED; on failure the exception is
            // rethrown so the outer handler reports ERROR_SAVING.
            playlistFile.state = PlaylistFile.FileState.WRITING;

            DataOutputStream dos = null;
            try {
                // openFileOutput with MODE_PRIVATE writes to the app's private storage and
                // replaces any existing file of that name.
                dos = new DataOutputStream(new BufferedOutputStream(
                        openFileOutput(filename, Context.MODE_PRIVATE)));
                playlistFile.write(dos);
                playlistFile.state = PlaylistFile.FileState.WRITTEN;
            } catch (IOException ioe) {
                playlistFile.state = PlaylistFile.FileState.FAILED;
                throw ioe;
            } finally {
                // Buffered bytes reach the file only on flush or close. The stream is closed even
                // when the flush fails, and an IOException here also goes to the outer handler.
                if (dos != null) {
                    try {
                        dos.flush();
                    } finally {
                        dos.close();
                    }
                }
            }
            
            // Reached only when the write, the flush and the close all succeed.
            setStatus(SAVED);

            // send broadcast post-file save success
            Intent sendIntent = new Intent();
            sendIntent.setAction(PLAYLIST_SAVED_BROADCAST);
            sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
            sendIntent.putExtra(EXTRA_FILENAME, filename);
            sendBroadcast(sendIntent);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit writes synchronously, so the new status is stored before setStatus returns and before
     * any broadcast that follows.
     */
    private void setStatus(PlaylistStatus stat) {
        // Updates persisted values of current PlaylistStatus

        status = stat;
        SharedPreferences p = getSharedPreferences(PREF_MANAGER_TAG, Context.MODE_PRIVATE);
        if (p != null) {
            Editor e = p.edit();
            if (e != null) {
                e.putString(STATUS_KEY, status.name());
                e.commit();
            }
        }
    }

    /**
     * Reads the status field, so setStatus must be called first; each call site in onHandleIntent
     * and savePlaylist does so.
     */
    private void broadcastError(String filename, String playlist_id) {
        // Builds and sends an error broadcast
        Intent sendIntent = new Intent();
        sendIntent.setAction(ERROR_BROADCAST);
        sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
        sendIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            sendIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlist_id != null) {
            sendIntent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
        }
        sendBroadcast(sendIntent);
    }
}
