/*
 * Shows a podcast's episodes in a list and drives their playback, download, sharing and ringtone
 * actions through three services. onStart binds AudioService and AudioCacheService and registers
 * four local broadcast receivers, and onStop undoes each of these; the bound service objects, the
 * playlist and the list adapter are the state every handler shares. The playlist comes from
 * Podcast36563_PlaylistManager: onCreate either asks it to load the saved file or builds one from
 * resource arrays, and its broadcasts swap in the result and refresh the adapter. CacheSyncTask
 * runs after each service connects to reconcile cache entries with files, Wi-Fi and the playing
 * track. Track info uses dialog 3 as a progress step while a lookup runs, and dialog 2 for the
 * result.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

import com.quavafen.zainuddin.mz.CacheItem.CacheState;
import com.quavafen.zainuddin.mz.Playlist.AdvanceReason;
import com.quavafen.zainuddin.mz.Playlist.ExpandMode;
import com.quavafen.zainuddin.mz.Playlist.PlaylistExpander;
import com.quavafen.zainuddin.mz.Playlist.RepeatMode;
import com.quavafen.zainuddin.mz.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Activity for one podcast's episode list; it implements the click, track-click, track-menu,
 * progress and ad-load listener interfaces, and passes itself to the EpisodeListAdapter it creates
 * so the rows call back into it.
 */
