/*
 * Drives the episode screen, Podcast32191_Episode, through Robolectric against a three-track
 * podcast playlist and the AudioService held by TestHost. It checks both what the screen shows and
 * what the service does. setUp expands the podcast, gives track 1 a date and an 1800-second
 * duration, and registers a 30-minute media entry for its URL so the shadow player can prepare it.
 * Each test opens the screen at a track index with open, acts on it with click or menu, and reads
 * views back with text and shown. The last three tests check the date parser and formatters on
 * their own, and tearDown stops TestHost after every test.
 */
package com.pelvemex.JWPOD;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class EpisodePlaybackTest {
    /**
     * Source URL of track 1. It registers the shadow media, serves as the cache key, and ends the
     * shared text.
     */
    private static final String EPISODE_2 = "https://example.com/podcast/episode-2.mp3";
    /**
     * Kept so tests can pause, recreate or send new intents to the same screen; after recreate the
     * activity must be read from it again.
     */
    private ActivityController<Podcast32191_Episode> controller;
    private Podcast32191_Episode activity;
    private AudioService service;

    @Before
    public void setUp() {
        TestHost.start();
        service = TestHost.audioService;
        Playlist playlist = PlaylistManagerTest.expandPodcast();
        playlist.getItem(1).date = "Tue, 03 Jun 2008 11:05:30 GMT";
        // 1800 seconds is what the screen shows as 30:00 in the total time.
        playlist.getItem(1).duration = 1800;
        addMedia(EPISODE_2);
    }

    @After
    public void tearDown() {
        TestHost.stop();
    }

    private static void addMedia(String source) {
        // MediaInfo takes a duration and a preparation delay in milliseconds. 1800000 ms is 30
        // minutes, and the 300 ms delay is why click idles the main looper for 300 ms.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo(1800000, 300));
    }

    private static Intent track(int index) {
        // The screen reads the index from the TRACK_INDEX extra; an intent without it is tried in
        // theShownTrackSurvivesRecreationAndFollowsNewIntents.
        return new Intent(RuntimeEnvironment.getApplication(), Podcast32191_Episode.class).putExtra("TRACK_INDEX", index);
    }

    private void open(int index) {
        // setup runs create, start and resume, so the views are filled before any assertion reads
        // them.
        controller = Robolectric.buildActivity(Podcast32191_Episode.class, track(index)).setup();
        activity = controller.get();
        TestHost.run();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        TestHost.run();
        // Lets the 300 ms preparation delay pass so the shadow player becomes prepared.
        // TestHost.run is then called again before the assertions read the screen.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        TestHost.run();
    }

    private void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        TestHost.run();
    }

    @Test
    public void showsTheEpisodeAtTrackIndex() {
        open(1);
        assertEquals("Episode 2: Getting Started", text(R.id.title_text));
        // Index 1 is the second of three tracks, counted from one on screen.
        assertEquals("2 of 3", text(R.id.track_text));
        assertEquals("First steps, explained one at a time.", text(R.id.description_text));
        assertEquals("30:00", text(R.id.time_total));
        assertTrue(shown(R.id.date_text) && text(R.id.date_text).contains("2008"));

        // An index past the playlist shows no episode, and its menus still open.
        controller.pause().stop().destroy();
        // With three tracks, index 3 is one past the end.
        open(3);
        assertFalse(shadowOf(activity).getOptionsMenu().findItem(R.id.download).isVisible());
        assertTrue(activity.findViewById(R.id.play).performLongClick());
    }

    @Test
    public void playStreamsTheEpisodeAndTheSeekBarMoves() {
        open(1);
        click(R.id.play);
        assertTrue(service.isPlaying() && service.isStreaming());
        assertEquals("Playing", text(R.id.status_text));
        assertTrue(shown(R.id.pause) && !shown(R.id.play));

        // After 2.5 s of playback the seek bar, counted in milliseconds, has passed 2000. The
        // clock drops the half second and shows 0:02.
        ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS);
        assertTrue(((SeekBar) activity.findViewById(R.id.seekbar)).getProgress() >= 2000);
        assertEquals("0:02", text(R.id.time_current));
    }

    @Test
    public void cachedAndLocalEpisodesPlayFromTheirFiles() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "episode-2.mp3");
        assertTrue(file.createNewFile());
        addMedia(file.getPath());
        open(1);
        // The cache entry is set after the screen opens but before play, so the choice between
        // cache and stream is made when play is pressed.
        TestHost.cacheService.setFilePath(EPISODE_2, file.getPath());
        TestHost.cacheService.setDownloaded(EPISODE_2, true);
        click(R.id.play);
        assertTrue(service.isPlaying() && service.isPlayingFromCache());
        controller.pause().stop().destroy();

        // A one-track playlist whose track type is file plays straight from the path, neither
        // streamed nor cached.
        Podcast32191_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("Local", "Local")
                .addTracks(new String[] {file.getPath()}, new String[] {"Mine"}, null, new String[] {"file"}).build());
        open(0);
        click(R.id.play);
        assertTrue(service.isPlaying() && service.getCurrentItem().title.equals("Mine"));
        assertFalse(service.isStreaming() || service.isPlayingFromCache());
    }

    @Test
    public void pauseSeekRewindGotoAndStopFollowTheService() {
        open(1);
        click(R.id.play);
        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals("Paused", text(R.id.status_text));
        assertTrue(shown(R.id.play));

        SeekBar bar = (SeekBar) activity.findViewById(R.id.seekbar);
        // Calls the listener as a user drag would (fromUser true) with 65000 ms; the service seeks
        // there and the clock shows 1:05.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 65000, true);
        ShadowLooper.idleMainLooper();
        assertEquals(65000, service.getCurrentPosition());
        assertEquals("1:05", text(R.id.time_current));

        menu(R.id.rewind);
        assertEquals(0, service.getCurrentPosition());
        assertEquals(0, bar.getProgress());

        // Shows track 0 while track 1 plays; goto_current_track then returns to the playing track.
        controller.newIntent(track(0));
        assertEquals("1 of 3", text(R.id.track_text));
        menu(R.id.goto_current_track);
        assertEquals("2 of 3", text(R.id.track_text));

        menu(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals("0:00", text(R.id.time_current));

        // A track played from elsewhere: the screen follows it.
        activity.startService(new Intent("com.pelvemex.JWPOD.audio.action.PLAY", null, activity,
                AudioService.class).putExtra("com.pelvemex.JWPOD.extra.TRACK_INDEX", 0));
        TestHost.run();
        assertEquals("1 of 3", text(R.id.track_text));
    }

    @Test
    public void shareSendsTheEpisodeAsTextAndPreferencesOpen() {
        open(1);
        menu(R.id.share);
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Listening to Episode 2: Getting Started (Jun 3, 2008) " + EPISODE_2,
                send.getStringExtra(Intent.EXTRA_TEXT));

        menu(R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theShownTrackSurvivesRecreationAndFollowsNewIntents() {
        open(2);
        // recreate builds a new activity instance, so the field is read again.
        controller.recreate();
        activity = controller.get();
        assertEquals("3 of 3", text(R.id.track_text));

        controller.newIntent(track(0));
        assertEquals("Episode 1: Welcome", text(R.id.title_text));
        // An intent with no TRACK_INDEX keeps the track already shown.
        controller.newIntent(new Intent());
        assertEquals("1 of 3", text(R.id.track_text));
    }

    @Test
    public void feedDatesParseInRfc822AndIso8601() {
        // All three name the same instant: 07:05:30 EDT, 11:05:30 +0000 and 13:05:30 +02:00 are
        // all 11:05:30 UTC.
        String[] dates = {"Tue, 03 Jun 2008 07:05:30 EDT", "3 Jun 2008 11:05:30 +0000",
                "2008-06-03T13:05:30.000+02:00"};
        for (String date : dates) {
            assertEquals(date, 1212491130000L, DateParser.parse(date).getTime());
        }
        // Trailing text after a valid ISO date makes the whole string fail, giving null.
        assertNull(DateParser.parse("2008-06-03T11:05:30Z and more"));
    }

    @Test
    public void timesAndSizesAreFormattedForReading() {
        // 65999 ms is 65.999 s, shown as 1:05, so the fraction is dropped rather than rounded.
        assertEquals("1:05", TimeFormatter.formatMillis(65999));
        // 3605 s passes an hour, so an hour field is added.
        assertEquals("1:00:05", TimeFormatter.formatSeconds(3605));
        long total = 6L * 1024 * 1024 * 1024; // past the int range, the ratio is kept
        // 6 GiB divided by 1.5 GiB must still come out as 4 after both are converted to the
        // progress scale.
        assertEquals(4, TimeFormatter.toProgressValue(total) / TimeFormatter.toProgressValue(total / 4));
    }
}
