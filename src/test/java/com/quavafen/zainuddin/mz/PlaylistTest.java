/*
 * Checks Playlist's rules for moving from track to track on a three-track list that starts at
 * index 2, the last track. advance returns whether playback goes on, and where it moves the index
 * depends on repeatMode, shuffleMode and whether the reason is COMPLETED or MANUAL.
 */
package com.quavafen.zainuddin.mz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

/** The rules the service follows from track to track. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Index 2 is the last of three tracks, so every test starts at the end of the list.
     */
    private static Playlist threeTracks() {
        Playlist playlist = new Playlist.PlaylistExpander("p", null)
                .expand(new String[] {"a.wav", "b.wav", "c.wav"}, new String[] {"A", "B", "C"},
                        new String[] {"", "", ""}, new String[] {"asset", "asset", "asset"}).build();
        playlist.setCurrentIndex(2);
        return playlist;
    }

    @Test
    public void theEndOfTheListStopsRepeatsOrStartsAgain() {
        Playlist playlist = threeTracks();
        // With the repeat mode left as built, a completed last track returns false and the index
        // stays at 2.
        assertFalse(playlist.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(playlist.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, playlist.getCurrentIndex());
        // Next goes on even when the track repeats, and past the end to the first track.
        assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.previous();
        assertTrue(playlist.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void shufflePlaysEveryTrackOnceInARoundAndKeepsTheList() {
        Playlist playlist = threeTracks();
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        Set<Integer> played = new HashSet<>();
        played.add(playlist.getCurrentIndex());
        // The loop ends when advance returns false, so one shuffle round must visit all three
        // indices before it stops.
        while (playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
            played.add(playlist.getCurrentIndex());
        }
        assertEquals(3, played.size());
        // Shuffling changes only the order of play: item 0 is still "A".
        assertEquals("A", playlist.getItem(0).title);
    }
}
