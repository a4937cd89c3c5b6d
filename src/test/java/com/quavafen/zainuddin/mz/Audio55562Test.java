/*
 * Drives the Audio55562 screen under Robolectric through AppHost. Each test opens the screen fresh
 * from the launcher and acts on it with taps, clicks and context-menu items. It then checks the
 * AudioService, the dialogs and intents the screen produces, or the files and media rows it
 * writes. AppHost.settle is called after each asynchronous step so that service and looper work
 * finishes before the assertions. MediaStoreStandIn records the rows the ringtone code inserts so
 * tests can read them back, and the other screen tests reuse it.
 */
package com.quavafen.zainuddin.mz;

import static com.quavafen.zainuddin.mz.AppHost.contextItem;
import static com.quavafen.zainuddin.mz.AppHost.list;
import static com.quavafen.zainuddin.mz.AppHost.tap;
import static com.quavafen.zainuddin.mz.AppHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The audio screen Audio55562 as the launcher opens it. */
@RunWith(RobolectricTestRunner.class)
public class Audio55562Test {

    private AppHost host;

    /**
     * Launches the app and opens the launcher entry "Audio 55562". The cast throws
     * ClassCastException if that entry opens any other activity class.
     */
    private Audio55562 open() {
        host = AppHost.launch();
        return (Audio55562) host.open("Audio 55562");
    }

    @Test
    public void playsATappedTrackPausesSkipsAndSeeks() {
        Audio55562 screen = open();
        tap(screen, 0);
        AudioService service = AppHost.service(AudioService.class);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals("Morning bell", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        // Its notification opens this screen.
        Intent opens = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(Audio55562.class.getName(), opens.getComponent().getClassName());

        screen.findViewById(R.id.pause).performClick();
        // Settling lets the click's work reach the service before its state is read.
        AppHost.settle();
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());

        // Next, pressed while paused, resumes Playing on the following track, "Evening chime".
        screen.findViewById(R.id.next).performClick();
        AppHost.settle();
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals("Evening chime", service.getNowPlayingText());

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // Calling the listener directly with fromUser true mimics a drag to 60000 ms. The service
        // position then reads 60000, and the label shows 1:00 (60000 ms is 60 s, one minute and
        // zero seconds).
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 60000, true);
        AppHost.settle();
        assertEquals(60000, service.getPosition());
        assertEquals("1:00", ((TextView) screen.findViewById(R.id.time_current)).getText().toString());
    }

    @Test
    public void shuffleAndRepeatSetTheServiceModes() {
        Audio55562 screen = open();
        // On this screen shuffle and repeat are set by clicking the indicators. One click on each
        // ends in SHUFFLE and ONE_TRACK.
        screen.findViewById(R.id.indicator_shuffle).performClick();
        screen.findViewById(R.id.indicator_repeat).performClick();
        AudioService service = AppHost.service(AudioService.class);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
    }

    @Test
    public void showsTrackInfoOfAnAssetAndOfTheLiveStream() {
        Audio55562 screen = open();
        // contextItem on row 0 with item 6 returns true and opens the track info dialog, which the
        // test picks up as the latest dialog.
        assertTrue(contextItem(screen, 0, 6));
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Morning bell", text(info, R.id.title_text));
        assertEquals("A bell rung at dawn.", text(info, R.id.description_text));
        info.dismiss();

        // Row 3 holds the live stream. Its title joins the station name and the current song with
        // a blank line, and the status text starts with the online state and the listener counts.
        assertTrue(contextItem(screen, 3, 6));
        info = ShadowDialog.getLatestDialog();
        assertEquals("Example radio\n\nExample Band - Morning Song", text(info, R.id.title_text));
        assertTrue(text(info, R.id.shoutcast_text).startsWith("Stream is online\nListeners: 12 (9 unique)"));
    }

    @Test
    public void sharesATrack() {
        Audio55562 screen = open();
        // Item 4 on row 2 shares the remote track. The send intent is the first one recorded in
        // AppHost.handedOn, and its text joins the title and the track's address.
        assertTrue(contextItem(screen, 2, 4));
        Intent share = AppHost.handedOn.get(0);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Remote talk http://media.example.com/audio55562/talk.wav",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** Stands in for the system's media store: keeps what is added and answers its MIME type. */
    public static class MediaStoreStandIn extends ContentProvider {
        /**
         * Rows are kept in insertion order, and a row's id is its 1-based position: the first
         * insert returns the uri ending in "1".
         */
        final List<ContentValues> rows = new ArrayList<>();

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // For example, the third insert leaves three rows and returns the given uri with "3"
            // appended.
            rows.add(values);
            return Uri.withAppendedPath(uri, String.valueOf(rows.size()));
        }

        @Override
        public String getType(Uri uri) {
            // Reads the last path segment back as that 1-based id, so "2" reads rows.get(1). A
            // non-numeric or out-of-range segment throws.
            return rows.get(Integer.parseInt(uri.getLastPathSegment()) - 1).getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }

        /**
         * The other operations do nothing: query returns null, and delete and update report 0
         * rows.
         */
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void setsATrackAsRingtone() {
        Audio55562 screen = open();
        // This screen's checks turn the sound items off (showRingtone and the others are false).
        assertFalse(contextItem(screen, 0, 1));

        // The request the other screens send for a track of this one.
        MediaStoreStandIn media = Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
        final List<String> answers = new ArrayList<>();
        IntentFilter filter = new IntentFilter("com.quavafen.zainuddin.mz.SetRingtoneService.RINGTONE_SET");
        // IntentFilter matching requires every category of the intent to be in the filter. Without
        // DEFAULT here, a broadcast carrying that category would be missed.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(screen).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                answers.add(intent.getAction());
            }
        }, filter);
        // Position 0 of the screen's list is the Morning bell asset whose file is morning.wav.
        AudioItem bell = (AudioItem) list(screen).getItem(0);
        screen.startService(new Intent(screen, SetRingtoneService.class)
                .putExtra("com.quavafen.zainuddin.mz.SetRingtoneService.AUDIO_ITEM", bell)
                .putExtra("com.quavafen.zainuddin.mz.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE));
        AppHost.settle();

        // One answer means the service broadcast RINGTONE_SET once. The file was copied into the
        // public Ringtones folder and the first row carries IS_RINGTONE. The default ringtone uri
        // ends in "1", the id given to that first insert.
        assertEquals(1, answers.size());
        assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "morning.wav").length() > 0);
        assertEquals(Boolean.TRUE, media.rows.get(0).getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
        assertEquals("1", RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE).getLastPathSegment());
    }

    @Test
    public void refreshExpandsTheFeedAndTheListGrows() throws Exception {
        // Reset clears stored state so that the playlist saved below is the one the screen loads.
        AppHost.reset();
        // A saved playlist of a day before the feed had episodes.
        Playlist saved = new Playlist.PlaylistExpander("Audio55562/playlist_8", null)
                .expand(new String[] {"Audio55562/morning.wav"}, new String[] {"Morning bell"},
                        new String[] {""}, new String[] {"asset"}).build();
        new Playlist.PlaylistLoader(saved).save(RuntimeEnvironment.getApplication(), "Audio55562_playlist.json");

        Audio55562 screen = open();
        // The list starts with only the saved asset. After refresh and settle the feed's episodes
        // join it, giving 6 items with "Talk two" at index 5.
        assertEquals(1, list(screen).getItemCount());
        shadowOf(screen).clickMenuItem(R.id.refresh);
        AppHost.settle();
        assertEquals(6, list(screen).getItemCount());
        assertEquals("Talk two", ((AudioItem) list(screen).getItem(5)).title);
    }
}
