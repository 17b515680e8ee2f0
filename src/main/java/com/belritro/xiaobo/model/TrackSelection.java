/*
 * Holds one track of the player's list and whether it is marked. The getters and setters do no
 * checks, and a new instance starts with a null track and an unmarked flag.
 */
package com.belritro.xiaobo.model;

import com.ximalaya.ting.android.opensdk.model.track.Track;

/**
 * A track in the player's list, with its selected mark.
 */
public class TrackSelection {

    private Track track;
    private boolean selected;

    public Track getTrack() {
        return track;
    }

    public void setTrack(Track track) {
        this.track = track;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
