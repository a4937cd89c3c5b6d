/*
 * Runs playlist load, expand and save requests one at a time on a background worker and tracks
 * progress as a PlaylistStatus. The status is kept in a field and also persisted to
 * SharedPreferences, so other components can poll it through the static is...() helpers. Callers
 * send intents whose action is the prefix plus action.LOAD, action.EXPAND, action.SAVE or
 * action.CANCEL, and results go out as local broadcasts named by the prefix plus broadcast.*. A
 * loaded or expanded playlist becomes the shared static current playlist, which EXPAND and SAVE
 * then work on, so a LOAD or setCurrentPlaylist must come first. CANCEL is handled in
 * onStartCommand on the main thread and sets flags that the worker checks between steps.
 */
package com.quavafen.zainuddin.mz;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio55566_PlaylistManager extends IntentService {
    /**
     * Static, so getCurrentPlaylist, setCurrentPlaylist and every instance of this service share
     * one value; a successful load or expand replaces it, and expand and save read it.
     */
    private static Playlist s_currentPlaylist;
    /**
     * These fields are volatile because onStartCommand and onDestroy touch them on the main thread
     * while onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set by a CANCEL intent; the load and expand paths check it before they report success.
     */
    private volatile boolean cancelled;
    /**
     * Holds the last value passed to setStatus; the error and not-loaded broadcasts carry its
     * name.
     */
    private volatile PlaylistStatus status;

    @Nullable
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist prog = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader == null) return prog;
        try {
            // The clock is read before the load starts, so the playlist's age is measured from the
            // moment of the request.
            long t = System.currentTimeMillis();
            playlistLoader.load(this, filename);
            if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
                long playlist_age = t - playlistLoader.timestamp;
                // With maxAge 86,400,000 and a playlist saved 10 hours earlier, the age is
                // 36,000,000, which passes. A timestamp in the future gives a negative age and
                // counts as stale. A maxAge of 0 or less skips the check.
                if (maxAge > 0 && (playlist_age < 0 || playlist_age > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                    return prog;
                }
                prog = playlistLoader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told before onHandleIntent sends the PLAYLIST_LOADED broadcast.
                AudioService.onPlaylistLoaded(prog);
            }
        } catch (@NonNull FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (@NonNull IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return prog;
    }

    public Audio55566_PlaylistManager() {
        super("Audio55566_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    @NonNull
    static PlaylistStatus readStatus(@NonNull ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = contextWrapper.getSharedPreferences("com.quavafen.zainuddin.mz.Audio55566.PlaylistManager", 0);
        if (prefs != null && prefs.contains("STATUS")) {
            playlistStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return playlistStatus;
    }

    /**
     * Every action and broadcast name is this prefix plus a suffix, so senders and receivers must
     * build the exact same strings.
     */
    public static String getActionPrefix() {
        return "com.quavafen.zainuddin.mz.Audio55566.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        s_currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, skips straight to ERROR_SAVING with an error
     * broadcast; an IOException during the save ends the same way.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // This replaces the shared loader field with a saving loader, which onDestroy
            // deliberately leaves alone while the status is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) return;
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field is updated first and then the preference; because putStatus uses commit, which
     * writes synchronously, readStatus sees the new value as soon as this returns.
     */
    private void setStatus(@NonNull PlaylistStatus playlistStatus) {
        status = playlistStatus;
        putStatus("STATUS", playlistStatus);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.quavafen.zainuddin.mz.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void putStatus(@NonNull String key, @NonNull PlaylistStatus playlistStatus) {
        SharedPreferences prefs = getSharedPreferences("com.quavafen.zainuddin.mz.Audio55566.PlaylistManager", 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, playlistStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The current status name is included so receivers can tell a cancel from a failure, and the
     * filename and id extras are added only when they are non-null.
     */
    private void broadcastError(@Nullable String filename, @Nullable String playlistId) {
        Intent intent = new Intent();
        intent.setAction (getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra ("com.quavafen.zainuddin.mz.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.quavafen.zainuddin.mz.PlaylistManager.extra.FILENAME", filename);
        }

        if (playlistId != null) {
            intent.putExtra("com.quavafen.zainuddin.mz.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return s_currentPlaylist;
    }

    static boolean isExpanding(@NonNull ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        boolean bo = status == PlaylistStatus.EXPANDING;
        return bo;
    }

    /**
     * Like the other two checks here, this reads the persisted status, so it reflects the last
     * setStatus even if it was made by an earlier service instance.
     */
    static boolean isLoadingOrExpanding(@NonNull ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        boolean bo = status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
        return bo;
    }

    static boolean isSavingOrExpanding(@NonNull ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        boolean bo = status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
        return bo;
    }

    @NonNull
    static Intent createLoadIntent(@NonNull Context context, @NonNull String s) {
        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio55566_PlaylistManager.class);
        intent.putExtra("com.quavafen.zainuddin.mz.PlaylistManager.extra.FILENAME", s);
        intent.putExtra("com.quavafen.zainuddin.mz.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Broadcasts sent through LocalBroadcastManager reach only receivers registered inside
        // this app's process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    @Override
    public void onDestroy() {
        // A running or pending load is marked cancelled, but not while saving, because
        // savePlaylist reuses playlistLoader for the write.
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }
    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            String saveFilename;
            String name;
            String targetFilename;
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                name = intent.getStringExtra("com.quavafen.zainuddin.mz.PlaylistManager.extra.FILENAME");
                // 86,400,000 ms is 24 hours, used only when the intent carries no max-age extra.
                long max_age_milis = intent.getLongExtra("com.quavafen.zainuddin.mz.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (name != null && !"".equals(name)) {
                    Playlist l = loadPlaylist(name, max_age_milis);
                    // A cancel from onStartCommand can arrive mid-load; in that case a finished
                    // playlist is not published and CANCELLED_LOADING is reported instead.
                    if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled())) {
                        if (l != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            s_currentPlaylist = l;
                            loadedIntent.putExtra("com.quavafen.zainuddin.mz.PlaylistManager.extra.FILENAME", name);
                            loadedIntent.putExtra("com.quavafen.zainuddin.mz.PlaylistManager" +
                                                    ".extra.PLAYLIST_ID", l.id);
                            broadcastManager.sendBroadcast(loadedIntent);
                        } else {
                            Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status is STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist,
                            // or still LOADING when the loader stopped quietly.
                            notLoadedIntent.putExtra("com.quavafen.zainuddin.mz.PlaylistManager.extra.STATUS", status.name());
                            notLoadedIntent.putExtra("com.quavafen.zainuddin.mz.PlaylistManager.extra.FILENAME", name);
                            broadcastManager.sendBroadcast(notLoadedIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(name, null);
                    }
                } else {
                    // A missing or empty filename never reaches the loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(name, null);
                }
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist current_playlist = s_currentPlaylist;
                String playlist_id;
                if (current_playlist != null) {
                    playlist_id = current_playlist.id;
                    // Each absent resource id defaults to 0, and getStringArray throws
                    // Resources.NotFoundException for an id that does not exist.
                    int files_res_id = intent.getIntExtra("com.quavafen.zainuddin.mz.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titles_res_id = intent.getIntExtra("com.quavafen.zainuddin.mz.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int desc_res_id = intent.getIntExtra("com.quavafen.zainuddin.mz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int track_type_res_id = intent.getIntExtra("com.quavafen.zainuddin.mz.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    targetFilename = intent.getStringExtra("com.quavafen.zainuddin.mz.PlaylistManager.extra.FILENAME");
                    boolean save = false;
                    // A null filename passes this test, and savePlaylist then reports ERROR_SAVING
                    // for it.
                    if (!"".equals(targetFilename) &&
                            intent.getBooleanExtra("com.quavafen.zainuddin.mz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                        save = true;
                    }
                    Playlist playlist = null;
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current_playlist.id);
                        return;
                    } else if (current_playlist != null) {
                        Resources res = this.getResources();
                        if (res != null) {
                            playlistExpander = new Playlist.PlaylistExpander(current_playlist.id, current_playlist.title);
                            if (playlistExpander != null) {
                                String[] files_string_array = res.getStringArray(files_res_id);
                                String[] titles_string_array = res.getStringArray(titles_res_id);
                                String[] desc_string_array = res.getStringArray(desc_res_id);
                                String[] track_type_string_array = res.getStringArray(track_type_res_id);
                                // The expander's constructor takes only the id and title, so the
                                // remaining metadata is copied over by hand.
                                playlistExpander.description = current_playlist.description;
                                playlistExpander.category = current_playlist.category;
                                playlistExpander.author = current_playlist.author;
                                playlistExpander.imageUrl = current_playlist.imageUrl;
                                playlist = playlistExpander.expand (files_string_array, titles_string_array, desc_string_array, track_type_string_array).build();
                            }
                        }
                    }

                    // Cancellation is checked before the result, so a cancel during expansion wins
                    // even when a playlist was built.
                    if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlist_id);
                    } else if (playlist != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent intent_playlist_expanded = new Intent();
                            intent_playlist_expanded.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            intent_playlist_expanded.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the current one before the broadcast,
                            // so a receiver calling getCurrentPlaylist gets the new list.
                            s_currentPlaylist = playlist;
                            intent_playlist_expanded.putExtra("com.quavafen.zainuddin.mz.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            this.broadcastManager.sendBroadcast(intent_playlist_expanded);
                        }

                        // Saving happens after the EXPANDED broadcast, so the status moves on to
                        // SAVING and then to SAVED or ERROR_SAVING.
                        if (save) {
                            savePlaylist(playlist, targetFilename);
                        }
                    } else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlist_id);
                    }
                } else {
                    // EXPAND with no current playlist fails at once, and the error broadcast
                    // carries no id.
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                saveFilename = intent.getStringExtra("com.quavafen.zainuddin.mz.PlaylistManager.extra.FILENAME");
                // Saves whatever is current at this moment; if it is null, the result is
                // ERROR_SAVING.
                savePlaylist(s_currentPlaylist, saveFilename);
            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Stopping the service leads to onDestroy, which cancels any loader or expander
                // that is still active.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
