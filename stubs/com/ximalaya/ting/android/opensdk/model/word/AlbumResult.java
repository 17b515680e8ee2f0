// Stand-in for the online-audio content SDK (no server): an album suggested for typed text; the typed part of the title is marked <em>...</em>.
package com.ximalaya.ting.android.opensdk.model.word;

public class AlbumResult {
    private final String albumTitle;
    private final String hightlightAlbumTitle;
    private final String categoryName;
    private final String coverUrl;

    public AlbumResult(String albumTitle, String hightlightAlbumTitle, String categoryName, String coverUrl) {
        this.albumTitle = albumTitle;
        this.hightlightAlbumTitle = hightlightAlbumTitle;
        this.categoryName = categoryName;
        this.coverUrl = coverUrl;
    }

    public String getAlbumTitle() {
        return albumTitle;
    }

    public String getHightlightAlbumTitle() {
        return hightlightAlbumTitle;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public String getCoverUrlSmall() {
        return coverUrl;
    }
}
