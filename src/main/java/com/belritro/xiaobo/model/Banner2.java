package com.belritro.xiaobo.model;

/**
 * One banner: an image and the album it opens.
 */
public class Banner2 {

    private String imageUrl;
    private String albumId;

    public Banner2(String imageUrl, String albumId) {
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
