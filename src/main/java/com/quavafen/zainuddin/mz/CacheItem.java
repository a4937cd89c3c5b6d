package com.quavafen.zainuddin.mz;

import android.content.Context;

/**
 * What the audio cache knows of one remote audio URI: its state, the name of its downloaded file
 * in the cache directory, whether that file is there, and the stored play position.
 */
public class CacheItem {

    public enum CacheState {
        NONE(R.string.status_none),
        QUEUED(R.string.status_queued),
        DOWNLOADING(R.string.status_downloading),
        DOWNLOADED(R.string.status_downloaded),
        READY(R.string.status_ready),
        ERROR(R.string.status_error),
        CANCELLED(R.string.status_cancelled),
        STREAMING(R.string.status_streaming),
        PLAYING(R.string.status_playing),
        PAUSED(R.string.status_paused),
        STOPPED(R.string.status_stopped);

        private final int label;

        CacheState(int label) {
            this.label = label;
        }

        /** The status text the episode screen shows for this state. */
        public String getLabel(Context context) {
            return context.getString(label);
        }
    }

    public CacheState state = CacheState.NONE;
    /** The file's name in the cache directory; "" before a download is set up. */
    public String fileName = "";
    /** The downloaded file is in the cache. */
    public boolean cached;
    /** The play position in milliseconds, -1 when none is stored. */
    public int progress = -1;

    /** An item for a URI the cache does not hold. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
