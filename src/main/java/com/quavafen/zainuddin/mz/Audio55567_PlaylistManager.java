package com.quavafen.zainuddin.mz;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Background service for managing playlists by loading them asynchronously
 * or saving them to storage.
 *
 */
public class Audio55567_PlaylistManager extends IntentService {

/** Prefix of the intent actions handled and broadcast by this service. */
private static final String ACTION_PREFIX =
    "com.quavafen.zainuddin.mz.Audio55567.PlaylistManager.";

/** Prefix of the broadcast actions sent by this service. */
private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

/** Keys for storing manager status in shared preferences. */
private static final String STATUS_KEY = "STATUS";

/** Default manager status passed when reading the stored status name.
 */
private static final PlaylistStatus DEFAULT_RESET_STATUS =
    PlaylistStatus.UNKNOWN;

/** Current status in playlist loading/saving/expanding cycle. Must be kept
 *  up-to-date via setStatus(). */
private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

/** Current playlist; initially null. */
private static Playlist currentPlaylist = null;

/** Set to true when a cancel intent has been received. */
private volatile boolean cancelRequested = false;

/** Loader for loading or saving playlists in background. */
private volatile Playlist.PlaylistLoader loader;

/** Expander for expanding playlists in background. */
private volatile Playlist.PlaylistExpander expander;

/** Local broadcast manager for sending status messages. */
private LocalBroadcastManager broadcastManager;

/**
 * Returns an intent for triggering the manager to load a playlist.
 *
 * @param context caller's Context
 * @param filename the playlist file's name
 * @return Intent instance
 */
static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_PREFIX + "action.LOAD", null,
                               context, Audio55567_PlaylistManager.class);
    intent.putExtra("com.quavafen.zainuddin.mz.PlaylistManager.extra.FILENAME", filename);
    // A max age of 0 makes loadPlaylist accept a saved playlist of any age. Without this extra,
    // onHandleIntent would fall back to its one-day default.
    intent.putExtra("com.quavafen.zainuddin.mz.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
}

/**
 * Loads a playlist from the passed-in filename.
 *
 * @param filename the playlist file's name
 * @param maxAgeMilliSecs maximum accepted age of the saved playlist; zero or
 *                        less accepts any age
 * @return the loaded playlist, or null
 */
private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
    Playlist playlist = null;
    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
        try {
            // The time is read before load() runs, so time spent loading does not count toward the
            // playlist's age.
            long timeNow = System.currentTimeMillis();
            loader.load(this, filename);
            // A cancelled or failed load returns null without changing the status here.
            // onHandleIntent decides what to report.
            if (loader.isCancelled() || loader.isFailed()) {

                // NOOP

            } else {
                // Example: saved at 1,000 ms and loaded at 90,001,000 ms gives an age of
                // 90,000,000 ms. That is more than the 86,400,000 ms one-day default, so the
                // playlist is STALE.
                long age = timeNow - loader.timestamp;
                // A negative age means the saved time lies after now. It counts as stale too, but
                // only when a positive max age is given.
                if (maxAgeMilliSecs > 0
                    && (age < 0 || age > maxAgeMilliSecs)) {
                    // A stale playlist is not returned, so onHandleIntent broadcasts
                    // PLAYLIST_NOT_LOADED with status STALE.
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
        } catch (FileNotFoundException e) {
            // A missing file gets its own status, separate from other I/O errors. No stack trace
            // is printed for it.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
    }
    return playlist;
}

/**
 * Returns the status of the playlist loading/saving/expanding cycle.
 *
 * @param callingContext context of caller (for use in retrieving
 *                       shared preferences)
 * @return the status stored in shared preferences, or UNKNOWN if none
 *         is stored
 */
static PlaylistStatus getStatus(ContextWrapper callingContext) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences sharedPrefs =
        callingContext.getSharedPreferences("com.quavafen.zainuddin.mz.Audio55567.PlaylistManager",
                                            MODE_PRIVATE);
    if (sharedPrefs != null) {
        if (sharedPrefs.contains(STATUS_KEY)) {
            String playlistMgrStatus =
                sharedPrefs.getString(STATUS_KEY,
                                      DEFAULT_RESET_STATUS.name());
            // valueOf throws IllegalArgumentException unless the stored text exactly matches a
            // PlaylistStatus constant name.
            status = PlaylistStatus.valueOf(playlistMgrStatus);
        }
    }
    return status;
}

