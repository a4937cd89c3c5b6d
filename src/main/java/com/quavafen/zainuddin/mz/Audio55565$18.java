/*
 * Closes dialog 3, sets the outer object's track-info fields to the item's title and description
 * with empty artist, album, year and shoutcast, then shows dialog 2.
 */
package com.quavafen.zainuddin.mz;

final class Audio55565$18 implements
        Runnable {
final Audio55565 outer;
    final AudioItem item;

    Audio55565$18(Audio55565 outer, AudioItem resource) {
        this.outer = outer;
        this.item = resource;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        // Strings for metadata fields
        outer.resetTrackInfo();
        
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        
        outer.trackInfoDescription = item.description;
        // Runs after every field is set, so the refreshed text uses the new values.
        outer.refreshTrackInfoText();
        outer.showingTrackInfo = true;
        outer.prepareTrackInfoDialog();
        outer.showDialog(2);
    }
}
