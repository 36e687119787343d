/*
 * Starts one activity the way a launcher does, or the one named by the activity system property,
 * then prints its class name, title and the visible text on screen. TestHost is started first and
 * run after setup so the screen's services have handled their intents before the view tree is
 * walked.
 */
package com.pelvemex.JWPOD;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app the way a launcher does, under Robolectric, and prints what the screen shows:
 * mvn -q test -Dtest=StartApp [-Dactivity=Podcast32191]
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String name = System.getProperty("activity");
        // An empty property counts as absent. A name is taken as relative to the package, so
        // -Dactivity=Podcast32191 opens com.pelvemex.JWPOD.Podcast32191.
        Intent intent = name == null || name.isEmpty()
                ? context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())
                : new Intent(context, Class.forName(context.getPackageName() + "." + name));
        // Both branches leave the class in the intent's component. asSubclass throws
        // ClassCastException if that class is not an Activity.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class);
        // The services that the screen binds and starts run as on a device.
        TestHost.start();
        try {
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            TestHost.run();
            System.out.println(activity.getClass().getSimpleName() + ": " + activity.getTitle());
            print(activity.getWindow().getDecorView());
        } finally {
            TestHost.stop();
        }
    }

    /**
     * Walks the tree depth first in child order and prints each visible TextView (button labels
     * included) whose text is not empty. A view that is not VISIBLE returns at once, so nothing
     * under an INVISIBLE or GONE group prints, even if it is visible itself.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }
}
