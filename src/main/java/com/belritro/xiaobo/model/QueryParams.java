/*
 * Holds the device's city setting: the auto and manual flags and the province and city names.
 * Every field has only a setter, and the text fields start empty rather than null.
 */
package com.belritro.xiaobo.model;

/**
 * A "localCity" reply.
 */
public class QueryParams {

    private int ack;
    private int auto;
    private int manual;
    private String province = "";
    private String city = "";

    public void setAck(int ack) {
        this.ack = ack;
    }

    public void setAuto(int auto) {
        this.auto = auto;
    }

    public void setManual(int manual) {
        this.manual = manual;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public void setCity(String city) {
        this.city = city;
    }
}
