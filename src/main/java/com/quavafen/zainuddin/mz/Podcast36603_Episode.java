package com.quavafen.zainuddin.mz;

import android.app.PendingIntent;

/**
 * The episode screen of section 36603: Podcast36564_Episode on the playlist that Podcast36603
 * hands over through its playlist manager.
 */
public class Podcast36603_Episode extends Podcast36564_Episode {

	@Override
	protected Playlist getHandedOverPlaylist() {
		return Podcast36603_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	protected int getTitleResId() {
		return R.string.Podcast36603_activity_title;
	}

	@Override
	protected String getSection() {
		return "Podcast36603";
	}

	@Override
	protected PendingIntent buildPendingPlayIntent(final Playlist playlist, final int trackIndex, final String title, final int requestCode) {
		return Podcast36603.createPlayPendingIntent(this, playlist, trackIndex, title, requestCode);
	}
}
