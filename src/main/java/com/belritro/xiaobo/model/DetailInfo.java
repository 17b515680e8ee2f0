package com.belritro.xiaobo.model;

/**
 * The firmware upgrade API's answer.
 */
public class DetailInfo {

    private int position;
    private String title = "";
    private String cover = "";
    private String summary = "";
    private String author = "";
    private String tag = "";
    private String source = "";
    private String link = "";
    private String extra = "";
    private String createdAt = "";
    private String updatedAt = "";

    /** The API's code: 0 an upgrade may be offered, 1 up to date. */
    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /** The whole result object as JSON text; it is sent to the device to upgrade. */
    public String getCover() {
        return cover;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    /** The current version. */
    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void setLink(String link) {
        this.link = link;
    }

    /** The version offered. */
    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }
}
