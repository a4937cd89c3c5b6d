package com.quavafen.zainuddin.mz;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents: each is new, so a PendingIntent never takes the extras of an
 * earlier one with the same intent.
 */
public final class RequestCodes {

    private static final AtomicInteger last = new AtomicInteger(1000);

    private RequestCodes() {
    }

    public static int next() {
        return last.incrementAndGet();
    }
}
