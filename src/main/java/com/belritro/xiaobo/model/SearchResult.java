package com.belritro.xiaobo.model;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;

/**
 * The banner list from the banner API.
 */
public class SearchResult {

    private int total;
    private String keyword = "";
    private JSONArray rawItems;
    private List<Banner2> items = new ArrayList<Banner2>();

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public String getKeyword() {
        return keyword;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    public JSONArray getRawItems() {
        return rawItems;
    }

    public void setRawItems(JSONArray rawItems) {
        this.rawItems = rawItems;
    }

    /** The banners; empty when the reply held none. */
    public List<Banner2> getItems() {
        return items;
    }

    public void setItems(List<Banner2> items) {
        this.items = items;
    }
}
