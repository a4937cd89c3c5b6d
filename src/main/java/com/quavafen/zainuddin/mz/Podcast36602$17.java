/*
 * Runnable that fills the screen's track info from the item alone, blanking artist, album, year
 * and shoutcast, then swaps dialog 3 for dialog 2.
 */
package com.quavafen.zainuddin.mz;

final class TrackInfoRefreshRunnable implements Runnable {
	final AudioItem item;
	final Podcast36602 podcast;

	TrackInfoRefreshRunnable(Podcast36602 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void run() {
		podcast.removeDialog(3);
		podcast.stopRefreshAnimation();
		podcast.trackInfoTitle = item.title;
		// Empty strings, not null, clear any values left from an earlier track.
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		podcast.updateTrackInfoViews();
		podcast.showingTrackInfo = true;
		podcast.refreshTrackInfoDisplay();
		podcast.showDialog(2);
	}
}
