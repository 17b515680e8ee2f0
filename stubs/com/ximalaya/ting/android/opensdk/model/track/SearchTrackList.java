// Stand-in for the online-audio content SDK (no server): one page of the tracks that match a search.
package com.ximalaya.ting.android.opensdk.model.track;

import java.util.List;

public class SearchTrackList {
    private final List<Track> tracks;
    private final int totalPage;
    private final int totalCount;

    public SearchTrackList(List<Track> tracks, int totalPage, int totalCount) {
        this.tracks = tracks;
        this.totalPage = totalPage;
        this.totalCount = totalCount;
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
}
