/*
 * Holds the command and play position of a music-play request from the device; both fields can
 * only be set.
 */
package com.belritro.xiaobo.model;

/**
 * A "musicPlay" request from the device.
 */
public class LabelInfo {

    private String command = "";
    private int playPosition;

    public void setCommand(String command) {
        this.command = command;
    }

    public void setPlayPosition(int playPosition) {
        this.playPosition = playPosition;
    }
}
