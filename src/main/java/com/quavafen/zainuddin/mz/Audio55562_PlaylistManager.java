/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by the intent action in onHandleIntent. Each step records a PlaylistStatus in
 * a volatile field and commits it to private SharedPreferences, so the static readStatus helpers
 * can report progress to other components. Outcomes go out as local broadcasts and, for loaded or
 * expanded playlists, as AudioService callbacks. The static currentPlaylist holds the last
 * playlist that loaded or expanded successfully, and expand and save read it, so a load or
 * setCurrentPlaylist must come first. A cancel request is handled in onStartCommand on the main
 * thread, which sets a flag and cancels the active loader or expander without waiting for the
 * worker.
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

/**
 * An {@link IntentService} subclass that loads, expands and saves playlists
 * on a separate handler thread.
 */
public class Audio55562_PlaylistManager extends IntentService {
	
	/**
	 * Static, so the playlist outlives a single service instance. It is written by a successful
	 * load or expand and by setCurrentPlaylist, and read by expand and save.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Volatile because the worker thread writes it and onStartCommand and onDestroy read it on the
	 * main thread. It holds whichever loader ran last, whether that loader was loading or saving.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;
	/**
	 * broadcastError copies this value into error intents, so setStatus must run before
	 * broadcastError for the receiver to see the right status.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set in onStartCommand and not reset in this class. Once it is set, load and expand requests
	 * that this instance handles later are reported as cancelled.
	 */
	private volatile boolean cancelled;

    public Audio55562_PlaylistManager() {
        super("Audio55562_PlaylistManager");
    }
    
    /**
     * These action strings are matched in onHandleIntent, and the cancel action is also matched in
     * onStartCommand.
     */
    private static final String ACTION_LOAD   =
    		"com.quavafen.zainuddin.mz.Audio55562.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
    		"com.quavafen.zainuddin.mz.Audio55562.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE   =
    		"com.quavafen.zainuddin.mz.Audio55562.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
    		"com.quavafen.zainuddin.mz.Audio55562.PlaylistManager.action.CANCEL";

    private static final String PACKAGE_NAME       = "com.quavafen.zainuddin.mz";
    private static final String PREFS_NAME         = PACKAGE_NAME +
    		".Audio55562.PlaylistManager";
    private static final String PREF_STATUS        = "STATUS";

    private static final String EXTENDED_DATA_PREFIX = PACKAGE_NAME +
    		".PlaylistManager.extra.";
    
    private static final String EXTRA_STATUS       = EXTENDED_DATA_PREFIX + "STATUS";    
    private static final String EXTRA_FILENAME     = EXTENDED_DATA_PREFIX + "FILENAME";
    private static final String EXTRA_PLAYLIST_ID  = EXTENDED_DATA_PREFIX + "PLAYLIST_ID";
    
