/*
 * Forwards the result of one AudioItem's download to its owner, and stores in owner.lastBadHtml
 * the URL of any download reporting status -3 or -1.
 */
package com.quavafen.zainuddin.mz;

final class TrackDownloadCallback implements TrackDownloader.DownloadCallback
{
    final Podcast36603 owner;

    final AudioItem item;

    TrackDownloadCallback(final Podcast36603 owner, final AudioItem item)
    {
        super();

        this.owner = owner;
        this.item  = item;
    }

    @Override
    public final void onDownloadFinished(final DownloadResult result)
    {
        owner.onTrackDownloaded(item, result);
    }

    @Override
    public final void onDownloadStatus(final String url, final int response_code)
    {
        // Other codes are ignored; each match overwrites the field, so only the latest such URL is
        // kept.
        if (response_code == -3  ||
            response_code == -1
           )
        {
            owner.lastBadHtml = url;
        }
    }
}
