/*
 * Shows one fixed playlist, plays it through a bound audio service, and offers per-track actions
 * from a context menu. At creation the activity either builds the playlist straight from resource
 * arrays or asks a playlist-manager service to load or expand it. Those results come back as local
 * broadcasts to PlaylistManagerReceiver, which installs the new list, syncs it into the service
 * and swaps it into the RecyclerView adapter. Playback is driven by sending action intents to the
 * service, whose state, position and title broadcasts update the seek bar, time labels, play/pause
 * buttons and blinking time. Bindings and receivers live from onStart to onStop, shuffle and
 * repeat choices persist in shared preferences, and track info is fetched by background tasks
 * behind a progress dialog before a second managed dialog shows it.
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
 * Serves as the click, context-menu, progress and ad-load listener for its own PlaylistAdapter;
 * refreshPlaylistView passes this instance to the adapter constructor three times, and
 * View.OnClickListener covers the transport buttons wired in onCreate.
 */
public class Audio55564
	extends AndromoActivity
	implements View.OnClickListener,
		PlaylistAdapter.TrackClickListener,
		PlaylistAdapter.TrackMenuListener,
		PlaylistAdapter.ProgressListener,
		PlaylistAdapter.AdLoadListener
{
	/**
	 * Ids for the managed dialogs. DIALOG_GETTING_TRACK_INFO shows an indeterminate progress
	 * dialog and starts the fetch in onPrepareDialog; DIALOG_TRACK_INFO then shows the fetched
	 * text held in the trackInfo fields.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * The context menu stores the track position as each item's id and the action as its group id,
	 * so onContextItemSelected recovers both from one MenuItem. onCreateTrackMenu adds only the
	 * ringtone, notification, alarm, share and display-info groups. The first three values also
	 * serve as permission request codes in requestRingtonePermission and
	 * onRequestPermissionsResult, so they must stay distinct.
	 */
	private static final int MENU_GROUP_RINGTONE = 1;
	private static final int MENU_GROUP_NOTIFICATION = 2;
	private static final int MENU_GROUP_ALARM = 3;
	private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_DISPLAY_INFO = 6;
	private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_GROUP_DOWNLOAD_ONLY = 12;
	private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int MENU_GROUP_GOTO_TRACK = 14;
	private static final int MENU_GROUP_GOTO_TRACK_POSITION = 15;
	private static final int MENU_GROUP_PAUSE_TRACK = 16;
	private static final int MENU_GROUP_STOP_TRACK = 17;
	private static final int MENU_GROUP_RESTART_TRACK = 18;
	private static final int MENU_GROUP_AND_PLAY_DELETE = 19;

	/**
	 * Request code for the system write-settings screen; only onActivityResult checks it, so it
	 * lives in a separate namespace from the permission request codes above.
	 */
	private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

	/**
	 * Single file name used for every manager request: load, save, expand and the pending load
	 * intent built for download-and-play.
	 */
	private static final String PLAYLIST_FILENAME = "Audio55564_playlist.json";

	/**
	 * Id given to each playlist built here through a PlaylistExpander, both in onCreate and in
	 * expandPlaylist.
	 */
	public static final String PLAYLIST_ID = "Audio55564/playlist_9";

	/**
	 * Extra keys put on intents for AudioService. The service reads TRACK_INDEX to pick the track,
	 * and PLAYER_TYPE2 is always sent as 0 from this class.
	 */
	private static final String TRACK_INDEX = "com.quavafen.zainuddin.mz.extra.TRACK_INDEX";
	private static final String PLAYER_TYPE2 = "com.quavafen.zainuddin.mz.extra.PLAYER_TYPE";
	private static final String PLAYLIST_LOAD_INTENT = "com.quavafen.zainuddin.mz.extra.PLAYLIST_LOAD_INTENT";

	/**
	 * Keys in the activity-private preferences file from getPreferences. saveListPosition writes
	 * all three, but only the list index is read back, by restoreListPosition.
	 */
	private static final String PREF_SAVED_LIST_INDEX = "listIndex";
	private static final String PREF_SAVED_PLAYBACK_STATE = "playerState";
	private static final String PREF_SAVED_TRACK_INDEX = "currentTrack";

	/**
	 * Bundle keys that carry dialog, status and refresh state across recreation.
	 * onSaveInstanceState writes them and onCreate reads them back.
	 */
	private static final String SAVED_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String SAVED_LAST_BAD_HTML = "LastBad7Html";
	private static final String SAVED_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String SAVED_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String SAVED_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String SAVED_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String SAVED_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String SAVED_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String SAVED_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String SAVED_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String SAVED_STATUS_TEXT = "StatusText";
	private static final String SAVED_START_PROGRESS = "StartProgressWhenActionReady";
	private static final String SAVED_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String SAVED_IS_EXPANDABLE = "PlaylistIsExpandable";

	private static final String PARAM_PARENT_PACKAGE = "material";

	/**
	 * Delay in milliseconds between progressUpdater ticks. The updater reposts itself only while
	 * the service reports it is playing.
	 */
	private static final int SEEK_INTERVAL_MILLISECONDS = 1000;

	private static boolean isFirstLaunch = true;

	/**
	 * Shared by all instances; isParentReachable asks it about PARAM_PARENT_PACKAGE for this
	 * activity.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * -1 means the session index has not been read yet. onCreate fills it once, and the share
	 * actions pass it to SessionCounter.getSessionLabel for their fallback text.
	 */
	int themeResId = -1;

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources()
			.getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, PARAM_PARENT_PACKAGE);
	}

	private int toolbarColor;

	/**
	 * Also compared with the no_track string in updatePlaybackUi and AudioServiceReceiver to
	 * decide whether the title may be overwritten or blanked, and saved so onCreate can restore
	 * the label.
	 */
	private String statusText; // text shown as the track title

	/**
	 * List shown by the adapter. The manager's loaded or expanded list replaces it, and on service
	 * connect it is replaced by the service's own instance when both are the same playlist.
	 */
	private Playlist currentPlaylist;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * bindPending is set as soon as bindService is called, before any connection arrives. onStart
	 * binds only when both flags are false, and onStop unbinds when either is set, so a bind still
	 * in flight is also undone.
	 */
	private boolean serviceBound;
	private boolean bindPending;
	/**
	 * When this is null, the cache actions fall back to intents sent to AudioCacheService instead
	 * of direct calls.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private CacheSyncTask cacheTask;
	private LocalBroadcastManager broadcastManager;

	// last state of track info
	private View trackInfoView;
	/**
	 * Snapshot of the track-info dialog text filled by fillTrackInfo. It is saved and restored
	 * with the instance state so onPrepareDialog can rebuild the dialog after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Item whose info is being fetched; non-null means the progress dialog is pending. It is saved
	 * as a Parcelable so a recreated activity knows a fetch was under way.
	 */
	AudioItem gettingTrackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Url of the last live item whose fetch returned null or the empty result. isNewHtml compares
	 * against it so that url is not fetched again, and the value survives recreation under
	 * SAVED_LAST_BAD_HTML.
	 */
	volatile String lastBadHtml;

	private boolean playlistExpandable; // true if play list is expandable
	private boolean startPlaybackOnLoad; // start playback on load
	private boolean retainingConfig; // true while retaining the configuration

	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;

	// for actionbar refresh progress
	private MenuItem refreshItem; // refresh menu item
	/**
	 * When set, showRefreshAction ran before the menu existed; onCreateOptionsMenu sees this and
	 * shows the spinner once the refresh item is found.
	 */
	private boolean refreshSpinning; // status of progress while refreshing
	private boolean needRefreshAction; // true if need refresh action

	boolean showingTrackInfo;

	private CacheListener cacheStatus;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Remember which action and which track the permission flow serves across the rationale
	 * dialog, the settings screen and the permission callback. Both go back to -1 whenever the
	 * flow ends, is declined or is cancelled.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Replaced in onStart from PodcastPreferences.getDefaultPlayMode.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	private Toast toast = null;

	/**
	 * Placeholder colors. applyThemeColors replaces them from onCreate and whenever a toolbar
	 * swatch arrives; mutedColor tints shuffle and repeat in their off state.
	 */
	private int accentColor = -536870913;
	private int mutedColor = -536870913;

	/**
	 * Gates the context menu actions. Each flag is checked both when the menu is built and again
	 * when its item is handled.
	 */
	private boolean canSetRingtone = true;
	private boolean canSetNotification = true;
	private boolean canSetAlarm = true;
	private boolean canShare = true;
	// whether to show share icon inline
	private boolean showShareAction = true;

	/**
	 * Flipped on every blink tick, so the current-time label alternates between visible and
	 * invisible.
	 */
	private boolean blinkVisible = false;

	/**
	 * Created with the activity, so it posts to the thread that built the activity, which is the
	 * main thread. It is used to defer dialog removal and display.
	 */
	private final Handler handler = new Handler();

	/**
	 * lastRotation is recorded from the display in onCreate. autoPlayTrackIndex comes from the
	 * AutoPlayTrack intent extra, is consumed at most once, and is reset to -1 after use.
	 */
	private int lastRotation = -1;
	private int autoPlayTrackIndex = -1;

	/**
	 * On connect it reconciles playlists before any autoplay. The service keeps its own list when
	 * that list is non-empty, and this activity adopts that instance when it is the same playlist;
	 * an empty or absent service list receives ours. Only then is a pending track index or
	 * start-on-load request handled.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// The reference taken from the binder may yield null, which is why every use below
			// checks audioService first.
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound = true;

			updatePlaybackUi();

			if (audioService != null && isCurrentPlaylistPlaying()
				&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
			{
				startTitleBlink();
			}
			// if we've got a current playlist, then check if we need to
			// start playing from a given track
			if (currentPlaylist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				// A non-empty service list is never overwritten here. When it is a different
				// playlist, it keeps playing untouched and the activity keeps its own list.
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					if (currentPlaylist.isSamePlaylist(servicePlaylist))
					{
						// Adopting the service's instance makes the current index and playback
						// state in the adapter match what is actually playing.
						currentPlaylist = servicePlaylist;
						audioService.playerType = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter)playlistView
							.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else
				{
					audioService.setPlaylist(currentPlaylist);
					audioService.playerType = 0;
					audioService.setAutoPlay(false);
				}
				// Autoplay never interrupts: it starts only when the service is stopped, or paused
				// on another list. The index is consumed in every case. For example, AutoPlayTrack
				// 3 while the service plays another list leaves playback alone and resets the
				// index to -1.
				if (autoPlayTrackIndex >= 0)
				{
					if (audioService.isStopped() ||
						(audioService.isPaused() && !isCurrentPlaylistPlaying()))
					{
						playTrack(autoPlayTrackIndex);
					}
					autoPlayTrackIndex = -1;
					startPlaybackOnLoad = false;
				}
				else if (startPlaybackOnLoad)
				{
					playTrack(0);
					startPlaybackOnLoad = false;
				}
			}
			updateModeIcons();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};

	/**
	 * When connected, it points the cache service at the common cache file and then merges in this
	 * activity's own cache file; a disconnect also drops cacheStatus.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheBound = true;

			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.mergeCache("Audio55564_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			cacheStatus = null;
		}
	};

	/**
	 * Each tick toggles the current-time label. startTitleBlink runs on Paused, and stopTitleBlink
	 * restores VISIBLE so the label is not left hidden.
	 */
	private BlinkHandler titleBlinker = new BlinkHandler(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView
					.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Polls the service position into the seek bar and time label, then reposts itself every
	 * SEEK_INTERVAL_MILLISECONDS. Once the service stops playing it is not rescheduled, and a
	 * fresh post from updatePlaybackUi restarts it.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService == null)
				return;

			if (seekBar != null)
			{
				int position = audioService.getPosition();
				String text = "0:00";
				// A position of -1 means the service has none. The label shows 0:00, and SeekBar
				// clamps the negative progress to its minimum.
				if (position != -1)
				{
					seekBar.setProgress(position);
					text = TimeFormatter.format(position);
				}
				else
				{
					seekBar.setProgress(position);
				}
				setCurrentTimeText(text);

				if (audioService.isPlaying())
				{
					seekBar.postDelayed(this, SEEK_INTERVAL_MILLISECONDS);
				}
			}
		}
	};

	/**
	 * builds the now playing text string. Format: title (album, artist, year)
	 * URL
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		// A null item gives an empty string, and any non-empty result is wrapped in the
		// listening_to format; callers treat empty as a signal to use their own fallback text.
		if (item == null)
			return "";

		String title = item.title;
		if (title != null && title.length() > 0)
		{
			String album = item.album;
			String artist = item.artist;
			String year = item.year;
			boolean hasAlbum = (album != null && album.length() > 0);
			boolean hasArtist = (artist != null && artist.length() > 0);
			boolean hasYear = (year != null && year.length() > 0);

			// "title (album, artist, year)"
			if (hasAlbum || hasArtist || hasYear)
			{
				title += " (";
				if (hasAlbum)
				{
					title += album;
					if (hasArtist)
					{
						title += ", ";
						title += artist;
					}
					if (hasYear)
					{
						title += ", ";
						title += year;
					}
				}
				else if (hasArtist)
				{
					title += artist;
					if (hasYear)
					{
						title += ", ";
						title += year;
					}
				}
				else if (hasYear)
				{
					title += year;
				}
				title += ")";
			}

			// append title (album, artist, year) url
			if (item.hasUrl())
			{
				if (title.length() > 0)
				{
					title += " ";
				}
				title += item.url;
			}
		}
		else
		{
			// item does not have title, provide url if available
			title = "";
			if (item.url != null && item.url.length() > 0)
			{
				title = item.url;
			}
		}
		return title.length() > 0 ? getString(R.string.listening_to, title) : "";
	}

	private static String getAnalyticsEventName()
	{
		// Lowercases the fixed type name, giving audio_event.
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	public final void onTrackClick(int index)
	{
		if (index < 0) // e.g. playlist loading
			return;
		playTrack(index);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Nothing is added when there is no playlist or the position is out of range. Each item's id
	 * carries the position, and the ringtone entry appears only on devices reporting a phone type.
	 */
	@Override
	public final void onCreateTrackMenu(ContextMenu menu, int position)
	{
		if (currentPlaylist == null)
		{
			return;
		}
		if (!currentPlaylist.isValidIndex(position))
		{
			return;
		}
		AudioItem item = currentPlaylist.getItem(position);
		if (item != null)
		{
			String title = item.title;
			menu.setHeaderTitle(title);

			menu.add(MENU_GROUP_DISPLAY_INFO, position, 0,
				R.string.audio_context_menu_track_info);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (canSetRingtone && hasTelephony())
		{
			menu.add(MENU_GROUP_RINGTONE, position, 0,
				R.string.audio_context_menu_ringtone);
		}
		if (canSetNotification)
		{
			menu.add(MENU_GROUP_NOTIFICATION, position, 0,
				R.string.audio_context_menu_notification_sound);
		}
		if (canSetAlarm)
		{
			menu.add(MENU_GROUP_ALARM, position, 0,
				R.string.audio_context_menu_alarm_sound);
		}
		if (canShare)
		{
			menu.add(MENU_GROUP_SHARE, position, 0,
				R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		// An id of -1 is not one of the track entries, so the item goes to the base class.
		int position = menuItem.getItemId();
		if (position != -1)
		{
			int groupId = menuItem.getGroupId();
			switch (groupId)
			{
				case MENU_GROUP_RINGTONE:
				{
					// Each sound target takes two steps. If system settings are writable it goes
					// straight to the storage permission check; otherwise the write-settings
					// dialog runs first, and onActivityResult resumes the flow with the remembered
					// group and position.
					if (canSetRingtone)
					{
						if (canWriteSettings())
						{
							requestRingtonePermission(MENU_GROUP_RINGTONE,
								position);
						}
						else
						{
							requestWriteSettingsPermission(MENU_GROUP_RINGTONE,
								position);
						}
					}
					break;
				}
				case MENU_GROUP_NOTIFICATION:
				{
					if (canSetNotification)
					{
						if (canWriteSettings())
						{
							requestRingtonePermission(MENU_GROUP_NOTIFICATION,
								position);
						}
						else
						{
							requestWriteSettingsPermission(
								MENU_GROUP_NOTIFICATION, position);
						}
					}
					break;
				}
				case MENU_GROUP_ALARM:
				{
					if (canSetAlarm)
					{
						if (canWriteSettings())
						{
							requestRingtonePermission(MENU_GROUP_ALARM,
								position);
						}
						else
						{
							requestWriteSettingsPermission(MENU_GROUP_ALARM,
								position);
						}
					}
					break;
				}
				case MENU_GROUP_SHARE:
				{
					if (canShare)
					{
						// If there is no playlist or item, a toast explains why and no share
						// chooser starts, because the intent stays null.
						Intent intent = null;
						if (currentPlaylist != null)
						{
							AudioItem item = currentPlaylist.getItem(position);
							if (item != null)
							{
								String listening = buildNowPlayingText(item);
								// Falls back to the session label when the item has neither a
								// title nor a url.
								if (listening.length() == 0)
								{
									listening = getString(
										R.string.listening_to,
										SessionCounter.getSessionLabel(this, themeResId));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, listening);
							}
							else
							{
								Toast.makeText(this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
						}
						if (intent != null)
						{
							startActivity(intent);
						}
					}
					break;
				}
				// Both go-to groups simply start the chosen position through playTrack.
				case MENU_GROUP_GOTO_TRACK:
				case MENU_GROUP_GOTO_TRACK_POSITION:
				{
					playTrack(position);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					break;
				}
				case MENU_GROUP_PAUSE_TRACK:
				{
					Intent intent = null;
					if (audioService != null && currentPlaylist != null)
					{
						boolean isSameList = currentPlaylist
							.isSamePlaylist(audioService.getPlaylist());

						// Pause and stop act only when the chosen row is the current index of the
						// same playlist the service holds; for any other row no intent is sent.
						if (isSameList && currentPlaylist.isCurrentIndex(position))
						{
							// ignore resume flag
							audioService.playerType = 0;
							audioService.setAutoPlay(false);
							intent = new Intent(audioService.getPauseAction(),
								null, this, audioService.getClass());
						}
					}
					if (intent != null)
					{
						startService(intent);
					}
					break;
				}
				case MENU_GROUP_STOP_TRACK:
				{
					Intent intent = null;
					if (audioService != null && currentPlaylist != null)
					{
						boolean isSameList = currentPlaylist
							.isSamePlaylist(audioService.getPlaylist());

						if (isSameList && currentPlaylist.isCurrentIndex(position))
						{
							// ignore resume flag
							audioService.playerType = 0;
							audioService.setAutoPlay(false);
							intent = new Intent(audioService.getStopAction(), null,
								this, audioService.getClass());
						}
					}
					if (intent != null)
					{
						startService(intent);
					}
					break;
				}
				case MENU_GROUP_RESTART_TRACK:
				{
					boolean reset = false;
					// if track is the current track, seek to beginning; in
					// any case reset the cached progress to 0
					if (audioService != null && currentPlaylist != null)
					{
						boolean isSameList = currentPlaylist
							.isSamePlaylist(audioService.getPlaylist());

						// For the playing track the service seeks to 0 and the stored progress is
						// reset. For any other track only the stored progress is reset, and only
						// when the cache service is bound. The adapter refresh runs only when one
						// of these happened.
						if (isSameList && currentPlaylist.isCurrentIndex(position))
						{
							audioService.playerType = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (audioCacheService != null)
							{
								audioCacheService.setProgress2(
									currentPlaylist.getUrl(position), 0);
							}
							reset = true;
						}
						else if (audioCacheService != null)
						{
							audioCacheService.setProgress2(
								currentPlaylist.getUrl(position), 0);
							reset = true;
						}
						if (reset)
						{
							RecyclerView.Adapter adapter = playlistView
								.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}
				case MENU_GROUP_DOWNLOAD_AND_PLAY:
				{
					if (currentPlaylist != null)
					{
						AudioItem item = currentPlaylist.getItem(position);
						// Live items and items that are not downloadable are skipped silently.
						if (item == null
							|| item.isDownloadable() == false
							|| item.type.isLive())
						{
							break;
						}

						// the play intent is started once the download is
						// complete
						int requestCode = RequestCodes.next();
						Playlist playlist = currentPlaylist;
						String title = item.title;
						Intent intent2 = new Intent(
							"com.quavafen.zainuddin.mz.audio.action.PLAY",
							null, this, AudioService.class);

						intent2.putExtra(TRACK_INDEX, position);
						intent2.putExtra(PLAYER_TYPE2, 0);
						if (playlist != null)
						{
							intent2.putExtra(
								"com.quavafen.zainuddin.mz.extra.PLAYLIST_ID",
								playlist.id);
						}
						intent2.putExtra(
							"com.quavafen.zainuddin.mz.extra.PLAYLIST_MANAGER_PREFIX",
							Audio55564_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty())
						{
							intent2.putExtra("com.quavafen.zainuddin.mz.extra.TITLE",
								title);
						}
						// create the load intent
						Intent loadIntent = Audio55564_PlaylistManager
							.createLoadIntent(this, PLAYLIST_FILENAME);
						intent2.putExtra(PLAYLIST_LOAD_INTENT, PendingIntent
							.getService(this, RequestCodes.next(), loadIntent, 0));

						PendingIntent autoplayIntent = PendingIntent
							.getService(this, requestCode, intent2, 0);
						if (autoplayIntent != null)
						{
							// A bound cache service is called directly; otherwise the same url,
							// the autoplay flag and the pending play intent go to
							// AudioCacheService as DOWNLOAD extras.
							if (audioCacheService != null)
							{
								audioCacheService.downloadAudio(item.url,
									false, true, autoplayIntent);
							}
							else
							{
								Intent downloadIntent = new Intent(
									"com.quavafen.zainuddin.mz.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);
								downloadIntent.putExtra(
									"com.quavafen.zainuddin.mz.extra.FROM_URI",
									item.url);
								downloadIntent.putExtra(
									"com.quavafen.zainuddin.mz.extra.AUTOPLAY", true);
								downloadIntent.putExtra(
									"com.quavafen.zainuddin.mz.extra.AUTOPLAY_INTENT",
									autoplayIntent);
								startService(downloadIntent);
							}
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						}
						else
						{
							Toast
								.makeText(
									this,
									R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
					break;
				}
				case MENU_GROUP_DOWNLOAD_ONLY:
				{
					Intent intent = null;
					if (currentPlaylist != null)
					{
						AudioItem item = currentPlaylist.getItem(position);
						if (item == null
							|| item.isDownloadable() == false
							|| item.type.isLive())
						{
							break;
						}

						// Same choice as download-and-play, but with autoplay off and no pending
						// play intent.
						if (audioCacheService != null)
						{
							audioCacheService.downloadAutoplay(item.url, false);
						}
						else
						{
							intent = new Intent(
								"com.quavafen.zainuddin.mz.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.quavafen.zainuddin.mz.extra.FROM_URI",
								item.url);
							intent.putExtra("com.quavafen.zainuddin.mz.extra.AUTOPLAY",
								false);
						}
					}
					if (intent != null)
					{
						startService(intent);
					}
					break;
				}
				case MENU_GROUP_CANCEL_DOWNLOAD:
				{
					// Cancelling needs a bound cache service; there is no intent fallback, so the
					// selection does nothing when unbound.
					if (currentPlaylist != null && audioCacheService != null)
					{
						AudioItem item = currentPlaylist.getItem(position);
						if (item != null)
						{
							audioCacheService.cancelDownload(item.url);
						}
					}
					break;
				}
				case MENU_GROUP_AND_PLAY_DELETE:
				{
					Intent intent = null;

					if (currentPlaylist != null)
					{
						AudioItem item = currentPlaylist.getItem(position);
						if (item == null)
						{
							break;
						}

						// A bound cache service deletes the cached file directly; otherwise a
						// DELETE intent carrying the url goes to AudioCacheService.
						if (audioCacheService != null)
						{
							audioCacheService.deleteCache(item.url);
						}
						else
						{
							intent = new Intent(
								"com.quavafen.zainuddin.mz.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.quavafen.zainuddin.mz.extra.FROM_URI",
								item.url);
						}
					}
					if (intent != null)
					{
						startService(intent);
					}
					break;
				}
				case MENU_GROUP_DISPLAY_INFO:
				{
					if (currentPlaylist != null)
					{
						AudioItem item = currentPlaylist.getItem(position);
						if (item == null)
						{
							break;
						}
						// Only the item is recorded here. onPrepareDialog for
						// DIALOG_GETTING_TRACK_INFO reads it and starts the matching fetch task.
						gettingTrackInfoItem = item;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
					break;
				}
				default:
				{
					return super.onContextItemSelected(menuItem);
				}
			}
		}
		else
		{
			return super.onContextItemSelected(menuItem);
		}
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio55564_activity_title);

		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{
			// With NO_ID the inflated root keeps the id from its own layout instead of taking one
			// from the stub; an empty inflate result hides the stub.
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(ViewStub.NO_ID);
			View view = stub.inflate();
			if (view == null)
				stub.setVisibility(View.GONE);
		}

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		ImageButton button = (ImageButton)findViewById(R.id.prev);
		if (button != null)
			button.setOnClickListener(this);
		button = (ImageButton)findViewById(R.id.next);
		if (button != null)
			button.setOnClickListener(this);
		button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null)
			button.setOnClickListener(this);
		button = (ImageButton)findViewById(R.id.indicator_repeat);
		if (button != null)
			button.setOnClickListener(this);

		// playlistView is assumed to exist in the content layout; later code such as playTrack and
		// updatePlaybackUi calls getAdapter on it without a null check.
		playlistView = (RecyclerView)findViewById(R.id.recycler);
		playlistView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);

		if (themeResId == -1)
			themeResId = SessionCounter.getSessionIndex(this);

		// true while track info is shown or being fetched
		boolean trackInfoPending;

		// trackInfoPending becomes true if the info dialog was showing or a fetch was in progress,
		// and it decides the max age passed to loadPlaylist below.
		if (savedInstanceState != null)
		{
			trackInfoPending = savedInstanceState
				.getBoolean(SAVED_SHOWING_TRACK_INFO);
			showingTrackInfo = trackInfoPending;
			lastBadHtml = savedInstanceState.getString(SAVED_LAST_BAD_HTML);
			gettingTrackInfoItem = (AudioItem)savedInstanceState
				.getParcelable(SAVED_GETTING_TRACK_INFO);
			if (gettingTrackInfoItem != null)
			{
				trackInfoPending = true;
			}
			trackInfoTitle = savedInstanceState
				.getString(SAVED_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState
				.getString(SAVED_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState
				.getString(SAVED_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState
				.getString(SAVED_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState
				.getString(SAVED_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState
				.getString(SAVED_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(
				SAVED_TRACK_INFO_SCROLL_Y, 0);

			statusText = savedInstanceState.getString(SAVED_STATUS_TEXT);
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			refreshSpinning = savedInstanceState
				.getBoolean(SAVED_START_PROGRESS);
			needRefreshAction = savedInstanceState
				.getBoolean(SAVED_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState
				.getBoolean(SAVED_IS_EXPANDABLE);
		}
		else
		{
			trackInfoPending = false;
		}

		Intent intent = getIntent();
		if (intent != null)
		{
			// The index is kept for the first point where both the service and the playlist are
			// available, either on connect or in refreshPlaylistView.
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		startPlaybackOnLoad = false;

		// While the manager is idle, an expandable list is loaded from the saved file, with a max
		// age of 0 when track info is shown or pending. A non-expandable list is built directly
		// from the resource arrays and shown right away. While the manager is busy, the result
		// comes later through PlaylistManagerReceiver.
		if (!Audio55564_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist
				.isExpandable(this,
					R.array.Audio55564_track_types,
					R.array.Audio55564_track_files);
			if (playlistExpandable)
			{
				// expand play list - resource arrays available
				needRefreshAction = true;
				loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
			}
			else
			{
				// play list from resources is already available
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(
					this);
				playlistExpander.id = PLAYLIST_ID;
				Playlist.PlaylistExpander resourceExpander = playlistExpander
					.fromResources(
						this,
						R.array.Audio55564_track_files,
						R.array.Audio55564_track_titles,
						R.array.Audio55564_track_descriptions,
						R.array.Audio55564_track_types);
				resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.ownerName = getClass().getName();
				currentPlaylist = resourceExpander.build();
				refreshPlaylistView();
			}
		}
		else
		{
			if (savedInstanceState == null)
			{
				// Only a fresh start recomputes these flags; after recreation the bundle values
				// restored above are kept.
				needRefreshAction = playlistExpandable = Playlist
					.isExpandable(this,
						R.array.Audio55564_track_types,
						R.array.Audio55564_track_files);
			}
			if (Audio55564_PlaylistManager.isExpanding(this))
			{
				showRefreshAction();
			}
		}
		// Hardware volume keys control the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdLoader.loadContentAd(this,
			(LinearLayout)findViewById(R.id.contentAdLayout));

		WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null)
			lastRotation = display.getRotation();

		// -1 tells applyThemeColors to resolve the accent from the toolbar theme.
		applyThemeColors(-1);
	}

	/**
	 * Creates the adapter on first use and only swaps its playlist afterwards. Autoplay here never
	 * interrupts: it plays only when the service is stopped, or is paused on a different
	 * list.
	 */
	private void refreshPlaylistView()
	{
		if (playlistView == null)
			return;
		if (playlistView.getAdapter() == null)
		{
			playlistView.setAdapter(new PlaylistAdapter(Audio55564.this,
				Audio55564.this, Audio55564.this,
				currentPlaylist, R.layout.audio_list_row_audio55564));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)playlistView
				.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(currentPlaylist);
			}
		}
		// The saved scroll position is restored after every adapter creation or playlist swap.
		restoreListPosition();
		if (currentPlaylist == null || audioService == null)
		{
			return;
		}
		if (autoPlayTrackIndex >= 0)
		{
			boolean isSameList = currentPlaylist
				.isSamePlaylist(audioService.getPlaylist());
			if (audioService.isStopped() ||
				(audioService.isPaused() && !isSameList))
			{
				playTrack(autoPlayTrackIndex);
			}
			autoPlayTrackIndex = -1;
		}
		else if (startPlaybackOnLoad)
		{
			boolean isSameList = currentPlaylist
				.isSamePlaylist(audioService.getPlaylist());
			if (audioService.isStopped() ||
				(audioService.isPaused() && !isSameList))
			{
				playTrack(0);
			}
		}
		else
		{
			return;
		}
		// Reached only after one of the autoplay branches ran, so the start-on-load request is
		// cleared even when the service was busy and nothing played.
		startPlaybackOnLoad = false;
	}

	private SharedPreferences getAppPreferences()
	{
		return getSharedPreferences("com.quavafen.zainuddin.mz.AudioActivity",
			MODE_PRIVATE);
	}

	/**
	 * Precedence is the saved preference, then the current playlist, then the service, then OFF.
	 * The saved value already defaults to OFF when the key is absent, so the fallbacks run only
	 * when getAppPreferences returns null.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode mode;
		mode = loadSavedRepeatMode();
		if (mode == null)
		{
			if (currentPlaylist != null)
			{
				mode = currentPlaylist.repeatMode;
			}
			else if (audioService != null)
			{
				mode = audioService.getRepeatMode();
			}
			else
			{
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode mode;
		mode = loadSavedShuffleMode();
		if (mode == null)
		{
			if (currentPlaylist != null)
			{
				mode = currentPlaylist.shuffleMode;
			}
			else if (audioService != null)
			{
				mode = audioService.getShuffleMode();
			}
			else
			{
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Enum.valueOf throws IllegalArgumentException if the stored string is not a constant name, so
	 * only setRepeatMode should write REPEAT_MODE.
	 */
	private Playlist.RepeatMode loadSavedRepeatMode()
	{
		SharedPreferences pref = getAppPreferences();
		return pref != null
			? Playlist.RepeatMode.valueOf(pref.getString(
				"REPEAT_MODE",
				Playlist.RepeatMode.OFF.name()))
			: null;
	}

	/**
	 * Same rule for PLAYLIST_MODE, which only setShuffleMode writes.
	 */
	private Playlist.ShuffleMode loadSavedShuffleMode()
	{
		SharedPreferences pref = getAppPreferences();
		return pref != null
			? Playlist.ShuffleMode.valueOf(pref.getString(
				"PLAYLIST_MODE",
				Playlist.ShuffleMode.SEQUENTIAL.name()))
			: null;
	}

	private void restoreListPosition()
	{
		// restore listIndex
		SharedPreferences pref = getPreferences(MODE_PRIVATE);
		if (pref != null)
		{
			int listIndex = pref.getInt(PREF_SAVED_LIST_INDEX, 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private void saveListPosition()
	{
		// save list position
		if (layoutManager == null)
		{
			return;
		}
		// The first fully visible row is stored; NO_POSITION, as with an empty list, is stored as
		// 0. commit writes synchronously, so the value is on disk before onPause returns.
		int firstCompletelyVisibleItem = layoutManager
			.findFirstCompletelyVisibleItemPosition();
		if (firstCompletelyVisibleItem == RecyclerView.NO_POSITION)
			firstCompletelyVisibleItem = 0;

		// save current scroll position
		SharedPreferences pref = getPreferences(MODE_PRIVATE);
		if (pref != null)
		{
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null)
			{
				editor.putInt(PREF_SAVED_LIST_INDEX,
					firstCompletelyVisibleItem);

				if (currentPlaylist != null)
				{
					editor.putString(PREF_SAVED_PLAYBACK_STATE,
						currentPlaylist.playbackState.name());
					editor.putInt(PREF_SAVED_TRACK_INDEX,
						currentPlaylist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	private boolean isCurrentPlaylistPlaying()
	{
		// True whenever the service holds the same playlist, whatever its play state, so a paused
		// or stopped service on this list still counts.
		boolean ret = (audioService != null && currentPlaylist != null
			&& currentPlaylist.isSamePlaylist(audioService.getPlaylist()));
		return ret;
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdLoader.loadContentAd(this,
			(LinearLayout)findViewById(R.id.contentAdLayout));
	}

	private void loadPlaylist(long maxAgeMillis)
	{
		// The manager service compares the saved file against maxAgeMillis and answers with
		// PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, which PlaylistManagerReceiver handles.
		Intent intent = new Intent(
			"com.quavafen.zainuddin.mz.Audio55564.PlaylistManager.action.LOAD", null,
			this, Audio55564_PlaylistManager.class);
		intent.putExtra("com.quavafen.zainuddin.mz.PlaylistManager.extra.FILENAME",
			PLAYLIST_FILENAME);
		intent.putExtra("com.quavafen.zainuddin.mz.PlaylistManager.extra.MAX_AGE_MILLISECS",
			maxAgeMillis);
		startService(intent);
	}

	private void expandPlaylist()
	{
		Intent intent = new Intent(
			"com.quavafen.zainuddin.mz.Audio55564.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Audio55564_PlaylistManager.class);
		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(
			this);
		playlistExpander.id = PLAYLIST_ID;
		playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		playlistExpander.shuffleMode = getShuffleMode();
		playlistExpander.repeatMode = getRepeatMode();
		playlistExpander.ownerName = getClass().getName();
		// The manager's static current playlist is set before the EXPAND intent is sent, so the
		// expansion starts from a list carrying this id, the current modes and this owner name.
		Audio55564_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
		intent.putExtra("com.quavafen.zainuddin.mz.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio55564_track_files);
		intent.putExtra("com.quavafen.zainuddin.mz.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio55564_track_titles);
		intent.putExtra("com.quavafen.zainuddin.mz.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio55564_track_descriptions);
		intent.putExtra("com.quavafen.zainuddin.mz.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio55564_track_types);
		intent.putExtra("com.quavafen.zainuddin.mz.PlaylistManager.extra.FILENAME",
			PLAYLIST_FILENAME);
		intent.putExtra("com.quavafen.zainuddin.mz.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
			true);
		startService(intent);
		showRefreshAction();
	}

	private void showRefreshAction()
	{
		// Without a menu item yet, only refreshSpinning is set; onCreateOptionsMenu calls back
		// here once the refresh item exists.
		if (refreshItem != null)
		{
			MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
			refreshSpinning = false;
		}
		else
		{
			// show the progress once the menu item is available
			refreshSpinning = true;
		}
	}

	private void hideRefreshAction()
	{
		if (refreshItem != null)
		{
			MenuItemCompat.setActionView(refreshItem, null);
		}
		refreshSpinning = false;
	}

	private void savePlaylist()
	{
		Intent intent = new Intent(
			"com.quavafen.zainuddin.mz.Audio55564.PlaylistManager.action.SAVE", null,
			this, Audio55564_PlaylistManager.class);
		intent.putExtra("com.quavafen.zainuddin.mz.PlaylistManager.extra.FILENAME",
			PLAYLIST_FILENAME);
		// The manager saves its static current playlist, so it must point at ours before the SAVE
		// intent starts.
		Audio55564_PlaylistManager.setCurrentPlaylist(currentPlaylist);
		startService(intent);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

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
	protected void onToolbarSwatchReady(int swatchColor, int swatchTitle)
	{
		// A swatch color of -1 leaves the controls background unchanged; swatchTitle is passed on
		// as the accent, and -1 there again means resolve from the theme.
		if (swatchColor != -1)
		{
			toolbarColor = swatchColor;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null)
			{
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(swatchTitle);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	private void applyThemeColors(int accentColor)
	{
		// The parameter shadows the field. With -1 and no toolbar theme, the field keeps its
		// previous value. mutedColor starts as the accent and becomes the theme's secondary color,
		// with the accent as its default, when a theme resolves.
		if (accentColor == -1)
		{
			int themeResId = ThemeUtils.resolveThemeRes(this,
				R.attr.toolbar_theme);
			if (themeResId != 0)
			{
				accentColor = ThemeUtils.getPrimaryColor(
					ThemeUtils.resolveTheme(this, themeResId));
				this.accentColor = accentColor;
			}
		}
		else
		{
			this.accentColor = accentColor;
		}
		this.mutedColor = this.accentColor;

		int themeResId = ThemeUtils.resolveThemeRes(this,
			R.attr.toolbar_theme);
		if (themeResId != 0)
		{
			this.mutedColor = ThemeUtils.getSecondaryColor(
				ThemeUtils.resolveTheme(this, themeResId), this.accentColor);
		}

		ImageView view = (ImageView)findViewById(R.id.play);
		if (view != null)
		{
			view.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView)findViewById(R.id.pause);
		if (view != null)
		{
			view.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null)
		{
			textView.setTextColor(this.accentColor);
		}
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(this.accentColor);
		}
		view = (ImageView)findViewById(R.id.prev);
		if (view != null)
		{
			view.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView)findViewById(R.id.next);
		if (view != null)
		{
			view.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		// Shuffle and repeat start muted here; updateShuffleIcon and updateRepeatIcon later
		// recolor them to match the active mode.
		view = (ImageView)findViewById(R.id.indicator_shuffle);
		if (view != null)
		{
			view.setColorFilter(this.mutedColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView)findViewById(R.id.indicator_repeat);
		if (view != null)
		{
			view.setColorFilter(this.mutedColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null)
		{
			textView.setTextColor(this.accentColor);
		}
	}

	private void startTitleBlink()
	{
		if (titleBlinker != null)
		{
			titleBlinker.start();
		}
	}

	private void stopTitleBlink()
	{
		// Without a resolved time view the blinker keeps running; stopping it also forces the
		// label visible, since it may have stopped on a hidden tick.
		if (titleBlinker != null &&
			currentTimeView != null)
		{
			titleBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void updateModeIcons()
	{
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	private void updateShuffleIcon(Playlist.ShuffleMode mode)
	{
		ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button == null)
			return;
		int color;
		// SEQUENTIAL and unknown modes show the plain shuffle icon muted. SHUFFLE keeps whatever
		// drawable is already set and only switches to the accent color.
		switch (mode)
		{
			case SEQUENTIAL:
			{
				button.setImageDrawable(getResources()
					.getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = mutedColor;
				break;
			}
			case SHUFFLE:
			{
				color = accentColor;
				break;
			}
			default:
			{
				button.setImageDrawable(getResources()
					.getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(mutedColor, PorterDuff.Mode.SRC_IN);
				return;
			}
		}
		button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
	}

	private void setShuffleMode(Playlist.ShuffleMode mode, String message)
	{
		// The local list is reshuffled on every switch to SHUFFLE. The service list is reshuffled
		// separately only when it does not share our tracks, or when we have no list, so a shared
		// track order is not shuffled twice.
		if (currentPlaylist != null)
		{
			currentPlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				currentPlaylist.shuffle();
			}
		}
		Playlist servicePlaylist;
		if (audioService != null)
		{
			servicePlaylist = audioService.getPlaylist();
		}
		else
		{
			servicePlaylist = null;
		}
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE
				&& (currentPlaylist == null || !servicePlaylist.hasSameTracks(currentPlaylist)))
			{
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIcon(mode);
		SharedPreferences pref = getAppPreferences();
		if (pref != null)
		{
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null)
			{
				// Persisting the mode makes getShuffleMode return it first on later calls and in
				// later sessions.
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	private void updateRepeatIcon(Playlist.RepeatMode mode)
	{
		ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
		if (view == null)
			return;
		int color;
		// OFF shows the repeat icon muted, ONE_TRACK shows repeat-one in the accent, and
		// ALL_TRACKS shows repeat in the accent. The final SRC_IN filter sets the tint in each
		// case.
		switch (mode)
		{
			case OFF:
			{
				view.setImageDrawable(getResources()
					.getDrawable(R.drawable.ic_repeat_black_24dp));
				color = mutedColor;
				break;
			}
			case ONE_TRACK:
			{
				view.setImageDrawable(getResources()
					.getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = accentColor;
				break;
			}
			case ALL_TRACKS:
			{
				view.setImageDrawable(getResources()
					.getDrawable(R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				color = accentColor;
				break;
			}
			default:
			{
				view.setImageDrawable(getResources()
					.getDrawable(R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(mutedColor, PorterDuff.Mode.SRC_IN);
				return;
			}
		}
		view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		// The service gets the mode through its setter while the local playlist field is set
		// directly, and the preference is then written for getRepeatMode.
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}
		if (currentPlaylist != null)
		{
			currentPlaylist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
		SharedPreferences pref = getAppPreferences();
		if (pref != null)
		{
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			// One toast object is reused, so each new message updates the same toast instead of
			// creating another one.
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

	private void updatePlayPauseVisibility(boolean playing)
	{
		// Pause shows only when the service is playing this activity's own playlist, and exactly
		// one of the two buttons is visible at a time.
		boolean showPause = playing && isCurrentPlaylistPlaying();
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
	}

	private boolean isCachedFileAvailable(String fileName)
	{
		// False when the cache service is unbound or the name is empty; otherwise it checks that
		// the file at the service's path exists.
		return audioCacheService != null && fileName != null && fileName.length() > 0
			&& new File(audioCacheService.getFilePath(fileName)).exists();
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

	private boolean canWriteSettings()
	{
		boolean result = true;
		// Below API 23 there is no runtime write-settings check, so the answer is always true
		// there.
		if (Build.VERSION.SDK_INT >= 23)
			result = Settings.System.canWrite(Audio55564.this);
		return result;
	}

	private boolean hasTelephony()
	{
		// default to true in case android does not report telephony phone
		// type
		boolean isTelephony = true;

		TelephonyManager tman = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (tman != null)
		{
			// A phone type of PHONE_TYPE_NONE means no telephony, which hides the ringtone menu
			// entry and blocks setting a ringtone.
			isTelephony = (tman.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		}
		return isTelephony;
	}

	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private void playTrack(int index)
	{
		if (currentPlaylist != null)
		{
			// The index is stored on the local list before anything else, so the adapter
			// highlights it even when the early return below skips playback.
			currentPlaylist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)playlistView
			.getAdapter();
		AudioItem item = adapter != null ?
			(AudioItem)adapter.getItem(index) : null;
		if (item == null || audioService == null)
			return;

		// The service is always handed our list before PLAY, so the TRACK_INDEX extra refers to
		// this list's order.
		audioService.setPlaylist(currentPlaylist);
		audioService.playerType = 0;
		audioService.setAutoPlay(false);
		Intent intent = new Intent(audioService.getPlayAction(), null, this,
			audioService.getClass());
		intent.putExtra(TRACK_INDEX, index);
		startService(intent);
		// Clearing the cached view makes updatePlaybackUi take the title from the service again.
		trackTitleView = null;
		if (!serviceBound)
		{
			// Binding with the same PLAY intent lets audioConnection finish the UI update once the
			// service connects.
			bindPending = true;
			bindService(intent, audioConnection, BIND_AUTO_CREATE);
		}
		else
			updatePlaybackUi();
	}

	private void updatePlaybackUi()
	{
		// The seek bar is looked up afresh on each call because onStop nulls it; without the view
		// the method does nothing.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar == null)
			return;
		if (audioService != null && isCurrentPlaylistPlaying())
		{
			seekBar.setEnabled(true);
			if (audioService.hasTrack())
			{
				seekBar.setMax(audioService.getDuration());
				// The service title replaces the label only when the label view was reset, no
				// status exists yet, or the no_track placeholder is showing.
				if (trackTitleView == null || statusText == null
					|| statusText.equals(getString(R.string.no_track)))
				{
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				String text;
				if (position != -1)
				{
					seekBar.setProgress(position);
					text = TimeFormatter.format(position);
				}
				else
				{
					seekBar.setProgress(0);
					text = "0:00";
				}
				setCurrentTimeText(text);
				int duration = audioService.getDuration();
				setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
				if (audioService.isPlaying())
				{
					seekBar.postDelayed(progressUpdater, SEEK_INTERVAL_MILLISECONDS);
				}
			}
			else
			{
				seekBar.setProgress(0);
			}
			// A fresh listener is set on every call. Only user drags seek, and only while the
			// service still holds our list; the time label follows the drag either way.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
				{
					if (fromUser && audioService != null)
					{
						if (isCurrentPlaylistPlaying())
						{
							audioService.seekTo(progress);
						}
						setCurrentTimeText(TimeFormatter.format(progress));
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar bar)
				{
				}

				@Override
				public void onStopTrackingTouch(SeekBar bar)
				{
				}
			});
			updatePlayPauseVisibility(audioService.isPlaying());
			return;
		}
		// When the service is not playing our list, the whole panel resets to the no_track state
		// and the adapter redraws its rows.
		seekBar.setEnabled(false);
		seekBar.setProgress(0);
		updatePlayPauseVisibility(false);
		setCurrentTimeText("0:00");
		setTotalTimeText("0:00");
		setTrackTitle(getString(R.string.no_track));
		stopTitleBlink();
		RecyclerView.Adapter adapter = playlistView.getAdapter();
		if (adapter != null)
		{
			adapter.notifyDataSetChanged();
		}
	}

	private void syncServicePlaylist(Playlist playlist)
	{
		if (audioService == null || playlist == null)
			return;
		Playlist servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null)
		{
			// Skipped when the service already holds our list object. A different playlist is left
			// alone without touching the service.
			if (!servicePlaylist.equals(currentPlaylist))
			{
				if (!servicePlaylist.isSamePlaylist(playlist))
				{
					return;
				}
				// keep the track the service is on as the current track
				int index = servicePlaylist.getCurrentIndex();
				if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
					audioService.getCurrentItem()))
				{
					AudioItem item = audioService.getCurrentItem();
					if (item != null)
					{
						index = playlist.indexOf(item);
						if (index == -1)
						{
							index = playlist.indexOfUrl(item.url);
						}
					}
					else
					{
						index = -1;
					}
				}
				if (playlist.isValidIndex(index))
				{
					playlist.setCurrentIndex(index);
				}
			}
			// Copying the service's playback state keeps the adapter's view of the list matching
			// the player before the service takes the new list.
			playlist.playbackState = audioService.getPlaybackState();
		}
		audioService.setPlaylist(playlist);
		audioService.playerType = 0;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// The share item is forced into the toolbar as an icon when showShareAction is set, and
		// removed otherwise.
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
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only for expandable playlists; a spinner requested before the
		// menu existed is applied now.
		if (needRefreshAction)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshSpinning)
			{
				showRefreshAction();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// for shuffle_mode, check on the correct item
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null)
		{
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null)
			{
				// Every mode other than SEQUENTIAL checks the on item.
				int id = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
					? R.id.shuffle_mode_off
					: R.id.shuffle_mode_on;
				MenuItem checkedItem = subMenu.findItem(id);
				if (checkedItem != null)
				{
					checkedItem.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null)
		{
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null)
			{
				// Unknown repeat modes leave the off item checked.
				Playlist.RepeatMode mode = getRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (mode)
				{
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
					default:
					{
						break;
					}
				}
				MenuItem checkedItem = subMenu.findItem(id);
				if (checkedItem != null)
				{
					checkedItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem)
	{
		boolean handled = false;
		int itemId = menuItem.getItemId();
		switch (itemId)
		{
			case R.id.repeat_mode_off:
			{
				if (currentPlaylist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single:
			{
				if (currentPlaylist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_all:
			{
				if (currentPlaylist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}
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
			case R.id.stop:
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			}
			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track,
					Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			// Saving the scroll position first lets restoreListPosition return to it once the
			// expanded list arrives.
			case R.id.refresh:
			{
				saveListPosition();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}
			case R.id.share:
			{
				String listening = "";
				// With a track in the service, the text is the service's now-playing title plus
				// the item url. Otherwise the playlist's current item is used, and with neither
				// the session label is used.
				if (audioService != null && audioService.hasTrack())
				{
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0)
					{
						if (!title.equals(getString(R.string.no_track)))
						{
							listening = getString(R.string.listening_to, title);
						}
					}

					AudioItem item = audioService.getCurrentItem();
					if (item != null && item.hasUrl())
					{
						if (listening.length() > 0)
						{
							listening += " ";
						}
						listening += item.url;
					}
				}
				else if (currentPlaylist != null &&
					currentPlaylist.getCurrentIndex() != -1)
				{
					listening = buildNowPlayingText(
						currentPlaylist.getCurrentItem());
				}
				if (listening.length() == 0)
				{
					listening = getString(R.string.listening_to,
						SessionCounter.getSessionLabel(this, themeResId));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, listening);
				startActivity(intent);
				handled = true;
				break;
			}
		}
		return handled ? true : super.onOptionsItemSelected(menuItem);
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// Read on every start, so a change to the default play mode is picked up when the activity
		// comes back.
		playerType = PodcastPreferences.getDefaultPlayMode(this);

		// bind to media service
		if (serviceBound == false && bindPending == false)
		{
			// The START action binds with auto-create; audioConnection completes the setup when
			// the connection arrives.
			bindPending = true;
			Intent intent = new Intent("com.quavafen.zainuddin.mz.audio.action.START",
				null, this, AudioService.class);
			intent.putExtra(PLAYER_TYPE2, 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// register receivers to be notified of audio service, ringtone and
		// playlist manager changes
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter(
				"com.quavafen.zainuddin.mz.broadcast.STATE_CHANGED");
			filter.addAction("com.quavafen.zainuddin.mz.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.quavafen.zainuddin.mz.broadcast.POSITION_CHANGED");
			filter.addAction("com.quavafen.zainuddin.mz.broadcast.TRACK_CHANGED");
			filter.addAction("com.quavafen.zainuddin.mz.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
		}
		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter(
				"com.quavafen.zainuddin.mz.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.quavafen.zainuddin.mz.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}
		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter(
				"com.quavafen.zainuddin.mz.Audio55564.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.quavafen.zainuddin.mz.Audio55564.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.quavafen.zainuddin.mz.Audio55564.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.quavafen.zainuddin.mz.Audio55564.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.quavafen.zainuddin.mz.Audio55564.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, filter);
		}
		updatePlaybackUi();
	}

	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}

	private void setTotalTimeText(String text)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(text);
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// Only an expandable list is saved, and not while the manager is already saving or
		// expanding.
		if (playlistExpandable
			&& Audio55564_PlaylistManager.isSavingOrExpanding(this) == false)
		{
			savePlaylist();
		}
		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceBound || bindPending)
		{
			unbindService(audioConnection);
			serviceBound = false;
			bindPending = false;
		}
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

		// View references are dropped so the next start looks them up again, and the spinner is
		// hidden because the menu item state does not survive a stop.
		stopTitleBlink();
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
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

		// The scroll position is saved on every pause, which also covers the case where onStop is
		// never reached.
		saveListPosition();

		// we are not saving configuration now
		retainingConfig = false;
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (gettingTrackInfoItem != null)
		{
			outState.putParcelable(SAVED_GETTING_TRACK_INFO,
				gettingTrackInfoItem);
		}
		outState.putString(SAVED_LAST_BAD_HTML, lastBadHtml);
		outState.putBoolean(SAVED_SHOWING_TRACK_INFO, showingTrackInfo);
		// The scroll offset is read from the live dialog view, so a recreated dialog can scroll
		// back to the same place.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(SAVED_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		outState.putString(SAVED_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(SAVED_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(SAVED_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(SAVED_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(SAVED_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(SAVED_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean(SAVED_START_PROGRESS, refreshSpinning);
		outState.putBoolean(SAVED_NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(SAVED_IS_EXPANDABLE, playlistExpandable);
		outState.putString(SAVED_STATUS_TEXT, statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio55564_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	/**
	 * LOADED and EXPANDED both take the manager's static current playlist, reapply the saved
	 * modes, sync the service and swap the adapter. LOADED also saves the list and refreshes the
	 * playback UI. NOT_LOADED starts an expansion, and an ERROR with ERROR_EXPANDING hides the
	 * spinner.
	 */
	public class PlaylistManagerReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.quavafen.zainuddin.mz.Audio55564.PlaylistManager.broadcast.PLAYLIST_LOADED"
				.equals(action))
			{
				// Computed before currentPlaylist is replaced, so it compares the service list
				// against the old local list. A service with no list counts as the same, while a
				// missing service counts as different.
				boolean servicePlaylistSame = true;
				if (audioService == null
					|| (audioService.getPlaylist() != null
						&& !audioService.getPlaylist().isSamePlaylist(currentPlaylist)))
				{
					servicePlaylistSame = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio55564_PlaylistManager
					.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					currentPlaylist = newPlaylist;
					currentPlaylist.repeatMode = repeatMode;
					currentPlaylist.shuffleMode = shuffleMode;

					syncServicePlaylist(currentPlaylist);
					refreshPlaylistView();
					updateModeIcons();

					// Saving right after loading stores the list with the modes just applied.
					savePlaylist();

					// Relies on audioService being non-null, which the check above guarantees
					// whenever servicePlaylistSame stays true.
					if (servicePlaylistSame)
					{
						audioService.setPlaylist(currentPlaylist);
						audioService.playerType = 0;
					}

					updatePlaybackUi();
					if (audioService != null
						&& isCurrentPlaylistPlaying()
						&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
					{
						startTitleBlink();
					}
				}
			}
			else if ("com.quavafen.zainuddin.mz.Audio55564.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
				.equals(action))
			{
				expandPlaylist();
			}
			else if ("com.quavafen.zainuddin.mz.Audio55564.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
				.equals(action))
			{
				boolean servicePlaylistSame = true;
				if (audioService == null
					|| (audioService.getPlaylist() != null
						&& !audioService.getPlaylist().isSamePlaylist(currentPlaylist)))
				{
					servicePlaylistSame = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio55564_PlaylistManager
					.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					currentPlaylist = newPlaylist;
					currentPlaylist.repeatMode = repeatMode;
					currentPlaylist.shuffleMode = shuffleMode;

					syncServicePlaylist(currentPlaylist);
					refreshPlaylistView();
					updateModeIcons();

					if (servicePlaylistSame)
					{
						audioService.setPlaylist(currentPlaylist);
						audioService.playerType = 0;
					}
				}
				hideRefreshAction();
			}
			else if ("com.quavafen.zainuddin.mz.Audio55564.PlaylistManager.broadcast.PLAYLIST_SAVED"
				.equals(action))
			{
			}
			else if ("com.quavafen.zainuddin.mz.Audio55564.PlaylistManager.broadcast.ERROR"
				.equals(action))
			{
				// PlaylistStatus.valueOf throws for a string that is not a constant name; a
				// missing extra is ignored.
				String string = intent
					.getStringExtra("com.quavafen.zainuddin.mz.PlaylistManager.extra.STATUS");
				if (string != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(string);
					switch (status)
					{
						case ERROR_EXPANDING:
						{
							hideRefreshAction();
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

	public class AudioServiceReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Broadcasts about any other playlist are ignored, so this panel follows only this
			// activity's list.
			if (!isCurrentPlaylistPlaying())
				return;

			if ("com.quavafen.zainuddin.mz.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.quavafen.zainuddin.mz.extra.STATE");
				intent.getIntExtra(PLAYER_TYPE2, 0);
				// The STATE extra must be present and name a PlaybackState constant, since
				// Enum.valueOf throws on null or an unknown name.
				switch (AudioService.PlaybackState.valueOf(state))
				{
					case Preparing:
					{
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseVisibility(true);

						stopTitleBlink();

						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					}
					// Stopping blanks the title unless it already shows no_track, so a finished
					// track's text does not linger.
					case Stopped:
					{
						resetSeekBar();

						updatePlayPauseVisibility(false);
						stopTitleBlink();
						if (statusText != null
							&& !statusText
								.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;
					}
					case Playing:
					{
						updatePlaybackUi();
						updatePlayPauseVisibility(true);

						stopTitleBlink();
						break;
					}
					case Paused:
					{
						updatePlayPauseVisibility(false);

						// flash current time
						startTitleBlink();
						break;
					}
					default:
					{
						break;
					}
				}

				// for state change, refresh the playlist
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			// for position change, update playback ui
			else if ("com.quavafen.zainuddin.mz.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int position = intent
						.getIntExtra("com.quavafen.zainuddin.mz.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.quavafen.zainuddin.mz.broadcast.NOW_PLAYING_TEXT_CHANGED"
				.equals(action))
			{
				String title = intent
					.getStringExtra("com.quavafen.zainuddin.mz.extra.NOW_PLAYING_TEXT");
				// An empty title becomes no_track. A non-empty title that arrives while the
				// service is stopped is blanked instead, unless the label already shows no_track.
				if (title == null || title.length() == 0)
				{
					title = getString(R.string.no_track);
				}
				else if (audioService != null
					&& audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
					&& statusText != null
					&& !statusText
						.equals(getString(R.string.no_track)))
				{
					title = "";
				}
				setTrackTitle(title);
			}
			else if ("com.quavafen.zainuddin.mz.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.quavafen.zainuddin.mz.broadcast.ERROR".equals(action))
			{
				// Service errors replace the title text; a missing message leaves it unchanged.
				String errorMessage = intent
					.getStringExtra("com.quavafen.zainuddin.mz.extra.ERROR_MESSAGE");
				if (errorMessage != null)
				{
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class SetRingtoneReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.quavafen.zainuddin.mz.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.quavafen.zainuddin.mz.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
		String[] permissions,
		int[] grantResults)
	{
		// The request code is the menu group, so the grant picks the ringtone type. In every case
		// the pending state is cleared afterwards, even on denial.
		switch (requestCode)
		{
			case MENU_GROUP_RINGTONE:
			{
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case MENU_GROUP_NOTIFICATION:
			{
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case MENU_GROUP_ALARM:
			{
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	private void requestRingtonePermission(int res, int position)
	{
		pendingRequestCode = res;
		pendingTrackIndex = position;
		// Writing the sound file needs external storage permission. When it is already granted the
		// change is applied at once; otherwise the answer arrives in onRequestPermissionsResult
		// under the group code.
		String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		int permissionCheck = ContextCompat.checkSelfPermission(
			this, permission);
		boolean missingPermission = (permissionCheck != PackageManager.PERMISSION_GRANTED);
		if (missingPermission)
		{
			// If the platform asks for an explanation, the dialog comes first, and only its
			// positive button requests the permission, using pendingRequestCode.
			if (ActivityCompat
				.shouldShowRequestPermissionRationale(this,
					permission))
			{
				// explain first, then request the permission
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
							{
								ActivityCompat
									.requestPermissions(
										Audio55564.this,
										new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
										pendingRequestCode);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE:
							default:
							{
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
			}
			else
			{
				// No explanation needed, we can request the permission.
				ActivityCompat
					.requestPermissions(
						this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						res);
			}
		}
		else
		{
			switch (res)
			{
				case MENU_GROUP_RINGTONE:
				{
					setRingtone(position, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case MENU_GROUP_NOTIFICATION:
				{
					setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case MENU_GROUP_ALARM:
				{
					setRingtone(position, RingtoneManager.TYPE_ALARM);
					break;
				}
				default:
				{
					break;
				}
			}
			// On the granted path the flow ends here, so the pending state is cleared right away.
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	private void requestWriteSettingsPermission(int res, int position)
	{
		// The target is remembered before the dialog, because the answer comes back through
		// onActivityResult after the system settings screen.
		pendingRequestCode = res;
		pendingTrackIndex = position;

		showPermissionDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
						// Opens the system screen where the user lets this package modify system
						// settings.
						Intent intent = new Intent(
							"android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri
							.parse("package:com.quavafen.zainuddin.mz"));
						startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
						break;
					}
					case DialogInterface.BUTTON_NEGATIVE:
					default:
					{
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
					}
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case WRITE_SETTINGS_REQUEST_CODE:
			{
				// Settings may still be unwritable when the user returns; then the flow is
				// dropped. Otherwise it continues to the storage permission step with the
				// remembered group and track.
				boolean canWriteSettings = canWriteSettings();
				if (canWriteSettings)
				{
					if (pendingRequestCode != -1
						&& pendingTrackIndex != -1)
					{
						requestRingtonePermission(pendingRequestCode,
							pendingTrackIndex);
					}
				}
				else
				{
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void showPermissionDialog(String message,
		DialogInterface.OnClickListener onClick,
		DialogInterface.OnCancelListener onCancel)
	{
		// Both buttons share one listener, which tells them apart by the which argument; a back
		// press goes to the cancel listener.
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(R.string.yes, onClick)
			.setNegativeButton(R.string.no, onClick)
			.setOnCancelListener(onCancel)
			.create()
			.show();
	}

	private void setRingtone(int index, int ringtoneType)
	{
		// Checks run in order: storage mounted, playlist present, index valid, item not live, and
		// telephony present for the ringtone type. Each failure shows its own toast instead of
		// starting the service.
		if (isExternalStorageMounted())
		{
			if (currentPlaylist != null)
			{
				AudioItem item = null;

				if (currentPlaylist.isValidIndex(index))
					item = currentPlaylist.getItem(index);
				if (item != null)
				{
					if (item.type.isLive())
					{
						// cannot set live stream
						Toast
							.makeText(
								Audio55564.this,
								getString(
									R.string.unable_to_set_live_stream,
									getRingtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
					}
					else if ((hasTelephony() == false) &&
						(ringtoneType == RingtoneManager.TYPE_RINGTONE))
					{
						// cannot set ringtone when not telephony
						Toast.makeText(Audio55564.this,
							R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
					}
					else
					{
						// SetRingtoneService gets the item, the playlist folder and the ringtone
						// type; its outcome comes back through SetRingtoneReceiver.
						Intent intent = new Intent(Audio55564.this,
							SetRingtoneService.class);
						intent.putExtra(
							"com.quavafen.zainuddin.mz.SetRingtoneService.AUDIO_ITEM",
							item);
						intent.putExtra(
							"com.quavafen.zainuddin.mz.SetRingtoneService.AUDIO_FOLDER",
							currentPlaylist.folder);
						intent.putExtra(
							"com.quavafen.zainuddin.mz.SetRingtoneService.RINGTONE_TYPE",
							ringtoneType);
						startService(intent);
					}

				}
				else
				{
					Toast.makeText(Audio55564.this,
						R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(Audio55564.this,
					R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(
				Audio55564.this,
				getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(ringtoneType)),
				Toast.LENGTH_LONG).show();
		}
	}

	private String getRingtoneTypeName(int ringtoneType)
	{
		// Only the three RingtoneManager types used in this class are accepted; any other value
		// throws IllegalArgumentException.
		int res = 0;
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
			{
				res = R.string.ringtone;
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION:
			{
				res = R.string.notification_sound;
				break;
			}
			case RingtoneManager.TYPE_ALARM:
			{
				res = R.string.alarm_sound;
				break;
			}
			default:
			{
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
		}
		return getString(res);
	}

	@Override
	public void onClick(View view)
	{
		if (view == null)
			return;
		int viewId = view.getId();
		if (viewId == R.id.play)
		{
			// Play hands the service our list and the playlist's current index, or 0 when there is
			// no playlist.
			if (audioService != null)
			{
				audioService.setPlaylist(currentPlaylist);
				audioService.playerType = 0;
				Intent intent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());
				int trackIndex = 0;
				if (currentPlaylist != null)
				{
					trackIndex = currentPlaylist.getCurrentIndex();
				}
				intent.putExtra(TRACK_INDEX, trackIndex);
				intent.putExtra(PLAYER_TYPE2, 0);
				startService(intent);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (viewId == R.id.pause)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getPauseAction(),
					null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (viewId == R.id.stop)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction(),
					null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (viewId == R.id.prev)
		{
			// With the service on our list, prev and next go to the service. Otherwise only the
			// local current index moves and the rows redraw, without starting playback.
			if (isCurrentPlaylistPlaying())
			{
				Intent intent = new Intent(audioService.getPrevAction(),
					null, this, audioService.getClass());
				startService(intent);
			}
			else
			{
				if (currentPlaylist != null)
				{
					currentPlaylist.previous();
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (viewId == R.id.next)
		{
			if (isCurrentPlaylistPlaying())
			{
				Intent intent = new Intent(audioService.getNextAction(),
					null, this, audioService.getClass());
				startService(intent);
			}
			else
			{
				if (currentPlaylist != null)
				{
					currentPlaylist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (viewId == R.id.indicator_shuffle)
		{
			// Every mode other than SEQUENTIAL counts as on, so a tap turns it off.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				// when turning on shuffle, show a message
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				// when turning off shuffle, show a message
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		}
		else if (viewId == R.id.indicator_repeat)
		{
			Playlist.RepeatMode repeatMode = getRepeatMode();
			// Taps cycle OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
			// step.
			switch (repeatMode)
			{
				case OFF:
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
						getString(R.string.repeating_current_song));
					break;
				}
				case ONE_TRACK:
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
						getString(R.string.repeating_all_songs));
					break;
				}
				case ALL_TRACKS:
				{
					setRepeatMode(Playlist.RepeatMode.OFF,
						getString(R.string.repeat_is_off));
					break;
				}
				default:
				{
					break;
				}
			}
		}
	}

	private void setTrackTitle(String title)
	{
		// The text is stored even when no view is found, so it can be saved and applied later.
		statusText = title;
		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Only expandable lists are refreshed. The stored manager status EXPANDED leads to a new
		// expansion and SAVED leads to a reload with a max age; other statuses do nothing.
		if (playlistExpandable)
		{
			AdLoader.refresh();

			PlaylistStatus status = Audio55564_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
			}
		}
	}

	/**
	 * Reconciles the cache service's entries with files on disk and with the player's state off
	 * the UI thread, and returns whether anything changed. onPostExecute then redraws the rows.
	 * The loops check isCancelled between items, so onStop can abandon a sweep.
	 */
	final class CacheSyncTask
		extends AsyncTask
	{
		Audio55564 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean valueChanged = false;
			if (activity.currentPlaylist != null &&
				activity.audioCacheService != null)
			{
				// cacheEnabled decides whether a cached file counts as available, and wifiOnly
				// decides whether queued downloads are restarted.
				boolean cacheEnabled = NetworkState.isWifi();
				boolean wifiOnly = NetworkState.isAvailable();
				if (activity.audioService != null)
				{
					boolean sameList = activity.currentPlaylist.isSamePlaylist(
						activity.audioService.getPlaylist());
					// When the service plays another list, the empty item makes sure no row
					// matches as the current track.
					AudioItem currentItem = sameList ? activity.audioService.getCurrentItem()
						: AudioItem.empty();
					int size = activity.currentPlaylist.size();
					for (int i = 0; i < size && !isCancelled(); i++)
					{
						AudioItem item = activity.currentPlaylist
							.getItem(i);
						if (item == null)
							continue;

						String itemUrl = item.url;
						boolean isCurrentTrack = item.isSameAs(currentItem);

						if (activity.audioCacheService.containsEntry(itemUrl))
						{
							CacheItem cacheItem = activity.audioCacheService
								.getCacheItem(itemUrl);
							// A cached flag without a usable file is cleared. A DOWNLOADED entry
							// without the flag gets it when the file exists, and is reset to NONE
							// otherwise.
							if (cacheItem.cached)
							{
								if (!(cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)))
								{
									activity.audioCacheService.setCacheFlag(itemUrl, false);
									valueChanged = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								// verify that file exists
								if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))
								{
									activity.audioCacheService.setCacheFlag(itemUrl,
										true);
								}
								else
								{
									activity.audioCacheService.setStatus(itemUrl,
										CacheItem.CacheState.NONE);
								}
								valueChanged = true;
							}
							// restart queued downloads, mark other playing
							// entries as stopped
							CacheItem.CacheState status = cacheItem.state;
							if (wifiOnly && status == CacheItem.CacheState.QUEUED)
							{
								if (item.isDownloadable() &&
									(item.type.isLive() == false))
								{
									activity.audioCacheService.downloadAutoplay(
										item.url, false);
								}
							}
							else if ((status == CacheItem.CacheState.PLAYING ||
								status == CacheItem.CacheState.STREAMING)
								&& (!sameList || !isCurrentTrack))
							{
								// only allow current track to show playing
								// icon
								activity.audioCacheService.setStatus(itemUrl,
									CacheItem.CacheState.STOPPED);
								valueChanged = true;
							}
						}

						// update cache status for current play track
						if (sameList && isCurrentTrack)
						{
							CacheItem.CacheState status;
							// Playing while streaming gives STREAMING, playing otherwise gives
							// PLAYING, and paused gives PAUSED. A track that is neither playing
							// nor paused is left unchanged.
							if (activity.audioService.isPlaying())
							{
								if (activity.audioService.isStreaming())
								{
									status = CacheItem.CacheState.STREAMING;
								}
								else
								{
									status = CacheItem.CacheState.PLAYING;
								}
							}
							else
							{
								if (!activity.audioService.isPaused())
								{
									// track is not playing, not paused
									continue;
								}
								status = CacheItem.CacheState.PAUSED;
							}
							activity.audioCacheService.setStatus(itemUrl,
								status);
							valueChanged = true;
						}
					}
				}
				else
				{
					// Without a service only the file-consistency checks run, and no playback
					// states are touched.
					int size = activity.currentPlaylist.size();
					for (int i = 0; i < size && !isCancelled(); i++)
					{
						AudioItem item = activity.currentPlaylist
							.getItem(i);
						if (item == null)
							continue;
						String itemUrl = item.url;
						if (activity.audioCacheService.containsEntry(itemUrl))
						{
							CacheItem cacheItem = activity.audioCacheService
								.getCacheItem(itemUrl);
							if (cacheItem.cached)
							{
								if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))
								{
									continue;
								}
								activity.audioCacheService.setCacheFlag(itemUrl, false);
							}
							else
							{
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
								{
									continue;
								}
								// verify that file exists
								if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))
								{
									activity.audioCacheService.setCacheFlag(itemUrl,
										true);
								}
								else
								{
									activity.audioCacheService.setStatus(itemUrl,
										CacheItem.CacheState.NONE);
								}
							}
							valueChanged = true;
						}
					}
				}
			}
			return valueChanged;
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean valueChanged = (Boolean)result;
			// The rows are redrawn only for a finished, uncancelled sweep that changed something.
			if (!isCancelled() && valueChanged && activity.playlistView != null)
			{
				RecyclerView.Adapter adapter = activity.playlistView
					.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	public class AudioCacheServiceReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{
			// The info view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState
			// can reach its fields and scroll view. OK and cancel both clear showingTrackInfo.
			case DIALOG_TRACK_INFO:
			{
				LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(
					R.layout.audio_track_info, null);

				dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.audio_context_menu_track_info)
					.setView(trackInfoView)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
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
				break;
			}
			case DIALOG_GETTING_TRACK_INFO:
			{
				ProgressDialog pd = new ProgressDialog(this);
				dialog = pd;
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				// Cancelling stops the fetch and removes the dialog, so the next showDialog builds
				// a fresh one.
				pd.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackInfoItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				break;
			}
			default:
			{
				dialog = super.onCreateDialog(id);
				break;
			}
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
			case DIALOG_TRACK_INFO:
			{

				// Each optional section (heading, divider and text) is shown only when its value
				// is non-empty. The title falls back to track_has_no_title.
				if (showingTrackInfo && trackInfoView != null)
				{
					View view = null;
					View lineView = null;
					TextView textView = null;

					textView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (textView != null)
					{
						if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						{
							textView.setText(trackInfoTitle);
						}
						else
						{
							textView.setText(getString(R.string.track_has_no_title));
						}
					}
					view = trackInfoView.findViewById(R.id.artist_heading);
					lineView = trackInfoView.findViewById(R.id.artist_line);
					TextView textView2 = (TextView)trackInfoView.findViewById(
						R.id.artist_text);
					if (trackInfoArtist != null &&
						trackInfoArtist.length() > 0)
					{
						if (view != null)
							view.setVisibility(View.VISIBLE);
						if (lineView != null)
							lineView.setVisibility(View.VISIBLE);
						if (textView2 != null)
						{
							textView2.setText(trackInfoArtist);
							textView2.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (view != null)
							view.setVisibility(View.GONE);
						if (lineView != null)
							lineView.setVisibility(View.GONE);
						if (textView2 != null)
							textView2.setVisibility(View.GONE);
					}
					view = trackInfoView.findViewById(R.id.album_heading);
					lineView = trackInfoView.findViewById(R.id.album_line);
					textView2 = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null &&
						trackInfoAlbum.length() > 0)
					{
						if (view != null)
							view.setVisibility(View.VISIBLE);
						if (lineView != null)
							lineView.setVisibility(View.VISIBLE);
						if (textView2 != null)
						{
							textView2.setText(trackInfoAlbum);
							textView2.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (view != null)
							view.setVisibility(View.GONE);
						if (lineView != null)
							lineView.setVisibility(View.GONE);
						if (textView2 != null)
							textView2.setVisibility(View.GONE);
					}
					view = trackInfoView.findViewById(R.id.year_heading);
					lineView = trackInfoView.findViewById(R.id.year_line);
					textView2 = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null &&
						trackInfoYear.length() > 0)
					{
						if (view != null)
							view.setVisibility(View.VISIBLE);
						if (lineView != null)
							lineView.setVisibility(View.VISIBLE);
						if (textView2 != null)
						{
							textView2.setText(trackInfoYear);
							textView2.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (view != null)
							view.setVisibility(View.GONE);
						if (lineView != null)
							lineView.setVisibility(View.GONE);
						if (textView2 != null)
							textView2.setVisibility(View.GONE);
					}
					view = trackInfoView.findViewById(R.id.shoutcast_heading);
					lineView = trackInfoView.findViewById(R.id.shoutcast_line);
					textView2 = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null &&
						trackInfoShoutcast.length() > 0)
					{
						if (view != null)
							view.setVisibility(View.VISIBLE);
						if (lineView != null)
							lineView.setVisibility(View.VISIBLE);
						if (textView2 != null)
						{
							textView2.setText(trackInfoShoutcast);
							textView2.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (view != null)
							view.setVisibility(View.GONE);
						if (lineView != null)
							lineView.setVisibility(View.GONE);
						if (textView2 != null)
							textView2.setVisibility(View.GONE);
					}
					view = trackInfoView
						.findViewById(R.id.description_heading);
					lineView = trackInfoView
						.findViewById(R.id.description_line);
					textView2 = (TextView)trackInfoView
						.findViewById(R.id.description_text);
					if (trackInfoDescription != null &&
						trackInfoDescription.length() > 0)
					{
						if (view != null)
							view.setVisibility(View.VISIBLE);
						if (lineView != null)
							lineView.setVisibility(View.VISIBLE);
						if (textView2 != null)
						{
							textView2.setText(trackInfoDescription);
							textView2.setVisibility(View.VISIBLE);
							ScrollView scrollView = (ScrollView)trackInfoView
								.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								final ScrollView sv = scrollView;
								// Scrolling is posted so it runs after the text has been laid out;
								// scrolling before layout would have no effect.
								scrollView.post(new Runnable()
								{
									@Override
									public void run()
									{
										sv.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (view != null)
							view.setVisibility(View.GONE);
						if (lineView != null)
							lineView.setVisibility(View.GONE);
						if (textView2 != null)
							textView2.setVisibility(View.GONE);
					}
				}
				break;
			}
			case DIALOG_GETTING_TRACK_INFO:
			{
				final AudioItem item = gettingTrackInfoItem;
				// With no item, the removal is posted so it runs after this prepare call returns.
				if (item == null)
				{
					if (handler != null)
					{
						handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								removeDialog(DIALOG_GETTING_TRACK_INFO);
							}
						});
					}
					break;
				}
				// A live item is fetched only if its url is not the last bad one, and a null or
				// empty answer marks the url as bad. A known bad url shows the dialog at once with
				// an empty result.
				if (item.type.isLive())
				{
					// check if html is changed
					if (isNewHtml(item.url))
					{
						gettingTrackInfoItem = item;

						HtmlFetchTask task = new HtmlFetchTask(new TrackInfoTask.Listener()
						{
							@Override
							public void onTrackInfo(DownloadResult result)
							{
								if (result == null || result == DownloadResult.empty())
								{
									lastBadHtml = item.url;
								}
								showTrackInfoDialog(item, result);
							}
						});
						trackInfoTask = task;
						task.execute(new String[] { item.url });
					}
					else
					{
						showTrackInfoDialog(item, DownloadResult.empty());
					}
					break;
				}

				gettingTrackInfoItem = item;
				TrackInfoTask.Listener infoCallback = new TrackInfoTask.Listener()
				{
					@Override
					public void onTrackInfo(DownloadResult result)
					{
						showTrackInfoDialog(item, result);
					}
				};

				if (item.isAsset())
				{
					AssetInfoTask task = new AssetInfoTask(infoCallback);
					trackInfoTask = task;
					try
					{
						String filepath = item.url;
						String folder = currentPlaylist != null ? currentPlaylist.folder : null;
						// A non-empty playlist folder prefixes the asset path: folder a and url
						// b.mp3 open a/b.mp3. A failed open clears the task and still shows the
						// dialog with a null result.
						if (folder != null && !"".equals(folder))
						{
							filepath = folder + "/" + filepath;
						}
						task.execute(new AssetFileDescriptor[] { getAssets().openFd(filepath) });
					}
					catch (IOException e)
					{
						e.printStackTrace();
						trackInfoTask = null;
						gettingTrackInfoItem = null;

						if (handler != null)
						{
							handler.post(new Runnable()
							{
								@Override
								public void run()
								{
									showTrackInfoDialog(item, null);
								}
							});
						}
					}
				}
				else
				{
					// Non-asset, non-live items are probed by url with StreamInfoTask.
					StreamInfoTask task = new StreamInfoTask(infoCallback);
					trackInfoTask = task;
					task.execute(new String[] { item.url });
				}
				break;
			}
		}
	}

	private boolean isNewHtml(String url)
	{
		// A null url counts as not new, so no fetch starts for it.
		boolean newHtml = (url != null &&
			!url.equals(lastBadHtml));
		return newHtml;
	}

	/**
	 * A null or empty() result leaves only the item title and an empty status block. Artist, album
	 * and year are always blanked, so onPrepareDialog hides those rows.
	 */
	private void fillTrackInfo(AudioItem item, DownloadResult result)
	{
		if (result == null || result == DownloadResult.empty())
		{
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		else
		{
			String newline = System.getProperty("line.separator");
			// The song title is appended after a blank line. For example, title "T" with
			// song title "D" gives "T", an empty line, then "D".
			if (result.getSongTitle().length() > 0)
				trackInfoTitle = item.title + newline + newline +
					result.getSongTitle();
			else
				trackInfoTitle = item.title;

			// Builds five lines: online or offline status, current and unique listeners, peak
			// listeners, maximum listeners and bitrate. Any non-zero online value counts as
			// online.
			trackInfoShoutcast = new StringBuilder()
				.append(getString(result.online != 0
					? R.string.metadata_status_online
					: R.string.metadata_status_offline))
				.append(newline)
				.append(getString(R.string.metadata_current_listeners,
					Integer.valueOf(result.currentListeners),
					Integer.valueOf(result.uniqueListeners)))
				.append(newline)
				.append(getString(R.string.metadata_peak_listeners,
					Integer.valueOf(result.peakListeners)))
				.append(newline)
				.append(getString(R.string.metadata_max_listeners,
					Integer.valueOf(result.maxListeners)))
				.append(newline)
				.append(getString(R.string.metadata_bitrate,
					Integer.valueOf(result.bitrate)))
				.toString();
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	private void showTrackInfoDialog(final AudioItem item,
		final DownloadResult result)
	{
		// Task state is cleared at once, while the dialog swap is posted to the handler so
		// removal, filling and display run together on the main thread. The scroll offset restarts
		// at 0 for new info.
		trackInfoTask = null;
		gettingTrackInfoItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					fillTrackInfo(item, result);
					trackInfoScrollY = 0;
					showingTrackInfo = true;

					showDialog(DIALOG_TRACK_INFO);
				}
			});
		}
	}

	@Override
	public void onDestroy()
	{
		// A running fetch is cancelled so its listener does not touch dialogs after destruction;
		// the service reference is dropped as well.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}
}
