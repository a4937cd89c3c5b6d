package com.quavafen.zainuddin.mz;

/**
 * This class defines a callback that will be executed
 * after a track information is loaded
 */
final class TrackInfoLoadCallback implements TrackInfoCallback {
	final AudioItem item;
	final Podcast36602 podcast;

	TrackInfoLoadCallback(Podcast36602 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	/**
	 * Shows the track information dialog.
	 * @param   info    The loaded track information, or null.
	 */
	@Override
	public final void onTrackInfo(TrackInfo info) {
		// This removes dialog 3 and shows dialog 2 once the fields are filled in.
		podcast.removeDialog(3);
		podcast.stopRefreshAnimation();
		podcast.trackInfoTitle = item.title;
		// A null info clears artist, album and year, so values from an earlier track are not
		// shown.
		if (info != null) {
			podcast.trackInfoArtist = info.artist;
			podcast.trackInfoAlbum = info.album;
			podcast.trackInfoYear = info.year;
		} else {
			podcast.trackInfoArtist = "";
			podcast.trackInfoAlbum = "";
			podcast.trackInfoYear = "";
		}
		// The shoutcast field is always cleared here.
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		podcast.updateTrackInfoViews();
		podcast.showingTrackInfo = true;
		// The display is refreshed after the views are updated and showingTrackInfo is set.
		podcast.refreshTrackInfoDisplay();
		podcast.showDialog(2);
	}
}
