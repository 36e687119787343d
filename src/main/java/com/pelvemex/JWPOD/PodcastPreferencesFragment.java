package com.pelvemex.JWPOD;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

/**
 * The listener is registered only between onResume and onPause, so preference changes while the
 * screen is hidden are not delivered.
 */
public class PodcastPreferencesFragment extends PreferenceFragmentCompat
    implements SharedPreferences.OnSharedPreferenceChangeListener {
    
    private ListPreference playModePreference;
    
    @Override
    public final void a() {
        if (this.a_4 != null) {
            PreferenceScreen screen = this.a_4.a(d_3, b());
            PreferenceManager preferenceManager = this.a_4;
            boolean isNewScreen;
            if (screen != preferenceManager.c_3) {
                if (preferenceManager.c_3 != null) {
                    preferenceManager.c_3.l();
                }
                preferenceManager.c_3 = screen;
                isNewScreen = true;
            } else {
                isNewScreen = false;
            }
            if (isNewScreen && screen != null) { // it's a new screen
                b = true;
                if (c && !e.hasMessages(1)) {
                    e.obtainMessage(1).sendToTarget();
                }
            }
            // The key is shared with PodcastPreferences.getDefaultPlayMode. The cast requires that
            // preference to be a ListPreference.
            playModePreference = (ListPreference) b().c("DEFAULT_PLAY_MODE");
        } else {
            throw new RuntimeException("This should be called after super.onCreate.");
        }       
    }
    
    @Override
    public void onPause() {
        super.onPause();
        // This pairs with the registration in onResume, so no callbacks arrive while paused.
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (p != null) {
            p.unregisterOnSharedPreferenceChangeListener(this);
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // This relies on playModePreference having been set in a() before onResume.
        playModePreference.a((CharSequence) playModePreference.f().toString());
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (p != null) {
            p.registerOnSharedPreferenceChangeListener(this);
        }
    }
    
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Preference pref = a(key);
        // Changes to preferences other than ListPreference are ignored.
        if (pref instanceof ListPreference) {
            ListPreference lPref = (ListPreference) pref;
            pref.a(lPref.f());
        }
    }
}
