/*
 * Shows a podcast's episode list in a RecyclerView and ties it to two bound services: AudioService
 * for playback and AudioCacheService for downloaded copies. The playlist is either built in memory
 * from resource arrays or loaded and expanded by the playlist manager service, which reports back
 * through local broadcasts that this activity adopts, merges with the service's playing state and
 * redraws. Services and all four receivers are bound or registered in onStart and released in
 * onStop. A background CacheSyncTask reconciles cache entries with the playlist whenever either
 * service connects or the cache reloads. Per-track context menus, the options menu and the player
 * buttons drive playback, downloads, ringtones, sharing, repeat mode and a two-step track-info
 * dialog.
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Besides click handling, it implements the adapter's track-click, track-menu, progress and ad
 * callbacks, and refreshAdapter passes the activity itself three times to the EpisodeListAdapter
 * constructor, so rows call back into the methods here.
 */
public class Podcast36603 extends AndromoActivity
	implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener,
			EpisodeListAdapter.ProgressListener, EpisodeListAdapter.AdLoadListener
{
	/**
	 * Bundle keys written in onSaveInstanceState and read back in onCreate; the string values are
	 * the stored keys, so changing one means state saved under the old key is not read back after
	 * a restart.
	 */
	private static final String SHOW_TRACK_INFO_KEY = "ShowingTrackInfo";
	private static final String TRACK_CREATOR_KEY = "GettingTrackInfo";
	private static final String LAST_BAD_HTML_KEY = "LastBad7Html";
	private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
	private static final String START_PROGRESS_KEY = "StartProgressWhenActionReady";
	private static final String REFRESH_NEEDED_KEY = "NeedRefreshAction";
	private static final String EXPANDABLE_KEY = "PlaylistIsExpandable";
	private static final String STATUS_TEXT_KEY = "StatusText";

	/**
	 * -1 until onCreate fills it from SessionCounter.getSessionIndex.
	 */
	int accentColor = -1;

	// receivers
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	/**
	 * Each receiver is created and registered in onStart only while its field is null, and
	 * unregistered and set back to null in onStop, so a non-null field also means the receiver is
	 * currently registered.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;   // must use LocalBroadcastManager to receive LOCAL broadcasts

	/**
	 * pendingRingtoneType is 1, 2 or 3 for ringtone, notification and alarm; it also serves as the
	 * storage permission request code, which is how onRequestPermissionsResult recovers the kind
	 * of sound to set.
	 */
	private int pendingRingtoneType = -1;      // save type for while a permission request is in progress
	private int pendingTrackIndex = -1;        // save track index for while a permission request is in progress

	// audio cache service
	private CacheListener cacheSource;
	/**
	 * audioCacheBindRequested is set before bindService so a second onStart before the connection
	 * arrives does not bind again; onStop unbinds when either flag is set and clears both.
	 */
	private AudioCacheService audioCacheService;
	private boolean audioCacheBound = false;
	private boolean audioCacheBindRequested = false;

	// audio service
	private AudioService audioService;

	// default play mode from the preferences
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * One toast is kept and its text replaced by setRepeatMode, so several quick repeat changes
	 * update a single toast rather than queueing new ones.
	 */
	private Toast toast = null;

	// control flags
	private int unsetFlagsA = -536870913;
	private int unsetFlagsB = -536870913;

	// player control buttons
	private TextView trackTitleView = null;

	/**
	 * Last text given to setTrackTitle, such as a playback error; saved under STATUS_TEXT_KEY and
	 * written back into the title view by onCreate.
	 */
	private String statusText;

	/**
	 * Track-info dialog state filled by showTrackInfo and saved in onSaveInstanceState, so dialog
	 * 2 can be rebuilt with the same text and scroll offset after the activity is recreated.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * trackInfoItem is the item whose info dialog 3 is fetching and trackInfoTask the running
	 * fetch; both are cleared when the result is shown, the fetch fails to open, or the progress
	 * dialog is cancelled.
	 */
	AudioItem trackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * URL of the last live stream whose info fetch returned null or the empty result; isNewHtml
	 * refuses to fetch that URL again. Declared volatile so a write is visible to any thread that
	 * reads it.
	 */
	volatile String lastBadHtml;
	/**
	 * True when Playlist.isExpandable says the resource arrays must be expanded by the manager
	 * service; then the list comes from LOAD and EXPAND broadcasts, is saved in onStop and is
	 * reloaded or re-expanded in onRestart.
	 */
	private boolean playlistExpandable;
	private boolean autoPlayPending;      // if no auto play specified, but nothing playing, then play anyway


	// playlist RecyclerView
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * refreshSpinning remembers that the refresh animation should run while no menu item exists
	 * yet; onCreateOptionsMenu starts it once the item is found, and it survives restarts under
	 * START_PROGRESS_KEY.
	 */
	private MenuItem refreshMenuItem;
	private boolean refreshSpinning;
	/**
	 * Decides whether the refresh item stays in the options menu; it is set together with
	 * playlistExpandable in onCreate.
	 */
	private boolean refreshNeeded;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingInstance;        // record save or retain of state

	// playlist
	private Playlist playlist;
	/**
	 * Holds the latest CacheSyncTask started; onStop cancels the one held here and clears the
	 * field.
	 */
	private CacheSyncTask cacheTask;

	// playback controls views
	private SeekBar seekBar;
	private TextView currentTimeView;
	/**
	 * Set by onToolbarSwatchReady, which ignores a color of -1.
	 */
	private int toolbarSwatch;

	/**
	 * Track index from the launching intent's AutoPlayTrack extra, -1 for none. It is consumed by
	 * whichever runs first with both a playlist and the audio service, the audio connection
	 * callback or refreshAdapter, and both reset it to -1.
	 */
	private int autoPlayTrack = -1;

	private boolean audioBound = false;         // are we bound to the audio service
	private boolean audioBindRequested = false; // have we requested an audio service binding
	/**
	 * These three start false; onContextItemSelected acts on context groups 1, 2 and 3 only while
	 * the matching flag is true.
	 */
	private boolean ringtoneMenuEnabled = false;         // set ringtone menu option
	private boolean notificationMenuEnabled = false;     // set notification menu option
	private boolean alarmMenuEnabled = false;            // set alarm menu option

	private boolean shareEnabled = true;    // share context menu option
	private boolean shareMenuVisible = true;    // share options menu item
	/**
	 * Static, so it applies to every instance; onCreateTrackMenu offers the two download entries
	 * only while it is true.
	 */
	private static boolean downloadMenuEnabled = true;
	private boolean titleVisible = false;    // to blink dashes for current time view

	/**
	 * Shared by all instances; isParentReachable asks it with the "material" tag.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Created with the no-argument constructor, so it posts to the looper of the thread that built
	 * the activity; showTrackInfo and onPrepareDialog use it to change dialogs after a task
	 * reports back.
	 */
	private final Handler handler = new Handler();
	/**
	 * Filled in onCreate from the default display's rotation; stays -1 when no display is
	 * returned.
	 */
	private int displayRotation = -1;

	/**
	 * Runs once the audio service binding completes, reconciling this screen's playlist with
	 * whatever the service already holds and then honouring any pending auto-play.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// The binder is a ServiceBinder whose serviceRef is read with get(); if that yields
			// null, the audioService check below skips all playlist wiring.
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			audioBound = true;

			// if there is an active playlist, then just connect the audio service to it;
			// otherwise, connect to the playlist on the audio service
			if (playlist != null && audioService != null)
			{
				Playlist p = audioService.getPlaylist();
				// A non-empty service playlist is adopted only when isSamePlaylist matches, so the
				// screen and service share one object and the service's current index shows in the
				// rows; a different non-empty service playlist is left untouched. An empty or
				// missing one is replaced by this screen's list.
				if (p != null && p.size() != 0)
				{
					if (playlist.isSamePlaylist(p))
					{
						playlist = p;
						audioService.playerType = 2;
						audioService.setAutoPlay(true);

						EpisodeListAdapter adapter = (EpisodeListAdapter)recyclerView.getAdapter();
						if ( adapter != null )
							adapter.setPlaylist( p );
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setAutoPlay(true);
				}

				// A sync now that the service is known lets cache entries be marked PLAYING,
				// STREAMING or PAUSED from the service's real state.
				cacheTask = new CacheSyncTask();
				if (cacheTask != null)
					cacheTask.execute();

				// Auto-play starts a track only when the service is stopped, or paused on another
				// playlist, so a track already playing is left running; in every case the request
				// is consumed and will not fire again.
				if ( autoPlayTrack >= 0 )
				{
					if ( audioService.isStopped() || ( audioService.isPaused() && ! isPlayingPlaylist() ) )
						playTrack( autoPlayTrack );
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if ( autoPlayPending )
				{
					if ( audioService.isStopped() || ( audioService.isPaused() && ! isPlayingPlaylist() ) )
						playTrack( 0 );
					autoPlayPending = false;
				}
			}

			// Rebuilds the options menu so onPrepareOptionsMenu re-evaluates the
			// go-to-current-track item now that the service exists.
			supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			audioBound = false;
		}
	};

	/**
	 * Runs once the cache service binding completes; it loads the cache files, hands the service
	 * to the adapter and starts a sync of cache entries against the playlist.
	 */
	private ServiceConnection audioCacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// The same selectFile and mergeCache pair is repeated in onStart when already bound,
			// and a LOADED broadcast for either of these two file names starts another sync.
			audioCacheService = (AudioCacheService)((ServiceBinder) service).serviceRef.get();
			audioCacheBound = true;

			// combine the albums cache with the podcasts cache
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.mergeCache("Podcast36603_cache.dat");

			// if we're already playing something that's in this playlist, then model the
			// audio service's state
			if (audioService != null && playlist != null && playlist.isSamePlaylist( audioService.getPlaylist() ))
				audioService.setAutoPlay( true );

			// wire up adapter to cache
			EpisodeListAdapter adapter = (EpisodeListAdapter)recyclerView.getAdapter();
			if ( adapter != null )
				adapter.setCacheListener( audioCacheService );

			// check cache against playlist
			cacheTask = new CacheSyncTask();
			if (cacheTask != null)
				cacheTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			audioCacheBound = false;
			cacheSource = null;

			// unwire adapter from cache
			EpisodeListAdapter adapter = (EpisodeListAdapter)recyclerView.getAdapter();
			// The adapter drops the disconnected service as its cache listener; refreshAdapter or
			// a new connection sets it again.
			if ( adapter != null )
				adapter.setCacheListener( null );
		}
	};


	// helper to blink dashes in title during streaming
	private BlinkHandler titleBlinker = new BlinkHandler(new Runnable()
	{
		@Override
		public void run()
		{
			// Each run flips the current-time view between visible and invisible; titleVisible
			// holds the state the next run will apply.
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
				titleVisible = !titleVisible;
			}
		}
	});

	// updates the seek bar and current time once a second while playing
	private Runnable positionUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null && seekBar != null)
			{
				// getPosition returns -1 when there is no position; the bar then receives -1 and
				// the time reads 0:00.
				int position = audioService.getPosition();
				if (position != -1)
				{
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
				else
				{
					seekBar.setProgress(position);
					setCurrentTime("0:00");
				}

				// Reposts itself every second only while the service reports playing, so the loop
				// ends on its own after pause or stop and has to be posted again to restart.
				if (audioService.isPlaying())
					seekBar.postDelayed(positionUpdater, 1000L);
			}
		}
	};

	// ------------------------------ AudioServiceReceiver Class ------------------------------

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Every broadcast is dropped unless the service is playing this screen's playlist, so
			// another list's position updates and errors never reach these views.
			if ( ! isPlayingPlaylist() )
				return;

			if ("com.quavafen.zainuddin.mz.broadcast.STATE_CHANGED".equals(action))
			{
				intent.getStringExtra("com.quavafen.zainuddin.mz.extra.STATE");
				intent.getIntExtra("com.quavafen.zainuddin.mz.extra.PLAYER_TYPE", 0);

				// A state change redraws every row so per-row play, pause and cache indicators
				// follow the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if ( adapter != null )
					adapter.notifyDataSetChanged();
			}
			else if ("com.quavafen.zainuddin.mz.broadcast.POSITION_CHANGED".equals(action))
			{
				// seekBar is cleared in onStop, so position broadcasts are ignored while it is
				// null.
				if ( seekBar != null )
				{
					int position = intent.getIntExtra("com.quavafen.zainuddin.mz.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			}
			else if ( "com.quavafen.zainuddin.mz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action) )
			{
			}
			else if ("com.quavafen.zainuddin.mz.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.quavafen.zainuddin.mz.broadcast.ERROR".equals(action))
			{
				// The error text goes into the title view and is also stored as statusText, so it
				// survives a restart.
				String msg = intent.getStringExtra("com.quavafen.zainuddin.mz.extra.ERROR_MESSAGE");
				if (msg != null)
					setTrackTitle(msg);
			}
		}
	}

	// ------------------------------ PlaylistManagerReceiver Class ------------------------------

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// LOADED and EXPANDED both take the manager's current playlist, stamp repeat OFF and
			// the playback order, carry over the service's playing state and redraw; only LOADED
			// saves it again, and only EXPANDED stops the refresh spinner.
			if ( "com.quavafen.zainuddin.mz.Podcast36603.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) )
			{
				// Evaluated before playlist is replaced, so it asks whether the service was
				// playing the list this screen showed until now; a service holding no playlist
				// also counts as current.
				boolean isCurrent = audioService != null && ( audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist( playlist ) );
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
				Playlist p = Podcast36603_PlaylistManager.getCurrentPlaylist( );

				if ( p != null )
				{
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Migration comes before refreshAdapter so the adapter first sees the list
					// with the playing track's index and playback state already set.
					migrateExistingPlaylist( playlist );
					refreshAdapter();
					savePlaylist();

					if ( isCurrent )
					{
						audioService.setPlaylist( playlist );
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
				}
			}
			else if ( "com.quavafen.zainuddin.mz.Podcast36603.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) )
			{
				// no saved playlist - just load and expand
				expandPlaylist();
			}
			else if ( "com.quavafen.zainuddin.mz.Podcast36603.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) )
			{
				boolean isCurrent = audioService != null && ( audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist( playlist ) );
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
				Playlist p = Podcast36603_PlaylistManager.getCurrentPlaylist( );

				if ( p != null )
				{
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					migrateExistingPlaylist( playlist );
					refreshAdapter();
					if ( isCurrent )
					{
						audioService.setPlaylist( playlist );
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
				}

				// The spinner stops whether or not the manager had a playlist to hand over.
				stopRefreshAnimation();
			}
			else if ( "com.quavafen.zainuddin.mz.Podcast36603.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action ) )
			{
			}
			else if ( "com.quavafen.zainuddin.mz.Podcast36603.PlaylistManager.broadcast.ERROR".equals( action ) )
			{
				String statusString = intent.getStringExtra( "com.quavafen.zainuddin.mz.PlaylistManager.extra.STATUS" );
				if ( statusString != null )
				{
					// valueOf throws IllegalArgumentException for a name that is not a
					// PlaylistStatus constant; of the known statuses only ERROR_EXPANDING changes
					// anything here.
					PlaylistStatus status = PlaylistStatus.valueOf( statusString );
					switch ( status )
					{
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}

		// if the audio service is playing this playlist, carry its current track and state over
		// into the new playlist before handing it to the service
		private void migrateExistingPlaylist( Playlist p )
		{
			if ( audioService != null && p != null )
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if ( servicePlaylist != null )
				{
					// Callers have already set playlist to p, so a service list equal to it needs
					// no index carried over; otherwise the service's list must match p by
					// isSamePlaylist or the method returns without touching the service.
					if ( ! servicePlaylist.equals( playlist ) )
					{
						if ( ! servicePlaylist.isSamePlaylist( p ) )
							return;

						// The service's own index is kept only if its item is the service's
						// current item; otherwise the playing item is searched in p by object,
						// then by URL. Example: the service says index 3 but its current item now
						// sits at 5 in p, so indexOf yields 5.
						int playingIndex = servicePlaylist.getCurrentIndex();
						if ( playingIndex == -1 || !AudioItem.areSame( servicePlaylist.getItem( playingIndex ), audioService.getCurrentItem() ) )
						{
							AudioItem playingItem = audioService.getCurrentItem();
							if ( playingItem != null )
							{
								playingIndex = p.indexOf( playingItem );
								if ( playingIndex == -1 )
									playingIndex = p.indexOfUrl( playingItem.url );
							}
							else
							{
								playingIndex = -1;
							}
						}

						// An index of -1 or out of range leaves p's own current index as it was.
						if ( p.isValidIndex( playingIndex ) )
							p.setCurrentIndex( playingIndex );
					}

					// The playback state is copied even when the index was not touched, so the
					// rows show playing or paused for the right list.
					p.playbackState = audioService.getPlaybackState();
				}

				// Reached for a null service playlist too, so the service always ends up holding p
				// whenever both the service and p exist.
				audioService.setPlaylist( p );
				audioService.playerType = 2;
			}
		}

	}
	// ------------------------------ SetRingtoneReceiver Class ------------------------------

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			String action = intent.getAction();

			if ( "com.quavafen.zainuddin.mz.SetRingtoneService.RINGTONE_SET".equals( action ) )
			{
			}
			else if ( "com.quavafen.zainuddin.mz.SetRingtoneService.ERROR".equals( action ) )
			{
			}
		}
	}

	// ------------------------------ AudioCacheServiceReceiver Class ------------------------------

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ( "com.quavafen.zainuddin.mz.AudioCache.broadcast.STATUS_CHANGE".equals(action) )
			{
				// A status change redraws all rows so cache indicators follow the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if ( adapter != null )
					adapter.notifyDataSetChanged();
			}
			else if ( "com.quavafen.zainuddin.mz.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.quavafen.zainuddin.mz.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action) )
			{
				String sURI = intent.getStringExtra( "com.quavafen.zainuddin.mz.extra.FROM_URI" );
				if ( sURI != null && sURI.length() > 0 && playlist != null )
					playlist.indexOfUrl( sURI );
			}
			else if ( "com.quavafen.zainuddin.mz.AudioCache.broadcast.DELETED".equals(action) )
			{
				// The toast appears only when the deleted URL belongs to this screen's playlist.
				String sURI = intent.getStringExtra( "com.quavafen.zainuddin.mz.extra.FROM_URI" );
				if ( sURI != null && sURI.length() > 0 && playlist != null  )
					if ( playlist.indexOfUrl( sURI ) != -1 )
						Toast.makeText(Podcast36603.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
			}
			else if ( "com.quavafen.zainuddin.mz.AudioCache.broadcast.LOADED".equals(action) )
			{
				String sFilename = intent.getStringExtra( "com.quavafen.zainuddin.mz.extra.FILENAME" );
				// Only the two cache files this screen merges trigger a resync; loads of other
				// cache files are ignored.
				if ( sFilename != null && ( sFilename.equals( "audio_cache.dat" ) || sFilename.equals( "Podcast36603_cache.dat" ) ) )
				{
					// check cache against playlist
					cacheTask = new CacheSyncTask();
					if (cacheTask != null)
						cacheTask.execute();

					// make sure list view gets refreshed
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if ( adapter != null )
						adapter.notifyDataSetChanged();
				}
			}
			else if ( "com.quavafen.zainuddin.mz.AudioCache.broadcast.CANCELLED".equals(action) )
			{
			}
			else if ( "com.quavafen.zainuddin.mz.AudioCache.broadcast.ERROR".equals(action) )
			{
				// Cache errors with a non-empty message are shown as a long toast.
				String em = intent.getStringExtra( "com.quavafen.zainuddin.mz.extra.ERROR_MESSAGE" );
				if ( em != null && em.length() > 0 )
					Toast.makeText(Podcast36603.this, em, Toast.LENGTH_LONG).show();
			}
		}
	}

	// ------------------------------ CacheSyncTask Class ------------------------------

	final class CacheSyncTask extends AsyncTask
	{
		public CacheSyncTask()
		{
		}

		/**
		 * Runs on a background thread and walks every playlist item: cached flags are dropped when
		 * the file is gone or there is no wifi, DOWNLOADED entries become cached or revert to
		 * NONE, queued downloads resume when a network exists, and stale PLAYING or STREAMING
		 * states become STOPPED. It returns true whenever any entry changed, so onPostExecute
		 * redraws the list.
		 */
		@Override
		protected final Object doInBackground( Object... aObj )
		{
			boolean saveHash = false;
			// Local copy, so onStop clearing the field does not affect an item in progress.
			final AudioCacheService audioCacheService = Podcast36603.this.audioCacheService;

			if ( playlist != null && audioCacheService != null )
			{
				// Files count as cached only on wifi; off wifi the checks below clear cached flags
				// even for files that exist.
				boolean cachePermitted = NetworkState.isWifi();
				boolean downloadPermitted = NetworkState.isAvailable();
				if ( audioService != null )
				{
					boolean isCurrent = playlist.isSamePlaylist( audioService.getPlaylist() );
					// Outside the current playlist an empty AudioItem is compared instead, and
					// every use of isPlayingItem below is paired with isCurrent.
					AudioItem playingItem = ( isCurrent ) ? audioService.getCurrentItem() : AudioItem.empty();
					int numItems = playlist.size();
					// isCancelled is checked on each item, so cancel(true) from onStop ends the
					// walk early.
					for ( int i = 0; ( i < numItems ) && ( ! isCancelled() ); i++ )
					{
						AudioItem item = playlist.getItem( i );
						if ( item != null )
						{
							String sURI = item.url;
							boolean isPlayingItem = item.isSameAs( playingItem );

							if ( audioCacheService.containsEntry( sURI ) )
							{
								CacheItem ci = audioCacheService.getCacheItem( sURI );
								if ( ci.cached )    // make sure the cached file still exists
								{
									// remove the flag if the file has been deleted
									if ( ! ( cachePermitted && cachedFileExists( audioCacheService, ci.fileName ) ) )
									{
										audioCacheService.setCacheFlag( sURI, false );
										saveHash = true;
									}
								}
								else if ( ci.state == CacheItem.CacheState.DOWNLOADED )
								{
									// file has been downloaded, so make sure it still exists
									if ( cachePermitted && cachedFileExists( audioCacheService, ci.fileName ) )
										audioCacheService.setCacheFlag( sURI, true );
									else
										audioCacheService.setStatus( sURI, CacheItem.CacheState.NONE );   // file doesn't exist anymore
									saveHash = true;
								}

								// continue any queued downloads, or reset a playing state left over from another track
								CacheItem.CacheState cs = ci.state;
								// Queued downloads restart only while some network is available;
								// live streams and items that are not downloadable stay queued.
								if ( downloadPermitted && ( cs == CacheItem.CacheState.QUEUED ) )
								{
									if ( item.isDownloadable() && ! item.type.isLive() )
										audioCacheService.downloadAutoplay( item.url, false );
								}
								else if ( ( cs == CacheItem.CacheState.PLAYING || cs == CacheItem.CacheState.STREAMING ) && ( ! isCurrent || ! isPlayingItem ) )
								{
									audioCacheService.setStatus( sURI, CacheItem.CacheState.STOPPED );
									saveHash = true;
								}
							}

							// model the audio service state on the playing item
							if ( isCurrent && isPlayingItem )
							{
								// If the service is neither playing nor paused, the playing item's
								// cache state is left as it is.
								if ( audioService.isPlaying() )
								{
									if ( audioService.isStreaming() )
										audioCacheService.setStatus( sURI, CacheItem.CacheState.STREAMING );
									else
										audioCacheService.setStatus( sURI, CacheItem.CacheState.PLAYING );
									saveHash = true;
								}
								else if ( audioService.isPaused() )
								{
									audioCacheService.setStatus( sURI, CacheItem.CacheState.PAUSED );
									saveHash = true;
								}
							}
						}
					}
				} // audio service
				else
				{
					// without audio service, can only check cache items
					int numItems = playlist.size();
					for ( int i = 0; ( i < numItems ) && ( ! isCancelled() ); i++ )
					{
						AudioItem item = playlist.getItem( i );
						if ( item != null )
						{
							String sURI = item.url;
							if ( audioCacheService.containsEntry( sURI ) )
							{
								CacheItem ci = audioCacheService.getCacheItem( sURI );
								if ( ci.cached )
								{
									// An existing file on wifi needs no change, and saveHash is
									// not set for it.
									if ( cachePermitted && cachedFileExists( audioCacheService, ci.fileName ) )
										continue;

									// remove the flag since the file has been deleted
									audioCacheService.setCacheFlag( sURI, false );
								}
								else
								{
									// Only DOWNLOADED entries need the file check; any other state
									// is skipped without marking a change.
									if ( ci.state != CacheItem.CacheState.DOWNLOADED )
										continue;

									// file has been downloaded, so make sure it still exists
									if ( cachePermitted && cachedFileExists( audioCacheService, ci.fileName ) )
										audioCacheService.setCacheFlag( sURI, true );
									else
										audioCacheService.setStatus( sURI, CacheItem.CacheState.NONE );
								}
								saveHash = true;
							}
						}
					}
				}
			} // playlist and audio cache
			else if ( playlist != null )
			{
				AudioCacheService service = audioCacheService;
			}
			// Autoboxed to a Boolean, which onPostExecute casts back.
			return saveHash;
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute( Object obj )
		{
			// A false result skips the redraw, so a sync that changed nothing costs no layout
			// pass.
			Boolean saveHash = (Boolean)obj;
			if ( ( ! isCancelled() ) && saveHash && recyclerView != null )
			{
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if ( adapter != null )
					adapter.notifyDataSetChanged();
			}
		}
	}

	// ------------------------------ Class Methods ------------------------------

	static PendingIntent createPlayPendingIntent( Context context, Playlist playlist, int trackIndex, String titlePrefix, int requestCode )
	{
		// Wraps createPlayIntent in a service PendingIntent; since intents that differ only in
		// extras count as equal, the caller's requestCode keeps each track's pending intent
		// separate. The download-and-play menu entry hands this to the cache service with its
		// download request.
		return PendingIntent.getService( context, requestCode, createPlayIntent( context, playlist, trackIndex, titlePrefix ), 0 );
	}

	private static Intent createPlayIntent( Context context, Playlist playlist, int trackIndex, String titlePrefix )
	{
		// A PLAY action for AudioService carrying the track index, the player type value 2 used
		// throughout this activity, the playlist id when there is a playlist, and the manager's
		// preferences name.
		Intent intent = new Intent( "com.quavafen.zainuddin.mz.audio.action.PLAY", null, context, AudioService.class );
		intent.putExtra( "com.quavafen.zainuddin.mz.extra.TRACK_INDEX", trackIndex );
		intent.putExtra( "com.quavafen.zainuddin.mz.extra.PLAYER_TYPE", 2 );
		if ( playlist != null )
			intent.putExtra( "com.quavafen.zainuddin.mz.extra.PLAYLIST_ID", playlist.id );
		intent.putExtra( "com.quavafen.zainuddin.mz.extra.PLAYLIST_MANAGER_PREFIX", Podcast36603_PlaylistManager.getPreferencesName() );
		if ( titlePrefix != null && ! titlePrefix.isEmpty() )
			intent.putExtra( "com.quavafen.zainuddin.mz.extra.TITLE", titlePrefix );

		// lets the service reload the playlist
		Intent loadIntent = Podcast36603_PlaylistManager.createLoadIntent( context, "Podcast36603_playlist.json" );
		// The nested load intent gets its own code from RequestCodes.next(), so it does not
		// collide with the outer pending intent.
		intent.putExtra( "com.quavafen.zainuddin.mz.extra.PLAYLIST_LOAD_INTENT",
			PendingIntent.getService( context, RequestCodes.next(), loadIntent, 0 ) );
		return intent;
	}

	// ------------------------------ Instance Methods ------------------------------

	private String describeTrack( AudioItem item )
	{
		// Builds the share text for one item. Example: title "Talk", album "Series", artist
		// "Speaker" and a year give "Talk (Series, Speaker, formatted date) " followed by the
		// path. A title alone gives "Talk " plus the path, and no title gives the path alone. A
		// null item gives an empty description. A non-empty result is formatted through
		// R.string.listening_to.
		String description = "";
		if ( item != null )
		{
			String title = item.title;
			if ( title != null && title.length() > 0 )
			{
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				description = title;
				// Each of album, artist and year counts as present only when non-null and
				// non-empty.
				boolean haveAlbum = (( album != null ) && ( album.length() > 0 )) ? true : false;
				boolean haveArtist = (( artist != null ) && ( artist.length() > 0 )) ? true : false;
				boolean haveYear = (( year != null ) && ( year.length() > 0 )) ? true : false;
				if ( haveAlbum || haveArtist || haveYear )
				{
					description = title + " (";
					if ( haveAlbum )
					{
						description += album;
						if ( haveArtist )
							description += ", " + artist;
						if ( haveYear )
							description += ", " + DateUtils.formatDateTime( this, DateParser.parse( year ).getTime(),
								DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE  );

					}
					else if ( haveArtist )
					{
						description += artist;
						if ( haveYear )
							description += ", " + DateUtils.formatDateTime( this, DateParser.parse( year ).getTime(),
								DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE  );

					}
					else if ( haveYear )
					{
						description += DateUtils.formatDateTime( this, DateParser.parse( year ).getTime(),
							DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE );
					}
					description += ")";
				}
				if ( description.length() > 0 )
					description += " ";
				description += item.url;
			}
			else
			{
				String path = item.url;
				// Without a title only a non-empty URL is used; otherwise description stays empty
				// and the method returns an empty string instead of the formatted text.
				if ( path != null && path.length() > 0 )
					description = item.url;
			}
		}
		return description.length() > 0 ? getString( R.string.listening_to, description ) : "";
	}

	private void setRingtoneWithPermission( int ringtoneType, int trackIndex )
	{
		// save flags for use when permission granted
		pendingRingtoneType = ringtoneType;
		pendingTrackIndex = trackIndex;

		// The storage write permission is checked first; on a request, the ringtone kind is passed
		// as the request code so the grant result can be matched back to it.
		if ( ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED )
		{
			// When the system says a rationale is due, the dialog's yes button asks again with the
			// saved kind as code; no or backing out drops the pending request.
			if ( ActivityCompat.shouldShowRequestPermissionRationale( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) )
			{
				showPermissionRationale( getString( R.string.file_save_permission_request ),
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick( DialogInterface dialog, int whichButton )
						{
							switch ( whichButton )
							{
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions( Podcast36603.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRingtoneType );
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingRingtoneType = -1;
									pendingTrackIndex = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel( DialogInterface dialog )
						{
							pendingRingtoneType = -1;
							pendingTrackIndex = -1;
						}
					}
				);
			}
			else
			{
				// first time request
				ActivityCompat.requestPermissions( this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, ringtoneType );
			}
		}
		else
		{
			// permission already granted
			switch( ringtoneType )
			{
				// With permission already held, kinds 1, 2 and 3 map to the RingtoneManager
				// ringtone, notification and alarm types; any other value does nothing.
				case 1:
					setRingtone( trackIndex, RingtoneManager.TYPE_RINGTONE );
					break;
				case 2:
					setRingtone( trackIndex, RingtoneManager.TYPE_NOTIFICATION );
					break;
				case 3:
					setRingtone( trackIndex, RingtoneManager.TYPE_ALARM );
					break;
				default:
					break;
			}

			// Cleared after the direct path too, so no request stays pending once it has run.
			pendingRingtoneType = -1;
			pendingTrackIndex = -1;
		}
	}

	private void loadPlaylist( long maxAgeMillis )
	{
		// Asks the playlist manager service to load the saved playlist file, passing maxAgeMillis
		// as MAX_AGE_MILLISECS. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
		// broadcast; onCreate passes 86400000 ms, which is 24 hours, or 0 while track info is
		// pending.
		Intent intent = new Intent( "com.quavafen.zainuddin.mz.Podcast36603.PlaylistManager.action.LOAD", null, this, Podcast36603_PlaylistManager.class );
		intent.putExtra( "com.quavafen.zainuddin.mz.PlaylistManager.extra.FILENAME", "Podcast36603_playlist.json" );
		intent.putExtra( "com.quavafen.zainuddin.mz.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis );
		startService( intent );
	}

	private void showTrackInfo( final AudioItem item, final DownloadResult result )
	{
		// The pending fetch state is cleared at once; the dialog work is posted through handler,
		// so this can be called from a task callback: progress dialog 3 is removed and info dialog
		// 2 is shown.
		trackInfoTask = null;
		trackInfoItem = null;

		if ( handler != null )
		{
			handler.post( new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog( 3 );

					String shoutcastInfo = "";
					String trackName;

					// The comparison with DownloadResult.empty() is by reference, so only that
					// instance counts as having no result.
					if ( result != null && result != DownloadResult.empty() )
					{
						String br = System.getProperty( "line.separator" );
						// The stream's song title goes two line breaks below the item title;
						// example: item "Radio" and song "Tune" give "Radio", a blank line, then
						// "Tune". An empty song title leaves the item title alone.
						trackName = result.getSongTitle();
						if ( trackName.length() > 0 )
							trackName = item.title + br + br + trackName;
						else
							trackName = item.title;

						// A non-zero online value picks the online status string; listener counts,
						// peak, maximum and bitrate follow one per line.
						shoutcastInfo = getString( result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline ) + br
							+ getString( R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners ) + br
							+ getString( R.string.metadata_peak_listeners, result.peakListeners ) + br
							+ getString( R.string.metadata_max_listeners, result.maxListeners ) + br
							+ getString( R.string.metadata_bitrate, result.bitrate );
					}
					else
					{
						trackName = item.title;
					}

					trackInfoTitle = trackName;
					trackInfoShoutcast = shoutcastInfo;

					// Artist, album and year are blanked, so onPrepareDialog hides those three
					// sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog( 2 );

				}
			} );
		}
	}

	private void showPermissionRationale( String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener )
	{
		// Both buttons share one listener, which tells them apart by the which-button argument;
		// dismissing the dialog goes to cancelListener instead.
		android.support.v7.app.AlertDialog.Builder alert = new android.support.v7.app.AlertDialog.Builder( this )
			.setMessage( message )
			.setPositiveButton( R.string.yes, listener )
			.setNegativeButton( R.string.no, listener )
			.setOnCancelListener( cancelListener );
		alert.create().show();
	}

	private boolean isNewHtml( String url )
	{
		// False for a null URL or for the URL that last gave no info, so that stream is not
		// fetched again and onPrepareDialog shows it with the empty result.
		return ( url != null && ! url.equals( this.lastBadHtml ) );
	}

	// true only if the named file exists in the given audio cache
	private boolean cachedFileExists( AudioCacheService audioCacheService, String filename )
	{
		// The path comes from the cache service's getFilePath for the stored file name, so an
		// empty name never reaches the file check.
		return audioCacheService != null && filename != null && filename.length() > 0
			&& new File( audioCacheService.getFilePath( filename ) ).exists();
	}

	private boolean canWriteSettings()
	{
		boolean canWrite = true;
		// Before API 23 (M) there is no runtime write-settings grant, so writing counts as
		// allowed.
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
			canWrite = Settings.System.canWrite( this );

		return canWrite;
	}

	private boolean hasTelephony()
	{
		boolean retval = false;
		TelephonyManager telMgr = (TelephonyManager)getSystemService( Context.TELEPHONY_SERVICE );
		if ( telMgr == null )
		{
			// try anyway
			retval = true;
		}
		else
		{
			// Any phone type other than PHONE_TYPE_NONE counts as having telephony.
			int pt = telMgr.getPhoneType();
			if ( pt != TelephonyManager.PHONE_TYPE_NONE )
				retval = true;
		}
		return retval;
	}

	private static boolean isExternalStorageMounted()
	{
		// Only MEDIA_MOUNTED counts; storage mounted read-only reports a different state and gives
		// false.
		return Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() );
	}

	private void requestWriteSettingsPermission( int ringtoneType, int trackIndex )
	{
		// save flags for use when permission granted
		pendingRingtoneType = ringtoneType;
		pendingTrackIndex = trackIndex;

		// The write-settings grant has no runtime permission dialog; yes opens the system page for
		// this package with request code 50, and onActivityResult retries
		// setRingtoneWithPermission with the saved values once the grant is held.
		showPermissionRationale( getString( R.string.write_settings_permission_request ),
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick( DialogInterface dialog, int whichButton )
				{
					switch ( whichButton )
					{
						case DialogInterface.BUTTON_POSITIVE:
							Intent settingsIntent = new Intent();
							settingsIntent.setAction( Settings.ACTION_MANAGE_WRITE_SETTINGS );
							settingsIntent.setData( Uri.parse( "package:com.quavafen.zainuddin.mz" ) );
							startActivityForResult( settingsIntent, 50 );
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRingtoneType = -1;
							pendingTrackIndex = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel( DialogInterface dialog )
				{
					pendingRingtoneType = -1;
					pendingTrackIndex = -1;
				}
			}
		);
	}

	private void setTrackTitle(String title)
	{
		statusText = title;
		// The view is looked up once and cached; onStop and playTrack clear the cache so the next
		// call finds the view again.
		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);

		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	private void setCurrentTime(String time)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);

		if (currentTimeView != null)
			currentTimeView.setText(time);
	}

	private void playTrack( int trackIndex )
	{
		// move to this track and then dispatch a play action

		if ( playlist != null )
			playlist.setCurrentIndex( trackIndex );

		// get item object directly from adapter since we need it for calculating offset
		EpisodeListAdapter adapter = (EpisodeListAdapter)recyclerView.getAdapter();
		AudioItem item = (adapter != null) ? (AudioItem)adapter.getItem( trackIndex ) : null;
		// Nothing is sent without an adapter item or a bound service, though the playlist's
		// current index above has already moved.
		if ( item != null && audioService != null )
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setAutoPlay(true);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.quavafen.zainuddin.mz.extra.TRACK_INDEX", trackIndex);
			if (audioCacheService != null)
			{
				// A saved progress of 0 or more is sent as SEEK_TO so playback resumes where it
				// stopped; a negative value sends no offset.
				int offset = audioCacheService.getProgress(item.url);
				if (offset >= 0)
					intent.putExtra("com.quavafen.zainuddin.mz.extra.SEEK_TO", offset);
			}
			// The same intent starts the service and, when not yet bound, binds it, so the
			// connection callback later wires the playlist.
			startService(intent);

			trackTitleView = null;
			if (!audioBound)
			{
				audioBindRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	private void setRingtone( final int trackIndex, final int ringtoneType )
	{
		// Checks run in order: storage mounted, playlist present, valid index with an item, not a
		// live stream, and telephony when a ringtone is wanted; each failure shows its own toast.
		if ( isExternalStorageMounted() )
		{
			if ( playlist != null )
			{
				AudioItem item = null;
				if ( playlist.isValidIndex( trackIndex ) )
					item = playlist.getItem( trackIndex );

				if ( item != null )
				{
					if ( item.type.isLive() )
					{
						Toast.makeText( this, getString( R.string.unable_to_set_live_stream, getRingtoneTypeName( ringtoneType ) ), Toast.LENGTH_LONG ).show();
					}
					else
					{
						// a ringtone needs cellular service
						if ( ! hasTelephony() && ( ringtoneType == RingtoneManager.TYPE_RINGTONE ) )
						{
							Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG ).show();
						}
						else
						{
							// The copy and registration are done by SetRingtoneService, which
							// receives the item, the playlist folder and the RingtoneManager type;
							// its answers arrive at SetRingtoneReceiver.
							Intent intent = new Intent( this, SetRingtoneService.class );
							intent.putExtra( "com.quavafen.zainuddin.mz.SetRingtoneService.AUDIO_ITEM", item );
							intent.putExtra( "com.quavafen.zainuddin.mz.SetRingtoneService.AUDIO_FOLDER", playlist.folder );
							intent.putExtra( "com.quavafen.zainuddin.mz.SetRingtoneService.RINGTONE_TYPE", ringtoneType );
							startService( intent );
						}
					}
				}
				else
				{
					Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
				}
			}
			else
			{
				Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
			}
		}
		else
		{
			Toast.makeText( this, getString( R.string.unable_to_set_no_external_storage, getRingtoneTypeName( ringtoneType ) ), Toast.LENGTH_LONG ).show();
		}
	}

	private String getRingtoneTypeName( int ringtoneType )
	{
		int id;
		switch( ringtoneType )
		{
			case RingtoneManager.TYPE_RINGTONE:
				id = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				id = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				id = R.string.alarm_sound;
				break;
			default:
				// Any value other than the three RingtoneManager types throws; every caller here
				// passes one of those three.
				throw new IllegalArgumentException( "Invalid type: " + ringtoneType );
		}
		return getString( id );
	}

	private static String podcastEventName()
	{
		// Always returns "podcast_event".
		return "Podcast".toLowerCase()+"_event";
	}

	private void expandPlaylist()
	{
		// The expander here is not filled from the resource arrays; the manager service expands it
		// from those arrays, saves the result to the playlist file, and reports back with
		// PLAYLIST_EXPANDED.
		Intent intent = new Intent( "com.quavafen.zainuddin.mz.Podcast36603.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast36603_PlaylistManager.class );
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this );
		expander.id = "Podcast36603/podcast_playlist_4";
		expander.expandMode = Playlist.ExpandMode.MANUAL;
		expander.shuffleMode = getPlaybackOrder();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.detailActivityClassName = "com.quavafen.zainuddin.mz.Podcast36603_Episode";

		Playlist playlist = expander.build();
		// The unexpanded playlist becomes the manager's current playlist before the service
		// starts, so it is what the service expands.
		Podcast36603_PlaylistManager.setCurrentPlaylist(playlist);
		intent.putExtra( "com.quavafen.zainuddin.mz.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast36603_track_files );
		intent.putExtra( "com.quavafen.zainuddin.mz.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast36603_track_titles );
		intent.putExtra( "com.quavafen.zainuddin.mz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast36603_track_descriptions );
		intent.putExtra( "com.quavafen.zainuddin.mz.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast36603_track_types );

		intent.putExtra( "com.quavafen.zainuddin.mz.PlaylistManager.extra.FILENAME", "Podcast36603_playlist.json" );
		intent.putExtra( "com.quavafen.zainuddin.mz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );
		startService( intent );
		// The spinner runs until a PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast stops it.
		startRefreshAnimation();
	}

	private void saveScrollPosition()
	{
		if ( layoutManager != null )
		{
			// The first fully visible row is saved, or 0 when no row is fully visible; the
			// playlist's playback state and current track are saved with it.
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if ( position == -1 )
				position = 0;
			SharedPreferences prefs = getPreferences( 0 );
			if ( prefs != null )
			{
				SharedPreferences.Editor editor = prefs.edit();
				if ( editor != null )
				{
					editor.putInt( "listIndex", position );
					if ( playlist != null )
					{
						editor.putString( "playerState", playlist.playbackState.name() );
						editor.putInt( "currentTrack", playlist.getCurrentIndex() );
					}
					// commit writes synchronously, so the values are stored before onPause
					// returns.
					editor.commit();
				}
			}
		}
	}

	private void restoreScrollPosition()
	{
		SharedPreferences prefs = getPreferences( 0 );
		if ( prefs != null )
		{
			// Row 0 is used when nothing has been saved.
			int index = prefs.getInt( "listIndex", 0 );
			if ( layoutManager != null )
				layoutManager.scrollToPosition( index );
		}
	}

	private Playlist.ShuffleMode getPlaybackOrder()
	{
		Playlist.ShuffleMode playbackOrder = Playlist.ShuffleMode.SEQUENTIAL;
		if ( playbackOrder == null )
		{
			if ( playlist != null )
				playbackOrder = playlist.shuffleMode;
			else if ( audioService != null )
				playbackOrder = audioService.getShuffleMode();
			else
				playbackOrder = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return playbackOrder;
	}

	private boolean isPlayingPlaylist()
	{
		// True whenever the service holds a playlist that isSamePlaylist matches, whether audio is
		// playing, paused or stopped.
		return ( audioService != null && playlist != null && playlist.isSamePlaylist( audioService.getPlaylist() ) );
	}

	private void refreshAdapter()
	{
		if ( recyclerView == null )
			return;

		EpisodeListAdapter adapter;
		// The adapter is created once; later calls swap in the current playlist and, when bound,
		// the cache service.
		if ( recyclerView.getAdapter() == null )
		{
			adapter = new EpisodeListAdapter( this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast36603 );
			recyclerView.setAdapter(adapter);
		}
		else
		{
			adapter = (EpisodeListAdapter)recyclerView.getAdapter();
			if ( adapter != null )
			{
				adapter.setPlaylist( playlist );
				if ( audioCacheService != null )
					adapter.setCacheListener( audioCacheService );
			}
		}

		// The saved scroll position is applied only after the adapter has the data.
		restoreScrollPosition();

		// respect any autoplay remaining from previous screen
		if ( playlist != null && audioService != null )
		{
			// Same auto-play rule as the audio connection callback; whichever of the two first has
			// both playlist and service consumes the request.
			if ( autoPlayTrack >= 0 )
			{
				boolean isCurrent = playlist.isSamePlaylist( audioService.getPlaylist() );
				if ( audioService.isStopped() || ( audioService.isPaused() && ! isCurrent ) )
					playTrack( autoPlayTrack );

				autoPlayTrack = -1;
				autoPlayPending = false;
			}
			else if ( autoPlayPending )
			{
				boolean isCurrent = playlist.isSamePlaylist( audioService.getPlaylist() );
				if ( audioService.isStopped() || ( audioService.isPaused() && ! isCurrent ) )
					playTrack( 0 );

				autoPlayPending = false;
			}
		}
	}

	private void setRepeatMode( Playlist.RepeatMode repeatMode, String msg )
	{
		if ( audioService != null )
			audioService.setRepeatMode( repeatMode );

		if ( playlist != null )
			playlist.repeatMode = repeatMode;

		// The mode is stored under REPEAT_MODE in a separate shared preferences file rather than
		// this activity's own preferences.
		SharedPreferences prefs = getSharedPreferences( "com.quavafen.zainuddin.mz.SoundBoardActivity", Context.MODE_PRIVATE );
		if ( prefs != null )
		{
			SharedPreferences.Editor editor = prefs.edit();
			if ( editor != null )
			{
				editor.putString( "REPEAT_MODE", repeatMode.name() );
				editor.commit();
			}
		}

		if ( msg != null && msg.length() > 0 )
		{
			if ( msg != null && msg.length() > 0 )
			{
				// Callers passing null or an empty message, such as the options menu, get no
				// toast.
				if ( toast == null )
					toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );

				if ( toast != null )
				{
					toast.setText( msg );
					toast.show();
				}
			}
		}
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return (getString( R.string.Podcast36603_activity_title )) ;
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return ("Podcast") ;
	}

	private void savePlaylist()
	{
		Intent intent = new Intent( "com.quavafen.zainuddin.mz.Podcast36603.PlaylistManager.action.SAVE", null, this, Podcast36603_PlaylistManager.class );
		intent.putExtra( "com.quavafen.zainuddin.mz.PlaylistManager.extra.FILENAME", "Podcast36603_playlist.json" );

		// always store current values prior to saving - even if nothing is playing
		Podcast36603_PlaylistManager.setCurrentPlaylist(playlist);

		// The answer arrives as a PLAYLIST_SAVED broadcast.
		startService( intent );
	}

	private void stopRefreshAnimation()
	{
		// Removing the action view restores the plain refresh icon.
		if ( refreshMenuItem != null )
			android.support.v4.view.MenuItemCompat.setActionView( refreshMenuItem, null );

		refreshSpinning = false;
	}

	private void startRefreshAnimation()
	{
		// without a menu item yet, remember to start once the menu is created
		refreshSpinning = ( refreshMenuItem != null ) ? false : true;
		if ( refreshMenuItem != null )
			android.support.v4.view.MenuItemCompat.setActionView( refreshMenuItem, R.layout.refresh_progress );
	}

	@Override
	public final void onTrackClick( int trackIndex )
	{
		// Negative indexes are ignored.
		if (trackIndex < 0)
			return;

		// Only TRACK_INDEX travels in the intent; the playlist itself is set as the manager's
		// current playlist for the episode screen.
		Intent subActivityIntent = new Intent( this, Podcast36603_Episode.class );
		subActivityIntent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
		subActivityIntent.putExtra( "TRACK_INDEX", trackIndex );
		Podcast36603_PlaylistManager.setCurrentPlaylist(playlist);
		// The episode screen is opened through AdLoader.showInterstitial, which receives an
		// ActivityLauncher for the intent rather than the intent being started here.
		AdLoader.showInterstitial( this, new ActivityLauncher(this, subActivityIntent) );
	}


    // ------------------------------ Life Cycle Methods ------------------------------

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected void onToolbarSwatchReady( int color, int titleColor )
	{
		// -1 means no color, so the previous swatch is kept.
		if ( color != -1 )
			toolbarSwatch = color;
	}

	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		// We use local broadcasts for everything
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast36603_activity_title);

		// get UI objects
		recyclerView = (RecyclerView)findViewById( R.id.recycler );
		// The recycler view must exist in the layout set by setContentView; the rest of the
		// activity casts its adapter without checking the view again.
		recyclerView.setHasFixedSize( true );
		layoutManager = new LinearLayoutManager( this );
		recyclerView.setLayoutManager( layoutManager );

		if (accentColor == -1)
			accentColor = SessionCounter.getSessionIndex(this);

		// restore state
		boolean trackInfoTaskPending = false;
		// A dialog that was showing, or a fetch that was still pending, marks
		// trackInfoTaskPending, which forces a load with 0 max age below.
		if ( savedInstanceState != null )
		{
			showingTrackInfo = savedInstanceState.getBoolean( SHOW_TRACK_INFO_KEY );
			trackInfoTaskPending = showingTrackInfo;

			lastBadHtml = savedInstanceState.getString( LAST_BAD_HTML_KEY );

			trackInfoItem = savedInstanceState.getParcelable( TRACK_CREATOR_KEY );
			if ( trackInfoItem != null )
				trackInfoTaskPending = true;

			trackInfoTitle = savedInstanceState.getString( "TrackInfoTitle" );
			trackInfoAlbum = savedInstanceState.getString( "TrackInfoAlbum" );
			trackInfoArtist = savedInstanceState.getString( "TrackInfoArtist" );
			trackInfoYear = savedInstanceState.getString( "TrackInfoYear" );
			trackInfoShoutcast = savedInstanceState.getString( "TrackInfoShoutcast" );
			trackInfoDescription = savedInstanceState.getString( "TrackInfoDescription" );
			trackInfoScrollY = savedInstanceState.getInt( TRACK_INFO_SCROLL_Y_KEY, 0 );

			statusText = savedInstanceState.getString( STATUS_TEXT_KEY );
			if (statusText != null)
				setTrackTitle( statusText );

			refreshSpinning = savedInstanceState.getBoolean( START_PROGRESS_KEY );
			refreshNeeded = savedInstanceState.getBoolean( REFRESH_NEEDED_KEY );
			playlistExpandable = savedInstanceState.getBoolean( EXPANDABLE_KEY );
		}

		// the launching intent can request autoplay of a track
		Intent launchIntent = getIntent();
		if ( launchIntent != null )
		{
			// -1 when the launching intent has no AutoPlayTrack extra.
			autoPlayTrack = launchIntent.getIntExtra( "AutoPlayTrack", -1 );
			launchIntent.getBooleanExtra( "fromNotification", false );
		}
		autoPlayPending = false;

		// If the manager is already loading, for example after a rotation, the activity waits for
		// its broadcast instead of starting another load.
		if ( ! Podcast36603_PlaylistManager.isLoading( this ) )
		{
			playlistExpandable = Playlist.isExpandable( this, R.array.Podcast36603_track_types, R.array.Podcast36603_track_files );
			if ( playlistExpandable )
			{
				refreshNeeded = true;
				// 0 ms while track info is pending, otherwise one day: 86400000 ms is 24 × 60 × 60
				// × 1000.
				long msec = ( showingTrackInfo || trackInfoTaskPending ) ? 0L : 86400000L;

				loadPlaylist( msec );
			}
			else
			{
				// create in-memory playlist directly and populate adapter (doesn't need asynctask)
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this );
				expander.id = "Podcast36603/podcast_playlist_4";
				expander = expander.fromResources( this, R.array.Podcast36603_track_files, R.array.Podcast36603_track_titles, R.array.Podcast36603_track_descriptions, R.array.Podcast36603_track_types );
				expander.expandMode = Playlist.ExpandMode.MANUAL;
				expander.shuffleMode = getPlaybackOrder();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.detailActivityClassName = "com.quavafen.zainuddin.mz.Podcast36603_Episode";
				playlist = expander.build();
				refreshAdapter();
			}
		}
		else
		{
			// wait for broadcast
			if ( savedInstanceState == null )
				refreshNeeded = playlistExpandable = Playlist.isExpandable( this, R.array.Podcast36603_track_types, R.array.Podcast36603_track_files );

			// if screen spun while expanding, then restart animation
			if ( Podcast36603_PlaylistManager.isExpanding(this) )
				startRefreshAnimation();
		}

		// force volume controls to affect music stream
		setVolumeControlStream( AudioManager.STREAM_MUSIC );

		AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		WindowManager wm = (WindowManager)getSystemService( Context.WINDOW_SERVICE );
		Display display = wm.getDefaultDisplay();
		// The rotation is recorded once at creation.
		if ( display != null )
			displayRotation = display.getRotation();
	}

	@Override
	protected void onRestoreInstanceState( Bundle savedInstanceState )
	{
		super.onRestoreInstanceState( savedInstanceState );
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// Read on each start, so preference changes made on another screen apply on return.
		playerType = PodcastPreferences.getDefaultPlayMode(this);

		// Binds at most once; the connection callback sets audioBound, and onStop clears both
		// flags.
		if ( ! audioBound && ! audioBindRequested )
		{
			// Bind the service
			audioBindRequested = true;

			Intent intent = new Intent( "com.quavafen.zainuddin.mz.audio.action.START", null, this, AudioService.class );
			intent.putExtra( "com.quavafen.zainuddin.mz.extra.PLAYER_TYPE", 2 );
			bindService( intent, audioConnection, Context.BIND_AUTO_CREATE );
		}

		if ( ! audioCacheBound && ! audioCacheBindRequested )
		{
			// Bind the cache service
			audioCacheBindRequested = true;
			// The cache service is started as well as bound, so it keeps running after onStop
			// unbinds.
			Intent intent = new Intent( "com.quavafen.zainuddin.mz.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class );
     	    startService( intent );
	        // BIND_AUTO_CREATE and BIND_IMPORTANT are distinct single-bit flags, so adding them
	        // gives the same value as OR-ing them.
	        bindService( intent, audioCacheConnection, Context.BIND_AUTO_CREATE + Context.BIND_IMPORTANT );
		}
		else if ( audioCacheBound && audioCacheService != null )
		{
			// need to freshen list that might have been left in middle of a download
			audioCacheService.selectFile( "audio_cache.dat" );
			audioCacheService.mergeCache( "Podcast36603_cache.dat" );
		}

		// Registered on LocalBroadcastManager, so only broadcasts sent inside this process arrive.
		if ( audioCacheServiceReceiver == null )
		{
			IntentFilter filter = new IntentFilter( "com.quavafen.zainuddin.mz.AudioCache.broadcast.DOWNLOADED" );
			filter.addAction( "com.quavafen.zainuddin.mz.AudioCache.broadcast.STATUS_CHANGE" );
			filter.addAction( "com.quavafen.zainuddin.mz.AudioCache.broadcast.ALREADY_IN_CACHE" );
			filter.addAction( "com.quavafen.zainuddin.mz.AudioCache.broadcast.DELETED" );
			filter.addAction( "com.quavafen.zainuddin.mz.AudioCache.broadcast.LOADED" );
			filter.addAction( "com.quavafen.zainuddin.mz.AudioCache.broadcast.CANCELLED" );
			filter.addAction( "com.quavafen.zainuddin.mz.AudioCache.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			if ( audioCacheServiceReceiver != null )
				localBroadcastManager.registerReceiver( audioCacheServiceReceiver, filter );
		}

     	if ( audioServiceReceiver == null )
     	{
			IntentFilter filter = new IntentFilter( "com.quavafen.zainuddin.mz.broadcast.STATE_CHANGED" );
			filter.addAction( "com.quavafen.zainuddin.mz.broadcast.NOW_PLAYING_TEXT_CHANGED" );
			filter.addAction( "com.quavafen.zainuddin.mz.broadcast.POSITION_CHANGED" );
     	    filter.addAction( "com.quavafen.zainuddin.mz.broadcast.TRACK_CHANGED" );
     	    filter.addAction( "com.quavafen.zainuddin.mz.broadcast.ERROR" );
     	    filter.addCategory( Intent.CATEGORY_DEFAULT );
     	    audioServiceReceiver = new AudioServiceReceiver();
     	    if ( audioServiceReceiver != null )
     	        localBroadcastManager.registerReceiver( audioServiceReceiver, filter );
		}

	    if ( setRingtoneReceiver == null )
	    {
			IntentFilter filter = new IntentFilter( "com.quavafen.zainuddin.mz.SetRingtoneService.RINGTONE_SET" );
			filter.addAction( "com.quavafen.zainuddin.mz.SetRingtoneService.ERROR" );
     	    filter.addCategory( Intent.CATEGORY_DEFAULT );
     	    setRingtoneReceiver = new SetRingtoneReceiver();
     	    if ( setRingtoneReceiver != null )
     	        localBroadcastManager.registerReceiver( setRingtoneReceiver, filter );
		}

		if ( playlistManagerReceiver == null )
		{
			IntentFilter filter = new IntentFilter( "com.quavafen.zainuddin.mz.Podcast36603.PlaylistManager.broadcast.PLAYLIST_LOADED" );
			filter.addAction( "com.quavafen.zainuddin.mz.Podcast36603.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
			filter.addAction( "com.quavafen.zainuddin.mz.Podcast36603.PlaylistManager.broadcast.PLAYLIST_SAVED" );
			filter.addAction( "com.quavafen.zainuddin.mz.Podcast36603.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
			filter.addAction( "com.quavafen.zainuddin.mz.Podcast36603.PlaylistManager.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if ( playlistManagerReceiver != null )
				localBroadcastManager.registerReceiver( playlistManagerReceiver, filter );
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Saved on every pause so the list returns to the same row after a restart.
		saveScrollPosition();
		retainingInstance = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// The superclass result is returned unchanged; only the flag is recorded.
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Saved only when set, so onCreate's non-null test means a fetch was still pending.
		if ( trackInfoItem != null )
			outState.putParcelable( TRACK_CREATOR_KEY, trackInfoItem );
		outState.putString( LAST_BAD_HTML_KEY, lastBadHtml );
		outState.putBoolean( SHOW_TRACK_INFO_KEY, showingTrackInfo );

		// make sure we have the current scroll position
		if ( showingTrackInfo && trackInfoView != null )
		{
			View scrollView = trackInfoView.findViewById( R.id.scrollview );
			if ( scrollView != null )
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt( TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY );
			}
		}

		outState.putString( "TrackInfoTitle", trackInfoTitle );
		outState.putString( "TrackInfoAlbum", trackInfoAlbum );
		outState.putString( "TrackInfoArtist", trackInfoArtist );
		outState.putString( "TrackInfoYear", trackInfoYear );
		outState.putString( "TrackInfoShoutcast", trackInfoShoutcast );
		outState.putString( "TrackInfoDescription", trackInfoDescription );

		outState.putBoolean( START_PROGRESS_KEY, refreshSpinning );
		outState.putBoolean( REFRESH_NEEDED_KEY, refreshNeeded );
		outState.putBoolean( EXPANDABLE_KEY, playlistExpandable );
		outState.putString( STATUS_TEXT_KEY, statusText );
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// if our playlist is expandable and not already being saved, save it here
		if ( playlistExpandable && ! Podcast36603_PlaylistManager.isSaving( this ) )
			savePlaylist();

		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if ( audioBound || audioBindRequested )
		{
			// Unbinds even if the connection never completed, since the bind request alone
			// registered the connection.
			unbindService( audioConnection );
			audioBound = false;
			audioBindRequested = false;
		}

		// unwire UI from cache
		EpisodeListAdapter adapter = (EpisodeListAdapter)recyclerView.getAdapter();
		if ( adapter != null )
			adapter.setCacheListener( null );

		// The cache save is requested while audioCacheService is still set; right after, the field
		// is cleared, which is why CacheSyncTask works from its own local copy.
		AudioCacheService.requestCacheSave( this, audioCacheService );
		if ( audioCacheBound || audioCacheBindRequested )
		{
			unbindService( audioCacheConnection );
			audioCacheBound = false;
			audioCacheBindRequested = false;
			audioCacheService = null;
		}

		if ( audioCacheServiceReceiver != null )
		{
			localBroadcastManager.unregisterReceiver( audioCacheServiceReceiver );
			audioCacheServiceReceiver = null;
		}

		if ( audioServiceReceiver != null )
		{
			localBroadcastManager.unregisterReceiver( audioServiceReceiver );
			audioServiceReceiver = null;
		}

		if ( setRingtoneReceiver != null )
		{
			localBroadcastManager.unregisterReceiver( setRingtoneReceiver );
			setRingtoneReceiver = null;
		}

		if ( playlistManagerReceiver != null )
		{
			localBroadcastManager.unregisterReceiver( playlistManagerReceiver );
			playlistManagerReceiver = null;
		}

		// Cached views are dropped so setTrackTitle and the position updates look them up again
		// after the next start.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	public void onDestroy()
	{
		// Cancels any in-flight info fetch so its callback cannot post dialog work to a destroyed
		// activity.
		if ( trackInfoTask != null )
		{
			trackInfoTask.cancel( true );
			trackInfoTask = null;
		}
		trackInfoItem = null;

		audioService = null;
		super.onDestroy();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// if our playlist is expandable, reload or re-expand it as needed
		if ( playlistExpandable )
		{
			AdLoader.refresh();
			// EXPANDED re-expands from resources, SAVED reloads with a one-day age limit, and any
			// other status leaves the list as it is.
			PlaylistStatus status = Podcast36603_PlaylistManager.readStatus( this );
			if ( status == PlaylistStatus.EXPANDED )
				expandPlaylist();
			else if ( status == PlaylistStatus.SAVED )
				loadPlaylist( 86400000L );
		}
	}

	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
     		int id = view.getId();
     		// Play hands the service this playlist and starts its current track, or track 0 when
     		// there is no playlist.
     		if (id == R.id.play)
     		{
				if (audioService != null)
     			{
					audioService.setPlaylist( playlist);
					audioService.playerType = 2;

					{
						Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
						intent.putExtra("com.quavafen.zainuddin.mz.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
						intent.putExtra( "com.quavafen.zainuddin.mz.extra.PLAYER_TYPE", 2 );
						startService(intent);
					}
					podcastEventName();
					getActivityTitleForAnalytics();
     			}
     		}
			else if ( id == R.id.pause )
			{
				if ( audioService != null )
				{
					Intent intent = new Intent( audioService.getPauseAction(), null, this, audioService.getClass() );
					startService( intent );
				}
			}
			else if ( id == R.id.stop )
			{
				if ( audioService != null )
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev)
			{
     			// While the service plays this playlist, previous and next are sent to it;
     			// otherwise only the local current index moves and the rows redraw.
     			if ( isPlayingPlaylist() )
     			{
     				Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
     				startService(intent);
     			}
     			else
     			{
     				if ( playlist != null )
     				{
     					playlist.previous();

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if ( adapter != null )
							adapter.notifyDataSetChanged();
     				}
     				else
     				{
     					Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
     				}
     			}
			}
			else if (id == R.id.next)
			{
     			if ( isPlayingPlaylist() )
     			{
     				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
     				startService(intent);
     			}
     			else
     			{
     				if ( playlist != null )
     				{
     					playlist.advance(Playlist.AdvanceReason.MANUAL);

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if ( adapter != null )
							adapter.notifyDataSetChanged();
     				}
     				else
     				{
     					Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
     				}
     			}
			}
			else if (id == R.id.indicator_shuffle)
			{
		    	if ( getPlaybackOrder() == Playlist.ShuffleMode.SEQUENTIAL )
		    	{
					Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SHUFFLE;
					getString( R.string.audio_shuffle_is_on );
		    	}
		    	else
		    	{
					Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SEQUENTIAL;
					getString( R.string.audio_shuffle_is_off );
    	    	}
			}
     		else if (id == R.id.indicator_repeat)
     		{
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing the new
				// mode in a toast; any other value returns without change.
				Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
        		String msg = "";

        		switch ( repeatMode )
        		{
					case OFF:
						repeatMode = Playlist.RepeatMode.ONE_TRACK;
						msg = getString(R.string.repeating_current_song);
						break;
					case ONE_TRACK:
						repeatMode = Playlist.RepeatMode.ALL_TRACKS;
						msg = getString(R.string.repeating_all_songs);
        				break;
					case ALL_TRACKS:
						repeatMode = Playlist.RepeatMode.OFF;
						msg = getString(R.string.repeat_is_off);
						break;
        			default:
						return;
        		}
				setRepeatMode( repeatMode, msg );
     		}
		}
	}

	@Override
	public final void onCreateTrackMenu( ContextMenu menu, int position )
	{
		boolean playing;

		// Menu item ids carry the track position and group ids carry the action, with 4 for share
		// and 11 to 19 for track actions, which onContextItemSelected switches on.
		if ( playlist != null && playlist.isValidIndex( position ) )
		{
			AudioItem item = playlist.getItem( position );
			if ( item != null )
				menu.setHeaderTitle( item.title );
			else
				menu.setHeaderTitle( R.string.audio_context_menu_title );

			if ( audioCacheService != null )
			{
				// Downloadable, non-asset items not yet downloaded get download, cancel, stream,
				// pause, stop and rewind entries by cache state; every other item takes the play
				// branch below.
				if ( item != null && item.isDownloadable() && ( ! item.isAsset() ) && ( ! audioCacheService.isDownloaded( item.url ) ) )
				{
					if ( downloadMenuEnabled )
					{
						CacheItem.CacheState cs = audioCacheService.getStatus( item.url );
						// Download is offered unless the item is queued, downloading, downloaded
						// or playing; download-and-play is also hidden while it streams.
						boolean downloadable = cs != CacheItem.CacheState.QUEUED && cs != CacheItem.CacheState.DOWNLOADING
								&& cs != CacheItem.CacheState.DOWNLOADED && cs != CacheItem.CacheState.PLAYING;

						if ( downloadable )
						{
							if ( audioCacheService.getStatus( item.url ) != CacheItem.CacheState.STREAMING )
								menu.add( 11, position, 0, R.string.audio_context_menu_download_and_play );
							menu.add( 12, position, 0, R.string.audio_context_menu_download );
						}
					}

					if ( audioCacheService.getStatus( item.url ) == CacheItem.CacheState.DOWNLOADING )
						menu.add( 13, position, 0, R.string.audio_context_menu_cancel_download );

					CacheItem.CacheState cs = audioCacheService.getStatus( item.url );
					boolean streamable = cs != CacheItem.CacheState.STREAMING && cs != CacheItem.CacheState.DOWNLOADING
							&& cs != CacheItem.CacheState.DOWNLOADED && cs != CacheItem.CacheState.PLAYING;
					if ( streamable )
						menu.add( 14, position, 0, R.string.audio_context_menu_stream );

					// A row counts as playing only when the service holds this playlist and the
					// row is its current index.
					playing = audioService != null && playlist.isSamePlaylist( audioService.getPlaylist() ) && playlist.isCurrentIndex( position );
					if ( playing && audioService.isPlaying() )
						menu.add( 16, position, 0, R.string.audio_context_menu_pause );

					if ( playing && ( audioService.isPlaying() || audioService.isPaused() ) )
					{
						menu.add( 17, position, 0, R.string.audio_context_menu_stop );
						if ( audioService != null && audioService.getPosition() > 0 )
							menu.add( 18, position, 0, R.string.audio_context_menu_rewind );
					}
					else if ( audioCacheService.getProgress( item.url ) > 0 )
					{
						menu.add( 18, position, 0, R.string.audio_context_menu_rewind );
					}
				}
				else
				{
					playing = audioService != null && playlist.isSamePlaylist( audioService.getPlaylist() ) && playlist.isCurrentIndex( position );
					// Here the state comes from the playlist's playbackState rather than the
					// service; example: a current row in Preparing offers play, pause and stop.
					AudioService.PlaybackState ps = playlist.playbackState;
					if ( ( ! playing ) || ( ps != AudioService.PlaybackState.Playing ) )
					{
						menu.add( 15, position, 0, R.string.audio_context_menu_play );
					}
					if ( playing )
					{
						if ( ps == AudioService.PlaybackState.Playing || ps == AudioService.PlaybackState.Preparing )
							menu.add( 16, position, 0, R.string.audio_context_menu_pause );

						if ( ps != AudioService.PlaybackState.Stopped )
							menu.add( 17, position, 0, R.string.audio_context_menu_stop );

						if ( audioService != null && audioService.getPosition() > 0 )
							menu.add( 18, position, 0, R.string.audio_context_menu_rewind );
					}
					else if ( audioCacheService.getProgress( item.url ) > 0 )
					{
						menu.add( 18, position, 0, R.string.audio_context_menu_rewind );
					}

					// Delete appears only for items with a downloaded copy.
					if ( item != null && audioCacheService.isDownloaded( item.url ) )
						menu.add( 19, position, 0, R.string.audio_context_menu_delete );
				}
			}

			if ( shareEnabled )
				menu.add( 4, position, 0, R.string.audio_context_menu_share );
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem mi)
	{
		boolean retval = true;

		Intent intent;

		// The item id is the track position set in onCreateTrackMenu; -1 passes the selection to
		// the superclass.
		int contextMenuIndex = mi.getItemId();
		if ( contextMenuIndex != -1 )
		{
			int groupId = mi.getGroupId();
			switch ( groupId )
			{
				case 1:    // set ring tone
					if ( ringtoneMenuEnabled )
					{
						if ( canWriteSettings() )
							setRingtoneWithPermission( 1, contextMenuIndex );
						else
							requestWriteSettingsPermission( 1, contextMenuIndex );
					}
					break;
				case 2:    // set notification
					if ( notificationMenuEnabled )
					{
						if ( canWriteSettings() )
							setRingtoneWithPermission( 2, contextMenuIndex );
						else
							requestWriteSettingsPermission( 2, contextMenuIndex );
					}
					break;
				case 3:    // set alarm
					if ( alarmMenuEnabled )
					{
						if ( canWriteSettings() )
							setRingtoneWithPermission( 3, contextMenuIndex );
						else
							requestWriteSettingsPermission( 3, contextMenuIndex );
					}
					break;
				case 4:    // share sound link
					if ( shareEnabled )
					{
						intent = null;
						String textToShare = null;

						if ( playlist != null )
						{
							AudioItem item = playlist.getItem( contextMenuIndex );
							if ( item != null )
							{
								String track = describeTrack( item );
								// An item without a title or URL is shared with the listening_to
								// text built from the session label instead.
								if ( track.length() == 0 )
									track = getString( R.string.listening_to, SessionCounter.getSessionLabel(Podcast36603.this, accentColor ) );
								textToShare = track;

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType( "text/plain" );
								intent.putExtra( Intent.EXTRA_TEXT, textToShare );
							}
							else
							{
								Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
							}
						}
						else
						{
							Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
						}
						if ( intent != null )
							startActivity( intent );
					}
					break;
				case 6:
					// track info
					{
						if (playlist != null)
						{
							AudioItem item = playlist.getItem(contextMenuIndex);
							if (item != null)
							{
								// Storing the item and then showing dialog 3 makes onPrepareDialog
								// start the fetch for it.
								trackInfoItem = item;
								showDialog( 3 );
							}
						}
					}
					break;
				case 11:  // Download then autoplay
 					if ( playlist != null )
 					{
						AudioItem item = playlist.getItem( contextMenuIndex );
						if ( item != null && ( item.isDownloadable() && ! item.type.isLive() ) )
						{
							// A fresh request code keeps this play intent from replacing another
							// track's pending intent.
							int requestCode = RequestCodes.next();
							PendingIntent pi = Podcast36603.createPlayPendingIntent( this, playlist, contextMenuIndex, item.title, requestCode );
							if ( pi != null )
							{
								// A bound service takes the request directly; otherwise the same
								// request goes as a DOWNLOAD intent that starts AudioCacheService.
								if ( audioCacheService != null )
								{
									audioCacheService.downloadAudio( item.url, false, true, pi );
								}
								else
								{
									Intent cacheIntent = new Intent( "com.quavafen.zainuddin.mz.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
									cacheIntent.putExtra( "com.quavafen.zainuddin.mz.extra.FROM_URI", item.url );
									cacheIntent.putExtra( "com.quavafen.zainuddin.mz.extra.AUTOPLAY", true );
									cacheIntent.putExtra( "com.quavafen.zainuddin.mz.extra.AUTOPLAY_INTENT", pi );
									startService( cacheIntent );
								}

								podcastEventName();
								getActivityTitleForAnalytics();
							}
							else
							{
								Toast.makeText(Podcast36603.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
 						}
 					}
 					break;
				case 12:   // download only
 					if ( playlist != null )
 					{
						AudioItem item = playlist.getItem( contextMenuIndex );
						if ( item != null && ( item.isDownloadable() && ! item.type.isLive() ) )
						{
							if ( audioCacheService != null )
							{
								audioCacheService.downloadAutoplay( item.url, false );
							}
							else
							{
								Intent cacheIntent = new Intent( "com.quavafen.zainuddin.mz.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
								cacheIntent.putExtra( "com.quavafen.zainuddin.mz.extra.FROM_URI", item.url );
								cacheIntent.putExtra( "com.quavafen.zainuddin.mz.extra.AUTOPLAY", false );
								startService( cacheIntent );
							}
 						}
 					}
 					break;
				case 13: // cancel download
					if ( playlist != null )
					{
						if ( audioCacheService != null )
						{
							AudioItem item = playlist.getItem( contextMenuIndex );
							if ( item != null )
								audioCacheService.cancelDownload( item.url );
						}
					}
					break;
				case 14: // stream and autoplay
				case 15:  // autoplay
 					// Stream and play both go through playTrack, which resumes from any saved
 					// progress.
 					playTrack( contextMenuIndex );
					podcastEventName();
					getActivityTitleForAnalytics();
 					break;
				case 16: // pause
 					// confirm that it's currently playing/active
					if ( audioService != null && playlist != null && playlist.isSamePlaylist( audioService.getPlaylist() ) && playlist.isCurrentIndex( contextMenuIndex ) )
 					{
 						audioService.playerType = 2;
 						audioService.setAutoPlay( true );
 						Intent pauseIntent = new Intent( audioService.getPauseAction(), null, this, audioService.getClass() );
 						startService( pauseIntent );
 					}
 					break;
				case 17:  // stop
 					// confirm that it's currently playing/active
 					if ( audioService != null && playlist != null && playlist.isSamePlaylist( audioService.getPlaylist() ) && playlist.isCurrentIndex( contextMenuIndex ) )
 					{
 						audioService.playerType = 2;
 						audioService.setAutoPlay( true );
 						Intent stopIntent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
 						startService( stopIntent );
 					}
 					break;
				case 18:  // reset position to zero - don't change play state
					if ( audioService != null && playlist != null )
					{
						boolean notify = false;
						// For the current row the service seeks to 0 and the saved offset is
						// reset; for any other row only the saved offset is reset.
						if ( playlist.isSamePlaylist( audioService.getPlaylist() ) && playlist.isCurrentIndex( contextMenuIndex ) )
						{
							audioService.playerType = 2;
							audioService.setAutoPlay( true );
							audioService.seekTo( 0 );
							if ( audioCacheService != null )
								audioCacheService.setProgress2( playlist.getUrl( contextMenuIndex ), 0 );
							notify = true;
						}
						else if ( audioCacheService != null )
						{
							audioCacheService.setProgress2( playlist.getUrl( contextMenuIndex ), 0 );
							notify = true;
						}

						// refresh UI since we changed saved offset
						if ( notify )
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if ( adapter != null )
								adapter.notifyDataSetChanged();
						}
					}
					break;
				case 19: // delete cache file
 					if ( playlist != null )
 					{
						AudioItem item = playlist.getItem( contextMenuIndex );
						if (item != null)
						{
							// Without a bound service the delete goes as an intent that starts
							// AudioCacheService.
							if ( audioCacheService == null )
							{
								Intent cacheIntent = new Intent( "com.quavafen.zainuddin.mz.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class );
								cacheIntent.putExtra( "com.quavafen.zainuddin.mz.extra.FROM_URI", item.url );
								startService( cacheIntent );
							}
							else
							{
								audioCacheService.deleteCache( item.url );
							}
						}
 					}
 					break;
				default:
					retval = super.onContextItemSelected(mi);
			}
		}
		else
		{
			retval = super.onContextItemSelected(mi);
		}

		return retval;
	}

	@Override
	public boolean onCreateOptionsMenu( Menu menu )
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate( R.menu.podcast_list_options_menu, menu );
		// When shown, share is always an action with its own icon; otherwise it is removed from
		// the menu.
		if ( shareMenuVisible )
		{
			MenuItem shareMenuItem = menu.findItem( R.id.share );
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem( R.id.share );
		}

		// The refresh item is kept only when refreshNeeded; a spin requested before the menu
		// existed starts now that the item is found.
		if ( refreshNeeded )
		{
			refreshMenuItem = menu.findItem( R.id.refresh );
			if ( refreshSpinning )
				startRefreshAnimation();
		}
		else
		{
			// remove - don't just disable - no refresh support on this list
			refreshMenuItem = null;
			menu.removeItem( R.id.refresh );
		}

		return super.onCreateOptionsMenu( inflater, menu, true );
	}

	@Override
	public boolean onPrepareOptionsMenu( Menu menu )
	{
		MenuItem item1 = menu.findItem( R.id.goto_current_track );
		if ( item1 != null )
		{
			boolean enabled = false;
			// Go-to-current-track is visible only when the service holds this playlist and it has
			// a current index.
			if ( playlist != null && audioService != null )
			{
				boolean isCurrent = playlist.isSamePlaylist( audioService.getPlaylist() );
				int index = playlist.getCurrentIndex();
				if (isCurrent && index != -1 )
					enabled = true;
			}
			item1.setVisible( enabled );
		}
		return super.onPrepareOptionsMenu( menu );
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		boolean handled = false;

		Intent intent = null;

		int id = item.getItemId();
		// Repeat options need a playlist; they pass no message, so no toast appears.
		if ( id == R.id.repeat_mode_off )
		{
			if ( playlist != null )
			{
				setRepeatMode( Playlist.RepeatMode.OFF, null );
				handled = true;
			}
		}
		else if ( id == R.id.repeat_mode_all )
		{
			if ( playlist != null )
			{
				setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
				handled = true;
			}
		}
		else if ( id == R.id.repeat_mode_single )
		{
			if ( playlist != null )
			{
				setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
				handled = true;
			}
		}
		else if ( id == R.id.shuffle_mode_off )
		{
			Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		else if ( id == R.id.shuffle_mode_on )
		{
			Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		}
		else if ( id == R.id.stop )
		{
			if ( audioService != null )
			{
				// Stop service.
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
			handled = true;
		}
		else if ( id == R.id.refresh )
		{
			saveScrollPosition();
			expandPlaylist();
			podcastEventName();
			getActivityTitleForAnalytics();
			handled = true;
		}
		else if ( id == R.id.goto_current_track )
		{
			// Go-to-current-track opens the episode screen only when the service holds this
			// playlist and it has a current index; otherwise a toast says there is none.
			boolean validTrack = false;
			int index = -1;
			if ( playlist != null && audioService != null )
			{
				boolean isCurrent = playlist.isSamePlaylist( audioService.getPlaylist() );
				index = playlist.getCurrentIndex();
				if (isCurrent && index != -1 )
					validTrack = true;
			}

			if ( ! validTrack )
			{
				Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
				handled = true;
			}
			else
			{
				// Like onTrackClick, the playlist is handed over through the manager, but this
				// intent is started directly at the end of the method.
				intent = new Intent( this, Podcast36603_Episode.class );
				intent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
				intent.putExtra( "TRACK_INDEX", index );
				Podcast36603_PlaylistManager.setCurrentPlaylist(playlist);
				handled = true;
			}
		}
		else if ( id == R.id.preferences )
		{
			intent = new Intent( this, PodcastPreferences.class );
			handled = true;
		}
		else if ( id == R.id.share )
		{
			String shareBody = "";

			// Sharing prefers the service's now-playing text plus the playing URL, then
			// describeTrack of the current item, then the session label.
			if (audioService != null && audioService.hasTrack())
			{
				String track = audioService.getNowPlayingText();
				// The no_track string counts as having no text, so only the URL is shared.
				if ( track != null && track.length() > 0 && ! track.equals( getString( R.string.no_track ) ) )
					shareBody = getString( R.string.listening_to, track );
				AudioItem playingItem = audioService.getCurrentItem();
				if ( playingItem != null )
				{
					String path = playingItem.url;
					if ( shareBody.length() > 0 )
						shareBody += " ";
					shareBody += path;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1)
			{
				shareBody = describeTrack( playlist.getCurrentItem() );
			}

			if ( shareBody.length() == 0 )
				shareBody = getString( R.string.listening_to, SessionCounter.getSessionLabel(Podcast36603.this, accentColor ) );

			Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
			startActivity(shareIntent);
			handled = true;
		}

		// The intents built for go-to-current-track and preferences are started here, once.
		if ( intent != null )
			startActivity( intent );

		// Unhandled ids, and repeat options chosen without a playlist, go to the superclass.
		return handled || super.onOptionsItemSelected( item );
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void onPrepareDialog( int id, Dialog dialog)
	{
		super.onPrepareDialog( id, dialog );
		// Dialog 2 fills each section from the saved fields; artist, album, year, stream info and
		// description each show only when non-empty, and an empty title falls back to
		// track_has_no_title.
		if ( id == 2 )
		{
			if ( showingTrackInfo && trackInfoView != null )
			{
				TextView tv = (TextView)trackInfoView.findViewById( R.id.title_text );
				if ( tv != null )
				{
					String title = trackInfoTitle;
					if ( title == null || title.length() <= 0 )
						title = getString( R.string.track_has_no_title );
					tv.setText( title );
				}

				View artistHeading = trackInfoView.findViewById( R.id.artist_heading );
				View artistLine = trackInfoView.findViewById( R.id.artist_line );
				TextView artistText = (TextView)trackInfoView.findViewById( R.id.artist_text );
				if ( trackInfoArtist != null && trackInfoArtist.length() > 0 )
				{
					if ( artistHeading != null )
						artistHeading.setVisibility( View.VISIBLE );
					if ( artistLine != null )
						artistLine.setVisibility( View.VISIBLE );
					if ( artistText != null )
					{
						artistText.setText( trackInfoArtist );
						artistText.setVisibility( View.VISIBLE );
					}
				}
				else
				{
					if ( artistHeading != null )
						artistHeading.setVisibility( View.GONE );
					if ( artistLine != null )
						artistLine.setVisibility( View.GONE );
					if ( artistText != null )
						artistText.setVisibility( View.GONE );
				}

				View albumHeading = trackInfoView.findViewById( R.id.album_heading );
				View albumLine = trackInfoView.findViewById( R.id.album_line );
				TextView albumText = (TextView)trackInfoView.findViewById( R.id.album_text );
				if ( trackInfoAlbum != null && trackInfoAlbum.length() > 0 )
				{
					if ( albumHeading != null )
						albumHeading.setVisibility( View.VISIBLE );
					if ( albumLine != null )
						albumLine.setVisibility( View.VISIBLE );
					if ( albumText != null )
					{
						albumText.setText( trackInfoAlbum );
						albumText.setVisibility( View.VISIBLE );
					}
				}
				else
				{
					if ( albumHeading != null )
						albumHeading.setVisibility( View.GONE );
					if ( albumLine != null )
						albumLine.setVisibility( View.GONE );
					if ( albumText != null )
						albumText.setVisibility( View.GONE );
				}

				View yearHeading = trackInfoView.findViewById( R.id.year_heading );
				View yearLine = trackInfoView.findViewById( R.id.year_line );
				TextView yearText = (TextView)trackInfoView.findViewById( R.id.year_text );
				if ( trackInfoYear != null && trackInfoYear.length() > 0 )
				{
					if ( yearHeading != null )
						yearHeading.setVisibility( View.VISIBLE );
					if ( yearLine != null )
						yearLine.setVisibility( View.VISIBLE );
					if ( yearText != null )
					{
						yearText.setText( trackInfoYear );
						yearText.setVisibility( View.VISIBLE );
					}
				}
				else
				{
					if ( yearHeading != null )
						yearHeading.setVisibility( View.GONE );
					if ( yearLine != null )
						yearLine.setVisibility( View.GONE );
					if ( yearText != null )
						yearText.setVisibility( View.GONE );
				}

				View shoutcastHeading = trackInfoView.findViewById( R.id.shoutcast_heading );
				View shoutcastLine = trackInfoView.findViewById( R.id.shoutcast_line );
				TextView shoutcastText = (TextView)trackInfoView.findViewById( R.id.shoutcast_text );
				if ( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 )
				{
					if ( shoutcastHeading != null )
						shoutcastHeading.setVisibility( View.VISIBLE );
					if ( shoutcastLine != null )
						shoutcastLine.setVisibility( View.VISIBLE );
					if ( shoutcastText != null )
					{
						shoutcastText.setText( trackInfoShoutcast );
						shoutcastText.setVisibility( View.VISIBLE );
					}
				}
				else
				{
					if ( shoutcastHeading != null )
						shoutcastHeading.setVisibility( View.GONE );
					if ( shoutcastLine != null )
						shoutcastLine.setVisibility( View.GONE );
					if ( shoutcastText != null )
						shoutcastText.setVisibility( View.GONE );
				}

				View descriptionHeading = trackInfoView.findViewById( R.id.description_heading );
				View descriptionLine = trackInfoView.findViewById( R.id.description_line );
				TextView descriptionText = (TextView)trackInfoView.findViewById( R.id.description_text );
				if ( trackInfoDescription != null && trackInfoDescription.length() > 0 )
				{
					if ( descriptionHeading != null )
						descriptionHeading.setVisibility( View.VISIBLE );
					if ( descriptionLine != null )
						descriptionLine.setVisibility( View.VISIBLE );
					if ( descriptionText != null )
					{
						descriptionText.setText( trackInfoDescription );
						descriptionText.setVisibility( View.VISIBLE );

						// restore the saved scroll position
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById( R.id.scrollview );
						if ( scrollView != null )
						{
							// Posted to the view's queue so the scroll is applied after the text
							// just set has been laid out.
							scrollView.post( new Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo( 0, trackInfoScrollY );
								}
							} );
						}
					}
				}
				else
				{
					if ( descriptionHeading != null )
						descriptionHeading.setVisibility( View.GONE );
					if ( descriptionLine != null )
						descriptionLine.setVisibility( View.GONE );
					if ( descriptionText != null )
						descriptionText.setVisibility( View.GONE );
				}
			}
		}
		else if ( id == 3 )
		{
			// Dialog 3 starts a fetch each time it is prepared, and the fetch callback later
			// replaces it with dialog 2.
			final AudioItem item = trackInfoItem;
			if ( item != null )
			{
				if ( item.type.isLive() )
				{
					// Live streams fetch info from their URL unless that URL last gave nothing, in
					// which case the item is shown with the empty result straight away.
					if ( isNewHtml( item.url ) )
					{
						trackInfoItem = item;
						TrackInfoTask.Listener receiver = new TrackInfoTask.Listener()
						{
							@Override
							public void onTrackInfo( DownloadResult result )
							{
								// A null or empty result records the URL in lastBadHtml, so the
								// next request for that stream skips the fetch.
								if ( result == null || result == DownloadResult.empty() )
									lastBadHtml = item.url;
								showTrackInfo( item, result );
							}
						};
						HtmlFetchTask task = new HtmlFetchTask( receiver );
						trackInfoTask = task;
						task.execute( new String[]{ item.url } );
					}
					else
					{
						showTrackInfo( item, DownloadResult.empty() );
					}
				}
				else
				{
					trackInfoItem = item;
					TrackInfoTask.Listener receiver = new TrackInfoTask.Listener()
					{
						@Override
						public void onTrackInfo( DownloadResult result )
						{
							showTrackInfo( item, result );
						}
					};

					if (item.isAsset())
					{
						AssetInfoTask task = new AssetInfoTask( receiver );
						trackInfoTask = task;

						try
						{
							String file = item.url;
							String dir = playlist.folder;
							// Asset files are opened under the playlist folder when there is one;
							// example: folder "audio" and url "a.mp3" give "audio/a.mp3".
							String filename = ( dir != null && ! "".equals( dir ) ) ? ( dir + "/" + file ) : file;
							task.execute( getAssets().openFd( filename ) );
						}
						catch ( IOException e )
						{
							// On an open failure the request is dropped, and the progress dialog
							// is removed, with the message that the track info could not be got,
							// by a post, since this runs while that dialog is being prepared.
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;

							if ( handler != null )
							{
								handler.post( new TrackInfoFailedRunnable( this ) );
							}
						}
					}
					else
					{
						// Items that are neither live nor assets get their info from a
						// StreamInfoTask on the URL.
						StreamInfoTask task = new StreamInfoTask( receiver );
						trackInfoTask = task;
						task.execute( new String[]{ item.url } );
					}
				}
			}
			else
			{
				// With no item the progress dialog is removed through a post, since this runs
				// while that dialog is being prepared.
				if ( handler != null )
				{
					handler.post( new Runnable()
					{
						@Override
						public void run()
						{
							removeDialog( 3 );
						}
					} );
				}
			}
		}
	}

	@Override
	protected Dialog onCreateDialog( int id )
	{
		Dialog dialog;
		switch ( id )
		{
			case 2:
				LayoutInflater factory = LayoutInflater.from(this);
				// The inflated view is kept in a field so onPrepareDialog can fill it and
				// onSaveInstanceState can read its scroll offset.
				trackInfoView = factory.inflate( R.layout.audio_track_info, null );
				dialog = new android.support.v7.app.AlertDialog.Builder( this )
					.setTitle( R.string.audio_context_menu_track_info )
					.setView( trackInfoView )
					.setPositiveButton( R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick( DialogInterface dialog, int whichOnClick )
						{
							// OK and cancel both clear showingTrackInfo, so a restart does not
							// reopen the dialog.
							showingTrackInfo = false;
						}
					} )
					.setOnCancelListener( new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel( DialogInterface dialog )
						{
							showingTrackInfo = false;
						}
					} )
					.create();
				break;
			case 3:
				ProgressDialog pd = new ProgressDialog( this );
				dialog = pd;
				pd.setMessage( getString( R.string.getting_track_info ) );
				pd.setIndeterminate( true );
				pd.setOnCancelListener( new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel( DialogInterface dialog )
					{
						// Cancelling the progress dialog stops the fetch and drops the pending
						// item, so no result arrives afterwards.
						if ( trackInfoTask != null )
						{
							trackInfoTask.cancel( true );
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog( 3 );
						}
					}
				} );
				break;
			default:
				dialog = super.onCreateDialog( id );
		}

		return dialog;
	}

	@Override
	public void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		switch ( requestCode )
		{
			// 50 is the request code used by requestWriteSettingsPermission.
			case 50:
				if ( canWriteSettings() )
				{
					// The retry goes back through the storage permission check, so both grants are
					// needed before the sound is set.
					if ( pendingRingtoneType != -1 && pendingTrackIndex != -1 )
						setRingtoneWithPermission( pendingRingtoneType, pendingTrackIndex );
				}
				else
				{
					pendingRingtoneType = -1;
					pendingTrackIndex = -1;
				}
				break;
			default:
				break;
		}
		super.onActivityResult( requestCode, resultCode, data );
	}

	@Override
	public void onRequestPermissionsResult( int requestCode, String permissions[], int[] grantResults )
	{
		switch ( requestCode )
		{
			case 1:
				{
					// Codes 1, 2 and 3 are the ringtone kinds passed as request codes; on a grant
					// setRingtone runs with the saved track index.
					if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
					{
						setRingtone( pendingTrackIndex, RingtoneManager.TYPE_RINGTONE );
					}
				}
				break;
			case 2:
				{
					if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
					{
						setRingtone( pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION );
					}
				}
				break;
			case 3:
				{
					if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
					{
						setRingtone( pendingTrackIndex, RingtoneManager.TYPE_ALARM );
					}
				}
				break;

			default:
				super.onRequestPermissionsResult( requestCode, permissions, grantResults );
		}

		// Pending values are cleared after every result, granted or not.
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void setContentView()
	{
		// The layout must contain the recycler, track title and current-time views that the rest
		// of the activity looks up by id.
		setContentView( R.layout.audio_main );
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray( R.array.activity_000_classes );
	}

}
