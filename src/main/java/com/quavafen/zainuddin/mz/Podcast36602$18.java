/*
 * Runnable that closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.quavafen.zainuddin.mz;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Podcast36602 podcast;

	TrackInfoErrorRunnable(Podcast36602 podcast) {
		this.podcast = podcast;
	}

	@Override
	public final void run() {
		podcast.removeDialog(3);
		Toast.makeText(podcast, R.string.unable_to_get_track_info,
		    Toast.LENGTH_LONG).show();
	}
}
