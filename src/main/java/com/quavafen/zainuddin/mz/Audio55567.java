/*
 * Runs an audio playlist screen that lists tracks in a RecyclerView and drives a separately
 * running AudioService through bound calls and start intents. The playlist comes from one of two
 * sources: it is built at once from resource arrays, or, when those arrays allow expansion,
 * Audio55567_PlaylistManager loads, expands and saves it. The manager's local broadcasts reach
 * PlaylistManagerReceiver, which installs the new playlist and also hands it to the service.
 * onStart binds the service and registers three local receivers; onStop saves the playlist,
 * unbinds and unregisters them. AudioServiceReceiver keeps the seek bar, title and play/pause
 * buttons in step, but only while the service is playing this playlist. Per-track context menu
 * actions cover sounds, sharing, caching and a track info dialog, and pendingRingtoneType and
 * pendingItemIndex carry a sound request across the settings and permission round trips.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own adapter listener for clicks, context menus, progress and ads, which is
 * why refreshList passes this three times to the PlaylistAdapter constructor.
 */
public class Audio55567 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener, PlaylistAdapter.ProgressListener, PlaylistAdapter.AdLoadListener
{
	/**
	 * Static, so every instance of this screen shares one checker; isParentReachable asks it about
	 * the "material" parent.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	private static boolean isFirstRun = true;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Inflated in onCreateDialog for dialog 2 and kept so onPrepareDialog can fill its fields and
	 * onSaveInstanceState can read its scroll position.
	 */
	private View trackInfoView;
	/**
	 * Set only when onToolbarSwatchReady receives a real action bar color, and then used as the
	 * music controls background.
	 */
	private int toolbarColor;
	/**
	 * Mirrors whatever setTrackTitle last showed, so the title survives a restart through the
	 * "StatusText" bundle key even when the title view is missing.
	 */
	private String statusText;
	private LocalBroadcastManager broadcastManager;
	private AudioService audioService;
	/**
	 * Cancelled and dropped in onStop, so a reconcile pass never outlives the visible screen.
	 */
	private CacheSyncTask cacheSyncTask;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Replaced in every onStart with PodcastPreferences' default play mode, so this initial STREAM
	 * value only holds before the first start.
	 */
	private PlayerType playMode = PlayerType.STREAM;
	private boolean cacheBound;
	/**
	 * Assigned only by cacheConnection; while it is null, the download, uncache and restart
	 * actions fall back to start intents for AudioCacheService or do nothing.
	 */
	private AudioCacheService cacheService;
	private CacheListener cacheListener;
	/**
	 * Together with pendingItemIndex, -1 means no sound request is waiting; both are set when a
	 * request starts and reset once it is carried out, refused or cancelled.
	 */
	private int pendingRingtoneType = -1;
	private int pendingItemIndex = -1;
	private Toast toast = null;
	/**
	 * Placeholder tint; setToolbarColors overwrites it whenever a color or toolbar theme is
	 * available, and the repeat and shuffle indicators read both colors.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;
	/**
	 * True from the moment bindService is called until onStop, so onStart does not issue a second
	 * bind while a connection is still on its way.
	 */
	private boolean bindPending = false;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;
	/**
	 * Toggled by each tick of titleBlinker; it holds the visibility the next tick will apply to
	 * the current time label.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity, so runnables posted to it run on the activity's thread; dialog
	 * changes from fetch callbacks go through it.
	 */
	private final Handler handler = new Handler();

	private int displayRotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, or -1; whichever of
	 * onServiceConnected and refreshList first has both a playlist and a service consumes it and
	 * resets it.
	 */
	private int autoPlayTrack = -1;

	private Playlist playlist;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * When set and no autoPlayTrack is pending, track 0 is played once the service and playlist
	 * are both available; onCreate always clears it.
	 */
	private boolean autoPlayPending;
	/**
	 * Set when the framework asks for a non-configuration instance, which happens on a
	 * configuration change such as rotation.
	 */
	private boolean retainingInstance;
	/**
	 * True when the track resource arrays say the playlist can be expanded; only then is the
	 * playlist loaded, reloaded in onRestart and saved in onStop through the playlist manager.
	 */
	private boolean playlistExpandable;
	private MenuItem refreshMenuItem;
	/**
	 * Records that a refresh animation was asked for before the refresh menu item existed, so
	 * onCreateOptionsMenu can start it once the item is there.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Keeps the refresh menu item; when false, onCreateOptionsMenu removes it from the menu.
	 */
	private boolean needRefreshAction;

	/**
	 * -1 until read from SessionCounter in onCreate.
	 */
	int sessionCount = -1;

	/**
	 * Track information item.
	 */
	boolean showingTrackInfo;
	/**
	 * Scroll offset of the track info dialog; onSaveInstanceState captures it only while the
	 * dialog is showing, and onPrepareDialog scrolls back to it.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info the progress dialog (id 3) should fetch; onPrepareDialog starts the fetch
	 * from it, and showTrackInfo, a cancel or a failed asset open clears it.
	 */
	AudioItem pendingTrackInfo;
	/**
	 * The fetch in flight, kept so the progress dialog's cancel handler and onDestroy can cancel
	 * it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * URL of the last live stream whose fetch returned no metadata; volatile because the fetch
	 * listener writes it, and the same URL is then not fetched again.
	 */
	volatile String lastBad7Html;

