/*
 * Keeps a map of audio download entries for the selected cache file. It starts downloads and the
 * loading and saving of cache files in separate services, then acts on the local broadcasts those
 * services send back. Public calls such as downloadAudio, deleteCache and selectFile change the
 * current map and send intents. Four inner receivers, registered in onCreate, update the map, the
 * set of pending URIs and the active-download count, then send AudioCache broadcasts of their own.
 * State shared across all of this includes currentFileName, the saving, loading and pending
 * file-name guards, and a static registry of maps keyed by file name. Each started download raises
 * a foreground notification; when the active count reaches zero, the service saves the map if it
 * changed and drops the notification.
 */
package com.quavafen.zainuddin.mz;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * getStatus and getProgress fulfil the CacheListener contract. Every public accessor returns a
 * fixed default once cache is null, which is the case after onDestroy.
 */
public class AudioCacheService extends Service implements CacheListener {

    /**
     * Both fields stay null until onCreate registers the receiver, and onDestroy sets them back to
     * null. The null checks in onCreate keep a receiver from being registered twice.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * Handles the downloader's broadcasts. Each event is acted on only when the broadcast names
     * the current cache file or the current map already holds the URI. A DOWNLOADED event for
     * another cache file is also handed to the updater service, so that file's map can record it.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The downloader echoes back the AUDIO_CACHE_FILENAME set by downloadAudio or
            // cancelDownload. Comparing it with currentFileName tells whether the download belongs
            // to the map now selected. A missing extra gives false.
            String fileName =
                intent.getStringExtra("com.quavafen.zainuddin.mz.extra.AUDIO_CACHE_FILENAME");
            final boolean fileIsCurrent =
                fileName != null && fileName.equals(currentFileName);

            // The URI is recorded as pending here as well as in downloadAudio, so the later
            // DOWNLOADED, CANCELLED or ERROR event will lower activeDownloads. The set ignores a
            // second add of the same URI.
            if ("com.quavafen.zainuddin.mz.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.quavafen.zainuddin.mz.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fileIsCurrent || cache.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.quavafen.zainuddin.mz.extra.TO_PATH");
                        cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                        addPendingDownload(fromUri);
                        Intent intentDownloading = new Intent();
                        intentDownloading.setAction("com.quavafen.zainuddin.mz.AudioCache.broadcast.DOWNLOADING");
                        intentDownloading.addCategory(Intent.CATEGORY_DEFAULT);
                        intentDownloading.putExtra("com.quavafen.zainuddin.mz.extra.FROM_URI", fromUri);
                        intentDownloading.putExtra("com.quavafen.zainuddin.mz.extra.TO_PATH", toPath);
                        localBroadcastManager.sendBroadcast(intentDownloading);
                    }
                }
            }

            // The first block updates the current map. The second block runs whenever the
            // broadcast's file name is not the current one, even if the URI was also found in the
            // current map.
            if ("com.quavafen.zainuddin.mz.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.quavafen.zainuddin.mz.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    boolean reduceActiveDownloads = false;
                    if (fileIsCurrent || cache.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.quavafen.zainuddin.mz.extra.TO_PATH");
                        cache.setDownloaded(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                        // The play intent fires only when AUTOPLAY is true and a PendingIntent
                        // came along. If the PendingIntent was cancelled, the exception is
                        // swallowed and nothing plays.
                        if (intent.getBooleanExtra("com.quavafen.zainuddin.mz.extra.AUTOPLAY", false)) {
                            PendingIntent intentToPlay = intent.getParcelableExtra(
                                "com.quavafen.zainuddin.mz.extra.AUTOPLAY_INTENT");
                            if (intentToPlay != null) {
                                try {
                                    intentToPlay.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // Ignore
                                }
                            }
                        }
                        // This must be computed before the URI is removed from pendingDownloads,
                        // because isPendingDownload would return false afterwards and the count
                        // would never drop.
                        reduceActiveDownloads = fileIsCurrent || isPendingDownload(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            // An empty set is replaced by null. addPendingDownload and
                            // isPendingDownload both accept null.
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        broadcastDownloaded(fromUri, toPath);
                        // The count falls only for downloads this service counted. Reaching zero
                        // clamps it, saves a changed map and removes the notification. Example:
                        // two downloads started make the count 2; the first DOWNLOADED leaves 1
                        // and the notification stays; the second leaves 0, which triggers
                        // saveIfChanged and stopForeground(true).
                        if (reduceActiveDownloads) {
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // The download belongs to a cache file that is not selected. The updater
                    // service is started in the foreground, but only when the file name, URI and
                    // destination path are all non-empty; otherwise the event is dropped.
                    if (!fileIsCurrent) {
                        String toPath = intent.getStringExtra("com.quavafen.zainuddin.mz.extra.TO_PATH");
                        if (fileName != null && fileName.length() > 0
                                && fromUri != null && fromUri.length() > 0
                                && toPath != null && toPath.length() > 0) {
                            Intent intentUpdater = new Intent(
                                    "com.quavafen.zainuddin.mz.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheUpdater.class);
                            if (intent != null) {
                                // Copying every downloader extra carries AUTOPLAY and
                                // AUTOPLAY_INTENT along. AudioCacheUpdaterReceiver reads those
                                // same extras from the updater's SAVED broadcast.
                                intentUpdater.putExtras(intent.getExtras());
                            }
                            // These are put after putExtras so they override any values copied
                            // from the downloader's intent.
                            intentUpdater.putExtra(
                                    "com.quavafen.zainuddin.mz.extra.AUDIO_CACHE_FILENAME",
                                    fileName);
                            intentUpdater.putExtra("com.quavafen.zainuddin.mz.extra.KEY", fromUri);
                            intentUpdater.putExtra("com.quavafen.zainuddin.mz.extra.PATH", toPath);
                            ContextCompat.startForegroundService(
                                    AudioCacheService.this,
                                    intentUpdater);
                        }
                    }
                }
            }

            // Progress is shown only in the notification. The map's progress is not touched here.
            if ("com.quavafen.zainuddin.mz.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.quavafen.zainuddin.mz.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fileIsCurrent || cache.contains(fromUri)) {
                        long bytesLoaded = intent.getLongExtra("com.quavafen.zainuddin.mz.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.quavafen.zainuddin.mz.extra.TOTAL_BYTES", 0);
                        String destFile = intent.getStringExtra("com.quavafen.zainuddin.mz.extra.TO_PATH");
                        String fileName2 = "";
                        if (destFile != null) {
                            // Takes the base name after the last '/' or, failing that, the last
                            // '\\'. Example: "/data/cache/a.mp3" gives "a.mp3"; a path with
                            // neither separator is used whole.
                            int index = destFile.lastIndexOf('/');
                            if (index < 0) index = destFile.lastIndexOf('\\');
                            if (index < 0)
                                fileName2 = destFile;
                            else
                                fileName2 = destFile.substring(index + 1);
                        }
                        // The builder is shared, so the content text and progress set here persist
                        // into later builds from getNotificationBuilder.
                        Notification nt = getNotificationBuilder()
                                                .setContentText(fileName2)
                                                .setProgress(
                                                    (int) totalBytes,
                                                    (int) bytesLoaded,
                                                    false)
                                                .build();
                        // Uses the same id as startForeground, so this replaces the foreground
                        // notification instead of adding a second one.
                        notificationManager.notify(R.id.audio_download_notification, nt);
                    }
                }
            }

            // Sets the state and, for a counted download, clears it from pending and lowers the
            // count as DOWNLOADED does. This handler sends no AudioCache broadcast of its own.
            if ("com.quavafen.zainuddin.mz.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.quavafen.zainuddin.mz.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fileIsCurrent || cache.contains(fromUri)) {
                        cache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                        if (fileIsCurrent || isPendingDownload(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) pendingDownloads = null;
                            }
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }

            // Relays the downloader's message when there is one. Otherwise it sends the generic
            // error, whose FILE extra is empty.
            if ("com.quavafen.zainuddin.mz.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.quavafen.zainuddin.mz.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fileIsCurrent || cache.contains(fromUri)) {
                        cache.setStatus(fromUri, CacheItem.CacheState.ERROR);
                        String errorMessage = intent.getStringExtra("com.quavafen.zainuddin.mz.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent intentError = new Intent();
                            intentError.setAction("com.quavafen.zainuddin.mz.AudioCache.broadcast.ERROR");
                            intentError.addCategory(Intent.CATEGORY_DEFAULT);
                            intentError.putExtra("com.quavafen.zainuddin.mz.extra.ERROR_MESSAGE", errorMessage);
                            localBroadcastManager.sendBroadcast(intentError);
                        } else
                            broadcastError();
                        // The count falls only when the URI was counted, so an ERROR for an
                        // untracked URI cannot push the count lower.
                        if (fileIsCurrent || isPendingDownload(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) pendingDownloads = null;
                            }
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }

        }
    }

    /**
     * Same lifecycle as the other receiver fields: created and registered in onCreate,
     * unregistered and nulled in onDestroy.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Raised once per call to startForegroundNotification and lowered by terminal events for
     * counted URIs. Every decrement site clamps it at zero.
     */
    private int activeDownloads;
    /**
     * Holds the URIs started or seen downloading, and is null when none are. downloadAudio also
     * uses it to ignore a repeat request for the same URI.
     */
    private Set<String> pendingDownloads;
    /**
     * Set whenever a status changes or a map is loaded or merged. isChangedSinceSave compares it
     * with lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Set to savingStartTime, not the completion time, when a save finishes. A change made while a
     * save runs therefore still counts as unsaved. Example: save starts at 1000, a change at 1500,
     * SAVED at 2000; lastSaveTime is 1000 < 1500, so saveIfChanged saves again.
     */
    private long lastSaveTime;
    private long savingStartTime;

