/*
 * Fills the activity's track-info fields from the audio item alone, leaving artist, album, year
 * and shoutcast empty, then removes dialog 3 and shows dialog 2. Because it is a Runnable, it can
 * be posted to run later, for example on the UI thread.
 */
package com.quavafen.zainuddin.mz;

final class ShowEmptyTrackInfoRunnable implements Runnable {
	
	/**
	 * Only the item's title and description are used.
	 */
	final Audio55564 activity;
	final AudioItem  item;
	
	/**
	 * Creates a {@code ShowEmptyTrackInfoRunnable} object.
	 * 
	 * @param activity	the calling activity.
	 * @param item		the current audio item.
	 */
	ShowEmptyTrackInfoRunnable(
			final Audio55564 activity,
			final AudioItem  item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		Audio55564.clearTrackInfo(activity);
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio55564.prepareTrackInfoFields(activity);
		activity.showingTrackInfo = true;
		Audio55564.resetTrackInfoDialog(activity);
		activity.showDialog(2);
	}
}
