// Stand-in for the online-audio content SDK (no server): the albums and keywords suggested for typed text.
package com.ximalaya.ting.android.opensdk.model.word;

import java.util.List;

public class SuggestWords {
    private final List<AlbumResult> albumList;
    private final List<QueryResult> keyWordList;

    public SuggestWords(List<AlbumResult> albumList, List<QueryResult> keyWordList) {
        this.albumList = albumList;
        this.keyWordList = keyWordList;
    }

    public List<AlbumResult> getAlbumList() {
        return albumList;
    }

    public List<QueryResult> getKeyWordList() {
        return keyWordList;
    }
}
