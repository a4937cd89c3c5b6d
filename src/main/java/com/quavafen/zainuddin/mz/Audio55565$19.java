/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.quavafen.zainuddin.mz;

import android.widget.Toast;

final class Audio55565$19
implements Runnable {
    final Audio55565 outer;

    Audio55565$19(Audio55565 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        // Give up
        
        outer.removeDialog(3);
        // The outer object serves as the toast's Context.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        
    }
}
