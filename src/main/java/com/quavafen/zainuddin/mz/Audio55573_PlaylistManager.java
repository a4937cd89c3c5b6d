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
 * This class loads, expands and saves playlists in background threads and
 * broadcasts its status back to the UI.
 * 
 * It also keeps the loaded playlist in a static variable. Both the UI and the
 * audio service get their own copies of the playlist.
 */
public class Audio55573_PlaylistManager extends IntentService {
	/** Key prefix for broadcasted actions */
	private static final String KEY_PREFIX =
							"com.quavafen.zainuddin.mz.Audio55573.PlaylistManager.";
	
	/** Key prefix for intent extras */
	private static final String EXTRA_PREFIX =
							"com.quavafen.zainuddin.mz.PlaylistManager.";
	
	/** SharedPreferences filename for storing manager's status when no UI
	 * 	available */
	private static final String PREFS_NAME =
							"com.quavafen.zainuddin.mz.Audio55573.PlaylistManager";
	
	/** Preferences key for storing status */
	private static final String PREF_STATUS = "STATUS";
	
	/** Action to load the playlist */
	private static final String ACTION_LOAD =
				KEY_PREFIX + "action.LOAD";
	
	/** Action to expand the playlist */
	private static final String ACTION_EXPAND =
				KEY_PREFIX + "action.EXPAND";
	
	/** Action to save playlist */
	private static final String ACTION_SAVE = 
				KEY_PREFIX + "action.SAVE";
	
	/** Action to cancel task */
	private static final String ACTION_CANCEL =
				KEY_PREFIX + "action.CANCEL";
	
	/** Extra key for playlist's filename */
	static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";

	/** Extra key for playlist's maximum age in milliseconds */
	private static final String 
				EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

	/** Extra key for playlist's files resource id */
	private static final String 
				EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	
	/** Extra key for playlist's titles resource id */
	private static final String 
				EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	
	/** Extra key for playlist's descriptions resource id */
	private static final String 
				EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
						+ "extra.DESCRIPTIONS_RES_ID";
	
	/** Extra key for playlist's tracktypes resource id */
	private static final String 
				EXTRA_TRACKTYPES_RES_ID = EXTRA_PREFIX
						+ "extra.TRACK_TYPES_RES_ID";
	
	/** Extra key for saving the playlist after expanding it */
	private static final String 
				EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
						+ "extra.SAVE_AFTER_EXPANDING";
	
	/** Extra key for status */
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	
	/** Extra key for the main playlist's ID */
	private static final String 
				EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	
	/** Broadcasted intent when playlist is loaded and ready for playing */
	static final String ACTION_PLAYLIST_LOADED =
			KEY_PREFIX + "broadcast.PLAYLIST_LOADED";
	
	/** Broadcasted intent when playlist is not loaded and cannot be played */
	static final String ACTION_PLAYLIST_NOT_LOADED =
			KEY_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	
	/** Broadcasted intent when playlist is expanded and ready for saving */
	static final String ACTION_PLAYLIST_EXPANDED =
			KEY_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	
	/** Broadcasted intent when playlist is saved */
	static final String ACTION_PLAYLIST_SAVED =
			KEY_PREFIX + "broadcast.PLAYLIST_SAVED";
	
	/** Broadcasted intent on error */
	static final String ACTION_ERROR = KEY_PREFIX + "broadcast.ERROR";
	
	/** {@link Playlist} resource loader */
    private volatile Playlist.PlaylistLoader loader;
    
    /** {@link Playlist} expander */
    private volatile Playlist.PlaylistExpander expander;

	/** Currently loaded {@link Playlist} instance */
	private static Playlist loadedPlaylist;
	
	/** Indicates whether current loading/saving/expanding task has been
	 * 	cancelled by a pending intent with cancel action */
	private volatile boolean cancelled;
	
	/** Current loading status (loading, loaded, expanding, expanded, saving,
	 * 	saved, error loading, error expanding, error saving) */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/** Broadcasts manager's status back to the UI */
	private LocalBroadcastManager localBroadcaster;

	/**
	 * IntentService hands every queued intent, one at a time, to onHandleIntent on a single worker
	 * thread. So a load, an expand and a save never overlap inside one instance.
	 */
	public Audio55573_PlaylistManager() {
		super("Audio55573_PlaylistManager");
	}
	
