/*
 * Shared base for the app's screens. onCreate sets the theme before super.onCreate, lets the
 * subclass set its layout, colours the status bar and installs the toolbar; onPostCreate then
 * reports the toolbar colours and queues the ad load. Subclasses answer the abstract questions
 * (parents, detail screen, toolbar, analytics labels) that steer these steps. The up arrow leads
 * to navigateUp, which finds the parent screen by class-name prefix, and NavigationHelper decides
 * whether a parent is reachable from the same parent list and a navigation style string.
 */
package com.pelvemex.JWPOD;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the app's theme and the screen's layout, makes the layout's
 * toolbar the action bar with the up arrow where the screen has a parent, and hands the screen
 * the toolbar's colours and the moment to load its ad.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Log tag for the screen-view line written in onStart.
     */
    private static final String TAG = "AndromoActivity";

    /**
     * The app's top-level screens, by class name relative to the package.
     */
    public abstract String[] getParentClassNamesArray();

    /**
     * Read in onStart for the screen-view log line, together with the title below.
     */
    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    /**
     * True when the screen colours the window's status bar itself; otherwise the base gives it
     * the theme's colorPrimaryDark.
     */
    protected abstract boolean getHandleCustomWindowColor();

    /**
     * Sets the screen's layout.
     */
    protected abstract void setContentView();

    /**
     * Together with isDetailActivity, decides in onCreate whether the toolbar shows the up arrow.
     */
    protected abstract boolean isParentReachable();

    /**
     * A detail screen shows one item of its parent's list; it always has the up arrow.
     */
    protected abstract boolean isDetailActivity();

    /**
     * When false, onCreate ignores any toolbar in the layout and onPostCreate skips
     * onToolbarSwatchReady.
     */
    protected abstract boolean isToolbarEnabled();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate so that the views and attributes read below
        // come from it.
        setTheme(ThemeHelper.getThemeId(this));
        super.onCreate(savedInstanceState);

        // Runs after super.onCreate and before findViewById(R.id.toolbar), because the toolbar
        // only exists once the subclass has set its layout.
        setContentView();

        // setStatusBarColor exists only from Lollipop on; older versions keep the default status
        // bar.
        if (!getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The attribute's value goes to ContextCompat.getColor, so it is used as a colour
            // resource id; 0 means the theme gave none, and the bar is left unchanged.
            int color = ThemeUtils.getThemeAttribute(this, R.attr.colorPrimaryDark);
            if (color != 0) {
                getWindow().setStatusBarColor(ContextCompat.getColor(this, color));
            }
        }

        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                // Either a reachable parent or a detail screen shows the arrow; pressing it
                // arrives in onOptionsItemSelected as android.R.id.home.
                boolean up = isParentReachable() || isDetailActivity();
                ActionBar actionBar = getSupportActionBar();
                actionBar.setDisplayHomeAsUpEnabled(up);
                actionBar.setHomeButtonEnabled(up);
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // The screen has built all its views by now. There is no image here to take a vibrant
        // swatch from, so only the contrast colour is known.
        if (isToolbarEnabled()) {
            // Called only when the toolbar is enabled, but the contrast colour can still be -1
            // when no toolbar theme is set.
            onToolbarSwatchReady(-1, getToolbarContrastColor());
        }

        // The ad loads once the layout has been laid out, so it doesn't hold up the screen.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                // post runs this on the main thread after the current layout pass; by then the
                // screen may already be finishing, and then no ad is loaded.
                if (!isFinishing()) {
                    onDelayedAdLoad();
                }
            }
        });
    }

    @Override
    protected void onStart() {
        // Runs on every onStart, so returning to a screen logs it again.
        super.onStart();
        // There is no analytics service in this app: the screen view is only logged.
        Log.i(TAG, "Screen view: " + getActivityTypeForAnalytics() + " / " + getActivityTitleForAnalytics());
    }

    protected void setToolbarTitle(int titleId) {
        // Sets the activity title and the action bar title; the action bar exists only after
        // onCreate has installed a toolbar.
        setTitle(titleId);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleId);
        }
    }

    /**
     * Called once the layout is up; the screens load their content ad here.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Called once the toolbar's colours are known: vibrantColor to paint the areas that go with
     * the toolbar, contrastColor for text on them. -1 stands for none.
     */
    protected void onToolbarSwatchReady(int vibrantColor, int contrastColor) {
    }

    /**
     * Ends a screen's onCreateOptionsMenu once it has inflated its items. With tintIcons the items'
     * icons take the toolbar's text colour, so an icon drawn for light bars reads on a dark one.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean tintIcons) {
        // With tintIcons false, or a contrast colour of -1, the icons keep their drawn colours.
        if (tintIcons) {
            int color = getToolbarContrastColor();
            if (color != -1) {
                for (int i = 0; i < menu.size(); i++) {
                    Drawable icon = menu.getItem(i).getIcon();
                    if (icon != null) {
                        // mutate() gives this icon its own drawable state so the filter does not
                        // carry over to other uses of the same resource; SRC_IN keeps the icon's
                        // shape and replaces its colours.
                        icon.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    }
                }
            }
        }
        // Returns the platform's onCreateOptionsMenu result, which the caller's own
        // onCreateOptionsMenu can pass on to decide whether the menu shows.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the up arrow is handled here; other items go to the superclass, so subclasses can
        // still handle their own items.
        if (item.getItemId() == android.R.id.home) {
            navigateUp();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Goes to the top-level screen this one belongs to: the entry of getParentClassNamesArray()
     * that its class name extends ("Podcast32191" for "Podcast32191_Episode"). The screen closes
     * in any case, so it just closes where there is no such entry or that class is not in the app.
     */
    private void navigateUp() {
        String name = getClass().getSimpleName();
        for (String parent : getParentClassNamesArray()) {
            // The underscore matters: the entry "Podcast32191" matches "Podcast32191_Episode" but
            // not "Podcast321910".
            if (name.startsWith(parent + "_")) {
                // ComponentName needs the fully qualified class name, built here from the package
                // name and the entry.
                ComponentName component = new ComponentName(this, getPackageName() + "." + parent);
                try {
                    // Throws NameNotFoundException when no activity of that name is declared,
                    // which skips the start.
                    getPackageManager().getActivityInfo(component, 0);
                    Intent intent = new Intent().setComponent(component);
                    // CLEAR_TOP closes the screens above an existing instance of the parent, and
                    // SINGLE_TOP lets that instance take the intent instead of being created
                    // again.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                } catch (PackageManager.NameNotFoundException e) {
                    // Not in this build.
                }
                // Only the first matching entry is used.
                break;
            }
        }
        // Every path reaches finish, so the up arrow always closes this screen.
        finish();
    }

    /**
     * A text colour readable on the toolbar, from the toolbar theme; -1 where no theme is set.
     */
    private int getToolbarContrastColor() {
        // toolbar_theme holds a style resource id; ThemeUtils reads that style's colours and
        // getContrastColor picks the text colour from them.
        int theme = ThemeUtils.getThemeAttribute(this, R.attr.toolbar_theme);
        return theme != 0 ? ThemeUtils.getContrastColor(ThemeUtils.getThemeColors(this, theme)) : -1;
    }

    /**
     * Tells whether a screen's parent can be reached with the up arrow.
     */
    public static class NavigationHelper {

        /**
         * In the "material" navigation style the top-level screens (getParentClassNamesArray())
         * are the roots, and every other screen can go up to its parent. Other styles have no up
         * arrow.
         */
        public boolean isParentReachable(AndromoActivity activity, String navigationStyle) {
            // A null style also returns false here, since equals is called on the literal.
            if (!"material".equals(navigationStyle)) {
                return false;
            }
            // Compares the simple class name exactly, unlike navigateUp's prefix test:
            // "Podcast32191" itself gives false, "Podcast32191_Episode" gives true.
            String name = activity.getClass().getSimpleName();
            for (String topLevel : activity.getParentClassNamesArray()) {
                if (name.equals(topLevel)) {
                    return false;
                }
            }
            // True only means the arrow is shown; navigateUp may still find no parent class and
            // just close the screen.
            return true;
        }
    }
}
