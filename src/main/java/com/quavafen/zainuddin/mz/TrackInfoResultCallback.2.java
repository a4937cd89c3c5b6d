/*
 * Handles a track-info result for one item: removes dialog 3, copies title and file from the item
 * and artist, album and year from the result onto the owner, then shows the info and opens dialog
 * 2.
 */
package com.quavafen.zainuddin.mz;

final class TrackInfoResultCallback implements TrackInfoCallback {
    final AudioItem item;

    TrackInfoResultCallback(Audio55566 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.infoTitle = item.title;
        if (trackInfo != null) {
            owner.infoArtist = trackInfo.artist;
            owner.infoAlbum = trackInfo.album;
            owner.infoYear = trackInfo.year;
        } else {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoYear = "";
        }
        owner.infoComment = "";
        owner.infoFile = item.file;
        owner.showTrackInfo();
        owner.trackInfoVisible = true;
        owner.updateControls();
        owner.showDialog(2);
    }

    final Audio55566 owner;
}
