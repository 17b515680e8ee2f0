/*
 * Requests the media details tied to a device and parses them into a MediaInfo. fetchDeviceInfo
 * posts the albumid command with IMEI and MAC, and parseJson goes through parseResult to the
 * static parser. The reply carries its details as a JSON string in content, which the parser
 * decodes a second time.
 */
package com.belritro.xiaobo.net.api;

import com.android.volley.Request;
import com.android.volley.Response;
import com.belritro.xiaobo.model.MediaInfo;
import com.belritro.xiaobo.net.JsonParsers;
import com.belritro.xiaobo.net.JsonRequest;
import com.belritro.xiaobo.net.error.ToastErrorListener;
import com.belritro.xiaobo.util.Logger;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class DeviceInfoApi {
    private static final String ENDPOINT = "http://api.vendor.example/himalayanapi";

    public static JsonRequest<MediaInfo> fetchDeviceInfo(String deviceImei, String deviceMac,
                                                    Response.Listener<MediaInfo> listener, ToastErrorListener errorListener) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("comm", "albumid");
        params.put("deviceimei", deviceImei);
        params.put("devicemac", deviceMac);

        JsonRequest<MediaInfo> request = new JsonRequest<MediaInfo>(Request.Method.POST, ENDPOINT,
                params, listener, errorListener) {
            @Override
            protected MediaInfo parseJson(JSONObject jsonObject) throws Exception {
                return parseResult(jsonObject);
            }

            protected MediaInfo parseResult(JSONObject jsonObject) throws Exception {
                return parser.parse(jsonObject);
            }
        };

        return request;
    }

    /**
     * Holds no state, so it is shared by all requests and is ready once the class loads.
     */
    private static JsonParsers.JsonParser<MediaInfo> parser = new JsonParsers.JsonParser<MediaInfo>() {
        @Override
        public MediaInfo parse(JSONObject jsonObject) throws Exception {
            return parseMediaInfo(jsonObject);
        }

        public MediaInfo parseMediaInfo(JSONObject jsonObject) throws Exception {
            MediaInfo mediaInfo = new MediaInfo();
            mediaInfo.setResult(jsonObject.optBoolean("result"));
            // The raw content string is kept on the result even when it is also decoded into
            // fields below.
            String content = jsonObject.optString("content");
            mediaInfo.setContent(content);
            mediaInfo.setComm(jsonObject.optString("comm"));
            // optString returns an empty string for a missing key, so an absent content skips
            // decoding and leaves the detail fields unset.
            if ((content != null) && (content.length() > 0)) {
                Logger.logError("content", content);
                // Content that is not valid JSON throws here, and the request ends as an
                // ApiServerError. Each numeric key fills the field named by its setter; absent
                // keys give empty strings.
                JSONObject contentObject = new JSONObject(content);
                mediaInfo.setCoverUrl(contentObject.optString("516001"));
                mediaInfo.setAuthor(contentObject.optString("516002"));
                mediaInfo.setAlbum(contentObject.optString("516003"));
                mediaInfo.setGenre(contentObject.optString("516004"));
                mediaInfo.setUrl(contentObject.optString("516005"));
                mediaInfo.setDescription(contentObject.optString("516006"));
            }
            return mediaInfo;
        }
    };
}
