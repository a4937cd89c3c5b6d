package com.quavafen.zainuddin.mz;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/**
 * The podcast screen of section 36564 is not rebuilt; its episode screen calls only this member.
 */
public final class Podcast36564 {

    private Podcast36564() {
    }

    /**
     * The AudioService intent that plays a track of the playlist once its download is done. It
     * names the playlist and carries the load intent of Podcast36564_PlaylistManager, so the
     * service can load the playlist when no screen has handed it over.
     */
    static PendingIntent buildPendingPlayIntent(Context context, Playlist playlist, int trackIndex, String title,
            int requestCode) {
        Intent playIntent = new Intent("com.quavafen.zainuddin.mz.audio.action.PLAY", null, context,
                AudioService.class);
        playIntent.putExtra("com.quavafen.zainuddin.mz.extra.TRACK_INDEX", trackIndex);
        playIntent.putExtra("com.quavafen.zainuddin.mz.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            playIntent.putExtra("com.quavafen.zainuddin.mz.extra.PLAYLIST_ID", playlist.id);
        }
        playIntent.putExtra("com.quavafen.zainuddin.mz.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast36564_PlaylistManager.getActionPrefix());
        if (title != null && !title.isEmpty()) {
            playIntent.putExtra("com.quavafen.zainuddin.mz.extra.TITLE", title);
        }
        Intent loadIntent = Podcast36564_PlaylistManager.createLoadIntent(context, "Podcast36564_playlist.json");
        playIntent.putExtra("com.quavafen.zainuddin.mz.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));
        return PendingIntent.getService(context, requestCode, playIntent, 0);
    }
}
