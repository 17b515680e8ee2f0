/*
 * Holds the banner API's answer in two forms: the raw result array as received, and the list of
 * banners.
 */
package com.belritro.xiaobo.model;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;

/**
 * The banner list from the banner API.
 */
public class SearchResult {

    private int code;
    private String msg = "";
    private JSONArray result;
    /**
     * Starts as an empty list while result starts null, so a caller can loop over getItems without
     * a null check unless setItems is given null.
     */
    private List<BannerItem> items = new ArrayList<BannerItem>();

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public JSONArray getResult() {
        return result;
    }

    public void setResult(JSONArray result) {
        this.result = result;
    }

    /** The banners; empty when the reply held none. */
    public List<BannerItem> getItems() {
        return items;
    }

    public void setItems(List<BannerItem> items) {
        this.items = items;
    }
}
