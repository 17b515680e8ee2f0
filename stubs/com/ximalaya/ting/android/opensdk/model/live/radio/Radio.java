// Stand-in for the online-audio content SDK (no server): one radio station; its streams are named after streamUrl.
package com.ximalaya.ting.android.opensdk.model.live.radio;

public class Radio {
    private final String radioName;
    private final String programName;
    private final int radioPlayCount;
    private final String coverUrl;
    private final String streamUrl;

    public Radio(String radioName, String programName, int radioPlayCount, String coverUrl, String streamUrl) {
        this.radioName = radioName;
        this.programName = programName;
        this.radioPlayCount = radioPlayCount;
        this.coverUrl = coverUrl;
        this.streamUrl = streamUrl;
    }

    public String getRadioName() {
        return radioName;
    }

    public String getProgramName() {
        return programName;
    }

    public int getRadioPlayCount() {
        return radioPlayCount;
    }

    public String getCoverUrlSmall() {
        return coverUrl;
    }

    public String getCoverUrlLarge() {
        return coverUrl;
    }

    /**
     * Built from streamUrl here; the SDK's Radio returns each stream URL as the server sent it.
     */
    public String getRate24AacUrl() {
        return streamUrl + "_24.aac";
    }

    public String getRate64AacUrl() {
        return streamUrl + "_64.aac";
    }

    public String getRate24TsUrl() {
        return streamUrl + "_24.m3u8";
    }

    public String getRate64TsUrl() {
        return streamUrl + "_64.m3u8";
    }
}
