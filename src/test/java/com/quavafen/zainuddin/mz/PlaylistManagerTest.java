/*
 * Drives Audio55562_PlaylistManager by starting it with LOAD and EXPAND intents and recording the
 * local broadcasts it sends back. Before each test, listen() registers one receiver for the five
 * result actions. run() clears that record, starts the service, settles and returns the first
 * broadcast, so each call needs the manager to answer at least once. The resulting list is read
 * through the manager's static getCurrentPlaylist(), and the saved file is read back with
 * Playlist.PlaylistLoader.
 */
package com.quavafen.zainuddin.mz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Audio55562_PlaylistManager as the screen uses it: LOAD of the saved file, EXPAND of a feed. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Actions and broadcasts are named by this prefix plus "action." or "broadcast." and a name,
     * while extras use EXTRA plus a key such as FILENAME.
     */
    private static final String PREFIX = "com.quavafen.zainuddin.mz.Audio55562.PlaylistManager.";
    private static final String EXTRA = "com.quavafen.zainuddin.mz.PlaylistManager.extra.";
    private static final String FILE = "Audio55562_playlist.json";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The receiver in listen() fills this list and run() empties it first, so index 0 is always
     * the first reply to the latest intent.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void listen() {
        AppHost.reset();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        // IntentFilter matching requires every category an intent carries to be listed in the
        // filter, so broadcasts sent with CATEGORY_DEFAULT match only because it is added here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    private Intent run(Intent intent) {
        broadcasts.clear();
        // setClass makes the intent explicit, so the action string only tells the manager which
        // operation to run.
        app.startService(intent.setClass(app, Audio55562_PlaylistManager.class));
        AppHost.settle();
        // get(0) throws when no broadcast arrived, which fails the test instead of handing a null
        // to the assertions.
        return broadcasts.get(0);
    }

    private Intent load(long maxAge) {
        return run(new Intent(PREFIX + "action.LOAD").putExtra(EXTRA + "FILENAME", FILE)
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge));
    }

    @Test
    public void loadsASavedPlaylistWithinItsMaxAgeButNotAStaleOne() throws Exception {
        Playlist saved = new Playlist.PlaylistExpander("Audio55562/playlist_8", "Saved")
                .expand(new String[] {"Audio55562/morning.wav"}, new String[] {"Morning bell"},
                        new String[] {"A bell."}, new String[] {"asset"}).build();
        new Playlist.PlaylistLoader(saved).save(app, FILE);

        // 86400000 ms is one day, and the file saved just above is well inside that age, so LOAD
        // answers PLAYLIST_LOADED with the saved playlist id.
        Intent loaded = load(86400000L);
        assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", loaded.getAction());
        assertEquals("Audio55562/playlist_8", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist playlist = Audio55562_PlaylistManager.getCurrentPlaylist();
        assertEquals(1, playlist.size());
        assertEquals("Morning bell", playlist.getItem(0).title);
        assertEquals(AudioItem.TrackType.ASSET, playlist.getItem(0).type);

        // Backdating the file by two days makes it older than the one-day limit, so the same LOAD
        // now answers PLAYLIST_NOT_LOADED with STATUS set to STALE.
        app.getFileStreamPath(FILE).setLastModified(System.currentTimeMillis() - 2 * 86400000L);
        Intent stale = load(86400000L);
        assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", stale.getAction());
        assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));
        // A max age of 0, as the service's load intent asks, takes a file of any age.
        assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", load(0L).getAction());

        // With the file gone, LOAD gives a status different from STALE: NOT_FOUND.
        app.deleteFile(FILE);
        assertEquals("NOT_FOUND", load(86400000L).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void expandsTheFeedEntryIntoItsEpisodesAndSaves() throws Exception {
        // The current playlist is built from the application context with only its id set, and the
        // EXPAND below must leave the manager holding the six-item list.
        Playlist.PlaylistExpander placeholder = new Playlist.PlaylistExpander(app);
        placeholder.id = "Audio55562/playlist_8";
        Audio55562_PlaylistManager.setCurrentPlaylist(placeholder.build());
        // The player holds the list that is being expanded.
        app.startService(new Intent(app, AudioService.class));
        AppHost.settle();
        // The same playlist object is handed to AudioService so that the last assertion can check
        // that the player also sees the expanded size.
        AudioService player = AppHost.service(AudioService.class);
        player.setPlaylist(Audio55562_PlaylistManager.getCurrentPlaylist());

        // EXPAND takes four parallel array resources (files, titles, descriptions, track types),
        // the file to save to and SAVE_AFTER_EXPANDING. With saving on, the manager sends
        // PLAYLIST_EXPANDED first and PLAYLIST_SAVED second.
        Intent expanded = run(new Intent(PREFIX + "action.EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio55562_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio55562_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio55562_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio55562_track_types)
                .putExtra(EXTRA + "FILENAME", FILE)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));

        assertEquals(PREFIX + "broadcast.PLAYLIST_EXPANDED", expanded.getAction());
        assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", broadcasts.get(1).getAction());
        Playlist playlist = Audio55562_PlaylistManager.getCurrentPlaylist();
        // Four tracks as they are, and the feed entry in place of its two episodes.
        assertEquals(6, playlist.size());
        assertEquals("Talk one", playlist.getItem(4).title);
        assertEquals("http://media.example.com/audio55562/episode2.wav", playlist.getUrl(5));
        assertEquals(AudioItem.TrackType.URL, playlist.getItem(5).type);
        assertEquals("Example Talks", playlist.title);
        assertEquals(6, player.getPlaylist().size());

        // A separate loader reads the saved file to confirm that all six items reached disk, and
        // readStatus must then report SAVED.
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, FILE);
        assertEquals(6, loader.getPlaylist(app).size());
        assertEquals(PlaylistStatus.SAVED, Audio55562_PlaylistManager.readStatus(app));
    }

    @Test
    public void aFeedThatCannotBeHadFailsTheExpansion() {
        // A feed entry whose URL cannot be fetched makes build() return null instead of a
        // playlist.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio55562/playlist_8", null)
                .expand(new String[] {"http://feeds.example.com/missing.xml"}, new String[] {"Gone"},
                        new String[] {""}, new String[] {"feed"});
        assertNull(expander.build());
    }
}
