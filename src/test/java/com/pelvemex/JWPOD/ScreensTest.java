/*
 * Runs the web page screen and the podcast screens through their real Robolectric lifecycle, then
 * drives them by calling their WebView callbacks, menu items and key events directly and checking
 * what Robolectric's shadows recorded. openPage and webView give each web test a settled activity
 * and the shadow that holds its WebView's clients and counters. The podcast test wraps everything
 * in TestHost.start and stop, and calls TestHost.run after each activity setup so the services the
 * screens start have run before anything is checked. State carries from one podcast activity to
 * the next through the playlist manager's static current playlist and the saved file.
 */
package com.pelvemex.JWPOD;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The web page screen (Facebook65340), and the podcast's screen (Podcast32191) with the episode
 * screen that it opens.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * setup() runs create, start and resume. Idling the main looper afterwards runs work posted
     * during them, so callers see the screen after its first load has been issued.
     */
    static Facebook65340 openPage() {
        Facebook65340 activity = Robolectric.buildActivity(Facebook65340.class).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /**
     * The shadow records the last loaded URL, the reload and goBack counts and the clients the
     * activity installed, so tests can call those clients directly.
     */
    static ShadowWebView webView(Facebook65340 activity) {
        return shadowOf((WebView) activity.findViewById(R.id.webView1));
    }

    @Test
    public void theLauncherOpensItsPageUnderItsTitleWithNoUpArrowAndNoAd() {
        Facebook65340 activity = openPage();
        assertEquals("https://www.facebook.com/", webView(activity).getLastLoadedUrl());
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        assertEquals("Facebook", toolbar.getTitle().toString());
        // A null navigation icon means the toolbar shows no up arrow.
        assertNull(toolbar.getNavigationIcon());
        assertEquals(View.GONE, activity.findViewById(R.id.contentAdLayout).getVisibility());
    }

    @Test
    public void refreshReloadsThePageAndItsItemShowsProgressWhileAPageLoads() {
        Facebook65340 activity = openPage();
        WebView page = (WebView) activity.findViewById(R.id.webView1);
        // The item is looked up in the toolbar's own menu, so the activity has to have put its
        // menu there.
        MenuItem refresh = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);

        // Selecting refresh must report the item handled and reload the page exactly once.
        assertTrue(activity.onOptionsItemSelected(refresh));
        assertEquals(1, shadowOf(page).getReloadInvocations());

        // Calling the WebViewClient's callbacks directly acts out a page load: the refresh item
        // gets an action view while the page loads and loses it when loading finishes.
        shadowOf(page).getWebViewClient().onPageStarted(page, "https://www.facebook.com/", null);
        assertNotNull(refresh.getActionView());
        shadowOf(page).getWebViewClient().onPageFinished(page, "https://www.facebook.com/");
        assertNull(refresh.getActionView());
    }

    @Test
    public void backGoesBackThroughThePageHistory() {
        Facebook65340 activity = openPage();
        ShadowWebView page = webView(activity);
        // With history reported, BACK is consumed by goBack instead of closing the screen, so the
        // activity is not finishing.
        page.setCanGoBack(true);

        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, page.getGoBackInvocations());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aDownloadLinkOpensAViewerOrTheBrowserWhereThereIsNone() {
        Facebook65340 activity = openPage();
        String url = "https://example.com/files/guide.pdf";
        // The arguments are URL, user agent, an empty content disposition, MIME type and a length
        // of 1000. With Robolectric's default package manager any intent resolves, so the viewer
        // intent is started with both the URL and the type.
        webView(activity).getDownloadListener().onDownloadStart(url, "agent", "", "application/pdf", 1000);
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals(url, viewer.getDataString());
        assertEquals("application/pdf", viewer.getType());

        // Only a browser is installed.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // With checkActivities on, only registered activities resolve, and the one registered here
        // filters on the https scheme alone. The second download must then start an intent with
        // the URL and no type, which this filter matches.
        ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Browser");
        IntentFilter webLinks = new IntentFilter(Intent.ACTION_VIEW);
        webLinks.addCategory(Intent.CATEGORY_DEFAULT);
        webLinks.addDataScheme("https");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(browser, webLinks);
        webView(activity).getDownloadListener().onDownloadStart(url, "agent", "", "application/pdf", 1000);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(url, opened.getDataString());
        assertNull(opened.getType());
    }

    @Test
    public void thePageIsRefusedTheLocation() {
        Facebook65340 activity = openPage();
        // An array lets the anonymous callback write results back, since it can capture only final
        // locals. The slots hold origin, allow and retain.
        final Object[] answer = new Object[3];
        webView(activity).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://maps.example.com",
                new GeolocationPermissions.Callback() {
                    @Override
                    public void invoke(String origin, boolean allow, boolean retain) {
                        answer[0] = origin;
                        answer[1] = allow;
                        answer[2] = retain;
                    }
                });
        // The answers are read right after the prompt call, so the client must invoke the callback
        // before returning, refusing and not keeping the refusal.
        assertEquals("https://maps.example.com", answer[0]);
        assertEquals(false, answer[1]);
        assertEquals(false, answer[2]);
    }

    /**
     * Reads the titles back in adapter order. The cast fails unless the list's items are Strings.
     */
    private static List<String> episodes(Podcast32191 activity) {
        ListAdapter adapter = ((ListView) activity.findViewById(R.id.episode_list)).getAdapter();
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            titles.add((String) adapter.getItem(i));
        }
        return titles;
    }

    @Test
    public void thePodcastScreenListsItsEpisodesSavedOnceThenLoadedAndOpensOneThatGoesBackUp() {
        // Expected order of the list. Position 1 is the second episode, used by the click below.
        List<String> titles = Arrays.asList("Episode 1: Welcome", "Episode 2: Getting Started",
                "Episode 3: Questions and Answers");
        // The services must be registered before the first activity binds to them. The finally
        // block destroys them even when an assertion fails.
        TestHost.start();
        try {
            // A fresh install: nothing to load, so the podcast's arrays are expanded and saved.
            Podcast32191 podcast = Robolectric.buildActivity(Podcast32191.class).setup().get();
            TestHost.run();
            assertEquals(titles, episodes(podcast));
            // The SAVED status and the existing file show that the first start wrote the playlist
            // it built.
            assertEquals(PlaylistStatus.SAVED, Podcast32191_PlaylistManager.readStatus(podcast));
            assertTrue(podcast.getFileStreamPath("Podcast32191.dat").exists());
            Toolbar toolbar = (Toolbar) podcast.findViewById(R.id.toolbar);
            assertEquals("Podcast", toolbar.getTitle().toString());
            assertNull(toolbar.getNavigationIcon());

            // The next start lists the playlist that it loads from that file.
            Podcast32191_PlaylistManager.setCurrentPlaylist(null);
            // The static current playlist was just cleared, so this start has to read the file.
            // After that load the status reads FRESH, not SAVED.
            podcast = Robolectric.buildActivity(Podcast32191.class).setup().get();
            TestHost.run();
            assertEquals(titles, episodes(podcast));
            assertEquals(PlaylistStatus.FRESH, Podcast32191_PlaylistManager.readStatus(podcast));

            ListView list = (ListView) podcast.findViewById(R.id.episode_list);
            // Clicks row 1 (position 1, id 1). The started intent carries that position as
            // TRACK_INDEX.
            list.performItemClick(list.getChildAt(1), 1, 1);
            Intent opened = shadowOf(podcast).getNextStartedActivity();
            assertEquals(1, opened.getIntExtra("TRACK_INDEX", -1));
            // The episode screen is built from the captured intent, so it gets index 1. "2 of 3"
            // is 1 + 1 over the three titles.
            Podcast32191_Episode episode = Robolectric.buildActivity(Podcast32191_Episode.class, opened).setup().get();
            TestHost.run();
            assertEquals("Episode 2: Getting Started", ((TextView) episode.findViewById(R.id.title_text)).getText().toString());
            assertEquals("2 of 3", ((TextView) episode.findViewById(R.id.track_text)).getText().toString());

            // The episode's up arrow goes back to the podcast's screen.
            assertNotNull(((Toolbar) episode.findViewById(R.id.toolbar)).getNavigationIcon());
            // A RoboMenuItem with android.R.id.home stands for a tap on the up arrow. The episode
            // then finishes and starts the podcast screen explicitly.
            assertTrue(episode.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
            assertTrue(episode.isFinishing());
            assertEquals(Podcast32191.class.getName(), shadowOf(episode).getNextStartedActivity().getComponent().getClassName());
        } finally {
            TestHost.stop();
        }
    }
}
