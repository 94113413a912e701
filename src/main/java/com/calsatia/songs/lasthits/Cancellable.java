/*
 * A stop request that running work checks through isCancelled as it goes.
 */
package com.calsatia.songs.lasthits;

public interface Cancellable {
    void cancel();

    boolean isCancelled();
}
