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
 * Loads, expands, and saves playlists. When a playlist is loaded or expanded,
 * it is kept as the current playlist (an in-memory copy).
 */
public class Audio55564_PlaylistManager extends IntentService {
	/**
	 * Action to load the playlist file specified using
	 * {@link #EXTRA_FILENAME} and keep it as the current playlist.
	 */
	private static final String ACTION_LOAD = "com.quavafen.zainuddin.mz.Audio55564.PlaylistManager.action.LOAD";
	/**
	 * Action to save current playlist to file whose path is specified using
	 * {@link #EXTRA_FILENAME}.
	 */
	private static final String ACTION_SAVE = "com.quavafen.zainuddin.mz.Audio55564.PlaylistManager.action.SAVE";
	/**
	 * Action to expand current playlist by adding new audio items. The
	 * additional items are found in string arrays whose resource IDs are
	 * specified using {@link #EXTRA_FILES_RES_ID},
	 * {@link #EXTRA_TITLES_RES_ID}, {@link #EXTRA_DESCRIPTIONS_RES_ID}, and
	 * {@link #EXTRA_TRACK_TYPES_RES_ID}.
	 * Optionally, the expanded playlist can be saved if
	 * {@link #EXTRA_SAVE_AFTER_EXPANDING} and {@link #EXTRA_FILENAME} are
	 * specified.
	 */
	private static final String ACTION_EXPAND = "com.quavafen.zainuddin.mz.Audio55564.PlaylistManager.action.EXPAND";

    /**
     * Action to cancel playlist loading and expansion.
     */
    private static final String ACTION_CANCEL = "com.quavafen.zainuddin.mz.Audio55564.PlaylistManager.action.CANCEL";
	
	/**
	 * Filename of a playlist file. For {@link #ACTION_LOAD}, this extra
	 * specifies the file to load. For {@link #ACTION_SAVE}, this
	 * extra specifies the output filename. For {@link #ACTION_EXPAND}, this
	 * extra specifies the saved filename.
	 */
	private static final String EXTRA_FILENAME = "com.quavafen.zainuddin.mz.PlaylistManager.extra.FILENAME";
	/**
	 * Playlist item filenages, titles, and descriptions are found in string
	 * arrays having these resource IDs.
	 */
	private static final String EXTRA_FILES_RES_ID = "com.quavafen.zainuddin.mz.PlaylistManager.extra.FILES_RES_ID",
	EXTRA_TITLES_RES_ID = "com.quavafen.zainuddin.mz.PlaylistManager.extra.TITLES_RES_ID",
	EXTRA_DESCRIPTIONS_RES_ID = "com.quavafen.zainuddin.mz.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
    /**
     * The track types is also found in a string array file.
     */
    EXTRA_TRACK_TYPES_RES_ID = "com.quavafen.zainuddin.mz.PlaylistManager.extra.TRACK_TYPES_RES_ID",
	/**
	 * If set to true, the playlist is saved to path found in
	 * {@link #EXTRA_FILENAME} in addition to being saved as the current
	 * playlist (in-memory copy).
	 */
	EXTRA_SAVE_AFTER_EXPANDING = "com.quavafen.zainuddin.mz.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
	/**
	 * Loading a playlist file fails if its created time is beyond the maximum
	 * age specified by this extra. Value less than or equal to zero indicates
	 * that there is no maximum age and the playlist can be loaded even if it
	 * is very old.
	 */
	EXTRA_MAX_AGE_MILLISECS = "com.quavafen.zainuddin.mz.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	private static final String ACTION_PREFIX = "com.quavafen.zainuddin.mz.Audio55564.";
	private static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "PlaylistManager.broadcast.";
	/**
	 * Playlist has loaded.
	 * Its ID is in {@link #EXTRA_PLAYLIST_ID} and its filename is in
	 * {@link #EXTRA_FILENAME}.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED",
	/**
	 * Playlist was expanded.
	 * Its ID is in {@link #EXTRA_PLAYLIST_ID}.
	 */
	BROADCAST_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED",
	/**
	 * Playlist was not loaded because its file was not found, could not be
	 * read, or EXTRA_MAX_AGE_MILLISECS has been specified and is less than
	 * the playlist's age.
	 * The status is in {@link #EXTRA_STATUS} and the filename of the failed
	 * playlist is in {@link #EXTRA_FILENAME}.
	 */
	BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
	/**
	 * An error has occurred during load, expansion, or save of playlist, or
	 * the operation was cancelled.
	 * A playlist's ID and/or filename is available depending on the type of
	 * error. For example, during loading, only the filename is available.
	 * <p>
	 * A playlist's status is in {@link #EXTRA_STATUS}.
	 * </p>
	 * <p>A playlist's ID is in {@link #EXTRA_PLAYLIST_ID}, and its filename
	 * is in {@link #EXTRA_FILENAME}.</p>
	 */
	private static final String BROADCAST_ERROR = BROADCAST_ACTION_PREFIX + "ERROR",
	/**
	 * Playlist has been saved.
	 * Information about the playlist is in {@link #EXTRA_FILENAME}.
	 * @see Audio55564_PlaylistManager#broadcastPlaylistSaved
	 */
	BROADCAST_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
    