	/**
	 * Create load intent
	 * 
	 * @param	context			the context from where the intent is sent
	 * @param	filename		the .m3u file's name
	 * 
	 * @return	the created load intent
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent(
				ACTION_LOAD, null, context, Audio55573_PlaylistManager.class);
		
		// Pass file name to the manager's onHandleIntent(), so that the
		// manager knows which playlist to load.
		loadIntent.putExtra(EXTRA_FILENAME, filename);

		// 0 means unlimited age.
		long maxAge = 0;
		
		// The extra is set to 0 on purpose. Without it, onHandleIntent falls back to a 24-hour
		// limit, and an older cached file would come back STALE.
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAge);
		
		return loadIntent;
	}

	/**
	 * Load a playlist specified by a given filename.
	 * 
	 * @param filename	the playlist filename
	 * @param maxAge	the maximum age in milliseconds, 0 for unlimited
	 * 
	 * @return	a {@link Playlist} instance
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		// This stays null for a stale, missing, failed or cancelled read. onHandleIntent treats
		// null as "not loaded".
		Playlist playlist = null;
		
		// Create a new playlist loader
		loader = new Playlist.PlaylistLoader();
		
		if (loader == null) {
			return playlist;
		}
		
		try {
			long start = System.currentTimeMillis();
			
			// First, read the file to get the timestamp of the cached
			// playlist.
			loader.load(this, filename);
			
			// A cancelled or failed read returns without calling setStatus, so the persisted
			// status is still the caller's LOADING.
			if (loader.isCancelled() || loader.isFailed()) {
				return playlist;
			}
			
			// Age is measured from when the read started. Example: start 100000000, timestamp
			// 10000000 gives age 90000000, which is over 86400000, so STALE. A negative age means
			// a timestamp in the future, which also counts as stale.
			long age = start - loader.timestamp;
			
			// If cache not valid, simply return a null playlist.
			if (maxAge > 0 && (age < 0 || age > maxAge)) {
				setStatus(PlaylistStatus.STALE);
			} else {
				// Cache is valid, prepare the playlist
				playlist = loader.getPlaylist(this);
				// AudioService is given the playlist before onHandleIntent stores it in
				// loadedPlaylist and broadcasts.
				setStatus(PlaylistStatus.FRESH);
				
				// Save a copy to AudioService
				AudioService.onPlaylistLoaded(playlist);
			}
		} catch (FileNotFoundException e) {
			// This catch must stay above the IOException catch, because FileNotFoundException is a
			// subclass. A missing file is reported as NOT_FOUND, not ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return playlist;
	}
	
	/**
	 * Reads manager's status from shared prefs and returns an instance of
	 * PlaylistStatus enum.
	 * 
	 * @param	base		the context
	 * 
	 * @return	a {@link PlaylistStatus} instance
	 */
	static PlaylistStatus readStatus(ContextWrapper base) {
		// UNKNOWN is returned until something has been stored. valueOf throws
		// IllegalArgumentException for a stored name that is no longer a PlaylistStatus constant,
		// so renaming a constant affects values already saved.
		PlaylistStatus retStatus = PlaylistStatus.UNKNOWN;
		
		// Status lives in shared preferences so activities can query it without a reference to the
		// service. It also outlives the service instance.
		final SharedPreferences sharedPrefs =
				base.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
				
		if (sharedPrefs != null && sharedPrefs.contains(PREF_STATUS)) {
			retStatus = PlaylistStatus.valueOf(
					sharedPrefs.getString(PREF_STATUS,
										PlaylistStatus.UNKNOWN.name()));
		}
		
		return retStatus;
	}

	/**
	 * Return the prefix of the broadcasted actions
	 * 
	 * @return	action prefix
	 */
	public static String getActionPrefix() {
		return KEY_PREFIX;
	}

	/**
	 * Set loaded playlist
	 * 
	 * @param	playlist		the playlist
	 */
	static void setLoadedPlaylist(Playlist playlist) {
		// This is static and shared by the UI and this service in the same process. onHandleIntent
		// replaces it only after a successful load or expand.
		loadedPlaylist = playlist;
	}

	/**
	 * Save a copy of the loaded playlist (e.g. previously loaded or new
	 * playlist)
	 * 
	 * @param	playlist		the playlist
	 * @param	filename		the filename
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// An empty filename is rejected the same way as null. No playlist ID goes into the error
		// broadcast.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		// SAVING must be set before the loader is created. onDestroy skips cancelling the loader
		// while status is SAVING, which lets a write finish.
		setStatus(PlaylistStatus.SAVING);
		
		// Create an instance of PlaylistLoader with the specified playlist to
		// save.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			
			// Broadcast we're done saving
			broadcastSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Set manager's loading status
	 * 
	 * @param	newStatus	the new value of manager's status
	 */
	private void setStatus(PlaylistStatus newStatus) {
		// The field and the preference are updated together. The broadcast helpers read the field,
		// and the static checks read the preference.
		status = newStatus;
		saveStatus(PREF_STATUS, newStatus);
	}
	
