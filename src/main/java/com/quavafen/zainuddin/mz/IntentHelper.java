package com.quavafen.zainuddin.mz;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Builds and starts the intents that links in the web screens lead to.
 */
public final class IntentHelper {

    private IntentHelper() {
    }

    /**
     * The intent for an sms or smsto link: a message to the number in the link.
     */
    public static Intent createIntent(Uri uri, String scheme) {
        String action = "sms".equals(scheme) || "smsto".equals(scheme) ? Intent.ACTION_SENDTO : Intent.ACTION_VIEW;
        return new Intent(action, uri);
    }

    /**
     * Opens an in-app link, andromo://Screen/page.html: the screen Screen of this app showing its
     * page /page.html. Returns false when the app has no such screen.
     */
    public static boolean openInternalLink(Activity activity, Uri uri) {
        String screen = uri.getHost();
        if (screen == null || screen.length() == 0) {
            return false;
        }
        Intent intent = new Intent().setClassName(activity, activity.getPackageName() + "." + screen);
        String page = uri.getPath();
        if (page != null && page.length() > 1) {
            intent.putExtra("com.quavafen.zainuddin.mz.NAVIGATION_PAGE", page);
        }
        if (intent.resolveActivity(activity.getPackageManager()) == null) {
            return false;
        }
        activity.startActivity(intent);
        return true;
    }

    /**
     * Opens the URL in another app; throws ActivityNotFoundException when none takes it.
     */
    public static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
