/*
 * Shows one audio playlist as a list with a transport bar and per-track context actions, and
 * controls a bound AudioService by starting it with intents. The playlist is either built from
 * resource arrays or loaded and expanded by the Audio55562_PlaylistManager service, whose
 * broadcasts replace the shared playlist field and pass it on through syncServicePlaylist. onStart
 * binds the service and registers three local receivers, and onStop undoes both, so service
 * broadcasts update the screen only in between. Ringtone-type requests wait in pendingType and
 * pendingIndex for a permission callback. Track info loads behind dialog 3 and is shown in dialog
 * 2.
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

import java.io.File;
import java.io.IOException;

public class Audio55562 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener,
                PlaylistAdapter.ProgressListener, PlaylistAdapter.AdLoadListener {

    // Playlist manager intent actions, broadcasts and extras
    static final String PLAYLIST_MANAGER_ACTION_PREFIX =
            "com.quavafen.zainuddin.mz.Audio55562.PlaylistManager.action.";
    static final String PLAYLIST_MANAGER_BROADCAST_PREFIX =
            "com.quavafen.zainuddin.mz.Audio55562.PlaylistManager.broadcast.";

    static final String PLAYLIST_MANAGER_ACTION_EXPAND =
            PLAYLIST_MANAGER_ACTION_PREFIX + "EXPAND";
    static final String PLAYLIST_MANAGER_ACTION_SAVE =
            PLAYLIST_MANAGER_ACTION_PREFIX + "SAVE";
    static final String PLAYLIST_MANAGER_ACTION_LOAD =
            PLAYLIST_MANAGER_ACTION_PREFIX + "LOAD";

    static final String PLAYLIST_MANAGER_BROADCAST_ERROR =
            PLAYLIST_MANAGER_BROADCAST_PREFIX + "ERROR";
    static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED =
            PLAYLIST_MANAGER_BROADCAST_PREFIX + "PLAYLIST_SAVED";
    static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED =
            PLAYLIST_MANAGER_BROADCAST_PREFIX + "PLAYLIST_LOADED";
    static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED =
            PLAYLIST_MANAGER_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    static final String PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED =
            PLAYLIST_MANAGER_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    /**
     * Extra keys use a shorter prefix than the actions and broadcasts above, without the activity
     * name. They are matched as exact strings, so the sender and the reader must use these same
     * constants.
     */
    static final String PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID =
            "com.quavafen.zainuddin.mz.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID =
            "com.quavafen.zainuddin.mz.PlaylistManager.extra.TITLES_RES_ID";
    static final String PLAYLIST_MANAGER_EXTRA_FILES_RES_ID =
            "com.quavafen.zainuddin.mz.PlaylistManager.extra.FILES_RES_ID";
    static final String PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID =
            "com.quavafen.zainuddin.mz.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String PLAYLIST_MANAGER_EXTRA_FILENAME =
            "com.quavafen.zainuddin.mz.PlaylistManager.extra.FILENAME";
    static final String PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING =
            "com.quavafen.zainuddin.mz.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS =
            "com.quavafen.zainuddin.mz.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static boolean initialized = true;

    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * One checker is shared by all instances of this screen. isParentReachable passes it this
     * activity and the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Set in onServiceConnected and cleared in onDestroy. It is null until the first binding
     * completes, which is why nearly every use below checks it first.
     */
    private AudioService audioService;
    /**
     * Set only by cacheServiceConnection. While it is null, the download and delete context
     * actions start AudioCacheService with an intent instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    /**
     * Flags for the cache service binding, kept in step by cacheServiceConnection.
     */
    private boolean cacheBound;

    /**
     * The playlist this screen lists. It is replaced as a whole by PlaylistManagerReceiver and by
     * onServiceConnected, which adopts the service's instance when isSamePlaylist matches. The
     * adapter must then be given the new object through setPlaylist or refreshAdapter.
     */
    private Playlist playlist;
    /**
     * Last text passed to setTrackTitle, kept even when no title view exists. The Stopped branch,
     * the now-playing branch and refreshPlayerUi compare it against the no_track string to decide
     * whether the title may be overwritten. It is saved across recreation.
     */
    private String statusText;
    private CacheListener cacheListener;

    /**
     * URL of the last live stream whose HTML fetch gave no result; isNewHtml uses it to skip
     * fetching that URL again. It is volatile so that a write made on one thread is visible on
     * others, and it is saved in the instance state.
     */
    volatile String lastBadHtml;

    /**
     * Background task that reconciles cache states with the player. onStop cancels it and clears
     * the field.
     */
    private Audio55562.CacheUpdateTask cacheUpdateTask;

    /**
     * Created when the activity is created, so runnables posted here run on the activity's main
     * thread.
     */
    private final Handler handler = new Handler();

    /**
     * -1 means the session index has not been read yet. onCreate fills it once from
     * SessionCounter. Share actions use it for their fallback label when an item yields no text.
     */
    int sessionCount = -1;
    /**
     * A single Toast is created on first use and reused, so each mode message updates the same
     * toast.
     */
    private Toast toast = null;

    /**
     * Set in onCreate before any receiver is registered, and used by the receivers and playback
     * paths to reach the adapter.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Looked up again by refreshPlayerUi and resetAfterStop, and cleared in onStop, so a stale
     * view is never reused after the screen stops.
     */
    private SeekBar seekBar;
    /**
     * The refresh menu item. It is null when the menu has not been created or the playlist is not
     * expandable, in which case the spinner calls only record the request.
     */
    private MenuItem refreshItem;

    /**
     * Track index taken from the "AutoPlayTrack" launch extra, where -1 means none. refreshAdapter
     * and onServiceConnected each consume it at most once.
     */
    private int autoPlayTrack = -1;
    /**
     * When true, track 0 is played once the playlist and the service are both present. onCreate
     * sets it to false.
     */
    private boolean autoPlayFirst;

    /**
     * True when the resource arrays describe a playlist that the manager must expand. It gates the
     * save in onStop and the reload in onRestart, and is saved across recreation.
     */
    private boolean playlistExpandable;
    private boolean retaining;
    /**
     * Display rotation recorded in onCreate; -1 until then.
     */
    private int displayRotation = -1;

    /**
     * A sound request parked while a permission is obtained. Type 1, 2 or 3 selects ringtone,
     * notification or alarm and doubles as the permission request code. -1 in both fields means
     * nothing is pending.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;
    /**
     * Overwritten in onStart from PodcastPreferences.getDefaultPlayMode.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Tint for the transport buttons and time labels, and the "on" tint for the shuffle and repeat
     * indicators. applyColors replaces the starting value whenever a toolbar theme or swatch color
     * is available.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * Feature switches for the context menu and the toolbar share action. Only showShare and
     * showShareAction start enabled, and no code in this class assigns any of them afterwards.
     */
    private boolean showRingtone = false;
    private boolean showNotificationSound = false;
    private boolean showAlarmSound = false;
    private boolean showShare = true;
    private boolean showShareAction = true;
    /**
     * True while the track info dialog 2 is showing. The dialog's OK button and its cancel clear
     * it. It is saved so that the dialog's scroll position and the short load age limit survive
     * recreation.
     */
    boolean showingTrackInfo;
    /**
     * Records that the refresh spinner was requested before the menu existed. onCreateOptionsMenu
     * starts the spinner when this is set.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu. It is set for
     * expandable playlists and saved across recreation.
     */
    private boolean needRefresh;
    private boolean titleBlinkOn = false;

    /**
     * Views looked up lazily on first use and cached. titleView and seekBar are cleared in onStop
     * so they are looked up again later.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Inflated once in onCreateDialog for dialog 2. onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Item whose info is being fetched. A non-null value means a fetch is pending, and it is saved
     * as a parcelable so that onCreate can detect an interrupted fetch.
     */
    AudioItem trackInfoItem;
    /**
     * The running info fetch. It is cancelled when the progress dialog is cancelled and in
     * onDestroy, and cleared by showTrackInfo.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Last swatch primary color applied to the controls background.
     */
    private int swatchColor;

    /**
     * Text shown in dialog 2. applyTrackInfo fills these fields, onPrepareDialog reads them, and
     * they are saved and restored with the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the dialog's description. It is reset to 0 for each new dialog and
     * restored by a posted scrollTo.
     */
    int trackInfoScrollY;

    /**
     * serviceBound becomes true on connection. serviceBinding marks a bindService call that was
     * made, so onStart does not bind twice and onStop unbinds in either case.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    // Blinks the current time while playback is paused
    private BlinkHandler titleBlinker = new BlinkHandler(new Runnable() {
        // Each call flips the current time label between visible and invisible, so repeated calls
        // from BlinkHandler make it blink. resetTitleBlink stops the handler and forces the label
        // back to visible.
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (titleBlinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                // titleBlinkOn decides the visibility on the next call, so the label alternates on
                // each tick.
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    /**
     * Polls the service once a second for the playback position. It reposts itself only while the
     * service is playing, so a pause or stop ends the loop, and refreshPlayerUi starts it again.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if ((audioService != null) && (seekBar != null)) {
                int position = audioService.getPosition();

                // getPosition returns -1 when no position is known. In that case the label shows
                // 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));

                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }

                // The repost is tied to the seek bar's handler, so the loop is bound to the view
                // that posted it.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(Audio55562.this.progressRunnable, 1000L);
                }
            }
        }
    };

    /**
     * Ignores negative positions. Otherwise it plays the clicked row through playTrack, which also
     * hands this playlist to the service.
     */
    @Override
    public final void onTrackClick(int position) {
        if (position < 0) return;

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one row. Each item's id is the track index and its group id
     * is the action, which onContextItemSelected decodes: 6 is track info, 1 ringtone, 2
     * notification sound, 3 alarm sound and 4 share. An invalid index or a missing playlist leaves
     * the menu empty.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int currentTrack) {
        if ((playlist == null) || !playlist.isValidIndex(currentTrack)) return;

        AudioItem currentItem = playlist.getItem(currentTrack);
        if (currentItem != null) {
            menu.setHeaderTitle(currentItem.title);
            menu.add(6, currentTrack, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone choice appears only when the feature is on and hasPhoneService reports a
        // phone radio, or cannot tell.
        if (showRingtone && hasPhoneService()) {
            menu.add(1, currentTrack, 0, R.string.audio_context_menu_ringtone);
        }
        if (showNotificationSound) {
            menu.add(2, currentTrack, 0, R.string.audio_context_menu_notification_sound);
        }
        if (showAlarmSound) {
            menu.add(3, currentTrack, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (showShare) {
            menu.add(4, currentTrack, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio55562_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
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
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Maps a RingtoneManager type to its display name for toast messages. Any other value throws
     * IllegalArgumentException, so callers pass only the three RingtoneManager constants.
     */
    private String getTypeName(int type) {
        int typeId;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                typeId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(typeId);
    }

    // Brings the cache states of the playlist items in line with the player and the files on disk
    final class CacheUpdateTask extends AsyncTask<Object, Object, Boolean> {

        /**
         * Owning activity, assigned before execute. doInBackground reads the activity's playlist
         * and services directly through it.
         */
        Audio55562 activity;

        /**
         * Walks every playlist item that has a cache entry and fixes its flags. A cached entry
         * loses its flag when not on Wi-Fi or when its file is gone, and a DOWNLOADED entry
         * becomes cached or goes back to NONE. With the player bound, the task also starts queued
         * downloads, marks stale PLAYING or STREAMING entries as STOPPED, and stamps the current
         * track's state. Returns whether anything changed.
         */
        @Override
        protected final Boolean doInBackground(Object... params) {
            Playlist playlist = activity.playlist;
            boolean invalidateViews = false;

            if ((playlist != null) && (activity.audioCacheService != null)) {
                // Cached files count only on Wi-Fi. For example, an entry flagged cached while on
                // mobile data is unflagged even though its file still exists on disk.
                boolean isCacheable = NetworkState.isWifi();
                boolean allowDownloads = NetworkState.isAvailable();

                if (activity.audioService != null) {
                    boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, an empty item is used, so isSameAs
                    // matches no row and no row is treated as current.
                    AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int trackCount = activity.playlist.size();

                    // Checking isCancelled lets onStop stop the walk between items.
                    for (int i = 0; (i < trackCount) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String itemUri = item.url;
                            boolean isCurrentItem = item.isSameAs(currentItem);

                            // Items without a cache entry skip the flag fixes but can still
                            // receive the play state below.
                            if (activity.audioCacheService.containsEntry(itemUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemUri);

                                // A flagged entry keeps its flag only if both conditions hold.
                                if (cacheItem.cached) {
                                    if (!(isCacheable && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setCacheFlag(itemUri, false);
                                        invalidateViews = true;
                                    }

                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A finished download becomes cached when its file is usable.
                                    // Otherwise its state goes back to NONE so it can be
                                    // downloaded again. The list is repainted in both cases.
                                    if (isCacheable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setCacheFlag(itemUri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.NONE);
                                    }
                                    invalidateViews = true;
                                }

                                // The state is read from the same cacheItem object fetched before
                                // the flag updates above.
                                CacheItem.CacheState state = cacheItem.state;
                                // Only QUEUED entries start downloading, only when a network is
                                // available, and never for live or non-downloadable items. The
                                // false argument matches the manual download action, group 12, in
                                // onContextItemSelected.
                                if (allowDownloads && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLive()) {
                                        activity.audioCacheService.downloadAutoplay(item.url, false);
                                    }
                                } else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
                                        && (!playingThisPlaylist || !isCurrentItem)) {
                                    activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.STOPPED);
                                    invalidateViews = true;
                                }
                            }

                            // The current track's row takes the player's state: STREAMING or
                            // PLAYING while playing, and PAUSED while paused. In any other state,
                            // such as stopped, continue leaves the row as it was.
                            if (playingThisPlaylist && isCurrentItem) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;

                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.audioCacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setStatus(itemUri, newState);
                                invalidateViews = true;
                            }
                        }
                    }

                } else {
                    // Without the player bound, only the cache flags are reconciled. No download
                    // starts and no play state is stamped.
                    int trackCount = activity.playlist.size();

                    for (int i = 0; (i < trackCount) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String itemUri = item.url;

                            if (activity.audioCacheService.containsEntry(itemUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemUri);

                                // continue skips the repaint flag when a cached entry is still
                                // valid, so only real changes set invalidateViews.
                                if (cacheItem.cached) {
                                    if (isCacheable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setCacheFlag(itemUri, false);
                                } else {
                                    // Entries in any state other than DOWNLOADED are left
                                    // untouched here.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (isCacheable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setCacheFlag(itemUri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                invalidateViews = true;
                            }
                        }
                    }
                }

            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            // For example, if one row lost its cache flag the result is true and onPostExecute
            // repaints the list. If nothing changed, the list is left alone.
            return invalidateViews;
        }

        /**
         * Repaints every row only when the task was not cancelled and a change was reported.
         */
        @Override
        protected final void onPostExecute(Boolean forceInvalidate) {
            if (!isCancelled() && forceInvalidate && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final void onCancelled() {
        }

    }

    // Receiver for receiving actual state from AudioService
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Ignores every broadcast while the service plays some other playlist, so this screen
         * keeps its idle look. The STATE_CHANGED extra must hold an exact PlaybackState name,
         * because valueOf throws for any other string, including null.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // This local statusText shadows the activity field of the same name. The field is
            // always reached here as Audio55562.this.statusText.
            String statusText;

            if (!isPlayingThisPlaylist()) return;

            if ("com.quavafen.zainuddin.mz.broadcast.STATE_CHANGED".equals(action)) {
                statusText = intent.getStringExtra("com.quavafen.zainuddin.mz.extra.STATE");
                intent.getIntExtra("com.quavafen.zainuddin.mz.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(statusText)) {
                    // A new track is being prepared: the title takes the service's now-playing
                    // text, the pause button shows, blinking stops and the position resets to 0:00
                    // before any duration is known.
                    case Preparing:
                        if (Audio55562.this.audioService != null) {
                            Audio55562.this.setTrackTitle(Audio55562.this.audioService.getNowPlayingText());
                        }
                        Audio55562.this.updatePlayPauseButtons(true);
                        Audio55562.this.resetTitleBlink();

                        if (Audio55562.this.seekBar != null) {
                            Audio55562.this.seekBar.setProgress(0);
                        }
                        Audio55562.this.setCurrentTime("0:00");
                        break;

                    // resetAfterStop zeroes the seek bar and time label. The play button returns
                    // and blinking stops.
                    case Stopped:
                        Audio55562.this.resetAfterStop();
                        Audio55562.this.updatePlayPauseButtons(false);
                        Audio55562.this.resetTitleBlink();

                        // Keep the "No track" message, but clear any other status text
                        if ((Audio55562.this.statusText != null) &&
                                (!Audio55562.this.statusText.equals(
                                        Audio55562.this.getString(R.string.no_track)))) {
                            Audio55562.this.setTrackTitle("");
                        }
                        break;

                    // refreshPlayerUi reads the duration and position from the service and
                    // restarts the one-second progress loop.
                    case Playing:
                        Audio55562.this.refreshPlayerUi();
                        Audio55562.this.updatePlayPauseButtons(true);
                        Audio55562.this.resetTitleBlink();
                        break;

                    // The play button returns and the current time starts blinking until the next
                    // state change resets it.
                    case Paused:
                        Audio55562.this.updatePlayPauseButtons(false);
                        Audio55562.this.startTitleBlink();
                        break;

                    default:
                        break;
                }

                // Repaint any visible track list entries
                RecyclerView.Adapter adapter = Audio55562.this.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();

            } else if ("com.quavafen.zainuddin.mz.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0 when absent. The bar and the label are both set
                // from the same value.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.quavafen.zainuddin.mz.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }

            } else if ("com.quavafen.zainuddin.mz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty or missing text becomes the no_track string below. A real text is
                // blanked while the service is stopped and some other status is already shown.
                statusText = intent.getStringExtra("com.quavafen.zainuddin.mz.extra.NOW_PLAYING_TEXT");
                if ((statusText != null) && (statusText.length() != 0)) {
                    // While stopped, don't replace the current status with the playing text
                    if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) &&
                            (Audio55562.this.statusText != null) && (!Audio55562.this.statusText.equals(
                            Audio55562.this.getString(R.string.no_track)))) {
                        statusText = "";
                    }
                } else {
                    // The Stopped branch and refreshPlayerUi treat the no_track string as
                    // replaceable.
                    statusText = Audio55562.this.getString(R.string.no_track);
                }

                Audio55562.this.setTrackTitle(statusText);

            } else if ("com.quavafen.zainuddin.mz.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do; the other broadcasts carry the state shown in the UI

            } else if ("com.quavafen.zainuddin.mz.broadcast.ERROR".equals(action)) {
                // An error message replaces the title only when the extra is present. Otherwise
                // the title is left as it was.
                statusText = intent.getStringExtra("com.quavafen.zainuddin.mz.extra.ERROR_MESSAGE");
                if (statusText != null) Audio55562.this.setTrackTitle(statusText);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService. Neither
     * branch changes the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.quavafen.zainuddin.mz.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.quavafen.zainuddin.mz.SetRingtoneService.ERROR".equals(action)) {
            }
        }

    }

    /**
     * Handles the playlist manager's broadcasts. A loaded or expanded playlist replaces the field.
     * NOT_LOADED triggers expansion from resources. An ERROR whose status is ERROR_EXPANDING stops
     * the refresh spinner, and SAVED needs no action.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Playlist loadedPlaylist;
            boolean serviceUsesThisPlaylist;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            String statusName;
            PlaylistStatus status;

            // serviceUsesThisPlaylist is computed before the swap, so it describes the old
            // playlist. It is false when the service holds a playlist other than this activity's.
            if (PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED.equals(action)) {
                serviceUsesThisPlaylist =
                        !((audioService == null) || ((audioService.getPlaylist() != null) &&
                                !audioService.getPlaylist().isSamePlaylist(Audio55562.this.playlist)));
                // The modes are read before the swap, from saved preferences first, and copied
                // onto the loaded playlist, so a reload keeps the user's shuffle and repeat
                // choice.
                repeatMode = Audio55562.this.getRepeatMode();
                shuffleMode = Audio55562.this.getShuffleMode();

                // The loaded playlist arrives through a static holder on the manager class rather
                // than in the intent. A null there leaves the current playlist in place.
                if ((loadedPlaylist = Audio55562_PlaylistManager.getCurrentPlaylist()) != null) {
                    Audio55562.this.playlist = loadedPlaylist;
                    Audio55562.this.playlist.repeatMode = repeatMode;
                    Audio55562.this.playlist.shuffleMode = shuffleMode;

                    // Hands the new object to the service, keeping the service's current track
                    // where it can be found, then rebinds the adapter and redraws the mode icons.
                    Audio55562.this.syncServicePlaylist(Audio55562.this.playlist);
                    Audio55562.this.refreshAdapter();
                    Audio55562.this.updateModeIcons();
                    // savePlaylist reinstalls this playlist as the manager's current one and
                    // starts a save of it.
                    Audio55562.this.savePlaylist();
                    // Installs the playlist a second time and resets playerType after
                    // syncServicePlaylist. This applies only when the service was using this
                    // activity's playlist before the swap.
                    if (serviceUsesThisPlaylist) {
                        audioService.setPlaylist(Audio55562.this.playlist);
                        audioService.playerType = 0;
                    }

                    // Refreshes the transport bar for the new object. Blinking resumes if the
                    // service is paused on this playlist.
                    refreshPlayerUi();

                    if ((audioService != null) && isPlayingThisPlaylist()
                            && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        startTitleBlink();
                    }
                }

            } else if (PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
                // Loading gave nothing, so the playlist is built again by expansion from the
                // resource arrays, with a save requested afterwards.
                expandPlaylist();

            } else if (PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
                // Same handling as a loaded playlist, but without the save and the blink check.
                // The spinner stops even when no playlist came back.
                serviceUsesThisPlaylist =
                        !((audioService == null) || ((audioService.getPlaylist() != null) &&
                                !audioService.getPlaylist().isSamePlaylist(Audio55562.this.playlist)));
                repeatMode = Audio55562.this.getRepeatMode();
                shuffleMode = Audio55562.this.getShuffleMode();

                if ((loadedPlaylist = Audio55562_PlaylistManager.getCurrentPlaylist()) != null) {
                    Audio55562.this.playlist = loadedPlaylist;
                    Audio55562.this.playlist.repeatMode = repeatMode;
                    Audio55562.this.playlist.shuffleMode = shuffleMode;

                    Audio55562.this.syncServicePlaylist(Audio55562.this.playlist);
                    Audio55562.this.refreshAdapter();
                    Audio55562.this.updateModeIcons();
                    if (serviceUsesThisPlaylist) {
                        audioService.setPlaylist(Audio55562.this.playlist);
                        audioService.playerType = 0;
                    }
                }

                // Ends the spinner started by expandPlaylist.
                Audio55562.this.stopRefreshSpinner();

            } else if (PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED.equals(action)) {
                // Nothing to do

            } else if (PLAYLIST_MANAGER_BROADCAST_ERROR.equals(action)) {
                // valueOf needs an exact PlaylistStatus name. Only ERROR_EXPANDING has an effect.
                if ((statusName = intent.getStringExtra("com.quavafen.zainuddin.mz.PlaylistManager.extra.STATUS"))
                        != null) {
                    status = PlaylistStatus.valueOf(statusName);

                    switch (status) {
                        case ERROR_EXPANDING:
                            Audio55562.this.stopRefreshSpinner();
                            break;

                        default:
                            break;
                    }
                }
            }
        }

    }

    /**
     * "Audio".toLowerCase() gives "audio", so the result is always "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + '_' + "event";
    }

    /**
     * First step for setting a track as ringtone (1), notification (2) or alarm (3). With the
     * storage write permission granted, it calls setSoundAt at once and clears the pending pair.
     * Otherwise it asks for the permission with type as the request code, and
     * onRequestPermissionsResult reads pendingIndex. When the platform asks for a rationale, a
     * dialog comes first, and declining or cancelling it clears the pair.
     */
    private void checkAndSetSound(int type, int index) {
        // Save parameters
        pendingType = type;
        pendingIndex = index;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int whichButton) {
                                switch (whichButton) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingType holds the same value as type here, so the
                                        // request code still maps to the sound type.
                                        ActivityCompat.requestPermissions(Audio55562.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingType = -1;
                                        pendingIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {

                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingIndex = -1;
                            }
                        });
            } else {
                // Just ask for permission
                ActivityCompat.requestPermissions(Audio55562.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // The request type maps to the ringtone type
            switch (type) {
                // Types outside 1 to 3 do nothing, but the pending pair is still cleared below.
                case 1:
                    setSoundAt(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setSoundAt(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setSoundAt(index, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingType = -1;
            pendingIndex = -1;
        }
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the index
     * is valid, that the item is not live, and, for ringtones, that there is a phone radio. Each
     * failure shows a long toast. On success, SetRingtoneService receives the item, the playlist
     * folder and the RingtoneManager type.
     */
    private void setSoundAt(int index, int type) {
        if (isExternalStorageMounted()) {
            AudioItem currentItem;
            Intent serviceIntent;

            if (playlist != null) {
                // An invalid index gives null and leads to the could_not_get_selected_item toast.
                currentItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;

                if (currentItem != null) {
                    // Live streams can't be used as sounds
                    if (currentItem.type.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getTypeName(type)), Toast.LENGTH_LONG).show();

                    } else if (!hasPhoneService() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();

                    } else {
                        serviceIntent = new Intent(this, SetRingtoneService.class);
                        serviceIntent.putExtra("com.quavafen.zainuddin.mz.SetRingtoneService.AUDIO_ITEM",
                                currentItem);
                        serviceIntent.putExtra("com.quavafen.zainuddin.mz.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        serviceIntent.putExtra("com.quavafen.zainuddin.mz.SetRingtoneService.RINGTONE_TYPE",
                                type);
                        startService(serviceIntent);
                    }

                } else {
                    Toast.makeText(Audio55562.this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }

            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A missing TelephonyManager counts as having phone service. Only an explicit PHONE_TYPE_NONE
     * returns false.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // Without a phone radio the device can't ring
        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * The playlist travels to the manager through its static holder, set before the service
     * starts. The intent carries only the file name, which loadPlaylist and expandPlaylist share.
     */
    private void savePlaylist() {
        Intent serviceIntent =
                new Intent(PLAYLIST_MANAGER_ACTION_SAVE, null, this, Audio55562_PlaylistManager.class);
        serviceIntent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, "Audio55562_playlist.json");
        Audio55562_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    /**
     * Asks the manager to read the saved file. PlaylistManagerReceiver handles the LOADED and
     * NOT_LOADED broadcasts that follow. maxAgeMs is passed on unchanged: 86400000 ms (24 hours)
     * from onRestart and onCreate, or 0 from onCreate when track info is pending.
     */
    private void loadPlaylist(long maxAgeMs) {
        Intent serviceIntent =
                new Intent(PLAYLIST_MANAGER_ACTION_LOAD, null, this, Audio55562_PlaylistManager.class);
        serviceIntent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, "Audio55562_playlist.json");
        serviceIntent.putExtra(PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS, maxAgeMs);
        startService(serviceIntent);
    }

    /**
     * Seeds the manager's holder with a playlist built from only this screen's id, modes and
     * owner, then passes the four resource-array ids so the service can fill it, and asks for a
     * save afterwards. The spinner runs until an EXPANDED broadcast or an ERROR_EXPANDING error
     * arrives.
     */
    private void expandPlaylist() {
        Intent serviceIntent = new Intent(PLAYLIST_MANAGER_ACTION_EXPAND, null,
                getApplicationContext(), Audio55562_PlaylistManager.class);

        // The intent uses the application context, and the builder is given this activity.
        Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);

        // Uses the same id string as the in-place build in onCreate.
        playlistBuilder.id = "Audio55562/playlist_8";
        playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistBuilder.shuffleMode = this.getShuffleMode();
        playlistBuilder.repeatMode = this.getRepeatMode();
        playlistBuilder.ownerName = this.getClass().getName();

        // The holder must be set before startService, because the manager service reads it
        // asynchronously.
        Audio55562_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

        serviceIntent.putExtra(PLAYLIST_MANAGER_EXTRA_FILES_RES_ID, R.array.Audio55562_track_files);
        serviceIntent.putExtra(PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID,
                R.array.Audio55562_track_titles);
        serviceIntent.putExtra(PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID,
                R.array.Audio55562_track_descriptions);
        serviceIntent.putExtra(PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID,
                R.array.Audio55562_track_types);
        serviceIntent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, "Audio55562_playlist.json");
        // Requests a save after expansion. The file name matches the one that loadPlaylist reads.
        serviceIntent.putExtra(PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING, true);

        this.startService(serviceIntent);
        // If the menu does not exist yet, this only records the request for onCreateOptionsMenu.
        this.startRefreshSpinner();
    }

    /**
     * True only with a bound service and a playlist that isSamePlaylist matches against the
     * service's playlist. It gates every AudioServiceReceiver update and the routing of previous
     * and next.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null) && (playlist != null) &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Resolves a cache file name to a path through the cache service and checks that the file
     * exists. A null service, or a null or empty name, gives false without touching the disk.
     */
    private boolean isCachedFileAvailable(String path) {
        return (audioCacheService != null) && (path != null) && (path.length() > 0)
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * Creates the adapter on the first call, with this activity as the listener for clicks, menus,
     * progress and ads. Later calls only swap the adapter's playlist. The saved scroll position is
     * then restored, and if the service is bound, any autoplay request is consumed.
     */
    private void refreshAdapter() {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(this, this, this, playlist,
                            R.layout.audio_list_row_audio55562));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Scrolls to the listIndex saved by saveScrollPosition, so the view keeps its place after
        // a reload.
        restoreScrollPosition();

        if ((playlist != null) && (audioService != null)) {
            // A track from the launch intent plays only while the service is stopped, or is
            // paused on another playlist. It is cleared either way, so it is tried only once.
            if (autoPlayTrack >= 0) {
                boolean sameAsServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // For example, if the service is paused on a different playlist, the requested
                // track starts here. If it is paused on this playlist, it keeps its position and
                // the request is dropped.
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !sameAsServicePlaylist)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;

            } else {
                // Track 0 plays under the same conditions when autoPlayFirst is set. Either way
                // autoPlayFirst is cleared below, so this happens only once.
                if (!autoPlayFirst) {
                    return;
                }
                boolean sameAsServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !sameAsServicePlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayFirst = false;
        }
    }

    // Hands this playlist to the service, keeping the service's current track and state
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a service or a new playlist. When the service has no playlist, the
        // new one is simply installed.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                // When the service holds a different object with another identity, the method
                // returns without touching the service, so another screen's playback is left
                // alone.
                if (!servicePlaylist.equals(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The service's index is trusted only if its item still matches the service's
                    // current item. Otherwise the current item is searched for in the new
                    // playlist, first as an item and then by URL. For example, if index 4 now
                    // points at another track and the current item is found at 2, the new
                    // playlist's index becomes 2.
                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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

                    // An index of -1, meaning not found, leaves the new playlist's own index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // Copies the playback state so the list shows the same playing, paused or stopped
                // state as the service.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // playerType is reset to 0 each time the playlist is installed, as in the other places
            // that install a playlist.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

    /**
     * Redraws both indicators from the effective modes, which are saved preferences first.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Settings.System.canWrite exists from API 23 (M). On earlier versions the right is granted at
     * install, so true is returned.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ?
                Settings.System.canWrite(this) : true;
    }

    /**
     * The platform reports a mounted and writable volume as MEDIA_MOUNTED. Any other state blocks
     * setting sounds.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, together with the
     * playlist's playback state and current index, in the activity's private preferences. Only
     * listIndex is read back, by restoreScrollPosition. commit writes synchronously.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            // NO_POSITION is returned when no row is fully visible, for example with an empty
            // list.
            int firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleIndex == RecyclerView.NO_POSITION) firstVisibleIndex = 0;

            SharedPreferences sp = this.getPreferences(Context.MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor editor = sp.edit();

                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleIndex);

                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Runs after each adapter setup. When nothing was saved, the list is scrolled to row 0.
     */
    private void restoreScrollPosition() {
        SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
        if (sp != null) {
            int firstVisibleIndex = sp.getInt("listIndex", 0);
            if (layoutManager != null) layoutManager.scrollToPosition(firstVisibleIndex);
        }
    }

    /**
     * Preference file for the shuffle and repeat modes. It is separate from the per-activity file
     * that holds the scroll position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.quavafen.zainuddin.mz.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Because a missing key already yields SEQUENTIAL, the fallbacks to the playlist, the service
     * and SEQUENTIAL are reached only when getPrefs returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = readSavedShuffleMode();

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * As with shuffle, a missing REPEAT_MODE key yields OFF, so the saved preference decides
     * whenever getPrefs returns an object.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = readSavedRepeatMode();

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * A stored name that is not a ShuffleMode constant makes valueOf throw. Only setShuffleMode
     * writes this key, using mode.name().
     */
    private Playlist.ShuffleMode readSavedShuffleMode() {
        SharedPreferences sp = getPrefs();
        return (sp != null) ? Playlist.ShuffleMode.valueOf(sp.getString("PLAYLIST_MODE",
                Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    private Playlist.RepeatMode readSavedRepeatMode() {
        SharedPreferences sp = getPrefs();
        return (sp != null) ? Playlist.RepeatMode.valueOf(sp.getString("REPEAT_MODE",
                Playlist.RepeatMode.OFF.name())) : null;
    }

    /**
     * Marks the index as current in the local playlist. If the adapter has an item there and the
     * service is bound, the playlist is installed in the service and its play action is started
     * for that index. Without an established binding, it binds with the same intent and returns,
     * and onServiceConnected refreshes the UI.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) playlist.setCurrentIndex(trackIndex);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (((adapter != null) ? (AudioItem) adapter.getItem(trackIndex) : null) != null
                && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setAutoPlay(false);

            // The action and the class come from the service instance, so the intent reaches the
            // running service.
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            serviceIntent.putExtra("com.quavafen.zainuddin.mz.extra.TRACK_INDEX", trackIndex);
            startService(serviceIntent);

            // Clearing titleView makes the next setTrackTitle look the view up again, and lets
            // refreshPlayerUi replace the title with the new track's text.
            titleView = null;

            // Bind to service if needed
            if (!serviceBound) {
                // Marks the binding as pending so onStart does not bind a second time before the
                // connection arrives.
                serviceBinding = true;
                bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            // Already bound, so the UI is refreshed now rather than in onServiceConnected.
            refreshPlayerUi();
        }
    }

    /**
     * Applies the mode to the local playlist, reshuffling it when shuffle is turned on, then to
     * the service's playlist. It then updates the icon, saves the name under PLAYLIST_MODE, and
     * shows the message if it is not empty. Switching back to SEQUENTIAL only sets the flag on
     * both playlists.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
        }

        // The service's playlist is shuffled too unless it holds the same tracks
        Playlist audioPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = mode;
            // The service's list is not shuffled again when it holds the same tracks as the local
            // playlist just shuffled. With no local playlist, the service's list is always
            // shuffled.
            if ((mode == Playlist.ShuffleMode.SHUFFLE) && ((playlist != null) ?
                    !audioPlaylist.hasSameTracks(playlist) : true)) {
                audioPlaylist.shuffle();
            }
        }

        updateShuffleIcon(mode);

        // The saved value is what getShuffleMode reads first, so it decides the mode from then on.
        SharedPreferences sp = getPrefs();
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * SEQUENTIAL resets the drawable and tints it with secondaryColor. SHUFFLE keeps the current
     * drawable and tints it with primaryColor. A missing indicator view is ignored.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button;
        int color;

        if ((button = (ImageButton) findViewById(R.id.indicator_shuffle)) != null) {
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;

                case SHUFFLE:
                    color = primaryColor;
                    break;

                default:
                    button.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the repeat mode to the service and the local playlist, then updates the icon and
     * saves the name under REPEAT_MODE. Callers pass null as the message to change the mode
     * without a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences sp = getPrefs();
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK uses the repeat-one drawable. OFF and ALL_TRACKS share the plain drawable and
     * differ only by tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView button;
        int color;

        if ((button = (ImageView) findViewById(R.id.indicator_repeat)) != null) {
            switch (mode) {
                case OFF:
                    button.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;

                case ONE_TRACK:
                    button.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;

                case ALL_TRACKS:
                    button.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // This theme-color filter is replaced by the primaryColor filter set after the
                    // switch.
                    button.setColorFilter(
                            ThemeUtils.resolveColor(Audio55562.this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;

                default:
                    button.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Null or empty messages are ignored, which lets the menu handlers pass null to change a mode
     * silently.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            // The toast is created with empty text and filled by setText, so one instance serves
            // every message.
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Both buttons go to the same listener, which tells them apart by the button constant.
     * Cancelling the dialog goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(R.string.yes, listener)
                .setNegativeButton(R.string.no, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * toolbarColor -1 means the primary color comes from the toolbar theme attribute. If that
     * attribute resolves to 0, primaryColor keeps its previous value. secondaryColor starts as
     * primaryColor and is derived from the theme when there is one. Play, pause, previous, next
     * and the labels get the primary color; the shuffle and repeat indicators get the secondary
     * one.
     */
    private void applyColors(int toolbarColor) {
        int toolbarThemeId;

        if (toolbarColor == -1) {
            // Default colors from the toolbar theme
            if ((toolbarThemeId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme)) != 0) {
                toolbarColor = primaryColor =
                        ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, toolbarThemeId));
            }
        } else {
            primaryColor = toolbarColor;
        }

        // With no toolbar theme, both indicator tints equal the primary color.
        secondaryColor = primaryColor;
        if ((toolbarThemeId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme)) != 0) {
            secondaryColor =
                    ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(Audio55562.this, toolbarThemeId),
                            primaryColor);
        }

        ImageView v;
        TextView t;

        // Each view is optional. A layout without it is skipped.
        if ((v = (ImageView) findViewById(R.id.play)) != null) {
            v.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        if ((v = (ImageView) findViewById(R.id.pause)) != null) {
            v.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        if ((t = (TextView) findViewById(R.id.track_title)) != null) {
            t.setTextColor(primaryColor);
        }
        if ((t = (TextView) findViewById(R.id.time_current)) != null) {
            t.setTextColor(primaryColor);
        }
        if ((v = (ImageView) findViewById(R.id.prev)) != null) {
            v.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        if ((v = (ImageView) findViewById(R.id.next)) != null) {
            v.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        if ((v = (ImageView) findViewById(R.id.indicator_shuffle)) != null) {
            v.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        if ((v = (ImageView) findViewById(R.id.indicator_repeat)) != null) {
            v.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        if ((t = (TextView) findViewById(R.id.time_total)) != null) {
            t.setTextColor(primaryColor);
        }
    }

    ////// Service bindings

    private ServiceConnection serviceConnection = new ServiceConnection() {
        // Takes the service instance from the binder, refreshes the transport bar, and resumes
        // blinking if the service is paused on this playlist. It then reconciles the playlists,
        // consumes any autoplay request and redraws the mode icons.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder must be a ServiceBinder; any other binder makes the cast throw.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // Runs before the playlist is reconciled, so it compares against the activity's
            // current object.
            Audio55562.this.refreshPlayerUi();

            if ((Audio55562.this.audioService != null) && Audio55562.this.isPlayingThisPlaylist()
                    && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                Audio55562.this.startTitleBlink();
            }

            // Check service playlist and activity playlist
            if ((Audio55562.this.playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // When the service already holds a non-empty playlist with the same identity, the
                // activity adopts the service's object, so both share one current index and state.
                // A different playlist in the service is left playing untouched.
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if (Audio55562.this.playlist.isSamePlaylist(servicePlaylist)) {
                        Audio55562.this.playlist = servicePlaylist;
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter playlistAdapter =
                                (PlaylistAdapter) Audio55562.this.recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }

                } else {
                    // Service has no playlist yet; use ours
                    audioService.setPlaylist(Audio55562.this.playlist);
                    audioService.playerType = 0;
                    audioService.setAutoPlay(false);
                }

                // Consumed here as in refreshAdapter. autoPlayFirst plays track 0 here without
                // checking the service state, unlike refreshAdapter.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !isPlayingThisPlaylist())) {
                        Audio55562.this.playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayFirst = false;

                } else if (autoPlayFirst) {
                    Audio55562.this.playTrack(0);
                    autoPlayFirst = false;
                }
            }

            Audio55562.this.updateModeIcons();
        }

        // Only the bound flag is cleared. audioService keeps its last reference until onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * On connection, it stores the service, calls selectFile with the shared cache file name and
     * then mergeCache with this screen's own file. A disconnect also drops cacheListener.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeCache("Audio55562_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheListener = null;
        }
    };

    /**
     * A swatch primary color of -1 leaves the controls background unchanged. The swatch's
     * secondary color is passed to applyColors as the toolbar color, so -1 there falls back to the
     * toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int secondaryColor) {
        LinearLayout controlsView;

        if (primaryColor != -1) {
            this.swatchColor = primaryColor;
            if ((controlsView = (LinearLayout) findViewById(R.id.music_controls)) != null) {
                controlsView.setBackgroundColor(this.swatchColor);
            }
        }

        this.applyColors(secondaryColor);
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettings. If the right
     * was granted, the parked request resumes through checkAndSetSound, which then deals with the
     * storage permission; otherwise the request is dropped. Other codes go only to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingType != -1) && (pendingIndex != -1)) {
                    checkAndSetSound(pendingType, pendingIndex);
                }

            } else {
                pendingType = -1;
                pendingIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Parks the request and asks for confirmation before opening the system screen where this
     * package can be allowed to modify system settings. The result returns to onActivityResult
     * with code 50. Declining or cancelling clears the pending pair.
     */
    private void requestWriteSettings(int parameterType, int parameterIndex) {
        // Save parameters
        pendingType = parameterType;
        pendingIndex = parameterIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: URI opens the settings page for this package only.
                                intent.setData(Uri.parse("package:com.quavafen.zainuddin.mz"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                });
    }

    /**
     * The item id carries the track index and the group id selects the action. An id of -1 and any
     * unknown group go to the superclass. Every handled group returns true, even when its
     * conditions fail and nothing happens.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        if (trackIndex == -1) return super.onContextItemSelected(item);

        AudioItem currentItem;
        Intent serviceIntent = null;
        int groupId = item.getGroupId();

        switch (groupId) {
            // Stores the item and opens progress dialog 3. onPrepareDialog for that dialog starts
            // the fetch.
            case 6:
                if ((playlist != null) &&
                        ((currentItem = playlist.getItem(trackIndex)) != null)) {
                    this.trackInfoItem = currentItem;
                    Audio55562.this.showDialog(3);
                }
                break;

            // Each sound type needs the write-settings right first. Without it,
            // requestWriteSettings parks the request and checkAndSetSound runs after the settings
            // screen returns.
            case 1:
                if (showRingtone) {
                    if (canWriteSettings()) {
                        checkAndSetSound(1, trackIndex);
                    } else {
                        requestWriteSettings(1, trackIndex);
                    }
                }
                break;

            case 2:
                if (showNotificationSound) {
                    if (canWriteSettings()) {
                        checkAndSetSound(2, trackIndex);
                    } else {
                        requestWriteSettings(2, trackIndex);
                    }
                }
                break;

            case 3:
                if (showAlarmSound) {
                    if (canWriteSettings()) {
                        checkAndSetSound(3, trackIndex);
                    } else {
                        requestWriteSettings(3, trackIndex);
                    }
                }
                break;

            case 4:
                if (showShare) {
                    if (playlist != null) {
                        if ((currentItem = playlist.getItem(trackIndex)) != null) {
                            // describeItem returns an empty string only when the item has neither
                            // a title nor a URL. In that case the session label is shared instead.
                            String messageText = describeItem(currentItem);
                            if (messageText.length() == 0) {
                                messageText = getString(R.string.listening_to,
                                        SessionCounter.getSessionLabel(this, sessionCount));
                            }

                            serviceIntent = new Intent(android.content.Intent.ACTION_SEND);
                            serviceIntent.setType("text/plain");
                            serviceIntent.putExtra(
                                    android.content.Intent.EXTRA_TEXT, messageText);

                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }

                    if (serviceIntent != null) Audio55562.this.startActivity(serviceIntent);
                }
                break;

            // Queues a download that starts playback when it finishes. playIntent targets
            // AudioService's PLAY action and carries the track index, the playlist id, the
            // manager's preferences name, an optional title, and a pending intent that reloads the
            // saved playlist. With the cache service bound, the download is handed over directly;
            // otherwise the DOWNLOAD action is started with AUTOPLAY set to true.
            case 11:
                if (playlist != null) {
                    if (((currentItem = playlist.getItem(trackIndex)) != null) &&
                            currentItem.isDownloadable() && !currentItem.type.isLive()) {
                        // Each PendingIntent gets its own request code from RequestCodes.next.
                        // Intents that differ only in extras count as equal, so this keeps a later
                        // download from replacing an earlier one's pending intent.
                        int requestCode = RequestCodes.next();
                        Playlist localPlaylist = playlist;
                        String itemTitle = currentItem.title;

                        // Intent that starts playback once the download is done
                        Intent playIntent = new Intent("com.quavafen.zainuddin.mz.audio.action.PLAY",
                                null, this, AudioService.class);
                        // The playlist id and the load intent let the service find and reload this
                        // playlist after the screen is gone.
                        playIntent.putExtra("com.quavafen.zainuddin.mz.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.quavafen.zainuddin.mz.extra.PLAYER_TYPE", 0);

                        if (localPlaylist != null) {
                            playIntent.putExtra("com.quavafen.zainuddin.mz.extra.PLAYLIST_ID",
                                    localPlaylist.id);
                        }

                        playIntent.putExtra("com.quavafen.zainuddin.mz.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio55562_PlaylistManager.getPreferencesName());

                        if ((itemTitle != null) && !itemTitle.isEmpty()) {
                            playIntent.putExtra("com.quavafen.zainuddin.mz.extra.TITLE", itemTitle);
                        }

                        // The load intent reads the same file that savePlaylist writes.
                        Intent loadIntent = Audio55562_PlaylistManager.createLoadIntent(Audio55562.this,
                                "Audio55562_playlist.json");
                        playIntent.putExtra("com.quavafen.zainuddin.mz.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(Audio55562.this, RequestCodes.next(),
                                        loadIntent, 0));

                        // Flags 0 returns an existing matching PendingIntent or creates a new one.
                        // A null result shows the unable_to_start toast.
                        PendingIntent pendingIntent =
                                PendingIntent.getService(this, requestCode, playIntent, 0);

                        if (pendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadAudio(currentItem.url, false, true,
                                        pendingIntent);

                            } else {
                                serviceIntent = new Intent("com.quavafen.zainuddin.mz.AudioCache.action.DOWNLOAD",
                                        null, this.getApplicationContext(),
                                        AudioCacheService.class);
                                serviceIntent.putExtra("com.quavafen.zainuddin.mz.extra.FROM_URI",
                                        currentItem.url);
                                serviceIntent.putExtra("com.quavafen.zainuddin.mz.extra.AUTOPLAY", true);
                                serviceIntent.putExtra("com.quavafen.zainuddin.mz.extra.AUTOPLAY_INTENT",
                                        pendingIntent);
                                startService(serviceIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(Audio55562.this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Downloads for offline use without autoplay, through the bound service or through the
            // DOWNLOAD action with AUTOPLAY set to false.
            case 12:
                if (playlist != null) {
                    if (((currentItem = playlist.getItem(trackIndex)) != null) &&
                            currentItem.isDownloadable() && !currentItem.type.isLive()) {

                        if (audioCacheService == null) {
                            serviceIntent = new Intent("com.quavafen.zainuddin.mz.AudioCache.action.DOWNLOAD", null,
                                    this.getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.quavafen.zainuddin.mz.extra.FROM_URI",
                                    currentItem.url);
                            serviceIntent.putExtra("com.quavafen.zainuddin.mz.extra.AUTOPLAY", false);
                            startService(serviceIntent);

                        } else {
                            audioCacheService.downloadAutoplay(currentItem.url, false);
                        }
                    }
                }
                break;

            // Cancelling needs a bound cache service. Without one this action has no effect.
            case 13:
                if ((playlist != null) && (audioCacheService != null) &&
                        ((currentItem = playlist.getItem(trackIndex)) != null)) {

                    audioCacheService.cancelDownload(currentItem.url);
                }
                break;

            // Both groups play the selected row through playTrack.
            case 14:
            case 15:
                playTrack(trackIndex);

                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Pauses only when the row is the current track of the playlist the service is
            // playing. A pause request for any other row is ignored.
            case 16:
                if ((audioService != null) && (playlist != null) &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 0;
                    audioService.setAutoPlay(false);

                    serviceIntent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(serviceIntent);
                }
                break;

            // Stops under the same condition as pause: the row must be the service's current track
            // on this playlist.
            case 17:
                if ((audioService != null) && (playlist != null) &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 0;
                    audioService.setAutoPlay(false);

                    serviceIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(serviceIntent);
                }
                break;

            // Resets a track's stored progress to 0. For the service's current track it also seeks
            // to 0. For any other track it needs the cache service. The list repaints only when
            // something was reset.
            case 18:
                if ((audioService != null) && (playlist != null)) {
                    boolean updateUi = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        // Rewind the track that is loaded in the service
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUrl(trackIndex), 0);
                        }
                        updateUi = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getUrl(trackIndex), 0);
                        updateUi = true;
                    }
                    if (updateUi) {
                        RecyclerView.Adapter adapter = Audio55562.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletes the cached file through the bound service, or by starting the DELETE action
            // when the service is not bound.
            case 19:
                if (playlist != null) {
                    if ((currentItem = playlist.getItem(trackIndex)) != null) {

                        if (audioCacheService == null) {
                            serviceIntent = new Intent("com.quavafen.zainuddin.mz.AudioCache.action.DELETE", null,
                                    this.getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.quavafen.zainuddin.mz.extra.FROM_URI",
                                    currentItem.url);

                            startService(serviceIntent);

                        } else {
                            audioCacheService.deleteCache(currentItem.url);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Sets up views and listeners, restores the track-info and status fields, and reads
     * AutoPlayTrack from the launching intent. It then gets the playlist in one of three ways:
     * wait for a manager that is already loading or expanding, ask the manager to load the saved
     * file when the resources describe an expandable playlist, or build the playlist here from the
     * resource arrays. Colors are applied last with -1, meaning theme defaults.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Playlist.PlaylistExpander playlistBuilder;
        Intent startingIntent;
        ImageButton v;
        boolean hasPendingTrackInfo;

        super.onCreate(savedInstanceState);

        // Must be set before onStart, which registers every receiver through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        Audio55562.this.setToolbarTitle(R.string.Audio55562_activity_title);

        // The controls are inflated into the stub. With NO_ID as the inflated id, the inflated
        // root keeps whatever id its own layout gives it.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);

            stub.setInflatedId(View.NO_ID);

            // If not used, hide it
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each control gets this activity as its click listener, and onClick tells them apart by
        // view id. Missing views are skipped.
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

        if ((v = (ImageButton) findViewById(R.id.prev)) != null) {
            v.setOnClickListener(this);
        }
        if ((v = (ImageButton) findViewById(R.id.next)) != null) {
            v.setOnClickListener(this);
        }
        if ((v = (ImageButton) findViewById(R.id.indicator_shuffle)) != null) {
            v.setOnClickListener(this);
        }
        if ((v = (ImageButton) findViewById(R.id.indicator_repeat)) != null) {
            v.setOnClickListener(this);
        }

        // The list must exist in the layout. Its size is fixed, so adapter changes do not trigger
        // a new layout of the RecyclerView itself.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Read only once, even if onCreate runs again on the same instance.
        if (this.sessionCount == -1) {
            this.sessionCount = SessionCounter.getSessionIndex(this);
        }

        // hasPendingTrackInfo is true when the info dialog was showing or a fetch was under way,
        // which is shown by a restored trackInfoItem. It shortens the load age limit below.
        if (savedInstanceState != null) {
            hasPendingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            showingTrackInfo = hasPendingTrackInfo;
            lastBadHtml = savedInstanceState.getString(LAST_TRACK_BAD_HTML_KEY);
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            if (trackInfoItem != null) {
                hasPendingTrackInfo = true;
            }
            trackInfoTitle =
                    savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum =
                    savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist =
                    savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear =
                    savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast =
                    savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription =
                    savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY =
                    savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);

            if (statusText != null) Audio55562.this.setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY_KEY);
            needRefresh = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
        } else {
            hasPendingTrackInfo = false;
        }

        // AutoPlayTrack defaults to -1, meaning no track starts automatically.
        if ((startingIntent = getIntent()) != null) {
            autoPlayTrack = startingIntent.getIntExtra("AutoPlayTrack", -1);
            startingIntent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;

        // If the manager is already loading or expanding, no new request is sent. Its broadcast
        // will deliver the playlist to the receiver registered in onStart.
        if (!Audio55562_PlaylistManager.isLoadingOrExpanding(this)) {
            if ((playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio55562_track_types, R.array.Audio55562_track_files))) {
                // Load the saved playlist; a cached one is accepted when track info is pending
                needRefresh = true;
                // With track info shown or pending, the age limit is 0. Otherwise it is 86400000
                // ms (24 hours).
                loadPlaylist(((!showingTrackInfo) && (!hasPendingTrackInfo)) ?
                        86400000L : 0L);

            } else {
                // Build it in place from the resources
                playlistBuilder = new Playlist.PlaylistExpander(this);

                playlistBuilder.id = "Audio55562/playlist_8";
                // fromResources returns the builder that is configured next. The modes come from
                // preferences, so they survive restarts.
                Playlist.PlaylistExpander sourcesBuilder = playlistBuilder.fromResources(this,
                        R.array.Audio55562_track_files, R.array.Audio55562_track_titles,
                        R.array.Audio55562_track_descriptions, R.array.Audio55562_track_types);
                sourcesBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                sourcesBuilder.shuffleMode = Audio55562.this.getShuffleMode();
                sourcesBuilder.repeatMode = Audio55562.this.getRepeatMode();
                sourcesBuilder.ownerName = this.getClass().getName();

                playlist = sourcesBuilder.build();
                refreshAdapter();
            }

        } else {
            // After a fresh start, no saved state supplies the expandable flags, so they are
            // computed here. The spinner shows only while the manager is expanding.
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable =
                        Playlist.isExpandable(this,
                                R.array.Audio55562_track_types, R.array.Audio55562_track_files);
            }

            if (Audio55562_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Records the display rotation at creation time.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }

        applyColors(-1);
    }

    @Override
    public void onClick(View view) {
        Intent serviceIntent;

        // A null view is ignored. Otherwise the view id selects the action.
        if (view == null) return;

        switch (view.getId()) {
            // Installs this playlist in the service before every play, then plays the playlist's
            // current index, or 0 with no playlist. Pressing play here therefore takes over from
            // whatever the service was playing.
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;

                    serviceIntent =
                            new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    serviceIntent.putExtra("com.quavafen.zainuddin.mz.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    serviceIntent.putExtra("com.quavafen.zainuddin.mz.extra.PLAYER_TYPE", 0);
                    startService(serviceIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;

            case R.id.pause:
                if (audioService != null) {
                    serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;

            // While the service plays this playlist, previous and next go to the service.
            // Otherwise only the local current index moves and the list repaints, so nothing
            // starts playing.
            case R.id.prev:
                if (isPlayingThisPlaylist()) {
                    serviceIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(serviceIntent);

                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case R.id.next:
                if (isPlayingThisPlaylist()) {
                    serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(serviceIntent);

                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }

                break;

            // Change shuffle mode
            case R.id.indicator_shuffle:
                // Toggles on the effective mode, which is the saved preference, and shows the
                // matching toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;

            // Cycle repeat mode: off, one track, all tracks
            case R.id.indicator_repeat:
                Playlist.RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dialog 2 is the track info view, filled each time in onPrepareDialog; its OK button and its
     * cancel both clear showingTrackInfo. Dialog 3 is an indeterminate progress dialog. Cancelling
     * it while a fetch runs cancels the fetch and removes the dialog, so it is built again next
     * time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2:
                // Inflated without a parent, because the AlertDialog hosts it through setView.
                trackInfoView = LayoutInflater.from(Audio55562.this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

                break;

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            Audio55562.this.removeDialog(3);
                        }
                    }
                });

                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * For dialog 2, each of artist, album, year, shoutcast and description shows its heading, line
     * and text only when the value is not empty; the title always shows, with track_has_no_title
     * as the fallback. For dialog 3, it starts the fetch that suits the item. A null item just
     * removes the dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if ((this.showingTrackInfo) && (this.trackInfoView != null)) {
                TextView trackInfoText;
                View trackInfoLabel;
                View trackInfoSeparator;

                if ((trackInfoText = (TextView) trackInfoView.findViewById(R.id.title_text)) != null) {
                    trackInfoText.setText((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0) ?
                            this.trackInfoTitle : getString(R.string.track_has_no_title));
                }

                trackInfoLabel = this.trackInfoView.findViewById(R.id.artist_heading);
                trackInfoSeparator = this.trackInfoView.findViewById(R.id.artist_line);
                trackInfoText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);

                // The same show-or-hide pattern repeats for each field, so an empty value leaves
                // no gap in the layout.
                if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0)) {
                    if (trackInfoLabel != null) trackInfoLabel.setVisibility(View.VISIBLE);
                    if (trackInfoSeparator != null) trackInfoSeparator.setVisibility(View.VISIBLE);
                    if (trackInfoText != null) {
                        trackInfoText.setText(this.trackInfoArtist);
                        trackInfoText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackInfoLabel != null) trackInfoLabel.setVisibility(View.GONE);
                    if (trackInfoSeparator != null) trackInfoSeparator.setVisibility(View.GONE);
                    if (trackInfoText != null) trackInfoText.setVisibility(View.GONE);
                }

                trackInfoLabel = this.trackInfoView.findViewById(R.id.album_heading);
                trackInfoSeparator = this.trackInfoView.findViewById(R.id.album_line);
                trackInfoText = (TextView) this.trackInfoView.findViewById(R.id.album_text);

                if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0)) {
                    if (trackInfoLabel != null) trackInfoLabel.setVisibility(View.VISIBLE);
                    if (trackInfoSeparator != null) trackInfoSeparator.setVisibility(View.VISIBLE);
                    if (trackInfoText != null) {
                        trackInfoText.setText(this.trackInfoAlbum);
                        trackInfoText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackInfoLabel != null) trackInfoLabel.setVisibility(View.GONE);
                    if (trackInfoSeparator != null) trackInfoSeparator.setVisibility(View.GONE);
                    if (trackInfoText != null) trackInfoText.setVisibility(View.GONE);
                }

                trackInfoLabel = this.trackInfoView.findViewById(R.id.year_heading);
                trackInfoSeparator = this.trackInfoView.findViewById(R.id.year_line);
                trackInfoText = (TextView) this.trackInfoView.findViewById(R.id.year_text);

                if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0)) {
                    if (trackInfoLabel != null) trackInfoLabel.setVisibility(View.VISIBLE);
                    if (trackInfoSeparator != null) trackInfoSeparator.setVisibility(View.VISIBLE);
                    if (trackInfoText != null) {
                        trackInfoText.setText(this.trackInfoYear);
                        trackInfoText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackInfoLabel != null) trackInfoLabel.setVisibility(View.GONE);
                    if (trackInfoSeparator != null) trackInfoSeparator.setVisibility(View.GONE);
                    if (trackInfoText != null) trackInfoText.setVisibility(View.GONE);
                }

                trackInfoLabel = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                trackInfoSeparator = this.trackInfoView.findViewById(R.id.shoutcast_line);
                trackInfoText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);

                if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0)) {
                    if (trackInfoLabel != null) trackInfoLabel.setVisibility(View.VISIBLE);
                    if (trackInfoSeparator != null) trackInfoSeparator.setVisibility(View.VISIBLE);
                    if (trackInfoText != null) {
                        trackInfoText.setText(this.trackInfoShoutcast);
                        trackInfoText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackInfoLabel != null) trackInfoLabel.setVisibility(View.GONE);
                    if (trackInfoSeparator != null) trackInfoSeparator.setVisibility(View.GONE);
                    if (trackInfoText != null) trackInfoText.setVisibility(View.GONE);
                }

                trackInfoLabel = this.trackInfoView.findViewById(R.id.description_heading);
                trackInfoSeparator = this.trackInfoView.findViewById(R.id.description_line);
                trackInfoText = (TextView) this.trackInfoView.findViewById(R.id.description_text);

                if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0)) {
                    if (trackInfoLabel != null) trackInfoLabel.setVisibility(View.VISIBLE);
                    if (trackInfoSeparator != null) trackInfoSeparator.setVisibility(View.VISIBLE);
                    if (trackInfoText != null) {
                        trackInfoText.setText(this.trackInfoDescription);
                        trackInfoText.setVisibility(View.VISIBLE);

                        // Restore the saved scroll position
                        final ScrollView scrollView;
                        // The scroll is posted so it runs after layout, once the description has a
                        // height. trackInfoScrollY is 0 for a new dialog and holds the saved value
                        // after recreation.
                        if ((scrollView =
                                (ScrollView) this.trackInfoView.findViewById(R.id.scrollview)) != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (trackInfoLabel != null) trackInfoLabel.setVisibility(View.GONE);
                    if (trackInfoSeparator != null) trackInfoSeparator.setVisibility(View.GONE);
                    if (trackInfoText != null) trackInfoText.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // Live streams get an HTML fetch, bundled assets an asset read, and other items a
            // stream read. Every path ends in showTrackInfo.
            final AudioItem item = this.trackInfoItem;

            if (item != null) {
                if (item.type.isLive()) {
                    // A live URL that failed before skips the fetch. For example, after a fetch of
                    // URL u returned nothing, lastBadHtml is u, and the next request for u goes
                    // straight to showTrackInfo with an empty result.
                    if (isNewHtml(item.url)) {
                        this.trackInfoItem = item;
                        HtmlFetchTask htmlTask = new HtmlFetchTask(
                                new TrackInfoTask.Listener() {
                                    @Override
                                    public final void onTrackInfo(DownloadResult result) {
                                        // A null result, or one identical to
                                        // DownloadResult.empty(), marks the URL as bad for
                                        // isNewHtml.
                                        if (result == null || result == DownloadResult.empty()) {
                                            lastBadHtml = item.url;
                                        }
                                        showTrackInfo(item, result);
                                    }
                                });
                        // Stored so that cancelling dialog 3 or onDestroy can cancel it.
                        trackInfoTask = htmlTask;
                        htmlTask.execute(new String[]{item.url});
                        return;
                    }

                    showTrackInfo(item, DownloadResult.empty());
                    return;
                }

                this.trackInfoItem = item;
                TrackInfoTask.Listener resultHandler =
                        new TrackInfoTask.Listener() {
                            @Override
                            public final void onTrackInfo(DownloadResult result) {
                                showTrackInfo(item, result);
                            }
                        };

                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(resultHandler);
                    trackInfoTask = assetTask;

                    // Assets inside the playlist's folder are opened as folder/url. For example,
                    // folder "a" and url "b.mp3" give "a/b.mp3"; an empty or null folder uses the
                    // url as it is. If opening fails, the dialog is still replaced, with empty
                    // info, on the next handler turn.
                    try {
                        String folder = playlist != null ? playlist.folder : null;
                        String path = (folder != null) && !"".equals(folder) ?
                                folder + "/" + item.url : item.url;

                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});

                    } catch (IOException ioe) {
                        ioe.printStackTrace();

                        trackInfoTask = null;
                        trackInfoItem = null;

                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    showTrackInfo(item, DownloadResult.empty());
                                }
                            });
                        }
                    }
                    return;
                }

                // Non-live items that are not assets are read from their URL by a stream task.
                StreamInfoTask streamTask = new StreamInfoTask(resultHandler);
                trackInfoTask = streamTask;
                streamTask.execute(new String[]{item.url});
                return;
            }

            // Reached only with no item. Removal is posted to the handler so the dialog is not
            // removed from inside its own preparation.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Clears the pending task and item at once. On the handler's thread it then swaps the progress
     * dialog for the info dialog and resets the scroll to the top.
     */
    private void showTrackInfo(final AudioItem item, final DownloadResult result) {
        this.trackInfoTask = null;
        this.trackInfoItem = null;

        // The handler was created with the activity, so the swap runs on the main thread whatever
        // thread the fetch callback used.
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    applyTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    Audio55562.this.showDialog(2);
                }
            });
        }
    }

    /**
     * With a real result, the title gains the current song after a blank line, and the shoutcast
     * text lists online status, listeners, peak, maximum and bitrate, one per line. Without one,
     * only the item's title and description are used. Artist, album and year are always cleared.
     */
    private void applyTrackInfo(AudioItem item, DownloadResult result) {
        String shoutcast;

        if ((result != null) && (result != DownloadResult.empty())) {
            // The platform line separator; two in a row give the blank line between the item title
            // and the song.
            String s = System.getProperty("line.separator");

            // For example, item "Radio X" with song "Song Y" gives "Radio X", an empty line, then
            // "Song Y". An empty song title leaves "Radio X" alone.
            trackInfoTitle = (result.getSongTitle().length() > 0) ?
                    item.title + s + s + result.getSongTitle() : item.title;
            shoutcast = new StringBuilder()
                    .append(getString((result.online != 0) ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(s)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)))
                    .append(s)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(result.peakListeners))).append(s)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(result.maxListeners))).append(s)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate)))
                    .toString();
        } else {
            // No current track info
            trackInfoTitle = item.title;
            shoutcast = "";
        }

        // These fields are what onPrepareDialog shows and what onSaveInstanceState stores.
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * A null URL counts as not new, so no fetch starts for it. Any URL other than the last failed
     * one counts as new.
     */
    private boolean isNewHtml(String uri) {
        return (uri != null) && !uri.equals(lastBadHtml);
    }

    /**
     * For example, title "T" with artist "B" and URI "u" gives "T (B) u", which is then wrapped in
     * listening_to. With no title, only the URI is used. With neither, the result is empty.
     */
    private String describeItem(AudioItem currentItem) {
        // Starts empty so that an item with no title and no URL returns "".
        String messageText = "";
        String title, album, artist, year;
        boolean hasAlbum, hasArtist, hasYear;

        if (currentItem != null) {
            if (((title = currentItem.title) != null) && (title.length() > 0)) {
                album = currentItem.album;
                artist = currentItem.artist;
                year = currentItem.year;
                hasAlbum = (album != null) && (album.length() > 0);
                hasArtist = (artist != null) && (artist.length() > 0);
                hasYear = (year != null) && (year.length() > 0);

                // For example, album "A", artist "B" and year "Y" give the suffix " (A, B, Y)".
                // Missing parts drop out together with their comma.
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";

                    if (hasAlbum) {
                        title += album;

                        if (hasArtist) {
                            title += ", " + artist;
                        }

                        if (hasYear) {
                            title += ", " + year;
                        }

                    } else if (hasArtist) {
                        title += artist;

                        if (hasYear) {
                            title += ", " + year;
                        }

                    } else if (hasYear) {
                        title += year;
                    }

                    title += ")";
                }

                // Append URI if there is one
                if (currentItem.hasUrl()) {
                    if (title.length() > 0) title += " ";
                    title += currentItem.url;
                }

                messageText = title;

            } else if ((currentItem.url != null) && (currentItem.url.length() > 0)) {
                // No title for item; use URI
                messageText = currentItem.url;
            }
        }

        // Only a non-empty description is wrapped in the listening_to string. Callers test for ""
        // to choose their fallback.
        return messageText.length() > 0 ? getString(R.string.listening_to, messageText) : "";
    }

    /**
     * goto_current_track only shows the no_current_track toast. refresh saves the scroll position
     * and expands again. The repeat items need a playlist and go to the superclass otherwise. The
     * shuffle items change the mode but report false, so the superclass receives them too.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                saveScrollPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            // Prefers the service's now-playing text plus its current URL whenever it has a track,
            // even on another playlist. For example, "S" with URL "u" gives listening_to("S")
            // followed by " u". Without a service track, it describes this playlist's current
            // item. As a last resort it shares the session label.
            case R.id.share: {
                String messageText = "";
                if ((audioService != null) && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if ((nowPlaying != null) && (nowPlaying.length() > 0)
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        messageText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.hasUrl()) {
                        if (messageText.length() > 0) {
                            messageText = messageText + " ";
                        }
                        messageText = messageText + currentItem.url;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    // describeItem already wraps its text in listening_to.
                    messageText = describeItem(playlist.getCurrentItem());
                }
                if (messageText.length() == 0) {
                    messageText = getString(R.string.listening_to,
                            SessionCounter.getSessionLabel(this, sessionCount));
                }
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, messageText);
                startActivity(shareIntent);
                handled = true;
                break;
            }

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            // Sends the stop action when a service exists and reports the item as handled either
            // way.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Checks the submenu entries that match the effective shuffle and repeat modes, so the menu
     * reflects saved preferences each time it opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;
        SubMenu subMenu;

        // Shuffle mode state
        if ((item = menu.findItem(R.id.shuffle_mode)) != null) {
            if ((subMenu = item.getSubMenu()) != null) {
                // Any mode other than SEQUENTIAL checks the shuffle-on entry.
                int id = (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                if ((item = subMenu.findItem(id)) != null) {
                    item.setChecked(true);
                }
            }
        }

        // Repeat mode state
        if ((item = menu.findItem(R.id.repeat_mode)) != null) {
            if ((subMenu = item.getSubMenu()) != null) {
                // Starts from repeat off, so any mode other than ONE_TRACK or ALL_TRACKS checks
                // that entry.
                int id = R.id.repeat_mode_off;
                switch (this.getRepeatMode()) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                if ((item = subMenu.findItem(id)) != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Inflates the options menu, then keeps or removes the share and refresh items. refreshItem is
     * kept only when the playlist is expandable, and a spinner requested before the menu existed
     * is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        MenuItem item;

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When sharing is on, share is pinned to the toolbar with its icon. Otherwise it is
        // removed.
        if (showShareAction) {
            if ((item = menu.findItem(R.id.share)) != null) {
                // Make sure it's always available on the toolbar
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // If we have expandable data, show the refresh icon
        if (this.needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);

            if (this.startProgressWhenReady) {
                startRefreshSpinner();
            }

        } else {
            // Clearing refreshItem makes later spinner calls only record the request.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Loads the content ad into the same layout as in onCreate.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running info fetch and drops the service reference. Unbinding has already
     * happened in onStop.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Request codes 1 to 3 are the sound types from checkAndSetSound. A grant replays setSoundAt
     * with the parked index, and a denial does nothing. The pending pair is cleared afterwards in
     * every case, including unrelated codes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setSoundAt(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setSoundAt(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setSoundAt(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingType = -1;
        pendingIndex = -1;
    }

    /**
     * Looks the seek bar up again if onStop cleared it, then shows position 0 and 0:00.
     */
    private void resetAfterStop() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        this.setCurrentTime("0:00");
    }

    /**
     * Looks the label up lazily and writes the text only if the view exists.
     */
    private void setCurrentTime(String currentTime) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(currentTime);
        }
    }

    /**
     * Same lazy lookup as setCurrentTime, for the total duration label.
     */
    private void setTotalTime(String totalTime) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }

        if (this.totalTimeView != null) {
            this.totalTimeView.setText(totalTime);
        }
    }

    /**
     * Bundle keys for the state written in onSaveInstanceState and read back in onCreate. The
     * strings must stay unchanged for a restore to find its values.
     */
    static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    static final String LAST_TRACK_BAD_HTML_KEY = "LastBad7Html";
    static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
    static final String STATUS_TEXT_KEY = "StatusText";
    static final String START_PROGRESS_WHEN_READY_KEY = "StartProgressWhenActionReady";
    static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";

    /**
     * Saves the track-info and status fields that onCreate reads back. trackInfoItem is saved only
     * while a fetch is pending, which lets onCreate detect an interrupted fetch.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (this.trackInfoItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO_KEY, this.trackInfoItem);
        }
        outState.putString(LAST_TRACK_BAD_HTML_KEY, this.lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO_KEY, this.showingTrackInfo);

        // The dialog's scroll offset is read from the live view only while the dialog is showing.
        // Otherwise the key is absent and onCreate reads 0.
        if (this.showingTrackInfo && (this.trackInfoView != null)) {
            View scrollView;
            if ((scrollView = this.trackInfoView.findViewById(R.id.scrollview)) != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y_KEY, this.trackInfoScrollY);
            }
        }

        outState.putString(TRACK_INFO_TITLE_KEY, this.trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, this.trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, this.trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, this.trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, this.trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY, this.trackInfoDescription);

        // The refresh flags and status text let onCreate and onCreateOptionsMenu restore the
        // spinner and the title.
        outState.putBoolean(START_PROGRESS_WHEN_READY_KEY, this.startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION_KEY, this.needRefresh);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, this.playlistExpandable);
        outState.putString(STATUS_TEXT_KEY, this.statusText);
    }

    /**
     * Marks that the activity is being recreated for a configuration change. onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * For expandable playlists, the manager's last status decides. EXPANDED expands again, SAVED
     * reloads with a 24-hour age limit, and any other status leaves the playlist as it is. Ads
     * refresh first.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (this.playlistExpandable) {
            AdLoader.refresh();

            // Read from the manager's stored status rather than from broadcasts, which this screen
            // missed while stopped.
            PlaylistStatus status = Audio55562_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        saveScrollPosition();
        retaining = false; // Set again only if onRetainCustomNonConfigurationInstance() gets called
    }

    /**
     * Binds to AudioService with the START action only if no binding exists or is pending. Each
     * receiver is registered once; onStop clears them so the next onStart registers new ones. Ends
     * by refreshing the transport bar, which shows the idle state until the service connects.
     */
    @Override
    public void onStart() {
        super.onStart();

        this.playerType = PodcastPreferences.getDefaultPlayMode(this);

        // serviceBinding stays true after connecting, and onStop clears both flags, so this binds
        // at most once per start.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent serviceIntent = new Intent("com.quavafen.zainuddin.mz.audio.action.START", null, this,
                    AudioService.class);
            serviceIntent.putExtra("com.quavafen.zainuddin.mz.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // All three receivers use the local broadcast manager, so they receive only broadcasts
        // sent inside this app.
        if (audioReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.quavafen.zainuddin.mz.broadcast.STATE_CHANGED");
            filter.addAction("com.quavafen.zainuddin.mz.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.quavafen.zainuddin.mz.broadcast.POSITION_CHANGED");
            filter.addAction("com.quavafen.zainuddin.mz.broadcast.TRACK_CHANGED");
            filter.addAction("com.quavafen.zainuddin.mz.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.quavafen.zainuddin.mz.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.quavafen.zainuddin.mz.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter =
                    new IntentFilter(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED);
            filter.addAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED);
            filter.addAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED);
            filter.addAction(PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED);
            filter.addAction(PLAYLIST_MANAGER_BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        this.refreshPlayerUi();
    }

    /**
     * Looks up the seek bar on each call. When the service plays this playlist, the bar is enabled
     * and, with a track loaded, gets its maximum, position, total time and the one-second poll.
     * The seek listener is installed again each time. Otherwise the screen resets to an idle 0:00
     * display with the no_track title.
     */
    private void refreshPlayerUi() {
        if ((this.seekBar = (SeekBar) findViewById(R.id.seekbar)) != null) {
            if ((audioService != null) && isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(true);

                // Without a loaded track, the bar stays enabled at 0 and the labels are left as
                // they were.
                if (audioService.hasTrack()) {
                    this.seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when no view is cached yet, no status exists, or
                    // the status is still no_track, so an error or other status text survives a
                    // refresh.
                    if ((this.titleView == null) || (this.statusText == null) ||
                            this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();

                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        this.setCurrentTime(TimeFormatter.format(position));

                    } else {
                        // Default to 0 if we have no position
                        this.seekBar.setProgress(0);
                        this.setCurrentTime("0:00");
                    }

                    // The duration is reused as the total label, with 0:00 when it is unknown
                    // (-1).
                    position = audioService.getDuration();
                    this.setTotalTime((position != -1) ?
                            TimeFormatter.format(position) : "0:00");

                    // Starts the progress loop, which continues only while playing.
                    if (audioService.isPlaying()) {
                        this.seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress,
                            boolean fromUser) {
                        // Only user drags matter. They seek the service only while it plays this
                        // playlist, but the label follows the thumb in either case.
                        if (fromUser && (audioService != null)) {
                            if (Audio55562.this.isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            Audio55562.this.setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // Shows pause while playing, play otherwise.
                this.updatePlayPauseButtons(audioService.isPlaying());

            } else {
                // No service, or another playlist is playing
                this.seekBar.setEnabled(false);
                // Also repaints the rows so none still shows a playing state.
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTime("0:00");
                this.setTotalTime("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                this.resetTitleBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Exactly one of play and pause is made visible. Pause shows only when isPlaying is true and
     * the service plays this playlist, so true from another playlist still shows play.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isPlayingThisPlaylist = isPlaying && isPlayingThisPlaylist();

        if (this.playButton == null) {
            this.playButton = (ImageButton) Audio55562.this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (isPlayingThisPlaylist) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) Audio55562.this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (isPlayingThisPlaylist) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Starts the pause blink on the current time label.
     */
    private void startTitleBlink() {
        if (titleBlinker != null) {
            titleBlinker.start();
        }
    }

    /**
     * Stops blinking only once the label has been looked up, and always leaves it visible.
     */
    private void resetTitleBlink() {
        if ((titleBlinker != null) && (currentTimeView != null)) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Replaces the refresh item with a progress view if the menu exists. Otherwise it sets
     * startProgressWhenReady so that onCreateOptionsMenu starts the spinner later.
     */
    private void startRefreshSpinner() {
        boolean startWhenReady;
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            startWhenReady = false;
        } else {
            // Menu not created yet; start once it is
            startWhenReady = true;
        }
        startProgressWhenReady = startWhenReady;
    }

    /**
     * Restores the refresh icon and drops any deferred start request.
     */
    private void stopRefreshSpinner() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. Cancels the
     * cache task, unbinds if bound or binding, unregisters all three receivers, and resets the
     * blink and cached views. The spinner stops, and the next onCreateOptionsMenu decides again
     * whether to show it.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio55562_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if (this.cacheUpdateTask != null) {
            this.cacheUpdateTask.cancel(true);
            this.cacheUpdateTask = null;
        }
        // Unbinds even while binding is only pending, so no connection outlives the stop.
        if (serviceBound || serviceBinding) {
            this.unbindService(serviceConnection);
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

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are dropped so the next start looks them up again.
        this.resetTitleBlink();
        this.titleView = null;
        this.seekBar = null;

        this.stopRefreshSpinner();
    }

    /**
     * Records the text in statusText even when no title view exists, so later no_track checks see
     * the last text that was meant to show.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;

        if (this.titleView == null) {
            this.titleView = (TextView) this.findViewById(R.id.track_title);
        }

        if (this.titleView != null) {
            this.titleView.setText(title);
        }
    }
}
