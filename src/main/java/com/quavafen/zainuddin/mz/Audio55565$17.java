/*
 * Handles a TrackInfo result for one item: it closes dialog 3, fills the outer object's track-info
 * fields from the item and the result, then shows dialog 2.
 */
package com.quavafen.zainuddin.mz;

final class Audio55565$17
implements ResultCallback {
    final Audio55565 outer;
	final AudioItem item;

	Audio55565$17(Audio55565 outer, AudioItem resource) {
        this.outer = outer;
		this.item = resource;
	}

	@Override
	public final void onResult(TrackInfo info) {
		outer.removeDialog(3);
		// Strings for metadata fields
		outer.resetTrackInfo();
		
		outer.trackInfoTitle = item.title;
		// A null result still shows the dialog, with empty artist, album and year.
		if (info != null) {
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoYear = info.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		
		outer.trackInfoDescription = item.description;
		outer.refreshTrackInfoText();
		outer.showingTrackInfo = true;
		outer.prepareTrackInfoDialog();
		outer.showDialog(2);
	}
}
