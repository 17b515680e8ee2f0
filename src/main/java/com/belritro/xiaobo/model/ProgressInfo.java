/*
 * Holds the device's other settings: how long playback continues, and whether the whole-hour and
 * half-hour chimes are on. The int fields read 0 until set, so an unfilled report shows both
 * chimes off.
 */
package com.belritro.xiaobo.model;

/**
 * Other settings from an "otherSetup" reply.
 */
public class ProgressInfo {

    private int ack;
    /**
     * Kept as text as it was received; it is not parsed into a number here.
     */
    private String durationPlayTime = "";
    private int wholeAction;
    private int halfAction;

    public void setAck(int ack) {
        this.ack = ack;
    }

    /** The reply's ack; 1 marks a settings report. */
    public int getAck() {
        return ack;
    }

    public void setDurationPlayTime(String durationPlayTime) {
        this.durationPlayTime = durationPlayTime;
    }

    /** How long to keep playing. */
    public String getDurationPlayTime() {
        return durationPlayTime;
    }

    public void setWholeAction(int wholeAction) {
        this.wholeAction = wholeAction;
    }

    /** 1 when the whole-hour chime is on. */
    public int getWholeAction() {
        return wholeAction;
    }

    public void setHalfAction(int halfAction) {
        this.halfAction = halfAction;
    }

    /** 1 when the half-hour chime is on. */
    public int getHalfAction() {
        return halfAction;
    }
}
