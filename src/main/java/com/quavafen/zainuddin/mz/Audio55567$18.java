/*
 * Runnable that does the same field setup as the track-info callback for one item, but with no
 * track info at all. The title and URL come from the item, and artist, album, genre and comment
 * are set empty. It then sets trackInfoReady and shows dialog 2.
 */
package com.quavafen.zainuddin.mz;

final class Audio55567$18 implements Runnable {
    final Audio55567 outer;
    final AudioItem item;

    Audio55567$18(final Audio55567 audio55567, final AudioItem item) {
        this.outer = audio55567;
        this.item = item;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Audio55567.access$5300(this.outer);
        this.outer.trackTitle = this.item.title;
        this.outer.trackArtist = "";
        this.outer.trackAlbum = "";
        this.outer.trackGenre = "";
        this.outer.trackComment = "";
        this.outer.trackUrl = this.item.url;
        Audio55567.access$5100(this.outer);
        this.outer.trackInfoReady = true;
        Audio55567.access$5500(this.outer);
        this.outer.showDialog(2);
    }
}
