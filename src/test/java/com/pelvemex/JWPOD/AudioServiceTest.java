/*
 * Robolectric tests for AudioService. The service is driven through start intents, and the tests
 * check the broadcasts it sends and its own state. ShadowMediaPlayer supplies each track's
 * duration, preparation delay and scheduled errors. setUp gives the service a two-track local
 * playlist. send starts the service with an action plus index, player type and seek extras, then
 * runs the host. states lists the STATE extra of every STATE_CHANGED broadcast in the order sent.
 */
package com.pelvemex.JWPOD;

import static com.pelvemex.JWPOD.PlaylistManagerTest.sent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String E = "com.pelvemex.JWPOD.extra.";
    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        TestHost.start();
        service = TestHost.audioService;
        // The descriptions array may be null, and both tracks are of type "file".
        playlist = new Playlist.PlaylistExpander("Podcast32191", "Podcast").addTracks(
                new String[] {"/music/one.mp3", "/music/two.mp3"}, new String[] {"One", "Two"},
                null, new String[] {"file", "file"}).build();
        service.setPlaylist(playlist);
    }

    @After
    public void tearDown() {
        TestHost.stop();
    }

    private void send(String action, int index) {
        // Every request carries SEEK_TO 5000, so each play starts five seconds into the track.
        app.startService(new Intent("com.pelvemex.JWPOD.audio.action." + action, null, app, AudioService.class)
                .putExtra(E + "TRACK_INDEX", index).putExtra(E + "PLAYER_TYPE", 2).putExtra(E + "SEEK_TO", 5000));
        TestHost.run();
    }

    private static String states() {
        List<String> states = new ArrayList<String>();
        for (Intent i : sent(".STATE_CHANGED")) {
            states.add(i.getStringExtra(E + "STATE"));
        }
        return states.toString();
    }

    @Test
    public void playsPausesSeeksAndStopsAndBroadcastsEachChange() {
        // MediaInfo(60000, 200) describes a 60 s track that takes 200 ms to prepare.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/music/two.mp3"),
                new ShadowMediaPlayer.MediaInfo(60000, 200));

        send("PLAY", 1);
        assertEquals(1, sent(".TRACK_CHANGED").get(0).getIntExtra(E + "TRACK_INDEX", -1));
        assertEquals("Two", sent(".NOW_PLAYING_TEXT_CHANGED").get(0).getStringExtra(E + "NOW_PLAYING_TEXT"));

        // Advancing past the 200 ms preparation delay lets the player reach Playing.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        TestHost.run();
        assertTrue(service.isPlaying() && service.isPrepared());
        assertFalse(service.isStreaming() || service.isPlayingFromCache());
        assertTrue(playlist.state == AudioService.PlaybackState.Playing && playlist.getCurrentIndex() == 1);
        // SEEK_TO is applied once prepared.
        Intent position = sent(".POSITION_CHANGED").get(0);
        assertEquals("/music/two.mp3", position.getStringExtra(E + "FILE"));
        assertEquals(5000, position.getIntExtra(E + "SEEK_POSITION", 0));
        // One second of playback moves the position from 5000 to 6000.
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertEquals(6000, service.getCurrentPosition());

        service.seekTo(30000);
        ShadowLooper.idleMainLooper();
        // The first POSITION_CHANGED was the SEEK_TO on prepare, and the second is this manual
        // seek.
        assertEquals(30000, sent(".POSITION_CHANGED").get(1).getIntExtra(E + "SEEK_POSITION", 0));
        assertEquals(30000, service.getCurrentPosition());

        send("PAUSE", 1);
        send("STOP", 1);
        // STATE_CHANGED runs Preparing, Playing, Paused, Stopped, so index 3 is the stop. It names
        // the player type and the track that was playing.
        Intent stopped = sent(".STATE_CHANGED").get(3);
        assertEquals(2, stopped.getIntExtra(E + "PLAYER_TYPE", 0));
        assertTrue(((AudioItem) stopped.getParcelableExtra(E + "CURRENT_ITEM")).matches(playlist.getItem(1)));
        assertEquals("[Preparing, Playing, Paused, Stopped]", states());
    }

    @Test
    public void aTrackThatCannotBeOpenedOrPlayedGivesAnError() {
        // one.mp3 fails when its data source is set, so it never prepares.
        ShadowMediaPlayer.addException(DataSource.toDataSource("/music/one.mp3"), new IOException("unreadable"));
        ShadowMediaPlayer.MediaInfo broken = new ShadowMediaPlayer.MediaInfo(60000, 0);
        // two.mp3 prepares at once, since its delay is 0, and then fails 1 s into playback with
        // what 1 and extra -1004.
        broken.scheduleErrorAtOffset(1000, 1, -1004);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/music/two.mp3"), broken);

        send("PLAY", 0);
        assertEquals("/music/one.mp3", sent("JWPOD.broadcast.ERROR").get(0).getStringExtra(E + "FILE"));

        send("PLAY", 1);
        assertTrue(service.isPlaying());
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertEquals("/music/two.mp3", sent("JWPOD.broadcast.ERROR").get(1).getStringExtra(E + "FILE"));
        // The failed open reports only Stopped. The second track goes through Preparing and
        // Playing before its playback error stops it.
        assertEquals("[Stopped, Preparing, Playing, Stopped]", states());
    }
}
