/*
 * An IntentService that loads, expands and saves playlists on its worker thread, one queued
 * request at a time, with the intent action choosing the branch in onHandleIntent. Each step
 * records a PlaylistStatus in the volatile status field and, through setStatus, in a private
 * SharedPreferences file. Static helpers such as readStatus and isLoadingOrExpanding can therefore
 * query progress without a service instance. Results go back as local broadcasts carrying the
 * filename, the playlist id or the status name. The static currentPlaylist links the requests: a
 * successful load or expand stores its result there, and later EXPAND and SAVE requests read it. A
 * CANCEL intent takes effect in onStartCommand, before it reaches the work queue.
 */
package com.quavafen.zainuddin.mz;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.quavafen.zainuddin.mz.Playlist.PlaylistExpander;
import com.quavafen.zainuddin.mz.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast36602_PlaylistManager extends IntentService
{
    /**
     * Name of the preferences file that setStatus writes and readStatus reads; the status is kept
     * under the single key "STATUS".
     */
    private static final String PREFS_NAME_BASE = "com.quavafen.zainuddin.mz.Podcast36602.PlaylistManager";

    private static final String BASE_PACKAGE = "com.quavafen.zainuddin.mz.Podcast36602.PlaylistManager";
    private static final String ACTION_LOAD   = BASE_PACKAGE + ".action.LOAD";
    private static final String ACTION_EXPAND = BASE_PACKAGE + ".action.EXPAND";
    private static final String ACTION_SAVE   = BASE_PACKAGE + ".action.SAVE";
    private static final String ACTION_CANCEL = BASE_PACKAGE + ".action.CANCEL";

    private static final String EXTRA_PREFIX = "com.quavafen.zainuddin.mz.PlaylistManager.extra";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + ".FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + ".STATUS";
    /**
     * When this extra is absent, onHandleIntent uses 24 hours as the limit; a value of zero or
     * less turns the age check off.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".TRACK_TYPES_RES_ID";
    /**
     * Honoured only by EXPAND requests, and only when EXTRA_FILENAME is not empty.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".SAVE_AFTER_EXPANDING";

    private static final String BROADCAST_PACKAGE = BASE_PACKAGE;
    /**
     * Each broadcast is sent through LocalBroadcastManager, so only receivers registered in this
     * app's process get it.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PACKAGE + ".broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PACKAGE + ".broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PACKAGE + ".broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PACKAGE + ".broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PACKAGE + ".broadcast.ERROR";
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Mirrors the persisted preference. broadcastError and onDestroy read this field directly
     * instead of going back to preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives a single service instance and is shared with setCurrentPlaylist and
     * getCurrentPlaylist callers in the same process.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and change the state of
     * these objects while onHandleIntent uses them on the worker thread.
     */
    private volatile PlaylistLoader   loader;
    private volatile PlaylistExpander expander;

    /**
     * Set only by a CANCEL intent in onStartCommand; onHandleIntent checks it after a load and
     * before an expansion starts.
     */
    private volatile boolean cancelled;

// Call startService(buildLoadIntent(myService, filename))
    static Intent buildLoadIntent(Context myService, String filename)
    {
            Intent load_playlist_intent = new Intent(Podcast36602_PlaylistManager.ACTION_LOAD, null, myService, Podcast36602_PlaylistManager.class);
            load_playlist_intent.putExtra(Podcast36602_PlaylistManager.EXTRA_FILENAME, filename);
            // A max age of zero skips the age check in loadPlaylistFile, so a stored playlist of
            // any age is accepted.
            load_playlist_intent.putExtra(Podcast36602_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);

            return load_playlist_intent;
    }

    /**
     * Returns the loaded playlist only if the loader neither failed nor was cancelled and the age
     * check passes; otherwise it returns null. If the loader fails or is cancelled without
     * throwing, the status is left as LOADING by this method.
     */
    private Playlist loadPlaylistFile(String filename, long max_age_millisecs)
    {
        Playlist rv = null;

        loader = new PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // The time is taken before loading, so the time spent reading the file does not
                // add to the playlist's age.
                long now = System.currentTimeMillis();

                loader.load(this, filename);

                if (!loader.isCancelled() && !loader.isFailed())
                {
                    // compare the age of the loaded playlist with the limit given in the max_age_millisecs parameter
                    boolean age_check_ok = true;
                    // Example: with max_age_millisecs 86,400,000 and a timestamp one hour old, the
                    // age is 3,600,000 and passes. A timestamp later than now gives a negative
                    // age, which fails whenever a limit is set.
                    long age = now - loader.timestamp;
                    if (max_age_millisecs > 0L)
                    {
                        age_check_ok = (age >= 0L) && (age <= max_age_millisecs);
                    }

                    if (age_check_ok)
                    {
                        rv = loader.getPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is told before onHandleIntent broadcasts PLAYLIST_LOADED,
                        // and this happens even if a cancel arrives afterwards.
                        AudioService.onPlaylistLoaded(rv);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (FileNotFoundException fileNotFound)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioException)
            {
                ioException.printStackTrace();

                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return rv;
    }

    /**
     * Returns UNKNOWN when the STATUS key has never been written; otherwise it turns the stored
     * enum name back into a PlaylistStatus.
     */
    static PlaylistStatus readStatus(ContextWrapper cw)
    {
        PlaylistStatus rv = PlaylistStatus.UNKNOWN;

        SharedPreferences status_prefs = cw.getSharedPreferences(PREFS_NAME_BASE, Context.MODE_PRIVATE);
        if (status_prefs != null)
        {
            if (status_prefs.contains("STATUS"))
            {
                rv = PlaylistStatus.valueOf(status_prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }

        return rv;
    }

    public static String getPrefsName()
    {
        return PREFS_NAME_BASE + ".";
    }

    // Stores the playlist that the next EXPAND or SAVE request works on.
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    public Podcast36602_PlaylistManager()
    {
        // IntentService uses this name for its worker thread.
        super("Podcast36602_PlaylistManager");
    }

    /**
     * A null playlist or a null or empty filename skips the write and ends in ERROR_SAVING plus an
     * error broadcast. Otherwise the status moves to SAVING, then to SAVED with a PLAYLIST_SAVED
     * broadcast, or to ERROR_SAVING if the write throws IOException.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        boolean error = false;

        if ((playlist != null) && (filename != null) && (!"".equals(filename)))
        {
            setStatus(PlaylistStatus.SAVING);

            // Replaces the loader field with one that wraps this playlist. onDestroy sees this
            // loader, but while the status is SAVING it leaves it alone.
            loader = new PlaylistLoader(playlist);
            if (loader != null)
            {
                try
                {
                    loader.save(this, filename);

                    setStatus(PlaylistStatus.SAVED);

                    broadcastPlaylistSaved(filename);
                }
                catch (IOException ioException)
                {
                    ioException.printStackTrace();

                    error = true;
                }
            }
        }
        else
        {
            error = true;
        }

        if (error)
        {
            setStatus(PlaylistStatus.ERROR_SAVING);

            broadcastError(filename, null);
        }
    }

    /**
     * Updates the field first and then persists the value, so this service and static readers
     * agree once the commit returns.
     */
    private void setStatus(PlaylistStatus new_status)
    {
        status = new_status;

        saveStatusPreference("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent response_intent = new Intent();
        response_intent.setAction(BROADCAST_PLAYLIST_SAVED);
        response_intent.addCategory(Intent.CATEGORY_DEFAULT);
        response_intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(response_intent);
    }

    private void saveStatusPreference(String key, PlaylistStatus playlist_status)
    {
        SharedPreferences status_prefs = getSharedPreferences(PREFS_NAME_BASE, Context.MODE_PRIVATE);
        if (status_prefs != null)
        {
            SharedPreferences.Editor editor = status_prefs.edit();

            if (editor != null)
            {
                // store the enum name so that readStatus() can turn it back with valueOf()
                editor.putString(key, playlist_status.name());

                // commit() writes synchronously, so a readStatus call made right after setStatus
                // returns already sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * The status name lets receivers tell which step failed. The filename and playlist id are
     * attached only when they are non-null.
     */
    private void broadcastError(String filename, String playlist_id)
    {
        Intent response_intent = new Intent();
        response_intent.setAction(BROADCAST_ERROR);
        response_intent.addCategory(Intent.CATEGORY_DEFAULT);
        response_intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            response_intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlist_id != null)
        {
            response_intent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
        }
        localBroadcastManager.sendBroadcast(response_intent);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status, not a live field, so they report the last status
     * written, even by a service instance that has since been destroyed.
     */
    static boolean isExpanding(ContextWrapper cw)
    {
        return readStatus(cw) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw)
    {
        PlaylistStatus status = readStatus(cw);

        return (status == PlaylistStatus.LOADING  ) ||
               (status == PlaylistStatus.EXPANDING)
               ;
    }

    static boolean isSavingOrExpanding(ContextWrapper cw)
    {
        PlaylistStatus status = readStatus(cw);

        return (status == PlaylistStatus.SAVING   ) ||
               (status == PlaylistStatus.EXPANDING)
               ;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Must be set before any broadcast; onCreate runs before onStartCommand and
        // onHandleIntent.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A loader that is pending or running is marked cancelled unless a save is in progress, so
        // a save is allowed to finish writing.
        if ((status != PlaylistStatus.SAVING ) &&
            (loader != null)                   &&
            (loader.isRunning() || loader.isPending())
           )
        {
            loader.state = PlaylistLoader.LoaderState.CANCELLED;
        }

        if ((expander != null)                           &&
            (expander.isPending() || expander.isRunning())
           )
        {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            // LOAD path: status becomes LOADING, the file is read, and the request ends in exactly
            // one of four broadcasts: cancelled, loaded, not loaded, or error for a missing
            // filename.
            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default limit is 24 × 60 × 60 × 1000 = 86,400,000 ms (one day) when the extra is
                // missing.
                final long max_age_millisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);

                String original_filename = filename;

                if ((filename != null) && (!"".equals(filename)))
                {
                    Playlist playlist = loadPlaylistFile(filename, max_age_millisecs);

                    Intent response_intent;

                    // A cancel takes priority over a result: even if the playlist loaded, the
                    // request ends as CANCELLED_LOADING.
                    if (cancelled     ||
                        (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())
                       )
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);

                        broadcastError(original_filename, null);
                    }

                    else if (playlist != null)
                    {
                        if (playlist != null)
                        {
                            response_intent = new Intent();
                            response_intent.setAction(BROADCAST_PLAYLIST_LOADED);
                            response_intent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast is sent, so a receiver can fetch it at
                            // once through getCurrentPlaylist.
                            currentPlaylist = playlist;
                            response_intent.putExtra(EXTRA_FILENAME, filename);
                            response_intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcastManager.sendBroadcast(response_intent);
                        }
                    }
                    else
                    {
                        response_intent = new Intent();
                        response_intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        response_intent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here tells why no playlist was returned: STALE, NOT_FOUND,
                        // ERROR_LOADING, or LOADING when the loader failed or was cancelled
                        // without throwing.
                        response_intent.putExtra(EXTRA_STATUS, status.name());
                        response_intent.putExtra(EXTRA_FILENAME, original_filename);
                        localBroadcastManager.sendBroadcast(response_intent);
                    }
                }
                else
                {
                    // Reached when the filename extra is null or empty.
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    broadcastError(original_filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                // EXPAND path: builds a new playlist from four string-array resources, copying the
                // current playlist's id, title and metadata, and can then save the result.
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = currentPlaylist;
                if (playlist != null)
                {
                    String playlist_id = playlist.id;
                    // Each resource id defaults to 0 when its extra is missing.
                    final int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename still passes this check when the flag is true; savePlaylist
                    // then rejects it and ends in ERROR_SAVING.
                    boolean save_after_expanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expanded_result = null;

                    // Checked before any resources are read, so an expansion that was already
                    // cancelled does no work and returns at once.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, playlist.id);
                        return;
                    }
                    else if (playlist != null)
                    {
                        Resources res = getResources();
                        if (res != null)
                        {
                            // A fresh expander for each request, stored in the field so that
                            // onStartCommand and onDestroy cancel the one currently running.
                            expander = new PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null)
                            {
                                String[] files   = res.getStringArray(files_res_id);
                                String[] titles  = res.getStringArray(titles_res_id);
                                String[] descriptions = res.getStringArray(descriptions_res_id);
                                String[] track_types  = res.getStringArray(track_types_res_id);

                                // copy any pertinent fields from the existing playlist
                                expander.description = playlist.description;
                                expander.imageUrl = playlist.imageUrl;
                                expander.link  = playlist.link;
                                expander.author = playlist.author;

                                expanded_result = expander.expand(files, titles, descriptions, track_types).build();
                            }
                        }
                    }
                    // check whether the expansion was cancelled while it was running
                    if ((expander != null) &&
                        (expander.isCancelled())
                       )
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, playlist_id);
                    }
                    else if (expanded_result != null)
                    {
                        // On success the status becomes EXPANDED, AudioService is notified, and
                        // currentPlaylist is replaced before the broadcast. An optional save then
                        // moves the status on to SAVING and then SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(expanded_result);

                        if (expanded_result != null)
                        {
                            Intent response_intent = new Intent();
                            response_intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            response_intent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expanded_result;
                            response_intent.putExtra(EXTRA_PLAYLIST_ID, expanded_result.id);
                            localBroadcastManager.sendBroadcast(response_intent);
                        }

                        if (save_after_expanding)
                        {
                            savePlaylist(expanded_result, filename);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);

                        broadcastError(null, playlist_id);
                    }
                }
                else
                {
                    // No playlist is held in currentPlaylist: no load has succeeded and
                    // setCurrentPlaylist has not supplied one.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // Saves whatever currentPlaylist holds to the given filename; savePlaylist handles
                // a null playlist or filename by reporting ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);
            }

            else if (ACTION_CANCEL.equals(action))
            {
                // nop - cancellation is handled in onStartCommand()
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a CANCEL reaches a
     * loader or expander that is busy on the worker thread. The CANCEL intent is still passed to
     * super, so it is queued too and ends up as the no-op branch in onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction())))
        {
            cancelled = true;
            if (loader != null)
            {
                loader.state = PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null)
            {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
