// Stand-in for the online-audio content SDK (no server): a province that has radio stations.
package com.ximalaya.ting.android.opensdk.model.live.provinces;

public class Province {
    private final long provinceCode;
    private final String provinceName;

    public Province(long provinceCode, String provinceName) {
        this.provinceCode = provinceCode;
        this.provinceName = provinceName;
    }

    public long getProvinceCode() {
        return provinceCode;
    }

    public String getProvinceName() {
        return provinceName;
    }
}
