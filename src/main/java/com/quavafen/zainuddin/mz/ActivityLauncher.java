package com.quavafen.zainuddin.mz;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts a screen when run: what is left to do after an interstitial (AdLoader.showInterstitial).
 */
public class ActivityLauncher implements Runnable {

    private final Activity activity;
    private final Intent intent;

    public ActivityLauncher(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void run() {
        activity.startActivity(intent);
    }
}
