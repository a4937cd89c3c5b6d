/*
 * Runnable that removes dialog 3 on the outer object and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.quavafen.zainuddin.mz;

import android.widget.Toast;

final class Audio55567$19 implements java.lang.Runnable {
    final Audio55567 outer;

    Audio55567$19(final Audio55567 audio55567) {
        this.outer = audio55567;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
