/*
 * Prepares links before they leave the app for another app. They can be tagged with a fragment
 * naming the handler that sent them, and are made absolute with a lower-case scheme.
 */
package com.pelvemex.JWPOD;

import android.net.Uri;

import java.util.Locale;

public class UrlUtils {

    /**
     * Tags a link that the page hands to another app with a number naming the handler that sent
     * it (the page screen uses 5432 for dialer, messaging and store links, 5418 for mail and map
     * links and 5383 for video links). The tag is the link's fragment, which no part of such a
     * target is read from: the dialer, mail, map, store or video app finds the same number,
     * address, place, app or video in the rest of the link. A new tag replaces an earlier one.
     */
    public static Uri tagUri(Uri uri, int tag) {
        // Any existing fragment is overwritten. For example, geo:0,0?q=x tagged with 5418 becomes
        // geo:0,0?q=x#5418.
        return uri.buildUpon().fragment(String.valueOf(tag)).build();
    }

    /**
     * The form in which a link leaves the app: absolute, with its scheme in lower case, since
     * intent filters match schemes case-sensitively. A relative link only means something inside
     * its page: IllegalArgumentException.
     */
    public static Uri toOutboundUri(Uri uri) {
        String scheme = uri.getScheme();
        if (scheme == null) {
            throw new IllegalArgumentException("Not an absolute link: " + uri);
        }
        // Locale.US keeps the lowering independent of the device locale, so "MAILTO" becomes
        // "mailto" even where the default locale lowers 'I' differently.
        return uri.buildUpon().scheme(scheme.toLowerCase(Locale.US)).build();
    }
}
