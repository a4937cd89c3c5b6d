/*
 * Removes dialog 3 from the owning Audio75319 and shows the unable_to_get_track_info string as a
 * long toast.
 */
package com.quavafen.zainuddin.mz;

import android.widget.Toast;

final class Audio75319$19 implements Runnable {
	final Audio75319 owner;

	Audio75319$19(Audio75319 audio75319) {
		owner = audio75319;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
												Toast.LENGTH_LONG).show();
	}
}
