package com.calsatia.songs.lasthits;

/**
 * A live stream's listener statistics. empty() is the one instance that stands for "no
 * statistics"; the activity tells it apart by identity.
 */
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

    /**
     * Parses a statistics page, whose text without its tags is
     * current,status,peak,max,unique,bitrate,title. The title (the message) is all that follows
     * the sixth comma, commas included. Null when the text has not that form.
     */
    static ListenerStats parse(String html) {
        String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        try {
            ListenerStats stats = new ListenerStats();
            stats.currentListeners = Integer.parseInt(fields[0].trim());
            stats.status = Integer.parseInt(fields[1].trim());
            stats.peakListeners = Integer.parseInt(fields[2].trim());
            stats.maxListeners = Integer.parseInt(fields[3].trim());
            stats.uniqueListeners = Integer.parseInt(fields[4].trim());
            stats.bitrate = Integer.parseInt(fields[5].trim());
            stats.message = fields[6].trim();
            return stats;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public String getMessage() {
        return message;
    }
}
