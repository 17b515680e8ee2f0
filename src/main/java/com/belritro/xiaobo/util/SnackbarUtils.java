/*
 * Shows a long Snackbar on the given view, with an "Action" button that has a null listener.
 */
package com.belritro.xiaobo.util;

import android.support.design.widget.Snackbar;
import android.view.View;

/**
 * Show SnackBar
 */

public class SnackbarUtils {
    public static void showSnackbar(View rootView, String content) {
        Snackbar.make(rootView, content, Snackbar.LENGTH_LONG)
                .setAction("Action", null).show();
    }
}
