/*
 * Checks that the default play mode starts as STREAM, then sets the DEFAULT_PLAY_MODE list
 * preference on the settings screen to DOWNLOAD. It asserts that getDefaultPlayMode now reads
 * DOWNLOAD and that the preference's summary shows the matching text.
 */
package com.quavafen.zainuddin.mz;

import static org.junit.Assert.assertEquals;

import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void chosenPlayModeIsTheDefault() {
        PodcastPreferences screen = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
        assertEquals(PlayerType.STREAM, PodcastPreferences.getDefaultPlayMode(screen));

        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) screen.getSupportFragmentManager()
                .findFragmentById(R.id.podcast_pref_content);
        // The preference is reached through the fragment hosted in podcast_pref_content, so the
        // activity must be set up before this lookup.
        ListPreference mode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
        mode.setValue("DOWNLOAD");

        assertEquals(PlayerType.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(screen));
        assertEquals(screen.getString(R.string.play_mode_download), mode.getSummary());
    }
}
