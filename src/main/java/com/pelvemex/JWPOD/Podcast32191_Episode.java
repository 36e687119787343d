/*
 * Shows one episode from the playlist that Podcast32191_PlaylistManager holds, and drives its
 * playback and offline caching through two bound services: AudioService plays audio, and
 * AudioCacheService handles downloads, per-file status and saved positions. onStart picks the
 * playlist and the track, using the index already in trackIndex first and then the TRACK_INDEX
 * intent extra; it also binds both services and registers three broadcast receivers. onStop saves
 * the position cache, unbinds and unregisters, so the service references are usable only between
 * those two calls. Menu items, buttons and seek bar drags call a bound service directly; when no
 * service is bound they send an action Intent through startService instead. Broadcasts coming back
 * from the services refresh the status text, seek bar, play/pause buttons and download menu items,
 * and most handlers act only when the broadcast names the episode that trackIndex points at.
 */
package com.pelvemex.JWPOD;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

/**
 * Activity displaying a single podcast episode's title, description, and playback
 * controls. Playback is handled by {@link AudioService}, downloads and cached
 * positions by {@link AudioCacheService}.
 * <p>
 * Features:
 * <ul>
 *     <li>Displays the selected episode from the current playlist.</li>
 *     <li>Allows the listener to play or pause the episode.</li>
 *     <li>Provides seek functionality via a seek bar.</li>
 *     <li>Binds to {@link AudioService} and receives broadcast intents to stay in sync.</li>
 * </ul>
 */
public class Podcast32191_Episode extends AndromoActivity {
    // Context menu item ids
    private static final int MENU_ITEM_PLAY = 15;
    /**
     * Together with MENU_ITEM_PLAY above, these ids are added by onCreateContextMenu and
     * dispatched by onContextItemSelected. They only need to differ from each other, because
     * addMenuItemIfAbsent looks items up by id to avoid adding one twice.
     */
    private static final int MENU_ITEM_STREAM = 14;
    private static final int MENU_ITEM_PAUSE = 16;
    private static final int MENU_ITEM_STOP = 17;
    private static final int MENU_ITEM_REWIND = 18;
    private static final int MENU_ITEM_DELETE = 19;
    private static final int MENU_ITEM_DOWNLOAD = 12;
    private static final int MENU_ITEM_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_ITEM_CANCEL_DOWNLOAD = 13;

    /**
     * Static, so one helper is shared by every instance of this activity; isParentReachable
     * delegates to it.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

    /**
     * Position of this activity in the activity_000_classes array, or -1 while not found. onCreate
     * fills it in, and loadTrack passes it to ThemeHelper.getActivityLabel.
     */
    int activityIndex = -1;

    /**
     * The bound cache service, or null when not bound.
     */
    private AudioCacheService cacheService;

    /**
     * Indicates that the activity is currently bound to the cache service.
     */
    private boolean cacheServiceBound;

    /**
     * Set when onStart issues bindService for the cache service, and cleared in onStop. With
     * cacheServiceBound it keeps onStart from binding twice before the connection callback
     * arrives, and it tells onStop that unbindService is still needed when the bind never
     * completed.
     */
    private boolean cacheBindRequested;

    /**
     * The bound audio service, or null when not bound.
     */
    private AudioService audioService;

    /**
     * Indicates that the activity is currently bound to the service.
     */
    private boolean audioBound;

    /**
     * Indicates whether a bind request is in progress or has already been issued.
     */
    private boolean audioBindRequested;

    /**
     * Non-null exactly while registered. onStart creates and registers a receiver only when this
     * is null, and onStop unregisters it and sets it back to null, so no receiver is registered
     * twice.
     */
    private AudioServiceReceiver audioReceiver;

    /**
     * Follows the same register-in-onStart, unregister-in-onStop rule as audioReceiver, for the
     * download progress broadcasts.
     */
    private FileDownloaderReceiver fileDownloaderReceiver;

    /**
     * Follows the same lifecycle rule as audioReceiver, for the cache service broadcasts.
     */
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Static flag that gates the download entries in both the context menu and the options menu.
     * When false, onPrepareOptionsMenu hides download, cancel and delete together.
     */
    private static boolean downloadEnabled = true;

    /**
     * Read by onCreateOptionsMenu. True pins the share item to the toolbar with its icon; false
     * removes the item from the menu.
     */
    private boolean shareEnabled = true;

    // Current playlist being observed.
    private Playlist playlist;
    /**
     * Index into playlist of the episode on screen, or -1 when none is loaded. loadTrack changes
     * it only when the playlist has an item at the index; it is also restored from saved state. It
     * is compared with audioService.currentIndex everywhere to decide whether the service is
     * playing this episode or another one.
     */
    private int trackIndex = -1;
    /**
     * These options menu items are cached by onCreateOptionsMenu and stay null until it runs,
     * which is why every method that toggles their visibility checks them for null first.
     */
    private MenuItem gotoCurrentItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    // Widget state
    private SeekBar seekBar;
    /**
     * Both time views are found lazily by setCurrentTime and setTotalTime on first use.
     */
    private TextView timeCurrent;
    private TextView timeTotal;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Found lazily by setStatusMessage and setStatusState. onStop nulls it so the next use looks
     * the view up again.
     */
    private TextView statusText;
    /**
     * Found lazily by the download receivers. It is shown only while a download with a known total
     * size is still below its maximum.
     */
    private ProgressBar downloadProgress;

    /**
     * Starts as STREAM but is overwritten from PodcastPreferences on every onStart. For a remote
     * episode that is not cached, playWithMode uses it to choose between streaming now and
     * downloading first.
     */
    private PlayMode playMode = PlayMode.STREAM;

    /**
     * Created with the looper of the thread that builds the activity; used to post the delayed
     * status restore after a DELETED broadcast.
     */
    private final Handler handler = new Handler();
    // Click listeners for the play and pause buttons
    private PlayClickListener playClickListener = new PlayClickListener();

    /**
     * Shared by the pause button and buttonsView. updatePlayPauseUi gives buttonsView either this
     * listener or playClickListener, so tapping the button area always does the opposite of the
     * current state.
     */
    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Colour used for the control icons and texts. It starts as ThemeUtils.LIGHT_TEXT and is
     * replaced in applyToolbarColor.
     */
    private int toolbarTint = ThemeUtils.LIGHT_TEXT;
    /**
     * Vibrant swatch colour received in onToolbarSwatchReady, used as the background of the
     * controls and the header.
     */
    private int toolbarColor;
    private View buttonsView;

