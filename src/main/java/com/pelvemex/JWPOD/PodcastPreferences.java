/*
 * Hosts the podcast settings screen. onCreate shows the layout, puts a PodcastPreferencesFragment
 * in its content container, and sets the toolbar up as the action bar with a titled Up button that
 * closes the activity. getDefaultPlayMode reads the play mode saved by that screen from the
 * default SharedPreferences and falls back to STREAM.
 */
package com.pelvemex.JWPOD;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {
    
    /**
     * DEFAULT_PLAY_MODE is the key the fragment also looks up; the stored string must be a
     * PlayMode constant name for valueOf to accept it.
     */
    public static PlayMode getDefaultPlayMode(Context context) {
        PlayMode retVal = PlayMode.STREAM;
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        if (p != null) {
            retVal = PlayMode.valueOf(p.getString("DEFAULT_PLAY_MODE",
                    PlayMode.STREAM.name()));
        }
        return retVal;
    }
    
    protected Toolbar toolbar;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.podcast_preferences_layout);
        
        // replace swaps out any fragment the manager restored into the container after recreation,
        // so only one fragment stays there.
        getSupportFragmentManager().beginTransaction().replace(R.id.podcast_pref_content,
                new PodcastPreferencesFragment()).commit();
        
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        
        final ActionBar actionbar = getSupportActionBar();
        if (actionbar != null) {
            actionbar.show();
            actionbar.setDisplayUseLogoEnabled(false);
            actionbar.setDisplayShowTitleEnabled(true);
            actionbar.setDisplayHomeAsUpEnabled(true);
            actionbar.setHomeButtonEnabled(true);
            actionbar.setTitle(R.string.options_menu_preferences);
        }
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up closes the activity instead of navigating to a parent; the item is still passed on to
        // super.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    }
    
    @Override
    protected void onStart() {
        super.onStart();
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        ActivityHelper.onActivityStopped(this);
    }
}
