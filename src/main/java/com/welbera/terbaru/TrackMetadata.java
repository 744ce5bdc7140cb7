/*
 * Holds one parsed statistics line from a stream server. parse splits the line into six integer
 * fields and a free-text song title, and returns null for any line that does not fit. empty()
 * stands in when no statistics are available.
 */
package com.welbera.terbaru;

/**
 * Statistics of a SHOUTcast v1 stream server (its /7.html page).
 */
public class TrackMetadata {
    /**
     * The fields are public and mutable, so any change to this shared instance is seen by every
     * holder of empty().
     */
    private static final TrackMetadata EMPTY = new TrackMetadata();

    /** Not 0 when the stream is online. */
    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    private String songTitle = "";

    /** The one shared "no metadata" instance. */
    public static TrackMetadata empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }

    /**
     * Parses CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,
     * SONGTITLE; the title is everything after the sixth comma. Null when the line is not that.
     */
    static TrackMetadata parse(String line) {
        // The whole line is trimmed, but the limit of 7 keeps every comma after the sixth inside
        // the title. "7,1,20,500,6,128,Band - Song" gives current 7, status 1, peak 20, max 500,
        // unique 6, bitrate 128 and the title "Band - Song".
        String[] fields = line.trim().split(",", 7);
        // Fewer than seven fields means this is not a statistics line.
        if (fields.length != 7) {
            return null;
        }
        TrackMetadata metadata = new TrackMetadata();
        try {
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.status = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        // The title is kept as split: a space left after the sixth comma stays in it.
        metadata.songTitle = fields[6];
        return metadata;
    }
}
