/*
 * Holds the prompt-tone setting and the reply's ack.
 */
package com.belritro.xiaobo.model;

/**
 * The prompt-tone setting from a "promptTone" reply.
 */
public class RangeInfo {

    /**
     * Both fields read 0 until set, and an ack of 0 means failure, so an unfilled reply reads as a
     * failure with the tone off.
     */
    private int ack;
    private int dndPromptToneAction;

    public void setAck(int ack) {
        this.ack = ack;
    }

    /** The reply's ack: 0 failure, 1 ok, 2 unknown error. */
    public int getAck() {
        return ack;
    }

    public void setDndPromptToneAction(int dndPromptToneAction) {
        this.dndPromptToneAction = dndPromptToneAction;
    }

    /** 1 when the prompt tone is on. */
    public int getDndPromptToneAction() {
        return dndPromptToneAction;
    }
}
