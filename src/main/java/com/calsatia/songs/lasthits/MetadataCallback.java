/*
 * Receives a track's fetched metadata, which may be null when none was found.
 */
package com.calsatia.songs.lasthits;

public interface MetadataCallback {
    void onMetadata(TrackMetadata trackMetadata);
}
