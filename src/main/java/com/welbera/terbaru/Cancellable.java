/*
 * A cancel request that running work can poll to stop early.
 */
package com.welbera.terbaru;

public interface Cancellable {
    void cancel();

    boolean isCancelled();
}
