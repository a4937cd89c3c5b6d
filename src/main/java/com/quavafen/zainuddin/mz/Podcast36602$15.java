package com.quavafen.zainuddin.mz;

/**
 * Download callback that hands the download result for a track to the podcast screen.
 */
final class TrackInfoDownloadCallback implements DownloadSource.DownloadCallback {
	final AudioItem item;
	final Podcast36602 podcast;

	TrackInfoDownloadCallback(Podcast36602 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	/**
	 * Keeps the text that came with the status codes -3 and -1.
	 */
	@Override
	public final void onStatus(String src, int size) {
		// Only status codes -3 and -1 keep src in lastBadHtml. Other values are ignored.
		switch(size) {
			case -3:
			case -1:
				podcast.lastBadHtml = src;
				break;
		}
	}

	/**
	 * @param result the download result.
	 */
	@Override
	public final void onDownloaded(DownloadResult result) {
		// The result is shown for the item captured when this callback was created.
		podcast.showTrackInfo(item, result);
	}
}
