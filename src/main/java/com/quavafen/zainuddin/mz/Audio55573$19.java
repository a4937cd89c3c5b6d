/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.quavafen.zainuddin.mz;

import android.widget.Toast;

final class Audio55573$19 implements Runnable {

final Audio55573 this$0;

Audio55573$19(Audio55573 this$0) {
    this.this$0 = this$0;
}

@Override
public final void run()
{
    this$0.removeDialog(3);
    Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
}
}
