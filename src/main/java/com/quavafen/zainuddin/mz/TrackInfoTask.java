package com.quavafen.zainuddin.mz;

import android.os.AsyncTask;

/**
 * Fetches what is known about a track in the background and hands it to a listener: the status
 * page of a live stream (HtmlFetchTask), or a check of a file's media (AssetInfoTask,
 * StreamInfoTask), which has no stream status to give.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, DownloadResult> {

    /** Receives the result; null or DownloadResult.empty() means no status. */
    public interface Listener {
        void onTrackInfo(DownloadResult result);
    }

    private final Listener listener;

    protected TrackInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(DownloadResult result) {
        if (listener != null) {
            listener.onTrackInfo(result);
        }
    }
}
