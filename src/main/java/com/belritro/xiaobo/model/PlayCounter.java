/*
 * Holds the brightness the device reports, along with a power value. Only ack and luminance have
 * getters.
 */
package com.belritro.xiaobo.model;

/**
 * Brightness from a "light" reply.
 */
public class PlayCounter {

    private int ack;
    private int power;
    /**
     * Stored as given; nothing here clamps it to 0..255.
     */
    private int luminance;

    public void setAck(int ack) {
        this.ack = ack;
    }

    /** The reply's ack; 1 marks a brightness report. */
    public int getAck() {
        return ack;
    }

    public void setPower(int power) {
        this.power = power;
    }

    public void setLuminance(int luminance) {
        this.luminance = luminance;
    }

    /** The brightness, 0..255. */
    public int getLuminance() {
        return luminance;
    }
}
