/*
 * Hands out increasing ints starting at 1, unique within the process even when called from several
 * threads.
 */
package com.welbera.terbaru;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Process-wide request codes for PendingIntents.
 */
public class IdGenerator {
    private static final AtomicInteger next = new AtomicInteger(1);

    public static int nextId() {
        return next.getAndIncrement();
    }
}
