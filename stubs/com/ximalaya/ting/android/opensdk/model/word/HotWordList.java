// Stand-in for the online-audio content SDK (no server): the popular search words.
package com.ximalaya.ting.android.opensdk.model.word;

import java.util.List;

public class HotWordList {
    private final List<HotWord> hotWordList;

    public HotWordList(List<HotWord> hotWordList) {
        this.hotWordList = hotWordList;
    }

    public List<HotWord> getHotWordList() {
        return hotWordList;
    }
}
