package com.quavafen.zainuddin.mz;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of a playlist: assets of the app, remote files and live streams. The screens
 * bind to it, hand it their playlist and send it the PLAY, PAUSE, STOP, NEXT and PREVIOUS
 * intents; it tells them what it does through local broadcasts. A remote track the audio cache
 * has downloaded plays from its file when the screen allows it (setAutoPlay). While a track plays it runs in
 * the foreground with a notification that opens the playlist's screen. A download's play intent
 * plays the downloaded file; it names the playlist and how its manager loads it, for when no
 * screen has handed it over.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String ACTION_PREFIX = "com.quavafen.zainuddin.mz.audio.action.";
    static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
    static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
    static final String ACTION_STOP = ACTION_PREFIX + "STOP";
    static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";
    static final String ACTION_PREVIOUS = ACTION_PREFIX + "PREVIOUS";

    private static final String BROADCAST_PREFIX = "com.quavafen.zainuddin.mz.broadcast.";
    static final String BROADCAST_STATE_CHANGED = BROADCAST_PREFIX + "STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = BROADCAST_PREFIX + "POSITION_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = BROADCAST_PREFIX + "TRACK_CHANGED";
    static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    private static final String EXTRA_PREFIX = "com.quavafen.zainuddin.mz.extra.";
    static final String EXTRA_PLAYER_TYPE = EXTRA_PREFIX + "PLAYER_TYPE";
    static final String EXTRA_TRACK_INDEX = EXTRA_PREFIX + "TRACK_INDEX";
    static final String EXTRA_STATE = EXTRA_PREFIX + "STATE";
    static final String EXTRA_CURRENT_ITEM = EXTRA_PREFIX + "CURRENT_ITEM";
    static final String EXTRA_SEEK_POSITION = EXTRA_PREFIX + "SEEK_POSITION";
    static final String EXTRA_FILE = EXTRA_PREFIX + "FILE";
    static final String EXTRA_NOW_PLAYING_TEXT = EXTRA_PREFIX + "NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = EXTRA_PREFIX + "ERROR_MESSAGE";
    static final String EXTRA_SEEK_TO = EXTRA_PREFIX + "SEEK_TO";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_MANAGER_PREFIX = EXTRA_PREFIX + "PLAYLIST_MANAGER_PREFIX";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT";
    static final String EXTRA_TITLE = EXTRA_PREFIX + "TITLE";

    private static final int NOTIFICATION_ID = 1;
    private static final String CHANNEL_ID = "audio_service";

    /** The running service, for the hooks the playlist managers call from their threads. */
    private static AudioService running;
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** 0 when an audio list hands over its playlist, 2 for a podcast or episode screen. */
    public int playerType;
    /** The index of the track being played in the playlist; -1 before the first. */
    public int currentTrack = -1;

    private LocalBroadcastManager broadcasts;
    private Playlist playlist;
    private MediaPlayer player;
    private boolean prepared;
    private boolean streaming;
    private boolean autoPlay;
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    private String nowPlayingText = "";
    private AudioCacheService cacheService;
    /** Where the track being prepared starts, in ms. */
    private int startPosition;
    /** A download's play intent that waits for its playlist manager to load the playlist. */
    private Intent pendingPlay;
    private final BroadcastReceiver notLoadedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (pendingPlay != null) {
                String title = pendingPlay.getStringExtra(EXTRA_TITLE);
                pendingPlay = null;
                broadcasts.unregisterReceiver(this);
                fail(title != null ? title : intent.getAction());
            }
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    // ---- the playlist managers' hooks ----

    /** A playlist manager loaded a playlist; the service takes it if it plays the same list. */
    static void onPlaylistLoaded(Playlist playlist) {
        replacePlaylist(playlist);
    }

    /** A playlist manager expanded a playlist; the service takes it if it plays the same list. */
    static void onPlaylistExpanded(Playlist playlist) {
        replacePlaylist(playlist);
    }

    private static void replacePlaylist(final Playlist newPlaylist) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                AudioService service = running;
                if (service != null && service.pendingPlay != null && newPlaylist != null && newPlaylist.id != null
                        && newPlaylist.id.equals(service.pendingPlay.getStringExtra(EXTRA_PLAYLIST_ID))) {
                    Intent play = service.pendingPlay;
                    service.pendingPlay = null;
                    service.broadcasts.unregisterReceiver(service.notLoadedReceiver);
                    service.setPlaylist(newPlaylist);
                    service.onStartCommand(play, 0, 0);
                } else if (service != null && newPlaylist != null && newPlaylist.size() > 0
                        && newPlaylist.isSamePlaylist(service.playlist) && newPlaylist != service.playlist) {
                    int index = newPlaylist.indexOf(service.currentItem);
                    if (index == -1 && service.currentItem != null) {
                        index = newPlaylist.indexOfUrl(service.currentItem.url);
                    }
                    newPlaylist.setCurrentIndex(index);
                    service.currentTrack = index;
                    newPlaylist.shuffleMode = service.playlist.shuffleMode;
                    newPlaylist.repeatMode = service.playlist.repeatMode;
                    newPlaylist.playbackState = service.state;
                    service.playlist = newPlaylist;
                }
            }
        });
    }

    // ---- the API the screens use ----

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            playlist.playbackState = state;
        }
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /**
     * Whether playback may take a downloaded file from the cache instead of the network: the
     * podcast and episode screens, which download, turn it on; the audio lists turn it off.
     */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    /** 0 for an audio list's playlist, 2 for a podcast's. */
    public int getPlayerType() {
        return playerType;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /** A track is prepared, so its duration and position are known. */
    public boolean hasTrack() {
        return player != null && prepared;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    /** Playing from the network rather than from a file. */
    public boolean isStreaming() {
        return isPlaying() && streaming;
    }

    /** Playing the downloaded file of a remote track. */
    public boolean isCachedPlayback() {
        return isPlaying() && !streaming && !currentItem.isAsset();
    }

    /** ms; -1 when unknown. */
    public int getPosition() {
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    /** ms; -1 when unknown. */
    public int getDuration() {
        return hasTrack() ? player.getDuration() : -1;
    }

    public void seekTo(int millis) {
        if (hasTrack()) {
            player.seekTo(millis);
            Intent intent = broadcast(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, millis);
            intent.putExtra(EXTRA_FILE, currentItem.url);
            broadcasts.sendBroadcast(intent);
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPrevAction() {
        return ACTION_PREVIOUS;
    }

    // ---- the service ----

    @Override
    public void onCreate() {
        super.onCreate();
        broadcasts = LocalBroadcastManager.getInstance(this);
        running = this;
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    }

    /** The screens bind with the START intent, which tells the player type. */
    @Override
    public IBinder onBind(Intent intent) {
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            PendingIntent load = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (load != null) {
                // A download's play intent: the file is there to play. Without its playlist the
                // manager loads it, and onPlaylistLoaded plays it.
                autoPlay = true;
                String id = intent.getStringExtra(EXTRA_PLAYLIST_ID);
                if (id != null && (playlist == null || !id.equals(playlist.id)) && recoverPlaylist(intent, load)) {
                    return START_NOT_STICKY;
                }
            }
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            int index = Math.max(intent.getIntExtra(EXTRA_TRACK_INDEX, 0), 0);
            // The track being played, or paused, goes on; any other starts.
            AudioItem requested = playlist != null ? playlist.getItem(index) : null;
            if (isStopped() || requested == null || !requested.isSameAs(currentItem)) {
                startPosition = intent.getIntExtra(EXTRA_SEEK_TO, 0);
                play(index);
            } else if (isPaused()) {
                player.start();
                setState(PlaybackState.Playing);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            if (isPlaying()) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stopPlayback();
            stopSelf();
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.size() > 0) {
                playlist.previous();
                play(playlist.getCurrentIndex());
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Has the playlist's manager load it (the manager's PLAYLIST_NOT_LOADED or ERROR gives up);
     * false when the load can't be sent.
     */
    private boolean recoverPlaylist(Intent play, PendingIntent load) {
        try {
            load.send();
        } catch (PendingIntent.CanceledException e) {
            return false;
        }
        if (pendingPlay == null) {
            String prefix = play.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
            IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(prefix + "broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            broadcasts.registerReceiver(notLoadedReceiver, filter);
        }
        pendingPlay = play;
        return true;
    }

    @Override
    public void onDestroy() {
        if (pendingPlay != null) {
            broadcasts.unregisterReceiver(notLoadedReceiver);
        }
        unbindService(cacheConnection);
        releasePlayer();
        stopForeground(true);
        if (running == this) {
            running = null;
        }
        super.onDestroy();
    }

    /** Prepares the track at index; onPrepared starts it. */
    private void play(int index) {
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if (item == null) {
            stopPlayback();
            return;
        }
        playlist.setCurrentIndex(index);
        currentTrack = index;
        releasePlayer();
        currentItem = item;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            String cachedFile = cachedFile(item);
            streaming = !item.isAsset() && cachedFile == null;
            if (item.isAsset()) {
                String folder = playlist.folder;
                AssetFileDescriptor file = getAssets().openFd(folder != null && folder.length() > 0
                        ? folder + "/" + item.url : item.url);
                player.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
                file.close();
            } else if (cachedFile != null) {
                player.setDataSource(cachedFile);
            } else {
                player.setDataSource(item.url);
            }
        } catch (IOException | RuntimeException e) {
            fail(e.getMessage() != null ? e.getMessage() : item.url);
            return;
        }
        nowPlayingText = item.title != null ? item.title : "";
        setState(PlaybackState.Preparing);
        Intent text = broadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        text.putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText);
        broadcasts.sendBroadcast(text);
        Intent track = broadcast(BROADCAST_TRACK_CHANGED);
        track.putExtra(EXTRA_TRACK_INDEX, index);
        broadcasts.sendBroadcast(track);
        player.prepareAsync();
    }

    /** The downloaded file of a remote track, when cached playback is on and the cache has it. */
    private String cachedFile(AudioItem item) {
        if (!autoPlay || cacheService == null || !item.isDownloadable() || item.type.isLive()
                || !cacheService.isDownloaded(item.url)) {
            return null;
        }
        String path = cacheService.getFilePath(item.url);
        return new File(path).isFile() ? path : null;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        if (mediaPlayer != player) {
            return;
        }
        prepared = true;
        if (startPosition > 0) {
            player.seekTo(startPosition);
            startPosition = 0;
        }
        player.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
            play(playlist.getCurrentIndex());
        } else {
            stopPlayback();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        fail(currentItem != null ? currentItem.url : String.valueOf(what));
        return true;
    }

    private void fail(String message) {
        stopPlayback();
        Intent intent = broadcast(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.error_message, message));
        broadcasts.sendBroadcast(intent);
    }

    private void stopPlayback() {
        releasePlayer();
        setState(PlaybackState.Stopped);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        if (newState == PlaybackState.Playing) {
            startForeground(NOTIFICATION_ID, buildNotification());
        } else {
            stopForeground(newState != PlaybackState.Paused);
        }
        Intent intent = broadcast(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        if (currentItem != null) {
            intent.putExtra(EXTRA_CURRENT_ITEM, currentItem);
        }
        broadcasts.sendBroadcast(intent);
    }

    private static Intent broadcast(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    /**
     * The playing notification; it opens the screen that owns the playlist: its ownerName, or the
     * screen its id starts with ("Audio55562/playlist_8"), as a playlist a manager expanded or
     * loaded has no owner.
     */
    private Notification buildNotification() {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.getNotificationChannel(CHANNEL_ID) == null) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_service_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        String owner = playlist == null ? null : playlist.ownerName != null ? playlist.ownerName
                : playlist.id != null && playlist.id.indexOf('/') > 0
                ? getPackageName() + "." + playlist.id.substring(0, playlist.id.indexOf('/')) : null;
        Intent open = owner != null ? new Intent().setClassName(this, owner)
                : getPackageManager().getLaunchIntentForPackage(getPackageName());
        open.putExtra("fromNotification", true);
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent content = PendingIntent.getActivity(this, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(nowPlayingText)
                .setContentText(getString(R.string.app_name))
                .setContentIntent(content)
                .setOngoing(true)
                .build();
    }
}
