/*
 * Fills the owner's track-info fields from the item alone, setting title and file and blanking
 * artist, album, year and comment, then removes dialog 3, shows the info and opens dialog 2.
 */
package com.quavafen.zainuddin.mz;

final class ShowTrackInfoRunnable implements Runnable {
    final AudioItem item;

    ShowTrackInfoRunnable( Audio55566 owner, AudioItem item ) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.updateControls();
        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoYear = "";
        owner.infoComment = "";
        owner.infoFile = item.file;
        owner.showTrackInfo();
        owner.trackInfoVisible = true;
        owner.showDialog( 2 );
    }

    final Audio55566 owner;
}
