/*
 * Carries the device's playback status for both on-demand tracks and radio. It covers what is
 * playing (title, cover, announcer, album), how far along it is (percent, elapsed and end time,
 * position and list size) and the device state (play state, Wi-Fi signal). Text fields start empty
 * and numbers at 0, so a key the reply lacks reads as "" or 0 rather than null.
 */
package com.belritro.xiaobo.model;

/**
 * Playback status from a "ximalaya" reply. CommandParser writes it through setters named after
 * the reply's keys; the screens read it through the getters noted on each one.
 */
public class TrackDetail {

    private String commandType = "";
    private String command = "";
    private String playTrackCover = "";
    private String playTrackTitle = "";
    private String playNick = "";
    private String playUrl = "";
    /**
     * Stored as given; nothing here clamps it to 0..100.
     */
    private int playPercent;
    private String source = "";
    private String playAlbumId = "";
    private String playAllTime = "";
    private String playTime = "";
    /**
     * The default is 0, so an object that no reply has filled reads as device offline rather than
     * as ok.
     */
    private int ack;
    /**
     * Reads 0 until set, and it has no getter.
     */
    private int playPage;
    private String sourceType = "";
    private String radioType = "";
    private String provinceCode = "";
    /**
     * Kept as text, so a caller that needs the number must parse it and handle the empty default
     * first. For "-60" the value is -60 dBm.
     */
    private String signalStrength = "";
    private int playListSize;
    /**
     * The position and the list size are stored as given; nothing here checks that the position
     * lies within the list.
     */
    private int playPosition;
    private String playState = "";

    public void setCommandType(String commandType) {
        this.commandType = commandType;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    /** The command echoed by the device (pause, resume, next, previous, get, ...). */
    public String getCommand() {
        return command;
    }

    public void setPlayTrackCover(String playTrackCover) {
        this.playTrackCover = playTrackCover;
    }

    /** The cover URL. */
    public String getPlayTrackCover() {
        return playTrackCover;
    }

    public void setPlayTrackTitle(String playTrackTitle) {
        this.playTrackTitle = playTrackTitle;
    }

    /** The track title. */
    public String getPlayTrackTitle() {
        return playTrackTitle;
    }

    public void setPlayNick(String playNick) {
        this.playNick = playNick;
    }

    /** The announcer's nickname; the player bar shows only while it is non-empty. */
    public String getPlayNick() {
        return playNick;
    }

    public void setPlayUrl(String playUrl) {
        this.playUrl = playUrl;
    }

    public void setPlayPercent(int playPercent) {
        this.playPercent = playPercent;
    }

    /** The progress in percent; 100 means the track has finished. */
    public int getPlayPercent() {
        return playPercent;
    }

    public void setSource(String source) {
        this.source = source;
    }

    /** The source: "ximalaya" or "dlna". */
    public String getSource() {
        return source;
    }

    public void setPlayAlbumId(String playAlbumId) {
        this.playAlbumId = playAlbumId;
    }

    /** The album id. */
    public String getPlayAlbumId() {
        return playAlbumId;
    }

    public void setPlayAllTime(String playAllTime) {
        this.playAllTime = playAllTime;
    }

    /** The end time, "mm:ss". */
    public String getPlayAllTime() {
        return playAllTime;
    }

    public void setPlayTime(String playTime) {
        this.playTime = playTime;
    }

    /** The elapsed time, "mm:ss". */
    public String getPlayTime() {
        return playTime;
    }

    public void setAck(int ack) {
        this.ack = ack;
    }

    /** The reply's ack: 1 ok, 0 device offline, other values a failure. */
    public int getAck() {
        return ack;
    }

    public void setPlayPage(int playPage) {
        this.playPage = playPage;
    }

    public void setSourceType(String sourceType) {
        this.sourceType = sourceType;
    }

    /** The kind of content: "track" or "radio". */
    public String getSourceType() {
        return sourceType;
    }

    public void setRadioType(String radioType) {
        this.radioType = radioType;
    }

    public String getRadioType() {
        return radioType;
    }

    public void setProvinceCode(String provinceCode) {
        this.provinceCode = provinceCode;
    }

    public String getProvinceCode() {
        return provinceCode;
    }

    public void setSignalStrength(String signalStrength) {
        this.signalStrength = signalStrength;
    }

    /** The Wi-Fi signal strength in dBm as decimal text; empty when unknown. */
    public String getSignalStrength() {
        return signalStrength;
    }

    public void setPlayListSize(int playListSize) {
        this.playListSize = playListSize;
    }

    /** The size of the play list. */
    public int getPlayListSize() {
        return playListSize;
    }

    public void setPlayPosition(int playPosition) {
        this.playPosition = playPosition;
    }

    /** The index of the current item in the play list. */
    public int getPlayPosition() {
        return playPosition;
    }

    public void setPlayState(String playState) {
        this.playState = playState;
    }

    /** The play state: "play", "pause" or "stop". */
    public String getPlayState() {
        return playState;
    }
}
