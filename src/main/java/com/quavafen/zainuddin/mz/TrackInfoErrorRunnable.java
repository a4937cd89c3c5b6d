package com.quavafen.zainuddin.mz;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user the track info could not be fetched.
 */
final class TrackInfoErrorRunnable implements Runnable {
	
	final Audio55564 activity;
	
	/**
	 * Creates a {@code TrackInfoErrorRunnable} object.
	 * 
	 * @param activity	the calling activity.
	 */
	TrackInfoErrorRunnable(final Audio55564 activity) {
		this.activity = activity;
	}
	
	@Override
	public final void run() {
		// removeDialog accepts an id that is not currently shown, so this is harmless if dialog 3
		// is already gone.
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
		.show();
	}
}
