/*
 * Covers two update calls. checkUpgrade asks whether a newer build exists for a device and parses
 * a DetailInfo, while fetchVersionInfo fetches release notes into a LinkInfo. Each builds a POST
 * request whose parseJson passes through parseResult to its own static parser. The upgrade parser
 * decodes a nested result object; the version parser reads flat fields.
 */
package com.belritro.xiaobo.net.api;

import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.Response;
import com.orhanobut.logger.Logger;
import com.belritro.xiaobo.model.DetailInfo;
import com.belritro.xiaobo.model.LinkInfo;
import com.belritro.xiaobo.net.JsonParsers;
import com.belritro.xiaobo.net.JsonRequest;
import com.belritro.xiaobo.net.error.ToastErrorListener;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class UpgradeApi {
    private static final String ENDPOINT = "http://api.vendor.example/upgradeapi";
    /**
     * Version notes come from a different endpoint than the upgrade check.
     */
    private static final String URL_VERSION = "http://api.vendor.example/versionlogapi";

    public static JsonRequest<DetailInfo> checkUpgrade(String deviceImei, String deviceMac,
                                                       Response.Listener<DetailInfo> listener,
                                                       ToastErrorListener errorListener) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("comm", "upgrade");
        params.put("deviceimei", deviceImei);
        params.put("devicemac", deviceMac);

        JsonRequest<DetailInfo> request = new JsonRequest<DetailInfo>(Request.Method.POST,
                ENDPOINT, params, listener, errorListener) {
            @Override
            protected DetailInfo parseJson(JSONObject jsonObject) throws Exception {
                return parseResult(jsonObject);
            }

            protected DetailInfo parseResult(JSONObject jsonObject) throws Exception {
                return upgradeParser.parse(jsonObject);
            }
        };

        return request;
    }

    public static JsonRequest<LinkInfo> fetchVersionInfo(Response.Listener<LinkInfo> listener,
                                                         ToastErrorListener errorListener) {
        Map<String, String> params = new HashMap<>();
        params.put("comm", "findnewversioninfo");
        // The four version keys posted here are the same keys versionParser reads from the reply.
        params.put("versiondevicenumber", "versiondevicenumber");
        params.put("versionapkappnumber", "versionapkappnumber");
        params.put("versiondevicecontens", "versiondevicecontens");
        params.put("versionapkappcontens", "versionapkappcontens");

        JsonRequest<LinkInfo> request = new JsonRequest<LinkInfo>(Request.Method.POST,
                URL_VERSION, params, listener, errorListener) {
            @Override
            protected LinkInfo parseJson(JSONObject jsonObject) throws Exception {
                return parseResult(jsonObject);
            }

            protected LinkInfo parseResult(JSONObject jsonObject) throws Exception {
                return versionParser.parse(jsonObject);
            }
        };

        return request;
    }

    /**
     * Both parsers are static and stateless, initialised at class load and shared across requests.
     */
    private static JsonParsers.JsonParser<DetailInfo> upgradeParser = new JsonParsers.JsonParser<DetailInfo>() {
        @Override
        public DetailInfo parse(JSONObject jsonObject) throws Exception {
            return parseDetailInfo(jsonObject);
        }

        public DetailInfo parseDetailInfo(JSONObject jsonObject) throws Exception {
            DetailInfo detailInfo = new DetailInfo();

            // JsonRequest already turns non-zero codes into errors before calling parseJson, so on
            // this path code is always 0.
            int code = jsonObject.optInt("code");
            detailInfo.setCode(code);
            detailInfo.setMsg(jsonObject.optString("msg"));
            // A missing or JSON-null result gives null. Otherwise the value's string form is
            // parsed again, so result may be either a nested object or a string holding one. Text
            // that is not a JSON object throws and fails the request.
            JSONObject content = jsonObject.isNull("result") ? null : new JSONObject(jsonObject.optString("result"));
            // String.valueOf turns a null content into the text "null", which the check below
            // relies on.
            detailInfo.setResult(String.valueOf(content));
            String c = String.valueOf(content);

            // Any other code leaves only code, msg and result set.
            switch (code) {
                case 0:
                    // Comparing c with "null" is how a missing result is detected, so content is
                    // non-null inside this block; fields missing from it become empty strings.
                    if (!TextUtils.equals(c, "null")) {
                        String cversion = content.optString("cversion");
                        detailInfo.setCversion(cversion);

                        detailInfo.setImei(content.optString("imei"));
                        detailInfo.setKey(content.optString("key"));
                        detailInfo.setMac(content.optString("mac"));
                        detailInfo.setMd5FilePath(content.optString("md5filepath"));

                        String sversion = content.optString("sversion");
                        detailInfo.setSversion(sversion);

                        detailInfo.setUnimei(content.optString("unimei"));
                        detailInfo.setUpFilePath(content.optString("upfilepath"));

                        Logger.d("cversion: " + cversion + "\nsversion: " + sversion +
                                "\nresult: " + content);
                    }
                    break;
            }

            return detailInfo;
        }
    };

    private static JsonParsers.JsonParser<LinkInfo> versionParser = new JsonParsers.JsonParser<LinkInfo>() {
        @Override
        public LinkInfo parse(JSONObject jsonObject) throws Exception {
            return parseLinkInfo(jsonObject);
        }

        public LinkInfo parseLinkInfo(JSONObject jsonObject) throws Exception {
            LinkInfo linkInfo = new LinkInfo();
            linkInfo.setDeviceVersion(jsonObject.optString("versiondevicenumber"));
            linkInfo.setAppVersion(jsonObject.optString("versionapkappnumber"));
            // Every slash becomes a line break, e.g. "fix A/fix B" becomes "fix A\nfix B".
            linkInfo.setDeviceNotes(jsonObject.optString("versiondevicecontens").replace("/", "\n"));
            linkInfo.setAppNotes(jsonObject.optString("versionapkappcontens").replace("/", "\n"));
            return linkInfo;
        }
    };
}
