/*
 * Shows one fixed audio playlist as a scrolling list with play, pause, previous, next, shuffle and
 * repeat controls, and drives playback through a bound AudioService by handing it the playlist and
 * sending it action intents. The playlist is either built at once from resource arrays or, when
 * expandable, loaded or expanded in the background by the Audio55566_PlaylistManager service,
 * which reports back through local broadcasts that replace the shared playlist field and refresh
 * the list. The service's state changes, positions, now-playing text and errors also arrive as
 * local broadcasts and update the seek bar, times and title. Receivers and the service binding are
 * set up in onStart and released in onStop. Context menu items set a track as ringtone,
 * notification or alarm sound after the storage and system settings permission steps, share it,
 * control its download or playback, or fetch its metadata into a track info dialog.
 */
package com.quavafen.zainuddin.mz;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The PlaylistAdapter created in refreshList gets this activity as its listeners, so row clicks
 * and row context menus come back here through onTrackClick and onCreateTrackMenu.
 */
public class Audio55566
    extends AndromoActivity
    implements View.OnClickListener,
    PlaylistAdapter.TrackClickListener,
    PlaylistAdapter.TrackMenuListener,
    PlaylistAdapter.ProgressListener,
    PlaylistAdapter.AdLoadListener {

    static private boolean
        firstRun = true;

    /**
     * One checker shared by all instances; isParentReachable asks it whether the parent activity
     * can be reached, passing the "material" key.
     */
    static private AndromoActivity.ParentChecker
        parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Obtained in onCreate before any receiver is registered; each receiver in this class is
     * registered in onStart and unregistered in onStop through this manager.
     */
    private LocalBroadcastManager
        localBroadcastManager;

    /**
     * Non-null exactly while registered: onStart creates and registers it only when it is null,
     * and onStop unregisters it and sets it back to null, so a second onStart never registers it
     * twice.
     */
    private AudioServiceReceiver
        audioServiceReceiver;

    /**
     * Same lifecycle as audioServiceReceiver: created and registered in onStart when null,
     * unregistered and cleared in onStop.
     */
    private SetRingtoneReceiver
        setRingtoneReceiver;

    /**
     * Same lifecycle as the other receivers; it delivers the playlist manager's load, expand, save
     * and error results to this activity.
     */
    private PlaylistManagerReceiver
        playlistManagerReceiver;

    /**
     * Cancelled and cleared in onStop so a sync pass does not keep running after the activity
     * leaves the screen.
     */
    private CacheSyncTask
        cacheSyncTask;

    /**
     * Controls.
     */
    protected RecyclerView
        recyclerView;

    /**
     * Used by saveListPosition and restoreListPosition to store and restore the first fully
     * visible row.
     */
    protected LinearLayoutManager
        layoutManager;

    /**
     * Set in onCreateOptionsMenu only when the refresh action is kept. While it is null,
     * startRefreshProgress cannot show the spinner and records startProgressWhenReady instead.
     */
    private MenuItem
        refreshMenuItem;

    /**
     * Looked up lazily through findViewById by their setters. trackTitle is reset to null in
     * playTrack and onStop, which makes the next updatePlaybackUi re-read the title from the
     * service.
     */
    private TextView
        timeCurrent,
        timeTotal,
        trackTitle;

    /**
     * At most one of the two is visible; updatePlayPauseButtons swaps them from the service state.
     */
    private ImageButton
        playButton,
        pauseButton;

    /**
     * Looked up again on each updatePlaybackUi and set to null in onStop; the receiver and
     * progressUpdater skip their seek bar work while it is null.
     */
    private SeekBar
        seekBar;

    /**
     * Inflated when dialog 2 is created; onPrepareDialog fills its fields and onSaveInstanceState
     * reads its scroll position.
     */
    private View
        trackInfoView;

    /**
     * Services.
     */
    private boolean
        cacheBound;

    /**
     * Null until cacheServiceConnection connects. The context menu handlers send intents to
     * AudioCacheService when it is null, and CacheSyncTask does nothing without it.
     */
    private AudioCacheService
        audioCacheService;

    /**
     * serviceBinding is set as soon as bindService is called and stays set after the connection;
     * together with serviceBound it keeps onStart from binding twice and tells onStop that
     * unbindService must be called.
     */
    private boolean
        serviceBound = false,
        serviceBinding = false;

    /**
     * Taken from the binder in onServiceConnected and cleared only in onDestroy, so it can still
     * be set after onStop has unbound.
     */
    private AudioService
        audioService;

    /**
     * Track info dialog.
     */
    boolean
        showingTrackInfo;

    /**
     * URL of the last live item whose metadata lookup came back empty; dialog 3 skips a new fetch
     * for that same URL. Saved and restored under the key LastBad7Html.
     */
    volatile String
        lastBadHtml;

    /**
     * The item whose info is being fetched. It is non-null while the loading dialog 3 is pending
     * and is saved as GettingTrackInfo, which onCreate reads to pick a max age of 0 for the
     * playlist load.
     */
    AudioItem
        trackInfoItem;

    /**
     * Texts for the track info dialog. applyTrackInfo fills them, the state bundle carries them
     * across recreation, and a null or empty value hides its section.
     */
    String
        trackInfoAlbum,
        trackInfoArtist,
        trackInfoDescription,
        trackInfoShoutcast,
        trackInfoTitle,
        trackInfoYear;

    /**
     * The running metadata fetch. It is cancelled when the loading dialog is cancelled or the
     * activity is destroyed, and cleared when showTrackInfo is called.
     */
    TrackInfoTask
        trackInfoTask;

    /**
     * Vertical scroll of the info dialog text; reset to 0 for each new result and saved only while
     * the dialog is showing.
     */
    int
        trackInfoScrollY;

    /**
     * Automatic playlist expanding and shuffle/repeat modes.
     */
    private boolean
        needRefreshAction,
        playlistIsExpandable;

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheListener
        cacheListener;

    /**
     * The list this activity shows. PlaylistManagerReceiver replaces it with each loaded or
     * expanded playlist, and onServiceConnected swaps it for the service's own instance when both
     * hold the same playlist.
     */
    private Playlist
        playlist;

    /**
     * autoPlayTrack comes from the AutoPlayTrack intent extra and -1 means none; it is used once
     * and reset by refreshList or onServiceConnected, whichever first sees both a playlist and a
     * service. lastRotation holds the display rotation read in onCreate.
     */
    private int
        autoPlayTrack = -1,
        lastRotation = -1;

    /**
     * -1 until SessionCounter.getSessionIndex runs in onCreate.
     */
    int
        sessionCount = -1;

    /**
     * Overwritten in onStart with PodcastPreferences.getDefaultPlayMode.
     */
    private PlayerType
        playerType = PlayerType.STREAM;

    /**
     * Various other fields.
     */
    private boolean
        needsAutoPlay,
        startProgressWhenReady,
        retainingConfig;

    /**
     * The first four switches gate their context menu entries both when the menu is built and when
     * the chosen item is handled. showShareAction keeps or removes the share action in the options
     * menu.
     */
    private boolean
        ringtoneEnabled = true,
        notificationEnabled = true,
        alarmEnabled = true,
        shareEnabled = true,
        showShareAction = true;

    /**
     * activeColor and inactiveColor tint the controls and mode indicators and are recomputed by
     * applyToolbarTheme. pendingSoundKind and pendingTrackIndex hold a sound request across
     * permission prompts, with -1 meaning nothing pending.
     */
    private int
        activeColor = -536870913,
        inactiveColor = -536870913,
        pendingSoundKind = -1,
        pendingTrackIndex = -1,
        toolbarColor;

    /**
     * A single toast created lazily by showToast and reused for every feedback message.
     */
    private Toast
        toast = null;

    /**
     * Created with the activity, so runnables posted to it run on that thread; it carries metadata
     * results and error handling back to dialog work.
     */
    private final Handler
        mainHandler = new Handler();

    /**
     * Last text given to setTrackTitle. Several places compare it with the no_track string before
     * replacing the title, and it is saved across recreation as StatusText.
     */
    private String
        statusText;

    // Indicators.
    private boolean
        blinkOn = false;

    /**
     * Builds a text describing what the user is listening to within the application.
     * @param item Item currently playing.
     * @return Now playing text.
     */
    private String buildNowPlayingText(AudioItem item) {
        // The result is the title with optional album, artist and year in parentheses, followed by
        // the URL; without a title it is the URL alone. An empty result gives an empty string
        // rather than the formatted listening_to text.
        String result = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String
                    album, artist, year;
                boolean
                    hasAlbum,
                    hasArtist,
                    hasYear;

                album = item.album;
                artist = item.artist;
                year = item.year;
                hasAlbum = album != null && album.length() > 0;
                hasArtist = artist != null && artist.length() > 0;
                hasYear = year != null && year.length() > 0;
                // Parentheses are added only when at least one of album, artist or year has text.
                // Example: title "Song", no album, artist "Band", year "1999" gives "Song (Band,
                // 1999)".
                if (hasAlbum || hasArtist || hasYear) {
                    String info;
                    String infoSeparator = ", ";

                    info = title;
                    info += " (";
                    if (hasAlbum) {
                        info += album;
                        if (hasArtist) {
                            info += infoSeparator + artist;
                        }
                        if (hasYear) {
                            info += infoSeparator + year;
                        }
                    } else if (hasArtist) {
                        info += artist;
                        if (hasYear) {
                            info += infoSeparator + year;
                        }
                    } else if (hasYear) {
                        info += year;
                    }
                    info += ")";
                    title = info;
                }

                // The title is non-empty in this branch, so the space is always added. Example:
                // with URL "u" the example above becomes "Song (Band, 1999) u".
                if (item.hasUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.url;
                }
                result = title;
            } else {
                // Without a title the URL alone is used. With neither, the result is empty.
                if (item.url != null && item.url.length() > 0) {
                    result = item.url;
                }
            }
        }

        // The built text becomes the format argument of listening_to. The share handlers treat an
        // empty return as the cue to fall back to the session label.
        return result.length() > 0 ? getString(R.string.listening_to, result) : "";
    }

    /**
     * Sets an audio file on the list as a sound (ringtone, notification sound, or alarm sound).
     * Includes a permission check to make sure the application can write on external storage.
     * @param soundKind Kind of sound to set (1 ringtone, 2 notification, 3 alarm).
     * @param index Index of the audio file to set as sound.
     */
    private void setSoundWithPermission(final int soundKind, final int index) {
        // The request is stored first because onRequestPermissionsResult receives only the request
        // code and has to find the track index here.
        pendingSoundKind = soundKind;
        pendingTrackIndex = index;

        if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // After an earlier refusal the user first sees a yes/no explanation. No or cancel
            // clears the pending request; Yes asks for the permission.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingSoundKind = -1;
                                    pendingTrackIndex = -1;
                                    break;
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The request code is pendingSoundKind (1, 2 or 3), which
                                    // onRequestPermissionsResult maps back to a ringtone type.
                                    ActivityCompat
                                        .requestPermissions(
                                            Audio55566.this,
                                            new String[]{
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingSoundKind);
                                    break;
                                default:
                                    pendingSoundKind = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            pendingSoundKind = -1;
                            pendingTrackIndex = -1;
                        }
                    });
            } else {
                // On a first request the system prompt is shown directly, again with the sound
                // kind as request code.
                ActivityCompat.requestPermissions(this,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, soundKind);
            }
        } else {
            // With the permission already held the sound is set at once. Kinds 1 and 2 pass
            // through, but kind 3 becomes type 4, the numbering that setAsSound and
            // getRingtoneTypeName use; other kinds set nothing.
            switch (soundKind) {
                case 1:
                    setAsSound(index, 1);
                    break;
                case 2:
                    setAsSound(index, 2);
                    break;
                case 3:
                    setAsSound(index, 4);
                    break;
            }

            // On this direct path the pending pair is cleared here; the permission paths clear it
            // in their callbacks or in onRequestPermissionsResult.
            pendingSoundKind = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Loads the playlist asynchronously.
     * @param maxAgeMillisecs Maximum age for the cached playlist.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        // The same file name is used by savePlaylist and expandPlaylist, so loading, saving and
        // expanding all work on one playlist file.
        final String
            filename = "Audio55566_playlist.json";
        Context
            context;
        Intent
            intent;

        context = this;
        // The LOAD action goes to Audio55566_PlaylistManager as a started service. The outcome
        // arrives later in PlaylistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and
        // the latter starts an expansion.
        intent = new Intent("com.quavafen.zainuddin.mz.Audio55566.PlaylistManager.action.LOAD", null,
            context, Audio55566_PlaylistManager.class);
        intent.putExtra("com.quavafen.zainuddin.mz.PlaylistManager.extra.FILENAME", filename);
        // onCreate passes 0 while a track info dialog or fetch is being restored and 86400000 ms,
        // which is 24 hours, otherwise; onRestart passes 86400000.
        intent.putExtra("com.quavafen.zainuddin.mz.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Populates the track info fields based on the supplied parameters.
     * @param item Selected audio list item.
     * @param result Download result containing the information about the station or podcast.
     */
    private void applyTrackInfo(AudioItem item, DownloadResult result) {
        String
            separator;

        // The platform line separator puts blank lines between the item title and song title and
        // breaks the listener figures into separate lines.
        separator = System.getProperty("line.separator");

        // A null result or the DownloadResult.empty() value, compared by reference, means no
        // metadata: the dialog gets only the item title and an empty stream section, which
        // onPrepareDialog hides.
        if (result == null || result == DownloadResult.empty()) {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        } else {
            // Example: item title "Radio" and song title "Tune" give "Radio", two line breaks,
            // then "Tune"; an empty song title leaves just "Radio".
            if (result.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + separator + separator + result.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }

            // Five lines built from the result's fields: online or offline status, current and
            // unique listeners, peak listeners, maximum listeners and bitrate.
            trackInfoShoutcast =
                getString(result.online != 0 ?
                    R.string.metadata_status_online : R.string.metadata_status_offline) +
                separator +
                getString(R.string.metadata_current_listeners, result.currentListeners,
                    result.uniqueListeners) +
                separator +
                getString(R.string.metadata_peak_listeners, result.peakListeners) +
                separator +
                getString(R.string.metadata_max_listeners, result.maxListeners) +
                separator +
                getString(R.string.metadata_bitrate, result.bitrate);
        }
        // Artist, album and year are blanked on every call, so their dialog sections stay hidden;
        // only title, stream and description sections can show after this method.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * After recovering metadata from a stream / podcast, fills the dialog with the info.
     * @param item Item selected by the user.
     * @param result Result of recovering metadata either from an Internet stream or podcast.
     */
    private void showTrackInfo(final AudioItem item, final DownloadResult result) {
        // Called from the fetch task's listener. The task and pending item are cleared first, so
        // onSaveInstanceState stops saving GettingTrackInfo and the loading dialog's cancel
        // listener finds no task to cancel.
        trackInfoTask = null;
        trackInfoItem = null;
        if (mainHandler != null) {
            // The dialog work is posted to mainHandler and runs in this order: remove loading
            // dialog 3, fill the fields, scroll back to the top, mark the info dialog as showing,
            // and show dialog 2.
            mainHandler.post(
                new Runnable() {
                    public void run() {
                        removeDialog(3);
                        applyTrackInfo(item, result);
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                        // A live item with no metadata leaves its URL in lastBadHtml, so the next
                        // info request for the same stream skips the network and shows the empty
                        // result directly.
                        if (item.type.isLive() &&
                            (result == null || result == DownloadResult.empty())) {
                            lastBadHtml = item.url;
                        }
                    }
                });
        }
    }

    /**
     * Updates the shuffle indicator.
     * @param mode Shuffle mode to show.
     */
    private void updateShuffleButton(Playlist.ShuffleMode mode) {
        ImageButton
            button;

        // SEQUENTIAL shows the plain shuffle icon in inactiveColor, SHUFFLE keeps the current icon
        // and uses activeColor, and any other value takes the inactive look and returns early.
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int
                newColor;

            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().
                        getDrawable(R.drawable.ic_shuffle_black_24dp));
                    newColor = inactiveColor;
                    break;
                case SHUFFLE:
                    newColor = activeColor;
                    break;
                default:
                    button.setImageDrawable(getResources().
                        getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            button.setColorFilter(newColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets a new shuffle mode at several points of the application:
     *
     *   (a) The playlist shuffle mode is updated.
     *   (b) The audio service playlist is updated.
     *   (c) The shuffle indicator is redrawn.
     *   (d) The new mode is persisted.
     *   (e) A user feedback message is presented, if any.
     * @param mode Shuffle mode (off or on).
     * @param feedback Message to show, or null.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String feedback) {
        SharedPreferences
            preferences;

        // Only turning shuffle on reorders the activity's playlist; turning it off changes just
        // the mode field here.
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist
            servicePlaylist;

        // The service may hold its own Playlist instance, which needs the mode set separately.
        servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;

            // The service list is shuffled on its own only when it lacks the same tracks as the
            // activity list, or when the activity has no list; when the tracks match, no second
            // shuffle happens here.
            if (mode == Playlist.ShuffleMode.SHUFFLE &&
                (playlist != null ? !servicePlaylist.hasSameTracks(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleButton(mode);

        // The mode name goes under PLAYLIST_MODE in the shared audio preferences, where
        // readSavedShuffleMode reads it back; commit writes it synchronously.
        preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor
                editor;

            editor = preferences.edit();
            if (editor != null) {
                String
                    name;

                name = mode.name();
                editor.putString("PLAYLIST_MODE", name);
                editor.commit();
            }
        }

        // Menu selections pass null and get no toast; the shuffle indicator passes the on or off
        // message.
        if (feedback != null && feedback.length() > 0) {
            showToast(feedback);
        }
    }

    /**
     * Updates the repeat indicator.
     * @param mode Repeat mode to show.
     */
    private void updateRepeatButton(Playlist.RepeatMode mode) {
        ImageView
            repeat;

        // OFF shows the repeat icon in inactiveColor, ONE_TRACK the repeat-one icon in
        // activeColor, ALL_TRACKS the repeat icon in activeColor; any other value takes the
        // inactive look and returns early.
        repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            int
                newColor;

            switch (mode) {
                case OFF:
                    repeat.setImageDrawable(getResources().
                        getDrawable(R.drawable.ic_repeat_black_24dp));
                    newColor = inactiveColor;
                    break;
                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().
                        getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    newColor = activeColor;
                    break;
                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().
                        getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    newColor = activeColor;
                    break;
                default:
                    repeat.setImageDrawable(getResources().
                        getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            repeat.setColorFilter(newColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets a new repeat mode at several points of the application:
     *
     *   (a) The audio service repeat mode is updated.
     *   (b) The playlist repeat mode is updated.
     *   (c) The repeat indicator is redrawn.
     *   (d) The new mode is persisted.
     *   (e) A user feedback message is presented, if any.
     * @param mode Repeat mode.
     * @param feedback Message to show, or null.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String feedback) {
        // Repeat goes to the service through setRepeatMode rather than through its playlist
        // object, and no reordering is involved.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatButton(mode);

        SharedPreferences
            preferences;

        preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor
                editor;

            editor = preferences.edit();
            if (editor != null) {
                String
                    name;

                // Stored under REPEAT_MODE and read back by readSavedRepeatMode; the stored text
                // is always a RepeatMode constant name.
                name = mode.name();
                editor.putString("REPEAT_MODE", name);
                editor.commit();
            }
        }

        if (feedback != null && feedback.length() > 0) {
            showToast(feedback);
        }
    }

    /**
     * Shows a simple confirmation dialog with the supplied text and button click callbacks.
     * @param confirm Text to show in the dialog.
     * @param clickListener Button click callback.
     * @param cancelListener Cancel callback.
     */
    private void showConfirmDialog(String confirm,
        DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        Context
            context;

        context = this;
        final AlertDialog.Builder
            builder = new AlertDialog.Builder(context);
        // One click listener serves both buttons and tells them apart by its which argument,
        // BUTTON_POSITIVE or BUTTON_NEGATIVE; back press or outside touch goes to the cancel
        // listener instead.
        builder.setMessage(confirm)
            .setPositiveButton(R.string.yes, clickListener)
            .setNegativeButton(R.string.no, clickListener)
            .setOnCancelListener(cancelListener);

        builder.create().show();
    }

    /**
     * Updates the play/pause buttons based on the current player state.
     * @param playing Whether we are playing or paused / stopped.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean
            truePlaying;

        // Pause shows only when the service is playing this activity's playlist; playback of
        // another list leaves the play button visible here.
        truePlaying = playing && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (truePlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (truePlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Checks if a file containing an audio entry is already downloaded.
     * @param audioUri Audio entry URI.
     * @return Whether the audio file is downloaded already.
     */
    private boolean isFileCached(String audioUri) {
        boolean
            result;

        // False without a bound cache service or with an empty URI. Otherwise the cache service
        // maps the URI to a local path, and the result is whether that file exists at the moment
        // of the call.
        if (audioCacheService != null &&
            audioUri != null && audioUri.length() > 0) {
            String
                filePath;
            File
                file;

            filePath = audioCacheService.getFilePath(audioUri);
            file = new File(filePath);
            result = file.exists();
        } else {
            result = false;
        }

        return result;
    }

    /**
     * Checks if an address differs from the last bad one seen.
     * @param html The address to check.
     * @return Whether it differs from the last bad one seen.
     */
    private boolean differsFromLastHtml(String html) {
        boolean
            result;

        // A null URL counts as not different, so no fetch starts for it; while lastBadHtml is
        // still null any non-null URL differs.
        result = false;
        if (html != null) {
            result = !html.equals(lastBadHtml);
        }

        return result;
    }

    /**
     * Requests for the android.permission.WRITE_SETTINGS after user confirmation.
     * @param type Kind of sound to set (1 ringtone, 2 notification, 3 alarm).
     * @param trackIndex Index of the track to set.
     */
    private void requestWriteSettings(final int type, int trackIndex) {
        // The request is stored as in setSoundWithPermission. Yes opens the system write settings
        // screen for this package with request code 50, after which onActivityResult continues
        // from the pending pair; No or cancel drops it.
        pendingSoundKind = type;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingSoundKind = -1;
                            pendingTrackIndex = -1;
                            break;
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent
                                intent;

                            intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.quavafen.zainuddin.mz"));
                            startActivityForResult(intent, 50);
                            break;
                        default:
                            pendingSoundKind = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    pendingSoundKind = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    /**
     * Hands a freshly loaded or expanded playlist to the audio service, keeping the current track
     * position when the service plays the same list.
     * @param toMergeWith Playlist that comes after a refresh or load.
     */
    private void mergePlaylist(Playlist toMergeWith) {
        // Without a service or a new list nothing happens. When the service has no list yet, the
        // new list is handed over as it is.
        if (audioService != null && toMergeWith != null) {
            int
                currentIndex;
            Playlist
                activePlaylist;

            // Three cases with a service list: if it equals the activity playlist only the
            // playback state is copied; if it is a different playlist the method returns without
            // touching the service; if it is another copy of the same playlist, the service's
            // current position is carried into the new copy first.
            activePlaylist = audioService.getPlaylist();
            if (activePlaylist != null) {
                if (!activePlaylist.equals(this.playlist)) {
                    if (!activePlaylist.isSamePlaylist(toMergeWith)) {
                        return;
                    }
                    // The old copy's index is trusted only if the item there is still the
                    // service's current item. Example: if index 4 no longer holds it, the current
                    // item is searched in the new copy, first as an item and then by URL, and if
                    // found at 5 the new copy's current index becomes 5.
                    currentIndex = activePlaylist.getCurrentIndex();
                    if (currentIndex == -1 ||
                        !AudioItem.areSame(
                            activePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem
                            item;

                        item = audioService.getCurrentItem();
                        if (item != null) {
                            currentIndex = toMergeWith.indexOf(item);
                            if (currentIndex == -1) {
                                currentIndex = toMergeWith.indexOfUrl(item.url);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An invalid index, including -1 from a failed search, leaves the new list's
                    // current index as it was.
                    if (toMergeWith.isValidIndex(currentIndex)) {
                        toMergeWith.setCurrentIndex(currentIndex);
                    }
                }
                // The service's playback state is copied into the new list before the list
                // replaces the one inside the service.
                toMergeWith.playbackState = audioService.getPlaybackState();
            }

            // playerType is reset to 0 every time a list is handed over, as everywhere else in
            // this class.
            audioService.setPlaylist(toMergeWith);
            audioService.playerType = 0;
        }
    }

    /**
     * Reuses a single toast to present short messages to the user.
     * @param feedback Feedback message to display.
     */
    private void showToast(String feedback) {
        // Null or empty messages are ignored. The toast is created once with empty text and then
        // only its text changes.
        if (feedback != null && feedback.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(feedback);
                toast.show();
            }
        }
    }

    private void applyToolbarTheme(int color) {
        int
            toolbar;

        // -1 means no explicit color: activeColor comes from the primary color of the
        // toolbar_theme attribute, and stays as it was if that attribute does not resolve.
        if (color == -1) {
            toolbar = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
            if (toolbar != 0) {
                color = ThemeUtils.resolveTheme(this, toolbar);
                color = ThemeUtils.getPrimaryColor(color);
                activeColor = color;
            }
        } else {
            activeColor = color;
        }

        // inactiveColor starts equal to activeColor and is replaced by the theme's secondary
        // color, derived from activeColor, when the toolbar theme resolves; without a theme both
        // colors are the same.
        inactiveColor = activeColor;

        toolbar = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
        if (toolbar != 0) {
            color = ThemeUtils.resolveTheme(this, toolbar);
            color = ThemeUtils.getSecondaryColor(color, activeColor);
            inactiveColor = color;
        }

        ImageView
            imageView;

        // Play, pause, prev, next, the title and both times take activeColor; the shuffle and
        // repeat indicators take inactiveColor until the mode setters tint them again.
        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView
            textView;

        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }       // applyToolbarTheme()

    /**
     * Sets an audio file on the list as a sound (ringtone, notification sound, or alarm sound).
     * @param index Index of the audio file to set as sound.
     * @param ringtoneType Kind of sound to set (1 ringtone, 2 notification, 4 alarm).
     */
    private void setAsSound(int index, int ringtoneType) {
        // Checks run in order: external storage mounted, a playlist present, a valid index, then
        // the item. Live streams are refused, a ringtone (type 1) is refused on a device without a
        // phone radio, and anything else goes to SetRingtoneService.
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem
                    selected;

                if (playlist.isValidIndex(index)) {
                    selected = playlist.getItem(index);
                } else {
                    selected = null;
                }

                if (selected != null) {
                    if (selected.type.isLive()) {
                        Toast
                            .makeText(
                                this, getString(
                                    R.string.unable_to_set_live_stream,
                                    getRingtoneTypeName(ringtoneType)),
                                    Toast.LENGTH_LONG
                            )
                            .show();
                    } else if (!isPhoneAvailable() && ringtoneType == 1) {
                        Toast
                            .makeText(
                                this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG
                            )
                            .show();
                    } else {
                        Intent
                            intent;

                        // The item, the playlist's asset folder and the type travel as extras; the
                        // service's RINGTONE_SET or ERROR broadcast reaches SetRingtoneReceiver.
                        intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.quavafen.zainuddin.mz.SetRingtoneService.AUDIO_ITEM", selected);
                        intent.putExtra("com.quavafen.zainuddin.mz.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.quavafen.zainuddin.mz.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast
                        .makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG)
                        .show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // getRingtoneTypeName throws for types other than 1, 2 and 4, so callers must use that
            // numbering and not the 1, 2, 3 menu kinds.
            Toast
                .makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG
                )
                .show();
        }
    }            // setAsSound()

    /**
     * Sets the total time.
     * @param timeTotalText Total time text to show on the UI.
     */
    private void setTimeTotal(String timeTotalText) {
        // Looked up once and kept; onStop does not clear it.
        if (timeTotal == null) {
            timeTotal = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotal != null) {
            timeTotal.setText(timeTotalText);
        }
    }

    /**
     * Plays a track, no matter the audio service is playing the same playlist.
     * @param index Track index on the playlist.
     */
    private void playTrack(int index) {
        // The activity's playlist moves to the chosen index before the service receives the list.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        boolean
            canPlay;
        PlaylistAdapter
            adapter;
        AudioItem
            item;

        // The row must exist in the adapter or nothing happens. recyclerView must already be set
        // up by onCreate, since it is used here without a check.
        adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
            if (item != null) {
                canPlay = true;
            } else {
                canPlay = false;
            }
        } else {
            canPlay = false;
        }

        if (canPlay) {
            boolean
                canBind;

            if (audioService != null) {
                canBind = true;
            } else {
                canBind = false;
            }
            if (canBind) {
                // The service gets this playlist, player type 0 and autoplay off, then a play
                // intent with TRACK_INDEX; sending it through startService keeps the service
                // started on its own, apart from the binding.
                audioService.setPlaylist(playlist);
                audioService.playerType = 0;
                audioService.setAutoPlay(false);
                final Intent
                    intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                intent.putExtra("com.quavafen.zainuddin.mz.extra.TRACK_INDEX", index);
                startService(intent);

                // Clearing the cached view makes the next updatePlaybackUi re-read the now-playing
                // text from the service.
                trackTitle = null;

                // Without a live binding the same intent is bound again and onServiceConnected
                // redraws the controls; with a binding they are redrawn at once.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }   // if (audioService != null)
        }   // if (canPlay)
    }

    /**
     * Sets the current time on the playback.
     * @param timeCurrentText Current time text to show on the UI.
     */
    private void setTimeCurrent(String timeCurrentText) {
        if (timeCurrent == null) {
            timeCurrent = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrent != null) {
            timeCurrent.setText(timeCurrentText);
        }
    }

    /**
     * Gets the activity type in lower case followed by "_event".
     * @return Event name, audio_event.
     */
    static private String getEventName() {
        String
            result;

        // Example: "Audio" in lower case plus the suffix gives "audio_event".
        result = "Audio".toLowerCase()+"_event";

        return result;
    }

    /**
     * Gets the printable name of a ringtone type.
     * @param ringtoneType Ringtone type (1 ringtone, 2 notification, 4 alarm).
     * @return Printable name of the ringtone type.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String
            name;

        // Uses the 1, 2, 4 ringtone numbering, not the 1, 2, 3 menu kinds; any other value throws
        // IllegalArgumentException with the value in its message.
        switch (ringtoneType) {
            case 4: {
                name = getString(R.string.alarm_sound);
                break;
            }
            case 2: {
                name = getString(R.string.notification_sound);
                break;
            }
            case 1: {
                name = getString(R.string.ringtone);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
            }
        }

        return name;
    }

    /**
     * Set the title of the track to play. This is a part of the status.
     * @param statusText Status text to show on the UI.
     */
    private void setTrackTitle(String statusText) {
        // statusText is kept even when the view is missing, so later no_track checks and the saved
        // state still see the latest text.
        this.statusText = statusText;

        if (trackTitle == null) {
            trackTitle = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitle != null) {
            trackTitle.setText(statusText);
        }
    }

    /**
     * Instructs the playlist manager service to expand the playlist from the resource entries
     * asynchronously.
     */
    private void expandPlaylist() {
        Intent
            intent;

        // The expander uses the same id as the playlist built from resources in onCreate, and its
        // modes come from the getters, so saved preferences decide them.
        intent = new Intent("com.quavafen.zainuddin.mz.Audio55566.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Audio55566_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio55566/playlist_11";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerName = getClass().getName();

        // The built playlist is placed in the manager's static slot; the intent itself carries
        // only the four resource array ids, the file name and the save flag.
        Audio55566_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.quavafen.zainuddin.mz.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio55566_track_files);
        intent.putExtra("com.quavafen.zainuddin.mz.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio55566_track_titles);
        intent.putExtra("com.quavafen.zainuddin.mz.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio55566_track_descriptions);
        intent.putExtra("com.quavafen.zainuddin.mz.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio55566_track_types);
        intent.putExtra("com.quavafen.zainuddin.mz.PlaylistManager.extra.FILENAME", "Audio55566_playlist.json");
        intent.putExtra("com.quavafen.zainuddin.mz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The spinner runs until PlaylistManagerReceiver sees PLAYLIST_EXPANDED or an
        // ERROR_EXPANDING status, both of which call stopRefreshProgress; onStop stops it too.
        startRefreshProgress();
    }

    /**
     * Refreshes the whole podcast list.
     */
    private void refreshList() {
        // Without a list view there is nothing to refresh.
        if (recyclerView == null) {
            return;
        }

        // The first call creates the adapter with this activity as its listeners; later calls only
        // hand it the current playlist. The saved scroll position is restored in both cases.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                new PlaylistAdapter(this, this,
                    this, playlist,
                    R.layout.audio_list_row_audio55566));
        } else {
            PlaylistAdapter
                adapter;

            adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        boolean
            canAutoPlay;

        // Autoplay waits until both the playlist and the bound service exist; onServiceConnected
        // runs the same check, so whichever of the two sees both first starts playback.
        if (playlist != null && audioService != null) {
            // An explicit AutoPlayTrack index wins over needsAutoPlay, which would start from
            // track 0. The index is used once and reset to -1 even when playback was not allowed.
            if (autoPlayTrack >= 0) {
                boolean
                    isSamePlaylist;

                isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so autoplay happens when the service is stopped, or
                // when it is paused on a different playlist. It never happens while the service is
                // playing.
                if (audioService.isStopped() ||
                    audioService.isPaused() && !isSamePlaylist) {
                    canAutoPlay = true;
                } else {
                    canAutoPlay = false;
                }

                if (canAutoPlay) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else if (!needsAutoPlay) {
                // With neither kind of autoplay pending the method returns before needsAutoPlay is
                // touched.
                return;
            } else {
                boolean
                    isSamePlaylist;

                isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    audioService.isPaused() && !isSamePlaylist) {
                    canAutoPlay = true;
                } else {
                    canAutoPlay = false;
                }

                if (canAutoPlay) {
                    playTrack(0);
                }
            }

            needsAutoPlay = false;
        }    // if (this.playlist != null && audioService != null)
    }                // refreshList()

    /**
     * Gets the preferences for this activity.
     * @return Preferences object.
     */
    private SharedPreferences getAudioPreferences() {
        SharedPreferences
            result;

        // A file named for the audio activity, separate from the per-activity getPreferences file
        // used for the list position; both mode keys live here.
        result = this.getSharedPreferences(
                "com.quavafen.zainuddin.mz.AudioActivity", Context.MODE_PRIVATE);

        return result;
    }

    /**
     * Gets the current repeat mode.
     * @return Repeat mode.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode
            result;

        // The saved preference normally wins, because readSavedRepeatMode returns OFF rather than
        // null when nothing is stored; the playlist, service and OFF fallbacks apply only when the
        // preferences are unavailable.
        result = readSavedRepeatMode();

        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    result = audioService.getRepeatMode();
                } else {
                    result = Playlist.RepeatMode.OFF;
                }
            }
        }

        return result;
    }

    /**
     * Gets the current shuffle mode.
     * @return Shuffle mode.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode
            result;

        // As for repeat: the saved value or SEQUENTIAL comes back unless the preferences are
        // unavailable, and only then do the playlist, service and SEQUENTIAL fallbacks apply.
        result = readSavedShuffleMode();

        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    result = audioService.getShuffleMode();
                } else {
                    result = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return result;
    }

    /**
     * Gets the persisted repeat mode or the default value.
     * @return Persisted config or default repeat mode.
     */
    private Playlist.RepeatMode readSavedRepeatMode() {
        Playlist.RepeatMode
            mode;
        SharedPreferences
            preferences;
        String
            repeatName;

        preferences = getAudioPreferences();
        if (preferences != null) {
            repeatName = preferences.getString(
                "REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            // valueOf throws IllegalArgumentException if the stored text is not a RepeatMode name;
            // setRepeatMode only ever writes mode.name().
            mode = Playlist.RepeatMode.valueOf(repeatName);
        } else {
            mode = null;
        }
        return mode;
    }

    /**
     * Gets the persisted shuffle mode or the default value.
     * @return Persisted config or default shuffle mode.
     */
    private Playlist.ShuffleMode readSavedShuffleMode() {
        Playlist.ShuffleMode
            mode;
        SharedPreferences
            preferences;
        String
            shuffleName;

        preferences = getAudioPreferences();
        if (preferences != null) {
            shuffleName = preferences.getString(
                "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            // valueOf throws IllegalArgumentException for text that is not a ShuffleMode name;
            // setShuffleMode only ever writes mode.name().
            mode = Playlist.ShuffleMode.valueOf(shuffleName);
        } else {
            mode = null;
        }

        return mode;
    }

    /**
     * Moves the list position at startup or after a configuration update.
     */
    private void restoreListPosition() {
        SharedPreferences
            prefs;

        // Reads listIndex from this activity's own preferences and defaults to the top row.
        prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int
                index;

            index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Saves the main list position at exit or before the refresh progress spins.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int
                index;

            // When no row is fully visible the stored index is 0 instead of NO_POSITION. The
            // playlist's playback state name and current index are written too when a playlist
            // exists.
            index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences
                prefs;

            prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor
                    editor;

                editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        boolean
            result;

        // True only when the service exists and holds a playlist that isSamePlaylist matches to
        // this one; it says nothing about whether audio is actually playing.
        if (audioService != null && playlist != null) {
            result = playlist.isSamePlaylist(audioService.getPlaylist());
        } else {
            result = false;
        }

        return result;
    }

    /**
     * Checks Android version against 6 (Marshmallow).
     * @return Whether we have the write system settings permission or not.
     */
    private boolean canWriteSettings() {
        boolean
            result;

        result = true;
        // Before Android 6 (API 23) there is no runtime check for writing system settings, so the
        // answer stays true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * Uses the telephony manager to check whether the device has a phone radio.
     * @return Whether the phone is available or not.
     */
    private boolean isPhoneAvailable() {
        boolean
            result;
        TelephonyManager
            manager;

        // Defaults to true when no TelephonyManager is available; only PHONE_TYPE_NONE counts as
        // having no phone.
        result = true;

        manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (manager != null) {
            int
                phoneType;

            phoneType = manager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                result = false;
            }
        }

        return result;
    }

    // Indicators.

    /**
     * Starts blinking the current time, used while the playback is paused.
     */
    private void startBlinking() {
        // blinkHandler runs blinkRunnable, which toggles the visibility of the current time;
        // stopBlinking ends it and leaves the time visible.
        if (blinkHandler != null) {
            blinkHandler.start();
        }
    }

    /**
     * Allows using the external storage.
     * @return Whether the external storage is mounted or not.
     */
    private static boolean isStorageMounted() {
        boolean
            result;
        String
            state;

        // Only MEDIA_MOUNTED counts; read-only mounts and every other state return false.
        state = Environment.getExternalStorageState();
        result = Environment.MEDIA_MOUNTED.equals(state);

        return result;
    }

    // Options.

    /**
     * Spins the refresh icon, or remembers to do it once the menu is ready.
     */
    private void startRefreshProgress() {
        // Replaces the refresh item with a progress view. If the menu is not built yet, the flag
        // makes onCreateOptionsMenu start the spinner later.
        if (refreshMenuItem != null) {
            MenuItem
                item;

            item = refreshMenuItem;
            MenuItemCompat.setActionView(item, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Stops spinning the refresh icon.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItem
                item;

            item = refreshMenuItem;
            // Restores the refresh icon; the flag is cleared even without a menu item, so a
            // deferred start is cancelled too.
            MenuItemCompat.setActionView(item, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Updates playback related UI.
     */
    private void updatePlaybackUi() {
        // Looked up again on each call because onStop sets it to null.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            boolean
                connected;

            // The controls are live only when the service plays this activity's playlist;
            // otherwise everything resets to 0:00, the no_track title and a disabled seek bar.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                connected = true;
            } else {
                connected = false;
            }

            if (connected) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    int
                        duration;

                    // The bar's maximum is the service duration, and positions from getPosition
                    // are used as progress directly and sent back unchanged through seekTo.
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when nothing useful is shown: no cached view, no
                    // status yet, or the no_track placeholder.
                    if (trackTitle == null || statusText == null ||
                        statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    String
                        timeString;
                    int
                        position;

                    position = audioService.getPosition();
                    // -1 from the service means the position or duration is unknown and is shown
                    // as 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeString = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        timeString = "0:00";
                    }
                    setTimeCurrent(timeString);

                    duration = audioService.getDuration();
                    if (duration != -1) {
                        timeString = TimeFormatter.format(duration);
                    } else {
                        timeString = "0:00";
                    }
                    setTimeTotal(timeString);

                    // The one-second tick through progressUpdater starts only while playing, and
                    // progressUpdater posts itself again only while the service keeps playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }                      // audioService.hasTrack()

                /**
                 * Seek operation.
                 */
                seekBar
                    .setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            public void onProgressChanged(SeekBar seekBar, int progress,
                                boolean fromUser) {

                                // Only user-triggered changes move the playback.

                                if (fromUser && audioService != null) {
                                    if (isPlayingCurrentPlaylist()) {
                                        audioService.seekTo(progress);
                                    }
                                    // The time label follows the thumb even while another playlist
                                    // plays, but the seek reaches the service only for this
                                    // playlist.
                                    setTimeCurrent(TimeFormatter.format(progress));
                                }
                            }

                            public void onStartTrackingTouch(SeekBar seekBar) { }
                            public void onStopTrackingTouch(SeekBar seekBar) { }
                        });

                updatePlayPauseButtons(audioService.isPlaying());

            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setTimeCurrent("0:00");
                setTimeTotal("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter
                    adapter;

                // The rows are rebound so they reflect the current service state.
                adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }                // connected
        }          // if (seekBar != null)
    }                         // updatePlaybackUi()

    /**
     * Instructs the playlist manager service to save the current playlist.
     */
    private void savePlaylist() {
        Intent
            intent;

        // As with expandPlaylist, the data travels through the manager's static playlist slot and
        // the intent only names the file. onStop calls this unless the manager is busy saving or
        // expanding.
        intent = new Intent("com.quavafen.zainuddin.mz.Audio55566.PlaylistManager.action.SAVE", null,
            this, Audio55566_PlaylistManager.class);
        intent.putExtra("com.quavafen.zainuddin.mz.PlaylistManager.extra.FILENAME", "Audio55566_playlist.json");
        Audio55566_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Updates the shuffle and repeat indicators.
     */
    private void updateModeButtons() {
        // Reads the modes through the getters, so the saved preferences decide what both
        // indicators show.
        updateShuffleButton(getShuffleMode());
        updateRepeatButton(getRepeatMode());
    }

    /**
     * Stops blinking the current time and leaves it visible.
     */
    private void stopBlinking() {
        // Leaves the time visible so a stop during the invisible phase does not hide it.
        if (blinkHandler != null && timeCurrent != null) {
            blinkHandler.stop();
            timeCurrent.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Plays the track selected by the user.
     * @param position Track position on the data source.
     */
    @Override
    public final void onTrackClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Fills the context menu of a list item.
     * @param menu Menu object to fill.
     * @param position Item position on the data source.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int position) {
        // Each entry's item id is the track position and its group id is the action, which
        // onContextItemSelected decodes: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share.
        // Invalid positions get no entries.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem
                item;

            item = playlist.getItem(position);
            int
                resId;

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6,                 // Track info
                    position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a phone radio, the same check setAsSound makes for
            // type 1.
            if (ringtoneEnabled && isPhoneAvailable()) {
                resId = R.string.audio_context_menu_ringtone;
                menu.add(1, position, 0, resId);
            }
            if (notificationEnabled) {
                resId = R.string.audio_context_menu_notification_sound;
                menu.add(2, position, 0, resId);
            }
            if (alarmEnabled) {
                resId = R.string.audio_context_menu_alarm_sound;
                menu.add(3, position, 0, resId);
            }
            if (shareEnabled) {
                resId = R.string.audio_context_menu_share;
                menu.add(4, position, 0, resId);
            }
        }
    }

    /**
     * Gets the activity title used for analytics.
     * @return Activity title.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio55566_activity_title);
    }

    /**
     * Gets the activity type used for analytics.
     * @return "Audio" string.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Indicates whether the default system status or navigation bar colors should be customized
     * for this activity.
     * @return Whether to handle custom window color or not.
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Returns the names of the parent classes for this activity.
     * @return Names of the parent classes.
     */
    @Override
    public String[] getParentClassNamesArray() {
        String[]
            result;

        // Parent class names come from the activity_000_classes string array resource.
        result = getResources().getStringArray(R.array.activity_000_classes);

        return result;
    }

    /**
     * Indicates this activity is not an activity for detailed view.
     * @return false;
     */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Indicates if the parent activity can be reached.
     * @return Whether the parent activity can be reached or not.
     */
    @Override
    protected boolean isParentReachable() {
        boolean
            result;

        result = parentChecker.isReachable(this, "material");

        return result;
    }

    /**
     * Indicates if this activity has toolbar or not.
     * @return Whether this activity has toolbar or not.
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * After a system settings change, give this activity another chance to set ringtones.
     * @param requestCode Request code, as it must be set per startActivityForResult().
     * @param resultCode Returning result code.
     * @param intent Intent with information coming from the settings app.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Code 50 comes from requestWriteSettings. If writing settings is now allowed, the pending
        // request goes on to the storage permission step; otherwise it is dropped. The base class
        // is called for every code, 50 included.
        switch (requestCode) {
            case 50: {
                if (canWriteSettings()) {
                    if (pendingSoundKind != -1 && pendingTrackIndex != -1) {
                        setSoundWithPermission(pendingSoundKind, pendingTrackIndex);
                    }
                } else {
                    pendingSoundKind = -1;
                    pendingTrackIndex = -1;
                }
                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Finishes the activity on back navigation.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Respond to click events on control buttons.
     * @param view The clicked view.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int
                id;

            id = view.getId();
            if (id == R.id.play) {

                // Play hands the whole playlist to the service and starts at the activity's
                // current index, or 0 without a playlist, with player type 0 both on the service
                // and in the intent.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                    intent.putExtra("com.quavafen.zainuddin.mz.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() :0);
                    intent.putExtra("com.quavafen.zainuddin.mz.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }

            } else if (id == R.id.pause) {

                if (audioService != null) {
                    startService(
                        new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass()));
                }

            } else if (id == R.id.stop) {

                if (audioService != null) {
                    startService(
                        new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }

            } else if (id == R.id.prev) {

                // Prev and next go to the service only while it plays this playlist; otherwise
                // they move this playlist's cursor and redraw the rows without starting playback.
                if (isPlayingCurrentPlaylist()) {
                    startService(
                        new Intent(audioService.getPrevAction(), null,
                            this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter
                            adapter;

                        adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast
                            .makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                    }
                }

            } else if (id == R.id.next) {

                if (isPlayingCurrentPlaylist()) {
                    startService(
                        new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter
                            adapter;

                        adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast
                            .makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                    }
                }

            } else if (id == R.id.indicator_shuffle) {

                // Toggles between sequential and shuffle.

                String
                    feedback;
                Playlist.ShuffleMode
                    mode;

                // The current mode is read through getShuffleMode, so the saved preference decides
                // which way the toggle goes.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    mode = Playlist.ShuffleMode.SHUFFLE;
                    feedback = getString(R.string.audio_shuffle_is_on);
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                    feedback = getString(R.string.audio_shuffle_is_off);
                }

                setShuffleMode(mode, feedback);

            } else if (id == R.id.indicator_repeat) {

                // Rotates the repeat mode: off, current song, all songs, off again.

                String
                    feedback;
                Playlist.RepeatMode
                    mode;

                mode = getRepeatMode();
                switch (mode) {
                    case ALL_TRACKS: {
                        mode = Playlist.RepeatMode.OFF;
                        feedback = getString(R.string.repeat_is_off);
                        break;
                    }
                    case ONE_TRACK: {
                        mode = Playlist.RepeatMode.ALL_TRACKS;
                        feedback = getString(R.string.repeating_all_songs);
                        break;
                    }
                    case OFF: {
                        mode = Playlist.RepeatMode.ONE_TRACK;
                        feedback = getString(R.string.repeating_current_song);
                        break;
                    }
                    // A mode outside the three known ones leaves everything unchanged.
                    default: {
                        return;
                    }
                }

                setRepeatMode(mode, feedback);
            }                   // if (R.id.indicator_*)
        }
    }

    /**
     * Respond to context menu events on list items.
     * @param item Context menu item selected.
     * @return Whether the menu click was honored.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean
            result;
        int
            id,
            trackIndex;

        result = true;
        id = item.getItemId();
        // Item ids carry the track position and group ids carry the action. -1 is never added by
        // onCreateTrackMenu, so such items go straight to the base class.
        if (id != -1) {
            trackIndex = id;
            id = item.getGroupId();
            // onCreateTrackMenu only adds groups 1 to 4 and 6. Groups 11 to 19 are handled here as
            // well, and unknown groups fall through to the base class.
            switch (id) {
                case 1: {    // Set as ringtone
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            // The storage permission step comes only after system settings can be
                            // written; otherwise requestWriteSettings asks first and
                            // onActivityResult continues later. The same holds for notification
                            // and alarm sounds.
                            setSoundWithPermission(1, trackIndex);
                        } else {
                            requestWriteSettings(1, trackIndex);
                        }
                    }
                    break;
                }
                case 2: {    // Set as notification sound.
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(2, trackIndex);
                        } else {
                            requestWriteSettings(2, trackIndex);
                        }
                    }
                    break;
                }
                case 3: {    // Set as alarm sound.
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(3, trackIndex);
                        } else {
                            requestWriteSettings(3, trackIndex);
                        }
                    }
                    break;
                }
                case 4: {    // Share.
                    if (shareEnabled) {
                        String
                            subject,
                            text;

                        if (playlist != null) {
                            AudioItem
                                selected;

                            selected = playlist.getItem(trackIndex);
                            if (selected != null) {
                                // Shares the row's own text, not what the service is playing; an
                                // item with neither title nor URL falls back to the session label.
                                text = buildNowPlayingText(selected);
                                if (text.length() == 0) {
                                    subject = SessionCounter.getSessionLabel(this, sessionCount);
                                    text = getString(R.string.listening_to, subject);
                                }
                                final Intent
                                    intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT,
                                    text);
                                startActivity(intent);
                            } else {
                                Toast
                                    .makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG)
                                    .show();
                            }
                        } else {
                            Toast
                                .makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                        }
                    }
                    break;
                }
                case 6: {    // Track info.
                    if (playlist != null) {
                        AudioItem
                            selected;

                        selected = playlist.getItem(trackIndex);
                        if (selected != null) {
                            // Showing dialog 3 leads to onPrepareDialog, which starts the fetch
                            // for trackInfoItem.
                            trackInfoItem = selected;
                            showDialog(3);
                        }
                    }
                    break;
                }
                case 11: {  // Download and play.
                    if (playlist != null) {
                        AudioItem
                            selected;

                        selected = playlist.getItem(trackIndex);
                        if (selected != null && selected.isDownloadable() &&
                            !selected.type.isLive()) {
                            // Two separate request codes keep the autoplay PendingIntent and the
                            // playlist load PendingIntent apart, since PendingIntents with the
                            // same code and equal intents are matched as one.
                            final int
                                plusRandom = RequestCodes.next();
                            String
                                title;

                            title = selected.title;
                            Intent
                                intent,
                                loadIntent;

                            // The play intent carries the track index, player type, playlist id,
                            // manager prefix, title and a PendingIntent that loads this playlist's
                            // file, and is then wrapped as autoplayIntent for the cache service.
                            intent = new Intent("com.quavafen.zainuddin.mz.audio.action.PLAY", null,
                                this, AudioService.class);
                            intent.putExtra("com.quavafen.zainuddin.mz.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.quavafen.zainuddin.mz.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                intent.putExtra("com.quavafen.zainuddin.mz.extra.PLAYLIST_ID", playlist.id);
                            }
                            intent.putExtra("com.quavafen.zainuddin.mz.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio55566_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                intent.putExtra("com.quavafen.zainuddin.mz.extra.TITLE", title);
                            }
                            loadIntent = Audio55566_PlaylistManager.createLoadIntent(this,
                                "Audio55566_playlist.json");
                            intent.putExtra("com.quavafen.zainuddin.mz.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(),
                                    loadIntent, 0));

                            PendingIntent
                                autoplayIntent;

                            autoplayIntent = PendingIntent.getService(this, plusRandom, intent, 0);
                            if (autoplayIntent != null) {
                                // With a bound cache service the download is requested directly;
                                // otherwise a DOWNLOAD intent with FROM_URI, AUTOPLAY and the
                                // autoplay PendingIntent starts AudioCacheService.
                                if (audioCacheService != null) {
                                    audioCacheService.downloadAudio(selected.url, false, true, autoplayIntent);
                                } else {
                                    intent = new Intent("com.quavafen.zainuddin.mz.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.quavafen.zainuddin.mz.extra.FROM_URI", selected.url);
                                    intent.putExtra("com.quavafen.zainuddin.mz.extra.AUTOPLAY", true);
                                    intent.putExtra("com.quavafen.zainuddin.mz.extra.AUTOPLAY_INTENT",
                                        autoplayIntent);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast
                                    .makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG)
                                    .show();
                            }
                        }   // if (selected != null && selected.isDownloadable())
                    }   // if (playlist != null)
                    break;
                }
                case 12: {  // Download.
                    if (playlist != null) {
                        AudioItem
                            selected;

                        selected = playlist.getItem(trackIndex);
                        // Only downloadable, non-live items are downloaded; the fallback intent
                        // sets AUTOPLAY to false and carries no autoplay PendingIntent.
                        if (selected != null && selected.isDownloadable() &&
                            !selected.type.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadAutoplay(selected.url, false);
                            } else {
                                Intent
                                    intent;

                                intent = new Intent("com.quavafen.zainuddin.mz.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.quavafen.zainuddin.mz.extra.FROM_URI", selected.url);
                                intent.putExtra("com.quavafen.zainuddin.mz.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                case 13: {                           // Cancel
                    // Cancelling needs a bound cache service; there is no intent fallback for it.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem
                            selected;

                        selected = playlist.getItem(trackIndex);
                        if (selected != null) {
                            audioCacheService.cancelDownload(selected.url);
                        }
                    }
                    break;
                }
                case 14:
                case 15: {
                    // Groups 14 and 15 both play the row, exactly like a row click.
                    playTrack(trackIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case 16: {                                // Pause
                    if (audioService!= null && playlist != null) {
                        // Pause and stop act only when the row is the service's current track in
                        // this playlist; player type 0 and autoplay off are set first.
                        if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(trackIndex)) {
                                audioService.playerType = 0;
                                audioService.setAutoPlay(false);
                                final Intent
                                    intent = new Intent(audioService.getPauseAction(),
                                        null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                case 17: {                                // Stop
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(trackIndex)) {
                                audioService.playerType = 0;
                                audioService.setAutoPlay(false);
                                final Intent
                                    intent = new Intent(audioService.getStopAction(),
                                        null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                case 18: {                               // Rewind
                    if (audioService != null && playlist != null) {
                        boolean
                            rewind;

                        rewind = false;

                        // Rewind seeks the service to 0 when the row is the current track; in both
                        // branches the cache service's stored progress for that URL is set to 0
                        // through setProgress2, and the rows are redrawn.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(trackIndex)) {
                            audioService.playerType = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress2(playlist.getUrl(trackIndex), 0);
                            }
                            rewind = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUrl(trackIndex), 0);
                            rewind = true;
                        }

                        if (rewind) {
                            RecyclerView.Adapter
                                adapter;

                            adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case 19: {                               // Delete local cache.
                    if (playlist != null) {
                        AudioItem
                            selected;

                        selected = playlist.getItem(trackIndex);
                        if (selected != null) {
                            // Deletion uses the bound cache service or, without it, a DELETE
                            // intent with FROM_URI.
                            if (audioCacheService != null) {
                                audioCacheService.deleteCache(selected.url);
                            } else {
                                Intent
                                    intent;

                                intent = new Intent("com.quavafen.zainuddin.mz.AudioCache.action.DELETE",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                                intent.putExtra("com.quavafen.zainuddin.mz.extra.FROM_URI", selected.url);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                default: {
                    result = super.onContextItemSelected(item);
                    break;
                }
            }
        } else {
            result = super.onContextItemSelected(item);
        }

        return result;
    }                  // onContextItemSelected()

    /**
     * Sets up the controls, restores the saved state and loads or builds the playlist.
     * @param savedInstanceState Saved state, or null.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before onStart, which registers the receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio55566_activity_title);

        ViewStub
            controls;

        // The stub is replaced by the music_controls layout, with setInflatedId(NO_ID) leaving the
        // inflated view its own id; a failed inflate hides the stub.
        controls = (ViewStub) findViewById(R.id.music_controls);
        if (controls != null) {
            View
                layout;

            controls.setLayoutResource(R.layout.music_controls);
            controls.setInflatedId(View.NO_ID);
            layout = controls.inflate();
            if (layout == null) {
                controls.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton
            button;

        button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // recyclerView must exist in the layout; it is used here without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean
            showingIndicator;

        showingIndicator = false;
        // The session index is fetched once per instance and later used for the share fallback
        // label.
        if (sessionCount == -1) {
            sessionCount = SessionCounter.getSessionIndex(this);
        }
        // Restores the track info texts, status text and refresh flags. A saved GettingTrackInfo
        // item marks a metadata fetch that was still pending.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                showingIndicator = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY =
                savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady =
                savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction =
                savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable =
                savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent
            intent;

        intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack names a row to start once both the playlist and the service are ready;
            // -1 means none.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Builds the playlist for the first time, or waits for the playlist manager.

        boolean
            canExpand;

        needsAutoPlay = false;

        // While the manager is already loading or expanding, its broadcast will deliver the
        // playlist, so only the flags are set and the spinner shown if it is expanding.
        canExpand = !Audio55566_PlaylistManager.isLoadingOrExpanding(this);
        if (canExpand) {
            playlistIsExpandable =
                Playlist.isExpandable(this, R.array.Audio55566_track_types, R.array.Audio55566_track_files);
            // An expandable playlist is loaded from the manager's file; a non-expandable one is
            // built synchronously from the four resource arrays and shown at once.
            if (playlistIsExpandable) {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !showingIndicator ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander
                    expander;

                expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio55566/playlist_11";
                expander = expander.fromResources(this, R.array.Audio55566_track_files,
                    R.array.Audio55566_track_titles, R.array.Audio55566_track_descriptions,
                    R.array.Audio55566_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerName = getClass().getName();

                playlist = expander.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistIsExpandable =
                    Playlist.isExpandable(this, R.array.Audio55566_track_types,
                        R.array.Audio55566_track_files);
                needRefreshAction = playlistIsExpandable;
            }

            if (Audio55566_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        Context
            context;

        context = this;

        AdLoader.loadContentAd(context,
            (LinearLayout) findViewById(R.id.contentAdLayout));

        // Store the current display rotation.

        Display
            display;

        display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 takes the colors from the toolbar theme; onToolbarSwatchReady may apply them again
        // later.
        applyToolbarTheme(-1);

    }                       // onCreate()

    /**
     * Creates a dialog based on its type.
     * @param id Dialog type: 2 track info, 3 info loading.
     * @return Dialog object.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog
            dialog;

        switch (id) {
            // Dialog 2 keeps its inflated view in trackInfoView for onPrepareDialog and
            // onSaveInstanceState; OK and cancel both clear showingTrackInfo.
            case 2: {
                LayoutInflater
                    factory;

                factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder
                    builder;

                builder = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info);
                dialog = builder
                    .setView(trackInfoView)
                    .setPositiveButton(R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                    .setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }
                    )
                    .create();
                break;
            }

            // Dialog 3 is an indeterminate spinner. Cancelling it stops the running task and
            // removes the dialog, so it is created fresh next time.
            case 3: {
                ProgressDialog
                    progressDialog;

                progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            if (trackInfoTask != null) {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                trackInfoItem = null;
                                removeDialog(3);
                            }
                        }
                    });
                break;
            }

            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }                       // onCreateDialog()

    /**
     * Inflates the options menu and sets up the share and refresh items.
     * @param menu Menu object.
     * @return Whether the menu was created.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean
            inflated;
        MenuInflater
            inflater;

        inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When enabled the share action is always shown on the toolbar with its icon; otherwise it
        // is removed.
        if (showShareAction) {
            MenuItem
                shareItem;

            shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only when needRefreshAction is set; a spinner deferred by
        // startRefreshProgress starts here once the item is found.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        inflated = super.onCreateOptionsMenu(inflater, menu, false);    // Toolbar menu.

        return inflated;
    }

    /**
     * Repeats the ad layout setup.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        Context
            context;

        context = this;

        AdLoader.loadContentAd(context,
            (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels the trackInfoTask.
     */
    @Override
    public void onDestroy() {
        // Cancels a pending metadata fetch and drops the service reference; unbinding has already
        // happened in onStop.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Handles option selection, like the selection of shuffle and repeat modes, and stopping the
     * audio service.
     * @param mItem Menu item that was selected.
     * @return Whether the selection was handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem mItem) {
        boolean
            result;

        result = true;
        switch (mItem.getItemId()) {
            case R.id.goto_current_track: {
                Toast
                    .makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
                    .show();
                break;
            }
            case R.id.refresh: {
                // The list position is saved before the refresh starts, so refreshList can restore
                // it when the expanded playlist arrives.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            // The repeat entries need a playlist and otherwise fall through to the base class.
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    result = false;              // There is no playlist.
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    result = false;              // There is no playlist.
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    result = false;              // There is no playlist.
                }
                break;
            }
            case R.id.share: {
                String
                    text;

                text = "";
                // Share prefers the service's now-playing text and its item URL, then this
                // playlist's current item, then the session label.
                if (audioService != null && audioService.hasTrack()) {
                    String
                        title;

                    title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }

                    AudioItem
                        item;

                    item = audioService.getCurrentItem();
                    if (item != null && item.hasUrl()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += item.url;
                    }

                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (text.length() == 0) {
                    String
                        subject;

                    subject = SessionCounter.getSessionLabel(this, sessionCount);
                    text = getString(R.string.listening_to, subject);
                }

                Intent
                    intent;

                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                startActivity(intent);
                break;
            }
            // The shuffle entries apply the mode and still report false, so the base class also
            // handles the selection.
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    startService(
                        new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
                break;
            }
            default: {
                result = false;
                break;
            }
        }

        if (result == false) {
            result = super.onOptionsItemSelected(mItem);
        }

        return result;
    }

    /**
     * Saves the current list position for later restoring.
     */
    @Override
    public void onPause() {
        super.onPause();

        // Saves the scroll position each time the activity leaves the foreground; retainingConfig
        // is set again in onRetainCustomNonConfigurationInstance.
        saveListPosition();
        retainingConfig = false;
    }

    /**
     * Fills the track info dialog, or starts loading the info for the loading dialog.
     * @param id Dialog id.
     * @param dialog Dialog object to be shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Dialog 2 is filled from the trackInfo fields only while showingTrackInfo is set.
        if (id == 2) {

            // --- TRACK INFO ---

            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView
                        text;

                    text = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (text != null) {
                        String
                            title;

                        title = trackInfoTitle;
                        // An empty title shows track_has_no_title.
                        if (title != null && title.length() > 0) {
                            text.setText(title);
                        } else {
                            text.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View
                        heading;
                    TextView
                        content;
                    View
                        divider;

                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    divider = trackInfoView.findViewById(R.id.artist_line);
                    content = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each section has a heading, a divider and a text; all three show together
                    // when the field has text and hide together otherwise. The same pattern
                    // repeats for album, year, stream and description.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (content != null) {
                            content.setText(trackInfoArtist);
                            content.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (content != null) {
                            content.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    divider = trackInfoView.findViewById(R.id.album_line);
                    content = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (content != null) {
                            content.setText(trackInfoAlbum);
                            content.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (content != null) {
                            content.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    divider = trackInfoView.findViewById(R.id.year_line);
                    content = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (content != null) {
                            content.setText(trackInfoYear);
                            content.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (content != null) {
                            content.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    divider = trackInfoView.findViewById(R.id.shoutcast_line);
                    content = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (content != null) {
                            content.setText(trackInfoShoutcast);
                            content.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (content != null) {
                            content.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    divider = trackInfoView.findViewById(R.id.description_line);
                    content = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (content != null) {
                            content.setText(trackInfoDescription);
                            content.setVisibility(View.VISIBLE);

                            // Posting to the scroll view runs the scroll after the new description
                            // text is laid out.
                            final ScrollView
                                scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(
                                    new Runnable() {
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (content != null) {
                            content.setVisibility(View.GONE);
                        }
                    }
                }        // if (trackInfoView != null)
            }                  // if (showingTrackInfo)
        } else if (id == 3) {

            // --- INFO LOADING ---

            if (trackInfoItem != null) {
                final AudioItem
                    item = trackInfoItem;

                // Live streams fetch HTML metadata unless the URL is the last one that gave
                // nothing; then an empty result goes straight to showTrackInfo.
                if (item.type.isLive()) {

                    // --- STREAM ---

                    boolean
                        load;

                    load = differsFromLastHtml(item.url);

                    if (load) {
                        trackInfoItem = item;
                        final TrackInfoTask.Listener
                            callback;

                        callback = new TrackInfoTask.Listener() {
                            public void onTrackInfo(DownloadResult result) {
                                showTrackInfo(item, result);
                            }
                        };

                        HtmlFetchTask htmlTask;
                        htmlTask = new HtmlFetchTask(callback);
                        trackInfoTask = htmlTask;

                        htmlTask.execute(new String[] { item.url });
                    } else {
                        DownloadResult
                            noData;

                        noData = DownloadResult.empty();
                        showTrackInfo(item, noData);
                    }
                } else {
                    trackInfoItem = item;
                    final TrackInfoTask.Listener
                        callback;

                    callback = new TrackInfoTask.Listener() {
                        public void onTrackInfo(DownloadResult result) {
                            showTrackInfo(item, result);
                        }
                    };

                    // Assets are opened through an AssetFileDescriptor, with the playlist folder
                    // prefixed when one is set. Example: folder "music" and URL "a.mp3" open
                    // "music/a.mp3".
                    if (item.isAsset()) {                // Local file.
                        AssetInfoTask
                            assetTask;

                        assetTask = new AssetInfoTask(callback);
                        trackInfoTask = assetTask;

                        try {
                            String
                                assetsPath;

                            assetsPath = item.url;
                            if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
                                assetsPath = playlist.folder+"/"+item.url;
                            }

                            AssetFileDescriptor
                                fd;

                            fd = getAssets().openFd(assetsPath);

                            assetTask.execute(new AssetFileDescriptor[] { fd });
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;

                            if (mainHandler != null) {
                                mainHandler.post(
                                    new Runnable() {
                                        public void run() {
                                            removeDialog(3);
                                            removeDialog(2);
                                            Toast
                                                .makeText(Audio55566.this,
                                                    R.string.error_could_not_get_selected_item,
                                                    Toast.LENGTH_LONG)
                                                .show();
                                        }
                                    });
                            }
                        }
                    } else {                            // Remote file.
                        StreamInfoTask
                            streamTask;

                        // Remote files are read by a StreamInfoTask given the item URL; its result
                        // reaches showTrackInfo through the same callback.
                        streamTask = new StreamInfoTask(callback);
                        trackInfoTask = streamTask;

                        streamTask.execute(new String[] {item.url });
                    }
                }
            } else {
                // Without a pending item the loading dialog is removed at once and an error toast
                // shown.
                if (mainHandler != null) {
                    mainHandler.post(
                        new Runnable() {
                            public void run() {
                                removeDialog(3);
                                Toast
                                    .makeText(Audio55566.this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG)
                                    .show();
                            }
                        });
                }
            }
        }
    }                 // onPrepareDialog()

    /**
     * Checks the current shuffle and repeat menu items.
     * @param menu Menu object.
     * @return Whether the menu was prepared.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem
            shuffleItem;

        shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu
                submenu;

            submenu = shuffleItem.getSubMenu();
            if (submenu != null) {
                int
                    playlistState;

                // The submenu check marks follow the modes read through the getters, so they match
                // the indicators.
                playlistState = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                    R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                shuffleItem = submenu.findItem(playlistState);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        MenuItem
            repeatItem;

        repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu
                submenu;

            submenu = repeatItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode
                    playlistState;
                int
                    id;

                playlistState = getRepeatMode();
                // OFF and any mode not listed check the off entry.
                id = R.id.repeat_mode_off;
                switch (playlistState) {
                    case ALL_TRACKS: {
                        id = R.id.repeat_mode_all;
                        break;
                    }
                    case ONE_TRACK: {
                        id = R.id.repeat_mode_single;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                repeatItem = submenu.findItem(id);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }

        boolean
            prepared;

        prepared = super.onPrepareOptionsMenu(menu);

        return prepared;
    }

    /**
     * Retries to set a sound if the storage permission was granted.
     * @param requestCode Request code (1 ringtone, 2 notification, 3 alarm).
     * @param permissions Permissions that were requested.
     * @param grantResults Results for the permissions.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
        String[] permissions, int[] grantResults) {
        // Request codes are the menu kinds 1 to 3 from setSoundWithPermission, and kind 3 maps to
        // ringtone type 4 as on the direct path. Denied or empty results set nothing, and the
        // pending pair is cleared in every case.
        switch (requestCode) {
            case 1:

                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, 1);
                }
                break;

            case 2:

                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, 2);
                }
                break;

            case 3:

                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, 4);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingSoundKind = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Re-expands or reloads an expandable playlist according to its saved status.
     */
    @Override
    protected void onRestart() {
        Context
            context;

        super.onRestart();

        context = this;

        // Only expandable playlists are refreshed: the manager's saved status chooses between
        // expanding again and reloading the file, and other statuses leave the list as it is.
        if (playlistIsExpandable) {
            AdLoader.refresh();

            PlaylistStatus
                direction;

            direction = Audio55566_PlaylistManager.readStatus(this);

            if (direction == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }

            if (direction == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Signals an upcoming configuration change.
     * @return Retained object.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The flag is reset again in onPause.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info dialog state and other state fields.
     * @param bundle Bundle where to save state information.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        // GettingTrackInfo is written only while a fetch is pending; onCreate uses its presence to
        // load the playlist with max age 0.
        if (trackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the dialog view only while it is showing; otherwise the
        // key is absent and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null) {
            View
                scrollView;

            scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY =
                    scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);

        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistIsExpandable);

        bundle.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service, registers the receivers and updates the playback UI.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Read on every start so the preference is current.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Binds only once; serviceBinding marks a bind already requested.

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The START intent serves only for binding, and BIND_AUTO_CREATE creates the service
            // if needed; serviceBinding stays set after connecting until onStop resets it.
            final Intent
                intent = new Intent("com.quavafen.zainuddin.mz.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.quavafen.zainuddin.mz.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter
                filter;

            // The service's state, now-playing text, position, track change and error broadcasts
            // all go to AudioServiceReceiver.
            filter = new IntentFilter("com.quavafen.zainuddin.mz.broadcast.STATE_CHANGED");
            filter.addAction("com.quavafen.zainuddin.mz.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.quavafen.zainuddin.mz.broadcast.POSITION_CHANGED");
            filter.addAction("com.quavafen.zainuddin.mz.broadcast.TRACK_CHANGED");
            filter.addAction("com.quavafen.zainuddin.mz.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter
                filter;

            // Results of SetRingtoneService requests started by setAsSound.
            filter = new IntentFilter("com.quavafen.zainuddin.mz.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.quavafen.zainuddin.mz.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter
                filter;

            // Results of the LOAD, EXPAND and SAVE requests sent to the playlist manager.
            filter = new IntentFilter("com.quavafen.zainuddin.mz.Audio55566.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.quavafen.zainuddin.mz.Audio55566.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.quavafen.zainuddin.mz.Audio55566.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.quavafen.zainuddin.mz.Audio55566.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.quavafen.zainuddin.mz.Audio55566.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Draws the controls at once with whatever service reference remains; onServiceConnected
        // redraws them after the bind.
        updatePlaybackUi();
    }                   // onStart()

    /**
     * Saves the playlist, unbinds the audio service and unregisters the receivers.
     */
    @Override
    public void onStop() {
        super.onStop();

        // The playlist is written back through the manager unless it is already saving or
        // expanding.
        if (playlistIsExpandable && !Audio55566_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A completed or still pending bind is released. Both flags are reset so the next onStart
        // binds again.
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The cached title and seek bar views are released and the spinner stopped, so the next
        // start looks the views up again.
        stopBlinking();
        trackTitle = null;
        seekBar = null;
        stopRefreshProgress();
    }           // onStop()

    /**
     * Colors the music controls once the toolbar colors are known.
     * @param toolbarColor Background color for the music controls, or -1.
     * @param foregroundColor Color for the controls, or -1 to take it from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int foregroundColor) {
        // A toolbar color of -1 keeps the controls' background; the foreground color, or -1, goes
        // to applyToolbarTheme.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout
                controls;

            controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }

        applyToolbarTheme(foregroundColor);
    }

    /**
     * Does nothing.
     */
    @Override
    protected void onUserLeaveHint() { }

    /**
     * Assign the content view to the activity.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // Broadcast receivers.

    /**
     * Broadcast receiver for the AudioService.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String
                action;

            action = intent.getAction();
            // Broadcasts arrive while this list is not the service's playlist are ignored, so
            // playback of another list does not move these controls.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.quavafen.zainuddin.mz.broadcast.STATE_CHANGED".equals(action)) {
                String
                    state;

                state = intent.getStringExtra("com.quavafen.zainuddin.mz.extra.STATE");
                intent.getIntExtra("com.quavafen.zainuddin.mz.extra.PLAYER_TYPE", 0);

                // The STATE extra must name a PlaybackState constant. Preparing shows pause and
                // resets progress, Stopped resets progress and blanks the title, Playing redraws
                // everything, Paused starts the blinking.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrent("0:00");
                        break;
                    }
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrent("0:00");

                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // The title is blanked on stop unless it already shows no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    }
                    default: {
                        break;
                    }
                }

                RecyclerView.Adapter
                    adapter;

                // The rows are rebound after every state change.
                adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.quavafen.zainuddin.mz.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are ignored while the seek bar is not cached.
                if (seekBar != null) {
                    int
                        position;

                    position = intent.getIntExtra("com.quavafen.zainuddin.mz.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setTimeCurrent(TimeFormatter.format(position));
                }
            } else if ("com.quavafen.zainuddin.mz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String
                    statusText;

                statusText = intent.getStringExtra("com.quavafen.zainuddin.mz.extra.NOW_PLAYING_TEXT");
                // A non-empty text that arrives while the service is stopped is blanked unless the
                // title already shows no_track, matching the Stopped state; an empty or missing
                // text shows no_track.
                if (statusText != null && statusText.length() != 0) {
                    if (audioService != null &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        Audio55566.this.statusText != null &&
                        !Audio55566.this.statusText.equals(getString(R.string.no_track))) {
                        statusText = "";
                    }
                } else {
                    statusText = getString(R.string.no_track);
                }
                setTrackTitle(statusText);
            } else if ("com.quavafen.zainuddin.mz.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.quavafen.zainuddin.mz.broadcast.ERROR".equals(action)) {
                String
                    text;

                // An error message replaces the title text; a missing message changes nothing.
                text = intent.getStringExtra("com.quavafen.zainuddin.mz.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }    // onReceive()
    }              // AudioServiceReceiver

    /**
     * Broadcast receiver for the AudioCacheService.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Workers.

    /**
     * Walks the playlist and brings the audio cache states in line with the cached files and the
     * audio service playback state.
     */
    final class CacheSyncTask
        extends AsyncTask {

        Audio55566
            activity;                                    // Activity holding the playlist.

        @Override
        protected final Object doInBackground(Object[] items) {
            boolean
                changed;

            // Runs in the background and returns whether any cache entry changed; onPostExecute
            // redraws the list only when it did.
            changed = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                int
                    count;

                boolean
                    onWifi,
                    onMetered;

                // onWifi gates keeping and restoring the cached flag; onMetered holds
                // NetworkState.isAvailable and gates starting queued downloads.
                onWifi = NetworkState.isWifi();
                onMetered = NetworkState.isAvailable();
                if (activity.audioService != null) {
                    boolean
                        isCurrent,                   // Track is the service's current one.
                        isSamePlaylist;              // The service plays this playlist.

                    String
                        itemUri;

                    AudioItem
                        audioServiceItem;

                    // The service's current item counts only when it plays this playlist;
                    // otherwise AudioItem.empty() is compared, so no row counts as current.
                    isSamePlaylist = activity.playlist.isSamePlaylist(
                        activity.audioService.getPlaylist());
                    if (isSamePlaylist) {
                        audioServiceItem = activity.audioService.getCurrentItem();
                    } else {
                        audioServiceItem  = AudioItem.empty();
                    }

                    count = activity.playlist.size();

                    // The loop ends early once the task is cancelled.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem
                            item;

                        item = activity.playlist.getItem(i);
                        if (item != null) {
                            itemUri = item.url;

                            isCurrent = item.isSameAs(audioServiceItem);

                            if (activity.audioCacheService.containsEntry(itemUri)) {
                                CacheItem.CacheState
                                    cacheItemState;

                                CacheItem
                                    cacheItem;

                                cacheItem = activity.audioCacheService.getCacheItem(itemUri);

                                // A cached flag stays only while on Wi-Fi and the file exists. A
                                // DOWNLOADED entry without the flag gets it back under the same
                                // test, otherwise drops to NONE. Both kinds of change set changed.
                                if (cacheItem.cached) {
                                    if (!(onWifi && activity.isFileCached(cacheItem.fileName))) {
                                        activity.audioCacheService.setCacheFlag(itemUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (onWifi && activity.isFileCached(cacheItem.fileName)) {
                                        activity.audioCacheService.setCacheFlag(itemUri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(
                                            itemUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                cacheItemState = cacheItem.state;
                                // Queued entries start downloading when onMetered is true; a
                                // PLAYING or STREAMING entry that is not the service's current
                                // item is set to STOPPED.
                                if (onMetered && cacheItemState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLive()) {
                                        activity.audioCacheService.downloadAutoplay(
                                            item.url, false);
                                    }
                                } else if ((cacheItemState == CacheItem.CacheState.PLAYING ||
                                    cacheItemState == CacheItem.CacheState.STREAMING) &&
                                    (!isSamePlaylist || !isCurrent)) {

                                    // Only the service's current item may be playing.

                                    activity.audioCacheService.setStatus(itemUri,
                                        CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current item's entry follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and untouched when the service
                            // is neither.
                            if (isSamePlaylist && isCurrent) {
                                AudioCacheService
                                    audioCacheService;
                                CacheItem.CacheState
                                    newState;

                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        audioCacheService = activity.audioCacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        audioCacheService = activity.audioCacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    audioCacheService = activity.audioCacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                audioCacheService.setStatus(itemUri, newState);
                                changed = true;
                            }
                        }    // if (item != null)
                    }             // for (index)
                } else {     // if (activity.audioService != null)
                    // Without a service only the cached flag and DOWNLOADED status are reconciled,
                    // with the same Wi-Fi and file test.
                    String
                        itemUri;

                    int
                        total;

                    total = activity.playlist.size();

                    for (int i = 0; i < total && !isCancelled(); i++) {
                        AudioItem
                            item;

                        item = activity.playlist.getItem(i);
                        if (item != null) {
                            itemUri = item.url;

                            if (activity.audioCacheService.containsEntry(itemUri)) {
                                CacheItem
                                    cacheItem;

                                cacheItem = activity.audioCacheService.getCacheItem(itemUri);
                                if (cacheItem.cached) {
                                    if (onWifi && activity.isFileCached(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setCacheFlag(
                                        itemUri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (onWifi && activity.isFileCached(cacheItem.fileName)) {
                                        activity.audioCacheService.setCacheFlag(itemUri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(
                                            itemUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }     // if (item != null)
                    }         // for (index)
                }
            }           // if (playlist != null && audioCacheService != null)
            else if (activity.playlist != null) {
                AudioCacheService
                    audioCacheService = activity.audioCacheService;
            }

            return changed;
        }     // doInBackground()

        @Override
        protected final void onCancelled() {
        }

        /**
         * Refreshes the list when any cache state changed.
         * @param data Boolean telling whether something changed.
         */
        @Override
        protected final void onPostExecute(Object data) {
            boolean
                changed;

            // The cast expects the Boolean that doInBackground returns; nothing is redrawn after a
            // cancel.
            changed = (Boolean) data;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter
                    adapter;

                adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }                   // CacheSyncTask

    /**
     * Broadcast receiver for the SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String
                action;

            action = intent.getAction();
            if ("com.quavafen.zainuddin.mz.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.quavafen.zainuddin.mz.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Broadcast receiver for the playlist manager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent data) {
            String
                action;

            action = data.getAction();
            if ("com.quavafen.zainuddin.mz.Audio55566.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                boolean
                    pushToService;

                Playlist.RepeatMode
                    repeat;
                Playlist.ShuffleMode
                    shuffle;

                // The new list goes to the service only when the service has no list or holds the
                // same playlist as the activity's current one; this is decided before the field is
                // replaced.
                if (audioService != null) {
                    boolean
                        conditionsMet;

                    conditionsMet = false;
                    if (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(Audio55566.this.playlist)) {

                        conditionsMet = true;
                    }

                    pushToService = conditionsMet;
                } else {
                    pushToService = false;
                }

                // The modes are read before the field is replaced, because without preferences the
                // getters fall back to the old playlist.
                repeat = getRepeatMode();
                shuffle = getShuffleMode();

                Playlist
                    newPlaylist;

                newPlaylist = Audio55566_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    Audio55566.this.playlist = newPlaylist;
                    Audio55566.this.playlist.repeatMode = repeat;
                    Audio55566.this.playlist.shuffleMode = shuffle;
                    // mergePlaylist carries the service's position into the new list; then the
                    // rows, indicators and saved file are updated.
                    mergePlaylist(Audio55566.this.playlist);
                    refreshList();
                    updateModeButtons();
                    savePlaylist();

                    if (pushToService) {
                        audioService.setPlaylist(Audio55566.this.playlist);
                        audioService.playerType = 0;
                    }

                    // Redraws the controls, and a paused playback of this list starts the time
                    // blinking.
                    updatePlaybackUi();
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            startBlinking();
                        }
                    }
                }    // if (newPlaylist != null)
            } else if ("com.quavafen.zainuddin.mz.Audio55566.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the manager reports that nothing was loaded, the playlist is expanded from
                // resources instead.
                expandPlaylist();
            } else if ("com.quavafen.zainuddin.mz.Audio55566.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                Playlist
                    newPlaylist;
                boolean
                    pushToService;
                Playlist.RepeatMode
                    repeat;
                Playlist.ShuffleMode
                    shuffle;

                if (audioService != null) {
                    boolean
                        conditionsMet;

                    conditionsMet = false;
                    if (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(Audio55566.this.playlist)) {

                        conditionsMet = true;
                    }

                    pushToService = conditionsMet;
                } else {
                    pushToService = false;
                }

                // Handled like PLAYLIST_LOADED, except that the result is not saved here.
                repeat = getRepeatMode();
                shuffle = getShuffleMode();

                newPlaylist = Audio55566_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    Audio55566.this.playlist = newPlaylist;
                    Audio55566.this.playlist.repeatMode = repeat;
                    Audio55566.this.playlist.shuffleMode = shuffle;
                    mergePlaylist(Audio55566.this.playlist);
                    refreshList();
                    updateModeButtons();

                    if (pushToService) {
                        audioService.setPlaylist(Audio55566.this.playlist);
                        audioService.playerType = 0;
                    }
                }

                // The spinner started by expandPlaylist stops whether or not a playlist arrived.
                stopRefreshProgress();

            } else if ("com.quavafen.zainuddin.mz.Audio55566.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.quavafen.zainuddin.mz.Audio55566.PlaylistManager.broadcast.ERROR".equals(action)) {

                String
                    message;

                message = data.getStringExtra("com.quavafen.zainuddin.mz.PlaylistManager.extra.STATUS");
                if (message != null) {
                    PlaylistStatus
                        direction;

                    // The STATUS text must name a PlaylistStatus constant; only ERROR_EXPANDING
                    // stops the spinner.
                    direction = PlaylistStatus.valueOf(message);
                    switch (direction) {
                        case ERROR_EXPANDING: {
                            stopRefreshProgress();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }  // onReceive()
    }                   // PlaylistManagerReceiver

    // Connections and runnables.

    /**
     * Connects the audio service after activity start.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder exposes the service through serviceRef. Once connected the controls are
            // redrawn, and a paused playback of this list starts the time blinking.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            if (audioService != null && isPlayingCurrentPlaylist()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    startBlinking();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist
                    servicePlaylist;

                servicePlaylist = audioService.getPlaylist();

                // A service with no playlist, or an empty one, gets this playlist; one already
                // holding the same playlist is adopted so both share one instance, and the adapter
                // is pointed at it.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {

                    // The service has no playlist yet: hand it ours.

                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {

                    // The service already plays this playlist: adopt its instance.

                    playlist = servicePlaylist;
                    audioService.playerType = 0;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter
                        adapter;

                    adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Autoplay mirrors refreshList, so whichever of the two sees both the playlist and
                // the service first uses the request.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() ||
                        audioService.isPaused() && !isPlayingCurrentPlaylist()) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    needsAutoPlay = false;
                } else if (needsAutoPlay) {
                    playTrack(0);
                    needsAutoPlay = false;
                }
            }                 // if (this.playlist != null && audioService != null)

            updateModeButtons();
        }

        public final void onServiceDisconnected(ComponentName className) {
            // Only serviceBound is cleared; audioService keeps the old reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connects the audio cache service.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName className, IBinder service) {

            // The shared audio_cache.dat file is selected first, and then entries from this
            // screen's own cache file are merged into it.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service)
                .serviceRef.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");

            final String
                fileName = "Audio55566_cache.dat";

            audioCacheService.mergeCache(fileName);
        }

        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheListener = null;
        }
    };

    /**
     * Toggles the visibility of the current time.
     */
    private Runnable blinkRunnable = new Runnable() {
        public void run() {
            // Alternates visible and invisible on each run, starting with invisible because
            // blinkOn starts false.
            if (timeCurrent != null) {
                if (blinkOn) {
                    timeCurrent.setVisibility(View.VISIBLE);
                } else {
                    timeCurrent.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }      // run()
    };

    /**
     * Runs the blinking of the current time.
     */
    private BlinkHandler blinkHandler = new BlinkHandler(blinkRunnable);

    /** Serves as a tick for setting a new progress.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            // Stops posting itself once the service stops playing or onStop has cleared seekBar.
            if (audioService != null) {
                if (seekBar != null) {
                    int
                        time;

                    time = audioService.getPosition();
                    if (time != -1) {
                        seekBar.setProgress(time);
                        setTimeCurrent(TimeFormatter.format(time));
                    } else {
                        seekBar.setProgress(time);
                        setTimeCurrent("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);           // 1 second.
                    }
                }        // if (seekBar != null)
            }        // if (audioService != null)
        }
    };
}
