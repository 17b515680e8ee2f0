// Stand-in for the online-audio content SDK (no server): one page of the tracks of an album, with the album's header.
package com.ximalaya.ting.android.opensdk.model.track;

import java.util.List;

public class TrackList {
    private final List<Track> tracks;
    private final int totalPage;
    private final int totalCount;
    private final String albumTitle;
    private final String albumIntro;
    private final String coverUrl;

    public TrackList(List<Track> tracks, int totalPage, int totalCount, String albumTitle, String albumIntro,
                     String coverUrl) {
        this.tracks = tracks;
        this.totalPage = totalPage;
        this.totalCount = totalCount;
        this.albumTitle = albumTitle;
        this.albumIntro = albumIntro;
        this.coverUrl = coverUrl;
    }

    public List<Track> getTracks() {
        return tracks;
    }

    public int getTotalPage() {
        return totalPage;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public String getAlbumTitle() {
        return albumTitle;
    }

    public String getAlbumIntro() {
        return albumIntro;
    }

    /**
     * All three sizes share one URL here, unlike the SDK, which keeps one URL per size.
     */
    public String getCoverUrlSmall() {
        return coverUrl;
    }

    public String getCoverUrlMiddle() {
        return coverUrl;
    }

    public String getCoverUrlLarge() {
        return coverUrl;
    }
}
