/*
 * Mutable holder for a track's artist, album and year text.
 */
package com.calsatia.songs.lasthits;

public class TrackMetadata {
    public String artist;
    public String album;
    public String year;
}
