/*
 * Builds the POST request that asks the server for a WeChat prepay order and turns its JSON reply
 * into a PayReq ready for sendReq. The request's parseJson delegates to one shared static parser,
 * which decodes the nested parameter string and returns null unless every signing field is
 * present, so callers see either a complete PayReq or null.
 */
package com.belritro.xiaobo.ui.wxapi;

import com.android.volley.Request;
import com.android.volley.Response;
import com.belritro.xiaobo.net.JsonParsers;
import com.belritro.xiaobo.net.JsonRequest;
import com.belritro.xiaobo.net.error.ToastErrorListener;
import com.tencent.mm.sdk.modelpay.PayReq;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/***
 * 微信支付请求
 */
public class PayRequestFactory {

    /**
     * 创建微信支付下单请求
     *
     * @param totalFee      选择的金额
     * @param listener      请求成功回调，解析失败时收到 null
     * @param errorListener 请求失败回调
     * @return 支付请求
     */
    public static JsonRequest<PayReq> createPayRequest(String totalFee, Response.Listener<PayReq> listener, ToastErrorListener errorListener) {
        Map<String, String> params = new HashMap<String, String>();
        // The amount string is forwarded unchanged, e.g. "5" picked in the cart grid.
        params.put("total_fee", totalFee);

        // The xiaobo.pay.url system property overrides the endpoint; without it the built-in
        // address is used.
        String url = System.getProperty("xiaobo.pay.url", "http://203.0.113.10:8081/appDome/weixinpay.do");
        return new JsonRequest<PayReq>(Request.Method.POST, url, params, listener, errorListener) {
            @Override
            protected PayReq parseJson(JSONObject response) throws Exception {
                return this.parsePayReq(response);
            }

            protected PayReq parsePayReq(JSONObject response) throws Exception {
                return PayRequestFactory.parser.parse(response);
            }
        };
    }


    /**
     * Holds no state, so this single instance serves every request.
     */
    private static JsonParsers.JsonParser<PayReq> parser = new JsonParsers.JsonParser<PayReq>() {
        @Override
        public PayReq parse(JSONObject response) throws Exception {
            return parsePayReq(response);
        }

        public PayReq parsePayReq(JSONObject response) throws Exception {
            PayReq req = new PayReq();
            int code = response.optInt("code");
            String message = response.optString("msg");
            // parameter carries a JSON object encoded as a string, so it is parsed a second time
            // below; malformed text makes the JSONObject constructor throw, and that exception
            // leaves parseJson.
            String parameter = response.optString("parameter");
            if (parameter != null && parameter.length() > 0) {
                JSONObject data = new JSONObject(parameter);
                // optString returns an empty string rather than null for a missing key, so every
                // field set here is non-null and only emptiness is tested afterwards.
                req.appId = (data.optString("appid"));
                req.partnerId = (data.optString("partnerid"));
                req.prepayId = (data.optString("prepayid"));
                req.packageValue = (data.optString("package"));
                req.nonceStr = (data.optString("noncestr"));
                req.timeStamp = (data.optString("timestamp"));
                req.sign = (data.optString("sign"));
                // extData is a fixed value rather than read from the reply.
                req.extData = "app data";
            }
            // 缺少 parameter 时字段未赋值
            if (req.appId == null
                    || req.appId.length() == 0
                    || req.partnerId.length() == 0
                    || req.prepayId.length() == 0
                    || req.packageValue.length() == 0
                    || req.nonceStr.length() == 0
                    || req.timeStamp.length() == 0
                    || req.sign.length() == 0) {
                // Any empty field discards the whole request, e.g. a reply with parameter but no
                // sign yields null, which PayActivity reports as a failed launch.
                req = null;
            }

            return req;
        }
    };


}
