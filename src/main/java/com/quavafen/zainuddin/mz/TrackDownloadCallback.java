/*
 * Passes a finished download for one item to the owner's downloadMp3AsFile, and stores message
 * text on the owner only for codes -3 and -1; other codes are ignored.
 */
package com.quavafen.zainuddin.mz;

final class TrackDownloadCallback implements DownloadCallback {
    final AudioItem item;

    TrackDownloadCallback( Audio55566 owner, AudioItem item ) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onDownloaded( DownloadResult downloadResult ) {
        owner.downloadMp3AsFile(item, downloadResult);
    }

    final Audio55566 owner;

    @Override
    public final void onMessage(String s, int i) {
        if (i == -3 || i == -1) {
            owner.downloadMessage = s;
        }
    }
}
