package com.quavafen.zainuddin.mz;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * SET_DOWNLOADED: records a download finished for another cache file than the selected one. The
 * map of AUDIO_CACHE_FILENAME (the registered one, else that file read) gets KEY downloaded to
 * PATH and is saved; then AudioCacheUpdater.broadcast SAVED or ERROR carries the request's extras
 * (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT) back. It is started as a foreground service, so it shows
 * its notification while it runs.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_file_notification,
                new NotificationCompat.Builder(this, "audio_cache")
                        .setSmallIcon(android.R.drawable.stat_sys_download)
                        .setContentTitle(getString(R.string.audio_manager_notification_channel))
                        .build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        String filename = request.getStringExtra("com.quavafen.zainuddin.mz.extra.AUDIO_CACHE_FILENAME");
        String key = request.getStringExtra("com.quavafen.zainuddin.mz.extra.KEY");
        String result = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                try {
                    InputStream in = openFileInput(filename);
                    try {
                        map.read(in);
                    } finally {
                        in.close();
                    }
                } catch (FileNotFoundException e) {
                    // A file not saved yet starts empty
                }
            }
            map.setFilePath(key, request.getStringExtra("com.quavafen.zainuddin.mz.extra.PATH"));
            map.setDownloaded(key, true);
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            OutputStream out = openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                map.write(out);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            result = "ERROR";
        }
        Intent intent = new Intent("com.quavafen.zainuddin.mz.AudioCacheUpdater.broadcast." + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
