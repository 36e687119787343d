/*
 * Owns one MediaPlayer at a time and moves it through Preparing, Playing, Paused and Stopped.
 * Screens bind through ServiceBinder to call setPlaylist, seekTo and the getters directly, and
 * send PLAY, PAUSE and STOP as start intents. play builds a new player and prepares it
 * asynchronously, and the listeners move the state on once the player is ready, finished or
 * failed. setState and setCurrentIndex copy state and index into the playlist object and broadcast
 * them. On creation it binds AudioCacheService so play can prefer a downloaded file over the
 * network address.
 */
package com.pelvemex.JWPOD;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.IBinder;
import android.os.PowerManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of the playlist a screen hands over with setPlaylist. Screens bind to it for
 * its state and start it with PLAY, PAUSE and STOP intents; every change goes out as a broadcast.
 * A remote episode is played from AudioCacheService's file when it has one, else streamed.
 */
public class AudioService extends Service {

    public enum PlaybackState {
        Preparing,
        Playing,
        Paused,
        Stopped
    }

    /**
     * Actions handled in onStartCommand.
     */
    private static final String ACTION_PLAY = "com.pelvemex.JWPOD.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.pelvemex.JWPOD.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.pelvemex.JWPOD.audio.action.STOP";

    private static final String STATE_CHANGED_BROADCAST = "com.pelvemex.JWPOD.broadcast.STATE_CHANGED";
    private static final String POSITION_CHANGED_BROADCAST = "com.pelvemex.JWPOD.broadcast.POSITION_CHANGED";
    private static final String TRACK_CHANGED_BROADCAST = "com.pelvemex.JWPOD.broadcast.TRACK_CHANGED";
    private static final String NOW_PLAYING_TEXT_CHANGED_BROADCAST =
            "com.pelvemex.JWPOD.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String ERROR_BROADCAST = "com.pelvemex.JWPOD.broadcast.ERROR";

    private static final String EXTRA_TRACK_INDEX = "com.pelvemex.JWPOD.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.pelvemex.JWPOD.extra.PLAYER_TYPE";
    private static final String EXTRA_SEEK_TO = "com.pelvemex.JWPOD.extra.SEEK_TO";
    private static final String EXTRA_STATE = "com.pelvemex.JWPOD.extra.STATE";
    private static final String EXTRA_CURRENT_ITEM = "com.pelvemex.JWPOD.extra.CURRENT_ITEM";
    private static final String EXTRA_FILE = "com.pelvemex.JWPOD.extra.FILE";
    private static final String EXTRA_SEEK_POSITION = "com.pelvemex.JWPOD.extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.pelvemex.JWPOD.extra.NOW_PLAYING_TEXT";

    /**
     * Which kind of screen handed the playlist over; the episode screens use 2.
     */
    public int playerType;
    /**
     * -1 means no track is selected, as after setPlaylist with a different playlist.
     */
    public int currentIndex = -1;
    public PlaybackState state = PlaybackState.Stopped;

    private Playlist playlist;
    private MediaPlayer player;
    /**
     * Set only in onPrepared; position calls on a MediaPlayer are not valid before that, which is
     * why the getters and seekTo check it.
     */
    private boolean prepared;
    /**
     * streaming and fromCache describe the current player only; releasePlayer clears both.
     */
    private boolean streaming;
    private boolean fromCache;
    /**
     * Where to start once the player is prepared, in ms.
     */
    private int pendingSeek;
    /**
     * True while a screen uses the service for playback; an inactive service stops itself once
     * its last client unbinds.
     */
    private boolean active;