    /**
     * Flipped on every run of the blink runnable, so successive runs alternate the current-time
     * view between visible and invisible.
     */
    private boolean timeVisible;
    // Toggles the current time widget to make it blink
    private BlinkTask blinkTask = new BlinkTask(new Runnable() {
        @Override
        public void run() {
            // Applies the visibility for this run first and then flips the flag for the next run.
            // With no time view found yet, the flag does not change either.
            if (timeCurrent != null) {
                timeCurrent.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Periodically updates the seek bar progress while the audio service is
     * playing. Stops automatically on pause or stop.
     */
    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public void run() {
            // onStop nulls seekBar and unbinding nulls audioService, so a run posted before either
            // of those returns without doing anything. Because it returns before reposting, the
            // chain stops there.
            if (seekBar == null || audioService == null) {
                return;
            }

            // Update the seek bar position from the service.
            if (audioService.isPlaying() || audioService.isPaused()) {
                // The bar is written only when the service runs this activity's playlist at the
                // shown index, so another episode's position never appears here. Example: the
                // service plays track 3 while trackIndex is 5; the bar is left alone, but the
                // runnable still reposts itself every second while playback continues.
                boolean isActive = playlist != null && playlist.matches(audioService.getPlaylist());
                boolean sameIndex = audioService.currentIndex == trackIndex;
                if (isActive && sameIndex) {
                    int pos = audioService.getCurrentPosition();
                    // A position of zero or less is shown as 0 and "0:00" rather than passed to
                    // the formatter.
                    if (pos > 0) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.formatMillis(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                // Schedule the next update while playback is active.
                if (audioService.isPlaying()) {
                    // Reposts itself after 1000 ms only while the service is playing. On pause or
                    // stop nothing reposts, so the chain ends. updateSeekBar starts it again when
                    // playback resumes.
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * Lazy lookup, needed because onStop nulls seekBar. Callers still check for null, because the
     * layout may not contain the view.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * A status known to the cache service takes priority; NONE, or having no bound cache service,
     * gives the fallback. Example: a DOWNLOADED file with fallback PLAYING shows DOWNLOADED, while
     * a file the cache has never seen shows PLAYING.
     */
    private CacheItem.CacheState resolveCacheState(String uri, CacheItem.CacheState fallback) {
        CacheItem.CacheState status = cacheService != null ? cacheService.getStatus(uri) : CacheItem.CacheState.NONE;
        return status != CacheItem.CacheState.NONE ? status : fallback;
    }

    private void applyToolbarColor(int color) {
        // -1 means no explicit color, so the tint is derived from the toolbar theme. A theme
        // attribute of 0 keeps the previous tint, which starts as ThemeUtils.LIGHT_TEXT.
        if (color == -1) {
            int theme = ThemeUtils.getThemeAttribute(this, R.attr.toolbar_theme);
            if (theme != 0) {
                toolbarTint = ThemeUtils.getContrastColor(ThemeUtils.getThemeColors(this, theme));
            }
        } else {
            toolbarTint = color;
        }
        // SRC_IN replaces each icon's colour with the tint and keeps its alpha. The text views
        // take the same colour as their text colour. Each view is looked up fresh and skipped if
        // the layout lacks it, so this can run before the controls stub is inflated without
        // failing.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(toolbarTint);
        }
        TextView statusView = (TextView) findViewById(R.id.status_text);
        if (statusView != null) {
            statusView.setTextColor(toolbarTint);
        }
        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(toolbarTint);
        }
        TextView trackView = (TextView) findViewById(R.id.track_text);
        if (trackView != null) {
            trackView.setTextColor(toolbarTint);
        }
        TextView dateView = (TextView) findViewById(R.id.date_text);
        if (dateView != null) {
            dateView.setTextColor(toolbarTint);
        }
    }

    /**
     * Receives the callbacks for every bindService call on the audio service, whether issued by
     * onStart or by startAndBindAudio.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder boundService) {
            // The binder carries a reference to the service. If that reference yields null, the
            // method returns and leaves audioBound false, so nothing else is treated as connected.
            audioService = (AudioService) ((ServiceBinder) boundService).serviceRef.get();

            if (audioService == null) {
                return;
            }
            audioBound = true;

            // The seek bar is refreshed first, so the live position and the play/pause buttons
            // reflect the service before the playlist reconciliation below.
            updateSeekBar();

            if (playlist != null) {
                Playlist current = audioService.getPlaylist();
                if (current != null && current.size() != 0) {
                    // If the service already holds an equal playlist, the service's instance is
                    // adopted so that the current index and playback state are shared. A different
                    // playlist is replaced only while the service is idle. playerType 2 marks
                    // podcast playback here; the same value goes into every PLAYER_TYPE extra and
                    // is checked by AudioServiceReceiver.
                    if (playlist.matches(current)) {
                        playlist = current;
                    } else {
                        if (current.state == AudioService.PlaybackState.Preparing ||
                                current.state == AudioService.PlaybackState.Playing ||
                                current.state == AudioService.PlaybackState.Paused) {
                            // do nothing: audio service already engaged on a playlist
                        } else {
                            // activate this playlist
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    }
                } else {
                    // no playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }

                // Rebuilds the options menu, because the go-to-current item depends on which
                // playlist the service now holds.
                supportInvalidateOptionsMenu();

                // update current track widgets
                if (audioService != null &&
                        playlist.getCurrentIndex() == trackIndex) {
                    if (audioService.state == AudioService.PlaybackState.Paused) {
                        // set blink
                        AudioItem ai = playlist.getCurrentItem();
                        if (ai != null && ai.matches(audioService.getCurrentItem())) {
                            startBlink();
                        }
                    }
                }
            } else {
                // current view has no associated playlist

                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() > 0) {
                    // if audio service is playing a podcast of this activity, restore that playlist
                    if (audioService.getPlayerType() == 2) {
                        String name = Podcast32191_Episode.this.getClass().getName();
                        if (name.equals(servicePlaylist.activityClassName) || name.contains(servicePlaylist.activityName)) {
                            playlist = servicePlaylist;
                            loadTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Called when the service process goes away unexpectedly. Dropping the reference makes
            // every audioService null check treat the service as unbound until it reconnects.
            audioBound = false;
            // drop the reference to the audio service
            audioService = null;
        }
    };

    /**
     * Receives the cache service binding started in onStart. Until it connects, cache-related
     * actions fall back to intents or do nothing.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder boundService) {
            // Selects the position/status store for this podcast. The same file name is saved in
            // onStop and recognised in the LOADED broadcast.
            cacheService = (AudioCacheService) ((ServiceBinder) boundService).serviceRef.get();
            cacheServiceBound = true;
            if (cacheService != null) {
                cacheService.switchCache("Podcast32191_cache.dat");
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(trackIndex);
                    if (ai != null) {
                        updateCacheStatus(ai.uri);
                        // A saved position is restored only when the audio service is not playing
                        // this exact track; otherwise updateSeekBar already shows the live
                        // position, and the saved one would overwrite it.
                        if (audioService == null || (!playlist.matches(audioService.getPlaylist()) || audioService.currentIndex != trackIndex)) {
                            restoreProgress(ai.uri);
                        }
                    }
                    refreshDownloadItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            cacheService = null;
        }
    };

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast32191_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The same array is searched in onCreate to find activityIndex.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // The "material" argument is passed through unchanged to the shared navigation helper.
        return Podcast32191_Episode.navigationHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        // The activity finishes explicitly before the default back handling runs.
        finish();

        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // PLAY uses the preferred playMode, while STREAM forces streaming for an uncached remote
        // episode. The download cases call the bound cache service, or otherwise send the DOWNLOAD
        // action with the URI and AUTOPLAY extras. The cache receiver reads AUTOPLAY later to
        // decide whether to start playback once the file is stored.
        switch (item.getItemId()) {
            case MENU_ITEM_PLAY:
                playWithMode(playMode);
                break;
            case MENU_ITEM_STREAM:
                playWithMode(PlayMode.STREAM);
                break;
            case MENU_ITEM_DOWNLOAD_AND_PLAY:
                if (cacheService != null) {
                    cacheService.download(getCurrentFileUri(), false, true);
                } else {
                    Intent intent = new Intent("com.pelvemex.JWPOD.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.pelvemex.JWPOD.extra.FROM_URI", getCurrentFileUri());
                    intent.putExtra("com.pelvemex.JWPOD.extra.AUTOPLAY", true);
                    startService(intent);
                }
                break;
            case MENU_ITEM_DOWNLOAD:
                if (cacheService != null) {
                    cacheService.download(getCurrentFileUri(), false, false);
                } else {
                    Intent intent = new Intent("com.pelvemex.JWPOD.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.pelvemex.JWPOD.extra.FROM_URI", getCurrentFileUri());
                    intent.putExtra("com.pelvemex.JWPOD.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case MENU_ITEM_CANCEL_DOWNLOAD:
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentFileUri());
                }
                return true;
            case MENU_ITEM_PAUSE:
                // Pause is sent only when the service is on this track, so pausing from another
                // episode's screen does nothing.
                if (isCurrentTrackActive()) {
                    pausePlayback();
                }
                return true;
            case MENU_ITEM_STOP:
                // Stop goes as an Intent to AudioService and applies whenever the service holds
                // this playlist, even if it is on another track.
                if (isPlaylistActive()) {
                    Intent intent = new Intent("com.pelvemex.JWPOD.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case MENU_ITEM_REWIND:
            {
                // isPlaylistActive guarantees a bound audioService. The stored position is reset
                // for the playlist's current item, which is the one being played and may not be
                // the episode on screen. The bar and time change only when the shown track is the
                // one playing.
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (cacheService != null) {
                        // reset the stored position of the current track
                        if (playlist != null) {
                            AudioItem ai = playlist.getCurrentItem();
                            if (ai != null) {
                                cacheService.setProgress(ai.uri, 0);
                            }
                        }
                    }
                    SeekBar bar = getSeekBar();
                    if (bar != null && isCurrentTrackActive()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            }
            // Deletion goes to the bound cache service, or otherwise through the DELETE action.
            // The result comes back as a DELETED broadcast, which updates the status text.
            case MENU_ITEM_DELETE: {
                if (cacheService != null) {
                    cacheService.deleteCachedFile(getCurrentFileUri());
                } else {
                    Intent intent = new Intent("com.pelvemex.JWPOD.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.pelvemex.JWPOD.extra.FROM_URI", getCurrentFileUri());
                    startService(intent);
                }
                return true;
            }
            default:
                // Ids that are not part of this menu are left to the base class.
                return super.onContextItemSelected(item);
        }
        getActivityTitleForAnalytics();

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Podcast32191_activity_title);

        // The stub is replaced by episode_controls. NO_ID keeps the ids from the inflated layout,
        // so the play, pause and seekbar lookups below can find their views.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            stub.setInflatedId(View.NO_ID);
            View content = stub.inflate();
            if (content == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Registering for a context menu makes a long press on play, pause or the button area open
        // onCreateContextMenu. A short press goes to the click listeners.
        playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }
        pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        // find this activity's position in the activity class list
        if (activityIndex == -1) {
            int resources[] = { R.array.activity_000_classes };
            search: for (int j = 0; j <= 0; j++) {
                String names[] = getResources().getStringArray(resources[j]);

                String packageName = getPackageName() + ".";
                for (int i = 0, len = names.length; i < len; i++) {
                    String current = names[i];
                    if (("com.pelvemex.JWPOD.Podcast32191").equals(packageName + current)) {
                        activityIndex = i;
                        break search;
                    }
                }
            }
        }
        // Restores the index written by onSaveInstanceState. Bundle.getInt returns 0 if the key is
        // missing. onStart loads the track because trackIndex is no longer -1.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                loadTrack(trackIndex);
            }
        }

        // Takes the episode index from the TRACK_INDEX extra, defaulting to -1, and reloads the
        // playlist before loading it.
        if (playlist != null && trackIndex == -1) {
            Intent i = getIntent();
            if (i != null) {
                int index = i.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast32191_PlaylistManager
                        .getCurrentPlaylist();
                loadTrack(index);
            }
        }
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdType.CONTENT, false);

        // Makes the hardware volume keys adjust the music stream while this activity is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Passing -1 derives the tint from the toolbar theme attribute; onToolbarSwatchReady may
        // later replace it.
        applyToolbarColor(-1);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null) return;
        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if(cacheService == null || playlist == null) {
            return;
        }

        // check if the current item needs to be downloaded
        AudioItem audioItem = playlist.getItem(trackIndex);
        // Local files, resources and remote items that are already cached count as playable.
        // Uncached remote items get download, stream and cancel entries instead.
        boolean needsDownload = audioItem != null && audioItem.isRemote()
                && !cacheService.isCached(getCurrentFileUri());
        if(!needsDownload) {
            // With no audio service, isCurrentTrackActive is false, so the condition is true
            // without calling audioService and Play is always offered.
            if(audioService == null) {
                if(!isCurrentTrackActive() || !audioService.isPlaying()) {
                    addMenuItemIfAbsent(menu, MENU_ITEM_PLAY, R.string.audio_context_menu_play);
                }
            } else {
                if(!isCurrentTrackActive() || !audioService.isPlaying()) {
                    addMenuItemIfAbsent(menu, MENU_ITEM_PLAY, R.string.audio_context_menu_play);
                }
                if(isCurrentTrackActive() && audioService.isPlaying()) {
                    addMenuItemIfAbsent(menu, MENU_ITEM_PAUSE, R.string.audio_context_menu_pause);
                }
                if((isCurrentTrackActive()) && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItemIfAbsent(menu, MENU_ITEM_STOP, R.string.audio_context_menu_stop);
                }
            }
        } else {
            // canDownload refuses items that are queued, downloading, downloaded or playing, so
            // download entries never appear for a file already on its way.
            if (downloadEnabled && canDownload(getCurrentFileUri())) {
                addMenuItemIfAbsent(menu, MENU_ITEM_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
                addMenuItemIfAbsent(menu, MENU_ITEM_DOWNLOAD, R.string.audio_context_menu_download);
            }
            if(isQueued(getCurrentFileUri())) {
                addMenuItemIfAbsent(menu, MENU_ITEM_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
            }
            // Streaming is offered only when the cache status is none of streaming, downloading,
            // downloaded, playing or paused. Without a cache service it stays false.
            boolean canStream = false;

            String uri = getCurrentFileUri();
            if (cacheService != null) {
                CacheItem.CacheState status = cacheService.getStatus(uri);
                canStream = status != CacheItem.CacheState.STREAMING
                        && status != CacheItem.CacheState.DOWNLOADING
                        && status != CacheItem.CacheState.DOWNLOADED
                        && status != CacheItem.CacheState.PLAYING
                        && status != CacheItem.CacheState.PAUSED;
            }
            if(canStream) {
                addMenuItemIfAbsent(menu, MENU_ITEM_STREAM, R.string.audio_context_menu_stream);
            }

            // isCurrentTrackActive is true only with a bound audioService, so the isPlaying calls
            // that follow it cannot reach a null service.
            if(isCurrentTrackActive() && audioService.isPlaying()) {
                addMenuItemIfAbsent(menu, MENU_ITEM_PAUSE, R.string.audio_context_menu_pause);
            }
            if((isCurrentTrackActive()) && (audioService.isPlaying() || audioService.isPaused())) {
                addMenuItemIfAbsent(menu, MENU_ITEM_STOP, R.string.audio_context_menu_stop);
            }
        }
        // Rewind appears whenever the bar is past zero, including a position restored from the
        // cache while nothing is playing.
        if(seekBar != null && seekBar.getProgress() > 0) {
            addMenuItemIfAbsent(menu, MENU_ITEM_REWIND, R.string.audio_context_menu_rewind);
        }
        // cacheService is known to be non-null here because of the early return at the top of this
        // method.
        if(cacheService.isCached(getCurrentFileUri())) {
            addMenuItemIfAbsent(menu, MENU_ITEM_DELETE, R.string.audio_context_menu_delete);
        }
    }

    /**
     * Adds an entry only when no item with that id exists yet. Branches above that check
     * overlapping conditions cannot add the same entry twice.
     */
    private static void addMenuItemIfAbsent(ContextMenu menu, int itemId, int titleRes) {
        if (menu.findItem(itemId) == null) {
            menu.add(Menu.NONE, itemId, Menu.NONE, titleRes);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoCurrentItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if(shareEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdType.CONTENT, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        if(intent == null) return;

        setIntent(intent);

        Playlist p = Podcast32191_PlaylistManager
                .getCurrentPlaylist();
        if(p != null) {
            this.playlist = p;
        }
        int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
        if (trackIndex != -1) {
            loadTrack(trackIndex);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        Intent intent = null;
        switch (item.getItemId()) {
            case R.id.cancel_download:
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentFileUri());
                }
                result = true;
                break;
            case R.id.download:
                if (cacheService != null) {
                    cacheService.download(getCurrentFileUri(), false, false);
                } else {
                    Intent i = new Intent("com.pelvemex.JWPOD.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    i.putExtra("com.pelvemex.JWPOD.extra.FROM_URI", getCurrentFileUri());
                    i.putExtra("com.pelvemex.JWPOD.extra.AUTOPLAY", false);
                    startService(i);
                }
                result = true;
                break;
            case R.id.goto_current_track: {
                // A current index of -1 means the playlist has no current item, so a message is
                // shown instead of loading a track.
                if (playlist != null) {
                    int curTrackIndex = playlist.getCurrentIndex();
                    if (curTrackIndex != -1) {
                        loadTrack(curTrackIndex);
                        result = true;
                    } else {
                        // There is no current playlist item.
                        String message = getString(R.string.no_current_track);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        result = true;
                    }
                } else {
                    String message = getString(R.string.error_no_playlist);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    result = true;
                }
                break;
            }
            case R.id.delete:
                if (cacheService != null) {
                    cacheService.deleteCachedFile(getCurrentFileUri());
                } else {
                    Intent i = new Intent("com.pelvemex.JWPOD.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    i.putExtra("com.pelvemex.JWPOD.extra.FROM_URI", getCurrentFileUri());
                    startService(i);
                }
                result = true;
                break;
            case R.id.share: {
                // Builds "title (artist, album, date) uri" and leaves out any missing part.
                // Example: title "Ep 5", artist "A", no album and a date that parses give "Ep 5
                // (A, <abbreviated date>) " followed by the URI. With no playlist, the activity
                // title is shared instead.
                String text = "";
                String trackName = getTitle().toString();
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(trackIndex);
                    if (ai != null) {
                        String title = ai.title;
                        String artist = ai.artist;
                        String album = ai.album;
                        String dateStr = ai.date;
                        boolean hasArtist = artist != null && artist.length() > 0;
                        boolean hasAlbum = album != null && album.length() > 0;
                        boolean hasDate = dateStr != null && dateStr.length() > 0;
                        if(hasArtist || hasAlbum || hasDate) {
                            title += " (";
                            if(hasArtist) {
                                title += artist;
                                if(hasAlbum) {
                                    title+= ", " + album;
                                }
                                if(hasDate) {
                                    Date date = DateParser.parse(dateStr);
                                    if(date != null) {
                                        title += ", " + DateUtils.formatDateTime(Podcast32191_Episode.this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if(hasAlbum) {
                                title += album;
                                if(hasDate) {
                                    Date date = DateParser.parse(dateStr);
                                    if(date != null) {
                                        title += ", " + DateUtils.formatDateTime(Podcast32191_Episode.this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if(hasDate) {
                                Date date = DateParser.parse(dateStr);
                                if(date != null) {
                                    title += DateUtils.formatDateTime(Podcast32191_Episode.this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            title += ")";
                        }
                        title += " ";
                        text = title + ai.uri;
                    }
                } else {
                    text = trackName;
                }

                // The text is wrapped in the listening_to string and sent as plain text. The
                // Intent is started after the switch.
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT,
                        getString(R.string.listening_to, text));
                result = true;
                break;
            }
            case R.id.stop:
                // Same stop behaviour as the context menu entry: it is sent only when the service
                // holds this playlist.
                if (isPlaylistActive()) {
                    startService(new Intent("com.pelvemex.JWPOD.audio.action.STOP", null, getApplicationContext(), AudioService.class));
                }
                result = true;
                break;
            case R.id.rewind: {
                // Same rewind steps as the context menu entry: the service seeks to 0, the saved
                // position of the playing item is reset, and the bar is reset only if the shown
                // track is the playing one.
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if(audioItem != null) {
                            cacheService.setProgress(audioItem.uri, 0);
                        }
                    }
                    SeekBar bar = getSeekBar();
                    if(bar != null && isCurrentTrackActive()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                result = true;
                break;
            }
            case R.id.preferences:
                // Opens PodcastPreferences. onStart reads the chosen play mode back when this
                // activity becomes visible again.
                intent = new Intent(this, PodcastPreferences.class);
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        if (intent != null) {
            startActivity(intent);
        }

        return result;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        if(gotoCurrentItem != null) {
            if(playlist != null && audioService != null) {
                boolean isActivePlaylist = playlist.matches(audioService.getPlaylist());
                int playingIndex = playlist.getCurrentIndex();
                gotoCurrentItem.setVisible(isActivePlaylist && playingIndex != -1 && playingIndex != trackIndex);
            } else {
                gotoCurrentItem.setVisible(false);
            }
        }

        // Download, cancel and delete all need the cache service and a playlist, so all three are
        // hidden when either is missing or downloads are disabled.
        if(!downloadEnabled || cacheService == null || playlist == null) {
            if(downloadItem != null) {
                downloadItem.setVisible(false);
            }
            if(cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }
            if(deleteItem != null) {
                deleteItem.setVisible(false);
            }
        } else {
            String fileUri = getCurrentFileUri();

            // check if the current item needs to be downloaded
            AudioItem audioItem = playlist.getItem(trackIndex);
            // An item needs a download only when it is remote and not cached. Cancel is offered
            // only for such items that are queued or downloading, and delete only for cached ones.
            boolean needsDownload = audioItem != null && audioItem.isRemote()
                    && !cacheService.isCached(fileUri);

            if (downloadItem != null) {
                downloadItem.setVisible(needsDownload && canDownload(fileUri));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(needsDownload && isQueued(fileUri));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(cacheService.isCached(getCurrentFileUri()));
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("Track", trackIndex);
    }

    @Override
    protected void onStart() {
        super.onStart();

        if(playlist == null) {
            playlist = Podcast32191_PlaylistManager
                    .getCurrentPlaylist();
        }
        if(playlist != null) {
            int trackIndex;
            // An index already held, from saved state or an earlier start, wins over the intent
            // extra, so returning to the activity keeps the episode the user left.
            if (this.trackIndex != -1) {
                trackIndex = this.trackIndex;
                loadTrack(trackIndex);
            } else {
                Intent i = getIntent();
                if (i != null) {
                    trackIndex = i.getIntExtra("TRACK_INDEX", -1);
                    if (trackIndex != -1) {
                        loadTrack(trackIndex);
                    }
                }
            }
        }

        // Reread on every start, so a change made in PodcastPreferences applies to the next play.
        playMode = PodcastPreferences.getDefaultPlayMode(this);

        // The bind uses the START action with PLAYER_TYPE 2, and BIND_AUTO_CREATE creates the
        // service if needed. audioBindRequested blocks a second bind while the asynchronous
        // connection is still pending.
        if(!audioBound) {
            if(!audioBindRequested) {
                audioBindRequested = true;

                Intent intent = new Intent("com.pelvemex.JWPOD.audio.action.START", null, getApplicationContext(), AudioService.class);
                intent.putExtra("com.pelvemex.JWPOD.extra.PLAYER_TYPE", 2);
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }

        if(!cacheServiceBound) {
            if(!cacheBindRequested) {
                cacheBindRequested = true;

                // Bind to the cache service.
                Intent intent = new Intent("com.pelvemex.JWPOD.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
                bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE);
            }
        }

        if (audioReceiver == null) {
            // Set up the filters for all the audioService broadcasts we are interested in.
            IntentFilter intentFilter = new IntentFilter("com.pelvemex.JWPOD.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.pelvemex.JWPOD.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.pelvemex.JWPOD.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.pelvemex.JWPOD.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.pelvemex.JWPOD.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (fileDownloaderReceiver == null) {
            // Set up the filters for all the file downloader broadcasts we are interested in.
            IntentFilter intentFilter = new IntentFilter("com.pelvemex.JWPOD.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.pelvemex.JWPOD.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.pelvemex.JWPOD.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.pelvemex.JWPOD.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                registerReceiver(fileDownloaderReceiver, intentFilter);
            }
        }

        if (cacheReceiver == null) {
            // Set up the filters for all the cacheService broadcasts we are interested in.
            IntentFilter intentFilter = new IntentFilter("com.pelvemex.JWPOD.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.pelvemex.JWPOD.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.pelvemex.JWPOD.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.pelvemex.JWPOD.AudioCache.broadcast.DOWNLOADING");
            intentFilter.addAction("com.pelvemex.JWPOD.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.pelvemex.JWPOD.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.pelvemex.JWPOD.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.pelvemex.JWPOD.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                registerReceiver(cacheReceiver, intentFilter);
            }
        }

        // If the audio service has not connected yet, updateSeekBar only finds the view and
        // returns; onServiceConnected calls it again once the binding completes.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        if(cacheService != null) {
            cacheService.startSaving("Podcast32191_cache.dat");
        } else {
            // Save cached positions in local file.
            Intent intent = new Intent("com.pelvemex.JWPOD.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.pelvemex.JWPOD.extra.FILENAME", "Podcast32191_cache.dat");
            startService(intent);
        }

        // Unbind from the services.
        if(audioBound || audioBindRequested) {
            unbindService(audioConnection);
            audioBound = false;
            audioBindRequested = false;

            // Let go of the audio service. Important!
            audioService = null;
        }
        if(cacheServiceBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheBindRequested = false;

            // Let go of the cache service. Important!
            cacheService = null;
        }
        // Unregister any audioService broadcast receivers
        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        // Unregister any fileDownloader broadcast receivers
        if (fileDownloaderReceiver != null) {
            unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        // Unregister any cacheService broadcast receivers
        if (cacheReceiver != null) {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Dropping these view references makes the next start look them up again. A pending
        // seekBarUpdater run also stops at its null check.
        statusText = null;
        seekBar = null;
    }

    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int contrastColor) {
        if (vibrantColor != -1) {
            toolbarColor = vibrantColor;

            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
            linearLayout = (LinearLayout) findViewById(R.id.episode_header);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(contrastColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * True when the bound service holds a playlist matching this one, whatever track it is on.
     * Stop and rewind require this.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Stricter than isPlaylistActive: the service must also be on the shown trackIndex. Pause, the
     * play/stop entries and seek bar updates depend on this.
     */
    private boolean isCurrentTrackActive() {
        return audioService != null && playlist != null &&
                playlist.matches(audioService.getPlaylist()) && audioService.currentIndex == trackIndex;
    }

    /**
     * Starts the shown episode. First the service is given this playlist, so the TRACK_INDEX in
     * the PLAY intent refers to it. Local files and resources play directly. A remote item that is
     * cached plays from the cache; in STREAM mode an uncached one streams; otherwise it is queued
     * for download with autoplay. Every path passes the seek bar position as the start position.
     */
    private void playWithMode(PlayMode playMode) {
        if(playlist == null || !playlist.isValidIndex(trackIndex)) {
            return;
        }
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
        }

        String currentFileUri;
        AudioItem audioItem = playlist.getItem(trackIndex);
        if (audioItem == null) {
            return;
        }

        if (audioItem.isLocalFile() || audioItem.isResource()) {
            // Local items are played directly
            Intent intent = new Intent("com.pelvemex.JWPOD.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.pelvemex.JWPOD.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.pelvemex.JWPOD.extra.PLAYER_TYPE", 2);

            //
            // check track cached progress and seek position to it
            //
            int seekPos = getSeekPosition();
            intent.putExtra("com.pelvemex.JWPOD.extra.SEEK_TO", seekPos);

            currentFileUri = audioItem.uri;
            if (cacheService != null) {
                cacheService.setProgress(currentFileUri, seekPos);
            }

            this.setStatusState(CacheItem.CacheState.PLAYING);
            startAndBindAudio(intent);
        } else if (!audioItem.isStream() && audioItem.isRemote()) {
            // Remote items are played from the cache, streamed or downloaded
            if (cacheService == null) {
                Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                return;
            }
            currentFileUri = audioItem.uri;
            if (cacheService != null && cacheService.isCached(currentFileUri)) {
                Intent intent = new Intent("com.pelvemex.JWPOD.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                intent.putExtra("com.pelvemex.JWPOD.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.pelvemex.JWPOD.extra.PLAYER_TYPE", 2);

                //
                // check track cached progress and seek position to it
                //
                int seekPos = getSeekPosition();
                intent.putExtra("com.pelvemex.JWPOD.extra.SEEK_TO", seekPos);

                if (cacheService != null) {
                    cacheService.setProgress(currentFileUri, seekPos);
                }

                // The status shows STREAMING only if the service is already streaming this same
                // file; otherwise it shows PLAYING.
                boolean isStreaming = audioService != null
                        && isPlayingFile(audioService.getCurrentItem().uri) && audioService.isStreaming();
                final CacheItem.CacheState state = isStreaming ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                this.setStatusState(state);

                startAndBindAudio(intent);
            } else if (playMode == PlayMode.STREAM) {
                Intent intent = new Intent("com.pelvemex.JWPOD.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                intent.putExtra("com.pelvemex.JWPOD.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.pelvemex.JWPOD.extra.PLAYER_TYPE", 2);

                //
                // check cached progress and seek position to it
                //
                int seekPos = getSeekPosition();
                intent.putExtra("com.pelvemex.JWPOD.extra.SEEK_TO", seekPos);

                if (cacheService != null) {
                    cacheService.setProgress(currentFileUri, seekPos);
                }

                // The reverse of the cached case: an uncached item shows PLAYING only if the
                // service already plays this file from the cache, and otherwise STREAMING.
                boolean isPlaying = audioService != null
                        && isPlayingFile(audioService.getCurrentItem().uri) && audioService.isPlayingFromCache();
                final CacheItem.CacheState state = isPlaying ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING;
                this.setStatusState(state);

                startAndBindAudio(intent);
            } else {
                // Does nothing when the file is already queued, downloading, downloaded or
                // playing. A download also requires a non-empty URI and available external
                // storage.
                if (!canDownload(audioItem.uri)) {
                    return;
                }
                currentFileUri = audioItem.uri;
                if (currentFileUri != null && currentFileUri.length() > 0) {
                    if (ConnectivityChecker.isExternalStorageAvailable()) {
                        if (cacheService != null) {
                            //
                            // store current progress
                            //
                            int seekPos = getSeekPosition();
                            cacheService.setProgress(currentFileUri, seekPos);

                            boolean enqueued = cacheService.download(currentFileUri, false,  true);
                            if (!enqueued) {
                                Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                            }
                        }
                    } else {
                        Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                    }
                }
            }

        }
    }

    /**
     * Starting the service before binding keeps it running after this activity unbinds in onStop.
     * If already bound, only the seek bar is refreshed, which also restarts the once-per-second
     * updater.
     */
    private void startAndBindAudio(Intent intent) {
        startService(intent);

        if(!audioBound) {
            audioBindRequested = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }

    /**
     * Acts only when the service is on this playlist and track. The cache is marked PAUSED before
     * the PAUSE action is sent, so the status shown later matches.
     */
    private void pausePlayback() {
        if (audioService != null && playlist != null) {
            boolean isActive = playlist.matches(audioService.getPlaylist());
            boolean sameIndex = audioService.currentIndex == trackIndex;
            if (isActive && sameIndex) {
                if (cacheService != null) {
                    cacheService.setStatus(getCurrentFileUri(), CacheItem.CacheState.PAUSED);
                }
                Intent intent = new Intent("com.pelvemex.JWPOD.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
                startService(intent);
            }
        }
    }

    /**
     * Returns 0 when the layout has no seek bar, so playback starts from the beginning.
     */
    private int getSeekPosition() {
        int seekPos = 0;
        SeekBar bar = getSeekBar();
        if (bar != null) {
            seekPos = bar.getProgress();
        }
        return seekPos;
    }

    /**
     * Starts the blinking effect on the time widget.
     */
    private void startBlink() {
        // The running flag keeps a second call from posting the runnable twice, which would
        // otherwise make the blinks overlap.
        if (blinkTask != null) {
            if (!blinkTask.running) {
                blinkTask.handler.postDelayed(blinkTask.runnable, blinkTask.interval);
                blinkTask.running = true;
            }
        }
    }

    /**
     * Stops the blink effect on the time widget.
     */
    private void stopBlink() {
        // Removes pending runs and forces the time visible, so stopping mid-blink never leaves it
        // hidden. This happens only once the time view exists.
        if(blinkTask == null) return;

        if (timeCurrent != null) {
            blinkTask.handler.removeCallbacks(blinkTask.runnable);
            blinkTask.running = false;
            timeCurrent.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows free text such as download progress or an error; it is replaced by the next
     * setStatusState call.
     */
    private void setStatusMessage(String text) {
        if(statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(text);
        }
    }

    /**
     * STOPPED and READY clear the text; every other state shows its own display text.
     */
    private void setStatusState(CacheItem.CacheState state) {
        if(statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            if(state == CacheItem.CacheState.STOPPED || state == CacheItem.CacheState.READY) {
                statusText.setText("");
            } else {
                statusText.setText(state.getDisplayText(this));
            }
        }
    }

    /**
     * Without a bound cache service, the current status text stays unchanged.
     */
    private void updateCacheStatus(String fileUri) {
        if (cacheService != null) {
            setStatusState(cacheService.getStatus(fileUri));
        }
    }

    /**
     * Always looks the view up again and has no effect until the audio service is bound. When the
     * service is prepared on this track, the bar uses the live duration and position. Otherwise it
     * shows the cache's saved position. Example: paused at 65000 of 300000 ms gives max 300000,
     * progress 65000 and both times formatted, with no updater posted.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null || audioService == null) {
            return;
        }
        boolean isActive = (playlist != null && playlist.matches(audioService.getPlaylist()));
        boolean sameIndex = audioService.currentIndex == trackIndex;
        if (audioService.isPrepared() && isActive && sameIndex) {
            int max = audioService.getDuration();
            seekBar.setMax(max);
            int pos = audioService.getCurrentPosition();
            if (pos > 0) {
                seekBar.setProgress(pos);
                setCurrentTime(TimeFormatter.formatMillis(pos));
            } else {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }
            final int duration = audioService.getDuration();
            setTotalTime(duration > 0 ? TimeFormatter.formatMillis(duration) : "0:00");

            if (audioService.isPlaying()) {
                seekBar.postDelayed(seekBarUpdater, 1000);
            }
        } else {
            AudioItem audioItem = null;
            if (playlist != null) {
                audioItem = playlist.getItem(trackIndex);
            }
            if(cacheService != null && audioItem != null) {
                int pos = cacheService.getProgress(audioItem.uri);
                if (pos > 0) {
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.formatMillis(pos));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
            } else {
                seekBar.setProgress(0);
            }
        }
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                // Only user drags count. The service seeks only if it is on this track, but the
                // time text and the saved position always change, so the next play starts from the
                // dragged point.
                if (fromUser && audioService != null) {
                    boolean sameIndex = false;
                    if(playlist != null && playlist.matches(audioService.getPlaylist())) {
                        sameIndex = audioService.currentIndex == trackIndex;
                    }
                    if(sameIndex) {
                        audioService.seekTo(progress);
                    }

                    setCurrentTime(TimeFormatter.formatMillis(progress));

                    if (cacheService != null) {
                        cacheService.setProgress(getCurrentFileUri(), progress);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // isActive and sameIndex from above decide the buttons: pause shows only when this exact
        // track is playing.
        boolean isPlaying = audioService != null && audioService.isPlaying() && isActive && sameIndex;
        updatePlayPauseUi(isPlaying);
    }

    /**
     * Clears the bar and time when playback of the shown track stops.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void setCurrentTime(String text) {
        if(timeCurrent == null) {
            timeCurrent = (TextView) findViewById(R.id.time_current);
        }
        if(timeCurrent != null) {
            timeCurrent.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if(timeTotal == null) {
            timeTotal = (TextView) findViewById(R.id.time_total);
        }
        if(timeTotal != null) {
            timeTotal.setText(text);
        }
    }

    /**
     * Shows the episode at index and records it as trackIndex. An index with no item leaves the
     * screen and trackIndex unchanged. It then fills the title, position, date and description,
     * restores status and saved position, and syncs the controls with the service state.
     */
    private void loadTrack(int index) {
        if(playlist == null) {
            return;
        }
        AudioItem ai = playlist.getItem(index);
        if(ai != null) {
            trackIndex= index;

            // update UI fields
            String trackText = ai.title;
            String description = ai.description;

            String relative = "";
            // A date that parses is shown relative to now with abbreviated units and month, for
            // example a three-day-old episode as an abbreviated "3 days ago". A date that does not
            // parse is shown as given.
            if (ai.date != null && ai.date.length() > 0) {
                Date date = DateParser.parse(ai.date);
                Date now = new Date();
                if (date != null) {
                    relative = DateUtils
                            .getRelativeTimeSpanString(
                                    date.getTime(),
                                    now.getTime(),
                                    DateUtils.MINUTE_IN_MILLIS,
                                    DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH)
                            .toString();
                } else {
                    relative = ai.date;
                }
            }
            TextView title = (TextView) findViewById(R.id.title_text);
            if(title != null) {
                title.setText(trackText);
            }

            TextView track = (TextView) findViewById(R.id.track_text);
            if (trackIndex != -1 && this.playlist != null) {
                // The position is shown one-based: index 0 of 10 items reads as 1 of 10.
                String trackStr = getString(R.string.x_of_y, trackIndex + 1, this.playlist.size());
                if(track != null) {
                    track.setText(trackStr);
                    track.setVisibility(View.VISIBLE);
                }
            } else {
                //If there is no track data, ensure the text data are not visible.
                if(track != null) {
                    track.setVisibility(View.GONE);
                }
            }

            TextView date = (TextView) findViewById(R.id.date_text);
            if (relative != null && relative.length() > 0) {
                if(date != null) {
                    date.setText(relative);
                    date.setVisibility(View.VISIBLE);
                }
            }
            else {
                if(date != null) {
                    date.setVisibility(View.GONE);
                }
            }

            TextView descTextView = (TextView) findViewById(R.id.description_text);
            if (descTextView != null) {
                if (description == null) {
                    description = getString(R.string.no_description);
                }
                descTextView.setText(description);
            }
            String artist = "";
            TextView artistHeadingView = (TextView) findViewById(R.id.artist_heading);
            View artistLineView = findViewById(R.id.artist_line);
            TextView artistTextView = (TextView) findViewById(R.id.artist_text);
            // artist is always empty here, so the artist heading, line and text are always hidden.
            if (artist.length() > 0) {
                if(artistHeadingView != null) {
                    artistHeadingView.setVisibility(View.VISIBLE);
                }
                if(artistLineView != null) {
                    artistLineView.setVisibility(View.VISIBLE);
                }
                if(artistTextView != null) {
                    artistTextView.setText(artist);
                    artistTextView.setVisibility(View.VISIBLE);
                }

            } else {
                if(artistHeadingView != null) {
                    artistHeadingView.setVisibility(View.GONE);
                }
                if(artistLineView != null) {
                    artistLineView.setVisibility(View.GONE);
                }
                if(artistTextView != null) {
                    artistTextView.setVisibility(View.GONE);
                }
            }
            updateCacheStatus(ai.uri);
            restoreProgress(ai.uri);
            // The item duration is in seconds, while the bar works in milliseconds: 1800 s gives a
            // maximum of 1800000.
            if (ai.duration > 0) {
                setTotalTime(TimeFormatter.formatSeconds(ai.duration));
                if (getSeekBar() != null) {
                    seekBar.setMax(ai.duration * 1000);
                }
            }

            updateGotoMenu();
            refreshDownloadItems();
            if(audioService != null) {
                updatePlayPauseUi(audioService.isPlaying());

                // Mirrors the service state the same way AudioServiceReceiver does for
                // STATE_CHANGED: Playing refreshes and stops blinking, Paused blinks, Stopped
                // resets, and Preparing shows buffering for an uncached remote item.
                AudioService.PlaybackState s = audioService.getState();
                if (s == AudioService.PlaybackState.Playing) {
                    updateSeekBar();
                    stopBlink();

                    setStatusState(resolveCacheState(getCurrentFileUri(), CacheItem.CacheState.PLAYING));
                } else if (s == AudioService.PlaybackState.Paused) {
                    startBlink();
                    setStatusState(CacheItem.CacheState.PAUSED);
                } else if (s == AudioService.PlaybackState.Stopped) {
                    resetSeekBar();
                    stopBlink();

                    setStatusState(resolveCacheState(getCurrentFileUri(), CacheItem.CacheState.STOPPED));
                } else if(s == AudioService.PlaybackState.Preparing){
                    stopBlink();

                    if(playlist != null) {
                        ai = playlist.getItem(trackIndex);
                        if (ai != null && ai.isRemote()) {
                            if (cacheService == null || !cacheService.isCached(ai.uri)) {
                                String message = getString(R.string.buffering);
                                setStatusMessage(message);
                            }
                        }
                    }
                }
            }

            getActivityTitleForAnalytics();

            // analytics label; it is built but not used further
            new StringBuilder("Podcast (").append(ThemeHelper.getActivityLabel(this, activityIndex)).append(")");
        }
    }

    /**
     * Shows play or pause, never both, and points buttonsView at the matching listener. Views are
     * looked up lazily because this can run before onCreate cached them.
     */
    private void updatePlayPauseUi(boolean isPlaying) {
        if(playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if(pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if(buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
        }
        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }

    }

    /**
     * Changes only items whose visibility actually differs and invalidates the menu only then.
     * This avoids rebuilding it on every progress broadcast. Cancel here is visible only while
     * DOWNLOADING.
     */
    private void refreshDownloadItems() {
        boolean needsUpdate = false;

        if(cacheService != null && playlist != null) {
            String fileUri = getCurrentFileUri();

            // check if the current item needs to be downloaded
            AudioItem audioItem = playlist.getItem(trackIndex);
            boolean needsDownload = audioItem != null && audioItem.isRemote()
                    && !cacheService.isCached(fileUri);

            if (downloadItem != null) {
                boolean wasVisible = downloadItem.isVisible();
                boolean visible = needsDownload && canDownload(fileUri);
                if(wasVisible != visible) {
                    downloadItem.setVisible(visible);
                    needsUpdate = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean wasVisible = cancelDownloadItem.isVisible();
                boolean visible = needsDownload
                        && cacheService.getStatus(fileUri) == CacheItem.CacheState.DOWNLOADING;
                if(wasVisible != visible) {
                    cancelDownloadItem.setVisible(visible);
                    needsUpdate = true;
                }
            }
            if (deleteItem != null) {
                boolean wasVisible = deleteItem.isVisible();
                boolean visible = cacheService.isCached(getCurrentFileUri());
                if(wasVisible != visible) {
                    deleteItem.setVisible(visible);
                    needsUpdate = true;
                }
            }
        } else {
            if(downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                needsUpdate = true;
            }
            if(cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                needsUpdate = true;
            }
            if(deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                needsUpdate = true;
            }
        }
        if(needsUpdate) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Shows go-to-current when the service is on this playlist and its current index differs from
     * the shown one. Example: the service is on 2 and 4 is shown, so it is visible. The menu is
     * rebuilt only on a change.
     */
    private void updateGotoMenu() {
        if(gotoCurrentItem != null) {
            boolean prev = gotoCurrentItem.isVisible();
            boolean newState = audioService != null && trackIndex != -1
                    && isPlaylistActive()
                    && (playlist == null || playlist.getCurrentIndex() != trackIndex);

            if(prev != newState) {
                gotoCurrentItem.setVisible(newState);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Only positive saved positions are applied; zero or less leaves the bar as it is.
     */
    private void restoreProgress(String fileUri) {
        if(cacheService == null) {
            return;
        }
        int pos = cacheService.getProgress(fileUri);
        if(pos > 0 && getSeekBar() != null) {
            seekBar.setProgress(pos);
            setCurrentTime(TimeFormatter.formatMillis(pos));
        }
    }

    /**
     * Returns "" when there is no playlist or no item at trackIndex. The receivers reject empty
     * broadcast URIs before comparing, so "" never matches a broadcast.
     */
    private String getCurrentFileUri() {
        String currentUri = "";
        if(playlist != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            currentUri = audioItem != null ? audioItem.uri : "";
        }
        return currentUri;
    }

    /**
     * False without a cache service, or when the file is already queued, downloading, downloaded
     * or playing; any other status, including NONE, allows a download.
     */
    private boolean canDownload(String fileUri) {
        if (cacheService == null) {
            return false;
        }
        CacheItem.CacheState status = cacheService.getStatus(fileUri);
        if (status == CacheItem.CacheState.QUEUED
                || status == CacheItem.CacheState.DOWNLOADING
                || status == CacheItem.CacheState.DOWNLOADED
                || status == CacheItem.CacheState.PLAYING) {
            return false;
        }
        return true;
    }

    /**
     * True for QUEUED and DOWNLOADING, the two states in which a cancel makes sense.
     */
    private boolean isQueued(String fileUri) {
        if (cacheService == null) {
            return false;
        }
        CacheItem.CacheState status = cacheService.getStatus(fileUri);
        if (status == CacheItem.CacheState.QUEUED
                || status == CacheItem.CacheState.DOWNLOADING) {
            return true;
        }
        return false;
    }

    /**
     * Null or empty URIs never match, so a broadcast without a file cannot update the shown
     * episode.
     */
    private boolean isPlayingFile(String fileUri) {
        return fileUri != null && fileUri.length() > 0 && fileUri.equals(getCurrentFileUri());
    }

    /**
     * Listens for playback broadcasts from the audio service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * STATE_CHANGED is applied only when it is podcast playback, the playlist's current index
         * is the shown track, and the broadcast item matches that entry. Any other state change
         * resets the controls to not playing. PlaybackState.valueOf needs the STATE extra to be an
         * exact constant name and throws IllegalArgumentException otherwise.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pelvemex.JWPOD.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.pelvemex.JWPOD.extra.STATE");
                int playerType = intent.getIntExtra("com.pelvemex.JWPOD.extra.PLAYER_TYPE", 0);
                AudioItem currAudioItem = intent.getParcelableExtra("com.pelvemex.JWPOD.extra.CURRENT_ITEM");
                if (playerType == 2 && playlist != null && currAudioItem != null &&
                        playlist.getCurrentIndex() == trackIndex &&
                        currAudioItem.matches(playlist.getCurrentItem())) {
                    AudioService.PlaybackState s = AudioService.PlaybackState.valueOf(stateName);
                    boolean isPlaying = (s == AudioService.PlaybackState.Playing);
                    updatePlayPauseUi(isPlaying);

                    if (s == AudioService.PlaybackState.Playing) {
                        updateSeekBar();
                        stopBlink();

                        setStatusState(resolveCacheState(getCurrentFileUri(), CacheItem.CacheState.PLAYING));
                    } else if (s == AudioService.PlaybackState.Paused) {
                        startBlink();
                        setStatusState(CacheItem.CacheState.PAUSED);
                    } else if (s == AudioService.PlaybackState.Stopped) {
                        resetSeekBar();
                        stopBlink();

                        setStatusState(resolveCacheState(getCurrentFileUri(), CacheItem.CacheState.STOPPED));
                    } else if (s == AudioService.PlaybackState.Preparing) {
                        stopBlink();

                        if (playlist != null) {
                            AudioItem ai = playlist.getItem(trackIndex);
                            if (ai != null && ai.isRemote()) {
                                if (cacheService == null || !cacheService.isCached(ai.uri)) {
                                    String message = getString(R.string.buffering);
                                    setStatusMessage(message);
                                }
                            }
                        }
                    }

                    // Playing can move the service's current index, so go-to-current is
                    // recomputed.
                    if(s == AudioService.PlaybackState.Playing) {
                        updateGotoMenu();
                    }
                } else {
                    resetSeekBar();
                    updatePlayPauseUi(false);
                    stopBlink();
                }
            } else if ("com.pelvemex.JWPOD.broadcast.POSITION_CHANGED".equals(action)) {
                // Accepted only for the shown file. The position also goes into the cache, so
                // leaving and returning restores it.
                String fileUri = intent.getStringExtra("com.pelvemex.JWPOD.extra.FILE");
                if(isPlayingFile(fileUri)) {
                    int position = intent.getIntExtra("com.pelvemex.JWPOD.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatMillis(position));
                    }
                    if(cacheService != null) {
                        cacheService.setProgress(fileUri, position);
                    }
                }
            } else if("com.pelvemex.JWPOD.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // nothing to update
            } else if("com.pelvemex.JWPOD.broadcast.TRACK_CHANGED".equals(action)) {
                // Loads whatever index the service moved to, so the screen follows the playlist as
                // it advances.
                int index = intent.getIntExtra("com.pelvemex.JWPOD.extra.TRACK_INDEX", -1);
                if(index != Podcast32191_Episode.this.trackIndex) {
                    loadTrack(index);
                }
            } else if("com.pelvemex.JWPOD.broadcast.ERROR".equals(action)) {
                // Playback errors are shown only while bound and are not filtered by file.
                if (audioService != null) {
                    setStatusState(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    // Cache Service Management
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * Reacts to cache events for the shown file. LOADED is matched on the cache file name
         * selected in cacheConnection instead of a URI.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pelvemex.JWPOD.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.pelvemex.JWPOD.extra.FILENAME");
                if(fileName != null && fileName.equals("Podcast32191_cache.dat")) {
                    refreshDownloadItems();
                }
            } else if ("com.pelvemex.JWPOD.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fileUri = intent.getStringExtra("com.pelvemex.JWPOD.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0
                        && fileUri.equals(getCurrentFileUri())) {
                    refreshDownloadItems();
                }
            } else if ("com.pelvemex.JWPOD.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                       "com.pelvemex.JWPOD.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fileUri = intent.getStringExtra("com.pelvemex.JWPOD.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0
                        && fileUri.equals(getCurrentFileUri())) {
                    if(downloadProgress == null) {
                        downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                    }
                    if(downloadProgress != null) {
                        downloadProgress.setVisibility(View.GONE);
                    }

                    refreshDownloadItems();

                    // The autoplay flag comes from the download request. When set, playback starts
                    // from the position stored for this file before the download.
                    boolean autoPlay = intent.getBooleanExtra("com.pelvemex.JWPOD.extra.AUTOPLAY", false);
                    if(autoPlay) {
                        Intent playIntent = new Intent("com.pelvemex.JWPOD.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        setStatusState(CacheItem.CacheState.PLAYING);
                        if (fileUri != null && cacheService != null && playlist != null) {
                            // -1 stands for a cache with no map and means no position is stored.
                            int pos = cacheService.getProgress(fileUri);
                            playIntent.putExtra("com.pelvemex.JWPOD.extra.SEEK_TO", pos);
                            if(pos != -1) {
                                // setItemStatus stores both the position and PLAYING; with no
                                // stored position, only the status is set.
                                cacheService.setItemStatus(fileUri, pos, CacheItem.CacheState.PLAYING);
                            } else {
                                cacheService.setStatus(fileUri, CacheItem.CacheState.PLAYING);
                            }
                        }
                        playIntent.putExtra("com.pelvemex.JWPOD.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.pelvemex.JWPOD.extra.PLAYER_TYPE", 2);
                        // start AudioService and bind to it
                        startAndBindAudio(playIntent);
                    } else {
                        setStatusState(CacheItem.CacheState.DOWNLOADED);
                        if (fileUri != null && cacheService != null && playlist != null) {
                            // Without autoplay, the live position is stored only when the service
                            // is prepared on this track; otherwise only the DOWNLOADED status is
                            // recorded.
                            int pos = isCurrentTrackActive() && audioService.isPrepared() ? audioService.getCurrentPosition() : -1;
                            if(pos != -1) {
                                cacheService.setItemStatus(fileUri, pos, CacheItem.CacheState.DOWNLOADED);
                            } else {
                                cacheService.setStatus(fileUri, CacheItem.CacheState.DOWNLOADED);
                            }
                        }
                    }
                }
            } else if ("com.pelvemex.JWPOD.AudioCache.broadcast.DELETED".equals(action)) {
                String fileUri = intent.getStringExtra("com.pelvemex.JWPOD.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0
                        && fileUri.equals(getCurrentFileUri())) {
                    String status = context.getString(R.string.status_deleted);
                    setStatusMessage(status);
                    if(handler != null) {
                        // The deleted message stays for 4500 ms. After that the status goes back
                        // to PLAYING or PAUSED if the service is in that state, or otherwise to
                        // the cache status, and the download items are refreshed.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        setStatusState(CacheItem.CacheState.PLAYING);
                                    } else if(audioService.isPaused()) {
                                        setStatusState(CacheItem.CacheState.PAUSED);
                                    } else {
                                        if(cacheService != null) {
                                            CacheItem.CacheState s = cacheService.getStatus(getCurrentFileUri());
                                            setStatusState(s);
                                        }
                                    }
                                } else {
                                    if(cacheService != null) {
                                        CacheItem.CacheState s = cacheService.getStatus(getCurrentFileUri());
                                        setStatusState(s);
                                    }
                                }
                                refreshDownloadItems();
                            }
                        }, 4500);
                    }
                    Toast.makeText(Podcast32191_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("com.pelvemex.JWPOD.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fileUri = intent.getStringExtra("com.pelvemex.JWPOD.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0
                        && fileUri.equals(getCurrentFileUri())) {
                    setStatusState(CacheItem.CacheState.CANCELLED);
                    refreshDownloadItems();
                }
            } else if ("com.pelvemex.JWPOD.AudioCache.broadcast.ERROR".equals(action)) {
                String fileUri = intent.getStringExtra("com.pelvemex.JWPOD.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0
                        && fileUri.equals(getCurrentFileUri())) {
                    String errorMsg = intent.getStringExtra("com.pelvemex.JWPOD.extra.ERROR_MESSAGE");
                    if (errorMsg != null && errorMsg.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, errorMsg));
                    } else {
                        setStatusState(CacheItem.CacheState.ERROR);
                    }

                    refreshDownloadItems();
                }
            } else if ("com.pelvemex.JWPOD.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String fileUri = intent.getStringExtra("com.pelvemex.JWPOD.extra.FILE");
                if (fileUri != null && fileUri.length() > 0
                        && fileUri.equals(getCurrentFileUri())) {
                    String statusName = intent.getStringExtra("com.pelvemex.JWPOD.extra.STATUS");
                    if (statusName != null) {
                        // valueOf needs the STATUS extra to be an exact CacheState name and throws
                        // IllegalArgumentException otherwise.
                        CacheItem.CacheState s = CacheItem.CacheState.valueOf(statusName);
                        setStatusState(s);
                        refreshDownloadItems();
                    }
                }
            }
        }
    }

    /**
     * Used by the pause button and, while playing, by buttonsView.
     */
    private final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            pausePlayback();
        }
    }

    /**
     * Starts playback in the preferred mode; used by the play button and, while not playing, by
     * buttonsView.
     */
    private final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            playWithMode(playMode);
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Receives download progress, cancellation and error broadcasts for the
     * current episode.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * Shows progress for the shown file only. A PROGRESS broadcast with a known total sets the
         * text and progress bar; one without a total shows only the bytes received. CANCELLED and
         * ERROR hide the bar.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pelvemex.JWPOD.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fileUri = intent.getStringExtra("com.pelvemex.JWPOD.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0
                        && fileUri.equals(getCurrentFileUri())) {
                    long progress = intent.getLongExtra("com.pelvemex.JWPOD.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.pelvemex.JWPOD.extra.TOTAL_BYTES", 0);
                    if(total > 0) {
                        String status = TimeFormatter.formatProgress(
                                context,
                                progress,
                                total,
                                context.getString(R.string.downloading_x_of_y_bytesize)
                        );
                        setStatusMessage(status);

                        // Both byte counts go through the same conversion, so value and max keep
                        // their ratio. The bar is hidden once value reaches max.
                        int value = TimeFormatter.toProgressValue(progress);
                        int max = TimeFormatter.toProgressValue(total);
                        if(downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if(downloadProgress != null) {
                            downloadProgress.setMax(max);
                            downloadProgress.setProgress(value);
                            downloadProgress.setVisibility(value < max ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        // With no total size, only the byte count downloaded so far is shown, and
                        // the progress bar is left as it is.
                        String status = TimeFormatter.formatSize(context, progress, context.getString(R.string.downloading_x_bytesize)
                        );
                        setStatusMessage(status);
                    }
                    refreshDownloadItems();
                }
            } else if ("com.pelvemex.JWPOD.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fileUri = intent.getStringExtra("com.pelvemex.JWPOD.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0
                        && fileUri.equals(getCurrentFileUri())) {
                    setStatusState(CacheItem.CacheState.CANCELLED);
                    if(downloadProgress == null) {
                        downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                    }
                    if(downloadProgress != null) {
                        downloadProgress.setVisibility(View.GONE);
                    }
                    refreshDownloadItems();
                }
            } else if ("com.pelvemex.JWPOD.FileDownloader.broadcast.ERROR".equals(action)) {
                String fileUri = intent.getStringExtra("com.pelvemex.JWPOD.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0
                        && fileUri.equals(getCurrentFileUri())) {

                    // A non-empty error message from the broadcast is shown inside error_message;
                    // otherwise the generic ERROR status text is used.
                    String errorMsg = intent.getStringExtra("com.pelvemex.JWPOD.extra.ERROR_MESSAGE");
                    if (errorMsg != null && errorMsg.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, errorMsg));
                    } else {
                        setStatusState(CacheItem.CacheState.ERROR);
                    }

                    if(downloadProgress == null) {
                        downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                    }
                    if(downloadProgress != null) {
                        downloadProgress.setVisibility(View.GONE);
                    }
                    refreshDownloadItems();
                }
            }
        }
    }
}
