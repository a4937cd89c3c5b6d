/*
 * Shows one podcast episode taken from a playlist and lets the user play, pause, stop, rewind,
 * stream, download, cancel or delete it. On start it takes the playlist handed over by the
 * section's playlist manager, binds to the audio playback service and the audio cache service, and
 * registers three local broadcast receivers; onStop undoes each of these. Service callbacks,
 * receivers and menus all feed shared helpers such as loadTrack, updateStatus, updateSeekBar and
 * updateMenuItems, which read the fields playlist, trackIndex, audioService and cacheService. The
 * shown episode is playlist item trackIndex, and the player counts as playing it only when its
 * playlist is the same and its current track equals trackIndex.
 */
package com.quavafen.zainuddin.mz;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

/**
 * Podcast episode screen with playback and download controls.
 */
public class Podcast36564_Episode extends AndromoActivity {

	/**
	 * Static, so every instance of this screen shares one checker; only isParentReachable uses it.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	/**
	 * Set as soon as bindService is called for the audio service, before the connection arrives,
	 * so onStart does not bind twice and onStop still unbinds a bind that has not connected yet.
	 */
	private boolean playerBindRequested;
	/**
	 * Non-null only between onServiceConnected and onServiceDisconnected or onStop; every use in
	 * this class checks it for null first.
	 */
	private AudioService audioService;
	/**
	 * Session index looked up once in onCreate; -1 means not looked up yet.
	 */
	int episodeId = -1;

	/**
	 * Index into playlist of the shown episode; -1 means nothing is loaded. loadTrack changes it
	 * only when the playlist has an item at the new index, and onSaveInstanceState stores it under
	 * "Track".
	 */
	private int trackIndex = -1;
	/**
	 * Each receiver is created and registered in onStart only while its field is null, and
	 * unregistered and set back to null in onStop.
	 */
	private AudioServiceReceiver audioReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	/**
	 * cacheBound and cacheBindRequested play the same roles for the cache service as audioBound
	 * and playerBindRequested do for the audio service.
	 */
	private boolean cacheBound;
	private boolean cacheBindRequested;
	/**
	 * Non-null only while the cache connection is up; when it is null, status queries fall back to
	 * NONE and several actions send intents to the service instead.
	 */
	private AudioCacheService cacheService;
	private AudioCacheServiceReceiver cacheReceiver;
	/**
	 * Flipped on every blink tick; tells the tick whether to show or hide the current time.
	 */
	private boolean blinkVisible;
	private int toolbarColor;
	// Local broadcast manager for the service receivers
	private LocalBroadcastManager broadcastManager;
	/**
	 * Playlist the shown episode belongs to; it may be replaced by the service's own instance on
	 * connect so both share one current index and playback state.
	 */
	private Playlist playlist;
	/**
	 * Options menu items captured in onCreateOptionsMenu; they stay null until the menu is built,
	 * so every helper checks them before toggling visibility.
	 */
	private MenuItem gotoCurrentItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	/**
	 * Views below are looked up lazily on first use; statusView and seekBar are cleared in onStop,
	 * which forces a fresh lookup afterwards.
	 */
	private ProgressBar downloadProgress;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	private TextView statusView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Container around the play and pause buttons; updatePlayPauseButtons swaps its click listener
	 * so tapping it toggles playback.
	 */
	private View buttonsView;
	private boolean audioBound;
	/**
	 * When false, onCreateOptionsMenu removes the share item.
	 */
	private boolean showShareOption = true;

	/**
	 * Static, so it applies to every instance; it gates the download entries in both the context
	 * menu and the options menu.
	 */
	private static boolean allowDownload = true;

	/**
	 * STREAM until onStart replaces it with the preference value; the play button and context item
	 * 15 play with this mode.
	 */
	private PlayerType playbackMode = PlayerType.STREAM;

	/**
	 * Created while the activity is constructed, so it posts to the main thread's looper; used to
	 * restore the status text after a delete.
	 */
	private final Handler handler = new Handler();

	/**
	 * ARGB tint for the control icons and texts; applyThemeColor overwrites it, and this value
	 * stays when no theme color resolves.
	 */
	private int themeColor = 0xDFFFFFFF;

	/**
	 * One shared instance of each listener, so updatePlayPauseButtons can swap them on every state
	 * change without allocating.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

	/**
	 * The playlist the section's podcast screen handed over through its playlist manager. The
	 * episode screens of the other sections override these four hooks.
	 */
	protected Playlist getHandedOverPlaylist() {
		// May return null when nothing was handed over; onStart and onNewIntent then keep or look
		// for another playlist.
		return Podcast36564_PlaylistManager.getCurrentPlaylist();
	}

	protected int getTitleResId() {
		return R.string.Podcast36564_activity_title;
	}

	/**
	 * The name of the section's podcast screen: its cache file is merged into the shared one and
	 * its class names the session.
	 */
	protected String getSection() {
		// Gives the cache file name "Podcast36564_cache.dat" merged into the shared cache, and the
		// session key suffix used in onCreate.
		return "Podcast36564";
	}

	/**
	 * The AudioService intent that plays the track once its download is done, able to load the
	 * playlist through the section's playlist manager.
	 */
	protected PendingIntent buildPendingPlayIntent(final Playlist playlist, final int trackIndex, final String title, final int requestCode) {
		// The callers pass a fresh RequestCodes.next() value, so each download gets its own
		// PendingIntent rather than replacing an earlier one with the same request code.
		return Podcast36564.buildPendingPlayIntent(this, playlist, trackIndex, title, requestCode);
	}

