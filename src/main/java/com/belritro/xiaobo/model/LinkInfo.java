package com.belritro.xiaobo.model;

/**
 * The latest versions and their notes from the version-log API.
 */
public class LinkInfo {

    private String name = "";
    private String url = "";
    private String cover = "";
    private String note = "";

    /** The device version. */
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** The app version. */
    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /** The device notes. */
    public String getCover() {
        return cover;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    /** The app notes. */
    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }
}
