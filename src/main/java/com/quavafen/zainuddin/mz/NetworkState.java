package com.quavafen.zainuddin.mz;

import android.os.Environment;

/**
 * Despite its name, the state of the external storage the audio cache lives on (its callers ask
 * whether cached files can be read and new ones written): isWifi() = readable, isAvailable() =
 * writable.
 */
public final class NetworkState {

    private NetworkState() {
    }

    /** Cached files can be read: the storage is mounted, read-only or not. */
    public static boolean isWifi() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    /** Files can be downloaded to or deleted from the cache: the storage is mounted for writing. */
    public static boolean isAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
