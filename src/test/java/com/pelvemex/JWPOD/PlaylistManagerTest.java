/*
 * Drives the Podcast32191_PlaylistManager service with LOAD, SAVE, EXPAND and CANCEL intents. It
 * checks the current playlist, the status from readStatus and the broadcasts sent. Actions and
 * broadcasts are named under M, extras under X. expandPodcast, also used by EpisodePlaybackTest,
 * fills an empty playlist from the podcast's resource arrays and saves it to Podcast32191.dat.
 * load starts a LOAD and returns whatever playlist is current afterwards. Broadcasts pile up
 * within a test, so the assertions pick them by index.
 */
package com.pelvemex.JWPOD;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String M = "com.example.JWPOD.Podcast32191.PlaylistManager.";
    private static final String X = "com.example.JWPOD.PlaylistManager.extra.";
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        TestHost.start();
    }

    @After
    public void tearDown() {
        TestHost.stop();
    }

    private static Intent intent(String action, String filename) {
        // The filename goes in X + FILENAME; CANCEL passes null.
        return new Intent(M + "action." + action, null, RuntimeEnvironment.getApplication(),
                Podcast32191_PlaylistManager.class).putExtra(X + "FILENAME", filename);
    }

    /** EXPAND of this podcast's episodes onto an empty playlist, saved to Podcast32191.dat. */
    static Playlist expandPodcast() {
        // Starts from an empty playlist so EXPAND adds only this podcast's three tracks.
        Podcast32191_PlaylistManager.setCurrentPlaylist(
                new Playlist.PlaylistExpander("Podcast32191", "Podcast").build());
        RuntimeEnvironment.getApplication().startService(intent("EXPAND", "Podcast32191.dat")
                .putExtra(X + "FILES_RES_ID", R.array.Podcast32191_files)
                .putExtra(X + "TITLES_RES_ID", R.array.Podcast32191_titles)
                .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Podcast32191_descriptions)
                .putExtra(X + "TRACK_TYPES_RES_ID", R.array.Podcast32191_types)
                .putExtra(X + "SAVE_AFTER_EXPANDING", true));
        TestHost.run();
        return Podcast32191_PlaylistManager.getCurrentPlaylist();
    }

    static List<Intent> sent(String action) {
        List<Intent> found = new ArrayList<Intent>();
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            // Matches by suffix, so callers may pass the full action name.
            if (i.getAction().endsWith(action)) {
                found.add(i);
            }
        }
        return found;
    }

    private String status() {
        return Podcast32191_PlaylistManager.readStatus(app).name();
    }

    private Playlist load(String filename) {
        app.startService(intent("LOAD", filename));
        TestHost.run();
        return Podcast32191_PlaylistManager.getCurrentPlaylist();
    }

    @Test
    public void saveThenLoadGivesThePlaylistBackWhole() {
        Playlist playlist = expandPodcast();
        playlist.getItem(0).date = "Tue, 03 Jun 2008 11:05:30 GMT";
        playlist.getItem(0).duration = 1800;
        playlist.getItem(0).description = null;
        playlist.getItem(1).artist = "Ann";
        app.startService(intent("SAVE", "saved.dat"));
        TestHost.run();
        assertEquals("SAVED", status());
        // Index 1 because expandPodcast already broadcast PLAYLIST_SAVED once, for
        // Podcast32191.dat.
        assertEquals("saved.dat", sent(M + "broadcast.PLAYLIST_SAVED").get(1).getStringExtra(X + "FILENAME"));

        // Clearing the current playlist proves the loaded one comes from saved.dat.
        Podcast32191_PlaylistManager.setCurrentPlaylist(null);
        Playlist loaded = load("saved.dat");

        // A file saved moments ago loads as FRESH.
        assertEquals("FRESH", status());
        assertEquals(1, sent(M + "broadcast.PLAYLIST_LOADED").size());
        // The result is a new instance with the same content.
        assertTrue(loaded != playlist && loaded.matches(playlist));
        assertEquals("Tue, 03 Jun 2008 11:05:30 GMT", loaded.getItem(0).date);
        assertEquals(1800, loaded.getItem(0).duration);
        // A null description survives the round trip as null, not as empty text.
        assertNull(loaded.getItem(0).description);
        assertEquals("Ann", loaded.getItem(1).artist);
        assertEquals("The hosts answer questions sent in by listeners.", loaded.getItem(2).description);
    }

    @Test
    public void loadReportsStaleMissingAndUnreadableFiles() throws Exception {
        Playlist kept = new Playlist.PlaylistExpander("Podcast32191", "Podcast").build();
        Podcast32191_PlaylistManager.setCurrentPlaylist(kept);
        Playlist.PlaylistFile file = new Playlist.PlaylistFile(kept);
        file.timestamp -= 2 * 86400000L; // older than the default day
        DataOutputStream out = new DataOutputStream(app.openFileOutput("old.dat", Context.MODE_PRIVATE));
        file.write(out);
        out.close();
        out = new DataOutputStream(app.openFileOutput("bad.dat", Context.MODE_PRIVATE));
        // A lone string is not a playlist file, so reading it fails with ERROR_LOADING.
        out.writeUTF("not a playlist");
        out.close();

        String[][] cases = {{"old.dat", "STALE"}, {"none.dat", "NOT_FOUND"}, {"bad.dat", "ERROR_LOADING"}};
        for (int i = 0; i < cases.length; i++) {
            // On every failure the current playlist stays the very same object.
            assertSame(kept, load(cases[i][0]));
            assertEquals(cases[i][1], status());
            // One PLAYLIST_NOT_LOADED is sent per case, so case i reads broadcast i.
            Intent notLoaded = sent(M + "broadcast.PLAYLIST_NOT_LOADED").get(i);
            assertEquals(cases[i][0], notLoaded.getStringExtra(X + "FILENAME"));
            assertEquals(cases[i][1], notLoaded.getStringExtra(X + "STATUS"));
        }
    }

    @Test
    public void cancelEndsTheLoadsAndExpandsThatFollowIt() {
        // The CANCEL is delivered through startCommand before any work, and each later
        // onHandleIntent is called directly on the test thread.
        Podcast32191_PlaylistManager manager = Robolectric.buildService(
                Podcast32191_PlaylistManager.class, intent("CANCEL", null)).create().startCommand(0, 1).get();

        // none.dat does not exist, yet the load ends as cancelled rather than NOT_FOUND.
        manager.onHandleIntent(intent("LOAD", "none.dat"));

        assertEquals("CANCELLED_LOADING", status());
        assertEquals("CANCELLED_LOADING", sent(M + "broadcast.ERROR").get(0).getStringExtra(X + "STATUS"));

        Podcast32191_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("Podcast32191", "Podcast").build());
        // The expand after it is cancelled too, adding a second ERROR broadcast.
        manager.onHandleIntent(intent("EXPAND", "none.dat"));
        assertEquals("CANCELLED_EXPANDING", status());
        assertEquals(2, sent(M + "broadcast.ERROR").size());
    }
}