    /**
     * Null until the connection arrives or after it drops; play then streams remote tracks.
     */
    private AudioCacheService cacheService;
    /**
     * Whether bindService succeeded, so that onDestroy only unbinds a connection it made.
     */
    private boolean cacheBound;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Only a ServiceBinder is unwrapped, and its service is taken to be the
            // AudioCacheService the bind intent names.
            if (binder instanceof ServiceBinder) {
                cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    private final MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            // A released player's late callback is ignored: play and releasePlayer replace or
            // clear player, so only the current one counts.
            if (mp != player) {
                return;
            }
            prepared = true;
            // PLAY with SEEK_TO 90000 starts at 90 s; the position is broadcast here because
            // seekTo could not move the player before it was prepared.
            if (pendingSeek > 0) {
                mp.seekTo(pendingSeek);
                broadcastPosition(pendingSeek);
                pendingSeek = 0;
            }
            mp.start();
            // Always ends in Playing; a PAUSE that arrived while preparing did nothing, since
            // pause requires Playing.
            setState(PlaybackState.Playing);
        }
    };

    private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            // Same stale-player check as in onPrepared.
            if (mp != player) {
                return;
            }
            // Completion ends like stop: the player is freed, the service turns inactive and may
            // stop once unbound, and the index stays.
            releasePlayer();
            active = false;
            setState(PlaybackState.Stopped);
        }
    };

    private final MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            if (mp == player) {
                fail();
            }
            // Returning true marks the error as handled, so MediaPlayer does not also call
            // onCompletion.
            return true;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        Intent intent = new Intent("com.pelvemex.JWPOD.AudioCache.action.START", null, this,
                AudioCacheService.class);
        // BIND_AUTO_CREATE creates AudioCacheService if it isn't running; false means the bind
        // could not be made.
        cacheBound = bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // Stopped is broadcast only if the state was something else, so listeners get no repeat.
        if (state != PlaybackState.Stopped) {
            setState(PlaybackState.Stopped);
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheService = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder for each bind; clients reach the service through it.
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // An active service keeps running after its last client leaves, so playback goes on
        // without a screen; returning true asks for onRebind when a client binds again.
        if (!active) {
            stopSelf();
        }
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_PLAY.equals(action)) {
                // playerType stays as it is when the intent has no PLAYER_TYPE.
                if (intent.hasExtra(EXTRA_PLAYER_TYPE)) {
                    playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
                }
                // Without TRACK_INDEX the current index is used, so a bare PLAY resumes the
                // current track.
                play(intent.getIntExtra(EXTRA_TRACK_INDEX, currentIndex),
                        intent.getIntExtra(EXTRA_SEEK_TO, 0));
            } else if (ACTION_PAUSE.equals(action)) {
                pause();
            } else if (ACTION_STOP.equals(action)) {
                stop();
                // STOP also ends the service, whereas completion and errors only make it inactive.
                stopSelf();
            }
        }
        // START_NOT_STICKY: a killed service is not restarted by the system with a null intent.
        return START_NOT_STICKY;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * The same playlist in another object takes over the current index and state. Another
     * playlist stops what plays now, since the index would no longer point at it.
     */
    public void setPlaylist(Playlist p) {
        // The same object changes nothing, so nothing stops and nothing is broadcast.
        if (p == playlist) {
            return;
        }
        // When Playlist.matches holds, playback goes on and the new object takes over index and
        // state.
        if (p != null && p.matches(playlist)) {
            p.setCurrentIndex(currentIndex);
            p.state = state;
            playlist = p;
            return;
        }
        // stop keeps currentIndex, so setCurrentIndex(-1) sees a change and broadcasts
        // TRACK_CHANGED with -1 and an empty title.
        stop();
        playlist = p;
        if (p != null) {
            // state is always Stopped at this point, since stop just set it.
            p.state = state;
        }
        setCurrentIndex(-1);
    }

    public int getPlayerType() {
        return playerType;
    }

    public PlaybackState getState() {
        return state;
    }

    /**
     * Never null: the empty item when no track is current.
     */
    public AudioItem getCurrentItem() {
        AudioItem item = playlist != null ? playlist.getItem(currentIndex) : null;
        return item != null ? item : new AudioItem();
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isPrepared() {
        return player != null && prepared;
    }

    public boolean isStreaming() {
        return player != null && streaming;
    }

    public boolean isPlayingFromCache() {
        return player != null && fromCache;
    }

    /**
     * In ms; 0 until the player is prepared.
     */
    public int getCurrentPosition() {
        return isPrepared() ? player.getCurrentPosition() : 0;
    }

    public int getDuration() {
        return isPrepared() ? player.getDuration() : 0;
    }

    /**
     * Before the player is prepared the position is kept for when it is.
     */
    public void seekTo(int millis) {
        // Negative positions are clamped to 0.
        if (millis < 0) {
            millis = 0;
        }
        if (isPrepared()) {
            player.seekTo(millis);
            broadcastPosition(millis);
        } else {
            // A pending 0 is skipped by onPrepared, so seekTo(0) before preparation simply starts
            // at the beginning.
            pendingSeek = millis;
        }
    }

    /**
     * Screens can set this to keep the service alive or let it go; play sets it true, and stop,
     * completion and errors set it false.
     */
    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * A paused track resumes (from seekTo when that differs); one already playing or preparing is
     * left alone; anything else is prepared from the start position.
     */
    private void play(int index, int seekTo) {
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        // Without a playlist or an item at index nothing happens, not even a state change.
        if (item == null) {
            return;
        }
        active = true;
        // Same track with a live player: resume it or leave it; every other case falls through to
        // a new player.
        if (player != null && index == currentIndex) {
            if (state == PlaybackState.Paused && prepared) {
                // seekTo 0 never moves the resume position, so a PLAY without SEEK_TO resumes
                // where it paused.
                if (seekTo > 0 && seekTo != player.getCurrentPosition()) {
                    seekTo(seekTo);
                }
                player.start();
                setState(PlaybackState.Playing);
                return;
            }
            if (state == PlaybackState.Playing || state == PlaybackState.Preparing) {
                return;
            }
        }

        // The old player goes first; its late callbacks are then ignored by the mp != player
        // checks.
        releasePlayer();
        // Set before setState so the Preparing broadcast already carries the new item.
        setCurrentIndex(index);
        pendingSeek = seekTo > 0 ? seekTo : 0;

        MediaPlayer mp = new MediaPlayer();
        // player is assigned before the data source is set, so the listeners and fail() see this
        // player.
        player = mp;
        mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // A partial wake lock keeps the CPU running during playback with the screen off; it needs
        // the WAKE_LOCK permission.
        mp.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        mp.setOnPreparedListener(preparedListener);
        mp.setOnCompletionListener(completionListener);
        mp.setOnErrorListener(errorListener);
        try {
            String cachedPath = null;
            // Only remote non-stream tracks look in the cache: a downloaded http episode plays
            // from its file with fromCache set, while a stream always uses its address.
            if (item.isRemote() && !item.isStream()) {
                cachedPath = getCachedPath(item.uri);
            }
            // Order matters: resources need the Context overload for android.resource uris, then
            // the cached file, then the network, then a local path.
            if (item.isResource()) {
                mp.setDataSource(this, Uri.parse(item.uri));
            } else if (cachedPath != null) {
                mp.setDataSource(cachedPath);
                fromCache = true;
            } else if (item.isRemote()) {
                mp.setDataSource(item.uri);
                streaming = true;
            } else {
                mp.setDataSource(toLocalPath(item.uri));
            }
            // Preparing is broadcast before prepareAsync, so onPrepared's Playing always comes
            // after it.
            setState(PlaybackState.Preparing);
            mp.prepareAsync();
        } catch (IOException e) {
            fail();
        } catch (IllegalArgumentException e) {
            fail();
        } catch (IllegalStateException e) {
            fail();
        }
    }

    private void pause() {
        // Pausing while preparing, paused or stopped does nothing.
        if (isPrepared() && state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    /**
     * The current index stays, so screens still know which track was stopped.
     */
    private void stop() {
        releasePlayer();
        active = false;
        if (state != PlaybackState.Stopped) {
            setState(PlaybackState.Stopped);
        }
    }

    private void fail() {
        // The failing track's uri goes into EXTRA_FILE; the current index is kept.
        String uri = getCurrentItem().uri;
        releasePlayer();
        active = false;
        // Unlike stop, this always broadcasts Stopped before the ERROR broadcast, even when
        // already stopped.
        setState(PlaybackState.Stopped);
        Intent intent = new Intent(ERROR_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, uri);
        sendBroadcast(intent);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // The flags are reset even when there was no player, so a failed setup leaves none of them
        // set.
        prepared = false;
        streaming = false;
        fromCache = false;
    }

    /**
     * The cached file of a remote uri, or null when the cache has none or the file is gone.
     */
    private String getCachedPath(String uri) {
        if (cacheService != null && cacheService.isCached(uri)) {
            String path = cacheService.getFilePath(uri);
            // A cache entry whose file has been deleted falls back to streaming.
            if (path != null && path.length() > 0 && new File(path).exists()) {
                return path;
            }
        }
        return null;
    }

    private static String toLocalPath(String uri) {
        if (uri.startsWith("file:")) {
            return Uri.parse(uri).getPath();
        }
        return uri;
    }

    private void setCurrentIndex(int index) {
        // The playlist's index is always set, but TRACK_CHANGED and the title go out only on a
        // real change.
        boolean changed = index != currentIndex;
        currentIndex = index;
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        if (changed) {
            Intent track = new Intent(TRACK_CHANGED_BROADCAST);
            track.addCategory(Intent.CATEGORY_DEFAULT);
            track.putExtra(EXTRA_TRACK_INDEX, index);
            sendBroadcast(track);

            Intent text = new Intent(NOW_PLAYING_TEXT_CHANGED_BROADCAST);
            text.addCategory(Intent.CATEGORY_DEFAULT);
            // The title of the new current item, or empty for -1.
            text.putExtra(EXTRA_NOW_PLAYING_TEXT, getCurrentItem().title);
            sendBroadcast(text);
        }
    }

    private void setState(PlaybackState s) {
        state = s;
        if (playlist != null) {
            playlist.state = s;
        }
        // Sent on every call, even when the state did not change.
        Intent intent = new Intent(STATE_CHANGED_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATE, s.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        // The current item goes along as a Parcelable, the empty item when no track is current.
        intent.putExtra(EXTRA_CURRENT_ITEM, getCurrentItem());
        sendBroadcast(intent);
    }

    private void broadcastPosition(int millis) {
        Intent intent = new Intent(POSITION_CHANGED_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Names the track by uri so receivers can ignore positions that belong to another episode.
        intent.putExtra(EXTRA_FILE, getCurrentItem().uri);
        intent.putExtra(EXTRA_SEEK_POSITION, millis);
        sendBroadcast(intent);
    }
}
