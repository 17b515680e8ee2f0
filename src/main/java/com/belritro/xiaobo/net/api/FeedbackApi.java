/*
 * Sends a user feedback record and parses the server's echo into a ContentInfo. createFeedback
 * copies every argument into a form parameter under the createfeedback command. The anonymous
 * request routes parseJson through parseResult to the static parser, which reads each field with
 * opt methods, so missing keys give defaults instead of errors.
 */
package com.belritro.xiaobo.net.api;

import com.android.volley.Request;
import com.android.volley.Response;
import com.belritro.xiaobo.model.ContentInfo;
import com.belritro.xiaobo.net.JsonParsers;
import com.belritro.xiaobo.net.JsonRequest;
import com.belritro.xiaobo.net.error.ToastErrorListener;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class FeedbackApi {
    private static final String ENDPOINT = "http://api.vendor.example/feedbackapi";

    public static JsonRequest<ContentInfo> createFeedback(String content, String iphone,
                                                    String email, String remoteAddress,
                                                    String phoneType,
                                                    String phoneSDKCode, String apkVersion,
                                                    int deviceVersionCode, String mac, String imei,
                                                    Response.Listener<ContentInfo> listener,
                                                    ToastErrorListener errorListener) {
        // Each key here is a form field name read by the feedback endpoint; renaming one changes
        // what the server receives.
        Map<String, String> params = new HashMap<String, String>();
        params.put("comm", "createfeedback");
        params.put("feedbackcontent", content);
        params.put("feedbackiphone", iphone);
        params.put("feedbackemail", email);
        params.put("feedbackremoteaddress", remoteAddress);
        params.put("feedbackphonetype", phoneType);
        params.put("feedbackphonesdkcode", phoneSDKCode);
        params.put("feedbackapkversion", apkVersion);
        // The int is sent as its decimal string, e.g. 42 becomes "42", because the parameter map
        // holds only strings.
        params.put("feedbackdeviceversioncode", "" + deviceVersionCode);
        params.put("feedbackmac", mac);
        params.put("feedbackimei", imei);

        JsonRequest<ContentInfo> request = new JsonRequest<ContentInfo>(Request.Method.POST, ENDPOINT,
                params, listener, errorListener) {
            @Override
            protected ContentInfo parseJson(JSONObject jsonObject) throws Exception {
                return parseResult(jsonObject);
            }

            protected ContentInfo parseResult(JSONObject jsonObject) throws Exception {
                return parser.parse(jsonObject);
            }
        };

        return request;
    }

    /**
     * Stateless and static; it is initialised at class load, so it exists before any response is
     * parsed.
     */
    private static JsonParsers.JsonParser<ContentInfo> parser
            = new JsonParsers.JsonParser<ContentInfo>() {
        @Override
        public ContentInfo parse(JSONObject jsonObject) throws Exception {
            return parseContentInfo(jsonObject);
        }

        public ContentInfo parseContentInfo(JSONObject jsonObject) throws Exception {
            ContentInfo contentInfo = new ContentInfo();
            // result defaults to false and strings to empty when a key is missing. The device
            // fields sent by createFeedback are not read back.
            contentInfo.setContent(jsonObject.optString("content"));
            contentInfo.setResult(jsonObject.optBoolean("result"));
            contentInfo.setComm(jsonObject.optString("comm"));
            // These keys match the ones posted above, so the echoed values can be compared with
            // what was sent.
            contentInfo.setFeedbackContent(jsonObject.optString("feedbackcontent"));
            contentInfo.setFeedbackPhone(jsonObject.optString("feedbackiphone"));
            contentInfo.setFeedbackEmail(jsonObject.optString("feedbackemail"));
            contentInfo.setFeedbackRemoteAddress(jsonObject.optString("feedbackremoteaddress"));
            return contentInfo;
        }
    };
}
