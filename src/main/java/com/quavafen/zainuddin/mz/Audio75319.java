package com.quavafen.zainuddin.mz;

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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.RingtoneManager;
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

public class Audio75319 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.TrackMenuListener,
        PlaylistAdapter.ProgressListener,
        PlaylistAdapter.AdLoadListener {

    /**
     * Description text and scroll offset for the track info dialog (id 2). onPrepareDialog fills
     * the description section from the text and posts a scroll to the offset. onSaveInstanceState
     * refreshes the offset from the live scroll view, and onCreate restores both, so the dialog
     * reopens where it was after recreation.
     */
    String trackInfoDescription; int trackInfoScrollY;
    private TextView titleView;
    private SeekBar seekBar;
    private ImageButton playButton;
    /**
     * Starts as -1, meaning not yet set; onCreate replaces it with SessionCounter.getSessionIndex.
     * Apart from that check, it is read only as the second argument to
     * SessionCounter.getSessionLabel, which supplies the share text when no track label can be
     * built.
     */
    int appThemeColor = -1;
    private TextView totalTimeView;
    private TextView currentTimeView;
    /**
     * True from the moment showTrackInfoDialog shows dialog 2 until its OK button or a cancel
     * clears it. It is saved as "ShowingTrackInfo". onPrepareDialog fills the dialog only while it
     * is set, and in onCreate a restored true value makes the playlist load use a max age of 0
     * instead of one day.
     */
    boolean showingTrackInfo;
    /**
     * Content view of dialog 2, inflated once in onCreateDialog. It stays null until that dialog
     * has been created, which is why onPrepareDialog and onSaveInstanceState check it before
     * looking up the title, section and scroll views inside it.
     */
    private View trackInfoView;
    private int toolbarColor;
    private ImageButton pauseButton;
    /**
     * Refresh item of the options menu, captured in onCreateOptionsMenu only while refreshNeeded
     * is true and null otherwise. showRefreshProgress and hideRefreshProgress swap its action view
     * between the spinner layout and none.
     */
    private MenuItem refreshMenuItem;
    /**
     * Service instance taken from the binder in onServiceConnected. It is null before the first
     * connection and after onDestroy. onStop unbinds without clearing it, so code that runs
     * between a stop and the next connection still sees the old instance.
     */
    private AudioService audioService;
    private boolean retainingInstance;
    /**
     * Request code of a ringtone action waiting for a permission: 1 ringtone, 2 notification
     * sound, 3 alarm sound, -1 none. handleStoragePermission and requestWriteSettingsPermission
     * set it together with pendingItemIndex, and it goes back to -1 when the flow completes, is
     * refused or is cancelled.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Asks for playback from track 0 once both the playlist and the service are available.
     * refreshList and onServiceConnected consume it together with autoPlayTrack, and onCreate
     * resets it to false.
     */
    private boolean startPlaybackPending;
    private boolean blinkState = false;
    /**
     * Last text handed to setTrackTitle, kept even when the title view is missing. Several places
     * compare it with the no_track string to decide whether the title may be replaced. It is saved
     * as "StatusText" and restored in onCreate.
     */
    private String statusText;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Three local broadcast receivers. onStart creates and registers each one only while its field
     * is null, and onStop unregisters it and sets the field back to null, so a non-null field
     * means the receiver is currently registered.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Playlist shown in the list. PlaylistManagerReceiver can replace it with a newly loaded one.
     * onServiceConnected can replace it with the service's own instance when isSamePlaylist
     * matches, after which both sides change the same object.
     */
    private Playlist playlist;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 when absent. It is
     * consumed once, by whichever of refreshList or onServiceConnected first sees both the
     * playlist and the service, and it is reset to -1 even if no playback was started.
     */
    private int autoPlayTrack = -1;
    /**
     * Background cache reconciliation task; onStop cancels it with interruption and clears the
     * field.
     */
    private CacheSyncTask cacheTask;
    /**
     * True when Playlist.isExpandable reports that the resource arrays need expanding. The
     * playlist then arrives through the manager service: onStop saves it when the manager is idle,
     * and onRestart reloads or re-expands it. When false, onCreate builds the playlist directly.
     */
    private boolean playlistExpandable;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Records that the refresh spinner was wanted while refreshMenuItem was still null;
     * onCreateOptionsMenu applies it once the item exists. It is saved as
     * "StartProgressWhenActionReady".
     */
    private boolean progressActive;
    /**
     * Whether the refresh option stays in the options menu. onCreate sets it from
     * playlistExpandable, and it is saved as "NeedRefreshAction".
     */
    private boolean refreshNeeded;
    private CacheListener cacheStatusTracker;
    /**
     * Track index for the ringtone action named by pendingPermissionRequest, -1 when none.
     * onActivityResult and onRequestPermissionsResult read it to finish the action after the user
     * answers.
     */
    private int pendingItemIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message changes the text of the existing toast
     * instead of creating another.
     */
    private Toast toast = null;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    /**
     * URI of the last live stream whose info fetch came back with DownloadResult.empty(); null
     * after a fetch succeeds. It is written from the fetch task's listener, hence volatile, and it
     * is saved as "LastBad7Html" across recreation.
     */
    volatile String lastBadHtml;
    /**
     * Tints for the active and inactive controls. applyThemeColors overwrites both from the
     * toolbar theme or the swatch icon color, and the two indicator methods use them to show which
     * modes are on.
     */
    private int primaryIconColor = -536870913;
    private int secondaryIconColor = -536870913;
    /**
     * Item whose info is being fetched for dialog 3. onContextItemSelected sets it before
     * showDialog(3), onPrepareDialog(3) reads it, and showTrackInfoDialog clears it once the
     * result is in. It is saved as a parcelable, so a fetch interrupted by recreation starts
     * again.
     */
    AudioItem pendingTrackItem;
    /**
     * Running info fetch, or null. onDestroy and the cancel listener of dialog 3 cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * serviceBound is set in onServiceConnected and cleared on disconnect or in onStop;
     * serviceBinding is set when bindService is called. onStop unbinds when either one is true, so
     * a bind whose connection callback has not yet run is still released.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Feature switches for the context menu and the share option; each one is true here.
     * onCreateTrackMenu adds an entry only when its switch is on, and onContextItemSelected checks
     * the same switch again before acting.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Created with the activity on the main thread, so posted work runs there. It is used to show
     * and remove the info dialogs outside the callback that produced the result.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate, -1 until then.
     */
    private int displayRotation = -1;

    private static boolean autoStartEnabled = true;
    /**
     * One checker shared by every instance in the process; isParentReachable asks it whether a
     * parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentReachability = new AndromoActivity.ParentChecker();

    /**
     * Builds the shared "listening to" text. For example, title "T", album "A" and year "Y" give
     * "T (A, Y)", and a remote item also gets " " plus its URI. Without a title the URI is used. A
     * null item gives an empty string.
     */
    private String buildTrackLabel(AudioItem audioItem) {
        String nameText = "";
        if (audioItem != null && audioItem.title != null && audioItem.title.length() > 0) {
            String album = audioItem.album;
            String artist = audioItem.artist;
            String year = audioItem.year;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            nameText = audioItem.title;
            // The parentheses are added only when at least one of album, artist or year is
            // non-empty, so title "T" with all three empty stays "T". The parts inside are joined
            // with ", " in the order album, artist, year.
            if (hasAlbum || hasArtist || hasYear) {
                nameText += " (";
                if (hasAlbum) {
                    nameText += album;
                    if (hasArtist) {
                        nameText += ", " + artist;
                    }
                    if (hasYear) {
                        nameText += ", " + year;
                    }
                } else if (hasArtist) {
                    nameText += artist;
                    if (hasYear) {
                        nameText += ", " + year;
                    }
                } else if (hasYear) {
                    nameText += year;
                }
                nameText += ")";
            }
            // The address is appended after a single space only when hasUrl is true, so a titled
            // item without one yields just "T (A, Y)".
            if (audioItem.hasUrl()) {
                if (nameText.length() > 0) {
                    nameText += " ";
                }
                nameText += audioItem.url;
            }
        } else if (audioItem != null && audioItem.url != null && audioItem.url.length() > 0) {
            nameText = audioItem.url;
        }
        // Empty text returns "" rather than the formatted string, which lets the share code test
        // for length 0 and substitute its fallback label.
        return nameText.length() > 0 ? getString(R.string.listening_to, nameText) : "";
    }

    /**
     * Shows s in the shared toast and ignores null or empty text. The toast is created lazily on
     * first use with an empty message, and each call then replaces its text.
     */
    private void showToast(String s) {
        if (s != null && s.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(s);
                toast.show();
            }
        }
    }

    /**
     * Shows the shuffle mode on the indicator. SHUFFLE only switches the tint to primaryIconColor
     * and keeps the current drawable, while SEQUENTIAL and any other value reset the shuffle
     * drawable and use secondaryIconColor. Does nothing when the indicator is not in the layout.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    shuffleIcon.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Shows the repeat mode on its indicator: OFF uses the plain repeat icon in
     * secondaryIconColor, ONE_TRACK the repeat-one icon in primaryIconColor, and ALL_TRACKS the
     * plain icon in primaryIconColor. Any other value falls back to the OFF look.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            switch (repeatMode) {
                case OFF: {
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIcon.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Binds the playlist to the list and then starts any requested playback. The first call
     * creates the PlaylistAdapter and later calls swap the playlist into it; either way, the
     * scroll position saved by saveListPosition is restored. Pending playback needs both playlist
     * and audioService; without them the requests stay set for onServiceConnected.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(
                        new PlaylistAdapter(this, this,
                                this, playlist, R.layout.audio_list_row_audio75319));
            } else {
                PlaylistAdapter currentAdapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (currentAdapter != null) {
                    currentAdapter.setPlaylist(playlist);
                }
            }

            restoreListPosition();

            if (playlist != null && audioService != null) {
                // A requested track plays only when the service is stopped, or paused on a
                // different playlist, so returning to a list that is paused mid-track does not
                // restart it. Example: autoPlayTrack 4 with the service stopped calls
                // playTrackAt(4); if the service is paused on this same list nothing plays, yet
                // autoPlayTrack still becomes -1.
                if (autoPlayTrack >= 0) {
                    boolean playlistMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !playlistMatch)) {
                        playTrackAt(autoPlayTrack);
                    }

                    autoPlayTrack = -1;
                } else if (startPlaybackPending) {
                    boolean playlistMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !playlistMatch)) {
                        playTrackAt(0);
                    }
                } else {
                    // Nothing was requested, so there is no flag to clear.
                    return;
                }

                // Both branches end here, so a start-from-zero request is consumed even when the
                // service state blocked playback.
                startPlaybackPending = false;
            }
        }
    }

    /**
     * Shared preferences file holding the REPEAT_MODE and PLAYLIST_MODE keys, opened in private
     * mode. It is a named file, separate from the getPreferences file that stores the list
     * position.
     */
    private SharedPreferences getActivityPreferences() {
        return getSharedPreferences("com.quavafen.zainuddin.mz.AudioActivity", 0);
    }

    /**
     * Resolves the repeat mode, preferring the saved preference. loadSavedRepeatMode supplies OFF
     * when nothing is stored, so the playlist, service and OFF fallbacks are reached only when the
     * preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getActivityPreferences();
        if (prefs != null) {
            // The stored value is an enum name written by setRepeatMode; valueOf throws
            // IllegalArgumentException if it matches no RepeatMode constant.
            String repeatModeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode loadSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getActivityPreferences();
        if (prefs != null) {
            // Same scheme as the repeat mode: the default is the name of SEQUENTIAL, and an
            // unknown stored name makes valueOf throw.
            String shuffleModeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
        }
        return shuffleMode;
    }

    /**
     * Scrolls the list to the "listIndex" position written by saveListPosition, or to 0 when none
     * has been saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * True only when the service exists and holds a playlist that isSamePlaylist reports as the
     * one on screen. The controls, seek bar, blink and service broadcasts follow the service only
     * in that case; otherwise they act on the local list or show the idle state.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * True for a non-null URI that differs from lastBadHtml, meaning its stream page is worth
     * fetching. While lastBadHtml is null, any non-null URI passes.
     */
    private boolean hasNewHtml(String s) {
        return s != null && !s.equals(lastBadHtml);
    }

    /**
     * Final step of a track info fetch. It clears the task and the pending item at once, then
     * posts the dialog work to the main-thread handler. The posted work removes progress dialog 3,
     * fills the trackInfo fields and shows dialog 2, whose content onPrepareDialog builds from
     * those fields.
     */
    private void showTrackInfoDialog(final AudioItem audioItem, final DownloadResult downloadResult) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    String statusInfo;
                    // DownloadResult.empty() is compared by identity and means no stream data. Only
                    // a real result adds the listener and bitrate lines.
                    if (downloadResult != null && downloadResult != DownloadResult.empty()) {
                        String lineSep = System.getProperty("line.separator");
                        // A non-empty song title goes under the track title after a blank line:
                        // title "T" and song "S" give "T", two line separators, then "S".
                        trackInfoTitle = downloadResult.getSongTitle().length() > 0
                                ? audioItem.title + lineSep + lineSep + downloadResult.getSongTitle()
                                : audioItem.title;
                        // Builds five lines joined by the line separator: online or offline,
                        // current and unique listeners, peak, maximum, and bitrate, each from a
                        // formatted string resource.
                        statusInfo = getString(
                                downloadResult.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + lineSep + getString(R.string.metadata_current_listeners,
                                Integer.valueOf(downloadResult.currentListeners), Integer.valueOf(downloadResult.uniqueListeners))
                                + lineSep + getString(R.string.metadata_peak_listeners, Integer.valueOf(downloadResult.peakListeners))
                                + lineSep + getString(R.string.metadata_max_listeners, Integer.valueOf(downloadResult.maxListeners))
                                + lineSep + getString(R.string.metadata_bitrate, Integer.valueOf(downloadResult.bitrate));
                    } else {
                        trackInfoTitle = audioItem.title;
                        statusInfo = "";
                    }
                    trackInfoShoutcast = statusInfo;
                    // Artist, album and year are blanked, so onPrepareDialog hides those three
                    // sections and the dialog shows only title, status and description.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    /**
     * Applies a shuffle mode everywhere it is kept: the local playlist, the service's playlist,
     * the indicator and the PLAYLIST_MODE preference, then shows the optional toast text.
     * Switching to SHUFFLE reorders the lists; switching to SEQUENTIAL only changes the mode field
     * here.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        Playlist servicePlaylist;
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is reshuffled only when hasSameTracks reports that it differs
                // from the local list. With no local playlist, needsShuffle stays true and the
                // list is shuffled.
                boolean needsShuffle = true;
                if (playlist != null) {
                    needsShuffle = !servicePlaylist.hasSameTracks(playlist);
                }
                if (needsShuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getActivityPreferences();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the mode is stored before getShuffleMode reads
                // it back.
                edit.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Before Android 6.0 (API 23), writing system settings needs no runtime grant, so this returns
     * true; from API 23 on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Second step of the ringtone flow, after settings write access. It records the pending
     * request and item, then checks WRITE_EXTERNAL_STORAGE. If the permission is granted, it calls
     * startSetRingtone at once with the type for the code and clears the pending values. Otherwise
     * it either explains first through a yes/no dialog or requests directly, and the answer
     * returns to onRequestPermissionsResult with the same code.
     */
    private void handleStoragePermission(final int requestCode, final int itemIndex) {
        pendingPermissionRequest = requestCode;
        pendingItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
                != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog only asks. The system request starts from its positive button,
            // and any other answer or a cancel drops the pending action.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio75319.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionRequest);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingPermissionRequest = -1;
                                pendingItemIndex = -1;
                                break;
                            }
                            default: {
                                pendingPermissionRequest = -1;
                                pendingItemIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionRequest = -1;
                        pendingItemIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            // Request codes map to RingtoneManager types: 1 to TYPE_RINGTONE, 2 to
            // TYPE_NOTIFICATION and 3 to TYPE_ALARM. Example: the alarm menu entry passes 3 and
            // ends in startSetRingtone(index, TYPE_ALARM).
            switch (requestCode) {
                case 1: {
                    startSetRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    startSetRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    startSetRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default: {
                    break;
                }
            }
            // The pending values are cleared after the immediate path too, so a later permission
            // result cannot replay this action.
            pendingPermissionRequest = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Yes/no dialog whose two buttons report to the same click listener, which tells them apart by
     * the which argument. The cancel listener covers dismissal by back press or outside touch.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener positiveButtonListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(R.string.yes, positiveButtonListener)
                .setNegativeButton(R.string.no, positiveButtonListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * First step of the ringtone flow when canWriteSettings is false. After the user agrees, the
     * system screen that manages this package's write-settings access opens with request code 50.
     * onActivityResult(50) then checks again and continues with handleStoragePermission using the
     * pending values stored here.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int itemIndex) {
        pendingPermissionRequest = requestCode;
        pendingItemIndex = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialogInterface, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE: {
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            // The package: URI points the system screen at this application's own
                            // entry.
                            intent.setData(Uri.parse("package:com.quavafen.zainuddin.mz"));
                            startActivityForResult(intent, 50);
                            break;
                        }
                        case DialogInterface.BUTTON_NEGATIVE: {
                            pendingPermissionRequest = -1;
                            pendingItemIndex = -1;
                            break;
                        }
                        default: {
                            pendingPermissionRequest = -1;
                            pendingItemIndex = -1;
                            break;
                        }
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialogInterface) {
                    pendingPermissionRequest = -1;
                    pendingItemIndex = -1;
                }
            });
    }

    // Carries the service's current track position over to a newly loaded playlist
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a service or a new list. When the service holds no playlist yet,
        // the new list is simply installed.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // When the service still holds the exact object shown here, the index mapping is
                // skipped and only the playback state is copied.
                if (!servicePlaylist.equals(playlist)) {
                    // A service playing some other playlist is left untouched: the method returns
                    // before setPlaylist.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's stored index is trusted only when the item at that index is
                    // the service's current item. Otherwise the current item is looked up in the
                    // new list, first as an item and then by URL. Example: the playing item was at
                    // index 2 but the reloaded list has it at 5, so indexOf gives 5.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(currentItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that isValidIndex rejects leaves the new list's own current index
                    // in place.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

    /**
     * Derives the control tints and applies them to the transport buttons, the time and title
     * texts and the two indicators. An iconColor of -1 asks for the primary color of the toolbar
     * theme; any other value is used as given. The secondary tint comes from the toolbar theme
     * through getSecondaryColor, or equals the primary one when no toolbar theme is set.
     */
    private void applyThemeColors(int iconColor) {
        int toolbarThemeResourceId;
        if (iconColor == -1) {
            toolbarThemeResourceId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
            // With no toolbar theme and iconColor -1, primaryIconColor keeps its previous value,
            // which on the first call is the field initializer.
            if (toolbarThemeResourceId != 0) {
                primaryIconColor = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, toolbarThemeResourceId));
            }
        } else {
            primaryIconColor = iconColor;
        }
        secondaryIconColor = primaryIconColor;
        toolbarThemeResourceId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
        if (toolbarThemeResourceId != 0) {
            secondaryIconColor = ThemeUtils.getSecondaryColor(
                ThemeUtils.resolveTheme(this, toolbarThemeResourceId), primaryIconColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView stopView = (ImageView) findViewById(R.id.pause);
        if (stopView != null) {
            stopView.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView statusTextView = (TextView) findViewById(R.id.track_title);
        if (statusTextView != null) {
            statusTextView.setTextColor(primaryIconColor);
        }

        TextView infoTextView = (TextView) findViewById(R.id.time_current);
        if (infoTextView != null) {
            infoTextView.setTextColor(primaryIconColor);
        }

        ImageView prevImageView = (ImageView) findViewById(R.id.prev);
        if (prevImageView != null) {
            prevImageView.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextImageView = (ImageView) findViewById(R.id.next);
        if (nextImageView != null) {
            nextImageView.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView endTextView = (TextView) findViewById(R.id.time_total);
        if (endTextView != null) {
            endTextView.setTextColor(primaryIconColor);
        }
    }

    /**
     * Checks each precondition for the ringtone service and reports the first failing one as a
     * long toast: external storage mounted, playlist present, an item at the index, not a live
     * stream, and a phone radio for the ringtone type. When all pass, SetRingtoneService receives
     * the item, the playlist folder and the type, and its result broadcasts go to
     * SetRingtoneReceiver.
     */
    private void startSetRingtone(int selectedListItemIndex, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        } else if (this.playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else {
            AudioItem item = null;
            // An index that isValidIndex rejects leaves item null and ends in the
            // could-not-get-item toast.
            if (this.playlist.isValidIndex(selectedListItemIndex)) {
                item = this.playlist.getItem(selectedListItemIndex);
            }
            if (item == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            if (item.type.isLive()) {
                Toast.makeText(this,
                        getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)),
                        Toast.LENGTH_LONG).show();
            } else if (!hasCellularRadio() && ringtoneType == 1) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            } else {
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.quavafen.zainuddin.mz.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.quavafen.zainuddin.mz.SetRingtoneService.AUDIO_FOLDER",
                        playlist.folder);
                intent.putExtra("com.quavafen.zainuddin.mz.SetRingtoneService.RINGTONE_TYPE",
                        ringtoneType);
                startService(intent);
            }
        }
    }

    /**
     * Sets the total time text, finding the view once and keeping it; with no such view the call
     * does nothing.
     */
    private void setTotalTime(String s) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(s);
        }
    }

    /**
     * Names a RingtoneManager type for the error toasts: 1 ringtone, 2 notification, 4 alarm. Any
     * other value throws IllegalArgumentException, so callers must pass one of those three
     * constants.
     */
    private String getRingtoneTypeName(int i) {
        switch (i) {
            case 1: {
                return getString(R.string.ringtone);
            }
            case 2: {
                return getString(R.string.notification_sound);
            }
            case 4: {
                return getString(R.string.alarm_sound);
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(i));
            }
        }
    }

    /**
     * "mounted" is the value of Environment.MEDIA_MOUNTED; any other storage state counts as not
     * mounted.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Assumes a phone radio unless a TelephonyManager is available and reports PHONE_TYPE_NONE, so
     * a missing telephony service leaves the ringtone option enabled.
     */
    private boolean hasCellularRadio() {
        boolean hasCellular = true;
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null &&
                telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            hasCellular = false;
        }
        return hasCellular;
    }

    /**
     * Puts the spinner layout on the refresh item. When the menu item does not exist yet,
     * progressActive records the request so that onCreateOptionsMenu can apply it.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressActive = false;
        } else {
            progressActive = true;
        }
    }

    /**
     * Redraws the playback area from the service, looking up the seek bar again because onStop
     * drops it. When the service is missing or on another playlist, everything resets to zero and
     * the no_track title. Otherwise the bar gets the duration and position, the times are
     * formatted, the one-second progress tick starts while playing, and the seek listener is
     * installed.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();
                // recyclerView is assigned in onCreate, before onStart or any service callback can
                // call this method.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                String timeText;
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when nothing better is shown: no
                    // view yet, no status, or the no_track text. That keeps an error message or a
                    // cleared title from being overwritten on every refresh.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int seekPosition = audioService.getPosition();
                    // -1 means the service has no position yet, so the bar and the text fall back
                    // to 0 and "0:00".
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        timeText = TimeFormatter.format(seekPosition);
                    } else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTime(timeText);
                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        timeText = TimeFormatter.format(totalTime);
                    } else {
                        timeText = "0:00";
                    }
                    setTotalTime(timeText);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user seek. The updates from progressRunnable and from
                        // the broadcasts arrive with fromUser false, so they do not loop back into
                        // seekTo.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                // The service is moved only when it plays this playlist, but the
                                // current-time text follows the thumb in either case.
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Asks the manager service to load the saved playlist file, passing maxAgeMillisecs along with
     * the request; 86400000 is 24 x 60 x 60 x 1000, one day. The outcome arrives as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("com.quavafen.zainuddin.mz.Audio75319.PlaylistManager.action.LOAD",
                null, this, Audio75319_PlaylistManager.class);
        intent.putExtra("com.quavafen.zainuddin.mz.PlaylistManager.extra.FILENAME",
                "Audio75319_playlist.json");
        intent.putExtra("com.quavafen.zainuddin.mz.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Writes the current playlist to the file that loadPlaylist reads. The intent carries only the
     * file name, so the playlist itself goes through the manager's static setter, which must be
     * called before startService.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.quavafen.zainuddin.mz.Audio75319.PlaylistManager.action.SAVE",
                null, this, Audio75319_PlaylistManager.class);
        intent.putExtra("com.quavafen.zainuddin.mz.PlaylistManager.extra.FILENAME",
                "Audio75319_playlist.json");
        Audio75319_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stops the blink and makes the current time visible, since the timer could stop during an
     * invisible phase. Does nothing until the time view has been looked up.
     */
    private void stopTitleBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows pause while this playlist is playing and play otherwise. The flag is combined with
     * isPlayingCurrentPlaylist, so isPlaying true while the service plays a different list still
     * shows play. Both views are found once and cached.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isCurrentPlaylist = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isCurrentPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isCurrentPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Removes the spinner from the refresh item and clears progressActive, so a later
     * onCreateOptionsMenu does not bring the spinner back.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressActive = false;
    }

    /**
     * Polls the service position once a second while playback runs. It reposts itself only while
     * isPlaying is true, so the tick ends on pause or stop until refreshPlaybackUi starts it
     * again.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int audioProgress = audioService.getPosition();
                    if (audioProgress != -1) {
                        seekBar.setProgress(audioProgress);
                        setCurrentTime(TimeFormatter.format(audioProgress));
                    } else {
                        seekBar.setProgress(audioProgress);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Stores s in statusText before touching the view, so comparisons and the saved state stay
     * correct even when the title view is absent.
     */
    private void setTrackTitle(String s) {
        statusText = s;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(s);
        }
    }

    @Override
    public void onDelayedAdLoad() {
        // Loads the content ad into contentAdLayout after the base class's delayed hook, with the
        // same call onCreate makes.
        super.onDelayedAdLoad();
        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    private void setCurrentTime(String s) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(s);
        }
    }

    // Toggles the current time text to make it blink while paused
    private BlinkHandler blinkTimer = new BlinkHandler(
            new Runnable() {
                @Override
                public final void run() {
                    if (currentTimeView != null) {
                        // Each tick shows or hides the current time and flips blinkState, making
                        // the time blink while paused; stopTitleBlink ends the blink with the text
                        // visible.
                        if (blinkState) {
                            currentTimeView.setVisibility(View.VISIBLE);
                        } else {
                            currentTimeView.setVisibility(View.INVISIBLE);
                        }
                        blinkState = !blinkState;
                    }
                }
            });

    /**
     * The manager receives a stub playlist, holding the current modes and this class name as its
     * owner, through the static setter. The intent carries only the resource array ids and the file
     * name.
     */
    private void expandPlaylist() {
        final Context context = this.getApplicationContext();
        String managerActionPrefix = "com.quavafen.zainuddin.mz.Audio75319.PlaylistManager";
        Intent expandIntent =
                new Intent(managerActionPrefix + ".action.EXPAND", null, context,
                           Audio75319_PlaylistManager.class);
        // The expander uses the same id, "Audio75319/playlist_0", as the direct build in onCreate,
        // with modes read from the saved preferences.
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.id = "Audio75319/playlist_0";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.ownerName = this.getClass().getName();
        Audio75319_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        // The action above uses the activity's own prefix, while the extras use the shared manager
        // prefix; one variable is reused for both.
        managerActionPrefix = "com.quavafen.zainuddin.mz.PlaylistManager";
        expandIntent.putExtra(managerActionPrefix + ".extra.FILES_RES_ID",
                            R.array.Audio75319_track_files);
        expandIntent.putExtra(managerActionPrefix + ".extra.TITLES_RES_ID",
                            R.array.Audio75319_track_titles);
        expandIntent.putExtra(managerActionPrefix + ".extra.DESCRIPTIONS_RES_ID",
                            R.array.Audio75319_track_descriptions);
        expandIntent.putExtra(managerActionPrefix + ".extra.TRACK_TYPES_RES_ID",
                            R.array.Audio75319_track_types);
        expandIntent.putExtra(managerActionPrefix + ".extra.FILENAME",
                            "Audio75319_playlist.json");
        // Asks the manager to save the expanded list to Audio75319_playlist.json, the file that
        // loadPlaylist and savePlaylist use.
        expandIntent.putExtra(managerActionPrefix + ".extra.SAVE_AFTER_EXPANDING",
                            true);
        startService(expandIntent);
        // The spinner stays until PLAYLIST_EXPANDED, or an ERROR broadcast with status
        // ERROR_EXPANDING, calls hideRefreshProgress.
        showRefreshProgress();
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // After the service is taken from the binder, the UI is refreshed, a blink starts if
            // this list is paused, and the two playlists are reconciled.
            audioService = (AudioService) ((ServiceBinder)iBinder).serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();
            if (audioService != null &&
                    isPlayingCurrentPlaylist() &&
                    audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service adopts the local list with auto-play off. A service holding the
                // same playlist replaces the local object, so the adapter and later mode changes
                // work on the service's instance. A service with a different playlist is left
                // alone.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // Playback requested before the service was bound is started here, unless a
                // requested track would restart this list, and then both requests are consumed.
                // refreshList does the same when the playlist arrives after the service.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !isPlayingCurrentPlaylist())) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    startPlaybackPending = false;
                } else if (startPlaybackPending) {
                    playTrackAt(0);
                    startPlaybackPending = false;
                }
            }
            // The indicators are redrawn after connecting because getShuffleMode and getRepeatMode
            // can now fall back to the service.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps the old instance until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder service) {
            // After binding, selectFile is called with the shared cache file name and then
            // mergeCache with this activity's cache file name, in that order.
            audioCacheService = (AudioCacheService) ((ServiceBinder)service).serviceRef.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeCache("Audio75319_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // On disconnect, the bound flag and the status tracker are dropped.
            cacheBound = false;
            cacheStatusTracker = null;
        }
    };

    /**
     * Background pass that brings the cache records in line with the files on disk and with the
     * service's playback state. The activity field must be set before execute, because
     * doInBackground reads everything through it. It returns whether any record changed, and
     * onPostExecute redraws the list only then.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio75319 activity;

        @Override
        protected final Boolean doInBackground(Void... voidArr) {
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Both network checks run once per pass: canCache allows the file-path lookups,
                // and downloadsEnabled allows queued downloads to start.
                boolean canCache = NetworkState.isWifi();
                boolean downloadsEnabled = NetworkState.isAvailable();
                if (activity.audioService != null) {
                    boolean samePlaylist =
                            activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() is compared
                    // instead of its current item, and samePlaylist is tested again below, so no
                    // track here counts as the one playing.
                    AudioItem audioItem =
                            samePlaylist
                                    ? activity.audioService.getCurrentItem()
                                    : AudioItem.empty();
                    int size = activity.playlist.size();
                    // isCancelled is checked before each item, so the cancel in onStop ends the
                    // loop between items.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem2 =
                                activity.playlist.getItem(i);
                        if (audioItem2 != null) {
                            String str = null;
                            String uri = audioItem2.url;
                            boolean b = audioItem2.isSameAs(audioItem);
                            if (activity.audioCacheService.containsEntry(uri)) {
                                CacheItem cacheItem =
                                        activity.audioCacheService.getCacheItem(uri);
                                // A record marked cached whose file cannot be found loses the
                                // cached flag.
                                if (cacheItem.cached) {
                                    if (canCache && activity.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0) {
                                        str =
                                                activity.audioCacheService.getFilePath(cacheItem.fileName);
                                    }
                                    if (!(str != null &&
                                            new File(str).exists())) {
                                        activity.audioCacheService.setCacheFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (canCache && activity.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0) {
                                        str =
                                                activity.audioCacheService.getFilePath(cacheItem.fileName);
                                    }
                                    if (str != null &&
                                            new File(str).exists()) {
                                        activity.audioCacheService.setCacheFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri,
                                                CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // A QUEUED record starts downloading only while a network is
                                // available, and only for downloadable, non-live items.
                                if (downloadsEnabled &&
                                        state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem2.isDownloadable() && !audioItem2.type.isLive()) {
                                        activity.audioCacheService.downloadAutoplay(
                                                audioItem2.url, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) &&
                                        (!samePlaylist || !b)) {
                                    // A record left in PLAYING or STREAMING that is not the
                                    // service's current item on this list is marked STOPPED.
                                    activity.audioCacheService.setStatus(uri,
                                            CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current item gets STREAMING or PLAYING while it plays
                            // and PAUSED while paused; any other service state leaves its record
                            // as it is.
                            if (samePlaylist && b) {
                                if (activity.audioService.isPlaying()) {
                                    activity.audioCacheService.setStatus(uri,
                                            activity.audioService.isStreaming()
                                                    ? CacheItem.CacheState.STREAMING
                                                    : CacheItem.CacheState.PLAYING);
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri,
                                            CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service, only the file checks run and playback states are
                    // not touched.
                    int size2 = activity.playlist.size();
                    for (int i2 = 0; i2 < size2 && !isCancelled(); i2++) {
                        AudioItem audioItem3 =
                                activity.playlist.getItem(i2);
                        if (audioItem3 != null) {
                            String str = null;
                            String str2 = audioItem3.url;
                            if (activity.audioCacheService.containsEntry(str2)) {
                                CacheItem cacheItem2 =
                                        activity.audioCacheService.getCacheItem(str2);
                                if (cacheItem2.cached) {
                                    if (canCache && activity.audioCacheService != null &&
                                            cacheItem2.fileName != null &&
                                            cacheItem2.fileName.length() > 0) {
                                        str =
                                                activity.audioCacheService.getFilePath(cacheItem2.fileName);
                                    }
                                    if (!(str != null && new File(str).exists())) {
                                        activity.audioCacheService.setCacheFlag(str2, false);
                                        changed = true;
                                    }
                                } else if (cacheItem2.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (canCache && activity.audioCacheService != null &&
                                            cacheItem2.fileName != null &&
                                            cacheItem2.fileName.length() > 0) {
                                        str =
                                                activity.audioCacheService.getFilePath(cacheItem2.fileName);
                                    }
                                    if (str != null && new File(str).exists()) {
                                        activity.audioCacheService.setCacheFlag(str2, true);
                                    } else {
                                        activity.audioCacheService.setStatus(str2,
                                                CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean changedResult) {
            // No redraw after cancellation or when nothing changed.
            if (!isCancelled() && changedResult &&
                    activity.recyclerView != null) {
                RecyclerView.Adapter adapter =
                        activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if ("com.quavafen.zainuddin.mz.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
            } else if ("com.quavafen.zainuddin.mz.SetRingtoneService.ERROR".equals(intentAction)) {
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play: {
                    if (audioService != null) {
                        // Play first hands this playlist to the service, so it targets the list on
                        // screen, starting at its current index, or 0 without a playlist.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                        Intent intent = new Intent(audioService.getPlayAction(), null,
                                Audio75319.this, audioService.getClass());
                        int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                        intent.putExtra("com.quavafen.zainuddin.mz.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.quavafen.zainuddin.mz.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        getEventName();
                        getActivityTitleForAnalytics();
                        return;
                    }
                    break;
                }
                case R.id.pause: {
                    if (audioService != null) {
                        startService(new Intent(audioService.getPauseAction(), null,
                                Audio75319.this, audioService.getClass()));
                        return;
                    }
                    break;
                }
                case R.id.stop: {
                    if (audioService != null) {
                        startService(new Intent(audioService.getStopAction(), null,
                                Audio75319.this, audioService.getClass()));
                        return;
                    }
                    break;
                }
                case R.id.prev: {
                    if (isPlayingCurrentPlaylist()) {
                        Intent intent2 = new Intent(audioService.getPrevAction(), null,
                                this, audioService.getClass());
                        startService(intent2);
                        return;
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter2 = recyclerView.getAdapter();
                        if (adapter2 != null) {
                            adapter2.notifyDataSetChanged();
                            return;
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                case R.id.next: {
                    if (isPlayingCurrentPlaylist()) {
                        Intent intent3 = new Intent(audioService.getNextAction(), null,
                                this, audioService.getClass());
                        startService(intent3);
                        return;
                    } else if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter3 = recyclerView.getAdapter();
                        if (adapter3 != null) {
                            adapter3.notifyDataSetChanged();
                            return;
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                case R.id.indicator_shuffle: {
                    // Toggle: SEQUENTIAL turns shuffle on and any other mode turns it off, each
                    // with its own toast.
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                        return;
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                        return;
                    }
                }
                case R.id.indicator_repeat: {
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. Example: a saved
                    // ONE_TRACK becomes ALL_TRACKS with the repeating_all_songs toast.
                    switch (repeatMode) {
                        case OFF: {
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song));
                            return;
                        }
                        case ONE_TRACK: {
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs));
                            return;
                        }
                        case ALL_TRACKS: {
                            setRepeatMode(Playlist.RepeatMode.OFF,
                                    getString(R.string.repeat_is_off));
                            return;
                        }
                    }
                    return;
                }
            }
        }
    }

    @Override
    public final void onTrackClick(int index) {
        // Tapping a row plays it; negative indices are ignored.
        if (index >= 0) {
            playTrackAt(index);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateTrackMenu(final ContextMenu contextMenu, final int i) {
        if (playlist != null) {
            if (playlist.isValidIndex(i)) {
                AudioItem audioItem = playlist.getItem(i);
                if (audioItem != null) {
                    contextMenu.setHeaderTitle(audioItem.title);
                    contextMenu.add(6, i, 0, R.string.audio_context_menu_track_info);
                } else {
                    contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneEnabled && hasCellularRadio()) {
                    contextMenu.add(1, i, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled) {
                    contextMenu.add(2, i, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    contextMenu.add(3, i, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    contextMenu.add(4, i, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean b = true;
        final int itemId = menuItem.getItemId();
        if (itemId != -1) {
            switch (menuItem.getGroupId()) {
                case 1: {
                    if (ringtoneEnabled) {
                        // Ringtone flow example, group 2 and row 7 on Android 6.0 without write
                        // access: requestWriteSettingsPermission(2, 7) stores both values, and the
                        // settings screen returns to onActivityResult(50). If access is now
                        // granted, handleStoragePermission(2, 7) ends in startSetRingtone(7,
                        // TYPE_NOTIFICATION).
                        if (canWriteSettings()) {
                            handleStoragePermission(1, itemId);
                        } else {
                            requestWriteSettingsPermission(1, itemId);
                        }
                    }
                    return b;
                }
                case 2: {
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            handleStoragePermission(2, itemId);
                        } else {
                            requestWriteSettingsPermission(2, itemId);
                        }
                    }
                    return b;
                }
                case 3: {
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            handleStoragePermission(3, itemId);
                        } else {
                            requestWriteSettingsPermission(3, itemId);
                        }
                    }
                    return b;
                }
                case 4: {
                    if (shareEnabled) {
                        Intent shareContent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                // The share text is the track label; an empty label is replaced by
                                // listening_to with the session label.
                                String message = buildTrackLabel(audioItem);
                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to,
                                            SessionCounter.getSessionLabel(this, appThemeColor));
                                }
                                shareContent = new Intent("android.intent.action.SEND");
                                shareContent.setType("text/plain");
                                shareContent.putExtra("android.intent.extra.TEXT", message);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareContent != null) {
                            startActivity(shareContent);
                        }
                    }
                    return b;
                }
                case 6: {
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            // The item is kept in pendingTrackItem because showDialog(3) leads to
                            // onPrepareDialog(3), which takes it from there and starts the fetch.
                            pendingTrackItem = audioItem;
                            showDialog(3);
                        }
                    }
                    return b;
                }
                // Both groups play the chosen row.
                case 14:
                case 15: {
                    playTrackAt(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return b;
                }
                case 16: {
                    if (audioService != null && playlist != null) {
                        boolean playlistMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                        // Pause and stop act only when the row is the current item of the playlist
                        // the service plays, and they turn auto-play off first.
                        if (playlistMatch && playlist.isCurrentIndex(itemId)) {
                            audioService.playerType = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null,
                                    Audio75319.this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    return b;
                }
                case 17: {
                    if (audioService != null && playlist != null) {
                        boolean playlistMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (playlistMatch && playlist.isCurrentIndex(itemId)) {
                            audioService.playerType = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null,
                                    Audio75319.this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    return b;
                }
                case 18: {
                    if (audioService != null && playlist != null) {
                        boolean playlistMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean cacheChanged = false;
                        // Restart: on the playing row, the service seeks to 0 and the cached
                        // progress for its URL is reset; on any other row, only the cached
                        // progress is reset, which needs the cache service. The list is redrawn
                        // when something changed.
                        if (playlistMatch && playlist.isCurrentIndex(itemId)) {
                            audioService.playerType = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress2(playlist.getUrl(itemId), 0);
                            }
                            cacheChanged = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUrl(itemId), 0);
                            cacheChanged = true;
                        }
                        if (cacheChanged) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    return b;
                }
                case 19: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            // Deleting a cached copy calls the cache service directly when it is
                            // bound, or otherwise sends it a DELETE intent with the URI.
                            if (audioCacheService == null) {
                                Intent deleteCacheItem = new Intent("com.quavafen.zainuddin.mz.AudioCache.action.DELETE",
                                                                    null, getApplicationContext(),
                                                                    AudioCacheService.class);
                                deleteCacheItem.putExtra("com.quavafen.zainuddin.mz.extra.FROM_URI", audioItem.url);
                                startService(deleteCacheItem);
                            } else {
                                audioCacheService.deleteCache(audioItem.url);
                            }
                        }
                    }
                    return b;
                }
                case 11: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        // Download then play, for downloadable, non-live items only. A PLAY intent
                        // for AudioService naming this row, the playlist id, the manager prefix
                        // and the title is wrapped in a PendingIntent. The cache service receives
                        // it to start playback after the download.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                            // The two PendingIntents use separate codes from RequestCodes.
                            // PendingIntents that differ only in their extras are treated as the
                            // same one, so a shared code would let one overwrite the other.
                            final int requestCode = RequestCodes.next();
                            final Playlist currentPlaylist = Audio75319.this.playlist;
                            final String trackTitle = audioItem.title;
                            Intent playIntent = new Intent("com.quavafen.zainuddin.mz.audio.action.PLAY",
                                    null, Audio75319.this, AudioService.class);
                            playIntent.putExtra("com.quavafen.zainuddin.mz.extra.TRACK_INDEX", itemId);
                            playIntent.putExtra("com.quavafen.zainuddin.mz.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.quavafen.zainuddin.mz.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            String intentAction = Audio75319_PlaylistManager.getActionPrefix();
                            playIntent.putExtra("com.quavafen.zainuddin.mz.extra.PLAYLIST_MANAGER_PREFIX", intentAction);
                            if (trackTitle != null && !trackTitle.isEmpty()) {
                                playIntent.putExtra("com.quavafen.zainuddin.mz.extra.TITLE", trackTitle);
                            }
                            String fileName = "Audio75319_playlist.json";
                            Intent loadPlaylist =
                                    Audio75319_PlaylistManager.createLoadIntent(Audio75319.this, fileName);
                            int loadRequestCode = RequestCodes.next();
                            // The load PendingIntent for Audio75319_playlist.json travels inside
                            // the play intent as PLAYLIST_LOAD_INTENT.
                            PendingIntent loadIntent = PendingIntent.getService(Audio75319.this,
                                    loadRequestCode, loadPlaylist, 0);
                            playIntent.putExtra("com.quavafen.zainuddin.mz.extra.PLAYLIST_LOAD_INTENT", loadIntent);
                            PendingIntent autoPlayIntent = PendingIntent.getService(Audio75319.this,
                                    requestCode, playIntent, 0);
                            if (autoPlayIntent == null) {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                                return b;
                            } else if (audioCacheService != null) {
                                audioCacheService.downloadAudio(audioItem.url, false, true, autoPlayIntent);
                            } else {
                                Intent downloadIntent =
                                        new Intent("com.quavafen.zainuddin.mz.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.quavafen.zainuddin.mz.extra.FROM_URI", audioItem.url);
                                downloadIntent.putExtra("com.quavafen.zainuddin.mz.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.quavafen.zainuddin.mz.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    return b;
                }
                case 12: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        // Download only: the same item checks, with AUTOPLAY false.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                            if (audioCacheService == null) {
                                Intent downloadIntent =
                                        new Intent("com.quavafen.zainuddin.mz.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                downloadIntent.putExtra("com.quavafen.zainuddin.mz.extra.FROM_URI", audioItem.url);
                                downloadIntent.putExtra("com.quavafen.zainuddin.mz.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            } else {
                                audioCacheService.downloadAutoplay(audioItem.url, false);
                            }
                        }
                    }
                    return b;
                }
                case 13: {
                    // Cancelling a download needs the bound cache service; without it the choice
                    // does nothing.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.url);
                        }
                    }
                    return b;
                }
                default: {
                    return super.onContextItemSelected(menuItem);
                }
            }
        } else {
            return super.onContextItemSelected(menuItem);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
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
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressActive) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean b;
        switch (menuItem.getItemId()) {
            case R.id.share: {
                String shareText = "";
                // Share text example: the service plays "Song" with url "u", giving
                // listening_to("Song") followed by " u". Without a service track, the label of the
                // local current item is used, and an empty result falls back to the session label.
                if (audioService != null && audioService.hasTrack()) {
                    String trackName = audioService.getNowPlayingText();
                    if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackName);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasUrl()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += audioItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    shareText = buildTrackLabel(currentItem);
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, SessionCounter.getSessionLabel(this, appThemeColor));
                }
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(shareIntent);
                b = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            Audio75319.this, audioService.getClass()));
                }
                b = true;
                break;
            }
            case R.id.repeat_mode_off: {
                // The repeat options need a playlist; without one they report the choice as
                // unhandled.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    b = true;
                } else {
                    b = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    b = true;
                } else {
                    b = false;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    b = true;
                } else {
                    b = false;
                }
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                b = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                b = false;
                break;
            }
            case R.id.refresh: {
                // Refresh saves the scroll position first, so restoreListPosition can return to it
                // when the expanded list arrives.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                b = true;
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                b = true;
                break;
            }
            default: {
                b = false;
                break;
            }
        }
        return b || super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onActivityResult(int i, int resultCode, Intent intent) {
        switch (i) {
            case 50: {
                if (canWriteSettings()) {
                    if (pendingPermissionRequest != -1 && pendingItemIndex != -1) {
                        handleStoragePermission(pendingPermissionRequest, pendingItemIndex);
                    }
                } else {
                    pendingPermissionRequest = -1;
                    pendingItemIndex = -1;
                }
                break;
            }
            default: {
                break;
            }
        }
        super.onActivityResult(i, resultCode, intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] strings, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, strings, grantResults);
                break;
            }
        }
        pendingPermissionRequest = -1;
        pendingItemIndex = -1;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Repeat counterpart of setShuffleMode. The service gets the mode through setRepeatMode and
     * the local playlist through its field; then the indicator, the REPEAT_MODE preference and the
     * optional toast follow.
     */
    private void setRepeatMode(Playlist.RepeatMode repMode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(repMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repMode;
        }
        updateRepeatIndicator(repMode);
        SharedPreferences prefs = getActivityPreferences();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repMode.name());
                edit.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Shuffle counterpart of getRepeatMode. The saved preference, which defaults to SEQUENTIAL,
     * wins, so the playlist, service and SEQUENTIAL fallbacks apply only without a preferences
     * object.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Saves the list and playback position to the activity's own preferences. The first fully
     * visible row goes in "listIndex", where -1, meaning no row is fully visible, is stored as 0.
     * With a playlist, its playback state name and current index are saved too.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstVisible =
                    layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playbackState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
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
     * Plays the row at index. The local playlist's current index is set first. Playback then
     * starts only when the adapter has an item at index and the service is present: the service
     * gets this playlist with auto-play off and a PLAY intent for the index.
     */
    private void playTrackAt(int index) {
        AudioItem itemAt = null;
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            AudioItem audioItem = (AudioItem) adapter.getItem(index);
            if (audioItem != null) {
                itemAt = audioItem;
            }
        }
        if (itemAt != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setAutoPlay(false);
            Intent playIntent =
                    new Intent(audioService.getPlayAction(), null, this,
                       audioService.getClass());
            playIntent.putExtra("com.quavafen.zainuddin.mz.extra.TRACK_INDEX", index);
            startService(playIntent);
            // titleView is dropped so that the next setTrackTitle looks the view up again.
            titleView = null;
            // When the service is not marked bound, the play intent is also used to bind, and the
            // UI then refreshes in onServiceConnected instead of here.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, serviceConnection,
                        Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change in progress; onPause sets the flag back to false.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                // Filled only while the dialog is meant to show and its view exists.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView =
                        (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        // A null or empty title shows track_has_no_title.
                        String titleOrDefault =
                            (trackInfoTitle == null || trackInfoTitle.length() <= 0) ?
                            getString(R.string.track_has_no_title) : trackInfoTitle;
                        titleView.setText(titleOrDefault);
                    }

                    View artistHeading =
                        trackInfoView.findViewById(R.id.artist_heading);
                    View artistDivider =
                        trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView =
                        (TextView)trackInfoView.findViewById(R.id.artist_text);
                    // Each section (artist, album, year, trackInfoShoutcast and description) has a
                    // heading, a divider and a text view. All three are shown with the text when
                    // the field is non-empty, and set to gone otherwise.
                    if (trackInfoArtist != null &&
                            trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistDivider != null) {
                            artistDivider.setVisibility(View.VISIBLE);
                        }
                        if (artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistDivider != null) {
                            artistDivider.setVisibility(View.GONE);
                        }
                        if (artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading =
                        trackInfoView.findViewById(R.id.album_heading);
                    View albumDivider =
                        trackInfoView.findViewById(R.id.album_line);
                    TextView albumView =
                        (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null &&
                            trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumDivider != null) {
                            albumDivider.setVisibility(View.VISIBLE);
                        }
                        if (albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumDivider != null) {
                            albumDivider.setVisibility(View.GONE);
                        }
                        if (albumView != null) {
                            albumView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading =
                        trackInfoView.findViewById(R.id.year_heading);
                    View yearDivider =
                        trackInfoView.findViewById(R.id.year_line);
                    TextView yearView =
                        (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null &&
                            trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearDivider != null) {
                            yearDivider.setVisibility(View.VISIBLE);
                        }
                        if (yearView != null) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearDivider != null) {
                            yearDivider.setVisibility(View.GONE);
                        }
                        if (yearView != null) {
                            yearView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading =
                        trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastDivider =
                        trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView =
                        (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null &&
                            trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastDivider != null) {
                            shoutcastDivider.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastDivider != null) {
                            shoutcastDivider.setVisibility(View.GONE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading =
                        trackInfoView.findViewById(R.id.description_heading);
                    View descriptionDivider =
                        trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView =
                        (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null &&
                            trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionDivider != null) {
                            descriptionDivider.setVisibility(View.VISIBLE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView =
                                (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the new text has been laid
                                // out.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionDivider != null) {
                            descriptionDivider.setVisibility(View.GONE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case 3: {
                // The item comes from pendingTrackItem, which onCreate restores after recreation,
                // so a fetch interrupted by a configuration change starts again here.
                final AudioItem item = pendingTrackItem;
                if (item != null) {
                    if (item.type.isLive()) {
                        String trackUrl = item.url;
                        // A live stream whose URI equals lastBadHtml is not fetched again and goes
                        // straight to the dialog with DownloadResult.empty(). A successful fetch
                        // clears lastBadHtml; a page the task can't have or read (an empty
                        // result) is a known bad 7.html.
                        if (hasNewHtml(trackUrl)) {
                            // Kept in pendingTrackItem while the fetch runs, so
                            // onSaveInstanceState can save it.
                            pendingTrackItem = item;
                            HtmlFetchTask shoutcastTask = new HtmlFetchTask(new TrackInfoTask.Listener() {
                                @Override
                                public final void onTrackInfo(DownloadResult downloadResult) {
                                    if (downloadResult == DownloadResult.empty()) {
                                        lastBadHtml = trackUrl;
                                        showTrackInfoDialog(item, null);
                                    } else {
                                        lastBadHtml = null;
                                        showTrackInfoDialog(item, downloadResult);
                                    }
                                }
                            });
                            trackInfoTask = shoutcastTask;
                            shoutcastTask.execute(new String[]{ trackUrl });
                        } else {
                            showTrackInfoDialog(item, DownloadResult.empty());
                        }
                    } else {
                        pendingTrackItem = item;
                        final TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            @Override
                            public final void onTrackInfo(DownloadResult downloadResult) {
                                showTrackInfoDialog(item, downloadResult);
                            }
                        };
                        // For non-live items, packaged assets are read through a file descriptor
                        // and anything else by URL. Both tasks report to listener, which passes
                        // the result to showTrackInfoDialog.
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            trackInfoTask = assetTask;
                            try {
                                String uri = item.url;
                                String folder = (playlist != null) ? playlist.folder : null;
                                String path = uri;
                                // The asset path is the playlist folder joined to the item URL:
                                // folder "audio" and url "a.mp3" give "audio/a.mp3". With no
                                // folder, the URL is used alone.
                                if (folder != null && !"".equals(folder)) {
                                    path = folder + "/" + path;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(path);
                                assetTask.execute(new AssetFileDescriptor[]{ afd });
                            } catch (IOException ioEx) {
                                ioEx.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(3);
                                            trackInfoTitle = item.title;
                                            trackInfoShoutcast = "";
                                            trackInfoArtist = "";
                                            trackInfoYear = "";
                                            trackInfoAlbum = "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamInfoTask streamTask = new StreamInfoTask(listener);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{ item.url });
                        }
                    }
                } else if (handler != null) {
                    // With no pending item the progress dialog is removed, posted so the removal
                    // happens after this callback returns.
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                        }
                    });
                }
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                int resId =
                        (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                                ? R.id.shuffle_mode_off
                                : R.id.shuffle_mode_on;
                MenuItem modeItem =
                        subMenu.findItem(resId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repMode = getRepeatMode();
                int resId = R.id.repeat_mode_off;
                switch (repMode) {
                    case ONE_TRACK: {
                        resId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        resId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                MenuItem modeItem =
                        subMenu.findItem(resId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (pendingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo",
                    pendingTrackItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView =
                    trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY",
                        trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast",
                trackInfoShoutcast);
        bundle.putString("TrackInfoDescription",
                trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady",
                progressActive);
        bundle.putBoolean("NeedRefreshAction", refreshNeeded);
        bundle.putBoolean("PlaylistIsExpandable",
                playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio75319_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        stopTitleBlink();
        // The cached title view and seek bar are dropped; setTrackTitle and refreshPlaybackUi look
        // them up again.
        titleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context,
                                       Intent intent) {
            String intentAction = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.quavafen.zainuddin.mz.broadcast.STATE_CHANGED".equals(intentAction)) {
                String stateStr =
                        intent.getStringExtra("com.quavafen.zainuddin.mz.extra.STATE");
                intent.getIntExtra("com.quavafen.zainuddin.mz.extra.PLAYER_TYPE", 0);
                // The state extra must be a PlaybackState name; a null or unknown value makes
                // valueOf throw.
                switch (AudioService.PlaybackState.valueOf(stateStr)) {
                    // Preparing shows the new title with the pause button and resets the position.
                    // Stopped resets the position and clears the title unless it already reads
                    // no_track. Playing redraws the whole playback area, and Paused shows play and
                    // starts the blink.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // Every state change also redraws the rows.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.quavafen.zainuddin.mz.broadcast.POSITION_CHANGED".equals(intentAction)) {
                if (seekBar != null) {
                    int position =
                            intent.getIntExtra("com.quavafen.zainuddin.mz.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                return;
            }
            if ("com.quavafen.zainuddin.mz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
                String nowPlaying =
                        intent.getStringExtra("com.quavafen.zainuddin.mz.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. While the service is stopped and the title is not
                // no_track, the new text is replaced by an empty title.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                    nowPlaying = "";
                }
                setTrackTitle(nowPlaying);
                return;
            }
            // TRACK_CHANGED is received but changes nothing here; ERROR puts its message in the
            // title.
            if (!"com.quavafen.zainuddin.mz.broadcast.TRACK_CHANGED".equals(intentAction)
                    && "com.quavafen.zainuddin.mz.broadcast.ERROR".equals(intentAction)) {
                String errorMessage = intent.getStringExtra("com.quavafen.zainuddin.mz.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker, passing the fixed string "material".
        return parentReachability.isReachable(Audio75319.this, "material");
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if ("com.quavafen.zainuddin.mz.Audio75319.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(
                    intentAction)) {
                // Computed before playlist is replaced, so it compares the service's list with the
                // list shown until now; a service without a playlist also counts as current.
                boolean isCurrentPlaylist =
                        audioService != null &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist()
                                                .isSamePlaylist(playlist));
                Playlist.RepeatMode repMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist newPlaylist =
                        Audio75319_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Saved right after loading, so the file holds the list with the reapplied
                    // modes.
                    savePlaylist();
                    // If the service was on the old list, it is moved to the new object as well.
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null &&
                            isPlayingCurrentPlaylist() &&
                            audioService.getPlaybackState() ==
                                    AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.quavafen.zainuddin.mz.Audio75319.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(
                    intentAction)) {
                expandPlaylist();
            } else if ("com.quavafen.zainuddin.mz.Audio75319.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(
                    intentAction)) {
                boolean isCurrentPlaylist =
                        audioService != null &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist()
                                                .isSamePlaylist(playlist));
                Playlist.RepeatMode repMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist newPlaylist =
                        Audio75319_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }
                hideRefreshProgress();
            } else if (!"com.quavafen.zainuddin.mz.Audio75319.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(
                    intentAction)
                    && "com.quavafen.zainuddin.mz.Audio75319.PlaylistManager.broadcast.ERROR".equals(
                    intentAction)) {
                String statusValue =
                        intent.getStringExtra("com.quavafen.zainuddin.mz.PlaylistManager.extra.STATUS");
                if (statusValue != null) {
                    // STATUS must name a PlaylistStatus constant, or valueOf throws.
                    switch (PlaylistStatus.valueOf(
                            statusValue)) {
                        case ERROR_EXPANDING: {
                            hideRefreshProgress();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context,
                                       Intent intent) {
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getDefaultPlayMode(
                this);
        if (!serviceBound &&
                !serviceBinding) {
            serviceBinding = true;
            Intent startIntent =
                    new Intent(
                            "com.quavafen.zainuddin.mz.audio.action.START", null,
                            this, AudioService.class);
            startIntent.putExtra("com.quavafen.zainuddin.mz.extra.PLAYER_TYPE", 0);
            bindService(startIntent, serviceConnection,
                    Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter(
                            "com.quavafen.zainuddin.mz.broadcast.STATE_CHANGED");
            intentFilter.addAction(
                    "com.quavafen.zainuddin.mz.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction(
                    "com.quavafen.zainuddin.mz.broadcast.POSITION_CHANGED");
            intentFilter.addAction(
                    "com.quavafen.zainuddin.mz.broadcast.TRACK_CHANGED");
            intentFilter.addAction(
                    "com.quavafen.zainuddin.mz.broadcast.ERROR");
            intentFilter.addCategory(
                    "android.intent.category.DEFAULT");
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver,
                        intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter(
                            "com.quavafen.zainuddin.mz.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction(
                    "com.quavafen.zainuddin.mz.SetRingtoneService.ERROR");
            intentFilter.addCategory(
                    "android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver,
                        intentFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter(
                            "com.quavafen.zainuddin.mz.Audio75319.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction(
                    "com.quavafen.zainuddin.mz.Audio75319.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction(
                    "com.quavafen.zainuddin.mz.Audio75319.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction(
                    "com.quavafen.zainuddin.mz.Audio75319.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction(
                    "com.quavafen.zainuddin.mz.Audio75319.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(
                    "android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(
                        playlistReceiver, intentFilter);
            }
        }
        // The service connection is asynchronous, so this first draw uses whatever audioService
        // holds, which is null on a first start; onServiceConnected draws again.
        refreshPlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus status = Audio75319_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected Dialog onCreateDialog(int i) {
        Dialog dialog = null;
        switch (i) {
            case 3: {
                ProgressDialog dlg = new ProgressDialog(this);
                dlg.setMessage(getString(R.string.getting_track_info));
                dlg.setIndeterminate(true);
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // With no task running, cancelling only dismisses the dialog.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = dlg;
                break;
            }
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(DialogInterface dialogInterface, int i) {
                                        // Closing the dialog with OK and cancelling it both clear
                                        // showingTrackInfo, so the dialog is not restored after
                                        // recreation.
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            default: {
                dialog = super.onCreateDialog(i);
                break;
            }
        }
        return dialog;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position is saved on every pause, so it survives stop and recreation.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio75319_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onToolbarSwatchReady(int color, int iconColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout linLayout =
                    (LinearLayout) findViewById(R.id.music_controls);
            if (linLayout != null) {
                linLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(iconColor);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The broadcast manager is obtained first because onStart and onStop use it for every
        // receiver.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        long maxAge;
        setToolbarTitle(R.string.Audio75319_activity_title);
        ViewStub viewStub =
                (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated layout keeps its own id instead of taking the
            // stub's.
            viewStub.setInflatedId(-1);
            View inflatedView = viewStub.inflate();
            if (inflatedView == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton =
                    (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton =
                    (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton imageButton =
                (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton =
                (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton =
                (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton =
                (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        // The RecyclerView and its layout manager must exist before refreshList,
        // restoreListPosition or the service callbacks run.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appThemeColor == -1) {
            appThemeColor = SessionCounter.getSessionIndex(this);
        }
        boolean hasCachedTrackInfo = false;
        // Restores the state written by onSaveInstanceState. hasCachedTrackInfo becomes true when
        // the info dialog was showing or a fetch was pending.
        if (savedInstanceState != null) {
            showingTrackInfo =
                    savedInstanceState.getBoolean(
                            "ShowingTrackInfo");
            hasCachedTrackInfo = showingTrackInfo;
            lastBadHtml =
                    savedInstanceState.getString(
                            "LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(
                    "GettingTrackInfo");
            if (pendingTrackItem != null) {
                hasCachedTrackInfo = true;
            }
            trackInfoTitle =
                    savedInstanceState.getString(
                            "TrackInfoTitle");
            trackInfoAlbum =
                    savedInstanceState.getString(
                            "TrackInfoAlbum");
            trackInfoArtist =
                    savedInstanceState.getString(
                            "TrackInfoArtist");
            trackInfoYear =
                    savedInstanceState.getString(
                            "TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString(
                    "TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString(
                    "TrackInfoDescription");
            trackInfoScrollY =
                    savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressActive = savedInstanceState.getBoolean(
                    "StartProgressWhenActionReady");
            refreshNeeded =
                    savedInstanceState.getBoolean(
                            "NeedRefreshAction");
            playlistExpandable =
                    savedInstanceState.getBoolean(
                            "PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // A track requested by the launching intent; refreshList or onServiceConnected plays
            // it.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        startPlaybackPending = false;
        // When the manager is not already loading or expanding, the list is fetched now. Otherwise
        // the manager's result arrives as a broadcast once onStart registers the receiver.
        if (!Audio75319_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio75319_track_types, R.array.Audio75319_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // The max age is one day, 86400000 ms, in the usual case, and 0 when track info is
                // being restored.
                maxAge = (!showingTrackInfo && !hasCachedTrackInfo) ? 86400000L : 0L;
                loadPlaylist(maxAge);
            } else {
                // A non-expandable playlist is built directly from the four resource arrays with
                // the saved modes and bound at once, with no manager service involved.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.id = "Audio75319/playlist_0";
                playlistExpander = playlistExpander.fromResources(this,
                        R.array.Audio75319_track_files,
                        R.array.Audio75319_track_titles,
                        R.array.Audio75319_track_descriptions,
                        R.array.Audio75319_track_types);
                playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                playlistExpander.shuffleMode = getShuffleMode();
                playlistExpander.repeatMode = getRepeatMode();
                playlistExpander.ownerName = getClass().getName();
                playlist = playlistExpander.build();
                refreshList();
            }
        } else {
            // While the manager is busy, a fresh start recomputes the expandable flag, and after
            // recreation the restored values are kept. The spinner is shown if an expansion is
            // running.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio75319_track_types, R.array.Audio75319_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Audio75319_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        setVolumeControlStream(3);
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadContentAd(this, contentAdLayout);
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // Sets the initial tints from the toolbar theme; onToolbarSwatchReady may repaint them
        // later.
        applyThemeColors(-1);
    }
}
