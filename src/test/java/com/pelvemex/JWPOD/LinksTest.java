/*
 * Checks how the WebViewClient of the web page screen routes link URLs. Web links load in the
 * page, while links for other apps, app screens and about:blank are handled by starting activities
 * or showing a toast. openPage gets the screen from ScreensTest. follow asserts that the client
 * took the URL over and returns the activity it started, or null. The last test calls
 * UriUtils.normalizeTelUri directly.
 */
package com.pelvemex.JWPOD;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Links followed in the web page screen.
 */
@RunWith(RobolectricTestRunner.class)
public class LinksTest {

    private Facebook65340 activity;
    private WebView page;
    private WebViewClient client;

    @Before
    public void openPage() {
        activity = ScreensTest.openPage();
        page = (WebView) activity.findViewById(R.id.webView1);
        client = shadowOf(page).getWebViewClient();
    }

    private Intent follow(String url) {
        // True means the client handled the link itself instead of letting the WebView load it.
        assertTrue(url, client.shouldOverrideUrlLoading(page, url));
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void linksForOtherAppsOpenThemWithTheSameTarget() {
        Intent dial = follow("tel:+1 (555) 010-9999");
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // Spaces, parentheses and dashes are dropped from the number, and the leading plus is
        // kept.
        assertEquals("+15550109999", dial.getData().getSchemeSpecificPart());

        Intent sms = follow("sms:5550109999?body=See%20you%20at%208");
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("sms", sms.getData().getScheme());
        assertEquals("5550109999", sms.getData().getSchemeSpecificPart());
        // The body query is decoded into the sms_body extra, leaving only the number in the data.
        assertEquals("See you at 8", sms.getStringExtra("sms_body"));

        Intent mail = follow("mailto:info@example.com?subject=Hello");
        assertEquals(Intent.ACTION_VIEW, mail.getAction());
        // Mail links keep their query in the data.
        assertEquals("info@example.com?subject=Hello", mail.getData().getSchemeSpecificPart());

        Intent map = follow("geo:0,0?q=1600+Main+Street");
        assertEquals("0,0?q=1600+Main+Street", map.getData().getSchemeSpecificPart());

        Intent store = follow("market://details?id=com.example.app");
        assertEquals("details", store.getData().getHost());
        assertEquals("com.example.app", store.getData().getQueryParameter("id"));

        Intent video = follow("vnd.youtube:dQw4w9WgXcQ");
        assertEquals("vnd.youtube", video.getData().getScheme());
        assertEquals("dQw4w9WgXcQ", video.getData().getSchemeSpecificPart());
    }

    @Test
    public void appLinksOpenTheScreenTheyNameWithItsPage() {
        // The andromo host names a screen class; the rest of the path becomes a page under that
        // screen's asset folder.
        Intent screen = follow("andromo://Facebook65340/help/index.html");
        assertEquals(Facebook65340.class.getName(), screen.getComponent().getClassName());
        Facebook65340 opened = Robolectric.buildActivity(Facebook65340.class, screen).setup().get();
        assertEquals("file:///android_asset/Facebook65340/help/index.html",
                shadowOf((WebView) opened.findViewById(R.id.webView1)).getLastLoadedUrl());

        // A screen that is not in this app.
        assertNull(follow("andromo://Gallery10001"));
        assertEquals("Failed to open andromo://Gallery10001", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withNoAppForALinkTheUserIsTold() {
        // With checking on, starting an activity that nothing resolves throws
        // ActivityNotFoundException, so each link falls back to its own toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertNull(follow("tel:5550109999"));
        assertEquals("No dialer is available.", ShadowToast.getTextOfLatestToast());
        assertNull(follow("geo:0,0?q=Paris"));
        assertEquals("No app was found to open this map location.", ShadowToast.getTextOfLatestToast());
        assertNull(follow("smsto:5550109999"));
        assertEquals("No app was found to open this link.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void webLinksStayInThePageAndAboutBlankStaysOnTheLastPage() {
        // false lets the WebView load the https link itself.
        assertFalse(client.shouldOverrideUrlLoading(page, "https://example.com/news"));
        // about:blank is swallowed and the page stays on the last URL.
        assertTrue(client.shouldOverrideUrlLoading(page, "about:blank"));
        assertEquals("https://example.com/news", shadowOf(page).getLastLoadedUrl());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // After a link handed to another app, the page is left as it was and that app is asked again.
        follow("mailto:info@example.com");
        // about:blank now repeats the last link sent out, the mailto one.
        Intent again = follow("about:blank");
        assertEquals("info@example.com", again.getData().getSchemeSpecificPart());
        assertEquals("https://example.com/news", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void aDialedNumberKeepsOnlyWhatADialerDials() {
        // Letters become keypad digits and the ;ext parameter is dropped.
        assertEquals("18003569377", UriUtils.normalizeTelUri(Uri.parse("tel:1-800-FLOWERS;ext=12")).getSchemeSpecificPart());
        // Percent escapes are decoded, keeping the star and hash.
        assertEquals("*#06#", UriUtils.normalizeTelUri(Uri.parse("tel:%2A%2306%23")).getSchemeSpecificPart());
        // The dot is removed, but the comma, a dial pause, stays.
        assertEquals("555,1234", UriUtils.normalizeTelUri(Uri.parse("tel:555.,1234")).getSchemeSpecificPart());
    }
}
