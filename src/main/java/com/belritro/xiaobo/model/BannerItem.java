/*
 * Pairs one banner image URL with the album id the banner leads to. There are no setters, so both
 * values are fixed once the banner is constructed.
 */
package com.belritro.xiaobo.model;

/**
 * One banner: an image and the album it opens.
 */
public class BannerItem {

    private String imageUrl;
    private String albumId;

    public BannerItem(String imageUrl, String albumId) {
        this.imageUrl = imageUrl;
        this.albumId = albumId;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    /** The album id. */
    public String getAlbumId() {
        return albumId;
    }
}
