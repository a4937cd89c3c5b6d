/*
 * Fills the Audio55573 track-info fields for one item from a TrackInfo lookup. It removes dialog
 * 3, marks the info as loaded and then shows dialog 2.
 */
package com.quavafen.zainuddin.mz;

final class Audio55573$17 implements TrackInfoCallback {

final Audio55573 this$0;
final AudioItem val$item2;

Audio55573$17(Audio55573 this$0, AudioItem item) {
    this.this$0 = this$0;
    this.val$item2 = item;
}

@Override
public final void onTrackInfo(TrackInfo trackInfo)
  {
    this$0.removeDialog(3);
    Audio55573.access$5300(this$0);
    AudioItem audioItem = this.val$item2;
    this$0.infoTitle = audioItem.title;
    // A null TrackInfo still completes the flow, with artist, album and genre set to empty
    // strings; title and URL always come from the item.
    if (trackInfo != null)
    {
      this$0.infoArtist = trackInfo.artist;
      this$0.infoAlbum = trackInfo.album;
      this$0.infoGenre = trackInfo.genre;
    }
    else
    {
      this$0.infoArtist = "";
      this$0.infoAlbum = "";
      this$0.infoGenre = "";
    }
    this$0.infoComment = "";
    this$0.infoUrl = audioItem.url;
    Audio55573.access$5100(this$0);
    this$0.trackInfoLoaded = true;
    Audio55573.access$5500(this$0);
    this$0.showDialog(2);
  }
}
