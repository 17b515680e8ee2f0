// Stand-in for the online-audio content SDK (no server): one album of the catalog.
package com.ximalaya.ting.android.opensdk.model.album;

/**
 * The catalog keeps no listeners, dates or relations, so favourites, creation time, last
 * listened track and related album read 0.
 */
public class Album {
    private final long id;
    private final String albumTitle;
    private final String albumTags;
    private final String albumIntro;
    private final String coverUrl;
    private final Announcer announcer;
    private final long playCount;
    private final long includeTrackCount;

    public Album(long id, String albumTitle, String albumTags, String albumIntro, String coverUrl,
                 Announcer announcer, long playCount, long includeTrackCount) {
        this.id = id;
        this.albumTitle = albumTitle;
        this.albumTags = albumTags;
        this.albumIntro = albumIntro;
        this.coverUrl = coverUrl;
        this.announcer = announcer;
        this.playCount = playCount;
        this.includeTrackCount = includeTrackCount;
    }

    public long getId() {
        return id;
    }

    public String getAlbumTitle() {
        return albumTitle;
    }

    /** Comma-separated tag names. */
    public String getAlbumTags() {
        return albumTags;
    }

    public String getAlbumIntro() {
        return albumIntro;
    }

    public String getCoverUrlMiddle() {
        return coverUrl;
    }

    public Announcer getAnnouncer() {
        return announcer;
    }

    public long getPlayCount() {
        return playCount;
    }

    public long getIncludeTrackCount() {
        return includeTrackCount;
    }

    /**
     * Always 0 here; the SDK's Album returns the count the server sent, and the same holds for the
     * three getters below.
     */
    public long getFavoriteCount() {
        return 0;
    }

    public long getCreatedAt() {
        return 0;
    }

    public long getSoundLastListenId() {
        return 0;
    }

    public long getBasedRelativeAlbumId() {
        return 0;
    }
}
