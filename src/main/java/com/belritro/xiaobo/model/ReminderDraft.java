/*
 * Holds an audio playback report: the command and ack, progress as a percentage, two time texts
 * and the play state. Every field has only a setter; text starts empty and numbers start at 0.
 */
package com.belritro.xiaobo.model;

/**
 * An "audio" reply.
 */
public class ReminderDraft {

    private String commandType = "";
    private String command = "";
    private int ack;
    private int playPercent;
    private String playTime = "";
    private String playAllTime = "";
    private String playState = "";

    public void setCommandType(String commandType) {
        this.commandType = commandType;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public void setAck(int ack) {
        this.ack = ack;
    }

    public void setPlayPercent(int playPercent) {
        this.playPercent = playPercent;
    }

    public void setPlayTime(String playTime) {
        this.playTime = playTime;
    }

    public void setPlayAllTime(String playAllTime) {
        this.playAllTime = playAllTime;
    }

    public void setPlayState(String playState) {
        this.playState = playState;
    }
}
