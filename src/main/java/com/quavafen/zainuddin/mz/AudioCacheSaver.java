package com.quavafen.zainuddin.mz;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map AudioCacheService registered under FILENAME to that cache file (in the app's
 * files) and reports AudioCacheSaver.broadcast SAVED or ERROR with FILENAME. It is started as a
 * foreground service, so it shows its notification while it runs.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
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
        String filename = request.getStringExtra("com.quavafen.zainuddin.mz.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String result = "ERROR";
        if (map != null) {
            try {
                OutputStream out = openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    map.write(out);
                } finally {
                    out.close();
                }
                result = "SAVED";
            } catch (IOException e) {
                // Reported as ERROR
            }
        }
        Intent intent = new Intent("com.quavafen.zainuddin.mz.AudioCacheSaver.broadcast." + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.quavafen.zainuddin.mz.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
