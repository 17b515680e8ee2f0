/*
 * Holds the firmware upgrade API's answer: a code, a message, the current and offered versions,
 * the device's identifiers and the paths of the upgrade file and its checksum file. Besides these
 * separate fields, the whole result is also kept as one text. Only the code, result and the two
 * versions can be read back.
 */
package com.belritro.xiaobo.model;

/**
 * The firmware upgrade API's answer.
 */
public class DetailInfo {

    /**
     * Defaults to 0, which getCode reads as an upgrade that may be offered, so an answer that
     * never set code looks like an offer.
     */
    private int code;
    private String msg = "";
    private String result = "";
    private String cversion = "";
    private String imei = "";
    private String key = "";
    private String mac = "";
    private String md5FilePath = "";
    private String sversion = "";
    private String unimei = "";
    private String upFilePath = "";

    /** The API's code: 0 an upgrade may be offered, 1 up to date. */
    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    /** The whole result object as JSON text; it is sent to the device to upgrade. */
    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    /** The current version. */
    public String getCversion() {
        return cversion;
    }

    public void setCversion(String cversion) {
        this.cversion = cversion;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public void setMd5FilePath(String md5FilePath) {
        this.md5FilePath = md5FilePath;
    }

    /** The version offered. */
    public String getSversion() {
        return sversion;
    }

    public void setSversion(String sversion) {
        this.sversion = sversion;
    }

    public void setUnimei(String unimei) {
        this.unimei = unimei;
    }

    public void setUpFilePath(String upFilePath) {
        this.upFilePath = upFilePath;
    }
}
