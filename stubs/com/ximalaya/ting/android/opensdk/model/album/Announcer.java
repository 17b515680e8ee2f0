// Stand-in for the online-audio content SDK (no server): the announcer of an album.
package com.ximalaya.ting.android.opensdk.model.album;

public class Announcer {
    private final String nickname;
    private final String avatarUrl;

    public Announcer(String nickname, String avatarUrl) {
        this.nickname = nickname;
        this.avatarUrl = avatarUrl;
    }

    public String getNickname() {
        return nickname;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }
}
