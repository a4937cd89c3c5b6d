/*
 * Shows the owning Audio75319's track-info dialog for the captured item using only its title and
 * description, with artist, album, year and shoutcast left empty, following the same steps as the
 * null-result path in Audio75319$17.
 */
package com.quavafen.zainuddin.mz;

final class Audio75319$18 implements Runnable {
	final Audio75319 owner;
	
	final AudioItem item;
	
	Audio75319$18(Audio75319 audio75319, AudioItem item) {
		owner = audio75319;
		this.item = item;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		
		// Clear previous track info for updating the dialog.
		owner.clearTrackInfo();
		
		// Filename/link is the AudioItem's title.
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();
		
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}
}
