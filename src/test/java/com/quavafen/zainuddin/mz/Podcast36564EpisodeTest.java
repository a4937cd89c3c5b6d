package com.quavafen.zainuddin.mz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;

/**
 * The episode screen of section 36564 as a podcast screen opens it: the playlist handed over
 * through Podcast36564_PlaylistManager, the episode by its TRACK_INDEX. The section's podcast
 * screen is not rebuilt, so the playlist is its feed, saved and loaded by the manager.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast36564EpisodeTest {

    static final String FIRST = "http://media.example.com/podcast36564/episode1.wav";

    private AppHost host;

    /** Expands the section's feed, saves it and has the manager load it, as its screen would. */
    static void handOverPlaylist(Context context) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Podcast36564/podcast_playlist_1", null);
        expander.expandMode = Playlist.ExpandMode.MANUAL;
        expander.detailActivityClassName = Podcast36564_Episode.class.getName();
        Playlist feed = expander.expand(new String[] {"http://feeds.example.com/podcast36564.xml"},
                new String[] {"River stories"}, new String[] {""}, new String[] {"feed"}).build();
        try {
            new Playlist.PlaylistLoader(feed).save(context, "Podcast36564_playlist.json");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        context.startService(Podcast36564_PlaylistManager.createLoadIntent(context, "Podcast36564_playlist.json"));
        AppHost.settle();
    }

    private Podcast36564_Episode open(int row) {
        host = AppHost.launch();
        handOverPlaylist(host.top());
        host.top().startActivity(new Intent(host.top(), Podcast36564_Episode.class).putExtra("TRACK_INDEX", row));
        AppHost.settle();
        return host.top(Podcast36564_Episode.class);
    }

    private static String text(Podcast36564_Episode screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static void menu(Podcast36564_Episode screen, int id) {
        shadowOf(screen).clickMenuItem(id);
        AppHost.settle();
    }

    private static void click(Podcast36564_Episode screen, int id) {
        screen.findViewById(id).performClick();
        AppHost.settle();
    }

    @Test
    public void showsTheEpisode() {
        Podcast36564_Episode screen = open(0);
        assertEquals("Episode", screen.getSupportActionBar().getTitle());
        assertEquals("The ferry", text(screen, R.id.title_text));
        assertEquals("1 of 2", text(screen, R.id.track_text));
        assertTrue(text(screen, R.id.date_text).contains("2024"));
        assertEquals("Episode 1: the ferry and its keeper.", text(screen, R.id.description_text));
    }

    @Test
    public void playsPausesSeeksRewindsAndStops() {
        Podcast36564_Episode screen = open(0);
        click(screen, R.id.play);
        AudioService service = AppHost.service(AudioService.class);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertTrue(service.isStreaming());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        click(screen, R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
        assertEquals("Paused", text(screen, R.id.status_text));

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 60000, true);
        AppHost.settle();
        assertEquals(60000, service.getPosition());
        assertEquals("1:00", text(screen, R.id.time_current));

        menu(screen, R.id.rewind);
        assertEquals(0, service.getPosition());
        assertEquals("0:00", text(screen, R.id.time_current));

        menu(screen, R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void downloadsWithProgressThenPlaysTheFile() {
        Podcast36564_Episode screen = open(0);
        assertTrue(AppHost.chooseContextItemById(screen.findViewById(R.id.play), 11));
        AudioCacheService cache = AppHost.service(AudioCacheService.class);
        assertTrue(new File(cache.getFilePath(FIRST)).length() > 0);
        ProgressBar progress = screen.findViewById(R.id.download_progress);
        assertEquals(31, progress.getMax());
        assertEquals(31, progress.getProgress());
        AudioService service = AppHost.service(AudioService.class);
        assertTrue(service.isCachedPlayback());
        assertEquals("The ferry", service.getNowPlayingText());
    }

    @Test
    public void cancelsADownload() {
        Podcast36564_Episode screen = open(0);
        shadowOf(screen).clickMenuItem(R.id.download);
        menu(screen, R.id.cancel_download);
        assertEquals("Download cancelled", text(screen, R.id.status_text));
        assertFalse(AppHost.service(AudioCacheService.class).isDownloaded(FIRST));
    }

    @Test
    public void deletesTheDownload() {
        Podcast36564_Episode screen = open(0);
        menu(screen, R.id.download);
        File file = new File(AppHost.service(AudioCacheService.class).getFilePath(FIRST));
        assertTrue(file.isFile());
        menu(screen, R.id.delete);
        assertFalse(file.exists());
        assertEquals("Deleted", text(screen, R.id.status_text));
        assertEquals("Downloaded file deleted", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharesTheEpisode() {
        Podcast36564_Episode screen = open(1);
        menu(screen, R.id.share);
        Intent share = AppHost.handedOn.get(0);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Listening to The mill (River Stories, "));
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(") http://media.example.com/podcast36564/episode2.wav"));
    }

    @Test
    public void theDefaultPlayModeDownloadPlaysTheFileWhenItArrives() {
        Podcast36564_Episode screen = open(0);
        menu(screen, R.id.preferences);
        AppCompatActivity settings = (AppCompatActivity) host.top();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) settings.getSupportFragmentManager()
                .findFragmentById(R.id.podcast_pref_content);
        ((ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE")).setValue("DOWNLOAD");
        host.back();

        click(host.top(Podcast36564_Episode.class), R.id.play);
        assertTrue(AppHost.service(AudioCacheService.class).isDownloaded(FIRST));
        assertTrue(AppHost.service(AudioService.class).isCachedPlayback());
    }

    @Test
    public void aDownloadsPlayIntentLoadsThePlaylistWhenNoScreenHoldsIt() throws Exception {
        Context context = AppHost.launch().top();
        Playlist none = new Playlist();
        none.id = "Podcast36564/podcast_playlist_1";
        // No playlist file yet: the manager can't load it, and the service drops the request.
        Podcast36564.buildPendingPlayIntent(context, none, 1, "The mill", RequestCodes.next()).send();
        AppHost.settle();
        AudioService service = AppHost.service(AudioService.class);
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());

        handOverPlaylist(RuntimeEnvironment.getApplication());
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        Podcast36564.buildPendingPlayIntent(context, none, 1, "The mill", RequestCodes.next()).send();
        AppHost.settle();
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals("The mill", service.getNowPlayingText());
        assertEquals(2, service.getPlayerType());
    }

    @Test
    public void aFailedDeleteIsShown() {
        Podcast36564_Episode screen = open(0);
        menu(screen, R.id.download);
        File file = new File(AppHost.service(AudioCacheService.class).getFilePath(FIRST));
        // A directory with a file in it in place of the download can't be deleted.
        assertTrue(file.delete() && new File(file, "kept").mkdirs());
        menu(screen, R.id.delete);
        assertEquals("Error: Unable to delete " + file.getPath(), text(screen, R.id.status_text));
    }
}
