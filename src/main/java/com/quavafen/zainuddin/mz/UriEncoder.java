package com.quavafen.zainuddin.mz;

import android.net.Uri;

/**
 * Re-encodes links before they are handed to other apps.
 */
public final class UriEncoder {

    private UriEncoder() {
    }

    /**
     * The link with a lower-case scheme and its scheme-specific part encoded again. The group
     * (tel/sms/market, mailto/geo, youtube) that the caller passes is encoded the same way here.
     */
    public static Uri encode(Uri uri, int group) {
        Uri normalized = normalize(uri);
        return Uri.fromParts(normalized.getScheme(), normalized.getSchemeSpecificPart(), normalized.getFragment());
    }

    public static Uri normalize(Uri uri) {
        return uri.normalizeScheme();
    }
}
