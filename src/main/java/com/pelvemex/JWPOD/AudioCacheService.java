/*
 * Keeps a map of audio cache entries keyed by source URI and drives downloading, deleting, saving
 * and loading of that map through other services, passing their results on as this service's own
 * broadcasts. onStartCommand turns action intents into calls to download, deleteCachedFile,
 * startSaving or startLoading, which start FileDownloader, AudioCacheSaver or AudioCacheLoader.
 * Their broadcasts come back to the three inner receivers registered in onCreate, which update
 * cacheMap and the saving, loading and pending fields. Every status change inside cacheMap is
 * rebroadcast through the listener installed on it. A cache switch saves the loaded file first and
 * loads the pending file only after the saver reports back; bound clients reach the store methods
 * through onBind.
 */
package com.pelvemex.JWPOD;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.pelvemex.JWPOD.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements AudioCacheStore by passing each call to cacheMap; while cacheMap is null (after
 * onDestroy) the getters return empty defaults and the setters do nothing.
 */
public class AudioCacheService extends Service implements AudioCacheStore {

    /**
     * Only a report whose filename equals savingFilename is acted on, so a late reply for an
     * earlier save is ignored. SAVED, CANCELLED and ERROR all clear the saving state and then
     * start any pending switch, so a switch goes ahead even when the save did not succeed.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pelvemex.JWPOD.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.pelvemex.JWPOD.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    Intent saved = new Intent();
                    saved.setAction("com.pelvemex.JWPOD.AudioCache.broadcast.SAVED");
                    saved.addCategory(Intent.CATEGORY_DEFAULT);
                    saved.putExtra("com.pelvemex.JWPOD.extra.FILENAME", filename);
                    sendBroadcast(saved);
                    saving = false;
                    // Clearing savingFilename lets the same file be saved again, because
                    // startSaving refuses a name equal to savingFilename.
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoading(pendingFilename);
                        // Cleared even when startLoading declined because that file was already
                        // loading, so the switch is not started a second time later.
                        pendingFilename = "";
                    }
                }
            } else if ("com.pelvemex.JWPOD.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.pelvemex.JWPOD.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    saving = false;
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoading(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.pelvemex.JWPOD.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.pelvemex.JWPOD.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    saving = false;
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoading(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Only a report whose filename equals loadingFilename is handled; a LOADED report replaces
     * cacheMap with the store carried in the broadcast.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pelvemex.JWPOD.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.pelvemex.JWPOD.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    loadedFilename = filename;
                    // The parcelled store becomes the whole current map, so entries of the
                    // previous map are no longer reachable from this service and the listener set
                    // in onCreate is no longer attached.
                    cacheMap = intent.getParcelableExtra("com.pelvemex.JWPOD.extra.AUDIO_CACHE");
                    // If the loaded file was the switch target, the pending name is cleared so a
                    // later save reply does not load it again.
                    if (filename.equals(pendingFilename)) {
                        pendingFilename = "";
                    }
                    // Reinstalls the same forwarding listener as onCreate, so status changes of
                    // the new map are rebroadcast and passed to statusListener.
                    cacheMap.setStatusListener(new StatusListener() {
                        @Override
                        public final void onStatusChanged(String uri, CacheState status) {
                            broadcastStatusChange(uri, status);
                            if (statusListener != null)
                                statusListener.onStatusChanged(uri, status);
                        }
                    });
                    Intent loaded = new Intent();
                    loaded.setAction("com.pelvemex.JWPOD.AudioCache.broadcast.LOADED");
                    loaded.addCategory(Intent.CATEGORY_DEFAULT);
                    loaded.putExtra("com.pelvemex.JWPOD.extra.FILENAME", filename);
                    sendBroadcast(loaded);
                    loading = false;
                    loadingFilename = "";
                }
            } else if ("com.pelvemex.JWPOD.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.pelvemex.JWPOD.extra.FILENAME");
                // CANCELLED and ERROR leave cacheMap and loadedFilename as they were, so the
                // previously loaded cache stays in use.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loading = false;
                    loadingFilename = "";
                }
            } else if ("com.pelvemex.JWPOD.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.pelvemex.JWPOD.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loading = false;
                    loadingFilename = "";
                }
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder wrapping this service, through which clients call
        // the store methods.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {

        // A null map or the shared EMPTY instance is replaced by a fresh map, so the setters below
        // always work on a map of this service's own.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap();
        }

        // statusListener is read on every change, so a listener set later through
        // setStatusListener still receives updates.
        cacheMap.setStatusListener(new StatusListener() {
            @Override
            public final void onStatusChanged(String uri, CacheState status) {
                broadcastStatusChange(uri, status);
                if (statusListener != null) statusListener.onStatusChanged(uri, status);
            }
        });

        // Each receiver is created and registered only while its field is null; onDestroy
        // unregisters it and nulls the field, keeping registration and unregistration paired.
        if (downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter(
                    "com.pelvemex.JWPOD.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.pelvemex.JWPOD.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.pelvemex.JWPOD.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.pelvemex.JWPOD.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                registerAppReceiver(downloaderReceiver, downloaderFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter(
                    "com.pelvemex.JWPOD.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.pelvemex.JWPOD.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.pelvemex.JWPOD.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, saverFilter);
                // Resets the saving state at registration so no stale savingFilename blocks the
                // first startSaving.
                saving = false;
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter(
                    "com.pelvemex.JWPOD.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.pelvemex.JWPOD.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.pelvemex.JWPOD.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, loaderFilter);
                loading = false;
                loadingFilename = "";
            }
        }
    }


    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // From TIRAMISU the flag is passed so these receivers take only broadcasts sent from
        // within the app; older releases use the overload without flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    @Override
    public void onDestroy() {

        // The receivers are unregistered before the final save below, so the saver's reply to that
        // save is not handled by this instance.
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFilename = "";
        }

        // Saves the current map under the file it was loaded from; startSaving does nothing when
        // loadedFilename is empty, that is when no LOADED report was ever handled. It must run
        // before cacheMap is nulled because the save intent carries the map.
        startSaving(loadedFilename);

        if (cacheMap != null) {
            // Detaching the listener stops status changes on the old map from being broadcast by a
            // destroyed service.
            cacheMap.setStatusListener(null);
        }

        cacheMap = null;
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // START_NOT_STICKY below means the system does not restart this service with a null
        // intent.
        String action = intent.getAction();

        if (action.equals("com.pelvemex.JWPOD.AudioCache.action.START")) {
            // nothing to do
        } else if (action
                .equals("com.pelvemex.JWPOD.AudioCache.action.SAVE_CACHE")) {
            String filename = intent
                    .getStringExtra("com.pelvemex.JWPOD.extra.FILENAME");
            // Save and load fall back to the same default file name, so a save and a load without
            // a name refer to the same file.
            if (filename == null || filename.length() == 0)
                filename = "com.pelvemex.JWPOD_cache.dat";
            startSaving(filename);
        } else if (action
                .equals("com.pelvemex.JWPOD.AudioCache.action.LOAD_CACHE")) {
            String filename = intent
                    .getStringExtra("com.pelvemex.JWPOD.extra.FILENAME");
            if (filename == null || filename.length() == 0)
                filename = "com.pelvemex.JWPOD_cache.dat";
            startLoading(filename);
        } else if (action
                .equals("com.pelvemex.JWPOD.AudioCache.action.SET_ITEM")) {
            // nothing to do
        } else if (action
                .equals("com.pelvemex.JWPOD.AudioCache.action.DOWNLOAD")) {

            String fromUri = intent
                    .getStringExtra("com.pelvemex.JWPOD.extra.FROM_URI");
            // overwrite defaults to false, so an existing cached file is reused unless the caller
            // asks otherwise.
            boolean overwrite = intent
                    .getBooleanExtra("com.pelvemex.JWPOD.extra.OVERWRITE",
                            false);
            boolean autoplay = intent.getBooleanExtra(
                    "com.pelvemex.JWPOD.extra.AUTOPLAY", false);
            download(fromUri, overwrite, autoplay);

        } else if (action
                .equals("com.pelvemex.JWPOD.AudioCache.action.DELETE")) {
            String fromUri = intent
                    .getStringExtra("com.pelvemex.JWPOD.extra.FROM_URI");
            deleteCachedFile(fromUri);
        }
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    private final Handler handler = new Handler();

    /**
     * Each branch acts only on a non-empty URI already present in cacheMap; broadcasts for unknown
     * URIs are dropped. The action equals at most one string, so at most one branch runs.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.pelvemex.JWPOD.FileDownloader.broadcast.DOWNLOADING"
                    .equals(action)) {
                final String fromUri = intent
                        .getStringExtra("com.pelvemex.JWPOD.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0
                        && cacheMap.contains(fromUri)) {
                    final String path = intent
                            .getStringExtra("com.pelvemex.JWPOD.extra.TO_PATH");
                    // The relayed DOWNLOADING broadcast carries the same FROM_URI and TO_PATH the
                    // downloader reported.
                    cacheMap.setStatus(fromUri, CacheState.DOWNLOADING);
                    Intent downloading = new Intent();
                    downloading
                            .setAction("com.pelvemex.JWPOD.AudioCache.broadcast.DOWNLOADING");
                    downloading.addCategory(Intent.CATEGORY_DEFAULT);
                    downloading.putExtra(
                            "com.pelvemex.JWPOD.extra.FROM_URI", fromUri);
                    downloading.putExtra(
                            "com.pelvemex.JWPOD.extra.TO_PATH", path);
                    sendBroadcast(downloading);
                }
            }
            if ("com.pelvemex.JWPOD.FileDownloader.broadcast.DOWNLOADED"
                    .equals(action)) {

                final String fromUri = intent
                        .getStringExtra("com.pelvemex.JWPOD.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0
                        && cacheMap.contains(fromUri)) {
                    final String path = intent
                            .getStringExtra("com.pelvemex.JWPOD.extra.TO_PATH");
                    // Both the downloaded flag and the DOWNLOADED status are set for the entry
                    // before the result is relayed.
                    cacheMap.setDownloaded(fromUri, true);
                    cacheMap.setStatus(fromUri, CacheState.DOWNLOADED);
                    // The AUTOPLAY flag in the downloader's broadcast is forwarded unchanged,
                    // defaulting to false when absent.
                    boolean autoplay = intent
                            .getBooleanExtra(
                                    "com.pelvemex.JWPOD.extra.AUTOPLAY",
                                    false);

                    Intent downloaded = new Intent();
                    downloaded
                            .setAction("com.pelvemex.JWPOD.AudioCache.broadcast.DOWNLOADED");
                    downloaded.addCategory(Intent.CATEGORY_DEFAULT);
                    downloaded.putExtra(
                            "com.pelvemex.JWPOD.extra.FROM_URI", fromUri);
                    downloaded.putExtra(
                            "com.pelvemex.JWPOD.extra.TO_PATH", path);
                    downloaded.putExtra(
                            "com.pelvemex.JWPOD.extra.AUTOPLAY",
                            autoplay);
                    sendBroadcast(downloaded);
                }
            } else if ("com.pelvemex.JWPOD.FileDownloader.broadcast.CANCELLED"
                    .equals(action)) {
                final String fromUri = intent
                        .getStringExtra("com.pelvemex.JWPOD.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0
                        && cacheMap.contains(fromUri)) {

                    // Cancellation only updates the entry status; no AudioCache CANCELLED
                    // broadcast is sent, unlike for the saver and loader.
                    cacheMap.setStatus(fromUri, CacheState.CANCELLED);
                }
            } else if ("com.pelvemex.JWPOD.FileDownloader.broadcast.ERROR"
                    .equals(action)) {
                final String fromUri = intent
                        .getStringExtra("com.pelvemex.JWPOD.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0
                        && cacheMap.contains(fromUri)) {

                    cacheMap.setStatus(fromUri, CacheState.ERROR);

                    // A message from the downloader is sent under the FILE extra; without one,
                    // broadcastError sends an empty FILE.
                    String message = intent.getStringExtra("com.pelvemex.JWPOD.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        Intent error = new Intent();
                        error.setAction("com.pelvemex.JWPOD.AudioCache.broadcast.ERROR");
                        error.addCategory(Intent.CATEGORY_DEFAULT);
                        error.putExtra("com.pelvemex.JWPOD.extra.FILE", message);
                        sendBroadcast(error);
                    } else {
                        broadcastError();
                    }
                }
            }
        }
    }

    /**
     * The single external listener; each setStatusListener call replaces it, and null turns
     * forwarding off.
     */
    private StatusListener statusListener;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private boolean saving;
    /**
     * Name of the file currently being saved, empty when no save is in progress.
     */
    private String savingFilename;
    private AudioCacheLoaderReceiver loaderReceiver;
    private boolean loading;
    /**
     * Name of the file currently being loaded, empty when no load is in progress.
     */
    private String loadingFilename;
    /**
     * File the current cacheMap came from, empty until a LOADED report is handled; onDestroy and
     * switchCache save back to it.
     */
    private String loadedFilename = "";
    /**
     * Target of switchCache that waits for the current save to finish; empty when no switch is
     * waiting.
     */
    private String pendingFilename = "";
    @Override
    public final CacheItem getItem(String fromUri) {
        // Each accessor below falls back to an empty value (empty item, empty string, false, -1 or
        // NONE) when cacheMap is null.
        return (cacheMap != null) ? cacheMap.getItem(fromUri) : CacheItem.empty();
    }

