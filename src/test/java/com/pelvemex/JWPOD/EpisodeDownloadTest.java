/*
 * Robolectric tests of the episode screen's download features, run against a local HTTP server
 * from FileDownloaderTest. They cover a download with progress text and a saved cache, and
 * download-and-play. They also cover play in download-first mode and its refusal without storage
 * or network. The last two cover cancelling a running download and deleting a downloaded file.
 * open installs a one-track remote playlist, starts the screen, and records in shown every text
 * the status view takes. That way passing texts such as progress can be checked after the fact.
 */
package com.pelvemex.JWPOD;

import static com.pelvemex.JWPOD.CacheItem.CacheState.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.support.v7.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class EpisodeDownloadTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private String uri;
    private ActivityController<Podcast32191_Episode> controller;
    private Podcast32191_Episode activity;
    /**
     * Every value the status text has taken since open, in order.
     */
    private final List<String> shown = new ArrayList<>();

    @Before
    public void setUp() throws IOException {
        server = FileDownloaderTest.serve();
        TestHost.start();
    }

    @After
    public void tearDown() {
        TestHost.stop();
        server.stop(0);
    }

    /** Opens the episode screen on a one-track playlist of the remote episode at path. */
    private void open(String path) {
        // The url points at the test server, so each download is a real HTTP transfer.
        uri = FileDownloaderTest.url(server, path);
        Podcast32191_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("1", "Podcast")
                .addTracks(new String[] {uri}, new String[] {"Episode"}, null, new String[] {"remote"}).build());
        controller = Robolectric.buildActivity(Podcast32191_Episode.class,
                new Intent(app, Podcast32191_Episode.class).putExtra("TRACK_INDEX", 0)).setup();
        activity = controller.get();
        TestHost.run();
        // The listener is attached after setup and the host run, so shown holds only texts caused
        // by the test's own actions.
        status().addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {
            }
            public void onTextChanged(CharSequence s, int a, int b, int c) {
            }
            public void afterTextChanged(Editable s) {
                shown.add(s.toString());
            }
        });
    }

    private TextView status() {
        return (TextView) activity.findViewById(R.id.status_text);
    }

    private boolean menuShows(int id) {
        // findItem gives null for an id the menu lacks, and the call then throws
        // NullPointerException.
        return shadowOf(activity).getOptionsMenu().findItem(id).isVisible();
    }

    /** Long-presses the play button and picks the context menu entry titled titleId. */
    private void contextMenu(int titleId) {
        activity.findViewById(R.id.play).performLongClick();
        // The dialog is read only after the main looper has let it appear.
        ShadowLooper.idleMainLooper();
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < list.getCount(); i++) {
            if (activity.getString(titleId).equals(list.getItemAtPosition(i).toString())) {
                list.performItemClick(null, i, i);
                return;
            }
        }
        // The test fails, naming the menu entry that was not found.
        throw new AssertionError(activity.getString(titleId));
    }

    private void downloadFirst() {
        // commit writes synchronously, so the mode is stored before the screen reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("DEFAULT_PLAY_MODE", PlayMode.DOWNLOAD_AND_PLAY.name()).commit();
    }

    /** Plays the episode with the host's decoder once it is in the cache. */
    private void playDownloaded(Runnable request) {
        // The decoder is registered for the cache path the download writes to, since playing from
        // cache opens that file and not the url.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(TestHost.cacheService.createPath(uri)),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        request.run();
        TestHost.run();
        assertTrue(TestHost.audioService.isPlayingFromCache());
        assertTrue(TestHost.audioService.isPlaying());
        assertEquals(PLAYING.getDisplayText(activity), status().getText().toString());
    }

    @Test
    public void downloadShowsProgressThenDownloadedAndIsSavedOnStop() {
        open("/ep.mp3");
        assertTrue(menuShows(R.id.download));
        shadowOf(activity).clickMenuItem(R.id.download);
        TestHost.run();

        int size = FileDownloaderTest.BODY.length;
        // shown must contain the final "size of size" progress text, though the status has since
        // moved on to DOWNLOADED.
        assertTrue(shown.toString(), shown.contains(TimeFormatter.formatProgress(activity, size, size,
                activity.getString(R.string.downloading_x_of_y_bytesize))));
        assertEquals(DOWNLOADED.getDisplayText(activity), status().getText().toString());
        // The cached file holds the server's whole body.
        assertEquals(size, new File(TestHost.cacheService.getFilePath(uri)).length());

        // Stopping the screen saves the cache as Podcast32191_cache.dat, and a new service
        // instance then reads the entry back from it.
        controller.pause().stop();
        TestHost.run();
        AudioCacheService next = Robolectric.buildService(AudioCacheService.class).create().get();
        next.switchCache("Podcast32191_cache.dat");
        TestHost.run();
        assertTrue(next.isCached(uri));
        assertEquals(DOWNLOADED, next.getStatus(uri));
    }

    @Test
    public void downloadAndPlayPlaysTheEpisodeOnceDownloaded() {
        open("/ep.mp3");
        playDownloaded(() -> contextMenu(R.string.audio_context_menu_download_and_play));
    }

    @Test
    public void playInDownloadFirstModeDownloadsThenPlaysFromTheBarsPosition() {
        downloadFirst();
        // Download-first mode needs mounted external storage, and the file then lands under
        // getExternalFilesDir.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        open("/ep.mp3");
        SeekBar bar = (SeekBar) activity.findViewById(R.id.seekbar);
        // With the bar at 20 s of 60 s, the play request takes the bar's position. It becomes the
        // cached progress and the point where playback starts.
        bar.setMax(60000);
        bar.setProgress(20000);
        playDownloaded(() -> activity.findViewById(R.id.play).performClick());
        assertTrue(TestHost.cacheService.getFilePath(uri).startsWith(app.getExternalFilesDir(null).getPath()));
        assertEquals(20000, TestHost.cacheService.getProgress(uri));
        // The check is >= because playback may already have moved past 20000.
        assertTrue(TestHost.audioService.getCurrentPosition() >= 20000);
    }

    @Test
    public void downloadFirstIsRefusedWithoutStorageOrNetwork() {
        downloadFirst();
        open("/ep.mp3");
        activity.findViewById(R.id.play).performClick();
        // With no external storage mounted, the first click is refused before any download.
        assertEquals(activity.getString(R.string.error_external_storage_not_available), ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Storage is now mounted, but with no active network the second click fails to start the
        // download.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        activity.findViewById(R.id.play).performClick();
        assertEquals(activity.getString(R.string.error_unable_to_start_download), ShadowToast.getTextOfLatestToast());
        TestHost.run();
        // Neither refusal leaves a cache entry behind.
        assertEquals(NONE, TestHost.cacheService.getStatus(uri));
    }

    @Test
    public void cancelDownloadStopsARunningDownload() throws InterruptedException {
        open("/slow.mp3");
        shadowOf(activity).clickMenuItem(R.id.download);
        // The download runs on the downloader's own thread, so that the cancel can reach it.
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class).create();
        // The download request the screen started is handed to the downloader by hand, as start id
        // 1.
        downloader.get().onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        // Polls for up to about ten seconds until the download has begun and the menu can offer a
        // cancel.
        for (int i = 0; i < 1000 && TestHost.cacheService.getStatus(uri) != DOWNLOADING; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(menuShows(R.id.cancel_download));

        shadowOf(activity).clickMenuItem(R.id.cancel_download);
        // The cancel request from the menu goes to the same downloader instance, as start id 2.
        downloader.get().onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        downloader.destroy();
        FileDownloaderTest.waitFor("CANCELLED", 2);
        ShadowLooper.idleMainLooper();

        assertEquals(CANCELLED.getDisplayText(activity), status().getText().toString());
        assertEquals(CANCELLED, TestHost.cacheService.getStatus(uri));
        // The partly written file is removed.
        assertFalse(new File(TestHost.cacheService.getFilePath(uri)).exists());
    }

    @Test
    public void deleteRemovesTheDownloadedFile() throws IOException {
        // AsyncTasks run inline, so the deletion finishes within the menu click.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        open("/ep.mp3");
        // Fakes a finished download: an empty file at the cache path, with the entry marked
        // downloaded.
        File file = new File(TestHost.cacheService.createPath(uri));
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        TestHost.cacheService.setFilePath(uri, file.getPath());
        TestHost.cacheService.setDownloaded(uri, true);
        // Rebuilds the options menu, so Delete reflects the faked downloaded state.
        activity.supportInvalidateOptionsMenu();
        ShadowLooper.idleMainLooper();
        assertTrue(menuShows(R.id.delete));

        contextMenu(R.string.audio_context_menu_delete);
        TestHost.run();
        assertFalse(file.exists());
        assertEquals(activity.getString(R.string.status_deleted), status().getText().toString());
        assertEquals(activity.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());

        // After 4.5 s the deleted message has cleared and the entry is no longer cached.
        ShadowLooper.idleMainLooper(4500, TimeUnit.MILLISECONDS);
        assertFalse(TestHost.cacheService.isCached(uri));
        assertEquals("", status().getText().toString());
    }
}
