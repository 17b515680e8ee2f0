/*
 * Base Volley request that posts form parameters and turns the reply into a typed result. Volley
 * calls parseNetworkResponse on a worker thread. It decodes the body, rejects non-zero codes and
 * hands the object to the subclass's parseJson. The result then reaches deliverResponse and the
 * listener. Every failure path ends as an ApiServerError, which the error listener shows as a
 * toast.
 */
package com.belritro.xiaobo.net;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.orhanobut.logger.Logger;
import com.belritro.xiaobo.app.MyApplication;
import com.belritro.xiaobo.net.error.ApiServerError;
import com.belritro.xiaobo.net.error.ToastErrorListener;

import java.util.Map;

import org.json.JSONObject;

public abstract class JsonRequest<T> extends Request<T> {
    /**
     * Shared by every request built without its own error listener; it is created once, from the
     * application object.
     */
    public static ToastErrorListener defaultErrorListener =  new ToastErrorListener(MyApplication.getInstance());
    private Map<String, String> params;
    private Response.Listener<T> listener;

    public JsonRequest(int method, String url, Map<String, String> params, Response.Listener<T> listener, ToastErrorListener errorListener) {
        super(method, url, errorListener == null ? defaultErrorListener : errorListener);
        init(params, listener);
    }

    private void init(Map<String, String> params, Response.Listener<T> listener) {
        this.listener = listener;
        this.params = params;
    }

    protected abstract T parseJson(JSONObject jsonObject) throws Exception;

    @Override
    protected void deliverResponse(T t) {
        if (listener != null) {
            listener.onResponse(t);
        }
    }

    @Override
    public Map<String, String> getParams() {
        // Volley form-encodes this map as the POST body.
        return params;
    }

    @Override
    public String getUrl() {
        return super.getUrl();
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        try {
            String json = new String(response.data, "UTF-8");
            Logger.d("request url = %s \nresponse = %s", getUrl(), json);
            JSONObject jsonObject = new JSONObject(json);
            // A non-zero code marks a failed API call
            int code = jsonObject.optInt("code");
            // optInt yields 0 when the key is absent, so a body without a code counts as success.
            if (code != 0) {
                return Response.error(new ApiServerError(response));
            }
            return Response.success(parseJson(jsonObject), HttpHeaderParser.parseCacheHeaders(response));
        } catch (Exception e) {
            return Response.error(new ApiServerError(response));
        }
    }
}
