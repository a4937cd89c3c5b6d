/*
 * Runs one set of tests once per row of screens(), for Audio55564, Audio55566 and Audio55567. Each
 * row supplies the section number, the playlist name, the asset file with its title and
 * description, the expected share text and the title of the second feed episode. open builds the
 * launcher entry from the section and checks the activity class. Each test then drives the screen
 * through AppHost and checks AudioService, dialogs, toasts, handed-on intents and the ringtone
 * defaults. The ringtone test reuses Audio55562Test.MediaStoreStandIn as the media provider.
 */
package com.quavafen.zainuddin.mz;

import static com.quavafen.zainuddin.mz.AppHost.contextItem;
import static com.quavafen.zainuddin.mz.AppHost.list;
import static com.quavafen.zainuddin.mz.AppHost.tap;
import static com.quavafen.zainuddin.mz.AppHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/** The audio screens Audio55564, Audio55566 and Audio55567 as the launcher opens them. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioScreensTest {

    /**
     * The name pattern labels each run by its first column, so the second row runs as Audio55566.
     * The columns map in order onto the constructor parameters.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "Audio{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][] {
                {"55564", "playlist_9", "harbour.wav", "Harbour bell", "The bell of the harbour.",
                        "Story one (Example Stories, Mon, 05 Feb 2024 08:00:00 GMT) http://media.example.com/audio55564/story1.wav", "Story two"},
                {"55566", "playlist_11", "chimes.wav", "Garden chimes", "Chimes in the garden.",
                        "Lesson one (Example Lessons, Mon, 04 Mar 2024 08:00:00 GMT) http://media.example.com/audio55566/lesson1.wav", "Lesson two"},
                {"55567", "playlist_12", "birds.wav", "Forest birds", "Birds singing in the forest.",
                        "Walk one (Example Walks, Mon, 01 Apr 2024 08:00:00 GMT) http://media.example.com/audio55567/walk1.wav", "Walk two"}});
    }

    private final String section;
    private final String playlist;
    private final String asset;
    private final String assetTitle;
    private final String assetDescription;
    private final String shared;
    private final String secondEpisode;

    public AudioScreensTest(String section, String playlist, String asset, String assetTitle,
            String assetDescription, String shared, String secondEpisode) {
        this.section = section;
        this.playlist = playlist;
        this.asset = asset;
        this.assetTitle = assetTitle;
        this.assetDescription = assetDescription;
        this.shared = shared;
        this.secondEpisode = secondEpisode;
    }

    /**
     * For section "55564" this opens "Audio 55564" and requires the class
     * com.quavafen.zainuddin.mz.Audio55564, so a launcher entry that opens the wrong screen fails
     * here.
     */
    private Activity open() {
        Activity screen = AppHost.launch().open("Audio " + section);
        assertEquals("com.quavafen.zainuddin.mz.Audio" + section, screen.getClass().getName());
        return screen;
    }

    @Test
    public void playsATappedTrackPausesSkipsAndSeeks() {
        Activity screen = open();
        tap(screen, 0);
        AudioService service = AppHost.service(AudioService.class);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals(assetTitle, ((TextView) screen.findViewById(R.id.track_title)).getText().toString());

        screen.findViewById(R.id.pause).performClick();
        AppHost.settle();
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());

        // On these screens the track after the asset is the live stream, so track_title shows
        // "Example radio".
        screen.findViewById(R.id.next).performClick();
        AppHost.settle();
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals("Example radio", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 60000, true);
        AppHost.settle();
        assertEquals(60000, service.getPosition());
        assertEquals("1:00", ((TextView) screen.findViewById(R.id.time_current)).getText().toString());
    }

    @Test
    public void shuffleAndRepeatFromTheMenuSetTheServiceModes() {
        Activity screen = open();
        // These screens set the modes through menu items rather than indicators; repeat_mode_all
        // ends in ALL_TRACKS.
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        AudioService service = AppHost.service(AudioService.class);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
    }

    @Test
    public void showsTrackInfoOfAnAssetAndOfTheLiveStream() {
        Activity screen = open();
        assertTrue(contextItem(screen, 0, 6));
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals(assetTitle, text(info, R.id.title_text));
        assertEquals(assetDescription, text(info, R.id.description_text));
        info.dismiss();

        // Here the live stream is row 1.
        assertTrue(contextItem(screen, 1, 6));
        info = ShadowDialog.getLatestDialog();
        assertEquals("Example radio\n\nExample Band - Morning Song", text(info, R.id.title_text));
        assertTrue(text(info, R.id.shoutcast_text).startsWith("Stream is online\nListeners: 12 (9 unique)"));
    }

    @Test
    public void sharesATrackOfTheFeed() {
        Activity screen = open();
        // Item 4 on row 2 shares a feed episode. The text is "Listening to " followed by the row's
        // shared column: title, feed name, date in parentheses and address.
        assertTrue(contextItem(screen, 2, 4));
        Intent share = AppHost.handedOn.get(0);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to " + shared, share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void setsAnAssetAsRingtoneNotificationAndAlarmButNotTheLiveStream() {
        Activity screen = open();
        Robolectric.setupContentProvider(Audio55562Test.MediaStoreStandIn.class, "media");
        // The storage permission is asked for first; the user allows it.
        assertTrue(contextItem(screen, 0, 1));
        // The first handed-on intent is the permission request. Once grantPermission has allowed
        // storage, items 2 and 3 on row 0 go through without asking again.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", AppHost.handedOn.get(0).getAction());
        AppHost.grantPermission(screen, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertTrue(contextItem(screen, 0, 2));
        assertTrue(contextItem(screen, 0, 3));

        // The asset is copied into the public Ringtones folder under its own file name.
        assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), asset).length() > 0);
        // Each sound inserted its own row, so the defaults follow insert order: ringtone "1",
        // notification "2", alarm "3".
        assertEquals("1", RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE).getLastPathSegment());
        assertEquals("2", RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION).getLastPathSegment());
        assertEquals("3", RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM).getLastPathSegment());

        // Item 1 on the live-stream row still returns true but only shows a toast.
        assertTrue(contextItem(screen, 1, 1));
        assertEquals("A live stream can't be used as ringtone", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshExpandsTheFeedAndTheListGrows() throws Exception {
        // Reset, then saving under "Audio" + section + "_playlist.json", makes the screen load
        // only the asset entry.
        AppHost.reset();
        // A saved playlist of a day before the feed had episodes.
        Playlist saved = new Playlist.PlaylistExpander("Audio" + section + "/" + playlist, null)
                .expand(new String[] {"Audio" + section + "/" + asset}, new String[] {assetTitle},
                        new String[] {""}, new String[] {"asset"}).build();
        new Playlist.PlaylistLoader(saved).save(RuntimeEnvironment.getApplication(), "Audio" + section + "_playlist.json");

        Activity screen = open();
        assertEquals(1, list(screen).getItemCount());
        shadowOf(screen).clickMenuItem(R.id.refresh);
        AppHost.settle();
        // After refresh these screens hold 4 items, with the second episode at index 3.
        assertEquals(4, list(screen).getItemCount());
        assertEquals(secondEpisode, ((AudioItem) list(screen).getItem(3)).title);
    }

    @Test
    public void stopEndsPlayback() {
        Activity screen = open();
        // Playback is started from row 2. Stop then returns the service to Stopped, shows the play
        // button again and resets the time to "0:00".
        tap(screen, 2);
        shadowOf(screen).clickMenuItem(R.id.stop);
        AppHost.settle();
        assertEquals(AudioService.PlaybackState.Stopped, AppHost.service(AudioService.class).getPlaybackState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals("0:00", ((TextView) screen.findViewById(R.id.time_current)).getText().toString());
    }
}
