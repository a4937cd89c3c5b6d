/*
 * Shows the podcast settings from an XML resource and keeps each list setting's summary set to its
 * chosen entry. It listens for preference changes only between onResume and onPause, so no updates
 * happen while the screen is hidden.
 */
package com.quavafen.zainuddin.mz;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    private ListPreference playModePreference;

    public PodcastPreferencesFragment() {
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.podcast_preferences);

        // Kept so onResume can set its summary directly; the key matches the one read by
        // getDefaultPlayMode.
        this.playModePreference = (ListPreference) findPreference("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stop listening for preference changes
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (preferences != null) {
           // Unregistering here pairs with the registration in onResume, so the listener never
           // stays attached after the fragment pauses.
           preferences.unregisterOnSharedPreferenceChangeListener(this);
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Sets the summary on every resume, since changes made while paused produce no callback.
        playModePreference.setSummary(playModePreference.getEntry().toString());

        // Set up a listener whenever a key changes
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (preferences != null) {
            preferences.registerOnSharedPreferenceChangeListener(this);
        }
   }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Any changed key that maps to a list preference gets its summary refreshed; other
        // preference types are left alone.
        Preference connectionPref = findPreference(key);
        if (connectionPref instanceof ListPreference) {
            ListPreference listPref = (ListPreference) connectionPref;
            connectionPref.setSummary(listPref.getEntry());
        }
    }


}
