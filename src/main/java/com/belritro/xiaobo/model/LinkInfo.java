/*
 * Holds the newest device and app versions together with their release notes, as four strings read
 * back through getters. Every field starts empty, so a version or note the API did not send reads
 * as "" rather than null.
 */
package com.belritro.xiaobo.model;

/**
 * The latest versions and their notes from the version-log API.
 */
public class LinkInfo {

    private String deviceVersion = "";
    private String appVersion = "";
    private String deviceNotes = "";
    private String appNotes = "";

    /** The device version. */
    public String getDeviceVersion() {
        return deviceVersion;
    }

    public void setDeviceVersion(String deviceVersion) {
        this.deviceVersion = deviceVersion;
    }

    /** The app version. */
    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    /** The device notes. */
    public String getDeviceNotes() {
        return deviceNotes;
    }

    public void setDeviceNotes(String deviceNotes) {
        this.deviceNotes = deviceNotes;
    }

    /** The app notes. */
    public String getAppNotes() {
        return appNotes;
    }

    public void setAppNotes(String appNotes) {
        this.appNotes = appNotes;
    }
}
