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
 * Manages loading or saving of the {@link Playlist} instance from/to a file.
 * Also manages media files expansion of loaded {@link Playlist} instance.
 * Only one {@link Playlist} instance is held as the current playlist at any given time.
 */
public class Audio75319_PlaylistManager extends IntentService
{	
	// ***** CONSTANTS ***** //	
	
	// Shared preferences name
	private static final String PREFERENCES_NAME = "com.quavafen.zainuddin.mz.Audio75319.PlaylistManager";
	
	// Action related constants
	private static final String ACTION_PREFIX = PREFERENCES_NAME + ".";	
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	// Broadcast action related constants
	private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	
	// Broadcast action related constants
	private static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	
	// Intent extra name related constants
	private static final String EXTRA_PREFIX = "com.quavafen.zainuddin.mz.PlaylistManager.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";	
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	
	// Playlist load/expansion related constants
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000; // 1 day = 1 * 24 * 60 * 60 * 1000			
	
	
	// ***** STATIC VARIABLES ***** //
	
	// Holds currently loaded or created Playlist instance
	private static Playlist currentPlaylist = null;
	
	
	// ***** INSTANCE VARIABLES ***** //
	
	// Used to broadcast events within the app
	private LocalBroadcastManager broadcastManager = null;
	
	/**
	 * These fields are volatile because onStartCommand and onDestroy write them on a different
	 * thread from the one running onHandleIntent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;		
	private volatile boolean cancelled = false;
	
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;	
	
	
	// ***** CONSTRUCTORS ***** //

	public Audio75319_PlaylistManager() 
	{
		// The name is used for the worker thread that runs onHandleIntent.
		super(Audio75319_PlaylistManager.class.getSimpleName());		
	}
	
	
	// ***** STATIC METHODS ***** //
	
	/**
	 * Returns a new load playlist {@link Intent}.
	 * <p>
	 * @param 	context
	 * @param	filename
	 * @return	load playlist intent
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio75319_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the age check in loadPlaylist, so this intent loads the file
        // however old it is. The one-day default applies only when this extra is absent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
        
        return intent;
	}  
	
	/**
	 * Reads {@link Playlist} loading/expanding/saving status from {@link SharedPreferences} 
	 * object in private mode. If no such object is found, returns {@link PlaylistStatus#UNKNOWN}.
	 * <p>
	 * @param contextWrapper
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{		
		// Status lives in shared preferences so the static checks can read it from any context
		// wrapper, without a reference to this service instance.
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;			
		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		
		// valueOf throws if the stored text is not the name of a PlaylistStatus constant.
		if ((sharedPreferences != null) && (true == sharedPreferences.contains("STATUS")))
		{
			playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));			
		}		
		
		return playlistStatus;
	}
	
	/**
	 * Gets action prefix.
	 * <p>
	 * @return action prefix
	 */
	public static String getActionPrefix() 
	{
		// Every action and broadcast action string here starts with this prefix.
		return ACTION_PREFIX;
	}
	
	/**
	 * Sets the given playlist ({@code playlist}) as the current playlist instance. 
	 * <p>
	 * @param playlist
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;	
	}

	/**
	 * Saves the given playlist ({@code playlist}) to the given file.
	 * <p> 
	 * @param playlist
	 * @param filename
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		boolean success = false;		
		// A null playlist, or a null or empty filename, skips the write and ends in ERROR_SAVING.
		if ((playlist != null) && (filename != null) && !("".equals(filename)))
		{
			setStatus(PlaylistStatus.SAVING);
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader == null)
			{
				return;
			}
			try
			{
				this.loader.save(this, filename);
				success = true;
			}
			catch (IOException e) 
			{					
				e.printStackTrace();
				success = false;
			}
		}
		
		if (success)
		{
			setStatus(PlaylistStatus.SAVED);			
			broadcastPlaylistSaved(filename);
		}
		else
		{
			setStatus(PlaylistStatus.ERROR_SAVING);			
			broadcastError(filename, null);
		}
	}
	
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		persistStatus("STATUS", this.status);
	}
	
	/*
	 * Returns currently loaded or created Playlist, if any.
	 * If none, returns null.
	 */
	static Playlist getCurrentPlaylist() 
	{
		return currentPlaylist;
	}
	
	/**
	 * Returns whether {@link Playlist} is currently expanding or not.
	 * <p>
	 * @param contextWrapper
	 * @return
	 */
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Returns whether {@link Playlist} is currently being loaded/expanded or not.
	 * <p>
	 * @param contextWrapper
	 * @return
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	/**
	 * Returns whether {@link Playlist} is currently being saved/expanded or not.
	 * <p>
	 * @param contextWrapper
	 * @return
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	/**
	 * Sends local broadcast to signal that the {@link Playlist} 
	 * has been saved.
	 * <p>
	 * @param filename
	 */
	private void broadcastPlaylistSaved(String filename)
	{		
    	Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);                
        intent.addCategory(Intent.CATEGORY_DEFAULT); 
        
