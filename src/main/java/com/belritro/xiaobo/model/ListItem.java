/*
 * Holds the prompt-tone voice the device reports, plus the reply's command, ack and device MAC.
 * Only the voice has a getter. It reads 0 until set, so an unfilled item reads as the female
 * voice.
 */
package com.belritro.xiaobo.model;

/**
 * The prompt-tone voice from a "promptToneSex" reply.
 */
public class ListItem {

    private String commandType = "";
    private String command = "";
    private String mac = "";
    private int ack;
    private int promptToneSex;

    public void setCommandType(String commandType) {
        this.commandType = commandType;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public void setAck(int ack) {
        this.ack = ack;
    }

    public void setPromptToneSex(int promptToneSex) {
        this.promptToneSex = promptToneSex;
    }

    /** The voice: 0 female, 1 male. */
    public int getPromptToneSex() {
        return promptToneSex;
    }
}
