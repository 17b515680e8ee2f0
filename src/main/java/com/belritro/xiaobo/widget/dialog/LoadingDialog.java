/*
 * Shows a centered loading dialog with a message and a frame animation. create builds a new dialog
 * and stores it in a static field. setMessage and onWindowFocusChanged then act on that stored
 * dialog rather than on the receiver.
 */
package com.belritro.xiaobo.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.belritro.xiaobo.R;

public class LoadingDialog extends Dialog {

    private static LoadingDialog instance;

    private LoadingDialog(Context context, int theme) {
        super(context, theme);
    }

    public static LoadingDialog create(Context context) {
        // Each call replaces the stored dialog, so later setMessage calls reach only the newest
        // one.
        instance = new LoadingDialog(context, R.style.CustomPressDialog);
        instance.setContentView(R.layout.dialog_loading);
        WindowManager.LayoutParams attributes = instance.getWindow().getAttributes();
        attributes.gravity = Gravity.CENTER;
        return instance;
    }

    public LoadingDialog setMessage(String message) {
        TextView txt = (TextView) instance.findViewById(R.id.message);
        // A null or empty message clears the text rather than leaving the previous one.
        if (!TextUtils.isEmpty(message)) {
            txt.setText(message);
        } else {
            txt.setText("");
        }
        return instance;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (instance == null) {
            return;
        }
        // This runs on every focus change, whether focus is gained or lost; the image's background
        // must be an AnimationDrawable for the cast to hold.
        ImageView imageView = (ImageView) instance
                .findViewById(R.id.image_progress_dialog_loading);
        AnimationDrawable anim = (AnimationDrawable) imageView.getBackground();
        anim.start();
    }
}
