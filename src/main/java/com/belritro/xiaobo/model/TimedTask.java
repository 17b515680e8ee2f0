package com.belritro.xiaobo.model;

/**
 * A local audio file published over DLNA: its title, artist, album, duration (ms), size (bytes)
 * and URL.
 */
public class TimedTask {

    private String name = "";
    private String path = "";
    private String note = "";
    private long endTime;
    private long startTime;
    private String cover = "";
    private boolean finished;

    /** The title. */
    public String getName() {
        return name;
    }

    public String getTitle() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** The artist. */
    public String getPath() {
        return path;
    }

    public String getArtist() {
        return path;
    }

    public String getNickname() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    /** The album. */
    public void setNote(String note) {
        this.note = note;
    }

    /** The duration in ms. */
    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    /** The size in bytes. */
    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    /** The URL. */
    public String getCover() {
        return cover;
    }

    public String getUrl() {
        return cover;
    }

    public void setCover(String cover) {
        this.cover = cover;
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
        return "TimedTask{name=" + name + ", artist=" + path + ", album=" + note + ", duration="
                + endTime + ", size=" + startTime + ", url=" + cover + "}";
    }
}
