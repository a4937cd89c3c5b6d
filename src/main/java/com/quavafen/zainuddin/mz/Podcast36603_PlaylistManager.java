/*
 * Runs playlist work for podcast playback one request at a time on a background worker: it loads a
 * playlist file, checking its age, builds an expanded playlist from string-array resources, and
 * saves the current playlist back to a file. Each request reports its result as a local broadcast
 * carrying the file name and playlist id. A status value is kept both in a field and in private
 * shared preferences, so other components can ask isLoading, isSaving or isExpanding without
 * talking to the service. The last loaded or expanded playlist is held in a static field shared
 * with callers. A cancel request is acted on in onStartCommand, before it reaches the worker
 * queue.
 */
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

public class Podcast36603_PlaylistManager extends IntentService {

    /**
     * Name of the private preferences file that stores the status, under the key "STATUS".
     */
    private static final String SHARED_PREFS_NAME = "com.quavafen.zainuddin.mz.Podcast36603.PlaylistManager";

    //
    // Broadcast actions
    //
    public static final String BROADCAST_PLAYLIST_LOADED =
            "com.quavafen.zainuddin.mz.Podcast36603.PlaylistManager.broadcast.PLAYLIST_LOADED";

    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.quavafen.zainuddin.mz.Podcast36603.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    public static final String BROADCAST_PLAYLIST_SAVED =
            "com.quavafen.zainuddin.mz.Podcast36603.PlaylistManager.broadcast.PLAYLIST_SAVED";

    public static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.quavafen.zainuddin.mz.Podcast36603.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    public static final String BROADCAST_ERROR =
            "com.quavafen.zainuddin.mz.Podcast36603.PlaylistManager.broadcast.ERROR";

    //
    // Actions
    //
    public static final String ACTION_LOAD = "com.quavafen.zainuddin.mz.Podcast36603.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = "com.quavafen.zainuddin.mz.Podcast36603.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.quavafen.zainuddin.mz.Podcast36603.PlaylistManager.action.CANCEL";
    public static final String ACTION_EXPAND = "com.quavafen.zainuddin.mz.Podcast36603.PlaylistManager.action.EXPAND";

    //
    // Extras
    //
    public static final String EXTRA_FILENAME = "com.quavafen.zainuddin.mz.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.quavafen.zainuddin.mz.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.quavafen.zainuddin.mz.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.quavafen.zainuddin.mz.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.quavafen.zainuddin.mz.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.quavafen.zainuddin.mz.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = "com.quavafen.zainuddin.mz.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.quavafen.zainuddin.mz.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.quavafen.zainuddin.mz.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /*
     * The playlist that was last loaded or expanded; null if there is none.
     */
    private static Playlist currentPlaylist = null;

    /**
     * status - result of the last operation of this service; it is also
     * stored in the shared preferences so that clients can read it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set when a cancel request has been received.
     */
    private volatile boolean cancelled;

    /**
     * Volatile because onStartCommand and onDestroy read and cancel it on the main thread while
     * onHandleIntent replaces it on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;

    /**
     * Volatile for the same reason as playlistLoader; it is set only by an expand request and is
     * then kept for later requests on this instance.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;

    private LocalBroadcastManager broadcastManager;

    public Podcast36603_PlaylistManager() {
        super("Podcast36603_PlaylistManager");
    }

    /**
     * Creates an intent for this service that loads the given playlist file
     * regardless of the age of the file.
     */
    static Intent createLoadIntent(Context context, String xmlFileName) {
        // The intent names this class explicitly, so it always reaches this service. A max age of
        // 0L overrides the 24-hour default that onHandleIntent uses when the extra is missing.
        Intent intent = new Intent(ACTION_LOAD, null/*uri*/, context, Podcast36603_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, xmlFileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);

        return intent;
    }