    private static final String EXTRA_FILES_RES_ID = EXTENDED_DATA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID= EXTENDED_DATA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTENDED_DATA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID  = EXTENDED_DATA_PREFIX + "TRACK_TYPES_RES_ID";
    /**
     * If this extra is absent, the load uses a limit of one day. A value of zero or less turns the
     * age check off.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS   = EXTENDED_DATA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
    		EXTENDED_DATA_PREFIX + "SAVE_AFTER_EXPANDING";

    private  static final String BROADCAST_ACTION_PREFIX = PACKAGE_NAME +
    		".Audio55562." + "PlaylistManager.broadcast.";
    private static final String NOTIFICATION_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX +
    		"PLAYLIST_LOADED";
    private static final String NOTIFICATION_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX +
    		"PLAYLIST_NOT_LOADED";
    private static final String NOTIFICATION_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX +
    		"PLAYLIST_EXPANDED";
    private static final String NOTIFICATION_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX +
    		"PLAYLIST_SAVED";
    private static final String NOTIFICATION_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";

    /**
     * Passes a maximum age of 0L, so loadPlaylistFile accepts the file however old its timestamp
     * is.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
    	final Intent intent = new Intent(ACTION_LOAD, null, context,
    			Audio55562_PlaylistManager.class);
    	intent.putExtra(EXTRA_FILENAME    , filename);
    	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    	return intent;
    }

    /**
     * Returns the built playlist, or null. It sets the status to FRESH, STALE, NOT_FOUND or
     * ERROR_LOADING. If the loader ends cancelled or failed, it returns null and leaves the status
     * the caller set. The new loader is stored in the field so that a cancel request can reach it.
     */
    private Playlist loadPlaylistFile(final String filename, final long maxAgeMillisecs) {
    	Playlist playlist = null;
    	
    	loader = new PlaylistLoader();
    	if ( loader != null ) {
    		try {
    			// Load playlist from file
    			final long now = System.currentTimeMillis();
    	    	loader.load(this, filename);
    	    	if ( !loader.isCancelled() && !loader.isFailed() ) {
    	    		// Compute the age of the playlist file    	    	
    	    		final long fileAgeMillisecs = now - loader.timestamp;    	    		
	    	    	// Example: with a limit of 86400000 and a file timestamp two hours old, the
	    	    	// age is 7200000, which is within the limit, so the playlist is FRESH. A
	    	    	// timestamp later than now gives a negative age, which is STALE whenever the
	    	    	// limit is positive.
	    	    	if ( maxAgeMillisecs <= 0L ||
	    	    		 ( fileAgeMillisecs >= 0L &&	 
	    	    		   fileAgeMillisecs <= maxAgeMillisecs )
	    	    	   ) {
		    	    	// Build playlist object
		    			playlist = loader.getPlaylist(this); // throws IOException
		    			setStatus(PlaylistStatus.FRESH);
		    			// AudioService is told about the playlist before onHandleIntent sends the
		    			// loaded broadcast.
		    			AudioService.onPlaylistLoaded(playlist);
	    	    	} else {
	    	    		setStatus(PlaylistStatus.STALE);
	    	    	}
	    		}
    		} catch (FileNotFoundException e) {
    			// FileNotFoundException is a subclass of IOException, so this catch must come
    			// first to report NOT_FOUND instead of ERROR_LOADING.
    			setStatus(PlaylistStatus.NOT_FOUND);
        	} catch (IOException e) {
    			e.printStackTrace();
    			setStatus(PlaylistStatus.ERROR_LOADING);
    		}
    	}

    	return playlist;
    }

    /**
     * Reads the persisted status, so any component can query it without binding to the service. It
     * returns UNKNOWN when the key has never been written. The stored string always comes from
     * saveStatus, which writes enum names, so valueOf can parse it.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;

		final SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
		if ( sharedPrefs != null &&
			 sharedPrefs.contains(PREF_STATUS)
		   ) {
			status = PlaylistStatus.valueOf(sharedPrefs.getString(PREF_STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}

    	return status;
    }
    
    public static String getPreferencesName() {
    	return PREFS_NAME + ".";
    }
    
    /**
     * Lets a caller supply the playlist that later expand or save requests work on, without
     * loading a file first.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
    	currentPlaylist = playlist;
    }
    
    /**
     * A null playlist, or a null or empty filename, skips straight to ERROR_SAVING and an error
     * broadcast. A successful save returns early after the saved broadcast. An IOException falls
     * through to the same error path.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
    	if ( playlist != null &&
    		 filename != null && !"".equals(filename)
    	   ) {
			setStatus(PlaylistStatus.SAVING);
			// The loader field now wraps the playlist for saving. onDestroy does not cancel it
			// while the status is SAVING.
			loader = new PlaylistLoader(playlist);
			if ( loader == null ) {
				return;
			}
			try {
				// Persist playlist to file
		    	loader.save(this, filename);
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
     * Updates the field first, which broadcastError reads, and then persists the value for
     * readStatus.
     */
    private void setStatus(final PlaylistStatus status) {
    	this.status = status;
    	saveStatus(PREF_STATUS, status);
    }

    private void broadcastPlaylistSaved(final String filename) {
    	// Send intent to inform the application that playlist file has been saved.
    	final Intent intent = new Intent();
    	intent.setAction(NOTIFICATION_PLAYLIST_SAVED);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra(EXTRA_FILENAME, filename);
    	broadcastManager.sendBroadcast(intent);
    }
    
    /**
     * commit() writes synchronously on the worker thread, so a readStatus call made after it
     * returns sees the new value.
     */
    private void saveStatus(final String name, final PlaylistStatus status) {
		final SharedPreferences sharedPrefs = getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
		if ( sharedPrefs != null ) {
		    final SharedPreferences.Editor sharedPrefsEditor = sharedPrefs.edit();
			if ( sharedPrefsEditor != null ) {
				sharedPrefsEditor.putString(name, status.name());
				sharedPrefsEditor.commit();
			}
		}
    }
    