/**
 * Returns the intent action prefix, including the application package name.
 */
public static String getActionPrefix() {
        return ACTION_PREFIX;
}

/**
 * Sets the current playlist.
 *
 * @param playlist the current playlist
 */
static void setCurrentPlaylist(Playlist playlist) {
    // The field is static, so the playlist is shared by all service instances. It outlives a
    // destroyed service for as long as the process lives.
    currentPlaylist = playlist;
}

/**
 * Saves a playlist to persistent storage.
 *
 * @param playlist the playlist to save
 * @param filename the playlist file's name
 */
private void savePlaylist(Playlist playlist, String filename) {
    // Saving needs a non-null playlist and a non-empty filename. Otherwise it falls through to
    // ERROR_SAVING with no save attempted.
    if (playlist != null && filename != null && !"".equals(filename)) {
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            // SAVED is stored before the PLAYLIST_SAVED broadcast, so receivers that query
            // getStatus see the final state.
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
            return;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    // This is reached on invalid input or after an IOException. The filename may be null, in which
    // case broadcastError omits it.
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
}

/**
 * Updates the manager status and persists it in shared prefs.
 *
 * @param newStatus the status to set
 */
private void setStatus(PlaylistStatus newStatus) {
    // The field is updated first because broadcastError reads it. setStatus must therefore run
    // before any broadcastError call.
    status = newStatus;
    // The status is also persisted so the static query methods can read it through another
    // component's context.
    saveStatus(STATUS_KEY, newStatus);
}

/**
 * Broadcasts playlist saved notification.
 *
 * @param filename name of file to which playlist was saved
 */
private void broadcastPlaylistSaved(String filename) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PREFIX + "PLAYLIST_SAVED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.quavafen.zainuddin.mz.PlaylistManager.extra.FILENAME", filename);
    broadcastManager.sendBroadcast(intent);
}

/**
 * Stores the manager's current status.
 *
 * @param key shared preferences key to store the status under
 * @param newStatus the manager's current status
 */
private void saveStatus(String key, PlaylistStatus newStatus) {
    SharedPreferences sharedPrefs =
        getSharedPreferences("com.quavafen.zainuddin.mz.Audio55567.PlaylistManager",
                             MODE_PRIVATE);
    if (sharedPrefs != null) {
        SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
        if (prefsEditor != null) {
            prefsEditor.putString(key, newStatus.name());
            // commit() writes before returning, so the stored status is current before any
            // broadcast that follows.
            prefsEditor.commit();
        }
    }
}

/**
 * Broadcasts playlist manager error notification.
 *
 * @param filename name of file with which error is related (only relevant with
 *                 loading or saving)
 * @param playlistId id of playlist with which error is related (only
 *                   relevant with expansion)
 */
