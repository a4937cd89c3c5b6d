package com.quavafen.zainuddin.mz;

import android.app.PendingIntent;

/**
 * The episode screen of section 36602: Podcast36564_Episode on the playlist that Podcast36602
 * hands over through its playlist manager.
 */
public class Podcast36602_Episode extends Podcast36564_Episode {

	@Override
	protected Playlist getHandedOverPlaylist() {
		return Podcast36602_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	protected int getTitleResId() {
		return R.string.Podcast36602_activity_title;
	}

	@Override
	protected String getSection() {
		return "Podcast36602";
	}

	@Override
	protected PendingIntent buildPendingPlayIntent(final Playlist playlist, final int trackIndex, final String title, final int requestCode) {
		return Podcast36602.buildPlayPendingIntent(this, playlist, trackIndex, title, requestCode);
	}
}
