/*
 * Adds only a constructor to ToastErrorListener, so errors given to this listener are handled
 * exactly as the parent handles them.
 */
package com.belritro.xiaobo.net.request.listener;

import android.content.Context;

import com.belritro.xiaobo.net.error.ToastErrorListener;

/**
 * The error listener of the update screens: toasts the message like ToastErrorListener.
 */
public class RequestErrorListener extends ToastErrorListener {

    public RequestErrorListener(Context context) {
        super(context);
    }
}
