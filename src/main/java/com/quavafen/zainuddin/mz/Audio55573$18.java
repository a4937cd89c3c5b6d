/*
 * Runnable that fills the Audio55573 track-info fields for one item using only its title and URL;
 * artist, album, genre and comment stay empty.
 */
package com.quavafen.zainuddin.mz;

final class Audio55573$18 implements Runnable {

final Audio55573 this$0;
final AudioItem val$item2;

Audio55573$18(Audio55573 this$0, AudioItem item) {
    this.this$0 = this$0;
    this.val$item2 = item;
}

@Override
public final void run()
  {
    this$0.removeDialog(3);
    Audio55573.access$5300(this$0);
    AudioItem audioItem = this.val$item2;
    this$0.infoTitle = audioItem.title;
    this$0.infoArtist = "";
    this$0.infoAlbum = "";
    this$0.infoGenre = "";
    this$0.infoComment = "";
    this$0.infoUrl = audioItem.url;
    Audio55573.access$5100(this$0);
    // The flag is set before access$5500 and showDialog(2) run, in the same order as the TrackInfo
    // callback.
    this$0.trackInfoLoaded = true;
    Audio55573.access$5500(this$0);
    this$0.showDialog(2);
  }
}
