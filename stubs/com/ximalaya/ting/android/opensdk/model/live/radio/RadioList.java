// Stand-in for the online-audio content SDK (no server): one page of the radio stations of a type.
package com.ximalaya.ting.android.opensdk.model.live.radio;

import java.util.List;

public class RadioList {
    private final List<Radio> radios;
    private final int totalPage;
    private final int totalCount;

    public RadioList(List<Radio> radios, int totalPage, int totalCount) {
        this.radios = radios;
        this.totalPage = totalPage;
        this.totalCount = totalCount;
    }

    public List<Radio> getRadios() {
        return radios;
    }

    public int getTotalPage() {
        return totalPage;
    }

    public int getTotalCount() {
        return totalCount;
    }
}
