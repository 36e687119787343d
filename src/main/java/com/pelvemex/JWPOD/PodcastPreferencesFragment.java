/*
 * Shows the preferences from the podcast_preferences resource and keeps list preferences showing
 * their selected entry as the summary. The play mode summary is set each time the fragment
 * resumes, and while resumed the fragment listens to the default SharedPreferences so that a
 * changed list value updates its own summary.
 */
package com.pelvemex.JWPOD;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat
    implements SharedPreferences.OnSharedPreferenceChangeListener {
    
    private ListPreference playModePreference;
    
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.podcast_preferences);
        playModePreference = (ListPreference) findPreference("DEFAULT_PLAY_MODE");
    }
    
    @Override
    public void onPause() {
        super.onPause();
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (p != null) {
            p.unregisterOnSharedPreferenceChangeListener(this);
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // This relies on playModePreference having been set in onCreatePreferences before onResume.
        playModePreference.setSummary(playModePreference.getEntry().toString());
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (p != null) {
            // Registering here and unregistering in onPause keeps the listener active only while
            // the fragment is resumed.
            p.registerOnSharedPreferenceChangeListener(this);
        }
    }
    
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Preferences other than lists are ignored; getEntry gives the label of the value now
        // selected.
        Preference pref = findPreference(key);
        if (pref instanceof ListPreference) {
            ListPreference lPref = (ListPreference) pref;
            pref.setSummary(lPref.getEntry());
        }
    }
}