    /**
	 * ID of a playlist. The value is the intent's string extra.
	 */
	public static final String EXTRA_PLAYLIST_ID = "com.quavafen.zainuddin.mz.PlaylistManager.extra.PLAYLIST_ID",
	/**
	 * During transfers between activities and services, pass a playlist's
	 * status as string extra value in intents. 
	 * @see {@link PlaylistStatus}
	 */
	EXTRA_STATUS = "com.quavafen.zainuddin.mz.PlaylistManager.extra.STATUS";
	/**
	 * The current playlist (in-memory copy).
	 */
	private static Playlist currentPlaylist;

    /**
     * Default max age for loading a playlist is 1 day. Actual age is compared
     * with this time in milliseconds.
     */
    public static final long MAX_AGE_MILLISECS = 1440 * 60 * 1000;

    /**
     * In-memory copy used for the EXTRA_STATUS of broadcasts and read by onDestroy on the main
     * thread, while the worker thread writes it. setStatus also persists it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * We do get new objects for when another playlist is loaded.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Written on the worker thread in onHandleIntent and read on the main thread in onStartCommand
     * and onDestroy, hence volatile.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a cancel intent in onStartCommand. onHandleIntent checks it after loading and before
     * expanding.
     */
    private volatile boolean cancelled;

    /**
     * Set in onCreate. Every broadcast helper assumes it is non-null.
     */
    private LocalBroadcastManager broadcastManager;

    public Audio55564_PlaylistManager() {
        super("Audio55564_PlaylistManager");
    }

