/*
 * Holds the device's do-not-disturb state: whether it is on, and the window it covers as start and
 * end time text.
 */
package com.belritro.xiaobo.model;

/**
 * Do-not-disturb settings from a "dnd" reply.
 */
public class IndexedItem {

    private int ack;
    /**
     * Reads 0 until set, so an item never filled reads as do-not-disturb off.
     */
    private int dndModeAction;
    /**
     * Both times are kept as text exactly as the reply sent them; nothing here parses them or
     * checks their order.
     */
    private String dndStartTime = "";
    private String dndEndTime = "";

    public void setAck(int ack) {
        this.ack = ack;
    }

    /** The reply's ack; 1 marks a do-not-disturb report. */
    public int getAck() {
        return ack;
    }

    public void setDndModeAction(int dndModeAction) {
        this.dndModeAction = dndModeAction;
    }

    /** 1 when do-not-disturb is on. */
    public int getDndModeAction() {
        return dndModeAction;
    }

    public void setDndStartTime(String dndStartTime) {
        this.dndStartTime = dndStartTime;
    }

    /** The start time. */
    public String getDndStartTime() {
        return dndStartTime;
    }

    public void setDndEndTime(String dndEndTime) {
        this.dndEndTime = dndEndTime;
    }

    /** The end time. */
    public String getDndEndTime() {
        return dndEndTime;
    }
}
