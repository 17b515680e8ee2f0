/*
 * Holds the volume the device reports. The ack tells a volume report apart from other replies.
 */
package com.belritro.xiaobo.model;

/**
 * The volume from a "volume" reply.
 */
public class GroupInfo {

    private String commandType = "";
    private String command = "";
    private int ack;
    /**
     * Reads 0 until set, and the value is stored as given, with nothing here keeping it within
     * 0..100.
     */
    private int volume;

    public void setCommandType(String commandType) {
        this.commandType = commandType;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public void setAck(int ack) {
        this.ack = ack;
    }

    /** The reply's ack; 1 marks a volume report. */
    public int getAck() {
        return ack;
    }

    public void setVolume(int volume) {
        this.volume = volume;
    }

    /** The volume in percent. */
    public int getVolume() {
        return volume;
    }
}
