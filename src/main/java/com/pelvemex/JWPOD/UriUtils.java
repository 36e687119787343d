/*
 * Classifies uris as app links or local files, turns them into decoded and shortened display text,
 * and reduces tel: links to what a dialer dials.
 */
package com.pelvemex.JWPOD;

import android.net.Uri;
import android.telephony.PhoneNumberUtils;

public class UriUtils {

    /**
     * The scheme of the app's own links, which name one of its screens (see IntentUtils.openAppUri).
     */
    static final String APP_SCHEME = "andromo";

    private static final int MAX_DISPLAY_LENGTH = 48;

    public static boolean isAppUri(Uri uri) {
        // Unlike isLocalUri, this comparison is case-sensitive.
        return APP_SCHEME.equals(uri.getScheme());
    }

    /**
     * Files, which include the app's assets (file:///android_asset/...).
     */
    public static boolean isLocalUri(Uri uri) {
        return "file".equalsIgnoreCase(uri.getScheme());
    }

    /**
     * The link as a person reads it: with its %-escapes decoded.
     */
    public static String toDisplayString(Uri uri) {
        return Uri.decode(uri.toString());
    }

    /**
     * Text of at most MAX_DISPLAY_LENGTH characters: of a longer one a third is taken from its start
     * and the rest from its end (where a file's name is), with an ellipsis between.
     */
    public static String shortenForDisplay(String text) {
        if (text == null || text.length() <= MAX_DISPLAY_LENGTH) {
            return text;
        }
        // One character is reserved for the ellipsis. For a 100-character text, keep is 47 and
        // head is 15, so 15 leading and 32 trailing characters remain: 15 + 1 + 32 = 48.
        int keep = MAX_DISPLAY_LENGTH - 1;
        int head = keep / 3;
        return text.substring(0, head) + "\u2026" + text.substring(text.length() - (keep - head));
    }

    /**
     * A tel: link with only what a dialer dials: the number without its visual separators
     * (spaces, dashes, dots, brackets) and without parameters such as ";ext=" or
     * ";phone-context="; letters become their keypad digits. Pauses (",") stay.
     */
    public static Uri normalizeTelUri(Uri uri) {
        String number = uri.getSchemeSpecificPart();
        // A null scheme-specific part is treated as empty, which gives a "tel:" uri with no
        // number.
        if (number == null) {
            number = "";
        }
        // The number ends at the first ';', or at a '?' that comes before it.
        int end = number.length();
        int params = number.indexOf(';');
        if (params >= 0) {
            end = params;
        }
        int query = number.indexOf('?');
        if (query >= 0 && query < end) {
            end = query;
        }
        // Letters are converted before separators are stripped. For example, "+1 (555)
        // 123-4567;ext=89" becomes "+15551234567".
        number = PhoneNumberUtils.stripSeparators(PhoneNumberUtils.convertKeypadLettersToDigits(number.substring(0, end)));
        // fromParts encodes the number, so characters such as '#' stay inside the number and are
        // not read as a fragment.
        return Uri.fromParts("tel", number, null);
    }
}