    /**
     * Loads and parses the local xml file.
     * @param xmlFileName
     * @param maxAgeMillisecs - max age of playlist file in milliseconds.  If 0 or less,
     *                        then load the playlist file regardless of age of file.
     * @return the loaded playlist, or null if it was not loaded
     */
    private Playlist loadPlaylist(String xmlFileName, long maxAgeMillisecs) {
        // Stays null unless the file loads, is not cancelled or failed, and passes the age check,
        // so a null return covers cancel, failure, stale, missing and I/O error alike.
        Playlist playlist = null;

        playlistLoader = new Playlist.PlaylistLoader();

        try {
            if (playlistLoader != null) {
                // The clock is read before the load, so the age is measured from when loading
                // started rather than when it finished.
                final long currentTimeMillis = System.currentTimeMillis();

                playlistLoader.load(this, xmlFileName);

                if (playlistLoader.isCancelled()) {
                    // Do nothing
                } else if (playlistLoader.isFailed()) {
                    // Do nothing
                } else {
                    final long initialTimeMillis = playlistLoader.timestamp;
                    // Example: now 10,000 and file timestamp 4,000 give an age of 6,000; with a
                    // max age of 5,000 the file is STALE, while with 0 or 7,000 it is FRESH.
                    final long fileAge = currentTimeMillis - initialTimeMillis;
                    // A negative file age counts as stale.
                    if (maxAgeMillisecs <= 0 || (fileAge >= 0 && fileAge <= maxAgeMillisecs)) {
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // Only the FRESH path notifies AudioService, so a stale file never reaches
                        // playback.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }

            }
        } catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so it must be caught first to
            // get NOT_FOUND instead of ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Retrieves the status value from preferences.
     * @return the status value; if not defined, return UNKNOWN
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // Reads the same file and key that saveStatus writes, so any context of the app sees the
        // status the service last set.
        SharedPreferences preferences = contextWrapper.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);

        if (preferences != null) {
            final String key = "STATUS";

            if (preferences.contains(key)) {
                String enumValue = preferences.getString(key, PlaylistStatus.UNKNOWN.name());
                // valueOf throws if the stored string names no PlaylistStatus constant.
                status = PlaylistStatus.valueOf(enumValue);
            }
        }

        return status;
    }

    public static String getPreferencesName() {
        return SHARED_PREFS_NAME + ".";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        // Replaces the shared playlist that later expand and save requests read.
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String xmlFileName) {
        // A playlist and a file name are required; otherwise an error is reported.
        if (playlist == null || xmlFileName == null || "".equals(xmlFileName)) {
            // Example: a save request with no filename extra, or with an empty one, ends here with
            // ERROR_SAVING and an error broadcast.
            setStatus(PlaylistStatus.ERROR_SAVING);

            broadcastError(xmlFileName, null);
        } else {
            setStatus(PlaylistStatus.SAVING);

            // Kept in playlistLoader, so onDestroy can see this loader; it skips cancelling while
            // the status is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlist);

            if (playlistLoader == null) {
                return;
            } else {
                try {
                    playlistLoader.save(this, xmlFileName);

                    // SAVED is set only after save returns without an IOException, so a failed
                    // write leaves ERROR_SAVING instead.
                    setStatus(PlaylistStatus.SAVED);

                    broadcastPlaylistSaved(xmlFileName);
                } catch (IOException e) {
                    e.printStackTrace();

                    setStatus(PlaylistStatus.ERROR_SAVING);

                    broadcastError(xmlFileName, null);
                }
            }
        }
    }

    private void setStatus(PlaylistStatus status) {
        // The field supplies the EXTRA_STATUS value of broadcasts; the preferences copy serves the
        // static readers.
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String xmlFileName) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_FILENAME, xmlFileName);
        broadcastManager.sendBroadcast(localIntent);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a readStatus right after setStatus sees the new
                // value.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the status field as it stands, so every caller sets the status before calling
        // this.
        localIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            localIntent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(localIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);

