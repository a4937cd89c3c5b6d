package com.quavafen.zainuddin.mz;

import android.app.Activity;
import android.content.Context;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt here: it shows no ad.
 */
public final class AdLoader {

    private AdLoader() {
    }

    public static void loadContentAd(Context context, LinearLayout adLayout) {
    }

    public static void loadContentAd(Context context, LinearLayout adLayout, AdConfig.Placement placement) {
    }

    public static void onActivityStop(Activity activity) {
    }

    /** No interstitial is shown: the launch runs at once. */
    public static void showInterstitial(Activity activity, ActivityLauncher launcher) {
        launcher.run();
    }

    /** The screens call it when they come back; with no ads there is nothing to renew. */
    public static void refresh() {
    }
}
