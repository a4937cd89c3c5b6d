/*
 * Exercises AudioCacheService through its public calls and intents. bind starts and binds the
 * service as the screens do, selects a cache file and records every local broadcast of the cache's
 * event family; last then returns the newest of a kind. Tests download, delete, save, switch and
 * merge cache files. They check CacheItem states, file paths, broadcast extras and that the
 * service has left the foreground. AppHost.hold and release pause AudioCacheSaver so that a change
 * can land while a save is running.
 */
package com.quavafen.zainuddin.mz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

    /**
     * Served from stubs/content under the same host path; the first test compares the downloaded
     * length with that stub file.
     */
    private static final String TRACK = "http://media.example.com/cache/test.wav";
    /**
     * Broadcast and intent extras are named with this prefix, as in EXTRA + "TO_PATH".
     */
    private static final String EXTRA = "com.quavafen.zainuddin.mz.extra.";

    /**
     * Every received cache broadcast is kept in arrival order. A new test-class instance per test
     * gives each test an empty list.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private Activity screen;
    private AudioCacheService service;

    /** Starts and binds the cache service as the screens do, and selects their cache file. */
    private AudioCacheService bind(final String cacheFile) {
        screen = AppHost.launch().top();
        Intent start = new Intent("com.quavafen.zainuddin.mz.AudioCache.action.START", null,
                screen.getApplicationContext(), AudioCacheService.class);
        screen.startService(start);
        screen.bindService(start, new ServiceConnection() {
            @Override
            @SuppressWarnings("unchecked")
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // The binder is a ServiceBinder whose serviceRef yields the service. The cache
                // file is selected as soon as the connection arrives.
                service = ((ServiceBinder<AudioCacheService>) binder).serviceRef.get();
                service.selectFile(cacheFile);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        IntentFilter filter = new IntentFilter();
        // Six actions are registered, each as the broadcast prefix plus an event name, for example
        // the prefix followed by "DOWNLOADED".
        for (String event : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "LOADED", "SAVED", "ERROR"}) {
            filter.addAction("com.quavafen.zainuddin.mz.AudioCache.broadcast." + event);
        }
        // Filter matching requires every intent category to be present, so DEFAULT is added for
        // broadcasts that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(screen).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // service is assigned only inside onServiceConnected, so settling first is what keeps the
        // return value from being null.
        AppHost.settle();
        return service;
    }

    /**
     * Scans all broadcasts and keeps the last match, returning null if none match. The leading dot
     * matters: "DOWNLOADED" ends with "LOADED" but not with ".LOADED", so last("LOADED") skips
     * downloads.
     */
    private Intent last(String event) {
        Intent found = null;
        for (Intent intent : broadcasts) {
            if (intent.getAction().endsWith("." + event)) found = intent;
        }
        return found;
    }

    /**
     * Asserts that the service accepted the request, settles so the download finishes, and returns
     * the file at the service's path for that uri.
     */
    private File download(String uri) {
        assertTrue(service.downloadAudio(uri, false, false, null));
        AppHost.settle();
        return new File(service.getFilePath(uri));
    }

    @Test
    public void downloadReachesDownloadedAndLeavesTheForeground() {
        bind("audio_cache.dat");
        File file = download(TRACK);

        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getStatus(TRACK));
        // Equal lengths show that the whole stubbed body was written to the cache path.
        assertEquals(new File("stubs/content/media.example.com/cache/test.wav").length(), file.length());
        assertEquals(file.getPath(), last("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
        assertTrue(shadowOf(service).isForegroundStopped());

        // Asked again, the file is found in the cache; the service stays out of the foreground.
        download(TRACK);
        // The second request finds the file and reports READY instead of DOWNLOADED, broadcasting
        // ALREADY_IN_CACHE with the same path.
        assertEquals(CacheItem.CacheState.READY, service.getStatus(TRACK));
        assertEquals(file.getPath(), last("ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheDownload() {
        bind("audio_cache.dat");
        File file = download(TRACK);

        // Deletion is requested by a DELETE start intent carrying the uri in the FROM_URI extra,
        // not by a method call.
        screen.startService(new Intent("com.quavafen.zainuddin.mz.AudioCache.action.DELETE", null,
                screen, AudioCacheService.class).putExtra(EXTRA + "FROM_URI", TRACK));
        AppHost.settle();

        assertFalse(file.exists());
        assertFalse(service.isDownloaded(TRACK));
        assertEquals(file.getPath(), last("DELETED").getStringExtra(EXTRA + "TO_PATH"));
    }

    @Test
    public void aChangeMadeWhileSavingIsSavedNextTime() throws InterruptedException {
        bind("audio_cache.dat");
        // The saver is held so that the b.mp3 change is made while the first save is still
        // pending. The short sleeps space the steps apart in time.
        AppHost.hold(AudioCacheSaver.class);
        service.setStatus("http://media.example.com/a.mp3", CacheItem.CacheState.DOWNLOADED);
        AudioCacheService.requestCacheSave(screen, service);
        Thread.sleep(10);
        service.setStatus("http://media.example.com/b.mp3", CacheItem.CacheState.PAUSED);
        Thread.sleep(10);
        AppHost.release();
        AppHost.settle();

        AudioCacheService.requestCacheSave(screen, service);
        AppHost.settle();
        // Exactly 2 SAVED broadcasts are expected, one for each requestCacheSave.
        int saved = 0;
        for (Intent intent : broadcasts) {
            if (intent.getAction().endsWith(".SAVED")) saved++;
        }
        assertEquals(2, saved);
    }

    @Test
    public void savedCacheLoadsAgainAndMerges() {
        bind("Podcast36564_cache.dat");
        service.setCacheFlag("http://media.example.com/a.mp3", true);
        service.setStatus("http://media.example.com/a.mp3", CacheItem.CacheState.DOWNLOADED);
        // Switching files saves the screen's file.
        service.selectFile("audio_cache.dat");
        AppHost.settle();
        assertTrue(screen.getFileStreamPath("Podcast36564_cache.dat").exists());
        // This progress is set in audio_cache.dat after the switch, so b.mp3 exists only there.
        service.setProgressAndStatus("http://media.example.com/b.mp3", 5000, CacheItem.CacheState.PAUSED);

        // Merging reads the saved Podcast36564 file into the current cache. a.mp3 comes back as
        // DOWNLOADED, b.mp3 keeps its 5000 progress, LOADED names the merged file, and that file
        // is deleted afterwards.
        service.mergeCache("Podcast36564_cache.dat");
        AppHost.settle();

        assertTrue(service.isDownloaded("http://media.example.com/a.mp3"));
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getStatus("http://media.example.com/a.mp3"));
        assertEquals(5000, service.getProgress("http://media.example.com/b.mp3"));
        assertEquals("Podcast36564_cache.dat", last("LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertFalse(screen.getFileStreamPath("Podcast36564_cache.dat").exists());
    }

    @Test
    public void downloadFinishedUnderAnotherCacheFileIsRecordedThere() {
        bind("Podcast36564_cache.dat");
        // No settle before the switch, so the download is still underway when audio_cache.dat is
        // selected. The finish is still broadcast for TRACK, and switching back shows it recorded
        // in the file it began under.
        assertTrue(service.downloadAudio(TRACK, false, false, null));
        service.selectFile("audio_cache.dat");
        AppHost.settle();

        assertEquals(TRACK, last("DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
        assertTrue(shadowOf(service).isForegroundStopped());
        service.selectFile("Podcast36564_cache.dat");
        AppHost.settle();
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getStatus(TRACK));
        assertTrue(new File(service.getFilePath(TRACK)).exists());
    }

    @Test
    public void failedDownloadIsReportedAsAnError() {
        bind("audio_cache.dat");
        // missing.wav is not served. The result is state ERROR, an ERROR broadcast with the
        // failed_to_open_url message for that uri, no file at the cache path, and the service out
        // of the foreground.
        String missing = "http://media.example.com/cache/missing.wav";
        download(missing);

        assertEquals(CacheItem.CacheState.ERROR, service.getStatus(missing));
        assertEquals(screen.getString(R.string.failed_to_open_url, missing),
                last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertFalse(new File(service.getFilePath(missing)).exists());
        assertTrue(shadowOf(service).isForegroundStopped());

        // A web page in place of the audio is no download either.
        download("http://media.example.com/cache/moved.html");
        assertEquals(CacheItem.CacheState.ERROR, service.getStatus("http://media.example.com/cache/moved.html"));
    }
}