    /**
     * Name of the selected cache file. "" means none has been selected yet, and selectFile then
     * merges rather than saves.
     */
    private String currentFileName = "";
    /**
     * Names of the file a saver or loader run is under way for; "" when idle. Results naming any
     * other file are ignored, and startSaving and startLoader skip a name already in progress.
     */
    private String savingFileName;
    private String loadingFileName;
    /**
     * A load to start once the running save finishes. The saver receiver starts it after SAVED,
     * CANCELLED or ERROR.
     */
    private String pendingFileName = "";

    /**
     * Set in onCreate. Every broadcast helper and status callback needs it.
     */
    LocalBroadcastManager localBroadcastManager;
    private NotificationManager notificationManager;
    /**
     * Built lazily by getNotificationBuilder and reused for every notification.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Passed as the size argument to every AudioCacheMap this service creates, and returned by
     * getDefaultCacheSize.
     */
    private static final int defaultCacheSize = 1024;

    /**
     * When non-null, it is called after each STATUS_CHANGE broadcast with the same key and state.
     */
    private CacheListener.StatusChangeListener statusListener;
    /**
     * Attached to every map the service adopts. It reports a delete result as a DELETED broadcast,
     * or as an ERROR carrying a localized message that names the path.
     */
    private AudioCacheMap.FileDeleteCallback deleteCallback = new AudioCacheMap.FileDeleteCallback() {
        @Override
        public final void onFileDeleteResult(
                final String fileName, final String path, final boolean success) {
            if (success) {
                broadcastDeleted(fileName, path);
            } else {
                broadcastErrorFor(
                        fileName,
                        getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Field initializers run in textual order, so deleteCallback is already set here. Moving this
     * line above that field would give the map a null callback. onCreate replaces the map only if
     * it is null or the EMPTY instance.
     */
    private AudioCacheMap cache = new AudioCacheMap(defaultCacheSize, deleteCallback);

    /**
     * Attached as statusListener to the current map. It stamps lastChangeTime so saveIfChanged
     * sees the change, then broadcasts STATUS_CHANGE with the state's name and the key.
     */
    private CacheListener.StatusChangeListener statusChangeCallback = new CacheListener.StatusChangeListener() {
        @Override
        public final void onStatusChanged(final String key, final CacheItem.CacheState status) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.quavafen.zainuddin.mz.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.quavafen.zainuddin.mz.extra.STATUS", status.name());
            intent.putExtra("com.quavafen.zainuddin.mz.extra.FILE", key);
            localBroadcastManager.sendBroadcast(intent);
            if (statusListener != null)
                statusListener.onStatusChanged(key, status);
        }
    };

    /**
     * A static registry shared by every instance in the process and created on first registration.
     * A ConcurrentHashMap rejects null keys and values, which is why a null map removes the entry
     * instead of being stored.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Returns null for a null or empty name, or when nothing has been registered yet.
     */
    public static AudioCacheMap getCacheMap(final String filename) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps != null) {
                return cacheMaps.get(filename);
            }
        }
        return null;
    }

