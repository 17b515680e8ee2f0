package com.belritro.xiaobo.model;

/**
 * The feedback API's answer.
 */
public class ContentInfo {

    private String note = "";
    private boolean enabled;
    private String title = "";
    private String subtitle = "";
    private String cover = "";
    private String url = "";
    private String extra = "";

    public void setNote(String note) {
        this.note = note;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }
}
