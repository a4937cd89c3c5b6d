package com.quavafen.zainuddin.mz;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads an http URL (FROM_URI) to a file (TO_PATH), one request at a time on its worker
 * thread, and reports FileDownloader.broadcast DOWNLOADING, PROGRESS (PROGRESS_BYTES,
 * TOTAL_BYTES), DOWNLOADED, CANCELLED or ERROR (ERROR_MESSAGE) as local broadcasts. Every
 * broadcast carries the extras of its request, so AUDIO_CACHE_FILENAME, AUTOPLAY and
 * AUTOPLAY_INTENT come back to the cache service. A response of an UNACCEPTABLE_MIME_TYPES type is
 * an error. TO_PATH is replaced: the cache service decides beforehand whether a cached file stays.
 */
public class FileDownloader extends IntentService {

    private static final String PREFIX = "com.quavafen.zainuddin.mz.FileDownloader.";
    private static final String EXTRA = "com.quavafen.zainuddin.mz.extra.";

    /**
     * The time of the last CANCEL for each URI. It cancels the requests of that URI made at or
     * before it, running or queued, and no later one.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();
    private LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A CANCEL is handled here, on the main thread, so it reaches the download that is running.
     * super then queues it; onHandleIntent skips it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && (PREFIX + "action.CANCEL").equals(intent.getAction())) {
            String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
            if (fromUri != null) {
                cancelTimes.put(fromUri, intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(Intent request) {
        Long cancelTime = cancelTimes.get(request.getStringExtra(EXTRA + "FROM_URI"));
        return cancelTime != null && cancelTime >= request.getLongExtra(EXTRA + "TIMESTAMP", 0);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        if (request == null || (PREFIX + "action.CANCEL").equals(request.getAction())) return;
        if (isCancelled(request)) {
            broadcast("CANCELLED", request);
            return;
        }
        String fromUri = request.getStringExtra(EXTRA + "FROM_URI");
        File file = new File(request.getStringExtra(EXTRA + "TO_PATH"));
        broadcast("DOWNLOADING", request);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) connection.setRequestProperty("Accept", accept);
            boolean acceptable = connection.getResponseCode() == HttpURLConnection.HTTP_OK;
            String type = connection.getContentType();
            ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            for (int i = 0; acceptable && unacceptable != null && i < unacceptable.size(); i++) {
                acceptable = type == null || !type.startsWith(unacceptable.get(i));
            }
            if (!acceptable) {
                broadcastError(request);
                return;
            }
            long total = connection.getContentLength();
            long loaded = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[65536];
                int count;
                while ((count = in.read(buffer)) > 0 && !isCancelled(request)) {
                    out.write(buffer, 0, count);
                    loaded += count;
                    Intent progress = new Intent();
                    progress.putExtra(EXTRA + "PROGRESS_BYTES", loaded);
                    progress.putExtra(EXTRA + "TOTAL_BYTES", total);
                    broadcast("PROGRESS", request, progress);
                }
            } finally {
                out.close();
                in.close();
            }
            if (isCancelled(request)) {
                file.delete();
                broadcast("CANCELLED", request);
            } else {
                broadcast("DOWNLOADED", request);
            }
        } catch (IOException e) {
            file.delete();
            broadcastError(request);
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    private void broadcastError(Intent request) {
        Intent error = new Intent();
        error.putExtra(EXTRA + "ERROR_MESSAGE",
                getString(R.string.failed_to_open_url, request.getStringExtra(EXTRA + "FROM_URI")));
        broadcast("ERROR", request, error);
    }

    private void broadcast(String event, Intent request) {
        broadcast(event, request, new Intent());
    }

    /** Sends the event with the extras of the request and those of more. */
    private void broadcast(String event, Intent request, Intent more) {
        Intent intent = new Intent(PREFIX + "broadcast." + event);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        intent.putExtras(more);
        broadcastManager.sendBroadcast(intent);
    }
}
