/*
 * Builds the banner request and parses its reply into a SearchResult carrying a list of
 * BannerItem. fetchBanners posts the banner command with the device IMEI. The anonymous request
 * forwards parseJson through parseResult to the shared static parser, which keeps both the raw
 * result array and the items built from it.
 */
package com.belritro.xiaobo.net.api;

import com.android.volley.Request;
import com.android.volley.Response;
import com.belritro.xiaobo.model.BannerItem;
import com.belritro.xiaobo.model.SearchResult;
import com.belritro.xiaobo.net.JsonParsers;
import com.belritro.xiaobo.net.JsonRequest;
import com.belritro.xiaobo.net.error.ToastErrorListener;
import com.belritro.xiaobo.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class BannerApi {
    private static final String API_END = "http://api.vendor.example/himalayanapi";

    public static JsonRequest<SearchResult> fetchBanners(String deviceImei,
                                                         Response.Listener<SearchResult> listener, ToastErrorListener errorListener) {

        // The comm entry selects the server operation; the endpoint is the same one DeviceInfoApi
        // posts to.
        Map<String, String> params = new HashMap<String, String>();
        params.put("comm", "banner");
        params.put("deviceimei", deviceImei);

        JsonRequest<SearchResult> request = new JsonRequest<SearchResult>(Request.Method.POST, API_END,
                params, listener, errorListener) {

            @Override
            protected SearchResult parseJson(JSONObject jsonObject) throws Exception {
                return parseResult(jsonObject);
            }

            protected SearchResult parseResult(JSONObject jsonObject) throws Exception {
                return parser.parse(jsonObject);
            }
        };

        return request;
    }

    /**
     * Static and stateless, so one instance serves every request; it is initialised at class load,
     * before fetchBanners can run.
     */
    private static JsonParsers.JsonParser<SearchResult> parser = new JsonParsers.JsonParser<SearchResult>() {
        @Override
        public SearchResult parse(JSONObject jsonObject) throws Exception {
            return parseSearchResult(jsonObject);
        }

        public SearchResult parseSearchResult(JSONObject jsonObject) throws Exception {
            SearchResult searchResult = new SearchResult();
            searchResult.setCode(jsonObject.optInt("code"));
            searchResult.setMsg(jsonObject.optString("msg"));

            JSONArray content = jsonObject.optJSONArray("result");
            // The raw array is stored as-is; items are only set below when it has at least one
            // entry.
            searchResult.setResult(content);
            Logger.logError("result", content.toString());

            if (content.length() != 0) {
                List<BannerItem> banners = new ArrayList<BannerItem>();
                for (int i = 0; i < content.length(); i++) {
                    // Each element must be an object holding image and album_id; a missing key
                    // makes getString throw, which fails the whole request rather than skipping
                    // that banner. Example: [{"image":"a.png","album_id":"7"}] gives one
                    // BannerItem("a.png", "7").
                    JSONObject object = (JSONObject) content.get(i);
                    String imageUrl = object.getString("image");
                    String albumId = object.getString("album_id");
                    BannerItem banner = new BannerItem(imageUrl, albumId);
                    banners.add(banner);
                }
                searchResult.setItems(banners);
            }
            return searchResult;
        }
    };
}
