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
 * IntentService that loads, expands and saves the playlist in the background.
 * <p />
 * Results are reported as local broadcasts (sent through
 * <code>LocalBroadcastManager</code> with the default category), and the
 * current status is kept in SharedPreferences.
 */
public class Podcast36563_PlaylistManager extends IntentService {

    /**
     * Every ACTION_ and BROADCAST_ name starts with this prefix. Receivers can use
     * getActionPrefix() to match all of them.
     */
    static final String ACTION_PREFIX = "com.quavafen.zainuddin.mz.Podcast36563.PlaylistManager.";
    static final String PREFS_NAME = "com.quavafen.zainuddin.mz.Podcast36563.PlaylistManager";

    static final String ACTION_LOAD = "com.quavafen.zainuddin.mz.Podcast36563.PlaylistManager.action.LOAD";
    static final String ACTION_EXPAND = "com.quavafen.zainuddin.mz.Podcast36563.PlaylistManager.action.EXPAND";
    static final String ACTION_SAVE = "com.quavafen.zainuddin.mz.Podcast36563.PlaylistManager.action.SAVE";
    static final String ACTION_CANCEL = "com.quavafen.zainuddin.mz.Podcast36563.PlaylistManager.action.CANCEL";

    static final String BROADCAST_PLAYLIST_LOADED = "com.quavafen.zainuddin.mz.Podcast36563.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.quavafen.zainuddin.mz.Podcast36563.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = "com.quavafen.zainuddin.mz.Podcast36563.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = "com.quavafen.zainuddin.mz.Podcast36563.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = "com.quavafen.zainuddin.mz.Podcast36563.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys use a different prefix from the action and broadcast names. Senders and receivers
     * must use these constants rather than building the strings themselves.
     */
    static final String EXTRA_FILENAME = "com.quavafen.zainuddin.mz.PlaylistManager.extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.quavafen.zainuddin.mz.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_STATUS = "com.quavafen.zainuddin.mz.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = "com.quavafen.zainuddin.mz.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_FILES_RES_ID = "com.quavafen.zainuddin.mz.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.quavafen.zainuddin.mz.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.quavafen.zainuddin.mz.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.quavafen.zainuddin.mz.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.quavafen.zainuddin.mz.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * 24 * 60 * 60 * 1000 = 86400000. This is the maximum age for ACTION_LOAD when the intent
     * carries no EXTRA_MAX_AGE_MILLISECS.
     */
    static final long DAY_IN_MILLISECS = 86400000L;
    
    /**
     * These fields are volatile because the worker thread writes them while onStartCommand() and
     * onDestroy() read them on the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander playlistExpander;
    
    /**
     * This flag is only ever set to true. Once a cancel arrives, every later intent handled by
     * this service instance sees it.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /*
     * WARNING: static member variables can only be used if your service runs in the same
     * process as the rest of your application. Otherwise, you should refrain from using
     * them because they cannot be shared between processes.
     */
    private static Playlist currentPlaylist;
    
    /**
     * IntentService uses this name for its worker thread.
     */
    public Podcast36563_PlaylistManager() {
        super("Podcast36563_PlaylistManager");
    }

