/*
 * Copies a TrackInfo result and the captured item's title and description into the owning
 * Audio75319's fields, then refreshes the views and swaps dialog 3 for dialog 2, setting every
 * field before the views update.
 */
package com.quavafen.zainuddin.mz;

final class Audio75319$17 implements TrackInfoCallback {
	final Audio75319 owner;
	
	final AudioItem item;
	
	Audio75319$17(Audio75319 audio75319,
							   AudioItem item) {
		owner = audio75319;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		
		// Clear previous track info for updating the dialog.
		owner.clearTrackInfo();
		
		// Filename/link is the AudioItem's title.
		owner.trackInfoTitle = item.title;
		
		// A null result still opens the dialog, with empty artist, album and year.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		
		owner.updateTrackInfoViews();
		
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		
		owner.showDialog(2);
	}
}
