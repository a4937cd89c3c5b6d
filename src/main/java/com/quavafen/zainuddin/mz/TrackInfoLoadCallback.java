/*
 * Receives track info for one AudioItem and fills the owner's track-info fields from it before
 * showing dialog 2. A null result leaves artist, album and year empty, while the title and
 * description always come from the item itself.
 */
package com.quavafen.zainuddin.mz;

final class TrackInfoLoadCallback implements TrackInfoCallback
{
    final Podcast36603 owner;

    final AudioItem     item;

    TrackInfoLoadCallback(final Podcast36603 owner, final AudioItem item)
    {
        super();

        this.owner = owner;
        this.item  = item;
    }

    @Override
    public final void onTrackInfoLoaded(final TrackInfo track_info)
    {
        owner.removeDialog(3);
        owner.restoreTitle();

        owner.trackInfoTitle  = item.title;
        if (track_info != null)
        {
            owner.trackInfoArtist = track_info.artist;
            owner.trackInfoAlbum  = track_info.album;
            owner.trackInfoYear   = track_info.year;
        }
        else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum  = "";
            owner.trackInfoYear   = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // Every field is set before this call, so the dialog is built from the new values and not
        // from those of a previous track.
        owner.setupTrackInfoDialog();
        owner.showingTrackInfo = true;
        owner.enableDialogHeader();
        owner.showDialog(2);
    }
}
