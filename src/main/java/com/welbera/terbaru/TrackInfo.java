/*
 * A plain holder of four tag strings, each set to "" rather than null.
 */
package com.welbera.terbaru;

/**
 * The tags of an audio file; "" where a tag is absent.
 */
public class TrackInfo {
    public String title = "";
    public String artist = "";
    public String album = "";
    public String year = "";
}
