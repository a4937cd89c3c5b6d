package com.quavafen.zainuddin.mz;

/**
 * Receives a track-info download result and forwards it to the activity's track-info dialog.
 */
final class TrackInfoDownloadCallback implements Downloader.DownloadCallback {
	
	final Audio55564 activity;
	final AudioItem  item;
	
	/**
	 * Creates a {@code TrackInfoDownloadCallback} object.
	 * 
	 * @param activity	the calling activity.
	 * @param item		the current audio item.
	 */
	TrackInfoDownloadCallback(
			final Audio55564 activity,
			final AudioItem  item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onDownloadResult(DownloadResult result) {			
		Audio55564.showTrackInfoDialog(activity, item, result);
	}
	
	@Override
	public final void onDownloadError(final String html, final int httpCode) {
		// Only the codes -3 and -1 keep the returned HTML in lastBadHtml; any other error is
		// ignored here.
		if ( httpCode == -3 ||
			 httpCode == -1 ) {
			activity.lastBadHtml = html;
		}
	}
}
