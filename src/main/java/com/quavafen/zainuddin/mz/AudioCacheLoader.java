/*
 * Requests are handled one at a time on the IntentService worker thread. A map is registered only
 * after the whole file reads without error, and MERGE_AND_DELETE is passed back unchanged (false
 * when the request lacks it).
 */
package com.quavafen.zainuddin.mz;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache file FILENAME (in the app's files) into a new AudioCacheMap and registers it
 * with AudioCacheService under that name, then reports AudioCacheLoader.broadcast LOADED,
 * FILE_NOT_FOUND or ERROR with FILENAME and MERGE_AND_DELETE echoed.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent request) {
        String filename = request.getStringExtra("com.quavafen.zainuddin.mz.extra.FILENAME");
        String result = "LOADED";
        try {
            InputStream in = openFileInput(filename);
            try {
                // With no delete callback, entries pushed past capacity while reading still lose
                // their files, and nothing reports it.
                AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                map.read(in);
                // Runs only once read returns, so a truncated file throws IOException first,
                // nothing is registered, and ERROR is sent.
                AudioCacheService.registerCacheMap(filename, map);
            } finally {
                in.close();
            }
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }
        Intent intent = new Intent("com.quavafen.zainuddin.mz.AudioCacheLoader.broadcast." + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.quavafen.zainuddin.mz.extra.FILENAME", filename);
        intent.putExtra("com.quavafen.zainuddin.mz.extra.MERGE_AND_DELETE",
                request.getBooleanExtra("com.quavafen.zainuddin.mz.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