    /* Creates an Intent that you can use to load a playlist from the given file.
     * The maximum age is set to 0, so the stored playlist is used whatever its age.
     * Returns:
     *       An Intent which you use to load the playlist
     * Parameters:
     * context -    The application Context.
     * filename -   The filename to load the playlist from.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
            Podcast36563_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A value of 0 turns off the age check, because loadPlaylist() applies maxAgeMillis only
        // when it is greater than 0.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    /* Loads a playlist by filename.
     * Returns:
     *       The loaded playlist or null if the load failed.
     * Parameters:
     * filename -   The filename to load the playlist from.
     * maxAgeMillis - The maximum age in milliseconds of the stored playlist. If it is
     *                greater than 0 and the age of the playlist is out of range (negative
     *                or older than this), the function returns <code>null</code> and
     *                sets the status to PlaylistStatus.STALE.
     */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		// A new loader is created for each load so that onStartCommand() cancels the one that is
		// currently running.
		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore != null) {
			try {
				// The time is taken before load(), so the time spent loading does not count toward
				// the age.
				long currentTimeMillis = System.currentTimeMillis();
				playlistStore.load(this, filename);
				// This returns null and leaves the status as set by the caller (LOADING). The
				// caller then checks isCancelled() to tell a cancellation apart from a failure.
				if (playlistStore.isCancelled() || playlistStore.isFailed())
					return playlist;
				// An age below 0 means the file's lastModified is later than now. For example, a
				// lastModified 5000 ms in the future gives -5000.
				long ageMillis = currentTimeMillis - playlistStore.timestamp;
				// With maxAgeMillis = 86400000 and ageMillis = 90000000, the playlist is STALE and
				// is not read.
				if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
				playlist = playlistStore.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told about the playlist before the caller broadcasts
				// PLAYLIST_LOADED.
				AudioService.onPlaylistLoaded(playlist);
			}
			catch(FileNotFoundException ex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
    
	/**
	 * The function to read the last used status by this class.
	 * @param	context		The Context of the application.
	 * @return				The PlaylistStatus enum defining the current status of
	 *                      this class.
	 */
    static PlaylistStatus readStatus(ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences pref = context.getSharedPreferences(PREFS_NAME,
    	    Context.MODE_PRIVATE);
    	// A missing key gives UNKNOWN. A stored name that matches no PlaylistStatus constant makes
    	// valueOf() throw IllegalArgumentException.
    	if (pref != null && pref.contains("STATUS")) {
    		String statusName = pref.getString("STATUS", PlaylistStatus.UNKNOWN.name());
    		status = PlaylistStatus.valueOf(statusName);
    	}
    	return status;
    }
    
    /**
     * This method returns the actions prefix for the PlaylistManager.
     */
    public static String getActionPrefix() {
    	return ACTION_PREFIX;
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }
    
    /**
     * Writes the playlist to the given file.
     * @param	playlist    The playlist to be saved.
     * @param	filename    The playlist filename used to store.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	boolean success = false;
    	// A null or empty filename skips the write and falls through to ERROR_SAVING.
    	// broadcastError() then leaves out EXTRA_FILENAME when it is null.
    	if (playlist != null && filename != null && !"".equals(filename)) {
    		setStatus(PlaylistStatus.SAVING);
    		playlistStore = new Playlist.PlaylistLoader(playlist);
    		if (playlistStore == null)
    			return;
    		try {
    			playlistStore.save(this, filename);
    			setStatus(PlaylistStatus.SAVED);
    			broadcastPlaylistSaved(filename);
    			success = true;
    		} catch (IOException e) {
    			e.printStackTrace();
    		}
    	}
    	// This is also reached when write() throws. The status then goes from SAVING to
    	// ERROR_SAVING.
    	if (!success) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
    	}
    }
    
    /**
     * The field is set before the value is persisted. broadcastError() reads the field, so call
     * setStatus() before broadcasting.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	storeStatus("STATUS", status);
    }
    
    /**
     * Broadcasts that the playlist was saved to the given file.
     * @param	filename    The filename the playlist was saved to.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        // Set the broadcast action to BROADCAST_PLAYLIST_SAVED
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        // Set the category for broadcast to DEFAULT_CATEGORY
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Define optional extended intent data
        intent.putExtra(EXTRA_FILENAME, filename);
        // broadcastManager is set in onCreate(). Only receivers registered with
        // LocalBroadcastManager in this process get these broadcasts.
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Saves the status to SharedPreferences immediately.
     * @param	key			The string key to be used for the value to save.
     * @param	value		The status to be saved.
	 */
    private void storeStatus(String key, PlaylistStatus value) {
    	SharedPreferences pref = getSharedPreferences(PREFS_NAME,
    	    Context.MODE_PRIVATE);
    	if (pref != null) {
    		SharedPreferences.Editor editor = pref.edit();
    		if (editor != null) {
    			editor.putString(key, value.name());
    			// commit() writes synchronously on the worker thread, so a readStatus() made right
    			// after sees the new value.
    			editor.commit();
    		}
    	}
    }
    
    /**
     * EXTRA_STATUS holds the status set just before this call.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        // Set the broadcast action to BROADCAST_ERROR
        intent.setAction(BROADCAST_ERROR);
        // Set the category for broadcast to DEFAULT_CATEGORY
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Define optional extended intent data
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        	intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
        	intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }
    
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    /**
    * Returns whether the stored status says the playlist is being expanded.
    */
   	static boolean isExpanding(ContextWrapper context) {
   		// These checks read the persisted status, not the field. If the process dies mid-work,
   		// they keep reporting LOADING, EXPANDING or SAVING.
   		PlaylistStatus status = readStatus(context);
   		return (status == PlaylistStatus.EXPANDING);
   	}
   	
   	/**
    * Returns whether the stored status says the playlist is being loaded or expanded.
    */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
    * Returns whether the stored status says the playlist is being saved or expanded.
    */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
    
    @Override
    public void onCreate() {
    	super.onCreate();
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
    	// While SAVING, the store's cancel flag is left alone. The expander is still cancelled
    	// below.
    	if (status != PlaylistStatus.SAVING) {
	    	if (playlistStore != null && (playlistStore.isRunning() || playlistStore.isPending()))
	    		playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}
    	if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
    		playlistExpander.cancel();
    	super.onDestroy();
    }
    
    /** 
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
    	if (intent == null)
    		return;
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
        	// LOADING is persisted first, so isLoadingOrExpanding() is true for the whole load.
        	setStatus(PlaylistStatus.LOADING);
        	// Extract the filename and max age in milliseconds from the intent.
        	String filename = intent.getStringExtra(EXTRA_FILENAME);
			// createLoadIntent() always sends 0. The one-day default applies only to intents built
			// without that extra.
			long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
			    DAY_IN_MILLISECS);
        	// Attempt to load the playlist
        	Playlist playlist = null;
        	if (filename == null || "".equals(filename)) {
        		setStatus(PlaylistStatus.ERROR_LOADING);
        		broadcastError(filename, null);
        	} else {
	        	playlist = loadPlaylist(filename, maxAgeMillis);
	        	// Only report the result when nothing signalled a cancellation
	        	if (cancelled || (playlistStore != null && playlistStore.isCancelled())
	        		|| (playlistExpander != null && playlistExpander.isCancelled())) {
	                // Loading was cancelled.
	    			setStatus(PlaylistStatus.CANCELLED_LOADING);
	        		broadcastError(filename, null);
	        	} else if (playlist == null) {
	                // Failed to load the playlist. Generate an
	                // intent to broadcast the failure
	                Intent errorIntent = new Intent();
	                // Set the broadcast action to BROADCAST_PLAYLIST_NOT_LOADED
	                errorIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	                // Set the category for broadcast to DEFAULT_CATEGORY
	                errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                // Define optional extended intent data
	                errorIntent.putExtra(EXTRA_STATUS, status.name());
	                errorIntent.putExtra(EXTRA_FILENAME, filename);
	                broadcastManager.sendBroadcast(errorIntent);
	        	} else {
	        		if (playlist != null) {
	        	        // Creates an Intent to broadcast the successfully loaded playlist.
	        	        Intent broadcastIntent = new Intent();
	        	        // Set the broadcast action to BROADCAST_PLAYLIST_LOADED
	        	        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
	        	        // Set the category for broadcast to DEFAULT_CATEGORY
	        	        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	        			// currentPlaylist is set before sending, so receivers calling
	        			// getCurrentPlaylist() see the new playlist.
	        			currentPlaylist = playlist;
	        	        // Define optional extended intent data
	        	        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	        	        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	        	        /* Broadcasts the Intent to receivers in this app. Receivers can get
	        	         * the loaded playlist with getCurrentPlaylist().
	        	         */
	        	        broadcastManager.sendBroadcast(broadcastIntent);
	        		}
	        	}
	        }
        } else if (ACTION_EXPAND.equals(action)) {
        	setStatus(PlaylistStatus.EXPANDING);
        	// The static is read once so that setCurrentPlaylist() on another thread cannot change
        	// the source mid-expand.
        	Playlist source = currentPlaylist;
        	if (source == null) {
        		// There is no playlist to expand
        		setStatus(PlaylistStatus.ERROR_EXPANDING);
        		broadcastError(null, null);
        		return;
        	}
        	// The id is kept for error broadcasts, because currentPlaylist may be replaced before
        	// they are sent.
        	String oldPlaylistId = source.id;
        	// Retrieve values containing the resource ids of files, titles, and descriptions
        	// to be expanded by the expander
        	int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        	int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        	int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        	int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        	String filename = intent.getStringExtra(EXTRA_FILENAME);
        	boolean save = false;
        	// A null filename passes this test, so save can be true. savePlaylist() then reports
        	// ERROR_SAVING.
        	if (!"".equals(filename))
        		save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
        	Playlist playlist;
   	        if (cancelled) {
   	        	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    		broadcastError(null, source.id);
   	        	playlist = null;
   	        	return;
   	        } else if (source != null) {
   	        	Resources res = getResources();
   	        	if (res != null) {
		        	// Create a new playlist expander for the current playlist
		        	playlistExpander = new Playlist.PlaylistExpander(source.id, source.title);
		        	if (playlistExpander != null) {
		        		String[] files = res.getStringArray(filesResId);
		        		String[] titles = res.getStringArray(titlesResId);
		        		String[] descriptions = res.getStringArray(descriptionsResId);
		        		String[] trackTypes = res.getStringArray(trackTypesResId);
		        		// Set the needed member variables before calling expand() method
		        		playlistExpander.title = source.title;
		        		playlistExpander.description = source.description;
		        		playlistExpander.author = source.author;
		        		playlistExpander.language = source.language;
		        		// Expand the playlist immediately (blocking method)
		        		playlist = playlistExpander.expand(files, titles, descriptions,
		        			trackTypes).build();
		        	} else
		        		playlist = null;
   	        	} else
   	        		playlist = null;
   	        } else
   	        	playlist = null;
   	        // This is checked before the playlist, so a cancelled expansion is reported as
   	        // cancelled even if build() returned a playlist.
   	        if (playlistExpander != null && playlistExpander.isCancelled()) {
   	        	// The expander is cancelled by another thread. Broadcast the cancellation
	    		// to other receivers.
   	        	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    		broadcastError(null, oldPlaylistId);
   	        } else if (playlist != null) {
            	// AudioService is given the expanded playlist. currentPlaylist is replaced with the
            	// expanded one afterwards.
            	setStatus(PlaylistStatus.EXPANDED);
	            // Notify the audio service about the playlist that was expanded.
	            AudioService.onPlaylistExpanded(playlist);
        		if (playlist != null) {
	    	        // Creates an Intent to broadcast the successfully expanded playlist.
	    	        Intent broadcastIntent = new Intent();
	    	        // Set the broadcast action to BROADCAST_PLAYLIST_EXPANDED
	    	        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
	    	        // Set the category for broadcast to DEFAULT_CATEGORY
	    	        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    			// currentPlaylist is set before the broadcast so receivers can read it through
	    			// getCurrentPlaylist().
	    			currentPlaylist = playlist;
	    	        // Define optional extended intent data
	    	        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	    	        /* Broadcasts the Intent to receivers in this app. Receivers can get
	    	         * the expanded playlist with getCurrentPlaylist().
	    	         */
	    	        broadcastManager.sendBroadcast(broadcastIntent);
        		}
	            // Write the expanded playlist to the file when asked to.
	            if (save)
	            	savePlaylist(playlist, filename);
	        } else {
	        	// Unable to expand the playlist.
	        	setStatus(PlaylistStatus.ERROR_EXPANDING);
	    		broadcastError(null, oldPlaylistId);
	        }
        } else if (ACTION_SAVE.equals(action)) {
        	// This saves whatever currentPlaylist holds. A null playlist ends in ERROR_SAVING.
        	setStatus(PlaylistStatus.SAVING);
        	// Use currently saved static variable to get info on playlist
        	// to be saved in an XML file
        	Playlist playlist = currentPlaylist;
        	String filename = intent.getStringExtra(EXTRA_FILENAME);
        	savePlaylist(playlist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
        	// Cancellation is handled in onStartCommand().
        }
    }
    
    /**
     * Called for every startService(Intent) call.
     * If the action of the intent is ACTION_CANCEL, the running work is
     * signalled to cancel and the service is stopped.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// This runs on the main thread when the intent arrives, so it reaches work still running
    	// for an earlier intent. The CANCEL intent itself is still queued and does nothing in
    	// onHandleIntent().
    	if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
        	// Signal the cancellation to the current playlist store and expander.
    		cancelled = true;
        	if (playlistStore != null)
        		playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        	if (playlistExpander != null)
        		playlistExpander.cancel();
        	// Intents still queued behind the current one are dropped when the service is
        	// destroyed.
        	stopSelf();
        }
    	// super queues the intent for onHandleIntent(). Without this call nothing is delivered to
    	// the worker.
    	return super.onStartCommand(intent, flags, startId);
    }
}