        intent.putExtra(EXTRA_FILENAME, filename);
        
        broadcastManager.sendBroadcast(intent); // Send broadcast 
	}

	/**
	 * Persists specific key-value pairs to {@link SharedPreferences} 
	 * object in private mode.
	 * <p>
	 * @param key
	 * @param status
	 */
	private void persistStatus(String key, PlaylistStatus status)
	{			
		SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		
		if (sharedPreferences != null)
		{
			SharedPreferences.Editor editor = sharedPreferences.edit();		
			if (editor != null)
			{				  
				editor.putString(key, status.name());		  
				// commit writes synchronously, so a readStatus that follows sees the new value.
				editor.commit(); 
			}
		}
	}
	
	/**
	 * Sends an error broadcast.
	 * <p>
	 * @param filename
	 * @param playlistId
	 */
	private void broadcastError(String filename, String playlistId)
	{			
    	Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);                
        intent.addCategory(Intent.CATEGORY_DEFAULT); 
        
        // This is the status most recently set, so receivers can tell which phase failed.
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null)
        {
        	intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
        	intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        
        broadcastManager.sendBroadcast(intent); // Send broadcast       
	}
	
	// ***** PUBLIC METHODS ***** //	

	/* (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate()
	{		
		super.onCreate();	
		
		// Get broadcast manager instance
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/*
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() 
	{		
		// The loader is left alone while saving, so a write in progress is not marked cancelled
		// when the service is destroyed.
		if (this.status != PlaylistStatus.SAVING)
		{
			if (this.loader != null)
			{
				if ((this.loader.isPending()) || (this.loader.isRunning()))
				{
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		
		if (this.expander != null)
		{
			if ((this.expander.isPending()) || (this.expander.isRunning()))
			{
				this.expander.cancel();
			}
		}				
		
		super.onDestroy();
	}
	
	/* (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				// LOADING is persisted before any work starts, so isLoadingOrExpanding reports
				// true for the whole load.
				setStatus(PlaylistStatus.LOADING);
				
				// Get filename
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				// Get max age millisecs
				final long MAX_AGE_MILLISECS = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
						DEFAULT_MAX_AGE_MILLISECS);
				
				Playlist playlist = null;
				
				// Playlist file name must not be null or empty
				if ((filename != null) && !("".equals(filename)))
				{					
					// Load playlist
					playlist = loadPlaylist(filename, MAX_AGE_MILLISECS);
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}				
				
				// Check if playlist loading is cancelled
				if ((cancelled) || 
						((loader != null) && (loader.isCancelled())) ||
						((expander != null) && (expander.isCancelled())))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				if (playlist != null)
				{                                                                 
			    	Intent localIntent = new Intent();
			        localIntent.setAction(ACTION_PLAYLIST_LOADED);                
			        localIntent.addCategory(Intent.CATEGORY_DEFAULT); 
			        
			        // Store loaded playlist
			        currentPlaylist = playlist;
			        
			        localIntent.putExtra(EXTRA_FILENAME, filename);
			        localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			        
			        broadcastManager.sendBroadcast(localIntent); // Send broadcast
				}
				else
				{                                                                 
			    	Intent localIntent = new Intent();                
			        localIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);                
			        localIntent.addCategory(Intent.CATEGORY_DEFAULT); 
			        
			        // The status tells receivers why loading gave no playlist, for example STALE,
			        // NOT_FOUND or ERROR_LOADING.
			        localIntent.putExtra(EXTRA_STATUS, this.status.name());
			        localIntent.putExtra(EXTRA_FILENAME, filename);
			        
			        broadcastManager.sendBroadcast(localIntent); // Send broadcast 
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{				
				// EXPANDING is persisted first, so isExpanding and the related checks report true
				// during expansion.
				setStatus(PlaylistStatus.EXPANDING);
				
				// Get currently loaded or current playlist to be expanded
				Playlist playlistToExpand = getCurrentPlaylist();
				
				Playlist playlist = null;
				if (playlistToExpand != null)
				{	
					final String playlistId = playlistToExpand.id;
					
					// Get params
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);					
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Only an empty filename turns off saving after expanding. A null filename
					// still lets the flag through, and savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = (("".equals(filename)) ? false : 
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					
					// Check if playlist expanding is cancelled
					if (cancelled)
					{
						// Clean up
						playlist = null;
						
						// Set status
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						return;
					}
					else
					{	
						if (playlistToExpand != null)
						{							
							final Resources res = getResources();
							if (res != null)
							{	
								// Instantiate playlist expander
						        this.expander = new Playlist.PlaylistExpander(playlistToExpand.id, 
						        		playlistToExpand.title);
						        	
						        if (this.expander != null)
						        {
						        	// Get params					        	
						        	String[] files = res.getStringArray(filesResId);
						        	String[] titles = res.getStringArray(titlesResId);
						        	String[] descs = res.getStringArray(descriptionsResId);
						        	String[] types = res.getStringArray(typesResId);
							    	
							    	// Get file repository related info
							    	this.expander.repository = playlistToExpand.repository;
							    	this.expander.repositoryLocation = playlistToExpand.repositoryLocation;
							    	this.expander.repositoryFolder = playlistToExpand.repositoryFolder;
							    	this.expander.repositoryOptions = playlistToExpand.repositoryOptions;
						        	
								    // Expand playlist
						        	playlist = this.expander.expand(files, titles, descs, types).build();
						        }						        
							}
						}
					}    
					
					// Check if cancelled
					if ((this.expander != null) && (this.expander.isCancelled()))
					{						
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					
					if (playlist != null)
					{	
						setStatus(PlaylistStatus.EXPANDED);	
						AudioService.onPlaylistExpanded(playlist);
						
						if (playlist != null)
						{
							Intent localIntent = new Intent();
					        localIntent.setAction(ACTION_PLAYLIST_EXPANDED);                
					        localIntent.addCategory(Intent.CATEGORY_DEFAULT); 
					        
					        // Store expanded playlist
					        currentPlaylist = playlist;
					        
					        localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					        
					        broadcastManager.sendBroadcast(localIntent); // Send broadcast
						}
						
						// Check if we need to save current playlist
						if (saveAfterExpanding)
						{
							// Saving moves the persisted status on to SAVING and then to SAVED or
							// ERROR_SAVING, so EXPANDED does not remain as the final status.
							savePlaylist(playlist, filename);
						}
					}
					else
					{	
						setStatus(PlaylistStatus.ERROR_EXPANDING);						
						broadcastError(null, playlistId);
					}
				}		
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}					
			}		
			else if (ACTION_SAVE.equals(action))		
			{
				// savePlaylist sets SAVING again only when its inputs are valid. Otherwise it
				// moves straight to ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				
				// Get saving filename
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{		
				// Do nothing
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		// Cancel is handled here rather than in onHandleIntent because onHandleIntent runs queued
		// intents one at a time on a worker thread, so a cancel intent would wait behind the load
		// or expand it is meant to stop. Setting the flags here takes effect on the running work
		// at once, and the intent is still passed to super, where onHandleIntent ignores it.
		if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction())))
		{
			this.cancelled = true;
			
			// Cancel loading if any
			if (this.loader != null)
			{
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}

			// Cancel expanding if any
			if (this.expander != null)
			{
				this.expander.cancel();
			}	
			
			// Finish service
			stopSelf();
		}				
		
		return super.onStartCommand(intent, flags, startId);
	}	
	
	/**
	 * Reads the file on the passed {@code filename} and 
	 * create {@link Playlist} instance on success or null on error.
	 * <p>
	 * @param filename
	 * @param maxAgeMillisecs
	 * @return
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist playlist = null;
		
		boolean success = false;	
		
		// Read file using given filename
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null)
		{   
	        try
	        {
		        // The time is taken before the read, so the time spent reading does not count
		        // toward the file's age.
		        long now = System.currentTimeMillis();
		        this.loader.load(this, filename);
		        // A cancelled or failed read leaves success false, and null is returned without a
		        // file age check.
		        if (!(this.loader.isCancelled()) && !(this.loader.isFailed()))
		        {
		        	// Get file age just read
		        	long ageMillisecs = now - this.loader.timestamp;
	                
		        	// A limit of zero or less accepts any age. Otherwise the age must fall between
		        	// 0 and the limit. For example, with now = 100000000 and timestamp =
		        	// 50000000, the age is 50000000, which is within 86400000, so the file is
		        	// accepted. A timestamp later than now gives a negative age and is rejected
		        	// as STALE.
		        	if ((maxAgeMillisecs <= 0) || 
		        			((ageMillisecs >= 0) && (ageMillisecs <= maxAgeMillisecs)))
		        	{
		        		// Build playlist from the data read
		        		playlist = this.loader.getPlaylist(this);
		                                
		                success = true;
		                // FRESH is set only when the file's age is within the limit. The audio
		                // service is then given the built playlist.
		                setStatus(PlaylistStatus.FRESH);  
		                
		                // Pass loaded playlist to audio service
		                AudioService.onPlaylistLoaded(playlist);
		        	}         
		        	else
					{
		        		success = false;
						setStatus(PlaylistStatus.STALE);
					} 
		        }	        	                
	        }
	        catch (FileNotFoundException e)
	        {
	        	success = false;
	        	setStatus(PlaylistStatus.NOT_FOUND);
	        }
	        catch (IOException e) 
	        {	
	        	e.printStackTrace();
	        	success = false;
	        	setStatus(PlaylistStatus.ERROR_LOADING);	
	        }
		}
	        
        // Any failure path returns null, even if a playlist object was built.
        if (!success)
		{
            // Clean up
            playlist = null;
		}
        
        return playlist;
	}
}
