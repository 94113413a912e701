package com.calsatia.songs.lasthits;

/**
 * How the player gets a track; the app streams.
 */
public enum PlayerType {
    STREAM
}