	private SeekBar getSeekBar() {
		// Lazy lookup; returns null when the layout has no seek bar, so callers check the result.
		if(seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
		return seekBar;
	}

	/**
	 * A download state in the cache wins; NONE and the playback states the cache mirrors, which
	 * may be older than the player's, give the fallback. For example, a DOWNLOADED track that is
	 * playing still shows "downloaded", while a track with no cache entry, or one paused before,
	 * shows the fallback.
	 */
	private CacheItem.CacheState resolveCacheStatus(final String sourceUrl, final CacheItem.CacheState fallback) {
		// With the cache service unbound the state is NONE, so the fallback is used; for example
		// an unbound cache while playing yields PLAYING.
		final CacheItem.CacheState current = cacheService != null ? cacheService.getStatus(sourceUrl) : CacheItem.CacheState.NONE;
		return current == CacheItem.CacheState.NONE || current == CacheItem.CacheState.STREAMING || current == CacheItem.CacheState.PLAYING
				|| current == CacheItem.CacheState.PAUSED || current == CacheItem.CacheState.STOPPED ? fallback : current;
	}

	/**
	 * A textColor of -1 means the caller has no text color; the toolbar theme's primary color is
	 * used instead, and if the theme attribute resolves to 0, themeColor keeps its previous value.
	 * Called with -1 from onCreate and with the swatch text color from onToolbarSwatchReady.
	 */
	private void applyThemeColor(final int textColor) {
		if(textColor != -1) {
			themeColor = textColor;
		} else {
			final int rootAttribute = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
			if(rootAttribute != 0) {
				final int resId = ThemeUtils.resolveTheme(this, rootAttribute);
				themeColor = ThemeUtils.getPrimaryColor(resId);
			}
		}

		ImageView button = (ImageView) findViewById(R.id.play);
		if(button != null) {
			// SRC_IN replaces the icon's colors with themeColor while keeping the icon's own
			// alpha, so the shape stays the same.
			button.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		button = (ImageView) findViewById(R.id.pause);
		if(button != null) {
			button.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView view = (TextView) findViewById(R.id.time_current);
		if(view != null) view.setTextColor(themeColor);
		view = (TextView) findViewById(R.id.status_text);
		if(view != null) view.setTextColor(themeColor);
		view = (TextView) findViewById(R.id.time_total);
		if(view != null) view.setTextColor(themeColor);
		view = (TextView) findViewById(R.id.track_text);
		if(view != null) view.setTextColor(themeColor);
		view = (TextView) findViewById(R.id.date_text);
		if(view != null) view.setTextColor(themeColor);
	}

	/**
	 * Starts the audio service with the given intent and binds to it if not bound yet.
	 * 
	 * @param intent The Intent that starts the service.
	 */
	private void startPlayerService(final Intent intent) {
		// Starting the service as well as binding it keeps playback running after onStop unbinds,
		// since a started service stays until it is stopped.
		startService(intent);

		if(audioBound == false) {
			playerBindRequested = true;
			// When already bound the connection callback will not fire again, so the else branch
			// refreshes the seek bar directly instead.
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		} else {
			updateSeekBar();
		}
	}

	final class PlayClickListener implements View.OnClickListener {

		@Override
		public void onClick(final View v) {
			// Plays with the preference mode that onStart loaded.
			playWithMode(playbackMode);
			getActivityTitleForAnalytics();
		}
	}

	final class PauseClickListener implements View.OnClickListener {

		@Override
		public void onClick(final View v) {
			pausePlayback();
		}
	}

	/**
	 * Listens on the local broadcast manager, so events arrive on the main thread and can touch
	 * views directly. Handles state, position, track and error broadcasts from the audio service.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if("com.quavafen.zainuddin.mz.broadcast.STATE_CHANGED".equals(action)) {
				final String state = intent.getStringExtra("com.quavafen.zainuddin.mz.extra.STATE");
				// 2 is the same player type this screen puts in its play intents and on the
				// service, so only events from that kind of playback update the controls.
				final int playerType = intent.getIntExtra("com.quavafen.zainuddin.mz.extra.PLAYER_TYPE", 0);
				final AudioItem item = intent.getParcelableExtra("com.quavafen.zainuddin.mz.extra.CURRENT_ITEM");
				// Update the status only if the shown track is the current track of the playlist
				if(playerType == 2 &&
				   playlist != null && item != null &&
				   playlist.getCurrentIndex() == trackIndex &&
				   item.isSameAs(playlist.getCurrentItem())) {
					// The state extra must name a PlaybackState constant; valueOf throws for any
					// other string, including null.
					final AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
					updatePlayPauseButtons(playbackState == AudioService.PlaybackState.Playing);
					final CacheItem.CacheState cacheState;
					if(playbackState == AudioService.PlaybackState.Playing) {
						updateSeekBar();
						stopBlink();
						// Through resolveCacheStatus a downloaded track keeps showing its download
						// state while it plays.
						cacheState = resolveCacheStatus(getCurrentUrl(), CacheItem.CacheState.PLAYING);
					} else if(playbackState == AudioService.PlaybackState.Paused) {
						// A paused track makes the current time blink until playback resumes or
						// stops.
						startBlink();
						cacheState = CacheItem.CacheState.PAUSED;
					} else if(playbackState == AudioService.PlaybackState.Stopped) {
						resetProgress();
						stopBlink();
						cacheState = resolveCacheStatus(getCurrentUrl(), CacheItem.CacheState.STOPPED);
					} else if(playbackState == AudioService.PlaybackState.Preparing) {
						stopBlink();
						if(playlist != null) {
							final AudioItem episode = playlist.getItem(trackIndex);
							if(episode != null) {
								if(episode.isDownloadable() && (cacheService == null || !cacheService.isDownloaded(episode.url))) {
									String notification = getString(R.string.buffering);
									setStatusMessage(notification);
								}
							}
						}
						return;
					} else {
						// Any other state changes the buttons only.
						return;
					}
					updateStatus(cacheState);
					if(AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
						updateGotoMenuItem();
					}
				} else {
					resetProgress();
					updatePlayPauseButtons(false);
					stopBlink();
				}
			} else if("com.quavafen.zainuddin.mz.broadcast.POSITION_CHANGED".equals(action)) {
				// Positions are taken only for the shown track's URL and are also written to the
				// cache, so the position is there when the track is shown again.
				final String fromUri = intent.getStringExtra("com.quavafen.zainuddin.mz.extra.FILE");
				if(isCurrentFile(fromUri)) {
					final int seekPosition = intent.getIntExtra("com.quavafen.zainuddin.mz.extra.SEEK_POSITION", 0);
					final SeekBar seekBar = getSeekBar();
					if(seekBar != null) {
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.format(seekPosition));
					}
					if(cacheService != null) cacheService.setProgress2(fromUri, seekPosition);
				}
			} else if("com.quavafen.zainuddin.mz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Do nothing
			} else if("com.quavafen.zainuddin.mz.broadcast.TRACK_CHANGED".equals(action)) {
				// A missing index gives -1; loadTrack returns without changes when the playlist
				// has no item at that index.
				final int newIndex = intent.getIntExtra("com.quavafen.zainuddin.mz.extra.TRACK_INDEX", -1);
				if(newIndex != trackIndex) {
					loadTrack(newIndex);
				}
			} else if("com.quavafen.zainuddin.mz.broadcast.ERROR".equals(action)) {
				// Errors are shown only while the player is bound.
				if(audioService != null) {
					updateStatus(CacheItem.CacheState.ERROR);
				}
			}
		}
	}

	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(final ComponentName name, final IBinder binder) {
			// The binder carries a reference to the service; when it yields null the callback
			// returns without marking the service bound.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			if(audioService == null) return;
			audioBound = true;
			updateSeekBar();
			if(playlist != null) {
				final Playlist currentPlaylist = audioService.getPlaylist();
				// Four cases: an empty service gets this playlist; the same playlist makes this
				// screen share the service's instance; a different playlist that is preparing,
				// playing or paused is left alone; any other playlist is replaced with this one.
				if(currentPlaylist == null || currentPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				} else if(playlist.isSamePlaylist(currentPlaylist)) {
					playlist = currentPlaylist;
				} else if(currentPlaylist.playbackState == AudioService.PlaybackState.Preparing ||
						  currentPlaylist.playbackState == AudioService.PlaybackState.Playing ||
						  currentPlaylist.playbackState == AudioService.PlaybackState.Paused) {
					// The service is busy with another playlist; leave it as it is.
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				// Makes onPrepareOptionsMenu run again now that the service is known, so the goto
				// item can appear.
				supportInvalidateOptionsMenu();
				// If the shown track is the one paused in the service, the blinking resumes as it
				// would after a Paused broadcast.
				if(audioService != null &&
				   playlist.getCurrentIndex() == trackIndex &&
				   audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
					final AudioItem item = playlist.getCurrentItem();
					if(item != null && item.isSameAs(audioService.getCurrentItem())) {
						startBlink();
					}
				}
			} else {
				// Without a playlist of its own, the screen adopts the service's playlist only for
				// player type 2 and when its detail class name equals this class's full name, or
				// its owner name occurs inside that name, then loads the playlist's current track.
				final Playlist currentPlaylist = audioService.getPlaylist();
				if(currentPlaylist != null && currentPlaylist.size() > 0) {
					// Take over the service playlist if it belongs to this activity
					if(audioService.getPlayerType() == 2) {
						final String activityClass = getClass().getName();
						if(activityClass.equals(currentPlaylist.detailActivityClassName) ||
						   (activityClass.contains(currentPlaylist.ownerName))) {
							playlist = currentPlaylist;
							loadTrack(playlist.getCurrentIndex());
						}
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(final ComponentName name) {
			// Runs when the service's process goes away; onStop clears the same fields on a normal
			// unbind.
			audioBound = false;
			audioService = null;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(final ComponentName name, final IBinder binder) {
			// cacheBound becomes true even when the reference yields null; every use below and
			// elsewhere checks cacheService itself.
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			if(cacheService != null) {
				// The shared file is selected first and the section's file is merged into it, the
				// same order onStart uses when already bound.
				cacheService.selectFile("audio_cache.dat");
				cacheService.mergeCache(getSection() + "_cache.dat");
				if(playlist != null) {
					final AudioItem item = playlist.getItem(trackIndex);
					if(item != null) {
						// The status shows as soon as the cache is known; the saved position is
						// restored only when the player is not on this episode, because otherwise
						// updateSeekBar shows the player's live position.
						refreshStatus(item.url);
						final boolean fromAudioService = audioService != null &&
															 playlist.isSamePlaylist(audioService.getPlaylist()) &&
															 audioService.currentTrack == trackIndex;
						if(!fromAudioService) restoreCachedProgress(item.url);
					}
					updateMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(final ComponentName name) {
			cacheBound = false;
			cacheService = null;
		}
	};

	/**
	 * Each tick shows or hides the current time; startBlink starts the ticks on pause and
	 * stopBlink stops them and leaves the text visible.
	 */
	private BlinkHandler blinkTimer = new BlinkHandler(new Runnable() {
		@Override
		public void run() {
			if(timeCurrentView != null) {
				if(blinkVisible) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Polls the player every 1000 ms while it is playing; the task reposts itself only while
	 * isPlaying is true, so a pause or stop ends the loop until updateSeekBar posts it again.
	 * Positions are written only when the player is on the shown episode; a position of 0 or below
	 * shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if(seekBar != null &&
			   audioService != null  && (audioService.isPlaying() || audioService.isPaused())) {
				final boolean fromAudioService = playlist != null &&
														playlist.isSamePlaylist(audioService.getPlaylist()) &&
														audioService.currentTrack == trackIndex;
				if(fromAudioService) {
					final int newPosition = audioService.getPosition();
					if(newPosition > 0) {
						seekBar.setProgress(newPosition);
						setCurrentTime(TimeFormatter.format(newPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				if(audioService.isPlaying()) seekBar.postDelayed(this, 1000);
			}
		}

	};

	/**
	 * Adds an item only when no item with that id exists yet, so the same action never appears
	 * twice in one menu.
	 */
	private static void addMenuItem(final ContextMenu menu, final int id, final int title) {
		if(menu.findItem(id) == null) menu.add(Menu.NONE, id, Menu.NONE, title);
	}

	/**
	 * STOPPED and READY clear the label; any other state shows its own label. The view is looked
	 * up again after onStop has cleared it.
	 */
	private void updateStatus(final CacheItem.CacheState status) {
		if(statusView == null) {
			statusView = (TextView) findViewById(R.id.status_text);
		}
		if(statusView != null) {
			if(status == CacheItem.CacheState.STOPPED || status == CacheItem.CacheState.READY) {
				statusView.setText("");
			} else {
				statusView.setText(status.getLabel(this));
			}
		}
	}

	/**
	 * The service receives this playlist and autoplay before the item checks below, so it has them
	 * even when a later branch returns without a play intent.
	 */
	private void playWithMode(final PlayerType itemPlaybackMode) {
		// Plays the selected track directly, streams it or downloads it, depending on
		// where the track comes from, its cache state and the requested mode.
		if(playlist == null || !playlist.isValidIndex(trackIndex)) return;
		if(audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setAutoPlay(true);
		}
		final AudioItem item = playlist.getItem(trackIndex);
		if(item == null) return;

		// Assets and cached items play at once: the PLAY intent carries the track index, player
		// type 2 and the seek bar position, and that position is also stored in the cache.
		if(item.isAsset() || item.isCached()) {
			// Local or cached item: play directly
			final Intent playIntent = new Intent("com.quavafen.zainuddin.mz.audio.action.PLAY", /*Uri=*/null,
					getApplicationContext(), AudioService.class);
			playIntent.putExtra("com.quavafen.zainuddin.mz.extra.TRACK_INDEX", trackIndex);
			playIntent.putExtra("com.quavafen.zainuddin.mz.extra.PLAYER_TYPE", 2);
			final int seekPosition = getSeekPosition();
			playIntent.putExtra("com.quavafen.zainuddin.mz.extra.SEEK_TO", seekPosition);
			if(cacheService != null) cacheService.setProgress2(item.url, seekPosition);
			updateStatus(CacheItem.CacheState.PLAYING);
			startPlayerService(playIntent);
			return;
		}
		// Live items and items that cannot be downloaded get no play intent here.
		if(item.type.isLive() || !item.isDownloadable()) return;
		if(cacheService != null) {
			// A downloaded file plays at the seek bar position; the label reads STREAMING only
			// while the service is still streaming this same URL, otherwise PLAYING.
			if(cacheService.isDownloaded(item.url)) {
				final Intent playIntent = new Intent("com.quavafen.zainuddin.mz.audio.action.PLAY", /*Uri=*/null,
						getApplicationContext(), AudioService.class);
				playIntent.putExtra("com.quavafen.zainuddin.mz.extra.TRACK_INDEX", trackIndex);
				playIntent.putExtra("com.quavafen.zainuddin.mz.extra.PLAYER_TYPE", 2);
				final int seekPosition = getSeekPosition();
				playIntent.putExtra("com.quavafen.zainuddin.mz.extra.SEEK_TO", seekPosition);
				cacheService.setProgress2(item.url, seekPosition);
				final CacheItem.CacheState cacheState;
				if(audioService != null && audioService.isStreaming() && isCurrentFile(audioService.getCurrentItem().url)) {
					// The track is still being streamed
					cacheState = CacheItem.CacheState.STREAMING;
				} else {
					cacheState = CacheItem.CacheState.PLAYING;
				}
				updateStatus(cacheState);
				startPlayerService(playIntent);
			} else if(itemPlaybackMode == PlayerType.STREAM) {
				final Intent playIntent = new Intent("com.quavafen.zainuddin.mz.audio.action.PLAY", /*Uri=*/null,
						getApplicationContext(), AudioService.class);
				playIntent.putExtra("com.quavafen.zainuddin.mz.extra.TRACK_INDEX", trackIndex);
				playIntent.putExtra("com.quavafen.zainuddin.mz.extra.PLAYER_TYPE", 2);
				final int seekPosition = getSeekPosition();
				playIntent.putExtra("com.quavafen.zainuddin.mz.extra.SEEK_TO", seekPosition);
				cacheService.setProgress2(item.url, seekPosition);
				final CacheItem.CacheState cacheState;
				if(audioService != null && audioService.isCachedPlayback() && isCurrentFile(audioService.getCurrentItem().url)) {
					// The track is already played from the cache
					cacheState = CacheItem.CacheState.PLAYING;
				} else {
					cacheState = CacheItem.CacheState.STREAMING;
				}
				updateStatus(cacheState);
				startPlayerService(playIntent);
			} else {
				// Download mode needs a download-eligible state, a non-empty URL and a network.
				// The position is saved first; the download's play intent plays the file once it
				// arrives.
				if(!canDownload(item.url)) return;
				final String fromUri = item.url;
				if(fromUri != null && fromUri.length() > 0) {
					if(NetworkState.isAvailable()) {
						final int seekPosition = getSeekPosition();
						cacheService.setProgress2(item.url, seekPosition);
						// The PendingIntent built here is handed to the download so playback
						// starts when the file arrives; a false return shows an error toast.
						if(!cacheService.downloadAudio(fromUri, false, true, buildPendingPlayIntent(playlist, trackIndex, item.title, RequestCodes.next()))) {
							Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
					}
				}
			}
		} else {
			// Reached while the cache service is not bound yet, for example right after onStart
			// before the connection arrives.
			Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Exactly one of play and pause is visible, and the container's tap follows it: while playing,
	 * a tap pauses; otherwise a tap plays.
	 */
	private void updatePlayPauseButtons(final boolean playing) {
		if(playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if(pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if(buttonsView == null) buttonsView = findViewById(R.id.buttons);
		if(buttonsView != null) {
			buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
		}
		if(playButton != null) playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		if(pauseButton != null) pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
	}

	/**
	 * False while the cache is unbound and for QUEUED, DOWNLOADING, DOWNLOADED and PLAYING; true
	 * for every other state, such as NONE, ERROR or CANCELLED.
	 */
	private boolean canDownload(final String fromUri) {
		if(cacheService == null) return false;
		final CacheItem.CacheState cacheState = cacheService.getStatus(fromUri);
		return cacheState != CacheItem.CacheState.QUEUED &&
				   cacheState != CacheItem.CacheState.DOWNLOADING &&
				   cacheState != CacheItem.CacheState.DOWNLOADED &&
				   cacheState != CacheItem.CacheState.PLAYING;
	}

	/**
	 * Fills every episode view for the item at newIndex, then refreshes status, progress,
	 * duration, menus and the play/pause buttons. Returns without changes when there is no
	 * playlist or no item at that index.
	 */
	private void loadTrack(final int newIndex) {
		if(playlist == null) return;
		final AudioItem item = playlist.getItem(newIndex);
		if(item == null) return;
		trackIndex = newIndex;

		final String title, artist, date, description;
		title = item.title;
		artist = "";
		// A parsed date shows as a relative phrase such as "3 days ago" measured from now with
		// minute granularity; a date that cannot be parsed shows its raw text, and an empty one
		// hides the date view.
		if(item.year != null && item.year.length() > 0) {
			final Date d = DateParser.parse(item.year);
			final Date currentDate = new Date();
			if (d != null) {
				date = DateUtils.getRelativeTimeSpanString(
						d.getTime(), currentDate.getTime(),
						DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
			} else {
				date = item.year;
			}
		} else {
			date = "";
		}

		description = item.description;

		TextView titleText = (TextView) findViewById(R.id.title_text);
		if(titleText != null) titleText.setText(title);

		TextView trackText = (TextView) findViewById(R.id.track_text);
		if(trackIndex != -1 && playlist != null) {
			// Shows a 1-based position: trackIndex 0 in a 12-item playlist gives the arguments 1
			// and 12.
			String song = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
			if(trackText != null) {
				trackText.setText(song);
				trackText.setVisibility(View.VISIBLE);
			}
		} else {
			if(trackText != null) trackText.setVisibility(View.GONE);
		}

		TextView dateText = (TextView) findViewById(R.id.date_text);
		if(date != null && date.length() > 0) {
			if(dateText != null) {
				dateText.setText(date);
				dateText.setVisibility(View.VISIBLE);
			}
		} else {
			if(dateText != null) dateText.setVisibility(View.GONE);
		}

		TextView descText = (TextView) findViewById(R.id.description_text);
		// A null description shows the no-description text instead.
		if(descText != null) descText.setText(description == null ? getString(R.string.no_description) : description);

		final TextView	artistHeading;
		final View artistLine;
		final TextView	artistText;
		artistHeading = (TextView) findViewById(R.id.artist_heading);
		artistLine = findViewById(R.id.artist_line);
		artistText = (TextView) findViewById(R.id.artist_text);
		// artist is set to the empty string above, so this branch hides the artist heading, line
		// and text.
		if(artist.length() > 0) {
			if(artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
			if(artistLine != null) artistLine.setVisibility(View.VISIBLE);
			if(artistText != null) {
				artistText.setText(artist);
				artistText.setVisibility(View.VISIBLE);
			}
		} else {
			if(artistHeading != null) artistHeading.setVisibility(View.GONE);
			if(artistLine != null) artistLine.setVisibility(View.GONE);
			if(artistText != null) artistText.setVisibility(View.GONE);
		}

		final String fromUri = item.url;

		// Update status
		refreshStatus(fromUri);
		// The download bar stays only while the cache reports DOWNLOADING; FileDownloaderReceiver
		// updates it during the download.
		if(getDownloadStatus(fromUri) != CacheItem.CacheState.DOWNLOADING) {
			hideDownloadProgress();
		}
		// The saved position is applied before the seek bar max is set from the item's duration; a
		// duration of 1800 gives a max of 1800000.
		restoreCachedProgress(fromUri);
		if(item.duration > 0) {
			setTotalTime(TimeFormatter.formatDuration(item.duration));
			if(getSeekBar() != null) seekBar.setMax(item.duration * 1000);
		}
		// Menus are refreshed after the track changes because their visibility depends on the
		// shown track and its cache state.
		updateGotoMenuItem();
		updateMenuItems();
		syncWithService();

		String title2 = getActivityTitleForAnalytics();
		title2 = "Podcast ("+ SessionCounter.getSessionLabel(this, episodeId)+")";
	}

	private boolean isPlayerActiveForEpisode() {
		// True whenever the player holds this playlist, whichever of its tracks is current.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean isDownloading(final String fromUri) {
		if(cacheService == null) return false;
		final CacheItem.CacheState cacheState = cacheService.getStatus(fromUri);
		return cacheState == CacheItem.CacheState.DOWNLOADING;
	}

	private boolean isCurrentTrack() {
		// Compares against the playlist's own current index, not the service's track.
		return playlist != null && playlist.getCurrentIndex() == trackIndex;
	}

	private boolean isQueuedOrDownloading(final String fromUri) {
		if(cacheService == null) return false;
		final CacheItem.CacheState cacheState = cacheService.getStatus(fromUri);
		return cacheState == CacheItem.CacheState.QUEUED ||
				   cacheState == CacheItem.CacheState.DOWNLOADING;
	}

	private boolean isPlayingThisEpisode() {
		// True when the player's playlist and current track match the shown episode, whether it is
		// playing, paused or stopped.
		return audioService != null &&
				   playlist != null &&
				   playlist.isSamePlaylist(audioService.getPlaylist()) &&
				   audioService.currentTrack == trackIndex;
	}

	/**
	 * Checks if the specified file is the file of the shown track.
	 *
	 * @param fileNameOrUri The file or URI to check.
	 *
	 * @return Returns true if file is current, otherwise false.
	 */
	private boolean isCurrentFile(final String fileNameOrUri) {
		// Null and empty strings never match, so when getCurrentUrl returns "" no file counts as
		// current.
		return fileNameOrUri != null &&
				   fileNameOrUri.length() > 0 &&
				   fileNameOrUri.equals(getCurrentUrl());
	}

	private CacheItem.CacheState getDownloadStatus(final String fromUri) {
		// NONE while the cache service is unbound.
		return cacheService != null ? cacheService.getStatus(fromUri) : CacheItem.CacheState.NONE;
	}

	private void pausePlayback() {
		// Pauses only when the player is on this episode; the cache is marked PAUSED before the
		// PAUSE intent so its status agrees with the player.
		if(audioService != null && playlist != null) {
			final boolean fromAudioService = playlist.isSamePlaylist(audioService.getPlaylist()) &&
													 audioService.currentTrack == trackIndex;
			if(fromAudioService) {
				if(cacheService != null) cacheService.setStatus(getCurrentUrl(), CacheItem.CacheState.PAUSED);
				final Intent pauseIntent = new Intent("com.quavafen.zainuddin.mz.audio.action.PAUSE", /*Uri=*/null,
						getApplicationContext(), AudioService.class);
				startService(pauseIntent);
			}
		}
	}

	/**
	 * 0 when the layout has no seek bar, so playback then starts from the beginning.
	 */
	private int getSeekPosition() {
		if(getSeekBar() != null) {
			return seekBar.getProgress();
		}
		return 0;
	}

	/**
	 * Free-text status used for buffering, download progress, deletion and error messages.
	 */
	private void setStatusMessage(final String message) {
		if(statusView == null) {
			statusView = (TextView) findViewById(R.id.status_text);
		}
		if(statusView != null) {
			statusView.setText(message);
		}
	}

	private String getCurrentUrl() {
		// "" when there is no playlist or no item at trackIndex; the item's url itself may also be
		// null.
		String fromUri = "";
		if(playlist != null) {
			final AudioItem item = playlist.getItem(trackIndex);
			if(item != null) {
				fromUri = item.url;
			}
		}
		return fromUri;
	}

	private void refreshStatus(final String fromUri) {
		// Does nothing while the cache service is unbound.
		if(cacheService != null) {
			updateStatus(cacheService.getStatus(fromUri));
		}
	}

	private void hideDownloadProgress() {
		if(downloadProgress == null) downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		if(downloadProgress != null) downloadProgress.setVisibility(View.GONE);
	}

	private void restoreCachedProgress(final String fromUri) {
		// Only positive positions are applied, so a saved position of 0 leaves the seek bar as it
		// is rather than resetting it.
		final int seekPosition = cacheService != null ? cacheService.getProgress(fromUri) : 0;
		if(seekPosition > 0) {
			if(getSeekBar() != null) {
				seekBar.setProgress(seekPosition);
				setCurrentTime(TimeFormatter.format(seekPosition));
			}
		}
	}

	private void updateGotoMenuItem() {
		if(gotoCurrentItem != null) {
			final boolean isVisible = gotoCurrentItem.isVisible();
			// Visible when bound, an episode is loaded, the player holds this playlist, and the
			// shown episode is not the playlist's current one; the menu is invalidated only when
			// the visibility changes.
			boolean setVisible = audioService != null &&
										 trackIndex != -1 &&
										 isPlayerActiveForEpisode() &&
										 !isCurrentTrack();
			if(isVisible != setVisible) {
				gotoCurrentItem.setVisible(setVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Receives file download broadcasts on the local broadcast manager and updates the status
	 * text, the download bar and the menus only for events about the shown track's URL.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			// Events are handled only for the shown track
			if("com.quavafen.zainuddin.mz.FileDownloader.broadcast.PROGRESS".equals(action)) {
				final String fromUri = intent.getStringExtra("com.quavafen.zainuddin.mz.extra.FROM_URI");
				// True when the event's URL equals the shown track's URL.
				boolean isPlaying = fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl());
				if(isPlaying) {
					final long downloadedSize = intent.getLongExtra("com.quavafen.zainuddin.mz.extra.PROGRESS_BYTES", 0);
					final long contentSize = intent.getLongExtra("com.quavafen.zainuddin.mz.extra.TOTAL_BYTES", 0);
					// With a known total the text reads "x of y" and the bar is shown until the
					// downloaded amount reaches the total; an unknown total of 0 shows only the
					// byte count.
					if(contentSize > 0) {
						final String notification = TimeFormatter.formatProgress(context,
								downloadedSize, contentSize,
								context.getString(R.string.downloading_x_of_y_bytesize));
						setStatusMessage(notification);
						// ProgressBar takes ints, so both byte counts go through the same
						// conversion and share one unit.
						final int   downloadedProgress = TimeFormatter.toProgressUnits(downloadedSize),
											 maxProgress = TimeFormatter.toProgressUnits(contentSize);
						if(downloadProgress == null) downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
						if(downloadProgress != null) {
							downloadProgress.setMax(maxProgress);
							downloadProgress.setProgress(downloadedProgress);
							downloadProgress.setVisibility(downloadedProgress < maxProgress ? View.VISIBLE : View.GONE);
						}
					} else {
						final String notification = TimeFormatter.formatBytesProgress(context, downloadedSize,
								context.getString(R.string.downloading_x_bytesize));
						setStatusMessage(notification);
					}
					updateMenuItems();
				}
			} else if("com.quavafen.zainuddin.mz.FileDownloader.broadcast.CANCELLED".equals(action)) {
				final String fromUri = intent.getStringExtra("com.quavafen.zainuddin.mz.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
					// A cancelled download clears the bar and brings the download item back
					// through updateMenuItems.
					updateStatus(CacheItem.CacheState.CANCELLED);
					hideDownloadProgress();
					updateMenuItems();
				}
			} else if("com.quavafen.zainuddin.mz.FileDownloader.broadcast.ERROR".equals(action)) {
				final String fromUri = intent.getStringExtra("com.quavafen.zainuddin.mz.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
					final String errorMessage = intent.getStringExtra("com.quavafen.zainuddin.mz.extra.ERROR_MESSAGE");
					// An error message from the downloader is shown as is; without one the generic
					// ERROR label is used.
					if(errorMessage != null && errorMessage.length() > 0) {
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					} else {
						updateStatus(CacheItem.CacheState.ERROR);
					}
					hideDownloadProgress();
					updateMenuItems();
				}
			}
		}
	}

	private void setTotalTime(final String duration) {
		if(timeTotalView == null) timeTotalView = (TextView) findViewById(R.id.time_total);
		if(timeTotalView != null) {
			timeTotalView.setText(duration);
		}
	}

	/**
	 * Updates visibility of the download, cancel download and delete menu options.
	 */
	private void updateMenuItems() {
		// Collects changes in isChanged so the options menu is invalidated at most once, and only
		// when some visibility actually changed. Unlike onPrepareOptionsMenu it does not check
		// allowDownload, and the cancel item follows isDownloading only.
		boolean isChanged = false;
		if(cacheService != null && playlist != null) {
			final String fromUri = getCurrentUrl();
			final AudioItem item = playlist.getItem(trackIndex);
			// False for items already downloaded, so the download and cancel items hide for them.
			final boolean isDownloadable = item != null &&
														 item.isDownloadable() &&
														 !cacheService.isDownloaded(fromUri);
			if(downloadItem != null) {
				final boolean isVisible = downloadItem.isVisible();
				boolean setVisible = isDownloadable && canDownload(fromUri);
				if(isVisible != setVisible) {
					downloadItem.setVisible(setVisible);
					isChanged = true;
				}
			}
			if(cancelDownloadItem != null) {
				final boolean isVisible = cancelDownloadItem.isVisible();
				boolean setVisible = isDownloadable && isDownloading(fromUri);
				if(isVisible != setVisible) {
					cancelDownloadItem.setVisible(setVisible);
					isChanged = true;
				}
			}
			if(deleteItem != null) {
				final boolean isVisible = deleteItem.isVisible();
				boolean setVisible = isDownloadable && cacheService.isDownloaded(getCurrentUrl());
				if(isVisible != setVisible) {
					deleteItem.setVisible(setVisible);
					isChanged = true;
				}
			}
		} else {
			// Without a bound cache or a playlist all three download items are hidden.
			if(downloadItem != null) {
				if(downloadItem.isVisible()) {
					downloadItem.setVisible(false);
					isChanged = true;
				}
			}
			if(cancelDownloadItem != null) {
				if(cancelDownloadItem.isVisible()) {
					cancelDownloadItem.setVisible(false);
					isChanged = true;
				}
			}
			if(deleteItem != null) {
				if(deleteItem.isVisible()) {
					deleteItem.setVisible(false);
					isChanged = true;
				}
			}
		}
		if(isChanged) supportInvalidateOptionsMenu();
	}

	@Override
	public void onBackPressed() {
		finish();

		super.onBackPressed();
	}

	/**
	 * Receives cache broadcasts and updates menus and status for the shown track; LOADED events
	 * are matched by cache file name, the others by URL.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			// Enable/disable options and options menu
			if("com.quavafen.zainuddin.mz.AudioCache.broadcast.LOADED".equals(action)) {
				final String filename = intent.getStringExtra("com.quavafen.zainuddin.mz.extra.FILENAME");
				// Only the shared cache file and this section's file concern this screen.
				if(filename != null && (filename.equals("audio_cache.dat") || filename.equals(getSection() + "_cache.dat"))) {
					updateMenuItems();
				}
			} else if("com.quavafen.zainuddin.mz.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				final String fromUri = intent.getStringExtra("com.quavafen.zainuddin.mz.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
					updateMenuItems();
				}
			} else if("com.quavafen.zainuddin.mz.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.quavafen.zainuddin.mz.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				final String fromUri = intent.getStringExtra("com.quavafen.zainuddin.mz.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
					// For a finished or already cached file the bar is hidden, the menus refreshed
					// and DOWNLOADED shown.
					hideDownloadProgress();
					updateMenuItems();
					updateStatus(CacheItem.CacheState.DOWNLOADED);
					if(fromUri != null && cacheService != null && playlist != null) {
						// Copy the playback position, if any, to the cache item
						final int seekPosition = audioService != null ? audioService.getPosition() : -1;
						if(seekPosition != -1) {
							cacheService.setProgressAndStatus(fromUri, seekPosition, CacheItem.CacheState.DOWNLOADED);
						} else {
							cacheService.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
						}
					}
				}
			} else if("com.quavafen.zainuddin.mz.AudioCache.broadcast.DELETED".equals(action)) {
				final String fromUri = intent.getStringExtra("com.quavafen.zainuddin.mz.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
					setStatusMessage(context.getString(R.string.status_deleted));
					// The deleted message stays for 4500 ms; the delayed task then shows the
					// player's state, or the cache status when the player is neither playing nor
					// paused or not bound, and refreshes the menus.
					if(handler != null) handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							if(audioService != null) {
								if(audioService.isPlaying()) {
									updateStatus(CacheItem.CacheState.PLAYING);
								} else if(audioService.isPaused()) {
									updateStatus(CacheItem.CacheState.PAUSED);
								} else if(cacheService != null) {
									updateStatus(cacheService.getStatus(getCurrentUrl()));
								}
							} else if(cacheService != null) {
								updateStatus(cacheService.getStatus(getCurrentUrl()));
							}
							updateMenuItems();
						}
					}, 4500);
					Toast.makeText(Podcast36564_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			} else if("com.quavafen.zainuddin.mz.AudioCache.broadcast.CANCELLED".equals(action)) {
				final String fromUri = intent.getStringExtra("com.quavafen.zainuddin.mz.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
					updateStatus(CacheItem.CacheState.CANCELLED);
					updateMenuItems();
				}
			} else if("com.quavafen.zainuddin.mz.AudioCache.broadcast.ERROR".equals(action)) {
				// Cache errors carry the URL in the FILE extra, not in FROM_URI.
				final String fromUri = intent.getStringExtra("com.quavafen.zainuddin.mz.extra.FILE");
				if(fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUrl())) {
					final String errorMessage = intent.getStringExtra("com.quavafen.zainuddin.mz.extra.ERROR_MESSAGE");
					if(errorMessage != null && errorMessage.length() > 0) {
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					} else {
						updateStatus(CacheItem.CacheState.ERROR);
					}
					updateMenuItems();
				}
			} else if("com.quavafen.zainuddin.mz.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				final String filename = intent.getStringExtra("com.quavafen.zainuddin.mz.extra.FILE");
				if(filename != null && filename.length() > 0 && filename.equals(getCurrentUrl())) {
					final String statusName = intent.getStringExtra("com.quavafen.zainuddin.mz.extra.STATUS");
					if(statusName != null) {
						// The status extra must name a CacheState constant; valueOf throws for any
						// other string.
						final CacheItem.CacheState cacheState = CacheItem.CacheState.valueOf(statusName);
						updateStatus(cacheState);
						updateMenuItems();
					}
				}
			}
		}

	}

	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		// Ids 11 to 19 are the items onCreateContextMenu adds; any other id goes to the
		// superclass, and each handled id returns true.
		switch(item.getItemId()) {

			// Download and play: the PendingIntent starts playback once the file arrives. Without
			// a bound cache, the same request goes to the cache service as a DOWNLOAD intent with
			// AUTOPLAY set.
			case 11: {
				if(playlist == null) break;
				final AudioItem episode = playlist.getItem(trackIndex);
				if(episode == null) break;
				final int requestCode = RequestCodes.next();
				final PendingIntent pendingIntent = buildPendingPlayIntent(playlist, trackIndex, episode.title, requestCode);
				if(cacheService != null) {
					cacheService.downloadAudio(getCurrentUrl(), false, true, pendingIntent);
				} else {
					final Intent intent = new Intent("com.quavafen.zainuddin.mz.AudioCache.action.DOWNLOAD", /*Uri=*/null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.quavafen.zainuddin.mz.extra.FROM_URI", getCurrentUrl());
					intent.putExtra("com.quavafen.zainuddin.mz.extra.AUTOPLAY", true);
					intent.putExtra("com.quavafen.zainuddin.mz.extra.AUTOPLAY_INTENT", pendingIntent);
					startService(intent);
				}
				getActivityTitleForAnalytics();
			} break;

			// Download only, with AUTOPLAY false when sent as an intent.
			case 12: {
				if(cacheService != null) {
					cacheService.downloadAutoplay(getCurrentUrl(), false);
				} else {
					final Intent intent = new Intent("com.quavafen.zainuddin.mz.AudioCache.action.DOWNLOAD", /*Uri=*/null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.quavafen.zainuddin.mz.extra.FROM_URI", getCurrentUrl());
					intent.putExtra("com.quavafen.zainuddin.mz.extra.AUTOPLAY", false);
					startService(intent);
				}
			} break;

			// Cancel needs the bound cache; without it nothing happens.
			case 13: {
				if(cacheService != null) cacheService.cancelDownload(getCurrentUrl());
			} break;

			// Always streams, whatever the preference mode.
			case 14: {
				playWithMode(PlayerType.STREAM);
				getActivityTitleForAnalytics();
			} break;

			case 15: {
				playWithMode(playbackMode);
				getActivityTitleForAnalytics();
			} break;

			case 16: {
				// Pauses only when the player is on the shown episode.
				if(isPlayingThisEpisode()) pausePlayback();
			} break;

			// Stops whenever the player holds this playlist, even on another track.
			case 17: {
				if(isPlayerActiveForEpisode()) {
					final Intent stopIntent = new Intent("com.quavafen.zainuddin.mz.audio.action.STOP", /*Uri=*/null, getApplicationContext(), AudioService.class);
					startService(stopIntent);
				}
			} break;

			// Rewinds the player to 0 and clears the saved position of the playlist's current
			// item; the seek bar is reset only when the player is on the shown episode.
			case 18: {
				if(isPlayerActiveForEpisode()) {
					audioService.seekTo(0);
					if(cacheService != null && playlist != null) {
						final AudioItem episode = playlist.getCurrentItem();
						if(episode != null) cacheService.setProgress2(episode.url, 0);
					}
					final SeekBar seekBar = getSeekBar();
					if(seekBar != null && isPlayingThisEpisode()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
			} break;

			// Deletes the downloaded file for the shown track, through the service or by intent
			// when the cache is unbound.
			case 19: {
				if(cacheService != null) {
					cacheService.deleteCache(getCurrentUrl());
				} else {
					final Intent intent = new Intent("com.quavafen.zainuddin.mz.AudioCache.action.DELETE", /*Uri=*/null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.quavafen.zainuddin.mz.extra.FROM_URI", getCurrentUrl());
					startService(intent);
				}
			} break;

			default: {
				return super.onContextItemSelected(item);
			}

		}
		return true;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Obtained here so onStart can register the receivers on it.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(getTitleResId());

		final ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
		if(musicControlsStub != null) {
			// The controls layout replaces the stub; View.NO_ID keeps the id that the layout's own
			// root declares instead of assigning a new one.
			musicControlsStub.setLayoutResource(R.layout.episode_controls);
			musicControlsStub.setInflatedId(View.NO_ID);
			View musicControlsView = musicControlsStub.inflate();
			if(musicControlsView == null) musicControlsStub.setVisibility(View.GONE);
		}

		// Play, pause and the container get click listeners, and long presses open the context
		// menu built in onCreateContextMenu.
		if(playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if(playButton != null) {
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}
		if(pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if(pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		if(buttonsView == null) buttonsView = findViewById(R.id.buttons);
		if(buttonsView != null) registerForContextMenu(buttonsView);

		// The session key joins the package prefix with getSection().
		if(episodeId == -1) {
			episodeId = SessionCounter.getSessionIndex(this, "com.quavafen.zainuddin.mz." + getSection());
		}

		// A restored trackIndex is loaded once a playlist is available; onStart loads it after
		// looking up the playlist.
		if(savedInstanceState != null) {
			// This is a recreated activity - restore instance:
			trackIndex = savedInstanceState.getInt("Track");
			if(playlist != null && trackIndex != -1) {
				loadTrack(trackIndex);
			}
		}

		if(playlist != null && trackIndex == -1) {
			final Intent intent = getIntent();
			if(intent != null) {
				int itemTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = getHandedOverPlaylist();
				loadTrack(itemTrackIndex);
			}
		}

		final LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadContentAd(this, contentAdLayout);

		// The volume keys control the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// -1 makes applyThemeColor use the theme's toolbar color until onToolbarSwatchReady passes
		// a real one.
		applyThemeColor(-1);
	}

	@Override
	public void onCreateContextMenu(final ContextMenu menu, final View view, final ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		// Items are added only when both the cache service and the playlist are there; otherwise
		// the menu shows just its header.
		if(menu == null) return;
		menu.setHeaderTitle(R.string.audio_context_menu_title);
		if(cacheService != null && playlist != null) {
			final AudioItem episode = playlist.getItem(trackIndex);
			// Items that cannot be downloaded, or are already downloaded, get play, pause and
			// stop; other items get the download, cancel and stream actions as well.
			if(episode == null || !episode.isDownloadable() || cacheService.isDownloaded(getCurrentUrl())) {
				if(audioService != null) {
					// Play shows unless the player is playing this episode; pause only while it
					// plays it, and stop while it plays or has paused it.
					if(!isPlayingThisEpisode() || !audioService.isPlaying()) {
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}
					if(isPlayingThisEpisode() && audioService.isPlaying()) {
						addMenuItem(menu, 16, R.string.audio_context_menu_pause); // Pause
					}
					if(isPlayingThisEpisode() && (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItem(menu, 17, R.string.audio_context_menu_stop); // Stop
					}
				} else {
					// Here audioService is null, so isPlayingThisEpisode is false and play is
					// always added.
					if(!isPlayingThisEpisode() || !audioService.isPlaying()) {
						addMenuItem(menu, 15, R.string.audio_context_menu_play); // Play
					}
				}
			} else {
				if(allowDownload && canDownload(getCurrentUrl())) {
					addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, 12, R.string.audio_context_menu_download);
				}
				if(isQueuedOrDownloading(getCurrentUrl())) {
					addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
				}
				final String fromUri = getCurrentUrl();
				boolean showStream = false;
				if(cacheService != null) {
					final CacheItem.CacheState cacheState = cacheService.getStatus(fromUri);
					// Stream is offered unless the cache shows STREAMING, DOWNLOADING, DOWNLOADED,
					// PLAYING or PAUSED; NONE, QUEUED and failed states keep it.
					showStream = cacheState != CacheItem.CacheState.STREAMING &&
										 cacheState != CacheItem.CacheState.DOWNLOADING &&
										 cacheState != CacheItem.CacheState.DOWNLOADED &&
										 cacheState != CacheItem.CacheState.PLAYING &&
										 cacheState != CacheItem.CacheState.PAUSED;
				}
				if(showStream) {
					addMenuItem(menu, 14, R.string.audio_context_menu_stream);
				}
				if(isPlayingThisEpisode() && audioService.isPlaying()) {
					addMenuItem(menu, 16, R.string.audio_context_menu_pause); // Pause
				}
				if(isPlayingThisEpisode() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(menu, 17, R.string.audio_context_menu_stop); // Stop
				}
			}
			// Rewind appears once the seek bar is past 0, delete once the file is downloaded.
			if(seekBar != null && seekBar.getProgress() > 0) {
				addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
			}
			if(cacheService.isDownloaded(getCurrentUrl())) {
				addMenuItem(menu, 19, R.string.audio_context_menu_delete);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		// These references let updateMenuItems and onPrepareOptionsMenu toggle visibility later
		// without searching the menu.
		this.gotoCurrentItem = menu.findItem(R.id.goto_current_track);
		this.downloadItem = menu.findItem(R.id.download);
		this.cancelDownloadItem = menu.findItem(R.id.cancel_download);
		this.deleteItem = menu.findItem(R.id.delete);
		MenuItem shareItem;

		// The share item is pinned to the action bar with its icon, or removed when sharing is
		// off.
		if(showShareOption) {
			shareItem = menu.findItem(R.id.share);
			if(shareItem != null) shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			if(shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		// Loads the content ad again into the same layout used in onCreate.
		final LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadContentAd(this, contentAdLayout);
	}

	@Override
	public void onDestroy() {

		super.onDestroy();
	}

	@Override
	public void onNewIntent(final Intent intent) {
		if(intent != null) {
			// Replacing the stored intent lets later getIntent calls read the new TRACK_INDEX.
			setIntent(intent);
			// A handed-over playlist replaces the current one; without one the old playlist stays
			// and the index is loaded from it.
			final Playlist newPlaylist = getHandedOverPlaylist();
			if(newPlaylist != null) {
				playlist = newPlaylist;
			}
			int itemTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if(itemTrackIndex != -1) loadTrack(itemTrackIndex);
		}
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		final Intent intent;
		switch(item.getItemId()) {
			// Opens the podcast preferences, which onStart reads the play mode from.
			case R.id.preferences:
				intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				return true;

			// Loads the playlist's current track; -1 means no track is active and shows a toast
			// instead, as does a missing playlist.
			case R.id.goto_current_track: {
				final String notification;
				if(playlist != null) {
					final int currentIndex = playlist.getCurrentIndex();
					if(currentIndex == -1) { // No active track
						notification = getString(R.string.no_current_track);
					} else {
						loadTrack(currentIndex);
						return true;
					}
				} else notification = getString(R.string.error_no_playlist);
				Toast.makeText(this, notification, Toast.LENGTH_LONG).show();
				return true;
			}

			// Download only, without autoplay; the service intent is used when the cache is
			// unbound.
			case R.id.download: {
				if(cacheService != null) {
					cacheService.downloadAutoplay(getCurrentUrl(), false);
				} else {
					final Intent downloadIntent = new Intent("com.quavafen.zainuddin.mz.AudioCache.action.DOWNLOAD", /*Uri=*/null,
							getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("com.quavafen.zainuddin.mz.extra.FROM_URI", getCurrentUrl());
					downloadIntent.putExtra("com.quavafen.zainuddin.mz.extra.AUTOPLAY", false);
					startService(downloadIntent);
				}
				return true;
			}

			// Cancel needs the bound cache; without it the item does nothing.
			case R.id.cancel_download: {
				if(cacheService != null) {
					cacheService.cancelDownload(getCurrentUrl());
				}
				return true;
			}

			case R.id.delete: {
				if(cacheService != null) {
					cacheService.deleteCache(getCurrentUrl());
				} else {
					final Intent deleteIntent = new Intent("com.quavafen.zainuddin.mz.AudioCache.action.DELETE", /*Uri=*/null,
							getApplicationContext(), AudioCacheService.class);
					deleteIntent.putExtra("com.quavafen.zainuddin.mz.extra.FROM_URI", getCurrentUrl());
					startService(deleteIntent);
				}
				return true;
			}

			// Builds "title (artist, album, date) url"; for example title T with only a date D
			// gives "T (D) " plus the URL. A date that cannot be parsed is left out, so a title
			// with only such a date gives "T () ". Without a playlist the activity title is shared
			// with no URL; with no item at trackIndex the message is empty.
			case R.id.share: {
				String message, location = "", title = getTitle().toString();
				if(playlist != null) {
					final AudioItem episode = playlist.getItem(trackIndex);
					if(episode != null) {
						message = episode.title;
						String  artist = episode.artist,
								album = episode.album,
								date = episode.year;
						boolean hasArtist = artist != null && artist.length() > 0,
								hasAlbum = album != null && album.length() > 0,
								hasDate = date != null && date.length() > 0;
						if(hasArtist || hasAlbum || hasDate) {
							message += " (";
							if(hasArtist) {
								// artist (album, date)
								message += artist;
								if(hasAlbum) message += ", " + album;
								if(hasDate) {
									Date releaseDate = DateParser.parse(date);
									if (releaseDate != null) {
										message += ", " + DateUtils.formatDateTime(this, releaseDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if(hasAlbum) {
								// album (date)
								message += album;
								if(hasDate) {
									Date releaseDate = DateParser.parse(date);
									if (releaseDate != null) {
										message += ", " + DateUtils.formatDateTime(this, releaseDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if(hasDate) {
								Date releaseDate = DateParser.parse(date);
								if (releaseDate != null) {
									message += DateUtils.formatDateTime(this, releaseDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							message += ")";
						}
						message += " ";
						location = episode.url;
					} else {
						message = "";
					}
				} else {
					message = title;
				}
				final Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				// The text is passed to the platform's share chooser as plain text.
				shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, message + location));
				startActivity(shareIntent);
				return true;
			}

			case R.id.stop: {
				// Stops the player whenever it holds this playlist.
				if(isPlayerActiveForEpisode()) {
					final Intent stopIntent = new Intent("com.quavafen.zainuddin.mz.audio.action.STOP", /*Uri=*/null,
							getApplicationContext(), AudioService.class);
					startService(stopIntent);
				}
				return true;
			}

			case R.id.rewind: {
				// Same rewind as context item 18.
				if(isPlayerActiveForEpisode()) {
					audioService.seekTo(0);
					if(cacheService != null && playlist != null) {
						final AudioItem episode = playlist.getCurrentItem();
						if(episode != null) cacheService.setProgress2(episode.url, 0);
					}
					final SeekBar seekBar = getSeekBar();
					if(seekBar != null && isPlayingThisEpisode()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;
			}

			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		// The goto item shows when the player holds this playlist, the playlist has a current
		// track, and it is not the shown one.
		if(gotoCurrentItem != null) {
			if(playlist != null && audioService != null) {
				final boolean externalPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				final int currentTrackNumber = playlist.getCurrentIndex();
				gotoCurrentItem.setVisible(externalPlaylist &&
												   currentTrackNumber != -1 &&
												   currentTrackNumber != trackIndex);
			} else {
				gotoCurrentItem.setVisible(false);
			}
		}
		// Recomputed on every invalidation; unlike updateMenuItems this also checks allowDownload,
		// and cancel shows for queued as well as downloading files.
		if(allowDownload && cacheService != null && playlist != null) {
			final String fromUri = getCurrentUrl();
			final AudioItem item = playlist.getItem(trackIndex);
			final boolean isDownloadable = item != null &&
														 item.isDownloadable() &&
														 !cacheService.isDownloaded(fromUri);
			if(downloadItem != null) downloadItem.setVisible(isDownloadable && canDownload(fromUri));
			if(cancelDownloadItem != null) cancelDownloadItem.setVisible(isDownloadable && isQueuedOrDownloading(fromUri));
			if(deleteItem != null) deleteItem.setVisible(isDownloadable && cacheService.isDownloaded(getCurrentUrl()));
		} else {
			if(downloadItem != null) downloadItem.setVisible(false);
			if(cancelDownloadItem != null) cancelDownloadItem.setVisible(false);
			if(deleteItem != null) deleteItem.setVisible(false);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(final Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// onCreate reads this "Track" value back when the activity is recreated.
		savedInstanceState.putInt("Track", trackIndex);
	}

	@Override
	public void onStart() {
		// Runs in this order: find the playlist and load the track, read the play mode, bind the
		// audio service, start and bind the cache service, register receivers, then sync the seek
		// bar. Both binds complete later in their connection callbacks, which refresh status and
		// menus again.
		super.onStart();

		// Look for the current playlist
		if(playlist == null) playlist = getHandedOverPlaylist();

		if(playlist != null) {
			// A loaded or restored trackIndex wins over the intent's TRACK_INDEX.
			if(trackIndex != -1) {
				loadTrack(trackIndex);
			} else {
				final Intent intent = getIntent();
				if(intent != null) {
					int itemTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if(itemTrackIndex != -1) loadTrack(itemTrackIndex);
				}
			}
		}

		// Retrieve default playback mode from preferences
		playbackMode = PodcastPreferences.getDefaultPlayMode(this);

		if(audioBound == false && playerBindRequested == false) {
			playerBindRequested = true;
			// Do the service bind, and if the service isn't already running
			// this forces it to start.
			final Intent bindIntent = new Intent("com.quavafen.zainuddin.mz.audio.action.START", null, getApplicationContext(), AudioService.class);
			// Player type 2 tells the service which kind of player is binding, matching the
			// PLAYER_TYPE extra of this screen's play intents.
			bindIntent.putExtra("com.quavafen.zainuddin.mz.extra.PLAYER_TYPE", 2);
			bindService(bindIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if(cacheBound == false && cacheBindRequested == false) {
			cacheBindRequested = true;
			// Start the cache service and bind to it
			final Intent intent = new Intent("com.quavafen.zainuddin.mz.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(intent);
			// The cache service is started so it outlives this screen; BIND_IMPORTANT asks the
			// system to give it the importance of the bound client.
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if(cacheBound && cacheService != null) {
			cacheService.selectFile("audio_cache.dat");
			// Merge entries onto existing cache
			cacheService.mergeCache(getSection() + "_cache.dat");
		}

		// Register BroadcastReceiver
		if(audioReceiver == null) {
			// Each filter lists the actions the matching receiver handles; registration goes
			// through the local manager created in onCreate.
			IntentFilter intentFilter = new IntentFilter("com.quavafen.zainuddin.mz.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.quavafen.zainuddin.mz.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.quavafen.zainuddin.mz.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.quavafen.zainuddin.mz.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.quavafen.zainuddin.mz.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if(audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, intentFilter);
			}
		}
		if(downloaderReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter("com.quavafen.zainuddin.mz.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.quavafen.zainuddin.mz.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.quavafen.zainuddin.mz.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.quavafen.zainuddin.mz.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if(downloaderReceiver != null) {
				broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
			}
		}
		if(cacheReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.quavafen.zainuddin.mz.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.quavafen.zainuddin.mz.AudioCache.broadcast.LOADED");
			intentFilter.addAction("com.quavafen.zainuddin.mz.AudioCache.broadcast.DOWNLOADING");
			intentFilter.addAction("com.quavafen.zainuddin.mz.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.quavafen.zainuddin.mz.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("com.quavafen.zainuddin.mz.AudioCache.broadcast.DELETED");
			intentFilter.addAction("com.quavafen.zainuddin.mz.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("com.quavafen.zainuddin.mz.AudioCache.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if(cacheReceiver != null) {
				broadcastManager.registerReceiver(cacheReceiver, intentFilter);
			}
		}

		// While the audio service is still unbound this only looks up the seek bar; the connection
		// callback calls it again once bound.
		updateSeekBar();
	}

	private void resetProgress() {
		// Resets the seek bar and the current time to 0 without touching the saved position in the
		// cache.
		if(seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
		if(seekBar != null) seekBar.setProgress(0);
		setCurrentTime("0:00");
	}

	private void updateSeekBar() {
		// Looked up again on every call, since onStop clears the field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if(seekBar != null && audioService != null) {
			boolean externalPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
			final boolean fromAudioService = externalPlaylist && audioService.currentTrack == trackIndex;
			// When the player is on this episode the seek bar follows it: max is the player's
			// duration, the position and total are shown, and the 1000 ms poll starts while it
			// plays. Otherwise the cached position is shown, or 0.
			if(audioService.hasTrack() && fromAudioService) {
				seekBar.setMax(audioService.getDuration());
				int currentPosition = audioService.getPosition();
				if(currentPosition > 0) {
					seekBar.setProgress(currentPosition);
					setCurrentTime(TimeFormatter.format(currentPosition));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				int duration = audioService.getDuration();
				setTotalTime(duration > 0 ? TimeFormatter.format(duration) : "0:00");
				if(audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
			} else {
				AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
				if(cacheService != null && item != null) {
					final int seekPosition = cacheService.getProgress(item.url);
					if(seekPosition > 0) {
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.format(seekPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				} else {
					seekBar.setProgress(0);
				}
			}

			// Replaces any listener from an earlier call. A drag by the user seeks the player only
			// when it is on this episode, but always updates the time text and the cached
			// position.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
					if(fromUser && Podcast36564_Episode.this.audioService != null) {
						final boolean externalPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
						final boolean fromAudioService = externalPlaylist && audioService.currentTrack == trackIndex;
						if(fromAudioService) audioService.seekTo(progress);
						setCurrentTime(TimeFormatter.format(progress));
						if(cacheService != null) cacheService.setProgress2(getCurrentUrl(), progress);
					}
				}

				@Override
				public void onStartTrackingTouch(final SeekBar seekBar) {}

				@Override
				public void onStopTrackingTouch(final SeekBar seekBar) {}

			});

			// The pause button shows only when the player is playing this exact episode.
			final boolean isPlaying = audioService.isPlaying() && (fromAudioService);
			updatePlayPauseButtons(isPlaying);
		}
	}

	private void startBlink() {
		// Safe to call repeatedly; BlinkHandler decides how ticks are scheduled.
		if(blinkTimer != null) blinkTimer.start();
	}

	private void stopBlink() {
		// Only stops the ticks once the time view has been found, and then leaves it visible.
		if(blinkTimer != null && timeCurrentView != null) {
			blinkTimer.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	private void setCurrentTime(final String duration) {
		// Lazy lookup; a missing view makes this a no-op.
		if(timeCurrentView == null) timeCurrentView = (TextView) findViewById(R.id.time_current);
		if(timeCurrentView != null) {
			timeCurrentView.setText(duration);
		}
	}

	private void syncWithService() {
		// Applies the same state mapping as the STATE_CHANGED broadcast, but reads the player
		// directly and without checking that it is on the shown track.
		if(audioService != null) {
			// Sync play/pause buttons
			boolean isPlaying = audioService.isPlaying();
			updatePlayPauseButtons(isPlaying);
			final AudioService.PlaybackState playbackState = audioService.getPlaybackState();
			if(playbackState == AudioService.PlaybackState.Playing) {
				updateSeekBar();
				stopBlink();
				updateStatus(resolveCacheStatus(getCurrentUrl(), CacheItem.CacheState.PLAYING));
			} else if(playbackState == AudioService.PlaybackState.Paused) {
				startBlink();
				updateStatus(CacheItem.CacheState.PAUSED);
			} else if(playbackState == AudioService.PlaybackState.Stopped) {
				resetProgress();
				stopBlink();
				updateStatus(resolveCacheStatus(getCurrentUrl(), CacheItem.CacheState.STOPPED));
			} else if(playbackState == AudioService.PlaybackState.Preparing) {
				stopBlink();
				if(playlist != null) {
					final AudioItem episode = playlist.getItem(trackIndex);
					if(episode != null && episode.isDownloadable() && (cacheService == null || !cacheService.isDownloaded(episode.url))) {
						String notification = getString(R.string.buffering);
						setStatusMessage(notification);
					}
				}
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		// Save the cache state
		AudioCacheService.requestCacheSave(this, cacheService);

		// Unbind from AudioService
		if(audioBound || playerBindRequested) {
			unbindService(audioConnection);
			audioBound = false;
			playerBindRequested = false;
			audioService = null;
		}

		// Unbind from CacheService
		if(cacheBound || cacheBindRequested) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
			cacheService = null;
		}

		// Unregister receiver
		if(audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if(downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if(cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		// The time view is left visible, and the cached views are dropped so the next lookups find
		// the current views.
		stopBlink();
		statusView = null;
		seekBar = null;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		// Reuses the toolbar title resource as the analytics title.
		return getString(getTitleResId());
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Class names that count as parents of this screen come from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		// Passes this screen and the fixed "material" argument to the shared checker.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onToolbarSwatchReady(final int color, final int textColor) {
		// -1 means the swatch has no background color; otherwise the controls and header take the
		// toolbar color. The text color is applied either way, and -1 falls back to the theme
		// color.
		if(color != -1) {
			toolbarColor = color;
			final LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if(musicControlsLayout != null) musicControlsLayout.setBackgroundColor(toolbarColor);
			final LinearLayout episodeHeaderLayout = (LinearLayout) findViewById(R.id.episode_header);
			if(episodeHeaderLayout != null) episodeHeaderLayout.setBackgroundColor(toolbarColor);
		}
		applyThemeColor(textColor);
	}

	@Override
	protected void setContentView() {
		// The layout must contain the music_controls stub and the view ids looked up above; any
		// that are missing are skipped by null checks.
		setContentView(R.layout.audio_episode_main);
	}
}
