/*
 * Receives a TrackInfo lookup result and copies its artist, album and year into the activity's
 * track-info fields. The title and description still come from the audio item. It then removes
 * dialog 3 and shows dialog 2.
 */
package com.quavafen.zainuddin.mz;

final class TrackInfoResultCallback implements TrackInfoCallback {
	
	final Audio55564 activity;
	final AudioItem  item;

	/**
	 * Creates a {@code TrackInfoResultCallback} object.
	 * 
	 * @param activity	the calling activity.
	 * @param item		the current audio item.
	 */
	TrackInfoResultCallback(
			final Audio55564 activity,
			final AudioItem  item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfoResult(final TrackInfo trackInfo) {
		activity.removeDialog(3);
		Audio55564.clearTrackInfo(activity);
		activity.trackInfoTitle = item.title;
		// A null result is treated as having no metadata. The fields end up exactly as
		// ShowEmptyTrackInfoRunnable sets them.
		if ( trackInfo != null ) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio55564.prepareTrackInfoFields(activity);
		activity.showingTrackInfo = true;
		Audio55564.resetTrackInfoDialog(activity);
		activity.showDialog(2);
	}
}
