/*
 * Holds the sleep-music settings the device reports: which album and track play at bedtime, the
 * track's URL and how long it plays. Each field is filled from the reply key of the same name.
 * Text fields start empty and numbers start at 0, so a key the reply lacks reads as "" or 0 rather
 * than null.
 */
package com.belritro.xiaobo.model;

/**
 * The sleep music from a "sleepMusic" reply.
 */
public class AlbumInfo {

    private String commandType = "";
    private String command = "";
    private int ack;
    /**
     * Kept as text, not a number, so the album id is passed on exactly as it was received.
     */
    private String sleepAlbumId = "";
    private String sleepAlbum = "";
    private String sleepMusicName = "";
    private String sleepMusicUrl = "";
    private String sleepMusicPlayTime = "";
    /**
     * Reads 0 when the reply carries no page id.
     */
    private int sleepMusicPageId;

    public void setCommandType(String commandType) {
        this.commandType = commandType;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    /** The command: "get" or "change". */
    public String getCommand() {
        return command;
    }

    public void setAck(int ack) {
        this.ack = ack;
    }

    /** The reply's ack; 1 marks a sleep-music report. */
    public int getAck() {
        return ack;
    }

    public void setSleepAlbumId(String sleepAlbumId) {
        this.sleepAlbumId = sleepAlbumId;
    }

    public String getSleepAlbumId() {
        return sleepAlbumId;
    }

    public void setSleepAlbum(String sleepAlbum) {
        this.sleepAlbum = sleepAlbum;
    }

    /** The album name. */
    public String getSleepAlbum() {
        return sleepAlbum;
    }

    public void setSleepMusicName(String sleepMusicName) {
        this.sleepMusicName = sleepMusicName;
    }

    public String getSleepMusicName() {
        return sleepMusicName;
    }

    public void setSleepMusicUrl(String sleepMusicUrl) {
        this.sleepMusicUrl = sleepMusicUrl;
    }

    public String getSleepMusicUrl() {
        return sleepMusicUrl;
    }

    public void setSleepMusicPlayTime(String sleepMusicPlayTime) {
        this.sleepMusicPlayTime = sleepMusicPlayTime;
    }

    /** How long the sleep music plays. */
    public String getSleepMusicPlayTime() {
        return sleepMusicPlayTime;
    }

    public void setSleepMusicPageId(int sleepMusicPageId) {
        this.sleepMusicPageId = sleepMusicPageId;
    }

    public int getSleepMusicPageId() {
        return sleepMusicPageId;
    }
}