    @Override
    public final String getCacheDirPath() {
        return (cacheMap != null) ? cacheMap.getCacheDirPath() : "";
    }

    @Override
    public final void setStatusListener(StatusListener listener) {
        statusListener = listener;
    }

    @Override
    public final void setProgress(String fromUri, int progress) {
        if (cacheMap != null) cacheMap.setProgress(fromUri, progress);
    }

    @Override
    public final void setItemStatus(String fromUri, int progress, CacheState status) {
        if (cacheMap != null) cacheMap.setItemStatus(fromUri, progress, status);
    }

    @Override
    public final void setStatus(String fromUri, CacheState status) {
        if (cacheMap != null) cacheMap.setStatus(fromUri, status);
    }

    @Override
    public final void setFilePath(String fromUri, String filePath) {
        if (cacheMap != null) cacheMap.setFilePath(fromUri, filePath);
    }

    @Override
    public final void setDownloaded(String fromUri, boolean downloaded) {
        if (cacheMap != null) cacheMap.setDownloaded(fromUri, downloaded);
    }

    @Override
    public final boolean contains(String fromUri) {
        return (cacheMap != null) ? cacheMap.contains(fromUri) : false;
    }

    @Override
    public final boolean isCached(String fromUri) {
        return (cacheMap!=null) ? cacheMap.isCached(fromUri) : false;
    }

