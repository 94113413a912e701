package com.calsatia.songs.lasthits;

/**
 * A Cancellable that only records the cancel; the work checks it.
 */
public class CancelFlag implements Cancellable {
    private volatile boolean cancelled;

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}
