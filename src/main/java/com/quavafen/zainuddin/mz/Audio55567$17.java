/*
 * Fills the outer object's track fields when track info for the bound item arrives, after removing
 * dialog 3, and then shows dialog 2. The title and URL always come from the item. Artist, album
 * and genre come from trackInfo, or become empty strings when it is null, and the comment is
 * always cleared.
 */
package com.quavafen.zainuddin.mz;

final class Audio55567$17 implements TrackInfoCallback {
    final Audio55567 outer;
    final AudioItem item;

    Audio55567$17(final Audio55567 audio55567, final AudioItem item) {
        this.outer = audio55567;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.outer.removeDialog(3);
        Audio55567.access$5300(this.outer);
        this.outer.trackTitle = this.item.title;
        if (trackInfo != null) {
            this.outer.trackArtist = trackInfo.artist;
            this.outer.trackAlbum = trackInfo.album;
            this.outer.trackGenre = trackInfo.genre;
        }
        else {
            this.outer.trackArtist = "";
            this.outer.trackAlbum = "";
            this.outer.trackGenre = "";
        }
        this.outer.trackComment = "";
        this.outer.trackUrl = this.item.url;
        Audio55567.access$5100(this.outer);
        // Set only after every track field has been filled, and before access$5500 and showDialog
        // run.
        this.outer.trackInfoReady = true;
        Audio55567.access$5500(this.outer);
        this.outer.showDialog(2);
    }
}
