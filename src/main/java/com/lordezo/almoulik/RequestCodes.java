/*
 * The first call returns 101, then 102 and so on; the atomic counter keeps concurrent callers from
 * getting the same code.
 */
package com.lordezo.almoulik;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out increasing request codes for PendingIntents, above the screen's fixed codes. */
final class RequestCodes {
    private static final AtomicInteger last = new AtomicInteger(100);

    private RequestCodes() {
    }

    static int next() {
        return last.incrementAndGet();
    }
}
