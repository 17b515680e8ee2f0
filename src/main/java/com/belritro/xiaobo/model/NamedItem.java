/*
 * Holds the ack and name from the device's awaken reply; both fields can only be set.
 */
package com.belritro.xiaobo.model;

/**
 * An "awaken" reply.
 */
public class NamedItem {

    private int ack;
    private String name = "";

    public void setAck(int ack) {
        this.ack = ack;
    }

    public void setName(String name) {
        this.name = name;
    }
}
