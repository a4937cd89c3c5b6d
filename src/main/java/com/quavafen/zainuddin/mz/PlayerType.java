package com.quavafen.zainuddin.mz;

/**
 * How the podcast and episode screens play an episode that is not downloaded: stream it, or
 * download it first and play the file. The names are the values of the DEFAULT_PLAY_MODE
 * preference.
 */
public enum PlayerType {
    STREAM,
    DOWNLOAD
}
