/*
 * Describes one local audio file for DLNA publishing and for the play list. Title, artist and URL
 * are read back through getters, while album, duration and size are only set and appear only in
 * toString.
 */
package com.belritro.xiaobo.model;

/**
 * A local audio file published over DLNA: its title, artist, album, duration (ms), size (bytes)
 * and URL.
 */
public class TimedTask {

    private String title = "";
    private String artist = "";
    private String album = "";
    /**
     * Both read 0 until the file's details are set.
     */
    private long duration;
    private long size;
    private String url = "";
    /**
     * Starts false for every item.
     */
    private boolean finished;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public void setAlbum(String album) {
        this.album = album;
    }

    /** The duration in ms. */
    public void setDuration(long duration) {
        this.duration = duration;
    }

    /** The size in bytes. */
    public void setSize(long size) {
        this.size = size;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /** The mark the play list toggles on the playing item. */
    public boolean isFinished() {
        return finished;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    @Override
    public String toString() {
        // Labels the title as "name", and prints duration and size as raw numbers without units.
        return "TimedTask{name=" + title + ", artist=" + artist + ", album=" + album + ", duration="
                + duration + ", size=" + size + ", url=" + url + "}";
    }
}
