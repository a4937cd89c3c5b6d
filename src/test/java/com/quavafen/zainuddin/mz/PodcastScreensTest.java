/*
 * Runs the same checks on each of the three podcast screens by looping over SECTIONS, with
 * EPISODES holding each section's three expected titles in row order. open() relaunches the app,
 * clicks the launcher row whose text is "Podcast " plus the section number and asserts that that
 * screen is on top, so every open starts from a fresh launcher. Row actions go through
 * AppHost.contextItem with a menu group number. Results are read from the row views, from the
 * AudioService returned by player() and from AudioCacheService.
 */
package com.quavafen.zainuddin.mz;

import static com.quavafen.zainuddin.mz.AppHost.list;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/** The podcast screens Podcast36563, Podcast36602 and Podcast36603 as the launcher opens them. */
@RunWith(RobolectricTestRunner.class)
public class PodcastScreensTest {

    private static final String[] SECTIONS = {"36563", "36602", "36603"};
    /**
     * Row r of section s must show EPISODES[s][r]; for example, section 36602, row 1 is "Soup".
     */
    private static final String[][] EPISODES = {{"Seeds", "Soil", "Harvest"}, {"Bread", "Soup", "Salad"},
            {"Old town", "Harbour", "Hills"}};

    private AppHost host;

    private Activity open(String section) {
        host = AppHost.launch();
        ListView sections = host.top().findViewById(R.id.sections);
        // The section row is found by its text, not by a fixed position in the launcher list.
        for (int i = 0; i < sections.getCount(); i++) {
            if (("Podcast " + section).equals(sections.getItemAtPosition(i))) {
                shadowOf(sections).performItemClick(i);
            }
        }
        AppHost.settle();
        // If no row matched, the launcher itself is still on top, so this assertion fails before
        // any row lookup.
        assertEquals("com.quavafen.zainuddin.mz.Podcast" + section, host.top().getClass().getName());
        return host.top();
    }

    private static String title(Activity screen, int row) {
        return ((TextView) AppHost.row(screen, row).findViewById(R.id.row_title)).getText().toString();
    }

    private static String url(Activity screen, int row) {
        // The url comes from the list's adapter item, and it is the key the cache service uses for
        // that episode's download.
        return ((AudioItem) list(screen).getItem(row)).url;
    }

    private static void choose(Activity screen, int row, int group) {
        // The group number goes into the assertion message, so a failure names the context item
        // that was not found.
        assertTrue("group " + group, AppHost.contextItem(screen, row, group));
    }

    private static String rowStatus(Activity screen, int row) {
        return ((TextView) AppHost.row(screen, row).findViewById(R.id.row_status)).getText().toString();
    }

    private static AudioService player() {
        return AppHost.service(AudioService.class);
    }

    @Test
    public void loadsTheFeedSavesItAndLoadsTheSavedFileWithinItsMaxAge() throws Exception {
        for (int s = 0; s < SECTIONS.length; s++) {
            Activity screen = open(SECTIONS[s]);
            // Each feed expands to three episodes.
            assertEquals(3, list(screen).getItemCount());
            for (int row = 0; row < 3; row++) {
                assertEquals(EPISODES[s][row], title(screen, row));
            }
            // Each screen saves its feed as Podcast plus the section plus "_playlist.json", for
            // example Podcast36563_playlist.json.
            File saved = screen.getFileStreamPath("Podcast" + SECTIONS[s] + "_playlist.json");
            String json = new String(Files.readAllBytes(saved.toPath()), "UTF-8");
            // Replacing the first title in the saved JSON with "Saved" shows whether the next open
            // read the file, since a freshly expanded feed would give back the original title.
            Files.write(saved.toPath(), json.replace('"' + EPISODES[s][0] + '"', "\"Saved\"").getBytes("UTF-8"));
            assertEquals("Saved", title(open(SECTIONS[s]), 0));

            // A day old, the file is stale: the feed is expanded again.
            assertTrue(saved.setLastModified(System.currentTimeMillis() - 2 * 86400000L));
            assertEquals(EPISODES[s][0], title(open(SECTIONS[s]), 0));
        }
    }

    @Test
    public void streamsPausesStopsAndRewinds() {
        for (int s = 0; s < SECTIONS.length; s++) {
            Activity screen = open(SECTIONS[s]);
            // Each choose() is followed by the state its item must leave: Playing, then Paused,
            // then position 0, then Stopped.
            choose(screen, 0, 14);
            assertEquals(AudioService.PlaybackState.Playing, player().getPlaybackState());
            assertEquals(EPISODES[s][0], player().getCurrentItem().title);
            choose(screen, 0, 16);
            assertEquals(AudioService.PlaybackState.Paused, player().getPlaybackState());
            // The seek goes straight to the service, so only the context item chosen next brings
            // the position back to 0.
            player().seekTo(60000);
            AppHost.settle();
            assertEquals(60000, player().getPosition());
            choose(screen, 0, 18);
            assertEquals(0, player().getPosition());
            choose(screen, 0, 17);
            assertEquals(AudioService.PlaybackState.Stopped, player().getPlaybackState());
        }
    }

