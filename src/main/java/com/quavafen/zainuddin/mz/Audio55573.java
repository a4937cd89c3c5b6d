/*
 * An audio player screen that lists a fixed playlist in a RecyclerView, drives a bound
 * AudioService for playback, and talks to AudioCacheService for per-track downloads and cache
 * flags. The playlist is built straight from resource arrays or, when it is expandable, comes from
 * Audio55573_PlaylistManager. That manager loads a saved JSON file or expands the arrays, hands
 * the result over through its static loaded-playlist slot and reports by local broadcast to
 * PlaylistManagerReceiver. Playback state comes back through AudioServiceReceiver broadcasts and a
 * once-a-second polling Runnable that update the seek bar, time labels, title, play/pause buttons
 * and a blink while paused. Most UI updates are gated by isServicePlaylistCurrent, which compares
 * currentPlaylist with the service's playlist. onStart binds the service and registers receivers,
 * and onStop saves the playlist, unbinds and unregisters them.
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

import com.quavafen.zainuddin.mz.AudioService.PlaybackState;
import com.quavafen.zainuddin.mz.CacheItem.CacheState;
import com.quavafen.zainuddin.mz.Playlist.ExpandMode;
import com.quavafen.zainuddin.mz.Playlist.PlaylistExpander;
import com.quavafen.zainuddin.mz.Playlist.RepeatMode;
import com.quavafen.zainuddin.mz.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Implements the view click listener and the PlaylistAdapter callbacks, so the adapter and the
 * transport buttons report taps and context-menu creation straight back to this activity.
 */
public class Audio55573 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.TrackMenuListener, PlaylistAdapter.ProgressListener, PlaylistAdapter.AdLoadListener {
    /**
     * Bundle keys for instance state: onSaveInstanceState writes each of these and onCreate reads
     * it back, so a key renamed on only one side silently loses that value when the activity is
     * recreated.
     */
    private static final String LAST_BAD_HTML_KEY = "LastBad7Html";
    private static final String SHOWING_INFO_KEY = "ShowingTrackInfo";
    private static final String INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String GETTING_INFO_KEY = "GettingTrackInfo";
    private static final String START_PROGRESS_KEY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    /**
     * LIST_POS_KEY, PLAYER_STATE_KEY and CURRENT_TRACK_KEY go into the activity's own
     * getPreferences file through saveListPosition, while the two mode keys below go into the file
     * named by SHARED_PREFS_NAME through getPrefs.
     */
    private static final String LIST_POS_KEY = "listIndex";
    /**
     * The mode keys hold an enum name() and are parsed back with valueOf, so renaming a
     * ShuffleMode or RepeatMode constant makes an old stored value throw IllegalArgumentException
     * when read.
     */
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    private static final String PLAYLIST_EXPANDABLE_KEY = "PlaylistIsExpandable";
    private static final String STATUS_TEXT_KEY = "StatusText";
    private static final String PLAYER_STATE_KEY = "playerState";
    private static final String CURRENT_TRACK_KEY = "currentTrack";
    /**
     * Any code that opens preferences under this same name reads and writes the same shuffle and
     * repeat settings.
     */
    private static final String SHARED_PREFS_NAME = "com.quavafen.zainuddin.mz.AudioActivity";
    /**
     * Saved playlist file name, sent to the playlist manager on load, expand and save, and to
     * createLoadIntent for the download-and-play path.
     */
    private static final String SAVED_PLAYLIST_NAME = "Audio55573_playlist.json";
    /**
     * cacheConnection selects this cache file first and then merges the legacy file into it, so
     * older cached entries carry over.
     */
    private static final String AUDIO_CACHE_FILE_NAME = "audio_cache.dat";
    private static final String AUDIO_CACHE_FILE_NAME_LEGACY = "Audio55573_cache.dat";
    /**
     * 86400000 ms is 24 hours; loadPlaylist passes this as the maximum age on normal loads, and
     * onCreate passes 0 instead while a track-info dialog is showing or its info is loading.
     */
    private static final long PLAYLIST_MAX_AGE_MILLISECS = 86400000L;
    /**
     * Dialog ids for the showDialog, onCreateDialog and onPrepareDialog trio; the progress
     * dialog's prepare step is what starts the info download.
     */
    private static final int TRACK_INFO_DIALOG_ID = 2;
    private static final int INFO_PROGRESS_DIALOG_ID = 3;
    /**
     * These three values serve both as the operation code kept in pendingOp and as the request
     * code for requestPermissions, so onRequestPermissionsResult can map a grant straight back to
     * a sound type.
     */
    private static final int SET_AS_RINGTONE_PERMISSIONS_REQUEST = 1;
    private static final int SET_AS_NOTIFICATION_SOUND_PERMISSIONS_REQUEST = 2;
    private static final int SET_AS_ALARM_SOUND_PERMISSIONS_REQUEST = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult uses it to resume the
     * pending tone operation.
     */
    private static final int CHANGE_WRITE_SETTINGS_ACTIVITY_REQUEST = 50;
    /**
     * Context-menu group ids: onCreateTrackMenu adds each entry under one of these groups with the
     * track index as the item id, and onContextItemSelected dispatches on the group and reads the
     * index back from getItemId.
     */
    private static final int RINGTONE_CONTEXT_MENU_GROUP = 1;
    private static final int NOTIFICATION_CONTEXT_MENU_GROUP = 2;
    private static final int ALARM_CONTEXT_MENU_GROUP = 3;
    private static final int SHARE_CONTEXT_MENU_GROUP = 4;
    private static final int TRACK_INFO_CONTEXT_MENU_GROUP = 6;
    /**
     * Written to audioService.playerType wherever this activity hands over a playlist.
     */
    private static final int ADD_TO_QUEUE = 0;
    /**
     * Sentinel for autoPlayTrack meaning no startup track was requested; any value of 0 or more is
     * a track index to play once the list and the service are both ready.
     */
    private static final int NO_STARTUP_AUTOPLAY = -1;
    private static boolean firstLaunch = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Prefix for the ringtone service's extras and result actions; setAsSound builds its extra
     * keys from it and onStart filters the two result actions.
     */
    private static final String RINGTONE_SERVICE_NAME = "com.quavafen.zainuddin.mz.SetRingtoneService";
    private static final String RINGTONE_SET_RESULT_ACTION = RINGTONE_SERVICE_NAME + ".RINGTONE_SET";
    private static final String RINGTONE_ERROR_ACTION = RINGTONE_SERVICE_NAME + ".ERROR";
    /**
     * All playlist-manager broadcasts share this prefix; onStart registers PlaylistManagerReceiver
     * for exactly these five actions.
     */
    private static final String PLAYLIST_MANAGER_NAME = "com.quavafen.zainuddin.mz.Audio55573.PlaylistManager";
    private static final String PLAYLIST_MANAGER_BROADCAST_PREFIX = PLAYLIST_MANAGER_NAME + ".broadcast.";
    private static final String PLAYLIST_LOADED_ACTION = PLAYLIST_MANAGER_BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String PLAYLIST_SAVED_ACTION = PLAYLIST_MANAGER_BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String PLAYLIST_NOT_LOADED_ACTION = PLAYLIST_MANAGER_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED_ACTION = PLAYLIST_MANAGER_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String PLAYLIST_ERROR_ACTION = PLAYLIST_MANAGER_BROADCAST_PREFIX + "ERROR";
    private int toolbarColor;
    private String statusText;
    /**
     * Set in onServiceConnected from the binder and cleared in onDestroy; it stays null until
     * binding completes, so each use checks it first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Set by cacheConnection; while it is null the context-menu handlers fall back to starting
     * AudioCacheService with an intent.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcast;
    /**
     * Cancelled and dropped in onStop so a running sync stops touching cache state once the
     * activity is no longer visible.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Layout inflated by onCreateDialog for the track-info dialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Track-info dialog contents and scroll offset; all of them are saved in the Bundle so a
     * dialog open at recreation can be refilled.
     */
    int infoScrollY;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Item whose info is being fetched; a non-null value saved in the Bundle tells onCreate that a
     * fetch was under way.
     */
    AudioItem pendingItem;
    TrackInfoTask infoTask;
    /**
     * URL of the last live item whose HTML fetch gave no result; isNewHtml skips fetching it
     * again. It is volatile so a write is visible to other threads without locking.
     */
    volatile String lastBadHtml;
    private boolean playlistExpandable;
    private boolean pendingAutoPlay;
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item, kept so the progress spinner can be put on it; it is null before the
     * options menu exists or when refresh is not offered.
     */
    private MenuItem refreshItem;
    /**
     * Records that a spinner was requested before the menu existed, so onCreateOptionsMenu can
     * start it; saved in the Bundle.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh menu item is offered at all; set when the playlist is expandable.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    /**
     * The list this screen shows; it may be the very instance the service plays after
     * onServiceConnected or syncServicePlaylist reconcile them.
     */
    private Playlist currentPlaylist;
    private CacheListener cacheListener;
    /**
     * Cached views, looked up lazily; onStop and playTrack reset some of them to null so the next
     * update looks them up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 until onCreate fetches it once from SessionCounter; used for the share fallback label.
     */
    int sessionIndex = -1;
    /**
     * Pending tone operation and track index, -1 when none; they must outlive the permission
     * dialogs and the settings screen, whose results arrive in later callbacks.
     */
    private int pendingOp = -1;
    private int pendingIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the previous one rather
     * than creating another toast.
     */
    private Toast toast = null;
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBinding is set before bindService so onStart does not bind twice while a connection
     * is still on its way, and onStop unbinds in either state.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Toggled on every blink tick to alternate the current-time label between visible and
     * invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so posted Runnables run on the looper of the thread that built
     * it; showTrackInfo and onPrepareDialog post dialog work through it.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Read from the "AutoPlayTrack" intent extra in onCreate and consumed by whichever of
     * refreshList or onServiceConnected first sees both the list and the service.
     */
    private int autoPlayTrack = NO_STARTUP_AUTOPLAY;