    /**
     * The status extra is always included. The filename and playlist id are added only when they
     * are non-null.
     */
    private void broadcastError(final String filename,
    		final String playlistId) {
    	// Send intent to inform the application that an error has occurred.
    	final Intent intent = new Intent();
    	intent.setAction(NOTIFICATION_ERROR);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra(EXTRA_STATUS, status.name());
    	if ( filename != null ) {
    		intent.putExtra(EXTRA_FILENAME, filename);
    	}
    	if ( playlistId != null ) {
    		intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    	}
    	broadcastManager.sendBroadcast(intent);
    }
    
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    static boolean isExpanding(final ContextWrapper contextWrapper) {
    	return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Both of these queries read the persisted value, not the instance field, so they work from
     * code that has no reference to the service.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
    	final PlaylistStatus status = readStatus(contextWrapper);
    	return status == PlaylistStatus.LOADING ||
    		   status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
    	final PlaylistStatus status = readStatus(contextWrapper);
    	return status == PlaylistStatus.SAVING ||
    		   status == PlaylistStatus.EXPANDING;
    }

	@Override
	public void onCreate() {
		super.onCreate();

		// Created before any intent is handled, because every broadcast path in this class uses
		// it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Cancel the loader if it is running or pending.
    	if ( status != PlaylistStatus.SAVING ) {
	    	if ( loader != null &&
	    		 ( loader.isRunning() || loader.isPending() )
	    	   ) {
	    		loader.state = PlaylistLoader.LoaderState.CANCELLED;
	    	}
    	}
    	// Cancel the expander if it is running or pending.
    	if ( expander != null &&
    		 ( expander.isRunning() || expander.isPending() )
    	   ) {
    		expander.cancel();
    	}
		super.onDestroy();
	}

