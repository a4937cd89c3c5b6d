/*
 * Removes dialog 3 from the owner, which also serves as the Toast context, and shows the
 * unable_to_get_track_info string as a long toast.
 */
package com.quavafen.zainuddin.mz;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

    TrackInfoErrorRunnable( Audio55566 owner ) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio55566 owner;
}