private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PREFIX + "ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // The broadcast status comes from the field, so it reports whatever setStatus stored last.
    intent.putExtra("com.quavafen.zainuddin.mz.PlaylistManager.extra.STATUS", status.name());
    if (filename != null) {
        intent.putExtra("com.quavafen.zainuddin.mz.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistId != null) {
        intent.putExtra("com.quavafen.zainuddin.mz.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    broadcastManager.sendBroadcast(intent);
}

/**
 * Returns the current playlist.
 *
 * @return current playlist
 */
static Playlist getCurrentPlaylist() {
    return currentPlaylist;
}

/**
 * Returns true if the playlist manager is expanding; false otherwise.
 *
 * @param callingContext context of caller (for use in retrieving shared prefs)
 * @return true if expanding
 */
static boolean isExpanding(ContextWrapper callingContext) {
    return getStatus(callingContext) == PlaylistStatus.EXPANDING;
}

/**
 * Returns true if playlist manager is loading or expanding; false otherwise.
 *
 * @param callingContext context of caller (for use in retrieving shared prefs)
 * @return true if loading or expanding
 */
static boolean isLoadingOrExpanding(ContextWrapper callingContext) {
    PlaylistStatus status = getStatus(callingContext);
    return status == PlaylistStatus.LOADING
        || status == PlaylistStatus.EXPANDING;
}

/**
 * Returns true if playlist manager is saving or expanding; false otherwise.
 *
 * @param callingContext context of caller (for use in retrieving shared prefs)
 * @return true if saving or expanding
 */
static boolean isSavingOrExpanding(ContextWrapper callingContext) {
    PlaylistStatus status = getStatus(callingContext);
    return status == PlaylistStatus.SAVING
        || status == PlaylistStatus.EXPANDING;
}

/**
 * Constructor.
 */
public Audio55567_PlaylistManager() {
        super("Audio55567_PlaylistManager");
}

/**
 * Called by the OS when service is created. Initializes broadcast manager.
 */
@Override
public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
}

/**
 * Called by the OS when the service is no longer used and is being destroyed.
 */
@Override
public void onDestroy() {
    // While a save is running the loader is left alone, so destroying the service does not mark an
    // in-progress save as cancelled.
    if (status != PlaylistStatus.SAVING) {
        if (loader != null) {
            if (loader.isRunning() || loader.isPending()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
    }
    if (expander != null) {
        if (expander.isPending() || expander.isRunning()) {
            expander.cancel();
        }
    }
    super.onDestroy();
}

/**
 * Carries out an action specified in the passed-in intent.
 *
 * @param intent intent that specifies an action
 */
@Override
protected void onHandleIntent(Intent intent) {
    if (intent != null) {
        String action = intent.getAction();
        // Intents are handled one at a time on the worker thread. A CANCEL arriving later is acted
        // on in onStartCommand, not here.
        if ((ACTION_PREFIX + "action.LOAD").equals(action)) {
            // LOADING is stored first so isLoadingOrExpanding reports true for the whole load.
            setStatus(PlaylistStatus.LOADING);
            String filename =
                intent.getStringExtra("com.quavafen.zainuddin.mz.PlaylistManager.extra.FILENAME");
            long maxAgeMillisecs =
                intent.getLongExtra("com.quavafen.zainuddin.mz.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                    24 * 60 * 60 * 1000);
            if (filename != null && !"".equals(filename)) {
                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                // A cancel reported during the load wins, even over a playlist that loaded
                // successfully.
                if (cancelRequested
                    || ((loader != null && loader.isCancelled())
                 || (expander != null && expander.isCancelled()))) {

                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);

                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent intent2 = new Intent();
                        intent2.setAction(BROADCAST_PREFIX
                                          + "PLAYLIST_LOADED");
                        intent2.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is set before the broadcast, so receivers calling
                        // getCurrentPlaylist see the new playlist.
                        currentPlaylist = playlist;
                        intent2.putExtra("com.quavafen.zainuddin.mz.PlaylistManager.extra.FILENAME", filename);
                        intent2.putExtra("com.quavafen.zainuddin.mz.PlaylistManager.extra.PLAYLIST_ID",
                                         playlist.id);
                        broadcastManager.sendBroadcast(intent2);
                    }
                } else {
                    Intent intent2 = new Intent();
                    intent2.setAction(BROADCAST_PREFIX
                                      + "PLAYLIST_NOT_LOADED");
                    intent2.addCategory(Intent.CATEGORY_DEFAULT);
                    intent2.putExtra("com.quavafen.zainuddin.mz.PlaylistManager.extra.STATUS",
                                     status.name());
                    intent2.putExtra("com.quavafen.zainuddin.mz.PlaylistManager.extra.FILENAME",
                                     filename);
                    broadcastManager.sendBroadcast(intent2);
                }
            } else {
                // A null or empty filename is rejected before any file access.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
        } else if ((ACTION_PREFIX + "action.EXPAND").equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist expandedPlaylist = null;
            // Expansion works on the playlist left by a previous load or expand. With none, it
            // ends in ERROR_EXPANDING.
            Playlist playlist = currentPlaylist;
            String playlistId = null;
            if (playlist != null) {
                playlistId = playlist.id;
                // Each resource id defaults to 0 when its extra is missing. All four must be real
                // string-array ids, because getStringArray throws Resources.NotFoundException for
                // an unknown id.
                int filesResId =
                intent.getIntExtra("com.quavafen.zainuddin.mz.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId =
                intent.getIntExtra("com.quavafen.zainuddin.mz.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descsResId =
                intent.getIntExtra("com.quavafen.zainuddin.mz.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                                   0);
                int trackTypesResId =
                intent.getIntExtra("com.quavafen.zainuddin.mz.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                                   0);
                String filename =
                intent.getStringExtra("com.quavafen.zainuddin.mz.PlaylistManager.extra.FILENAME");
                boolean saveAfterExpanding = false;
                // A null filename still passes this check. savePlaylist then rejects it with
                // ERROR_SAVING.
                if (!"".equals(filename)) {
                    saveAfterExpanding =
                       intent.getBooleanExtra("com.quavafen.zainuddin.mz.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                              false);
                }

                // Cancel is checked before expanding and checked again afterwards through the
                // expander.
                if (cancelRequested) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else {
                    if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                String[] files =
                                    res.getStringArray(filesResId);
                                String[] titles =
                                    res.getStringArray(titlesResId);
                                String[] descriptions =
                                    res.getStringArray(descsResId);
                                String[] trackTypes =
                                    res.getStringArray(trackTypesResId);
                                Playlist.PlaylistExpander currentExpander = expander;
                                currentExpander.author = playlist.author;
                                currentExpander.category = playlist.category;
                                currentExpander.description = playlist.description;
                                currentExpander.imageUrl = playlist.imageUrl;
                                expandedPlaylist = currentExpander.expand(files, titles,
                                             descriptions, trackTypes).build();
                            }
                        }
                    }
                }
                // A cancel that reached the expander wins over a built playlist.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        Intent intent2 = new Intent();
                        intent2.setAction(BROADCAST_PREFIX
                                          + "PLAYLIST_EXPANDED");
                        intent2.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the current one before the broadcast.
                        currentPlaylist = expandedPlaylist;
                        intent2.putExtra("com.quavafen.zainuddin.mz.PlaylistManager.extra.PLAYLIST_ID",
                                         expandedPlaylist.id);
                        broadcastManager.sendBroadcast(intent2);
                    }
                    // Saving comes after the PLAYLIST_EXPANDED broadcast, so receivers see
                    // EXPANDED before any SAVED or error broadcast.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if ((ACTION_PREFIX + "action.SAVE").equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            String filename =
                intent.getStringExtra("com.quavafen.zainuddin.mz.PlaylistManager.extra.FILENAME");
            // This saves whatever playlist is current, which may be null. In that case the result
            // is ERROR_SAVING.
            savePlaylist(currentPlaylist, filename);
        } else if ((ACTION_PREFIX + "action.CANCEL").equals(action)) {
            // NOOP
        }
    }
}

/**
 * Called by the OS each time the service is started.
 *
 * @param intent Intent used to start service
 * @param flags additional info on the request
 * @param startId unique id representing start request
 */
@Override
public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
        String action = intent.getAction();
        // CANCEL is handled here on the main thread, before queueing. This lets it reach a load or
        // expand that is already running on the worker thread.
        if ((ACTION_PREFIX + "action.CANCEL").equals(action)) {
            // The flag is volatile because it is written here and read on the worker thread.
            cancelRequested = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
    }
    // The CANCEL intent is still passed on and queued. Its later handling in onHandleIntent does
    // nothing.
    return super.onStartCommand(intent, flags, startId);
}
}
