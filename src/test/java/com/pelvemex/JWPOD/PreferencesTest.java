/*
 * Opens the PodcastPreferences screen with Robolectric to check the default play mode list
 * preference, how it is stored and its summary, and the toolbar's up arrow. A last test checks
 * Glide's decode format. playModePreference finds the preference fragment in podcast_pref_content
 * and its DEFAULT_PLAY_MODE entry, so each test reads the same preference.
 */
package com.pelvemex.JWPOD;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.view.MenuItem;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

    private static ListPreference playModePreference(PodcastPreferences activity) {
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) activity
                .getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content);
        return (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
    }

    @Test
    public void choosingThePlayModeStoresItAndTheSummaryFollows() {
        ActivityController<PodcastPreferences> controller =
                Robolectric.buildActivity(PodcastPreferences.class).setup();
        PodcastPreferences activity = controller.get();
        ListPreference preference = playModePreference(activity);
        assertEquals("Default play mode", preference.getTitle().toString());
        // With nothing stored, the mode is STREAM and the summary shows that entry.
        assertEquals("Stream", preference.getSummary().toString());
        assertEquals(PlayMode.STREAM, PodcastPreferences.getDefaultPlayMode(activity));

        preference.performClick();
        // Idling lets the list dialog show before it is read.
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Position 1 is the second entry, Download and play.
        dialog.getListView().performItemClick(null, 1, 1);
        ShadowLooper.idleMainLooper();

        assertEquals(PlayMode.DOWNLOAD_AND_PLAY, PodcastPreferences.getDefaultPlayMode(activity));
        assertEquals("Download and play", preference.getSummary().toString());

        // A new screen shows the stored mode.
        controller.pause().stop().destroy();
        activity = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
        assertEquals("Download and play", playModePreference(activity).getSummary().toString());
    }

    @Test
    public void toolbarShowsTheTitleAndAnUpArrowThatClosesTheScreen() {
        PodcastPreferences activity = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
        ActionBar actionBar = activity.getSupportActionBar();
        assertEquals("Preferences", actionBar.getTitle().toString());
        assertTrue((actionBar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

        // android.R.id.home is the item id the up arrow sends.
        MenuItem home = new RoboMenuItem(android.R.id.home);
        activity.onOptionsItemSelected(home);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void glideStartsWithTheAppsDecodeFormat() throws Exception {
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // Glide does not expose this field, so it is read by reflection; the field name ties the
        // test to Glide's internals.
        Field decodeFormat = Glide.class.getDeclaredField("decodeFormat");
        decodeFormat.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.get(glide));
    }
}