    /**
     * A null or empty name is ignored. A null map removes the name from the registry.
     */
    public static void registerCacheMap(
            final String filename, final AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (cacheMaps != null) {
                if (map != null)
                    cacheMaps.put(filename, map);
                else
                    cacheMaps.remove(filename);
            }
        }
    }

    /**
     * Receives results from the updater service, which is started for downloads that finished
     * under another cache file. A key still pending here is removed and lowers the active count. A
     * key not pending changes no state.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String intentKey;

            if ("com.quavafen.zainuddin.mz.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                intentKey = intent.getStringExtra("com.quavafen.zainuddin.mz.extra.KEY");
                if (intentKey != null && intentKey.length() > 0) {
                    String toPath = intent.getStringExtra("com.quavafen.zainuddin.mz.extra.PATH");
                    // Autoplay runs before the pending check, so playback starts even for a key
                    // this instance never counted.
                    if (intent.getBooleanExtra("com.quavafen.zainuddin.mz.extra.AUTOPLAY", false)) {
                        PendingIntent intentToPlay = intent.getParcelableExtra(
                            "com.quavafen.zainuddin.mz.extra.AUTOPLAY_INTENT");
                        if (intentToPlay != null) {
                            try {
                                intentToPlay.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Ignore
                            }
                        }
                    }
                    // SAVED always broadcasts DOWNLOADED. Only a pending key also lowers the count
                    // and may end the foreground state.
                    if (isPendingDownload(intentKey)) {
                        // isPendingDownload returned true, so pendingDownloads is non-null here.
                        pendingDownloads.remove(intentKey);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        broadcastDownloaded(intentKey, toPath);
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(intentKey, toPath);
                    }
                }
            }

            if ("com.quavafen.zainuddin.mz.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                intentKey = intent.getStringExtra("com.quavafen.zainuddin.mz.extra.KEY");
                if (intentKey != null && intentKey.length() > 0) {
                    if (isPendingDownload(intentKey)) {
                        pendingDownloads.remove(intentKey);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            if ("com.quavafen.zainuddin.mz.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                intentKey = intent.getStringExtra("com.quavafen.zainuddin.mz.extra.KEY");
                if (intentKey != null && intentKey.length() > 0) {
                    if (isPendingDownload(intentKey)) {
                        pendingDownloads.remove(intentKey);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

        }
    }

    /**
     * Any result for savingFileName (SAVED, CANCELLED or ERROR) clears it and then starts the
     * deferred load in pendingFileName, if one is set.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename;

            if ("com.quavafen.zainuddin.mz.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                filename = intent.getStringExtra("com.quavafen.zainuddin.mz.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    // The start time is recorded instead of the current time so that changes made
                    // during the save stay newer than lastSaveTime.
                    lastSaveTime = savingStartTime;
                    Intent intentSaved = new Intent();
                    intentSaved.setAction("com.quavafen.zainuddin.mz.AudioCache.broadcast.SAVED");
                    intentSaved.addCategory(Intent.CATEGORY_DEFAULT);
                    intentSaved.putExtra("com.quavafen.zainuddin.mz.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(intentSaved);
                    savingFileName = "";
                    // startLoader itself clears pendingFileName when the name matches. Clearing it
                    // here as well covers the case where startLoader skipped the name because that
                    // file was already loading.
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }

            if ("com.quavafen.zainuddin.mz.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                filename = intent.getStringExtra("com.quavafen.zainuddin.mz.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastCancelled(filename);
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }

            if ("com.quavafen.zainuddin.mz.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                filename = intent.getStringExtra("com.quavafen.zainuddin.mz.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }

        }
    }

    /**
     * Sets a flag under "notfound_" plus the file name in private preferences named
     * "AudioCacheService". mergeCache checks this flag before loading that file again. No code in
     * this class clears the flag.
     */
    private static void markNotFound(
            final Context context, final String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(
                "AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    // apply writes in the background, so an isNotFound call made right after this
                    // still reads the new value from the in-memory preferences.
                    editor.apply();
                }
            }
        }
    }

    /**
     * Returns false for a null or empty name, or when the flag was never set.
     */
    private static boolean isNotFound(
            final Context context, final String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(
                "AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                return prefs.getBoolean("notfound_" + filename, false);
            }
        }
        return false;
    }

    /**
     * Handles results from the loader service. Loads started by mergeCache carry MERGE_AND_DELETE;
     * loads started by startLoader do not. The two kinds are treated differently.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename;

            if ("com.quavafen.zainuddin.mz.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                filename = intent.getStringExtra("com.quavafen.zainuddin.mz.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // Merge load: the map registered under the loaded name takes in the current
                    // entries and becomes the current map. The source file is then deleted,
                    // flagged as not found and removed from the registry. If no map is registered
                    // under that name, nothing changes and no LOADED broadcast is sent.
                    if (intent.getBooleanExtra("com.quavafen.zainuddin.mz.extra.MERGE_AND_DELETE", false)) {
                        boolean merged = false;
                        if (filename != null && filename.length() > 0
                                && !filename.equals(currentFileName)) {
                            AudioCacheMap otherCache = getCacheMap(filename);
                            if (otherCache != null) {
                                // Callbacks are moved onto the adopted map so status changes and
                                // delete results keep reaching this service.
                                otherCache.deleteCallback = deleteCallback;
                                otherCache.statusListener = statusChangeCallback;
                                if (otherCache != cache && cache != null) {
                                    otherCache.merge(cache);
                                }
                                cache = otherCache;
                                // Registering the merged map under the current name means the next
                                // save of the current file writes the merged entries.
                                registerCacheMap(currentFileName, cache);
                                File file = getFileStreamPath(filename);
                                String fullname = file.getAbsolutePath();
                                if (file.exists()) {
                                    // The delete result is ignored. The file is flagged as not
                                    // found whether or not the delete succeeds.
                                    new FileDeleteTask(
                                            new FileDeleteTask.DeleteResultListener() {
                                                @Override
                                                public final void onResult(
                                                        final boolean success) { /* Ignore */ }
                                            }
                                        ).execute(fullname);
                                }
                                markNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }
                                merged = true;
                            }
                        }
                        if (merged) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFileName)) {
                        selectCache(filename, true);
                        if (filename.equals(pendingFileName)) pendingFileName = "";
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFileName = "";
                    }
                }
            }

            if ("com.quavafen.zainuddin.mz.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                filename = intent.getStringExtra("com.quavafen.zainuddin.mz.extra.FILENAME");
                // Only the load in progress is reported as cancelled.
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
            }

            // For a merge load, the name is flagged so mergeCache will not try it again. For the
            // normal load in progress, a generic error is broadcast and the loading guard is
            // cleared.
            if ("com.quavafen.zainuddin.mz.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                filename = intent.getStringExtra("com.quavafen.zainuddin.mz.extra.FILENAME");
                final boolean mergeAndDelete = intent.getBooleanExtra(
                    "com.quavafen.zainuddin.mz.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }

            // An error during a merge load is dropped without flagging the file, so a later
            // mergeCache call may try the same file again.
            if ("com.quavafen.zainuddin.mz.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                filename = intent.getStringExtra("com.quavafen.zainuddin.mz.extra.FILENAME");
                final boolean mergeAndDelete = intent.getBooleanExtra(
                    "com.quavafen.zainuddin.mz.extra.MERGE_AND_DELETE", false);
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }

        }
    }

    /**
     * With no map registered for the name, this creates an empty map, registers it and starts a
     * load; the LOADED handler adopts the loaded map later. An existing map gets this service's
     * callbacks and, if asked, the current entries, then becomes current. currentFileName is
     * updated in both cases.
     */
    private void selectCache(
            final String filename, final boolean mergeWithCurrent) {
        AudioCacheMap cacheMap = getCacheMap(filename);
        if (cacheMap == null) {
            cache = new AudioCacheMap(defaultCacheSize, deleteCallback);
            cache.statusListener = statusChangeCallback;
            registerCacheMap(filename, cache);
            startLoader(filename);
        } else {
            cacheMap.deleteCallback = deleteCallback;
            cacheMap.statusListener = statusChangeCallback;
            if (mergeWithCurrent && cache != null && cacheMap != cache)
                cacheMap.merge(cache);
            cache = cacheMap;
        }
        currentFileName = filename;
    }

    /**
     * Returns the size argument used for every map this service creates.
     */
    static int getDefaultCacheSize() {
        return defaultCacheSize;
    }

    /**
     * Skips a null or empty name and the name already loading. The loader is started with plain
     * startService, whereas saves use startForegroundService.
     */
    final void startLoader(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.quavafen.zainuddin.mz.extra.FILENAME", filename);
            loadingFileName = filename;
            startService(intent);
            if (filename.equals(pendingFileName)) pendingFileName = "";
        }
    }

    /**
     * The saver's intent carries only the file name, so the map is registered first where
     * getCacheMap can find it under that name. A second request for the name already being saved
     * is skipped. savingStartTime is kept for lastSaveTime.
     */
    private void startSaving(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (map != null && !filename.equals(savingFileName)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                registerCacheMap(filename, map);
                intent.putExtra("com.quavafen.zainuddin.mz.extra.FILENAME", filename);
                savingFileName = filename;
                savingStartTime = System.currentTimeMillis();
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * With a live instance, this saves straight away. Otherwise it starts the service with
     * SAVE_CACHE and ONLY_IF_CHANGED, and onStartCommand falls back to currentFileName. In a
     * freshly created instance both timestamps are 0, and 0 > 0 is false, so nothing is saved.
     */
    static void requestCacheSave(final Context context, final AudioCacheService service) {
        if (service != null) {
            service.saveIfChanged();
        } else {
            Intent intent =
                new Intent("com.quavafen.zainuddin.mz.AudioCache.action.SAVE_CACHE",
                           null,
                           context.getApplicationContext(),
                           AudioCacheService.class);
            intent.putExtra("com.quavafen.zainuddin.mz.extra.ONLY_IF_CHANGED", true);
            context.startService(intent);
        }
    }

    /**
     * Uses a strict comparison: equal timestamps count as already saved.
     */
    private boolean isChangedSinceSave() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * The set is created on first use. A URI already present is not added twice.
     */
    private void addPendingDownload(String filename) {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<String>();
        pendingDownloads.add(filename);
    }

    /**
     * Returns false for a null name or when no downloads are pending.
     */
    final boolean isPendingDownload(String filename) {
        return (pendingDownloads != null
                && filename != null
                && pendingDownloads.contains(filename));
    }

    /**
     * Each call raises the count by one. The decrements in the receivers must match these calls,
     * or the notification would never be removed.
     */
    private void startForegroundNotification(Notification nt) {
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, nt);
    }

    /**
     * Sent when downloadAudio finds the file already on disk, with the URI and its existing path.
     */
    private void broadcastAlreadyInCache(String fromUri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.quavafen.zainuddin.mz.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.quavafen.zainuddin.mz.extra.FROM_URI", fromUri);
        intent.putExtra("com.quavafen.zainuddin.mz.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.quavafen.zainuddin.mz.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.quavafen.zainuddin.mz.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.quavafen.zainuddin.mz.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.quavafen.zainuddin.mz.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.quavafen.zainuddin.mz.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.quavafen.zainuddin.mz.extra.FROM_URI", fromUri);
        intent.putExtra("com.quavafen.zainuddin.mz.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.quavafen.zainuddin.mz.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.quavafen.zainuddin.mz.extra.FROM_URI", fromUri);
        intent.putExtra("com.quavafen.zainuddin.mz.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The second argument is sent as ERROR_MESSAGE and the first as FILE. Every caller in this
     * class passes a localized message as the second argument.
     */
    final void broadcastErrorFor(String fromUri, String fileUri) {
        Intent intent = new Intent();
        intent.setAction("com.quavafen.zainuddin.mz.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.quavafen.zainuddin.mz.extra.ERROR_MESSAGE", fileUri);
        intent.putExtra("com.quavafen.zainuddin.mz.extra.FILE", fromUri);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * FILE is empty and no message is set, so receivers cannot tell which item failed.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.quavafen.zainuddin.mz.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.quavafen.zainuddin.mz.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The channel id "audio_cache" must match the channel onCreate creates on Android O and later.
     * Ongoing and alert-once mean repeated progress updates do not alert again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder =
                new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache")
                        .setContentTitle(getString(R.string.status_downloading))
                        .setCategory(NotificationCompat.CATEGORY_SERVICE)
                        .setSmallIcon(android.R.drawable.stat_sys_download)
                        .setTicker("")
                        .setOnlyAlertOnce(true)
                        .setOngoing(true)
                        .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Always saves the current map, whatever file name is given, so the map is written under that
     * name.
     */
    private void saveCache(String filename) {
        startSaving(filename, cache);
    }

    /**
     * Registers the current map under its own name before saving, so it stays in the registry
     * after the switch that follows.
     */
    private void saveCurrent() {
        registerCacheMap(currentFileName, cache);
        saveCache(currentFileName);
    }

    /**
     * Saves only when a change is newer than the last completed save start.
     */
    private void saveIfChanged() {
        if (isChangedSinceSave()) {
            startSaving(currentFileName, cache);
        }
    }

    // External API

    public final void selectFile(String filename) {
        // filename must not be null. Selecting the current name does nothing. A first selection,
        // made while currentFileName is empty, merges the existing entries into the chosen map.
        // Switching from another file saves that file first and then selects without merging.
        if (filename.length() > 0) {
            if (cache != null) {
                if (filename.equals(currentFileName))
                    return;
                else if (currentFileName == null || currentFileName.length() <= 0) {
                    selectCache(filename, true);
                    return;
                } else
                    saveCurrent();
            }
            // Also reached when cache is null, as after onDestroy.
            selectCache(filename, false);
        }
    }

    /**
     * Returns CacheItem.empty() when no map is present.
     */
    public final CacheItem getCacheItem(String fromUri) {
        if (cache != null)
            return cache.getCacheItem(fromUri);
        else
            return CacheItem.empty();
    }

    @Override
    public final CacheItem.CacheState getStatus(String fromUri) {
        if (cache != null)
            return cache.getStatus(fromUri);
        else
            return CacheItem.CacheState.NONE;
    }

    /**
     * Returns -1 when no map is present.
     */
    @Override
    public final int getProgress(String fromUri) {
        if (cache != null)
            return cache.getProgress(fromUri);
        return -1;
    }

    /**
     * Returns "" when no map is present.
     */
    public final String getCacheDirectory() {
        return cache != null ? cache.getCacheDirectory() : "";
    }

    public final boolean isDownloaded(String fromUri) {
        if (cache != null)
            return cache.isDownloaded(fromUri);
        else
            return false;
    }

    public final boolean containsEntry(String fromUri) {
        if (cache != null)
            return cache.contains(fromUri);
        else
            return false;
    }

    public final void setCacheFlag(String fromUri, boolean isDownloaded) {
        if (cache != null)
            cache.setDownloaded(fromUri, isDownloaded);
    }

    public final void setStatus(String fromUri, CacheItem.CacheState status) {
        if (cache != null)
            cache.setStatus(fromUri, status);
    }

    public final void setProgress2(String fromUri, int progress2) {
        if (cache != null)
            cache.setProgress(fromUri, progress2);
    }

    public final void setProgressAndStatus(
            String fromUri, int progress, CacheItem.CacheState status) {
        if (cache != null)
            cache.setProgressAndStatus(fromUri, progress, status);
    }

    public final String getFilePath(String fromUri) {
        if (cache != null)
            return cache.getFilePath(fromUri);
        return "";
    }

    public final String getStoredName(String fromUri) {
        if (cache != null)
            return cache.getStoredName(fromUri);
        return "";
    }

    /**
     * Returns true when the URI is already pending, its file is already on disk, or a download was
     * started. Returns false when there is no map, the URI is empty, or no network is available.
     * overwrite only turns off the on-disk shortcut; the downloader itself always receives
     * OVERWRITE false.
     */
    public final boolean downloadAudio(final String fromUri,
                                 final boolean overwrite,
                                 final boolean autoplay,
                                 final PendingIntent intentToPlay) {
        // This runs before the null checks; isPendingDownload returns false for a null URI.
        if (isPendingDownload(fromUri)) return true;

        if (cache == null || fromUri == null || fromUri.length() <= 0) {
            return false;
        }
        // The shortcut needs both the downloaded flag and an existing file. If the flag is set but
        // the file is gone, the file is downloaded again.
        if (!overwrite && cache.isDownloaded(fromUri)) {
            String existingPath = cache.getFilePath(fromUri);
            if (new File(existingPath).exists()) {
                cache.setStatus(fromUri, CacheItem.CacheState.READY);
                broadcastAlreadyInCache(fromUri, existingPath);
                return true;
            }
        }
        if (NetworkState.isAvailable()) {
            cache.setStatus(fromUri, CacheItem.CacheState.QUEUED);
            // The result of mkdirs is not checked; the directory may already exist.
            File cacheDir = new File(cache.getCacheDirectory());
            cacheDir.mkdirs();
            // The new path is stored in the map first and then read back from the map for TO_PATH.
            final String filePath = cache.createFilePath(fromUri);
            cache.setFilePath(fromUri, filePath);

            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra("com.quavafen.zainuddin.mz.extra.FROM_URI", fromUri);
            intent.putExtra("com.quavafen.zainuddin.mz.extra.TO_PATH", cache.getFilePath(fromUri));
            intent.putExtra("com.quavafen.zainuddin.mz.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.quavafen.zainuddin.mz.extra.AUTOPLAY", autoplay);
            // Tags the download with the selected file, so a DOWNLOADED event that arrives after a
            // file switch is routed to the updater.
            intent.putExtra("com.quavafen.zainuddin.mz.extra.AUDIO_CACHE_FILENAME", currentFileName);
            intent.putExtra("com.quavafen.zainuddin.mz.extra.TIMESTAMP", System.currentTimeMillis());
            if (intentToPlay != null) {
                intent.putExtra("com.quavafen.zainuddin.mz.extra.AUTOPLAY_INTENT", intentToPlay);
            }
            intent.putExtra("com.quavafen.zainuddin.mz.extra.OVERWRITE", false);
            ArrayList<String> mimeTypes = new ArrayList<String>();
            // The downloader receives text/html in its UNACCEPTABLE_MIME_TYPES list.
            mimeTypes.add("text/html");
            intent.putStringArrayListExtra("com.quavafen.zainuddin.mz.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
            // The notification and count go up before the download service starts, and the URI
            // becomes pending right after. A later DOWNLOADING event adds the same URI again
            // without a second entry.
            startForegroundNotification(getNotificationBuilder().setContentText("").build());
            startService(intent);
            addPendingDownload(fromUri);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Same as downloadAudio without overwrite and without a play intent.
     */
    public final boolean downloadAutoplay(final String fromUri,
                                    final boolean autoplay) {
        return downloadAudio(fromUri, false, autoplay, null);
    }

    /**
     * Sends a cancel only for QUEUED or DOWNLOADING entries. This method changes no state itself;
     * the receiver's CANCELLED branch clears the pending entry and lowers the count.
     */
    public final void cancelDownload(final String fromUri) {
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.CacheState status = cache.getStatus(fromUri);
            if (status == CacheItem.CacheState.QUEUED
                    || status == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent(
                    "com.quavafen.zainuddin.mz.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.quavafen.zainuddin.mz.extra.FROM_URI", fromUri);
                intent.putExtra("com.quavafen.zainuddin.mz.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.quavafen.zainuddin.mz.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(intent);
            }
        }
    }

    /**
     * Requires a map, a non-empty URI, an available network and the downloaded flag. Returns true
     * even when the stored path is empty and nothing is done. The delete callback reads the cache
     * field when it runs, so after a file switch it updates whichever map is current by then.
     */
    public final boolean deleteCache(final String fromUri) {
        if (cache != null
                && fromUri != null
                && fromUri.length() > 0
                && NetworkState.isAvailable()
                && cache.isDownloaded(fromUri)) {
            final String filePath = cache.getFilePath(fromUri);
            if (filePath != null && filePath.length() > 0) {
                if (new File(filePath).exists()) {
                    new FileDeleteTask(
                            new FileDeleteTask.DeleteResultListener() {
                                @Override
                                public final void onResult(final boolean success) {
                                    if (success) {
                                        cache.setDownloaded(fromUri, false);
                                        cache.setStatus(fromUri, CacheItem.CacheState.READY);
                                        broadcastDeleted(fromUri, filePath);
                                    } else {
                                        broadcastErrorFor(
                                            fromUri,
                                            getString(
                                                R.string.unable_to_delete_file, filePath));
                                    }
                                }
                            }
                        ).execute(filePath);
                } else {
                    // The file is already missing: the flag and state are reset at once, with no
                    // DELETED broadcast.
                    cache.setDownloaded(fromUri, false);
                    cache.setStatus(fromUri, CacheItem.CacheState.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * filename must not be null. Names flagged as not found and the current name are skipped. The
     * loader's LOADED reply with MERGE_AND_DELETE is handled in AudioCacheLoaderReceiver.
     */
    public final void mergeCache(final String filename) {
        if (filename.length() > 0
                && !isNotFound(this, filename)
                && !filename.equals(currentFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.quavafen.zainuddin.mz.extra.FILENAME", filename);
            intent.putExtra("com.quavafen.zainuddin.mz.extra.MERGE_AND_DELETE", true);
            startService(intent);
        }
    }

    // Overridden methods

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this instance.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true; // Ensure onRebind gets called
    }

    /**
     * localBroadcastManager is created first, because the receivers, broadcast helpers and status
     * callback all use it.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel is created only on Android O and later, with low importance, no lights,
        // vibration or badge, and hidden on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                "audio_cache",
                getString(R.string.audio_manager_notification_channel),
                NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        final int cacheSize = getDefaultCacheSize();

        // Replaces a missing map or the EMPTY instance, then attaches the status callback to
        // whichever map is current.
        if (cache == null || cache == AudioCacheMap.EMPTY)
            cache = new AudioCacheMap(cacheSize, deleteCallback);
        cache.statusListener = statusChangeCallback;

        // Every action the receiver's onReceive handles must be added to this filter, or its
        // broadcasts never arrive.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter =
                new IntentFilter("com.quavafen.zainuddin.mz.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.quavafen.zainuddin.mz.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.quavafen.zainuddin.mz.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.quavafen.zainuddin.mz.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.quavafen.zainuddin.mz.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter =
                new IntentFilter("com.quavafen.zainuddin.mz.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.quavafen.zainuddin.mz.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.quavafen.zainuddin.mz.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Resets the saving guard at registration, so no stale name blocks a save or hides
                // a SAVED result.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter =
                new IntentFilter("com.quavafen.zainuddin.mz.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.quavafen.zainuddin.mz.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.quavafen.zainuddin.mz.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.quavafen.zainuddin.mz.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                // Resets the loading guard for the same reason as the saving guard.
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter =
                new IntentFilter("com.quavafen.zainuddin.mz.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.quavafen.zainuddin.mz.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.quavafen.zainuddin.mz.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * The receivers are unregistered first, so no results arrive during teardown. saveIfChanged
     * then registers the current map in the static registry before the saver starts, which keeps
     * the map reachable after cache is set to null.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        if (cache != null) {
            // Detaches the callbacks so a map still held in the registry no longer calls into this
            // destroyed instance.
            cache.statusListener = null;
            cache.deleteCallback = null;
        }

        cache = null;

        super.onDestroy();
    }

    /**
     * Only delegates to the superclass; no cache memory is released here.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start intent must carry an action; getAction returning null would throw here.
        // START and SET_ITEM do nothing beyond starting the service.
        String action = intent.getAction();
        if (action.equals("com.quavafen.zainuddin.mz.AudioCache.action.START")) {
            // Nothing to do for this action
        } else if (action.equals("com.quavafen.zainuddin.mz.AudioCache.action.SAVE_CACHE")) {
            String filename =
                intent.getStringExtra("com.quavafen.zainuddin.mz.extra.FILENAME");
            // Falls back to the selected file. If both names are empty, startSaving ignores the
            // request.
            if (filename == null || filename.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0)
                    filename = currentFileName;
            }
            final boolean onlyIfChanged =
                intent.getBooleanExtra("com.quavafen.zainuddin.mz.extra.ONLY_IF_CHANGED", false);
            // ONLY_IF_CHANGED makes the save conditional. Without it, the map is saved
            // unconditionally.
            if (!onlyIfChanged || isChangedSinceSave()) {
                saveCache(filename);
            }
        } else if (action.equals("com.quavafen.zainuddin.mz.AudioCache.action.LOAD_CACHE")) {
            String filename =
                intent.getStringExtra("com.quavafen.zainuddin.mz.extra.FILENAME");
            // Falls back to the selected file. startLoader ignores an empty name or the name
            // already loading.
            if (filename == null || filename.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0)
                    filename = currentFileName;
            }
            startLoader(filename);
        } else if (action.equals("com.quavafen.zainuddin.mz.AudioCache.action.SET_ITEM")) {
            // Nothing to do for this action
        } else if (action.equals("com.quavafen.zainuddin.mz.AudioCache.action.DOWNLOAD")) {
            String fromUri =
                intent.getStringExtra("com.quavafen.zainuddin.mz.extra.FROM_URI");
            boolean overwrite =
                intent.getBooleanExtra("com.quavafen.zainuddin.mz.extra.OVERWRITE", false);
            boolean autoplay =
                intent.getBooleanExtra("com.quavafen.zainuddin.mz.extra.AUTOPLAY", false);
            PendingIntent intentToPlay =
                intent.getParcelableExtra("com.quavafen.zainuddin.mz.extra.AUTOPLAY_INTENT");
            // The return value is dropped, so a failed start, such as having no network, is not
            // reported to the caller of this action.
            downloadAudio(fromUri, overwrite, autoplay, intentToPlay);
        } else if (action.equals("com.quavafen.zainuddin.mz.AudioCache.action.DELETE")) {
            String fromUri =
                intent.getStringExtra("com.quavafen.zainuddin.mz.extra.FROM_URI");
            deleteCache(fromUri);
        }

        // With START_NOT_STICKY, a killed service is not restarted until another start request
        // arrives.
        return START_NOT_STICKY;
    }

    /**
     * Only delegates to the superclass.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }
}