        // True only while an expand request is in progress, as recorded in preferences.
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);

        boolean loading = false;

        // EXPANDING counts as loading, so callers waiting for a load also wait for an expand.
        switch (status) {
            case LOADING:
            case EXPANDING:
                loading = true;
                break;
        }

        return loading;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);

        boolean saving = false;

        // EXPANDING also counts as saving, alongside SAVING.
        switch (status) {
            case SAVING:
            case EXPANDING:
                saving = true;
                break;
        }

        return saving;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because onCreate runs before any request reaches onHandleIntent, and every
        // broadcast in this class uses it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Saving is not cancelled
        if (status != PlaylistStatus.SAVING &&
                playlistLoader != null &&
                (playlistLoader.isPending() || playlistLoader.isRunning()) ) {
            // The loader is only marked cancelled, and only when no save is under way, so an
            // interrupted service never stops a write partway through.
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (playlistExpander != null &&
                (playlistExpander.isPending() || playlistExpander.isRunning())) {
            // A pending or running expander is cancelled when the service goes away.
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // onHandleIntent runs on the worker thread, one intent at a time, so load, expand and
            // save never overlap within one instance.
            if (ACTION_LOAD.equals(action)) {
                // LOADING is recorded first, so isLoading is true while the file is being read;
                // loadPlaylist then replaces it with the outcome.
                setStatus(PlaylistStatus.LOADING);

                final String xmlFileName = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, files older than 86,400,000 ms (24 hours) count as stale.
                final long maxAgeInMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);

                if (xmlFileName != null && !"".equals(xmlFileName)) {
                    // A null result means not loaded; the status set inside loadPlaylist tells
                    // receivers why.
                    Playlist playlist = loadPlaylist(xmlFileName, maxAgeInMs);

                    // cancelled is set by onStartCommand, playlistExpander is set by ACTION_EXPAND,
                    // playlistLoader is set by ACTION_LOAD.
                    if (cancelled ||
                            (playlistLoader != null && playlistLoader.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled())) {
                        // A cancel overrides any result, even a playlist that did load.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);

                        broadcastError(xmlFileName, null);
                    } else if (playlist == null) {
                        // Carries the status name so receivers can tell STALE, NOT_FOUND and
                        // ERROR_LOADING apart; after a loader failure the status is still LOADING.
                        Intent localIntent = new Intent();
                        localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        localIntent.putExtra(EXTRA_STATUS, status.name());
                        localIntent.putExtra(EXTRA_FILENAME, xmlFileName);

                        // Broadcasts the Intent to receivers in this app.
                        broadcastManager.sendBroadcast(localIntent);
                    } else if (playlist != null) {
                        Intent localIntent = new Intent();
                        localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The shared playlist is replaced only after a successful load.
                        currentPlaylist = playlist;
                        localIntent.putExtra(EXTRA_FILENAME, xmlFileName);
                        localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        // Broadcasts the Intent to receivers in this app.
                        broadcastManager.sendBroadcast(localIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    broadcastError(xmlFileName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                /*
                 * Expand the current playlist with the tracks from the resource arrays
                 * given in the intent, then broadcast the result.
                 */
                setStatus(PlaylistStatus.EXPANDING);

                // Stays null unless the expander produces a playlist; null leads to
                // ERROR_EXPANDING below.
                Playlist playlist = null;

                // Takes a local copy of the static field, so a concurrent setCurrentPlaylist
                // cannot change the source mid-expand.
                Playlist sourcePlaylist = currentPlaylist;

                String playlistId = null;

                if (sourcePlaylist != null) {
                    playlistId = sourcePlaylist.id;

                    // Each resource id defaults to 0 when its extra is absent.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String xmlFileName = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;

                    // Only an empty filename turns saving off. A missing filename (null) passes
                    // this test, and savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(xmlFileName)) {
                        saveAfterExpanding = intent.getBooleanExtra(
                                EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    // A cancel received before expansion starts ends the request without building
                    // anything.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, playlistId);
                        return;
                    } else if (sourcePlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander starts from the source id and title and, below, takes
                            // the subtitle, author, description and image URL from the source, so
                            // the new playlist keeps the source's metadata.
                            playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id,
                                    sourcePlaylist.title);

                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                playlistExpander.subtitle = sourcePlaylist.subtitle;
                                playlistExpander.author = sourcePlaylist.author;
                                playlistExpander.description = sourcePlaylist.description;
                                playlistExpander.imageUrl = sourcePlaylist.imageUrl;
                                // The four arrays come from resources, not from the source
                                // playlist's tracks.
                                playlist = playlistExpander.expand(files, titles, descriptions, trackTypes)
                                            .build();
                            }
                        }
                    }

                    // A cancel that arrives during expansion is checked before the result, so a
                    // built playlist is dropped if cancelled.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService receives the expanded playlist before currentPlaylist is
                        // replaced.
                        AudioService.onPlaylistExpanded(playlist);

                        Intent localIntent = new Intent();
                        localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        // Broadcasts the Intent to receivers in this app.
                        broadcastManager.sendBroadcast(localIntent);

                        // The expanded broadcast goes out before any save, so receivers can get
                        // EXPANDED followed by SAVED or ERROR.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, xmlFileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);

                        broadcastError(null, playlistId);
                    }
                } else {
                    // No playlist has been loaded or set, so nothing can be expanded and the error
                    // carries no playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // If either the playlist or the filename is missing,
                // savePlaylist reports an error.
                setStatus(PlaylistStatus.SAVING);

                // Saves the shared current playlist to the file named in the intent.
                savePlaylist(currentPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * Any client can initiate cancel operation.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Called on the main thread as soon as the cancel arrives, while the worker thread
                // may still be busy with an earlier request, so the flags take effect
                // mid-operation.
                cancelled = true;

                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                // Asks the service to stop; onDestroy then cancels any loader or expander still
                // pending or running.
                stopSelf();
            }
        }

        // The super call queues the intent for onHandleIntent, so cancel intents also reach it and
        // are ignored there.
        return super.onStartCommand(intent, flags, startId);
    }
}
