/*
 * Runs the shared screen tests once per row for Audio55573 and Audio75319. The same columns as
 * AudioScreensTest are used, plus nextTitle for the track that Next moves to. Texts are read with
 * AppHost.text from the window's decor view. The paused time label's blinking is checked by idling
 * the main looper 500 ms at a time. Sound setting is driven through the activity's real permission
 * request, and also through a WRITE_SETTINGS app-op refusal that routes the user to system
 * settings and resumes in onActivityResult.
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
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/** The audio screens Audio55573 and Audio75319, whose time blinks while paused, as the launcher opens them. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class BlinkingAudioScreensTest {

    /**
     * Runs are labelled by section, for example Audio75319. The columns map in order onto the
     * constructor parameters.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "Audio{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][] {
                {"55573", "playlist_13", "rain.wav", "Rain", "Rain on the roof.", "Wind",
                        "Remote song http://media.example.com/audio55573/song.wav", "Song two"},
                {"75319", "playlist_0", "birds.wav", "Birds", "Birds at sunrise.", "River",
                        "Remote story http://media.example.com/audio75319/story.wav", "Story two"}});
    }

    private final String section;
    private final String playlist;
    private final String asset;
    private final String assetTitle;
    private final String assetDescription;
    /**
     * The title that getNowPlayingText reports after Next is pressed on the asset.
     */
    private final String nextTitle;
    private final String shared;
    private final String secondEpisode;

    public BlinkingAudioScreensTest(String section, String playlist, String asset, String assetTitle,
            String assetDescription, String nextTitle, String shared, String secondEpisode) {
        this.section = section;
        this.playlist = playlist;
        this.asset = asset;
        this.assetTitle = assetTitle;
        this.assetDescription = assetDescription;
        this.nextTitle = nextTitle;
        this.shared = shared;
        this.secondEpisode = secondEpisode;
    }

    /**
     * Fails unless the launcher entry "Audio " + section opens the class named
     * com.quavafen.zainuddin.mz.Audio plus that section.
     */
    private Activity open() {
        Activity screen = AppHost.launch().open("Audio " + section);
        assertEquals("com.quavafen.zainuddin.mz.Audio" + section, screen.getClass().getName());
        return screen;
    }

    @Test
    public void playsATappedTrackPausesWithTheTimeBlinkingSkipsAndSeeks() {
        Activity screen = open();
        tap(screen, 0);
        AudioService service = AppHost.service(AudioService.class);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals(assetTitle, text(screen.getWindow().getDecorView(), R.id.track_title));

        screen.findViewById(R.id.pause).performClick();
        AppHost.settle();
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
        // Idling the main looper 500 ms while paused runs a blink step, leaving time_current
        // INVISIBLE. After Next resumes play, another 500 ms leaves it VISIBLE.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());

        screen.findViewById(R.id.next).performClick();
        AppHost.settle();
        assertEquals(nextTitle, service.getNowPlayingText());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 60000, true);
        AppHost.settle();
        assertEquals(60000, service.getPosition());
        // 60000 ms shows as "1:00", one minute and zero seconds.
        assertEquals("1:00", text(screen.getWindow().getDecorView(), R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatSetTheServiceModes() {
        Activity screen = open();
        // A track is played before the indicators are clicked. One click on each ends in SHUFFLE
        // and ONE_TRACK.
        tap(screen, 0);
        screen.findViewById(R.id.indicator_shuffle).performClick();
        screen.findViewById(R.id.indicator_repeat).performClick();
        AudioService service = AppHost.service(AudioService.class);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
    }

    @Test
    public void showsTrackInfoOfAnAssetAndOfTheLiveStream() {
        Activity screen = open();
        assertTrue(contextItem(screen, 0, 6));
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals(assetTitle, text(info.getWindow().getDecorView(), R.id.title_text));
        assertEquals(assetDescription, text(info.getWindow().getDecorView(), R.id.description_text));
        info.dismiss();

        // On these screens the live stream is row 3.
        assertTrue(contextItem(screen, 3, 6));
        info = ShadowDialog.getLatestDialog();
        assertEquals("Example radio\n\nExample Band - Morning Song", text(info.getWindow().getDecorView(), R.id.title_text));
        assertTrue(text(info.getWindow().getDecorView(), R.id.shoutcast_text).startsWith("Stream is online\nListeners: 12 (9 unique)"));
    }

    @Test
    public void sharesATrack() {
        Activity screen = open();
        assertTrue(contextItem(screen, 2, 4));
        Intent share = AppHost.handedOn.get(0);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to " + shared, share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void setsRingtoneNotificationAndAlarmOnceStorageIsAllowedButNoLiveStream() {
        Activity screen = open();
        Audio55562Test.MediaStoreStandIn media =
                Robolectric.setupContentProvider(Audio55562Test.MediaStoreStandIn.class, "media");
        // Item 1 on row 0 first asks for storage. The test reads that request, grants it in the
        // application and reports a granted result with the same request code. After settle the
        // ringtone default ends in "1", the first media row.
        assertTrue(contextItem(screen, 0, 1));
        // The screen asks for the storage first; the user allows it.
        PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        AppHost.settle();
        assertEquals("1", RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE).getLastPathSegment());

        // Items 2 and 3 on row 1 add the second and third rows. rows.get(1) is the notification
        // row, and the alarm default ends in "3".
        assertTrue(contextItem(screen, 1, 2));
        assertTrue(contextItem(screen, 1, 3));
        assertEquals(Boolean.TRUE, media.rows.get(1).getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
        assertEquals("3", RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM).getLastPathSegment());

        // On the live-stream row, item 3 only toasts. The row count stays at 3, so nothing was
        // inserted.
        assertTrue(contextItem(screen, 3, 3));
        assertEquals("A live stream can't be used as alarm sound", ShadowToast.getTextOfLatestToast());
        assertEquals(3, media.rows.size());
    }

    @Test
    public void withoutTheSettingsGrantAsksForItAndSetsTheSoundOnReturn() {
        Activity screen = open();
        Audio55562Test.MediaStoreStandIn media =
                Robolectric.setupContentProvider(Audio55562Test.MediaStoreStandIn.class, "media");
        // Storage is granted up front but the WRITE_SETTINGS app op is errored. Item 2 then shows
        // an AlertDialog whose positive button hands on ACTION_MANAGE_WRITE_SETTINGS, and no row
        // is inserted yet.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AppOpsManager appOps = (AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ERRORED);
        assertTrue(contextItem(screen, 0, 2));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.settle();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, AppHost.handedOn.get(0).getAction());
        assertEquals(0, media.rows.size());

        // After the op is allowed, delivering the activity result with request code 50 and result
        // code 0 makes the screen finish the pending notification, inserting its row.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).callOnActivityResult(50, 0, null);
        AppHost.settle();
        assertEquals(Boolean.TRUE, media.rows.get(0).getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
    }

    @Test
    public void refreshExpandsTheFeedAndTheListGrows() throws Exception {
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
        // After refresh these screens hold 6 items, with the second episode at index 5.
        assertEquals(6, list(screen).getItemCount());
        assertEquals(secondEpisode, ((AudioItem) list(screen).getItem(5)).title);
    }

    @Test
    public void stopEndsPlayback() {
        Activity screen = open();
        // Playback is started from row 1. Stop then returns the service to Stopped, shows play
        // again and resets the time to "0:00".
        tap(screen, 1);
        shadowOf(screen).clickMenuItem(R.id.stop);
        AppHost.settle();
        assertEquals(AudioService.PlaybackState.Stopped, AppHost.service(AudioService.class).getPlaybackState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals("0:00", text(screen.getWindow().getDecorView(), R.id.time_current));
    }
}
