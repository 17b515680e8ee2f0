/*
 * Marks an app-level failure built in JsonRequest, keeping the response so ToastErrorListener can
 * read its message.
 */
package com.belritro.xiaobo.net.error;

import com.android.volley.NetworkResponse;
import com.android.volley.ServerError;

public class ApiServerError extends ServerError {
    public ApiServerError() {
    }

    public ApiServerError(NetworkResponse response) {
        super(response);
    }

}
