/*
 * Relays a track-info download's outcome to the owning Audio75319: success shows the dialog for
 * the captured item, while errors with code -3 or -1 keep their HTML in lastBadHtml.
 */
package com.quavafen.zainuddin.mz;

final class Audio75319$16 implements HtmlFetchTask.DownloadCallback {
	final Audio75319 owner;
	
	final AudioItem item;
	
	Audio75319$16(Audio75319 audio75319,
							  AudioItem item) {
		owner = audio75319;
		this.item = item; 
	}

	/**
	 * Callback method of track info task.
	 */
	@Override
	public final void onDownloadComplete(DownloadResult result) {
		owner.showTrackInfoDialog(item, result); 
	}

	@Override
	public final void onDownloadError(String errHtml, int errorCode) {
		if (errorCode == -3
				|| errorCode == -1) {
			owner.lastBadHtml = errHtml;
		}
	}
}
