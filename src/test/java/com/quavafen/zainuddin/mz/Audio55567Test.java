/*
 * Checks two track-info cases of Audio55567 that its parameterised siblings don't reach. The first
 * is a saved one-item stream playlist whose status lookup gives no listener data; the second is an
 * asset whose url is changed to a file that can't be opened. Both tests open the screen through
 * AppHost and ask for the info with contextItem on row 0, item 6.
 */
package com.quavafen.zainuddin.mz;

import static com.quavafen.zainuddin.mz.AppHost.contextItem;
import static com.quavafen.zainuddin.mz.AppHost.list;
import static com.quavafen.zainuddin.mz.AppHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The track info of the audio screen Audio55567 where it differs from its siblings in AudioScreensTest. */
@RunWith(RobolectricTestRunner.class)
public class Audio55567Test {

    private Audio55567 open() {
        return (Audio55567) AppHost.launch().open("Audio 55567");
    }

    @Test
    public void aStreamWithoutStatusPageShowsItsTitleAndIsRememberedAsBad() throws Exception {
        // Reset, then saving under Audio55567_playlist.json, makes the screen start with the
        // single "Silent radio" stream entry.
        AppHost.reset();
        Playlist saved = new Playlist.PlaylistExpander("Audio55567/playlist_12", null)
                .expand(new String[] {"http://silent.example.com/stream"}, new String[] {"Silent radio"},
                        new String[] {"No status page."}, new String[] {"stream"}).build();
        new Playlist.PlaylistLoader(saved).save(RuntimeEnvironment.getApplication(), "Audio55567_playlist.json");

        Audio55567 screen = open();
        assertTrue(contextItem(screen, 0, 6));
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Silent radio", text(info, R.id.title_text));
        // With no status data the shoutcast text view is GONE and only the title shows. The
        // stream's url is left in the screen's lastBad7Html field.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals("http://silent.example.com/stream", screen.lastBad7Html);
    }

    @Test
    public void anAssetThatCannotBeOpenedSaysItsTrackInfoCannotBeGot() {
        Audio55567 screen = open();
        ((AudioItem) list(screen).getItem(0)).url = "missing.wav";
        assertTrue(contextItem(screen, 0, 6));
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
