/*
 * Builds and starts intents for app links, web links and sms links, choosing the target from the
 * parts of the link.
 */
package com.pelvemex.JWPOD;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

public class IntentUtils {

    /**
     * The asset page a web page screen opens instead of its own page (read by Facebook65340).
     */
    static final String EXTRA_NAVIGATION_PAGE = "com.pelvemex.JWPOD.NAVIGATION_PAGE";

    /**
     * Opens the screen that an app link names: andromo://Screen or andromo://Screen/page.html,
     * where Screen is an activity class relative to the package, and the path, when there is one,
     * the asset page that screen opens (NAVIGATION_PAGE). False where the app has no such screen.
     */
    public static boolean openAppUri(Activity activity, Uri uri) {
        // The host names the screen: for a link with host Player and path /intro.html, the class
        // is the package name plus ".Player", and the page extra is "/intro.html", slash included.
        String screen = uri.getHost();
        if (screen == null || screen.length() == 0) {
            return false;
        }
        ComponentName component = new ComponentName(activity, activity.getPackageName() + "." + screen);
        try {
            // Asks the package manager whether this app declares that activity; if it does not,
            // the method returns false instead of letting startActivity throw.
            activity.getPackageManager().getActivityInfo(component, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        Intent intent = new Intent().setComponent(component);
        String page = uri.getPath();
        // A bare "/" path names no page, so a path is only passed on when it is longer than one
        // character.
        if (page != null && page.length() > 1) {
            intent.putExtra(EXTRA_NAVIGATION_PAGE, page);
        }
        activity.startActivity(intent);
        return true;
    }

    /**
     * Opens a link in the app that views it (a browser for web links). ActivityNotFoundException
     * where there is none.
     */
    public static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Starting an activity from a context that is not an activity, such as the application,
        // needs the new task flag, or Android refuses it.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * The intent that hands an sms: or smsto: link to a messaging app: SENDTO the recipients, with
     * the message of a "?body=" query in the sms_body extra, which is where messaging apps read it.
     */
    public static Intent createIntent(Uri uri, String scheme) {
        // The encoded part keeps an escaped %3F in the recipients or body from being taken as the
        // start of the query. Example: sms:12345?body=Hi%20there gives recipient 12345 and
        // sms_body "Hi there".
        String part = uri.getEncodedSchemeSpecificPart();
        int query = part.indexOf('?');
        String recipients = query >= 0 ? part.substring(0, query) : part;
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(scheme, Uri.decode(recipients), uri.getFragment()));
        if (query >= 0) {
            for (String param : part.substring(query + 1).split("&")) {
                if (param.startsWith("body=")) {
                    intent.putExtra("sms_body", Uri.decode(param.substring("body=".length())));
                }
            }
        }
        return intent;
    }
}
