/*
 * Holds what the device reports about itself when checked: its IMEI, MAC address, network state
 * and firmware version. Text fields default to empty and numbers to 0, so a missing key never
 * leaves a null.
 */
package com.belritro.xiaobo.model;

/**
 * The device's state from a "system" reply.
 */
public class CardInfo {

    private String commandType = "";
    private String command = "";
    private int ack;
    private String imei = "";
    private String mac = "";
    private String netState = "";
    /**
     * swVer holds the version as an int and swVer2 as text. They are set separately, and nothing
     * here keeps the two in step.
     */
    private int swVer;
    private String swVer2 = "";

    public void setCommandType(String commandType) {
        this.commandType = commandType;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    /** The command, e.g. "check". */
    public String getCommand() {
        return command;
    }

    public void setAck(int ack) {
        this.ack = ack;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    /** The device's IMEI; characters 4..7 are the device type. */
    public String getImei() {
        return imei;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getMac() {
        return mac;
    }

    public void setNetState(String netState) {
        this.netState = netState;
    }

    /** "online" or "offline". */
    public String getNetState() {
        return netState;
    }

    public void setSwVer(int swVer) {
        this.swVer = swVer;
    }

    /** The firmware version number. */
    public int getSwVer() {
        return swVer;
    }

    public void setSwVer2(String swVer2) {
        this.swVer2 = swVer2;
    }

    /** The firmware version text. */
    public String getSwVer2() {
        return swVer2;
    }
}