    /**
     * The connection handler runs in this order. It stores the service and refreshes the controls.
     * It starts blinking if paused on this list. It reconciles the two playlists and then performs
     * any pending autoplay. Autoplay must come after the reconcile step so playTrack hands the
     * service the list the adapter shows.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The service comes from the binder's serviceRef; the null checks below cover
            // serviceRef.get() yielding null.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            // Make sure the progress slider and time display are initialized.
            updateControls();
            if (audioService != null) {
                // A paused service on our list starts the blink, as the Paused broadcast does.
                if (isServicePlaylistCurrent() && audioService.getPlaybackState() == PlaybackState.Paused && blinker != null) {
                    blinker.start();
                }
            }
            // Hand the playlist to the service, or take over the service's playlist if it is the same one.
            if (currentPlaylist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                // A service with no list, or an empty one, adopts this screen's list without
                // starting playback.
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.playerType = ADD_TO_QUEUE;
                    audioService.setAutoPlay(false);
                }
                else {
                    // The same list already in the service: this screen switches to the service's
                    // instance so its current index and playback state show in the adapter. A
                    // different list leaves both untouched and the service keeps playing its own.
                    if (currentPlaylist.isSamePlaylist(serviceList)) {
                        currentPlaylist = serviceList;
                        audioService.playerType = ADD_TO_QUEUE;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }
                // Example: started with AutoPlayTrack 3 while the service is paused on another
                // list, so track 3 plays; paused on this list, nothing plays and the paused track
                // is kept.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !isServicePlaylistCurrent())) {
                        playTrack(autoPlayTrack);
                    }
                    // Cleared after one attempt whether or not it played, so a later rebind from
                    // onStart cannot replay the startup track.
                    autoPlayTrack = NO_STARTUP_AUTOPLAY;
                    pendingAutoPlay = false;
                }
                else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
            // Both indicators read the stored preference first, so they show the saved modes even
            // if the service's list has others.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag is cleared; audioService still refers to the old instance until
            // onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            // The current cache file must be selected before the legacy file is merged into it.
            audioCacheService.selectFile(AUDIO_CACHE_FILE_NAME);
            audioCacheService.mergeCache(AUDIO_CACHE_FILE_NAME_LEGACY);
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // The cache listener is tied to this connection and is dropped with it.
            cacheListener = null;
        }
    };

    /**
     * Each tick flips the label: the first run makes it visible and sets blinkVisible false, the
     * next makes it invisible, and so on. stopBlink forces it visible again.
     */
    private BlinkHandler blinker = new BlinkHandler(new Runnable() {
        // Toggle the visibility of the current time display.
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service position once a second; it reposts itself only while the service is
     * playing, so the loop ends on its own after a pause or stop.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            int pos;
            if (audioService != null) {
                if (seekBar != null) {
                    pos = audioService.getPosition();
                    // -1 means the service has no position; the label then reads 0:00.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    }
                    else {
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds share text from the item fields. Example: title "Talk", artist "Ann", no album, year
     * "1999", url "u" gives "Talk (Ann, 1999) u". With an empty title only the URL is used. The
     * result is wrapped in R.string.listening_to, and an empty description stays empty.
     */
    private String describeTrack(AudioItem audioItem) {
        String description = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                description = title;
                // Example: title "Talk", album "B", year "2000", no artist gives "Talk (B, 2000)";
                // with only a year it gives "Talk (2000)".
                if (hasArtist || hasAlbum || hasYear) {
                    description += " (";
                    if (hasArtist) {
                        description += artist;
                        if (hasAlbum) {
                            description += ", " + album;
                        }
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasAlbum) {
                        description += album;
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasYear) {
                        description += year;
                    }
                    description += ")";
                }
                // The URL is appended only when hasUrl() agrees, separated by a space.
                if (audioItem.hasUrl()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += audioItem.url;
                }
            } else {
                String url = audioItem.url;
                if (url != null && url.length() > 0) {
                    description = audioItem.url;
                }
            }
        }
        // An empty result is returned as "" rather than wrapped, so callers can fall back to the
        // session label.
        return description.length() > 0 ? getString(R.string.listening_to, description) : "";
    }

    /**
     * Stores the operation and index first because the rationale dialog and the permission request
     * both finish in later callbacks that read them back. With storage permission already granted
     * the sound is set at once and the pending pair is cleared.
     */
    private void setAsTone(int operation, int trackIndex) {
        pendingOp = operation;
        pendingIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            switch (operation) {
                case SET_AS_RINGTONE_PERMISSIONS_REQUEST:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case SET_AS_NOTIFICATION_SOUND_PERMISSIONS_REQUEST:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case SET_AS_ALARM_SOUND_PERMISSIONS_REQUEST:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Cleared after the synchronous run so a later onActivityResult or permission result
            // cannot repeat it.
            pendingOp = -1;
            pendingIndex = -1;
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // After an earlier denial a confirm dialog explains the need first; only its positive
            // button requests the permission, with pendingOp as the request code.
            showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Audio55573.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingOp);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingOp = -1;
                            pendingIndex = -1;
                            break;
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    pendingOp = -1;
                    pendingIndex = -1;
                }
            });
        } else {
            // First request: the operation code doubles as the request code, and
            // onRequestPermissionsResult reads pendingIndex to know which track.
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    operation);
        }
    }

    /**
     * Asks the playlist manager to load the saved file; the outcome comes back as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter makes
     * PlaylistManagerReceiver expand the list instead.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent(PLAYLIST_MANAGER_NAME + ".action.LOAD", null, this,
                Audio55573_PlaylistManager.class);
        intent.putExtra("com.quavafen.zainuddin.mz.PlaylistManager.extra.FILENAME", SAVED_PLAYLIST_NAME);
        intent.putExtra("com.quavafen.zainuddin.mz.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Receives an HTML fetch result for the live item captured at creation, so the result is
     * matched to that item even if pendingItem has changed since.
     */
    private class HtmlTaskListener implements TrackInfoTask.Listener
    {
        private AudioItem item;

        public HtmlTaskListener(AudioItem pendingItem) {
            this.item = pendingItem;
        }

        @Override
        public void onTrackInfo(final DownloadResult result) {
            // A null result or the DownloadResult.empty() result marks this URL bad, so isNewHtml
            // skips fetching it next time and shows empty info directly.
            if (result == null || result == DownloadResult.empty()) {
                lastBadHtml = item.url;
            }
            showTrackInfo(item, result);
        }
    }

    /**
     * A null URL counts as not new, which sends the caller down the empty-info path.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Same role for asset and stream info tasks, without recording failed URLs.
     */
    private class StreamInfoTaskListener implements TrackInfoTask.Listener {
        private AudioItem item;

        public StreamInfoTaskListener(AudioItem pendingItem) {
            this.item = pendingItem;
        }

        @Override
        public void onTrackInfo(final DownloadResult result) {
            showTrackInfo(item, result);
        }
    }

    /**
     * Clears the task state at once, then posts the dialog work to the handler so the progress
     * dialog is removed and the info dialog shown on the handler's thread.
     */
    private void showTrackInfo(final AudioItem item, final DownloadResult result) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(INFO_PROGRESS_DIALOG_ID);
                    String shoutcast = "";
                    if (result != null && result != DownloadResult.empty()) {
                        String sep  = System.getProperty("line.separator");
                        if (result.getSongTitle().length() > 0) {
                            // Example: item title "Radio" and song title "Song" give "Radio", two
                            // line separators, then "Song".
                            trackTitle = item.title + sep + sep + result.getSongTitle();
                        }
                        else {
                            trackTitle = item.title;
                        }
                        // A status other than 0 counts as online. Each stream statistic goes
                        // on its own line.
                        shoutcast = getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + sep;
                        shoutcast += getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + sep;
                        shoutcast += getString(R.string.metadata_peak_listeners, result.peakListeners) + sep;
                        shoutcast += getString(R.string.metadata_max_listeners, result.maxListeners) + sep;
                        shoutcast += getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    else {
                        trackTitle = item.title;
                    }
                    trackShoutcast = shoutcast;
                    // This path never fills artist, album or year; clearing them makes
                    // onPrepareDialog hide those sections rather than show stale values.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    // A new info dialog starts scrolled to the top; only a recreated one restores
                    // the saved offset.
                    infoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);
                }
            });
        }
    }

    /**
     * SHUFFLE only tints the icon active; SEQUENTIAL resets the plain shuffle icon and tints it
     * inactive; any other mode does the same and returns before the shared tint step.
     */
    private void updateShuffleIndicator(ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int color = inactiveColor;
            switch (mode) {
                case SHUFFLE:
                    color = activeColor;
                    break;
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to both this screen's list and the service's list. The service's list is
     * shuffled only if it holds different tracks, so a list with the same tracks, possibly the
     * very instance adopted from the service, is not shuffled twice.
     */
    private void setShuffleMode(ShuffleMode mode, String toastText) {
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                currentPlaylist.shuffle();
            }
        }
        Playlist loadedPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (loadedPlaylist != null) {
            loadedPlaylist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE && (currentPlaylist == null || !loadedPlaylist.hasSameTracks(currentPlaylist))) {
                loadedPlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        // Saved with commit, which writes synchronously; getShuffleMode reads this preference
        // before any list field, so the stored value decides from then on.
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor prefs = settings.edit();
            if (prefs != null) {
                prefs.putString(PLAYLIST_MODE_KEY, mode.name());
                prefs.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one icon; OFF and ALL_TRACKS use the plain repeat icon.
     * ONE_TRACK and ALL_TRACKS end with the active tint, OFF with the inactive one.
     */
    private void updateRepeatIndicator(RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int color = inactiveColor;
            switch (mode) {
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service gets the mode through its setter and this screen's list gets its field set
     * directly; the preference is stored as well, so getRepeatMode returns it.
     */
    private void setRepeatMode(RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor prefs = settings.edit();
            if (prefs != null) {
                prefs.putString(REPEAT_MODE_KEY, mode.name());
                prefs.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; back or
     * outside-touch cancels go to cancelListener, so callers clear pending state in both.
     */
    private void showConfirmDialog(String text, DialogInterface.OnClickListener confirmListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this).setMessage(text);
        dialogBuilder.setPositiveButton(R.string.yes, confirmListener).setNegativeButton(R.string.no, confirmListener);
        dialogBuilder.setOnCancelListener(cancelListener);
        dialogBuilder.create().show();
    }

    /**
     * False if either side is missing; most controls only act on the service when this is true.
     */
    private boolean isServicePlaylistCurrent() {
        return audioService != null && currentPlaylist != null && currentPlaylist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * The pause button shows only while playing this screen's list; otherwise the play button
     * shows, so exactly one of the two is visible when both exist.
     */
    private void setPlayPauseVisible(boolean playing) {
        boolean showPauseButton = playing && isServicePlaylistCurrent();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPauseButton) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Below API 23 this right is granted at install, so the check passes.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Stores the pending operation and offers the system write-settings screen for this package;
     * onActivityResult checks again and resumes through setAsTone.
     */
    private void requestWriteSettings(int operation, int trackIndex) {
        pendingOp = operation;
        pendingIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.quavafen.zainuddin.mz"));
                                startActivityForResult(intent, CHANGE_WRITE_SETTINGS_ACTIVITY_REQUEST);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingOp = -1;
                                pendingIndex = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingOp = -1;
                        pendingIndex = -1;
                    }
                });
    }

    /**
     * Moves the service's current track onto a fresh Playlist instance of the same list. If the
     * service holds a different list (isSamePlaylist is false), it returns before setPlaylist, so the
     * service keeps playing its own list. If the service has no playlist at all, the new one is
     * handed over as is.
     */
    private void syncServicePlaylist(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                // When the service's list equals currentPlaylist no index search is needed; only
                // the playback state is copied below.
                if (!serviceList.equals(currentPlaylist)) {
                    if (!serviceList.isSamePlaylist(playlist)) {
                        return;
                    }
                    // Find the track the service is on within the new playlist.
                    int index = serviceList.getCurrentIndex();
                    // The service's own index is trusted only if its item there is the service's
                    // current item. Example: index 2 holds A but the service reports B, so the new
                    // list is searched for B, then for B's URL, and -1 leaves the new list's index
                    // as is.
                    if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = playlist.indexOf(currentItem);
                            if (index == -1) {
                                index = playlist.indexOfUrl(currentItem.url);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // Copied so the adapter and saved state show what the service is really doing.
                playlist.playbackState = audioService.getPlaybackState();
            }
            // Reached for a matching list and for a service with no list at all.
            audioService.setPlaylist(playlist);
            audioService.playerType = ADD_TO_QUEUE;
        }
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * -1 means no swatch colour: the active colour then comes from the toolbar theme's primary
     * colour, or stays unchanged without such a theme. The inactive colour is the theme's
     * secondary colour given the active one, or equals the active one without a toolbar theme.
     */
    private void applyColors(int swatchColor) {
        if (swatchColor == -1) {
            int toolbarTheme = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, toolbarTheme));
            }
        }
        else {
            activeColor = swatchColor;
        }
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, toolbarTheme), activeColor);
        }
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(activeColor);
        }
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(activeColor);
        }
        ImageView rewindButton = (ImageView) findViewById(R.id.prev);
        if (rewindButton != null) {
            rewindButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView forwardButton = (ImageView) findViewById(R.id.next);
        if (forwardButton != null) {
            forwardButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Both indicators start with the inactive tint; updateShuffleIndicator and
        // updateRepeatIndicator switch them to active when a mode is on.
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(activeColor);
        }
    }

    /**
     * Static check of the external storage state; setAsSound refuses to proceed unless it is
     * mounted.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Each failed check shows its own toast: storage mounted, a playlist, a valid index, a
     * non-live item, and phone hardware for a ringtone. On passing, SetRingtoneService gets the
     * item, the playlist folder and the sound type.
     */
    private void setAsSound(final int trackIndex, final int type) {
        if (isExternalStorageMounted()) {
            if (currentPlaylist != null) {
                AudioItem item = currentPlaylist.isValidIndex(trackIndex) ? currentPlaylist.getItem(trackIndex) : null;
                if (item != null) {
                    if (!item.type.isLive()) {
                        // Example: on a device whose TelephonyManager reports PHONE_TYPE_NONE a
                        // notification or alarm sound still proceeds, but a ringtone shows the
                        // no-phone toast.
                        if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                            serviceIntent.putExtra(RINGTONE_SERVICE_NAME + ".AUDIO_ITEM", item);
                            serviceIntent.putExtra(RINGTONE_SERVICE_NAME + ".AUDIO_FOLDER", currentPlaylist.folder);
                            serviceIntent.putExtra(RINGTONE_SERVICE_NAME + ".RINGTONE_TYPE", type);
                            startService(serviceIntent);
                        }
                        else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast
                                .LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast
                    .LENGTH_LONG).show();
        }
    }

    /**
     * Throws IllegalArgumentException for any type other than the three RingtoneManager types used
     * here.
     */
    private String getSoundTypeName(int type) {
        int id = R.string.ringtone;
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }

    /**
     * Sets this screen's index first so the list handed to the service already points at the
     * track; it then sends the play action with TRACK_INDEX. Without an adapter item or a service
     * nothing happens; recyclerView must already exist.
     */
    private void playTrack(int trackIndex) {
        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(currentPlaylist);
                audioService.playerType = ADD_TO_QUEUE;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null,this, audioService.getClass());
                intent.putExtra("com.quavafen.zainuddin.mz.extra.TRACK_INDEX", trackIndex);
                startService(intent);
                // Look up the title view again on the next update.
                trackTitleView = null;
                // The same play intent is used to bind when no connection exists yet; otherwise
                // the controls refresh at once.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    updateControls();
                }
            }
        }
    }

    /**
     * statusText is kept even without a view, because it is saved in the Bundle and compared
     * against the no-track text elsewhere.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Puts an empty playlist built with the current modes into the manager's static slot, then
     * asks it to expand from the resource arrays and save the result. The spinner stays until an
     * EXPANDED or ERROR_EXPANDING broadcast hides it.
     */
    private void expandPlaylist() {
        Intent loadIntent = new Intent(PLAYLIST_MANAGER_NAME + ".action.EXPAND", null, getApplicationContext(),
                Audio55573_PlaylistManager.class);
        PlaylistExpander expander = new PlaylistExpander(this);
        expander.id = "Audio55573/playlist_13";
        expander.expandMode = ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerName = getClass().getName();
        // The static slot must be filled before startService, since the manager reads it when it
        // handles the intent.
        Audio55573_PlaylistManager.setLoadedPlaylist(expander.build());
        loadIntent.putExtra("com.quavafen.zainuddin.mz.PlaylistManager.extra.FILES_RES_ID", R.array.Audio55573_track_files);
        loadIntent.putExtra("com.quavafen.zainuddin.mz.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio55573_track_titles);
        loadIntent.putExtra("com.quavafen.zainuddin.mz.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio55573_track_descriptions);
        loadIntent.putExtra("com.quavafen.zainuddin.mz.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio55573_track_types);
        loadIntent.putExtra("com.quavafen.zainuddin.mz.PlaylistManager.extra.FILENAME", SAVED_PLAYLIST_NAME);
        loadIntent.putExtra("com.quavafen.zainuddin.mz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(loadIntent);
        showRefreshItem();
    }

    /**
     * Creates the adapter the first time and only swaps its playlist afterwards. Auto-play fires
     * only while the service is stopped, or paused on a different list. A service that is
     * playing, or paused on this list, is never interrupted.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_audio55573));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(currentPlaylist);
            }
        }
        // The saved scroll position is reapplied each time the list is set.
        restoreListPosition();
        // Autoplay is tried both here and in onServiceConnected; whichever first runs with both
        // the list and the service present consumes it.
        if (currentPlaylist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameAs = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameAs)) {
                    playTrack(autoPlayTrack);
                }
                // Consumed even when it did not play, so returning to the screen does not
                // interrupt a playing service later.
                autoPlayTrack = NO_STARTUP_AUTOPLAY;
            }
            else if (pendingAutoPlay) {
                boolean sameAs = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameAs)) {
                    playTrack(0);
                }
            }
            else {
                return;
            }
            pendingAutoPlay = false;
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * readRepeatPref returns null only when getPrefs gives null; otherwise a missing key yields
     * OFF, so the list and service fallbacks are used only in that case.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode repeatMode = readRepeatPref();
        if (repeatMode == null) {
            if (currentPlaylist != null) {
                repeatMode = currentPlaylist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same rule as getRepeatMode: a missing key yields SEQUENTIAL, so the fallbacks apply only
     * without preferences.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode shuffleMode = readShufflePref();
        if (shuffleMode == null) {
            if (currentPlaylist != null) {
                shuffleMode = currentPlaylist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return  shuffleMode;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored name matches no RepeatMode constant.
     */
    private RepeatMode readRepeatPref() {
        RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String value = prefs.getString(REPEAT_MODE_KEY, RepeatMode.OFF.name());
            repeatMode = RepeatMode.valueOf(value);
        }
        return repeatMode;
    }

    /**
     * Same parsing rule for ShuffleMode names.
     */
    private ShuffleMode readShufflePref() {
        ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String value = prefs.getString(PLAYLIST_MODE_KEY, ShuffleMode.SEQUENTIAL.name());
            shuffleMode = ShuffleMode.valueOf(value);
        }
        return shuffleMode;
    }

    /**
     * Uses the activity's own preferences file, not getPrefs; a missing key scrolls to position 0.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt(LIST_POS_KEY, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Saves the first fully visible row; RecyclerView.NO_POSITION, as when no row is fully
     * visible, is stored as 0. The playlist's playback state name and current index are saved
     * alongside.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_POS_KEY, index);
                    if (currentPlaylist != null) {
                        editor.putString(PLAYER_STATE_KEY, currentPlaylist.playbackState.name());
                        editor.putInt(CURRENT_TRACK_KEY, currentPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Only a TelephonyManager reporting PHONE_TYPE_NONE counts as no telephony; a null manager
     * counts as having it.
     */
    private boolean hasTelephony() {
        boolean telephony = true;
        TelephonyManager tel = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (tel != null && tel.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            telephony = false;
        }
        return telephony;
    }

    /**
     * If the menu does not exist yet the request is remembered, and onCreateOptionsMenu calls this
     * again once refreshItem is set.
     */
    private void showRefreshItem() {
        startProgressWhenReady = refreshItem == null;
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
        }
    }

    /**
     * Also clears the remembered request so a later menu creation does not restart the spinner.
     */
    private void hideRefreshItem() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Hands currentPlaylist to the manager through its static slot before starting the SAVE
     * action, since the manager reads the list from there.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent(PLAYLIST_MANAGER_NAME + ".action.SAVE", null, this,
                Audio55573_PlaylistManager.class);
        intent.putExtra("com.quavafen.zainuddin.mz.PlaylistManager.extra.FILENAME", SAVED_PLAYLIST_NAME);
        Audio55573_PlaylistManager.setLoadedPlaylist(currentPlaylist);
        startService(intent);
    }

    /**
     * Looks up the seek bar on every call. Controls are live only while the service plays this
     * screen's list; otherwise everything resets to the no-track state and the adapter redraws.
     */
    private void updateControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isServicePlaylistCurrent()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    int position;
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when no view is cached, no status is set, or the
                    // status is the no-track text, so an error message or the current title is not
                    // overwritten; playTrack clears the view to force it.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    position = audioService.getPosition();
                    if (position != -1) {
                        // Update the time and seekbar position from the service.
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        // No position available: reset the slider and the time display.
                        position = 0;
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    position = audioService.getDuration();
                    if (position != -1) {
                        // Update the total time display from the service.
                        setTotalTime(TimeFormatter.format(position));
                    }
                    else {
                        setTotalTime("0:00");
                    }
                    // Starts the once-a-second progress polling, which stops itself when playback
                    // stops.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else {
                    // Leave the time display where it is but reset the slider position.
                    seekBar.setProgress(0);
                }
                // Track the slider adjustments, updating the time displays. If not on track, just ignore it.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek; programmatic setProgress calls report fromUser
                        // false and are ignored. A drag while another list plays moves only the
                        // label.
                        if (fromUser && audioService != null) {
                            if (isServicePlaylistCurrent()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                });
                setPlayPauseVisible(audioService.isPlaying());
            }
            else {
                // Disable the slider and set it to 0, and show 0:00 for both times and "No track" as the title.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayPauseVisible(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Needs currentTimeView to have been looked up already. Stopping can leave the label hidden,
     * so it is made visible again.
     */
    private void stopBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onTrackClick(int trackIndex) {
        // Negative indices are ignored.
        if (trackIndex < 0) {
            return;
        }
        playTrack(trackIndex);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int trackIndex) {
        // An invalid index leaves the menu empty. Each entry uses the track index as its item id,
        // which onContextItemSelected reads back.
        if (currentPlaylist != null && currentPlaylist.isValidIndex(trackIndex)) {
            AudioItem item = currentPlaylist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(TRACK_INFO_CONTEXT_MENU_GROUP, trackIndex, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs phone hardware, matching the check in setAsSound.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(RINGTONE_CONTEXT_MENU_GROUP, trackIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(NOTIFICATION_CONTEXT_MENU_GROUP, trackIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(ALARM_CONTEXT_MENU_GROUP, trackIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(SHARE_CONTEXT_MENU_GROUP, trackIndex, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio55573_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands this screen's list to the service and starts at its current index, or 0
            // without a list.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.playerType = ADD_TO_QUEUE;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.quavafen.zainuddin.mz.extra.TRACK_INDEX",
                            currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);
                    intent.putExtra("com.quavafen.zainuddin.mz.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                // Previous and next go to the service only while it plays this list; otherwise
                // they just move this list's current index and redraw, without starting playback.
                if (isServicePlaylistCurrent()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                }
                else if (currentPlaylist != null) {
                    currentPlaylist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isServicePlaylistCurrent()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if (currentPlaylist != null) {
                    currentPlaylist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between the two modes and shows a toast for the new one.
                if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
                switch (getRepeatMode()) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Sets up controls and the list, restores Bundle state and the autoplay request, then obtains
     * the playlist. Not expandable: it is built at once from resources. Expandable: the manager is
     * asked to load it and answers by broadcast after onStart registers the receiver.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcast = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio55573_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated layout keeps the id from its own root.
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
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
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Fetched only once per instance.
        if (sessionIndex == -1) {
            sessionIndex = SessionCounter.getSessionIndex(this);
        }
        boolean loading = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_INFO_KEY);
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_KEY);
            pendingItem = (AudioItem) savedInstanceState.getParcelable(GETTING_INFO_KEY);
            // A saved pending item means an info fetch was under way, which changes the load age
            // below.
            if (pendingItem != null) {
                loading = true;
            }
            trackTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            infoScrollY = savedInstanceState.getInt(INFO_SCROLL_Y_KEY, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            // Restores the title text before the service connects and refreshes it.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_KEY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE_KEY);
        }
        Intent intent = getIntent();
        if (intent != null) {
            // Any startup track index arrives as the "AutoPlayTrack" extra.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", NO_STARTUP_AUTOPLAY);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;
        // While the manager is already loading or expanding, no new request is made; its broadcast
        // will deliver the list.
        if (!Audio55573_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio55573_track_types, R.array.Audio55573_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 0 is passed instead of the 24-hour age when an info dialog is showing or
                // loading.
                loadPlaylist(showingTrackInfo || loading ? 0 : PLAYLIST_MAX_AGE_MILLISECS);
            }
            else {
                PlaylistExpander expander = new PlaylistExpander(this);
                expander.id = "Audio55573/playlist_13";
                expander = expander.fromResources(this, R.array.Audio55573_track_files, R.array.Audio55573_track_titles,
                        R.array.Audio55573_track_descriptions, R.array.Audio55573_track_types);
                expander.expandMode = ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerName = getClass().getName();
                // The list is ready immediately; autoplay usually waits for onServiceConnected
                // because the service is not bound yet.
                currentPlaylist = expander.build();
                refreshList();
            }
        }
        else {
            // On recreation the Bundle already restored these flags, so they are recomputed only
            // on a fresh start.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio55573_track_types, R.array.Audio55573_track_files);
            }
            if (Audio55573_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }
        // Let the hardware volume keys control the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // The display rotation at creation is stored in lastRotation.
            lastRotation = display.getRotation();
        }
        applyColors(-1);
    }

    /**
     * The info dialog keeps its inflated layout in trackInfoView for onPrepareDialog; its OK
     * button and cancel both clear showingTrackInfo so it is not restored later.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        LayoutInflater factory;
        View layout;
        switch (id) {
        case TRACK_INFO_DIALOG_ID:
            factory = LayoutInflater.from(this);
            layout = factory.inflate(R.layout.audio_track_info, null);
            trackInfoView = layout;
            dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(layout)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    showingTrackInfo = false;
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    showingTrackInfo = false;
                }
            }).create();
            break;
        case INFO_PROGRESS_DIALOG_ID:
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling the progress dialog stops the task, clears the pending item and removes
            // the dialog, so the next showDialog builds and prepares a fresh one.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    if (infoTask != null) {
                        infoTask.cancel(true);
                        infoTask = null;
                        pendingItem = null;
                        removeDialog(INFO_PROGRESS_DIALOG_ID);
                    }
                }
            });
            break;
        default:
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // When sharing is enabled the share item is always shown as an action with the share icon;
        // otherwise it is removed.
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when needed; a spinner requested before the menu existed
        // is started now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshItem();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Ticks the submenu entries that match the current shuffle and repeat modes each time the menu
     * is prepared.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
        if (shuffleMode != null) {
            SubMenu subMenu = shuffleMode.getSubMenu();
            if (subMenu != null) {
                MenuItem subItem = subMenu.findItem(getShuffleMode() == ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
        if (repeatMode != null) {
            SubMenu subMenu = repeatMode.getSubMenu();
            if (subMenu != null) {
                RepeatMode mode = getRepeatMode();
                int resId = R.id.repeat_mode_off;
                switch (mode) {
                    case OFF:
                        resId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem subItem = subMenu.findItem(resId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The scroll position is saved before the list is replaced by the expansion.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                // The repeat entries are marked handled only when a list exists; the shuffle
                // entries leave handled false, so the superclass also sees them.
                if (currentPlaylist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (currentPlaylist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (currentPlaylist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.share:
                String message = "";
                // While the service has a track, even from another list, the share text comes from
                // its now-playing text and URL. Example: "Song" and URL "u" give the listening-to
                // text for "Song", a space, then "u".
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.hasUrl()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += item1.url;
                    }
                }
                else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
                    message = describeTrack(currentPlaylist.getCurrentItem());
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, SessionCounter.getSessionLabel(this, sessionIndex));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(sendIntent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onDelayedAdLoad() {
        // Loads the content ad into its layout again once the delayed load fires.
        super.onDelayedAdLoad();
        AdLoader.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // The running info task is cancelled; unbinding happens in onStop, so only the reference
        // is dropped here.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable(GETTING_INFO_KEY, pendingItem);
        }
        outState.putString(LAST_BAD_HTML_KEY, lastBadHtml);
        outState.putBoolean(SHOWING_INFO_KEY, showingTrackInfo);
        // The scroll offset is read from the live dialog only while it shows; otherwise the key is
        // not written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                infoScrollY = view.getScrollY();
                outState.putInt(INFO_SCROLL_Y_KEY, infoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE_KEY, trackTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, trackAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, trackArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, trackYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackDescription);
        outState.putBoolean(START_PROGRESS_KEY, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
        outState.putBoolean(PLAYLIST_EXPANDABLE_KEY, playlistExpandable);
        outState.putString(STATUS_TEXT_KEY, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marked before the superclass call; onPause resets it.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                // Fills the dialog from the stored fields. Each optional section's heading,
                // divider and text appear only when its value is non-empty, and the title falls
                // back to the no-title text.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        titleView.setText(trackTitle != null && trackTitle.length() > 0 ?
                                trackTitle : getString(R.string.track_has_no_title));
                    }
                    View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackArtist != null && trackArtist.length() > 0) {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.GONE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }
                    View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    View albumLineView = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackAlbum != null && trackAlbum.length() > 0) {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.GONE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }
                    View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    View yearLineView = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackYear != null && trackYear.length() > 0) {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.GONE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackShoutcast != null && trackShoutcast.length() > 0) {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.GONE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackDescription != null && trackDescription.length() > 0) {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the new text is laid out;
                                // scrolling at once could be cut short by the old content height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, infoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.GONE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.GONE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            // Preparing the progress dialog starts the fetch for pendingItem: live items fetch
            // HTML, assets read their file, and others fetch stream info.
            case INFO_PROGRESS_DIALOG_ID:
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLive()) {
                        // A live URL that failed before skips the download and shows the info
                        // dialog straight away with an empty result.
                        if (isNewHtml(item.url)) {
                            pendingItem = item;
                            HtmlFetchTask htmlTask = new HtmlFetchTask(new HtmlTaskListener(item));
                            infoTask = htmlTask;
                            htmlTask.execute(new String[]{item.url});
                        }
                        else {
                            showTrackInfo(item, DownloadResult.empty());
                        }
                    }
                    else {
                        pendingItem = item;
                        StreamInfoTaskListener listener = new StreamInfoTaskListener(item);
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            infoTask = assetTask;
                            try {
                                String uri = item.url;
                                // Asset paths are relative to the playlist folder. Example: folder
                                // "audio" and url "a.mp3" open "audio/a.mp3". An empty or null
                                // folder leaves the url as is, as does a list still loading.
                                if (currentPlaylist != null && currentPlaylist.folder != null && !"".equals(currentPlaylist.folder)) {
                                    uri = currentPlaylist.folder + "/" + uri;
                                }
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
                            }
                            catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(INFO_PROGRESS_DIALOG_ID);
                                            trackTitle = item.title;
                                            trackAlbum = "";
                                            trackArtist = "";
                                            trackYear = "";
                                            trackShoutcast = getString(R.string.asset_does_not_exist, item.url);
                                            trackDescription = item.description;
                                            infoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(TRACK_INFO_DIALOG_ID);
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            StreamInfoTask streamTask = new StreamInfoTask(listener);
                            infoTask = streamTask;
                            streamTask.execute(new String[]{item.url});
                        }
                    }
                }
                else {
                    // Without a pending item the dialog is removed by a posted call, which runs
                    // after the current show completes.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(INFO_PROGRESS_DIALOG_ID);
                            }
                        });
                    }
                }
                break;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the track index; -1 marks an item this screen did not add.
        final int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Setting pendingItem before showDialog matters: the progress dialog's prepare step reads
        // it to start the fetch.
        if (groupId == TRACK_INFO_CONTEXT_MENU_GROUP) {
            if (currentPlaylist != null) {
                AudioItem audioItem = currentPlaylist.getItem(index);
                if (audioItem != null) {
                    pendingItem = audioItem;
                    showDialog(INFO_PROGRESS_DIALOG_ID);
                }
            }
            return true;
        }
        boolean logEvent = false;
        boolean processTrack;
        switch (groupId) {
            case RINGTONE_CONTEXT_MENU_GROUP:
                // Each tone entry first needs the write-settings right, then setAsTone checks
                // storage permission.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setAsTone(SET_AS_RINGTONE_PERMISSIONS_REQUEST, index);
                    }
                    else {
                        requestWriteSettings(SET_AS_RINGTONE_PERMISSIONS_REQUEST, index);
                    }
                }
                break;
            case NOTIFICATION_CONTEXT_MENU_GROUP:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setAsTone(SET_AS_NOTIFICATION_SOUND_PERMISSIONS_REQUEST, index);
                    }
                    else {
                        requestWriteSettings(SET_AS_NOTIFICATION_SOUND_PERMISSIONS_REQUEST, index);
                    }
                }
                break;
            case ALARM_CONTEXT_MENU_GROUP:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setAsTone(SET_AS_ALARM_SOUND_PERMISSIONS_REQUEST, index);
                    }
                    else {
                        requestWriteSettings(SET_AS_ALARM_SOUND_PERMISSIONS_REQUEST, index);
                    }
                }
                break;
            case SHARE_CONTEXT_MENU_GROUP: {
                if (shareEnabled) {
                    Intent sendIntent = null;
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(index);
                        if (audioItem != null) {
                            String message = describeTrack(audioItem);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, SessionCounter.getSessionLabel(this, sessionIndex));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;
            }
            // Downloads the track and plays it when done. The play intent and the playlist-reload
            // intent are wrapped in PendingIntents with separate RequestCodes request codes.
            // PendingIntents that differ only in extras would otherwise be merged.
            case 11: {
                // Download the track and play it when the download is done.
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                        // reqId is taken before the load intent's code, so the two PendingIntents
                        // get different request codes.
                        int reqId = RequestCodes.next();
                        Playlist playlist = currentPlaylist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.quavafen.zainuddin.mz.audio.action.PLAY", null, this,
                                AudioService.class);
                        playIntent.putExtra("com.quavafen.zainuddin.mz.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.quavafen.zainuddin.mz.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.quavafen.zainuddin.mz.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.quavafen.zainuddin.mz.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio55573_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.quavafen.zainuddin.mz.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio55573_PlaylistManager.createLoadIntent(this, SAVED_PLAYLIST_NAME);
                        playIntent.putExtra("com.quavafen.zainuddin.mz.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent pendingAction = PendingIntent.getService(this, reqId, playIntent, 0);
                        if (pendingAction != null) {
                            // When bound, the cache service is called directly with the play
                            // action; otherwise the same request goes as DOWNLOAD intent extras.
                            if (audioCacheService != null) {
                                audioCacheService.downloadAudio(audioItem.url, false, true, pendingAction);
                            }
                            else {
                                Intent serviceIntent = new Intent("com.quavafen.zainuddin.mz.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.quavafen.zainuddin.mz.extra.FROM_URI", audioItem.url);
                                serviceIntent.putExtra("com.quavafen.zainuddin.mz.extra.AUTOPLAY", true);
                                serviceIntent.putExtra("com.quavafen.zainuddin.mz.extra.AUTOPLAY_INTENT", pendingAction);
                                startService(serviceIntent);
                            }
                            logEvent = true;
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case 12: {
                // Download the track without playing it.
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                        // Bound or not, the request is to download only, with autoplay false.
                        if (audioCacheService == null) {
                            Intent serviceIntent = new Intent("com.quavafen.zainuddin.mz.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.quavafen.zainuddin.mz.extra.FROM_URI", audioItem.url);
                            serviceIntent.putExtra("com.quavafen.zainuddin.mz.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        }
                        else {
                            audioCacheService.downloadAutoplay(audioItem.url, false);
                        }
                    }
                }
                break;
            }
            case 13:
                // Cancelling needs a bound cache service; without one nothing happens.
                if (currentPlaylist != null && audioCacheService != null) {
                    AudioItem audioItem = currentPlaylist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.url);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(index);
                logEvent = true;
                break;
            case 16:
                // Pause and stop act only when the service plays this list and the chosen track is
                // its current one.
                if (audioService != null && currentPlaylist != null) {
                    processTrack = currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(index);
                    if (processTrack) {
                        audioService.playerType = ADD_TO_QUEUE;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                }
                break;
            case 17:
                if (audioService != null && currentPlaylist != null) {
                    processTrack = currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(index);
                    if (processTrack) {
                        audioService.playerType = ADD_TO_QUEUE;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                }
                break;
            case 18:
                // Reset the saved playback position of the track.
                if (audioService != null && currentPlaylist != null) {
                    processTrack = currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(index);
                    boolean changed = false;
                    // The track being played is also sought to 0; any other track only has its
                    // cached progress reset, which needs the cache service. The adapter redraws
                    // after either change.
                    if (processTrack) {
                        audioService.playerType = ADD_TO_QUEUE;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(currentPlaylist.getUrl(index), 0);
                        }
                        changed = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setProgress2(currentPlaylist.getUrl(index), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19: {
                // Delete the downloaded copy of the track.
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(index);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            Intent serviceIntent = new Intent("com.quavafen.zainuddin.mz.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.quavafen.zainuddin.mz.extra.FROM_URI", audioItem.url);
                            startService(serviceIntent);
                        }
                        else {
                            audioCacheService.deleteCache(audioItem.url);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        // Only the play and download-and-play paths set logEvent.
        if (logEvent) {
            getEventName();
            getActivityTitleForAnalytics();
        }
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case CHANGE_WRITE_SETTINGS_ACTIVITY_REQUEST:
                // When the right was granted and an operation is pending it resumes through
                // setAsTone, which may still ask for storage permission; a refusal drops the
                // pending pair.
                if (canWriteSettings()) {
                    if (pendingOp != -1 && pendingIndex != -1) {
                        setAsTone(pendingOp, pendingIndex);
                    }
                }
                else {
                    pendingOp = -1;
                    pendingIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position is saved every time the screen leaves the foreground.
        saveListPosition();
        retainingConfig = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return, an EXPANDED manager status re-runs expansion and a SAVED status reloads the
        // file with the 24-hour age; any other status does nothing.
        if (playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus status = Audio55573_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_MAX_AGE_MILLISECS);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Applies playlist-manager results to this screen and the service, and hides the refresh
     * spinner after expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean sameAudioService = true;
            if (PLAYLIST_LOADED_ACTION.equals(action)) {
                // Computed before currentPlaylist is replaced, so it compares against the old
                // list. It is true only with a service whose list is null or the same list, so
                // audioService is non-null when it is used.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(currentPlaylist)) {
                    sameAudioService = false;
                }
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio55573_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    currentPlaylist = loadedPlaylist;
                    // The loaded list gets the stored modes, is reconciled with the service,
                    // shown, and saved back through the manager.
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    syncServicePlaylist(currentPlaylist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylistFile();
                    if (sameAudioService) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.playerType = ADD_TO_QUEUE;
                    }
                    updateControls();
                    // If the service is paused on the new list, the blink starts as after a Paused
                    // broadcast.
                    if (audioService != null && isServicePlaylistCurrent()
                            && audioService.getPlaybackState() == PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }
            else if (PLAYLIST_NOT_LOADED_ACTION.equals(action)) {
                expandPlaylist();
            }
            else if (PLAYLIST_EXPANDED_ACTION.equals(action)) {
                // Same handling as a load, without saving, since the expand request asked the
                // manager to save; the spinner is hidden even when no list came back.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(currentPlaylist)) {
                    sameAudioService = false;
                }
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio55573_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    currentPlaylist = loadedPlaylist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    syncServicePlaylist(currentPlaylist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (sameAudioService) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.playerType = ADD_TO_QUEUE;
                    }
                }
                hideRefreshItem();
            }
            else if (!PLAYLIST_SAVED_ACTION.equals(action) && PLAYLIST_ERROR_ACTION.equals(action)) {
                // valueOf throws IllegalArgumentException on an unknown status name; only
                // ERROR_EXPANDING changes anything.
                String status = intent.getStringExtra("com.quavafen.zainuddin.mz.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Every broadcast is ignored unless the service plays this screen's list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isServicePlaylistCurrent()) {
                if ("com.quavafen.zainuddin.mz.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.quavafen.zainuddin.mz.extra.STATE");
                    intent.getIntExtra("com.quavafen.zainuddin.mz.extra.PLAYER_TYPE", 0);
                    // The STATE extra must hold a PlaybackState name; valueOf throws on an unknown
                    // one, and on a missing one too.
                    PlaybackState state = PlaybackState.valueOf(stateName);
                    switch (state) {
                        // Preparing shows the pause button, stops any blink and resets the slider
                        // and label to 0:00.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            setPlayPauseVisible(true);
                            stopBlink();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        case Stopped:
                            // Reset the progress slider and time display.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            // Show the play button when stopped.
                            setPlayPauseVisible(false);
                            stopBlink();
                            // Keep the "No track" text so an error message shown in its place is not cleared.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            // Playing runs updateControls, which also restarts the progress
                            // polling.
                            updateControls();
                            setPlayPauseVisible(true);
                            stopBlink();
                            break;
                        case Paused:
                            // Show the play button when paused.
                            setPlayPauseVisible(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;
                        default:
                            break;
                    }
                    // Every state change redraws the rows, which reflect per-track state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.quavafen.zainuddin.mz.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.quavafen.zainuddin.mz.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                }
                else if ("com.quavafen.zainuddin.mz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.quavafen.zainuddin.mz.extra.NOW_PLAYING_TEXT");
                    // An empty now-playing text becomes the no-track text; a text arriving while
                    // stopped, with a real status shown, is blanked instead.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    }
                    else if (audioService != null && audioService.getPlaybackState() == PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                    setTrackTitle(nowPlayingText);
                }
                else if (!"com.quavafen.zainuddin.mz.broadcast.TRACK_CHANGED".equals(action)
                        && "com.quavafen.zainuddin.mz.broadcast.ERROR".equals(action)) {
                    // An error message replaces the title, where the Stopped branch keeps it.
                    String errorMessage = intent.getStringExtra("com.quavafen.zainuddin.mz.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!RINGTONE_SET_RESULT_ACTION.equals(action)) {
                RINGTONE_ERROR_ACTION.equals(action);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the tone operation; a grant sets the sound for pendingIndex, and an
        // empty grantResults counts as denial. The pending pair is cleared in every case.
        switch (requestCode) {
            case SET_AS_RINGTONE_PERMISSIONS_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case SET_AS_NOTIFICATION_SOUND_PERMISSIONS_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case SET_AS_ALARM_SOUND_PERMISSIONS_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingOp = -1;
        pendingIndex = -1;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The default play mode is read from preferences on each start.
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        // Binds with the START action only when neither bound nor binding, so repeated starts do
        // not stack connections.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.quavafen.zainuddin.mz.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.quavafen.zainuddin.mz.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only while its field is null; onStop unregisters it and
        // nulls the field so the next start registers it again.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.quavafen.zainuddin.mz.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.quavafen.zainuddin.mz.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.quavafen.zainuddin.mz.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.quavafen.zainuddin.mz.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.quavafen.zainuddin.mz.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcast.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(RINGTONE_SET_RESULT_ACTION);
            intentFilter.addAction(RINGTONE_ERROR_ACTION);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcast.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(PLAYLIST_LOADED_ACTION);
            intentFilter.addAction(PLAYLIST_NOT_LOADED_ACTION);
            intentFilter.addAction(PLAYLIST_SAVED_ACTION);
            intentFilter.addAction(PLAYLIST_EXPANDED_ACTION);
            intentFilter.addAction(PLAYLIST_ERROR_ACTION);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcast.registerReceiver(playlistReceiver, intentFilter);
            }
        }
        // Runs before the connection arrives, so the controls first show the no-track state until
        // onServiceConnected refreshes them.
        updateControls();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The playlist is saved only when it is expandable and the manager is not already saving
        // or expanding.
        if (playlistExpandable) {
            if (!Audio55573_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistFile();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinds even when only binding had started, since bindService was already called.
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcast.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcast.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcast.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        stopBlink();
        // Cached views are dropped so the next start looks them up afresh.
        trackTitleView = null;
        seekBar = null;
        hideRefreshItem();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int accentColor) {
        // A real swatch colour also becomes the controls' background; applyColors then takes the
        // accent, with -1 meaning use the theme.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;

            // Make sure the player has the same toolbar color
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyColors(accentColor);
    }

    /**
     * Reconciles cache entries with files on disk and with the service's playback, then redraws
     * the list if anything changed. Each loop checks isCancelled between items, so cancelling in
     * onStop stops it early.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio55573 audio;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean updated = false;
            if (audio.currentPlaylist != null && audio.audioCacheService != null) {
                boolean wifiOnly = NetworkState.isWifi();
                boolean connected = NetworkState.isAvailable();
                if (audio.audioService != null) {
                    boolean samePlaylist = audio.currentPlaylist.isSamePlaylist(audio.audioService.getPlaylist());
                    // When the lists differ, the samePlaylist checks below keep any item from
                    // being treated as current.
                    AudioItem currentItem = samePlaylist ? audio.audioService.getCurrentItem() : AudioItem.empty();
                    int count = audio.currentPlaylist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = audio.currentPlaylist.getItem(i);
                        if (item != null) {
                            String uri = item.url;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (audio.audioCacheService.containsEntry(uri)) {
                                CacheItem cacheItem = audio.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    // A cached flag is cleared when NetworkState.isWifi() reports
                                    // false or the cached file is missing; a DOWNLOADED entry gets
                                    // the flag back only when it reports true and the file exists,
                                    // and is reset to NONE otherwise.
                                    if (!wifiOnly || audio.audioCacheService == null || cacheItem.fileName == null ||
                                            cacheItem.fileName.length() <= 0 || !new File(audio.audioCacheService.getFilePath
                                            (cacheItem.fileName)).exists()) {
                                        audio.audioCacheService.setCacheFlag(uri, false);
                                        updated = true;
                                    }
                                }
                                else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    if (wifiOnly && audio.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(audio.audioCacheService.getFilePath(cacheItem.fileName)).exists()) {
                                        audio.audioCacheService.setCacheFlag(uri, true);
                                    }
                                    else {
                                        audio.audioCacheService.setStatus(uri, CacheState.NONE);
                                    }
                                    updated = true;
                                }
                                CacheState cacheState = cacheItem.state;
                                // Queued entries start downloading only with a network and only
                                // for downloadable non-live items.
                                if (connected && cacheState == CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLive()) {
                                        audio.audioCacheService.downloadAutoplay(item.url, false);
                                    }
                                }
                                else if (cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING) {
                                    // A track still marked playing or streaming but no longer the
                                    // service's current one is marked stopped.
                                    if (!samePlaylist || !isCurrent) {
                                        // The track is no longer the one being played: mark it stopped.
                                        audio.audioCacheService.setStatus(uri, CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }
                            // The service's current track gets STREAMING or PLAYING while playing,
                            // PAUSED while paused, and is left alone when stopped.
                            if (samePlaylist && isCurrent) {
                                if (audio.audioService.isPlaying()) {
                                    if (audio.audioService.isStreaming()) {
                                        audio.audioCacheService.setStatus(uri, CacheState.STREAMING);
                                    } else {
                                        audio.audioCacheService.setStatus(uri, CacheState.PLAYING);
                                    }
                                    updated = true;
                                } else if (audio.audioService.isPaused()) {
                                    audio.audioCacheService.setStatus(uri, CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a service only the file checks run; no playback states change.
                    int count = audio.currentPlaylist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        int j = i;
                        AudioItem item = audio.currentPlaylist.getItem(j);
                        if (item != null) {
                            String uri = item.url;
                            if (audio.audioCacheService.containsEntry(uri)) {
                                CacheItem cacheItem = audio.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (!wifiOnly || audio.audioCacheService == null || cacheItem.fileName == null ||
                                            cacheItem.fileName.length() <= 0 || !new File(audio.audioCacheService.getFilePath
                                            (cacheItem.fileName)).exists()) {
                                        audio.audioCacheService.setCacheFlag(uri, false);
                                        updated = true;
                                    }
                                }
                                else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    if (wifiOnly && audio.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(audio.audioCacheService.getFilePath(cacheItem.fileName)).exists()) {
                                        audio.audioCacheService.setCacheFlag(uri, true);
                                    }
                                    else {
                                        audio.audioCacheService.setStatus(uri, CacheState.NONE);
                                    }
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (audio.currentPlaylist != null) {
                AudioCacheService service = audio.audioCacheService;
            }
            return updated;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The result is the Boolean from doInBackground; a cancelled task never redraws.
            if (!isCancelled() && (boolean) result) {
                if (audio.recyclerView != null) {
                    RecyclerView.Adapter adapter = audio.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
