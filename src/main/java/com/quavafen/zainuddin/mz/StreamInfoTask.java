package com.quavafen.zainuddin.mz;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Opens a remote file's media to read it. A file has no stream status, so the result is
 * DownloadResult.empty(), or null when the media can't be read.
 */
public class StreamInfoTask extends TrackInfoTask<String> {

    public StreamInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected DownloadResult doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return DownloadResult.empty();
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // Nothing more to release.
            }
        }
    }
}