	/**
	 * Set to null in onStop and looked up again by updateNowPlaying, so the progress runnable and
	 * receiver skip seek bar work while stopped.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	/**
	 * Looked up lazily by onCreate and updatePlayPauseButtons; it stays cached because, unlike
	 * titleView, nothing resets it.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Audio service connection.
	 */
	private boolean serviceBound = false;
	/**
	 * Bound in onStart and, when needed, in playTrack; the connect callback syncs the playlist and
	 * runs any pending autoplay.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// Later checks allow for a null service from serviceRef, so audioService may still be
			// null after a connection.
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound = true;

			// Runs before the playlist sync, so the controls first reflect whatever playlist the
			// service already has.
			updateNowPlaying();

			// A paused service on this playlist shows the blinking time at once instead of waiting
			// for the next state broadcast.
			if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
			{
				startTitleBlink();
			}

			if (playlist != null && audioService != null)
			{
				// Adopts the service's own object when it holds the same playlist, so both sides
				// share one current index and one set of modes.
				Playlist p = audioService.getPlaylist();

				if (p != null && p.size() != 0)
				{
					if (playlist.isSamePlaylist(p))
					{
						playlist = p;
						audioService.playerType = 0;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(p);
						}
					}
				} else
				{
					// If the service has no tracks yet, it takes this screen's playlist; a
					// different non-empty service playlist is left as is.
					audioService.setPlaylist(playlist);
					audioService.playerType = 0;
					audioService.setAutoPlay(false);
				}

				if (autoPlayTrack >= 0)
				{
					// Precedence makes this isStopped() || (isPaused() &&
					// !isPlayingThisPlaylist()): a paused track from this same playlist is not
					// restarted.
					if (audioService.isStopped() || audioService.isPaused() && !isPlayingThisPlaylist())
					{
						playTrack(autoPlayTrack);
					}
					// The request is consumed even when nothing played, so a later reconnect does
					// not replay it.
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending)
				{
					playTrack(0);
					autoPlayPending = false;
				}
			}

			// The mode icons depend on the playlist or service, so they are refreshed only once
			// both may be known.
			updateModeIndicators();
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// Only the flag is cleared; onStart rebinds when it finds serviceBound false and no
			// bind pending.
			serviceBound = false;
		}
	};
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service)
		{
			// The cache service's selected file is set before the activity's own cache file is
			// merged into it.
			cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheBound = true;

			cacheService.selectFile("audio_cache.dat");
			cacheService.mergeCache("Audio55567_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName)
		{
			cacheBound = false;
			// The listener goes with the connection, so a new one must be attached after any
			// rebind.
			cacheListener = null;
		}
	};
	/**
	 * Blinks the current time while playback is paused.
	 */
	private BlinkHandler titleBlinker = new BlinkHandler(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				// The first tick hides the label because blinkVisible starts false; stopTitleBlink
				// forces it visible again.
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Updates the seek bar and current time once a second while playing.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			// Reposts itself only while the service is playing, so a pause or stop ends the chain,
			// and updateNowPlaying starts it again.
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();
					// A position of -1 means the service has none; the label then shows 0:00.
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else
					{
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying())
					{
						// One-second steps: a track at 65000 ms shows 1:05 here, provided
						// TimeFormatter formats milliseconds as minutes and seconds.
						seekBar.postDelayed(Audio55567.this.progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Get broadcast manager instance.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		// The title and music controls can be set up only after super.onCreate has run.
		setToolbarTitle(R.string.Audio55567_activity_title);

		/*
		Inflate music controls.
		 */
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);

		if (stub != null)
		{
			// With NO_ID as the inflated id, the inflated root keeps the id from the
			// music_controls layout, which onToolbarSwatchReady looks up.
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflatedLayout = stub.inflate();

			// A failed inflate hides the stub, so the screen shows no empty control area.
			if (inflatedLayout == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		// Attach to music controls.

		if (playButton == null)
		{
			// Reused if already set, so play and pause lookups happen once per instance.
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);

		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton)findViewById(R.id.next);

		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);

		if (shuffleButton != null)
		{
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);

		if (repeatButton != null)
		{
			repeatButton.setOnClickListener(this);
		}

		// Hook up the recycler view.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// Rows are fixed size, so adapter changes do not re-measure the list itself.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Read once per instance; the share actions use it through SessionCounter.getSessionLabel
		// as fallback text.
		if (sessionCount == -1)
		{
			sessionCount = SessionCounter.getSessionIndex(this);
		}

		// Becomes true if the track info dialog was open or a fetch was in progress, which changes
		// how old a cached playlist may be.
		boolean hadTrackInfo = false;
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			hadTrackInfo = showingTrackInfo;
			lastBad7Html = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfo = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			// A fetch that was interrupted counts as track info in progress even when the dialog
			// itself was not yet showing.
			if (pendingTrackInfo != null)
			{
				hadTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			// Defaults to 0 when the key is absent, which happens when the dialog was not showing
			// at save time.
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// The saved title is shown at once, before the service connects and updateNowPlaying
			// may replace it.
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			// These three flags come back so the refresh menu and its spinner match the state
			// before the restart.
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null)
		{
			// -1 means no autoplay; a track index here is played once the service connects or the
			// list is refreshed.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		// Cleared on every create so an earlier instance's request does not carry over.
		autoPlayPending = false;

		/*
		Set up the playlist, depending on whether it can be expanded or not.
		 */
		if (!Audio55567_PlaylistManager.isLoadingOrExpanding(this))
		{
			// Recomputed on each create because the manager is idle and a new load or build
			// follows.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio55567_track_types, R.array.Audio55567_track_files);

			if (playlistExpandable)
			{
				// An expandable playlist always gets the refresh action so the user can expand it
				// again.
				needRefreshAction = true;

				// 24 hours, unless track info is being restored.
				long maxAgeMillisecs = !showingTrackInfo && !hadTrackInfo ? 86400000L : 0L;

				// The manager reads the file in the background and answers with PLAYLIST_LOADED or
				// PLAYLIST_NOT_LOADED, which PlaylistManagerReceiver handles.
				loadPlaylistFile(maxAgeMillisecs);
			} else
			{
				// A non-expandable playlist is built here from four parallel resource arrays:
				// files, titles, descriptions and types.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.id = "Audio55567/playlist_12";

				Playlist.PlaylistExpander expander =
						builder.fromResources(
								this,
								R.array.Audio55567_track_files,
								R.array.Audio55567_track_titles,
								R.array.Audio55567_track_descriptions,
								R.array.Audio55567_track_types);

				// The saved shuffle and repeat preferences are applied before build, so the new
				// playlist starts in the user's modes.
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerName = getClass().getName();

				// Unlike the expandable path, the playlist exists at once, so refreshList can
				// attach the adapter straight away.
				playlist = expander.build();

				refreshList();
			}
		} else
		{
			// The manager is busy; flags restored from the bundle are kept, and playlist stays
			// null until the manager's broadcast supplies one.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio55567_track_types, R.array.Audio55567_track_files);
				needRefreshAction = playlistExpandable;
			}

			// Resumes the spinner for an expansion that started before this instance existed.
			if (Audio55567_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation();
			}
		}

		// Volume keys act on the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// onDelayedAdLoad repeats this call for ads that load later.
		AdLoader.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();

		if (display != null)
		{
			// Rotation is read at create time only.
			displayRotation = display.getRotation();
		}

		// -1 asks setToolbarColors to take colors from the toolbar theme until
		// onToolbarSwatchReady supplies real ones.
		setToolbarColors(-1);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share item is pinned to the toolbar with its icon; otherwise it is removed from the
		// menu entirely.
		if (showShareAction)
		{
			MenuItem item = menu.findItem(R.id.share);

			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else
		{
			menu.removeItem(R.id.share);
		}

		// refreshMenuItem is kept only here, so startRefreshAnimation and stopRefreshAnimation
		// reach the item that is actually shown.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);

			// Replays a spinner request made before the menu existed.
			if (startProgressWhenReady)
			{
				startRefreshAnimation();
			}
		} else
		{
			// Dropping the reference makes later animation calls just record
			// startProgressWhenReady.
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Prepare the Screen's standard options menu to be displayed.
	 *
	 * @param menu The options menu as last shown or first initialized by onCreateOptionsMenu().
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Since we have multiple submenus with radio items, make sure the "selected" one is checked:

		MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);

		if (shuffleModeMenuItem != null)
		{
			SubMenu shuffleSubMenu = shuffleModeMenuItem.getSubMenu();

			if (shuffleSubMenu != null)
			{
				// Only SEQUENTIAL maps to the off item; any other shuffle mode checks the on item.
				int id = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				MenuItem item = shuffleSubMenu.findItem(id);

				if (item != null)
				{
					item.setChecked(true);
				}
			}
		}

		MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);

		if (repeatModeMenuItem != null)
		{
			SubMenu repeatSubMenu = repeatModeMenuItem.getSubMenu();

			if (repeatSubMenu != null)
			{
				int id;
				Playlist.RepeatMode mode = getRepeatMode();
				// Unknown modes fall through to default and check the off item, as OFF does.
				switch (mode)
				{
					case OFF:
					default:
					{
						id = R.id.repeat_mode_off;
						break;
					}
					case ONE_TRACK:
					{
						id = R.id.repeat_mode_single;
						break;
					}
					case ALL_TRACKS:
					{
						id = R.id.repeat_mode_all;
						break;
					}
				}

				MenuItem item = repeatSubMenu.findItem(id);

				if (item != null)
				{
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onToolbarSwatchReady(int actionBarColor, int statusBarColor)
	{
		// -1 means no action bar color was found; the music controls then keep their background
		// while the status bar color still goes to setToolbarColors.
		if (actionBarColor != -1)
		{
			toolbarColor = actionBarColor;

			/*
			Set the new linear layout container backgroundColor.
			 */
			LinearLayout musicControlsContainer = (LinearLayout)findViewById(R.id.music_controls);

			if (musicControlsContainer != null)
			{
				musicControlsContainer.setBackgroundColor(toolbarColor);
			}
		}

		// If statusBarColor is -1, setToolbarColors falls back to the toolbar theme color.
		setToolbarColors(statusBarColor);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return (getString(R.string.Audio55567_activity_title));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return ("Audio");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String[] getParentClassNamesArray()
	{
		return (getResources().getStringArray(R.array.activity_000_classes));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected boolean isParentReachable()
	{
		// "material" is passed as the style to the shared static checker.
		return (parentChecker.isReachable(this, "material"));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected boolean isToolbarEnabled()
	{
		return (true);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected boolean isDetailActivity()
	{
		return (false);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return (false);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * An empty override keeps the superclass's leave-hint handling from running.
	 */
	@Override
	protected void onUserLeaveHint()
	{
		/*
		Intentionally empty.
		 */
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Records that the activity is being recreated by a configuration change before the
		// superclass builds the retained object.
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Saves the track info and UI state.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);

		// A pending fetch is saved as a Parcelable so onCreate can restore it, and dialog 3 can
		// restart the fetch.
		if (pendingTrackInfo != null)
		{
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfo);
		}

		savedInstanceState.putString("LastBad7Html", lastBad7Html);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it shows; otherwise the key is
		// left out and onCreate restores 0.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * Called when a dialog is about to be shown.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		// Dialog 2 is the track info alert; it is filled from the trackInfo fields every time it
		// is shown, so a restored instance shows the same data.
		if (id == 2)
		{
			// Both checks are needed: trackInfoView exists only after onCreateDialog(2), and the
			// fields matter only while showingTrackInfo is set.
			if (showingTrackInfo && trackInfoView != null)
			{
				// Title:
				{
					TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (titleTextView != null)
					{
						String titleText = trackInfoTitle;
						// A missing or empty title shows the track_has_no_title string, so the
						// title row is never blank.
						if (titleText == null || titleText.length() == 0)
						{
							titleText = getString(R.string.track_has_no_title);
						}
						titleTextView.setText(titleText);
					}
				}

				// Artist:
				{
					View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
					View artistLineView = trackInfoView.findViewById(R.id.artist_line);
					TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					String artistText = trackInfoArtist;

					// The artist, album, year, shoutcast and description sections follow one rule:
					// an empty value hides heading, rule line and text together, and a value shows
					// all three.
					if (artistText == null || artistText.length() == 0)
					{
						if (artistHeadingView != null)
						{
							artistHeadingView.setVisibility(View.GONE);
						}
						if (artistLineView != null)
						{
							artistLineView.setVisibility(View.GONE);
						}
						if (artistTextView != null)
						{
							artistTextView.setVisibility(View.GONE);
						}
					} else
					{
						if (artistHeadingView != null)
						{
							artistHeadingView.setVisibility(View.VISIBLE);
						}
						if (artistLineView != null)
						{
							artistLineView.setVisibility(View.VISIBLE);
						}
						if (artistTextView != null)
						{
							artistTextView.setText(artistText);
							artistTextView.setVisibility(View.VISIBLE);
						}
					}
				}

				// Album:
				{
					View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
					View albumLineView = trackInfoView.findViewById(R.id.album_line);
					TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
					String albumText = trackInfoAlbum;

					if (albumText == null || albumText.length() == 0)
					{
						if (albumHeadingView != null)
						{
							albumHeadingView.setVisibility(View.GONE);
						}
						if (albumLineView != null)
						{
							albumLineView.setVisibility(View.GONE);
						}
						if (albumTextView != null)
						{
							albumTextView.setVisibility(View.GONE);
						}
					} else
					{
						if (albumHeadingView != null)
						{
							albumHeadingView.setVisibility(View.VISIBLE);
						}
						if (albumLineView != null)
						{
							albumLineView.setVisibility(View.VISIBLE);
						}
						if (albumTextView != null)
						{
							albumTextView.setText(albumText);
							albumTextView.setVisibility(View.VISIBLE);
						}
					}
				}

				// Year:

				{
					View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
					View yearLineView = trackInfoView.findViewById(R.id.year_line);
					TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
					String yearText = trackInfoYear;

					if (yearText == null || yearText.length() == 0)
					{
						if (yearHeadingView != null)
						{
							yearHeadingView.setVisibility(View.GONE);
						}
						if (yearLineView != null)
						{
							yearLineView.setVisibility(View.GONE);
						}
						if (yearTextView != null)
						{
							yearTextView.setVisibility(View.GONE);
						}
					} else
					{
						if (yearHeadingView != null)
						{
							yearHeadingView.setVisibility(View.VISIBLE);
						}
						if (yearLineView != null)
						{
							yearLineView.setVisibility(View.VISIBLE);
						}
						if (yearTextView != null)
						{
							yearTextView.setText(yearText);
							yearTextView.setVisibility(View.VISIBLE);
						}
					}
				}

				// Shoutcast:
				{
					View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					String shoutcastText = trackInfoShoutcast;

					if (shoutcastText == null || shoutcastText.length() == 0)
					{
						if (shoutcastHeadingView != null)
						{
							shoutcastHeadingView.setVisibility(View.GONE);
						}
						if (shoutcastLineView != null)
						{
							shoutcastLineView.setVisibility(View.GONE);
						}
						if (shoutcastTextView != null)
						{
							shoutcastTextView.setVisibility(View.GONE);
						}
					} else
					{
						if (shoutcastHeadingView != null)
						{
							shoutcastHeadingView.setVisibility(View.VISIBLE);
						}
						if (shoutcastLineView != null)
						{
							shoutcastLineView.setVisibility(View.VISIBLE);
						}
						if (shoutcastTextView != null)
						{
							shoutcastTextView.setText(shoutcastText);
							shoutcastTextView.setVisibility(View.VISIBLE);
						}
					}
				}

				// Description:
				{
					View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
					String descriptionText = trackInfoDescription;

					if (descriptionText == null || descriptionText.length() == 0)
					{
						if (descriptionHeadingView != null)
						{
							descriptionHeadingView.setVisibility(View.GONE);
						}
						if (descriptionLineView != null)
						{
							descriptionLineView.setVisibility(View.GONE);
						}
						if (descriptionTextView != null)
						{
							descriptionTextView.setVisibility(View.GONE);
						}
					} else
					{
						if (descriptionHeadingView != null)
						{
							descriptionHeadingView.setVisibility(View.VISIBLE);
						}
						if (descriptionLineView != null)
						{
							descriptionLineView.setVisibility(View.VISIBLE);
						}
						if (descriptionTextView != null)
						{
							descriptionTextView.setText(descriptionText);
							descriptionTextView.setVisibility(View.VISIBLE);

							// Scroll view to correct position.

							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								// Scrolling is posted so it runs after the dialog lays out its new
								// text; scrolling at once could be clamped to the old content
								// height.
								scrollView.post(new Runnable()
								{
									@Override
									public void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
				}
			}
		} else if (id == 3)
		{
			// Dialog 3 is the progress dialog, and preparing it starts the fetch for
			// pendingTrackInfo chosen from the context menu or restored from the bundle.
			final AudioItem item = pendingTrackInfo;

			if (item != null)
			{
				// Live streams are fetched as HTML unless their URL last gave no metadata, in
				// which case an empty result is shown at once.
				if (item.type.isLive())
				{
					// Only fetch if the URL differs from the last one that produced no metadata.

					if (differsFromLastBad(item.url))
					{
						// Mark it.
						pendingTrackInfo = item;

						// Create the fetcher and instruct it to start.
						TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
						{
							@Override
							public void onTrackInfo(DownloadResult result)
							{
								// Remember a stream that produced no metadata.
								if ((result == null) || (result == DownloadResult.empty()))
								{
									// A null or empty result marks this URL, so asking again for
									// the same stream skips the network.
									lastBad7Html = item.url;
								}

								showTrackInfo(item, result);
							}
						};

						HtmlFetchTask fetcher = new HtmlFetchTask(listener);
						trackInfoTask = fetcher;
						fetcher.execute(new String[]{item.url});
					} else
					{
						// We were asked for the same information as last time,
						// so it's most likely still not going to be available anywhere.

						showTrackInfo(item, DownloadResult.empty());
					}
				} else
				{
					// Mark it.
					pendingTrackInfo = item;

					// Create the fetcher and instruct it to start.
					TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
					{
						@Override
						public void onTrackInfo(DownloadResult result)
						{
							showTrackInfo(item, result);
						}
					};

					// Bundled assets are read through a file descriptor; anything else goes to
					// StreamInfoTask with the URL.
					if (item.isAsset())
					{
						AssetInfoTask fetcher = new AssetInfoTask(listener);
						trackInfoTask = fetcher;

						try
						{
							String url = item.url;
							String folder = playlist != null ? playlist.folder : null;
							// The asset path joins folder and URL: folder "audio" and url "a.mp3"
							// give "audio/a.mp3", and a null or empty folder uses "a.mp3" alone.
							String path = folder == null || "".equals(folder) ? url : folder + "/" + url;

							AssetFileDescriptor descriptor = getAssets().openFd(path);

							fetcher.execute(new AssetFileDescriptor[]{descriptor});
						}
						catch (IOException e)
						{
							e.printStackTrace();

							// Clearing both fields keeps the cancel handler and
							// onSaveInstanceState from treating the failed fetch as still running.
							trackInfoTask = null;
							pendingTrackInfo = null;

							// On a failed open, the fetch state is cleared. Removal of the
							// progress dialog, with the message that the track info could not be
							// got, is posted so it runs after the current prepare call returns.
							if (handler != null)
							{
								handler.post(new Audio55567$19(Audio55567.this));
							}
						}
					} else
					{
						// Every fetch listener ends in showTrackInfo, which clears the fetch state
						// and swaps the progress dialog for dialog 2.
						StreamInfoTask fetcher = new StreamInfoTask(listener);

						trackInfoTask = fetcher;
						fetcher.execute(new String[]{item.url});
					}
				}
			}

			else
			{
				// With nothing to fetch, the progress dialog is removed after this prepare call
				// returns rather than during it.
				if (handler != null)
				{
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							removeDialog(3);
						}
					});
				}
			}
		}
	}

	/**
	 * Create the requested dialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog result = null;

		switch (id)
		{
			case 3:
			{
				// Indeterminate, since none of the fetch tasks reports progress; the message stays
				// until showTrackInfo or a cancel removes the dialog.
				ProgressDialog dialog = new ProgressDialog(this);

				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling with no task set leaves the dialog to its own dismissal; with
						// a task, the fetch is stopped and the managed dialog removed so it is
						// rebuilt next time.
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfo = null;
							removeDialog(3);
						}
					}
				});

				result = dialog;

				break;
			}
			case 2:
			{
				// The view is kept in a field because onPrepareDialog, not this method, fills in
				// its texts.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				Dialog dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.audio_context_menu_track_info)
						.setView(trackInfoView)
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								// Clearing the flag on OK or cancel stops a later save and restore
								// from treating the dialog as open.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						})
						.create();

				result = dialog;

				break;
			}
			default:
			{
				result = super.onCreateDialog(id);
				break;
			}
		}

		return (result);
	}

	/**
	 * Called when an item in the context menu, which was brought up for a playlist item, is selected.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean result = true;

		// For playlist rows, the item id holds the list position and the group id holds the action
		// code; see onCreateTrackMenu. An item id of -1 means the item did not come from
		// the list.
		int position = item.getItemId();

		if (position == -1)
		{
			// Not from the list, so pass this along.

			result = super.onContextItemSelected(item);
		} else
		{
			// The group id is the action code set by onCreateTrackMenu; codes 11 to 19 come from
			// menus built outside this class.
			int group = item.getGroupId();

			switch (group)
			{
				case 1:
				{
					if (ringtoneEnabled)
					{
						// Setting a sound needs the system write-settings grant first; without it,
						// requestWriteSettings asks and onActivityResult resumes with the same
						// type and position.
						if (canWriteSettings())
						{
							requestSoundPermission(1, position);
						}
						else
						{
							requestWriteSettings(1, position);
						}
					}

					break;
				}
				case 2:
				{
					if (notificationEnabled)
					{
						if (canWriteSettings())
						{
							requestSoundPermission(2, position);
						}
						else
						{
							requestWriteSettings(2, position);
						}
					}

					break;
				}
				case 3:
				{
					if (alarmEnabled)
					{
						if (canWriteSettings())
						{
							requestSoundPermission(3, position);
						}
						else
						{
							requestWriteSettings(3, position);
						}
					}

					break;
				}
				case 4:
				{
					if (shareEnabled)
					{
						Intent shareIntent = null;
						AudioItem audioItem = null;

						if (playlist != null)
						{
							// Sharing a row uses getNowPlayingText on that item, not on what the
							// service is playing.
							audioItem = playlist.getItem(position);

							if (audioItem != null)
							{
								String shareText = getNowPlayingText(audioItem);

								// An item with neither title nor URL falls back to the session
								// label, so the shared text is never empty.
								if (shareText.length() == 0)
								{
									shareText = getString(R.string.listening_to, SessionCounter.getSessionLabel(this, sessionCount));
								}

								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
							} else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (shareIntent != null)
						{
							startActivity(shareIntent);
						}
					}

					break;
				}
				case 6:
				{
					// Setting pendingTrackInfo before showDialog(3) matters: onPrepareDialog reads
					// it to start the fetch.
					if (playlist != null)
					{
						AudioItem track = playlist.getItem(position);

						if (track != null)
						{
							pendingTrackInfo = track;
							showDialog(3);
						}
					}

					break;
				}
				case 11:
				{
					// Download, then play.
					if (playlist != null)
					{
						AudioItem track = playlist.getItem(position);
						// Live streams and items that cannot be downloaded are skipped silently.
						if (track != null && track.isDownloadable() && !track.type.isLive())
						{
							// Separate request codes keep each PendingIntent distinct; with flags
							// 0, a matching existing PendingIntent would be returned with its old
							// extras.
							int request = RequestCodes.next();

							Playlist p = playlist;
							String title = track.title;

							// This PLAY intent runs only when the download ends, and it names the
							// track index, player type, playlist id, manager prefix and optional
							// title.
							Intent audioServiceIntent = new Intent("com.quavafen.zainuddin.mz.audio.action.PLAY", null, this, AudioService.class);
							audioServiceIntent.putExtra("com.quavafen.zainuddin.mz.extra.TRACK_INDEX", position);
							audioServiceIntent.putExtra("com.quavafen.zainuddin.mz.extra.PLAYER_TYPE", 0);

							if (p != null)
							{
								audioServiceIntent.putExtra("com.quavafen.zainuddin.mz.extra.PLAYLIST_ID", p.id);
							}

							audioServiceIntent.putExtra("com.quavafen.zainuddin.mz.extra.PLAYLIST_MANAGER_PREFIX", Audio55567_PlaylistManager.getActionPrefix());

							if (title != null && !title.isEmpty())
							{
								audioServiceIntent.putExtra("com.quavafen.zainuddin.mz.extra.TITLE", title);
							}

							// Lets the service reload the playlist when it's time to play.
							Intent intent = Audio55567_PlaylistManager.createLoadIntent(this, "Audio55567_playlist.json");
							// The nested load PendingIntent lets the service reread the saved
							// playlist file if it has no playlist when the download finishes.
							audioServiceIntent.putExtra("com.quavafen.zainuddin.mz.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), intent, 0));

							PendingIntent pendingIntent = PendingIntent.getService(this, request, audioServiceIntent, 0);

							if (pendingIntent != null)
							{
								// A bound cache service gets a direct call; otherwise the same
								// request is sent as a DOWNLOAD start intent with AUTOPLAY true
								// and the PLAY PendingIntent.
								if (cacheService != null)
								{
									cacheService.downloadAudio(track.url, false, true, pendingIntent);
								} else
								{
									Intent serviceIntent = new Intent("com.quavafen.zainuddin.mz.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									serviceIntent.putExtra("com.quavafen.zainuddin.mz.extra.FROM_URI", track.url);
									serviceIntent.putExtra("com.quavafen.zainuddin.mz.extra.AUTOPLAY", true);
									serviceIntent.putExtra("com.quavafen.zainuddin.mz.extra.AUTOPLAY_INTENT", pendingIntent);

									startService(serviceIntent);
								}

								getEventName();
								getActivityTitleForAnalytics();
							} else
							{
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}

					break;
				}
				case 12:
				{
					// Download.
					if (playlist != null)
					{
						AudioItem track = playlist.getItem(position);
						if (track != null && track.isDownloadable() && !track.type.isLive())
						{
							// Download without play: the direct call passes false, and the intent
							// path sets AUTOPLAY false with no PendingIntent.
							if (cacheService != null)
							{
								cacheService.downloadAutoplay(track.url, false);
							} else
							{
								Intent serviceIntent = new Intent("com.quavafen.zainuddin.mz.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								serviceIntent.putExtra("com.quavafen.zainuddin.mz.extra.FROM_URI", track.url);
								serviceIntent.putExtra("com.quavafen.zainuddin.mz.extra.AUTOPLAY", false);

								startService(serviceIntent);
							}
						}
					}

					break;
				}
				case 13:
				{
					// Cancel Download
					if (playlist != null)
					{
						// Cancelling has no start-intent fallback, so it does nothing while the
						// cache service is unbound.
						if (cacheService != null)
						{
							AudioItem track = playlist.getItem(position);
							if (track != null)
							{
								cacheService.cancelDownload(track.url);
							}
						}
					}

					break;
				}
				// Codes 15 and 14 both play the row, through the same path as tapping it.
				case 15:
				case 14:
				{
					// Play

					playTrack(position);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				}
				case 16:
				{
					// Pause and stop act only when the service holds this playlist and the row is
					// its current track.
					if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
					{
						// Autoplay is turned off so the service does not move on to another track
						// by itself.
						audioService.playerType = 0;
						audioService.setAutoPlay(false);

						Intent audioServiceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

						startService(audioServiceIntent);
					}

					break;
				}
				case 17:
				{
					if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
					{
						audioService.playerType = 0;
						audioService.setAutoPlay(false);

						Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

						startService(serviceIntent);
					}

					break;
				}
				case 18:
				{
					// Restarting a track needs both the service and a playlist; otherwise the
					// action is ignored.
					if (audioService == null || playlist == null)
					{
						break;
					}

					boolean updateUI = false;

					// The current track is sought to 0; any row's stored progress is reset to 0
					// when the cache service is bound, and the list is redrawn.
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
					{
						audioService.playerType = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);

						if (cacheService != null)
						{
							cacheService.setProgress2(playlist.getUrl(position), 0);
						}

						updateUI = true;
					} else
					{
						if (cacheService != null)
						{
							cacheService.setProgress2(playlist.getUrl(position), 0);
							updateUI = true;
						}
					}

					if (updateUI)
					{
						RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}

					break;
				}
				case 19:
				{
					// Uncache
					if (playlist != null)
					{
						AudioItem track = playlist.getItem(position);

						if (track != null)
						{
							// Without a bound cache service, deletion goes through a DELETE start
							// intent carrying the track URL.
							if (cacheService == null)
							{
								Intent serviceIntent = new Intent("com.quavafen.zainuddin.mz.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								serviceIntent.putExtra("com.quavafen.zainuddin.mz.extra.FROM_URI", track.url);

								startService(serviceIntent);
							} else
							{
								cacheService.deleteCache(track.url);
							}
						}
					}

					break;
				}
				default:
				{
					result = super.onContextItemSelected(item);
					break;
				}
			}
		}

		return (result);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Request 50 is the system write-settings screen opened by requestWriteSettings; the
		// result code is not used, only whether the grant is now held.
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				// With the grant held, the saved request moves on to the storage permission step.
				if (pendingRingtoneType != -1 && pendingItemIndex != -1)
				{
					requestSoundPermission(pendingRingtoneType, pendingItemIndex);
				}
			} else
			{
				// Still no grant: the request is dropped, since requestSoundPermission would only
				// run into the same limit.
				pendingRingtoneType = -1;
				pendingItemIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Cancels any pending track info task before the activity is destroyed.
	 */
	@Override
	public void onDestroy()
	{
		// Cancelling stops a late callback from calling showTrackInfo on a destroyed activity.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfo = null;

		// Clears the service reference, while unbinding itself is left to onStop.
		audioService = null;

		super.onDestroy();
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// Reread on every start so a preference changed elsewhere takes effect.
		playMode = PodcastPreferences.getDefaultPlayMode(this);

		/*
		Bind / create the service if we need to.
		 */

		if (!serviceBound && !bindPending)
		{
			// bindPending stops a second bind while one is outstanding. onStop clears it when it
			// releases the binding, whether established or still pending.
			bindPending = true;
			// BIND_AUTO_CREATE creates the service if needed; the START action and player type 0
			// go along in the bind intent.
			Intent intent = new Intent("com.quavafen.zainuddin.mz.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.quavafen.zainuddin.mz.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		/*
		Create & register the receivers if we haven't already.
		 */

		if (this.audioServiceReceiver == null)
		{
			// Each receiver is registered with LocalBroadcastManager only if not yet present, so
			// repeated starts do not double-register; onStop removes and nulls all three.
			IntentFilter audioListFilter = new IntentFilter("com.quavafen.zainuddin.mz.broadcast.STATE_CHANGED");
			audioListFilter.addAction("com.quavafen.zainuddin.mz.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioListFilter.addAction("com.quavafen.zainuddin.mz.broadcast.POSITION_CHANGED");
			audioListFilter.addAction("com.quavafen.zainuddin.mz.broadcast.TRACK_CHANGED");
			audioListFilter.addAction("com.quavafen.zainuddin.mz.broadcast.ERROR");
			audioListFilter.addCategory(Intent.CATEGORY_DEFAULT);

			this.audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null)
			{
				broadcastManager.registerReceiver(this.audioServiceReceiver, audioListFilter);
			}
		}

		if (this.ringtoneReceiver == null)
		{
			IntentFilter setRingtoneFilter = new IntentFilter("com.quavafen.zainuddin.mz.SetRingtoneService.RINGTONE_SET");
			setRingtoneFilter.addAction("com.quavafen.zainuddin.mz.SetRingtoneService.ERROR");
			setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

			this.ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(this.ringtoneReceiver, setRingtoneFilter);
			}
		}

		// The playlist receiver must be registered before any load or expand broadcast arrives, or
		// the new playlist would not reach this screen.
		if (playlistReceiver == null)
		{
			IntentFilter playlistFilter = new IntentFilter("com.quavafen.zainuddin.mz.Audio55567.PlaylistManager.broadcast.PLAYLIST_LOADED");

			playlistFilter.addAction("com.quavafen.zainuddin.mz.Audio55567.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.quavafen.zainuddin.mz.Audio55567.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.quavafen.zainuddin.mz.Audio55567.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.quavafen.zainuddin.mz.Audio55567.PlaylistManager.broadcast.ERROR");

			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();

			if (playlistReceiver != null)
			{
				broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
			}
		}

		// Refreshes the controls even before the service connects; they show the no-track state
		// until it does.
		updateNowPlaying();
	}

	@Override
	public void onStop()
	{
		super.onStop();

		/*
		Save an expandable playlist unless the manager is already saving or expanding it.
		 */

		if (playlistExpandable && !Audio55567_PlaylistManager.isSavingOrExpanding(this))
		{
			// Skipped while the manager is busy saving or expanding, so two writes to the file do
			// not overlap.
			savePlaylistFile();
		}

		// A cache reconcile pass is cancelled when the screen stops.
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinding also when only a bind is pending cancels the outstanding connection, so its
		// callback cannot arrive after the screen stops.
		if (serviceBound || bindPending)
		{
			unbindService(serviceConnection);
			serviceBound = false;

			bindPending = false;
		}

		// All three receivers are dropped, so no broadcast updates views while the screen is
		// stopped.
		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// The blink stops before the views go, and seekBar is nulled so progressUpdater stops at
		// its next tick.
		stopTitleBlink();
		titleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	/**
	 * Button on-click handler for all buttons.
	 */
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int id = view.getId();

			if (id == R.id.play)
			{
				// Play gives the service this playlist first, so the PLAY intent's index refers to
				// this screen's tracks.
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 0;

					Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Without a playlist, index 0 is sent.
					int currentIndex = 0;
					if (playlist != null)
					{
						currentIndex = playlist.getCurrentIndex();
					}
					serviceIntent.putExtra("com.quavafen.zainuddin.mz.extra.TRACK_INDEX", currentIndex);
					serviceIntent.putExtra("com.quavafen.zainuddin.mz.extra.PLAYER_TYPE", 0);

					startService(serviceIntent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					// Pause and stop send the service's own actions without checking which
					// playlist it is playing.
					Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
			} else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
			} else if (id == R.id.prev)
			{
				// Previous and next go to the service only while it plays this playlist; otherwise
				// they just move the local selection and redraw the list.
				if (isPlayingThisPlaylist())
				{
					Intent serviceIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				} else if (playlist != null)
				{
					// isPlayingThisPlaylist is false here, so only the local current index moves
					// and the service is not touched.
					playlist.previous();
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();

					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				} else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next)
			{
				if (isPlayingThisPlaylist())
				{
					Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				} else if (playlist != null)
				{
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();

					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				} else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle)
			{
				// Toggles between SEQUENTIAL and SHUFFLE; any other mode counts as shuffled and
				// switches to SEQUENTIAL.
				Playlist.ShuffleMode mode = getShuffleMode();

				if (mode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat)
			{
				Playlist.RepeatMode mode = getRepeatMode();

				// Each tap moves the repeat mode one step: OFF to ONE_TRACK to ALL_TRACKS and back
				// to OFF, with a toast naming the new mode.
				switch (mode)
				{
					case OFF:
					{
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					}
					case ONE_TRACK:
					{
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					}
					case ALL_TRACKS:
					{
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					}
					default:
					{
						break;
					}
				}
			}
		}
	}

	/**
	 * Handle the options menu item selections.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = false;
		int id = item.getItemId();

		switch (id)
		{
			case R.id.share:
			{
				// Order of sources: the service's track, then this playlist's current item, then
				// the session label.
				String shareText = "";
				AudioItem playingItem = null;

				if (audioService != null && audioService.hasTrack())
				{
					// The now-playing text is used only if it is not the "no track" placeholder.
					String title = audioService.getNowPlayingText();

					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
					{
						/*
						Valid title, so include that.
						 */
						shareText = getString(R.string.listening_to, title);
					}

					/*
					Append the URL of the playing item, if it has one.
					 */

					playingItem = audioService.getCurrentItem();

					// The URL goes after the wrapped text: title "Song" and url "u" give the
					// listening_to string for "Song", a space, then "u".
					if (playingItem != null && playingItem.hasUrl())
					{
						if (shareText.length() > 0)
						{
							shareText += " ";
						}

						shareText += playingItem.url;
					}
				} else if (playlist != null)
				{
					// An index of -1 means no current item, so the session label is used.
					int index = playlist.getCurrentIndex();

					if (index != -1)
					{
						AudioItem item1 = playlist.getCurrentItem();
						shareText = getNowPlayingText(item1);
					}
				}

				if (shareText.length() == 0)
				{
					shareText = getString(R.string.listening_to, SessionCounter.getSessionLabel(this, sessionCount));
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);

				result = true;
				startActivity(shareIntent);

				break;
			}
			// The shuffle cases leave result false, so super.onOptionsItemSelected also sees them.
			case R.id.shuffle_mode_off:
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}
			case R.id.shuffle_mode_on:
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}
			// Repeat choices apply only with a playlist present; without one, result stays false
			// and the superclass handles the item.
			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
				}
				break;
			}
			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
				}
				break;
			}
			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
				}
				break;
			}
			// Always answers with the no_current_track toast and never scrolls the list.
			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
				break;
			}
			case R.id.stop:
			{
				if (audioService != null)
				{
					Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}

				result = true;

				break;
			}
			case R.id.refresh:
			{
				// Save current in case we need it for positioning.

				saveListPosition();

				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();

				result = true;
				break;
			}
		}

		// Any item not claimed above goes to the superclass.
		if (!result)
		{
			result = super.onOptionsItemSelected(item);
		}

		return (result);
	}

	private SharedPreferences getPlayerPreferences()
	{
		// A single private preferences file holds the shuffle and repeat choices for the player.
		return (this.getSharedPreferences("com.quavafen.zainuddin.mz.AudioActivity", Context.MODE_PRIVATE));
	}

	private Playlist.RepeatMode getSavedRepeatMode()
	{
		Playlist.RepeatMode result = null;
		String modeName = null;
		SharedPreferences preferences = getPlayerPreferences();

		if (preferences != null)
		{
			// A stored name that is not a RepeatMode constant makes valueOf throw
			// IllegalArgumentException.
			modeName = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			result = Playlist.RepeatMode.valueOf(modeName);
		}

		return (result);
	}

	private Playlist.ShuffleMode getSavedShuffleMode()
	{
		Playlist.ShuffleMode result = null;
		String modeName = null;
		SharedPreferences preferences = getPlayerPreferences();

		if (preferences != null)
		{
			// Unset, this defaults to SEQUENTIAL; the stored text must name a ShuffleMode
			// constant.
			modeName = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			result = Playlist.ShuffleMode.valueOf(modeName);
		}

		return (result);
	}

	private Playlist.RepeatMode getRepeatMode()
	{
		// The saved preference has a default, so the playlist, service and OFF fallbacks apply
		// only when no SharedPreferences object is returned.
		Playlist.RepeatMode result = getSavedRepeatMode();

		if (result == null)
		{
			if (playlist != null)
			{
				result = playlist.repeatMode;
			} else if (audioService != null)
			{
				result = audioService.getRepeatMode();
			} else
			{
				result = Playlist.RepeatMode.OFF;
			}
		}

		return (result);
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode result = getSavedShuffleMode();

		if (result == null)
		{
			if (playlist != null)
			{
				result = playlist.shuffleMode;
			} else if (audioService != null)
			{
				result = audioService.getShuffleMode();
			} else
			{
				result = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return (result);
	}

	/*
	-----------------------------------------------------------
	   The list position, player state and current track are
	   saved so the list can be scrolled back into position.
	-----------------------------------------------------------
	*/

	private void restoreListPosition()
	{
		// Pick up the saved index into the list.

		int listIndex = 0;

		// The position lives in this activity's own preferences, not the shared player file.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			listIndex = prefs.getInt("listIndex", 0);

			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private void saveListPosition()
	{
		if (layoutManager != null)
		{
			// Stores the first fully visible row, or 0 when none is fully visible.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION)
			{
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", listIndex);
					if (playlist != null)
					{
						// Playback state and current track are stored with the list position.
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void refreshList()
	{
		if (recyclerView == null)
		{
			return;
		}

		// The adapter is created once; later refreshes only hand it the new playlist, so its
		// listeners and row layout stay.
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio55567));
		} else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		// Runs after the adapter is set, so the saved row index points into the new list.
		restoreListPosition();

		// The autoplay rules match onServiceConnected; whichever sees playlist and service
		// together first consumes the request.
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// Precedence makes this isStopped() || (isPaused() && !samePlaylist), so a paused
				// track from this playlist is left alone.
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else
			{
				// Returning here keeps autoPlayPending unchanged when nothing is pending.
				if (!autoPlayPending)
				{
					return;
				}

				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
				{
					playTrack(0);
				}
			}

			// Reached only with both playlist and service present, so without them a pending
			// request waits for the next refresh or connection.
			autoPlayPending = false;
		}
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String statusMessage)
	{
		// If we have a service, change/set the mode.

		if (audioService != null)
		{
			// Service, local playlist, icon and preference are all updated, so the next
			// getRepeatMode call reads the new mode.
			audioService.setRepeatMode(mode);
		}

		// Show/remember the new state.

		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);

		// Store in persistent state.

		SharedPreferences prefs = getPlayerPreferences();

		// commit writes the preference synchronously before the toast is shown.
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (statusMessage != null && statusMessage.length() > 0)
		{
			showToast(statusMessage);
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode mode)
	{
		ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);

		if (repeat != null)
		{
			int color;

			// ONE_TRACK and ALL_TRACKS are tinted primaryColor and OFF secondaryColor.
			switch (mode)
			{
				case ONE_TRACK:
				{
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = primaryColor;
					break;
				}
				case ALL_TRACKS:
				{
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					// The setColorFilter after the switch replaces this filter, so ALL_TRACKS ends
					// up tinted primaryColor.
					repeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = primaryColor;
					break;
				}
				case OFF:
				default:
				{
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = secondaryColor;
					break;
				}
			}

			repeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void setShuffleMode(Playlist.ShuffleMode mode, String message)
	{
		// First, the local playlist.

		if (playlist != null)
		{
			// The local playlist is reordered only when shuffle is switched on; switching it off
			// keeps the current order.
			playlist.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		// Next, the service's playlist.

		Playlist p = null;

		if (audioService != null)
		{
			p = audioService.getPlaylist();
		}

		if (p != null)
		{
			p.shuffleMode = mode;

			// The service's playlist is reshuffled only if it holds different tracks, so a
			// playlist shared with the service is not shuffled twice.
			boolean differentPlaylist = true;
			if (playlist != null)
			{
				// With no local playlist, the service's playlist counts as different and is
				// shuffled.
				differentPlaylist = !p.hasSameTracks(playlist);
			}

			if (mode == Playlist.ShuffleMode.SHUFFLE && differentPlaylist)
			{
				p.shuffle();
			}
		}

		updateShuffleIndicator(mode);

		// Now store in persistent state.

		SharedPreferences prefs = getPlayerPreferences();

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode mode)
	{
		/*
		Update the UI depending on the current setting.
		 */

		ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);

		if (shuffle != null)
		{
			int color;
			// SHUFFLE keeps the current drawable and only changes the tint.
			switch (mode)
			{
				case SHUFFLE:
					color = primaryColor;
					break;
				case SEQUENTIAL:
				default:
				{
					shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = secondaryColor;
					break;
				}
			}

			shuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void updateModeIndicators()
	{
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	private void savePlaylistFile()
	{
		// The intent carries only the file name; the playlist itself goes through the manager's
		// static setter.
		Intent intent = new Intent("com.quavafen.zainuddin.mz.Audio55567.PlaylistManager.action.SAVE", null, this, Audio55567_PlaylistManager.class);
		intent.putExtra("com.quavafen.zainuddin.mz.PlaylistManager.extra.FILENAME", "Audio55567_playlist.json");

		// Set before startService so the playlist is in place when the SAVE intent is handled.
		Audio55567_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Hands a newly loaded playlist to the audio service, keeping the playing track current.
	 */
	private void replaceServicePlaylist(Playlist newPlaylist)
	{
		// Does nothing without a service or a new playlist; otherwise the service always ends up
		// holding newPlaylist.
		if (audioService != null && newPlaylist != null)
		{
			Playlist current = audioService.getPlaylist();

			if (current != null)
			{
				// When the service holds this screen's playlist, the index carry-over below is
				// skipped, but the playback state is still copied.
				if (!current.equals(playlist))
				{
					// A service playing an unrelated playlist is left untouched.
					if (!current.isSamePlaylist(newPlaylist))
					{
						return;
					}

					int index = current.getCurrentIndex();

					// The service's own index is kept if its item is the one playing; otherwise
					// the playing item is looked up in newPlaylist, first by item, then by URL.
					if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem playingItem = audioService.getCurrentItem();

						if (playingItem != null)
						{
							index = newPlaylist.indexOf(playingItem);

							if (index == -1)
							{
								index = newPlaylist.indexOfUrl(playingItem.url);
							}
						} else
						{
							index = -1;
						}
					}

					// An index of -1 or one out of range leaves newPlaylist's current index as it
					// is.
					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}

				// Copying the service state keeps the list from showing a stopped track as
				// playing, or the reverse.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}

			// The service takes the new playlist even when it had none before.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 0;
		}
	}

	@Override
	public void onCreateTrackMenu(ContextMenu contextMenu, int position)
	{
		// Nothing is added for a stale or invalid position, so the menu stays empty.
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);

			if (item != null)
			{
				contextMenu.setHeaderTitle(item.title);

				// The group id holds the action code and the item id the row position, which
				// onContextItemSelected splits back apart.
				contextMenu.add(
						6,
						position,
						0,
						R.string.audio_context_menu_track_info);
			} else
			{
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry also needs telephony, while notification and alarm entries need
			// only their flags.
			if (ringtoneEnabled && hasTelephony())
			{
				contextMenu.add(
						1,
						position,
						0,
						R.string.audio_context_menu_ringtone);
			}

			if (notificationEnabled)
			{
				contextMenu.add(
						2,
						position,
						0,
						R.string.audio_context_menu_notification_sound);
			}

			if (alarmEnabled)
			{
				contextMenu.add(
						3,
						position,
						0,
						R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled)
			{
				contextMenu.add(
						4,
						position,
						0,
						R.string.audio_context_menu_share);
			}
		}
	}

	private boolean hasTelephony()
	{
		boolean result;
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony, so only PHONE_TYPE_NONE hides
		// ringtone actions.
		result = telephonyManager == null || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		return (result);
	}

	private static boolean isExternalStorageMounted()
	{
		return (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()));
	}

	private boolean isCachedFileAvailable(String name)
	{
		// A file counts as cached only when the cache service is bound, the name is non-empty, and
		// the resolved path exists on disk.
		return (cacheService != null && name != null && name.length() > 0 && new File(cacheService.getFilePath(name)).exists());
	}

	private void startRefreshAnimation()
	{
		boolean startProgressIndicator = true;
		// Without a menu item yet, the request is kept in startProgressWhenReady for
		// onCreateOptionsMenu.
		if (refreshMenuItem != null)
		{
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			startProgressIndicator = false;
		}
		startProgressWhenReady = startProgressIndicator;
	}

	private void stopRefreshAnimation()
	{
		// Clears the pending flag as well, so a later menu rebuild does not start the spinner
		// again.
		if (refreshMenuItem != null)
		{
			MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		startProgressWhenReady = false;
	}

	private void updateNowPlaying()
	{
		// Looked up on every call because onStop drops the reference.
		seekBar = (SeekBar)findViewById(R.id.seekbar);

		if (seekBar != null)
		{
			// Live controls only while the service plays this playlist; otherwise every control
			// resets to the no-track state.
			if (audioService != null && isPlayingThisPlaylist())
			{
				seekBar.setEnabled(true);

				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());

					// The title is replaced only when there is no view, no text, or the "no track"
					// placeholder, so an error or stream title shown earlier stays.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle(audioService.getNowPlayingText());
					}

					// -1 from the service shows 0:00 and progress 0.
					int currentPosition = audioService.getPosition();
					String currentPositionStr;
					if (currentPosition != -1)
					{
						seekBar.setProgress(currentPosition);
						currentPositionStr = TimeFormatter.format(currentPosition);
					} else
					{
						seekBar.setProgress(0);
						currentPositionStr = "0:00";
					}
					setCurrentTimeText(currentPositionStr);

					int duration = audioService.getDuration();
					String formattedTime;
					if (duration != -1)
					{
						formattedTime = TimeFormatter.format(duration);
					} else
					{
						formattedTime = "0:00";
					}

					setCacheTotalTimeText(formattedTime);

					// The one-second progress chain restarts only while playing.
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else
				{
					seekBar.setProgress(0);
				}

				// The listener is set again on every update; user drags seek only when this
				// playlist is playing, but the time label always follows the thumb.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if (fromUser && audioService != null)
						{
							if (isPlayingThisPlaylist())
							{
								audioService.seekTo(progress);
							}

							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			} else
			{
				// In the no-track state, the seek bar is disabled and reset, and the list is
				// redrawn so no row stays marked as playing.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				updatePlayPauseButtons(false);

				setCurrentTimeText("0:00");
				setCacheTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopTitleBlink();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private void resetSeekBar()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}

		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}

		setCurrentTimeText("0:00");
	}

	private void updatePlayPauseButtons(boolean playing)
	{
		// Pause is shown only while playing this playlist; in every other case play is shown.
		boolean showPause = (playing && isPlayingThisPlaylist());

		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null)
		{
			if (showPause)
			{
				playButton.setVisibility(View.GONE);
			} else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			if (showPause)
			{
				pauseButton.setVisibility(View.VISIBLE);
			} else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private boolean isPlayingThisPlaylist()
	{
		boolean result = false;

		// False without a service or a playlist, so callers that use audioService after a true
		// result can rely on it being non-null.
		if (audioService != null && playlist != null)
		{
			result = playlist.isSamePlaylist(audioService.getPlaylist());
		}

		return (result);
	}

	private boolean canWriteSettings()
	{
		boolean result = true;

		// Before Android M, writing system settings needs no runtime grant, so the check always
		// passes.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			result = Settings.System.canWrite(this);
		}

		return (result);
	}

	private void requestSoundPermission(int type, int itemPosition)
	{
		// Remembered so the request can be resumed once permission is granted.
		pendingRingtoneType = type;
		pendingItemIndex = itemPosition;

		// Check for permission.

		int permissionFlag = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

		// Only WRITE_EXTERNAL_STORAGE is checked; with it held, the sound is set at once and the
		// pending request cleared.
		if (permissionFlag == PackageManager.PERMISSION_GRANTED)
		{
			// Menu types map to sound modes: 1 to 1, 2 to 2, and 3 (alarm) to 4, matching
			// getTypeName.
			switch (type)
			{
				case 1:
				{
					setSoundFromItem(itemPosition, 1);
					break;
				}
				case 2:
				{
					setSoundFromItem(itemPosition, 2);
					break;
				}
				case 3:
				{
					setSoundFromItem(itemPosition, 4);
					break;
				} default:
				{
					// Nothing.
					break;
				}
			}

			pendingRingtoneType = -1;
			pendingItemIndex = -1;
		} else
		{
			// When Android suggests a rationale, a confirm dialog comes first; declining or
			// cancelling it drops the pending request.
			boolean shouldExplain = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

			if (shouldExplain)
			{
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
							{
								// The request code is the menu type, so onRequestPermissionsResult
								// can pick the matching sound mode.
								ActivityCompat.requestPermissions(Audio55567.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE:
							{
								pendingRingtoneType = -1;
								pendingItemIndex = -1;
								break;
							}
							default:
							{
								pendingRingtoneType = -1;
								pendingItemIndex = -1;
								break;
							}
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRingtoneType = -1;
						pendingItemIndex = -1;
					}
				});
			} else
			{
				// Just ask for permission with no exposition.

				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		}
	}

	private void requestWriteSettings(int type, int itemPosition)
	{
		// Resumed in onActivityResult() once the setting has been granted.

		pendingRingtoneType = type;
		pendingItemIndex = itemPosition;

		// The same listener handles both buttons; only the positive one opens the system
		// write-settings screen.
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
						// The screen is opened for this app's package with request code 50, which
						// onActivityResult checks.
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.quavafen.zainuddin.mz"));
						startActivityForResult(intent, 50);

						break;
					}
					case DialogInterface.BUTTON_NEGATIVE:
					{
						pendingRingtoneType = -1;
						pendingItemIndex = -1;
						break;
					}
					default:
					{
						pendingRingtoneType = -1;
						pendingItemIndex = -1;
						break;
					}
				}
			}
		};

		// Backing out of the dialog drops the request, as the negative button does.
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingRingtoneType = -1;
				pendingItemIndex = -1;
			}
		};

		showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		// The one listener serves yes and no, and its which argument tells them apart.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(R.string.yes, listener)
				.setNegativeButton(R.string.no, listener).setOnCancelListener(cancelListener).create().show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Request codes 1 to 3 are the menu types; on a grant, each sets its sound mode for
		// pendingItemIndex.
		switch (requestCode)
		{
			case 1:
			{
				// If request is cancelled, the result arrays are empty.

				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setSoundFromItem(pendingItemIndex, 1);
				}

				break;
			}
			case 2:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setSoundFromItem(pendingItemIndex, 2);
				}

				break;
			}
			case 3:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setSoundFromItem(pendingItemIndex, 4);
				}

				break;
			}
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		// Sanitize.
		pendingRingtoneType = -1;
		// Cleared for every request code, granted or not, so a stale request cannot be resumed
		// later.
		pendingItemIndex = -1;
	}

	/**
	 * Builds "title (album, artist, year) url", skipping empty parts, and wraps a non-empty result in
	 * listening_to. For example, title "T", album "A", artist "R" and url "u" give "T (A, R) u".
	 * With no title, only the URL is used.
	 */
	private String getNowPlayingText(AudioItem item)
	{
		String result = "";

		if (item != null)
		{
			String title = item.title;

			if (title != null && title.length() > 0)
			{
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);

				// Only present parts go in brackets: title "T" with only year "Y" gives "T (Y)",
				// and with artist "R" and year "Y" it gives "T (R, Y)".
				if (hasAlbum || hasArtist || hasYear)
				{
					title += " (";

					if (hasAlbum)
					{
						title += album;

						if (hasArtist)
						{
							title += ", " + artist;
						}

						if (hasYear)
						{
							title += ", " + year;
						}
					}

					else
					{
						if (hasArtist)
						{
							title += artist;

							if (hasYear)
							{
								title += ", " + year;
							}
						}

						else
						{
							if (hasYear)
							{
								title += year;
							}
						}
					}

					title += ")";
				}

				// The URL goes after the bracket with a space before it.
				if (item.hasUrl())
				{
					if (title.length() > 0)
					{
						title += " ";
					}

					title += item.url;
				}

				result = title;
			} else
			{
				// Without a title, an empty URL gives an empty result, which callers replace with
				// the session label.
				String url = item.url;

				if (url != null && url.length() > 0)
				{
					result = item.url;
				}
			}
		}

		// Wrapping happens once, so every non-empty result is the listening_to text.
		if (result.length() > 0)
		{
			result = getString(R.string.listening_to, result);
		}

		return (result);
	}

	private void setSoundFromItem(int itemPosition, int mode)
	{
		// Checks run in order: storage mounted, playlist present, valid item, not a live stream,
		// and telephony for ringtones; each failure shows its own toast.
		if (isExternalStorageMounted())
		{
			if (playlist != null)
			{
				// An invalid index gives null rather than an exception, and leads to the
				// could-not-get-item toast.
				AudioItem item = (playlist.isValidIndex(itemPosition) ? playlist.getItem(itemPosition) : null);
				if (item != null)
				{
					if (item.type.isLive())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(mode)), Toast.LENGTH_LONG).show();
					} else
					{
						// Mode 1 is the ringtone, refused without telephony; notification and
						// alarm sounds are still allowed.
						if (!hasTelephony() && mode == 1)
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else
						{
							// SetRingtoneService receives the item, the playlist folder for
							// resolving assets, and the mode number.
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.quavafen.zainuddin.mz.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.quavafen.zainuddin.mz.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.quavafen.zainuddin.mz.SetRingtoneService.RINGTONE_TYPE", mode);
							startService(intent);
						}
					}
				} else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(mode)), Toast.LENGTH_LONG).show();
		}
	}

	private String getTypeName(int mode)
	{
		int resourceId;

		// Only 1, 2 and 4 are accepted, matching the modes requestSoundPermission and
		// onRequestPermissionsResult pass; any other value throws.
		switch (mode)
		{
			case 1:
			{
				resourceId = R.string.ringtone;
				break;
			}
			case 2:
			{
				resourceId = R.string.notification_sound;
				break;
			}
			case 4:
			{
				resourceId = R.string.alarm_sound;
				break;
			}
			default:
			{
				throw new IllegalArgumentException("Invalid type: " + mode);
			}
		}
		return (getString(resourceId));
	}

	private void setTrackTitle(String title)
	{
		// Stored even when the title view is missing, so onSaveInstanceState saves what should be
		// shown.
		statusText = title;

		if (titleView == null)
		{
			titleView = (TextView)findViewById(R.id.track_title);
		}

		if (titleView != null)
		{
			titleView.setText(title);
		}
	}

	private void setCurrentTimeText(String formattedDuration)
	{
		// The time and total labels are looked up lazily and kept for later calls.
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}

		if (currentTimeView != null)
		{
			currentTimeView.setText(formattedDuration);
		}
	}

	private void setCacheTotalTimeText(String formattedDuration)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(formattedDuration);
		}
	}

	private void setToolbarColors(int primaryColor)
	{
		// -1 means use the toolbar theme; if no theme resource resolves, primaryColor keeps its
		// previous value.
		if (primaryColor == -1)
		{
			// Take the color from the toolbar theme.

			int themeResource = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
			// A theme resource of 0 means the attribute did not resolve.
			if (themeResource != 0)
			{
				int themeContext = ThemeUtils.resolveTheme(this, themeResource);
				this.primaryColor = primaryColor = ThemeUtils.getPrimaryColor(themeContext);
			}
		} else
		{
			this.primaryColor = primaryColor;
		}

		// The secondary color starts as the primary, so it has a value even without a toolbar
		// theme.
		secondaryColor = this.primaryColor;

		// A secondary color is used for the shuffle and repeat indicators.

		int themeResource = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
		if (themeResource != 0)
		{
			int themeContext = ThemeUtils.resolveTheme(this, themeResource);
			// The secondary tint comes from the theme, with the primary color supplied to
			// getSecondaryColor.
			secondaryColor = ThemeUtils.getSecondaryColor(themeContext, this.primaryColor);
		}

		// Color the music controls.

		ImageView play = (ImageView)findViewById(R.id.play);

		if (play != null)
		{
			play.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pause = (ImageView)findViewById(R.id.pause);

		if (pause != null)
		{
			pause.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView title = (TextView)findViewById(R.id.track_title);

		if (title != null)
		{
			title.setTextColor(this.primaryColor);
		}

		TextView currentTime = (TextView)findViewById(R.id.time_current);

		if (currentTime != null)
		{
			currentTime.setTextColor(this.primaryColor);
		}

		ImageView back = (ImageView)findViewById(R.id.prev);

		if (back != null)
		{
			back.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView forward = (ImageView)findViewById(R.id.next);

		if (forward != null)
		{
			forward.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);

		if (shuffle != null)
		{
			shuffle.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);

		if (repeat != null)
		{
			repeat.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTime = (TextView)findViewById(R.id.time_total);

		if (totalTime != null)
		{
			totalTime.setTextColor(this.primaryColor);
		}
	}

	private void playTrack(int itemPosition)
	{
		/*
		Select the item as current, then play it.
		 */

		if (playlist != null)
		{
			// The current index is set first, so a later index read sees the chosen track even if
			// the service is not connected.
			playlist.setCurrentIndex(itemPosition);
		}

		AudioItem item = null;
		// The item is read from the adapter rather than the playlist, so a position missing from
		// the adapter plays nothing.
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

		if (adapter != null)
		{
			item = (AudioItem)adapter.getItem(itemPosition);
		}

		// Without a connected service, only the selection moves and nothing plays.
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 0;
			audioService.setAutoPlay(false);

			Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			serviceIntent.putExtra("com.quavafen.zainuddin.mz.extra.TRACK_INDEX", itemPosition);
			startService(serviceIntent);

			/*
			Mark the title view as requiring recreating the next time it's needed.
			 */
			titleView = null;

			// If the binding was lost, the play intent itself is used to bind again; the controls
			// refresh in onServiceConnected instead of here.
			if (!serviceBound)
			{
				bindPending = true;
				bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
				return;
			}

			updateNowPlaying();
		}
	}

	private void expandPlaylist()
	{
		// Expansion runs in the manager service, which broadcasts PLAYLIST_EXPANDED or ERROR when
		// done.
		Intent intent = new Intent("com.quavafen.zainuddin.mz.Audio55567.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio55567_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

		expander.id = "Audio55567/playlist_12";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerName = getClass().getName();

		// The manager gets an empty playlist built with the saved modes and owner name; the track
		// arrays travel as resource ids in the intent.
		Audio55567_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.quavafen.zainuddin.mz.PlaylistManager.extra.FILES_RES_ID", R.array.Audio55567_track_files);
		intent.putExtra("com.quavafen.zainuddin.mz.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio55567_track_titles);
		intent.putExtra("com.quavafen.zainuddin.mz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio55567_track_descriptions);
		intent.putExtra("com.quavafen.zainuddin.mz.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio55567_track_types);

		intent.putExtra("com.quavafen.zainuddin.mz.PlaylistManager.extra.FILENAME", "Audio55567_playlist.json");
		// The manager is asked to save after expanding, so the PLAYLIST_EXPANDED handler does not
		// save again.
		intent.putExtra("com.quavafen.zainuddin.mz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		// Show the refresh animation while expanding.

		startRefreshAnimation();
	}

	private void loadPlaylistFile(long maxAgeMillisecs)
	{
		/*
		Ask the playlist manager to read the playlist file; it broadcasts the result.
		 */
		Intent intent = new Intent("com.quavafen.zainuddin.mz.Audio55567.PlaylistManager.action.LOAD", null, this, Audio55567_PlaylistManager.class);
		intent.putExtra("com.quavafen.zainuddin.mz.PlaylistManager.extra.FILENAME", "Audio55567_playlist.json");

		// The manager compares the file's age against this limit; onCreate passes 0 while track
		// info is being restored.
		intent.putExtra("com.quavafen.zainuddin.mz.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(intent);
	}

	private void fillTrackInfo(AudioItem item, DownloadResult result)
	{
		String shoutcast;

		// DownloadResult.empty() is compared by reference, so only that object or null counts as
		// no metadata.
		if (result != null && result != DownloadResult.empty())
		{
			String newLine = System.getProperty("line.separator");

			// A song title goes below the item title after a blank line: "Radio" and "Tune" give
			// "Radio", an empty line, then "Tune".
			trackInfoTitle = result.getSongTitle().length() > 0 ? item.title + newLine + newLine + result.getSongTitle() : item.title;

			// Five lines: online or offline, current and unique listeners, peak, maximum and
			// bitrate.
			shoutcast = getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine
					+ getString(R.string.metadata_current_listeners, Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)) + newLine
					+ getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners)) + newLine
					+ getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners)) + newLine
					+ getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate));
		} else
		{
			trackInfoTitle = item.title;
			shoutcast = "";
		}

		trackInfoShoutcast = shoutcast;

		// These are not currently supported.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";

		// The description always comes from the item, with or without metadata.
		trackInfoDescription = item.description;
	}

	void showTrackInfo(final AudioItem item, final DownloadResult result)
	{
		// Cleared at once, so a cancel arriving before the post runs finds no task.
		trackInfoTask = null;
		pendingTrackInfo = null;

		if (handler != null)
		{
			// Posted to the activity's handler, so dialog changes from a fetch callback run on the
			// activity's thread.
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(3);

					fillTrackInfo(item, result);
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(2);

				}
			});
		}
	}

	private boolean differsFromLastBad(String url)
	{
		// A null URL counts as unchanged, so no fetch starts and an empty result is shown.
		return (url != null && !url.equals(lastBad7Html));
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Reload an expandable playlist.

		if (playlistExpandable)
		{
			// The ad is refreshed only on the expandable path.
			AdLoader.refresh();

			// An expanded playlist is expanded again, a saved one is reloaded from the file (at
			// most 24 hours old), and other states are left alone.
			final PlaylistStatus status = Audio55567_PlaylistManager.getStatus(this);

			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED)
			{
				long maxAgeMillisecs = 86400000L;
				loadPlaylistFile(maxAgeMillisecs);
			}
		}
	}

	private void showToast(final String message)
	{
		if (message != null && message.length() > 0)
		{
			// One Toast is reused, so a new mode message replaces the old one instead of queueing
			// behind it.
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void startTitleBlink()
	{
		// Starting the blink is left to BlinkHandler, which runs the runnable defined with
		// titleBlinker.
		if (titleBlinker != null)
		{
			titleBlinker.start();
		}
	}

	private void stopTitleBlink()
	{
		// The label is made visible again only if it was ever looked up; otherwise the blink is
		// not stopped here.
		if (titleBlinker != null && currentTimeView != null)
		{
			titleBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private static String getEventName()
	{
		// Always gives "audio_event"; call sites here drop the value.
		return ("Audio".toLowerCase() + "_event");
	}

	/**
	 * Plays the track that was tapped in the list.
	 */
	@Override
	public void onTrackClick(int position)
	{
		// Negative positions are ignored; valid ones take the same path as the Play menu action.
		if (position < 0)
		{
			return;
		}
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		// Ads that become ready later are put into the same layout as in onCreate.
		AdLoader.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Registered in onStart for service state, now-playing text, position, track and error
	 * broadcasts; every broadcast is ignored unless the service plays this playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!isPlayingThisPlaylist())
			{
				return;
			}

			if ("com.quavafen.zainuddin.mz.broadcast.STATE_CHANGED".equals(action))
			{
				String value = intent.getStringExtra("com.quavafen.zainuddin.mz.extra.STATE");
				intent.getIntExtra("com.quavafen.zainuddin.mz.extra.PLAYER_TYPE", 0);

				// The STATE extra must name an AudioService.PlaybackState constant; after any
				// state, the list is redrawn.
				switch (AudioService.PlaybackState.valueOf(value))
				{
					case Playing:
					{
						updateNowPlaying();
						updatePlayPauseButtons(true);
						stopTitleBlink();

						break;
					}
					case Paused:
					{
						updatePlayPauseButtons(false);
						startTitleBlink();
						break;
					}
					// While preparing, the title comes from the service, pause is shown and the
					// time restarts at 0:00.
					case Preparing:
					{
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopTitleBlink();

						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}

						setCurrentTimeText("0:00");

						break;
					}
					// Stop clears a real title but leaves the "no track" placeholder in place.
					case Stopped:
					{
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopTitleBlink();

						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;
					}
					default:
					{
						// No action for other states.
						break;
					}
				}

				RecyclerView.Adapter adapter = Audio55567.this.recyclerView.getAdapter();

				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			} else if ("com.quavafen.zainuddin.mz.broadcast.POSITION_CHANGED".equals(action))
			{
				// Position broadcasts move the bar only while it exists, which is between
				// updateNowPlaying and onStop.
				if (seekBar != null)
				{
					int position = intent.getIntExtra("com.quavafen.zainuddin.mz.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("com.quavafen.zainuddin.mz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text = intent.getStringExtra("com.quavafen.zainuddin.mz.extra.NOW_PLAYING_TEXT");

				// Empty text shows the no_track string.
				if (text == null || text.length() == 0)
				{
					text = getString(R.string.no_track);
				} else
				{
					// Text that arrives after a stop is blanked if a title is already shown, so a
					// stopped player shows no track name.
					if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						text = "";
					}
				}

				setTrackTitle(text);
			} else if ("com.quavafen.zainuddin.mz.broadcast.TRACK_CHANGED".equals(action))
			{
			} else if ("com.quavafen.zainuddin.mz.broadcast.ERROR".equals(action))
			{
				String error = intent.getStringExtra("com.quavafen.zainuddin.mz.extra.ERROR_MESSAGE");
				if (error != null)
				{
					setTrackTitle(error);
				}
			}
		}
	}

	/**
	 * Registered in onStart for the manager's loaded, not-loaded, saved, expanded and error
	 * broadcasts.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.quavafen.zainuddin.mz.Audio55567.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the swap: true when the service has no playlist or holds the old
				// one, and false without a service.
				boolean isPlaying = (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) ? false : true);

				Playlist.RepeatMode rMode = getRepeatMode();
				Playlist.ShuffleMode sMode = getShuffleMode();

				// The loaded playlist is fetched from the manager's static slot, not from the
				// broadcast.
				Playlist loadedPlaylist = Audio55567_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = rMode;
					playlist.shuffleMode = sMode;

					// replaceServicePlaylist runs before refreshList, so autoplay in refreshList
					// sees the service holding the new playlist.
					replaceServicePlaylist(playlist);

					refreshList();

					updateModeIndicators();

					// The loaded playlist is written straight back to the file.
					savePlaylistFile();

					// A service that held the old playlist receives the new one again.
					if (isPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}

					updateNowPlaying();

					// A paused track from the new playlist gets the blinking time right away.
					if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
					{
						startTitleBlink();
					}
				}
			} else if ("com.quavafen.zainuddin.mz.Audio55567.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No saved playlist, so expand the built-in one.
				expandPlaylist();
			} else if ("com.quavafen.zainuddin.mz.Audio55567.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same swap as for a load, except that the playlist is not saved here and the
				// spinner stops afterwards.
				boolean isPlaying = (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) ? false : true);

				Playlist.RepeatMode rMode = getRepeatMode();
				Playlist.ShuffleMode sMode = getShuffleMode();

				Playlist expandedPlaylist = Audio55567_PlaylistManager.getCurrentPlaylist();

				if (expandedPlaylist != null)
				{
					playlist = expandedPlaylist;
					playlist.repeatMode = rMode;
					playlist.shuffleMode = sMode;

					replaceServicePlaylist(playlist);

					refreshList();
					updateModeIndicators();

					if (isPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}
				}

				// Runs whether or not the manager supplied a playlist.
				stopRefreshAnimation();
			} else if ("com.quavafen.zainuddin.mz.Audio55567.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				/* Do nothing.
				 */
			} else if ("com.quavafen.zainuddin.mz.Audio55567.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusName = intent.getStringExtra("com.quavafen.zainuddin.mz.PlaylistManager.extra.STATUS");
				PlaylistStatus status = null;

				// Only ERROR_EXPANDING needs a response, stopping the spinner; a name that is not
				// a PlaylistStatus constant makes valueOf throw.
				if (statusName != null)
				{
					status = PlaylistStatus.valueOf(statusName);

					switch (status)
					{
						case ERROR_EXPANDING:
						{
							stopRefreshAnimation();

							break;
						}
						default:
						{
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Registered in onStart for the ringtone-set and error broadcasts; neither branch changes
	 * anything on screen.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.quavafen.zainuddin.mz.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			} else if ("com.quavafen.zainuddin.mz.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Reconciles each playlist item's cache entry with the files on disk, the network and the
	 * service's playback. It runs through the activity's fields, so activity must be set before
	 * execute.
	 */
	final class CacheSyncTask extends AsyncTask<Object, AudioItem, Object>
	{
		/**
		 * Must point at the running activity before execute, since doInBackground reads its
		 * playlist, cacheService and audioService.
		 */
		Audio55567 activity;

		/**
		 * Brings the cache states of the playlist's items in line with the player and the downloaded files.
		 *
		 * @param params Parameter values.
		 * @return Whether any item changed.
		 */
		@Override
		protected Object doInBackground(Object... params)
		{
			Playlist playlist = activity.playlist;
			boolean result = false;

			// Needs both a playlist and a bound cache service; otherwise nothing changes and the
			// result is false.
			if (playlist != null && activity.cacheService != null)
			{
				// Network state is read once per pass, so every item is judged against the same
				// conditions.
				boolean isWifi = NetworkState.isWifi();
				boolean isOnline = NetworkState.isAvailable();
				String url;

				if (activity.audioService != null)
				{
					boolean isSamePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another playlist, an empty item stands in, so no row
					// here counts as current.
					AudioItem currentItem = (isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
					int count = activity.playlist.size();

					// The loop checks for cancellation before each item, so onStop's cancel stops
					// it between items.
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);

						if (item != null)
						{
							url = item.url;
							boolean isCurrent = item.isSameAs(currentItem);

							// A cached entry stays cached only on Wi-Fi with its file present; a
							// DOWNLOADED entry becomes cached under those conditions, and
							// otherwise drops to NONE.
							if (activity.cacheService.containsEntry(url))
							{
								CacheItem entry = activity.cacheService.getCacheItem(url);

								// The service branch changes the cached flag only when the result
								// differs, while the loop without a service clears it whenever the
								// file or Wi-Fi is missing.
								if (entry.cached)
								{
									if (!(isWifi && activity.isCachedFileAvailable(entry.fileName)))
									{
										activity.cacheService.setCacheFlag(url, false);
										result = true;
									}
								} else if (entry.state == CacheItem.CacheState.DOWNLOADED)
								{
									// Wi-Fi plus a present file turns a finished download into a
									// cached entry.
									if (isWifi && activity.isCachedFileAvailable(entry.fileName))
									{
										activity.cacheService.setCacheFlag(url, true);
									} else
									{
										activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
									}

									result = true;
								}

								CacheItem.CacheState currentState = entry.state;

								// Queued downloads are restarted when online, except live streams
								// and items that cannot be downloaded.
								if (isOnline && currentState == CacheItem.CacheState.QUEUED)
								{
									if (item.isDownloadable() && !item.type.isLive())
									{
										activity.cacheService.downloadAutoplay(item.url, false);
									}
								} else if ((currentState == CacheItem.CacheState.PLAYING || currentState == CacheItem.CacheState.STREAMING) && (!isSamePlaylist || !isCurrent))
								{
									// A row left marked playing or streaming when it is not the
									// service's current track is set to STOPPED.
									activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
									result = true;
								}
							}

							// The current track's status follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused, and unchanged when stopped.
							if (isSamePlaylist && isCurrent)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
									} else
									{
										activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
									}

									result = true;
								} else if (activity.audioService.isPaused())
								{
									activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
									result = true;
								}
							}
						}
					}
				} else
				{
					// Without a service, only cached and DOWNLOADED entries are reconciled;
					// playback states are left untouched.
					int count = activity.playlist.size();

					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);

						if (item != null)
						{
							url = item.url;

							if (activity.cacheService.containsEntry(url))
							{
								CacheItem entry = activity.cacheService.getCacheItem(url);

								// Without a service only pinned or downloaded entries are updated.

								if (entry.cached)
								{
									if (isWifi && activity.isCachedFileAvailable(entry.fileName))
									{
										continue;
									}

									activity.cacheService.setCacheFlag(url, false);
								} else
								{
									if (entry.state != CacheItem.CacheState.DOWNLOADED)
									{
										continue;
									}

									if (isWifi && activity.isCachedFileAvailable(entry.fileName))
									{
										activity.cacheService.setCacheFlag(url, true);
									} else
									{
										activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
								}

								result = true;
							}
						}
					}
				}
			}

			return (result);
		}

		/**
		 * When complete, refresh the list if anything changed.
		 *
		 * @param result Whether any item changed.
		 */
		@Override
		protected void onPostExecute(Object result)
		{
			// A null or false result means nothing changed, so the list is not redrawn.
			boolean needUpdate = (result != null && (Boolean)result);

			// A cancelled pass never touches the list, even if it changed entries before stopping.
			if (!isCancelled() && needUpdate)
			{
				if (activity.recyclerView != null)
				{
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected void onCancelled()
		{
		}
	}
}