    /**
     * A max age of 0 turns the age check off, so a load started with this intent never ends as
     * STALE.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio55564_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * @param filename The playlist file that shall be loaded.
     * @return null if the playlist file doesn't exist, is stale, or could not
     * be loaded.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        // Returns null with status STALE, NOT_FOUND or ERROR_LOADING. If the loader reports
        // cancelled or failed after open, it returns null and leaves the status unchanged.
        Playlist result = null;

        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return result;
        }

        try {
            // Taken before open, so time spent opening the file does not add to the playlist's
            // age.
            long currentMillisecs = System.currentTimeMillis();
            loader.load(this, filename);

            if (loader.isCancelled() || loader.isFailed()) {
                return result;
            }
            // With the one-day default of 86,400,000 ms, a file created 25 hours earlier has an
            // age of 90,000,000 and is stale.
            long ageMillisecs = currentMillisecs - loader.timestamp;
            // A max age of zero or less means no limit. A negative age
            // counts as stale.
            if (maxAgeMillisecs > 0
                    && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
                setStatus(PlaylistStatus.STALE);
            } else {
                result = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // The audio service is told of the playlist here. This happens before the caller
                // checks for cancellation and before currentPlaylist is replaced.
                AudioService.onPlaylistLoaded(result);
            }
        } catch (FileNotFoundException fnfe) {
            // FileNotFoundException must be caught before IOException, its superclass. Otherwise
            // this clause is unreachable and does not compile.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return result;
    }

    /**
     * Reads the value that setStatus persists. The file name and the "STATUS" key must match
     * saveStatus. A stored name that matches no PlaylistStatus constant makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(
                "com.quavafen.zainuddin.mz.Audio55564.PlaylistManager", Context.MODE_PRIVATE);

        if (sharedPrefs != null
                && sharedPrefs.contains("STATUS")) {
            result = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * Every action and broadcast action of this class starts with this string, so a receiver can
     * match them all by prefix.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX + "PlaylistManager.";
    }

    /**
     * currentPlaylist is static, so it is shared by all instances and outlives the service, but
     * not the process.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename broadcasts an error.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // SAVING keeps onDestroy from marking the loader cancelled. It also makes
        // isSavingOrExpanding return true while the file is written.
        setStatus(PlaylistStatus.SAVING);
        // Replaces any loader from an earlier load, so a cancel arriving now marks this saving
        // loader.
        loader = new Playlist.PlaylistLoader(playlist);

        if (loader == null) {
            return;
        }

        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Callers set the status before broadcasting, because broadcastError takes EXTRA_STATUS from
     * this field.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    /**
     * @param filename non-null.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();

        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * @param key preference key the status is stored under.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPrefs = getSharedPreferences(
                "com.quavafen.zainuddin.mz.Audio55564.PlaylistManager", android.content.Context.MODE_PRIVATE);

        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();

            if (editor != null) {
                editor.putString(key, status.name());
                // commit() writes synchronously, so readStatus in a receiver of the broadcast that
                // follows already sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * @param filename non-null to broadcast.
     * @param id non-null to broadcast.
     */
    private void broadcastError(String filename, String id) {
        // Only a non-null filename and ID are added, so receivers must treat both extras as
        // optional.
        Intent intent = new Intent();

        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (id != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * @param contextWrapper non-null.
     * @return true if the saved status is EXPANDING.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        boolean result = false;
        PlaylistStatus status = readStatus(contextWrapper);
        
        if (status == PlaylistStatus.EXPANDING) {
            result = true;
        }
        return result;
    }
    
    /**
     * @return true if the saved status is LOADING or EXPANDING.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        boolean result = false;
        PlaylistStatus status = readStatus(contextWrapper);
        
        if (status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING) {
            result = true;
        }
        return result;
    }

    /**
     * @param contextWrapper non-null.
     * @return true if status is SAVING or EXPANDING.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        boolean result = false;
        PlaylistStatus status = readStatus(contextWrapper);

        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
            result = true;
        }
        return result;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader used for saving is not marked cancelled, so destroying the service does not
        // flag a save in progress.
        if (status != PlaylistStatus.SAVING && loader != null
                && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null
                && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String playlistFile;

        if (intent == null) {
            return;
        }

        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            // LOADING is persisted before validation so isLoadingOrExpanding reports it at once. A
            // bad filename replaces it with ERROR_LOADING.
            setStatus(PlaylistStatus.LOADING);
            playlistFile = intent.getStringExtra(EXTRA_FILENAME);

            // A playlist older than this is stale; defaults to one day.
            long maxAgeMillisecs = intent.getLongExtra(
                    EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS);

            if (playlistFile == null || "".equals(playlistFile)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(playlistFile, null);
                return;
            }

            Playlist playlist = loadPlaylist(playlistFile,
                    maxAgeMillisecs);
            // If playlist loading needs to be cancelled
            if (cancelled || (loader != null && loader.isCancelled())
                    || (expander != null && expander.isCancelled())) {
                // A playlist loaded just before the cancel is discarded: currentPlaylist keeps its
                // old value and no LOADED broadcast is sent.
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(playlistFile, null);
                return;
            }

            if (playlist != null) {
                // Broadcast the loaded playlist's ID.
                if (playlist != null) {
                    Intent broadcastIntent = new Intent();

                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Assigned before the broadcast so a receiver calling getCurrentPlaylist gets
                    // the new playlist.
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_FILENAME, playlistFile);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Status here is STALE, NOT_FOUND or ERROR_LOADING. It is still LOADING when the
                // loader reported failure without an exception.
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, playlistFile);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist newPlaylist = null;
            // Snapshot of the static field. The expansion works on this snapshot even if
            // setCurrentPlaylist runs meanwhile.
            Playlist origPlaylist = currentPlaylist;
            String desiredPlaylistFile, origPlaylistId;
            String[] files, titles, descrips, trackTypes;
            if (origPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            origPlaylistId = origPlaylist.id;
            // A missing ID extra gives 0, which is not a valid resource ID, so getStringArray
            // throws Resources.NotFoundException. All four ID extras are required.
            int resId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesId =
                intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descripsId =
                intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesId =
                intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            desiredPlaylistFile =
                intent.getStringExtra(EXTRA_FILENAME);
            // An empty filename turns saving off. A null filename with the flag set still reaches
            // savePlaylist, which reports ERROR_SAVING.
            boolean savePlaylist = !("".equals(desiredPlaylistFile))
                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            // Consider stopping when cancelled
            if (cancelled) { 
                // Only a cancel before this point is seen here. A cancel during expansion is seen
                // through expander.isCancelled below.
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, origPlaylist.id);
                return;
            } else if (origPlaylist != null) {
                Resources res = getResources();
                if (res != null) {
                    // The new playlist keeps the original's ID and category. Title, author,
                    // description and version are copied below.
                    expander = new Playlist.PlaylistExpander(origPlaylist.id, origPlaylist.title);
                    if (expander != null) {
                        files = res.getStringArray(resId);
                        titles = res.getStringArray(titlesId);
                        descrips =
                                res.getStringArray(descripsId);
                        trackTypes = res.getStringArray(trackTypesId);
                        // Expand the current playlist into a new one
                        // Copy data members from the original playlist
                        Playlist.PlaylistExpander playlistExpander = expander;
                        playlistExpander.category = origPlaylist.category;
                        playlistExpander.title = origPlaylist.title;
                        playlistExpander.author = origPlaylist.author;
                        playlistExpander.description = origPlaylist.description;
                        playlistExpander.version = origPlaylist.version;

                        newPlaylist = playlistExpander.expand(files, titles, descrips, trackTypes).build();
                    }
                }
            }

            // Cancellation wins over a successfully built playlist, which is then discarded.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, origPlaylistId);
            } else if (newPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // The audio service receives the expanded playlist, before currentPlaylist
                // switches to it.
                AudioService.onPlaylistExpanded(newPlaylist);
                if (newPlaylist != null) {
                    Intent broadcastIntent = new Intent();

                    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Assigned before the broadcast so receivers calling getCurrentPlaylist see
                    // the expanded playlist.
                    currentPlaylist = newPlaylist;
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
                // Saving follows the EXPANDED broadcast, so the status then moves on to SAVED or
                // ERROR_SAVING.
                if (savePlaylist) {
                    savePlaylist(newPlaylist, desiredPlaylistFile);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, origPlaylistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // A null current playlist makes savePlaylist report ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist,
                    intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
            // Handled in onStartCommand.
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as soon as the intent arrives, unlike onHandleIntent, so a load
        // or expansion already running on the worker thread can be interrupted.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                // Stop the loading task if possible
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                // Stop the expansion task if possible
                expander.cancel();
            }
            // stopSelf() without a start ID stops the service even if intents are still queued.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