    @Test
    public void downloadsPlaysTheDownloadedFileAndDeletesIt() {
        for (int s = 0; s < SECTIONS.length; s++) {
            Activity screen = open(SECTIONS[s]);
            AudioCacheService cache = AppHost.service(AudioCacheService.class);
            // Row 1 must show "Downloaded" before it is played. Playing it must then come from the
            // file, not from a stream.
            choose(screen, 1, 12);
            assertTrue(cache.isDownloaded(url(screen, 1)));
            assertEquals("Downloaded", rowStatus(screen, 1));

            choose(screen, 1, 15);
            assertEquals(EPISODES[s][1], player().getCurrentItem().title);
            assertFalse(player().isStreaming());

            // Deleting must clear both the cache's record and the file on disk.
            choose(screen, 1, 19);
            assertFalse(cache.isDownloaded(url(screen, 1)));
            assertFalse(new File(cache.getFilePath(url(screen, 1))).exists());
        }
    }

    @Test
    public void downloadAndPlayPlaysTheEpisodeOnceItIsDownloaded() {
        for (int s = 0; s < SECTIONS.length; s++) {
            Activity screen = open(SECTIONS[s]);
            choose(screen, 2, 11);
            assertTrue(AppHost.service(AudioCacheService.class).isDownloaded(url(screen, 2)));
            assertEquals(AudioService.PlaybackState.Playing, player().getPlaybackState());
            assertEquals(EPISODES[s][2], player().getCurrentItem().title);
        }
    }

    @Test
    public void cancelsADownloadUnderWay() {
        for (int s = 0; s < SECTIONS.length; s++) {
            Activity screen = open(SECTIONS[s]);
            AudioCacheService cache = AppHost.service(AudioCacheService.class);
            // The download runs between AppHost.hold(FileDownloader.class) and AppHost.release(),
            // and its status is set to DOWNLOADING directly so that the row shows "Downloading
            // audio" before the cancel. After release, the status must be CANCELLED and nothing
            // may count as downloaded.
            AppHost.hold(FileDownloader.class);
            choose(screen, 0, 12);
            cache.setStatus(url(screen, 0), CacheItem.CacheState.DOWNLOADING);
            AppHost.settle();
            assertEquals("Downloading audio", rowStatus(screen, 0));

            choose(screen, 0, 13);
            AppHost.release();
            AppHost.settle();
            assertEquals(CacheItem.CacheState.CANCELLED, cache.getStatus(url(screen, 0)));
            assertFalse(cache.isDownloaded(url(screen, 0)));
        }
    }

    @Test
    public void sharesAnEpisode() {
        Activity screen = open("36602");
        choose(screen, 1, 4);
        Intent share = AppHost.handedOn.get(0);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The share text is "Listening to", then the episode title, then the feed title and date
        // in parentheses, then the episode URL.
        assertEquals("Listening to Soup (Kitchen Notes, Jan 8, 2024) http://media.example.com/podcast36602/episode2.wav",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void opensTheEpisodeScreenOfATappedRowAndOfTheCurrentTrack() {
        for (int s = 0; s < SECTIONS.length; s++) {
            Activity screen = open(SECTIONS[s]);
            // Tapping row 1 opens that row's episode screen. After going back, row 0 is played so
            // that the current-track item has a different row to go to.
            AppHost.row(screen, 1).performClick();
            AppHost.settle();
            assertEquals("com.quavafen.zainuddin.mz.Podcast" + SECTIONS[s] + "_Episode", host.top().getClass().getName());
            assertEquals(EPISODES[s][1], ((TextView) host.top().findViewById(R.id.title_text)).getText().toString());
            host.back();
            AppHost.settle();

            choose(screen, 0, 14);
            // goto_current_track follows the track being played (row 0), not the last row tapped
            // (row 1).
            shadowOf(screen).clickMenuItem(R.id.goto_current_track);
            AppHost.settle();
            assertEquals("com.quavafen.zainuddin.mz.Podcast" + SECTIONS[s] + "_Episode", host.top().getClass().getName());
            assertEquals(EPISODES[s][0], ((TextView) host.top().findViewById(R.id.title_text)).getText().toString());
        }
    }

    @Test
    public void theEpisodeScreenPlaysInThePlayModeChosenInThePreferences() {
        for (String section : SECTIONS) {
            Activity screen = open(section);
            // The play mode is set in the preferences screen, and going back must return to the
            // very same podcast screen instance.
            shadowOf(screen).clickMenuItem(R.id.preferences);
            AppHost.settle();
            PodcastPreferences preferences = host.top(PodcastPreferences.class);
            PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) preferences.getSupportFragmentManager()
                    .findFragmentById(R.id.podcast_pref_content);
            ((ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE")).setValue("DOWNLOAD");
            host.back();
            AppHost.settle();
            assertEquals(screen, host.top());

            AppHost.row(screen, 0).performClick();
            AppHost.settle();
            // With DOWNLOAD as the play mode, play on row 0's episode screen must download the
            // file and play it from the cache.
            host.top().findViewById(R.id.play).performClick();
            AppHost.settle();
            assertTrue(AppHost.service(AudioCacheService.class).isDownloaded(url(screen, 0)));
            assertTrue(player().isCachedPlayback());
        }
    }

    @Test
    public void aDownloadsPlayIntentLoadsTheSavedPlaylistWhenNoScreenHoldsIt() throws Exception {
        // Opening the screen first saves its playlist file. A fresh launcher then sends the
        // pending play intent with an id-only playlist and track index 1, so the service must play
        // "Soil", row 1 of section 36563.
        Activity screen = open("36563");
        Playlist shown = new Playlist();
        shown.id = "Podcast36563/podcast_playlist_1";
        Activity launcher = AppHost.launch().top();
        Podcast36563.createPlayPendingIntent(launcher, shown, 1, "Soil", RequestCodes.next()).send();
        AppHost.settle();
        assertEquals(AudioService.PlaybackState.Playing, player().getPlaybackState());
        assertEquals("Soil", player().getCurrentItem().title);
    }
}
