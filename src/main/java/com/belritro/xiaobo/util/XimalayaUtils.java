/*
 * Derives display and playback values from Ximalaya SDK Radio and Track objects: a page count for
 * 20-item pages, a cover URL limited to jpg files, and a play URL picked from several stream
 * variants in a fixed order of preference. The methods are stateless and independent of each
 * other.
 */
package com.belritro.xiaobo.util;

import android.text.TextUtils;

import com.ximalaya.ting.android.opensdk.model.live.radio.Radio;
import com.ximalaya.ting.android.opensdk.model.track.Track;
import com.orhanobut.logger.Logger;

public class XimalayaUtils {

    /**
     * 获取分页数量（每页20条）
     */
    public static int getPageCount(int total) {
        int pageCount = 1;
        // Totals below 20, including 0 and negatives, count as one page. Otherwise the count
        // rounds up, so 40 gives 2 and 45 gives 45/20 + 1 = 3.
        if (total > 0 && total >= 20) {
            if (total % 20 == 0) pageCount = total / 20;
            else if (total % 20 != 0) pageCount = total / 20 + 1;
        }
        return pageCount;
    }

    /*
     * 取广播封面（仅jpg）
     */
    public static String getRadioCover(Radio radio) {
        String suffix;
        String cover = null;
        // The large cover wins whenever it is non-null, even if it is empty, and the small one is
        // used only when the large one is null.
        if (radio.getCoverUrlLarge() != null) {
            cover = radio.getCoverUrlLarge();
        } else if (radio.getCoverUrlSmall() != null){
            cover = radio.getCoverUrlSmall();
        }
        if (cover != null && cover.length() != 0) {
            suffix = cover.substring(cover.length() - 3, cover.length());
        } else {
            suffix = null;
        }

        // The check is case-sensitive on the last three characters, so ".JPG" and ".jpeg" URLs, as
        // well as a missing or empty cover, all give null.
        if (!TextUtils.equals(suffix, "jpg")) {
            cover = null;
        }
        return cover;
    }

    /*
     * 取节目封面（仅jpg）
     */
    public static String getTrackCover(Track track) {
        String suffix;
        String cover = null;
        // Same large-then-small choice and jpg-only filter as getRadioCover.
        if (track.getCoverUrlLarge() != null) {
            cover = track.getCoverUrlLarge();
        } else if (track.getCoverUrlSmall() != null){
            cover = track.getCoverUrlSmall();
        }
        if (cover != null && cover.length() != 0) {
            suffix = cover.substring(cover.length() - 3, cover.length());
        } else {
            suffix = null;
        }

        if (!TextUtils.equals(suffix, "jpg")) {
            cover = null;
        }
        return cover;
    }

    /**
     * 取播放地址
     */
    public static String getRadioPlayUrl(Radio radio) {
        String playUrl = null;
        // Tries 64k AAC, 24k AAC, 64k TS and then 24k TS, returning the first non-null URL, or
        // null when all four are absent.
        if (radio.getRate64AacUrl() != null) {
            playUrl = radio.getRate64AacUrl();
            Logger.d("ximalayaUtils: " + playUrl);
        } else if (radio.getRate24AacUrl() != null) {
            playUrl = radio.getRate24AacUrl();
            Logger.d("ximalayaUtils: " + playUrl);
        } else if (radio.getRate64TsUrl() != null) {
            playUrl = radio.getRate64TsUrl();
            Logger.d("ximalayaUtils: " + playUrl);
        } else if (radio.getRate24TsUrl() != null) {
            playUrl = radio.getRate24TsUrl();
            Logger.d("ximalayaUtils: " + playUrl);
        }
        return playUrl;
    }

    /*
     * 取播放地址
     */
    public static String getTrackPlayUrl(Track track) {
        String playUrl = null;
        if (track.getPlayUrl64M4a() != null) {
            playUrl = track.getPlayUrl64M4a();
            Logger.d("64M4a: " + playUrl);
        } else if (track.getPlayUrl24M4a() != null) {
            playUrl = track.getPlayUrl24M4a();
            Logger.d("24M4a: " + playUrl);
        } else if (track.getPlayUrl64() != null) {
            playUrl = track.getPlayUrl64();
            Logger.d("64: " + playUrl);
        } else if (track.getPlayUrl32() != null) {
            playUrl = track.getPlayUrl32();
            Logger.d("32: " + playUrl);
        }
        // Logs all four track URLs after the choice, whichever one was picked. It does not affect
        // the result, which is null if none exist.
        Logger.d("----64M4a: " + track.getPlayUrl64M4a()
                +"\n----24M4a:" + track.getPlayUrl24M4a()
                +"\n----64:"+ track.getPlayUrl64()
                +"\n----32:" + track.getPlayUrl32());
        return playUrl;
    }
}
