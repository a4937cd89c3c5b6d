/*
 * Shows one podcast's episode list and drives playback from it. onCreate builds the playlist from
 * resource arrays, or asks the playlist manager service to load the saved JSON;
 * PlaylistManagerReceiver then installs the result, syncs it with the audio service and refreshes
 * the RecyclerView. onStart binds the audio and cache services and registers four local receivers,
 * and onStop saves, cancels the sync task, unbinds and unregisters them, so audioCacheService is
 * only set between those callbacks. Context menu, toolbar and button actions become intents to the
 * services, and CacheSyncTask matches cache entries against files and playback state. The track
 * info dialog is built across onCreateDialog, onPrepareDialog and the saved instance state.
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
import java.util.Date;

/**
 * EpisodeListAdapter is built in refreshList with this activity passed three times, so the adapter
 * calls back here for row clicks, row context menus and its other listener duties.
 */
public class Podcast36602 extends AndromoActivity
implements View.OnClickListener,
PlaylistAdapter.TrackClickListener,
PlaylistAdapter.TrackMenuListener,
EpisodeListAdapter.ProgressListener,
EpisodeListAdapter.AdLoadListener {

	/**
	 * Shared by every instance; isParentReachable passes it this activity and the "material" key.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Set in playerConnection.onServiceConnected and set to null in onDestroy; it stays null until
	 * the first bind completes, so every use checks it first.
	 */
	private AudioService audioService;
	/**
	 * The bind is started in onStart or playTrack, and connecting hands the activity's playlist to
	 * the service or adopts the service's copy, then handles any pending autoplay.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The service is reached through the binder's serviceRef, and the result of get() can
			// be null, which is why the block below checks audioService again.
			ServiceBinder binder = (ServiceBinder)service;
			audioService = (AudioService)binder.serviceRef.get();
			audioServiceBound = true;
			isLoggingEnabled();

			// A service with no playlist or an empty one is given this screen's playlist.
			// isCacheEnabled always returns true, so autoplay is switched on.
			if (playlist != null && audioService != null) {
				Playlist updatedPlaylist = audioService.getPlaylist();
				if (updatedPlaylist == null || updatedPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = AUDIO_PLAYER_TYPE;
					audioService.setAutoPlay(isCacheEnabled());
				} else if (playlist.isSamePlaylist(updatedPlaylist)) {
					playlist = updatedPlaylist;
					audioService.playerType = AUDIO_PLAYER_TYPE;
					audioService.setAutoPlay(isCacheEnabled());
					isCacheEnabled();

					EpisodeListAdapter adapter = (EpisodeListAdapter)recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(updatedPlaylist);
					}
				}
				// A cache sync runs on every player connection, because the playing and streaming
				// states it writes depend on what the service is doing.
				isCacheEnabled();
				cacheSyncTask = new CacheSyncTask();
				if (cacheSyncTask != null) {
					cacheSyncTask.execute();
				}
				// The && binds tighter than ||, so a track plays when the service is stopped, or
				// when it is paused on another playlist. Example: autoPlayTrack 2 with the service
				// paused on this playlist plays nothing. In both cases the index is reset to -1,
				// so the request is used once.
				if (autoPlayTrack >= 0) {
					if (audioService.isStopped() || audioService.isPaused() && !isPlayingThisPlaylist()) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			// The goto current track item depends on audioService, so the options menu is rebuilt
			// once the service is known.
			supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Only the flag is cleared; audioService keeps its last value until onDestroy.
			audioServiceBound = false;
		}
	};

	/**
	 * True once cacheConnection has connected; onStop clears it together with cacheServiceStarted.
	 */
	private boolean cacheServiceBound;
	private boolean cacheServiceStarted;
	private AudioCacheService audioCacheService;
	/**
	 * Bound with BIND_AUTO_CREATE and BIND_IMPORTANT in onStart. Connecting loads the cache files,
	 * hands the service to the adapter as its CacheListener and starts a cache sync.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			audioCacheService = (AudioCacheService)binder.serviceRef.get();
			cacheServiceBound = true;

			// The shared cache file is selected first and the per-playlist file merged into it; a
			// LOADED broadcast naming either file later starts another sync in
			// AudioCacheServiceReceiver.
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.mergeCache("Podcast36602_cache.dat");
			isCacheEnabled();
			// Autoplay is only switched on when the audio service is already holding this
			// playlist.
			if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
				audioService.setAutoPlay(true);
			}
			// The adapter queries and listens to the cache service for each row's download state
			// and saved progress.
			EpisodeListAdapter adapter = (EpisodeListAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheListener(audioCacheService);
			}
			cacheSyncTask = new CacheSyncTask();
			if (cacheSyncTask != null) {
				cacheSyncTask.execute();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheServiceBound = false;
			// Dropping the listener target and the adapter's listener stops rows from reading a
			// service that is gone.
			cacheItemTarget = null;
			isCacheEnabled();
			EpisodeListAdapter adapter = (EpisodeListAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheListener((CacheListener)null);
			}
		}
	};

	/**
	 * The four receivers are created and registered in onStart only while null, and unregistered
	 * and set to null in onStop, so each is registered at most once at a time.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Last text given to setStatusText; saved under EXTRA_STATUS and shown again in onCreate after
	 * a restart.
	 */
	private String statusText;
	/**
	 * Most recently started sync task; onStop cancels it with interruption allowed.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * The playlist shown in the list. It stays null until onCreate builds it or a manager
	 * broadcast supplies one, and PlaylistManagerReceiver replaces it each time the manager loads
	 * or expands.
	 */
	private Playlist playlist;
	protected RecyclerView recyclerView;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheListener cacheItemTarget;

	private TextView currentTimeView;
	private TextView trackTitleView;
	private SeekBar seekBar;
	private View trackInfoView;
	/**
	 * True while the track info dialog is on screen; the dialog's OK and cancel clear it, and it
	 * is saved so a rebuilt activity shows the dialog again.
	 */
	boolean showingTrackInfo;
	/**
	 * Vertical scroll of the track info text; read from the scroll view in onSaveInstanceState and
	 * applied again in onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * Only updated by onToolbarSwatchReady when the background color is not -1.
	 */
	private int toolbarColor;
	private int swatchBackgroundColor = -536870913;
	private int swatchTextColor = -536870913;

	/**
	 * When true, the next refresh or service connection plays track 0; onCreate sets it to false.
	 */
	private boolean autoPlayPending;
	/**
	 * Track index taken from the launch intent's EXTRA_AUTOPLAY_TRACK; -1 means no track to
	 * autoplay.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Display rotation read in onCreate; -1 until then.
	 */
	private int displayRotation = -1;

	/**
	 * Shared by restoreListPosition and saveListState to read and set the first visible row.
	 */
	protected LinearLayoutManager layoutManager;
	/**
	 * Result of Playlist.isExpandable over the track types and files arrays. When true the
	 * playlist goes through the manager's load, expand and save steps and a refresh action is
	 * offered; when false it is built straight from the resource arrays.
	 */
	private boolean playlistExpandable;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainingInstance;

	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; saved in the instance state so a
	 * rebuilt activity keeps the same menu.
	 */
	private boolean needRefreshAction;
	/**
	 * The refresh item while the menu has one, otherwise null; the spinner is attached to it as an
	 * action view.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * -1 means not yet chosen; onCreate fills it from SessionCounter.getSessionIndex, and it is
	 * passed to getSessionLabel for the fallback share text.
	 */
	int themeColor = -1;
	/**
	 * The set-as request and its track index held across the asynchronous settings and permission
	 * steps; -1 in both means nothing is pending, and every end of the flow resets them.
	 */
	private int permissionRequestType = -1;
	private int permissionTrackIndex = -1;
	/**
	 * Replaced in onStart by the stored default play mode.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast reused by setRepeatMode, so quick taps replace the message instead of queueing new
	 * toasts.
	 */
	private Toast toast = null;

	/**
	 * audioServiceBound becomes true on connection. audioServiceStarted becomes true as soon as
	 * bindService is called, so a second bind is not made while the first is still connecting.
	 */
	private boolean audioServiceBound = false;
	private boolean audioServiceStarted = false;
	/**
	 * Each flag must be true for its set-as action in onContextItemSelected to do anything.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	/**
	 * Toggled by the blink runnable, which shows currentTimeView when it is true and hides it when
	 * it is false.
	 */
	private boolean blinkVisible = false;
	/**
	 * shareEnabled controls the share entry in the track context menu and its handling;
	 * showShareAction controls the share item in the options menu.
	 */
	private boolean shareEnabled = true;
	private boolean showShareAction = true;
	/**
	 * True while a spinner start is waiting for the refresh menu item to exist.
	 * startRefreshAnimation clears it once the action view is set, and onCreateOptionsMenu starts
	 * the spinner when it finds it true.
	 */
	private boolean refreshSpinning;

	/**
	 * Created while the activity is constructed on the main thread, so runnables posted from the
	 * track info task listeners run on the main thread.
	 */
	private final Handler mainHandler = new Handler();
	/**
	 * Each run flips currentTimeView between visible and invisible, as long as that view has been
	 * found.
	 */
	private BlinkHandler blinkHandler = new BlinkHandler(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				int visibility = blinkVisible? View.VISIBLE : View.INVISIBLE;
				currentTimeView.setVisibility(visibility);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * URL of the last live stream whose status page fetch failed; written from a posted runnable
	 * and saved in the instance state.
	 */
	volatile String lastBadHtml;
	/**
	 * Item whose track info is being fetched. It is saved as a Parcelable, so after a restart
	 * onCreate treats the track info dialog as still wanted.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * Running metadata task; cancelled when the progress dialog is cancelled and in onDestroy.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Text for the track info dialog, filled by setTrackInfo or restored from the instance state
	 * and read by onPrepareDialog.
	 */
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Sets the seek bar and time label from the service position. A position of -1 sets the bar to
	 * -1 and the label to "0:00". While the service is playing it posts itself again after 1000
	 * ms, so it stops once playback stops. With no seek bar it changes nothing.
	 */
	private Runnable seekUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						if (currentTimeView == null) {
							currentTimeView = (TextView)findViewById(R.id.time_current);
						}
						if (currentTimeView != null) {
							String timeString = TimeFormatter.format(position);
							currentTimeView.setText(timeString);
						}
					} else {
						seekBar.setProgress(position);
						if (currentTimeView == null) {
							currentTimeView = (TextView)findViewById(R.id.time_current);
						}
						if (currentTimeView != null) {
							currentTimeView.setText("0:00");
						}
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(seekUpdater, 1000);
					}
					return;
				}
				isLoggingEnabled();
			}
		}
	};

	/**
	 * Wraps the play intent in a service PendingIntent with flags 0. PendingIntents whose intents
	 * differ only in extras are treated as the same one, so callers pass a distinct requestCode to
	 * keep each track's extras.
	 */
	static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist, int trackIndex,
			String trackTitle, int requestCode) {
		Intent intent = buildPlayIntent(context, playlist, trackIndex, trackTitle);
		PendingIntent pendingIntent = PendingIntent.getService(context, requestCode, intent, 0);
		return pendingIntent;
	}

	/**
	 * Builds a PLAY intent for AudioService that carries the track index, player type, playlist
	 * id, the manager's prefs name, an optional title, and a PendingIntent that starts the
	 * manager's load of the playlist JSON.
	 */
	private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String trackTitle) {
		Intent intent = new Intent("com.quavafen.zainuddin.mz.audio.action.PLAY", null, context, AudioService.class);
		intent.putExtra("com.quavafen.zainuddin.mz.extra.TRACK_INDEX", trackIndex);
		intent.putExtra("com.quavafen.zainuddin.mz.extra.PLAYER_TYPE", AUDIO_PLAYER_TYPE);
		if (playlist != null) {
			intent.putExtra("com.quavafen.zainuddin.mz.extra.PLAYLIST_ID", playlist.id);
		}
		String type = Podcast36602_PlaylistManager.getPrefsName();
		intent.putExtra("com.quavafen.zainuddin.mz.extra.PLAYLIST_MANAGER_PREFIX", type);
		// The title extra is only added when it is non-null and non-empty.
		if (trackTitle != null && !trackTitle.isEmpty()) {
			intent.putExtra("com.quavafen.zainuddin.mz.extra.TITLE", trackTitle);
		}
		Intent loadIntent = Podcast36602_PlaylistManager.buildLoadIntent(context, "Podcast36602_playlist.json");
		// The load PendingIntent gets a fresh request code from RequestCodes.next(), so it does
		// not reuse an earlier one with the same load intent.
		PendingIntent pendingIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
		intent.putExtra("com.quavafen.zainuddin.mz.extra.PLAYLIST_LOAD_INTENT", pendingIntent);
		return intent;
	}

	/**
	 * Builds the share text: the title, then album, artist and date in parentheses as present,
	 * then the uri, all inside R.string.listening_to. For example, title "Ep 1" and artist "Host"
	 * with no album or date give "Ep 1 (Host) " followed by the uri. Without a title only the uri
	 * is used, and a null or empty uri then leaves the text empty.
	 */
	private String buildTrackDescription(AudioItem item) {
		StringBuilder trackDescription = new StringBuilder();
		if (item != null) {
			String s = item.title;
			if (s != null && s.length() > 0) {
				trackDescription.append(s);
				String album = item.album;
				String artist = item.artist;
				String timestamp = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasDate = timestamp != null && timestamp.length() > 0;
				if (hasAlbum || hasArtist || hasDate) {
					trackDescription.append(" ").append("(");
					if (hasAlbum) {
						trackDescription.append(album);
						if (hasArtist) {
							trackDescription.append(", ").append(artist);
						}
						if (hasDate) {
							Date d = DateParser.parse(item.year);
							trackDescription.append(", ").append(DateUtils.formatDateTime(
									this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE));
						}
					} else if (hasArtist) {
						trackDescription.append(artist);
						if (hasDate) {
							Date d = DateParser.parse(item.year);
							trackDescription.append(", ").append(DateUtils.formatDateTime(
									this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE));
						}
					} else if (hasDate) {
						Date d = DateParser.parse(item.year);
						trackDescription.append(DateUtils.formatDateTime(
								this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE));
					}
					trackDescription.append(")");
				}
				s = trackDescription.toString(); // get full track info so far
				if (s.length() > 0) {
					s += " ";
				}
				s += item.url;
				trackDescription.setLength(0);
				trackDescription.append(s);
			} else {
				s = item.url;
				if (s != null && s.length() > 0) {
					trackDescription.append(item.url);
				}
			}
		}
		String msg = trackDescription.toString();
		// When nothing was gathered the result is the empty string, and callers then fall back to
		// a session label.
		return msg.length() > 0 ? getString(R.string.listening_to, msg) : "";
	}

	/**
	 * Records the request, then checks the storage write permission. If it is missing, the
	 * rationale dialog or the system request runs, and the answer arrives in
	 * onRequestPermissionsResult with requestType as the request code. If it is already granted,
	 * the ringtone is set at once. Example: type 2 with position 5 calls setRingtone(5,
	 * TYPE_NOTIFICATION).
	 */
	private void startPermissionFlow(int requestType, int position) {
		this.permissionRequestType = requestType;
		this.permissionTrackIndex = position;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									// The request code is the menu group id, so
									// onRequestPermissionsResult can tell which sound type to set.
									ActivityCompat.requestPermissions(Podcast36602.this,
											new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
											permissionRequestType);
									break;
								// The No button shares this listener, so any answer other than the
								// positive one drops the pending request.
								default:
									permissionRequestType = -1;
									permissionTrackIndex = -1;
									break;
								}
							}
						}, new DialogInterface.OnCancelListener() {

							@Override
							public void onCancel(DialogInterface dialog) {
								permissionRequestType = -1;
								permissionTrackIndex = -1;
							}
						});
				// Returning here keeps the pending type and index for the dialog or permission
				// callback that follows.
				return;
			}
			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
			return;
		}
		switch (requestType) {
		case AUDIO_CONTEXT_MENU_GROUP_SET_AS_RINGTONE:
			setRingtone(position, RingtoneManager.TYPE_RINGTONE);
			break;
		case AUDIO_CONTEXT_MENU_GROUP_SET_AS_NOTIFICATION:
			setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case AUDIO_CONTEXT_MENU_GROUP_SET_AS_ALARM:
			setRingtone(position, RingtoneManager.TYPE_ALARM);
			break;
		default:
			break;
		}
		// Reached only when the permission was already granted, so the request is finished and the
		// pending values are cleared.
		this.permissionRequestType = -1;
		this.permissionTrackIndex = -1;
	}

	/**
	 * Starts the manager's LOAD of the playlist JSON with maxAge as the allowed age in
	 * milliseconds; the answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.quavafen.zainuddin.mz.Podcast36602.PlaylistManager.action.LOAD", null, this,
				Podcast36602_PlaylistManager.class);
		intent.putExtra("com.quavafen.zainuddin.mz.PlaylistManager.extra.FILENAME", "Podcast36602_playlist.json");
		intent.putExtra("com.quavafen.zainuddin.mz.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Clears the task and the pending item at once, then posts the dialog work: the progress
	 * dialog is removed, the fields are filled, the scroll is reset to the top and the info dialog
	 * is shown.
	 */
	private void showTrackInfo(final AudioItem audioItem, final DownloadResult fetchResult) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (mainHandler != null) {
			mainHandler.post(new Runnable() {

				@Override
				public void run() {
					removeDialog(Dialogs.DIALOG_GETTING_TRACK_INFO);
					setTrackInfo(audioItem, fetchResult);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(Dialogs.DIALOG_TRACK_INFO);
				}
			});
		}
	}

	/**
	 * Applies the mode to the service and the playlist, then stores the enum name under
	 * REPEAT_MODE in the shared preferences file; commit writes it synchronously. A null or empty
	 * message skips the toast, as the options menu items do.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences preferences = getSharedPreferences("com.quavafen.zainuddin.mz.SoundBoardActivity", 0);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * For a non-empty result the title gets two line separators and the song title. Example: item
	 * "Radio" and song "Song" give "Radio", a blank line, then "Song". Online state, listeners,
	 * peak, maximum and bitrate then go one per line into the Shoutcast text. Artist, album and
	 * year are always set to empty, so onPrepareDialog hides those rows.
	 */
	void setTrackInfo(AudioItem item, DownloadResult result) {
		String shoutcastInfo;
		// DownloadResult.empty() is compared by reference, so only that exact instance counts as
		// no data.
		if (result != null && result != DownloadResult.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			trackInfoTitle = result.getSongTitle().length() > 0
					? item.title + lineSeparator + lineSeparator + result.getSongTitle() : item.title;
			shoutcastInfo = new StringBuilder()
					.append(getString(result.online != 0 ? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)))
					.append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners,
							Integer.valueOf(result.peakListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners,
							Integer.valueOf(result.maxListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_bitrate,
							Integer.valueOf(result.bitrate))).toString();
		} else {
			trackInfoTitle = item.title;
			shoutcastInfo = "";
		}
		trackInfoShoutcast = shoutcastInfo;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Yes and No share clickListener, and its which argument tells them apart; dismissing the
	 * dialog goes to cancelListener.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(R.string.yes, clickListener).setNegativeButton(R.string.no, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	// Constant switches left in place of disabled debug output.
	static boolean isLoggingEnabled() {
		return false;
	}

	/**
	 * True for any non-null URL other than the one stored as the last failure; null gives false.
	 */
	private boolean isNewBadHtml(String uri) {
		return uri != null && !uri.equals(lastBadHtml);
	}

	/**
	 * Asks first in a dialog. Yes opens the system write settings screen for this package; its
	 * result returns to onActivityResult under REQUEST_WRITE_SETTINGS, and that goes on to the
	 * storage permission step.
	 */
	private void startWriteSettingsFlow(int requestType, int position) {
		this.permissionRequestType = requestType;
		this.permissionTrackIndex = position;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.quavafen.zainuddin.mz"));
							startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
							break;
						default:
							permissionRequestType = -1;
							permissionTrackIndex = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						permissionRequestType = -1;
						permissionTrackIndex = -1;
					}
				});
	}

	/**
	 * Hands newPlaylist to the service while keeping what the service is playing. With no service
	 * playlist, the new one is set as is. With the same object as this screen's playlist, only the
	 * playback state is copied. With a different instance of the same playlist, the current index
	 * is carried over too. With an unrelated playlist, the method returns and leaves the service
	 * alone.
	 */
	private void syncWithServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				if (!servicePlaylist.equals(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's index is kept when it still points at the service's current
					// item. Otherwise the item is looked up in newPlaylist, first by equality and
					// then by URL. Example: index -1 while playing URL u, found at 4 in
					// newPlaylist, gives index 4.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUrl(currentItem.url);
							}
						} else {
							index = -1;
						}
					}
					// An index that is not valid in the new playlist is not applied, so the new
					// playlist keeps its own current index.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = AUDIO_PLAYER_TYPE;
		}
	}

	/**
	 * The title view is looked up lazily; playTrack and onStop set it to null, so the next call
	 * finds it again in the current layout.
	 */
	private void setStatusText(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	static boolean isNowPlayingTextEnabled() {
		return false;
	}

	/**
	 * Marks the position as current and fetches the row item from the adapter. Only with both an
	 * item and a service does it send a PLAY intent with the track index and, when the cache has
	 * saved progress of 0 or more, a SEEK_TO so playback resumes there.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		EpisodeListAdapter adapter = (EpisodeListAdapter)recyclerView.getAdapter();
		AudioItem audioItem;
		if (adapter != null) {
			audioItem = (AudioItem)adapter.getItem(position);
		} else {
			audioItem = null;
		}
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = AUDIO_PLAYER_TYPE;
			audioService.setAutoPlay(true);
			// The action and class come from the bound service itself, so the intent goes to the
			// same service instance this screen is bound to.
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.quavafen.zainuddin.mz.extra.TRACK_INDEX", position);
			if (audioCacheService != null) {
				int seekTo = audioCacheService.getProgress(audioItem.url);
				if (seekTo >= 0) {
					intent.putExtra("com.quavafen.zainuddin.mz.extra.SEEK_TO", seekTo);
				}
			}
			// startService runs first so the service keeps going after an unbind, and bindService
			// is only called when there is no binding yet.
			startService(intent);
			trackTitleView = null;
			if (!audioServiceBound) {
				audioServiceStarted = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Checks in order: storage mounted, playlist present, valid index, item present. It then
	 * refuses live streams, and refuses the ringtone type on devices without telephony. Otherwise
	 * it passes the item, the playlist folder and the type to SetRingtoneService. Each refusal
	 * shows a long toast naming the reason.
	 */
	private void setRingtone(int position, int ringtoneType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem audioItem;
				if (playlist.isValidIndex(position)) {
					audioItem = playlist.getItem(position);
				} else {
					audioItem = null;
				}
				if (audioItem != null) {
					if (audioItem.type.isLive()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
						return;
					}
					// Only the ringtone type needs telephony; notification and alarm sounds go on
					// without it.
					if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.quavafen.zainuddin.mz.SetRingtoneService.AUDIO_ITEM", audioItem);
					intent.putExtra("com.quavafen.zainuddin.mz.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.quavafen.zainuddin.mz.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
				Toast.LENGTH_LONG).show();
	}

	/**
	 * Constant true; onServiceConnected passes it to setAutoPlay.
	 */
	static boolean isCacheEnabled() {
		return true;
	}

	/**
	 * Applied to each playlist that PlaylistManagerReceiver installs after a load or an expansion.
	 */
	static Playlist.RepeatMode getDefaultRepeatMode() {
		return Playlist.RepeatMode.OFF;
	}

	/**
	 * Maps the three RingtoneManager types to their display names; any other value throws, for
	 * example TYPE_ALL (7) gives "Invalid type: 7".
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int resId;
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			resId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			resId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			resId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
		}
		return getString(resId);
	}

	static boolean isPlaylistLoggingEnabled() {
		return false;
	}

	/**
	 * Gives "podcast_event".
	 */
	private static String buildEventName() {
		return "Podcast".toLowerCase() + "_event";
	}

	/**
	 * Publishes an empty playlist skeleton (id, manual expand mode, shuffle, repeat off, detail
	 * activity) through setCurrentPlaylist before starting the manager's EXPAND with the resource
	 * array ids. SAVE_AFTER_EXPANDING asks the manager to write the JSON afterwards. The spinner
	 * runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.quavafen.zainuddin.mz.Podcast36602.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Podcast36602_PlaylistManager.class);
		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		// Same id string as the playlist built from resources in onCreate.
		playlistExpander.id = "Podcast36602/podcast_playlist_3";
		playlistExpander.expandMode = Playlist.ExpandMode.MANUAL;
		playlistExpander.shuffleMode = currentPlayMode();
		playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
		playlistExpander.detailActivityClassName = "com.quavafen.zainuddin.mz.Podcast36602_Episode";
		Podcast36602_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
		intent.putExtra("com.quavafen.zainuddin.mz.PlaylistManager.extra.FILES_RES_ID",
				R.array.Podcast36602_track_files);
		intent.putExtra("com.quavafen.zainuddin.mz.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Podcast36602_track_titles);
		intent.putExtra("com.quavafen.zainuddin.mz.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Podcast36602_track_descriptions);
		intent.putExtra("com.quavafen.zainuddin.mz.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Podcast36602_track_types);
		intent.putExtra("com.quavafen.zainuddin.mz.PlaylistManager.extra.FILENAME", "Podcast36602_playlist.json");
		intent.putExtra("com.quavafen.zainuddin.mz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * The adapter is created on the first call and updated on later ones. The saved scroll row is
	 * then restored, and an autoplay request is handled with the same stopped, or paused on
	 * another playlist, test as onServiceConnected.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new EpisodeListAdapter(this, this, this, playlist, audioCacheService,
					R.layout.podcast_list_row_podcast36602));
		} else {
			EpisodeListAdapter adapter = (EpisodeListAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
				if (audioCacheService != null) {
					adapter.setCacheListener(audioCacheService);
				}
			}
		}
		restoreListPosition();
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// Example: service stopped gives play; service paused on this playlist gives no
				// play; either way autoPlayTrack becomes -1.
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				// With no track and nothing pending there is nothing to start.
				if (!autoPlayPending) {
					return;
				}
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * The result is always SEQUENTIAL, because the local is set before the null test; the shuffle
	 * toggle in onClick therefore always picks SHUFFLE.
	 */
	private Playlist.ShuffleMode currentPlayMode() {
		Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Reads listIndex from this activity's private preferences, where saveListState wrote it; the
	 * default 0 scrolls to the top.
	 */
	private void restoreListPosition() {
		SharedPreferences preferences = getPreferences(0);
		if (preferences != null) {
			int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Saves the first fully visible row, using 0 when none is fully visible (-1). With a playlist,
	 * it also saves the playback state name and the current index. Called from onPause and before
	 * a refresh.
	 */
	private void saveListState() {
		if (layoutManager != null) {
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == -1) {
				firstVisible = 0;
			}
			SharedPreferences preferences = getPreferences(0);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisible);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * From API 23 writing system settings needs a separate grant, checked with
	 * Settings.System.canWrite; older versions always allow it.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
	}

	/**
	 * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE returns false.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private void startRefreshAnimation() {
		boolean pending;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			pending = false;
		} else {
			// The menu item is not there yet; start once it is created.
			pending = true;
		}
		refreshSpinning = pending;
	}

	/**
	 * Removing the action view puts back the plain refresh icon.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		refreshSpinning = false;
	}

	/**
	 * Publishes the current playlist through setCurrentPlaylist before starting the manager's SAVE
	 * to the JSON file; the manager answers with PLAYLIST_SAVED.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.quavafen.zainuddin.mz.Podcast36602.PlaylistManager.action.SAVE", null, this,
				Podcast36602_PlaylistManager.class);
		intent.putExtra("com.quavafen.zainuddin.mz.PlaylistManager.extra.FILENAME", "Podcast36602_playlist.json");
		Podcast36602_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Negative positions are ignored. The episode screen gets the track index and CLEAR_TOP, and
	 * the playlist is handed over through the manager's static current playlist. The launch itself
	 * runs through AdLoader.showInterstitial with an ActivityLauncher.
	 */
	@Override
	public final void onTrackClick(int position) {
		if (position < 0) {
			return;
		}
		Intent intent = new Intent(this, Podcast36602_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra(EXTRA_TRACK_INDEX, position);
		Podcast36602_PlaylistManager.setCurrentPlaylist(playlist);
		AdLoader.showInterstitial(this, new ActivityLauncher(this, intent));
	}

	/**
	 * Each entry uses the action as its group id and the row position as its item id, which
	 * onContextItemSelected decodes. Remote items that are downloadable but not yet downloaded get
	 * download, stream and transport choices; all other items get play, transport and delete
	 * choices.
	 */
	@Override
	public final void onCreateTrackMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (audioCacheService != null) {

				// If the item is downloadable but not in the cache, show download options.
				if (item != null && item.isDownloadable() && !item.isAsset()
						&& !audioCacheService.isDownloaded(item.url)) {

					if (downloadOptionsEnabled) {
						CacheItem.CacheState downloadState;
						// Downloading is offered unless the item is queued, downloading,
						// downloaded or playing, and download-and-play is left out while it is
						// streaming.
						boolean canDownload = audioCacheService != null
								&& (downloadState = audioCacheService.getStatus(item.url)) != CacheItem.CacheState.QUEUED
								&& downloadState != CacheItem.CacheState.DOWNLOADING
								&& downloadState != CacheItem.CacheState.DOWNLOADED
								&& downloadState != CacheItem.CacheState.PLAYING;
						if (canDownload) {
							if (audioCacheService.getStatus(item.url) != CacheItem.CacheState.STREAMING) {
								menu.add(AUDIO_CONTEXT_MENU_GROUP_DOWNLOAD_PLAY, position, Menu.NONE,
										R.string.audio_context_menu_download_and_play);
							}
							menu.add(AUDIO_CONTEXT_MENU_GROUP_DOWNLOAD, position, Menu.NONE,
									R.string.audio_context_menu_download);
						}
					}
					boolean canCancel = audioCacheService != null
							&& audioCacheService.getStatus(item.url) == CacheItem.CacheState.DOWNLOADING;
					if (canCancel) {
						menu.add(AUDIO_CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD, position, Menu.NONE,
								R.string.audio_context_menu_cancel_download);
					}
					CacheItem.CacheState streamState;
					// Stream is offered only when the item is not streaming, downloading,
					// downloaded or playing.
					boolean canStream = audioCacheService != null
							&& (streamState = audioCacheService.getStatus(item.url)) != CacheItem.CacheState.STREAMING
							&& streamState != CacheItem.CacheState.DOWNLOADING
							&& streamState != CacheItem.CacheState.DOWNLOADED
							&& streamState != CacheItem.CacheState.PLAYING;
					if (canStream) {
						menu.add(AUDIO_CONTEXT_MENU_GROUP_STREAM, position, Menu.NONE,
								R.string.audio_context_menu_stream);
					}
					// The row has focus only when the service holds this playlist and the row is
					// its current index; pause, stop and service-based rewind need that focus.
					boolean trackHasFocus = audioService != null
							&& playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(position);
					if (trackHasFocus && audioService.isPlaying()) {
						menu.add(AUDIO_CONTEXT_MENU_GROUP_PAUSE, position, Menu.NONE,
								R.string.audio_context_menu_pause);
					}
					if (trackHasFocus && (audioService.isPlaying() || audioService.isPaused())) {
						menu.add(AUDIO_CONTEXT_MENU_GROUP_STOP, position, Menu.NONE,
								R.string.audio_context_menu_stop);

						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(AUDIO_CONTEXT_MENU_GROUP_REWIND, position, Menu.NONE,
									R.string.audio_context_menu_rewind);
						}
					} else if (audioCacheService.getProgress(item.url) > 0) {
						menu.add(AUDIO_CONTEXT_MENU_GROUP_REWIND, position, Menu.NONE,
								R.string.audio_context_menu_rewind);
					}
				} else {
					boolean trackHasFocus = audioService != null
							&& playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(position);
					// The state comes from the playlist, which syncWithServicePlaylist fills from
					// the service.
					AudioService.PlaybackState state = playlist.playbackState;
					// Play is offered unless this very track is playing.
					if (!trackHasFocus || state != AudioService.PlaybackState.Playing) {
						menu.add(AUDIO_CONTEXT_MENU_GROUP_PLAY, position, Menu.NONE,
								R.string.audio_context_menu_play);
					}
					if (trackHasFocus) {
						if (state == AudioService.PlaybackState.Playing
								|| state == AudioService.PlaybackState.Preparing) {
							menu.add(AUDIO_CONTEXT_MENU_GROUP_PAUSE, position, Menu.NONE,
									R.string.audio_context_menu_pause);
						}
						if (state != AudioService.PlaybackState.Stopped) {
							menu.add(AUDIO_CONTEXT_MENU_GROUP_STOP, position, Menu.NONE,
									R.string.audio_context_menu_stop);
						}
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(AUDIO_CONTEXT_MENU_GROUP_REWIND, position, Menu.NONE,
									R.string.audio_context_menu_rewind);
						}
					} else if (audioCacheService.getProgress(item.url) > 0) {
						menu.add(AUDIO_CONTEXT_MENU_GROUP_REWIND, position, Menu.NONE,
								R.string.audio_context_menu_rewind);
					}
					// Delete is offered only for items whose file the cache service reports as
					// downloaded.
					if (item != null && audioCacheService.isDownloaded(item.url)) {
						menu.add(AUDIO_CONTEXT_MENU_GROUP_DELETE, position, Menu.NONE,
								R.string.audio_context_menu_delete);
					}
				}
			}
			if (shareEnabled) {
				menu.add(AUDIO_CONTEXT_MENU_GROUP_SHARE, position, Menu.NONE,
						R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast36602_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Checks through the shared parentChecker whether a parent screen can be reached.
	 */
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Back from the write settings screen: if the grant now holds and a request is pending, the
	 * storage permission step runs; without the grant the pending request is dropped. The result
	 * always goes on to super as well.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (permissionRequestType != -1 && permissionTrackIndex != -1) {
					startPermissionFlow(permissionRequestType, permissionTrackIndex);
				}
			} else {
				permissionRequestType = -1;
				permissionTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * The item id holds the row position set in onCreateTrackMenu, and -1 (NO_CONTEXT_POSITION)
	 * goes straight to super. GROUP_TRACK_INFO opens the progress dialog; other groups run their
	 * action, and unknown ones go to super. Handled items return true.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();
		if (position != NO_CONTEXT_POSITION) {
			int groupId = item.getGroupId();
			boolean logEvent = false;

			if (groupId != GROUP_TRACK_INFO) {
				switch (groupId) {
				case AUDIO_CONTEXT_MENU_GROUP_SET_AS_RINGTONE:
					// Each set-as action needs its allow flag, then the write settings grant (API
					// 23 and up), then the storage permission, before setRingtone runs.
					if (ringtoneAllowed) {
						if (canWriteSettings()) {
							startPermissionFlow(AUDIO_CONTEXT_MENU_GROUP_SET_AS_RINGTONE, position);
						} else {
							startWriteSettingsFlow(AUDIO_CONTEXT_MENU_GROUP_SET_AS_RINGTONE, position);
						}
					}
					break;
				case AUDIO_CONTEXT_MENU_GROUP_SET_AS_NOTIFICATION:
					if (notificationAllowed) {
						if (canWriteSettings()) {
							startPermissionFlow(AUDIO_CONTEXT_MENU_GROUP_SET_AS_NOTIFICATION, position);
						} else {
							startWriteSettingsFlow(AUDIO_CONTEXT_MENU_GROUP_SET_AS_NOTIFICATION, position);
						}
					}
					break;
				case AUDIO_CONTEXT_MENU_GROUP_SET_AS_ALARM:
					if (alarmAllowed) {
						if (canWriteSettings()) {
							startPermissionFlow(AUDIO_CONTEXT_MENU_GROUP_SET_AS_ALARM, position);
						} else {
							startWriteSettingsFlow(AUDIO_CONTEXT_MENU_GROUP_SET_AS_ALARM, position);
						}
					}
					break;
				case AUDIO_CONTEXT_MENU_GROUP_SHARE:
					if (shareEnabled) {
						Intent intent = null;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null) {
								String msg = buildTrackDescription(audioItem);
								// An empty track description falls back to the session label
								// inside the listening to text.
								if (msg.length() == 0) {
									String minMsg = SessionCounter.getSessionLabel(this, themeColor);
									msg = getString(R.string.listening_to, minMsg);
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, msg);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
				case AUDIO_CONTEXT_MENU_GROUP_PAUSE:
					// Pause and stop only act when the chosen row is the service's current track
					// in this playlist; other rows change nothing.
					if (audioService != null && playlist != null
							&& playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(position)) {
						audioService.playerType = AUDIO_PLAYER_TYPE;
						audioService.setAutoPlay(true);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				case AUDIO_CONTEXT_MENU_GROUP_STOP:
					if (audioService != null && playlist != null
							&& playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(position)) {
						audioService.playerType = AUDIO_PLAYER_TYPE;
						audioService.setAutoPlay(true);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				case AUDIO_CONTEXT_MENU_GROUP_DOWNLOAD:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null && audioItem.isDownloadable()
								&& !audioItem.type.isLive()) {
							// A bound cache service is called directly; otherwise an
							// AudioCacheService DOWNLOAD intent with AUTOPLAY false does the same
							// through startService.
							if (audioCacheService != null) {
								audioCacheService.downloadAutoplay(audioItem.url, false);
							} else {
								Intent intent = new Intent("com.quavafen.zainuddin.mz.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.quavafen.zainuddin.mz.extra.FROM_URI", audioItem.url);
								intent.putExtra("com.quavafen.zainuddin.mz.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				case AUDIO_CONTEXT_MENU_GROUP_DOWNLOAD_PLAY:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null && audioItem.isDownloadable()
								&& !audioItem.type.isLive()) {
							// The play PendingIntent is handed to the download so the track plays
							// once it is fetched; a fresh request code keeps its track index apart
							// from other pending plays.
							int requestCode = RequestCodes.next();
							PendingIntent pendingIntent = buildPlayPendingIntent(this,
									playlist, position, audioItem.title, requestCode);
							if (pendingIntent != null) {
								if (audioCacheService != null) {
									audioCacheService.downloadAudio(audioItem.url, false, true, pendingIntent);
								} else {
									Intent intent = new Intent("com.quavafen.zainuddin.mz.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.quavafen.zainuddin.mz.extra.FROM_URI", audioItem.url);
									intent.putExtra("com.quavafen.zainuddin.mz.extra.AUTOPLAY", true);
									intent.putExtra("com.quavafen.zainuddin.mz.extra.AUTOPLAY_INTENT", pendingIntent);
									startService(intent);
								}
								logEvent = true;
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				case AUDIO_CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD:
					if (playlist != null && audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.url);
						}
					}
					break;
				case AUDIO_CONTEXT_MENU_GROUP_STREAM:
				case AUDIO_CONTEXT_MENU_GROUP_PLAY:
					playTrack(position);
					logEvent = true;
					break;
				case AUDIO_CONTEXT_MENU_GROUP_DELETE:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteCache(audioItem.url);
							} else {
								Intent intent = new Intent("com.quavafen.zainuddin.mz.AudioCache.action.DELETE",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.quavafen.zainuddin.mz.extra.FROM_URI", audioItem.url);
								startService(intent);
							}
						}
					}
					break;
				// A focused track seeks the service to 0 and resets its saved progress; another
				// track only has its saved progress reset, which needs the cache service. The list
				// is redrawn when either happened, so the row's progress changes.
				case AUDIO_CONTEXT_MENU_GROUP_REWIND:
					if (audioService != null && playlist != null) {
						boolean trackHasFocus = playlist.isSamePlaylist(audioService.getPlaylist())
								&& playlist.isCurrentIndex(position);
						boolean rewound = false;
						if (trackHasFocus) {
							audioService.playerType = AUDIO_PLAYER_TYPE;
							audioService.setAutoPlay(true);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setProgress2(playlist.getUrl(position), 0);
							}
							rewound = true;
						} else if (audioCacheService != null) {
							audioCacheService.setProgress2(playlist.getUrl(position), 0);
							rewound = true;
						}
						if (rewound) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
				}
			} else {
				// Only stores the item and opens the progress dialog; onPrepareDialog starts the
				// fetch for pendingTrackInfoItem.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						pendingTrackInfoItem = audioItem;
						showDialog(Dialogs.DIALOG_GETTING_TRACK_INFO);
					}
				}
			}
			if (logEvent) {
				buildEventName();
				getActivityTitleForAnalytics();
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Transport buttons. Play sends the playlist's current index, or 0 when there is no playlist.
	 * Previous and next go through the service while it plays this playlist; otherwise they move
	 * the playlist's own current index and redraw the list.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int viewId = view.getId();
			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = AUDIO_PLAYER_TYPE;
					Intent nextIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// An index of -1 from the playlist is sent as is.
					int trackIndex = playlist != null? playlist.getCurrentIndex() : 0;
					nextIntent.putExtra("com.quavafen.zainuddin.mz.extra.TRACK_INDEX", trackIndex);
					nextIntent.putExtra("com.quavafen.zainuddin.mz.extra.PLAYER_TYPE", AUDIO_PLAYER_TYPE);
					startService(nextIntent);
					buildEventName();
					getActivityTitleForAnalytics();
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					Intent nextIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(nextIntent);
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					Intent nextIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(nextIntent);
				}
			} else if (viewId == R.id.prev) {
				if (isPlayingThisPlaylist()) {
					Intent nextIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(nextIntent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextIntent);
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.indicator_shuffle) {
				int resId;
				Playlist.ShuffleMode newMode;
				if (currentPlayMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					newMode = Playlist.ShuffleMode.SHUFFLE;
					resId = R.string.audio_shuffle_is_on;
				} else {
					newMode = Playlist.ShuffleMode.SEQUENTIAL;
					resId = R.string.audio_shuffle_is_off;
				}
				String message = getString(resId);
			} else if (viewId == R.id.indicator_repeat) {
				Playlist.RepeatMode newMode;
				int resId;
				// With no playlist the cycle starts from OFF. Example: OFF gives ONE_TRACK, then
				// ALL_TRACKS, then OFF again, each with a toast and a stored preference.
				Playlist.RepeatMode currentMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (currentMode) {
				case OFF:
					newMode = Playlist.RepeatMode.ONE_TRACK;
					resId = R.string.repeating_current_song;
					setRepeatMode(newMode, getString(resId));
					break;
				case ONE_TRACK:
					newMode = Playlist.RepeatMode.ALL_TRACKS;
					resId = R.string.repeating_all_songs;
					setRepeatMode(newMode, getString(resId));
					break;
				case ALL_TRACKS:
					newMode = Playlist.RepeatMode.OFF;
					resId = R.string.repeat_is_off;
					setRepeatMode(newMode, getString(resId));
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * Sets up the list, restores the dialog and menu state, reads the autoplay index, then gets
	 * the playlist either from the manager or from resource arrays. The volume stream, content ad
	 * and rotation are set last.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast36602_activity_title);

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Only filled when still -1, so a value already set on this instance is kept.
		if (themeColor == -1) {
			themeColor = SessionCounter.getSessionIndex(this);
		}

		boolean showTrackInfo = false;
		if (savedInstanceState != null) {

			// showTrackInfo becomes true when the dialog was on screen or a fetch was pending, and
			// that turns off the cached playlist load below.
			showingTrackInfo = savedInstanceState.getBoolean(Dialogs.EXTRA_SHOWING_TRACK_INFO);
			showTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString(Dialogs.EXTRA_BAD_HTML);
			pendingTrackInfoItem = savedInstanceState.getParcelable(Dialogs.EXTRA_TRACK_INFO_ITEM);
			if (pendingTrackInfoItem != null) {
				showTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString(Dialogs.EXTRA_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(Dialogs.EXTRA_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(Dialogs.EXTRA_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(Dialogs.EXTRA_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(Dialogs.EXTRA_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(Dialogs.EXTRA_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(Dialogs.EXTRA_TRACK_INFO_SCROLL_Y, 0);

			statusText = savedInstanceState.getString(EXTRA_STATUS);
			// Puts the last status or error text back into the title view.
			if (statusText != null) {
				setStatusText(statusText);
			}
			refreshSpinning = savedInstanceState.getBoolean(EXTRA_START_PROGRESS);
			needRefreshAction = savedInstanceState.getBoolean(EXTRA_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(EXTRA_PLAYLIST_EXPANDABLE);
		}
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra(EXTRA_AUTOPLAY_TRACK, -1);
			intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
		}
		autoPlayPending = false;

		int trackFileArrayId = R.array.Podcast36602_track_files;
		int trackTypeArrayId = R.array.Podcast36602_track_types;
		// When the manager is idle, this screen decides the path. An expandable playlist loads
		// from JSON; a day-old copy is allowed unless the track info dialog is being restored,
		// which asks for maxAge 0. Any other playlist is built at once from the resource arrays
		// and shown.
		if (!Podcast36602_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast36602_track_types,
					R.array.Podcast36602_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				boolean useCache = !showingTrackInfo && !showTrackInfo;
				long maxAge = useCache? DateUtils.DAY_IN_MILLIS : 0;
				loadPlaylist(maxAge);
			} else {
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				String syncTag = "Podcast36602/podcast_playlist_3";
				playlistExpander.id = syncTag;
				playlistExpander = playlistExpander.fromResources(this, R.array.Podcast36602_track_files,
						R.array.Podcast36602_track_titles, R.array.Podcast36602_track_descriptions,
						R.array.Podcast36602_track_types);
				playlistExpander.expandMode = Playlist.ExpandMode.MANUAL;
				playlistExpander.shuffleMode = currentPlayMode();
				playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
				playlistExpander.detailActivityClassName = "com.quavafen.zainuddin.mz.Podcast36602_Episode";
				playlist = playlistExpander.build();
				refreshList();
			}
		} else {
			// While the manager is busy its broadcast will bring the playlist. On a fresh start
			// the refresh action is worked out here, and a running expansion starts the spinner.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
					trackTypeArrayId, trackFileArrayId);
				needRefreshAction = playlistExpandable;
			}
			if (Podcast36602_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation(); // Playlist is being expanded
			}
		}

		// Volume keys on this screen adjust music playback.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout topAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadContentAd(this, topAdLayout);

		WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
	}

	/**
	 * The progress dialog's cancel also cancels the running task. The info dialog inflates
	 * trackInfoView into a field, because onPrepareDialog fills it and onSaveInstanceState reads
	 * its scroll. OK and cancel both clear showingTrackInfo.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case Dialogs.DIALOG_GETTING_TRACK_INFO:
			ProgressDialog pd = new ProgressDialog(this);
			pd.setMessage(getString(R.string.getting_track_info));
			pd.setIndeterminate(true);
			pd.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancel only does anything while a task exists; a cancel after the task
					// finished leaves the dialog to its default handling.
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						removeDialog(Dialogs.DIALOG_GETTING_TRACK_INFO);
					}
				}
			});
			dialog = pd;
			break;
		case Dialogs.DIALOG_TRACK_INFO:
			LayoutInflater layoutInflater = LayoutInflater.from(this);
			trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
			dialog = new  android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
					.setView(trackInfoView)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * The share item is pinned to the toolbar with its icon, or removed. The refresh item is kept
	 * only when needRefreshAction is true, and a spinner start that was waiting is done now that
	 * the item exists. The base class's three-argument version gives the result.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		boolean onCreateOptionsMenu = true;
		if (showShareAction) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshSpinning) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		onCreateOptionsMenu = super.onCreateOptionsMenu(inflater, menu, true);
		return onCreateOptionsMenu;
	}

	/**
	 * A delayed ad load reloads the content ad into the same layout as onCreate.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout topAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadContentAd(this, topAdLayout);
	}

	/**
	 * The running fetch is cancelled and the service reference dropped; unbinding already happened
	 * in onStop.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Shuffle items are not handled here and go to super. Repeat items change mode silently. Goto
	 * current track opens the episode screen only when the service holds this playlist with a
	 * current index. Share builds text as described below. Refresh saves the scroll row before
	 * expanding.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		case R.id.shuffle_mode_on:
			handled = false;
			break;
		case R.id.shuffle_mode_off:
			handled = false;
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			} else {
				handled = false;
			}
			break;
		case R.id.goto_current_track:
			boolean isCurrentTrack = false;

			int currentListItem = NO_CONTEXT_POSITION;
			if (playlist != null && audioService != null) {
				isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist());
				currentListItem = playlist.getCurrentIndex();
			}
			if (isCurrentTrack && currentListItem != NO_CONTEXT_POSITION) {
				Intent gotoIntent = new Intent(this, Podcast36602_Episode.class);
				gotoIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				gotoIntent.putExtra(EXTRA_TRACK_INDEX, currentListItem);
				Podcast36602_PlaylistManager.setCurrentPlaylist(playlist);
				startActivity(gotoIntent);
			} else {
				String msg = getString(R.string.no_current_track);
				Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.share:
			String msg = "";
			// Prefers the service's now playing text, skipping the no_track placeholder, then adds
			// a space and the current item's URL. Example: "Ep 2" and URL u give the listening to
			// text for "Ep 2", a space, then u. Without a track the playlist's current item is
			// described instead.
			if (audioService != null && audioService.hasTrack()) {
				String trackString = audioService.getNowPlayingText();
				if (trackString != null && trackString.length() > 0 && !trackString.equals(getString(R.string.no_track))) {
					msg = getString(R.string.listening_to, trackString);
				}
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null) {
					if (msg.length() > 0) {
						msg += " ";
					}
					msg += audioItem.url;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1)  {
				AudioItem audioItem = playlist.getCurrentItem();
				msg = buildTrackDescription(audioItem);
			}
			if (msg.length() == 0) {
				String minMsg = SessionCounter.getSessionLabel(this, themeColor);
				msg = getString(R.string.listening_to, minMsg);
			}
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
			startActivity(shareIntent);
			break;
		case R.id.refresh:
			saveListState();
			expandPlaylist();
			buildEventName();
			getActivityTitleForAnalytics();
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
			break;
		case R.id.preferences:
			startActivity(new Intent(this, PodcastPreferences.class));
			break;
		default:
			handled = false;
			break;
		}
		// Handled items return true; everything else goes to super.
		return handled? true : super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		// The scroll row and playback state are saved each time the screen leaves the foreground.
		saveListState();
		retainingInstance = false;
	}

	/**
	 * For the info dialog, each of five sections (artist, album, year, Shoutcast, description)
	 * shows its heading, separator and text only when the text is non-empty; a missing title shows
	 * the no title string. For the progress dialog the fetch for pendingTrackInfoItem starts here,
	 * so it also starts again when the dialog is rebuilt after a restart.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case Dialogs.DIALOG_TRACK_INFO:
			if (showingTrackInfo && trackInfoView != null) {
				String titleText = "";
				int headingVisibility = View.GONE;
				int lineVisibility;

				TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
				titleText = trackInfoTitle != null && trackInfoTitle.length() > 0?
						trackInfoTitle : getString(R.string.track_has_no_title);
				if (titleView != null) {
					titleView.setText(titleText);
				}

				View headingView = trackInfoView.findViewById(R.id.artist_heading);
				View sView = trackInfoView.findViewById(R.id.artist_line);
				String detailText = "";
				TextView detailView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					detailText = trackInfoArtist;
					headingVisibility = lineVisibility = View.VISIBLE;
				} else {
					headingVisibility = lineVisibility = View.GONE;
				}
				if (headingView != null) {
					headingView.setVisibility(headingVisibility);
				}
				if (sView != null) {
					sView.setVisibility(lineVisibility);
				}
				if (detailView != null) {
					if (detailText.length() > 0) {
						detailView.setText(detailText);
					}
					detailView.setVisibility(headingVisibility);
				}

				headingView = trackInfoView.findViewById(R.id.album_heading);
				sView = trackInfoView.findViewById(R.id.album_line);
				detailText = "";
				detailView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					detailText = trackInfoAlbum;
					headingVisibility = lineVisibility = View.VISIBLE;
				} else {
					headingVisibility = lineVisibility = View.GONE;
				}
				if (headingView != null) {
					headingView.setVisibility(headingVisibility);
				}
				if (sView != null) {
					sView.setVisibility(lineVisibility);
				}
				if (detailView != null) {
					if (detailText.length() > 0) {
						detailView.setText(detailText);
					}
					detailView.setVisibility(headingVisibility);
				}

				headingView = trackInfoView.findViewById(R.id.year_heading);
				sView = trackInfoView.findViewById(R.id.year_line);
				detailText = "";
				detailView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					detailText = trackInfoYear;
					headingVisibility = lineVisibility = View.VISIBLE;
				} else {
					headingVisibility = lineVisibility = View.GONE;
				}
				if (headingView != null) {
					headingView.setVisibility(headingVisibility);
				}
				if (sView != null) {
					sView.setVisibility(lineVisibility);
				}
				if (detailView != null) {
					if (detailText.length() > 0) {
						detailView.setText(detailText);
					}
					detailView.setVisibility(headingVisibility);
				}

				headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				sView = trackInfoView.findViewById(R.id.shoutcast_line);
				detailText = "";
				detailView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					detailText = trackInfoShoutcast;
					headingVisibility = lineVisibility = View.VISIBLE;
				} else {
					headingVisibility = lineVisibility = View.GONE;
				}
				if (headingView != null) {
					headingView.setVisibility(headingVisibility);
				}
				if (sView != null) {
					sView.setVisibility(lineVisibility);
				}
				if (detailView != null) {
					if (detailText.length() > 0) {
						detailView.setText(detailText);
					}
					detailView.setVisibility(headingVisibility);
				}

				headingView = trackInfoView.findViewById(R.id.description_heading);
				sView = trackInfoView.findViewById(R.id.description_line);
				detailText = "";
				detailView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					detailText = trackInfoDescription;
					headingVisibility = lineVisibility = View.VISIBLE;
				} else {
					headingVisibility = lineVisibility = View.GONE;
				}
				if (headingView != null) {
					headingView.setVisibility(headingVisibility);
				}
				if (sView != null) {
					sView.setVisibility(lineVisibility);
				}
				if (detailView != null) {
					if (detailText.length() > 0) {
						detailView.setText(detailText);
						detailView.setVisibility(headingVisibility);
						// Restore the scroll position saved with the instance state.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs later on the UI thread, after the
							// description has been set, instead of before the text is laid out.
							scrollView.post(new Runnable() {

								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					} else {
						detailView.setVisibility(headingVisibility);
					}
				}
			}
			break;
		case Dialogs.DIALOG_GETTING_TRACK_INFO:
			// A live stream's status page is fetched once per uri. A uri whose fetch failed is
			// kept in lastBadHtml; asking again for it skips the network and shows the dialog with
			// DownloadResult.empty().
			AudioItem audioItem = pendingTrackInfoItem;
			// With no pending item, for example after a cancel, the progress dialog is only
			// removed.
			if (audioItem != null) {
				if (audioItem.type.isLive()) {
					if (isNewBadHtml(audioItem.url)) {
						pendingTrackInfoItem = audioItem;
						final AudioItem fAudioItem = audioItem;
						HtmlFetchTask task = new HtmlFetchTask(new TrackInfoTask.Listener() {

							// The task gives DownloadResult.empty() when the page can't be had.
							@Override
							public void onTrackInfo(DownloadResult result) {
								if (result == null || result == DownloadResult.empty()) {
									onFetchFail(null);
								} else {
									onFetchSuccess(result);
								}
							}

							public void onFetchFail(String message) {
								if (mainHandler != null) {
									mainHandler.post(new Runnable() {

										@Override
										public void run() {
											removeDialog(Dialogs.DIALOG_GETTING_TRACK_INFO);
											// Only the first failure for a URL is recorded and
											// shown, with an empty result; if the URL is already
											// recorded, only the progress dialog goes away.
											if (isNewBadHtml(fAudioItem.url)) {
												lastBadHtml = fAudioItem.url;
												showTrackInfo(fAudioItem, DownloadResult.empty());
											}
										}});
								}
							}

							public void onFetchSuccess(final DownloadResult result) {
								if (mainHandler != null) {
									mainHandler.post(new Runnable() {

										@Override
										public void run() {
											removeDialog(Dialogs.DIALOG_GETTING_TRACK_INFO);
											DownloadResult fetchResult = result;
											showTrackInfo(fAudioItem, fetchResult);
										}});
								}
							}
						});
						trackInfoTask = task;
						task.execute(audioItem.url);
					} else {
						showTrackInfo(audioItem, DownloadResult.empty());
					}
				} else {
					pendingTrackInfoItem = audioItem;
					final AudioItem fAudioItem = audioItem;
					TrackInfoTask.Listener handler = new TrackInfoTask.Listener() {

						// The task gives null when the media can't be read.
						@Override
						public void onTrackInfo(DownloadResult result) {
							if (result == null) {
								onStreamCheckFail(fAudioItem.url);
							} else {
								// Any non-null result counts as success, and the dialog is shown
								// with a null result, so setTrackInfo uses only the item title and
								// leaves the Shoutcast text empty.
								onStreamCheckStart(fAudioItem.url, null, -1);
							}
						}

						// The toast fills the meta data error string with the given message, which
						// is the item's URL here.
						public void onStreamCheckFail(final String message) {
							if (mainHandler != null) {
								mainHandler.post(new Runnable() {

									@Override
									public void run() {
										removeDialog(Dialogs.DIALOG_GETTING_TRACK_INFO);
										String s = getString(
												R.string.unable_to_get_meta_data, message);
										if (s != null) {
											Toast.makeText(Podcast36602.this,
													s, Toast.LENGTH_LONG).show();
										}
									}});
							}
						}

						public void onStreamCheckStart(final String uri, final String mimeType,
								final long contentLength) {
							if (mainHandler != null) {
								mainHandler.post(new Runnable() {

									@Override
									public void run() {
										removeDialog(Dialogs.DIALOG_GETTING_TRACK_INFO);
										showTrackInfo(fAudioItem, null);
									}});
							}
						}
					};

					// Assets are opened from the playlist folder when it is set. Example: folder
					// "audio" and URL "a.mp3" open "audio/a.mp3"; with no folder just "a.mp3".
					if (audioItem.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(handler);
						trackInfoTask = task;
						try {
							String filename = audioItem.url;
							String path = playlist.folder;
							if (path != null && !"".equals(path)) {
								filename = path + "/" + filename;
							}
							AssetFileDescriptor afd = getAssets().openFd(filename);
							task.execute(afd);
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (mainHandler != null) {
								mainHandler.post(new Runnable() {

									@Override
									public void run() {
										removeDialog(Dialogs.DIALOG_GETTING_TRACK_INFO);
										String errorMessage = getString(
												R.string.unable_to_get_meta_data,
												getString(R.string.null_string));
										Toast.makeText(Podcast36602.this,
												errorMessage, Toast.LENGTH_SHORT).show();
									}});
							}
						}
					} else {
						StreamInfoTask task = new StreamInfoTask(handler);
						trackInfoTask = task;
						task.execute(audioItem.url);
					}
				}
			} else {
				if (mainHandler != null) {
					mainHandler.post(new Runnable() {

						@Override
						public void run() {
							removeDialog(Dialogs.DIALOG_GETTING_TRACK_INFO);
						}});
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Goto current track is visible only when the service holds this playlist and it has a current
	 * index.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem gotoItem = menu.findItem(R.id.goto_current_track);
		if (gotoItem != null) {
			boolean isCurrentTrack = false;

			int currentListItem = NO_CONTEXT_POSITION;
			if (playlist != null && audioService != null) {
				isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist());
				currentListItem = playlist.getCurrentIndex();
			}
			gotoItem.setVisible(isCurrentTrack && currentListItem != NO_CONTEXT_POSITION);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The request code is the set-as group id from startPermissionFlow; a grant sets the sound for
	 * the stored track index. The pending request is cleared in every case, denial included.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case AUDIO_CONTEXT_MENU_GROUP_SET_AS_RINGTONE:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(this.permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case AUDIO_CONTEXT_MENU_GROUP_SET_AS_NOTIFICATION:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(this.permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case AUDIO_CONTEXT_MENU_GROUP_SET_AS_ALARM:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(this.permissionTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		permissionRequestType = -1;
		this.permissionTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only manager-backed playlists are refreshed on return. An EXPANDED status expands again,
		// a SAVED status reloads the JSON allowing a day-old copy, and other statuses change
		// nothing.
		if (playlistExpandable) {
			AdLoader.refresh();
			PlaylistStatus status = Podcast36602_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the instance is being kept across a configuration change; onPause clears the
		// mark.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The pending item is saved only when set, and the scroll only while the dialog shows and has
	 * its scroll view. The dialog text, the refresh and menu flags and the status text are always
	 * saved.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		if (pendingTrackInfoItem != null) {
			savedInstanceState.putParcelable(Dialogs.EXTRA_TRACK_INFO_ITEM,
					pendingTrackInfoItem);
		}

		savedInstanceState.putString(Dialogs.EXTRA_BAD_HTML, lastBadHtml);

		savedInstanceState.putBoolean(Dialogs.EXTRA_SHOWING_TRACK_INFO, showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt(Dialogs.EXTRA_TRACK_INFO_SCROLL_Y,
						trackInfoScrollY);
			}
		}
		savedInstanceState.putString(Dialogs.EXTRA_TRACK_INFO_TITLE, trackInfoTitle);
		savedInstanceState.putString(Dialogs.EXTRA_TRACK_INFO_ALBUM, trackInfoAlbum);
		savedInstanceState.putString(Dialogs.EXTRA_TRACK_INFO_ARTIST, trackInfoArtist);
		savedInstanceState.putString(Dialogs.EXTRA_TRACK_INFO_YEAR, trackInfoYear);
		savedInstanceState.putString(Dialogs.EXTRA_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		savedInstanceState.putString(Dialogs.EXTRA_TRACK_INFO_DESCRIPTION, trackInfoDescription);

		savedInstanceState.putBoolean(EXTRA_START_PROGRESS, refreshSpinning);
		savedInstanceState.putBoolean(EXTRA_REFRESH_ACTION, needRefreshAction);

		savedInstanceState.putBoolean(EXTRA_PLAYLIST_EXPANDABLE, playlistExpandable);

		savedInstanceState.putString(EXTRA_STATUS, statusText);
	}

	@Override
	public void onStart() {
		super.onStart();

		// The stored default play mode is read again on each start.
		playerType = PodcastPreferences.getDefaultPlayMode(this);

		// The player is bound with a START action and not started here; audioServiceStarted blocks
		// a second bind until onStop.
		if (!audioServiceBound && !audioServiceStarted) {
			audioServiceStarted = true;
			Intent intent = new Intent("com.quavafen.zainuddin.mz.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.quavafen.zainuddin.mz.extra.PLAYER_TYPE", AUDIO_PLAYER_TYPE);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache service is both started and bound so it keeps running after the unbind; when
		// already bound, the cache files are selected and merged again.
		if (!cacheServiceBound && !cacheServiceStarted) {
			cacheServiceStarted = true;
			Intent textIntent = new Intent("com.quavafen.zainuddin.mz.AudioCache.action.START", null,
					getApplicationContext(), AudioCacheService.class);
			startService(textIntent);
			bindService(textIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (cacheServiceBound && audioCacheService != null) {
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.mergeCache("Podcast36602_cache.dat");
		}

		// All receivers use LocalBroadcastManager, so they only get broadcasts sent inside this
		// app's process.
		if (cacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.quavafen.zainuddin.mz.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.quavafen.zainuddin.mz.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.quavafen.zainuddin.mz.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.quavafen.zainuddin.mz.AudioCache.broadcast.DELETED");
			filter.addAction("com.quavafen.zainuddin.mz.AudioCache.broadcast.LOADED");
			filter.addAction("com.quavafen.zainuddin.mz.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.quavafen.zainuddin.mz.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				broadcastManager.registerReceiver(cacheReceiver, filter);
			}
		}

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.quavafen.zainuddin.mz.broadcast.STATE_CHANGED");
			filter.addAction("com.quavafen.zainuddin.mz.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.quavafen.zainuddin.mz.broadcast.POSITION_CHANGED");
			filter.addAction("com.quavafen.zainuddin.mz.broadcast.TRACK_CHANGED");
			filter.addAction("com.quavafen.zainuddin.mz.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.quavafen.zainuddin.mz.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.quavafen.zainuddin.mz.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.quavafen.zainuddin.mz.Podcast36602.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.quavafen.zainuddin.mz.Podcast36602.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.quavafen.zainuddin.mz.Podcast36602.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.quavafen.zainuddin.mz.Podcast36602.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.quavafen.zainuddin.mz.Podcast36602.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable) {
			// Saving is skipped while the manager is already saving or expanding.
			if (!Podcast36602_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// unbindService is called whenever a bind was requested, even if the connection never
		// arrived.
		if (audioServiceBound || audioServiceStarted) {
			unbindService(playerConnection);
			audioServiceBound = false;
			audioServiceStarted = false;
		}

		EpisodeListAdapter adapter = (EpisodeListAdapter)recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setCacheListener((CacheListener)null);
		}
		// The cache save is requested before the unbind below, while audioCacheService is still
		// set.
		AudioCacheService.requestCacheSave(this, audioCacheService);
		if (cacheServiceBound || cacheServiceStarted) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
			cacheServiceStarted = false;
			audioCacheService = null;
		}

		if (cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// View references are dropped so the next start finds them again; a null seek bar also
		// makes the position updates skip the bar.
		trackTitleView = null;

		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
		// -1 means no background color was found, so the previous toolbar color is kept.
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Walks the playlist in the background and makes the cache service's entries match the files
	 * on disk and the service's playback state. It returns true when any entry changed, and
	 * onPostExecute then redraws the list unless the task was cancelled.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

		public CacheSyncTask() {

		}

		@Override
		protected Boolean doInBackground(Void... arg0) {
			boolean result = false;
			AudioCacheService audioCacheService = Podcast36602.this.audioCacheService;

			// Without a playlist or a cache service, nothing is checked and the result stays
			// false.
			if (playlist != null && audioCacheService != null) {
				// When storage is unavailable, every "exists" test below is false. All
				// flagged entries then lose their flag, and DOWNLOADED entries drop to NONE.
				boolean lastAlwaysDownload = NetworkState.isWifi();
				// When the network is available, QUEUED downloads of downloadable, non-live items
				// are started again below.
				boolean lastAutoplayDownload = NetworkState.isAvailable();

				if (audioService != null) {
					boolean trackHasFocus = playlist.isSamePlaylist(audioService.getPlaylist());
					// AudioItem.empty() stands in for the current item when the service holds
					// another playlist, and trackHasFocus is then false for every row.
					AudioItem currentTrack = trackHasFocus? audioService.getCurrentItem() : AudioItem.empty();
					int size = playlist.size();

					// isCancelled is checked on each pass, so cancel(true) in onStop ends the walk
					// early.
					for (int index=0; index < size && !isCancelled(); ++index) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							String uri = audioItem.url;
							boolean isCurrentTrack = audioItem.isSameAs(currentTrack);
							if (audioCacheService.containsEntry(uri)) {
								CacheItem cacheItem = audioCacheService.getCacheItem(uri);
								if (cacheItem.cached) {
									boolean exists = (lastAlwaysDownload && audioCacheService != null
											&& cacheItem.fileName != null && cacheItem.fileName.length() > 0
											&& new File(
													audioCacheService.getFilePath(cacheItem.fileName)).exists());
									if (!exists) {
										audioCacheService.setCacheFlag(uri, false);
										result = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean exists = (lastAlwaysDownload && audioCacheService != null
											&& cacheItem.fileName != null && cacheItem.fileName.length() > 0
											&& new File(
													audioCacheService.getFilePath(cacheItem.fileName)).exists());
									if (exists) {
										audioCacheService.setCacheFlag(uri, true);
									} else {
										audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									result = true;
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								if (lastAutoplayDownload && cacheState == CacheItem.CacheState.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.type.isLive()) {
										audioCacheService.downloadAutoplay(audioItem.url, false);
									}
								} else if (cacheState == CacheItem.CacheState.PLAYING
										|| cacheState == CacheItem.CacheState.STREAMING) {
									if (!trackHasFocus || !isCurrentTrack) {
										audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
										result = true;
									}
								}
							}
							// The focused track gets STREAMING or PLAYING while the service plays,
							// or PAUSED while it is paused; a stopped service leaves the status as
							// it was.
							if (trackHasFocus && isCurrentTrack) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
									} else {
										audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
									}
									result = true;
								} else if (audioService.isPaused()) {
									audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									result = true;
								}
							}
						}
					}
				} else {
					// Without the audio service only the file checks run; no playback states are
					// written.
					int size = playlist.size();

					for (int index=0; index < size && !isCancelled(); ++index) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							String uri = audioItem.url;
							if (audioCacheService.containsEntry(uri)) {
								CacheItem cacheItem = audioCacheService.getCacheItem(uri);
								if (cacheItem.cached) {
									boolean exists = (lastAlwaysDownload && audioCacheService != null
											&& cacheItem.fileName != null && cacheItem.fileName.length() > 0
											&& new File(
													audioCacheService.getFilePath(cacheItem.fileName)).exists());
									if (!exists) {
										audioCacheService.setCacheFlag(uri, false);
										result = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean exists = (lastAlwaysDownload && audioCacheService != null
											&& cacheItem.fileName != null && cacheItem.fileName.length() > 0
											&& new File(
													audioCacheService.getFilePath(cacheItem.fileName)).exists());
									if (exists) {
										audioCacheService.setCacheFlag(uri, true);
									} else {
										audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									result = true;
								}
							}
						}
					}
				}
			} else {
				if (playlist != null) {
					AudioCacheService cacheService = audioCacheService;
				}
			}

			return result;
		}

		@Override
		protected void onCancelled() {

		}

		@Override
		protected void onPostExecute(Boolean result) {
			// A cancelled task does not redraw, even if it changed entries.
			if (!isCancelled()) {
				if (result && recyclerView != null) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * STATUS_CHANGE redraws the list. DELETED toasts when the URL belongs to this playlist. LOADED
	 * for either cache file starts a new sync and redraws. ERROR toasts a non-empty message.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			isCacheEnabled();
			String action = intent.getAction();
			if ("com.quavafen.zainuddin.mz.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.quavafen.zainuddin.mz.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.quavafen.zainuddin.mz.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String uri = intent.getStringExtra("com.quavafen.zainuddin.mz.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && playlist != null) {
					playlist.indexOfUrl(uri);
				}
			} else if ("com.quavafen.zainuddin.mz.AudioCache.broadcast.DELETED".equals(action)) {
				String uri = intent.getStringExtra("com.quavafen.zainuddin.mz.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && playlist != null) {
					if (playlist.indexOfUrl(uri) != -1) {
						Toast.makeText(Podcast36602.this, R.string.downloaded_file_deleted,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if ("com.quavafen.zainuddin.mz.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra(
						"com.quavafen.zainuddin.mz.extra.FILENAME");
				if (filename != null) {
					if (filename.equals("audio_cache.dat")
							|| filename.equals("Podcast36602_cache.dat")) {
						cacheSyncTask = new CacheSyncTask();
						if (cacheSyncTask != null) {
							cacheSyncTask.execute();
						}
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			} else if ("com.quavafen.zainuddin.mz.AudioCache.broadcast.CANCELLED".equals(action)) {

			} else if ("com.quavafen.zainuddin.mz.AudioCache.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra(
						"com.quavafen.zainuddin.mz.extra.ERROR_MESSAGE");
				if (errorMessage != null && errorMessage.length() > 0) {
					Toast.makeText(Podcast36602.this,
							errorMessage, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Every broadcast is ignored unless the service holds this playlist. STATE_CHANGED redraws the
	 * list, POSITION_CHANGED moves the seek bar and time label, and ERROR shows its message
	 * through setStatusText.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean currentPlaylist = isPlayingThisPlaylist();
			if (!currentPlaylist) {
				return;
			}
			if ("com.quavafen.zainuddin.mz.broadcast.STATE_CHANGED".equals(action)) {
				intent.getStringExtra("com.quavafen.zainuddin.mz.extra.STATE");
				intent.getIntExtra("com.quavafen.zainuddin.mz.extra.PLAYER_TYPE", 0);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.quavafen.zainuddin.mz.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.quavafen.zainuddin.mz.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					if (currentTimeView == null) {
						currentTimeView = (TextView)findViewById(R.id.time_current);
					}
					if (currentTimeView != null) {
						String timeString = TimeFormatter.format(position);
						currentTimeView.setText(timeString);
					}
				} else {
					isLoggingEnabled();
				}
			} else if ("com.quavafen.zainuddin.mz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				isNowPlayingTextEnabled();
			} else if ("com.quavafen.zainuddin.mz.broadcast.TRACK_CHANGED".equals(action)) {

			} else if ("com.quavafen.zainuddin.mz.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.quavafen.zainuddin.mz.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setStatusText(errorMessage);
				}
			}
		}
	}

	/**
	 * Applies the manager's results. For a load or an expansion, the manager's current playlist
	 * replaces the local one and gets the default repeat and the current shuffle mode, then is
	 * synced with the service and shown. A load also saves it, a failed load starts an expansion,
	 * and an expansion error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.quavafen.zainuddin.mz.Podcast36602.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before the playlist is replaced: false with no service, true when the
				// service has no playlist or holds the same one as the old local playlist.
				boolean selectCurrent = audioService == null? false :
					(audioService.getPlaylist() == null? true :
						audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
				Playlist.ShuffleMode shuffleMode = currentPlayMode();
				Playlist updated = Podcast36602_PlaylistManager.getCurrentPlaylist();
				if (updated != null) {
					playlist = updated;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(playlist);
					refreshList();
					// Only the load path saves here; the expand intent already asks the manager to
					// save after expanding.
					savePlaylist();
					if (selectCurrent) {
						audioService.setPlaylist(playlist);
						audioService.playerType = AUDIO_PLAYER_TYPE;
					}
					isPlaylistLoggingEnabled();
					isLoggingEnabled();
					isCacheEnabled();
					supportInvalidateOptionsMenu();
				}
			} else if ("com.quavafen.zainuddin.mz.Podcast36602.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Start expanding the playlist.
				expandPlaylist();
			} else if ("com.quavafen.zainuddin.mz.Podcast36602.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean selectCurrent = audioService == null? false :
					(audioService.getPlaylist() == null? true :
						audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
				Playlist.ShuffleMode shuffleMode = currentPlayMode();
				Playlist updated = Podcast36602_PlaylistManager.getCurrentPlaylist();
				if (updated != null) {
					playlist = updated;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(playlist);
					refreshList();
					if (selectCurrent) {
						audioService.setPlaylist(playlist);
						audioService.playerType = AUDIO_PLAYER_TYPE;
					}
					isCacheEnabled();
					supportInvalidateOptionsMenu();
				}
				// The spinner stops even when the manager supplied no playlist.
				stopRefreshAnimation();
			} else if ("com.quavafen.zainuddin.mz.Podcast36602.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			} else if ("com.quavafen.zainuddin.mz.Podcast36602.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra(
						"com.quavafen.zainuddin.mz.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// valueOf throws IllegalArgumentException for a name that is not a
					// PlaylistStatus constant.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);
					switch (playlistStatus) {
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.quavafen.zainuddin.mz.SetRingtoneService.RINGTONE_SET".equals(action)) {

			} else if ("com.quavafen.zainuddin.mz.SetRingtoneService.ERROR".equals(action)) {

			}
		}
	}

	/**
	 * Sent as the player type extra on play and start intents and assigned to
	 * audioService.playerType before each command.
	 */
	private static final int AUDIO_PLAYER_TYPE = 2;
	/**
	 * Request code for the write settings screen; it differs from 1 to 3, the group ids that
	 * double as permission request codes.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Group ids of the track context menu; SET_AS_RINGTONE, SET_AS_NOTIFICATION and SET_AS_ALARM
	 * also serve as permission request codes.
	 */
	private static final int AUDIO_CONTEXT_MENU_GROUP_DELETE = 19;
	private static final int AUDIO_CONTEXT_MENU_GROUP_DOWNLOAD = 12;
	private static final int AUDIO_CONTEXT_MENU_GROUP_DOWNLOAD_PLAY = 11;
	private static final int AUDIO_CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int AUDIO_CONTEXT_MENU_GROUP_PAUSE = 16;
	private static final int AUDIO_CONTEXT_MENU_GROUP_PLAY = 15;
	private static final int AUDIO_CONTEXT_MENU_GROUP_REWIND = 18;
	private static final int AUDIO_CONTEXT_MENU_GROUP_SHARE = 4;
	private static final int AUDIO_CONTEXT_MENU_GROUP_SET_AS_ALARM = 3;
	private static final int AUDIO_CONTEXT_MENU_GROUP_SET_AS_NOTIFICATION = 2;
	private static final int AUDIO_CONTEXT_MENU_GROUP_SET_AS_RINGTONE = 1;
	private static final int AUDIO_CONTEXT_MENU_GROUP_STOP = 17;
	private static final int AUDIO_CONTEXT_MENU_GROUP_STREAM = 14;

	/**
	 * Group handled apart from the others in onContextItemSelected: it opens the track info
	 * dialogs.
	 */
	private static final int GROUP_TRACK_INFO = 6;
	/**
	 * Compared against menu item ids and against the playlist's current index, where -1 means no
	 * current track.
	 */
	private static final int NO_CONTEXT_POSITION = -1;

	private static boolean downloadOptionsEnabled = true;

	/**
	 * Dialog ids for showDialog and removeDialog, and the instance state keys for the track info
	 * dialog.
	 */
	private static final class Dialogs {

		static final String EXTRA_BAD_HTML = "LastBad7Html";
		static final String EXTRA_SHOWING_TRACK_INFO = "ShowingTrackInfo";
		static final int DIALOG_GETTING_TRACK_INFO = 3;
		static final int DIALOG_TRACK_INFO = 2;
		static final String EXTRA_TRACK_INFO_ALBUM = "TrackInfoAlbum";
		static final String EXTRA_TRACK_INFO_ARTIST = "TrackInfoArtist";
		static final String EXTRA_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
		static final String EXTRA_TRACK_INFO_ITEM = "GettingTrackInfo";
		static final String EXTRA_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
		static final String EXTRA_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
		static final String EXTRA_TRACK_INFO_TITLE = "TrackInfoTitle";
		static final String EXTRA_TRACK_INFO_YEAR = "TrackInfoYear";
	}

	/**
	 * EXTRA_TRACK_INDEX goes to the episode screen and EXTRA_AUTOPLAY_TRACK is read from the
	 * launch intent; the last four are instance state keys.
	 */
	private static final String EXTRA_TRACK_INDEX = "TRACK_INDEX";
	private static final String EXTRA_AUTOPLAY_TRACK = "AutoPlayTrack";
	private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";
	private static final String EXTRA_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
	private static final String EXTRA_REFRESH_ACTION = "NeedRefreshAction";
	private static final String EXTRA_START_PROGRESS = "StartProgressWhenActionReady";
	private static final String EXTRA_STATUS = "StatusText";

}
