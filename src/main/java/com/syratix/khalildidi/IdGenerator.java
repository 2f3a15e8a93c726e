/*
 * Keeps one shared atomic counter, so concurrent callers never get the same code; next() returns
 * the incremented value.
 */
package com.syratix.khalildidi;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for PendingIntents, a new one on each call.
 */
public final class IdGenerator {

    // Seeded from the clock, so a restarted process does not reuse the codes of pending intents
    // it left behind.
    private static final AtomicInteger lastId =
            new AtomicInteger((int) (System.currentTimeMillis() / 1000));

    private IdGenerator() {
    }

    public static int next() {
        // Past Integer.MAX_VALUE the counter wraps to negative values.
        return lastId.incrementAndGet();
    }
}
