/*
 * When run, removes the owner's dialog 3 and shows a long toast saying that track info could not
 * be fetched.
 */
package com.quavafen.zainuddin.mz;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable
{
    final Podcast36603 owner;

    TrackInfoFailedRunnable(final Podcast36603 owner)
    {
        super();

        this.owner = owner;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
