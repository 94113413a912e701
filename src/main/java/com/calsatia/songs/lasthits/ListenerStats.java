package com.calsatia.songs.lasthits;

// TODO(issue 5)
public class ListenerStats {
    private static final ListenerStats EMPTY = new ListenerStats();
    public int currentListeners;
    public int status;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    private String message = "";

    public static ListenerStats empty() {
        return EMPTY;
    }

    public String getMessage() {
        return message;
    }
}