    @Override
    public final int getProgress(String fromUri) {
        return (cacheMap != null) ? cacheMap.getProgress(fromUri) : -1;
    }

    @Override
    public final CacheState getStatus(String fromUri) {
        return (cacheMap != null) ? cacheMap.getStatus(fromUri) : CacheState.NONE;
    }

    @Override
    public final String getFilePath(String fromUri) {
        return (cacheMap != null) ? cacheMap.getFilePath(fromUri) : "";
    }

    @Override
    public final String getFileName(String fromUri) {
        return (cacheMap != null) ? cacheMap.getFileName(fromUri) : "";
    }

    @Override
    public final String createPath(String fromUri) {
        return (cacheMap != null) ? cacheMap.createPath(fromUri) : "";
    }

    /**
     * startSaving casts this field to AudioCacheMap, so any store assigned here, including the one
     * received from the loader, must be of that class.
     */
    private AudioCacheStore cacheMap = new AudioCacheMap();


    /**
     * Returns true when the file is already cached on disk (ALREADY_IN_CACHE broadcast) or a
     * download was started, and false when there is no map, the URI is empty, or
     * ConnectivityChecker reports no connection.
     */
    public final boolean download(final String fromUri, boolean overwrite, boolean autoplay) {
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            // an existing cached file is reused unless overwriting was requested
            if (!overwrite && cacheMap.isCached(fromUri)) {
                String path = cacheMap.getFilePath(fromUri);
                // An entry marked cached whose file is missing on disk falls through to a fresh
                // download even without overwrite.
                if (new File(path).exists()) {
                    cacheMap.setStatus(fromUri, CacheState.READY);
                    Intent already = new Intent();
                    already.setAction(
                            "com.pelvemex.JWPOD.AudioCache.broadcast.ALREADY_IN_CACHE");
                    already.addCategory(Intent.CATEGORY_DEFAULT);
                    already.putExtra(
                            "com.pelvemex.JWPOD.extra.FROM_URI", fromUri);
                    already.putExtra(
                            "com.pelvemex.JWPOD.extra.TO_PATH", path);
                    already.putExtra(
                            "com.pelvemex.JWPOD.extra.AUTOPLAY",
                            autoplay);
                    sendBroadcast(already);
                    return true;
                }
            }
            if (ConnectivityChecker.isAvailable()) {
                cacheMap.setStatus(fromUri, CacheState.QUEUED);
                // Creates the cache directory first, then stores the new path in the entry before
                // starting the downloader, so the stored path matches the one the downloader
                // reports back.
                new File(cacheMap.getCacheDirPath()).mkdirs();
                String path = cacheMap.createPath(fromUri);
                cacheMap.setFilePath(fromUri, path);
                Intent download = new Intent(this, FileDownloader.class);
                download.putExtra("com.pelvemex.JWPOD.extra.FROM_URI", fromUri);
                download.putExtra("com.pelvemex.JWPOD.extra.TO_PATH",
                        cacheMap.getFilePath(fromUri));
                download.putExtra("com.pelvemex.JWPOD.extra.ACCEPT_HEADER", "audio/*");
                download.putExtra("com.pelvemex.JWPOD.extra.AUTOPLAY", autoplay);
                download.putExtra("com.pelvemex.JWPOD.extra.OVERWRITE", false);
                ArrayList<String> unacceptableTypes = new ArrayList<String>();
                unacceptableTypes.add("text/html");
                download.putStringArrayListExtra("com.pelvemex.JWPOD.extra.UNACCEPTABLE_MIME_TYPES",
                        unacceptableTypes);
                startService(download);
                return true;
            }
        }
        return false;
    }

    /**
     * Sends ERROR with an empty FILE extra, used when no message or URI is available.
     */
    final void broadcastError() {
        Intent error = new Intent();
        error.setAction("com.pelvemex.JWPOD.AudioCache.broadcast.ERROR");
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra("com.pelvemex.JWPOD.extra.FILE", "");
        sendBroadcast(error);
    }

    /**
     * The status is sent as its enum name, so a receiver can turn it back with CacheState.valueOf.
     */
    final void broadcastStatusChange(String fromUri, CacheState status) {
        Intent statusChange = new Intent();
        statusChange.setAction("com.pelvemex.JWPOD.AudioCache.broadcast.STATUS_CHANGE");
        statusChange.addCategory(Intent.CATEGORY_DEFAULT);
        statusChange.putExtra("com.pelvemex.JWPOD.extra.STATUS", status.name());
        statusChange.putExtra("com.pelvemex.JWPOD.extra.FILE", fromUri);
        sendBroadcast(statusChange);
    }
    /**
     * Refuses an empty name, a null map, or a name already being saved; a different name replaces
     * savingFilename. Example: while "a" is saving, startSaving("b") sets savingFilename to "b",
     * and the later SAVED report for "a" is then ignored by the receiver.
     */
    final void startSaving(String filename) {
        if (filename != null && filename.length() > 0 && cacheMap != null &&
                !filename.equals(savingFilename)) {
            Intent save = new Intent(this, AudioCacheSaver.class);
            // The map travels as a parcelable extra, so the saver gets the entries as they are at
            // this moment.
            save.putExtra("com.pelvemex.JWPOD.extra.AUDIO_CACHE", (AudioCacheMap) cacheMap);
            save.putExtra("com.pelvemex.JWPOD.extra.FILENAME", filename);
            saving = true;
            savingFilename = filename;
            startService(save);
        }
    }

    /**
     * Same guards as startSaving but keyed on loadingFilename; a second request for the file
     * already loading is ignored.
     */
    final void startLoading(String filename) {
        if (filename != null && filename.length() > 0 && cacheMap != null &&
                !filename.equals(loadingFilename)) {
            Intent load = new Intent(this, AudioCacheLoader.class);
            load.putExtra("com.pelvemex.JWPOD.extra.FILENAME", filename);
            loading = true;
            loadingFilename = filename;
            startService(load);
            // A load of the pending target also resolves the pending switch.
            if (filename.equals(pendingFilename)) {
                pendingFilename = "";
            }
        }
    }

    // saves the currently loaded cache first; the new file is loaded once saving has finished
    public final void switchCache(String filename) {
        // With nothing loaded the file loads at once; with a different file loaded it becomes
        // pending while the loaded one is saved; with the same file any pending switch is dropped.
        // Example: loaded "a", switchCache("b") sets pending "b" and saves "a"; the saver's reply
        // for "a" then starts loading "b".
        if (filename.length() > 0) {
            if (loadedFilename == null || loadedFilename.length() == 0) {
                startLoading(filename);
            } else if (!filename.equals(loadedFilename)) {
                pendingFilename = filename;
                startSaving(loadedFilename);
            } else {
                pendingFilename = "";
            }
        }
    }
    /**
     * A cancel request goes to FileDownloader only when the entry is DOWNLOADING; queued and other
     * entries keep their status.
     */
    public final void cancelDownload(String fromUri) {
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            CacheState currentStatus = cacheMap.getStatus(fromUri);
            if (currentStatus != CacheState.QUEUED) {
                if (currentStatus == CacheState.DOWNLOADING) {
                    Intent service = new Intent(
                            "com.pelvemex.JWPOD.FileDownloader.action.CANCEL",
                            null, getApplicationContext(), FileDownloader.class);
                    service.putExtra("com.pelvemex.JWPOD.extra.FROM_URI", fromUri);
                    startService(service);
                }
            }
        }
    }

    /**
     * Announces a cancelled save or load under the FILENAME extra.
     */
    final void broadcastCancelled(String filename) {
        Intent cancelled = new Intent();
        cancelled.setAction("com.pelvemex.JWPOD.AudioCache.broadcast.CANCELLED");
        cancelled.addCategory(Intent.CATEGORY_DEFAULT);
        cancelled.putExtra("com.pelvemex.JWPOD.extra.FILENAME", filename);
        sendBroadcast(cancelled);
    }

    /**
     * Returns true when a delete was started or a missing file's entry was reset, and false when
     * there is no map, the URI is empty, ConnectivityChecker reports no connection, or the entry
     * is not cached.
     */
    public final boolean deleteCachedFile(String fromUri) {
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            if (ConnectivityChecker.isAvailable()) {
                if (cacheMap.isCached(fromUri)) {
                    final String path = cacheMap.getFilePath(fromUri);
                    if (path != null && path.length() > 0) {
                        if (new File(path).exists()) {
                            // FileDeleteTask runs with the path and reports later through the
                            // callback, which is why fromUri and path are captured as finals and
                            // the map is updated only in onResult.
                            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                @Override
                                public final void onResult(boolean result) {
                                    if (result) {
                                        // On success the entry is kept but marked not downloaded
                                        // and READY, and DELETED carries the URI and old path; on
                                        // failure ERROR carries a message naming the path and the
                                        // URI under FILE.
                                        cacheMap.setDownloaded(fromUri, false);
                                        cacheMap.setStatus(fromUri, CacheState.READY);
                                        Intent delete = new Intent();
                                        delete.setAction(
                                                "com.pelvemex.JWPOD.AudioCache.broadcast.DELETED");
                                        delete.addCategory(Intent.CATEGORY_DEFAULT);
                                        delete.putExtra(
                                                "com.pelvemex.JWPOD.extra.FROM_URI", fromUri);
                                        delete.putExtra(
                                                "com.pelvemex.JWPOD.extra.TO_PATH", path);
                                        sendBroadcast(delete);
                                    } else {
                                        Intent failed = new Intent();
                                        failed.setAction(
                                                "com.pelvemex.JWPOD.AudioCache.broadcast.ERROR");
                                        failed.addCategory(Intent.CATEGORY_DEFAULT);
                                        failed.putExtra(
                                                "com.pelvemex.JWPOD.extra.ERROR_MESSAGE",
                                                getString(R.string.unable_to_delete_file, path));
                                        failed.putExtra(
                                                "com.pelvemex.JWPOD.extra.FILE", fromUri);
                                        sendBroadcast(failed);
                                    }
                                }
                            }).execute(path);
                            return true;
                        }
                        // The file is already gone, so the entry is reset synchronously and no
                        // broadcast is sent.
                        cacheMap.setDownloaded(fromUri, false);
                        cacheMap.setStatus(fromUri, CacheState.READY);
                    }
                    // Also returns true when the stored path is empty, in which case the entry is
                    // left unchanged.
                    return true;
                }
            }
        }
        return false;
    }
}
