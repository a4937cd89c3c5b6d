/*
 * Shows the owner's track-info dialog for one AudioItem using only the item's title and
 * description, with artist, album, year and shoutcast blanked. The steps are the same as
 * TrackInfoLoadCallback receiving null info.
 */
package com.quavafen.zainuddin.mz;

final class TrackInfoRunnable implements Runnable
{
    final Podcast36603 owner;

    final AudioItem     item;

    TrackInfoRunnable(final Podcast36603 owner, final AudioItem item)
    {
        super();

        this.owner = owner;
        this.item  = item;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.restoreTitle();

        owner.trackInfoTitle  = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum  = "";
        owner.trackInfoYear   = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.setupTrackInfoDialog();
        owner.showingTrackInfo = true;
        owner.enableDialogHeader();
        owner.showDialog(2);
    }
}
