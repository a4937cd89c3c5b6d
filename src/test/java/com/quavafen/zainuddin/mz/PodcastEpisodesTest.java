/*
 * For each of three podcast screens, opens it from the launcher and taps one episode row. It
 * checks the episode screen's class, title and episode text, then goes back twice to the launcher.
 * The row tapped equals the section's position in the array, so the three screens are tried on
 * rows 0, 1 and 2.
 */
package com.quavafen.zainuddin.mz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The episode screens of the podcast screens, as the launcher and a podcast screen open them. */
@RunWith(RobolectricTestRunner.class)
public class PodcastEpisodesTest {

    @Test
    public void tappingAnEpisodeInEachPodcastScreenOpensItsEpisodeScreen() {
        AppHost host = AppHost.launch();
        String[][] sections = {{"Podcast 36563", "Seeds"}, {"Podcast 36602", "Soup"}, {"Podcast 36603", "Hills"}};
        for (int row = 0; row < sections.length; row++) {
            host.open(sections[row][0]);
            AppHost.row(host.top(), row).performClick();
            AppHost.settle();
            Activity episode = host.top();
            // "Podcast 36563" becomes "Podcast36563_Episode" once the space after "Podcast" is
            // removed and the suffix is added.
            assertEquals(sections[row][0].replace("Podcast ", "Podcast") + "_Episode", episode.getClass().getSimpleName());
            assertEquals(sections[row][0], episode.getTitle().toString());
            assertEquals(sections[row][1], ((TextView) episode.findViewById(R.id.title_text)).getText().toString());
            host.back();
            host.back();
        }
        assertTrue(host.top() instanceof Activity000);
    }
}
