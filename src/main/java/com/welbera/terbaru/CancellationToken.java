/*
 * A one-way cancel flag: once set it stays set, and a token cannot be reset.
 */
package com.welbera.terbaru;

/**
 * A cancel flag shared between the thread that asks for the cancel and the one doing the work.
 */
public class CancellationToken implements Cancellable {
    /**
     * Volatile, so a cancel set on one thread is seen by the thread polling it.
     */
    private volatile boolean cancelled;

    public CancellationToken() {
    }

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}
