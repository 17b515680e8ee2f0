/*
 * Turns Volley errors into a long toast and closes the loading dialog when the context is a
 * BaseActivity. onErrorResponse maps each error class to a fixed message, while an ApiServerError
 * is read for the server's own msg.
 */
package com.belritro.xiaobo.net.error;

import android.content.Context;
import android.widget.Toast;

import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.belritro.xiaobo.base.activity.BaseActivity;

import org.json.JSONObject;

public class ToastErrorListener implements Response.ErrorListener {
    private final Context context;

    public ToastErrorListener(Context context) {
        this.context = context;
    }

    private void handleVolleyError(VolleyError error) {
        if (error.networkResponse != null) {
            try {
                // The body is expected to hold code and msg, as a reply rejected by JsonRequest
                // does; a body that is not JSON falls to the generic message below.
                String json = new String(error.networkResponse.data);
                JSONObject jsonObject = new JSONObject(json);
                showError(jsonObject.optInt("code"), jsonObject.optString("msg"));
            } catch (Exception e) {
                e.printStackTrace();
                showError(-1000, "网络龟速啊，请稍后再试");
            }
        }
    }

    private void showToast(String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
    }

    public void showError(int code, String msg) {
        showToast(msg);
        // Only activity contexts have a dialog to dismiss; an application context just gets the
        // toast.
        if ((context != null) && (context instanceof BaseActivity)) {
            ((BaseActivity) context).dismissLoadingDialog();
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        if (error == null) {
            showError(-1000, "网络龟速啊，请稍后再试");
        } else if (error instanceof NoConnectionError) {
            showError(-1001, "网络不给力，请稍后再试");
        } else if (error instanceof NetworkError) {
            showError(-1001, "网络不给力，请稍后再试");
        } else if (error instanceof TimeoutError) {
            showError(-1002, "网络不给力，请稍后再试");
        } else if (error instanceof ApiServerError) {
            handleVolleyError(error);
        } else {
            showError(-1000, "网络龟速啊，请稍后再试");
        }
    }
}
