/*
 * Wraps one lazily created Volley RequestQueue behind static helpers, and getInstance is
 * synchronized, so concurrent first calls build only one queue. Requests added without a tag get a
 * shared default tag, so cancelDefault cancels every untagged request at once.
 */
package com.belritro.xiaobo.util;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.belritro.xiaobo.app.MyApplication;

public class RequestManager {
    private static RequestManager instance;
    private RequestQueue requestQueue;

    private static final Object defaultTag = new Object();

    private RequestManager() {
        requestQueue = Volley.newRequestQueue(MyApplication.getInstance());
    }

    public static synchronized RequestManager getInstance() {
        if (instance == null) instance = new RequestManager();
        return instance;
    }

    public static void addRequest(Request request) {
        addRequest(request, defaultTag);
    }

    public static void addRequest(Request request, Object tag) {
        // Overwrites any tag already on the request, so cancellation goes by the tag passed here.
        request.setTag(tag);
        getRequestQueue().add(request);
    }

    public static void cancelAll(Object tag) {
        getRequestQueue().cancelAll(tag);
    }

    public static RequestQueue getRequestQueue() {
        return getInstance().requestQueue;
    }

    public static void cancelDefault() {
        cancelAll(defaultTag);
    }
}