	/**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     * When all requests have been handled, the IntentService stops itself,
     * so you should not call {@link #stopSelf}.
     *
     * @param intent The value passed to {@link
     *               android.content.Context#startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	// Committed before the filename is checked, so isLoadingOrExpanding reports true
            	// for the whole request.
            	setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default maximum age is one day.
                final long maxAgeMillisecs =
                	intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                            86400000L);
                if ( filename == null || "".equals(filename) ) {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);
                } else {
                	final Playlist playlist = loadPlaylistFile(filename, maxAgeMillisecs);
                	// Cancellation is checked after the load returns. The expander field can still
                	// hold the one from an earlier expand request in this instance, so a cancelled
                	// expansion also makes this load report as cancelled.
                	if ( cancelled ||
                	     ( loader != null && loader.isCancelled() ) ||
                	     ( expander != null && expander.isCancelled() )
                	   ) {
                		setStatus(PlaylistStatus.CANCELLED_LOADING);
                		broadcastError(filename, null);
                	} else {
                		if ( playlist != null ) {
		                	// Send intent to inform the application that playlist has been loaded.
		                	if ( playlist != null ) {
		                		final Intent responseIntent = new Intent();
		                		responseIntent.setAction(NOTIFICATION_PLAYLIST_LOADED);
		                		responseIntent.addCategory(Intent.CATEGORY_DEFAULT);	                			
		                		// Assigned before the broadcast so that receivers calling
		                		// getCurrentPlaylist get the new playlist.
		                		currentPlaylist = playlist;
		                		responseIntent.putExtra(EXTRA_FILENAME, filename);
		                		responseIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		                		broadcastManager.sendBroadcast(responseIntent);
		                	}
                		} else {
                			// Send intent to inform the application that playlist file cannot be loaded.
		                	final Intent failureIntent = new Intent();
		                	failureIntent.setAction(NOTIFICATION_PLAYLIST_NOT_LOADED);
		                	failureIntent.addCategory(Intent.CATEGORY_DEFAULT);
		                	// Carries the reason set by loadPlaylistFile. For example, a file
		                	// older than the limit gives STALE.
		                	failureIntent.putExtra(EXTRA_STATUS, status.name());
		                	failureIntent.putExtra(EXTRA_FILENAME, filename);
		                	broadcastManager.sendBroadcast(failureIntent);
                		}
                	}
                }
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	// A local snapshot of the static field, used for the rest of this request even if
            	// the static value changes.
            	final Playlist currentPlaylist = Audio55562_PlaylistManager.currentPlaylist;
            	if ( currentPlaylist == null ) {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, null);
            	} else {
	            	final String playlistId = currentPlaylist.id;
	                // Each of the four ids must name a string-array resource. getStringArray
	                // throws Resources.NotFoundException for an id such as the default 0, and this
	                // method does not catch it.
	                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID , 0);
	                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	                final int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	                final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	                final String filename = intent.getStringExtra(EXTRA_FILENAME);
	                // True only when the flag extra is set and the filename is not the empty
	                // string. A null filename passes this test, and savePlaylist then reports
	                // ERROR_SAVING.
	                final boolean savePlaylist = !"".equals(filename) &&
	                	intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	                Playlist playlist = null;
	
	                if ( cancelled ) {
	                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                	broadcastError(null, currentPlaylist.id);
	                	return;
	                } else {
	        	    	// Create expander object and start expansion if the current
	        	    	// playlist has been defined successfully.
	                	if ( currentPlaylist != null ) {
		                	final Resources res = getResources();
		    	    		if ( res != null ) {
		    	            	// Stored in the field so that onStartCommand can cancel an
		    	            	// expansion in progress. The directory, MIME type, extension and
		    	            	// sort order are copied from the current playlist so the expanded
		    	            	// playlist keeps them.
		    	            	expander = new PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
		    	            	if ( expander != null ) {
			    	    	    	final String[] files = res.getStringArray(filesResId);
			    	        		final String[] titles = res.getStringArray(titlesResId);
			    	        		final String[] descriptions = res.getStringArray(descsResId);
			    	        		final String[] trackTypes = res.getStringArray(typesResId);
			    	        		// Create playlist if it's not canceled.
			    	        		expander.directory = currentPlaylist.directory;
			    	        		expander.mimeType =  currentPlaylist.mimeType;
			    	        		expander.extension =  currentPlaylist.extension;
			    	        		expander.sortOrder = currentPlaylist.sortOrder;
			    	        		playlist = expander.expand(files, titles,
				        	    			descriptions, trackTypes)
				        	    			.build();
		    	            	}
		    	    		}
	                	}
	                }
	
	                // Report cancellation if the expander has been cancelled.
	            	if ( expander != null && expander.isCancelled() ) {
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		broadcastError(null, playlistId);
	            	} else { 
	                	if ( playlist != null ) {
	            			setStatus(PlaylistStatus.EXPANDED);
	                		// The order is: notify AudioService, replace currentPlaylist,
	                		// broadcast, then optionally save. As a result the status moves from
	                		// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
	                		AudioService.onPlaylistExpanded(playlist); 
	                    	// Send intent to inform the application that playlist has been expanded.
		                	if ( playlist != null ) {
		                		final Intent responseIntent = new Intent();
		                		responseIntent.setAction(NOTIFICATION_PLAYLIST_EXPANDED);
		                		responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
		                		Audio55562_PlaylistManager.currentPlaylist = playlist;
		                		responseIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		                		broadcastManager.sendBroadcast(responseIntent);
		                	}
		                	if ( savePlaylist ) {
	    	            		// Save this playlist to file.
	    	            		savePlaylist(playlist, filename);
	                		}
	                	} else {
	            			setStatus(PlaylistStatus.ERROR_EXPANDING);
	                    	broadcastError(null, playlistId);
	                	}
	            	}
            	}
            } else if (ACTION_SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
        		// Saves the static current playlist. If no playlist has been loaded or set,
        		// savePlaylist reports ERROR_SAVING.
        		savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
            }
        }
    }
    
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
    	// onStartCommand runs on the main thread before the intent is queued, so cancellation
    	// takes effect at once instead of waiting behind the request in progress.
    	if ( intent != null &&
    		 ACTION_CANCEL.equals(intent.getAction())
    	   ) {
    		// Mark playlist as being canceled so that it will not be used.
    		cancelled = true;
	    	if ( loader != null ) {
	    		loader.state = PlaylistLoader.LoaderState.CANCELLED;
	    	}
	    	if ( expander != null ) {
	    		expander.cancel();
	    	}
    		// Requests that the service stop. onDestroy then runs its own checks on the loader and
    		// expander.
    		stopSelf();
    	}
    	// The superclass still queues the cancel intent, and onHandleIntent does nothing for that
    	// action.
    	return super.onStartCommand(intent, flags, startId);
    }
}
