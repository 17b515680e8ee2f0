// Stand-in for the online-audio content SDK (no server): one track of an album; its audio files are named after playUrl.
package com.ximalaya.ting.android.opensdk.model.track;

import com.ximalaya.ting.android.opensdk.model.album.Announcer;
import com.ximalaya.ting.android.opensdk.model.album.SubordinatedAlbum;

/**
 * The catalog keeps no listeners, so favourites and comments read 0.
 */
public class Track {
    private final String trackTitle;
    private final String trackTags;
    private final Announcer announcer;
    private final SubordinatedAlbum album;
    private final String coverUrl;
    private final int duration;
    private final int playCount;
    private final String playUrl;

    public Track(String trackTitle, String trackTags, Announcer announcer, SubordinatedAlbum album,
                 String coverUrl, int duration, int playCount, String playUrl) {
        this.trackTitle = trackTitle;
        this.trackTags = trackTags;
        this.announcer = announcer;
        this.album = album;
        this.coverUrl = coverUrl;
        this.duration = duration;
        this.playCount = playCount;
        this.playUrl = playUrl;
    }

    public String getTrackTitle() {
        return trackTitle;
    }

    public String getTrackTags() {
        return trackTags;
    }

    public Announcer getAnnouncer() {
        return announcer;
    }

    public SubordinatedAlbum getAlbum() {
        return album;
    }

    /**
     * All three sizes share one URL here; the SDK keeps a separate URL for each size.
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

    /** In seconds. */
    public int getDuration() {
        return duration;
    }

    public int getPlayCount() {
        return playCount;
    }

    public int getFavoriteCount() {
        return 0;
    }

    public int getCommentCount() {
        return 0;
    }

    /**
     * Built from playUrl here; the SDK's Track returns each file's URL as the server sent it.
     */
    public String getPlayUrl32() {
        return playUrl + "_32.mp3";
    }

    public String getPlayUrl64() {
        return playUrl + "_64.mp3";
    }

    public String getPlayUrl24M4a() {
        return playUrl + "_24.m4a";
    }

    public String getPlayUrl64M4a() {
        return playUrl + "_64.m4a";
    }
}