	/**
	 * Broadcast ACTION_PLAYLIST_SAVED intent, with filename as its parameter,
	 * when playlist has been saved.
	 * 
	 * @param	filename		the playlist filename
	 */
	private void broadcastSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		localBroadcaster.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Save a given key and manager's status to shared prefs.
	 * 
	 * @param	key					the key
	 * @param	newStatus			the new value of manager's status
	 */
	private void saveStatus(String key, PlaylistStatus newStatus) {
		final SharedPreferences sharedPrefs =
				getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		
		if (sharedPrefs == null) {
			return;
		}
		
		SharedPreferences.Editor editor = sharedPrefs.edit();
		
		if (editor != null) {
			editor.putString(key, newStatus.name());
			// commit() writes synchronously. This runs on the worker thread, and a readStatus call
			// right afterwards sees the new value.
			editor.commit();
		}
	}
	
	/**
	 * Broadcast ACTION_ERROR when processing failed or the task has been
	 * cancelled.
	 * 
	 * @param	filename		the playlist filename
	 * @param	playlistId		the playlist id
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status tells receivers which step ended in error or cancellation. It must be set
		// before this is called.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		localBroadcaster.sendBroadcast(broadcastIntent);
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * Check whether we're currently expanding the playlist
	 * 
	 * @param		base		the base ContextWrapper of the calling activiy
	 * 
	 * @return		true if playlist is currently expanding, otherwise false
	 */
	static boolean isExpanding(ContextWrapper base) {
		// This reads the persisted value, so a status left by a destroyed instance stays until the
		// next setStatus.
		return readStatus(base) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Check whether we're currently loading or expanding a new playlist
	 * 
	 * @param		base		the base ContextWrapper of the calling activiy
	 * 
	 * @return		true if playlist is currently being loaded or expanded,
	 * 				otherwise false
	 */
	static boolean isLoadingOrExpanding(ContextWrapper base) {
		PlaylistStatus stat2 = readStatus(base);
		return stat2 == PlaylistStatus.LOADING
				|| stat2 == PlaylistStatus.EXPANDING;
	}

	/**
	 * Check whether we're currently saving or expanding a new playlist
	 * 
	 * @param		base		the base ContextWrapper of the calling activiy
	 * 
	 * @return		true if playlist is currently being saved or expanded,
	 * 				otherwise false
	 */
	static boolean isSavingOrExpanding(ContextWrapper base) {
		PlaylistStatus stat2 = readStatus(base);
		return stat2 == PlaylistStatus.SAVING
				|| stat2 == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The broadcast helpers use localBroadcaster without a null check, so it must be set
		// before any intent is handled.
		localBroadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// When service is destroyed, but loading or expanding is not finished
		// yet, set status to cancel it, unless we're in the middle of saving
		// the playlist.
		if (status != PlaylistStatus.SAVING && loader != null) {
			// Marking the loader CANCELLED is how its running threads are told to stop.
			if (loader.isRunning() || loader.isPending()) {
				// Cancel loading, there are possible threads still running
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		if (expander != null) {
			// A waiting expander is cancelled too, not only one that is actively expanding.
			if (expander.isRunning() || expander.isPending()) {
				// Cancel expanding, to release possible threads still
				// running.
				expander.cancel();
			}
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		
		final String action = intent.getAction();
		
		if (ACTION_LOAD.equals(action)) {
			// Loading playlist
			setStatus(PlaylistStatus.LOADING);
			
			// Get the playlist's filename
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			
			// Get the maximum age in milliseconds for expired playlist.
			// Default max age is 1 day or 24 hours.
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
											86400000L);
			
			// LOADING was already persisted above, so an empty or missing filename replaces it
			// with ERROR_LOADING.
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			// Load a new playlist
			Playlist playlist = loadPlaylist(filename, maxAge);
			
			// This check runs after loadPlaylist returns, so a cancel that arrives during the read
			// wins even if a playlist was read. this.expander can be left over from an earlier
			// expand intent.
			if (cancelled == true || (loader != null && loader.isCancelled())
					|| (this.expander != null && this.expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			// On failure loadedPlaylist is left unchanged, so the previous playlist stays
			// available.
			if (playlist != null) {
				// Playlist successfully loaded, broadcast a PLAYLIST_LOADED
				// intent
				if (playlist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// loadedPlaylist is assigned before the broadcast, so receivers calling
					// getLoadedPlaylist get the new playlist.
					loadedPlaylist = playlist;
					// Put filename to the broadcasted intent
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					// Put playlist ID to the broadcasted intent
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
											playlist.id);
 					localBroadcaster.sendBroadcast(broadcastIntent);
				}
			} else {
				// Something went wrong, playlist not loaded
				// Broadcast a PLAYLIST_NOT_LOADED intent
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Put playlist status in the broadcasted intent
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				// Put the playlist's filename in the broadcasted intent
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				localBroadcaster.sendBroadcast(broadcastIntent);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			// Expanding playlist
			setStatus(PlaylistStatus.EXPANDING);

			String playlistId = null;
			
			// Expanding works on loadedPlaylist, so a successful load must have happened earlier
			// in this process.
			Playlist playlist = loadedPlaylist;
			String filename = null;
			boolean saveAfterExpanding = false;
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			
			playlistId = playlist.id;
			
			// Get the resource IDs of filenames, titles, descriptions and
			// track types arrays
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descrsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int typesResId = intent.getIntExtra(EXTRA_TRACKTYPES_RES_ID, 0);
			
			// Get the playlist's filename when needed
			filename = intent.getStringExtra(EXTRA_FILENAME);
 
			// If the playlist's filename is empty, just don't save it
			if (!"".equals(filename)) {
				saveAfterExpanding =
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
								false);
			}
			
			Playlist expandedList = null;
			
			if (cancelled == true) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			} else if (playlist != null) {
				// First get all resources and create an instance of
				// the PlaylistExpander class.
				
				Resources resources = getResources();
				if (resources != null) {
					expander = new Playlist.PlaylistExpander(playlist.id,
												playlist.title);
					
					if (expander != null) {
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions =
								resources.getStringArray(descrsResId);
						String[] trackTypes = resources.getStringArray(typesResId);
							
						// Copy the current playlist's data to the expander.
						expander.lastFiles = playlist.files;
						expander.lastDescriptions = playlist.descriptions;
						expander.lastTitles = playlist.titles;
						expander.lastTrackTypes = playlist.trackTypes;
						
						// Then, expand
						expandedList = expander.expand(files, titles, descriptions,
														trackTypes).build();
					}
				}
			}
			
			// This is checked after expand returns. A cancel from onStartCommand during expansion
			// ends here instead of being reported as expanded.
			if (this.expander != null && this.expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			
			// EXPANDED is persisted before the broadcast, so receivers that call readStatus see
			// it.
			if (expandedList != null) {
				// Playlist expanded successfully, broadcast a
				// PLAYLIST_EXPANDED intent
				setStatus(PlaylistStatus.EXPANDED);
				
				// Send a copy to AudioService
				AudioService.onPlaylistExpanded(expandedList);
				
				if (expandedList != null) {
					// Expanding successful, send a PLAYLIST_EXPANDED intent
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					loadedPlaylist = expandedList;
					// Put playlist ID to the broadcasted intent
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
											expandedList.id);
 					localBroadcaster.sendBroadcast(broadcastIntent);
				}

				// Saving happens after the EXPANDED broadcast, so the status then moves on to
				// SAVING and SAVED or ERROR_SAVING.
				if (saveAfterExpanding) {
					// Save the expanded list
					savePlaylist(expandedList, filename);
				}				
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			// Saving playlist
			setStatus(PlaylistStatus.SAVING);
			// When no playlist has been loaded, this ends in ERROR_SAVING and an error broadcast.
			savePlaylist(loadedPlaylist,
					intent.getStringExtra(EXTRA_FILENAME));
		} else if (ACTION_CANCEL.equals(action)) {
			// See onStartCommand() method below
		}
	}
	
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel requests are handled here, before the intent is queued,
		// so that running loading/expanding tasks can be stopped.
		if (intent != null) {
			// onStartCommand runs on the main thread while the worker may be busy. The flags set
			// here are what loadPlaylist and expand observe.
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf() without a start ID stops the service even with intents still queued,
				// so those intents may never be handled.
				stopSelf();
			}
		}
		
		// The cancel intent is still queued, but it reaches onHandleIntent only as a no-op.
		return super.onStartCommand(intent, flags, startId);
	}
}
