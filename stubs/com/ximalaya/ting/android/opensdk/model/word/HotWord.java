// Stand-in for the online-audio content SDK (no server): a popular search word.
package com.ximalaya.ting.android.opensdk.model.word;

public class HotWord {
    private final String searchword;

    public HotWord(String searchword) {
        this.searchword = searchword;
    }

    public String getSearchword() {
        return searchword;
    }
}
