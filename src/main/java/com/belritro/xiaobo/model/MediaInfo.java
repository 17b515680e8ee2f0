/*
 * Holds the device-info API's answer: whether the call succeeded, and the album configured on the
 * device with its author, genre, URL and description. Content, comm and coverUrl are stored but
 * have no getter. All text starts empty, so getters never return null. Result starts false, so an
 * answer that never set it reads as failed.
 */
package com.belritro.xiaobo.model;

/**
 * The device's album configuration from the device-info API.
 */
public class MediaInfo {

    private boolean result;
    private String content = "";
    private String comm = "";
    private String coverUrl = "";
    private String author = "";
    private String album = "";
    private String genre = "";
    private String url = "";
    private String description = "";

    public boolean getResult() {
        return result;
    }

    public void setResult(boolean result) {
        this.result = result;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setComm(String comm) {
        this.comm = comm;
    }

    public void setCoverUrl(String coverUrl) {
        this.coverUrl = coverUrl;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getAlbum() {
        return album;
    }

    public void setAlbum(String album) {
        this.album = album;
    }

    public String getGenre() {
        return genre;
    }

    public void setGenre(String genre) {
        this.genre = genre;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
