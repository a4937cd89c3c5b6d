package com.quavafen.zainuddin.mz;

import android.net.Uri;

/**
 * Tells links apart and formats them for messages.
 */
public final class UriHelper {

    private static final int MAX_DISPLAY_LENGTH = 64;

    private UriHelper() {
    }

    /**
     * Links of the andromo scheme open a screen of this app.
     */
    public static boolean isInternalLink(Uri uri) {
        return "andromo".equals(uri.getScheme());
    }

    /**
     * http and https links, which the web view loads itself.
     */
    public static boolean isWebUri(Uri uri) {
        String scheme = uri.getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    public static String toDisplayString(Uri uri) {
        return Uri.decode(uri.toString());
    }

    /**
     * Shortens long text, ending it with an ellipsis.
     */
    public static String formatForDisplay(String text) {
        if (text.length() <= MAX_DISPLAY_LENGTH) {
            return text;
        }
        return text.substring(0, MAX_DISPLAY_LENGTH - 1) + "\u2026";
    }

    /**
     * A tel link whose number keeps only what can be dialled: digits, +, *, #, and the pause and
     * wait characters.
     */
    public static Uri cleanPhoneUri(Uri uri) {
        String number = uri.getSchemeSpecificPart();
        StringBuilder cleaned = new StringBuilder();
        for (char c : number.toCharArray()) {
            if (Character.isDigit(c) || "+*#,;".indexOf(c) >= 0) {
                cleaned.append(c);
            }
        }
        return Uri.fromParts("tel", cleaned.toString(), null);
    }
}