public class Podcast36563 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener,
		PlaylistAdapter.TrackMenuListener, EpisodeListAdapter.ProgressListener, EpisodeListAdapter.AdLoadListener {

	/**
	 * Gates the Download and Download and play entries in the track context menu; being static,
	 * its value is shared by every instance of this activity.
	 */
	private static boolean cacheMenuEnabled = true;
	/**
	 * Shared checker that isParentReachable uses to test the "material" parent.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * -1 until onCreate takes the default from SessionCounter; used for the share fallback title.
	 */
	int swatchIndex = -1;
	private int positionA = -0x20000001;
	private int positionB = -0x20000001;
	/**
	 * Track index from the AutoPlayTrack launch extra, or -1. Whichever of refreshAdapter or the
	 * player connection first finds both the playlist and the service consumes it and resets it to
	 * -1.
	 */
	private int autoPlayTrack = -1;

	/**
	 * True while dialog 2 (track info) is up. It is saved in state and read in onCreate to pick a
	 * zero max age for the playlist refresh. The trackInfo strings below are the dialog's content,
	 * filled by showTrackInfo and restored from saved state.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription; // For live streams
	/**
	 * Background lookup started by onPrepareDialog for dialog 3; it is cancelled when that dialog
	 * is cancelled or the activity is destroyed.
	 */
	TrackInfoTask trackInfoTask;
	private View trackInfoView;
	/**
	 * Track whose info is being fetched. It is set before showDialog(3), read by onPrepareDialog,
	 * cleared by showTrackInfo, and saved across recreation under GettingTrackInfo.
	 */
	AudioItem pendingTrackItem;
	/**
	 * URL of the last live stream whose lookup returned no data. isNewBadHtml compares against it,
	 * so a second request for the same URL shows the plain title without fetching again.
	 */
	volatile String lastBadHtml;

	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Request code and track index of a ringtone action, held across the asynchronous settings and
	 * permission steps; -1 means nothing is pending. Each path that finishes or declines the
	 * action resets both.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuVisible = true;
	private boolean playlistExpandable;
	/**
	 * Request to play index 0 once both the playlist and the player are ready; it is cleared once
	 * handled.
	 */
	private boolean autoPlayPending;
	private boolean retainingConfig;
	/**
	 * Set when the spinner was asked for before the refresh menu item existed; onCreateOptionsMenu
	 * then starts it. Saved under StartProgressWhenActionReady.
	 */
	private boolean progressShown;
	/**
	 * Whether the options menu keeps its refresh item; onCreate sets it from whether the playlist
	 * can be expanded from resources.
	 */
	private boolean needRefreshAction;
	private boolean blinkVisible = false;

	/**
	 * Context menu group ids. Each menu entry uses one of these as its group and the track index
	 * as its item id, which is how onContextItemSelected recovers both the action and the track.
	 */
	private static final int GROUP_SET_CONTACT_RINGTONE     = 0x001;
	private static final int GROUP_SET_NOTIFICATION_SOUND   = 0x002;
	private static final int GROUP_SET_ALARM_SOUND          = 0x003;
	private static final int GROUP_SHARE                    = 0x004;
	private static final int GROUP_SHOW_TRACK_INFO          = 0x006;
	private static final int GROUP_DOWNLOAD_AND_PLAY        = 0x00B;
	private static final int GROUP_DOWNLOAD                 = 0x00C;
	private static final int GROUP_CANCEL_DOWNLOAD          = 0x00D;
	private static final int GROUP_STREAM                   = 0x00E;
	private static final int GROUP_PLAY                     = 0x00F;
	private static final int GROUP_PAUSE                    = 0x010;
	private static final int GROUP_STOP                     = 0x011;
	private static final int GROUP_REWIND                   = 0x012;
	private static final int GROUP_DELETE                   = 0x013;

	/**
	 * Request codes shared by the storage permission request and the pending ringtone state; the
	 * value selects the ringtone type in setPendingRingtone and onRequestPermissionsResult.
	 */
	private static final int REQUEST_SET_RINGTONE           = 0x001;
	private static final int REQUEST_SET_NOTIFICATION_SOUND = 0x002;
	private static final int REQUEST_SET_ALARM_SOUND        = 0x003;
	/**
	 * Request code for the system write-settings screen, matched in onActivityResult.
	 */
	private static final int REQUEST_ACTION_MANAGE_WRITE_SETTINGS = 0x032;

	@Override
	protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
		// -1 means no swatch color was found, so the previous toolbar color is kept.
		if (primaryColor != -1) {
			toolbarColor = primaryColor;
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	private static String buildEventName() {
		return "Podcast".toLowerCase() + "_event";
	}

	/**
	 * Last status or error text, kept so onSaveInstanceState can store it and onCreate can show it
	 * again.
	 */
	private String statusText;
	
	private void setStatusText(String s) {
		statusText = s;
	
		// The title view is looked up on first use and cached; playTrack and onStop clear the
		// cache so the next call looks it up afresh.
		if (titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(s);
		}
	}

	/**
	 * The playlist on screen. It is replaced by playlist manager broadcasts, built directly in
	 * onCreate for non-expandable lists, and swapped for the service's own instance when the
	 * service already plays the same playlist.
	 */
	private Playlist playlist;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Bound player service, or null until playerConnection connects; onDestroy clears it.
	 */
	private AudioService audioService;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	/**
	 * Bound cache service, or null while unbound; onStop clears it after unbinding.
	 */
	private AudioCacheService audioCacheService;
	/**
	 * Latest CacheSyncTask; each new run replaces it, and onStop cancels whichever one it holds.
	 */
	private Podcast36563.CacheSyncTask cacheSyncTask;
	private CacheListener cacheListener;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * cacheServiceStarted marks the start-and-bind request sent in onStart, and cacheServiceBound
	 * is set on connect; either one makes onStop unbind.
	 */
	private boolean cacheServiceStarted;
	private boolean cacheServiceBound;
	private PlayerType streamType = PlayerType.STREAM;
	private Toast toast = null;
	private int toolbarColor;
	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;
	private MenuItem refreshItem;
	/**
	 * Created with the activity, so it posts to the main thread; lookup callbacks use it for their
	 * dialog changes.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	private BlinkHandler blinkTimer = new BlinkHandler(new Runnable() {
		@Override
		public void run() {
			// Each run flips the current-time view between visible and hidden, so repeated runs
			// make it blink.
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Returns true when no TelephonyManager is available, so only a device that reports
	 * PHONE_TYPE_NONE counts as having no phone; setRingtone refuses ringtones on such devices.
	 */
	private boolean hasCellularPhone() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			return telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}
		return true;
	}

	/**
	 * Compares by isSamePlaylist rather than identity. Receivers and the prev and next buttons use
	 * it to decide whether to act on the service or only on the local playlist.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean canWriteSettings() {
		// Before Android 6.0 (API 23) writing system settings needs no runtime grant, so the check
		// passes.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * Final step of the ringtone flow, reached once both permissions are settled. It checks in
	 * order: external storage mounted, playlist present, index valid, item not live, and a phone
	 * present for the ringtone type; each failure shows its own toast. On success
	 * SetRingtoneService gets the item, the playlist folder and the type.
	 */
	private void setRingtone(int index, int type) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem audioItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
				if (audioItem != null) {
					if (audioItem.type.isLive()) {
						Toast toast = Toast.makeText(
								this,
								getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)),
								Toast.LENGTH_LONG
						);
						toast.show();
					} else {
						if (!hasCellularPhone() && type == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.quavafen.zainuddin.mz.SetRingtoneService.AUDIO_ITEM", audioItem);
							intent.putExtra("com.quavafen.zainuddin.mz.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.quavafen.zainuddin.mz.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast toast = Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type))
					,
					Toast.LENGTH_LONG
			);
			toast.show();
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name for toasts. Any other type throws
	 * IllegalArgumentException, so callers must pass one of the three types.
	 */
	private String ringtoneTypeName(int type) {
		int id = R.string.notification_sound;

		switch (type) {
			case RingtoneManager.TYPE_ALARM:
				id = R.string.alarm_sound;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				id = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_RINGTONE:
				id = R.string.ringtone;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}

		return getString(id);
	}

	/**
	 * Stores the request before checking storage permission, because a grant arrives later in
	 * onRequestPermissionsResult, which reads pendingTrackIndex. With permission already held it
	 * acts at once. Otherwise it shows a rationale dialog first when the platform asks for one:
	 * Yes requests the permission with the stored code, and No or cancel drops the pending action.
	 */
	private void setPendingRingtone(final int requestCode, final int index) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = index;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
				PackageManager.PERMISSION_GRANTED) {
			switch (requestCode) {
				case REQUEST_SET_RINGTONE:
					setRingtone(index, RingtoneManager.TYPE_RINGTONE);
					break;

				case REQUEST_SET_NOTIFICATION_SOUND:
					setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case REQUEST_SET_ALARM_SOUND:
					setRingtone(index, RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}
			// Cleared here because no permission callback follows when the permission is already
			// held.
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		} else {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionRationale(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(
												Podcast36563.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode
										);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						}
				);
			} else {
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						requestCode);
			}
		}
	}

	/**
	 * Only a grant for one of the three ringtone codes goes on to setRingtone with the stored
	 * index; other codes go to the superclass. The pending pair is cleared whatever the outcome,
	 * so a later result cannot reuse it.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case REQUEST_SET_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case REQUEST_SET_NOTIFICATION_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case REQUEST_SET_ALARM_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Both buttons share one listener, which tells them apart by its which argument
	 * (BUTTON_POSITIVE or BUTTON_NEGATIVE).
	 */
	private void showPermissionRationale(String message, DialogInterface.OnClickListener onClickListener,
			DialogInterface.OnCancelListener onCancelListener) {
		(new AlertDialog.Builder(this))
				.setMessage(message)
				.setPositiveButton(R.string.yes, onClickListener)
				.setNegativeButton(R.string.no, onClickListener)
				.setOnCancelListener(onCancelListener)
				.create()
				.show()
		;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Listener target for the track info lookups. The work is posted to the handler so the dialog
	 * calls run on the main thread; it removes progress dialog 3, fills the trackInfo fields and
	 * shows dialog 2, whose content onPrepareDialog builds from those fields.
	 */
	private void showTrackInfo(final AudioItem audioItem, final DownloadResult downloadResult) {
		// Clearing these marks the lookup as finished, so cancelling dialog 3 afterwards does
		// nothing and the item is no longer saved in state.
		trackInfoTask = null;
		pendingTrackItem = null;

		if (handler != null) {
			handler.post(
					new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
							// A null result, or the DownloadResult.empty() instance compared by
							// identity, means no stream data, and only the item title is shown.
							// Otherwise the song title follows after a blank line, and the online
							// status, listener counts, peak, maximum and bitrate form the stream
							// section, one per line.
							if (downloadResult == null || downloadResult == DownloadResult.empty()) {
								trackInfoTitle = audioItem.title;
								trackInfoShoutcast = "";
							} else {
								String lineSeparator = System.getProperty("line.separator");
								if (downloadResult.getSongTitle().length() > 0) {
									trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + downloadResult.getSongTitle();
								} else {
									trackInfoTitle = audioItem.title;
								}
								trackInfoShoutcast = getString(
										downloadResult.online != 0 ? R.string.metadata_status_online :
												R.string.metadata_status_offline
								) + lineSeparator + getString(
										R.string.metadata_current_listeners,
										downloadResult.currentListeners,
										downloadResult.uniqueListeners
								) + lineSeparator + getString(
										R.string.metadata_peak_listeners,
										downloadResult.peakListeners
								) + lineSeparator + getString(
										R.string.metadata_max_listeners,
										downloadResult.maxListeners
								) + lineSeparator + getString(
										R.string.metadata_bitrate,
										downloadResult.bitrate
								);
							}
							// Artist, album and year are blanked on every call, so dialog 2 hides
							// their sections.
							trackInfoArtist = "";
							trackInfoAlbum = "";
							trackInfoYear = "";
							trackInfoDescription = audioItem.description;
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(2);
							// A live stream with no data records its URL, so the next request for
							// it skips the fetch (see isNewBadHtml).
							if (audioItem.type.isLive() &&
								(downloadResult == null || downloadResult == DownloadResult.empty())) {
								lastBadHtml = audioItem.url;
							}
						}
					}
			);

		}
	}

	/**
	 * True for a non-null URL other than the last one recorded as returning nothing; a null URL
	 * counts as not new.
	 */
	private boolean isNewBadHtml(String url) {
		return (url != null && !url.equals(lastBadHtml));
	}

	/**
	 * True only when the cache service is bound, the name is non-empty and a file exists at the
	 * service's path for that name.
	 */
	private boolean isCachedFilePresent(AudioCacheService audioCacheService, String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Used when WRITE_SETTINGS is not yet granted. It stores the pending pair and explains the
	 * need; Yes opens the system write-settings screen for this package, whose outcome returns in
	 * onActivityResult under REQUEST_ACTION_MANAGE_WRITE_SETTINGS, and No or cancel drops the
	 * action.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int index) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = index;
		showPermissionRationale(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								final Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.quavafen.zainuddin.mz"));
								startActivityForResult(intent, REQUEST_ACTION_MANAGE_WRITE_SETTINGS);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				}
		);
	}

	/**
	 * When the write-settings screen closes, a grant resumes the stored ringtone action through
	 * setPendingRingtone, which next checks storage permission; a refusal drops the action.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		switch (requestCode) {
			case REQUEST_ACTION_MANAGE_WRITE_SETTINGS:
				if (canWriteSettings()) {
					if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
						setPendingRingtone(pendingRequestCode, pendingTrackIndex);
					}
				} else {
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
				break;
			default:
				break;
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * The request code must differ for every call. PendingIntents whose intents differ only in
	 * extras count as the same when the request code matches. With flags 0 the existing one comes
	 * back with its old extras, so it would play the wrong track. Callers pass RequestCodes.next().
	 */
	static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int index, String title, int requestCode) {
		PendingIntent pendingIntent = PendingIntent.getService(
				context,
				requestCode,
				createPlayIntent(context, playlist, index, title),
				0
		);
		return pendingIntent;
	}

	/**
	 * Builds the service PLAY intent that download-and-play hands to the cache service. It carries
	 * the track index, player type 2, the playlist id when there is a playlist, the playlist
	 * manager's action prefix, an optional non-empty title, and a PendingIntent for the manager's
	 * load of Podcast36563_playlist.json.
	 */
	private static Intent createPlayIntent(Context context, Playlist playlist, int index, String title) {
		Intent intent = new Intent("com.quavafen.zainuddin.mz.audio.action.PLAY", null, context, AudioService.class);
		intent.putExtra("com.quavafen.zainuddin.mz.extra.TRACK_INDEX", index);
		intent.putExtra("com.quavafen.zainuddin.mz.extra.PLAYER_TYPE", 2);
		if (playlist != null) {
			intent.putExtra("com.quavafen.zainuddin.mz.extra.PLAYLIST_ID", playlist.id);
		}
		intent.putExtra("com.quavafen.zainuddin.mz.extra.PLAYLIST_MANAGER_PREFIX", Podcast36563_PlaylistManager.getActionPrefix());
		if (title != null && !title.isEmpty()) {
			intent.putExtra("com.quavafen.zainuddin.mz.extra.TITLE", title);
		}
		Intent loadIntent = Podcast36563_PlaylistManager.createLoadIntent(context, "Podcast36563_playlist.json");
		// Each call takes a new code from RequestCodes.next(), so this load PendingIntent is not
		// matched with an earlier one (see createPlayPendingIntent).
		PendingIntent pendingIntent =
				PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
		intent.putExtra("com.quavafen.zainuddin.mz.extra.PLAYLIST_LOAD_INTENT", pendingIntent);
		return intent;
	}

	/**
	 * Builds the "listening to" text. With a title it reads title, then any of artist, album and
	 * date in brackets, then the URL. For example, title "Ep 1", artist "A", album "B" and URL "u"
	 * give "Ep 1 (A, B) u". With an empty title only the URL is used. A null track gives an
	 * empty string. Dates go through DateParser and are shown as abbreviated dates.
	 */
	private String buildTrackLabel(AudioItem track) {
		String listeningText = "";
		if (track != null) {
			String trackLabel = track.title;
			if (trackLabel == null || trackLabel.length() <= 0) {
				trackLabel = track.url;
				if (trackLabel != null && trackLabel.length() > 0) {
					listeningText = track.url;
				}
			} else {
				final String artist = track.artist;
				final String album = track.album;
				final String date = track.year;
				// Each part counts only when non-null and non-empty. For example, artist null,
				// album "B" and an empty date give "Title (B)".
				boolean hasArtist = artist != null ? artist.length() > 0 : false;
				boolean hasAlbum = album != null ? album.length() > 0 : false;
				boolean hasDate = date != null ? date.length() > 0 : false;
				if (hasArtist || hasAlbum || hasDate) {
					String separator = ", ";
					trackLabel = trackLabel + " (";
					if (hasArtist) {
						trackLabel = trackLabel + artist;
						if (hasAlbum) {
							trackLabel = trackLabel + separator + album;
						}
						if (hasDate) {
							Date d = DateParser.parse(date);
							trackLabel = trackLabel + separator + DateUtils.formatDateTime(this, d.getTime(),
									DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (hasAlbum) {
						trackLabel = trackLabel + album;
						if (hasDate) {
							Date d = DateParser.parse(date);
							trackLabel = trackLabel + separator + DateUtils.formatDateTime(this, d.getTime(),
									DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (hasDate) {
						Date d = DateParser.parse(date);
						trackLabel = trackLabel + DateUtils.formatDateTime(this, d.getTime(),
								DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					}
					trackLabel = trackLabel + ")";
				}
				// The URL always follows the label after one space, giving for example "Ep 1 (A)
				// u".
				listeningText = trackLabel + (trackLabel.length() > 0 ? " " : "") + track.url;
			}
		}
		// Non-empty text is wrapped in the listening_to string; an empty result tells callers to
		// fall back to the session label.
		if (listeningText.length() > 0)
			listeningText = getString(R.string.listening_to, listeningText);
		return listeningText;
	}

	/**
	 * Reconciles the cache entry of every playlist item with the file system, Wi-Fi and the
	 * player, off the main thread. It returns whether any entry changed, and onPostExecute redraws
	 * the list only then. A new instance runs after each service connection and after either cache
	 * file loads.
	 */
	final class CacheSyncTask extends AsyncTask {
		protected Object doInBackground(Object[] params) {
			boolean dirty = false;
			// Local copy, since onStop may clear the field while this runs.
			final AudioCacheService audioCacheService = Podcast36563.this.audioCacheService;
			if (playlist != null && audioCacheService != null) {
				// A cached flag or a DOWNLOADED state stays valid only on Wi-Fi with the file
				// present; autoClear (network available) lets queued downloads start.
				final boolean wifi = NetworkState.isWifi();
				final boolean autoClear = NetworkState.isAvailable();
				// With the player bound, the play state of items is reconciled too; otherwise the
				// else branch below checks only the cached flag and the DOWNLOADED state.
				if (audioService != null) {
					final boolean isSameQueue = playlist.isSamePlaylist(audioService.getPlaylist());
					// For another playlist the comparison uses AudioItem.empty() instead of the
					// service's track.
					final AudioItem currentTrack = isSameQueue ? audioService.getCurrentItem() : AudioItem.empty();
					final int count = playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							final String itemUrl = item.url;
							final boolean isCurrentTrack = item.isSameAs(currentTrack);
							if (audioCacheService.containsEntry(itemUrl)) {
								CacheItem itemCache = audioCacheService.getCacheItem(itemUrl);
								// Worked case: an item flagged cached while off Wi-Fi loses its
								// flag and marks the list dirty, even if its file exists; back on
								// Wi-Fi with the file present, a DOWNLOADED entry gets the flag
								// set again.
								if (itemCache.cached) {
									if (!(wifi && isCachedFilePresent(audioCacheService, itemCache.fileName))) {
										audioCacheService.setCacheFlag(itemUrl, false);
										dirty = true;
									}
								} else if (itemCache.state == CacheState.DOWNLOADED) {
									if (wifi && isCachedFilePresent(audioCacheService, itemCache.fileName)) {
										audioCacheService.setCacheFlag(itemUrl, true);
									} else {
										audioCacheService.setStatus(itemUrl, CacheState.NONE);
									}
									dirty = true;
								}
								CacheState itemState = itemCache.state;
								// A QUEUED entry starts its download when the network is up, but
								// only for downloadable, non-live items; downloadAutoplay is
								// called with false, as the Download menu entry does.
								if (autoClear && itemState == CacheState.QUEUED) {
									if (item.isDownloadable() && (!item.type.isLive())) {
										audioCacheService.downloadAutoplay(item.url, false);
									}
								} else if (itemState == CacheState.PLAYING || itemState == CacheState.STREAMING) {
									final boolean canStopItem =
											!isSameQueue || !isCurrentTrack;
									if (canStopItem) {
										audioCacheService.setStatus(itemUrl, CacheState.STOPPED);
										dirty = true;
									}
								}
							}
							// The current track's status is set from the service: STREAMING or
							// PLAYING while playing, PAUSED when paused. In any other player state
							// its status is left as it is and the loop moves on.
							final boolean isCurrent = isSameQueue && isCurrentTrack;
							if (isCurrent) {
								CacheState state;
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										state = CacheState.STREAMING;
									} else {
										state = CacheState.PLAYING;
									}
								} else if (audioService.isPaused()) {
									state = CacheState.PAUSED;
								} else {
									continue;
								}
								audioCacheService.setStatus(itemUrl, state);
								dirty = true;
							}
						}
					}
				} else {
					final int count = playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							final String itemUrl = item.url;
							if (audioCacheService.containsEntry(itemUrl)) {
								CacheItem itemCache = audioCacheService.getCacheItem(itemUrl);
								if (itemCache.cached) {
									if (wifi && isCachedFilePresent(audioCacheService, itemCache.fileName)) {
										continue;
									}
									audioCacheService.setCacheFlag(itemUrl, false);
									dirty = true;
								} else if (itemCache.state == CacheState.DOWNLOADED) {
									if (wifi && isCachedFilePresent(audioCacheService, itemCache.fileName)) {
										audioCacheService.setCacheFlag(itemUrl, true);
									} else {
										audioCacheService.setStatus(itemUrl, CacheState.NONE);
									}
									dirty = true;
								}
							}
						}
					}
				}
			} else if (playlist != null && audioCacheService == null) {
				// Nothing to do
			}
			return dirty;
		}

		/**
		 * Runs on the main thread; a cancelled task or an unchanged cache skips the redraw.
		 */
		protected void onPostExecute(Object result) {
			boolean dirty = (Boolean)result;
			if (!isCancelled() && dirty && recyclerView != null) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		protected void onCancelled() {
		}
	}

	/**
	 * Asks the playlist manager to load the saved playlist file, passing a maximum age in
	 * milliseconds; the result arrives at PlaylistManagerReceiver as a PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED broadcast.
	 */
	private void refreshPlaylist(long maxAgeMilliSecs) {
		Intent intent = new Intent("com.quavafen.zainuddin.mz.Podcast36563.PlaylistManager.action.LOAD", null, this, Podcast36563_PlaylistManager.class);
		intent.putExtra("com.quavafen.zainuddin.mz.PlaylistManager.extra.FILENAME", "Podcast36563_playlist.json");
		intent.putExtra("com.quavafen.zainuddin.mz.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
		startService(intent);
	}

	/**
	 * Creates the adapter on the first call; later calls hand over the current playlist. The cache
	 * service is passed only while bound. An auto-play request is consumed here once the service
	 * is bound. Playback starts only if the service is stopped, or paused on another queue, so a
	 * track already playing in this queue is not restarted. An explicit track wins over
	 * autoPlayPending, which plays index 0. Both flags are cleared even when nothing starts.
	 */
	private void refreshAdapter() {
		// Does nothing before onCreate has found the recycler.
		if (recyclerView == null) {
			return;
		}

		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter == null) {
			recyclerView.setAdapter(
					new EpisodeListAdapter(this, this, this, playlist, audioCacheService,
							R.layout.podcast_list_row_podcast36563));
		} else {
			adapter = recyclerView.getAdapter();
			if (adapter != null) {
				EpisodeListAdapter episodeAdapter = (EpisodeListAdapter)adapter;
				episodeAdapter.setPlaylist(playlist);
				if (audioCacheService != null) {
					episodeAdapter.setCacheListener(audioCacheService);
				}
			}
		}
		restoreScrollPosition();
		if (playlist == null || audioService == null) {
			return;
		}
		if (autoPlayTrack >= 0) {
			final boolean isSameQueue = playlist.isSamePlaylist(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && !isSameQueue)) {
				playTrack(autoPlayTrack);
			}
			autoPlayTrack = -1;
			autoPlayPending = false;
		} else if (autoPlayPending) {
			final boolean isSameQueue = playlist.isSamePlaylist(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && !isSameQueue)) {
				playTrack(0);
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Starts the given index on the service. The track comes from the adapter, so the recycler
	 * must have its adapter; with no track or no bound service nothing is sent. The service first
	 * gets this playlist, player type 2 and auto-play, then a PLAY intent with the index and, when
	 * the cache service holds a saved position of 0 or more, a SEEK_TO extra to resume there.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			// The index is set before the checks below, so the playlist's current index changes
			// even when nothing plays.
			playlist.setCurrentIndex(index);
		}
		AudioItem track = null;
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter != null) {
			final EpisodeListAdapter episodeAdapter = (EpisodeListAdapter)adapter;
			track = (AudioItem) episodeAdapter.getItem(index);
		}
		if (track == null || audioService == null) {
			return;
		}
		audioService.setPlaylist(playlist);
		audioService.playerType = 2;
		audioService.setAutoPlay(true);
		Intent intent = new Intent(audioService.getPlayAction(), null, Podcast36563.this, audioService.getClass());
		intent.putExtra("com.quavafen.zainuddin.mz.extra.TRACK_INDEX", index);
		if (audioCacheService != null) {
			int resumeAt = audioCacheService.getProgress(track.url);
			if (resumeAt >= 0) {
				intent.putExtra("com.quavafen.zainuddin.mz.extra.SEEK_TO", resumeAt);
			}
		}
		startService(intent);
		// Forces setStatusText to look the title view up again.
		titleView = null;
		// Binds with the same PLAY intent when no binding exists yet; bindRequested lets onStop
		// unbind even if the connection has not arrived.
		if (!playerBound) {
			bindRequested = true;
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
	}

	private Runnable progressUpdater = new Runnable() {
		public void run() {
			if (audioService == null || seekBar == null) {
				return;
			}
			int newPosition = audioService.getPosition();
			if (newPosition != -1) {
				seekBar.setProgress(newPosition);
				setCurrentTimeText(TimeFormatter.format(newPosition));
			} else {
				seekBar.setProgress(newPosition);
				setCurrentTimeText("0:00");
			}
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};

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
	 * Asks the playlist manager to rebuild the playlist from the track resource arrays and save it
	 * afterwards. The expander settings travel through setCurrentPlaylist, not the intent. The
	 * outcome is PLAYLIST_EXPANDED, or ERROR with ERROR_EXPANDING; both stop the progress
	 * indicator started here.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
				"com.quavafen.zainuddin.mz.Podcast36563.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Podcast36563_PlaylistManager.class
		);
		PlaylistExpander expander = new PlaylistExpander(this);
		expander.id = "Podcast36563/podcast_playlist_1";
		expander.expandMode = ExpandMode.MANUAL;
		expander.shuffleMode = resolveShuffleMode();
		expander.repeatMode = RepeatMode.OFF;
		expander.detailActivityClassName = "com.quavafen.zainuddin.mz.Podcast36563_Episode";
		Podcast36563_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.quavafen.zainuddin.mz.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast36563_track_files);
		intent.putExtra("com.quavafen.zainuddin.mz.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast36563_track_titles);
		intent.putExtra("com.quavafen.zainuddin.mz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast36563_track_descriptions);
		intent.putExtra("com.quavafen.zainuddin.mz.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast36563_track_types);
		intent.putExtra("com.quavafen.zainuddin.mz.PlaylistManager.extra.FILENAME", "Podcast36563_playlist.json");
		intent.putExtra("com.quavafen.zainuddin.mz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startProgress();
	}

	/**
	 * The playlist to save is handed over through setCurrentPlaylist; the intent carries only the
	 * file name.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.quavafen.zainuddin.mz.Podcast36563.PlaylistManager.action.SAVE", null, this, Podcast36563_PlaylistManager.class);
		intent.putExtra("com.quavafen.zainuddin.mz.PlaylistManager.extra.FILENAME", "Podcast36563_playlist.json");
		Podcast36563_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	// Brings a newly loaded playlist in line with the one the audio service is playing.
	private void syncPlaylistWithService(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				// When the service already holds an equal playlist, the index is left as it is and
				// only the playback state and the playlist are handed over.
				if (!servicePlaylist.equals(playlist)) {
					// A service playing some other playlist is left untouched.
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's index is used only while the item at that index is still the
					// service's current item; otherwise the current item is searched in the new
					// playlist, first as an item and then by URL. Example: service index 3, but
					// its item now sits at 5, so 5 is used. An index not valid in the new list
					// leaves its current index unchanged.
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
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Copies the service's playback state, so context menus built from
				// playlist.playbackState match the player.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	/**
	 * Handles playlist manager results. LOADED and EXPANDED both adopt the manager's current
	 * playlist, force repeat OFF and the resolved shuffle mode, sync it with the service, refresh
	 * the adapter and rebuild the options menu; only LOADED saves it. NOT_LOADED falls back to
	 * expanding from resources, and EXPANDED or an ERROR_EXPANDING error ends the spinner that
	 * expandPlaylist started.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.quavafen.zainuddin.mz.Podcast36563.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// canApply is decided against the playlist held before this broadcast: true when
				// the service has no playlist or plays the same one.
				boolean canApply = audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				RepeatMode repeatMode = RepeatMode.OFF;
				ShuffleMode shuffleMode = resolveShuffleMode();
				Playlist newPlaylist = Podcast36563_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistWithService(playlist);
					refreshAdapter();
					savePlaylist();
					if (canApply) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
			} else if ("com.quavafen.zainuddin.mz.Podcast36563.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.quavafen.zainuddin.mz.Podcast36563.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean canApply = audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				RepeatMode repeatMode = RepeatMode.OFF;
				ShuffleMode shuffleMode = resolveShuffleMode();
				Playlist newPlaylist = Podcast36563_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistWithService(playlist);
					refreshAdapter();
					if (canApply) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
				stopProgress();
			} else if ("com.quavafen.zainuddin.mz.Podcast36563.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.quavafen.zainuddin.mz.Podcast36563.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String s = intent.getStringExtra("com.quavafen.zainuddin.mz.PlaylistManager.extra.STATUS");
				if (s != null) {
					// valueOf throws IllegalArgumentException for a name that is not a
					// PlaylistStatus constant.
					final PlaylistStatus status = PlaylistStatus.valueOf(s);
					switch (status) {
						case ERROR_EXPANDING:
							stopProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * If the refresh item exists, the spinner is shown now and the flag cleared; if not, the flag
	 * stays set and onCreateOptionsMenu starts the spinner once it finds the item.
	 */
	private void startProgress() {
		progressShown = true;
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
			progressShown = false;
		}
	}

	/**
	 * Clears both the spinner and the deferred flag, so a spinner asked for before the menu
	 * existed is dropped too.
	 */
	private void stopProgress() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, null);
		}
		progressShown = false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	/**
	 * A negative index is ignored. The episode screen receives the playlist through
	 * setCurrentPlaylist. The launch is passed to AdLoader.showInterstitial as an ActivityLauncher
	 * rather than started directly.
	 */
	@Override
	public void onTrackClick(int index) {
		if (index >= 0) {
			Intent intent = new Intent(this, Podcast36563_Episode.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("TRACK_INDEX", index);
			Podcast36563_PlaylistManager.setCurrentPlaylist(playlist);
			AdLoader.showInterstitial(this, new ActivityLauncher(this, intent));
		}
	}

	/**
	 * Builds the long-press menu for one track, using the track index as every entry's item id.
	 * Without the cache service only Share can appear. Downloadable, non-asset items not yet
	 * downloaded get entries that depend on their cache status; other items get play, pause, stop,
	 * rewind and delete based on the playlist's playback state.
	 */
	@Override
	public void onCreateTrackMenu(ContextMenu menu, int index) {
		// An invalid index or a missing playlist leaves the menu empty, without Share.
		if (playlist == null || !playlist.isValidIndex(index)) {
			return;
		}
		AudioItem item = playlist.getItem(index);
		if (item != null) {
			menu.setHeaderTitle(item.title);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (audioCacheService != null) {
			if (item != null && item.isDownloadable() && !item.isAsset() && !audioCacheService.isDownloaded(item.url)) {
				if (cacheMenuEnabled) {
					String itemUrl = item.url;
					boolean showDownloadAndPlay = false;
					if (audioCacheService != null) {
						CacheState downloadState = audioCacheService.getStatus(itemUrl);
						// Worked case: status NONE shows Download and play, Download and Stream;
						// status STREAMING still shows Download but neither Download and play nor
						// Stream; DOWNLOADING shows only Cancel download among these.
						showDownloadAndPlay = downloadState != CacheState.QUEUED &&
								downloadState != CacheState.DOWNLOADING &&
								downloadState != CacheState.DOWNLOADED &&
								downloadState != CacheState.PLAYING;
					}
					if (showDownloadAndPlay) {
						if (audioCacheService.getStatus(item.url) != CacheState.STREAMING) {
							menu.add(
									GROUP_DOWNLOAD_AND_PLAY, index, Menu.NONE,
									R.string.audio_context_menu_download_and_play
							);
						}
						menu.add(
								GROUP_DOWNLOAD, index, Menu.NONE,
								R.string.audio_context_menu_download
						);
					}
				}

				String itemUrl = item.url;
				boolean showCancelDownload = audioCacheService != null &&
						audioCacheService.getStatus(itemUrl) == CacheState.DOWNLOADING;
				if (showCancelDownload) {
					menu.add(GROUP_CANCEL_DOWNLOAD, index, Menu.NONE, R.string.audio_context_menu_cancel_download);
				}
				itemUrl = item.url;
				boolean showStream = false;
				if (audioCacheService != null) {
					CacheState streamingState = audioCacheService.getStatus(itemUrl);
					showStream = streamingState != CacheState.STREAMING &&
							streamingState != CacheState.DOWNLOADING &&
							streamingState != CacheState.DOWNLOADED &&
							streamingState != CacheState.PLAYING;
				}
				if (showStream) {
					menu.add(GROUP_STREAM, index, Menu.NONE, R.string.audio_context_menu_stream );
				}
				// Pause, stop and rewind for the live player apply only when this index is the
				// service's current track in the same playlist; for any other track Rewind appears
				// when the cache holds a saved position above 0.
				boolean isSameQueue = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
				boolean isPlayingItem = isSameQueue && playlist.isCurrentIndex(index);
				if (isPlayingItem && audioService.isPlaying()) {
					menu.add(GROUP_PAUSE, index, Menu.NONE, R.string.audio_context_menu_pause);
				}
				if (isPlayingItem && (audioService.isPlaying() || audioService.isPaused())) {
					menu.add(GROUP_STOP, index, Menu.NONE, R.string.audio_context_menu_stop);
					if (audioService != null && audioService.getPosition() > 0) {
						menu.add(GROUP_REWIND, index, Menu.NONE, R.string.audio_context_menu_rewind);
					}
				} else if (audioCacheService.getProgress(item.url) > 0) {
					menu.add(GROUP_REWIND, index, Menu.NONE, R.string.audio_context_menu_rewind);
				}
			} else {
				boolean isSameQueue = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
				boolean isPlayingItem = isSameQueue && playlist.isCurrentIndex(index);
				// The state here comes from playlist.playbackState, which syncPlaylistWithService
				// copies from the service, rather than from the service directly.
				AudioService.PlaybackState playbackState = playlist.playbackState;
				// Play is offered unless this is the current track and it is already playing;
				// Pause needs Playing or Preparing, and Stop anything but Stopped.
				if (!isPlayingItem || playbackState != AudioService.PlaybackState.Playing) {
					menu.add(GROUP_PLAY, index, Menu.NONE, R.string.audio_context_menu_play);
				}
				if (isPlayingItem) {
					if (playbackState == AudioService.PlaybackState.Playing ||
							playbackState == AudioService.PlaybackState.Preparing) {
						menu.add(GROUP_PAUSE, index, Menu.NONE, R.string.audio_context_menu_pause);
					}
					if (playbackState != AudioService.PlaybackState.Stopped) {
						menu.add(GROUP_STOP, index, Menu.NONE, R.string.audio_context_menu_stop);
					}
					if (audioService != null && audioService.getPosition() > 0) {
						menu.add(GROUP_REWIND, index, Menu.NONE, R.string.audio_context_menu_rewind);
					}
				} else if (audioCacheService.getProgress(item.url) > 0) {
					menu.add(GROUP_REWIND, index, Menu.NONE, R.string.audio_context_menu_rewind);
				}
				// Delete appears only for items the cache reports as downloaded.
				if (item != null && audioCacheService.isDownloaded(item.url)) {
					menu.add(GROUP_DELETE, index, Menu.NONE, R.string.audio_context_menu_delete);
				}
			}
		}

		if (shareEnabled) {
			menu.add(GROUP_SHARE, index, Menu.NONE, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Dispatches context menu choices: the group picks the action and the item id is the track
	 * index. Ringtone actions pass the write-settings check first; download actions use the bound
	 * cache service when present and otherwise send an intent to AudioCacheService. Handled groups
	 * return true, while index -1 or an unknown group go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int index = item.getItemId();
		if (index != -1) {
			switch (item.getGroupId()) {
				case GROUP_SET_NOTIFICATION_SOUND: {
					if (notificationEnabled) {
						if (canWriteSettings()) {
							setPendingRingtone(REQUEST_SET_NOTIFICATION_SOUND, index);
						} else {
							requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION_SOUND, index);
						}
					}
					break;
				}

				case GROUP_SET_ALARM_SOUND: {
					if (alarmEnabled) {
						if (canWriteSettings()) {
							setPendingRingtone(REQUEST_SET_ALARM_SOUND, index);
						} else {
							requestWriteSettingsPermission(REQUEST_SET_ALARM_SOUND, index);
						}
					}
					break;
				}

				case GROUP_SET_CONTACT_RINGTONE: {
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							setPendingRingtone(REQUEST_SET_RINGTONE, index);
						} else {
							requestWriteSettingsPermission(REQUEST_SET_RINGTONE, index);
						}
					}
					break;
				}

				// Opens progress dialog 3; onPrepareDialog starts the lookup for pendingTrackItem,
				// and showTrackInfo replaces the progress dialog with dialog 2.
				case GROUP_SHOW_TRACK_INFO: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							pendingTrackItem = audioItem;
							showDialog(3);
						}
					}
					break;
				}

				case GROUP_SHARE: {
					if (shareEnabled) {
						Intent i = null;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(index);
							if (audioItem != null) {
								String shareText = buildTrackLabel(audioItem);
								// An empty label falls back to the session label from
								// SessionCounter for swatchIndex.
								if (shareText.length() == 0) {
									String title = SessionCounter.getSessionLabel(this, swatchIndex);
									shareText = getString(R.string.listening_to, title);
								}

								i = new Intent(android.content.Intent.ACTION_SEND);
								i.setType("text/plain");
								i.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
										.show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (i != null) {
							startActivity(i);
						}
					}
					break;
				}

				case GROUP_DOWNLOAD_AND_PLAY: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
							// A fresh request code per call keeps this PendingIntent from being
							// matched with an earlier one that carries another track's extras.
							int requestCode = RequestCodes.next();
							PendingIntent pendingIntent = createPlayPendingIntent(
									this,
									playlist,
									index,
									audioItem.title,
									requestCode
							);
							if (pendingIntent != null) {
								// With the cache service bound the download starts directly;
								// otherwise the same request goes as a DOWNLOAD intent with
								// AUTOPLAY true and the play PendingIntent.
								if (audioCacheService != null) {
									audioCacheService.downloadAudio(
											audioItem.url,
											false,
											true,
											pendingIntent
									);
								} else {
									Intent intent = new Intent(
											"com.quavafen.zainuddin.mz.AudioCache.action.DOWNLOAD", null,
											this.getApplicationContext(),
											AudioCacheService.class
									);
									intent.putExtra("com.quavafen.zainuddin.mz.extra.FROM_URI", audioItem.url);
									intent.putExtra("com.quavafen.zainuddin.mz.extra.AUTOPLAY", true);
									intent.putExtra("com.quavafen.zainuddin.mz.extra.AUTOPLAY_INTENT", pendingIntent);
									startService(intent);
								}
								buildEventName();
								getActivityTitleForAnalytics();
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
							break;
						}
					}
					break;
				}

				case GROUP_DOWNLOAD: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
							if (audioCacheService != null) {
								audioCacheService.downloadAutoplay(audioItem.url, false);
							} else {
								Intent intent = new Intent(
										"com.quavafen.zainuddin.mz.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(),
										AudioCacheService.class
								);
								intent.putExtra("com.quavafen.zainuddin.mz.extra.FROM_URI", audioItem.url);
								intent.putExtra("com.quavafen.zainuddin.mz.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				}

				case GROUP_DELETE: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							// While unbound, deletion goes as a DELETE intent; the DELETED
							// broadcast then shows a toast if the URL is in this playlist.
							if (audioCacheService == null) {
								Intent intent = new Intent(
										"com.quavafen.zainuddin.mz.AudioCache.action.DELETE", null, this.getApplicationContext(),
										AudioCacheService.class
								);
								intent.putExtra("com.quavafen.zainuddin.mz.extra.FROM_URI", audioItem.url);
								startService(intent);
							} else {
								audioCacheService.deleteCache(audioItem.url);
							}
						}
					}
					break;
				}

				case GROUP_CANCEL_DOWNLOAD: {
					// Cancelling needs the bound service; while it is unbound the choice does
					// nothing.
					if (playlist != null && audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.url);
						}
					}
					break;
				}

				// Stream and Play both go through playTrack with the same intent.
				case GROUP_STREAM:
				case GROUP_PLAY: {
					playTrack(index);
					buildEventName();
					getActivityTitleForAnalytics();
					break;
				}

				// Stop and Pause act only on the service's current track of this playlist; for any
				// other track they do nothing.
				case GROUP_STOP: {
					if  (audioService != null && playlist != null) {
						if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
								playlist.isCurrentIndex(index)) {
							audioService.playerType = 2;
							audioService.setAutoPlay(true);
							Intent intent = new Intent(audioService.getStopAction(), null, Podcast36563.this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				}

				case GROUP_PAUSE: {
					if (audioService != null && playlist != null) {
						if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
								playlist.isCurrentIndex(index)) {
							audioService.playerType = 2;
							audioService.setAutoPlay(true);
							Intent intent = new Intent(audioService.getPauseAction(), null, Podcast36563.this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				}

				// Rewinding the current track seeks the player to 0 and resets the saved progress;
				// for any other track only the saved progress is reset, which needs the cache
				// service. The list is redrawn when either happened, so the shown progress
				// updates.
				case GROUP_REWIND: {
					if (audioService != null && playlist != null) {
						boolean handled = false;
						if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
								playlist.isCurrentIndex(index)) {
							audioService.playerType = 2;
							audioService.setAutoPlay(true);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setProgress2(playlist.getUrl(index), 0);
							}
							handled = true;
						} else if (audioCacheService != null) {
							audioCacheService.setProgress2(playlist.getUrl(index), 0);
							handled = true;
						}
						if (handled) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}

				default: {
					return super.onContextItemSelected(item);
				}
			}
		} else {
			return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Connection for AudioService, bound in onStart and by playTrack. On connect it takes the
	 * service from the binder, reconciles playlists, starts a CacheSyncTask and consumes any
	 * pending auto-play, then rebuilds the options menu.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder iservice) {

			audioService = (AudioService) ((ServiceBinder) iservice).serviceRef.get();
			playerBound = true;
			if (playlist != null && audioService != null) {
				// This local shadows the field: playlist here is the service's, and the activity's
				// is reached as Podcast36563.this.playlist.
				final Playlist playlist = audioService.getPlaylist();
				// An empty service takes this screen's playlist. A service already playing the
				// same playlist gives its own instance to the activity and adapter, so both share
				// its current index and state; a different playlist on the service is left alone.
				if (playlist == null || playlist.size() == 0) {
					audioService.setPlaylist(Podcast36563.this.playlist);
					audioService.playerType = 2;
					audioService.setAutoPlay(true);
				} else {
					final boolean isSameQueue = Podcast36563.this.playlist.isSamePlaylist(playlist);
					if (isSameQueue) {
						Podcast36563.this.playlist = playlist;
						audioService.playerType = 2;
						audioService.setAutoPlay(true);
						EpisodeListAdapter episodeAdapter = (EpisodeListAdapter) recyclerView.getAdapter();
						if (episodeAdapter != null) {
							episodeAdapter.setPlaylist(playlist);
						}
					}
				}
				cacheSyncTask = new CacheSyncTask();
				if (cacheSyncTask != null) {
					cacheSyncTask.execute();
				}
				// Unlike refreshAdapter, a pending auto-play without a track index starts index 0
				// here without checking the player state.
				if (autoPlayTrack >= 0) {
					if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist())) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			supportInvalidateOptionsMenu();
		}

		public void onServiceDisconnected(ComponentName className) {
			playerBound = false;
		}
	};

	/**
	 * Connection for AudioCacheService. On connect it selects audio_cache.dat and merges
	 * Podcast36563_cache.dat into it, makes the adapter's cache listener the service and runs a
	 * CacheSyncTask; on disconnect the adapter's listener is removed.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder iservice) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) iservice).serviceRef.get();
			cacheServiceBound = true;
			// selectFile comes before mergeCache, the same order onStart uses when the service is
			// already bound.
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.mergeCache("Podcast36563_cache.dat");
			if (audioService != null && playlist != null &&
					playlist.isSamePlaylist(audioService.getPlaylist())) {
				audioService.setAutoPlay(true);
			}
			EpisodeListAdapter episodeAdapter = (EpisodeListAdapter) recyclerView.getAdapter();
			if (episodeAdapter != null) {
				episodeAdapter.setCacheListener(audioCacheService);
			}
			
			cacheSyncTask = new CacheSyncTask();
			if (cacheSyncTask != null) {
				cacheSyncTask.execute();
			}
		}

		public void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			cacheListener = null;
			EpisodeListAdapter episodeAdapter = (EpisodeListAdapter) recyclerView.getAdapter();
			if (episodeAdapter != null) {
				episodeAdapter.setCacheListener(null);
			}
		}
	};

	/**
	 * Saves the track info dialog state, the pending lookup item, the bad-URL marker, the spinner
	 * and refresh flags and the status text under the keys onCreate reads back, so "LastBad7Html"
	 * must stay identical in both places. The dialog's scroll offset is read from the live view
	 * while it is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressShown);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Scrolls to the row stored by saveListPosition in this activity's private preferences, or to
	 * row 0 if none was stored.
	 */
	private void restoreScrollPosition() {
		SharedPreferences layoutSettings = getPreferences(Context.MODE_PRIVATE);
		if (layoutSettings != null) {
			int listIndex = layoutSettings.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}
	
	/**
	 * Stores the first fully visible row under listIndex, using 0 when no row is fully visible
	 * (NO_POSITION), along with the playlist's playback state name and current index. Called from
	 * onPause and before a manual refresh.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			SharedPreferences layoutSettings = getPreferences(Context.MODE_PRIVATE);
			if (layoutSettings != null) {
				SharedPreferences.Editor editor = layoutSettings.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState",
								playlist.playbackState.name());
						editor.putInt("currentTrack",
								playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the values are stored before this method
					// returns.
					editor.commit();
				}
			}
		}
	}

	/**
	 * Reacts to cache service broadcasts: a status change redraws the list, the deletion of a URL
	 * in this playlist shows a toast, a load of either of this screen's cache files reruns
	 * CacheSyncTask and redraws, and an error with a message shows that message as a toast.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String url = null;
			if ("com.quavafen.zainuddin.mz.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.quavafen.zainuddin.mz.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.quavafen.zainuddin.mz.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				url = intent.getStringExtra("com.quavafen.zainuddin.mz.extra.FROM_URI");
				if (url != null && url.length() > 0 && playlist != null) {
					playlist.indexOfUrl(url);
				}
			} else if ("com.quavafen.zainuddin.mz.AudioCache.broadcast.DELETED".equals(action)) {
				url = intent.getStringExtra("com.quavafen.zainuddin.mz.extra.FROM_URI");
				if (url != null && url.length() > 0 && playlist != null) {
					int downloadIndex = playlist.indexOfUrl(url);
					if (downloadIndex != -1) {
						Toast.makeText(Podcast36563.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
					}
				}
			} else if ("com.quavafen.zainuddin.mz.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.quavafen.zainuddin.mz.extra.FILENAME");
				if (filename != null) {
					if (filename.equals("audio_cache.dat") ||
							filename.equals("Podcast36563_cache.dat")) {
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
				String msg = intent.getStringExtra("com.quavafen.zainuddin.mz.extra.ERROR_MESSAGE");
				if (msg != null && msg.length() > 0) {
					Toast.makeText(Podcast36563.this, msg, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Applies the repeat mode to the service and the playlist and stores its name under
	 * REPEAT_MODE in the com.quavafen.zainuddin.mz.SoundBoardActivity preferences. A non-empty
	 * message goes into one reused Toast, so repeated taps change its text instead of making new
	 * toasts.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences preferences = getSharedPreferences("com.quavafen.zainuddin.mz.SoundBoardActivity", Context.MODE_PRIVATE);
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

	private ShuffleMode resolveShuffleMode() {
		ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else {
				if (audioService != null) {
					shuffleMode = audioService.getShuffleMode();
				} else {
					shuffleMode = ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return shuffleMode;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast36563_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}


	/**
	 * playerBound is set on connection, while bindRequested marks a bind sent but perhaps not yet
	 * connected; onStart and playTrack check these so a second bind is not sent while one is in
	 * place.
	 */
	private boolean playerBound = false;
	private boolean bindRequested = false;

	private TextView currentTimeView;
	private TextView titleView;
	private SeekBar seekBar;
	
	/**
	 * Looks the current-time view up on first use and caches it; nothing is shown if the layout
	 * lacks it.
	 */
	private void setCurrentTimeText(String s) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(s);
		}
	}

	/**
	 * Sets up the list, restores saved state, reads the AutoPlayTrack extra and then obtains the
	 * playlist. While the playlist manager is idle, an expandable playlist is requested through
	 * refreshPlaylist and any other is built from the resource arrays and shown at once. While the
	 * manager is busy, its broadcast delivers the playlist, and a running expansion shows the
	 * spinner.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast36563_activity_title);
		
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);		
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 marks an index not yet chosen; a value already set is kept.
		if (swatchIndex == -1) {
			swatchIndex = SessionCounter.getSessionIndex(this);
		}
		// gettingTrackInfo is true when dialog 2 was showing or a lookup item was saved; either
		// way refreshPlaylist below gets a max age of 0.
		boolean gettingTrackInfo;
		if (savedInstanceState != null) {
			gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = gettingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				gettingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setStatusText(statusText);
			}
			progressShown = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			gettingTrackInfo = false;
		}

		Intent intent = getIntent();
		if (intent != null) {
			// AutoPlayTrack names a track to start once both playlist and player are ready; it is
			// -1 when absent.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;
		if (!Podcast36563_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast36563_track_types, R.array.Podcast36563_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
				refreshPlaylist(!showingTrackInfo && !gettingTrackInfo ? 24 * 60 * 60 * 1000L : 0L);
			} else {
				PlaylistExpander expander = new PlaylistExpander(this);
				expander.id = "Podcast36563/podcast_playlist_1";
				expander = expander.fromResources(this,
					 R.array.Podcast36563_track_files,
					 R.array.Podcast36563_track_titles,
					 R.array.Podcast36563_track_descriptions,
					 R.array.Podcast36563_track_types);
				expander.expandMode = ExpandMode.MANUAL;
				expander.shuffleMode = resolveShuffleMode();
				expander.repeatMode = RepeatMode.OFF;
				expander.detailActivityClassName = "com.quavafen.zainuddin.mz.Podcast36563_Episode";
				playlist = expander.build();
				refreshAdapter();
			}			
		} else {
			// On recreation these flags come from saved state instead.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Podcast36563_track_types, R.array.Podcast36563_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Podcast36563_PlaylistManager.isExpanding(this)) {
				startProgress();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		AdLoader.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
	}

	/**
	 * Dialog 2 shows the track info view inflated here and kept in trackInfoView for
	 * onPrepareDialog and onSaveInstanceState; OK or cancel clears showingTrackInfo. Dialog 3 is
	 * an indeterminate progress dialog whose cancel aborts the running lookup and removes the
	 * dialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.audio_context_menu_track_info)
						.setView(trackInfoView)
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface di, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface di) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			case 3: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface di) {
						// Acts only while a lookup is running; once showTrackInfo has cleared
						// trackInfoTask, a cancel does nothing here.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			}
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * Prepares dialog 2 by filling each section from the trackInfo fields and hiding the heading,
	 * line and text of empty ones, and prepares dialog 3 by starting the lookup that fits
	 * pendingTrackItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					// An empty or null title shows the track_has_no_title string.
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
							: getString(R.string.track_has_no_title));
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted to the view's queue, so the saved offset is applied after the
							// new text has been handled rather than before.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			final AudioItem audioItem = pendingTrackItem;
			if (audioItem != null) {
				// Live streams go through HtmlFetchTask unless the URL is the last one that
				// returned nothing, in which case the info shows at once with an empty result.
				// Assets are read by AssetInfoTask from the asset file, and all other items by
				// StreamInfoTask from their URL.
				if (audioItem.type.isLive()) {
					if (isNewBadHtml(audioItem.url)) {
						pendingTrackItem = audioItem;
						TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
							@Override
							public void onTrackInfo(DownloadResult result) {
								showTrackInfo(audioItem, result);
							}
						};
						HtmlFetchTask task = new HtmlFetchTask(listener);
						trackInfoTask = task;
						task.execute(new String[]{audioItem.url});
						return;
					}
					showTrackInfo(audioItem, DownloadResult.empty());
					return;
				}
				pendingTrackItem = audioItem;
				TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
					@Override
					public void onTrackInfo(DownloadResult result) {
						showTrackInfo(audioItem, result);
					}
				};
				if (audioItem.isAsset()) {
					AssetInfoTask task = new AssetInfoTask(listener);
					trackInfoTask = task;
					try {
						String url = audioItem.url;
						String folder = playlist.folder;
						// The asset path is folder/url when the playlist has a non-empty folder,
						// else the url alone; for example folder "pod" and url "ep1.mp3" give
						// "pod/ep1.mp3".
						String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
						task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
					} catch (IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
						pendingTrackItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(3);
								}
							});
						}
					}
					return;
				}
				StreamInfoTask task = new StreamInfoTask(listener);
				trackInfoTask = task;
				task.execute(new String[]{audioItem.url});
				return;
			}
			// With no item to look up, the progress dialog is simply removed.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(3);
					}
				});
			}
		}
	}
		  	
	@Override
	public void onResume() {
	    super.onResume();
	}
	  
	@Override
	public void onPause() {
	    super.onPause();
	    // The saved position is what restoreScrollPosition scrolls back to after the adapter is
	    // next refreshed.
	    saveListPosition();
		retainingConfig = false;
	}
	 
	/**
	 * Undoes onStart: saves an expandable playlist unless the manager is already saving or
	 * expanding, cancels the sync task, unbinds both services, detaches the adapter's cache
	 * listener, unregisters all four receivers and drops the cached views.
	 */
	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable && !Podcast36563_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
		// bindRequested covers a bind whose connection has not arrived yet.
		if (playerBound || bindRequested) {
			unbindService(playerConnection);
			playerBound = false;
			bindRequested = false;
		}

		EpisodeListAdapter episodeAdapter = (EpisodeListAdapter)recyclerView.getAdapter();
		if (episodeAdapter != null) {
			episodeAdapter.setCacheListener(null);
		}
		// requestCacheSave receives the service before the field is cleared below.
		AudioCacheService.requestCacheSave(this, audioCacheService);
		if (cacheServiceBound || cacheServiceStarted) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
			cacheServiceStarted = false;
			audioCacheService = null;
		}
		
		if (audioCacheServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		titleView = null;
		seekBar = null;
		stopProgress();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Binds AudioService with a START intent for player type 2, and starts and binds
	 * AudioCacheService, each only when no binding is in place or pending; a cache service already
	 * bound reselects and merges its cache files instead. Each receiver is created and registered
	 * only when absent, matching the unregistering in onStop.
	 */
	@Override
	public void onStart() {
		super.onStart();
		streamType = PodcastPreferences.getDefaultPlayMode(this);
		if (!playerBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.quavafen.zainuddin.mz.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.quavafen.zainuddin.mz.extra.PLAYER_TYPE", 2);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound && !cacheServiceStarted) {
			cacheServiceStarted = true;
			Intent intent = new Intent("com.quavafen.zainuddin.mz.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(intent);
			// The cache service is both started and bound, so it can keep running after onStop
			// unbinds it.
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE|Context.BIND_IMPORTANT);
		} else if (cacheServiceBound && audioCacheService != null) {
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.mergeCache("Podcast36563_cache.dat");
		}

		if (audioCacheServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(); 
			filter.addAction("com.quavafen.zainuddin.mz.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.quavafen.zainuddin.mz.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.quavafen.zainuddin.mz.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.quavafen.zainuddin.mz.AudioCache.broadcast.DELETED");
			filter.addAction("com.quavafen.zainuddin.mz.AudioCache.broadcast.LOADED");
			filter.addAction("com.quavafen.zainuddin.mz.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.quavafen.zainuddin.mz.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			if (audioCacheServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
			}
		}
		
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(); 
			filter.addAction("com.quavafen.zainuddin.mz.broadcast.STATE_CHANGED");
			filter.addAction("com.quavafen.zainuddin.mz.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.quavafen.zainuddin.mz.broadcast.POSITION_CHANGED");
			filter.addAction("com.quavafen.zainuddin.mz.broadcast.TRACK_CHANGED");
			filter.addAction("com.quavafen.zainuddin.mz.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(); 
			filter.addAction("com.quavafen.zainuddin.mz.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.quavafen.zainuddin.mz.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(); 
			filter.addAction("com.quavafen.zainuddin.mz.Podcast36563.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.quavafen.zainuddin.mz.Podcast36563.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.quavafen.zainuddin.mz.Podcast36563.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.quavafen.zainuddin.mz.Podcast36563.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.quavafen.zainuddin.mz.Podcast36563.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}		
	}
	  
	/**
	 * Coming back to an expandable playlist refreshes ads and, going by the status stored by the
	 * playlist manager, expands again for EXPANDED or reloads with a one-day max age for SAVED;
	 * other statuses do nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdLoader.refresh();
			PlaylistStatus status = Podcast36563_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				long maxAgeMilliSecs = 24 * 60 * 60 * 1000;
				refreshPlaylist(maxAgeMilliSecs);
			}
		}
	}
	  
	/**
	 * Cancels any track info lookup still running and drops the pending item and the service
	 * reference before the superclass teardown.
	 */
	@Override
	public void onDestroy() {		
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;		
		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Share is forced into the toolbar when shareMenuVisible, and removed otherwise. The refresh
	 * item is kept only when needRefreshAction and is then remembered so startProgress can put a
	 * spinner on it; a spinner asked for earlier (progressShown) starts now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		if (shareMenuVisible) {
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
			refreshItem = menu.findItem(R.id.refresh);
			if (progressShown) {
				startProgress();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Go to current track is visible only when the service plays this playlist and it has a
		// current index.
		MenuItem gotoCurrentItem = menu.findItem(R.id.goto_current_track);
		if (gotoCurrentItem != null) {			
			gotoCurrentItem.setVisible((playlist != null && audioService != null &&
				playlist.isSamePlaylist(audioService.getPlaylist()) &&
				(playlist.getCurrentIndex() != -1)));
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
				
		switch (item.getItemId()) {
			// Opens the episode screen for the current track, passing the playlist through
			// setCurrentPlaylist; with no current track in this playlist a no_current_track toast
			// shows instead.
			case R.id.goto_current_track: {
				if (playlist != null && audioService != null) {
					boolean isSameQueue = playlist.isSamePlaylist(audioService.getPlaylist());
					int currentIndex = playlist.getCurrentIndex();
					if (isSameQueue && currentIndex != -1) {
						Intent intent = new Intent(this, Podcast36563_Episode.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("TRACK_INDEX", currentIndex);
						Podcast36563_PlaylistManager.setCurrentPlaylist(playlist);
						startActivity(intent);
					} else {
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				break;
			}

			// Manual refresh keeps the list position and re-expands from resources, with the
			// spinner shown until the EXPANDED or error broadcast.
			case R.id.refresh: {
				saveListPosition();
				expandPlaylist();
				buildEventName();
				getActivityTitleForAnalytics();
				break;
			}
				
			case R.id.preferences: {
		   		Intent intent = new Intent(this, PodcastPreferences.class);
		   		startActivity(intent);
				break;
			}
			
			// Share text prefers the service: its now-playing text wrapped in listening_to, unless
			// it equals the no_track string, followed by a space and the item URL; for example "Ep
			// 1" and "u" give the listening_to text for "Ep 1", then " u". Without a track it uses
			// buildTrackLabel on the playlist's current item, and empty text falls back to the
			// session label.
			case R.id.share: {
				String shareText = "";
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0  &&
						(!title.equals(getString(R.string.no_track)))) {
						shareText = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						if (shareText.length() > 0) {
							shareText = shareText + " ";
						}
						shareText = shareText + currentItem.url;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem currentItem = playlist.getCurrentItem();
					shareText = buildTrackLabel(currentItem);
				}
				if (shareText.length() == 0) {
					String title = SessionCounter.getSessionLabel(this, swatchIndex);
					shareText = getString(R.string.listening_to, title);
				}
				
				Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
				sharingIntent.setType("text/plain");
				sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
				
				startActivity(sharingIntent);
				break;			
			}
			
			case R.id.shuffle_mode_on: {
				ShuffleMode shuffleMode = ShuffleMode.SHUFFLE;
				handled = false;
				break;
			}
			
			case R.id.shuffle_mode_off: {
				ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
				handled = false;
				break;
			}
			
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
				} else {
					handled = false;
				}
				break;
			}
			
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
				} else {
					handled = false;
				}
				break;
			}
			
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
				} else {
					handled = false;
				}
				break;
			}

			// Stop is sent whichever playlist the service plays.
			case R.id.stop: {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, Podcast36563.this, audioService.getClass());
					startService(intent);
				}
				break;
			}
			
			default: {
				handled = false;
				break;
			}
		}
		// Items left unhandled go to the superclass.
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Handles the player buttons. Play hands this playlist to the service and sends PLAY with the
	 * playlist's current index, or 0 without a playlist. Prev and next go to the service when it
	 * plays this playlist; otherwise they only move the playlist's current index and redraw. The
	 * repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF with a toast for each.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		
		final int viewId = view.getId();
		if (viewId == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				Intent intent = new Intent(audioService.getPlayAction(), null, Podcast36563.this, audioService.getClass());
				intent.putExtra("com.quavafen.zainuddin.mz.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.quavafen.zainuddin.mz.extra.PLAYER_TYPE", 2);
				startService(intent);
				buildEventName();
				getActivityTitleForAnalytics();
			}
		} else if (viewId == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, Podcast36563.this, audioService.getClass());
				startService(intent);
			}
		} else if (viewId == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, Podcast36563.this, audioService.getClass());
				startService(intent);
			}
		} else if (viewId == R.id.prev) {
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.getPrevAction(), null, Podcast36563.this, audioService.getClass());
				startService(intent);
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
				Intent intent = new Intent(audioService.getNextAction(), null, Podcast36563.this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.advance(AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (viewId == R.id.indicator_shuffle) {
			ShuffleMode shuffleMode = resolveShuffleMode();
			if (shuffleMode == ShuffleMode.SEQUENTIAL) {
				shuffleMode = ShuffleMode.SHUFFLE;
				getString(R.string.audio_shuffle_is_on);
			} else {
				shuffleMode = ShuffleMode.SEQUENTIAL;
				getString(R.string.audio_shuffle_is_off);
			}
		} else if (viewId == R.id.indicator_repeat) {
			RepeatMode repeatMode = playlist != null ? playlist.repeatMode : RepeatMode.OFF;
			switch (repeatMode) {
				case OFF: {
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				}
				case ONE_TRACK: {
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				}
				case ALL_TRACKS: {
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				}
				default:
					break;
			}
		}
	}

	/**
	 * Ignores every broadcast while the service plays another playlist. A state change redraws the
	 * list, a position change moves the seek bar and time text when the seek bar exists, and an
	 * error message becomes the status text.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingThisPlaylist()) {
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
					int seekPosition = intent.getIntExtra("com.quavafen.zainuddin.mz.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			} else if ("com.quavafen.zainuddin.mz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			} else if ("com.quavafen.zainuddin.mz.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.quavafen.zainuddin.mz.broadcast.ERROR".equals(action)) {
				String msg = intent.getStringExtra("com.quavafen.zainuddin.mz.extra.ERROR_MESSAGE");
				if (msg != null) {
					setStatusText(msg);
				}
			}
		}
	}

	/**
	 * Loads the content ad again into the same layout that onCreate uses.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		
		AdLoader.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

}
